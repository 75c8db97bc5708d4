/*
 * Covers the movie post screen reached from the serial category. The tests check its details and
 * link rows, the like, comment and share actions, the download method read from the Setting
 * preferences, and reloading links with pull-to-refresh. openSerial203 grants storage permission,
 * loads the category, clicks the first grid cell and follows the started activity into
 * SingleMovie. It then waits for the links to arrive. The refresh test rewrites the content
 * server's data and restarts the server on the same port, so the screen fetches the changed list.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import contentserver.ContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The movie post, reached by a movie row's click in Category. */
public class SingleMovieTest extends AppTestBase {

    /** Opens the serial category (posts 203, 204) and clicks the first row, as the user does. */
    private SingleMovie openSerial203() throws Exception {
        // Granted up front so download paths that need external storage are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Category category = Robolectric.buildActivity(Category.class,
                new Intent().putExtra("catname", "serial")).setup().get();
        final GridView grid = (GridView) category.findViewById(R.id.gridview);
        // The serial category holds two posts; a count of two means the grid's data has loaded.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.gvp).performClick();
        final SingleMovie movie = follow(category, SingleMovie.class);
        waitFor(() -> ((ListView) movie.findViewById(R.id.listviwedownloadlink)).getAdapter().getCount() > 0);
        return movie;
    }

    /**
     * Builds the row at index i from the adapter and returns its clickable container, so the list
     * need not be laid out.
     */
    private static View row(SingleMovie movie, int i) {
        ListView links = (ListView) movie.findViewById(R.id.listviwedownloadlink);
        return links.getAdapter().getView(i, null, links).findViewById(R.id.lnly1);
    }

    private static MotionEvent touch(int action, long time) {
        // Each event is at point (10, 10) with its own event time, so a sequence of calls can form
        // a timed gesture.
        return MotionEvent.obtain(0, time, action, 10, 10, 0);
    }

    @Test
    public void moviePostShowsLinksLikesCommentsAndShares() throws Exception {
        final SingleMovie movie = openSerial203();
        final TextView likes = (TextView) movie.findViewById(R.id.like_post);
        assertTrue(((TextView) movie.findViewById(R.id.post_name)).getText().toString().contains("Northern Lights"));
        assertTrue(((TextView) movie.findViewById(R.id.post_rate)).getText().toString().endsWith("8.2"));
        assertTrue(((TextView) movie.findViewById(R.id.post_des)).getText().toString().startsWith("گروهی از دانشمندان"));
        assertEquals("120", likes.getText().toString());
        ListView links = (ListView) movie.findViewById(R.id.listviwedownloadlink);
        // Seven rows for post 203's links.
        assertEquals(7, links.getAdapter().getCount());
        TextView title = (TextView) links.getAdapter().getView(1, null, links).findViewById(R.id.titleurl);
        assertEquals("قسمت 1", title.getText().toString());

        // The second season's subtitle row carries eid 2.
        row(movie, 6).performClick();
        // The subtitle row starts SubTitle with the post id and the season's eid.
        Intent sub = shadowOf(movie).getNextStartedActivity();
        assertEquals(SubTitle.class.getName(), sub.getComponent().getClassName());
        assertEquals("203", sub.getStringExtra("postid"));
        assertEquals("2", sub.getStringExtra("eid"));

        // A double tap on the poster likes the post.
        View poster = movie.findViewById(R.id.image_layout);
        // Two 50 ms taps whose downs are 150 ms apart fall within the double-tap timeout; the like
        // count should rise from 120 to 121.
        long t = SystemClock.uptimeMillis();
        poster.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, t));
        poster.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, t + 50));
        poster.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 150));
        poster.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, t + 200));
        waitFor(() -> likes.getText().toString().equals("121"));

        movie.findViewById(R.id.post_comment).performClick();
        Intent comment = shadowOf(movie).getNextStartedActivity();
        assertEquals(Comment.class.getName(), comment.getComponent().getClassName());
        assertEquals("203", comment.getStringExtra("pid"));
        assertEquals("movie", comment.getStringExtra("ptype"));

        movie.findViewById(R.id.single_share).performClick();
        Intent chooser = shadowOf(movie).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a newline and the post link, made of the type, then the id,
        // then a slash.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://203.0.113.1/serial/203/"));
    }

    @Test
    public void downloadRowFollowsMovieSetting() throws Exception {
        SingleMovie movie = openSerial203();
        // commit writes synchronously, so the click right after reads the new method.
        movie.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("downloadwith_movie", "app").commit();
        row(movie, 2).performClick();
        DownloadManager dm = (DownloadManager) movie.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued with DownloadManager, for the row's file.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://203.0.113.1/files/clip.mp4",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // The file goes to the Movie folder, not the music one.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/Nex1Music/Movie/clip.mp4"));
        String toast = ShadowToast.getTextOfLatestToast();
        // It must not be LinkDlMusicListAdapter's toast, which names a music download.
        assertNotEquals("شروع دانلود موزیک ...", toast);
        assertTrue(toast.contains("فیلم"));
        // The app method starts no activity.
        assertEquals(null, shadowOf(movie).getNextStartedActivity());

        movie.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("downloadwith_movie", "share").commit();
        row(movie, 1).performClick();
        Intent view = shadowOf(movie).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://203.0.113.1/files/clip.mp4", view.getDataString());
        // Still one request: the share method hands the URL to a viewer instead of queuing a
        // download.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    /** The site adds an episode to season 1; after a refresh each row keeps the layout of its kind. */
    @Test
    public void refreshedLinksKeepTheLayoutOfTheirKind() throws Exception {
        SingleMovie movie = openSerial203();
        final ListView links = (ListView) movie.findViewById(R.id.listviwedownloadlink);
        // Waits until all seven rows are laid out as children, so the later comparison has real
        // views.
        waitFor(() -> links.getChildCount() == 7);
        JSONObject data = readData(dataFile());
        JSONArray posts = data.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getString("id").equals("203")) {
                JSONArray old = posts.getJSONObject(i).getJSONArray("links"), now = new JSONArray();
                for (int k = 0; k < old.length(); k++)
                    now.put(k == 3 ? new JSONArray().put("قسمت 3").put("clip.mp4").put("315 MB") : old.get(k < 3 ? k : k - 1));
                // Appends the old last link, which the shift pushed out, giving eight links.
                posts.getJSONObject(i).put("links", now.put(old.get(old.length() - 1)));
            }
        // Restarts on the same port so the address the app already uses still reaches the server.
        int port = server.port();
        server.stop();
        server = ContentServer.start(port, writeData(data));
        // Calls the SwipeRefreshLayout's listener through its private field, as a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(movie.findViewById(R.id.swipe_refresh_layout), "mListener").onRefresh();
        waitFor(() -> links.getChildCount() == 8);
        // Compares a freshly built view with the laid-out child at the same index; a recycled row
        // that kept another kind's layout would show a different color.
        for (int i = 0; i < 8; i++)
            assertEquals("row " + i, color(links.getAdapter().getView(i, null, links)), color(links.getChildAt(i)));
    }

    /**
     * The title's text color serves as the sign of a row's layout kind.
     */
    private static int color(View row) {
        return ((TextView) row.findViewById(R.id.titleurl)).getCurrentTextColor();
    }
}
