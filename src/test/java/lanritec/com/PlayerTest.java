/*
 * Drives a music post's playback end to end under Robolectric. The test taps the post's play
 * button and builds MusicNotificationService from the intent the page started. It then feeds the
 * service further intents, as the notification buttons would. Playback state lives in statics on
 * Main, SingleMusic and the service, so each test resets them and registers a fake stream for the
 * shadow media player. Helpers poll the service's play status and the mini-player's visibility,
 * because playback only starts after the player's preparation delay.
 */
package lanritec.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** Playing a music post's stream, with the mini-player and the notification. */
public class PlayerTest extends AppTestBase {
    /**
     * The post screen under test, set by each test through SingleMusicTest.open before any helper
     * that reads its views.
     */
    private SingleMusic page;
    /**
     * Built on the first play and reused afterwards, so later intents and notification reads reach
     * the same service instance; stays null until then.
     */
    private ServiceController<MusicNotificationService> service;

    /** The player's state lives in statics; a new process starts with these. */
    @Before
    public void freshProcess() {
        Main.mediaPlayer = null;
        SingleMusic.mediaPlayer = null;
        // waitPlaying compares this status with "play", so it has to start as something else.
        MusicNotificationService.cntplaystatus = "null";
        MusicNotificationService.cntid = "0";
        MusicNotificationService.cnthandler = "";
        // Registers the posts' stream with a duration of 200000 ms and a 100 ms preparation delay;
        // 200000 ms is 200 s, or 3:20, which the time label check expects.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://203.0.113.1/files/song.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, 100));
    }

    /**
     * Fails with a NullPointerException while SingleMusic.mediaPlayer is still null, so call it
     * only after a play attempt.
     */
    private static boolean playing() {
        return SingleMusic.mediaPlayer.isPlaying();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for a view on the post page.
     */
    private int shown(int id) {
        return page.findViewById(id).getVisibility();
    }

    /** Taps the post's play button, starts the service it asks for, and waits for the player's tick. */
    private void play() throws Exception {
        page.findViewById(R.id.p_ic_play).performClick();
        // getNextStartedService removes the intent from the shadow's queue, so the next call sees
        // the next start.
        Intent start = shadowOf(page).getNextStartedService();
        // A single instance is needed so the stop-and-replay test's second play, and the
        // notification reads that follow it, use the same service.
        if (service == null)
            service = Robolectric.buildService(MusicNotificationService.class, start).create();
        // The post's own starts use startId 1; notification taps use 2.
        service.withIntent(start).startCommand(0, 1);
        waitPlaying();
    }

    private void waitPlaying() throws Exception {
        // The service's status flips first; the player itself plays only after the preparation
        // delay. The loop therefore advances the looper one second at a time until the player
        // plays and the mini-player shows.
        waitFor(() -> "play".equals(MusicNotificationService.cntplaystatus));
        waitFor(() -> {
            idleFor(1000);
            return playing() && shown(R.id.portable_music_layout) == View.VISIBLE;
        });
    }

    /** The notification's view, once it shows the given button. */
    private View notificationShowing(final int button) throws Exception {
        // A one-slot array lets the lambda, which can only capture effectively final locals, pass
        // back the inflated view.
        final View[] view = new View[1];
        waitFor(() -> {
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            // The last foreground notification's RemoteViews are inflated again on each poll, so a
            // newer notification's buttons are seen.
            view[0] = n == null ? null : n.contentView.apply(RuntimeEnvironment.getApplication(), null);
            return view[0] != null && view[0].findViewById(button).getVisibility() == View.VISIBLE;
        });
        return view[0];
    }

    /** Taps a notification button and hands its intent to the service, as the system would. */
    private void tapNotification(View notification, int button) {
        notification.findViewById(button).performClick();
        // The click fires the button's PendingIntent, and the application's shadow records it as a
        // started service.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The recorded intent is handed to the running controller by hand, as the system would
        // deliver it.
        service.withIntent(sent).startCommand(0, 2);
    }

    @Test
    public void playPauseSeekStopAndPlayAgain() throws Exception {
        page = SingleMusicTest.open("101");
        play();
        assertEquals("Arash Nik - Baran", text(R.id.pp_title));
        // 0:0 followed by one digit means within the first ten seconds; 3:20 is the 200000 ms
        // duration registered for the stream.
        assertTrue(text(R.id.pp_time), text(R.id.pp_time).matches("0:0\\d / 3:20"));
        assertEquals(View.VISIBLE, shown(R.id.p_ic_pause));
        assertEquals(View.VISIBLE, shown(R.id.ppcnt_pause));
        // While playing, the notification shows pause and its play button is expected gone.
        View notification = notificationShowing(R.id.status_bar_pause);
        assertEquals("Baran", ((TextView) notification.findViewById(R.id.status_bar_track_name)).getText().toString());
        assertEquals("Arash Nik", ((TextView) notification.findViewById(R.id.status_bar_artist_name)).getText().toString());
        assertEquals(View.GONE, notification.findViewById(R.id.status_bar_play).getVisibility());

        // Pause from the mini-player; play again from the notification.
        page.findViewById(R.id.ppcnt_pause).performClick();
        idleFor(1000);
        assertFalse(playing());
        assertEquals(View.VISIBLE, shown(R.id.ppcnt_play));
        assertEquals(View.VISIBLE, shown(R.id.p_ic_play));
        // Waits for the notification to swap to its play button before tapping it, so the tap hits
        // the visible control.
        tapNotification(notificationShowing(R.id.status_bar_play), R.id.status_bar_play);
        idleFor(1000);
        assertTrue(playing());

        // Dragging the seek bar to 50% seeks to the middle and plays on.
        SeekBar seek = (SeekBar) page.findViewById(R.id.seekBar);
        // Calls the listener directly with fromUser true, as a drag would; 50 percent of 200000 ms
        // is 100000, the position awaited next.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        waitFor(() -> SingleMusic.mediaPlayer.getCurrentPosition() >= 100000);
        assertTrue(playing());

        // Stop, then play the same post again: the track loads and plays anew.
        page.findViewById(R.id.ppcnt_stop).performClick();
        idleFor(1000);
        assertFalse(playing());
        assertEquals(View.GONE, shown(R.id.portable_music_layout));
        assertEquals(View.VISIBLE, shown(R.id.p_ic_play));
        play();
        // A position below the 100000 ms seek point shows the track started anew instead of
        // resuming.
        assertTrue(SingleMusic.mediaPlayer.getCurrentPosition() < 100000);

        // Close from the notification stops the player and the service.
        tapNotification(notificationShowing(R.id.status_bar_pause), R.id.status_bar_collapse);
        idleFor(1000);
        assertFalse(playing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The player's update loop ends with it, and sends nothing more.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        idleFor(3000);
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void albumTrackPlaysFromItsRow() throws Exception {
        // Post 113 is an album whose link rows each carry a play control.
        page = SingleMusicTest.open("113");
        ListView links = (ListView) page.findViewById(R.id.listviwedownloadlink);
        // The row is built through the adapter, not taken from the ListView's children, so the
        // list need not be laid out.
        links.getAdapter().getView(1, null, links).findViewById(R.id.play_music_item).performClick();
        idleFor(500);
        waitPlaying();
        // The mini-player title joins the artist and the track with " - ".
        assertEquals("Arash Nik - بهار", text(R.id.pp_title));
        assertEquals(View.VISIBLE, shown(R.id.p_ic_album));

        // A track named without " - " between artist and track plays as well.
        ((LinkDownloadAppL) links.getAdapter().getItem(2)).setPostFileName("Tabestan");
        links.getAdapter().getView(2, null, links).findViewById(R.id.play_music_item).performClick();
        idleFor(500);
        List<Intent> started = shadowOf(page).getAllStartedServices();
        // The last started service belongs to this click; with no separator, the whole name goes
        // out as the artist extra.
        assertEquals("Tabestan", started.get(started.size() - 1).getStringExtra("send_artist"));
        waitFor(() -> {
            idleFor(100);
            return playing();
        });
    }

    @Test
    public void unplayableStreamGivesBackThePlayButton() throws Exception {
        // Setting this stream as data source now throws, so preparing the player fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://203.0.113.1/files/song.mp3"), new IOException("unreachable"));
        page = SingleMusicTest.open("101");
        page.findViewById(R.id.p_ic_play).performClick();
        waitFor(() -> {
            idleFor(1000);
            // The play button coming back is the visible sign that the failure was handled.
            return shown(R.id.p_ic_play) == View.VISIBLE;
        });
        assertFalse(playing());
    }
}
