/*
 * Lets the user pick one of five servers and keeps the choice only after that server answers a
 * status check. On save, the checked radio button is mapped to an ID in SID and a base URL in
 * SURL, the loader is shown, and RequestToURL runs 700 ms later. The request asks SURL for a JSON
 * array and looks at the first element's check_status. Only "ok" stores SID under "server" in the
 * "Setting" preferences and returns to Splash; any other answer or error shows a toast and leaves
 * the preferences as they were. The sendRq flag stops further save taps until a request's listener
 * clears it.
 */
package lanritec.com;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;

public class Servers extends AppCompatActivity {
    /**
     * Static, but reassigned on every onCreate; the editor is what RequestToURL uses to persist
     * the confirmed server.
     */
    private  static SharedPreferences SettingApp;
    private  static SharedPreferences.Editor edsp;
    private ProgressBar pgbar;
    /**
     * SID and SURL are set by the save click and read later by RequestToURL and its response
     * listener; ServerIDs holds the stored choice used to pre-check a button.
     */
    private String SID = "", SURL = "", ServerIDs = "";
    /**
     * True while no status request is pending; the save handler clears it and only the Volley
     * listeners set it back.
     */
    private boolean sendRq=true;
      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.servers);

          // Font Path or Assets
          Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

          //Radiobutton
          final RadioButton S1=(RadioButton)findViewById(R.id.s1);
          final RadioButton S2=(RadioButton)findViewById(R.id.s2);
          final RadioButton S3=(RadioButton)findViewById(R.id.s3);
          final RadioButton S4=(RadioButton)findViewById(R.id.s4);
          final RadioButton S5=(RadioButton)findViewById(R.id.s5);

          S1.setTypeface(typeface);
          S2.setTypeface(typeface);
          S3.setTypeface(typeface);
          S4.setTypeface(typeface);
          S5.setTypeface(typeface);


          // Back to splash
          RelativeLayout close_ly = (RelativeLayout) findViewById(R.id.close);
          // Returns to Splash without writing anything, so the stored server stays unchanged.
          close_ly.setOnClickListener(new View.OnClickListener() {
                @Override
                  public void onClick(View v) {
                    Intent i_Main = new Intent(Servers.this, Splash.class);
                    Servers.this.startActivity(i_Main);
                      Servers.this.overridePendingTransition(R.anim.fadein, R.anim.acthold);
                      Servers.this.finish();
                }
            });

          // Shared Preferences
          pgbar = (ProgressBar)findViewById(R.id.loader);
          SettingApp = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
          edsp = SettingApp.edit();

          // With no stored value, "s1" is used, so on first launch the first button starts
          // checked.
          ServerIDs = SettingApp.getString("server", null);
          if (ServerIDs==null)ServerIDs="s1";

          final RadioGroup rg_server = (RadioGroup) findViewById(R.id.rg_server);
          Button btn_save = (Button)findViewById(R.id.btn_save);

          // At most one of these matches; a stored value outside s1–s5 leaves the buttons in their
          // layout state.
          if (ServerIDs.equals("s1"))S1.setChecked(true);
          if (ServerIDs.equals("s2"))S2.setChecked(true);
          if (ServerIDs.equals("s3"))S3.setChecked(true);
          if (ServerIDs.equals("s4"))S4.setChecked(true);
          if (ServerIDs.equals("s5"))S5.setChecked(true);

          btn_save.setTypeface(typeface);
          btn_save.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Taps made while a request is in flight skip this block entirely, so only one
                  // status request runs at a time.
                  if (sendRq) {
                      sendRq = false;

                      // When no button is checked this is -1, no branch below matches, and SID and
                      // SURL keep whatever they held before.
                      int selectedId = rg_server.getCheckedRadioButtonId();
                      if (selectedId == S1.getId()) {
                          SID = "s1";
                          SURL = "http://203.0.113.10";
                      }
                      if (selectedId == S2.getId()) {
                          SID = "s2";
                          SURL = "http://server2.example";
                      }
                      if (selectedId == S3.getId()) {
                          SID = "s3";
                          SURL = "http://server3.example";

                      }
                      if (selectedId == S4.getId()) {
                          SID = "s4";
                          SURL = "http://server4.example";
                      }
                      if (selectedId == S5.getId()) {
                          SID = "s5";
                          SURL = "http://server5.example";
                      }
                      pgbar.setVisibility(View.VISIBLE);

                      // The Handler is created on the main thread, so RequestToURL also runs
                      // there, 700 ms after the loader appears.
                      Handler hnd = new Handler();
                      hnd.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              RequestToURL();
                          }
                      }, 700L);
                  }
              }
          });
      }


    /**
     * Builds a Volley request for a status path under SURL and hands it to the AppController
     * queue; both listeners run on the main thread and end by hiding the loader and setting sendRq
     * back to true.
     */
    public void RequestToURL(){

        JsonArrayRequest reqChS = new JsonArrayRequest(SURL+"/app/android/2.5/status.php",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            // Only element 0 is examined; an empty array or a missing key throws
                            // JSONException, which the catch below turns into the same error
                            // toast.
                            if (response.getJSONObject(0).getString("check_status").equals("ok")) {
                                // commit writes synchronously, so the new server is saved before
                                // Splash starts.
                                edsp.putString("server",SID);
                                edsp.commit();

                                Intent i_Main = new Intent(Servers.this, Splash.class);
                                startActivity(i_Main);

                                overridePendingTransition(R.anim.fadein, R.anim.acthold);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both the ok and not-ok paths, so the save button is enabled
                        // again either way.
                        pgbar.setVisibility(View.GONE);
                        sendRq=true;

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and HTTP failures land here and reset the same state as the response
                // path.
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                pgbar.setVisibility(View.GONE);
                sendRq=true;

            }
        });

        AppController.getInstance().addToRequestQueue(reqChS);

    }


}
