/*
 * Exercises the CloudReco AR screen. Each test installs book 1's content and opens the screen from
 * its list row, then drives the renderer by hand and tells CameraDevice which target it sees. It
 * then checks the MediaPlayer's data source, view visibility and started activities. The setup
 * keeps player pointing at the shadow of the most recently created MediaPlayer. It also clears any
 * target an earlier test left showing. Renderer callbacks are called directly, surface creation
 * and size first, then one onDrawFrame per seen frame.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import static jp.co.elbelia.sanseidoapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vuforia.CameraDevice;

import java.io.File;
import java.time.Duration;

import jp.co.elbelia.sanseidoapp.File.FileManager;
import jp.co.elbelia.sanseidoapp.MainActivity;
import jp.co.elbelia.sanseidoapp.R;
import jp.co.elbelia.sanseidoapp.WebActivity;
import jp.co.elbelia.sanseidoapp.common.Common;
import jp.co.elbelia.sanseidoapp.db.DbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Vuforia AR screen through the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecoTest {

    MainActivity main;
    File contents;
    /**
     * Shadow of the newest MediaPlayer, assigned by the create listener; it stays null until the
     * screen creates a player.
     */
    ShadowMediaPlayer player;

    @Before
    public void startWithCatalogue() throws Exception {
        main = startAppWithCatalogue();
        contents = new File(main.getFilesDir(), "book1");
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // CameraDevice.getInstance() is shared across tests, so a target an earlier test showed is
        // cleared here.
        CameraDevice.getInstance().showTarget(null);
    }

    /** Book 1's content is on the device and current: its AR button opens this screen. */
    private CloudReco openFromList() throws Exception {
        // Unpacks the archive into the files directory. Dating the folder a day ahead makes it
        // newer than the server copy, so the AR button skips the update alert.
        FileManager.UnZipFile("stubs/content/book1.zip", main.getFilesDir().getPath());
        contents.setLastModified(System.currentTimeMillis() + 86_400_000L);
        ListView list = main.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ARBtn).performClick();
        // The row's button starts CloudReco only after its update check, hence the wait for a
        // started activity.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        CloudReco ar = Robolectric.buildActivity(CloudReco.class, nextStarted(main)).setup().get();
        // A 1080 by 1920 portrait surface is created and sized before any frame is drawn.
        ar.renderer.onSurfaceCreated(null, null);
        ar.renderer.onSurfaceChanged(null, 1080, 1920);
        return ar;
    }

    /** The camera sees the target for one frame, drawn on the GL thread. */
    private static void see(CloudReco ar, String target) {
        // One frame is drawn with the target visible, then idle() runs whatever that frame posted
        // to the main looper.
        CameraDevice.getInstance().showTarget(target);
        ar.renderer.onDrawFrame(null);
        idle();
    }

    private void assertPlaying(String sound) {
        // The expected source is the sound's path inside the unpacked contents folder.
        assertEquals(DataSource.toDataSource(new File(contents, sound).getPath()), player.getDataSource());
    }

    @Test
    public void arButtonOpensTheScreenAndPatternAPlaysItsSound() throws Exception {
        CloudReco ar = openFromList();
        assertEquals("ことわざ図鑑", ((TextView) ar.findViewById(R.id.arcamera_book_text)).getText().toString());
        // Pattern A only plays a sound: target_a plays a.wav.
        see(ar, "target_a");
        assertPlaying("a.wav");
    }

    @Test
    public void patternBUploadsAndDrawsItsImageAndPlaysItsSound() throws Exception {
        CloudReco ar = openFromList();
        see(ar, "target_b");
        // Pattern B has the renderer draw a 2D object whose texture b.png loaded successfully,
        // alongside b.wav.
        assertTrue(ar.viewModel.renderShouldRenderObject());
        assertEquals("b.png", ar.viewModel.renderGet2DObjectTexture().mFileName);
        assertTrue(ar.viewModel.renderGet2DObjectTexture().mSuccess);
        assertPlaying("b.wav");

        // A frame with no target removes the texture again.
        see(ar, null);
        assertNull(ar.viewModel.renderGet2DObjectTexture());
    }

    @Test
    public void patternCShowsItsImageThenPlaysAndCloseKeepsItShut() throws Exception {
        CloudReco ar = openFromList();
        see(ar, "target_c");
        assertEquals(View.VISIBLE, ar.findViewById(R.id.pattern_c_image).getVisibility());
        assertEquals(View.VISIBLE, ar.findViewById(R.id.pattern_c_play).getVisibility());
        // Pattern C shows its image and play views at once, but its sound starts only after the
        // main looper is advanced one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPlaying("c.wav");

        // After the close view is pressed, the image stays gone even when target_c is seen again.
        ar.findViewById(R.id.pattern_c_close).performClick();
        assertEquals(View.GONE, ar.findViewById(R.id.pattern_c_image).getVisibility());
        see(ar, "target_c");
        assertEquals(View.GONE, ar.findViewById(R.id.pattern_c_image).getVisibility());
    }

    @Test
    public void patternDPlaysTheTouchedButtonsSound() throws Exception {
        CloudReco ar = openFromList();
        see(ar, "target_d");
        View image = ar.findViewById(R.id.pattern_c_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, ar.findViewById(R.id.pattern_c_play).getVisibility());

        // The image is 200 display pixels wide, so x 0.5 lands at 100, between the two buttons,
        // and nothing plays. x 0.8 lands at 160, inside the second button's 120 to 200, so d2.wav
        // plays.
        touchUp(image, 0.5f, 0.5f);
        assertNull(player.getDataSource());
        touchUp(image, 0.8f, 0.5f);
        assertPlaying("d2.wav");
    }

    private static void touchUp(View view, float x, float y) {
        // A single ACTION_UP event at a fraction of the view's width and height; down time and
        // event time are the same instant.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                x * view.getWidth(), y * view.getHeight(), 0));
    }

    @Test
    public void patternEOpensItsUrl() throws Exception {
        CloudReco ar = openFromList();
        see(ar, "target_e");
        // Pattern E opens WebActivity with its page URL and the Vuforia type extra.
        Intent web = shadowOf(ar).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:18080/page_e.html", web.getStringExtra("URL"));
        assertEquals(WebActivity.Type.Vuforia, web.getSerializableExtra(WebActivity.EXTRA_TYPE));
    }

    @Test
    public void missingContentOrDataSetFinishesWithAMessage() throws Exception {
        Intent intent = new Intent(main, CloudReco.class).putExtra("id", 1);
        // With no content folder, the screen finishes during setup and shows a toast.
        CloudReco noContent = Robolectric.buildActivity(CloudReco.class, intent).setup().get();
        assertTrue(noContent.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        FileManager.UnZipFile("stubs/content/book1.zip", main.getFilesDir().getPath());
        // Content without book1db.xml also finishes with a toast. The reset ensures the second
        // check cannot pass on the first toast.
        new File(contents, "book1db.xml").delete();
        ShadowToast.reset();
        CloudReco noDataSet = Robolectric.buildActivity(CloudReco.class, intent).setup().get();
        assertTrue(noDataSet.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingRecognisedShowsTheTimeoutMessageOnce() throws Exception {
        openFromList();
        int before = ShadowDialog.getShownDialogs().size();
        // Four seconds add no dialog, the fifth adds one and ten more add none, so the timeout
        // message appears once, at about five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
    }

    /** Pattern D's buttons: DbManager reads each in its own six columns; touches hit by edges. */
    @Test
    public void patternDButtonsAreReadAndHitByTheirEdges() {
        DbManager db = new DbManager(main);
        db.DBopen(main, Common.DB_FILE_NAME);
        PatternDData data = db.getMetaData("target_d").getPatternDData();
        // Only targets with pattern D data return it; target_a returns null.
        assertNull(db.getMetaData("target_a").getPatternDData());
        db.DBclose();
        assertEquals(200, data.getDisplayImageWidthPixels());
        assertEquals(2, data.getButtons().size());
        PatternDData.Button second = data.getButtons().get(1);
        assertEquals(120, second.getLeft());
        assertEquals(200, second.getRight());
        assertEquals("d2.wav", second.getSoundFileName());

        RecognizedSoundFile sounds = new RecognizedSoundFile("/c", data);
        // Touch x is multiplied by the 200-pixel width: 0.4 gives 80 and hits d1. 0.6 gives 120,
        // exactly the second button's left edge, which counts as a hit. 0.5 gives 100, which falls
        // in neither button. The y values 1 and 0 still hit, so the edges hold vertically too.
        assertEquals("/c/d1.wav", sounds.getPathForTouchPoint(0.4f, 1f));
        assertEquals("/c/d2.wav", sounds.getPathForTouchPoint(0.6f, 0f));
        assertNull(sounds.getPathForTouchPoint(0.5f, 0.5f));
        // Pattern D data has no single sound, so getPath without a touch point throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, sounds::getPath);
    }
}
