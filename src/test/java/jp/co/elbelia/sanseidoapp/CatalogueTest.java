/*
 * Robolectric tests that drive MainActivity through AppTestSupport, which serves content over
 * local HTTP, completes DownloadManager requests and pumps the main looper. Most tests start the
 * app, answer the catalogue dialog, then compare the list's titles as comma-joined text.
 * Background loading finishes asynchronously, so list checks wait with waitUntil instead of
 * asserting at once. The final test calls LocalDbManager directly to check how reading history
 * orders books.
 */
package jp.co.elbelia.sanseidoapp;

import static jp.co.elbelia.sanseidoapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import jp.co.elbelia.sanseidoapp.ListItems.ListItem;
import jp.co.elbelia.sanseidoapp.db.LocalDbManager;
import jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo.LLAHActivity;
import jp.co.elbelia.sanseidoapp.loader.CustomProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The catalogue on first launch and when the server has a newer one, its order, search and the slide menu. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /** Also the README's start command: prints the list and writes target/first-launch.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstLaunchDownloadsTheCatalogueAndListsItsBooks() throws Exception {
        // No catalogue is installed, so the first dialog asks to download one.
        MainActivity main = startApp().get();
        AlertDialog ask = latestAlert();
        assertEquals(main.getString(R.string.alert_massage_update), message(ask));
        System.out.println("The dialog asks: " + message(ask));

        // Accepting starts the download and shows the progress dialog until completion is
        // broadcast.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());

        // Writes the catalogue file and broadcasts completion, which must close the progress
        // dialog.
        completeLastDownload(main);
        assertFalse(progress.isShowing());
        waitUntil(() -> !titles(main).isEmpty());
        assertEquals("ことわざ図鑑,英単語ドリル,植物図鑑", titles(main));

        System.out.println("The list shows: " + titles(main));
        View decor = main.getWindow().getDecorView();
        // Drawing real pixels needs NATIVE graphics mode; the target directory must exist for the
        // PNG write to succeed.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/first-launch.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void openingABooksArMovesItToTheTopOfTheList() throws Exception {
        installCatalogue();
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        waitUntil(() -> !titles(main).isEmpty());

        ListView list = main.findViewById(R.id.list);
        // Clicks the AR button in the second row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ARBtn).performClick();
        assertEquals(LLAHActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // Going back through the lifecycle to resume rebuilds the list, with the opened book now
        // first.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> titles(main).startsWith("英単語ドリル"));
        assertEquals("英単語ドリル,ことわざ図鑑,植物図鑑", titles(main));
    }

    @Test
    public void aNewerServerCatalogueReplacesTheListedOne() throws Exception {
        installCatalogue();
        File catalogue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sanseido_ar_new.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(catalogue.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Removes book 3 and sets the file's time to 0, so the server's catalogue, dated by
        // catalogue.sql, counts as newer.
        db.execSQL("DELETE FROM Bookinfo_android WHERE id = 3");
        db.close();
        catalogue.setLastModified(0);
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        waitUntil(() -> latestAlert() != null);
        // Declining keeps the local list, which now lacks the removed book.
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ことわざ図鑑,英単語ドリル", titles(main));

        // Resuming again checks the server once more; accepting this time restores the third book.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> latestAlert() != null);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        completeLastDownload(main);
        waitUntil(() -> titles(main).endsWith("植物図鑑"));
        assertEquals("ことわざ図鑑,英単語ドリル,植物図鑑", titles(main));
    }

    @Test
    public void cancellingTheFirstDownloadLeavesTheListEmpty() throws Exception {
        MainActivity main = startApp().get();
        // Cancelling the first download leaves the list empty, yet the app stays open.
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", titles(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void storagePermissionDeniedFinishesTheApp() throws Exception {
        MainActivity main = startApp().get();
        // Calls the permission callback directly with a denial, which must finish the activity.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineStartWarnsTheUser() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkCheck reports offline, and the start-up alert warns about
        // it.
        shadowOf(cm).setActiveNetworkInfo(null);
        installCatalogue();
        startApp();
        assertTrue(message(latestAlert()).startsWith("端末がオフラインです"));
    }

    @Test
    public void searchKeepsBooksHoldingEveryWord() throws Exception {
        MainActivity main = startAppWithCatalogue();
        EditText search = main.findViewById(R.id.search_box);

        // A touch at (200, 10) on the main layout takes focus away from the search box.
        main.findViewById(R.id.mainLayout).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        assertFalse(search.isFocused());
        // Words separated by spaces must all match for a book to stay.
        search.setText("図鑑 こども");
        assertEquals("ことわざ図鑑", titles(main));
        // A full-width space (U+3000) separates words just like an ASCII space.
        search.setText("しょくぶつ\u3000図鑑");
        assertEquals("植物図鑑", titles(main));
        // Clearing the query lists every book again.
        search.setText("");
        assertEquals("ことわざ図鑑,英単語ドリル,植物図鑑", titles(main));
    }

    @Test
    public void slideMenuTogglesAndOpensItsRows() throws Exception {
        MainActivity main = startAppWithCatalogue();
        ListView menu = main.findViewById(R.id.left_drawer);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        // The same button opens and then closes the drawer.
        main.findViewById(R.id.default_back).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.findViewById(R.id.default_back).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Menu row 0 opens the help page in WebActivity, which shows the close icon.
        menu.performItemClick(null, 0, 1);
        Intent web = nextStarted(main);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:18080/help.html", web.getStringExtra("URL"));
        WebActivity page = org.robolectric.Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(R.drawable.menu_close,
                shadowOf(((ImageView) page.findViewById(R.id.default_back)).getDrawable()).getCreatedFromResId());

        // Menu row 1 opens a chooser that wraps a mail intent.
        menu.performItemClick(null, 1, 2);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@localhost", mail.getData().toString());
    }

    /**
     * Advances time in ten 100 ms steps and pumps the drawer's scroller, so its slide animation
     * finishes before the assert.
     */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    /** checkOrderAllBooks: newest history first, books without history after in their order. */
    @Test
    public void historyOrdersTheListNewestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalDbManager local = new LocalDbManager(context);
        local.createEmpDataBase();
        SQLiteDatabase db = local.openDataBase();
        // Book 3 has the oldest history, book 1 the next, and book 9, which is not in the list,
        // the newest.
        db.execSQL("INSERT INTO Book_history (id, book_id, updated_at) VALUES (1, 3, '2026-01-01 10:00:00')");
        db.execSQL("INSERT INTO Book_history (id, book_id, updated_at) VALUES (2, 1, '2026-01-02 10:00:00')");
        db.execSQL("INSERT INTO Book_history (id, book_id, updated_at) VALUES (3, 9, '2026-01-03 10:00:00')");
        db.close();

        ArrayList<ListItem> books = new ArrayList<>();
        for (int id = 1; id <= 4; id++) {
            ListItem book = new ListItem();
            book.setId(id);
            books.add(book);
        }
        StringBuilder order = new StringBuilder();
        for (ListItem book : local.checkOrderAllBooks(books)) {
            order.append(book.getId());
        }
        // "1324": book 1 has the newest history among listed books, then book 3, then books 2 and
        // 4, which have none, in input order; book 9 is ignored.
        assertEquals("1324", order.toString());

        // Recording book 4 as just opened makes it first in a fresh list.
        local.updateListItemOrderDB(4);
        books.clear();
        for (int id = 1; id <= 4; id++) {
            ListItem book = new ListItem();
            book.setId(id);
            books.add(book);
        }
        assertEquals(4, local.checkOrderAllBooks(books).get(0).getId());
    }
}
