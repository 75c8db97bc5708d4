/*
 * On every broadcast it receives, it logs a debug line and starts NotificationsService with an
 * explicit intent.
 */
package lanritec.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OnBOOTApps", "OnBOOTApps");
        Intent serviceIntent = new Intent(context, NotificationsService.class);
        context.startService(serviceIntent);
    }
}
