/*
 * Lists the subtitles for one post and episode, fetched as a JSON array, in two tabs, and
 * downloads a tapped one to external storage. onCreate reads the postid and eid extras, ties both
 * ListViews to adapters over the subListFA and subListEN fields, and calls LoadSubTitle, which
 * refills those same lists in place and notifies the adapters. A row click passes the URL, name
 * and language shown in that row to DownloadFileFromURL. That task shows the progress dialog built
 * by onCreateDialog, writes the file under a per-language folder, and ends in DPUserPM's
 * completion dialog or the error view. The error view's refresh icon reruns LoadSubTitle with the
 * same ids.
 */
package lanritec.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubTitle extends AppCompatActivity {
    /**
     * errorlayout is shown both when the list request fails and when a download fails, and its
     * ic_refresh icon only reloads the list.
     */
    private RelativeLayout errorlayout, loadinglayout;
    private ImageView ic_refresh;
    /**
     * The adapters keep references to subListFA and subListEN, so LoadSubTitle has to clear and
     * refill these lists in place; assigning new lists would leave the adapters showing the old
     * ones.
     */
    private SubTitleAdapter listadapFA, listadapEN;
    private List<SubtitleAppL> subListFA = new ArrayList<SubtitleAppL>();
    private List<SubtitleAppL> subListEN = new ArrayList<SubtitleAppL>();
    /**
     * Set by doInBackground from the row's name and language just before the output stream opens.
     */
    private File DL_File_Sub;
    private String ZipFile;
    private ProgressDialog pDialog;
    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog only
     * for this id.
     */
    public static final int progress_bar_type = 0;
    private AlertDialog alertcn;
    /**
     * Replaced with each successful response array, before that array is parsed.
     */
    public static JSONArray JC;
    private TextView notfoundEN, notfoundFa;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subtitle);

        errorlayout = (RelativeLayout) findViewById(R.id.errorlayout);
        loadinglayout = (RelativeLayout) findViewById(R.id.loadinglayout);
        ic_refresh = (ImageView) findViewById(R.id.ic_refresh);
        TextView subjectp = (TextView) findViewById(R.id.subjectp);
        notfoundFa = (TextView) findViewById(R.id.notfoundFa);
        notfoundEN = (TextView) findViewById(R.id.notfoundEN);


        RelativeLayout BackToMain = (RelativeLayout) findViewById(R.id.close);
        BackToMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        });

        final ListView sublistviewFA = (ListView) findViewById(R.id.sublistviewFA);
        sublistviewFA.setDivider(null);
        // The download arguments come from the tapped row's TextViews, which SubTitleAdapter
        // filled from the item, in the order URL, name, language that doInBackground reads as
        // f_url[0], [1] and [2].
        sublistviewFA.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                TextView sub_name = (TextView) view.findViewById(R.id.sub_name);
                TextView sub_url = (TextView) view.findViewById(R.id.sub_url);
                TextView sub_lang = (TextView) view.findViewById(R.id.sub_lang);
                new DownloadFileFromURL().execute(sub_url.getText().toString(), sub_name.getText().toString(), sub_lang.getText().toString());
            }
        });

        final ListView sublistviewEN = (ListView) findViewById(R.id.sublistviewEN);
        sublistviewEN.setDivider(null);
        // Same handling as the Persian list; the target folder is chosen from the row's sub_lang
        // text, not from which tab was tapped.
        sublistviewEN.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView sub_name = (TextView) view.findViewById(R.id.sub_name);
                TextView sub_url = (TextView) view.findViewById(R.id.sub_url);
                TextView sub_lang = (TextView) view.findViewById(R.id.sub_lang);
                new DownloadFileFromURL().execute(sub_url.getText().toString(), sub_name.getText().toString(), sub_lang.getText().toString());
            }
        });


        listadapFA = new SubTitleAdapter(getBaseContext(), SubTitle.this, subListFA);
        sublistviewFA.setAdapter(listadapFA);

        listadapEN = new SubTitleAdapter(getBaseContext(), SubTitle.this, subListEN);
        sublistviewEN.setAdapter(listadapEN);

        TabHost host = (TabHost) findViewById(R.id.tabHost);
        // setup has to run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Persian");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Persian");
        host.addTab(spec);
        spec = host.newTabSpec("English");
        spec.setContent(R.id.tab2);
        spec.setIndicator("English");
        host.addTab(spec);

        Bundle intp = getIntent().getExtras();
        final String postid = intp.getString("postid"), eid = intp.getString("eid");
        // eid must parse as an integer or parseInt throws and onCreate stops; for example eid "3"
        // appends a parenthesised suffix with 3 to the title, while eid "0" leaves the title
        // unchanged.
        if (Integer.parseInt(eid) > 0) {
            subjectp.setText(subjectp.getText().toString() + " ( فصل " + eid + " )");
        }

        LoadSubTitle(postid, eid);

        // The refresh reuses the same final postid and eid, so it repeats the identical request.
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LoadSubTitle(postid, eid);
            }
        });

    }

    /**
     * Queues an asynchronous Volley GET and returns at once; the listeners run later on the main
     * thread and replace the loading view with either the lists or the error view.
     */
    private void LoadSubTitle(String postid, String eid) {
        loadinglayout.setVisibility(View.VISIBLE);
        errorlayout.setVisibility(View.GONE);

        // The ids are appended to the query string as given, without encoding.
        JsonArrayRequest subtitleReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/subtitle.php?postid=" + postid + "&eid=" + eid,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        errorlayout.setVisibility(View.GONE);
                        JC = response;
                        loadinglayout.setVisibility(View.GONE);
                        try {
                            // Clearing first keeps a refresh from appending a second copy of the
                            // previous result.
                            subListFA.clear();
                            subListEN.clear();
                            for (int i = 0; i < response.length(); i++) {
                                // getString throws JSONException when a key is missing; the catch
                                // then logs it, which skips the remaining items and the adapter
                                // notifications below.
                                JSONObject objr = response.getJSONObject(i);
                                // Only the exact, case-sensitive value English goes to the English
                                // list; any other value goes to the Persian list.
                                if (objr.getString("sub_lang").equals("English")) {
                                    SubtitleAppL sub_list_add_EN = new SubtitleAppL();
                                    sub_list_add_EN.setName(objr.getString("sub_name"));
                                    sub_list_add_EN.setFile(objr.getString("sub_url"));
                                    sub_list_add_EN.setLang(objr.getString("sub_lang"));
                                    subListEN.add(sub_list_add_EN);
                                } else {
                                    SubtitleAppL sub_list_add_FA = new SubtitleAppL();
                                    sub_list_add_FA.setName(objr.getString("sub_name"));
                                    sub_list_add_FA.setFile(objr.getString("sub_url"));
                                    sub_list_add_FA.setLang(objr.getString("sub_lang"));
                                    subListFA.add(sub_list_add_FA);
                                }
                            }

                            // The adapters read the lists directly, so the ListViews redraw only
                            // after these calls.
                            listadapFA.notifyDataSetChanged();
                            listadapEN.notifyDataSetChanged();


                            // Each tab shows its not-found text when its list is empty; for
                            // example a response with three English items and nothing else shows
                            // it only on the Persian tab.
                            int cFA = subListFA.size();
                            int cEN = subListEN.size();
                            if (cFA < 1) notfoundFa.setVisibility(View.VISIBLE);
                            else notfoundFa.setVisibility(View.GONE);
                            if (cEN < 1) notfoundEN.setVisibility(View.VISIBLE);
                            else notfoundEN.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            Log.e("JSON Parser", "Error parsing data " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error layout's refresh icon gives the user a way to retry this request.
                loadinglayout.setVisibility(View.GONE);
                errorlayout.setVisibility(View.VISIBLE);
            }
        });
        AppController.getInstance().addToRequestQueue(subtitleReq);

    }

    /**
     * Activity.showDialog calls this only the first time an id is shown and reuses the returned
     * dialog afterwards, so pDialog is assigned once and later downloads just reset its progress
     * in onPreExecute. Max 100 matches the percentage that doInBackground publishes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Download Subtitle ...");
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

    /**
     * Builds the completion message on the shared ms_user_layout: both button rows and the image
     * are hidden, then only the one-button row is shown, leaving a title, the folder message and
     * one button. The dialog isn't cancelable, so that button, which dismisses alertcn, is the
     * only way to close it.
     */
    private void DPUserPM() {
        AlertDialog.Builder alert = new AlertDialog.Builder(SubTitle.this);
        alertcn = alert.create();
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.ms_user_layout, null);
        alertcn.setView(layout);
        alertcn.setCancelable(false);
        alertcn.show();

        TextView ms_user_title = (TextView) layout.findViewById(R.id.ms_user_title);
        TextView ms_user_message = (TextView) layout.findViewById(R.id.ms_user_message);

        LinearLayout onebuttonlayout = (LinearLayout) layout.findViewById(R.id.onebuttonlayout);
        onebuttonlayout.setVisibility(View.GONE);
        LinearLayout twobuttonlayout = (LinearLayout) layout.findViewById(R.id.twobuttonlayout);
        twobuttonlayout.setVisibility(View.GONE);

        TextView ms_user_button1one = (TextView) layout.findViewById(R.id.ms_user_button1one);
        TextView ms_user_button1 = (TextView) layout.findViewById(R.id.ms_user_button1);
        TextView ms_user_button2 = (TextView) layout.findViewById(R.id.ms_user_button2);
        RelativeLayout lyo_ms_user_button1 = (RelativeLayout) layout.findViewById(R.id.lyo_ms_user_button1);
        RelativeLayout ly_ms_user_button1 = (RelativeLayout) layout.findViewById(R.id.ly_ms_user_button1);
        RelativeLayout ly_ms_user_button2 = (RelativeLayout) layout.findViewById(R.id.ly_ms_user_button2);
        NetworkImageView ms_user_image = (NetworkImageView) layout.findViewById(R.id.ms_user_image);
        ms_user_image.setVisibility(View.GONE);

        ms_user_title.setText("دانلود تکمیل شد");
        ms_user_message.setText("دانلود فایل زیرنویس به پایان رسید \n مسیر دانلود :\u200cSD Card/Nex1Music/SubTitle ");
        ms_user_button1one.setText("متوجه شدم ، ممنون");
        onebuttonlayout.setVisibility(View.VISIBLE);

        lyo_ms_user_button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertcn.dismiss();
            }
        });

    }

    /**
     * Runs one download off the main thread with the parameters URL, display name and language;
     * each instance starts with failed false, and onPostExecute reads it.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog has to come first: on the first download it creates pDialog through
            // onCreateDialog, and setProgress would otherwise run on a null field.
            showDialog(progress_bar_type);
            pDialog.setProgress(0);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File SubTitle_Dir = new File(sdCard.getAbsolutePath() + "/Nex1Music/SubTitle/");
                File Persian_Dir = new File(sdCard.getAbsolutePath() + "/Nex1Music/SubTitle/Persian/");
                File English_Dir = new File(sdCard.getAbsolutePath() + "/Nex1Music/SubTitle/English/");

                // mkdirs makes SubTitle and Nex1Music above it, before the Persian and English
                // children.
                if (!SubTitle_Dir.exists()) {
                    SubTitle_Dir.mkdirs();
                }

                if (!Persian_Dir.exists()) {
                    Persian_Dir.mkdir();
                }

                if (!English_Dir.exists()) {
                    English_Dir.mkdir();
                }

                // Dots in the name become hyphens and .zip is appended; for example the name
                // Show.S01E02 with language English gives English/Show-S01E02.zip, and any other
                // language goes to the Persian folder.
                if (f_url[2].equals("English")) {
                    DL_File_Sub = new File(English_Dir, f_url[1].replace(".", "-") + ".zip");
                    ZipFile = English_Dir.toString() + "/" + f_url[1].replace(".", "-") + ".zip";
                } else {
                    DL_File_Sub = new File(Persian_Dir, f_url[1].replace(".", "-") + ".zip");
                    ZipFile = Persian_Dir.toString() + "/" + f_url[1].replace(".", "-") + ".zip";
                }

                // Only spaces are escaped, so "a b.zip" becomes "a%20b.zip" and other characters
                // pass through unchanged.
                URL url = new URL(f_url[0].replace(" ", "%20"));
                URLConnection conection = url.openConnection();
                conection.connect();

                // This is -1 when the server sends no length; progress is then published only
                // when the length is above 0.
                int lenghtOfFile = conection.getContentLength();


                // The body is read in 1024-byte chunks and each chunk is written as soon as it
                // arrives.
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(DL_File_Sub);
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 can't overflow an int; for example 1024 of
                    // 2000 bytes gives (1024*100)/2000 = 51.
                    if (lenghtOfFile > 0) publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure ends the task here. onPostExecute then shows the error view instead
                // of the completion dialog, and a partly written file may remain.
                Log.e("Error: ", e.toString());
                failed = true;
            } finally {
                // An error can leave the streams open.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (Exception e) {
                }
            }

            // The result is unused; onPostExecute decides what to show from failed.
            return null;
        }

        /**
         * Runs on the main thread with the string from publishProgress, parsed back into the int
         * percentage.
         */
        protected void onProgressUpdate(String... progress) {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismissDialog keeps the cached dialog so the next download can reuse it.
            dismissDialog(progress_bar_type);
            if (failed) {
                // A failed download reuses the list's error view, whose refresh reloads the list
                // rather than retrying the download.
                errorlayout.setVisibility(View.VISIBLE);
                return;
            }

            DPUserPM();
        }

    }

    /**
     * Adds the same slide-down transition that the close button uses.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

}
