/*
 * Drives the SingleMusic activity under Robolectric. open builds it with a jid extra, clicks away
 * the help dialog it shows and polls until the title has text. The music test reads the post's
 * fields and then likes the post by double tap, shares it, follows a related row, downloads
 * through both download modes and opens comments and lyrics, taking each started Intent off the
 * shadow activity in turn. The video test follows the video icon into VideoPlayer and checks its
 * VideoView and the timing of its overlay, advancing the clock with idleFor.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** A music post, as a tab row opens it, and a video post's player. */
public class SingleMusicTest extends AppTestBase {

    /** Opens the post as a tab row does, taps away the page's help, and waits for the post. */
    static SingleMusic open(String jid) throws Exception {
        // setup() runs create, start and resume, so any dialog shown on create is already up when
        // the next line looks for it.
        final SingleMusic page = Robolectric.buildActivity(SingleMusic.class,
                new Intent().putExtra("jid", jid)).setup().get();
        // Assumes an AlertDialog with this button was shown; if none was, getLatestAlertDialog
        // gives null and this line throws.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lyo_ms_user_button1).performClick();
        final TextView title = (TextView) page.findViewById(R.id.post_title);
        // The post fills in asynchronously, so open returns only once the title is non-empty and
        // callers need no wait of their own.
        waitFor(() -> title.getText().length() > 0);
        return page;
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if v holds no such view.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and an up 20 ms apart at (10,10), both with downTime at, so two calls 100 ms
     * apart fall well inside the platform's 300 ms double-tap window.
     */
    private static void tap(View v, long at) {
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void musicPostShowsLikesSharesAndOpensItsLinks() throws Exception {
        SingleMusic page = open("101");
        assertEquals("آرش نیک", text(page.getWindow().getDecorView(), R.id.post_title));
        assertEquals("باران", text(page.getWindow().getDecorView(), R.id.post_track));
        // The count before the double tap; the wait below expects exactly one more, 45 to 46.
        assertEquals("45", text(page.getWindow().getDecorView(), R.id.like_post));
        // An audio post shows the play icon; the video test checks p_ic_video instead.
        assertEquals(View.VISIBLE, page.findViewById(R.id.p_ic_play).getVisibility());

        // A double tap on the cover likes the post.
        View cover = page.findViewById(R.id.image_layout);
        // Both taps are timed from one clock reading, so the second down comes exactly 100 ms
        // after the first.
        long now = SystemClock.uptimeMillis();
        tap(cover, now);
        tap(cover, now + 100);
        final TextView likes = (TextView) page.findViewById(R.id.like_post);
        // The count changes asynchronously, so the test polls; waiting for exactly 46 also shows
        // that the two taps gave one like, not two.
        waitFor(() -> likes.getText().toString().equals("46"));
        // This is the text of ContentServer.like() for a first like by a given imei; a repeat from
        // the same imei would get its other message.
        assertEquals("شما این مطلب را پسندیدید", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.single_share).performClick();
        // getNextStartedActivity removes the oldest started Intent, so each later call sees only
        // what the next click started.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is artist and track joined by " - ", then a newline and the post URL;
        // the chooser carries the send Intent in EXTRA_INTENT.
        assertEquals("آرش نیک - باران\nhttp://203.0.113.1/music/101/",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Related posts: the same artist's first; a row opens that post.
        ListView related = (ListView) page.findViewById(R.id.listviewrelated);
        // Five is the cap that ContentServer.related() puts on related rows.
        assertEquals(5, related.getAdapter().getCount());
        View row = related.getAdapter().getView(0, null, related);
        assertEquals("آرامش", text(row, R.id.track));
        // The click starts an activity whose jid extra is the related post's id.
        related.performItemClick(row, 0, 0);
        assertEquals("110", shadowOf(page).getNextStartedActivity().getStringExtra("jid"));

        // Download links: a heading, then two files; "app" queues the file, "share" views it.
        ListView links = (ListView) page.findViewById(R.id.listviwedownloadlink);
        assertEquals(3, links.getAdapter().getCount());
        assertEquals("کیفیت 320", text(links.getAdapter().getView(1, null, links), R.id.titleurl));
        // Each row is built after its commit, so the value of downloadwith_music at that point
        // decides how the row's click acts.
        page.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("downloadwith_music", "app").commit();
        links.getAdapter().getView(1, null, links).findViewById(R.id.lnly1).performClick();
        DownloadManager dm = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        // In app mode the click queues one DownloadManager request.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("http://203.0.113.1/files/song.mp3", shadowOf(request).getUri().toString());
        // Only the suffix is checked because the root comes from the environment's external
        // storage directory.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Nex1Music/Music/song.mp3"));
        page.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("downloadwith_music", "share").commit();
        links.getAdapter().getView(2, null, links).findViewById(R.id.lnly1).performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://203.0.113.1/files/song.mp3", view.getDataString());
        // The count is still one, so share mode queued nothing and only started the ACTION_VIEW
        // Intent above.
        assertEquals(1, shadowOf(dm).getRequestCount());

        page.findViewById(R.id.post_comment).performClick();
        Intent comment = shadowOf(page).getNextStartedActivity();
        assertEquals(Comment.class.getName(), comment.getComponent().getClassName());
        // pid and ptype name the post and its kind for the Comment screen.
        assertEquals("101", comment.getStringExtra("pid"));
        assertEquals("music", comment.getStringExtra("ptype"));
        page.findViewById(R.id.post_lyrics).performClick();
        // Lyrics gets only pid, with no ptype.
        Intent lyrics = shadowOf(page).getNextStartedActivity();
        assertEquals(Lyrics.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("101", lyrics.getStringExtra("pid"));
    }

    @Test
    public void videoPostPlaysInVideoPlayer() throws Exception {
        SingleMusic page = open("116");
        // On this post the video icon is the one shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.p_ic_video).getVisibility());
        page.findViewById(R.id.p_ic_video).performClick();
        VideoPlayer player = follow(page, VideoPlayer.class);
        VideoView video = (VideoView) player.findViewById(R.id.surface_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://203.0.113.1/files/clip.mp4", shadow.getVideoURIString());
        // START means that start() was called on the VideoView.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // Once playing, the loading text goes and the overlay shows for 3 s; a touch shows it again.
        View overlay = player.findViewById(R.id.lyv);
        // After 500 ms the loading text is gone and the overlay is visible; the overlay's 3 s
        // timer runs from about then.
        idleFor(500);
        assertEquals(View.GONE, player.findViewById(R.id.txtV).getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // 3000 ms more passes that timer; the overlay becomes INVISIBLE, not GONE.
        idleFor(3000);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN, with no up, is enough to show the overlay again.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The close button finishes VideoPlayer.
        player.findViewById(R.id.v_close).performClick();
        assertTrue(player.isFinishing());
    }
}
