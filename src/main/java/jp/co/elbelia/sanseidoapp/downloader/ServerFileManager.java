/*
 * Runs FileManager.isUpdateAvailable for one URL and one local file path off the main thread. The
 * boolean result then goes to a CallBackTask subclass on the main thread. The caller must register
 * that callback with setOnCallBack before the task finishes.
 */
package jp.co.elbelia.sanseidoapp.downloader;

import android.app.Activity;
import android.os.AsyncTask;

import jp.co.elbelia.sanseidoapp.File.FileManager;

/**
 * ServerFileManager
 * ファイルの更新状態を調べる非同期処理タスク
 */
public class ServerFileManager extends AsyncTask<Void, Void, Boolean> {

	private Activity activity;
	private CallBackTask callbacktask;
	private String url = "";
	private String filePath = "";

	public ServerFileManager(Activity activity, String url, String filePath){
		this.activity = activity;
		this.url = url;
		this.filePath = filePath;
	}

	/**
	 * 更新のチェック
	 */
	@Override
	public Boolean doInBackground(Void... params) {
		// Any exception is printed and reported as false, so a failed check reads the same as no
		// update.
		boolean flag = false;
		try {
			flag = FileManager.isUpdateAvailable(this.url, this.filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * チェックが終了したら実行
	 */
	@Override
	public void onPostExecute(Boolean flag) {
		// callbacktask is called without a null check, so setOnCallBack must have run before the
		// task ends.
		super.onPostExecute(flag);

		// フラグ結果をコールバック
		callbacktask.CallBack(flag);
	}

	/**
	 * コールバック
	 */
	public static class CallBackTask{
		/**
		 * Callers override CallBack to receive the result; the base version does nothing.
		 */
		public void CallBack(boolean flag){}
	}
	public void setOnCallBack(CallBackTask _cbj){
		callbacktask=_cbj;
	}
}
