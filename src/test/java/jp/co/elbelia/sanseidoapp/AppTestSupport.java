package jp.co.elbelia.sanseidoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import jp.co.elbelia.sanseidoapp.ListItems.ListItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the hosts' parts for the tests: the content server, DownloadManager and the user. */
public final class AppTestSupport {

    static final File CONTENT = new File("stubs/content");

    /** The content server's stand-in: the JDK's HTTP server serving stubs/content on port 18080. */
    public static void startContentServer() throws Exception {
        try {
            // Binding the fixed port again throws BindException. This skips all setup below,
            // including the one-time URL factory.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The catalogue's copy here is dated as catalogue.sql; only its date is ever read.
                File file = new File(CONTENT, path.endsWith(".sqlite") ? "catalogue.sql" : path);
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // English month and day names in GMT, whatever the JVM locale. For example,
                    // lastModified 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
                    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    http.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().add("Last-Modified", http.format(new Date(file.lastModified())));
                    // -1 announces no body for HEAD. Otherwise the length is the file size.
                    exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                }
                // Closed on both branches, so 404 replies also end.
                exchange.close();
            });
            server.start();
            // The app's own catalogue host (https://ar-data.example/) is this server too.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Only the path is kept. The https host and any query are dropped.
                    return new URL("http://localhost:18080" + url.getPath()).openConnection();
                }
            });
        } catch (BindException alreadyServing) {
            // started by an earlier test class in this JVM
        }
    }

    /** Grants storage, lets every sound "decode", and starts the app from its launcher. */
    public static ActivityController<MainActivity> startApp() throws Exception {
        startContentServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Every source reports a duration of 100 and no preparation delay, so playback never fails
        // for lack of a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the app with the sample catalogue already downloaded, once its list shows. */
    public static MainActivity startAppWithCatalogue() throws Exception {
        installCatalogue();
        MainActivity main = startApp().get();
        waitUntil(() -> !titles(main).isEmpty());
        return main;
    }

    /** Builds the sample catalogue SQLite file from stubs/content/catalogue.sql. */
    public static void writeCatalogue(File file) throws Exception {
        // Deleted first so a rerun builds a fresh database instead of adding to an old one.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        String sql = new String(Files.readAllBytes(new File(CONTENT, "catalogue.sql").toPath()), StandardCharsets.UTF_8);
        // Removes whole-line "--" comments, then splits at a ";" that ends a line. A ";" inside a
        // line stays in its statement.
        for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        db.close();
    }

    /** Installs the sample catalogue as if it had been downloaded before. */
    public static void installCatalogue() throws Exception {
        writeCatalogue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sanseido_ar_new.sqlite"));
    }

    /**
     * Plays Android's DownloadManager for the last request: writes the file (from the content
     * server, or the sample catalogue for the catalogue's own address) and announces completion.
     */
    public static void completeLastDownload(Context context) throws Exception {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes ids as 0-based in request order, so the last request is count - 1.
        long id = shadowOf(dm).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        Uri uri = shadowOf(request).getUri();
        File destination = new File(shadowOf(request).getDestination().getPath());
        destination.getParentFile().mkdirs();
        // Any host other than localhost is the catalogue's own address and gets the sample
        // catalogue.
        if ("localhost".equals(uri.getHost())) {
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            writeCatalogue(destination);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the main looper deliver the broadcast before returning.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background tasks have delivered. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds of 10 ms, about 20 s, before failing.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no alert is showing, so callers can poll for one.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The book titles (first title line) the list shows, in order. */
    public static String titles(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        StringBuilder titles = new StringBuilder();
        // A list without an adapter gives an empty string.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.append(i == 0 ? "" : ",").append(((ListItem) list.getAdapter().getItem(i)).getBook_title1());
        }
        return titles.toString();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
