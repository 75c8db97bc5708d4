/*
 * Walks a first run from Splash through the help dialog and HelpDownload, back to Splash and into
 * Main, printing each screen reached and every row of the Special tab. Each step waits for an
 * asynchronous load or a delayed start with waitFor or idleFor and takes the next activity with
 * follow, so the steps must run in this order.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import lanritec.com.tab.Special;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, as a new user walks it: Splash, the help dialog, HelpDownload, then Main.
 * It prints each screen it reaches and the posts that the Special tab lists.
 */
public class StartApp extends AppTestBase {

    @Test
    public void firstRunReachesMain() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        System.out.println("screen: Splash - " + ((TextView) splash.findViewById(R.id.versionapptxt)).getText());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The page JSON is already cached by the time the help dialog shows.
        assertTrue(splash.getSharedPreferences("ContentJson", Context.MODE_PRIVATE).getString("contentpage", "").startsWith("["));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + ((TextView) help.findViewById(R.id.help_title)).getText());
        help.findViewById(R.id.help_ok).performClick();
        // Lets the work of the dialog's click run before its started activity is taken.
        idleFor(300);

        HelpDownload helpDownload = follow(splash, HelpDownload.class);
        System.out.println("screen: HelpDownload");
        helpDownload.findViewById(R.id.dlwithapp_music).performClick();
        // Music is set to download in the app and movies to share; only the movie choice is
        // asserted.
        helpDownload.findViewById(R.id.dlwithshare_movie).performClick();
        helpDownload.findViewById(R.id.savesetting).performClick();
        // Advances 4 s before checking that the choice was saved.
        idleFor(4000);
        assertEquals("share", helpDownload.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("downloadwith_movie", null));

        final Splash again = follow(helpDownload, Splash.class);
        System.out.println("screen: Splash");
        // Each poll advances 1 s, because Splash starts Main only after time passes; peek leaves
        // the Intent for follow.
        waitFor(() -> {
            idleFor(1000);
            return shadowOf(again).peekNextStartedActivity() != null;
        });
        Main main = follow(again, Main.class);
        System.out.println("screen: Main");
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // 11 pages, the last of them at index 10 being the Special fragment.
        assertEquals(11, pager.getAdapter().getCount());
        final GridView grid = (GridView) ((Special) pager.getAdapter().instantiateItem(pager, 10)).getView().findViewById(R.id.gridview);
        // The adapter is absent or empty until the posts arrive, and both count as not loaded.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View row = grid.getAdapter().getView(i, null, grid);
            System.out.println("special: " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.track)).getText());
        }
    }
}
