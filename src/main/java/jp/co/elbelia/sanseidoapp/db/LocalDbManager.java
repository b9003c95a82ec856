/*
 * Keeps a local SQLite file, copied once from the app's assets into the files directory, that
 * records when each book was last used and reorders the book list by that history.
 * createEmpDataBase copies the asset file only when checkDatabaseExists cannot open the local
 * copy. updateListItemOrderDB inserts a Book_history row for a book or touches its existing row,
 * and checkOrderAllBooks reads that table newest first to sort the given books. Both do nothing
 * when the local file cannot be opened, and each opens and closes its own connection through
 * openDataBase.
 */
package jp.co.elbelia.sanseidoapp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.co.elbelia.sanseidoapp.ListItems.ListItem;
import jp.co.elbelia.sanseidoapp.common.Common;

/**
 * ローカルDB管理クラス
 */
public class LocalDbManager extends SQLiteOpenHelper {
	
	private SQLiteDatabase mDataBase;
	private Context mContext;
	private SQLiteDatabase mDb;
	
	public LocalDbManager(Context context){
		super(context,Common.LOCAL_DB_NAME, null, 1);
		this.mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * ローカルDBが存在しない場合、アセットからコピーする
	 */
	public void createEmpDataBase(){
		
		try{
			boolean dbExist = checkDatabaseExists();
			if(!dbExist){
				//コピー
				copyDatabaseFromAssets();
			}
		}catch(IOException e){
			Log.e("err", e.toString());
		}
	}
	
	/**
	 * sqliteが存在するか
	 * @return 存在の有無
	 */
	public boolean checkDatabaseExists(){
		SQLiteDatabase checkDataBase = null;
		
		try{
			String path = mContext.getFilesDir().getPath() + "/" + Common.LOCAL_DB_FILE_NAME;
			
			// Opening the file is the test: a missing or unopenable file throws SQLiteException,
			// which leaves checkDataBase null and yields false.
			checkDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		}catch(SQLiteException e){
			Log.e("DBOpenError", "The database does not already exist");
		}
		
		if(checkDataBase != null){
			checkDataBase.close();
		}
		
		return  checkDataBase != null ? true :false;
	}
	
	/**
	 * アセットからsqliteにコピー
	 * @throws IOException
	 */
	private void copyDatabaseFromAssets() throws IOException {
		// Returns early when the file already exists, so an existing copy is never overwritten.
		File file = new File(mContext.getFilesDir().getPath() + "/" + Common.LOCAL_DB_FILE_NAME);
		if(file.exists()){
			return;
		}
		
		try{
			// アセット内のデータベースファイルを読み込みでオープンする
			InputStream in = mContext.getAssets().open(Common.LOCAL_DB_FILE_NAME);
			// コピー先のデータベースファイル
			String outFileName = mContext.getFilesDir().getPath() + "/" + Common.LOCAL_DB_FILE_NAME;
			
			// ファイル書き込み
			OutputStream os = new FileOutputStream(outFileName);
			byte [] buf = new byte[1024];
			int len;
			while((len = in.read(buf)) > 0){
				os.write(buf, 0, len);
			}
			os.flush();
			os.close();
			in.close();
		} catch (IOException e) {
			// If an exception occurs during the copy, the streams are not closed. The partial file
			// is deleted, so it cannot block a retry through the exists check above.
			Log.e("IOException", e.toString());
			file.delete();
		}
	}
	
	/**
	 * データベースを開く(ローカル保存)
	 * @return 開いたデータベース
	 * @throws SQLException
	 */
	public SQLiteDatabase openDataBase() throws SQLException {
	    //Open the database(端末から保存したもの)
	    String myPath = mContext.getFilesDir().getPath() + "/" + Common.LOCAL_DB_FILE_NAME;
	    mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	    return mDataBase;
	}
	
	/**
	 * 表示順変更後のリスト順をDBに格納
	 */
	public void updateListItemOrderDB(int id){
		
		// ローカルDBが存在しない場合は処理しない
		if(!(checkDatabaseExists())){
			return;
		}
		
		try{
			String sql = null;
			
			SQLiteDatabase db = openDataBase();
			
			// A book that already has a history row gets that row touched; otherwise a new row is
			// added.
			Cursor cursor = db.rawQuery("SELECT * FROM Book_history WHERE book_id=" + id, null);
			
			Log.d("cursor", String.valueOf(cursor.getCount()));
			
			if(!(0 < cursor.getCount())){
				//無い場合
				Cursor cursor1 = db.rawQuery("SELECT * FROM Book_history LIMIT 1", null);
				Log.d("cursor1", String.valueOf(cursor1.getCount()));
				if(cursor1.getCount() <= 0){
					// An empty table starts ids at 1; otherwise the new id is one above the
					// largest, so with ids 1 to 3 present the new row gets id 4.
					sql = "INSERT INTO Book_history (id, book_id) VALUES (1, " + id + ")";
					
				}else{
					sql = "INSERT INTO Book_history (id, book_id) VALUES ((SELECT MAX(id) FROM Book_history)+1, " + id + ")";
					
					Log.d("insert", "insert" + id);
					
				}
				cursor1.close();
			}else{
				//ある場合
				cursor.moveToFirst();
				int histId = cursor.getInt(cursor.getColumnIndex("id"));
				Log.d("cursorId", String.valueOf(histId));
				
				// 既存のカラムをupdate
				sql = 	"UPDATE Book_history SET id=" + histId + ", book_id=" +  id
						+ ", updated_at=CURRENT_TIMESTAMP WHERE id=" + histId;
				Log.d("update", "update" + id);
			}
			
			db.execSQL(sql);
			cursor.close();
			db.close();
			
		}catch(Exception e){
			// Any failure is only logged, so the caller gets no sign that the history was not
			// saved.
			Log.e("Exception", e.toString());
		}
	}
	
	/**
	 *　更新日時を基にDBのListの順序を整える
	 * 
	 * @param bookz 現時点でDisplayされているListItem
	 * @return 更新日時順でソートしたListItem
	 */
	public ArrayList<ListItem> checkOrderAllBooks(ArrayList<ListItem> bookz){ // 更新日時降順
		
		//DBが存在しない場合
		if(!(checkDatabaseExists())){
			// Without the local file, the given list is returned unchanged.
			return bookz;
		}
		
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		
		ArrayList<Integer> orderList = new ArrayList<Integer>();
		
		SQLiteDatabase db = openDataBase();
		// Newest first, so orderList holds the most recently used books first.
		Cursor cursor = db.rawQuery("SELECT * FROM Book_history ORDER BY updated_at DESC", null);
		
		while(cursor.moveToNext()){
			int s = cursor.getInt(cursor.getColumnIndex("book_id"));
			// Only history entries whose book_id matches a book in bookz are kept in orderList.
			for(int i=0; i < bookz.size(); i++){
				ListItem bookData = bookz.get(i);
				if(bookData.getId() == s){
					if(bookData.getAr_type() == 1){
						try{
							orderList.add(s);
						}catch(Exception e){
							
						}
					}else{
						orderList.add(s);
					}
				}
			}
		}
		cursor.close();
		db.close();
		
		for(int i=0 ; i < orderList.size(); i++){
			for(int j=0; j < bookz.size(); j++){
				ListItem it = bookz.get(j);
				if(it.getId() == orderList.get(i).intValue()){
					// 順番通りに追加
					listItems.add(bookz.get(j));
					// Matched items are removed from bookz, so the caller's list is changed and a
					// repeated id matches nothing the second time. Example: bookz [A(1), B(2),
					// C(3)] with history book 3 then book 1 gives [C, A, B] and leaves bookz
					// holding only B.
					bookz.remove(j);
					break;
				}
			}
		}
		// まだリストに残っているものを追加
		for(int i=0; i < bookz.size(); i++){
			// Books with no history keep their original relative order after the ones from the
			// history.
			listItems.add(bookz.get(i));
		}
		return listItems;
	}
}
