package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J23: back in Main closes the drawer, then the search overlay, then two presses within 2 s exit. */
public class MainBackTest extends AppTestBase {

    /** Draws the screen for a second of frames, as the display would, so the drawer's slide runs. */
    private static void frames(Main main) {
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            idleFor(100);
            root.draw(canvas);
        }
    }

    @Test
    public void backClosesDrawerThenSearchThenExitsOnSecondPress() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> splash.getSharedPreferences("ContentJson", 0).getString("contentpage", null) != null);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View search = main.findViewById(R.id.search_layout);

        main.findViewById(R.id.search_nl).performClick();
        main.findViewById(R.id.ic_menu).performClick();
        frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(View.VISIBLE, search.getVisibility());

        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(View.VISIBLE, search.getVisibility());
        main.onBackPressed();
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        main.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("برای خروج از برنامه دوباره کلیک کنید", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
