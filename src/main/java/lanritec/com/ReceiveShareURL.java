/*
 * Opens the right screen for an incoming link, judged by its path: the first segment picks the
 * screen, the second gives the post id and an optional third gives a notify id. Music, video and
 * album links open SingleMusic, and movie, serial, animation and documentary links open
 * SingleMovie, each with "jid" and "notifyID" extras. Without a screen or a post id it finishes
 * and opens Main. Coming back to it later finishes it and opens Splash.
 */
package lanritec.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

public class ReceiveShareURL extends AppCompatActivity {
    /**
     * Set once this instance has paused, so that its later onResume finishes it and opens Splash.
     * Each new instance starts at "0".
     */
    private String StatusP = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Example: the path "/music/123/9" gives screen "music", post "123" and notifyID "9". A
        // missing segment counts as empty, so such a link opens Main below.
        List<String> params = data.getPathSegments();
        String activityname = params.size() > 0 ? params.get(0) : "";
        String postid = params.size() > 1 ? params.get(1) : "";
        String notifyID = "";
        if(params.size()>2)
        {
            notifyID = params.get(2);
        }
        if(!activityname.equals("") && !postid.equals(""))
        {
            // A first segment outside both lists starts nothing and does not finish, so this
            // screen stays open.
            if(activityname.equals("music") || activityname.equals("video") || activityname.equals("album")) {
                Intent startact = new Intent(this, SingleMusic.class);
                startact.putExtra("jid", postid);
                startact.putExtra("notifyID", notifyID);
                startActivity(startact);
                // Must follow startActivity: fadein animates the screen coming in and acthold the
                // one going out.
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
            if(activityname.equals("movie") || activityname.equals("serial") || activityname.equals("animation") || activityname.equals("documentary")) {
                Intent startact = new Intent(this, SingleMovie.class);
                startact.putExtra("jid", postid);
                startact.putExtra("notifyID", notifyID);
                startActivity(startact);
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
        }
        else
        {
            // finish only takes effect after onCreate returns, so Main still starts below.
            this.finish();
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
    }
    @Override
    public void  onRestart()
    {
        // Runs when the stopped screen is brought back.
        super.onRestart();
        this.finish();
        Intent intent = new Intent(ReceiveShareURL.this, Splash.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.acthold);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        if(StatusP.equals("1")) {
            this.finish();
            Intent intent = new Intent(ReceiveShareURL.this, Splash.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Set on every pause, so any later resume of this instance goes to Splash.
        StatusP="1";
    }
}
