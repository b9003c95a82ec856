/*
 * Runs LLAHActivity against a RecognitionServer on port 18887 that returns whatever candidates the
 * test set, so each test decides what the app's recognition request gets back. The server is
 * created on first use and reused. openLlah sets the candidates, opens the page book from list row
 * 1 and waits for the socket. showPreviewFrame creates the camera surface and pushes one blank
 * frame. Tests then wait for a started WebActivity, the choice dialog or the recognition flag. The
 * static connection is stopped after each test, and the static recogFlag is reset before each.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

import static jp.co.elbelia.sanseidoapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import jp.co.elbelia.sanseidoapp.MainActivity;
import jp.co.elbelia.sanseidoapp.R;
import jp.co.elbelia.sanseidoapp.WebActivity;

import llahserver.RecognitionServer;
import llahserver.RecognitionServer.Candidate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The LLAH screen against the recognition server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LlahTest {

    /**
     * URLs the server hands back for pages 12 and 13, checked against the started WebActivity's
     * URL extra.
     */
    static final String PAGE_12 = "http://localhost:18080/page12.html";
    static final String PAGE_13 = "http://localhost:18080/page13.html";

    // one server for the run: 1.3.0's stop() does not free its port in time for the next test
    static RecognitionServer server;
    MainActivity main;

    @Before
    public void startWithCatalogue() throws Exception {
        main = startAppWithCatalogue();
        // Registers camera 0 so the screen finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // recogFlag is static and an earlier test may leave it true; the low-score test needs it
        // to start false.
        ARView.recogFlag = false;
    }

    @After
    public void closeConnection() throws Exception {
        // The connection is static and would otherwise carry over into the next test.
        LLAHActivity.stopcommunicaton();
    }

    /** Starts the stand-in, then opens the page book's AR screen from its list row. */
    private LLAHActivity openLlah(Candidate... candidates) throws Exception {
        if (server == null) {
            // Created on first use only, with 300 ms to let the server start before the app
            // connects.
            server = new RecognitionServer(18887);
            server.start();
            Thread.sleep(300);
        }
        server.setCandidates(candidates);
        ListView list = main.findViewById(R.id.list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.ARBtn).performClick();
        LLAHActivity llah = Robolectric.buildActivity(LLAHActivity.class, nextStarted(main)).setup().get();
        // ApplicationMain.communication is static. Waiting for its socket to open ensures the
        // first preview frame's request has somewhere to go.
        waitUntil(() -> ApplicationMain.communication.socket.getConnection().isOpen());
        return llah;
    }

    /** The display creates the camera surface, and the camera delivers one preview frame. */
    private static void showPreviewFrame(LLAHActivity llah) throws Exception {
        ARView view = llah.findViewById(R.id.cameraView);
        // No real surface exists under Robolectric, so the holder callbacks are called by hand for
        // a 1080 by 1920 surface.
        view.surfaceCreated(ARView.holder);
        view.surfaceChanged(ARView.holder, 0, 1080, 1920);
        nextPreviewFrame();
    }

    private static void nextPreviewFrame() {
        // The buffer size is width times height times 3/2, the NV21 preview size; a 640 by 480
        // preview, for example, gets 460800 bytes.
        Camera.Size size = ARView.myCamera.getParameters().getPreviewSize();
        shadowOf(ARView.myCamera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    @Test
    public void recognisedPagePlaysTheSoundAndOpensItsUrl() throws Exception {
        LLAHActivity llah = openLlah(new Candidate(40, 7, 0, -1, 12, PAGE_12, 2));
        showPreviewFrame(llah);
        waitUntil(() -> shadowOf(llah).peekNextStartedActivity() != null);

        Intent web = shadowOf(llah).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(PAGE_12, web.getStringExtra("URL"));
        // The title comes from the page book's catalogue entry, and the page's sound must have
        // started.
        assertEquals("英単語", web.getStringExtra("TITLE"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(llah.mp).getState());
    }

    /** Two close candidates for different pages: the choice dialog shows; the user picks one. */
    private LLAHActivity chooseBetweenTwoPages(int which) throws Exception {
        // Two candidates for pages 12 and 13 lead to the choice dialog. Its list holds three
        // entries: index 1 picks page 13 and index 2 is the one the cancel test uses.
        LLAHActivity llah = openLlah(new Candidate(40, 7, 0, -1, 12, PAGE_12, 2),
                new Candidate(35, 8, 0, -1, 13, PAGE_13, 2));
        showPreviewFrame(llah);
        waitUntil(() -> llah.getFragmentManager().findFragmentByTag("dialog basic") != null);
        DialogFragment choice = (DialogFragment) llah.getFragmentManager().findFragmentByTag("dialog basic");
        AlertDialog dialog = (AlertDialog) choice.getDialog();
        assertEquals(3, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, which, which);
        return llah;
    }

    /** A reply the app cannot read (five results, one more than it holds) does not stop sending. */
    @Test
    public void anUnreadableReplyDoesNotStopRecognition() throws Exception {
        Candidate page12 = new Candidate(40, 7, 0, -1, 12, PAGE_12, 2);
        // Five candidates are sent. The test joins the recognition thread and waits for the reply,
        // then sets one candidate and sends a new frame, which must still open page 12.
        LLAHActivity llah = openLlah(page12, page12, page12, page12, page12);
        showPreviewFrame(llah);
        ((ARView) llah.findViewById(R.id.cameraView)).llahThread.join();
        waitUntil(() -> ApplicationMain.communication.resReceived);

        server.setCandidates(page12);
        nextPreviewFrame();
        waitUntil(() -> shadowOf(llah).peekNextStartedActivity() != null);
        assertEquals(PAGE_12, shadowOf(llah).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void closeCandidatesAskTheUserWhichPage() throws Exception {
        LLAHActivity llah = chooseBetweenTwoPages(1);
        waitUntil(() -> shadowOf(llah).peekNextStartedActivity() != null);
        assertEquals(PAGE_13, shadowOf(llah).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void cancellingTheChoiceOpensNothing() throws Exception {
        LLAHActivity llah = chooseBetweenTwoPages(2);
        // the app resumes recognition once its waiting loop has read the choice
        waitUntil(() -> LLAHActivity.status_active);
        // The pause and idle give any late start time to happen before asserting that none did.
        Thread.sleep(200);
        idle();
        assertNull(shadowOf(llah).getNextStartedActivity());
    }

    /** A score at or below ScoreMinLLAH opens nothing; the overlay's frame shows recogFlag. */
    @Test
    public void lowScoreOpensNothingAndTheOverlayFollowsRecognition() throws Exception {
        LLAHActivity llah = openLlah(new Candidate(20, 7, 0, -1, 12, PAGE_12, 2));
        // The overlay is found among the content view's children; if several matched, the last
        // would be used.
        OvlView overlay = null;
        ViewGroup content = llah.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof OvlView) {
                overlay = (OvlView) content.getChildAt(i);
            }
        }
        // Before recognition the frame is drawn white. Once recogFlag is set, even with no page
        // opened, it is green.
        assertEquals(Color.WHITE, frameColour(overlay));

        showPreviewFrame(llah);
        waitUntil(() -> ARView.recogFlag);
        idle();
        assertNull(shadowOf(llah).getNextStartedActivity());
        assertEquals(Color.GREEN, frameColour(overlay));
    }

    /** The colour the overlay draws its frame (ARView.canvas_rect) in. */
    private static int frameColour(OvlView overlay) {
        // A one-element array lets the anonymous Canvas record a colour. Only a drawRect on the
        // same Rect object as ARView.canvas_rect counts; if none occurs, 0 is returned.
        int[] colour = new int[1];
        overlay.draw(new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                if (rect == ARView.canvas_rect) {
                    colour[0] = paint.getColor();
                }
            }
        });
        return colour[0];
    }

    @Test
    public void deniedCameraPermissionFinishesWithAMessage() {
        // The permission is denied and the result delivered by hand, which must show the
        // camera-permission toast and finish.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LLAHActivity llah = Robolectric.buildActivity(LLAHActivity.class).setup().get();
        llah.onRequestPermissionsResult(LLAHActivity.PERMITION_CAMERA_FLAG, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(llah.getString(R.string.invalid_camera_permition), ShadowToast.getTextOfLatestToast());
        assertTrue(llah.isFinishing());
    }

    @Test
    public void backMarkerAndWebResultButtons() throws Exception {
        // With no candidates, nothing is recognised, so only the buttons act: the marker view
        // opens its menu URL and leaves the screen running.
        LLAHActivity llah = openLlah();
        llah.findViewById(R.id.arcamera_marker).performClick();
        Intent marker = shadowOf(llah).getNextStartedActivity();
        assertEquals("http://ar-menu.example/menu/lmarker.html", marker.getStringExtra("URL"));
        assertFalse(llah.isFinishing());

        // WebActivity's pause result finishes LLAHActivity; a fresh instance checks that the back
        // view finishes it too.
        llah.onActivityResult(WebActivity.REQUEST_CODE, WebActivity.RESULT_CODE_ON_PAUSE, null);
        assertTrue(llah.isFinishing());

        LLAHActivity again = Robolectric.buildActivity(LLAHActivity.class).setup().get();
        again.findViewById(R.id.arcamera_back).performClick();
        assertTrue(again.isFinishing());
    }

    /** TechnicalSetting: resource defaults, a saved file loaded back, the book's address. */
    @Test
    public void settingsComeFromResourcesOrTheSavedFileWithTheBooksAddress() throws Exception {
        TechnicalSetting defaults = new TechnicalSetting(main.getResources());
        assertEquals("ws://localhost:8887/", defaults.Address);
        assertEquals(20, defaults.ScoreMinLLAH);

        // Saving 55 to SettingPath means openLlah loads it back. The address, however, becomes the
        // book's one on port 18887 rather than the resource default on 8887.
        defaults.ScoreMinLLAH = 55;
        defaults.save(new File(main.getFilesDir(), LLAHActivity.SettingPath).getPath());
        openLlah();
        assertEquals(55, ApplicationMain.technicalSetting.ScoreMinLLAH);
        assertEquals("ws://localhost:18887/", ApplicationMain.technicalSetting.Address);
    }
}
