/*
 * Holds the recognition state for the AR camera screen. start() reads the book row from the local
 * SQLite database and derives three values from it: the Vuforia database name, the local contents
 * directory and a timeout. Each recognized target's metadata then goes through
 * renderOnGotTrackable, which picks one of five display patterns, updates the shared state fields
 * and posts sounds, overlay images or a URL open to the main thread through Callback. The render
 * side polls the texture, state and position-adjustment getters, while taps, the close button and
 * orientation changes read and reset the same state. setBookId and setCallback must be called
 * before start(), since start() uses both.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import jp.co.elbelia.sanseidoapp.ListItems.ListItem;
import jp.co.elbelia.sanseidoapp.db.DbManager;
import jp.co.elbelia.sanseidoapp.engine.SampleApplication.utils.Texture;

/**
 * 本を読み取ったときのARカメラの設定
 */
public class ARCameraViewModel {

    private final static String TAG = ARCameraViewModel.class.getSimpleName();

    // パターンC画像が閉じられた時刻からどのくらいの間立像読み取りが行われないか
    private static final long PATTERN_C_MIN_INTERVAL_MS = 1000;
    private final Context context;
    /**
     * Bound to the main looper, so every Runnable posted from renderOnGotTrackable runs on the UI
     * thread rather than on the thread that reported the target.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // delayed by PATTERN_C_MIN_INTERVAL_MS to skip image duplicates
    private volatile long lastPatternCClosedMillis = 0;
    /**
     * A separate monitor taken by renderOnGotTrackable and onConfigurationChanged, so an
     * orientation change cannot interleave with a pattern switch; the synchronized methods lock on
     * this instead.
     */
    private final Object lock = new Object();
    private SoundPlayer soundPlayer;
    // パターン読み取りの間数えているカウンター
    private int NoDetectCounter;
    /**
     * Once true, the no-detect counter freezes: incrementNoDetectCounter stops counting and
     * getNoDetectCounter reports 0 until initNoDetectCounter clears the flag.
     */
    private boolean NoDetectMessageDialog;
    //宣言　bookIDを取得する変数
    private int bookId;
    private String vuforiaAccessKey;
    private String vuforiaSecretKey;
    private String vuforiaDbName;
    // overlay objects position adjustment
    private volatile float[] playButtonPositionAdjustment = new float[]{0f, 0f, 0f};
    /**
     * Both adjustment arrays are filled in place, element by element, and the render getters hand
     * out the same array objects, so readers see each update without a new array being assigned.
     */
    private volatile float[] mainImagePositionAdjustment = new float[]{0f, 0f, 0f};
    private volatile String contentsDir;
    private boolean isPortrait;
    private Callback callback;
    private volatile Texture currentTexture;
    /**
     * GL texture names stored by renderSetGeneratedTextureId; every pattern B texture is given
     * these same ids before it waits for upload.
     */
    private volatile int[] textureIdFor2DObject;
    private volatile String currentImagePath;
    private int timeoutSec;
    /**
     * NotDetected moves to HandledWithNoOpenGL for overlay patterns C and D, to
     * WatingForUploadingTexture and then ImageDisplaying for pattern B, or straight to
     * ImageDisplaying for pattern A.
     */
    private volatile States currentState;
    /**
     * Raw metadata text of the last handled target; a repeat of the same text is ignored. Clearing
     * it in onResume, onCloseButtonClick or renderOnGotNoTrackables lets the same target trigger
     * again.
     */
    private volatile String currentMetadataStr;
    private volatile Patterns currentPattern;
    private volatile RecognizedSoundFile currentSound;

    public ARCameraViewModel(Context context) {
        this.context = context;
        currentState = States.NotDetected;
        soundPlayer = new SoundPlayer();
    }

    /**
     * Re-arms the timeout counter after the no-detect dialog flag was set.
     */
    public void initNoDetectCounter() {
        NoDetectMessageDialog = false;
        NoDetectCounter = 0;
    }

    public int getNoDetectCounter() {
        if (!NoDetectMessageDialog) return NoDetectCounter;
        return 0;
    }

    //画像認識するまでのタイムアウトタイマー
    public void setNoDetectCounter(int count) {
        this.NoDetectCounter = count;
    }

    public void incrementNoDetectCounter() {
        if (!NoDetectMessageDialog) NoDetectCounter++;
    }

    public void setNoDetectMessageDialog() {
        NoDetectMessageDialog = true;
    }

    public void setBookId(final int bookId) {
        this.bookId = bookId;
    }

    public int getBookId() {
        return bookId;
    }

    void destroy() {
        soundPlayer.destroy();
    }

    /**
     * Each lookup failure reports through callback.displayContentsDirErrorAndFinish and returns
     * early, leaving the later fields unset. The timeout is read only when the book, DB name and
     * contents directory are all found.
     */
    void start() {
        ListItem item = findListItemById(bookId);
        if (item == null) {
            Log.d(TAG, "Failed to find book");
            callback.displayContentsDirErrorAndFinish();
            return;
        }

        vuforiaDbName = findVuforiaDbName(item);
        if (TextUtils.isEmpty(vuforiaDbName)) {
            Log.d(TAG, "VuforiaDB name is empty");
            callback.displayContentsDirErrorAndFinish();
            return;
        }

        contentsDir = findContentsDir(item);
        if (contentsDir == null) {
            Log.d(TAG, "Failed to find contents dir");
            callback.displayContentsDirErrorAndFinish();
            return;
        }

        timeoutSec = findTimeoutSec(item);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setInitialPortrait(boolean portrait) {
        isPortrait = portrait;
    }

    /**
     * フォアグラウンドに復帰したときは
     * いったん認識をリセットする
     */
    public void onResume() {
        // Lets a target still in view be handled again the next time it is reported.
        currentMetadataStr = null;
    }

    public void onConfigurationChanged(boolean portrait) {
        synchronized (lock) {
            isPortrait = portrait;
            // Only an open C or D overlay depends on orientation. It is redisplayed for the new
            // orientation, with a play button only for C and without the opening animation.
            if (currentState == States.HandledWithNoOpenGL && (currentPattern == Patterns.C || currentPattern == Patterns.D)) {
                boolean isPatternC = currentPattern == Patterns.C;
                callback.displayPatternCImage(currentImagePath, portrait, isPatternC, false);
            }
        }
    }

    // DBから本の情報を取得
    private ListItem findListItemById(int bookId) {

        // Returns null when the database existence check fails or any exception is thrown; once
        // the database was opened, finally closes it on both paths.
        DbManager dbManager = new DbManager(context);
        // まず、DBを読み込みtrue or false を判定
        if (!dbManager.DBExistsCheck(context)) {

            // 存在しなかった場合、無駄な処理を実行しない
            return null;
        } else {
            try {
                dbManager.DBopen(context, "sanseido_ar_new.sqlite");
                return dbManager.getBook(bookId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                dbManager.DBclose();
            }
        }
    }

    // タイムアウト秒数を取得
    private int findTimeoutSec(ListItem item) {
        // A null item gives 0 seconds.
        return item != null ? item.getTimeout_num() : 0;
    }

    // 読み取りデータが存在するディレクトリを算出
    private String findContentsDir(ListItem item) {
        if (TextUtils.isEmpty(item.getVuforia_assets_url())) {
            Log.d(TAG, "Vuforia assetsUrl is empty");
            return null;
        }

        // Takes the last path segment and its text before the first dot. For a/b/book1.zip this
        // gives <files dir>/book1, which must already exist on disk or null is returned.
        String[] assetsUrlSplits = item.getVuforia_assets_url().split("/");
        if (assetsUrlSplits.length == 0) {
            Log.d(TAG, "Failed to find assets file name");
            return null;
        }
        String[] dotSplits = assetsUrlSplits[assetsUrlSplits.length - 1].split("\\.");
        if (dotSplits.length == 0) {
            Log.d(TAG, "Failed to find assets dir name");
            return null;
        }
        String assetFileBaseName = dotSplits[0];

        String result = context.getFilesDir() + File.separator + assetFileBaseName;

        if (!new File(result).exists()) {
            Log.d(TAG, "Contents dir doesn't exist");
            return null;
        }
        return result;
    }

    /**
     * Uses the same last-segment, before-first-dot rule as findContentsDir, so x/y/shelf.xml gives
     * shelf, but it checks no file.
     */
    private String findVuforiaDbName(ListItem item) {
        if (TextUtils.isEmpty(item.getVuforia_db_url())) {
            Log.d(TAG, "Vuforia dbUrl is empty");
            return null;
        }

        String[] dbUrlSplits = item.getVuforia_db_url().split("/");
        if (dbUrlSplits.length == 0) {
            Log.d(TAG, "Failed to find VuforiaDB file name");
            return null;
        }
        String[] dotSplits = dbUrlSplits[dbUrlSplits.length - 1].split("\\.");
        if (dotSplits.length == 0) {
            Log.d(TAG, "Failed to find VuforiaDB dir name");
            return null;
        }

        return dotSplits[0];
    }

    public int getTimeOutSec() {
        return timeoutSec;
    }

    public String getVuforiaDbName() {
        return vuforiaDbName;
    }

    public String getVuforiaAccessKey() {
        return vuforiaAccessKey;
    }

    public String getVuforiaSecretKey() {
        return vuforiaSecretKey;
    }

    /**
     * Resets to NotDetected and records the close time, which blocks new C and D recognitions for
     * PATTERN_C_MIN_INTERVAL_MS so the target still in view does not reopen the overlay at once.
     */
    public synchronized void onCloseButtonClick() {
        soundPlayer.stop();
        currentState = States.NotDetected;
        currentPattern = null;
        currentMetadataStr = null;
        lastPatternCClosedMillis = System.currentTimeMillis();
        callback.hidePatternCImage();
    }

    public synchronized void onSingleTap() {
        // A tap replays the sound only while pattern A or B is recognized. C and D overlays are
        // left to their own controls.
        if (currentState == States.NotDetected || currentState == States.HandledWithNoOpenGL) {
            return;
        }
        playCurrentSound();
    }

    public synchronized void onSoundButtonClick() {
        playCurrentSound();
    }

    /**
     * Pattern C starts its sound when the overlay animation finishes rather than on recognition.
     */
    public void onPatternCAnimationEnded() {
        if (currentPattern == Patterns.C) {
            playCurrentSound();
        }
    }

    /**
     * For pattern D, currentSound maps the touch point to a path. When no path is returned,
     * nothing plays.
     */
    public void onImageTouchUp(float x, float y) {
        if (currentPattern == Patterns.D && currentSound != null) {
            String path = currentSound.getPathForTouchPoint(x, y);
            if (path == null) {
                return;
            }
            soundPlayer.playNext(path);
        }
    }

    /**
     * Expects currentSound to have been set by an earlier recognition.
     */
    private void playCurrentSound() {
        soundPlayer.playNext(currentSound.getPath());
    }

    /**
     * Stores the array itself, so every later B texture shares these ids.
     */
    void renderSetGeneratedTextureId(int[] textureIdFor2DObject) {
        this.textureIdFor2DObject = textureIdFor2DObject;
    }

    /**
     * Receives the parsed metadata and its raw text. It returns without change while an overlay is
     * open, for the same text as last time, or for an unknown pattern.
     */
    synchronized void renderOnGotTrackable(final MetadataObj metadata, final String currentMetadataStr) {

        Log.d(TAG, currentMetadataStr);
        Log.d(TAG, "currentState = " + (currentState == null ? "null" : currentState.name()));
        if (currentState == States.HandledWithNoOpenGL) {
            return;
        }
        if (this.currentMetadataStr != null && this.currentMetadataStr.equals(currentMetadataStr)) {
            return;
        }

        final Patterns patterns = Patterns.fromStr(metadata.getPattern());
        if (patterns == null) {
            Log.d(TAG, "Unsupported pattern : " + metadata.getPattern());
            return;
        }

        synchronized (lock) {
            // Example: the overlay was closed at 5000 ms. A C target seen at 5800 is dropped
            // because 800 is not over 1000; one seen at 6001 is handled.
            if ((patterns == Patterns.C || patterns == Patterns.D) && !elapsedSufficientPeriodSincePatternCImageClosed()) {
                return;
            }
            // Stored before the branch. A B, C, D or E target whose required field is empty, or a
            // B whose texture fails, is therefore not retried for the same text until the text is
            // cleared.
            this.currentMetadataStr = currentMetadataStr;

            // play button position adjustment
            playButtonPositionAdjustment[0] = metadata.getPlayIconCoordinateX();
            // Copied on every accepted target, whatever branch follows.
            playButtonPositionAdjustment[1] = metadata.getPlayIconCoordinateY();
            playButtonPositionAdjustment[2] = metadata.getPlayIconCoordinateZ();
            // main image position adjustment
            mainImagePositionAdjustment[0] = metadata.getDisplayImageCoordinateX();
            mainImagePositionAdjustment[1] = metadata.getDisplayImageCoordinateY();
            mainImagePositionAdjustment[2] = metadata.getDisplayImageCoordinateZ();

            // Pattern A keeps no texture; the sound is posted so it starts on the main thread.
            if (patterns == Patterns.A) {  // 静止画像だけが表示されるパターン
                currentPattern = patterns;
                currentState = States.ImageDisplaying;
                currentSound = new RecognizedSoundFile(contentsDir, metadata.getMp3Filename());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playCurrentSound();
                    }
                });
            } else if (patterns == Patterns.E && !TextUtils.isEmpty(metadata.getUrl())) {
                // Opening the URL resets the state at once, so pattern E leaves no overlay,
                // texture or sound behind.
                Log.d(TAG, "Pattern E detected");
                currentPattern = null;
                currentState = States.NotDetected;
                currentSound = null;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.openUrl(metadata.getUrl());
                    }
                });
            } else if (patterns == Patterns.B && !TextUtils.isEmpty(metadata.getDisplayImageFilename())) {
                // Loaded synchronously while the lock is held; a null result resets the pattern
                // and state and stops here.
                currentTexture = Texture.loadTextureFromAppStorage(
                        context,
                        contentsDir,
                        metadata.getDisplayImageFilename()
                );

                if (currentTexture == null) {
                    Log.d(TAG, "Failed to decode texture image");
                    currentPattern = null;
                    currentState = States.NotDetected;
                    return;
                }
                currentPattern = Patterns.B;
                currentSound = new RecognizedSoundFile(contentsDir, metadata.getMp3Filename());
                // The texture reuses the pre-generated GL ids; the render side uploads it after
                // seeing WatingForUploadingTexture.
                currentTexture.mTextureID = textureIdFor2DObject;

                // Left in this state until renderOnTextureUploaded switches it to ImageDisplaying.
                currentState = States.WatingForUploadingTexture;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playCurrentSound();
                    }
                });
            } else if (patterns == Patterns.C && !TextUtils.isEmpty(metadata.getDisplayImageFilename())) {  // 立像だけが表示されるパターン
                // The image path is kept so onConfigurationChanged can redisplay the overlay. C
                // shows a play button and animates in.
                currentPattern = patterns;
                currentState = States.HandledWithNoOpenGL;
                currentSound = new RecognizedSoundFile(contentsDir, metadata.getMp3Filename());
                currentImagePath = contentsDir + File.separator + metadata.getDisplayImageFilename();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.displayPatternCImage(
                                contentsDir + File.separator + metadata.getDisplayImageFilename(),
                                isPortrait,
                                true,
                                true
                        );
                    }
                });
            } else if (patterns == Patterns.D && !TextUtils.isEmpty(metadata.getDisplayImageFilename())) { //立像にタッチポイントが表示されるパターン
                currentPattern = patterns;
                currentState = States.HandledWithNoOpenGL;
                // For D the sound source is the pattern D button data rather than a single file
                // name, and the overlay has neither a play button nor an animation.
                currentSound = new RecognizedSoundFile(contentsDir, metadata.getPatternDData());
                currentImagePath = contentsDir + File.separator + metadata.getDisplayImageFilename();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.displayPatternCImage(
                                contentsDir + File.separator + metadata.getDisplayImageFilename(),
                                isPortrait,
                                false,
                                false
                        );
                    }
                });
            }
        }
    }

    public String getContentsDir() {
        return contentsDir;
    }

    /**
     * Losing the target clears the A and B display state, but an open C or D overlay stays until
     * its close button is pressed.
     */
    void renderOnGotNoTrackables() {
        if (currentState == States.HandledWithNoOpenGL) {
            return;
        }
        currentState = States.NotDetected;
        currentMetadataStr = null;
        currentPattern = null;
        currentTexture = null;
    }

    /**
     * Non-null only while a pattern B texture waits for upload; after a successful upload the
     * caller follows with renderOnTextureUploaded.
     */
    Texture renderGetTextureToUpload() {
        if (currentState == States.WatingForUploadingTexture) {
            return currentTexture;
        } else {
            return null;
        }
    }

    /**
     * Requires currentTexture to still be set; afterwards renderGet2DObjectTexture starts
     * returning it.
     */
    void renderOnTextureUploaded() {
        currentTexture.mSuccess = true;
        currentState = States.ImageDisplaying;
    }

    /**
     * Only pattern B has a 2D texture to draw; pattern A is displaying without a texture and gets
     * null here.
     */
    Texture renderGet2DObjectTexture() {
        if (currentState != States.ImageDisplaying) {
            return null;
        }
        if (currentPattern != Patterns.B) {
            return null;
        }
        return currentTexture;
    }

    /**
     * True for both pattern A and pattern B once they are displaying.
     */
    boolean renderShouldRenderObject() {
        return currentState == States.ImageDisplaying;
    }

    public float[] renderGetPlayButtonPositionAdjustment() {
        return playButtonPositionAdjustment;
    }

    public float[] renderGetMainImagePositionAdjustment() {
        return mainImagePositionAdjustment;
    }

    /**
     * lastPatternCClosedMillis starts at 0, so this is true before any overlay has been closed.
     */
    private boolean elapsedSufficientPeriodSincePatternCImageClosed() {
        return (System.currentTimeMillis() - lastPatternCClosedMillis) > PATTERN_C_MIN_INTERVAL_MS;
    }

    /**
     * Calls made inside renderOnGotTrackable go through the main-thread handler. start,
     * onConfigurationChanged and onCloseButtonClick call it directly on their caller's thread.
     */
    public interface Callback {
        void displayContentsDirErrorAndFinish();

        void displayPatternCImage(String imagePath, boolean portrait, boolean displayPlayButton, boolean animate);

        void hidePatternCImage();

        void openUrl(String url);
    }

    private enum States {
        NotDetected,
        HandledWithNoOpenGL,
        DecodingTextureImage,
        WatingForUploadingTexture,
        ImageDisplaying,
        ;
    }

    private enum Patterns {
        A,  // 静止画像だけが表示されるパターン
        B,  // 表紙の上面に静止画像が表示されるパターン
        C,  // 立像だけが表示されるパターン
        D,  // 立像にタッチポイントが表示される
        E;   // webページにジャンプするパターン

        /**
         * Maps the lower-case metadata letters to patterns; null, upper case or any other text
         * gives null, which renderOnGotTrackable logs and ignores.
         */
        static Patterns fromStr(String metadata) {
            if (metadata == null) {
                return null;
            }
            switch (metadata) {
                case "a": return A;
                case "b": return B;
                case "c": return C;
                case "d": return D;
                case "e": return E;
                default: return null;
            }
        }
    }
}
