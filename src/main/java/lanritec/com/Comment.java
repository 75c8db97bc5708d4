/*
 * Shows the comments of one post in a paged grid and lets the user post a new comment or a reply.
 * onCreate reads the post id and type from the intent, wires the views and calls LoadComment,
 * which fetches page 1 and replaces the list. Scrolling to the bottom calls LoadCommentPage to
 * append later pages, and ReloadList stops a new page load from starting while one is pending.
 * SendComment sends the text with the saved name and email and the current ParentID; if either is
 * missing, GoTOFastSetting asks for them first. The reply target lives in static fields so that
 * CommentAdapter can set it through ReplyCM.
 */
package lanritec.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends AppCompatActivity {

    private GridView gridview;
    private CommentAdapter cmadap;
    /**
     * The adapter is built on this same list object, so every load changes it in place and then
     * calls notifyDataSetChanged instead of swapping lists.
     */
    private List<CommentAppL> cmList = new ArrayList<CommentAppL>();
    private RelativeLayout notcmtxtly;
    private SwipeRefreshLayout swpref;
    private static Context cont;
    /**
     * These fields are static so the static ReplyCM and CancelReply can reach them; each onCreate
     * overwrites them with the newest activity's objects, so ReplyCM must not run before onCreate
     * has set them.
     */
    private static InputMethodManager imm;
    private String PostID, PostType, IMEI, My_Name, My_Email;
    private static SharedPreferences SettingApp;
    private static SharedPreferences.Editor edsp;
    private TextView notcmtxt, subjectp;
    private ImageView SendCM, ic_close;
    /**
     * pnum is the page last asked for and starts at 1. loadcountpost is the length of the last
     * response that held comment rows, header included, and is 0 when the first page had none.
     */
    private int pnum = 1, loadcountpost = 0;
    /**
     * ReloadList is true while another page may be requested; the scroll listener sets it false
     * before each page load, and only setTimeLoadAP or LoadComment set it true again.
     */
    private boolean ReloadList = true, PermSendCM = true;
    private static EditText text_comment;
    private ProgressBar sendloader;
    /**
     * ParentID "0" means a top-level comment; otherwise it holds the id of the comment being
     * answered and is sent as the parent parameter.
     */
    private static String ParentID = "0"; private static RelativeLayout replycancel, replyly; private static TextView Replytxt;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);
        // Loaded once and reused for the activity's text views and for the name and email dialog.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        notcmtxtly = (RelativeLayout) findViewById(R.id.notcmtxtly);
        subjectp = (TextView) findViewById(R.id.subjectp);
        notcmtxt = (TextView) findViewById(R.id.notcmtxt);
        text_comment = (EditText) findViewById(R.id.text_comment);
        SendCM = (ImageView) findViewById(R.id.send);

        subjectp.setTypeface(typeface);
        notcmtxt.setTypeface(typeface);
        text_comment.setTypeface(typeface);

        //setup
        sendloader = (ProgressBar) findViewById(R.id.sendloader);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        cont = Comment.this;
        SettingApp = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
        edsp = SettingApp.edit();
        My_Name = SettingApp.getString("name", null);
        My_Email = SettingApp.getString("email", null);
        // A null preference means nothing has been saved yet; turning it into "" lets the send
        // click route the user to GoTOFastSetting.
        if (My_Name == null) { My_Name = ""; } if (My_Email == null) { My_Email = ""; }
        // The send button stays hidden behind the spinner until the first load succeeds or fails.
        sendloader.setVisibility(View.VISIBLE);
        SendCM.setVisibility(View.INVISIBLE);

        // CancelReply uses imm and text_comment, so it has to run after both are set above; here
        // it hides the reply bar and sets ParentID to "0".
        replycancel = (RelativeLayout) findViewById(R.id.replycancel); replyly = (RelativeLayout) findViewById(R.id.replyly); Replytxt = (TextView) findViewById(R.id.replytxt); CancelReply();
        replycancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CancelReply();
            }
        });

        // Assumes the extras are present; pid and ptype are placed unencoded into every request
        // URL.
        Bundle intp = getIntent().getExtras();
        PostID = intp.getString("pid");
        PostType = intp.getString("ptype");

        swpref = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadComment();
            }
        });

        ic_close = (ImageView) findViewById(R.id.ic_close);
        ic_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        });

        // The ANDROID_ID value is what SendComment sends as the imei parameter.
        IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        gridview = (GridView) findViewById(R.id.gridview);

        cmadap = new CommentAdapter(Comment.this, cmList);
        gridview.setAdapter(cmadap);
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row comes into view, e.g. 40 items with 8 visible gives a
                // first visible row of 32 = 40 - 8. pnum grows before the call; if LoadCommentPage
                // then makes no request, ReloadList stays false and paging stays off until a
                // pull-to-refresh runs LoadComment.
                if (totalItemCount > 0 && ReloadList && firstVisibleItem == (totalItemCount - visibleItemCount)) { pnum++; ReloadList = false; LoadCommentPage(pnum); }
            }
        });

        LoadComment();

        SendCM.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only the empty string is refused; text made only of spaces passes this check.
                if (text_comment.getText().toString().equals("")) {
                    Toast.makeText(Comment.this, "نظر خود را بنویسید", Toast.LENGTH_LONG).show();
                } else if (My_Name.equals("") || My_Email.equals("")) {
                    GoTOFastSetting();
                } else {
                    // PermSendCM blocks double sends. It is re-armed 600 ms after an "ok" status,
                    // and at once on any other reply or a network error.
                    if (PermSendCM) { PermSendCM = false; SendComment(); }
                }
            }
        });

    }

    /**
     * Reloads from page 1: it drops any reply target and, once the reply arrives, replaces the
     * whole list with the server's first page.
     */
    private void LoadComment() {
        // pnum is reset before the URL is built, so this request always asks for page 1 and later
        // pages count on from it.
        pnum = 1;
        CancelReply();

        // In the response, element 0 is a header carrying comment_count, and every later element
        // is one comment row.
        JsonArrayRequest commentsReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/loadcomment.php?postid=" + PostID+"&posttype="+PostType+"&pnum=" + pnum,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The old list stays on screen until the response arrives and is cleared
                        // only here. Paging starts again from this first page.
                        cmList.clear(); cmadap.notifyDataSetChanged(); loadcountpost = 0; ReloadList = true;

                        for (int b = 0; b < response.length(); b++) {
                            try {
                                JSONObject obj = response.getJSONObject(b);

                                // The header row only updates the wait_cm text with the count; it
                                // never becomes a list item.
                                if (b == 0) {
                                    TextView Wait_CM = (TextView) findViewById(R.id.wait_cm);
                                    Wait_CM.setText("در حال بررسی : " + obj.getString("comment_count") + " نظر");
                                } else {
                                    CommentAppL LoadCM = new CommentAppL();
                                    LoadCM.setID(obj.getString("cm_id"));
                                    LoadCM.setType(obj.getString("cm_type"));
                                    LoadCM.setName(obj.getString("cm_name"));
                                    LoadCM.setTime(obj.getString("cm_time"));
                                    LoadCM.setComment(obj.getString("cm_comment"));
                                    cmList.add(LoadCM); cmadap.notifyDataSetChanged(); swpref.setRefreshing(false);
                                    notcmtxtly.setVisibility(View.INVISIBLE);
                                    // The whole array length is stored, header included, e.g. one
                                    // header plus 39 rows gives 40, the value that LoadCommentPage
                                    // and setTimeLoadAP test.
                                    loadcountpost = response.length();
                                }

                            } catch (JSONException e) { e.printStackTrace(); Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show(); }
                        }

                        // With no comment row in this response, loadcountpost is still 0 and the
                        // empty notice is shown.
                        if (loadcountpost == 0) { notcmtxtly.setVisibility(View.VISIBLE); }
                        // Runs on every successful reply, even an empty one, so the spinner gives
                        // way to the send button.
                        swpref.setRefreshing(false); sendloader.setVisibility(View.INVISIBLE); SendCM.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the previous list stays on screen; only the indicators are reset.
                swpref.setRefreshing(false); sendloader.setVisibility(View.INVISIBLE); SendCM.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });

        // The list has not changed yet at this point; the real update happens in the listener.
        cmadap.notifyDataSetChanged();
        // Volley calls the listeners on the main thread, so they may touch views and fields
        // directly.
        AppController.getInstance().addToRequestQueue(commentsReq);
    }

    /**
     * LoadPageNum is the pnum that the scroll listener has just incremented.
     */
    private void LoadCommentPage(final int LoadPageNum) {

        // A last response shorter than 40 entries is taken as the final page, so no request is
        // made and ReloadList stays false.
        if (loadcountpost >= 40) {

            // Starting a page load drops any reply target and hides the send button until the
            // reply comes back.
            CancelReply(); sendloader.setVisibility(View.VISIBLE); SendCM.setVisibility(View.INVISIBLE);

            JsonArrayRequest commentsReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/loadcomment.php?postid=" + PostID + "&posttype=" + PostType + "&pnum=" + LoadPageNum,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // Unlike LoadComment, rows are appended after the existing ones and
                            // the list is never cleared.
                            for (int b = 0; b < response.length(); b++) {
                                try {
                                    JSONObject obj = response.getJSONObject(b);

                                    if (b == 0) {
                                        TextView Wait_CM = (TextView) findViewById(R.id.wait_cm);
                                        Wait_CM.setText("در حال بررسی : " + obj.getString("comment_count") + " نظر");
                                    } else {
                                        CommentAppL LoadCM = new CommentAppL();
                                        LoadCM.setID(obj.getString("cm_id"));
                                        LoadCM.setType(obj.getString("cm_type"));
                                        LoadCM.setName(obj.getString("cm_name"));
                                        LoadCM.setTime(obj.getString("cm_time"));
                                        LoadCM.setComment(obj.getString("cm_comment"));
                                        cmList.add(LoadCM); cmadap.notifyDataSetChanged(); swpref.setRefreshing(false);
                                        // setTimeLoadAP(true) runs once per appended row, and each
                                        // call schedules its own 500 ms check.
                                        setTimeLoadAP(true); notcmtxtly.setVisibility(View.INVISIBLE);
                                        // If the response holds only the header, neither
                                        // loadcountpost nor ReloadList changes here, so no further
                                        // page is requested.
                                        loadcountpost = response.length();
                                    }

                                } catch (JSONException e) { e.printStackTrace(); Log.e("Error Name : ", e.toString()); pnum = pnum - 1; setTimeLoadAP(false); Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show(); }
                            }

                            swpref.setRefreshing(false); sendloader.setVisibility(View.INVISIBLE); SendCM.setVisibility(View.VISIBLE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sendloader.setVisibility(View.INVISIBLE); SendCM.setVisibility(View.VISIBLE);
                    // pnum is moved back so that the next scroll asks for the same page again, and
                    // ReloadList is re-armed at once.
                    pnum = pnum - 1; setTimeLoadAP(false); Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
            });

            cmadap.notifyDataSetChanged();
            AppController.getInstance().addToRequestQueue(commentsReq);

        }
    }

    /**
     * With true, ReloadList is re-armed after 500 ms, but only if the last page had exactly 40
     * entries: 40 allows another page, while 25 leaves paging off. With false, it is re-armed at
     * once after a failure.
     */
    private void setTimeLoadAP(boolean CheckUpdate) {
        if (CheckUpdate) {
            // Created on the main thread, so the delayed check runs on the main looper together
            // with the scroll listener.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadcountpost == 40) {
                        ReloadList = true;
                    }
                }
            }, 500); //500 is delay time in milliseconds.
        } else {
            ReloadList = true;
        }
    }

    /**
     * The caller must have set PermSendCM false; every reply path, success, other status, parse
     * error or network error, sets it true again.
     */
    public void SendComment() {

        sendloader.setVisibility(View.VISIBLE); SendCM.setVisibility(View.INVISIBLE);
        // The one-argument URLEncoder.encode uses the platform default charset; the email, IMEI,
        // PostID and PostType are added to the URL as they are.
        String CMNames = URLEncoder.encode(My_Name);
        String CMTexts = URLEncoder.encode(text_comment.getText().toString());

        // ParentID is read when the URL is built, so a reply target chosen after this point does
        // not affect this send.
        JsonArrayRequest sendReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/comment.php?postid=" + PostID + "&posttype=" + PostType + "&name=" + CMNames + "&email=" + My_Email + "&imei=" + IMEI + "&comment=" + CMTexts + "&parent=" + ParentID,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Each element carries a status and a URL-encoded txt message that is
                        // shown to the user.
                        for (int b = 0; b < response.length(); b++) {
                            try {
                                JSONObject obj = response.getJSONObject(b);

                                String objstatus = obj.getString("status");
                                // Only an "ok" status clears the field and the reply target;
                                // any other reply lifts PermSendCM's lock at once.
                                if (objstatus.equals("ok")) {
                                    // The reply target is dropped at once, but the text field is
                                    // cleared only after the 600 ms delay below.
                                    CancelReply();
                                    Handler hands = new Handler();
                                    hands.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            PermSendCM = true; text_comment.setText(""); imm.hideSoftInputFromWindow(text_comment.getWindowToken(), 0);
                                        }
                                    }, 600); //600 is delay time in milliseconds.
                                } else { PermSendCM = true; }

                                // The server's message is decoded and shown for every status, not
                                // only for "ok".
                                Toast.makeText(Comment.this, URLDecoder.decode(obj.getString("txt")), Toast.LENGTH_LONG).show();

                            } catch (JSONException e) { e.printStackTrace(); PermSendCM = true; Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show(); }
                        }

                        sendloader.setVisibility(View.INVISIBLE); SendCM.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendloader.setVisibility(View.INVISIBLE); SendCM.setVisibility(View.VISIBLE);
                PermSendCM = true; Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(sendReq);

    }

    /**
     * Opens a dialog that asks for a name and an email. A valid save stores both, updates My_Name
     * and My_Email, and sends the comment that was waiting.
     */
    private void GoTOFastSetting() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(Comment.this);
        // The dialog is created from the builder and the inflated layout is set on it before it is
        // shown.
        final AlertDialog alertcn = alert.create();
        final View layout = getLayoutInflater().inflate(R.layout.commentsettingdial, null);
        alertcn.setView(layout);
        alertcn.show();

        TextView setting_title = (TextView) layout.findViewById(R.id.setting_title), setting_name = (TextView) layout.findViewById(R.id.setting_name), setting_email = (TextView) layout.findViewById(R.id.setting_email);
        final EditText setting_name_value = (EditText) layout.findViewById(R.id.setting_name_value), setting_email_value = (EditText) layout.findViewById(R.id.setting_email_value);
        setting_title.setTypeface(typeface); setting_name.setTypeface(typeface); setting_name_value.setTypeface(typeface); setting_email.setTypeface(typeface); setting_email_value.setTypeface(typeface);

        TextView setting_save = (TextView) layout.findViewById(R.id.setting_save), setting_cancel = (TextView) layout.findViewById(R.id.setting_cancel);
        setting_save.setTypeface(typeface); setting_cancel.setTypeface(typeface);

        // After 500 ms, once the dialog is on screen, the keyboard is hidden and then shown again
        // for the name field.
        Handler handlers = new Handler();
        handlers.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(setting_name_value.getWindowToken(), 0);
                imm.showSoftInput(setting_name_value, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);

        setting_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String val_name = setting_name_value.getText().toString(), val_email = setting_email_value.getText().toString();
                // Both fields must be non-empty before the email is checked with isEmailValid.
                if (val_name.equals("") || val_email.equals("")) { Toast.makeText(Comment.this, "مشخصات را کامل وارد کنید", Toast.LENGTH_SHORT).show(); } else {
                    if (isEmailValid(val_email)) {
                        // commit writes the values at once; later onCreate calls read them back
                        // from the "name" and "email" keys.
                        edsp.putString("name", val_name); edsp.putString("email", val_email); edsp.commit();
                        My_Name = val_name; My_Email = val_email;
                        // Goes through the PermSendCM check, so a second tap before the dismiss
                        // sends nothing more.
                        if (PermSendCM) { PermSendCM = false; SendComment(); }
                        // The dialog is dismissed 300 ms after a valid save.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() { alertcn.dismiss(); }
                        }, 300); //300 is delay time in milliseconds.
                    } else { Toast.makeText(Comment.this, "آدرس ایمیل نامعتبر می باشد", Toast.LENGTH_SHORT).show(); }
                }

            }
        });

        // Cancel only closes the dialog; the typed comment stays and nothing is sent.
        setting_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() { alertcn.dismiss(); }
                }, 300); //300 is delay time in milliseconds.

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Uses the same slide-down exit animation as the close icon.
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    public static boolean isEmailValid(String email) { boolean isValid = false; String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"; CharSequence inputStr = email; Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE); Matcher matcher = pattern.matcher(inputStr); if (matcher.matches()) { isValid = true; } return isValid; }

    /**
     * Called from CommentAdapter's reply tap. It sets ParentID so that the next send goes out as a
     * reply, shows the reply bar with the name, and moves focus and the keyboard to the comment
     * field.
     */
    public static void ReplyCM(String CMName, String CMID) { ParentID = CMID; Replytxt.setText("پاسخ به نظر \"" + CMName + "\""); replyly.setVisibility(View.VISIBLE); text_comment.requestFocus(); imm.hideSoftInputFromWindow(text_comment.getWindowToken(), 0); imm.showSoftInput(text_comment, InputMethodManager.SHOW_IMPLICIT); }

    /**
     * Hides the reply bar and sets ParentID back to "0", so the next send is a top-level comment.
     */
    private void CancelReply() { replyly.setVisibility(View.GONE); ParentID = "0"; imm.hideSoftInputFromWindow(text_comment.getWindowToken(), 0); }

}
