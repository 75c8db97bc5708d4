/*
 * A settings screen where the user picks, separately for music and movie downloads, between the
 * values "app" and "share", and saves them in the "Setting" shared preferences that the link list
 * adapter also reads. onCreate loads the saved values to preselect the radio buttons, wires two
 * links to store listings, and wires a confirm box that downloads an installer APK. Saving writes
 * the chosen values and, four seconds later, starts Splash and finishes this screen. The APK
 * download runs in the inner AsyncTask: it shows the progress dialog through onCreateDialog,
 * writes the file to the external storage root, and then hands that file to the package installer.
 */
package lanritec.com;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HelpDownload extends AppCompatActivity {

    /**
     * Holds the saved music choice: "app", "share", or the literal string "null" when nothing is
     * stored yet.
     */
    private String SetVal;
    private String SetVal_Movie;
    private RadioButton Btn_App_Music;
    private RadioButton Btn_Share_Music;
    private RadioButton Btn_App_Movie;
    private RadioButton Btn_Share_Movie;
    private TextView resultpm;
    private Typeface typeface;
    /**
     * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for
     * this id.
     */
    public static final int progress_bar_type = 0;
    /**
     * Created in onCreateDialog and updated by the download task's onProgressUpdate; it stays null
     * until the dialog is first shown.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_download);

        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        // The editor is final so the save listener below can capture it and commit through it.
        SharedPreferences SettingApp = getApplicationContext().getSharedPreferences("Setting", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edsp = SettingApp.edit();
        SetVal = SettingApp.getString("downloadwith_music", null);
        // Replacing null with the text "null" lets the equals checks below run without a null
        // check; no radio button matches it, so nothing is preselected on first run.
        if (SetVal == null) {
            SetVal = "null";
        }

        SetVal_Movie = SettingApp.getString("downloadwith_movie", null);
        if (SetVal_Movie == null) {
            SetVal_Movie = "null";
        }

        TextView subjectp = (TextView) findViewById(R.id.subjectp);
        subjectp.setTypeface(typeface);

        Btn_App_Music = (RadioButton) findViewById(R.id.dlwithapp_music);
        Btn_Share_Music = (RadioButton) findViewById(R.id.dlwithshare_music);
        Btn_App_Movie = (RadioButton) findViewById(R.id.dlwithapp_movie);
        Btn_Share_Movie = (RadioButton) findViewById(R.id.dlwithshare_movie);

        Btn_App_Music.setTypeface(typeface);
        Btn_Share_Music.setTypeface(typeface);
        Btn_App_Movie.setTypeface(typeface);
        Btn_Share_Movie.setTypeface(typeface);

        if (SetVal.equals("app")) {
            Btn_App_Music.setChecked(true);
        }
        if (SetVal.equals("share")) {
            Btn_Share_Music.setChecked(true);
        }
        if (SetVal_Movie.equals("app")) {
            Btn_App_Movie.setChecked(true);
        }
        if (SetVal_Movie.equals("share")) {
            Btn_Share_Movie.setChecked(true);
        }

        TextView Gdladm = (TextView) findViewById(R.id.Gdladm);
        TextView Gdlmxplayer = (TextView) findViewById(R.id.Gdlmxplayer);

        Gdladm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.dv.adm")));
            }
        });

        Gdlmxplayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
            }
        });

        TextView dladm = (TextView) findViewById(R.id.dladm);
        dladm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the confirm box together with its shadow overlay; the confirm and cancel
                // buttons below hide both again.
                RelativeLayout admlayout = (RelativeLayout) findViewById(R.id.admlayout);
                RelativeLayout shadowadmlayout = (RelativeLayout) findViewById(R.id.shadowadmlayout);
                admlayout.setVisibility(View.VISIBLE);
                shadowadmlayout.setVisibility(View.VISIBLE);
            }
        });

        TextView admdlbox = (TextView) findViewById(R.id.admdlbox);
        admdlbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout admlayout = (RelativeLayout) findViewById(R.id.admlayout);
                RelativeLayout shadowadmlayout = (RelativeLayout) findViewById(R.id.shadowadmlayout);
                admlayout.setVisibility(View.INVISIBLE);
                shadowadmlayout.setVisibility(View.INVISIBLE);
                // The URL is Splash's share base plus the installer file name; the task's
                // onPreExecute opens the progress dialog before any network work starts.
                new DownloadFileFromURL().execute(Splash.SiteURLShare + "ADM-Pro-5.1.1.apk");
            }
        });

        TextView admcancelbox = (TextView) findViewById(R.id.admcancelbox);
        admcancelbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout admlayout = (RelativeLayout) findViewById(R.id.admlayout);
                RelativeLayout shadowadmlayout = (RelativeLayout) findViewById(R.id.shadowadmlayout);
                admlayout.setVisibility(View.INVISIBLE);
                shadowadmlayout.setVisibility(View.INVISIBLE);
            }
        });

        final RadioGroup rd_group_music = (RadioGroup) findViewById(R.id.radiogroup_music);
        final RadioButton rd_dlwithapp_music = (RadioButton) findViewById(R.id.dlwithapp_music);
        final RadioButton rd_dlwithshare_music = (RadioButton) findViewById(R.id.dlwithshare_music);
        final RadioGroup rd_group_movie = (RadioGroup) findViewById(R.id.radiogroup_movie);
        final RadioButton rd_dlwithapp_movie = (RadioButton) findViewById(R.id.dlwithapp_movie);
        final RadioButton rd_dlwithshare_movie = (RadioButton) findViewById(R.id.dlwithshare_movie);

        TextView SaveSetting = (TextView) findViewById(R.id.savesetting);
        SaveSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selectedId = rd_group_music.getCheckedRadioButtonId();
                int selectedId_Movie = rd_group_movie.getCheckedRadioButtonId();
                // A selection is needed in both groups; if either is missing, only the toast in
                // the else branch is shown and nothing is written.
                if (selectedId != -1 && selectedId_Movie != -1) {
                    // The restart is scheduled here, based on the music group alone; the checks
                    // below write whichever values are selected.
                    if (selectedId == rd_dlwithapp_music.getId() || selectedId == rd_dlwithshare_music.getId()) {

                        findViewById(R.id.resultlayout).setVisibility(View.VISIBLE);
                        resultpm = (TextView) findViewById(R.id.resultpm);
                        resultpm.setText("تنظیمات با موفقیت ذخیره شد\n\nتا چند ثانیه دیگر برنامه مجدد اجرا می شود");
                        Handler hnd = new Handler();
                        // After 4000 ms Splash is started with a fade and this activity finishes,
                        // so the flow restarts from Splash.
                        hnd.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(HelpDownload.this, Splash.class));
                                overridePendingTransition(R.anim.fadein, R.anim.acthold);
                                finish();
                            }
                        }, 4000);

                    }
                    // Each matching check stores one key and commits it synchronously; for
                    // example, music "share" plus movie "app" runs two commits that write
                    // downloadwith_music=share and downloadwith_movie=app.
                    if (selectedId == rd_dlwithapp_music.getId()) {
                        edsp.putString("downloadwith_music", "app");
                        edsp.commit();
                    }
                    if (selectedId == rd_dlwithshare_music.getId()) {
                        edsp.putString("downloadwith_music", "share");
                        edsp.commit();
                    }
                    if (selectedId_Movie == rd_dlwithapp_movie.getId()) {
                        edsp.putString("downloadwith_movie", "app");
                        edsp.commit();
                    }
                    if (selectedId_Movie == rd_dlwithshare_movie.getId()) {
                        edsp.putString("downloadwith_movie", "share");
                        edsp.commit();
                    }
                    resultpm.setText("تنظیمات با موفقیت ذخیره شد\n\nتا چند ثانیه دیگر برنامه مجدد اجرا می شود");
                }
                else {
                    Toast.makeText(
                            HelpDownload.this,
                            "\u0628\u0647\u062a\u0631 \u0646\u06cc\u0633\u062a \u0646\u0648\u0639 \u062f\u0627\u0646\u0644\u0648\u062f\u0647\u0627 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0630\u062e\u06cc\u0631\u0647 \u06a9\u0646\u06cc\u062f \u061f",
                            Toast.LENGTH_LONG)
                            .show();
                }

            }
        });


    }

    /**
     * Without a super call the back press only shows a toast and the screen stays open; leaving
     * happens through the restart after saving.
     */
    public void onBackPressed() {
        Toast.makeText(
                HelpDownload.this,
                "با ذخیره کردن تنظیمات از این صفحه خارج می شوید !",
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Managed-dialog callback that showDialog calls the first time an id is shown; later
     * showDialog calls for the same id reuse the returned dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("در حال دانلود ADM Pro 5.1.1 ...");
                pDialog.setIndeterminate(false);
                // A maximum of 100 matches the percentages the download task publishes.
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the dialog stays until onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Inner (non-static) task, so it can call showDialog, dismissDialog and startActivity on the
     * enclosing activity; the URL is its first parameter and its result is unused.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs on the UI
         * thread after doInBackground returns.
         */
        private boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
                // getContentLength returns -1 when the server sends no length; then no progress is
                // published and the bar stays at 0.
                int lenghtOfFile = conection.getContentLength();
                // openStream opens a second connection to the same URL; the first one is used only
                // to read the length.
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/adm-pro-5.1.1.apk");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long so total*100 does not overflow on large files; for example,
                    // 2048 of 8192 bytes gives 204800/8192 = 25. The percentage travels as a
                    // string and is parsed back in onProgressUpdate.
                    if (lenghtOfFile > 0) publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Any exception only sets the flag, and onPostExecute then skips the installer
                // step.
                failed = true;
            } finally {
                // On the failure path this closes whatever was opened; on success both streams are
                // already closed, and any exception from close is ignored.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (Exception e) {
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The dialog is dismissed before the failure check, so it closes whether or not the
            // download worked.
            dismissDialog(progress_bar_type);
            if (failed) return;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Same path the download wrote to; the package-archive MIME type routes the file to
            // the system installer.
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/adm-pro-5.1.1.apk")), "application/vnd.android.package-archive");
            // setFlags replaces all flags with NEW_TASK, so the installer runs in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
