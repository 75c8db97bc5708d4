/*
 * Shows a splash screen while the app's index JSON loads, then opens Main once four flags are all
 * true. ReqJson requests a JSON array from the selected mirror and saves it in shared preferences.
 * It reads update and link settings from element 11 and may open an update dialog. That dialog
 * downloads an APK with DownloadFileFromURL, compares its signature with the installed package and
 * launches the installer. GoToMain polls every second for the flags set by the logo timer, the
 * response handler, the version check and the first-run help dialog. UrlSet must run before
 * ReqJson so the request goes to the chosen server.
 */
package lanritec.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    /**
     * Preferences file "ContentJson" that receives the raw response array; it is static and
     * assigned only inside the response handler.
     */
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor ed;
    /**
     * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    public static final String APP_DATA_URL_S1 = "http://203.0.113.1";
    public static final String APP_DATA_URL_S2 = "http://mirror2.example";
    public static final String APP_DATA_URL_S3 = "http://mirror3.example";
    public static final String APP_DATA_URL_S4 = "http://mirror4.example";
    public static final String APP_DATA_URL_S5 = "http://mirror5.example";
    public static final String APP_Version = "2.5";
    /**
     * Base URL for ReqJson; it is static, and UrlSet overwrites it from the "server" setting
     * before each launch's request.
     */
    public static String APP_DATA_URL = APP_DATA_URL_S1;
    /**
     * These link fields stay empty until a response's element 11 parses, because only the response
     * handler fills them.
     */
    public static String SiteURL = "";
    public static String SiteURLShare = "";
    public static String ShareAppURL = "";
    public static String TelegramURL = "";
    public static String InstagramURL = "";
    private AnimationSet animation;
    private ProgressBar progBar;
    private RelativeLayout errorlayout;
    /**
     * The four gates GoToMain waits for. GoToMain_Logo becomes true about 5 s after onCreate.
     * GoToMain_Load becomes true after any response. GoToMain_ST becomes true only when no newer
     * version exists. GoToHelp sets GoToHelpPage false while the help dialog is pending.
     */
    private boolean GoToHelpPage = true, GoToMain_Load = false, GoToMain_Logo = false, GoToMain_ST = false;
    private Typeface tf;
    private ImageView ic_refresh;
    /**
     * Handler of the latest poll; GoToMain replaces it on each tick, and onDestroy clears it.
     */
    private Handler hndl;
    private SharedPreferences SettingApp;
    private SharedPreferences.Editor edsp;
    private String SetVal;
    private TextView versionapptxt;
    private String ServerIDs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        setContentView(R.layout.splash);
        tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        errorlayout = (RelativeLayout) findViewById(R.id.errorlayout);
        ic_refresh = (ImageView) findViewById(R.id.ic_refresh);
        SettingApp = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
        edsp = SettingApp.edit();
        // A missing "downloadwith" value becomes the string "null", so the equals calls below
        // cannot throw.
        SetVal = SettingApp.getString("downloadwith", null);
        if (SetVal == null)
            SetVal = "null";
        if (SetVal.equals("app") || SetVal.equals("share"))
            GoToHelpPage = true;
        // Opens the server chooser and finishes the splash, so the server change takes effect on
        // the next splash launch through UrlSet.
        RelativeLayout GoToServerSetting = (RelativeLayout) findViewById(R.id.GoToServerSetting);
        GoToServerSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Splash.this, Servers.class));
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
                finish();
            }
        });
        versionapptxt = (TextView) findViewById(R.id.versionapptxt);
        versionapptxt.setText("نسخه " + APP_Version + " اپلیکیشن اندروید نوای آهنگ");
        versionapptxt.setTypeface(tf);
        // Two-second decelerating fade-in, used for the logo.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(2000);
        animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        final ImageView LogoImg = (ImageView) findViewById(R.id.logo);
        Handler handl = new Handler();
        // Shows the logo after 1000 ms and sets GoToMain_Logo 4000 ms later. The splash therefore
        // stays at least about 5 s even when the data arrives sooner.
        handl.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogoImg.setAnimation(animation);
                LogoImg.setVisibility(View.VISIBLE);
                Handler handls = new Handler();
                handls.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GoToMain_Logo = true;
                    }
                }, 4000);
            }
        }, 1000);


        progBar = (ProgressBar) findViewById(R.id.load);
        if (progBar != null) {
            progBar.setVisibility(View.VISIBLE);
            progBar.setIndeterminate(true);
            // Multiplies the indeterminate drawable's colors by white.
            progBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        // Retry after an error: hides the error layout, brings the progress bar back and sends the
        // same request again.
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorLay("hide");
                ReqJson();
            }
        });
        // UrlSet must come before ReqJson, because the request URL is built from APP_DATA_URL.
        // Polling starts at once and simply waits for the flags.
        UrlSet();
        GoToMain();
        ReqJson();
    }

    private void UrlSet() {
        // No stored server means "s1". An id outside s1 to s5 leaves APP_DATA_URL at its current
        // value, which starts as APP_DATA_URL_S1.
        ServerIDs = SettingApp.getString("server", null);
        if (ServerIDs == null)
            ServerIDs = "s1";
        if (ServerIDs.equals("s1"))
            APP_DATA_URL = APP_DATA_URL_S1;
        if (ServerIDs.equals("s2"))
            APP_DATA_URL = APP_DATA_URL_S2;
        if (ServerIDs.equals("s3"))
            APP_DATA_URL = APP_DATA_URL_S3;
        if (ServerIDs.equals("s4"))
            APP_DATA_URL = APP_DATA_URL_S4;
        if (ServerIDs.equals("s5"))
            APP_DATA_URL = APP_DATA_URL_S5;
    }

    private void ReqJson() {
        // getDimension returns pixels, so dividing by density gives back the dp value. For
        // example, 12 px at density 2.0 gives fnum=6.
        int countpf = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);
        // Produces APP_DATA_URL + "/app/android/2.5/index.php?fnum=" + countpf, so the server sees
        // the running version in the path.
        JsonArrayRequest indexReq = new JsonArrayRequest(APP_DATA_URL + "/app/android/" + APP_Version + "/index.php?fnum=" + countpf, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The help check runs on every response, before parsing, so it happens even when
                // element 11 is malformed.
                GoToHelp();
                try {
                    // Expects element 11 to hold an "updatestatus" array. A missing index or key
                    // throws JSONException and shows the error layout, and GoToMain_ST keeps its
                    // earlier value.
                    JSONObject obj = response.getJSONObject(11).getJSONArray("updatestatus").getJSONObject(0);
                    appNV = obj.getString("version_app").trim();
                    file_new_v_url = obj.getString("url_app").trim();
                    // Versions are compared as numbers. With APP_Version "2.5" and version_app
                    // "2.6", 2.5 < 2.6, so the update dialog opens.
                    this_version = Double.parseDouble(APP_Version);
                    new_version = Double.parseDouble(obj.getString("version_app"));

                    SiteURL = obj.getString("site_url").trim();
                    SiteURLShare = obj.getString("site_urlshare").trim();
                    ShareAppURL = obj.getString("shareapp_url").trim();
                    TelegramURL = obj.getString("telegram_url").trim();
                    InstagramURL = obj.getString("instagram_url").trim();

                    // When a newer version exists, GoToMain_ST stays false. The poll then never
                    // opens Main, and the non-cancelable update dialog is the only path forward.
                    GoToMain_ST = true;
                    if (this_version < new_version) {
                        GoToMain_ST = false;
                        // The changes text is URL-decoded here and rendered as HTML inside
                        // UpdateStarter.
                        UpdateStarter(obj.getString("version_app"), URLDecoder.decode(obj.getString("changes_app")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorLay("show");
                }
                // Set even when parsing failed. The whole response is then stored under
                // "contentpage", and commit writes it synchronously.
                GoToMain_Load = true;
                PageContent = getApplicationContext().getSharedPreferences("ContentJson", MODE_PRIVATE);
                ed = PageContent.edit();
                ed.putString("contentpage", response.toString());
                ed.commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors show the error layout with its refresh icon; no flag
                // changes.
                ErrorLay("show");
            }
        });
        // Queued on the queue held by AppController, and both callbacks run on the main thread.
        AppController.getInstance().addToRequestQueue(indexReq);
    }

    // Checks every second until loading, logo animation, update check and help are all done. The
    // check is posted on hndl, so onDestroy can stop it.
    private void GoToMain() {
        // Each tick creates a new Handler and stores it in hndl. The handler holding the only
        // pending callback is then always the one onDestroy clears.
        hndl = new Handler();
        hndl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GoToMain_Load && GoToMain_Logo && GoToMain_ST && GoToHelpPage) {
                    finish();
                    startActivity(new Intent(Splash.this, Main.class));
                    overridePendingTransition(R.anim.fadein, R.anim.acthold);
                } else
                    GoToMain();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending poll, so Main is not started after the splash has been destroyed.
        hndl.removeCallbacksAndMessages(null);
    }

    /**
     * "show" fades in the error layout and hides the progress bar, "hide" does the reverse, and
     * any other value changes nothing.
     */
    private void ErrorLay(String StatusL) {
        Animation fadeIn_E = new AlphaAnimation(0, 1);
        fadeIn_E.setInterpolator(new DecelerateInterpolator());
        fadeIn_E.setDuration(600);
        AnimationSet animation_fadein = new AnimationSet(false);
        animation_fadein.addAnimation(fadeIn_E);
        Animation fadeOut_E = new AlphaAnimation(1, 0);
        fadeOut_E.setInterpolator(new DecelerateInterpolator());
        fadeOut_E.setDuration(600);
        AnimationSet animation_fadeout = new AnimationSet(false);
        animation_fadeout.addAnimation(fadeOut_E);
        if (StatusL.equals("show")) {
            errorlayout.setAnimation(fadeIn_E);
            errorlayout.setVisibility(View.VISIBLE);
            progBar.setVisibility(View.INVISIBLE);
        }
        if (StatusL.equals("hide")) {
            errorlayout.setAnimation(fadeOut_E);
            errorlayout.setVisibility(View.INVISIBLE);
            progBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the APK named by the first argument into external storage, under a file name built
     * from appNV. It shows progress in pDialog and runs the installer only after the signature
     * check.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog makes onCreateDialog build pDialog before any onProgressUpdate call uses
            // it.
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getContentLength returns -1 when the length is unknown, and then no progress is
                // published.
                int lenghtOfFile = conection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/novaplay-app-" + appNV + ".apk");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Uses long arithmetic before the int cast. For example, 512000 of 1024000
                    // bytes gives 51200000 / 1024000 = 50.
                    if (lenghtOfFile > 0) publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
            } finally {
                // Closes the streams when the try block exited early; closing an already closed
                // file or buffered stream again does nothing.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The percent string becomes an int in the 0–100 range set by setMax(100).
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            dismissDialog(progress_bar_type);
            // Rebuilds the same path that doInBackground wrote, so appNV must not change between
            // the two.
            File apkFile = new File(Environment.getExternalStorageDirectory().toString() + "/novaplay-app-" + appNV + ".apk");
            // A file that fails the check is deleted and the error layout is shown instead of the
            // installer.
            if (!isSignedLikeThisApp(apkFile)) {
                apkFile.delete();
                ErrorLay("show");
                return;
            }
            // ACTION_VIEW on a file URI with the package-archive MIME type hands the APK to the
            // system installer.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Filled by the response handler and read by the download task and the update button.
     */
    private double this_version = 0;
    private double new_version = 0;
    private String appNV = "";
    private static String file_new_v_url = "";
    private ProgressDialog pDialog;

    /**
     * Returns false when the archive is unreadable, has no signatures or has a different package
     * name. It also returns false when this package cannot be found. Otherwise it requires the
     * signature arrays to match element by element, in order.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * First-run help. Until "page_splash" in prefs "help" equals "ok", it shows a dialog and holds
     * GoToHelpPage false. The button waits 300 ms, opens HelpDownload, finishes the splash and
     * stores "ok", so later launches skip the dialog.
     */
    private void GoToHelp() {
        final SharedPreferences Help_St = getApplicationContext().getSharedPreferences("help", MODE_PRIVATE);
        final SharedPreferences.Editor edspb = Help_St.edit();
        String My_Val_ST = Help_St.getString("page_splash", null);
        if (My_Val_ST == null)
            My_Val_ST = "";
        if (!My_Val_ST.equals("ok")) {
            GoToHelpPage = false;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            final AlertDialog alertcn = alert.create();
            View layout = getLayoutInflater().inflate(R.layout.helpdial, null);
            alertcn.setView(layout);
            // A touch outside does not close the dialog, so the button is the intended way out.
            alertcn.setCanceledOnTouchOutside(false);
            alertcn.show();
            final TextView help_title = (TextView) layout.findViewById(R.id.help_title);
            final TextView help_desc = (TextView) layout.findViewById(R.id.help_desc);
            final TextView help_ok = (TextView) layout.findViewById(R.id.help_ok);
            help_title.setText("راهنما");
            help_desc.setText("در صورتی که روی گوشی/تبلت شما برنامه ای برای دانلود نصب نباشد، احتمالا در دانلود از برنامه به مشکل برخورد کنید . \n");
            help_ok.setText("راهنماییم کنید");
            help_title.setTypeface(tf);
            help_desc.setTypeface(tf);
            help_ok.setTypeface(tf);
            help_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Splash.this, HelpDownload.class));
                            overridePendingTransition(R.anim.fadein, R.anim.acthold);
                            finish();
                            edspb.putString("page_splash", "ok");
                            edspb.commit();
                            alertcn.dismiss();
                        }
                    }, 300);
                }
            });
        } else
            GoToHelpPage = true;
    }

    /**
     * Shows a non-cancelable dialog with the new version and its HTML change list. The button
     * waits 300 ms, dismisses the dialog and starts downloading file_new_v_url.
     */
    private void UpdateStarter(final String D_Version, String D_Changes) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final AlertDialog alertcn = alert.create();
        View layout = getLayoutInflater().inflate(R.layout.updatedial, null);
        alertcn.setView(layout);
        alertcn.setCancelable(false);
        alertcn.show();
        final TextView update_title = (TextView) layout.findViewById(R.id.update_title);
        final TextView update_changes = (TextView) layout.findViewById(R.id.update_changes);
        update_title.setText("تغییرات در نسخه جدید");
        Spanned chtxt = Html.fromHtml(D_Changes);
        update_changes.setText(chtxt);
        update_title.setTypeface(tf);
        update_changes.setTypeface(tf);
        final TextView update_start = (TextView) layout.findViewById(R.id.update_start);
        update_start.setTypeface(tf);
        update_start.setText("بروزرسانی به نسخه " + D_Version);
        update_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertcn.dismiss();
                        new DownloadFileFromURL().execute(file_new_v_url);
                    }
                }, 300);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("در حال دانلود نسخه جدید ...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }
}
