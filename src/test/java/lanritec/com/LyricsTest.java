/*
 * Opens the lyrics screen of a music post that has none, adds lyrics through its form, and then
 * reopens it to see them. Submission is tested through empty input, a network failure with the
 * server stopped, and a server-side refusal of whitespace after the server is restarted on the
 * same port. After each of these the form still accepts a new submit. The reopened screen reads
 * the lyrics back from the same server.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The lyrics screen of a music post, and adding lyrics to a post that has none. */
public class LyricsTest extends AppTestBase {

    @Test
    public void addsLyricsWhereNoneAndShowsThemOnReopen() throws Exception {
        // Post 102 is served with no lyrics, so the screen offers the add button.
        SingleMusic post = Robolectric.buildActivity(SingleMusic.class,
                new Intent(RuntimeEnvironment.getApplication(), SingleMusic.class).putExtra("jid", "102")).setup().get();
        post.findViewById(R.id.post_lyrics).performClick();
        final Lyrics lyrics = follow(post, Lyrics.class);
        // The add button appears only after the server's answer, so the test polls for it.
        waitFor(() -> lyrics.findViewById(R.id.addlyrics).getVisibility() == View.VISIBLE);
        assertEquals("متن این ترانه هنوز ثبت نشده است", ((TextView) lyrics.findViewById(R.id.notlyricstxt)).getText().toString());

        lyrics.findViewById(R.id.addlyrics).performClick();
        assertEquals(View.VISIBLE, lyrics.findViewById(R.id.add_new_lyrics).getVisibility());
        // An empty submit is caught on the device with a toast, before any request is made.
        lyrics.findViewById(R.id.submit_lyrics).performClick();
        assertEquals("\u0645\u062a\u0646 \u062a\u0631\u0627\u0646\u0647 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", ShadowToast.getTextOfLatestToast());

        // A failed request, then the server's error reply for spaces (which pass the app's check),
        // each let the user submit again.
        EditText text = (EditText) lyrics.findViewById(R.id.txt_lyrics);
        // Whitespace passes the app's own check, so this text reaches the network.
        text.setText("  ");
        // The port is saved so the server can return at the same address that the app already
        // uses.
        int port = server.port();
        server.stop();
        lyrics.findViewById(R.id.submit_lyrics).performClick();
        // The toast count is cumulative over the test, so each wait is for a higher total than the
        // one before.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        // The server restarts with the same data file, still without lyrics for this post.
        server = ContentServer.start(port, dataFile());
        lyrics.findViewById(R.id.submit_lyrics).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        text.setText("خطوط نقره ای\nدر آسمان شب");
        lyrics.findViewById(R.id.submit_lyrics).performClick();
        final TextView notice = (TextView) lyrics.findViewById(R.id.notlyricstxt);
        // Success replaces the notice text and hides both the form and the add button, so the
        // lyrics cannot be added twice.
        waitFor(() -> notice.getText().toString().equals("متن ترانه ثبت شد، ممنون از همراهی شما"));
        assertEquals(View.GONE, lyrics.findViewById(R.id.add_new_lyrics).getVisibility());
        assertEquals(View.GONE, lyrics.findViewById(R.id.addlyrics).getVisibility());

        post.findViewById(R.id.post_lyrics).performClick();
        final Lyrics again = follow(post, Lyrics.class);
        // On reopen the "none" notice goes invisible once the stored lyrics load.
        waitFor(() -> again.findViewById(R.id.notlyricstxtly).getVisibility() == View.INVISIBLE);
        assertEquals("خطوط نقره ای\nدر آسمان شب", ((TextView) again.findViewById(R.id.lyricstxt)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.addlyrics).getVisibility());
    }
}
