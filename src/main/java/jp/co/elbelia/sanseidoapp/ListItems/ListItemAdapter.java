/*
 * Builds the catalog rows from a list of ListItem (thumbnail, three styled titles and an AR
 * button) and runs what happens when that AR button is tapped. Rows of AR type 1 need an extracted
 * content folder in internal storage: if it exists, a ServerFileManager task decides whether to
 * offer an update or open CloudReco, and if it is missing the user is asked to download it.
 * Downloads go through DownloadManager into the external files directory. The receiver registered
 * in getView then moves the archive to internal storage, unzips it and, if updateFlag is still
 * set, offers to open CloudReco. The tap handler, the dialogs and the receiver share the fields
 * mFilename, mDownloadId, mDownloadItemPosition, updateFlag and progressDialog. The tap must set
 * mFilename before a dialog's OK enqueues the download.
 */
package jp.co.elbelia.sanseidoapp.ListItems;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import jp.co.elbelia.sanseidoapp.File.FileManager;
import jp.co.elbelia.sanseidoapp.R;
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
 * The list adapter for catalog items; each row's AR button leads either to a download flow or
 * straight to a recognition screen.
 */
public class ListItemAdapter extends BaseAdapter {

    LayoutInflater layoutInflater = null;

    Context context = null;
    /**
     * Set to true by a type-1 AR tap. It is cleared by Cancel in the download dialogs or by OK in
     * the completion dialog, and the receiver shows the completion dialog only while it is true.
     */
    boolean updateFlag = false;
    /**
     * Created by showProgresDialog when a download is enqueued; the receiver dismisses it on every
     * path it takes after matching a download.
     */
    CustomProgressDialog progressDialog = null;
    /**
     * Must be set through setItemList before the list asks for a count, because getCount calls
     * size() on it without a null check.
     */
    ArrayList<ListItem> ItemList = null;
    /**
     * Id returned by pushDownloadTask, which is 0 if the enqueue threw; the receiver reacts only
     * to a completion with this id.
     */
    long mDownloadId;
    /**
     * Row whose download is in progress; the completion dialog uses it to pick the item it opens.
     */
    int mDownloadItemPosition;
    /**
     * File name of the archive of the row whose AR button was tapped last. The enqueue and the
     * completion receiver read it later, so rows drawn in the meantime do not change it.
     */
    String mFilename;
    /** The one completion receiver this adapter keeps registered; getView replaces it. */
    BroadcastReceiver mReceiver;

    public ListItemAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the reference; the caller must refresh the list view itself after replacing the
     * data.
     */
    public void setItemList(ArrayList<ListItem> data) {
        ItemList = data;
    }

    @Override
    public int getCount() {
        return ItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return ItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return ItemList.get(i).getId();
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        // A new row is inflated on every call and convertView is never reused. Each call also
        // starts a thumbnail task and replaces the adapter's receiver.
        View view = layoutInflater.inflate(R.layout.list_item, parent, false);


        try {
            // The content folder path is derived from the asset URL. The last path segment becomes
            // the archive name, which is placed in filesDir, and its last four characters are
            // dropped. For example, path /assets/book1.zip gives filesDir/book1.zip and then the
            // folder filesDir/book1.
            URL url = new URL(ItemList.get(position).getVuforia_assets_url() );
            String Filename = FilenameUtils.getName(url.getPath());

            File file = new File(context.getFilesDir().getPath(), Filename);
            String filename = file.getPath();
            if( filename!=null && filename.length()>0 ){
                filename = filename.substring(0, filename.length()-4);
            }
            File extractfile = new File(filename);
            // Type-1 rows whose folder has not been extracted get a grey background. Any exception
            // here, such as a malformed URL, is swallowed so that the row is still drawn.
            if (ItemList.get(position).getAr_type()==1 && !extractfile.exists()) {
                view.setBackgroundColor(0xFFF1F1F1);
                ImageView iv = view.findViewById(R.id.thumbnail);
                iv.setBackgroundColor(0xFFF1F1F1);
            }
        } catch (Exception e){
        }


        ImageView imageView = view.findViewById(R.id.thumbnail);
        // The thumbnail is loaded by a separate task started with the item's thumbnail URL, not
        // loaded here.
        ImageGetTask task = new ImageGetTask(imageView);
        task.execute(ItemList.get(position).getThumbnail_url());

        // AR types other than 1 and 2 keep the button image from the layout.
        switch (ItemList.get(position).getAr_type()){
            case 1:
                ((ImageView) view.findViewById(R.id.ARBtn)).setImageResource(R.drawable.menu_btn_camera_illust);
                break;
            case 2:
                ((ImageView) view.findViewById(R.id.ARBtn)).setImageResource(R.drawable.menu_btn_camera_page_y);
                break;
        }

        ((ImageView) view.findViewById(R.id.ARBtn)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View mView) {

                // Every tap needs a network connection, even when the content is already on the
                // device.
                if (!NetworkCheck.netWorkCheck(context)) {
                    showOfflineAlertDialog();
                    return;
                }
                if (ItemList.get(position).getAr_type() == 1){
                    try {
                        // Set before any dialog opens, so the receiver later knows to show the
                        // completion dialog.
                        updateFlag = true;

                        URL url = new URL(ItemList.get(position).getVuforia_assets_url() );
                        String Filename = FilenameUtils.getName(url.getPath());
                        // Kept in the field because the dialog's OK button uses it as the download
                        // file name and the receiver uses it to locate the archive.
                        mFilename = Filename;

                        File file = new File(context.getFilesDir().getPath(), Filename);
                        String filename = file.getPath();
                        if( filename!=null && filename.length()>0 ){
                            filename = filename.substring(0, filename.length()-4);
                        }

                        final File extractfile = new File(filename);
                        // When the folder exists, the task's callback decides: true offers an
                        // update through showContentsAlertDialog, and false opens CloudReco with
                        // the existing content.
                        if (extractfile.exists()) {

                            ServerFileManager task = null;
                            try {
                                // The cast requires the adapter to be built with an Activity;
                                // otherwise the ClassCastException is caught and logged and
                                // nothing opens.
                                task = new ServerFileManager((Activity) context, ItemList.get(position).getVuforia_assets_url(), extractfile.getPath());
                                task.setOnCallBack(new ServerFileManager.CallBackTask(){
                                    @Override
                                    public void CallBack(boolean result) {
                                        super.CallBack(result);
                                        Log.d("data",String.valueOf(result));

                                        if (result) {
                                            showContentsAlertDialog(position, extractfile);
                                        }else{
                                            Intent intent = new Intent(context, CloudReco.class);
                                            //カタログ表示順更新メソッド
                                            LocalDbManager localDbManager = new LocalDbManager(context);
                                            // The item's display order is updated in the local
                                            // database before the screen opens; the id and short
                                            // title are passed as extras.
                                            localDbManager.updateListItemOrderDB(ItemList.get(position).getId());
                                            intent.putExtra("id", ItemList.get(position).getId());
                                            intent.putExtra("bookTitle", ItemList.get(position).getBook_shortname());
                                            context.startActivity(intent);
                                        }
                                    }
                                });
                                task.execute();
                            }catch (Exception e){
                                Log.e("data", e.toString());
                            }
                        } else {
                            // No extracted folder exists, so the user must agree to download
                            // before AR can start.
                            showContentsDownloadAlertDialog(position, extractfile);
                        }

                    } catch (Exception e) {
                    }
                }
                else {
                    // Every AR type other than 1 opens LLAHActivity directly, with no download
                    // step.
                    Intent intent = new Intent(context, LLAHActivity.class);
                    //カタログ表示順更新メソッド
                    LocalDbManager localDbManager = new LocalDbManager(context);
                    localDbManager.updateListItemOrderDB(ItemList.get(position).getId());
                    intent.putExtra("id", ItemList.get(position).getId());
                    intent.putExtra("bookTitle", ItemList.get(position).getBook_shortname());
                    context.startActivity(intent);
                }
            }
        });



        // Effect codes: 0 means plain, 1 blue text, 2 bold, 3 both blue and bold. Any other value
        // leaves the layout's style; the same mapping is applied to text2 and text3.
        switch (ItemList.get(position).getBook_title1_effect()) {
            case 0:
                break;
            case 1:
                ((TextView)view.findViewById(R.id.text1)).setTextColor(0xFF0000FF); // 青
                break;
            case 2:
                ((TextView)view.findViewById(R.id.text1)).setTypeface(Typeface.DEFAULT_BOLD); // 太字
                break;
            case 3:
                ((TextView)view.findViewById(R.id.text1)).setTextColor(0xFF0000FF); // 青
                ((TextView)view.findViewById(R.id.text1)).setTypeface(Typeface.DEFAULT_BOLD); // 太字
                break;
        }
        switch (ItemList.get(position).getBook_title2_effect()) {
            case 0:
                break;
            case 1:
                ((TextView)view.findViewById(R.id.text2)).setTextColor(0xFF0000FF); // 青
                break;
            case 2:
                ((TextView)view.findViewById(R.id.text2)).setTypeface(Typeface.DEFAULT_BOLD); // 太字
                break;
            case 3:
                ((TextView)view.findViewById(R.id.text2)).setTextColor(0xFF0000FF); // 青
                ((TextView)view.findViewById(R.id.text2)).setTypeface(Typeface.DEFAULT_BOLD); // 太字
                break;
        }
        switch (ItemList.get(position).getBook_title3_effect()) {
            case 0:
                break;
            case 1:
                ((TextView)view.findViewById(R.id.text3)).setTextColor(0xFF0000FF); // 青
                break;
            case 2:
                ((TextView)view.findViewById(R.id.text3)).setTypeface(Typeface.DEFAULT_BOLD); // 太字
                break;
            case 3:
                ((TextView)view.findViewById(R.id.text3)).setTextColor(0xFF0000FF); // 青
                ((TextView)view.findViewById(R.id.text3)).setTypeface(Typeface.DEFAULT_BOLD); // 太字
                break;
        }



        ((TextView)view.findViewById(R.id.text1)).setText(ItemList.get(position).getBook_title1());
        ((TextView)view.findViewById(R.id.text2)).setText(ItemList.get(position).getBook_title2());
        ((TextView)view.findViewById(R.id.text3)).setText(ItemList.get(position).getBook_title3());

        // Handles the end of the download enqueued from a dialog: it moves the archive into
        // internal storage, extracts it and removes the archive.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(!action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))return;
                // Returns -1 when the extra is missing, and that value never equals an id recorded
                // from pushDownloadTask.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for any other download, including ones from other receivers of this
                // adapter, are ignored, and so are all of them until an AR button was tapped.
                if(downloadId!=mDownloadId || mFilename == null)return;

                final Context applicationContext = context.getApplicationContext();

                // The current file name is copied, so a later tap that changes mFilename does not
                // affect this handling.
                final String Filename = mFilename;
                // This must be the same directory and name that pushDownloadTask gave as the
                // download destination.
                final File src = new File(applicationContext.getExternalFilesDir(null), Filename);
                // If the downloaded file is not there, the progress dialog is closed and nothing
                // is extracted.
                if(!src.exists()){
                    if(progressDialog !=null) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                final File dest = new File(context.getFilesDir().getPath(), Filename);

                try {
                    // Unzipping works from internal storage, so the archive is moved there first.
                    // For that reason both src and dest use the same file name. An archive left
                    // there earlier is deleted first, because moveFile refuses to overwrite.
                    dest.delete();
                    FileUtils.moveFile(src, dest);
                    // If the move left nothing at dest, the handler stops without unzipping.
                    if(!dest.exists()){
                        if(progressDialog !=null) {
                            progressDialog.dismiss();
                        }
                        return;
                    }

                    if(src.exists()){
                        src.delete();
                    }

                    // Extracts into filesDir. A row counts as downloaded only once filesDir holds
                    // a folder named like the archive without its last four characters.
                    FileManager.UnZipFile(dest.getPath(), context.getFilesDir().getPath());
                    if(progressDialog !=null) {
                        progressDialog.dismiss();
                    }
                    // Only the extracted folder is kept; the archive is not needed after
                    // unzipping.
                    dest.delete();
                    // If Cancel cleared the flag in the meantime, the content is still extracted,
                    // but no dialog opens.
                    if(updateFlag){
                        showDownloadCompleteAlertDialog();
                    }

                } catch (Exception e) {
                    Log.e("error", e.toString());
                    // A failed move or unzip leaves neither the archive nor a partial folder.
                    if(progressDialog !=null) {
                        progressDialog.dismiss();
                    }
                    src.delete();
                    dest.delete();
                    // Removes the folder path derived by dropping the last four characters of
                    // dest, the same derivation that getView uses.
                    FileUtils.deleteQuietly(new File(dest.getPath().substring(0, dest.getPath().length()-4)));
                }
            }
        };
        // Each row drawn replaces the previous receiver, so one receiver reacts to a completion.
        if (mReceiver != null) {
            // The previous receiver is unregistered on the same context it was registered with.
            context.unregisterReceiver(mReceiver);
        }
        mReceiver = broadcastReceiver;
        context.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        return view;

    }


    /**
     * Enqueues the download into the app's external files directory under the given name, allowing
     * mobile or Wi-Fi networks. Returns the DownloadManager id, or 0 if the enqueue threw; such
     * exceptions are only logged.
     */
    private long pushDownloadTask(String downlondFileUrl, String Filename) {
        long downloadId = 0;

        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downlondFileUrl);
        try{

            DownloadManager.Request request = new DownloadManager.Request(uri);
            final Context applicationContext = context.getApplicationContext();
            request.setDestinationUri(Uri.fromFile(new File(applicationContext.getExternalFilesDir(null), Filename)));
            request.setTitle("三省堂AR");
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            downloadId = manager.enqueue(request);

        } catch(SecurityException se) {
            Log.e("SecurityException error", se.toString());
        } catch(Exception e){
            Log.e("Exception error", e.toString());
        }
        return downloadId;
    }


    /**
     * Asks before the first download of a row's content. OK starts the download, and Cancel clears
     * updateFlag so no completion dialog follows.
     */
    private void showContentsDownloadAlertDialog( final int position , final File Filedelete) {
        new AlertDialog.Builder(context)
                .setMessage("事前にコンテンツをダウンロードします。しばらくお待ちください。")
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!ItemList.get(position).getVuforia_assets_url().isEmpty() || ItemList.get(position).getVuforia_assets_url() != null) {
                            try {
                                // Any leftover folder at the content path is deleted before
                                // downloading, so extraction starts from an empty location.
                                FileManager.deleteDirectory(Filedelete.getPath());
                                // mFilename is still the value set by the tap that opened this
                                // dialog.
                                mDownloadId = pushDownloadTask(ItemList.get(position).getVuforia_assets_url(), mFilename);
                                mDownloadItemPosition = position;
                                showProgresDialog();
                            } catch (Exception e) {
                            }
                        }
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateFlag = false;
                    }
                })
                .show();
    }

    /**
     * Touching outside cannot close this dialog; it stays until the receiver dismisses it.
     */
    private void showProgresDialog() {
        progressDialog = new CustomProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * OK opens CloudReco for the row recorded when the download started, not for the row last
     * drawn.
     */
    private void showDownloadCompleteAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage("ダウンロードが完了しました。AR機能がご利用いただけます。")
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateFlag = false;
                        Intent intent = new Intent(context, CloudReco.class);
                        //カタログ表示順更新メソッド
                        LocalDbManager localDbManager = new LocalDbManager(context);
                        localDbManager.updateListItemOrderDB(ItemList.get(mDownloadItemPosition).getId());
                        intent.putExtra("id", ItemList.get(mDownloadItemPosition).getId());
                        intent.putExtra("bookTitle", ItemList.get(mDownloadItemPosition).getBook_shortname());
                        context.startActivity(intent);
                    }
                })
                .show();
    }



    /**
     * Offered when the callback reports true. OK deletes the folder and downloads the content
     * again like a first download, while Cancel opens CloudReco with the content already on the
     * device.
     */
    final void showContentsAlertDialog( final int position , final File FileDelete) {

        // タイトル部分
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(context.getString(R.string.alert_massage_update))
                // OKボタン
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!ItemList.get(position).getVuforia_assets_url().isEmpty() || ItemList.get(position).getVuforia_assets_url() != null) {
                            try {
                                FileManager.deleteDirectory(FileDelete.getPath());
                                mDownloadId = pushDownloadTask(ItemList.get(position).getVuforia_assets_url(), mFilename);
                                mDownloadItemPosition = position;
                                showProgresDialog();
                            } catch (Exception e) {
                            }
                        }
                    }
                })
                // キャンセルボタン
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        updateFlag = false;
                        Intent intent = new Intent(context, CloudReco.class);

                        //カタログ表示順更新メソッド
                        LocalDbManager localDbManager = new LocalDbManager(context);
                        localDbManager.updateListItemOrderDB(ItemList.get(position).getId());
                        intent.putExtra("id", ItemList.get(position).getId());
                        intent.putExtra("bookTitle", ItemList.get(position).getBook_shortname());
                        context.startActivity(intent);
                    }
                })
                .show();

    }


    /**
     * Only informs the user; OK closes the dialog and nothing else happens.
     */
    private void showOfflineAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage("端末がオフラインです。アプリのご利用には端末をオンラインにしてください。")
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


}
