/*
 * Shows one book's details, read from the local SQLite database by the id in the launching intent.
 * From here the user can start AR viewing, download or delete the book's AR content archive, and
 * open the book's introduction or shop page in WebActivity. In onCreate and onRestart,
 * ServerFileManager checks the database against the server copy, and a true callback offers to
 * download it again. Downloads are queued with the system DownloadManager into the external files
 * directory. A receiver registered in onCreate matches completion broadcasts against mDownloadId,
 * moves the file into internal storage and unzips content archives there. The fields mDBDownload
 * and updateFlag are shared by click handlers, dialogs and that receiver, and decide how a
 * finished download is handled and whether AR starts afterwards.
 */
package jp.co.elbelia.sanseidoapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;

import jp.co.elbelia.sanseidoapp.File.FileManager;
import jp.co.elbelia.sanseidoapp.ListItems.ListItem;
import jp.co.elbelia.sanseidoapp.db.DbManager;
import jp.co.elbelia.sanseidoapp.db.LocalDbManager;
import jp.co.elbelia.sanseidoapp.downloader.ImageGetTask;
import jp.co.elbelia.sanseidoapp.downloader.NetworkCheck;
import jp.co.elbelia.sanseidoapp.downloader.ServerFileManager;
import jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition.CloudReco;
import jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo.LLAHActivity;
import jp.co.elbelia.sanseidoapp.loader.CustomProgressDialog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Every view and click handler is set up in onCreate, and loaditems must run first because the
 * handlers and the later type check read mLi and mFilename.
 */
public class DetailActivity extends AppCompatActivity {

    // 1冊分の書籍情報のレコード
    ListItem mLi;

    // Web画面で開くURL
    String mUrl;

    /**
     * True while the queued download is the database file rather than a content archive; the
     * receiver branches on it and resets it in its finally block.
     */
    boolean mDBDownload = false;
    /**
     * Set when the AR button begins the content path for a type 1 book. If it is still true when a
     * content download finishes, the completion dialog's OK opens CloudReco; the cancel buttons
     * and each CloudReco launch clear it.
     */
    boolean updateFlag = false;
    /**
     * Only completion broadcasts carrying this id are handled. pushDownloadTask returns 0 when
     * queuing throws, so the field then holds 0.
     */
    long mDownloadId; //ダウンロードタスクのID
    /**
     * Last path segment of the book's assets URL, e.g. "book.zip"; used as the download name in
     * both the external and the internal files directory.
     */
    String mFilename;
    /**
     * mFilename without its last four characters, e.g. "book.zip" gives "book", which is the
     * folder name looked for after unzipping.
     */
    String mFileBaseName;

    // プログレスダイアログ
    CustomProgressDialog progressDialog = null;
    // ダウンロード完了のレシーバ
    BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        //DBの更新確認
        String path = this.getFilesDir().getPath();
        // Local copy of the database that the server check compares against and that a database
        // download replaces.
        File internalFile = new File(path, "sanseido_ar_new.sqlite");
        // execute runs the check asynchronously, so the callback and any dialog come after
        // onCreate has finished.
        ServerFileManager serverFileManager = new ServerFileManager(this, "https://ar-data.example/sanseido_ar_new.sqlite", internalFile.getPath());
        serverFileManager.setOnCallBack(new ServerFileManager.CallBackTask(){
            @Override
            public void CallBack(boolean err) {
                super.CallBack(err);
                // A true result is the case that offers to download the database again; false
                // shows nothing.
                if(err){
                    showDBUpdateAlertDialog();
                }
            }
        });
        serverFileManager.execute();

        // DBから対象書籍の情報を読み込む
        Intent intent = getIntent();
        // A missing extra gives id 0. The record and the derived file names are loaded here,
        // before any listener below can read them.
        loaditems(intent.getIntExtra("id", 0));

        ((ImageView) findViewById(R.id.default_back)).setImageResource(R.drawable.navbar_back);
        ((ImageView) findViewById(R.id.default_back)).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.default_text)).setText("書籍詳細");

        // AR 起動ボタン
        ((ImageView) findViewById(R.id.detailARBtn)).setOnClickListener(v -> {

            // The network check comes first, so neither AR path starts while offline.
            if (!NetworkCheck.netWorkCheck(this)) {
                // オフラインの場合
                showOfflineAlertDialog();
            } else {
                // Type 1 needs downloaded assets and opens CloudReco; every other type goes
                // straight to LLAHActivity without any download.
                if (1 == mLi.getAr_type()) {
                    //ダウンロードのファイル名取得
                    try {
                        // Set before any download is queued, so a download started from this path
                        // ends with a dialog whose OK opens AR.
                        updateFlag = true;
                        URL url = new URL(mLi.getVuforia_assets_url());
                        String filename = FilenameUtils.getName(url.getPath());
                        String filePath = new File(this.getFilesDir().getPath(), filename).getPath();

                        // Dropping four characters turns ".../files/book.zip" into
                        // ".../files/book", the folder the archive unzips into.
                        String fileBaseName = filePath;
                        if (filePath != null && filePath.length() > 0) {
                            fileBaseName = filePath.substring(0, (filePath.length() - 4));
                        }
                        File file = new File(fileBaseName);
                        // An existing folder means the content was downloaded before. The server
                        // is then asked whether it changed; otherwise the first download is
                        // offered.
                        if (file.exists()) {
                            //サーバーからのデータのバージョンアップ
                            try {
                                // The server asset is compared against the local folder path, not
                                // against the zip.
                                ServerFileManager serverFileManager2 = new ServerFileManager(this, mLi.getVuforia_assets_url(), file.getPath());
                                serverFileManager2.setOnCallBack(new ServerFileManager.CallBackTask() {
                                    @Override
                                    public void CallBack(boolean err) {
                                        super.CallBack(err);
                                        Log.d("data", String.valueOf(err));
                                        // True means the server copy differs, so the user is asked
                                        // to download again; false opens AR on the existing
                                        // content at once.
                                        if (err) {
                                            // 更新がある場合は再ダウンロードを確認
                                            showContentsAlertDialog(file);
                                        } else {
                                            updateFlag = false;
                                            // Each AR launch first records the book in
                                            // LocalDbManager's order table, then passes the id and
                                            // short title to the AR screen.
                                            Intent intentAR = new Intent(DetailActivity.this, CloudReco.class);
                                            (new LocalDbManager(DetailActivity.this)).updateListItemOrderDB(mLi.getId());
                                            intentAR.putExtra("id", mLi.getId());
                                            intentAR.putExtra("bookTitle", mLi.getBook_shortname());
                                            startActivity(intentAR);
                                        }
                                    }
                                });
                                serverFileManager2.execute();
                            } catch (Exception e) {
                                Log.e("data", e.toString());
                            }
                        } else {
                            //ダウンロード確認
                            showDownloadAlertDialog(file);
                        }

                    } catch (Exception e) {
                    }
                } else {
                    // Page-type books use no downloaded content, so no file check is done here.
                    Intent intentAR = new Intent(DetailActivity.this, LLAHActivity.class);
                    (new LocalDbManager(this)).updateListItemOrderDB(mLi.getId());
                    intentAR.putExtra("id", mLi.getId());
                    intentAR.putExtra("bookTitle", mLi.getBook_shortname());
                    startActivity(intentAR);
                }
            }

        });
        // The download and delete buttons get listeners only for type 1; for type 2,
        // checkContentsExists has already disabled them.
        if (1 == mLi.getAr_type()) {
            path = this.getFilesDir().getPath();
            // The folder path is built once from mFilename and captured by both listeners below.
            String filePath = new File(path, mFilename).getPath();
            String fileBaseName = filePath;
            if (filePath != null && filePath.length() > 0) {
                fileBaseName = filePath.substring(0, (filePath.length() - 4));
            }
            final File AppFileBaseName = new File(fileBaseName);
            // ダウンロードボタン
            ((ImageView) findViewById(R.id.detailDownload)).setOnClickListener(v -> {
                if (!NetworkCheck.netWorkCheck(this)) {
                    // オフラインの場合
                    showOfflineAlertDialog();
                }else {
                    // Queues only when the content folder is absent; checkContentsExists also
                    // disables this button when the folder exists.
                    if (!AppFileBaseName.exists()) {
                        String url = mLi.getVuforia_assets_url();
                        if (url == null || url.isEmpty()) {
                        }else {
                            // The id is stored so the receiver recognises this download.
                            // updateFlag is left as it is, so usually only the plain completion
                            // dialog follows.
                            mDownloadId = pushDownloadTask(url, mFilename);
                            showProgresDialog();
                        }
                    }
                }
            });

            // 削除ボタン
            (findViewById(R.id.detail_delete)).setOnClickListener(v -> showDeleteAlertDialog(AppFileBaseName));
        }

        // サンセイドウページボタン
        (findViewById(R.id.sanseido_page)).setOnClickListener(v -> {
            // The URL is read from the record when tapped, and a null value opens nothing.
            Intent intent1 = new Intent(DetailActivity.this, WebActivity.class);
            mUrl = mLi.getBook_introduction_url();
            if (null != mUrl) {
                intent1.putExtra("URL", mUrl);
                startActivity(intent1);
            }
        });

        // ウエブショップボタン
        (findViewById(R.id.webshop)).setOnClickListener(v -> {
            // Same handling as the introduction button, using the shop URL.
            Intent intent12 = new Intent(DetailActivity.this, WebActivity.class);
            mUrl = mLi.getEcsite_url();
            if (null != mUrl) {
                intent12.putExtra("URL", mUrl);
                startActivity(intent12);
            }
        });

        // ダウンロード完了に対するレシーバを登録する
        registerReceiver(mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // The intent filter already limits the action; this check also ignores any other
                // action delivered here.
                if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    return;
                }
                // Downloads from other apps, or older requests from this screen, carry different
                // ids and are ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != mDownloadId) {
                    return;
                }
                // This flag decides how the finished file is treated, so it must be set right
                // after queuing the database download and cleared whatever happens.
                if (mDBDownload) {
                    // The database downloads into the external files directory and replaces the
                    // internal copy of the same name.
                    File downloadedFile = new File(context.getApplicationContext().getExternalFilesDir(null), "sanseido_ar_new.sqlite");
                    File outputFile = new File(getFilesDir().getPath(), "sanseido_ar_new.sqlite");
                    try {
                        // A missing download also ends in the finally block below.
                        if (!downloadedFile.exists()) {
                            return;
                        }
                        // The old copy is removed first because Commons IO moveFile fails when the
                        // destination already exists.
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        FileUtils.moveFile(downloadedFile, outputFile);
                        downloadedFile.delete();
                        // This return still runs the finally block, which clears the flag and
                        // closes the progress dialog.
                        if (!outputFile.exists()) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.e("error", e.toString());
                    } finally {
                        // Resetting here makes the next completion be treated as content, whether
                        // the move worked or not.
                        mDBDownload = false;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                } else {
                    // Content branch: the archive was saved under mFilename by pushDownloadTask.
                    File downloadedFile = new File(context.getApplicationContext().getExternalFilesDir(null), mFilename);
                    // Without a downloaded file, only the progress dialog is closed and the
                    // buttons stay as they were.
                    if (!downloadedFile.exists()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        return;
                    }
                    File outputFile = new File(context.getFilesDir().getPath(), mFilename);

                    try {
                        // Removes any zip left from an earlier run, since moveFile refuses an
                        // existing destination.
                        outputFile.delete();
                        FileUtils.moveFile(downloadedFile, outputFile);
                        if (outputFile.exists()) {
                            if (downloadedFile.exists()) {
                                downloadedFile.delete();
                            }
                            // Called with the zip name, not the folder name, so the buttons are
                            // set before unzipping and again when the unzip fails or the delete
                            // dialog runs.
                            checkContentsExists(mFilename);
                            // The archive extracts into the internal files directory, where the AR
                            // button and checkContentsExists look for a folder named
                            // mFileBaseName.
                            FileManager.UnZipFile(outputFile.getPath(), context.getFilesDir().getPath());
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // After extraction the zip is removed, so only the folder remains.
                            outputFile.delete();
                            //ダウンロード完了アラート
                            if (updateFlag) {
                                new AlertDialog.Builder(DetailActivity.this)
                                        .setMessage("ダウンロードが完了しました。AR機能がご利用いただけます。")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                updateFlag = false;
                                                Intent intent1 = new Intent(DetailActivity.this, CloudReco.class);
                                                (new LocalDbManager(DetailActivity.this)).updateListItemOrderDB(mLi.getId());
                                                intent1.putExtra("id", mLi.getId());
                                                intent1.putExtra("bookTitle", mLi.getBook_shortname());
                                                startActivity(intent1);
                                            }
                                        }).show();
                            } else {
                                // Downloads started from the download button or the database path
                                // only show a notice.
                                showDownloadCompleteAlertDialog();
                            }

                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            return;
                        }

                    } catch (Exception e) {
                        Log.e("error", e.toString());
                        // A failed move or unzip leaves neither the zip nor a partial folder.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        outputFile.delete();
                        // deleteQuietly does not throw when the folder is absent, so cleanup
                        // continues if nothing was extracted.
                        FileUtils.deleteQuietly(new File(getFilesDir(), mFileBaseName));
                        // Checking the folder name here usually re-enables download and disables
                        // delete.
                        checkContentsExists(mFileBaseName);
                    }
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; once unregistered, this screen no
        // longer moves or unzips downloads that finish.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Runs each time the screen returns from being stopped, e.g. after the AR or web screen.
        // It repeats the database check from onCreate.
        super.onRestart();

        // The offline dialog is only a notice; the server check below still runs.
        if (!NetworkCheck.netWorkCheck(this)) {
            // オフラインの場合
            showOfflineAlertDialog();
        }
        //DBの更新確認
        String path = this.getFilesDir().getPath();
        File internalFile = new File(path, "sanseido_ar_new.sqlite");
        ServerFileManager serverFileManager = new ServerFileManager(this, "https://ar-data.example/sanseido_ar_new.sqlite", internalFile.getPath());
        serverFileManager.setOnCallBack(new ServerFileManager.CallBackTask(){
            @Override
            public void CallBack(boolean err) {
                super.CallBack(err);
                if(err){
                    showDBUpdateAlertDialog();
                }
            }
        });
        serverFileManager.execute();

    }

    // ダウンロードマネージャにURLを登録する
    private long pushDownloadTask(String url, String filename) {
        //ダウンロード
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The URL is parsed as given; a malformed value lands in the catch blocks below.
        Uri uri = Uri.parse(url);
        // Stays 0 if building or queuing the request throws, and that value is returned.
        long downloadID = 0;
        try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // ダウンロード先指定
                Context context = getApplicationContext();
                // Saves to the app's external files directory under the given name, which is where
                // the receiver looks for it.
                request.setDestinationUri(Uri.fromFile(new File(context.getExternalFilesDir(null), filename)));

                // ダウンロード時のタイトルを指定
                request.setTitle("三省堂AR");
                if (filename != null && filename.length() > 0) {

                }
                // Allows both mobile data and Wi-Fi.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
                downloadID = downloadManager.enqueue(request);

        } catch (SecurityException e) {
            // SecurityExceptionが発生したときの処理
            Log.e("SecurityException error", e.toString());

        } catch (Exception e) {
            // 上記以外の何かしらのExceptionが発生したときの処理
            Log.e("Exception error", e.toString());
        }

        return downloadID;
    }

    /**
     * Fills mLi from the database, derives the download and folder names from its assets URL, then
     * sets up every view from the record. The database is opened only when DbManager reports that
     * it exists, and DBclose runs even when getBook throws, because it comes after the catch.
     */
    private void loaditems(int id){

        DbManager dbManager = new DbManager(this);

        if(dbManager.DBExistsCheck(this)) {

            try {
                dbManager.DBopen(this, "sanseido_ar_new.sqlite");
                mLi = dbManager.getBook(id);
            } catch (Exception e) {
                Log.e("DBError", e.toString());
            }
            dbManager.DBclose();
        }

        try {
            // Only the URL path is used, so a query string does not affect the file name. A
            // malformed URL is logged and leaves both name fields unset.
            URL url = new URL(mLi.getVuforia_assets_url());
            String filename = FilenameUtils.getName(url.getPath());
            mFilename = filename;
            // getBaseName strips everything after the last dot; when the name is not empty, the
            // four-character cut below overwrites it, e.g. "book.zip" gives "book" either way.
            mFileBaseName = FilenameUtils.getBaseName(url.getPath());
            if (filename != null && filename.length() > 0) {
                mFileBaseName = filename.substring(0, (filename.length() - 4));
            }

        }catch (Exception e){
            Log.e("Error",e.toString());
        }
        ImageView thumb = findViewById(R.id.detailThumbnail);

        // The thumbnail loads asynchronously into the image view.
        new ImageGetTask(thumb).execute(mLi.getThumbnail_url());

        // Type 1 and type 2 pick the AR button image; any other value keeps the layout's default.
        switch (mLi.getAr_type()) {
            //illust
            case 1:
                ((ImageView) findViewById(R.id.detailARBtn)).setImageResource(R.drawable.menu_btn_camera_illust);
                break;
            //page
            case 2:
                ((ImageView) findViewById(R.id.detailARBtn)).setImageResource(R.drawable.menu_btn_camera_page_y);
                break;
        }
        // Effect codes: 0 plain, 1 blue text, 2 bold, 3 blue and bold; other values leave the
        // style as it is. The same codes apply to the second and third titles.
        switch (mLi.getBook_title1_effect()) {
            case 0:
                break;
            case 1:
                ((TextView)findViewById(R.id.detailText1)).setTextColor(Color.BLUE);
                break;
            case 2:
                ((TextView)findViewById(R.id.detailText1)).setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 3:
                ((TextView)findViewById(R.id.detailText1)).setTextColor(Color.BLUE);
                ((TextView)findViewById(R.id.detailText1)).setTypeface(Typeface.DEFAULT_BOLD);
                break;
        }
        ((TextView)findViewById(R.id.detailText1)).setText(mLi.getBook_title1());

        switch (mLi.getBook_title2_effect()) {
            case 0:
                break;
            case 1:
                ((TextView)findViewById(R.id.detailText2)).setTextColor(Color.BLUE);
                break;
            case 2:
                ((TextView)findViewById(R.id.detailText2)).setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 3:
                ((TextView)findViewById(R.id.detailText2)).setTextColor(Color.BLUE);
                ((TextView)findViewById(R.id.detailText2)).setTypeface(Typeface.DEFAULT_BOLD);
                break;
        }
        ((TextView)findViewById(R.id.detailText2)).setText(mLi.getBook_title2());

        switch (mLi.getBook_title3_effect()) {
            case 0:
                break;
            case 1:
                ((TextView)findViewById(R.id.detailText3)).setTextColor(Color.BLUE);
                break;
            case 2:
                ((TextView)findViewById(R.id.detailText3)).setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 3:
                ((TextView)findViewById(R.id.detailText3)).setTextColor(Color.BLUE);
                ((TextView)findViewById(R.id.detailText3)).setTypeface(Typeface.DEFAULT_BOLD);
                break;
        }
        ((TextView)findViewById(R.id.detailText3)).setText(mLi.getBook_title3());

        ((TextView)findViewById(R.id.discription)).setText(mLi.getDescription());
        String dataSize = mLi.getData_capacity();
        // The size is shown only when it is present, in brackets, e.g. "12MB" becomes "[ 12MB ]".
        if(dataSize != null && ! dataSize.isEmpty()) {
            ((TextView) findViewById(R.id.contentDataSize)).setText("[ " + mLi.getData_capacity() + " ]");
        }


        // Uses the folder name, so the buttons reflect whether unzipped content is already
        // present.
        checkContentsExists(mFileBaseName);

        //URL
        if(mLi.getBook_introduction_url() != null && ! mLi.getBook_introduction_url().isEmpty()) {
            ((ImageView) findViewById(R.id.sanseido_page)).setImageResource(R.drawable.syoseki_s_btn_sanseido01_page_off);
        }else{
            ((ImageView) findViewById(R.id.sanseido_page)).setImageResource(R.drawable.syoseki_s_btn_sanseido01_page_unactive);
        }
        // Only the button image shows an empty or missing URL; the click listener in onCreate
        // checks only for null.
        if(mLi.getEcsite_url() != null && ! mLi.getEcsite_url().isEmpty()) {
            ((ImageView) findViewById(R.id.webshop)).setImageResource(R.drawable.syoseki_s_btn_sanseido02_webshop_off);
        }else{
            ((ImageView) findViewById(R.id.webshop)).setImageResource(R.drawable.syoseki_s_btn_sanseido02_webshop_unactive);
        }

    }

    /**
     * Sets the download and delete buttons for type 2, or from whether contentsName exists in the
     * internal files directory. Type 2 disables both. Otherwise an existing entry disables
     * download and enables delete, and a missing one does the reverse. Callers pass either the
     * folder name or the zip name.
     */
    public void checkContentsExists(String contentsName){
        if(mLi.getAr_type() == 2)    {
            //ページタイプの場合は非活性化
            ((ImageView) findViewById(R.id.detailDownload)).setImageResource(R.drawable.syoseki_s_btn_download_unactive);
            ((ImageView) findViewById(R.id.detailDownload)).setEnabled(false);
            //削除ボタンも非活性化
            ((ImageView) findViewById(R.id.detail_delete)).setImageResource(R.drawable.syoseki_s_btn_sakujyo_unactive);
            ((ImageView) findViewById(R.id.detail_delete)).setEnabled(false);
        }else {
            String filePath = new File(this.getFilesDir().getPath(), contentsName).getPath();
            File file = new File(filePath);
            if (file.exists()) {
                //ダウンロードボタンを非活性化
                ((ImageView) findViewById(R.id.detailDownload)).setImageResource(R.drawable.syoseki_s_btn_download_unactive);
                ((ImageView) findViewById(R.id.detailDownload)).setEnabled(false);
                //削除ボタンを活性化
                ((ImageView) findViewById(R.id.detail_delete)).setImageResource(R.drawable.syoseki_s_btn_sakujyo_off);
                ((ImageView) findViewById(R.id.detail_delete)).setEnabled(true);
            } else {
                //ダウンロードボタンを活性化
                ((ImageView) findViewById(R.id.detailDownload)).setImageResource(R.drawable.syoseki_s_btn_download_off);
                ((ImageView) findViewById(R.id.detailDownload)).setEnabled(true);
                //削除ボタンを非活性化
                ((ImageView) findViewById(R.id.detail_delete)).setImageResource(R.drawable.syoseki_s_btn_sakujyo_unactive);
                ((ImageView) findViewById(R.id.detail_delete)).setEnabled(false);
            }
        }

    }

    /**
     * A new dialog is made on each call and stored so the receiver can dismiss it; touches outside
     * it do not close it.
     */
    private void showProgresDialog() {
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Offers the first download of the content. OK removes whatever is at the folder path and
     * queues the archive; cancel clears updateFlag so nothing opens later.
     */
    private void showDownloadAlertDialog(final File file) {
        new AlertDialog.Builder(this)
                .setMessage("事前にコンテンツをダウンロードします。しばらくお待ちください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK button pressed
                        if (mLi.getVuforia_assets_url() == null || mLi.getVuforia_assets_url().isEmpty()) {

                        } else {
                            try {
                                // Clearing the folder first keeps old files from mixing with the
                                // new extraction.
                                FileManager.deleteDirectory(file.getPath());
                                mDownloadId = pushDownloadTask(mLi.getVuforia_assets_url(), mFilename);
                                showProgresDialog();
                            } catch (Exception e) {
                            }
                        }

                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel button pressed
                        updateFlag = false;

                    }
                })
                .show();
    }

    /**
     * Shown when the server reports changed content. OK downloads it again the same way as the
     * first download; cancel opens CloudReco on the content already present.
     */
    final void showContentsAlertDialog(final File file) {
        new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.alert_massage_update)).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(
                            DialogInterface dialog, int whichButton) {
                        if (mLi.getVuforia_assets_url() == null || mLi.getVuforia_assets_url().isEmpty()) {

                        } else {
                            try {
                                FileManager.deleteDirectory(file.getPath());
                                mDownloadId = pushDownloadTask(mLi.getVuforia_assets_url(), mFilename);
                                showProgresDialog();
                            } catch (Exception e) {
                            }
                        }

                    }
                }).setNegativeButton("キャンセル",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        updateFlag = false;
                        Intent intentAR = new Intent(DetailActivity.this, CloudReco.class);
                        (new LocalDbManager(DetailActivity.this)).updateListItemOrderDB(mLi.getId());
                        intentAR.putExtra("id", mLi.getId());
                        intentAR.putExtra("bookTitle", mLi.getBook_shortname());
                        startActivity(intentAR);

                    }
                }).show();
    }

    /**
     * OK removes the content folder only if it exists, then refreshes the buttons so download
     * becomes available again.
     */
    private void showDeleteAlertDialog(final File file){
        new AlertDialog.Builder(this)
                .setMessage("ダウンロードしたデータを削除しますか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(file.exists()){
                            try{
                                FileManager.deleteDirectory(file.getPath());
                                checkContentsExists(mFileBaseName);
                            }catch(Exception e){
                                Log.e("Error",e.toString());
                            }
                        }
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /**
     * Informational only; OK just closes the dialog.
     */
    private void showDownloadCompleteAlertDialog() {
        new AlertDialog.Builder(DetailActivity.this)
                .setMessage("ダウンロードが完了しました。AR機能がご利用いただけます。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // YESボタンが押下された場合の処理
                    }
                }).show();
    }

   /**
    * Informational only; callers continue after showing it.
    */
   private void showOfflineAlertDialog() {
        new AlertDialog.Builder(DetailActivity.this)
                .setMessage("端末がオフラインです。アプリのご利用には端末をオンラインにしてください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // YESボタンが押下された場合の処理
                    }
                }).show();
    }

     /**
      * OK queues the database file under its fixed name and sets mDBDownload, so the receiver
      * replaces the internal database instead of unzipping.
      */
     private void showDBUpdateAlertDialog(){
          new AlertDialog.Builder(this).setMessage(getString(R.string.alert_massage_update)).setPositiveButton("OK",
                 new DialogInterface.OnClickListener() {

                     public void onClick(
                             DialogInterface dialog, int whichButton) {
                         //dbのダウンロード
                         mDownloadId = pushDownloadTask("https://ar-data.example/sanseido_ar_new.sqlite", "sanseido_ar_new.sqlite");
                         mDBDownload = true;
                         showProgresDialog();
                     }
                 }).setNegativeButton("キャンセル", null).show();
     }

}
