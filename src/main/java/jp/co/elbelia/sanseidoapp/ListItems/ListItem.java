/*
 * A mutable holder for one list entry's attributes, filled in field by field through its setters
 * and read back through matching getters. The setters store values exactly as given, with no
 * checks on nulls or ranges. Until a setter runs, each int field reads 0 and each String field
 * reads null, so readers must allow for both.
 */
package jp.co.elbelia.sanseidoapp.ListItems;

/**
 * Plain bean with only the default constructor; an instance starts out empty and is built up
 * through setter calls.
 */
public class ListItem {

    /**
     * Starts at 0, so an item whose id was never set cannot be told apart from one whose id was
     * set to 0.
     */
    private int id =0;
    private String book_name =null;
    private String thumbnail_url =null;
    private String book_title1 =null;
    private String book_title2 =null;
    private String book_title3 =null;
    /**
     * The three effect ints pair by number with the three title strings, but nothing here links or
     * checks them together.
     */
    private int book_title1_effect =0;
    private int book_title2_effect =0;
    private int book_title3_effect =0;
    /**
     * Kept as a raw int; no set of allowed values is enforced in this class.
     */
    private int ar_type =0;
    private String search_keyword =null;
    /**
     * disp_order and disp_flag are plain ints, and any ordering or filtering based on them happens
     * outside this class.
     */
    private int disp_order =0;
    private int disp_flag =0;
    private String ecsite_url =null;
    private String book_introduction_url =null;
    private String description =null;
    /**
     * Held as a String rather than a number, so it is stored exactly as supplied, with no parsing.
     */
    private String data_capacity =null;
    private String websocket_url =null;
    private String book_picup_list_url =null;
    private String vuforia_assets_url =null;
    private String book_shortname=null;
    private String vuforia_db_url=null;
    private String page=null;
    /**
     * Defaults to 0 when never set; this class gives that value no meaning of its own.
     */
    private int timeout_num=0;

    public int getId() {
        return id;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    /**
     * Returns null for an item whose first title was never set.
     */
    public String getBook_title1() {
        return book_title1;
    }

    public int getBook_title1_effect() {
        return book_title1_effect;
    }

    public int getBook_title2_effect() {
        return book_title2_effect;
    }

    public int getBook_title3_effect() {
        return book_title3_effect;
    }

    public String getBook_title2() {
        return book_title2;
    }

    public String getBook_title3() {
        return book_title3;
    }

    public int getAr_type() {
        return ar_type;
    }

    public String getSearch_keyword() {
        return search_keyword;
    }

    /**
     * The value comes back unchanged, so sorting by it uses exactly what the setter received.
     */
    public int getDisp_order() {
        return disp_order;
    }

    public int getDisp_flag() {
        return disp_flag;
    }

    public String getEcsite_url() {
        return ecsite_url;
    }

    public String getBook_introduction_url() {
        return book_introduction_url;
    }

    public String getDescription() {
        return description;
    }

    public String getData_capacity() {
        return data_capacity;
    }

    public String getWebsocket_url() {
        return websocket_url;
    }

    public String getBook_picup_list_url() {
        return book_picup_list_url;
    }

    public String getVuforia_assets_url() {
        return vuforia_assets_url;
    }

    public String getBook_shortname() {
        return book_shortname;
    }

    public String getVuforia_db_url() {
        return vuforia_db_url;
    }

    public String getPage() {
        return page;
    }

    public int getTimeout_num() {
        return timeout_num;
    }

    /**
     * Accepts any int, including negative values, and overwrites the earlier value.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Accepts null, which clears the name back to its default.
     */
    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public void setBook_title1(String book_title1) {
        this.book_title1 = book_title1;
    }

    public void setBook_title1_effect(int book_title1_effect) {
        this.book_title1_effect = book_title1_effect;
    }

    public void setBook_title2(String book_title2) {
        this.book_title2 = book_title2;
    }

    public void setBook_title2_effect(int book_title2_effect) {
        this.book_title2_effect = book_title2_effect;
    }

    public void setBook_title3(String book_title3) {
        this.book_title3 = book_title3;
    }

    public void setBook_title3_effect(int book_title3_effect) {
        this.book_title3_effect = book_title3_effect;
    }

    public void setAr_type(int ar_type) {
        this.ar_type = ar_type;
    }

    public void setSearch_keyword(String search_keyword) {
        this.search_keyword = search_keyword;
    }

    /**
     * No range check, so duplicate or negative orders are stored as given.
     */
    public void setDisp_order(int disp_order) {
        this.disp_order = disp_order;
    }

    public void setDisp_flag(int disp_flag) {
        this.disp_flag = disp_flag;
    }

    public void setEcsite_url(String ecsite_url) {
        this.ecsite_url = ecsite_url;
    }

    public void setBook_introduction_url(String book_introduction_url) {
        this.book_introduction_url = book_introduction_url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setData_capacity(String data_capacity) {
        this.data_capacity = data_capacity;
    }

    public void setWebsocket_url(String websocket_url) {
        this.websocket_url = websocket_url;
    }

    public void setBook_picup_list_url(String book_picup_list_url) {
        this.book_picup_list_url = book_picup_list_url;
    }

    public void setVuforia_assets_url(String vuforia_assets_url) {
        this.vuforia_assets_url = vuforia_assets_url;
    }

    public void setBook_shortname(String book_shortname) {
        this.book_shortname = book_shortname;
    }

    public void setVuforia_db_url(String vuforia_db_url) {
        this.vuforia_db_url = vuforia_db_url;
    }

    public void setPage(String page) {
        this.page = page;
    }

    /**
     * The last setter; like the others, it replaces the field and returns nothing.
     */
    public void setTimeout_num(int timeout_num) {
        this.timeout_num = timeout_num;
    }
}
