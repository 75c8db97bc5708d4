/*
 * Exercises the settings screen. Radio buttons store a download method per media type in the
 * Setting preferences. The profile form validates name and email, and only saves and closes when
 * both pass. The download entries start an installer for a file fetched from the site, or open
 * market pages. Splash.SiteURLShare supplies the site address, so the download tests load it
 * through Splash or set it by hand first.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The settings screen. */
public class SettingTest extends AppTestBase {

    @Test
    public void savesDownloadMethodsAndValidatedProfile() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Reads the same Setting file the screen writes, so each click's effect is checked right
        // after it.
        SharedPreferences prefs = setting.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        setting.findViewById(R.id.dlwithapp_music).performClick();
        assertEquals("app", prefs.getString("downloadwith_music", null));
        setting.findViewById(R.id.dlwithshare_music).performClick();
        assertEquals("share", prefs.getString("downloadwith_music", null));
        setting.findViewById(R.id.dlwithapp_movie).performClick();
        assertEquals("app", prefs.getString("downloadwith_movie", null));

        setting.findViewById(R.id.btn_send).performClick();
        // Sending with empty fields flags the name field.
        assertNotNull(((TextInputLayout) setting.findViewById(R.id.input_layout_names)).getError());
        ((EditText) setting.findViewById(R.id.input_names)).setText(" Sara ");
        ((EditText) setting.findViewById(R.id.input_emails)).setText("sara@mail");
        // The first address fails validation, and nothing is stored while it does.
        setting.findViewById(R.id.btn_send).performClick();
        assertNotNull(((TextInputLayout) setting.findViewById(R.id.input_layout_emails)).getError());
        assertNull(prefs.getString("name", null));
        ((EditText) setting.findViewById(R.id.input_emails)).setText("sara@mail.example");
        setting.findViewById(R.id.btn_send).performClick();
        // The name is saved without the surrounding spaces it was typed with.
        assertEquals("Sara", prefs.getString("name", null));
        assertEquals("sara@mail.example", prefs.getString("email", null));
        // A valid save closes the screen.
        assertTrue(setting.isFinishing());
    }

    @Test
    public void downloadsAdmProFromTheSiteAndOpensMarketLinks() throws Exception {
        // Emptied so the wait below can see Splash load the value from the site.
        Splash.SiteURLShare = "";
        Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> !Splash.SiteURLShare.isEmpty());
        final Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.url_dl_admpro).performClick();
        // The download runs in the background; the installer's start shows that it finished.
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        Intent install = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getPath().endsWith("/Nex1Music/APK/adm-pro-5.1.1.apk"));
        // A length equal to the served file shows that the whole file was written.
        assertEquals(new File("stubs/server/files/ADM-Pro-5.1.1.apk").length(), apk.length());

        setting.findViewById(R.id.url_dl_adm).performClick();
        assertEquals("market://details?id=com.dv.adm", shadowOf(setting).getNextStartedActivity().getDataString());
        setting.findViewById(R.id.url_dl_mx).performClick();
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", shadowOf(setting).getNextStartedActivity().getDataString());
    }

    /** With the site unreachable, neither ADM Pro download (Setting, HelpDownload) starts the installer. */
    @Test
    public void failedAdmProDownloadStartsNoInstaller() throws Exception {
        // Set by hand because the server is stopped, so Splash could not fetch it.
        Splash.SiteURLShare = "http://203.0.113.1/files/";
        server.stop();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.url_dl_admpro).performClick();
        // Only after the progress dialog closes has the failed attempt ended, so only then does
        // the absence of a started activity mean anything.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(setting).getNextStartedActivity());

        // HelpDownload offers the same download and has to fail the same way.
        HelpDownload help = Robolectric.buildActivity(HelpDownload.class).setup().get();
        help.findViewById(R.id.admdlbox).performClick();
        final Dialog helpProgress = ShadowDialog.getLatestDialog();
        waitFor(() -> !helpProgress.isShowing());
        assertNull(shadowOf(help).getNextStartedActivity());
    }
}
