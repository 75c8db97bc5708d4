/*
 * Checks that browsable ACTION_VIEW links resolve to ReceiveShareURL. It also checks that the
 * activity forwards each link to the right post screen, with the id as jid and the optional third
 * path segment as notifyID. Links without a post id go to Main. A second link, opened after the
 * first activity was paused and stopped, must still forward.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A shared post link opens the post's screen. */
public class ReceiveShareURLTest extends AppTestBase {

    @Test
    public void sharedLinkOpensThePostByType() {
        // type, id, notifyID (empty: the link has none), screen
        Object[][] table = {
                {"music", "101", "7", SingleMusic.class},
                {"video", "116", "", SingleMusic.class},
                {"album", "113", "8", SingleMusic.class},
                {"movie", "201", "9", SingleMovie.class},
                {"serial", "203", "", SingleMovie.class},
                {"animation", "205", "10", SingleMovie.class},
                {"documentary", "207", "11", SingleMovie.class},
        };
        // Each URL is type/id/notifyID; with an empty notifyID the URL ends in a slash.
        for (Object[] row : table) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.1/" + row[0] + "/" + row[1] + "/" + row[2]))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Resolving through the package manager exercises the manifest's intent filter, not
            // the activity's code.
            ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            assertEquals(ReceiveShareURL.class.getName(), handler.activityInfo.name);

            // create alone suffices, because the forwarding is expected during onCreate.
            ReceiveShareURL receiver = Robolectric.buildActivity(ReceiveShareURL.class, link).create().get();
            Intent next = shadowOf(receiver).getNextStartedActivity();
            // The post type is the failure message, so a wrong screen names the row that failed.
            assertEquals(row[0].toString(), ((Class<?>) row[3]).getName(), next.getComponent().getClassName());
            assertEquals(row[1], next.getStringExtra("jid"));
            assertEquals(row[2], next.getStringExtra("notifyID"));
        }
    }

    private static ActivityController<ReceiveShareURL> open(String path) {
        return Robolectric.buildActivity(ReceiveShareURL.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.1/" + path))).setup();
    }

    @Test
    public void linkWithoutPostOpensMain() {
        // An empty path and a type with no id both fall back to Main.
        for (String path : new String[]{"", "music"})
            assertEquals(Main.class.getName(), shadowOf(open(path).get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondLinkOpensItsPostAfterTheFirstWentBehind() {
        // The first link's activity goes behind and its pending start is consumed, so the second
        // activity's start is read on its own.
        shadowOf(open("music/101").pause().stop().get()).getNextStartedActivity();
        ReceiveShareURL second = open("movie/201").get();
        assertFalse(second.isFinishing());
        assertEquals(SingleMovie.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
