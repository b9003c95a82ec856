/*
 * Holds one side-menu entry: its id, title, icon URL, action type and link URL. All fields start
 * as 0 or null until the setters are called.
 */
package jp.co.elbelia.sanseidoapp.ListItems;

public class slideMenu {

    // メニューID
    private int id = 0;

    // メニュー名
    private String title = null;

    //アイコンUrl
    private String icon_url = null;

    //ActionType
    private int action_type = 0;

    //LinkUrl
    private String link_url = null;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getIcon_url() { return icon_url; }
    /**
     * The value is stored as given; this class does not interpret it.
     */
    public int getAction_type() { return action_type; }
    public String getLink_url() { return link_url; }
    public void setId(int _id) { id = _id; }
    public void setTitle(String _title) { title = _title; }
    public void setIcon_url(String _icon_url) { icon_url = _icon_url; }
    public void setAction_type(int _action_type) { action_type = _action_type; }
    public void setLink_url(String _link_url) { link_url = _link_url; }
}
