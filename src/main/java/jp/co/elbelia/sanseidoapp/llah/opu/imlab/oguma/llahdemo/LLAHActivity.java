/*
 * Runs the camera recognition screen: it gets camera permission, loads settings, builds the
 * overlay and buttons, and opens a WebActivity page when the server recognizes a page. onResume
 * opens a fresh connection through restartcommunication, and onPause closes it and finishes the
 * activity unless a web page is being shown. The static status_active and on_resume fields,
 * together with ARView's static fields, are state shared with other classes. setPicID and
 * setPicIDkoho post their work to the GUI handler, so they can be called from other threads.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.List;

import jp.co.elbelia.sanseidoapp.ListItems.ListItem;
import jp.co.elbelia.sanseidoapp.R;
import jp.co.elbelia.sanseidoapp.WebActivity;
import jp.co.elbelia.sanseidoapp.db.DbManager;

public class LLAHActivity extends AppCompatActivity {

	// カメラ起動用のパーミッション
	public final static int PERMITION_CAMERA_FLAG = 0;

    static int LLAHEntryTable[] = {0,65,122,185,242,299,356,413,470,515,570,615,670};
	static String LLAHBookTitleH[] = {"S1_","S2_","S3_","R1_","R2_","R3_","E1_","E2_","E3_","C_","K_","R_"};
    /**
     * Created in onCreate on the main thread, so anything posted through it runs on the UI thread.
     */
    public Handler guiThreadHandler;
    final static String SettingPath = "setting.xml";
    public int old_sec_number = -1;
    public int old_id = -1;
    MediaPlayer mp = null;
    public static int SelectID;
    /**
     * restartcommunication resets it to 0. While it is negative, setPicID counts it up instead of
     * opening a page.
     */
    public static int on_resume;
    int Bookid;
    String BookTitle;
	/**
	 * Set while a WebActivity opened from here is showing, so that onPause does not finish this
	 * screen.
	 */
	public boolean isOpenWebActivity = false;
    List<String> BookTitleList;
    private FrameLayout frameLayout;
    private View rectView;
    /**
     * Pages are opened only while this is true. stopcommunicaton clears it and
     * restartcommunication sets it.
     */
    public static boolean status_active;
    private String SelectedBookName = null;

    /**
     * Blocks the calling thread, polling once a second, until SelectID is no longer -1. The
     * connection is stopped while the dialog shows and restarted before the dialog is dismissed.
     * pageNumber needs at least two entries. Any exception makes the method return 0.
     */
    public int setKohoDialog(int[] bookId, int[] pageNumber){
        SelectID = -1;
        
        try {
        	stopcommunicaton();
        
        	DialogFragment newFragment = new ARDialogFragment();//ダイアログを表すフラグメントクラス
        
        	//ダイアログに表示する内容をバンドルオブジェクトに格納
        	Bundle arg = new Bundle();
        	arg.putString("title1",  "");//ダイアログのタイトル
        	arg.putString("title2", "");//ダイアログのタイトル
        	arg.putString("page1",  String.valueOf(pageNumber[0]));//候補のページ
        	arg.putString("page2", String.valueOf(pageNumber[1]));//候補のページ
        	newFragment.setArguments(arg);
        
        	newFragment.setCancelable(false);//ダイアログ以外がタッチされても消えない
        	newFragment.show(getFragmentManager(), "dialog basic");//ダイアログの表示
        
        	// SelectID is static and must be changed from outside this loop, or the loop never
        	// ends.
        	while(SelectID == -1){
        		try {Thread.sleep(1000);} catch (Exception e) {}
        	}
        
        	//繰り返しフラグを立てる
        	restartcommunication();
        	
        	//ダイアログ消去
        	newFragment.dismiss();
       	}
        catch (Exception e) {
        	SelectID = 0;
        }
        return SelectID;
    }
    
    /**
     * An id_number of -1 means nothing was recognized, and nothing happens. Otherwise the sound
     * plays, ARView is switched to waiting for ORB, and the url opens in WebActivity if it is not
     * null and the screen is active.
     */
    public void setPicID(final int id_number, final String url_addr, int bookId, int pageNumber, long res_time) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	
            	ImageView imgView = findViewById(R.id.imageView1);

    			//ひとまず認識結果を表示せず
            	
            	//認識できたら、タイマーストップ、Orb認識待ち、音再生
                if(id_number != -1){
                	mp.start();
                	ARView.setOrb_wait();
                	old_id = id_number;
                	// Restarts ARView's timer from its last end time.
                	ARView.start = ARView.end;
	                if(status_active){
			        	if(on_resume >= 0){
			        		if (url_addr != null){
			        			// 一時ストップ
			        			isOpenWebActivity = true;
			        			
			        			Intent intent = WebActivity.createIntent(LLAHActivity.this, url_addr, WebActivity.Type.LLAH, true);
			        			intent.putExtra ("TITLE", BookTitle);
			        			intent.putExtra ("URL", url_addr);
			        			startActivityForResult(intent, WebActivity.REQUEST_CODE);
			        		}
						}
			        	else on_resume++;
	                }
                	
                }
            }
        });
    }
    /**
     * Posts a task that has no effect for any input.
     */
    public void setPicIDkoho(final int id_number, final String title1, final String title2, final String url_addr, int llah_score, long res_time) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	if(id_number != -1){
                    if(id_number != -1){
                    }
            	}
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isOpenWebActivity = false;

		Intent intent = getIntent();
		Bookid = intent.getIntExtra ("id", 0);
		BookTitle = intent.getStringExtra("bookTitle");

		// The camera setup runs now if permission is already held. Otherwise it runs later from
		// onRequestPermissionsResult, and only if the user grants it.
		if(checkPermission(this, Manifest.permission.CAMERA)){
			init();
		}else{
			// カメラのパーミッションリクエスト
			ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.CAMERA },
					PERMITION_CAMERA_FLAG);
		}
        // Published before init can run from the permission callback. The handler is created here,
        // after init, so setPicID must not be called before onCreate returns.
        ApplicationMain.mainActivity = this;
        guiThreadHandler = new Handler();
    }

	/**
	 * カメラのパーミッション確認用
	 */
	public boolean checkPermission(Activity activity, String permission){
		// Below API 23 permissions are granted at install, so result stays true.
		final int permitted = PackageManager.PERMISSION_GRANTED;
		boolean result = true;

		// Marshmallow以前ならtrueを返す
		if(Build.VERSION.SDK_INT >= 23){
			result = PermissionChecker.checkSelfPermission(activity, permission) == permitted;
		}

		return result;
	}

	/**
	 * パーミッションリクエストの結果を取得する
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {

			case PERMITION_CAMERA_FLAG:
				// 使用が許可された
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					init();
				}
				// それでも拒否された時の対応
				else {
					Toast.makeText(this, R.string.invalid_camera_permition, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the connection on every pause, including when a WebActivity is shown. onResume
        // reconnects.
        stopcommunicaton();
        
		// WebActivityを開いている時以外は終了する
		if (false == isOpenWebActivity) {
			finish();
		}
        
    }

    @Override
    protected void onDestroy() {
        // mp stays null if init never ran, for example when permission was denied.
        if (mp != null) {
            mp.release();
        }
        super.onDestroy();
    }

    /**
     * Static, so it acts on the shared ApplicationMain.communication object and not on this
     * activity.
     */
    public static void stopcommunicaton(){
    	status_active = false;
        ApplicationMain.communication.stop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        isOpenWebActivity = false;
        
        restartcommunication();
       

    }
    /**
     * Resets ARView's recognition state and connects a new Communication to
     * ApplicationMain.technicalSetting.Address. If the settings are missing or the address is not
     * a valid URI, the error is printed and the timer is not started.
     */
    public static void restartcommunication(){
    	on_resume = 0;
    	ARView.orb_wait = -1;
    	ARView.failureLLAH = true;
    	status_active = true;
        try {
        	ApplicationMain.communication = new Communication();
        	ApplicationMain.communication.start(new URI(ApplicationMain.technicalSetting.Address));
            ARView.timer_on = true;
            ARView.start = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public void ApplicationSetting(){
    	
       	// The layout is set first so that findViewById below finds the views.
       	setContentView(R.layout.activity_arcamera_page);

        //設定ファイル（設定値）読出
    	ApplicationMain.technicalSetting = new TechnicalSetting(getResources());
    	try {
            ApplicationMain.technicalSetting = TechnicalSetting.load(getFilesDir() + "/" + SettingPath);
    	} catch (Exception ex) {
    	    ex.printStackTrace();
    	}
           	
    	DbManager mydb = new DbManager(this);
    	// The book's WebSocket URL from the database replaces the saved address. If the lookup
    	// fails, the address from the defaults or the saved file stays.
    	if(mydb.DBExistsCheck(this)){
    		try{
    			mydb.DBopen(this, "sanseido_ar_new.sqlite");
            	ListItem lc = mydb.getBook(Bookid);
                ApplicationMain.technicalSetting.Address = lc.getWebsocket_url();
    		}
     		catch (Exception ex) {
     	    	Log.e("DBError",ex.toString());
     		}
    		mydb.DBclose();
    	}
    	TextView book_text = findViewById(R.id.arcamera_book_text);
    	book_text.setText(BookTitle);
    }
    
    
    /**
     * Needs camera permission. The overlay is added on top of the layout that ApplicationSetting
     * set.
     */
    private void init(){
        try {
        	ApplicationSetting();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        OvlView ovlView = new OvlView(this);
        addContentView(ovlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        mp = MediaPlayer.create(this, R.raw.popon);
        
		View mybutton = findViewById(R.id.timer_button);
		// Starts the ARView timer if it is stopped, and always asks ARView to reset its
		// statistics.
		mybutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	        	try {
					if(ARView.timer_on == false){
						ARView.start = System.currentTimeMillis();
						ARView.timer_on = true;
					}
					ARView.resetStat = true;
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
			}
		});

        ImageView back = findViewById(R.id.arcamera_back);
        back.setOnClickListener((v) -> {
            finish();
        });

		View markerView = findViewById(R.id.arcamera_marker);
        markerView.setOnClickListener((v) -> {
            // Set before starting WebActivity so that the resulting onPause keeps this screen
            // alive.
            isOpenWebActivity = true;

            Intent intent = WebActivity.createIntent(
                    getApplicationContext(),
                    "http://ar-menu.example/menu/lmarker.html",
                    WebActivity.Type.LLAH,
                    false);

            intent.putExtra( "TITLE", getString(R.string.application_name));
            intent.putExtra( "CrossButton", true);
            startActivityForResult(intent, WebActivity.REQUEST_CODE);
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ( requestCode == WebActivity.REQUEST_CODE ) {
            // WebActivity reports a pause with this code, and this screen closes with it.
            if (resultCode == WebActivity.RESULT_CODE_ON_PAUSE) {
	            finish();
	        }
        }
    }
    
}
