/*
 * Collects a name, an email and a message from three input fields, checks them, and sends them as
 * URL-encoded query parameters in a GET request queued through AppController's Volley queue. The
 * checks stop at the first failing field, show an error on its TextInputLayout and focus it. The
 * response listener reads a JSON array of objects: each object's "status" decides whether the
 * fields are cleared, and its "txt" is decoded and shown in a toast. The custom font is applied to
 * the edit texts and, through reflection, to the floating hints. Leaving by the close layout or
 * the back key finishes with a fade-out transition.
 */
package lanritec.com;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Communication extends AppCompatActivity {

    private TextView subjectp;
    private Typeface typeface;
    private String VApp;
    private EditText input_name,input_email,input_pm;
    private TextInputLayout inp_name,inp_email,inp_pm;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communication);

        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        subjectp = (TextView) findViewById(R.id.subjectp);subjectp.setTypeface(typeface);

        //App version
        PackageInfo pInfo = null;
        // Reads the installed package's version name into VApp. The lookup passes flags 0, so only
        // basic package info is returned.
        try {
            pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        VApp = pInfo.versionName;

        input_name = (EditText) findViewById(R.id.input_name);
        input_email = (EditText) findViewById(R.id.input_email);
        input_pm = (EditText) findViewById(R.id.input_pm);

        final Button btn_send = (Button) findViewById(R.id.btn_send);

        btn_send.setTypeface(typeface);input_name.setTypeface(typeface);input_email.setTypeface(typeface);input_pm.setTypeface(typeface);

        inp_name = (TextInputLayout) findViewById(R.id.input_layout_name);
        inp_email = (TextInputLayout) findViewById(R.id.input_layout_email);
        inp_pm = (TextInputLayout) findViewById(R.id.input_layout_pm);

        // The edit texts already got the shared typeface above. setTypefaceToInputLayout loads the
        // font again and also reaches each floating hint label.
        setTypefaceToInputLayout(inp_name,"fonts/IRSans.ttf");
        setTypefaceToInputLayout(inp_email,"fonts/IRSans.ttf");
        setTypefaceToInputLayout(inp_pm,"fonts/IRSans.ttf");

        final RelativeLayout backlayout = (RelativeLayout) findViewById(R.id.close);
        backlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.acthold, R.anim.fadeout);
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in the order name, email, message and return on the first
                // failure, so only one field is marked and focused per tap. A later field's error
                // stays as its previous check left it.
                if (!validateName()) {
                    return;
                }

                if (!validateEmail()) {
                    return;
                }

                if (!validatePM()) {
                    return;
                }

                   {
                    // Each value is trimmed and URL-encoded before it is joined in, so spaces,
                    // ampersands or equals signs cannot split the query string. For example, "a&b
                    // c" is sent as "a%26b+c".
                    String P_Name = URLEncoder.encode(input_name.getText().toString().trim());
                    String P_Email = URLEncoder.encode(input_email.getText().toString().trim());
                    String P_PM = URLEncoder.encode(input_pm.getText().toString().trim());

                        JsonArrayRequest sendReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/communication.php?t_name=" + P_Name + "&t_email=" + P_Email + "&t_pm=" + P_PM,
                                new Response.Listener<JSONArray>() {
                                    @Override
                                    public void onResponse(JSONArray response) {
                                        // The server may return several objects. Each one shows
                                        // its own toast, and any object whose "status" is "ok"
                                        // clears all three fields. A malformed entry shows the
                                        // connection-error toast, and the loop goes on with the
                                        // next entry.
                                        for (int b = 0; b < response.length(); b++) {
                                       try {
                                            JSONObject obj = response.getJSONObject(b);
                                            if(obj.getString("status").equals("ok")){
                                                input_name.setText("");
                                                input_email.setText("");
                                                input_pm.setText("");
                                            }

                                            // The reply text arrives URL-encoded and is decoded
                                            // once before display. This toast is shown for every
                                            // well-formed entry, whether or not its status is
                                            // "ok".
                                            Toast.makeText(Communication.this, URLDecoder.decode(obj.getString("txt")), Toast.LENGTH_LONG).show();
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            },new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP failures arrive here instead of onResponse. The
                                // fields keep their contents, so the user can tap send again.
                                Log.d("Error", "Error: " + error.getMessage());
                                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            }
                        });
                        AppController.getInstance().addToRequestQueue(sendReq);
                    }
                }
        });
    }

    /**
     * The input is trimmed first, so a name made only of spaces counts as empty. On success, both
     * the error text and the space reserved for it are removed.
     */
    private boolean validateName() {
        if (input_name.getText().toString().trim().equals("")) {
            inp_name.setError("Enter Your Name");
            requestFocus(input_name);
            return false;
        } else {
            inp_name.setError(null);
            inp_name.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateEmail() {

        String email = input_email.getText().toString().trim();

        if (email.equals("") || !isValidEmail(email)) {
            inp_email.setError("Enter Valid Email Address");
            requestFocus(input_email);
            return false;
        } else {
            inp_email.setError(null);
            inp_email.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePM() {
        if (input_pm.getText().toString().trim().equals("")) {
            inp_pm.setError("Enter Your Message");
            requestFocus(input_pm);
            return false;
        } else {
            inp_pm.setError(null);
            inp_pm.setErrorEnabled(false);
        }

        return true;
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void requestFocus(View view) {
        // The keyboard mode changes only when the view actually takes focus. It then forces the
        // soft keyboard to show so the user can correct the field.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void setTypefaceToInputLayout(TextInputLayout inputLayout, String fontPath) {
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
        inputLayout.getEditText().setTypeface(tf);

        // The floating hint is drawn by a private helper, so its paint is reached via reflection
        try {
            // Reads the layout's private helper and then the helper's private paint by field name.
            // If either field is absent or cannot be accessed, the exception is swallowed, and
            // only the edit text keeps the font.
            Field mCTHelperF = inputLayout.getClass().getDeclaredField("mCollapsingTextHelper");
            mCTHelperF.setAccessible(true);
            Object mCTHelperO = mCTHelperF.get(inputLayout);
            Field tpf = mCTHelperO.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            TextPaint mtp = (TextPaint) tpf.get(mCTHelperO);
            mtp.setTypeface(tf);
        }catch(Exception e){

        }

    }

    /**
     * Back behaves like the close layout: it finishes and plays acthold for the screen that
     * returns and fadeout for this one.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }
}
