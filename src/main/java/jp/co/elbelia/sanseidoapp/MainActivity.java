/*
 * Shows the book list screen and keeps its database current. onCreate and onRestart check
 * permission and connectivity, prepare the local database, then call pageLoad. pageLoad asks
 * ServerFileManager about the database file; when the callback reports true, or no database
 * exists, a dialog offers a download. The download runs through DownloadManager, and its id is
 * kept in mDownloadId. When that download completes, the receiver moves the file into internal
 * storage and calls pageLoad again. Otherwise the book list and drawer menu are filled from the
 * database, sorted through LocalDbManager and filtered as the search box changes.
 */
package jp.co.elbelia.sanseidoapp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.elbelia.sanseidoapp.ListItems.ListItem;
import jp.co.elbelia.sanseidoapp.ListItems.ListItemAdapter;
import jp.co.elbelia.sanseidoapp.ListItems.slideMenu;
import jp.co.elbelia.sanseidoapp.ListItems.slideMenuAdapter;
import jp.co.elbelia.sanseidoapp.db.DbManager;
import jp.co.elbelia.sanseidoapp.db.LocalDbManager;
import jp.co.elbelia.sanseidoapp.downloader.NetworkCheck;
import jp.co.elbelia.sanseidoapp.downloader.ServerFileManager;
import jp.co.elbelia.sanseidoapp.loader.CustomProgressDialog;
import jp.co.elbelia.sanseidoapp.promotion.PromotionHelper;

import org.apache.commons.io.FileUtils;

/**
 * 書籍選択画面
 */


public class MainActivity extends AppCompatActivity {

    /**
     * Uses the runtime class's simple name, so log lines from this screen are tagged with its
     * class name.
     */
    private final String TAG = getClass().getSimpleName();
    //広告バナー
    private int adBannerPosition = -1;
    //PromotionHelper
    private PromotionHelper promotionHelper;
    /**
     * Kept so that showDBUpdateAlertDialog can detect a dialog that is already showing and avoid
     * stacking a second one.
     */
    private AlertDialog updateDialog = null;
    /**
     * Created when the update dialog's OK is pressed, and dismissed by the download receiver's
     * finally block.
     */
    CustomProgressDialog progressDialog = null;

    /**
     * Id returned by enqueue, or 0 when pushDownloadTask caught an exception. The receiver ignores
     * completion broadcasts for any other id.
     */
    private long mDownloadId;
    // ファイル ダウンロード完了イベントのレシーバ
    private BroadcastReceiver br;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Android6.0以上の場合パーミッションチェック
        if(Build.VERSION.SDK_INT >= 23) {
            // The returned boolean is ignored. When a request is made, the user's answer arrives
            // later in onRequestPermissionsResult with request code 0.
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE );
        }

        //ネットワークチェック ネットワークが接続されていない場合は
        //NetWorkCheckDialogを表示させる
        if (!NetworkCheck.netWorkCheck(MainActivity.this)) {
            showOfflineAlertDialog();
        }

        // Runs before pageLoad, which reads the book order through LocalDbManager in ListSort.
        LocalDbManager localDB = new LocalDbManager(MainActivity.this);
        localDB.createEmpDataBase();

        pageLoad();


        // ファイル ダウンロード完了イベントを受信設定
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                // ファイル ダウンロード完了イベント
                if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                {
                    return;
                }

                // Defaults to -1 when the extra is absent. Only the download this screen started
                // gets past the comparison.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != mDownloadId)
                {
                    return;
                }
                Context context_DLed = getApplicationContext();
                // Same directory and file name that pushDownloadTask set as the download
                // destination.
                File downloadedFile = new File(context_DLed.getExternalFilesDir(null), "sanseido_ar_new.sqlite");

                if(!downloadedFile.exists() ){
                    return;
                }

                // The database is read from internal files, so the download is moved there under
                // the same name that DbManager opens.
                File targetFile=new File(MainActivity.this.getFilesDir().getPath(), "sanseido_ar_new.sqlite");
                try {
                    // Deleted first because commons-io FileUtils.moveFile refuses to move onto an
                    // existing destination.
                    if(targetFile.exists()){
                        targetFile.delete();
                    }

                    FileUtils.moveFile(downloadedFile, targetFile);
                    downloadedFile.delete();
                    // Reload only when the move produced the file; pageLoad then rebuilds the list
                    // and drawer from the new database.
                    if(targetFile.exists() ){
                        pageLoad();
                    }

                } catch (Exception e) {
                    Log.e("error",  e.toString());
                } finally {
                    // Runs after both a successful move and a caught exception, so the progress
                    // dialog started from the update dialog is closed either way.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        };

        // Registered for the whole life of the activity and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(br, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));


    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        EditText text = findViewById(R.id.search_box);
        // Clearing the text fires the search watcher, and an empty keyword leaves the full book
        // list.
        text.setText("");
        DrawerLayout mDrawerLayout = this.findViewById(R.id.drawer_layout);
        // Returning from another screen always shows the list with the drawer closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }

        //ネットワークチェック ネットワークが接続されていない場合は
        //NetWorkCheckDialogを表示させる
        if (!NetworkCheck.netWorkCheck(MainActivity.this)) {
            showOfflineAlertDialog();
        }

        // Repeats the onCreate checks so a database replaced while away is picked up by pageLoad.
        LocalDbManager localDB = new LocalDbManager(MainActivity.this);
        localDB.createEmpDataBase();

        pageLoad();
    }


    /**
     * Queues a download into the app's external files directory under outputFileName, over mobile
     * or Wi-Fi. It returns the id from enqueue, or 0 when building or queueing the request throws.
     */
    private long pushDownloadTask(String url, String outputFileName, String fileType) {
        // Stays 0 when either catch block runs; callers store this as mDownloadId.
        long result = 0;

        //DLマネージャ起動
        DownloadManager dm;
        dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);

        try {
            // ダウンロード要求作成
            DownloadManager.Request req = new DownloadManager.Request(uri);
            Context context = getApplicationContext();
            req.setDestinationUri( Uri.fromFile(new File(context.getExternalFilesDir(null), outputFileName)));
            if (outputFileName != null && !outputFileName.isEmpty()) {
            }
            //ファイル種別
            if (fileType != null && !fileType.isEmpty()) {
            }
            //ネットワークタイプ
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // ダウンロード開始
            result = dm.enqueue(req);
        } catch(SecurityException e) {
            Log.e("SecurityException error", e.toString());
        } catch(Exception e) {
            Log.e("Exception error", e.toString());
        }

        return result;
    }


    //Android6.0対応 パーミッション付与処理
    //----------------------------------------------------------------------------------------------
    public boolean checkPermission(String permission){
        // 既に許可している
        if(ContextCompat.checkSelfPermission(this, permission)== PackageManager.PERMISSION_GRANTED){
            // Already granted returns true. Otherwise both branches send the same request with
            // code 0 and return false before the user has answered.
            return true;
        }else{
            // 拒否していた場合
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                ActivityCompat.requestPermissions(this, new String[]{permission}, 0);

            }else{
                ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 0 matches checkPermission. A grant reloads the page; a denial or an empty result
        // array (request interrupted) closes the screen.
        if(requestCode == 0){
            if(grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED){
                pageLoad();
            }else{
                finish();
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    public ArrayList<ListItem> searchBookByKeyword( ArrayList<ListItem> src_list, String searchKeyword) {
        // A null or empty keyword returns the list untouched, so clearing the search box shows
        // every book.
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            //半角スペースで分割
            searchKeyword = searchKeyword.replace("　", " ");
            // Two spaces in a row give an empty keyword. indexOf of an empty string is 0, so it
            // matches every book.
            String[] keywords = searchKeyword.split(" ");


            // Filters src_list in place. After a removal, i is decremented so the element that
            // shifted into index i is checked next.
            for(int i = 0; i < src_list.size(); i++) {

                try {

                    String searchTarget = src_list.get(i).getSearch_keyword();
                    boolean addFLG = false;
                    // All keywords must occur in the book's search keyword; the first miss stops
                    // the loop. For example, target "abc" with ["a","x"] matches "a", misses "x",
                    // and the book is removed.
                    for(int m =0; m < keywords.length; m++){
                        String searchWord = keywords[m];
                        if(searchTarget.indexOf(searchWord) != -1){
                            addFLG = true;
                        }
                        else{
                            addFLG = false;
                            break;
                        }
                    }

                    if(addFLG == false){
                        src_list.remove(i);
                        i--;
                    }
                } catch (Exception e) {
                    // If an item's search keyword is null, indexOf throws, and the item is kept
                    // because the removal is skipped.
                    Log.e("Error",  e.toString());
                }
            }
        }
        return src_list;
    }

    /**
     * Ordering is delegated to LocalDbManager.checkOrderAllBooks, using a new manager on each
     * call.
     */
    public ArrayList<ListItem> ListSort(ArrayList<ListItem> tmpArr) {
        LocalDbManager ldbm = new LocalDbManager(this);
        ArrayList<ListItem> itemArr = ldbm.checkOrderAllBooks(tmpArr);
        return itemArr;
    }


    /**
     * Called from onCreate, onRestart, a permission grant and download completion. Each call
     * builds a new DbManager and adapters, then chooses between the update dialog and loading the
     * list directly. It then loads banners and wires the search box, book taps and drawer taps.
     */
    public void pageLoad() {
        ((ImageView)findViewById(R.id.default_back)).setImageResource(R.drawable.navbar_menu);
        ((ImageView)findViewById(R.id.default_back)).setOnClickListener(v -> {


            // The header button toggles the left drawer open or closed.
            if(((DrawerLayout)findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)){
                ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
            }else{
                ((DrawerLayout)findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            }
        });

        ((TextView)findViewById(R.id.default_text)).setText(getString(R.string.application_name));

        // Declared final so the server callback, dialog buttons, search watcher and tap listeners
        // share these same instances.
        final DbManager dbm = new DbManager(MainActivity.this);
        final ListItemAdapter liAdapter = new ListItemAdapter(MainActivity.this);
        final slideMenuAdapter SMAdapter = new slideMenuAdapter(MainActivity.this);

        //DBの更新
        if(dbm.DBExistsCheck(MainActivity.this)) {
            // ServerFileManager receives the remote file and the local target path. Its boolean
            // result decides between prompting for an update and showing the current data.
            try {

                final File targetFile=new File(MainActivity.this.getFilesDir().getPath(), "sanseido_ar_new.sqlite");
                //サーバーDBとローカルDBのバージョンが違う場合はDBをアップデートする
                ServerFileManager task = new ServerFileManager(MainActivity.this, "https://ar-data.example/ar_new.sqlite", targetFile.getPath());
                task.setOnCallBack(new ServerFileManager.CallBackTask() {
                    @Override
                    public void CallBack(boolean result) {
                        super.CallBack(result);
                        // True leads to the update dialog. False opens the existing database,
                        // fills the sorted book list and drawer menu, and closes it again.
                        if (result) {
                            showDBUpdateAlertDialog(dbm, liAdapter,SMAdapter);
                        }else{

                            dbm.DBopen(MainActivity.this, "sanseido_ar_new.sqlite");
                            liAdapter.setItemList(ListSort(dbm.getAllBooks()));
                            ((ListView) findViewById(R.id.list)).setAdapter(liAdapter);

                            SMAdapter.setSlideMenuList(dbm.getAllslideMenuItems());
                            ((ListView) findViewById(R.id.left_drawer)).setAdapter(SMAdapter);
                            dbm.DBclose();
                        }
                    }

                });
                task.execute();

            } catch (Exception e) {
                Log.e("DBError", e.toString());
            }
            // The callback opens and closes the database itself, so this close covers only the
            // existence check above.
            dbm.DBclose();
        } else {

            // With no database there is nothing to list. Cancelling this dialog leaves the list
            // empty, because the cancel button's own existence check returns early.
            showDBUpdateAlertDialog(dbm, liAdapter,SMAdapter);

        }

        /**
         * バナー広告読み込み
         */
        loadBanners();

        final EditText editText = findViewById(R.id.search_box);
        final LinearLayout layout = findViewById(R.id.mainLayout);
        // Any touch on the layout hides the keyboard and pulls focus off the search box. Returning
        // true consumes the touch.
        layout.setOnTouchListener((v, event) -> {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            layout.requestFocus();
            return true;



        });

        //検索フィールドの実装

        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each text change reopens the database, reads all books, filters them by the
                // whole box content, sorts them and resets the adapter. Nothing happens while no
                // database exists.
                if (dbm.DBExistsCheck(MainActivity.this)) {
                    try {
                        dbm.DBopen(MainActivity.this, "sanseido_ar_new.sqlite");
                        String searchText = editText.getText().toString();
                        ArrayList<ListItem> bookArr = searchBookByKeyword(dbm.getAllBooks(), searchText);
                        liAdapter.setItemList(ListSort(bookArr));
                        ((ListView) findViewById(R.id.list)).setAdapter(liAdapter);

                    } catch (Exception e) {
                        Log.e("DBError", e.toString());
                    }
                    dbm.DBclose();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Returning false leaves the editor action to the default handling.
        editText.setOnEditorActionListener((v, actionId, event) -> false);


        //本棚の各本を押した際に呼ばれる、詳細ページへの移動
        ((ListView) findViewById(R.id.list)).setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes the adapter's current list, which is already filtered and
            // sorted. The book's id is passed to DetailActivity as "id".
            ListItem li = (ListItem) liAdapter.getItem(position);
            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
            intent.putExtra("id", li.getId());
            startActivity(intent);
        });

        ((ListView) findViewById(R.id.left_drawer)).setOnItemClickListener((parent, view, position, id) -> {
            // Action type 1 opens link_url in WebActivity with the close icon. Type 2 starts a
            // mail chooser addressed to link_url. Any other type does nothing.
            slideMenu sm = (slideMenu) SMAdapter.getItem(position);
            if (sm != null) {
                if(sm.getAction_type() == 1){
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("URL", sm.getLink_url());
                    intent.putExtra("TITLE", getString(R.string.application_name));
                    intent.putExtra("CrossButton", true);
                    MainActivity.this.startActivity(intent);
                }else if(sm.getAction_type() == 2){

                    String mailAddress = sm.getLink_url();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + mailAddress));
                    String title = "書籍ARお問合せ";
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(intent, "select"));

                }

            }
        });
    }

    //広告バナー
    //----------------------------------------------------------------------------------------------
    public int getPromotionPosition(){
        // Starts at -1 and changes only through setPromotionPosition.
        return adBannerPosition;
    }

    public void setPromotionPosition(int id){
        adBannerPosition = id;
    }

    private void loadBanners() {
        // Banners are requested only when isOnLine reports a connection; each pageLoad creates a
        // new PromotionHelper.
        if(isOnLine(this)){

            promotionHelper = new PromotionHelper();

            promotionHelper.loadPromotion(this, 0, "https://banner-host.example/ar/banner.xml");

        }
    }

    public static boolean isOnLine(Activity activity) {
        // True only when an active network exists and reports itself connected. A null NetworkInfo
        // means no network.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes an open drawer and consumes the key instead of leaving the screen.
                // Otherwise default back handling runs.
                if(((DrawerLayout)findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)){
                    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                    return false;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showOfflineAlertDialog() {
        // Informational only: the OK button just dismisses the dialog, and the screen continues
        // loading.
        new AlertDialog.Builder(this)
                .setMessage("端末がオフラインです。アプリのご利用には端末をオンラインにしてください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }


    /**
     * The dialog cannot be cancelled, so the user must pick one of two paths. OK queues the
     * download, stores its id and shows progress. Cancel falls back to the existing database when
     * there is one.
     */
    private void showDBUpdateAlertDialog(final DbManager dbm,  final ListItemAdapter liAdapter, final slideMenuAdapter SMAdapter) {
        //非表示じゃないと表示できない
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        updateDialog = new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(getString(R.string.alert_massage_update))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The file name must match the one the completion receiver looks for in
                        // external files.
                        mDownloadId = pushDownloadTask("https://ar-data.example/ar_new.sqlite", "sanseido_ar_new.sqlite", "sqlite");

                        //プログレスダイアログ表示
                        showProgresDialog();


                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(!dbm.DBExistsCheck(MainActivity.this)) {

                            return;
                        }
                        dbm.DBopen(MainActivity.this, "sanseido_ar_new.sqlite");
                        liAdapter.setItemList(ListSort(dbm.getAllBooks()));
                        ((ListView) findViewById(R.id.list)).setAdapter(liAdapter);

                        SMAdapter.setSlideMenuList(dbm.getAllslideMenuItems());
                        ((ListView) findViewById(R.id.left_drawer)).setAdapter(SMAdapter);
                        dbm.DBclose();
                        return;
                    }
                }).show();

    }


    //プログレスダイアログ表示
    private void showProgresDialog() {
        // Outside touches cannot close it; the download receiver dismisses it.
        progressDialog = new CustomProgressDialog(MainActivity.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

}
