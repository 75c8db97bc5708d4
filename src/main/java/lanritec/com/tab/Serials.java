/*
 * Shows a paged grid of serial posts, built from the "serials" entry of the cached index and from
 * numbered pages fetched with Volley. Views and listeners are wired in onCreateView. The first
 * fill from the cache waits for a "serial" tab broadcast, and views recreated later are filled at
 * once. countpf comes from a dimension resource; it is sent as fnum and selects which
 * Main.count_disp_post_N size counts as a full page. Paging, refresh and the cache shared with
 * Mp3s follow the same pnum and ReloadList rules.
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

public class Serials extends Fragment {
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor ed;
    private View rootView;
    /**
     * Only countpf values 2 to 5 have a page size in Main. For any other value, a successful page
     * answer never turns ReloadList back on.
     */
    private int loadcountpost,pnum,countpf;
    private Handler hndl;
    private SwipeRefreshLayout swpref;
    private ImageLoader imageLoader= AppController.getInstance().getImageLoader();
    /**
     * The same list object backs every ListMovieAdapter created in SetContentFragment, so edits
     * followed by notifyDataSetChanged show in the grid.
     */
    private List<MovieAppL> movieList = new ArrayList<MovieAppL>();
    private GridView gridview;
    private ListMovieAdapter listadap;
    private JSONArray response = null;
    private SharedPreferences LoadContent;
    private ProgressBar pgb;
    private String versionapp;
    /**
     * loadcontentsur is never set back to true in this class, so it stays false for the rest of
     * the fragment's life once the first fill has run.
     */
    private boolean ReloadList=true,loadcontentsur=true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle SavedIns) {super.onActivityCreated(SavedIns);}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Registered per view and unregistered in onDestroyView, so tab broadcasts reach the
        // fragment only while a view exists.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));
        rootView = inflater.inflate(R.layout.movies, container, false);
        pnum = 1;
        pgb = (ProgressBar) rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
        versionapp = pInfo.versionName;
        // Converts the dimension from pixels back to dp. For example, 3dp on a 2.0-density screen
        // gives 6 / 2.0 = 3; the int cast drops any fraction.
        countpf=(int)(getResources().getDimension(R.dimen.num_display_post_featured)  / getResources().getDisplayMetrics().density);
        swpref = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        hndl = new Handler();
        swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() { updatejsondata();}
        });
        gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    if (ReloadList) {
                        // Fires when the last item is visible. pnum moves to the next page, and
                        // ReloadList blocks repeats until a later check or error turns it back on.
                        if (firstVisibleItem == totalItemCount - visibleItemCount) {
                            pnum = pnum + 1;
                            ReloadList = false;
                            pgb.setVisibility(View.VISIBLE);
                            loadpage(pnum);
                        }
                    }
                }
            }
        });
        // When a view is recreated after the first fill, it is filled from the cache here instead
        // of waiting for another tab broadcast.
        if(!loadcontentsur) SetContentFragment();
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String tabname= intent.getStringExtra("tabname");
            // Only the tab named "serial" triggers the first fill, after a 500 ms delay.
            if(tabname.equals("serial")) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs at most once per fragment instance; later fills come from
                        // onCreateView or a refresh.
                        if (loadcontentsur) {
                            SetContentFragment();
                            loadcontentsur = false;
                        }
                    }
                }, 500);
            }
        }
    };

    /**
     * Requests page pagenumber of serials with fnum=countpf and appends the items to movieList.
     */
    private void loadpage(int pagenumber) {
        // fnum carries countpf, the same value sent with the index request.
        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL +"/app/android/2.5/npage.php?load_type=serial&page_number="+pagenumber+"&fnum=" + countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (getContext() == null) return;
                        // Taken before parsing, so a page that fails partway still counts its full
                        // length in the delayed check.
                        loadcountpost = response.length();
                        for (int b = 0; b < response.length(); b++) {
                            try {
                                MovieAppL movie_film = new MovieAppL();
                                JSONObject obj = response.getJSONObject(b);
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
                                // Steps pnum back once and drops the items of this page already
                                // added, so the next scroll requests the whole page again.
                                pnum = pnum - 1;
                                // Example: failing at b = 3 leaves three items of this page
                                // appended, and the sublist of the last three items is removed.
                                movieList.subList(movieList.size() - b, movieList.size()).clear();
                                Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        pgb.setVisibility(View.GONE);
                        listadap.notifyDataSetChanged();
                        // This check is scheduled when the page answers. It reads this page's size
                        // 1500 ms later.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A page whose size equals the full size for this countpf turns
                                // paging back on. A shorter page is taken as the last one, and
                                // paging stays off.
                                if (countpf == 3)if (loadcountpost == Main.count_disp_post_3) ReloadList = true;
                                if (countpf == 4)if (loadcountpost == Main.count_disp_post_4) ReloadList = true;
                                if (countpf == 5)if (loadcountpost == Main.count_disp_post_5) ReloadList = true;
                                if (countpf == 2)if (loadcountpost == Main.count_disp_post_2) ReloadList = true;
                            }
                        }, 1500);
                    }
                }, new Response.ErrorListener() {
            // After a network error, pnum steps back and paging turns on right away, so the next
            // scroll to the end retries the same page.
            @Override
            public void onErrorResponse(VolleyError error) {if (getContext() == null) return;Log.d("Error", "Error: " + error.getMessage());pgb.setVisibility(View.GONE);  pnum = pnum - 1;ReloadList = true;Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();}
        });
        AppController.getInstance().addToRequestQueue(pageReq);
    }

    private void updatejsondata() {
        // The index request also sends fnum=countpf.
        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/index.php?fnum=" + countpf,new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (getContext() == null) return;
                PageContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
                ed = PageContent.edit();
                ed.putString("contentpage", response.toString());
                // commit writes synchronously before SetContentFragment reads the cache back. The
                // key is shared with the mp3 tab's refresh.
                ed.commit();
                SetContentFragment();
                swpref.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {if (getContext() == null) return;Log.d("ERTAG", "Error : " + error.getMessage());swpref.setRefreshing(false);Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();}
        });
        AppController.getInstance().addToRequestQueue(indexReq);
    }

    private void SetContentFragment(){
        // Paging restarts from the cached first page, so the next scroll to the end asks for page
        // 2.
        pnum=1;
        ReloadList=true;
        listadap = new ListMovieAdapter(getActivity(),movieList);
        gridview.setAdapter(listadap);
        ProgressBar loadpgb = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);loadpgb.setVisibility(View.GONE);
        LoadContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        String PCntJson = LoadContent.getString("contentpage", "");
        // With no cached value, PCntJson is "" and fails to parse like a malformed one; either
        // leaves the list as it is.
        try {response = new JSONArray(PCntJson);} catch (JSONException e) {Log.e("JSON Parser", "Error parsing data " + e.toString());return;}
        try {
            for (int b = 0; b < response.length(); b++) {
                JSONObject objr = response.getJSONObject(b);
                // Only the index element at position 5 is read, and it must hold a "serials"
                // array.
                if(b==5) {
                    JSONArray postArry = objr.getJSONArray("serials");
                    // A first page shorter than the full size for this countpf means there are no
                    // more pages, so paging is switched off.
                    if (countpf==3){if(postArry.length()<Main.count_disp_post_3)ReloadList=false;}        //Check Reload List
                    if (countpf==4){if(postArry.length()<Main.count_disp_post_4)ReloadList=false;}
                    if (countpf==5){if(postArry.length()<Main.count_disp_post_5)ReloadList=false;}
                    if (countpf==2){if(postArry.length()<Main.count_disp_post_2)ReloadList=false;}
                    // The list is cleared only after the "serials" array is found. A bad item
                    // later leaves the list filled up to that item.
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
        } catch (JSONException e) {Log.e("JSON Parser", "Error parsing data " + e.toString());}
        listadap.notifyDataSetChanged();
    }
}
