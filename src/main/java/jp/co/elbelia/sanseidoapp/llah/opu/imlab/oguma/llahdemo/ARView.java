/*
 * Shows the camera preview on this surface, sends frames for page recognition and acts on the
 * returned matches. surfaceCreated opens the camera, surfaceChanged picks the preview size and
 * focus and starts the preview, and surfaceDestroyed releases the camera. The camera and holder
 * are static, so the static nextResult, drawDummyCircle and preview start and stop methods reach
 * the same instance. For each preview frame, while timer_on is set and no upload is running, an
 * LLAHThread JPEG-encodes the frame and hands it to ApplicationMain.communication.sendImage.
 * nextResult reads the scores that come back, may show a candidate dialog and passes the chosen
 * page to setPicID. Taps move the autofocus area.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import jp.co.elbelia.sanseidoapp.R;

public class ARView extends SurfaceView implements SurfaceHolder.Callback,Camera.AutoFocusCallback ,Runnable{
    public static SurfaceHolder holder;
    /**
     * Shared by every static method here; it is null before surfaceCreated and after
     * surfaceDestroyed.
     */
    public static Camera myCamera;
    /**
     * Only read here, for the timing log at the end of nextResult.
     */
    public static long llahstart, llahend;
    static Queue<Integer> idOldLLAH = new ArrayDeque<>() ;
    static Queue<Integer> idOldORB = new ArrayDeque<>();
    /**
     * start is set when the chained autofocus completes, and end is set in nextResult while
     * timer_on is set; their difference goes to setPicID.
     */
    public static long start = -1;
    public static long end = -1;
    /**
     * Counts down once per nextResult call. From 3 it becomes 2, 1, 0 and then -1, and the fifth
     * call sets failureLLAH. setOrb_wait restores 3 but leaves failureLLAH as it is.
     */
    public static long orb_wait = 3;
    /**
     * Gates both the start of frame uploads and the setting of end in nextResult.
     */
    public static boolean timer_on = false;
    /**
     * When true, the next preview frame closes and reopens the camera and then clears the flag.
     */
    public static boolean resetStat = false;
    public static boolean recogFlag = false;
    public static int ScoreBar = 0;
    /**
     * 1 after continuous focus is set, 2 after a tap or TimerFocus switches to auto focus, and -1
     * before either happens.
     */
    public static int FocusMode = -1;
    public static boolean  tap_flag = true;
    public static boolean taped_color = false;
    public static int SelectedBookId =-1;

    private Thread thread = null;

    /**
     * This instance is never started, so isAlive is false on the first frame and an upload thread
     * can be created.
     */
    LLAHThread llahThread = new LLAHThread();


    /**
     * Defaults only; setCameraParameters replaces them with a supported preview size.
     */
    int cameraWidth = 1920;
    int cameraHeight= 1080;
    int cameraX;
    int cameraY;
    int canvasX;
    int canvasY;

    final int PictureWidth = 640;
    final int PictureHeight= 480;
    static boolean failureLLAH=false;
    int tapedSize;


    /**
     * Pixel coordinates (x, y) of the red dots drawn by drawDummyCircle.
     */
    static int[][] MatchPos = {
            {270-30,320},
            {320,320}
    };


    public ARView(Context context, AttributeSet attrs) {
        super(context,attrs);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    public static void setOrb_wait(){
        orb_wait=3;
    }
    //マッチング帰ってきた結果を表示する
    public static void nextResult(int[] matchingResult, int[] pageNumber, int[] bookId, String[] url){
        //候補選択ダイアログの結果
        int view_flag=0;

        // An id of -1 means no match.
        if(matchingResult[1] != -1)
            Log.d("ARview","id = "+matchingResult[1]+"   score = "+matchingResult[0]);

        //----------------------TP-----------------------
        ScoreBar=(matchingResult[0]-4);//スコアの表示
        // The LLAH and ORB blocks are tested independently, so one call can reach setPicID twice.
        if (matchingResult[1] >= 0 && matchingResult[0] > ApplicationMain.technicalSetting.ScoreMinLLAH // 動作設定画面で設定したスコアで動作
                ) {


            // With timer_on off, end keeps its earlier value, so the reported time comes from an
            // older run.
            if(timer_on)
                end = System.currentTimeMillis();
            Log.d("ARview", "Time = " + (end - start));

            recogFlag = true;
            //上位2候補のスコア差が小さく，URLが異なる場合は選択ダイアログを出す
            if((matchingResult[0]-matchingResult[4])<10&&!url[0].equals(url[1])) {
                // With a result of 2 nothing is opened, with 0 the first candidate is used, and
                // any other value selects the second.
                view_flag = ApplicationMain.mainActivity.setKohoDialog(bookId,pageNumber);
            }

            //選択結果が無視の場合はインテントしない
            if(view_flag!=2) {//"Cancel"以外
                //選択結果別で挙動を変える
                if(view_flag==0) {
                    ApplicationMain.mainActivity.setPicID(matchingResult[1], url[0], bookId[0], pageNumber[0], (end - start));
                }
                else{
                    ApplicationMain.mainActivity.setPicID(matchingResult[5], url[1], bookId[1], pageNumber[1], (end - start));
                }
            }
        }

        //----------------------ORB----------------------
        if (matchingResult[3] >= 0 && matchingResult[2] > ApplicationMain.technicalSetting.ScoreMinORB) {

            if(timer_on)
                end = System.currentTimeMillis();
            Log.d("ARview", "Time = " + (end - start));

            // Reset so that the choice made in the LLAH block does not carry into the ORB
            // decision.
            view_flag = 0;
            if((matchingResult[2]-matchingResult[6])<20&&!url[0].equals(url[1])) {
                view_flag = ApplicationMain.mainActivity.setKohoDialog(bookId,pageNumber);
            }
            //選択結果が無視の場合はインテントしない
            if(view_flag!=2) {//"Cancel"以外
                //選択結果別で挙動を変える
                if(view_flag==0) {
                    ApplicationMain.mainActivity.setPicID(matchingResult[3], url[0], bookId[0], pageNumber[0], (end - start));
                }
                else{
                    ApplicationMain.mainActivity.setPicID(matchingResult[7], url[1], bookId[1], pageNumber[1], (end - start));
                }
            }

        }

        // Recomputes recogFlag against a fixed score of 10, replacing the value set earlier in
        // this call.
        if(matchingResult[1] >= 0 && matchingResult[0] > 10){
            recogFlag = true;
        }else{
            recogFlag = false;
        }


        if(orb_wait<0){
            failureLLAH =true;
        }else{
            orb_wait--;
        }

        Log.d("LLAH_D","time = "+(llahend-llahstart));
    }

    //MatchPos の位置に○を描く
    static  void drawDummyCircle(){
        // The preview is stopped and not restarted here; cameraPreviewStart resumes it. myCamera
        // must not be null.
        myCamera.stopPreview();
        Canvas canvas = holder.lockCanvas();
        final Paint paint = new Paint();
        paint.setARGB(255,255,0,0);
        paint.setStyle(Paint.Style.FILL);
        for(int i=0;i<MatchPos.length;i++)
            canvas.drawCircle(MatchPos[i][0], MatchPos[i][1], 10, paint);

        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * canvas_rect is the view inset by 10 px on each side. tap_rect is the focus square: it is
     * centred by setCameraParameters and moved to the touch point by onTouchEvent.
     */
    static public Rect canvas_rect = new Rect();
    static public  Rect tap_rect= new Rect();

    /**
     * Needs an open myCamera. The width and height are the surface size, and canvasX and canvasY
     * keep them for later use by touch mapping and reset.
     */
    void setCameraParameters(int width, int height){
        int i = 0;
        Camera.Parameters params = myCamera.getParameters();
        canvasX = width;
        canvasY = height;
        // 各種設定を変更する


        //カメラの解像度設定
        //設定可能畳をあらかじめ取得して，その中で存在するものに対してのみ設定を行う
        List<Camera.Size> psize = params.getSupportedPreviewSizes();
        // Picks the size with the smallest height among those at least 1920 wide, using 10000 as a
        // not-found marker. From 1280x720, 1920x1080 and 2560x1440 it picks 1920x1080. The loop
        // runs only when more than one size is listed.
        cameraWidth = psize.get(0).width;
        cameraHeight = 10000;
        if( psize != null && psize.size() > 1 ){
            for ( i = 0; i < psize.size(); i++ ){
                Camera.Size s = psize.get(i);
                //幅1920以上の中で高さが最も小さいものを選ぶ
                if(s.width >= 1920 ){
                    if(s.height < cameraHeight) {
                        cameraWidth = s.width;
                        cameraHeight = s.height;
                    }
                }
            }
        }
        //幅1920以上が選択できない場合は先頭の解像度で動作させる
        if(cameraHeight == 10000)
            cameraHeight = psize.get(0).height;

        Log.d("ARview","Preview width:"+cameraWidth + " height:"+cameraHeight);

        //撮影可能画素も取得しておく
        List<Camera.Size> qsize = params.getSupportedPictureSizes();
        if( qsize != null && qsize.size() > 1 ){
            for ( i = 0; i < qsize.size(); i++ ){
                Camera.Size s = qsize.get(i);
            }
        }

        params.setPreviewSize(cameraWidth, cameraHeight);
        //取得画像の画素は640*480で取得
        params.setPictureSize(this.PictureWidth, this.PictureHeight);
        // Stores the preview size in screen orientation. In portrait, a 1920x1080 preview gives
        // cameraX=1080 and cameraY=1920.
        if(width > height) {
            cameraX = params.getPreviewSize().width;
            cameraY = params.getPreviewSize().height;
        } else {
            cameraY = params.getPreviewSize().width;
            cameraX = params.getPreviewSize().height;
        }

        params.getZoom();
        params.getMaxZoom();

        //変更したカメラパラメータを適用する
        myCamera.setParameters(params);

        List<String> fmode = params.getSupportedFocusModes();
        for( i = 0; i< fmode.size(); i++){
            Log.d("AR_Cam","AR_Camera Mode = " + fmode.get(i));
        }
        // Continuous focus is applied in a second setParameters call, after the sizes.
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        taped_color= false;
        FocusMode=1;
        myCamera.setParameters(params);

        //フォーカスサークルを指定
        tapedSize = this.canvasX * 100;
        tapedSize = tapedSize / 1440;

        // canvasY is taken from the current height of the cameraView view instead of the height
        // argument.
        this.canvasY = findViewById(R.id.cameraView).getHeight();
        // Centres the square. With canvasX 1080, canvasY 1920 and tapedSize 75 it gives left 465,
        // right 615, top 885 and bottom 1035.
        tap_rect.left  = this.canvasX / 2 - tapedSize;
        tap_rect.right  = this.canvasX / 2 + tapedSize;
        tap_rect.top  = this.canvasY / 2 - tapedSize;
        tap_rect.bottom  = this.canvasY / 2 + tapedSize;

        Log.d("ARView ","left = "+ tap_rect.left + " top = "+tap_rect.top);


        this.canvas_rect.left  = 10;
        this.canvas_rect.right  = this.canvasX - 10;
        this.canvas_rect.top  = 10;
        this.canvas_rect.bottom  = this.canvasY - 10;


    }

    /**
     * The loop thread starts before the camera opens. Any exception is only printed, so myCamera
     * can stay null.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            // スレッドを生成する
            thread = new Thread(this);
            // スレッドのループ処理開始
            thread.start();
            // インスタンスを生成する
            myCamera = Camera.open();
            // カメラの向きを変更
            myCamera.setDisplayOrientation(90);
            // プレビューをSurfaceHolderにセットする
            myCamera.setPreviewDisplay(holder);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sleeps until the next whole 10 s of wall-clock time and does nothing else; n=123456 sleeps
     * 6544 ms. The loop exits once surfaceDestroyed clears the thread field.
     */
    public void run() {
        while(thread == Thread.currentThread()) {
            long n = System.currentTimeMillis();
            try {
                // 次の10秒区切りまでの時間を求める
                long n2 = 10000 - (n%10000);
                // その時刻までスレッドを眠らせる
                Thread.sleep(n2);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sizes must be set before startPreview, and the frame callback is registered before it so the
     * first frames are received.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try{
            // プレビューを開始する
            setCameraParameters(width,height);
            //プレビューのコールバック
            myCamera.setPreviewCallback(editPreviewCallback);

            myCamera.startPreview();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ends the loop thread started in surfaceCreated.
        thread = null;
        // No camera is held when Camera.open failed, for example while another app holds it.
        if(myCamera == null) return;
        myCamera.setPreviewCallback(null);
        myCamera.stopPreview();
        myCamera.release();
        myCamera = null;
    }

    /**
     * Switches to auto focus and runs one focus cycle; onAutoFocus then chains a second one that
     * records start.
     */
    public void TimerFocus(){
        if(myCamera!= null) {
            Camera.Parameters pTamp = myCamera.getParameters();
            pTamp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            myCamera.setParameters(pTamp);
            FocusMode = 2;
            taped_color= true;
            myCamera.autoFocus(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        if(event.getAction() == MotionEvent.ACTION_DOWN && myCamera != null) {

            Camera.Parameters params = myCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            FocusMode = 2;
            taped_color= true;
            List<Camera.Area> focusAreaList = new ArrayList<Camera.Area>();

            //タッチした座標を抽出
            int tappedX = (int) event.getX();
            int tappedY = (int) event.getY();
            //オーバレイのフォーカスエリアのサイズをカメラのフォーカス座標系(-1000～1000)に変換する
            //フォーカスのxは画面のY、yは画面のXから求めるため、それぞれ対応する辺で割る
            int drawOffsetX = 2000*tapedSize/canvasY;
            int drawOffsetY = 2000*tapedSize/canvasX;

            //クリックした点を中心に矩形を作成する
            tap_rect.left = tappedX - tapedSize; tap_rect.right = tappedX + tapedSize;
            tap_rect.top = tappedY - tapedSize; tap_rect.bottom = tappedY + tapedSize;

            Log.d("ARView","DrawOffset x = "+drawOffsetX + " y = "+drawOffsetY);
            Log.d("ARView","Canvas  x = "+canvasX + " y = "+canvasY);


            // A tap at y=960 of 1920 gives fx = 1000 - 1000 = 0.
            int fx= (2000 * tappedY / canvasY);
            fx = fx - 1000;

            // The screen X is mirrored: a tap at x=270 of 1080 gives 2000*810/1080 = 1500, and
            // 1500 - 1000 = 500.
            int fy= ((2000 * (canvasX-tappedX)/canvasX));
            fy = fy - 1000;

            // Moves the centre inward so the rectangle stays within -1000..1000: fx=-980 with an
            // offset of 78 becomes -922.
            if(fx-(drawOffsetX) < -1000 )   fx = -1000 + (drawOffsetX);
            if(fx+(drawOffsetX) > 1000 )   fx = 1000 - (drawOffsetX);
            if(fy-(drawOffsetY) < -1000 )   fy = -1000 + (drawOffsetY);
            if(fy+(drawOffsetY) > 1000 )   fy = 1000 - (drawOffsetY);
            Log.d("ARView","fx = "+fx + " fy = "+fy);


            //フォーカスエリア(矩形)を作成する
            Rect focusRect = new Rect(
                    fx - drawOffsetX, fy - drawOffsetY,
                    fx + drawOffsetX,fy + drawOffsetY
            );

            // A single area, so its weight has no other area to compete with.
            focusAreaList.add(new Camera.Area(focusRect,1)); //重み1を指定する

            params.setFocusAreas(focusAreaList);
            myCamera.setParameters(params);


            Log.d("AR_Cam","AR_camra = "+myCamera.getParameters().getFocusMode()+
                    " "+ myCamera.getParameters().getFocusAreas().get(0).rect.toString());

            // This reads back from the local params object, not from the camera.
            List<Camera.Area>areaList = params.getFocusAreas();
            Log.d("AR_Cam","AR_camra1 = "+myCamera.getParameters().getFocusMode()+
                    " "+ areaList.get(0).rect.toString());

            //タッチしたところにフォーカスされる
            myCamera.autoFocus(this);


        }
        // Every touch event is consumed, including ones other than ACTION_DOWN.
        return true;
    }

    /**
     * Runs after the second focus cycle started in onAutoFocus, so timing starts once focus has
     * settled twice.
     */
    private final Camera.AutoFocusCallback mAutoFocusListener = new Camera.AutoFocusCallback(){
        @Override
        public void onAutoFocus(boolean success, Camera camera){
            start = System.currentTimeMillis();

        }
    };

    /**
     * A new instance carries each frame. The no-argument constructor only makes the idle
     * placeholder used before the first upload.
     */
    class LLAHThread extends Thread{
        byte[] llahImg;
        int width, height;

        public LLAHThread() {
            super();
        }

        public LLAHThread(byte[] llahImg, int width, int height){
            this.llahImg = llahImg;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            try {
                // プレビュー画像(NV21)をJPEGに変換して送信
                YuvImage yuvimage = new YuvImage(llahImg, ImageFormat.NV21, width, height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Encodes the whole NV21 frame at JPEG quality 80.
                yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
                // failureLLAH is read when the thread runs, so a countdown reaching zero in
                // nextResult affects the following uploads.
                ApplicationMain.communication.sendImage(baos.toByteArray(), true, failureLLAH);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Camera.PreviewCallback editPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {

                int width = camera.getParameters().getPreviewSize().width;   // 映像の横幅の取得
                int height = camera.getParameters().getPreviewSize().height; // 映像の縦幅の取得


                // At most one upload runs at a time; frames that arrive while it is alive are
                // skipped.
                if (!llahThread.isAlive()) {

                    if (timer_on) {
                        llahThread = new LLAHThread(data, width, height);
                        llahThread.start();
                    }
                }

                // Fully releases and reopens the camera from inside the frame callback, then
                // reapplies the stored canvas size and this same callback before restarting the
                // preview.
                if(resetStat){
                    myCamera.stopPreview();
                    myCamera.setPreviewCallback(null);
                    myCamera.release();
                    myCamera = null;
                    myCamera = Camera.open();
                    myCamera.setDisplayOrientation(90);
                    holder = getHolder();
                    myCamera.setPreviewDisplay(holder);
                    setCameraParameters(canvasX,canvasY);
                    //プレビューのコールバック
                    myCamera.setPreviewCallback(editPreviewCallback);

                    myCamera.startPreview();
                    resetStat =false;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called when the focus started by a tap or by TimerFocus completes. Each completion starts a
     * further focus cycle handled by mAutoFocusListener.
     */
    public void onAutoFocus(boolean b, Camera camera) {
        camera.autoFocus(mAutoFocusListener);
    }

    /**
     * Both helpers need myCamera to be open.
     */
    public static void cameraPreviewStart(){
        myCamera.startPreview();
    }
    public static void cameraPreviewStop(){
        myCamera.stopPreview();
    }
}
