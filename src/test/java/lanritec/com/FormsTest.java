/*
 * Exercises the info screens reached from the drawer: the feedback form, release notes, contacts
 * and about. The feedback test walks the form through each validation error, checks the field's
 * TextInputLayout error, and counts queued requests to communication.php to show that nothing is
 * sent until all fields pass. assertCallAndEmail is shared by Release and Contacts and checks the
 * dial intent and the email chooser that their buttons start. The text and set helpers read and
 * write fields by view id.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** Feedback, release info, contacts and about: the drawer's info screens. */
public class FormsTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Taps call and email and checks the dial and chooser intents they start. */
    private static void assertCallAndEmail(Activity a, int call, int email, String phone) {
        // getNextStartedActivity pops the most recent started intent, so the dial intent is read
        // before the email tap adds another.
        a.findViewById(call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the dial Uri is the bare phone number.
        assertEquals(phone, dial.getData().getSchemeSpecificPart());
        a.findViewById(email).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SENDTO intent in EXTRA_INTENT. Both screens check the same
        // email address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@mail.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void feedbackIsValidatedThenSent() throws Exception {
        // An AtomicInteger is used because the queue listener may run on a Volley thread.
        final AtomicInteger sent = new AtomicInteger();
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && req.getUrl().contains("/communication.php"))
                sent.incrementAndGet();
        });
        Communication form = Robolectric.buildActivity(Communication.class).setup().get();
        // With every field empty, the name error is checked first.
        form.findViewById(R.id.btn_send).performClick();
        assertNotNull(((TextInputLayout) form.findViewById(R.id.input_layout_name)).getError());
        set(form, R.id.input_name, "Sara");
        set(form, R.id.input_email, "sara@mail");
        // An email with no dot in its domain sets the email field's error.
        form.findViewById(R.id.btn_send).performClick();
        assertNotNull(((TextInputLayout) form.findViewById(R.id.input_layout_email)).getError());
        set(form, R.id.input_email, "sara@mail.example");
        set(form, R.id.input_pm, "   ");
        // A message of only spaces counts as empty and sets the message field's error.
        form.findViewById(R.id.btn_send).performClick();
        assertNotNull(((TextInputLayout) form.findViewById(R.id.input_layout_pm)).getError());
        // None of the three failed attempts reached the queue.
        assertEquals(0, sent.get());

        set(form, R.id.input_pm, "برنامه عالی است");
        form.findViewById(R.id.btn_send).performClick();
        // The toast comes only after the server answers, so the test waits for the first one to
        // appear.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Sara عزیز، پیام شما دریافت شد", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent.get());
        // Concatenating the three fields equals "" only if the form cleared all of them after the
        // send.
        assertEquals("", text(form, R.id.input_name) + text(form, R.id.input_email) + text(form, R.id.input_pm));
    }

    @Test
    public void releaseShowsServerHtmlAndContactActions() throws Exception {
        final Release release = Robolectric.buildActivity(Release.class).setup().get();
        // The expected text is built from the same release HTML in the served data through
        // Html.fromHtml, so it matches the plain text that the TextView shows.
        final String expected = Html.fromHtml(readData(dataFile()).getString("release")).toString();
        // The release text loads from the server, so the check polls until it appears.
        waitFor(() -> text(release, R.id.cntpg).equals(expected));
        assertCallAndEmail(release, R.id.sendcall, R.id.sendemail, "+10000000000");
    }

    @Test
    public void contactsAndAboutShowTheirTexts() {
        Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
        assertEquals("تماس با ما", text(contacts, R.id.subjectp));
        assertCallAndEmail(contacts, R.id.sendcall, R.id.sendmail, "+15555550100");

        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("درباره ما", text(about, R.id.subjectp));
        // The close button finishes About.
        about.findViewById(R.id.close).performClick();
        assertTrue(about.isFinishing());
    }
}
