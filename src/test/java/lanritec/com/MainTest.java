/*
 * Tests the home screen: tabs that fill only when selected and page on scroll, pull-to-refresh,
 * the drawer menu, search, back handling, and the server's message dialog. Before each test,
 * openMain runs Splash until it caches the index in the "ContentJson" preferences, then builds
 * Main from that cache. dataFile picks the served data from the running test's name through the
 * TestName rule, so a method's prefix decides its data. Tabs are reached by instantiating the
 * ViewPager's fragment for a page and taking its grid. Several tests watch Volley's queue events,
 * press refresh listeners through reflection, or drive the Robolectric clock to reach timed paths.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Main: home tabs, drawer menu, search, the server's message and back. */
public class MainTest extends AppTestBase {
    /**
     * dataFile reads the method name from this rule, so renaming a test can change the data it
     * gets.
     */
    @Rule
    public TestName test = new TestName();
    private Main main;

    /**
     * The tabPages and movieTabsSlowPage tests serve more posts to page through. The serverMessage
     * tests serve an updatestatus that carries a new message with a button count of 1, 2, or 3,
     * a count that Main gives no button row.
     */
    @Override
    protected String dataFile() throws Exception {
        // Prefix matching covers tabPagesRetryAfterNetworkErrorAndDropBadPage and any later test
        // that starts the same way.
        if (test.getMethodName().startsWith("tabPages"))
            return pagedData();
        if (test.getMethodName().startsWith("movieTabsSlowPage")) {
            // 30 posts each of movie, serial, animation and documentary: pages of 12, 12 and 6.
            JSONObject data = readData(super.dataFile());
            JSONArray posts = data.getJSONArray("posts");
            // Cycles through the posts at indices 18, 20, 22 and 24 (18 + 2 × (i % 4)) and gives
            // each copy a new id from 300. For example, i = 5 copies index 20 as id "305". The
            // toString round trip makes each copy a separate object, so changing its id leaves the
            // original alone.
            for (int i = 0; i < 112; i++)
                posts.put(new JSONObject(posts.getJSONObject(18 + 2 * (i % 4)).toString()).put("id", String.valueOf(300 + i)));
            return writeData(data);
        }
        if (!test.getMethodName().startsWith("serverMessage"))
            return super.dataFile();
        // The button count is 2 for names containing "TwoButtons", 3 for "NoButtonRow", and 1
        // otherwise.
        boolean two = test.getMethodName().contains("TwoButtons");
        String count = two ? "2" : test.getMethodName().contains("NoButtonRow") ? "3" : "1";
        JSONObject data = readData(super.dataFile());
        // In the two-button case the message and image are "-", which the dialog hides, and the
        // hidden message holds the link that button 2 opens. Otherwise it holds the post id 113
        // that button 1 ("musicpost") opens.
        data.getJSONObject("updatestatus").put("ms_user_code", two ? "m2" : "m1")
                .put("ms_user_title", "News").put("ms_user_message", two ? "-" : "<b>New</b> album")
                .put("ms_user_image", two ? "-" : "http://203.0.113.1/files/music.png")
                .put("ms_user_hidden_message", two ? "http://203.0.113.1/movie/201/" : "113")
                .put("ms_user_button_count", count)
                .put("ms_user_button1", two ? "share" : "musicpost").put("ms_user_text_button1", "Open")
                .put("ms_user_button2", "web").put("ms_user_text_button2", "Site");
        return writeData(data);
    }

    /** Splash caches the index that Main reads; then Main starts. */
    @Before
    public void openMain() throws Exception {
        // Main reads the index from the cache, so it must not start before the "contentpage" key
        // exists.
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> splash.getSharedPreferences("ContentJson", Context.MODE_PRIVATE).contains("contentpage"));
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * instantiateItem returns the fragment for a page, creating it if needed. Its grid gets an
     * adapter only once that tab has been selected.
     */
    private GridView tabGrid(ViewPager pager, int page) {
        return (GridView) ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView().findViewById(R.id.gridview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsFillWhenSelectedAndScrollLoadsNextPage() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Page 9 holds the music tab and page 6 the movies tab. Both grids stay without an adapter
        // until their tab is chosen.
        final GridView music = tabGrid(pager, 9), movies = tabGrid(pager, 6);
        assertNull(music.getAdapter());
        pager.setCurrentItem(9);
        idleFor(600);
        assertEquals(10, music.getAdapter().getCount());
        assertEquals("101", text(music.getAdapter().getView(0, null, music), R.id.postid));
        assertNull(movies.getAdapter());
        pager.setCurrentItem(6);
        idleFor(600);
        assertEquals(2, movies.getAdapter().getCount());
        assertEquals("201", text(movies.getAdapter().getView(0, null, movies), R.id.pid));

        // Back on the music tab, scrolling to its last post loads page 2 (2 more posts).
        pager.setCurrentItem(9);
        // Selecting index 9, the last of 10 rows, triggers page 2. Page 2 adds two posts, so the
        // last row becomes post 112 at index 11.
        music.setSelection(9);
        idleFor(100);
        waitFor(() -> music.getAdapter().getCount() == 12);
        assertEquals("112", text(music.getAdapter().getView(11, null, music), R.id.postid));
    }

    @Test
    public void refreshReloadsIndex() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(6);
        idleFor(600);
        final GridView movies = tabGrid(pager, 6);
        String likes = text(movies.getAdapter().getView(0, null, movies), R.id.count_like);
        // Another user likes the first movie.
        new URL("http://203.0.113.1/app/android/2.5/like.php?postid=201&posttype=movie&imei=other").openStream().close();

        // The grid's direct parent is the tab's SwipeRefreshLayout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) movies.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refreshed count must be the old one plus 1; for example, "7" becomes "8". An
        // unchanged count of 2 shows that the refresh replaced the rows rather than adding them.
        final String liked = String.valueOf(Integer.parseInt(likes) + 1);
        waitFor(() -> text(movies.getAdapter().getView(0, null, movies), R.id.count_like).equals(liked));
        assertEquals(2, movies.getAdapter().getCount());
    }

    /** Two pages of albums and videos; 18 music and 2 movie posts featured, the movies on Special's page 2. */
    private String pagedData() throws Exception {
        // Appends 24 copies of the first 12 posts with ids 500 to 523: the first 12 as albums and
        // the next 12 as videos, none of them featured. It then marks posts 0 to 19 as featured.
        JSONObject data = readData(super.dataFile());
        JSONArray posts = data.getJSONArray("posts");
        for (int i = 0; i < 24; i++)
            posts.put(new JSONObject(posts.getJSONObject(i % 12).toString()).put("id", String.valueOf(500 + i))
                    .put("type", i < 12 ? "album" : "video").put("featured", 0));
        for (int i = 0; i < 20; i++)
            posts.getJSONObject(i).put("featured", 1);
        return writeData(data);
    }

    /**
     * Fires the tab's refresh listener through reflection, since the listener is held in a private
     * field.
     */
    private static void pullToRefresh(GridView grid) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(grid.getParent())).onRefresh();
    }

    /** Scrolls the grid to its last post, which asks for the next page. */
    private static void scrollToEnd(GridView grid) {
        // Jumping to the top first makes the second selection a real move, even when the grid
        // already sits at its end.
        grid.setSelection(0);
        idleFor(100);
        grid.setSelection(grid.getAdapter().getCount() - 1);
        idleFor(100);
    }

    /**
     * REQUEST_FINISHED is reported for failed requests as well as successful ones, so the list
     * also grows when the server is down.
     */
    private static List<String> finishedRequests(final String part) {
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && req.getUrl().contains(part))
                done.add(req.getUrl());
        });
        return done;
    }

    @Test
    public void tabPagesRetryAfterNetworkErrorAndDropBadPage() throws Exception {
        final List<String> pages = finishedRequests("/npage.php");
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Videos, albums, music: page 2 fails on the network; with the server back, the next scroll loads page 2.
        for (int page = 7; page <= 9; page++) {
            // The loop covers the videos, albums and music tabs (pages 7 to 9).
            pager.setCurrentItem(page);
            idleFor(600);
            final GridView grid = tabGrid(pager, page);
            assertEquals(10, grid.getAdapter().getCount());
            server.stop();
            // The count of finished page requests before the scroll is kept so the wait can see
            // the failed request end.
            final int asked = pages.size();
            scrollToEnd(grid);
            waitFor(() -> pages.size() > asked);
            // Once the failure has ended, the server comes back and a new scroll must still be
            // able to ask for page 2.
            startServer();
            scrollToEnd(grid);
            waitFor(() -> grid.getAdapter().getCount() > 10);
            // Page 2 adds 2 music posts but 5 albums or videos.
            assertEquals(page == 9 ? 12 : 15, grid.getAdapter().getCount());
        }
        // Special's page 2 holds 6 music posts, then 2 movie posts that it cannot show: the page is dropped.
        pager.setCurrentItem(10);
        GridView special = tabGrid(pager, 10);
        // No wait is needed here: Special already shows 12 rows.
        assertEquals(12, special.getAdapter().getCount());
        final int asked = pages.size();
        scrollToEnd(special);
        waitFor(() -> pages.size() > asked);
        // The dropped page leaves the count at 12.
        assertEquals(12, special.getAdapter().getCount());
        // The next scroll asks for page 2 again.
        scrollToEnd(special);
        waitFor(() -> pages.size() > asked + 1);
        // The message argument prints the URL if it does not ask for page_number=2.
        assertTrue(pages.get(asked + 1), pages.get(asked + 1).contains("page_number=2"));
    }

    /** Tabs of a closed Main neither answer later tab selections nor crash on late refresh answers or errors. */
    @Test
    public void tabsOfAClosedMainLetGo() throws Exception {
        // One Main is built and fully destroyed before the rounds, leaving a closed instance
        // behind.
        Robolectric.buildActivity(Main.class).setup().pause().stop().destroy();
        final List<String> refreshed = finishedRequests("/index.php");
        for (int round = 0; round < 2; round++) {
            ActivityController<Main> old = Robolectric.buildActivity(Main.class).setup();
            ViewPager pager = (ViewPager) old.get().findViewById(R.id.viewpager);
            // Selecting every tab from 0 to 10 fills all 11 grids so each one has a refresh
            // listener to fire.
            for (int p = 0; p <= 10; p++) {
                pager.setCurrentItem(p);
                idleFor(600);
            }
            // Pull to refresh on every tab (the server down in round 2), then leave before the answers.
            if (round == 1)
                server.stop();
            for (int p = 0; p <= 10; p++)
                pullToRefresh(tabGrid(pager, p));
            old.pause().stop().destroy();
            // FINISHED events accumulate across rounds: 11 after round 0 and 22 after round 1,
            // with the failed refreshes of round 1 included.
            final int expected = 11 * (round + 1);
            waitFor(() -> refreshed.size() == expected);
        }
        // The Main from openMain must still fill every tab after the closed instances received
        // their late answers.
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        for (int p = 0; p <= 10; p++) {
            pager.setCurrentItem(p);
            idleFor(600);
            assertTrue(tabGrid(pager, p).getAdapter().getCount() > 0);
        }
    }

    /** A next page answered after the 1.5 s check still reopens paging for the page after it. */
    @Test
    public void movieTabsSlowPageKeepsPagingOpen() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The grid's scroll listener is private in AbsListView. Calling it directly reports a
        // scroll without any layout.
        Field onScroll = AbsListView.class.getDeclaredField("mOnScrollListener");
        onScroll.setAccessible(true);
        for (int p = 3; p <= 6; p++) {
            pager.setCurrentItem(p);
            idleFor(600);
            final GridView grid = tabGrid(pager, p);
            assertEquals(12, grid.getAdapter().getCount());
            // The last row comes into view, and page 2 answers after the 1.5 s check.
            ((AbsListView.OnScrollListener) onScroll.get(grid)).onScroll(grid, 6, 6, 12);
            // The clock moves 1.6 s ahead and the main looper runs what is due, so the 1.5 s check
            // fires before page 2 has answered.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> grid.getAdapter().getCount() == 24);
            // After page 2 arrives, the clock passes another check period before the scroll to row
            // 23 must load page 3 and reach 30 rows.
            idleFor(1600);
            grid.setSelection(23);
            waitFor(() -> grid.getAdapter().getCount() == 30);
        }
    }

    /** Draws frames, as the display would, until the drawer has slid open (or shut). */
    private void slideDrawer(final boolean open) throws Exception {
        // Each pass draws the decor view into a bitmap-backed canvas, standing in for the display
        // frames that move the drawer's slide.
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        final View screen = main.getWindow().getDecorView();
        final Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            idleFor(16);
            screen.draw(frame);
            return drawer.isDrawerOpen(GravityCompat.END) == open;
        });
    }

    @Test
    public void drawerRowsDoTheirJobs() throws Exception {
        main.findViewById(R.id.ic_menu).performClick();
        slideDrawer(true);

        ListView menu = (ListView) main.findViewById(R.id.MenuListView);
        // Rows left at null, such as row 0 and row 13, must start no activity.
        String[] expected = new String[menu.getAdapter().getCount()];
        expected[1] = "VIEW http://203.0.113.1";
        expected[2] = "Setting";
        expected[3] = "chooser SEND http://203.0.113.1/app/";
        expected[4] = "chooser SEND " + Uri.fromFile(new File(main.getApplicationInfo().publicSourceDir));
        expected[5] = "DownloadSubtitle";
        expected[6] = "VIEW http://telegram.example/novaplay";
        expected[7] = "VIEW http://instagram.example/novaplay";
        expected[8] = "Release";
        expected[9] = "Communication";
        expected[10] = "Contacts";
        expected[11] = "About";
        expected[12] = "HelpDownload";
        // Each kind takes three rows, starting at 14 + 3k. For example, k = 6 (documentary) fills
        // rows 32, 33 and 34.
        String[] kinds = {"music", "album", "video", "movie", "serial", "animation", "documentary"};
        for (int k = 0; k < kinds.length; k++) {
            expected[14 + 3 * k] = "Category " + kinds[k];
            expected[15 + 3 * k] = "Category persian" + kinds[k];
            expected[16 + 3 * k] = "Category foreign" + kinds[k];
        }
        for (int p = 0; p < expected.length; p++) {
            menu.performItemClick(menu.getAdapter().getView(p, null, menu), p, p);
            // The row number goes into the message so that a failure names the row.
            assertEquals("row " + p, expected[p], describe(shadowOf(main).getNextStartedActivity()));
        }
    }

    /**
     * Reduces an intent to a string that the expected table can match. A chooser shows its wrapped
     * SEND payload, preferring a stream over text. VIEW shows its data. Anything else shows the
     * target class name without the dot, plus its "catname" extra if it has one.
     */
    private static String describe(Intent i) {
        if (i == null)
            return null;
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
            Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
            Object what = send.hasExtra(Intent.EXTRA_STREAM) ? send.getParcelableExtra(Intent.EXTRA_STREAM) : send.getStringExtra(Intent.EXTRA_TEXT);
            return "chooser SEND " + what;
        }
        if (Intent.ACTION_VIEW.equals(i.getAction()))
            return "VIEW " + i.getData();
        String name = i.getComponent().getShortClassName().replace(".", "");
        return i.hasExtra("catname") ? name + " " + i.getStringExtra("catname") : name;
    }

    /**
     * Opens search, then the drawer, and checks the order in which back undoes them.
     */
    @Test
    public void backClosesDrawerThenSearchThenExitsOnSecondPress() throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View search = main.findViewById(R.id.search_layout);
        main.findViewById(R.id.search_nl).performClick();
        main.findViewById(R.id.ic_menu).performClick();
        slideDrawer(true);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(View.VISIBLE, search.getVisibility());

        // The first back only closes the drawer and leaves search open.
        main.onBackPressed();
        slideDrawer(false);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(View.VISIBLE, search.getVisibility());
        // The second back hides search and shows no toast.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // With nothing left to close, back shows the exit toast and does not finish.
        main.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("برای خروج از برنامه دوباره کلیک کنید", ShadowToast.getTextOfLatestToast());
        // After 2 s the first press has expired, so this press starts over with a new toast.
        idleFor(2000);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // A second press right after the toast finishes Main.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchChecksLengthThenListsAndOpensResults() throws Exception {
        // The search bar is opened and given time before its input is used.
        main.findViewById(R.id.search_nl).performClick();
        idleFor(500);
        EditText input = (EditText) main.findViewById(R.id.search_input);
        View submit = main.findViewById(R.id.search_submit);
        submit.performClick();
        String empty = ShadowToast.getTextOfLatestToast();
        input.setText("ab");
        submit.performClick();
        String tooShort = ShadowToast.getTextOfLatestToast();
        assertFalse(empty.isEmpty());
        assertFalse(tooShort.isEmpty());
        // Empty input and too-short input give two different, non-empty toasts.
        assertNotEquals(empty, tooShort);

        final TextView notFound = (TextView) main.findViewById(R.id.nfsearchtxt);
        input.setText("zzz");
        submit.performClick();
        // A term with no match shows the not-found text once the server answers.
        waitFor(() -> notFound.getVisibility() == View.VISIBLE);

        final GridView grid = (GridView) main.findViewById(R.id.gridviewsearch);
        input.setText("Light");
        submit.performClick();
        waitFor(() -> grid.getAdapter().getCount() > 0);
        assertEquals(View.INVISIBLE, notFound.getVisibility());
        // A heading, music posts 108 and 117, a heading, movie post 203.
        assertEquals(5, grid.getAdapter().getCount());
        click(grid, 1);
        Intent music = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleMusic.class.getName(), music.getComponent().getClassName());
        assertEquals("108", music.getStringExtra("jid"));
        click(grid, 4);
        Intent movie = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleMovie.class.getName(), movie.getComponent().getClassName());
        assertEquals("203", movie.getStringExtra("jid"));
        // Position 0 is a heading, which opens nothing.
        click(grid, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // A result of another kind gets a row of its own, neither null nor a recycled music row.
        SearchAppL other = new SearchAppL();
        other.setTsubject("artist");
        // The adapter is given a music item and an item whose subject is neither music nor movie.
        // Converting the music row for it must give a new row without the music row's track field.
        SearchAdapter adapter = new SearchAdapter(main, Arrays.asList((SearchAppL) grid.getAdapter().getItem(1), other));
        assertNotNull(adapter.getView(1, null, grid));
        assertNull(adapter.getView(1, adapter.getView(0, null, grid), grid).findViewById(R.id.track));
    }

    @Test
    public void startsWithoutACachedIndex() throws Exception {
        // Main and every tab start on an absent, then a malformed, cached index.
        for (String cached : new String[] {null, "<html>"}) {
            // Putting null under a key removes it, so the first pass has no cached index at all.
            main.getSharedPreferences("ContentJson", Context.MODE_PRIVATE).edit().putString("contentpage", cached).commit();
            // No assertion follows: the test passes if building Main and selecting every tab
            // throws nothing.
            ViewPager pager = (ViewPager) Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.viewpager);
            for (int p = 0; p <= 10; p++) {
                pager.setCurrentItem(p);
                idleFor(600);
            }
        }
    }

    private static void click(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void serverMessageOneButtonOpensPostOnce() throws Exception {
        // Main shows the server's message at startup from the updatestatus data.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("News", ((TextView) dialog.findViewById(R.id.ms_user_title)).getText().toString());
        assertEquals("New album", ((TextView) dialog.findViewById(R.id.ms_user_message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ms_user_image).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.twobuttonlayout).getVisibility());
        assertEquals("Open", ((TextView) dialog.findViewById(R.id.ms_user_button1one)).getText().toString());
        dialog.findViewById(R.id.lyo_ms_user_button1).performClick();

        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleMusic.class.getName(), post.getComponent().getClassName());
        assertEquals("113", post.getStringExtra("jid"));
        assertFalse(dialog.isShowing());
        // The message code is saved under "msusercode" once the button is used.
        assertEquals("m1", main.getSharedPreferences("ContentJson", Context.MODE_PRIVATE).getString("msusercode", null));

        Robolectric.buildActivity(Main.class).setup();
        // A new Main with the same code shows no new dialog, so the latest one is still the first.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverMessageNoButtonRowCanBeClosed() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With a count of 3 and no button row, the dialog is closed with back.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serverMessageTwoButtonsSecondOpensWeb() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.ms_user_message).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ms_user_image).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.onebuttonlayout).getVisibility());
        assertEquals("Site", ((TextView) dialog.findViewById(R.id.ms_user_button2)).getText().toString());
        // Button 2 ("web") opens the link held in the hidden message.
        dialog.findViewById(R.id.ly_ms_user_button2).performClick();

        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://203.0.113.1/movie/201/"), web.getData());
        assertEquals("m2", main.getSharedPreferences("ContentJson", Context.MODE_PRIVATE).getString("msusercode", null));
    }
}
