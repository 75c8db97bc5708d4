/*
 * Activity that shows the about text loaded from the server and offers email and phone contact.
 * onCreate sets up the typeface, reads the installed version name, queues the content request and
 * wires the email, call and close views. Volley delivers the response later, and its handler
 * writes each array element's "content" field, decoded once and parsed as HTML, into cntpg. A
 * request or parse failure shows a toast instead. Back and close both finish the activity with the
 * same hold and fade transition.
 */
package lanritec.com;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * خروجی:
 * نمایش توضیحات مجموعه
 * امکان ارتباط با مجموعه از این صفحه
 */


public class Release extends AppCompatActivity {
    private Typeface typeface;
    private TextView subjectp;
    /**
     * Holds the installed package's version name, read in onCreate.
     */
    private String VApp;
    private RelativeLayout sendemail;
    private RelativeLayout sendcall;
    /**
     * Target of the loaded content; it is looked up before the request is queued, so the response
     * handler always finds it set.
     */
    private TextView cntpg;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release);

        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        subjectp = (TextView)findViewById(R.id.subjectp);
        subjectp.setTypeface(typeface);

        cntpg = (TextView)findViewById(R.id.cntpg);

        PackageInfo pInfo = null;
        try {
            // Flag 0 asks only for basic package info, which includes versionName.
            pInfo = getBaseContext().getPackageManager()
                    .getPackageInfo(getBaseContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        VApp = pInfo.versionName;

        // Only queues the request; the text appears when the response arrives, after onCreate has
        // returned.
        LoadContentRelease();

        sendemail = (RelativeLayout)findViewById(R.id.sendemail);
        sendcall = (RelativeLayout)findViewById(R.id.sendcall);

        sendemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendEmail();
            }
        });

        sendcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCall();
            }
        });

        View backlayout = findViewById(R.id.close);
        backlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // acthold animates the screen shown next and fadeout animates this one as it
                // leaves.
                finish();
                overridePendingTransition(R.anim.acthold, R.anim.fadeout);
            }
        });
    }

    //ارتباط با مجموعه از طریق تلفن
    private void SendCall() {
        String phone = "+10000000000";
        // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no
        // call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",phone, null));
        startActivity(intent);
    }

    //ارتباط با مجموعه از طریق ایمیل
    private void SendEmail() {
        // ACTION_SENDTO with a mailto URI limits the choice to email apps; the subject is filled
        // in ahead of time.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","contact@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Send From Application Android");
        startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

    //بارگذاری متن درباره ما
    private void LoadContentRelease() {
        // Fetches a JSON array from a fixed path under Splash.APP_DATA_URL.
        JsonArrayRequest releaseReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/release.php",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Each element overwrites the text, so the last element that parses is
                        // what shows; an empty array leaves the view unchanged.
                        for (int b = 0;b < response.length();b++) {
                            try {
                                // The content is URL-decoded once, not twice as in the adapters,
                                // then parsed as HTML so its tags render as formatting.
                                cntpg.setText(Html.fromHtml(URLDecoder.decode(response.getJSONObject(b).getString("content"))));
                            } catch (JSONException e) {
                                // A bad element shows its own toast and the loop goes on with the
                                // next one.
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network and HTTP failures, when no array is delivered at all.
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(releaseReq);
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the close view.
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }
}
