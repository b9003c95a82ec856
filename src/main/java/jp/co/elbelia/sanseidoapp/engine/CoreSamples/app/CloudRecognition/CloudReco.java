/*
 * AR camera screen for one book. onCreate hands the book id and starting orientation to an
 * ARCameraViewModel and starts it. It then loads and activates the book's tracker dataset from the
 * view model's contents directory, opens the database, and attaches a CloudRecoRenderer to the
 * GLSurfaceView. The view model drives the overlay through the Callback methods implemented here:
 * showing or hiding the pattern C image, opening URLs, or reporting missing content. A one-second
 * main-thread timer counts seconds without a detected target, and the renderer resets that count
 * whenever it sees one.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.STORAGE_TYPE;
import com.vuforia.TrackerManager;

import jp.co.elbelia.sanseidoapp.R;
import jp.co.elbelia.sanseidoapp.WebActivity;
import jp.co.elbelia.sanseidoapp.common.Common;
import jp.co.elbelia.sanseidoapp.db.DbManager;

/**
 * Vuforia AR画面: 本のコンテンツの画像ターゲットを認識し、パターンA～Eを表示する
 */
public class CloudReco extends AppCompatActivity implements ARCameraViewModel.Callback {

    /**
     * The same instance is shared with the renderer, whose callbacks run on the GLSurfaceView
     * render thread, and with the timer and listeners on the main thread.
     */
    ARCameraViewModel viewModel;
    CloudRecoRenderer renderer;
    /**
     * Stays null when onCreate returns before opening the database, which is why onDestroy checks
     * it.
     */
    private DbManager dbManager;
    /**
     * Created while the activity is constructed on the main thread, so the timer's posts run on
     * the main looper.
     */
    private final Handler handler = new Handler();
    private ImageView patternCImage;
    private View playButton;
    private View closeButton;

    // 認識しない秒数を数え、タイムアウトでメッセージを1度だけ表示する
    private final Runnable noDetectTimer = new Runnable() {
        @Override
        public void run() {
            // One tick per second; the renderer sets the counter back to 0 on every frame that
            // tracks a target.
            viewModel.incrementNoDetectCounter();
            // A timeout of 0 or less disables the message. With a timeout of 10, the dialog opens
            // on the tick where the counter reaches 10, and dismissing it resets the counter.
            if (viewModel.getTimeOutSec() > 0 && viewModel.getNoDetectCounter() >= viewModel.getTimeOutSec()) {
                viewModel.setNoDetectMessageDialog();
                new AlertDialog.Builder(CloudReco.this)
                        .setMessage("画像を認識できません。マーカーのある紙面にカメラを向けてください。")
                        .setPositiveButton("OK", null)
                        .setOnDismissListener(dialog -> viewModel.initNoDetectCounter())
                        .show();
            }
            // Always reschedules, even after showing the dialog, so counting continues until
            // onDestroy removes the callback.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_reco);

        ((TextView) findViewById(R.id.arcamera_book_text)).setText(getIntent().getStringExtra("bookTitle"));
        findViewById(R.id.arcamera_back).setOnClickListener(v -> finish());
        findViewById(R.id.arcamera_marker).setOnClickListener(v -> {
            startActivity(WebActivity.createIntent(this, Common.URL_VUFORIA_INFOMATION, WebActivity.Type.Vuforia, false)
                    .putExtra("TITLE", getString(R.string.application_name))
                    .putExtra("CrossButton", true));
        });

        viewModel = new ARCameraViewModel(this);
        // A missing "id" extra gives book id 0.
        viewModel.setBookId(getIntent().getIntExtra("id", 0));
        viewModel.setInitialPortrait(isPortrait(getResources().getConfiguration()));
        viewModel.setCallback(this);
        // start() can already finish the activity, for example through
        // displayContentsDirErrorAndFinish, so this is checked before any further setup.
        viewModel.start();
        // Returning here means no tracker, database, renderer or timer is created; onDestroy still
        // copes because dbManager stays null.
        if (isFinishing()) {
            return;
        }

        // 本のデータセットを読み込む
        ObjectTracker tracker = TrackerManager.getInstance().initTracker(ObjectTracker.getClassType());
        DataSet dataSet = tracker.createDataSet();
        // Builds the dataset path from the contents directory and database name: with directory
        // "/d/5" and name "b5", the path is "/d/5/b5.xml".
        String dataSetPath = viewModel.getContentsDir() + File.separator + viewModel.getVuforiaDbName() + ".xml";
        // Short-circuits, so activation is tried only after a successful load; either failure
        // shows the toast and finishes before the database is opened.
        if (!dataSet.load(dataSetPath, STORAGE_TYPE.STORAGE_ABSOLUTE) || !tracker.activateDataSet(dataSet)) {
            displayContentsDirErrorAndFinish();
            return;
        }

        dbManager = new DbManager(this);
        dbManager.DBopen(this, Common.DB_FILE_NAME);
        // The database must be open first, because the renderer looks up metadata on every frame
        // that tracks a target.
        renderer = new CloudRecoRenderer(this, viewModel, dbManager);
        GLSurfaceView cameraView = findViewById(R.id.cameraView);
        // A GLES 2 context is required because the renderer uses GLES20 shaders.
        cameraView.setEGLContextClientVersion(2);
        cameraView.setRenderer(renderer);
        cameraView.setOnClickListener(v -> viewModel.onSingleTap());

        patternCImage = findViewById(R.id.pattern_c_image);
        playButton = findViewById(R.id.pattern_c_play);
        closeButton = findViewById(R.id.pattern_c_close);
        patternCImage.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Converts the touch to fractions of the image view's size: a release at (300,
                // 150) on a 600×300 view gives (0.5, 0.5).
                viewModel.onImageTouchUp(event.getX() / v.getWidth(), event.getY() / v.getHeight());
            }
            // Consuming every event, including ACTION_DOWN, is what lets the view receive the
            // later ACTION_UP.
            return true;
        });
        playButton.setOnClickListener(v -> viewModel.onSoundButtonClick());
        closeButton.setOnClickListener(v -> viewModel.onCloseButtonClick());

        // The first tick comes one second after creation.
        handler.postDelayed(noDetectTimer, 1000);
    }

    /**
     * Every orientation other than landscape, including undefined, counts as portrait.
     */
    private static boolean isPortrait(Configuration config) {
        return config.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes only the portrait flag on to the view model.
        viewModel.onConfigurationChanged(isPortrait(newConfig));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer before the view model is destroyed, so no later tick reaches it.
        handler.removeCallbacks(noDetectTimer);
        viewModel.destroy();
        if (dbManager != null) {
            dbManager.DBclose();
        }
    }

    @Override
    public void displayContentsDirErrorAndFinish() {
        Toast.makeText(this, "コンテンツが見つかりません。ダウンロードし直してください。", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void displayPatternCImage(String imagePath, boolean portrait, boolean displayPlayButton, boolean animate) {
        // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
        // image view empty.
        patternCImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        patternCImage.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(displayPlayButton ? View.VISIBLE : View.GONE);
        if (animate) {
            // Scales from nothing to full size about the view's centre (0.5, 0.5 relative to
            // itself) over 500 ms.
            Animation opening = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            opening.setDuration(500);
            opening.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view model is told when the opening animation ends, which happens only
                    // on calls where animate is true.
                    viewModel.onPatternCAnimationEnded();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            patternCImage.startAnimation(opening);
        }
    }

    @Override
    public void hidePatternCImage() {
        // Stops any opening animation still running before the image is hidden.
        patternCImage.clearAnimation();
        patternCImage.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    @Override
    public void openUrl(String url) {
        // Opens the page titled with this screen's book title rather than the application name
        // used for the marker help page.
        startActivity(WebActivity.createIntent(this, url, WebActivity.Type.Vuforia, false)
                .putExtra("TITLE", getIntent().getStringExtra("bookTitle")));
    }
}
