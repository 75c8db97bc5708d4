/*
 * Robolectric tests that open Category for a category name and check its grid against the JSON a
 * local content server returns from an edited data file. dataFile rewrites the base data before
 * the server for each test starts. Each test waits on the main looper until the grid's adapter has
 * rows, then checks counts, row texts, share text and the intents the screen starts. The movie
 * test also scrolls to load a second page and fires the refresh listener.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The drawer's category rows open Category, which lists, pages and reloads category.php. */
public class CategoryTest extends AppTestBase {

    /** data.json with 24 more foreign movies (ids 301-324, so 25 in foreignmovie) and no foreign video. */
    @Override
    protected String dataFile() throws Exception {
        JSONObject data = readData(super.dataFile());
        JSONArray posts = data.getJSONArray("posts"), out = new JSONArray();
        JSONObject model = null;
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            // Post 201 is the template for the copies; if it were absent, model would stay null
            // and the copy loop would throw.
            if (p.getString("id").equals("201"))
                model = p;
            // Post 117 is left out of the rewritten list.
            if (!p.getString("id").equals("117"))
                out.put(p);
        }
        for (int n = 301; n <= 324; n++)
            out.put(new JSONObject(model.toString()).put("id", "" + n).put("name", "Film " + n)
                    .put("likes", n - 200).put("comments", new JSONArray()));
        return writeData(data.put("posts", out));
    }

    private static Category open(String catname) {
        // setup() takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(Category.class, new Intent().putExtra("catname", catname)).setup().get();
    }

    private static String shareText(Category category, View row) {
        // Opens the row's menu dialog and taps its share item; the started chooser wraps the send
        // intent whose text is returned.
        row.findViewById(R.id.postmoreitem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sharepostlayout).performClick();
        Intent chooser = shadowOf(category).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void musicCategoryListsItsPostsAndOpensOne() throws Exception {
        Category category = open("persianmusic");
        final GridView grid = (GridView) category.findViewById(R.id.gridview);
        // The grid stays empty until the server answers, and waitFor pumps the main looper until
        // then.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        assertEquals("موزیک ایرانی", ((TextView) category.findViewById(R.id.subjectp)).getText().toString());
        assertEquals(8, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("سارا مهر", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("شب های تهران", ((TextView) row.findViewById(R.id.track)).getText().toString());
        assertEquals("سارا مهر - شب های تهران \n http://203.0.113.1/music/103/", shareText(category, row));
        row.findViewById(R.id.gvp).performClick();
        // A tap on the row starts the post page with the post id in "jid".
        assertEquals("103", shadowOf(category).getNextStartedActivity().getStringExtra("jid"));
    }

    @Test
    public void movieCategoryLoadsPageTwoOnScrollAndReloadsOnRefresh() throws Exception {
        Category category = open("foreignmovie");
        final GridView grid = (GridView) category.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        assertEquals("فیلم خارجی", ((TextView) category.findViewById(R.id.subjectp)).getText().toString());
        // The 25 foreign movies arrive as a first page of 24.
        assertEquals(24, grid.getAdapter().getCount());

        // Selecting the last row on the first page triggers the next page, which holds the single
        // remaining post.
        grid.setSelection(23);
        waitFor(() -> grid.getAdapter().getCount() == 25);
        View last = grid.getAdapter().getView(24, null, grid);
        assertEquals("Film 324", ((TextView) last.findViewById(R.id.pname)).getText().toString());
        // 324 - 200 = 124 likes, from the copies made in dataFile.
        assertEquals("124", ((TextView) last.findViewById(R.id.count_like)).getText().toString());
        assertEquals("0", ((TextView) last.findViewById(R.id.count_cm)).getText().toString());
        assertEquals("Film 324 \n http://203.0.113.1/movie/324/", shareText(category, last));

        // Pull to refresh starts at the top of the grid.
        grid.setSelection(0);
        // Lets the grid settle at the top before the refresh runs.
        idleFor(100);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) category.findViewById(R.id.swipe_refresh_layout);
        // The listener is read from SwipeRefreshLayout's private field and called directly, with
        // no pull gesture simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The grid is emptied at once, before the reload's reply arrives.
        assertEquals(0, grid.getAdapter().getCount());
        waitFor(() -> grid.getAdapter().getCount() > 0);
        assertEquals(24, grid.getAdapter().getCount());
    }

    @Test
    public void emptyCategoryShowsItsText() throws Exception {
        Category category = open("foreignvideo");
        final TextView txtload = (TextView) category.findViewById(R.id.txtload);
        // Waits until the text is neither empty nor the loading text, which is when the response
        // has been handled.
        waitFor(() -> txtload.getText().length() > 0 && !txtload.getText().toString().equals("در حال بارگذاری"));
        assertEquals("مطلبی برای این موضوع یافت نشد", txtload.getText().toString());
    }
}
