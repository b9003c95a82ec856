/*
 * Downloads one image in the background from the URL passed as the first execute argument, then
 * sets it on the ImageView given to the constructor.
 */
package jp.co.elbelia.sanseidoapp.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 画像ダウンロード タスク
 */
public class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imgView;
	public ImageGetTask(ImageView i) {
	    imgView = i;
	}
	// 非同期処理
    @Override
    protected Bitmap doInBackground(String... params) {
        // Try-with-resources closes the stream. An IOException yields null, and so does data that
        // BitmapFactory cannot decode.
        try (InputStream in = new URL(params[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
    // 非同期処理終了 結果の受け取り
    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the main thread. A null result clears the view's image.
        imgView.setImageBitmap(result);
    }
}
