package lanritec.com;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps NotifyReceive registered for the push service's background-data broadcast while it runs.
 * Main starts it, and StartMyServiceAtBootReceiver starts it at boot.
 */
public class NotificationsService extends Service {
    private NotifyReceive notifyReceive;

    @Override
    public void onCreate() {
        super.onCreate();
        notifyReceive = new NotifyReceive();
        registerReceiver(notifyReceive, new IntentFilter("com.onesignal.BackgroundBroadcast.RECEIVE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(notifyReceive);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
