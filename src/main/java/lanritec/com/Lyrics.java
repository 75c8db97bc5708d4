/*
 * Shows the lyrics of one post and lets the user submit lyrics when the server has none. onCreate
 * wires the views, reads the post id from the "pid" extra and calls LoadLyrics. LoadLyrics fetches
 * a JSON array and either shows the returned text or shows the server's message along with the
 * button that opens the entry form. Submitting calls AddLyrics, which sends the typed text with
 * the post id and device id as query parameters, and the SendLyrics flag blocks repeated
 * submissions. The close icon and the back button follow one rule: close the entry form if it is
 * open, otherwise finish with a slide-down transition.
 */
package lanritec.com;

import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lyrics extends AppCompatActivity {
    private TextView lyricstxt,addlyrics,notlyricstxt,subjectp;
    private EditText text_lyrics;
    /**
     * PostID comes from the "pid" extra and IMEI from the secure Android ID; both are appended to
     * request URLs as they are, while the lyrics text is URL-encoded first.
     */
    private String PostID,IMEI;
    private RelativeLayout add_new_lyrics,notlyricstxtly;
    private ImageView ic_close;
    private Typeface typeface;
    /**
     * Guards against sending the same lyrics twice. It is cleared when a submission starts, and
     * a reply with an "error" status or a failed request sets it back.
     */
    private boolean SendLyrics=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyrics);
        // Loaded once from the app's assets and applied to the title, lyrics, message and input
        // views, but not to the add button.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        subjectp=(TextView)findViewById(R.id.subjectp);
        notlyricstxt=(TextView)findViewById(R.id.notlyricstxt);
        lyricstxt=(TextView)findViewById(R.id.lyricstxt);
        subjectp.setTypeface(typeface);
        lyricstxt.setTypeface(typeface);
        notlyricstxt.setTypeface(typeface);
        // The secure Android ID is the device identifier sent with every submission.
        IMEI = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        addlyrics=(TextView)findViewById(R.id.addlyrics);
        text_lyrics=(EditText)findViewById(R.id.txt_lyrics);
        text_lyrics.setTypeface(typeface);
        add_new_lyrics=(RelativeLayout)findViewById(R.id.add_new_lyrics);
        // The form starts hidden and opens only through addlyrics, which LoadLyrics makes visible
        // only for an "error" reply.
        add_new_lyrics.setVisibility(View.GONE);
        addlyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the title with a fixed heading for the entry form and swaps the add
                // button for the form.
                subjectp.setText("\u0627\u0641\u0632\u0648\u062f\u0646 \u0645\u062a\u0646 \u062a\u0631\u0627\u0646\u0647");
                addlyrics.setVisibility(View.GONE);
                add_new_lyrics.setVisibility(View.VISIBLE);
            }
        });
        TextView submit_lyrics=(TextView)findViewById(R.id.submit_lyrics);
        submit_lyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input shows a fixed toast and sends nothing; text made only of spaces is
                // not equal to "" and is sent.
                if (text_lyrics.getText().toString().equals(""))
                {
                    Toast.makeText(Lyrics.this,"\u0645\u062a\u0646 \u062a\u0631\u0627\u0646\u0647 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",Toast.LENGTH_SHORT).show();
                }
                else if (SendLyrics)
                {
                    // Cleared before the request goes out, so further taps do nothing until an
                    // error reply or a failed request re-enables sending.
                    SendLyrics=false;
                    AddLyrics();
                }
            }
        });
        ic_close=(ImageView)findViewById(R.id.ic_close);
        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same rule as onBackPressed, so the icon first closes an open form and only a
                // second tap leaves the screen.
                if (add_new_lyrics.getVisibility()==View.VISIBLE)
                {
                    addlyrics.setVisibility(View.VISIBLE);
                    add_new_lyrics.setVisibility(View.GONE);
                    subjectp.setText("\u0645\u062a\u0646 \u062a\u0631\u0627\u0646\u0647");
                }
                else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }
            }
        });
        notlyricstxtly=(RelativeLayout)findViewById(R.id.notlyricstxtly);
        // A fixed waiting message stays visible until a reply in LoadLyrics replaces or hides it;
        // if the request fails, nothing changes it.
        notlyricstxt.setText("\u0634\u06a9\u06cc\u0628\u0627 \u0628\u0627\u0634\u06cc\u062f ...");
        notlyricstxtly.setVisibility(View.VISIBLE);
        // getExtras() is read without a null check, so the launching intent has to carry a "pid"
        // extra.
        PostID=getIntent().getExtras().getString("pid");
        LoadLyrics();
    }
    /**
     * Handles every element of the reply array in order, so when there are several, the last one
     * decides what is shown. For example, a single element with status "ok" hides the message
     * area, puts its decoded "txt" in lyricstxt and hides the add button.
     */
    private void LoadLyrics()
    {
        JsonArrayRequest req = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/lyrics.php?postid="+PostID,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                // Only the exact status "error" means no lyrics; any other status
                                // value is treated as lyrics found.
                                if (obj.getString("status").equals("error")) {
                                    // The server sends URL-encoded text; the one-argument decode
                                    // uses the platform default charset and turns '+' into a
                                    // space.
                                    notlyricstxt.setText(URLDecoder.decode(obj.getString("txt")));
                                    notlyricstxtly.setVisibility(View.VISIBLE);
                                    addlyrics.setVisibility(View.VISIBLE);
                                } else {
                                    notlyricstxtly.setVisibility(View.INVISIBLE);
                                    lyricstxt.setText(URLDecoder.decode(obj.getString("txt")));
                                    addlyrics.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                // A missing "status" or "txt" key, or an element that is not an
                                // object, lands here; it shows a fixed toast and the loop goes on
                                // with the next element.
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request or an unparseable array only logs and toasts, so the waiting
                // message set in onCreate stays on screen.
                Log.d("Error", "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631",
                        Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }
    /**
     * The caller must clear SendLyrics before calling. Only an "error" reply or a failed request
     * sets the flag back, so after a success it stays false for the rest of this activity.
     */
    private void AddLyrics()
    {
        Toast.makeText(Lyrics.this,"\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u0645\u062a\u0646 \u062a\u0631\u0627\u0646\u0647",Toast.LENGTH_SHORT).show();
        // Encoded with the platform default charset, so spaces become '+' and non-ASCII text
        // becomes percent escapes.
        String LyricsTXT=URLEncoder.encode(text_lyrics.getText().toString());
        JsonArrayRequest req = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/lyrics.php?action=add&postid="+PostID+"&imei="+IMEI+"&lyrics="+LyricsTXT,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                // On "error" the form stays open with the typed text, and
                                // restoring the flag lets the user tap submit again.
                                if (obj.getString("status").equals("error")) {
                                    Toast.makeText(Lyrics.this,URLDecoder.decode(obj.getString("txt")),Toast.LENGTH_SHORT).show();
                                    SendLyrics=true;
                                } else {
                                    // On success the server's message is shown, and both the add
                                    // button and the form are hidden, so this screen offers no
                                    // second submission.
                                    notlyricstxt.setText(URLDecoder.decode(obj.getString("txt")));
                                    notlyricstxtly.setVisibility(View.VISIBLE);
                                    addlyrics.setVisibility(View.GONE);
                                    add_new_lyrics.setVisibility(View.GONE);
                                    subjectp.setText("\u0645\u062a\u0646 \u062a\u0631\u0627\u0646\u0647");
                                }
                            } catch (JSONException e) {
                                // A malformed element only shows a toast and leaves SendLyrics as
                                // it is.
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", "Error: " + error.getMessage());
                SendLyrics=true;
                Toast.makeText(getApplicationContext(),
                        "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631",
                        Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }
    @Override
    public void onBackPressed() {

        // The same rule as the close icon: an open form is closed and the title reset, otherwise
        // the activity finishes with the slide-down animation.
        if (add_new_lyrics.getVisibility()==View.VISIBLE)
        {
            addlyrics.setVisibility(View.VISIBLE);
            add_new_lyrics.setVisibility(View.GONE);
            subjectp.setText("\u0645\u062a\u0646 \u062a\u0631\u0627\u0646\u0647");
        }
        else {
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }
    }
}
