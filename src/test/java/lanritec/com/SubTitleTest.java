/*
 * Tests SubTitle, built with the postid and eid extras, and the DownloadSubtitle search that leads
 * to it. The first test lists one season's Persian and English subtitles, downloads the English
 * one to external storage and then repeats the click with the server stopped. The second opens an
 * id whose load ends in the error layout and checks that refresh shows loading before the error
 * comes back. The third checks the toast for a short query and the extras that a search result
 * passes on.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Subtitles of a post, and reaching them from DownloadSubtitle. */
public class SubTitleTest extends AppTestBase {

    /** SubTitle with the extras that LinkDlListAdapter's subtitle row gives it. */
    private static SubTitle open(String postid, String eid) {
        return Robolectric.buildActivity(SubTitle.class,
                new Intent().putExtra("postid", postid).putExtra("eid", eid)).setup().get();
    }

    /**
     * Builds row i fresh through the adapter and returns its TextView with this id.
     */
    private static TextView cell(ListView list, int i, int id) {
        return (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
    }

    @Test
    public void seasonSubtitlesListAndDownload() throws Exception {
        SubTitle sub = open("203", "1");
        final ListView fa = (ListView) sub.findViewById(R.id.sublistviewFA);
        final ListView en = (ListView) sub.findViewById(R.id.sublistviewEN);
        // Waits on the Persian list only; the English count is checked right after.
        waitFor(() -> fa.getAdapter().getCount() > 0);
        // eid 1 adds the season suffix to the subject.
        assertTrue(((TextView) sub.findViewById(R.id.subjectp)).getText().toString().endsWith(" ( فصل 1 )"));
        // ContentServer.subtitles() keeps only entries whose fourth field equals eid, here one per
        // language.
        assertEquals(1, fa.getAdapter().getCount());
        assertEquals(1, en.getAdapter().getCount());
        assertEquals("Persian", cell(fa, 0, R.id.sub_lang).getText().toString());
        assertEquals("English", cell(en, 0, R.id.sub_lang).getText().toString());
        assertEquals("Northern.Lights.S01", cell(en, 0, R.id.sub_name).getText().toString());

        View row = en.getAdapter().getView(0, null, en);
        en.performItemClick(row, 0, 0);
        // Right after the click, the latest dialog is the download's progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // ProgressDialog is an AlertDialog too; the completion dialog comes after it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        // The finished download leaves progress at 100 with its dialog closed.
        assertEquals(100, progress.getProgress());
        assertTrue(!progress.isShowing());
        // The file goes under SubTitle/<language>/ with the name's dots turned into dashes plus
        // .zip: Northern.Lights.S01 becomes Northern-Lights-S01.zip.
        File zip = new File(Environment.getExternalStorageDirectory(), "Nex1Music/SubTitle/English/Northern-Lights-S01.zip");
        // A length equal to the served file's shows that the whole body was written.
        assertEquals(new File("stubs/server/files/sub.zip").length(), zip.length());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) done.findViewById(R.id.ms_user_message)).getText().toString().contains("Nex1Music/SubTitle"));

        // With the site gone, a download shows the error view, not the completion dialog.
        server.stop();
        en.performItemClick(row, 0, 0);
        waitFor(() -> !progress.isShowing());
        assertEquals(View.VISIBLE, sub.findViewById(R.id.errorlayout).getVisibility());
        // No AlertDialog has been shown since the progress dialog, so no completion dialog
        // appeared.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == progress);
    }

    @Test
    public void serverErrorShowsErrorLayoutAndRefreshRetries() throws Exception {
        // eid 0 asks for every season.
        SubTitle sub = open("999", "0");
        final View error = sub.findViewById(R.id.errorlayout);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        sub.findViewById(R.id.ic_refresh).performClick();
        // Refresh swaps the error layout for the loading layout at once; the retry then fails
        // again, so the error returns and loading hides.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, sub.findViewById(R.id.loadinglayout).getVisibility());
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sub.findViewById(R.id.loadinglayout).getVisibility());
    }

    @Test
    public void downloadSubtitleFindsMovieAndOpensItsSubtitles() throws Exception {
        DownloadSubtitle ds = Robolectric.buildActivity(DownloadSubtitle.class).setup().get();
        EditText input = (EditText) ds.findViewById(R.id.search_input);
        input.setText("یا");
        ds.findViewById(R.id.search_submit).performClick();
        // Two letters give the length toast, and no search runs.
        assertEquals("تعداد حروف باید بیش از ۲ حروف باشد", ShadowToast.getTextOfLatestToast());

        // Matches the serials 203 and 204, and one music post that the list leaves out.
        input.setText("یال");
        ds.findViewById(R.id.search_submit).performClick();
        final ListView list = (ListView) ds.findViewById(R.id.listsearch);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second listed result; its click starts SubTitle for that post.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = shadowOf(ds).getNextStartedActivity();
        assertEquals(SubTitle.class.getName(), next.getComponent().getClassName());
        assertEquals("204", next.getStringExtra("postid"));
        // eid "0" asks SubTitle for all seasons of the post.
        assertEquals("0", next.getStringExtra("eid"));
    }
}
