/*
 * Runs Splash and Servers under Robolectric, in cases after the first run, against a ContentServer
 * that the tests stop and start again on the same port. cached reads the JSON that Splash stores
 * under ContentJson/contentpage, and the tests treat a non-null value as a finished load. The
 * cases are loading with the server down and retrying, an update offered by a raised version_app,
 * leaving Splash before its load ends, and choosing a server in Servers. Waits poll with waitFor,
 * the clock moves with idleFor, and started activities are read from the shadow in order.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Splash beyond the first run: the server down, an update offered, and the choice of server. */
public class SplashTest extends AppTestBase {

    /**
     * Null until Splash has stored a page.
     */
    private String cached(Splash splash) {
        return splash.getSharedPreferences("ContentJson", Context.MODE_PRIVATE).getString("contentpage", null);
    }

    /** With the server down the error layout shows; refresh, with the server back, loads and caches. */
    @Test
    public void serverDownShowsErrorThenRefreshRetries() throws Exception {
        // The port is kept before stop so that the server started below listens where the first
        // one did.
        int port = server.port();
        server.stop();
        // With nothing listening, the load fails, the error layout shows and nothing is cached.
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        final View error = splash.findViewById(R.id.errorlayout);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertNull(cached(splash));

        // A stopped HttpServer cannot be started again, so a new instance goes into the field, on
        // the old port and with the default data.
        server = ContentServer.start(port, dataFile());
        splash.findViewById(R.id.ic_refresh).performClick();
        // The click hides the error layout at once, before the retried load ends.
        assertEquals(View.INVISIBLE, error.getVisibility());
        waitFor(() -> cached(splash) != null);
        // The stored page is a JSON array, as ContentServer's index.php answer is.
        assertTrue(cached(splash).startsWith("["));
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    /** A newer version_app offers the update; the download isn't signed like the app, so it is dropped. */
    @Test
    public void updateNotSignedLikeTheAppIsDeleted() throws Exception {
        // JSONObject.put returns the object it was called on, so status is the same updatestatus
        // object that writeData saves, and its changes_app is the value the server sends.
        JSONObject data = readData(dataFile());
        JSONObject status = data.getJSONObject("updatestatus").put("version_app", "2.6");
        int port = server.port();
        server.stop();
        server = ContentServer.start(port, writeData(data));

        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Another dialog can be the latest one first, so the wait also requires the update_start
        // button.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_start) != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The server sends changes_app URL-encoded once, and the dialog shows it as text rendered
        // from HTML, so the expected text is Html.fromHtml of the raw value.
        assertEquals(Html.fromHtml(status.getString("changes_app")).toString(),
                ((TextView) update.findViewById(R.id.update_changes)).getText().toString());
        update.findViewById(R.id.update_start).performClick();
        // After the click the update dialog closes and a ProgressDialog takes its place.
        idleFor(300);
        assertFalse(update.isShowing());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        final View error = splash.findViewById(R.id.errorlayout);
        // The error layout marks the end of the update flow; by then the progress is 100, its
        // dialog is closed and no apk named for version 2.6 is left on external storage.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "novaplay-app-2.6.apk").exists());
        // Five more seconds show that Splash starts no activity after this end.
        idleFor(5000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Leaving for the server choice before loading ends, the finished Splash opens no Main later. */
    @Test
    public void leftSplashOpensNoMainLater() throws Exception {
        // Set before the build so that Splash sees it on create; StartApp, without this value,
        // meets a help dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("help", Context.MODE_PRIVATE).edit().putString("page_splash", "ok").commit();
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        final Splash splash = controller.get();
        splash.findViewById(R.id.GoToServerSetting).performClick();
        // The click starts Servers while the load is still running.
        assertEquals(Servers.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Takes the activity through pause, stop and destroy; its load still ends and caches the
        // page.
        controller.pause().stop().destroy();
        waitFor(() -> cached(splash) != null);
        // Six seconds past the cache write, no delayed start of another activity has come.
        idleFor(6000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Servers checks status.php; down gives a toast and keeps the old choice, up saves it for Splash. */
    @Test
    public void chosenServerIsCheckedSavedAndUsed() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.findViewById(R.id.GoToServerSetting).performClick();
        final Servers servers = follow(splash, Servers.class);
        // With no server saved yet, s1 is the checked choice.
        assertTrue(((RadioButton) servers.findViewById(R.id.s1)).isChecked());

        int port = server.port();
        server.stop();
        servers.findViewById(R.id.s3).performClick();
        servers.findViewById(R.id.btn_save).performClick();
        // 700 ms lets the delayed check run against the stopped server before the toast is
        // awaited.
        idleFor(700);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // A failed check saves nothing, so the earlier unsaved state remains.
        assertNull(servers.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("server", null));

        server = ContentServer.start(port, dataFile());
        servers.findViewById(R.id.s2).performClick();
        servers.findViewById(R.id.btn_save).performClick();
        idleFor(700);
        // peek, not get, leaves the Intent for follow below.
        waitFor(() -> shadowOf(servers).peekNextStartedActivity() != null);
        assertEquals("s2", servers.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("server", null));
        follow(servers, Splash.class);
        // The new Splash takes its data URL from the saved server, so APP_DATA_URL now equals the
        // s2 constant.
        assertEquals(Splash.APP_DATA_URL_S2, Splash.APP_DATA_URL);
    }
}
