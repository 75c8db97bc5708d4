/*
 * Drives the Comment screen under Robolectric against the test server that AppTestBase runs,
 * reached either from a post's comment button or from a hand-built intent. The dataFile override
 * grows one post's comment list so that paging can be tested. Each test opens the screen with
 * open(), which returns only once the first page fills the grid, and then reads rows through
 * row(). Sending is watched through a request listener on the app-wide Volley queue and through
 * the toasts the screen shows. The name and email that sending needs live in the "Setting"
 * preferences, which the reply dialog fills and the third test seeds directly.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A post's comments, their pages, and sending a reply through the name/email dialog. */
public class CommentTest extends AppTestBase {

    /** The data with 44 more comments on movie 201, so that it has 45. */
    @Override
    protected String dataFile() throws Exception {
        // Reads the base data, then appends 44 top-level comments (parent 0) to every post whose
        // id is "201". Ids run from 100 to 143, so k = 43 gives id 143 named "User 43", which the
        // paging test expects in the first row.
        JSONObject data = readData(super.dataFile());
        JSONArray posts = data.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getString("id").equals("201"))
                for (int k = 0; k < 44; k++)
                    posts.getJSONObject(i).getJSONArray("comments").put(new JSONObject().put("id", 100 + k)
                            .put("name", "User " + k).put("time", "2017/01/01 10:00").put("text", "Comment " + k).put("parent", 0));
        return writeData(data);
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds until the
     * grid adapter reports at least one row, which means the first page of comments has arrived.
     */
    private static Comment open(Intent from) throws Exception {
        final Comment comment = Robolectric.buildActivity(Comment.class, from).setup().get();
        final GridView grid = (GridView) comment.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return comment;
    }

    /**
     * Inflates a fresh row by passing a null convertView, so no recycled view can carry text over
     * from another position.
     */
    private static String row(Comment comment, int i, int id) {
        GridView grid = (GridView) comment.findViewById(R.id.gridview);
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(id)).getText().toString();
    }

    @Test
    public void listsCommentsAndSendsReplyAfterAskingNameAndEmail() throws Exception {
        // The list is synchronized because Volley may report request events from its own threads
        // while the test thread reads the size.
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        // Records each queued request to comment.php on the shared queue. The count at the end
        // proves that the rejected email sent nothing and that the accepted one sent exactly once.
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && req.getUrl().contains("/comment.php"))
                sent.add(req.getUrl());
        });
        // The post's comment button starts Comment. That started intent is kept and reopened later
        // to see the saved reply.
        SingleMusic post = Robolectric.buildActivity(SingleMusic.class,
                new Intent(RuntimeEnvironment.getApplication(), SingleMusic.class).putExtra("jid", "101")).setup().get();
        post.findViewById(R.id.post_comment).performClick();
        Intent toComment = shadowOf(post).getNextStartedActivity();
        Comment comment = open(toComment);
        assertEquals("در حال بررسی : 3 نظر", ((TextView) comment.findViewById(R.id.wait_cm)).getText().toString());
        GridView grid = (GridView) comment.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Reza", row(comment, 0, R.id.cname));
        assertEquals("مریم", row(comment, 1, R.id.cname));
        assertEquals("ممنون از لطف شما", row(comment, 2, R.id.ccomment));
        // Only the third row lacks a reply control, so the reply below targets row 1.
        assertNull(grid.getAdapter().getView(2, null, grid).findViewById(R.id.lyreply));

        // Sending with an empty text field gives a toast and neither a dialog nor a request.
        comment.findViewById(R.id.send).performClick();
        assertEquals("نظر خود را بنویسید", ShadowToast.getTextOfLatestToast());

        // No name or email is saved yet, so send opens the dialog that asks for them instead of
        // posting.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.lyreply).performClick();
        ((EditText) comment.findViewById(R.id.text_comment)).setText("با شما موافقم");
        comment.findViewById(R.id.send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.setting_name_value)).setText("Sara");
        ((EditText) dialog.findViewById(R.id.setting_email_value)).setText("sara@mail");
        // An email with no dot in its domain is refused with a toast while the dialog stays open.
        dialog.findViewById(R.id.setting_save).performClick();
        assertEquals("آدرس ایمیل نامعتبر می باشد", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.setting_email_value)).setText("sara@mail.com");
        dialog.findViewById(R.id.setting_save).performClick();
        // With a valid email the comment is posted. The success toast comes after the server
        // answers, so the test polls for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Sara عزیز، نظر شما ثبت شد"));
        assertEquals(1, sent.size());
        // The dialog saves the email to the "Setting" preferences, where later sends find it.
        assertEquals("sara@mail.com", comment.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("email", null));

        // Reopening from the same intent reloads from the server. The reply shows as a fourth row,
        // and the existing rows keep their order.
        Comment again = open(toComment);
        assertEquals(4, ((GridView) again.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals("مریم", row(again, 1, R.id.cname));
        assertEquals("Sara", row(again, 3, R.id.cname));
        assertEquals("با شما موافقم", row(again, 3, R.id.ccomment));
    }

    @Test
    public void loadsTheNextPageOnScroll() throws Exception {
        // Post 201 carries the 44 extra comments from dataFile, giving the 45 that the header
        // counts.
        SingleMovie post = Robolectric.buildActivity(SingleMovie.class,
                new Intent(RuntimeEnvironment.getApplication(), SingleMovie.class).putExtra("jid", "201")).setup().get();
        post.findViewById(R.id.post_comment).performClick();
        Comment comment = open(shadowOf(post).getNextStartedActivity());
        final GridView grid = (GridView) comment.findViewById(R.id.gridview);
        // The first page holds 39 comments, which leaves 45 − 39 = 6 for page 2.
        assertEquals(39, grid.getAdapter().getCount());
        assertEquals("User 43", row(comment, 0, R.id.cname));

        // Selecting the last loaded row (index 38) asks for the next page. The count then reaches
        // 45, and row 43 is the oldest added comment.
        grid.setSelection(38);
        waitFor(() -> grid.getAdapter().getCount() == 45);
        assertEquals("User 0", row(comment, 43, R.id.cname));
        assertEquals("در حال بررسی : 45 نظر", ((TextView) comment.findViewById(R.id.wait_cm)).getText().toString());

        // After the last page, a refresh (from the top) starts from page 1 again, and scrolling
        // loads page 2 again.
        idleFor(600);
        // The grid is scrolled back to the top before the refresh, as a pull-down gesture would
        // need.
        grid.setSelection(0);
        idleFor(100);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) comment.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection reaches
        // it so the test can fire a refresh without simulating a gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        refresh.onRefresh();
        // A count of 39 shows that the refresh replaced the list with page 1 rather than appending
        // to it.
        waitFor(() -> grid.getAdapter().getCount() == 39);
        idleFor(600);
        grid.setSelection(38);
        waitFor(() -> grid.getAdapter().getCount() == 45);

        // A refresh that fails stops the spinner.
        server.stop();
        // The spinner is turned on by hand, so only the screen's error path can turn it off again.
        swipe.setRefreshing(true);
        refresh.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void aRefusedCommentCanBeCorrectedAndSent() throws Exception {
        // Seeding the name and email means send posts straight away without opening the dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                .putString("name", "Sara").putString("email", "sara@mail.com").commit();
        // The screen is built from a bare intent that carries only the post id and type.
        Comment comment = open(new Intent().putExtra("pid", "101").putExtra("ptype", "music"));
        EditText text = (EditText) comment.findViewById(R.id.text_comment);
        // Whitespace-only text is refused with a toast. The same screen then accepts the corrected
        // text, so a refusal does not block a later send.
        text.setText("  ");
        comment.findViewById(R.id.send).performClick();
        waitFor(() -> "نام و متن نظر را وارد کنید".equals(ShadowToast.getTextOfLatestToast()));
        text.setText("Nice");
        comment.findViewById(R.id.send).performClick();
        waitFor(() -> "Sara عزیز، نظر شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
    }
}
