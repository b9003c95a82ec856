/*
 * Reads book, slide-menu and AR marker data from a downloaded SQLite file rather than from the
 * helper's own database. DBExistsCheck looks for the file in the app's files directory, DBopen
 * opens it read-write into mDb, the query methods read from mDb, and DBclose closes it. Every
 * query method uses mDb directly, so DBopen must succeed before any of them is called. Each query
 * maps one table's rows onto model objects by column name and returns null when it finds no rows.
 */
package jp.co.elbelia.sanseidoapp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.elbelia.sanseidoapp.ListItems.ListItem;
import jp.co.elbelia.sanseidoapp.ListItems.slideMenu;
import jp.co.elbelia.sanseidoapp.common.Common;
import jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition.MetadataObj;
import jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition.PatternDData;
import jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition.PatternDData.Button;

/**
 * DB管理クラス
 * データベースは外部からSQLファイルを受け取り、保存して利用する
 */
public class DbManager extends SQLiteOpenHelper{

	/** 必須: DBバージョン */
	public static int DB_VERSION = 1;
	
	/**
	 * Handle set by DBopen and shared by every query method; it stays null until DBopen succeeds,
	 * and a failed DBopen leaves any earlier handle in place.
	 */
	SQLiteDatabase mDb;
	
	public DbManager(Context context){
		// The helper gets the new database's name and DB_VERSION, but the queries below go through
		// mDb, not through the helper's own database.
		super(context, Common.DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Left empty because no tables are created here; the tables queried below must already exist
	 * in the file opened by DBopen.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	* 外部ダウンロードされたDBファイルが存在するかを調べる
	* @param Context
	* @return 存在の有無
	**/
	public boolean DBExistsCheck(Context context) {
		// Checks only the fixed file Common.DB_FILE_NAME in the internal files directory, whatever
		// name is later passed to DBopen.
		File file = new File(context.getFilesDir().getPath(), Common.DB_FILE_NAME);
		if(file.exists()){
			return true;
		}
		return false;
	}
	
	/**
	* ダウンロードしたDBファイルをオープン
	* @param Context
	* @param fileName DBファイル名
	* @return オープンの成否
	*/
	public boolean DBopen(Context context, String fileName) {

		// The name is resolved against the files directory, so callers pass a bare file name such
		// as Common.DB_FILE_NAME, not a path.
		File file = new File(context.getFilesDir().getPath(), fileName);

		try {
			// OPEN_READWRITE without a create flag fails when the file is missing; the exception
			// is logged and reported as false instead of being thrown.
			mDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			Log.e("DBOpenError", e.toString());
			return false;
		}

		return true;
	}
	
	/**
	 * DBクローズ
	 */
	public boolean DBclose(){
		try{
			// If DBopen never succeeded, mDb is null, and the resulting NullPointerException is
			// caught here and turned into false.
			mDb.close();
		}catch(Exception e){
			Log.e("DBCloseError", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * MetadataObjを取得
	 *
	 * @param markerName データベースから検索する
	 * @return 該当するMetadataObj、無い場合はnull
	 */
	public MetadataObj getMetaData(String markerName){
		// marker_nameからmarkerを特定
		String sql = "SELECT * FROM meta_data WHERE marker_name = ?";

		// String.valueOf turns a null marker name into the text "null", so the bound argument is
		// never null.
		Cursor cursor = mDb.rawQuery(sql, new String[]{ String.valueOf(markerName) });
		if(cursor.getCount() <= 0){
			cursor.close();
			return null;
		}
		// Only the first matching row is used: the loop body always returns, so it runs at most
		// once, and the return after the loop is reached only if moveToFirst fails.
		while(cursor.moveToFirst()){
			MetadataObj obj = new MetadataObj();
			obj.setPattern(cursor.getString(cursor.getColumnIndex("pattern")));
			
			obj.setPlayIconFilename(cursor.getString(cursor.getColumnIndex("play_icon_filename")));
			obj.setPlayIconCoordinateX(cursor.getFloat(cursor.getColumnIndex("play_icon_x")));
			obj.setPlayIconCoordinateY(cursor.getFloat(cursor.getColumnIndex("play_icon_y")));
			obj.setPlayIconCoordinateZ(cursor.getFloat(cursor.getColumnIndex("play_icon_z")));
			
			obj.setCloseIconFilename(cursor.getString(cursor.getColumnIndex("close_icon_filename")));
			obj.setCloseIconCoordinateX(cursor.getFloat(cursor.getColumnIndex("close_icon_x")));
			obj.setCloseIconCoordinateY(cursor.getFloat(cursor.getColumnIndex("close_icon_y")));
			obj.setCloseIconCoordinateZ(cursor.getFloat(cursor.getColumnIndex("close_icon_z")));

			obj.setDisplayImageFilename(cursor.getString(cursor.getColumnIndex("display_image_filename")));
			obj.setDisplayImageCoordinateX(cursor.getFloat(cursor.getColumnIndex("display_image_x")));
			obj.setDisplayImageCoordinateY(cursor.getFloat(cursor.getColumnIndex("display_image_y")));
			obj.setDisplayImageCoordinateZ(cursor.getFloat(cursor.getColumnIndex("display_image_z")));

			obj.setMp3Filename(cursor.getString(cursor.getColumnIndex("sound_filename")));
			obj.setUrl(cursor.getString(cursor.getColumnIndex("url")));

			// 'DataBaseから取得した情報'から'PatternDData型'へ代入
			if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("d_display_image_width")))){
				// The d_ columns are read only when the width column holds a value; an empty or
				// null column leaves the pattern D data unset.
				PatternDData patternDData = new PatternDData();
				patternDData.setDisplayImageWidthPixels(cursor.getInt(cursor.getColumnIndex("d_display_image_width")));
				patternDData.setDisplayImageHeightPixels(cursor.getInt(cursor.getColumnIndex("d_display_image_height")));

				// Number of buttons stored for this marker; zero or a negative value leaves the
				// button list empty.
				int btnCount = cursor.getInt (cursor.getColumnIndex("d_btn_count"));
				List<Button> buttons = new ArrayList<Button> ();
				// ボタン毎のカラムは6列ずつ並んでいる
				for(int i=0; i<btnCount; i++) {
					Button button = new Button();
					// Button i's columns sit 6*i positions after button 1's columns, so each index
					// is the position of the first button's column plus the offset; for i = 2 the
					// id comes from the column 12 places after d_id1. This depends on the table's
					// column order, not on the names of the later columns.
					button.setId(cursor.getInt(cursor.getColumnIndex("d_id1") + 6*i));
					button.setLeft(cursor.getInt(cursor.getColumnIndex("d_left1") + 6*i));
					button.setRight(cursor.getInt(cursor.getColumnIndex("d_right1") + 6*i));
					button.setTop(cursor.getInt(cursor.getColumnIndex("d_top1") + 6*i));
					button.setBottom(cursor.getInt(cursor.getColumnIndex("d_buttom1") + 6*i));
					button.setSoundFileName(cursor.getString(cursor.getColumnIndex("d_mp3_1") + 6*i));
					buttons.add(button);
				}
				// The list is set even when empty, so a marker with a width value but no buttons
				// still gets pattern D data.
				patternDData.setButtons(buttons);
				// MetadataObjに代入
				obj.setPatternDData(patternDData);
			}
			// The cursor is closed before the object built from the first row is returned.
			cursor.close();
			return obj;
		}
		cursor.close();
		return null;
	}
	
	/**
	 * すべての本をDBから取得
	 */
	public ArrayList<ListItem> getAllBooks(){
		
		// Only rows with disp_flag 1 are returned, in ascending disp_order, which becomes the
		// list's display order.
		String sql = "SELECT * FROM Bookinfo_android WHERE disp_flag=1 ORDER BY disp_order ASC;";
		
		Cursor cursor = mDb.rawQuery(sql, null);
		
		ArrayList<ListItem> books = new ArrayList<ListItem>();
		
		// No matching rows gives null, not an empty list, so callers must check for null.
		if(cursor.getCount() <= 0){
			cursor.close();
			return null;
		}
		
		// moveToNext starts from before the first row, so every row is read once and appended in
		// query order.
		while(cursor.moveToNext()){
			
			ListItem item = new ListItem();
			item.setId(cursor.getInt(cursor.getColumnIndex("id")));
			item.setBook_name(cursor.getString(cursor.getColumnIndex("book_name")));
			item.setThumbnail_url(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
			item.setBook_title1(cursor.getString(cursor.getColumnIndex("book_title1")));
			item.setBook_title1_effect(cursor.getInt(cursor.getColumnIndex("book_title1_effect")));
			item.setBook_title2(cursor.getString(cursor.getColumnIndex("book_title2")));
			item.setBook_title2_effect(cursor.getInt(cursor.getColumnIndex("book_title2_effect")));
			item.setBook_title3(cursor.getString(cursor.getColumnIndex("book_title3")));
			item.setBook_title3_effect(cursor.getInt(cursor.getColumnIndex("book_title3_effect")));
			item.setAr_type(cursor.getInt(cursor.getColumnIndex("ar_type")));

			item.setSearch_keyword(cursor.getString(cursor.getColumnIndex("search_keyword")));
			item.setDisp_order(cursor.getInt(cursor.getColumnIndex("disp_order")));
			item.setDisp_flag(cursor.getInt(cursor.getColumnIndex("disp_flag")));
			item.setEcsite_url(cursor.getString(cursor.getColumnIndex("ecsite_url")));
			item.setBook_introduction_url(cursor.getString(cursor.getColumnIndex("book_introduction_url")));
			item.setDescription(cursor.getString(cursor.getColumnIndex("description")));

			item.setData_capacity(cursor.getString(cursor.getColumnIndex("data_capacity")));
			item.setWebsocket_url(cursor.getString(cursor.getColumnIndex("websocket_url")));
			item.setBook_picup_list_url(cursor.getString(cursor.getColumnIndex("book_picup_list_url")));
			item.setVuforia_assets_url(cursor.getString(cursor.getColumnIndex("vuforia_assets_url")));
			item.setBook_shortname(cursor.getString(cursor.getColumnIndex("book_shortname")));
			item.setVuforia_db_url(cursor.getString(cursor.getColumnIndex("vuforia_db_url")));
			item.setPage(cursor.getString(cursor.getColumnIndex("page")));
			item.setTimeout_num(cursor.getInt(cursor.getColumnIndex("timeout_num")));

			books.add(item);
		}
		cursor.close();
		return books;
	}

	/**
	 * 指定したidの本をDBから取得
	 *
	 * @param book_id 取得したい本のID
	 * @return 本情報が格納されたListItem
	 */
	public ListItem getBook(int book_id){
		// book_id is an int, so concatenating it builds a plain numeric comparison.
		String sql = "SELECT * FROM Bookinfo_android WHERE id=" + book_id + " ORDER BY disp_order ASC;";


		Cursor cursor = mDb.rawQuery(sql, null);
		// One ListItem is reused for every row, so if several rows share the id, the last row's
		// values are the ones returned.
		ListItem item = new ListItem();
		// With no row the method returns null instead of the empty item.
		if(cursor.getCount() <= 0){
			cursor.close();
			return null;
		}

		while(cursor.moveToNext()){
			item.setId(cursor.getInt(cursor.getColumnIndex("id")));
			item.setBook_name(cursor.getString(cursor.getColumnIndex("book_name")));
			item.setThumbnail_url(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
			item.setBook_title1(cursor.getString(cursor.getColumnIndex("book_title1")));
			item.setBook_title1_effect(cursor.getInt(cursor.getColumnIndex("book_title1_effect")));
			item.setBook_title2(cursor.getString(cursor.getColumnIndex("book_title2")));
			item.setBook_title2_effect(cursor.getInt(cursor.getColumnIndex("book_title2_effect")));
			item.setBook_title3(cursor.getString(cursor.getColumnIndex("book_title3")));
			item.setBook_title3_effect(cursor.getInt(cursor.getColumnIndex("book_title3_effect")));
			item.setAr_type(cursor.getInt(cursor.getColumnIndex("ar_type")));

			item.setSearch_keyword(cursor.getString(cursor.getColumnIndex("search_keyword")));
			item.setDisp_order(cursor.getInt(cursor.getColumnIndex("disp_order")));
			item.setDisp_flag(cursor.getInt(cursor.getColumnIndex("disp_flag")));
			item.setEcsite_url(cursor.getString(cursor.getColumnIndex("ecsite_url")));
			item.setBook_introduction_url(cursor.getString(cursor.getColumnIndex("book_introduction_url")));
			item.setDescription(cursor.getString(cursor.getColumnIndex("description")));

			item.setData_capacity(cursor.getString(cursor.getColumnIndex("data_capacity")));
			item.setWebsocket_url(cursor.getString(cursor.getColumnIndex("websocket_url")));
			item.setBook_picup_list_url(cursor.getString(cursor.getColumnIndex("book_picup_list_url")));
			item.setVuforia_assets_url(cursor.getString(cursor.getColumnIndex("vuforia_assets_url")));
			item.setBook_shortname(cursor.getString(cursor.getColumnIndex("book_shortname")));
			item.setVuforia_db_url(cursor.getString(cursor.getColumnIndex("vuforia_db_url")));
			item.setPage(cursor.getString(cursor.getColumnIndex("page")));
			item.setTimeout_num(cursor.getInt(cursor.getColumnIndex("timeout_num")));
		}
		cursor.close();
		return item;
	}
	
	/**
	 * slide_menuからすべての項目をDBから取得
	 */
	public ArrayList<slideMenu> getAllslideMenuItems() {
		ArrayList<slideMenu> slideMenuItems = new ArrayList<slideMenu>();
		
		// Menu items come back in ascending id order; an empty table yields null.
		String sql = "SELECT * FROM slide_menu ORDER BY id ASC;";
		Cursor cursor = mDb.rawQuery(sql, null);
		if(cursor.getCount() <= 0){
			cursor.close();
			return null;
		}
		while(cursor.moveToNext()){
			slideMenu item = new slideMenu();
			item.setId(cursor.getInt(cursor.getColumnIndex("id")));
			item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			item.setIcon_url(cursor.getString(cursor.getColumnIndex("icon_url")));
			item.setAction_type(cursor.getInt(cursor.getColumnIndex("action_type")));
			item.setLink_url(cursor.getString(cursor.getColumnIndex("link_url")));
			
			slideMenuItems.add(item);
		}
		cursor.close();
		return slideMenuItems;
	}
}
