/*
 * Turns a push-message broadcast into a system notification. onReceive reads the "custom" JSON
 * string from the intent's "data" bundle and keeps its "i" value in NotifyID. When an "a" object
 * is present, it branches on that object's "sendfor" value. "update" posts a notification that
 * opens Splash, and "release" starts an AsyncTask that downloads an image and then posts a
 * notification opening the post's address with NotifyID appended. Missing keys, bad JSON or a
 * missing bundle throw inside the try and are only printed, so no notification is posted.
 */
package lanritec.com;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

class NotifyReceive extends BroadcastReceiver {
    Bitmap bitm;
    /**
     * Set by onReceive and read later by the inner task's onPostExecute when it builds the link.
     */
    private String NotifyID="";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "data" bundle makes the first getString call throw, which the catch below
        // handles.
        Bundle dataBundle = intent.getBundleExtra("data");
        try
        {
        Log.e("OneSignalExample", "NotificationTable title: " + dataBundle.getString("title") );
        Log.e("OneSignalExample", "Is Your App Active: " + dataBundle.getBoolean("isActive") );
        Log.e("OneSignalExample", "data additionalData: " + dataBundle.getString("custom") );

            // getString("i") throws JSONException when the key is absent, ending the handling
            // before any notification.
            JSONObject customJSON = new JSONObject(dataBundle.getString("custom"));
            NotifyID = customJSON.getString("i");
            if(customJSON.has("a")) {
                JSONObject additionalData = customJSON.getJSONObject("a");
                // getString throws if "a" has no "sendfor"; the two ifs are separate, but one
                // value can match only one of them.
                if(additionalData.getString("sendfor").equals("update")) {
                    NotificationCompat.Builder mBuilder;
                    //Notification Setting
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
                    mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_statusbar_update)
                            .setSound(sound)
                            .setContentTitle("New Update!")
                            .setContentText("Click To Update LanriTec APP")
                            .setAutoCancel(true);
                    // Tapping opens Splash, and setAutoCancel removes the notification on tap.
                    Intent intentupdate = new Intent(context, Splash.class);
                    PendingIntent pi = PendingIntent.getActivity(context, 0, intentupdate, 1);
                    mBuilder.setContentIntent(pi);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A random id keeps each notification from replacing an earlier one. nextInt
                    // spans the whole int range, so adding 10000 can wrap: Integer.MAX_VALUE - 5 +
                    // 10000 becomes -2147473654, still a usable id.
                    mNotificationManager.notify(new Random().nextInt() + 10000, mBuilder.build());
                }
                if(additionalData.getString("sendfor").equals("release"))
                {
                    // Each of the four getString calls throws if its key is missing, so the task
                    // starts only when all four are present.
                    new generatePictureStyleNotification(context, additionalData.getString("artist"), additionalData.getString("track"), additionalData.getString("url"), additionalData.getString("image")).execute();
                }
                }

      }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
    /**
     * Not static, so onPostExecute can read NotifyID from the enclosing receiver.
     */
    public  class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String imageUrl ;
        private String artist ;
        private String track ;
        private String posturl ;

        public generatePictureStyleNotification(Context context, String Artist, String Track, String PostURL, String imageUrl) {
            super();
            this.mContext = context;
            this.artist = Artist;
            this.track = Track;
            this.posturl = PostURL;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            HttpURLConnection connection = null;
            try {

                // Runs off the main thread; on failure it prints the error and returns null, which
                // then becomes the large icon.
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
            NotificationCompat.Builder mBuilder;
            //Notification Setting
            Uri sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.notify);
            mBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_play)
                    .setSound(sound)
                    .setLargeIcon(result)
                    .setContentTitle(this.artist)
                    .setContentText(this.track)
                    .setAutoCancel(true);
            Intent intentGoPost = new Intent(Intent.ACTION_VIEW);
            // The link is posturl, NotifyID and a slash joined as text: posturl "abc/" with
            // NotifyID "9" gives "abc/9/".
            intentGoPost.setData(Uri.parse(posturl + NotifyID + "/"));
            // ACTION_VIEW with this data goes to whatever activity handles the URI.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, intentGoPost, 0);
            mBuilder.setContentIntent(pi);
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(new Random().nextInt() + 10000, mBuilder.build());
        }

    }
}
