/*
 * Checks the path from boot to posted notifications. A boot broadcast must start
 * NotificationsService, and the test builds that service from the started intent. It then sends
 * push payloads as broadcasts and reads what the NotificationManager shadow recorded. Each payload
 * is a JSON string with an i id and an a object whose sendfor value picks update or release. After
 * the service is destroyed, a further push must add nothing.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** At boot NotificationsService starts, and while it runs push data posts notifications. */
public class PushTest extends AppTestBase {

    /**
     * Nests the JSON string under custom in a data Bundle and broadcasts it with the push receive
     * action.
     */
    private static void push(Application app, String custom) {
        Bundle data = new Bundle();
        data.putString("custom", custom);
        app.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
    }

    @Test
    public void serviceStartedAtBootPostsUpdateAndReleaseNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run so the service start gets recorded.
        idleFor(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationsService.class.getName(), started.getComponent().getClassName());
        // Created and started as the system would; the end of the test checks that pushes stop
        // posting once it is destroyed.
        ServiceController<NotificationsService> service = Robolectric.buildService(NotificationsService.class, started).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push(app, "{\"i\":\"7\",\"a\":{\"sendfor\":\"update\"}}");
        idleFor(100);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification update = posted.get(0);
        assertEquals("New Update!", update.extras.getString(Notification.EXTRA_TITLE));
        // The sound is a raw resource of the package, checked by its id and by its resource type
        // instead of by name.
        assertEquals(Uri.parse("android.resource://lanritec.com/2131099648"), update.sound);
        assertEquals("raw", app.getResources().getResourceTypeName(2131099648));
        assertEquals(Splash.class.getName(), shadowOf(update.contentIntent).getSavedIntent().getComponent().getClassName());

        push(app, "{\"i\":\"42\",\"a\":{\"sendfor\":\"release\",\"artist\":\"Arash Nik\",\"track\":\"Baran\","
                + "\"url\":\"http://203.0.113.1/music/\",\"image\":\"http://203.0.113.1/files/application/music.png\"}}");
        // The release notification carries a large icon taken from the payload's image, so the
        // test polls for it instead of idling a fixed time.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        // Picked by title, so the order in which notifications were posted does not matter.
        Notification release = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "Arash Nik".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("Baran", release.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(release.getLargeIcon());
        Intent open = shadowOf(release.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The link is the payload's url with the i id and a slash appended: music/ with id 42
        // gives music/42/.
        assertEquals("http://203.0.113.1/music/42/", open.getDataString());

        service.destroy();
        push(app, "{\"i\":\"8\",\"a\":{\"sendfor\":\"update\"}}");
        idleFor(100);
        // The count is still two, because the update pushed after destroy posted nothing.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }
}
