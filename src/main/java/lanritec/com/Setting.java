/*
 * Settings screen that edits a name, an email and a download mode ("app" or "share") for music and
 * for movies, all stored in the "Setting" preferences. Changing either radio group saves that
 * group's mode at once; the save button validates name and email first, then writes them along
 * with both modes. One link downloads an APK with DownloadFileFromURL: onPreExecute shows the
 * progress dialog built by onCreateDialog, doInBackground copies the file to external storage
 * while publishing percentages, and onPostExecute closes the dialog and opens the installer unless
 * the copy failed. The other two links open store pages.
 */
package lanritec.com;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;

public class Setting extends AppCompatActivity {

    private TextInputLayout inp_emails,inp_names;
    private EditText input_emails,input_names;
    private RadioButton Btn_App_Music,Btn_Share_Music ,Btn_App_Movie,Btn_Share_Movie ;
    /**
     * Static, reassigned in every onCreate; both radio listeners and the save button write through
     * this same editor.
     */
    private static SharedPreferences SettingApp;
    private static SharedPreferences.Editor edsp;
    /**
     * Read once in onCreate and then only used to fill the fields and radio buttons.
     */
    private String My_Name, My_Email, My_DownloadWith_Music,My_DownloadWith_Movie;
    private TextView subjectp;
    private Typeface typeface;

    private ProgressDialog pDialog;
    /**
     * Dialog ID shared by showDialog, dismissDialog and the switch in onCreateDialog.
     */
    public static final int progress_bar_type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        TextView url_dl_admpro = (TextView)findViewById(R.id.url_dl_admpro);
        TextView url_dl_adm = (TextView)findViewById(R.id.url_dl_adm);
        TextView url_dl_mx = (TextView)findViewById(R.id.url_dl_mx);
        // Links Downloads

        url_dl_admpro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task; the URL is Splash.SiteURLShare with the APK file
                // name appended.
                new DownloadFileFromURL().execute(Splash.SiteURLShare+"ADM-Pro-5.1.1.apk");

            }
        });
        url_dl_adm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a market: URI to whichever app on the device handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dv.adm")));
            }
        });
        url_dl_mx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
            }
        });
        // Font Path or Assets
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        // Content All Activity
        subjectp = (TextView)findViewById(R.id.subjectp);
        subjectp.setTypeface(typeface);
        input_names = (EditText)findViewById(R.id.input_names);
        input_emails = (EditText)findViewById(R.id.input_emails);
        input_names.setTypeface(typeface);
        input_emails.setTypeface(typeface);

        inp_names = (TextInputLayout) findViewById(R.id.input_layout_names);
        inp_emails = (TextInputLayout) findViewById(R.id.input_layout_emails);
        // Also sets the floating hint's font, which setTypeface on the EditText alone does not
        // reach.
        setTypefaceToInputLayout(inp_names, "fonts/IRSans.ttf");
        setTypefaceToInputLayout(inp_emails, "fonts/IRSans.ttf");

        // Close screen
        View backlayout = findViewById(R.id.close);
        backlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Setting.this.finish();
                Setting.this.overridePendingTransition(R.anim.acthold, R.anim.fadeout);//انیمیشن برگشت
            }
        });

        // Shared Preferences
        SettingApp = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
        edsp = SettingApp.edit();
        My_Name = SettingApp.getString("name", null);
        My_Email = SettingApp.getString("email", null);
        My_DownloadWith_Music = SettingApp.getString("downloadwith_music",null);
        My_DownloadWith_Movie = SettingApp.getString("downloadwith_movie",null);

        //برای خطای وارد نشدن مقدار پیش فرض
        if (My_Name==null)My_Name="";
        if (My_Email==null)My_Email="";
        if (My_DownloadWith_Music==null)My_DownloadWith_Music="";
        if (My_DownloadWith_Movie==null)My_DownloadWith_Movie="";

        input_names.setText(My_Name);
        input_emails.setText(My_Email);


        // Define RadioButton
        Btn_App_Music = (RadioButton)findViewById(R.id.dlwithapp_music);
        Btn_Share_Music = (RadioButton)findViewById(R.id.dlwithshare_music);
        Btn_App_Movie = (RadioButton)findViewById(R.id.dlwithapp_movie);
        Btn_Share_Movie = (RadioButton)findViewById(R.id.dlwithshare_movie);
        Btn_App_Music.setTypeface(typeface);
        Btn_Share_Music.setTypeface(typeface);
        Btn_App_Movie.setTypeface(typeface);
        Btn_Share_Movie.setTypeface(typeface);

        // Check Point RadioButoon
        if(My_DownloadWith_Music.equals( "app" )) Btn_App_Music.setChecked(true); else Btn_Share_Music.setChecked(true);
        if(My_DownloadWith_Movie.equals( "app" )) Btn_App_Movie.setChecked(true); else Btn_Share_Movie.setChecked(true);

        final RadioGroup rd_group_music = (RadioGroup) findViewById(R.id.radiogroup_music);
        final RadioGroup rd_group_movie = (RadioGroup) findViewById(R.id.radiogroup_movie);
        // Registered after the initial setChecked calls above, so loading the stored state does
        // not save or show a toast.
        rd_group_music.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current selection instead of checkedId; each branch commits at
                // once, so a change persists even if the user leaves without pressing save.
                int selectedId = rd_group_music.getCheckedRadioButtonId();

                if(selectedId == Btn_App_Music.getId()) {
                    edsp.putString("downloadwith_music","app");
                    edsp.commit();
                    Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
                }
                if(selectedId == Btn_Share_Music.getId()) {
                    edsp.putString("downloadwith_music","share");
                    edsp.commit();
                    Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rd_group_movie.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                 int selectedId = rd_group_movie.getCheckedRadioButtonId();

                if(selectedId == Btn_App_Movie.getId()) {
                    edsp.putString("downloadwith_movie","app");
                    edsp.commit();
                    Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
                }
                if(selectedId == Btn_Share_Movie.getId()) {
                    edsp.putString("downloadwith_movie","share");
                    edsp.commit();
                    Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //button save send
        Button btn_send = (Button)findViewById(R.id.btn_send);
        btn_send.setTypeface(typeface);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Because && short-circuits, an empty name means validateEmails is never called
                // and only the name error is shown.
                if (validateNames() && validateEmails()) {

                    // These puts reach storage only through one of the commits below, which run
                    // only when a group has a checked button.
                    edsp.putString("name", input_names.getText().toString().trim());
                    edsp.putString("email", input_emails.getText().toString().trim());

                    int selectedId_Music = rd_group_music.getCheckedRadioButtonId();
                    // -1 means no button in the group is checked.
                    if (selectedId_Music != -1){

                        if(selectedId_Music == Btn_App_Music.getId())
                            edsp.putString("downloadwith_music", "app");
                        if(selectedId_Music == Btn_Share_Music.getId())
                            edsp.putString("downloadwith_music", "share");

                        edsp.commit();
                        Toast.makeText(Setting.this, "ذخیره شد", Toast.LENGTH_SHORT).show();
                        finish();
                        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
                    }else
                        Toast.makeText(Setting.this, "بهتر نیست نوع دانلود بخش موزیک را انتخاب کنید سپس ذخیره کنید ؟", Toast.LENGTH_LONG).show();

                    // finish() does not end this method, so the movie block still runs and commits
                    // after the music block has closed the screen.
                    int selectedId_Movie = rd_group_movie.getCheckedRadioButtonId();
                    if (selectedId_Movie != -1){

                        if(selectedId_Movie == Btn_App_Movie.getId())
                            edsp.putString("downloadwith_movie", "app");
                        if(selectedId_Movie == Btn_Share_Movie.getId())
                            edsp.putString("downloadwith_movie", "share");

                        edsp.commit();
                        Toast.makeText(Setting.this, "ذخیره شد", Toast.LENGTH_SHORT).show();
                        finish();
                        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
                    }else
                        Toast.makeText(Setting.this, "بهتر نیست نوع دانلود بخش  فیلم را انتخاب کنید سپس ذخیره کنید ؟", Toast.LENGTH_LONG).show();



                }
            }
        });
    }

    // Validate name and email inputs
    private boolean validateNames() {
        // Trims the input; empty text sets the error and moves focus, otherwise clears the error
        // and its reserved space, and returns true only in that case.
        boolean return_value = false;
        String names = input_names.getText().toString().trim();
        String err_msg_name = "Enter Your Name";
        if (names.equals("")) {
            inp_names.setError(err_msg_name);
            requestFocus(input_names);
        } else {
            inp_names.setError(null);
            inp_names.setErrorEnabled(false);
            return_value = true;
        }
        return return_value;
    }
    private boolean validateEmails() {
        boolean return_value = false;
        String emails = input_emails.getText().toString().trim();
        if (emails.equals("")||!isValidEmail(emails)) {
            inp_emails.setError("Enter Valid Email Address");
            requestFocus(input_emails);
        } else {
            inp_emails.setError(null);
            inp_emails.setErrorEnabled(false);
            return_value = true;
        }
        return return_value;
    }
    private static boolean isValidEmail(String email)
    {
        // The empty check comes first, so the matcher never runs on an empty string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // Sets the font of the input and its floating hint via reflection
    private void setTypefaceToInputLayout(TextInputLayout inputLayout, String fontPath) {

        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
        inputLayout.getEditText().setTypeface(tf);
        try {
            Field collapsingTextHelperField;
            // Reaches private fields of TextInputLayout by name; if they are absent or change
            // type, the exception is swallowed and only the EditText font is set.
            collapsingTextHelperField = inputLayout.getClass().getDeclaredField("mCollapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);

            Object collapsingTextHelper = collapsingTextHelperField.get(inputLayout);
            Field tpf = collapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(collapsingTextHelper)).setTypeface(tf);
        } catch (Exception e) {
        }
    }


    // Check onBackPressed Activity
    @Override
    public void onBackPressed() {
        // Same exit and animation as the close view, without saving any unsaved text.
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog(0) calls this the first time; the horizontal style with max 100 matches the
        // percentages the download task publishes.
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("در حال دانلود ADM Pro 5.1.1 ...");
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
    // DownloadFile APK
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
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
                // Create path to save APK
                File sdCard = Environment.getExternalStorageDirectory();
                // mkdirs also creates missing parent folders under the external storage root.
                File APK_DIR = new File(sdCard.getAbsolutePath()+"/Nex1Music/APK/");
                if(!APK_DIR.exists()){APK_DIR.mkdirs();}

                File DL_File_APK = new File(APK_DIR,"adm-pro-5.1.1.apk");

                URL url = new URL(f_url[0]);

                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(DL_File_APK);


                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.toString());
                failed = true;
            } finally {
                // closing streams left open by an error
                try {
                    // On the normal path these repeat the closes above; after an exception they
                    // release whatever was opened.
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (Exception e) {
                }
            }

            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // Turns the published string back into the 0–100 value the dialog expects.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {

            // Create path to save APK
            File sdCard = Environment.getExternalStorageDirectory();
            File APK_DIR = new File(sdCard.getAbsolutePath()+"/Nex1Music/APK/");
            if(!APK_DIR.exists()){APK_DIR.mkdir();}

            File DL_File_APKs = new File(APK_DIR,"adm-pro-5.1.1.apk");

            // Closed before the failed check, so the dialog goes away on both success and failure.
            dismissDialog(progress_bar_type);
            if (failed) return;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A file URI with the package-archive type opens the installer; NEW_TASK lets it start
            // in its own task.
            intent.setDataAndType(Uri.fromFile(DL_File_APKs), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

    }

}
