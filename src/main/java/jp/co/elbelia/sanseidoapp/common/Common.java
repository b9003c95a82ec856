package jp.co.elbelia.sanseidoapp.common;

/**
 *  共通定数管理クラス
 */
public class Common {

	// データベース(新版) 名称
	public static final String DB_NAME      = "sanseido_ar_new";
	// データベースファイル名称
	public static final String DB_FILE_NAME = DB_NAME + ".sqlite";
	// データベース(ローカル版) 名称
	public static final String LOCAL_DB_NAME = "sanseido_ar_local";
	// データベースファイル名称
	public static final String LOCAL_DB_FILE_NAME = LOCAL_DB_NAME + ".sqlite";
	// データベースURL
	public static final String URL_DB       = "https://ar-storage.example/ar_new.sqlite";
	/** アプリ内 webviewで表示するバナーやAR体験資料URL用 */
	public static final String URL_PROMOTION = "http://ar-content.example/ar/banner.xml";
	/** しるすのAR One→AR体験資料 */
	public static final String URL_VUFORIA_INFOMATION = "http://ar-content.example/ar/menu/vmarker.html";
    /** しるすのAR ll→AR体験資料 */
    public static final String URL_LLAH_INFOMATION = "http://ar-content.example/ar/menu/lmarker.html";
}
