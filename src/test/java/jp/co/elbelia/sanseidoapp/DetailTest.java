/*
 * Drives the book detail screen and the screens it leads to through Robolectric. Each test starts
 * the app with its catalogue and taps a list row, which builds DetailActivity from the intent
 * MainActivity started. It then presses buttons and checks drawables, dialogs, started intents and
 * files under the app's files directory. The shared field contents points at the folder book 1's
 * download unpacks into, so its presence tells the tests whether content is installed. A download
 * is clicked before its completion broadcast is sent, because the broadcast must carry the id the
 * activity recorded when it queued the request.
 */
package jp.co.elbelia.sanseidoapp;

import static jp.co.elbelia.sanseidoapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.elbelia.sanseidoapp.File.FileManager;
import jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition.CloudReco;
import jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo.LLAHActivity;
import jp.co.elbelia.sanseidoapp.loader.CustomProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Book detail, content download, delete, update check, web screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    MainActivity main;
    /**
     * Folder named book1 under the files directory. The download, delete and AR tests all judge
     * installed content by whether it exists.
     */
    File contents;

    @Before
    public void startWithCatalogue() throws Exception {
        main = startAppWithCatalogue();
        contents = new File(main.getFilesDir(), "book1");
    }

    /**
     * Clicks the list row at the given position, then builds and sets up DetailActivity from the
     * intent that click started. In these tests row 0 is book 1, row 1 is a page book and row 2 is
     * a book with empty page URLs.
     */
    private DetailActivity openDetail(int row) {
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(null, row, row);
        return Robolectric.buildActivity(DetailActivity.class, nextStarted(main)).setup().get();
    }

    /**
     * Resource id the ImageView's current drawable was created from, read through its shadow, so
     * it can be compared with R.drawable constants.
     */
    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void rowTapShowsTheBooksDetail() {
        // Row 0 is book 1: these checks fix its title, colours, bold styling, description, size
        // label and button images before any content exists.
        DetailActivity detail = openDetail(0);
        assertEquals("ことわざ図鑑", text(detail, R.id.detailText1).getText().toString());
        assertEquals(Color.BLUE, text(detail, R.id.detailText1).getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, text(detail, R.id.detailText2).getTypeface());
        assertEquals(Color.BLUE, text(detail, R.id.detailText3).getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, text(detail, R.id.detailText3).getTypeface());
        assertEquals("イラストにカメラを向けると音声が流れます。", text(detail, R.id.discription).getText().toString());
        assertEquals("[ 12MB ]", text(detail, R.id.contentDataSize).getText().toString());
        assertEquals(R.drawable.menu_btn_camera_illust, imageOf(detail, R.id.detailARBtn));
        // With no contents folder, the download button shows its off image and delete stays
        // disabled.
        assertEquals(R.drawable.syoseki_s_btn_download_off, imageOf(detail, R.id.detailDownload));
        assertFalse(detail.findViewById(R.id.detail_delete).isEnabled());

        // Both page buttons pass the URL from the book's catalogue entry to the started activity
        // in its URL extra.
        detail.findViewById(R.id.sanseido_page).performClick();
        assertEquals("http://localhost:18080/intro1.html", nextStarted(detail).getStringExtra("URL"));
        detail.findViewById(R.id.webshop).performClick();
        assertEquals("http://localhost:18080/shop1.html", nextStarted(detail).getStringExtra("URL"));
    }

    @Test
    public void emptyPageUrlsShowInactiveButtons() {
        // Row 2's entry has empty page URLs, so both buttons switch to their unactive drawables.
        DetailActivity detail = openDetail(2);
        assertEquals(R.drawable.syoseki_s_btn_sanseido01_page_unactive, imageOf(detail, R.id.sanseido_page));
        assertEquals(R.drawable.syoseki_s_btn_sanseido02_webshop_unactive, imageOf(detail, R.id.webshop));
    }

    @Test
    public void downloadButtonUnpacksTheContentAndDeleteRemovesIt() throws Exception {
        DetailActivity detail = openDetail(0);
        // The click queues the download and shows a CustomProgressDialog, which stays up until the
        // completion is delivered.
        detail.findViewById(R.id.detailDownload).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
        // After completion the archive is unpacked into contents and no book1.zip is left in the
        // files directory. The download button also turns unactive, delete is enabled and a
        // completion alert appears.
        completeLastDownload(detail);
        assertFalse(progress.isShowing());

        assertTrue(new File(contents, "book1db.xml").isFile());
        assertFalse(new File(detail.getFilesDir(), "book1.zip").exists());
        assertEquals(R.drawable.syoseki_s_btn_download_unactive, imageOf(detail, R.id.detailDownload));
        assertTrue(detail.findViewById(R.id.detail_delete).isEnabled());
        assertTrue(message(latestAlert()).startsWith("ダウンロードが完了しました"));

        // Confirming the delete alert removes the whole folder and puts both buttons back in their
        // not-downloaded state.
        detail.findViewById(R.id.detail_delete).performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(contents.exists());
        assertEquals(R.drawable.syoseki_s_btn_download_off, imageOf(detail, R.id.detailDownload));
        assertFalse(detail.findViewById(R.id.detail_delete).isEnabled());
    }

    /** A download that brings no file, or a broken zip, closes the progress and leaves nothing. */
    @Test
    public void failedDownloadsCloseTheProgressAndLeaveNoContent() throws Exception {
        DetailActivity detail = openDetail(0);
        detail.findViewById(R.id.detailDownload).performClick();
        // First failure: the completion broadcast arrives with the recorded id, but no file was
        // written, and mDBDownload is forced true. The handler must still close the progress and
        // clear the flag.
        detail.mDBDownload = true;
        detail.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, detail.mDownloadId));
        idle();
        assertFalse(detail.progressDialog.isShowing());
        assertFalse(detail.mDBDownload);

        // Second failure: the downloaded file is cut to half the real archive, for example 1000
        // bytes written as 500. This loses the zip's trailing central directory, so unpacking
        // fails, and no folder, leftover zip or changed button may remain.
        detail.findViewById(R.id.detailDownload).performClick();
        byte[] zip = Files.readAllBytes(new File(CONTENT, "book1.zip").toPath());
        Files.write(new File(detail.getExternalFilesDir(null), "book1.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
        detail.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, detail.mDownloadId));
        idle();
        assertFalse(detail.progressDialog.isShowing());
        assertFalse(contents.exists());
        assertFalse(new File(detail.getFilesDir(), "book1.zip").exists());
        assertEquals(R.drawable.syoseki_s_btn_download_off, imageOf(detail, R.id.detailDownload));
    }

    /**
     * An intent opens CloudReco for book 1 with id 1 and its title. The default of 0 makes a
     * missing id extra fail the check.
     */
    private static void assertOpensCloudReco(Intent intent) {
        assertEquals(CloudReco.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("id", 0));
        assertEquals("ことわざ図鑑", intent.getStringExtra("bookTitle"));
    }

    @Test
    public void arButtonWithoutContentDownloadsItThenOpensTheArScreen() throws Exception {
        // Without content, the AR button first asks to download. The first positive press starts
        // the download, and after completion a second alert must be confirmed before CloudReco
        // starts.
        DetailActivity detail = openDetail(0);
        detail.findViewById(R.id.detailARBtn).performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        completeLastDownload(detail);
        assertTrue(contents.isDirectory());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertOpensCloudReco(nextStarted(detail));
    }

    /** Other rows drawn after the tap and during the download change neither its file nor receivers. */
    @Test
    public void listArButtonWithoutContentDownloadsItThenOpensTheArScreen() throws Exception {
        ListView list = main.findViewById(R.id.list);
        // Row 0's view is built before row 2's. Drawing row 2 again during the download must not
        // redirect the pending download or register another completion receiver.
        View row = list.getAdapter().getView(0, null, list);
        int receivers = shadowOf(main.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size();
        list.getAdapter().getView(2, null, list);
        row.findViewById(R.id.ARBtn).performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The newest request is the one at index count minus one in the shadow DownloadManager.
        // Its destination must still name book1.zip.
        assertEquals("book1.zip", shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getDestination().getLastPathSegment());
        list.getAdapter().getView(2, null, list);
        assertEquals(receivers, shadowOf(main.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
        // The completion goes to main, because the tapped row lives in MainActivity's list.
        completeLastDownload(main);
        assertTrue(new File(contents, "book1db.xml").isFile());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertOpensCloudReco(nextStarted(main));
    }

    @Test
    public void arButtonChecksTheServerCopyBeforeOpeningTheArScreen() throws Exception {
        DetailActivity detail = openDetail(0);
        contents.mkdirs();

        // A folder dated at the epoch is older than the server copy, so the AR button shows the
        // update alert, which appears only after a wait. Declining the update still opens
        // CloudReco.
        contents.setLastModified(0);
        detail.findViewById(R.id.detailARBtn).performClick();
        waitUntil(() -> latestAlert() != null);
        assertEquals(detail.getString(R.string.alert_massage_update), message(latestAlert()));
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertOpensCloudReco(nextStarted(detail));

        // Dating the folder one day (86,400,000 ms) ahead makes it newer than the server copy. No
        // alert appears and CloudReco starts once the check finishes, hence waitUntil rather than
        // an immediate check.
        contents.setLastModified(System.currentTimeMillis() + 86_400_000L);
        detail.findViewById(R.id.detailARBtn).performClick();
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertOpensCloudReco(nextStarted(detail));
    }

    @Test
    public void pageBookOpensTheLlahScreen() {
        // Row 1 is a page book: its AR button goes straight to LLAHActivity with id 2 and shows no
        // download prompt.
        DetailActivity detail = openDetail(1);
        detail.findViewById(R.id.detailARBtn).performClick();
        Intent intent = nextStarted(detail);
        assertEquals(LLAHActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("id", 0));
    }

    @Test
    public void webScreenLoadsItsPageAndFinishesWhenLeft() {
        // WebActivity is built directly with URL and TITLE extras and must load that URL and show
        // the title.
        Intent intent = new Intent(main, WebActivity.class).putExtra("URL", "http://localhost:18080/intro1.html")
                .putExtra("TITLE", "紹介");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebActivity web = controller.get();
        assertEquals("http://localhost:18080/intro1.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("紹介", text(web, R.id.default_text).getText().toString());

        // Pausing finishes the activity with RESULT_CODE_ON_PAUSE. LlahTest shows LLAHActivity
        // finishing when it receives that result.
        controller.pause();
        assertTrue(web.isFinishing());
        assertEquals(WebActivity.RESULT_CODE_ON_PAUSE, shadowOf(web).getResultCode());

        // A fresh instance is used because the first is already finishing. Its back view must
        // finish it as well.
        WebActivity again = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        again.findViewById(R.id.default_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void arCameraPageBackImageFinishesIt() {
        ARCameraPageActivity page = Robolectric.buildActivity(ARCameraPageActivity.class).setup().get();
        page.findViewById(R.id.arcamera_back).performClick();
        assertTrue(page.isFinishing());
    }

    /** FileManager: unzipping keeps entries inside the folder; updates by Last-Modified. */
    @Test
    public void unzipStaysInsideItsFolderAndUpdatesFollowServerTime() throws Exception {
        File out = new File(main.getFilesDir(), "out");
        File zip = new File(main.getFilesDir(), "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Joined as a plain path, ../escaped.txt would land beside out in the files directory.
            // UnZipFile must not write it, yet must still create inner/kept.txt together with its
            // subfolder.
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write(1);
            z.putNextEntry(new ZipEntry("inner/kept.txt"));
            z.write(2);
        }
        FileManager.UnZipFile(zip.getPath(), out.getPath());
        assertTrue(new File(out, "inner/kept.txt").isFile());
        assertFalse(new File(main.getFilesDir(), "escaped.txt").exists());

        String served = "http://localhost:18080/thumb1.png";
        // Dividing by 1000 and multiplying back truncates the served file's time to whole seconds,
        // the precision of HTTP Last-Modified; for example 1234567 ms becomes 1234000.
        long serverTime = new File("stubs/content/thumb1.png").lastModified() / 1000 * 1000;
        File local = new File(main.getFilesDir(), "local.png");
        // A missing local file, or one a second older than the server copy, needs an update; a
        // file with exactly the same time does not.
        assertTrue(FileManager.isUpdateAvailable(served, local.getPath()));
        local.createNewFile();
        local.setLastModified(serverTime - 1000);
        assertTrue(FileManager.isUpdateAvailable(served, local.getPath()));
        local.setLastModified(serverTime);
        assertFalse(FileManager.isUpdateAvailable(served, local.getPath()));
    }
}
