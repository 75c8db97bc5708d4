package lanritec.com;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server for each test and points the app's requests at it through the JVM's
 * proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.LegacyStorageRequest.class)
public abstract class AppTestBase {
    protected ContentServer server;

    /** The data file the server serves; a test class may serve another. */
    protected String dataFile() throws Exception {
        return System.getProperty("start.data", "stubs/server/data.json");
    }

    /** A data file's JSON, for a test to change. */
    protected static JSONObject readData(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Writes data to a temporary file and returns its path, for the server to serve. */
    protected static String writeData(JSONObject data) throws Exception {
        File f = File.createTempFile("data", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(0, dataFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ShadowEnvironment.setIsExternalStorageLegacy(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, letting background work and the server answer, until cond holds. */
    protected static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Advances the app's clock, running what comes due. */
    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * The app targets SDK 23, so the platform gives it legacy storage, where DownloadManager makes
     * any public folder on demand. Robolectric's Request shadow knows only the scoped-storage rule
     * (standard folders only); this one lets the platform's own method run.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject private DownloadManager.Request real;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            return reflector(RequestReflector.class, real).setDestinationInExternalPublicDir(dirType, subPath);
        }
    }

    @ForType(DownloadManager.Request.class)
    interface RequestReflector {
        @Direct
        DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath);
    }
}
