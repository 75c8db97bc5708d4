/*
 * Searches the server for text the user types, keeps only movie results and opens SubTitle for a
 * tapped one. CheckSearch checks the query length and shows the spinner, then SearchPost sends the
 * request through the shared Volley queue. The response callback refills searchList in place,
 * hides the spinner and keyboard, toggles the not-found text and notifies the adapter that wraps
 * that same list. The close button and the back key both finish the screen with the same exit
 * animation.
 */
package lanritec.com;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer's "download subtitle" screen. It searches like Main's search box, lists only the movie
 * results, and a tap opens SubTitle for that post with eid "0".
 */
public class DownloadSubtitle extends AppCompatActivity {

    private EditText search_input;
    private ProgressBar search_loading;
    private TextView nfsearchtxt;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * reassigned.
     */
    private List<SearchAppL> searchList = new ArrayList<>();
    private SearchAdapter searchadap;
    /**
     * Used only to hide the soft keyboard once results arrive.
     */
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_subtitle);

        // The font is loaded once and applied to the header, the input and the not-found text.
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        ((TextView) findViewById(R.id.subjectp)).setTypeface(typeface);
        search_input = (EditText) findViewById(R.id.search_input);
        search_input.setTypeface(typeface);
        nfsearchtxt = (TextView) findViewById(R.id.nfsearchtxt);
        nfsearchtxt.setTypeface(typeface);
        search_loading = (ProgressBar) findViewById(R.id.search_loading);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so these animations replace the default exit transition.
                overridePendingTransition(R.anim.acthold, R.anim.fadeout);
            }
        });

        findViewById(R.id.search_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckSearch();
            }
        });

        search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's search key, runs the check; returning
                // true consumes it.
                CheckSearch();
                return true;
            }
        });

        searchadap = new SearchAdapter(this, searchList);
        ListView listsearch = (ListView) findViewById(R.id.listsearch);
        listsearch.setAdapter(searchadap);
        listsearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DownloadSubtitle.this, SubTitle.class);
                // position indexes searchList directly, and that list holds exactly the movie rows
                // the adapter shows, so the index always points at the tapped row.
                intent.putExtra("postid", searchList.get(position).getPostID());
                intent.putExtra("eid", "0");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
    }

    // Main's rule: an empty query and one of 1-2 characters each get their own toast.
    private void CheckSearch() {
        // For example, an empty box gives the first toast, "ab" (length 2) gives the second, and
        // "abc" starts a search.
        if (search_input.getText().toString().length() < 3) {
            if (search_input.getText().toString().length() == 0) {
                Toast.makeText(DownloadSubtitle.this, "چه عبارتی را جستجو می کنید؟", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DownloadSubtitle.this, "تعداد حروف باید بیش از ۲ حروف باشد", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Both response callbacks hide the spinner again.
            search_loading.setVisibility(View.VISIBLE);
            SearchPost(search_input.getText().toString());
        }
    }

    private void SearchPost(String searchText) {
        // The one-argument encode uses the platform default charset and turns spaces into '+', so
        // "star wars" is sent as "star+wars".
        String sText = URLEncoder.encode(searchText);

        JsonArrayRequest searchReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/search.php?text=" + sText,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Cleared before parsing, so a new search replaces the earlier results
                        // instead of adding to them.
                        searchList.clear();
                        search_loading.setVisibility(View.INVISIBLE);
                        imm.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
                        // A JSONException ends the loop at the failing object; rows added before
                        // it stay and are shown.
                        try {
                            // Only movie results are kept; they carry their id as "postpid".
                            for (int b = 0; b < response.length(); b++) {
                                JSONObject obj = response.getJSONObject(b);
                                if (obj.getString("posttype").equals("movie")) {
                                    SearchAppL searchapp = new SearchAppL();
                                    searchapp.setTsubject("movie");
                                    searchapp.setPostID(obj.getString("postpid"));
                                    searchapp.setThumbnailUrl(obj.getString("postthumbimage"));
                                    searchapp.setPostURL(obj.getString("posturl"));
                                    searchapp.setPostName(obj.getString("postname"));
                                    searchapp.setPostRateIMDB(obj.getString("postrateimdb"));
                                    searchapp.setPostDescription(obj.getString("postdescription"));
                                    searchapp.setPostCounter(obj.getString("postcount"));
                                    searchapp.setLikeCounter(obj.getString("likecount"));
                                    searchapp.setCMCounter(obj.getString("cmcount"));
                                    searchList.add(searchapp);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The not-found text also shows when the server returned results but none
                        // of them were movies.
                        nfsearchtxt.setVisibility(searchList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                        searchadap.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the earlier results and the open keyboard are left as they were.
                search_loading.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        // Volley delivers both callbacks on the main thread, which is why they can touch views
        // directly.
        AppController.getInstance().addToRequestQueue(searchReq);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }
}
