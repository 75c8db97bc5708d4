/*
 * Shows the animation section of the cached index page in a grid of movie items and extends it
 * page by page from the server. A tab-selected broadcast fills it once from the cache, scrolling
 * to the bottom requests further pages, and a swipe refresh downloads and caches the index again.
 * The page size depends on the layout: countpf, the number of featured posts per row, is sent with
 * each request and picks which Main.count_disp_post_N value counts as a full page. Paging stays
 * open only while pages of that full size arrive.
 */
package lanritec.com.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import lanritec.com.AppController;
import lanritec.com.ListMovieAdapter;
import lanritec.com.Main;
import lanritec.com.MovieAppL;
import lanritec.com.R;
import lanritec.com.Splash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Animations extends Fragment {

    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Backing list shared by every adapter SetContentFragment creates; SetContentFragment clears
     * and refills it from the cache and loadpage appends to it.
     */
    private List<MovieAppL> movieList = new ArrayList<MovieAppL>();
    private GridView gridview;
    private ListMovieAdapter listadap;
    /**
     * Featured posts per row for this screen, a dimension in px divided by the density: 4dp on a
     * density-2 screen is 8px, and 8 / 2 gives 4. The paging checks know only 2 to 5; with any
     * other value paging is never closed for a short cached section and never reopened after a
     * page.
     */
    private int countpf;
    private View rootView;
    private SwipeRefreshLayout swpref;
    private ProgressBar pgb;
    private String versionapp;
    private JSONArray response = null;
    /**
     * Number of the last page requested; page 1 is the cached section, so the first scroll to the
     * bottom asks for page 2.
     */
    private int pnum;
    /**
     * True while reaching the bottom may start another page request; cleared when a request starts
     * or when the cached section is shorter than a full page.
     */
    private boolean ReloadList = true;
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor ed;
    private SharedPreferences LoadContent;
    private Handler hndl;
    /**
     * Size of the last page response, compared with the full page size in the delayed check of
     * loadpage.
     */
    private int loadcountpost;
    /**
     * True until the first tab-selected broadcast has filled the grid; once false, onCreateView
     * refills the grid itself whenever the view is created again.
     */
    private boolean loadcontentsur = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle SavedIns){
        super.onActivityCreated(SavedIns);
    }


    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so each created view has exactly one
        // live receiver.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));
        rootView =inflater.inflate(R.layout.movies,container,false);
        pnum = 1;
        pgb = (ProgressBar) rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch        (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionapp = pInfo.versionName;

        // number of featured posts per row, taken from the screen-dependent dimension
        countpf = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);

        swpref = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        hndl = new Handler();
        // Pull-to-refresh; both callbacks of updatejsondata stop the spinner.
        swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                updatejsondata();
            }
        });
        gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load the next page once the end of the grid is reached
                final int listThreshold = totalItemCount - visibleItemCount;
                // listThreshold is the first-visible position at which the last item shows: 24
                // items with 8 visible give 16. The empty check stops an unfilled grid, where 0 -
                // 0 equals position 0, from firing.
                if(totalItemCount > 0){
                    if(ReloadList) {
                        if (firstVisibleItem == listThreshold) {
                            pnum = pnum + 1;
                            // Cleared before the request goes out, so repeated onScroll calls at
                            // the bottom do not request the same page twice.
                            ReloadList = false;
                            pgb.setVisibility(View.VISIBLE);
                            loadpage(pnum);
                        }
                    }
                }
            }
        });
        if(!loadcontentsur){
            SetContentFragment();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    // fills the tab the first time it is selected
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabname = intent.getStringExtra("tabname");
            // Every tab fragment listens for the same action; only the tab name extra tells them
            // apart.
            if(tabname.equals("animation")) {
                final Handler handler = new Handler();
                // Runs half a second later on this thread; loadcontentsur limits the fill to the
                // first selection.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadcontentsur) {
                            SetContentFragment();
                            loadcontentsur = false;
                        }
                    }
                }, 500);
            }
        }
    };
    private void loadpage(int pagenumber){

        // countpf goes with the page number, and the delayed check in the listener expects the
        // full page size for that same count.
        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/npage.php?load_type=animation&page_number=" + pagenumber + "&fnum=" + countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Returns when the fragment is detached, since the toast needs a context
                        // and the views may be gone.
                        if (getContext() == null) return;
                        // Holds the size of this page, an empty one included, for the delayed
                        // check below.
                        loadcountpost = response.length();
                        for (int b = 0; b < response.length(); b++) {
                            try {
                                MovieAppL movie_film = new MovieAppL();
                                final JSONObject obj = response.getJSONObject(b);
                                movie_film.setPostID(obj.getString("postpid"));
                                movie_film.setThumbnailUrl(obj.getString("postthumbimage"));
                                movie_film.setPostURL(obj.getString("posturl"));
                                movie_film.setPostName(obj.getString("postname"));
                                movie_film.setPostRateIMDB(obj.getString("postrateimdb"));
                                movie_film.setPostDescription(obj.getString("postdescription"));
                                movie_film.setPostCounter(obj.getString("postcount"));
                                movie_film.setLikeCounter(obj.getString("likecount"));
                                movie_film.setCMCounter(obj.getString("cmcount"));
                                movie_film.setDubbed(obj.getString("dubbed"));
                                movie_film.setSubTitle(obj.getString("subtitle"));
                                movieList.add(movie_film);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Steps back once and drops the items of this page already added,
                                // so the next scroll asks for the whole page again.
                                pnum = pnum-1;
                                // Example: if item 3 fails, items 0 to 2 were added, so the last
                                // three entries of the list are removed.
                                movieList.subList(movieList.size() - b, movieList.size()).clear();
                                Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        pgb.setVisibility(View.GONE);
                        // Called after the loop even if an item failed, so the grid shows the
                        // list as it now stands.
                        listadap.notifyDataSetChanged();
                        // allow further paging only if this page was full for this layout
                        final Handler handler = new Handler();
                        // After 1.5 s paging reopens only if the page size equals the full size
                        // for countpf; a short or empty page leaves it closed. loadcountpost is
                        // set before the loop, so a full page with a bad item still reopens it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(countpf == 3)
                                    if(loadcountpost == Main.count_disp_post_3)
                                        ReloadList = true;
                                if(countpf == 4)
                                    if(loadcountpost == Main.count_disp_post_4)
                                        ReloadList = true;
                                if(countpf == 5)
                                    if(loadcountpost == Main.count_disp_post_5)
                                        ReloadList = true;
                                if(countpf == 2)
                                    if(loadcountpost == Main.count_disp_post_2)
                                        ReloadList = true;
                            }
                        }, 1500);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Log.d("Error", "Error: " + error.getMessage());
                pgb.setVisibility(View.GONE);
                // The page counter is stepped back and paging reopened, so the next scroll to the
                // bottom asks for the same page again.
                pnum = pnum -1;
                ReloadList = true;
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(pageReq);
    }

    private void updatejsondata() {
        // Downloads the whole index, sending countpf as well, and rebuilds this tab from its
        // seventh entry.
        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL +"/app/android/2.5/index.php?fnum="+countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (getContext() == null) return;
                        // The raw array is stored unparsed; commit writes it synchronously, so
                        // SetContentFragment reads the new copy back from the same key.
                        PageContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
                        ed = PageContent.edit();
                        ed.putString("contentpage",response.toString());
                        ed.commit();
                        SetContentFragment();
                        swpref.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Log.d("ERTAG", "Error : " + error.getMessage());
                swpref.setRefreshing(false);
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(indexReq);
    }
    /**
     * Rebuilds the grid from the cached index: resets paging to page 1, binds a new adapter over
     * movieList, then replaces the list with the cached animation entries.
     */
    private void SetContentFragment() {
        pnum = 1;
        ReloadList = true;
        listadap = new ListMovieAdapter(getActivity(), movieList);
        gridview.setAdapter(listadap);
        ProgressBar loadpgb = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        // Hidden before parsing, so the first-load indicator also disappears when the cache is
        // empty or cannot be parsed.
        loadpgb.setVisibility(View.GONE);
        LoadContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        // Empty when no index has been stored yet. That fails to parse like a malformed index, and
        // either leaves the list as it is.
        String PCntJson = LoadContent.getString("contentpage", "");
        try {
            response = new JSONArray(PCntJson);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            return;
        }

        try {
            for (int b = 0; b < response.length(); b++) {
                final JSONObject objr = response.getJSONObject(b);
                // the animations section is the seventh entry of the cached page
                if (b == 6) {
                    JSONArray postArry = objr.getJSONArray("animations");
                    // Example: with countpf 3, a cached section shorter than
                    // Main.count_disp_post_3 closes paging, since no further page is expected;
                    // only the test matching countpf can apply.
                    if(countpf == 3)
                        if(postArry.length() < Main.count_disp_post_3)
                            ReloadList = false;
                    if(countpf == 4)
                        if(postArry.length() < Main.count_disp_post_4)
                            ReloadList = false;
                    if(countpf == 5)
                        if(postArry.length() < Main.count_disp_post_5)
                            ReloadList = false;
                    if(countpf == 2)
                        if(postArry.length() < Main.count_disp_post_2)
                            ReloadList = false;
                    // Cleared only once the animations array has been found, so a cache with fewer
                    // than seven entries or without that array keeps the old items.
                    movieList.clear();
                    for (int i = 0; i < postArry.length(); i++) {
                        MovieAppL movie_film = new MovieAppL();
                        JSONObject obj = postArry.getJSONObject(i);
                        movie_film.setPostID(obj.getString("postpid"));
                        movie_film.setThumbnailUrl(obj.getString("postthumbimage"));
                        movie_film.setPostURL(obj.getString("posturl"));
                        movie_film.setPostName(obj.getString("postname"));
                        movie_film.setPostRateIMDB(obj.getString("postrateimdb"));
                        movie_film.setPostDescription(obj.getString("postdescription"));
                        movie_film.setPostCounter(obj.getString("postcount"));
                        movie_film.setLikeCounter(obj.getString("likecount"));
                        movie_film.setCMCounter(obj.getString("cmcount"));
                        movie_film.setDubbed(obj.getString("dubbed"));
                        movie_film.setSubTitle(obj.getString("subtitle"));
                        movieList.add(movie_film);
                    }
                }
            }
        }catch (JSONException e){
            // A bad item stops the fill part-way; the items before it stay and are still shown by
            // the notify below.
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        listadap.notifyDataSetChanged();
    }
}
