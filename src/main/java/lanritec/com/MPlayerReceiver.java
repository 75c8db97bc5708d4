/*
 * Receives playback-control broadcasts and drives a MediaPlayer that belongs to Main or
 * SingleMusic, reporting progress through broadcasts with the action lanritec.app.upseek.
 * onReceive branches on the intent action. Play and playalbum either resume the current track or
 * stop, reset and run AsyncMP3 to load a new URL, while pause, stop and changeseek act on the
 * player directly. State is shared through static fields of MusicNotificationService: cntid is the
 * loaded post, cnttitle its title, cntplaystatus a string state read and advanced on each tick,
 * and cnthandler records whether the once-a-second update loop is running. AsyncMP3 sets the data
 * source, prepares asynchronously and starts the loop, whose Runnable calls USendBCR.
 */
package lanritec.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.net.URLDecoder;

public class MPlayerReceiver extends BroadcastReceiver {


    /**
     * Action of every status broadcast this receiver sends; the update loop puts extras such as
     * mpstatus, mplaytime and updateseekbars on it.
     */
    public static final String BROADCAST_ACTION = "lanritec.app.upseek";
    private int seekbarint = 0, lengthOfAudio = 0;
    private static SharedPreferences postreceivercnt;
    private static SharedPreferences.Editor ed;
    private MediaPlayer mediaPlayer;
    private String fileurl, postid,postplaytype,postpptitle;
    private Context cnt;
    /**
     * Set by a failed data source or by a player error listener, and cleared at the start of each
     * onReceive.
     */
    private boolean mperror = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new Intent for each received broadcast; the update loop keeps sending this same
        // object, so extras put for one send stay on it for later sends until the next onReceive
        // replaces it.
        intentsnd = new Intent(BROADCAST_ACTION);
        cnt = context;
        String action = intent.getAction();
        mperror = false;
        // Main's player is used first and SingleMusic's otherwise; none is created here, so one of
        // them has to exist before any action arrives.
        mediaPlayer=Main.mediaPlayer;
        if (mediaPlayer==null){
            mediaPlayer=SingleMusic.mediaPlayer;
        }
        postreceivercnt = context.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
        // Normalised to "" so that the equals("active") check in AsyncMP3 never runs on null.
        if (MusicNotificationService.cnthandler==null){MusicNotificationService.cnthandler="";}
        if (action.equals(
                "lanritec.app.play")) {
            fileurl = intent.getExtras().getString("fileurl");
            postid = intent.getExtras().getString("postid");
            postplaytype = intent.getExtras().getString("postplaytype");
            postpptitle = intent.getExtras().getString("postpptitle");
            // Type "p" means play the current track: postid is replaced by cntid, so the check
            // below resumes instead of reloading.
            if (postplaytype.equals("p"))
            {
                postid = MusicNotificationService.cntid;
            }
            // The post already loaded resumes from its current position. Any other post resets the
            // player to the idle state that setDataSource requires, records the new id and title,
            // and loads in the background. "nochange" makes the next ticks report the new id until
            // the player is playing.
            if (postid.equals(MusicNotificationService.cntid)) {
                mediaPlayer.start();
            } else {
                mediaPlayer.stop();
                mediaPlayer.reset();
                if (mediaPlayer==null){
                    mediaPlayer=Main.mediaPlayer;
                    if (mediaPlayer==null){
                        mediaPlayer=SingleMusic.mediaPlayer;
                    }
                }
                MusicNotificationService.cntplaystatus = "nochange";
                MusicNotificationService.cntid = postid;
                MusicNotificationService.cnttitle = postpptitle;
                new AsyncMP3().cancel(true);
                new AsyncMP3().execute();
            }
        }

        if (action.equals(
                "lanritec.app.playalbum")) {
            // Unlike play, any type other than "p" reloads without comparing post ids, even for
            // the same track. The status "change" makes the next tick broadcast a change.
            MusicNotificationService.cntplaystatus = "change";
            fileurl = intent.getExtras().getString("fileurl");
            postid = intent.getExtras().getString("postid");
            postplaytype = intent.getExtras().getString("postplaytype");
            postpptitle = intent.getExtras().getString("postpptitle");
            if (postplaytype.equals("p"))
            {
                postid = MusicNotificationService.cntid;
                mediaPlayer.start();
            }else {
                mediaPlayer.stop();
                mediaPlayer.reset();
                MusicNotificationService.cntplaystatus = "change";
                MusicNotificationService.cntid = postid;
                MusicNotificationService.cnttitle = postpptitle;
                new AsyncMP3().execute();
            }
        }

        if (action.equals(
                "lanritec.app.pause")) {
            // The status is left as it is; a paused player in the "play" state makes each tick
            // broadcast "change" until playback resumes.
            mediaPlayer.pause();
        }

        if (action.equals(
                "lanritec.app.stop")) {
            // Resets the player, clears the stored preferences, cancels the pending tick and
            // broadcasts "stop" right away.
            mediaPlayer.stop();
            mediaPlayer.reset();
            // The reset player holds no track, so the next play of any post loads it again.
            MusicNotificationService.cntid = "0";
            SharedPreferences settings = context.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
            settings.edit().clear().commit();
            hdlr.removeCallbacks(sendUpdatesToUI);
            intentsnd.putExtra("mpstatus", "stop");
            cnt.sendBroadcast(intentsnd);
        }

        if (action.equals(
                "lanritec.app.changeseek")) {
            // "progress" is a percentage of the track length.
            String progress = intent.getExtras().getString("progress");
            mediaPlayer.pause();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mperror = true;
                    MusicNotificationService.cntplaystatus = "error";
                    return false;
                }
            });
            if (mperror == false) {
                lengthOfAudio = mediaPlayer.getDuration();
                // Example: a 200000 ms track with progress "25" seeks to 200000*25/100 = 50000 ms.
                // The multiplication is done in int first, which stays in range for tracks up to
                // about 21.4 million ms at 100.
                int newPosition = lengthOfAudio*Integer.parseInt(progress)/100;
                mediaPlayer.seekTo(newPosition);
                mediaPlayer.start();
            }
        }
    }

    /**
     * Taken from Main.handlerbr when the receiver is created; every tick runs on that handler's
     * thread.
     */
    private final Handler hdlr = Main.handlerbr;
    // Sends a status update and re-posts itself every second while playback is active. A "null",
    // "error" or "stop" status ends the loop, and the next track loaded starts it again.
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {

            USendBCR();
            // Normalised to the string "null" so the equals checks below never run on null.
            if (MusicNotificationService.cntplaystatus==null){MusicNotificationService.cntplaystatus="null";}
            if (!MusicNotificationService.cntplaystatus.equals("null")
                    && !MusicNotificationService.cntplaystatus.equals("error")
                    && !MusicNotificationService.cntplaystatus.equals("stop")) {
                // Removing before posting leaves at most one pending tick.
                hdlr.removeCallbacks(sendUpdatesToUI);
                hdlr.postDelayed(this, 1000);
            } else {
                // Ending the loop broadcasts "null" and clears cnthandler, so the next AsyncMP3
                // run starts a new loop.
                intentsnd.putExtra("mpstatus", "null");
                cnt.sendBroadcast(intentsnd);
                hdlr.removeCallbacks(sendUpdatesToUI);
                MusicNotificationService.cnthandler = "";
            }
        }
    };
    private Intent intentsnd;

    /**
     * Acts on cntplaystatus and broadcasts it, with a separate if per status rather than else-if.
     * A block that changes the status lets a later block act on the new value in the same call:
     * "playnotify" starts the player and becomes "play", and the "play" block then sends a full
     * update in that same tick, as "change" and "nochange" do once the player is playing.
     */
    private void USendBCR() {
        if (MusicNotificationService.cntplaystatus==null){MusicNotificationService.cntplaystatus="null";}
        // "null" cancels the pending tick here, and run then ends the loop.
        if (MusicNotificationService.cntplaystatus.equals("null"))
        {
            hdlr.removeCallbacks(sendUpdatesToUI);
            intentsnd.putExtra("mpstatus", "null");
            cnt.sendBroadcast(intentsnd);
        }

        // After reporting the change, moves to "play" once the player runs, or to "nochange" to
        // wait for preparation.
        if (MusicNotificationService.cntplaystatus.equals("change")) {
            intentsnd.putExtra("mpstatus", "change");
            cnt.sendBroadcast(intentsnd);
            if (mediaPlayer.isPlaying() == true) {
                MusicNotificationService.cntplaystatus = "play";
            } else {
                MusicNotificationService.cntplaystatus = "nochange";
            }
            cnt.sendBroadcast(intentsnd);
        }

        // Does the same teardown as the stop action, for a "stop" status set from elsewhere.
        if (MusicNotificationService.cntplaystatus.equals("stop")) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            MusicNotificationService.cntid = "0";
            SharedPreferences settings = cnt.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
            settings.edit().clear().commit();
            hdlr.removeCallbacks(sendUpdatesToUI);
            intentsnd.putExtra("mpstatus", "stop");
            cnt.sendBroadcast(intentsnd);
        }

        // Reports the frozen position on every tick while paused. Example: position 50000 of
        // 245000 ms gives seekbar 20, and the time string is "0:50 / 4:05". Minutes are taken
        // modulo 60, so hours drop out of the string.
        if (MusicNotificationService.cntplaystatus.equals("pause")) {
            mediaPlayer.pause();
            lengthOfAudio = mediaPlayer.getDuration();
            seekbarint = (int) (((float) mediaPlayer.getCurrentPosition() / lengthOfAudio) * 100);
            int lengthSeconds = (int) (lengthOfAudio / 1000.0F) % 60;
            int lengthMinutes = (int) ((lengthOfAudio / (1000.0F * 60)) % 60);
            String lengthMinText = "" + lengthMinutes;
            String lengthSecText = ((lengthSeconds < 10) ? "0" : "") + lengthSeconds;
            int seconds = (int) (mediaPlayer.getCurrentPosition() / 1000.0F) % 60;
            int minutes = (int) ((mediaPlayer.getCurrentPosition() / (1000.0F * 60)) % 60);
            String minText = "" + minutes;
            String secText = ((seconds < 10) ? "0" : "") + seconds;
            intentsnd.putExtra("updateseekbars", "" + seekbarint);
            intentsnd.putExtra("mplaypostid", "" + MusicNotificationService.cntid);
            intentsnd.putExtra("mplaytitle", MusicNotificationService.cnttitle);
            intentsnd.putExtra("mplaytime", minText + ":" + secText + " / " +
                    lengthMinText + ":" + lengthSecText);
            intentsnd.putExtra("mpstatus", "pause");
            cnt.sendBroadcast(intentsnd);
        }


        // Reports the current post id on each tick until the player is playing, then moves to
        // "play".
        if (MusicNotificationService.cntplaystatus.equals("nochange")) {

            intentsnd.putExtra("mpstatus", "nochange");
            intentsnd.putExtra("mplaypostid", ""+MusicNotificationService.cntid);
            cnt.sendBroadcast(intentsnd);
            if (mediaPlayer.isPlaying() == true) {
                MusicNotificationService.cntplaystatus = "play";
            } else {
                MusicNotificationService.cntplaystatus = "nochange";
            }
        }

        // Clears the stored preferences and cancels the tick; run then sees "error", broadcasts
        // "null" and ends the loop.
        if (MusicNotificationService.cntplaystatus.equals("error")) {
            SharedPreferences settings = cnt.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
            settings.edit().clear().commit();
            hdlr.removeCallbacks(sendUpdatesToUI);
        }

        // Starts the player and moves to "play", so the block below reports progress in the same
        // call.
        if (MusicNotificationService.cntplaystatus.equals("playnotify")) {
            mediaPlayer.start();
            MusicNotificationService.cntplaystatus="play";
        }


        // A running player gets a full update: seekbar percentage, post id, title and time string.
        // The completion listener is set again on every tick.
        if (MusicNotificationService.cntplaystatus.equals("play")) {
            if (mediaPlayer.isPlaying() == true) {
                lengthOfAudio = mediaPlayer.getDuration();
                seekbarint = (int) (((float) mediaPlayer.getCurrentPosition() / lengthOfAudio) * 100);
                int lengthSeconds = (int) (lengthOfAudio / 1000.0F) % 60;
                int lengthMinutes = (int) ((lengthOfAudio / (1000.0F * 60)) % 60);
                String lengthMinText = "" + lengthMinutes;
                String lengthSecText = ((lengthSeconds < 10) ? "0" : "") + lengthSeconds;
                int seconds = (int) (mediaPlayer.getCurrentPosition() / 1000.0F) % 60;
                int minutes = (int) ((mediaPlayer.getCurrentPosition() / (1000.0F * 60)) % 60);
                String minText = "" + minutes;
                String secText = ((seconds < 10) ? "0" : "") + seconds;
                intentsnd.putExtra("updateseekbars", "" + seekbarint);
                intentsnd.putExtra("mpstatus", "play");
                intentsnd.putExtra("mplaypostid", ""+MusicNotificationService.cntid);
                intentsnd.putExtra("mplaytitle", MusicNotificationService.cnttitle);
                intentsnd.putExtra("mplaytime", minText + ":" + secText + " / " +
                        lengthMinText + ":" + lengthSecText);
                cnt.sendBroadcast(intentsnd);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (MusicNotificationService.cntplaystatus.equals("play")) {
                            lengthOfAudio = mediaPlayer.getDuration();
                            seekbarint = 0;
                            mediaPlayer.seekTo(0);
                            int lengthSeconds = (int) (lengthOfAudio / 1000.0F) % 60;
                            int lengthMinutes = (int) ((lengthOfAudio / (1000.0F * 60)) % 60);
                            String lengthMinText = "" + lengthMinutes;
                            String lengthSecText = ((lengthSeconds < 10) ? "0" : "") + lengthSeconds;
                            int seconds = (int) (mediaPlayer.getCurrentPosition() / 1000.0F) % 60;
                            int minutes = (int) ((mediaPlayer.getCurrentPosition() / (1000.0F * 60)) % 60);
                            String minText = "" + minutes;
                            String secText = ((seconds < 10) ? "0" : "") + seconds;
                            intentsnd.putExtra("updateseekbars", "" + seekbarint);
                            intentsnd.putExtra("mplaypostid", "" + MusicNotificationService.cntid);
                            intentsnd.putExtra("mplaytitle", MusicNotificationService.cnttitle);
                            intentsnd.putExtra("mplaytime", minText + ":" + secText + " / " +
                                    lengthMinText + ":" + lengthSecText);
                            intentsnd.putExtra("mpstatus", "pause");
                            cnt.sendBroadcast(intentsnd);
                            MusicNotificationService.cntplaystatus="pause";
                        }
                    }
                });
            } else {
                // Status "play" with a player that is not running, for example still preparing or
                // paused by the pause action, is reported as "change" on every tick.
                intentsnd.putExtra("mpstatus", "change");
                intentsnd.putExtra("mplaypostid", ""+MusicNotificationService.cntid);
                cnt.sendBroadcast(intentsnd);
            }
        }
    }

    /**
     * Loads the URL in fileurl into the shared player on a background thread, using the fields
     * onReceive set just before execute.
     */
    public class AsyncMP3 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // The URL is fully decoded and then only spaces are escaped again. Example:
                // "a%20b+c" decodes to "a b c" and becomes "a%20b%20c".
                fileurl= URLDecoder.decode(fileurl);
                fileurl=fileurl.replace(" ","%20");
                // Needs the idle state left by the reset in onReceive.
                mediaPlayer.setDataSource(fileurl);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
                // prepareAsync returns at once and the prepared listener starts playback later, so
                // the "play" status below is set before sound begins, and the first ticks report
                // "change".
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();
                mperror = true;
            }
            // A track that could not be set has no duration, and its "error" status ends the loop.
            if (!mperror) lengthOfAudio = mediaPlayer.getDuration();
            // Status "error" ends the update loop on its next tick; "play" keeps it going.
            MusicNotificationService.cntplaystatus = mperror ? "error" : "play";
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                // A player error sets "change" instead of "error", so the loop keeps running and
                // reports a change on each tick.
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mperror = true;
                    MusicNotificationService.cntplaystatus = "change";
                    return false;
                }
            });
            // Keeps a single update loop. The flag is "active" while the loop runs, and the loop
            // clears it when it ends.
            if (!MusicNotificationService.cnthandler.equals("active"))
            {
                hdlr.removeCallbacks(sendUpdatesToUI);
                hdlr.postDelayed(sendUpdatesToUI, 1000);
                MusicNotificationService.cnthandler="active";

            }
            return null;
        }
    }
}
