/*
 * Keeps a custom playback notification, built from a RemoteViews layout, in step with player
 * state. onStartCommand registers a receiver for MPlayerReceiver.BROADCAST_ACTION and copies
 * artist, track and image from any extras. It then acts on the intent's action: startforeground
 * builds the notification, play and pause only record a status in the static cntplaystatus, and
 * stop and stopforeground remove it and stop the service after a short delay. Broadcasts reach
 * updateUI, which removes the notification on change, nochange, null or stop, and rebuilds it when
 * the broadcast status equals cntplaystatus. Each build downloads the image on an AsyncTask, and
 * onPostExecute shows the result only while cntplaystatus is play or pause.
 */
package lanritec.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Service behind the playback notification with play, pause and collapse buttons. It reacts to its
 * own notify.action intents and to "lanritec.app.upseek" broadcasts that carry an "mpstatus"
 * extra.
 */
public class MusicNotificationService extends Service {
    private static SharedPreferences postreceivercnt;
    private static SharedPreferences.Editor ed;
    RemoteViews views;
    private BroadcastReceiver broadcastReceiver;
    private boolean receiverRegistered;
    NotificationManager notificationManager;
    private PendingIntent pplayIntent;
    private PendingIntent pcloseIntent;
    private PendingIntent ppauseIntent;
    private PendingIntent pstopIntent;
    Notification status;
    /**
     * These statics are public and not tied to any one instance. cntplaystatus starts as the text
     * "null", not a null reference, and the code resets a null back to that text so the equals
     * calls below can run.
     */
    public static String cnttitle = "";
    public static String cntplaystatus = "null";
    public static String cntid = "0";
    public static String cnthandler = "";
    Bitmap bitmap;
    private String sd_artist="";
    private String sd_track="";
    private String sd_image="";
    PendingIntent pendingIntent;

    /**
     * JELLY_BEAN is API 16. At or above it, the notification is tied to the service through
     * startForeground and stopForeground. Below it, the notification is posted and cancelled by id
     * 1000341 through notificationManager.
     */
    private int API_ID_BD=Build.VERSION_CODES.JELLY_BEAN;
    public MusicNotificationService() {
        // Created in the constructor so the same object is both registered and unregistered; it
        // hands each broadcast to updateUI.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI(intent);
            }
        };
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopSelfT unregisters first and clears the flag, so this check avoids a second
        // unregisterReceiver, which would throw IllegalArgumentException.
        if (receiverRegistered) unregisterReceiver(broadcastReceiver);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private void setNotifyCT()
    {
        // A fresh RemoteViews each time, so button visibility from an earlier build does not carry
        // over; it must run before showNotification, which writes into views.
        views = new RemoteViews(getPackageName(), R.layout.status_bar);
    }
    private void showNotification()
    {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("lanritec.notify.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The intent names an action rather than a class, so it opens only an activity whose
        // filter declares "lanritec.notify.action.main".
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // The four service PendingIntents share request code 0 but carry different actions, so the
        // system keeps them as distinct intents and each button delivers its own action to
        // onStartCommand.
        Intent stopIntent = new Intent(this, MusicNotificationService.class);
        stopIntent.setAction("lanritec.notify.action.stop");
        pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0);
        Intent playIntent = new Intent(this, MusicNotificationService.class);
        playIntent.setAction("lanritec.notify.action.play");
        pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        Intent pauseIntent = new Intent(this, MusicNotificationService.class);
        pauseIntent.setAction("lanritec.notify.action.pause");
        ppauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        Intent closeIntent = new Intent(this, MusicNotificationService.class);
        closeIntent.setAction("lanritec.notify.action.stopforeground");
        pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);
        views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        views.setOnClickPendingIntent(R.id.status_bar_pause, ppauseIntent);
        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        views.setTextViewText(R.id.status_bar_track_name, sd_track);
        views.setTextViewText(R.id.status_bar_artist_name, sd_artist);
        // The notification appears only once this task's onPostExecute runs, after the image
        // download ends or fails.
        new generatePictureStyleNotification(this,sd_image).execute();
    }

    private void updateUI(Intent intent)
    {
        String mpstatus = intent.getStringExtra("mpstatus");
        if(cntplaystatus==null)
        {
            cntplaystatus="null";
        }
        // Example: mpstatus "stop" removes the notification here, while "play" or "pause" skips
        // this block and is handled below.
        if((mpstatus.equals("change")) || (mpstatus.equals("nochange")) || (mpstatus.equals("null")) || (mpstatus.equals("stop")))
        {
            if (Build.VERSION.SDK_INT >= API_ID_BD) {
                stopForeground(true);
            }
            else
            {
                notificationManager.cancel(1000341);
            }
        }
        // Both the broadcast and the stored status must be "play", so a "play" broadcast while
        // cntplaystatus is "pause" changes nothing. The value "playnotify", set by the play
        // button, matches none of these checks.
        if(mpstatus.equals("play") && (mpstatus.equals(cntplaystatus)))
        {
            setNotifyCT();
            // Playing shows the pause button and hides the play button; the pause branch below
            // does the reverse.
            views.setViewVisibility(R.id.status_bar_pause, View.VISIBLE);
            views.setViewVisibility(R.id.status_bar_play, View.GONE);
            showNotification();
        }
        if(mpstatus.equals("pause") && (mpstatus.equals(cntplaystatus)))
        {
            setNotifyCT();
            views.setViewVisibility(R.id.status_bar_pause, View.GONE);
            views.setViewVisibility(R.id.status_bar_play, View.VISIBLE);
            showNotification();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerReceiver(broadcastReceiver, new IntentFilter(MPlayerReceiver.BROADCAST_ACTION));
        receiverRegistered = true;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        postreceivercnt = getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);

        // Without extras, the previous artist, track and image stay in place for the next build.
        if(!(intent==null))
        {
            if (intent.getExtras() != null) {
                sd_artist = intent.getExtras().getString("send_artist");
                sd_track = intent.getExtras().getString("send_track");
                sd_image = intent.getExtras().getString("send_image");
            }
        }

        if (intent.getAction().equals("lanritec.notify.action.startforeground")) {
            setNotifyCT();
            showNotification();
        }
        else if (intent.getAction().equals("lanritec.notify.action.stop")) {
            cntplaystatus="stop";
            if (Build.VERSION.SDK_INT >= API_ID_BD) {
                stopForeground(true);
            }
            else
            {
                notificationManager.cancel(1000341);
            }

            stopSelfT();
        }
        else if (intent.getAction().equals("lanritec.notify.action.play"))
        {
            // Only the status changes here; no notification is built or removed.
            cntplaystatus="playnotify";
        }
        else if (intent.getAction().equals("lanritec.notify.action.pause")) {
            cntplaystatus="pause";
        }
        else if (intent.getAction().equals("lanritec.notify.action.stopforeground")) {
            cntplaystatus="stop";
            if (Build.VERSION.SDK_INT >= API_ID_BD) {
                stopForeground(true);
            }
            else
            {
                notificationManager.cancel(1000341);
            }

            stopSelfT();
        }
            // START_REDELIVER_INTENT makes the system restart the service and hand it the last
            // intent again if the process is killed.
            return Service.START_REDELIVER_INTENT;
    }
    private void stopSelfT()
    {
        // Unregistering at once keeps broadcasts from rebuilding the notification during the 500
        // ms wait.
        unregisterReceiver(broadcastReceiver);
        receiverRegistered = false;
        // The Handler binds to the calling thread's looper, so the delayed stop runs on the main
        // thread that delivers onStartCommand.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                stopSelf();
                if (Build.VERSION.SDK_INT >= API_ID_BD) {
                    stopForeground(true);
                }
                else
                {
                    notificationManager.cancel(1000341);
                }
                stopSelf();
            }
        }, 500);
    }
    private final String LOG_TAG = "NotificationService";

    /**
     * Not static, so onPostExecute can write the outer views and status fields and call
     * startForeground.
     */
    public  class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String imageUrl ;

        public generatePictureStyleNotification(Context context, String imageUrl) {
            super();
            this.mContext = context;
            this.imageUrl = imageUrl;

        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            HttpURLConnection connection = null;
            try {

                // Runs off the main thread; a bad URL or an I/O failure is printed and the method
                // returns null, which onPostExecute then sets as the album art.
                URL url = new URL(this.imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                in = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(in);
                return myBitmap;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Releases the connection and its input stream.
                if (connection != null) connection.disconnect();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if(cntplaystatus==null)
            {
                cntplaystatus="null";
            }

            views.setImageViewBitmap(R.id.status_bar_album_art, result);
            if (Build.VERSION.SDK_INT >= API_ID_BD) {
                status = new Notification.Builder(mContext).build();
                // The normal and the expanded view both use the same RemoteViews.
                status.contentView = views;
                status.bigContentView = views;
                status.priority = Notification.PRIORITY_MAX;
                status.flags = Notification.FLAG_ONGOING_EVENT;
                status.icon = R.mipmap.ic_launcher;
                status.contentIntent = pendingIntent;
                // The notification is built in every case but shown only for play or pause; any
                // other status leaves nothing on screen.
                if(cntplaystatus.equals("play") || cntplaystatus.equals("pause"))
                {
                    startForeground(1000341, status);
                }

            }
            else
            {
                // Below API 16 the notification is built with NotificationCompat, with an empty
                // intent as its content action.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                Intent notificationIntent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
                builder.setContentIntent(pendingIntent);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                builder.setContent(views);
                builder.setOngoing(true);

                // On older versions the cancel calls use this field, which onStartCommand assigns
                // first.
                notificationManager = (NotificationManager) MusicNotificationService.this.getSystemService(NOTIFICATION_SERVICE);
                if(cntplaystatus.equals("play") || cntplaystatus.equals("pause"))
                {
                    notificationManager.notify(1000341, builder.build());
                }
            }
        }

    }
}
