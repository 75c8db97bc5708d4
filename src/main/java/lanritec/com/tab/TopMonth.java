/*
 * Shows a grid of the month's top posts and extends it from the server page by page as the user
 * scrolls. The first page comes from a JSON index cached in shared preferences. That content loads
 * when a tab-selected broadcast names this tab, or at once when the view is recreated after that.
 * A swipe refresh downloads the index again, caches it and rebuilds the list. Scroll paging is
 * gated by ReloadList: reaching the bottom closes the gate and requests the next page, and
 * setTimeLoadAP reopens it after a failure or a full-sized page. pnum holds the last page asked
 * for and is stepped back on failure so the same page is asked for again.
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
import lanritec.com.GridAdapter;
import lanritec.com.Main;
import lanritec.com.MusicAppL;
import lanritec.com.R;
import lanritec.com.Splash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopMonth extends Fragment {

    private View rootView;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Backing list handed to every GridAdapter this fragment creates; SetContentFragment replaces
     * its contents and loadpage appends to it, so the adapter must be notified after each change.
     */
    private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
    private GridView gridview;
    private String versionapp;
    private ProgressBar pgb;
    /**
     * countpf is the number read from the num_display_post_featured dimension, sent as fnum and
     * used to pick a page-size threshold; pnum is the last page requested; loadcountpost is the
     * size of the latest page response.
     */
    private int countpf, pnum,loadcountpost;
    private SharedPreferences LoadContent;
    /**
     * Static, so every instance of this fragment shares the preferences handle and editor that
     * updatejsondata assigns.
     */
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor ed;
    private SwipeRefreshLayout swpref;
    private Handler hndl;
    private GridAdapter gridadap;
    private JSONArray response = null;
    /**
     * ReloadList opens or closes scroll-triggered paging; loadcontentsur stays true until a
     * broadcast-driven load has run.
     */
    private boolean ReloadList = true,loadcontentsur = true ;

    // Loads the content the first time this tab is reported as selected
    // through a "lanritec.tab.selected" broadcast.
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String tabname = intent.getStringExtra("tabname");
            if(tabname.equals("topmonth")) {
                Handler handler = new Handler();
                // The load runs 500 ms later on this thread's looper rather than inside onReceive;
                // later selections find loadcontentsur false and do nothing, so switching tabs
                // does not rebuild the list.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(loadcontentsur){
                            SetContentFragment();
                            loadcontentsur = false;
                        }
                    }
                }, 500);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle SavedIns) {
        super.onActivityCreated(SavedIns);
    }
    /**
     * The receiver is registered on every view creation and unregistered in onDestroyView, so each
     * live view holds exactly one registration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().registerReceiver(broadcastReceiver,
                new IntentFilter("lanritec.tab.selected"));
        rootView = inflater.inflate(R.layout.special, container, false);
        // Page 1 is the section taken from the cached index, so the first scroll to the bottom
        // asks the server for page 2.
        pnum=1;
        pgb=(ProgressBar)rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionapp=pInfo.versionName;
        // getDimension returns pixels, so dividing by density recovers the dp number written in
        // the resource: 3dp at density 2.0 is 6px, giving 3. Only values 2 to 5 match a threshold
        // in setTimeLoadAP and SetContentFragment.
        countpf = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);
        swpref=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        hndl = new Handler();
        // A pull-to-refresh fetches the whole index again; both of its callbacks stop the spinner.
        swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updatejsondata();
            }
        });
        gridview=(GridView)rootView.findViewById(R.id.gridview);


        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // totalItemCount > 0 skips callbacks before the adapter has items, and the
                // ReloadList check stops the many onScroll calls fired while resting at the bottom
                // from sending more requests.
                if ((totalItemCount>0) && (ReloadList==true)) {
                    // True when the last row is on screen: with 30 items and 12 visible,
                    // firstVisibleItem reaching 18 triggers the next page.
                    if(firstVisibleItem == totalItemCount-visibleItemCount) {
                        pnum=pnum+1;
                        // The gate closes before the request goes out; only setTimeLoadAP opens it
                        // again.
                        ReloadList=false;
                        pgb.setVisibility(View.VISIBLE);
                        loadpage(pnum);
                    }
                }

            }
        });


        // Once the broadcast has loaded content, a recreated view fills from the cache straight
        // away, since the receiver will not load again.
        if(!loadcontentsur){
            SetContentFragment();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver registered in onCreateView.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private void loadpage(final int pagenumber) {
        // The server answers with a JSON array of post objects for the requested page of the
        // topmonth listing.
        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/npage.php?load_type=topmonth&page_number="+pagenumber+"&fnum="+countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A null context means the fragment was detached before the reply arrived,
                        // so no views are touched. An empty array adds nothing and never calls
                        // setTimeLoadAP, so the gate stays closed and scrolling stops requesting
                        // pages.
                        if (getContext() == null) return;
                        for (int b = 0; b < response.length(); b++) {
                            try {
                                MusicAppL LoadMorePage = new MusicAppL();
                                JSONObject obj = response.getJSONObject(b);
                                LoadMorePage.setTitle(obj.getString("artistfa"));
                                LoadMorePage.setThumbnailUrl(obj.getString("postimage"));
                                LoadMorePage.setPostURL(obj.getString("posturl"));
                                LoadMorePage.setTrack(obj.getString("trackfa"));
                                LoadMorePage.setPostID(obj.getString("postid"));
                                LoadMorePage.setPostType(obj.getString("posttype"));
                                LoadMorePage.setPostCounter(obj.getString("postcount"));
                                LoadMorePage.setLikeCounter(obj.getString("likecount"));
                                LoadMorePage.setCMCounter(obj.getString("cmcount"));
                                // Every iteration stores the same value; the delayed check in
                                // setTimeLoadAP compares it with the full page size.
                                loadcountpost = response.length();
                                musicList.add(LoadMorePage);
                                // Called once per item, so each item posts its own delayed check,
                                // and each check reads the same loadcountpost.
                                setTimeLoadAP(true);
                            } catch (JSONException e) {
                                setTimeLoadAP(false);
                                e.printStackTrace();
                                // Stepping pnum back once and dropping the items this page already
                                // added makes the next scroll to the bottom ask for this page again.
                                pnum = pnum - 1;
                                musicList.subList(musicList.size() - b, musicList.size()).clear();
                                Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        pgb.setVisibility(View.GONE);
                        // Refreshes the grid both after a full page and after a rolled-back
                        // partial one.
                        gridadap.notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                pgb.setVisibility(View.GONE);
                setTimeLoadAP(false);
                // Stepping back makes the next scroll to the bottom ask for the same page again;
                // setTimeLoadAP(false) has already reopened the gate.
                pnum=pnum-1;
                Toast.makeText(getContext(),"مشکل در ارتباط با سرور",Toast.LENGTH_LONG).show();

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(pageReq);
    }

    /**
     * Reopens paging. On success it waits 1500 ms, then reopens only if the last page held exactly
     * the full size for the current countpf (Main.count_disp_post_2 to _5); a shorter page is
     * taken as the end, so the gate stays closed. With countpf outside 2 to 5, a successful page
     * never reopens it. On failure it reopens at once so the user can retry by scrolling.
     */
    private void setTimeLoadAP(boolean CheckUpdate){
        if(CheckUpdate) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (countpf == 3 && loadcountpost == Main.count_disp_post_3) {
                        ReloadList = true;
                    }
                    if (countpf == 4 && loadcountpost == Main.count_disp_post_4) {
                        ReloadList = true;
                    }
                    if (countpf == 5 && loadcountpost == Main.count_disp_post_5) {
                        ReloadList = true;
                    }
                    if (countpf == 2 && loadcountpost == Main.count_disp_post_2) {
                        ReloadList = true;
                    }

                }
            }, 1500);
        }else{
            ReloadList = true;
        }
    }

    private void updatejsondata(){
        // The index endpoint returns one array holding the sections of every tab, and the whole
        // array is cached.
        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/index.php?fnum="+countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (getContext() == null) return;
                        // The same "ContentJson" file and "contentpage" key are read by
                        // SetContentFragment here and in TopWeek, so a refresh in either tab
                        // updates the cache for both.
                        PageContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
                        ed = PageContent.edit();
                        ed.putString("contentpage", response.toString());
                        // commit writes synchronously, so the read in SetContentFragment on the
                        // next line sees the new index.
                        ed.commit();
                        SetContentFragment();
                        // The spinner stops only after the list has been rebuilt from the new
                        // index.
                        swpref.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Log.d("ERTAG","Error : " + error.getMessage());
                swpref.setRefreshing(false);
                Toast.makeText(getContext(),"مشکل در ارتباط با سرور",Toast.LENGTH_LONG).show();

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(indexReq);
    }

    /**
     * Rebuilds the grid from the cached index. It resets paging to page 1 with the gate open and
     * attaches a fresh adapter over musicList. It hides the first-load spinner, then replaces the
     * list with the topmonth section. It needs rootView and gridview from onCreateView and an
     * attached context.
     */
    private void SetContentFragment(){
        pnum=1;
        ReloadList=true;
        gridadap = new GridAdapter(getActivity(), musicList);
        gridview.setAdapter(gridadap);

        // The first-load spinner is hidden even when the cache is empty or unreadable.
        ProgressBar loadpgb = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        loadpgb.setVisibility(View.GONE);
        LoadContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        // An absent index reads as "" and fails to parse like a malformed one; either leaves the
        // list as it is.
        String PCntJson = LoadContent.getString("contentpage", "");
        try {
            response = new JSONArray(PCntJson);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            return;
        }
        try {
            // Only the element at position 9 is used; an index with fewer than ten elements leaves
            // the list unchanged.
            for (int b = 0; b < response.length(); b++){
                JSONObject objr = response.getJSONObject(b);
                if(b == 9){
                    JSONArray postArry = objr.getJSONArray("topmonth");
                    // A first page shorter than the full size for this countpf means there is
                    // nothing more to page, so the gate starts closed.
                    if(countpf == 3 && postArry.length()<Main.count_disp_post_3){
                        ReloadList = false;
                    }
                    if(countpf == 4 && postArry.length()<Main.count_disp_post_4){
                        ReloadList = false;
                    }
                    if(countpf == 5 && postArry.length()<Main.count_disp_post_5){
                        ReloadList = false;
                    }
                    if(countpf == 2&& postArry.length()<Main.count_disp_post_2){
                        ReloadList = false;
                    }
                    // Clearing happens only once the section is found, so a refresh replaces the
                    // items instead of appending to them.
                    musicList.clear();
                    for (int i = 0; i < postArry.length(); i++) {
                        MusicAppL music_top = new MusicAppL();
                        JSONObject obj = postArry.getJSONObject(i);
                        music_top.setTitle(obj.getString("artistfa"));
                        music_top.setThumbnailUrl(obj.getString("postimage"));
                        music_top.setPostURL(obj.getString("posturl"));
                        music_top.setTrack(obj.getString("trackfa"));
                        music_top.setPostID(obj.getString("postid"));
                        music_top.setPostType(obj.getString("posttype"));
                        music_top.setPostCounter(obj.getString("postcount"));
                        music_top.setLikeCounter(obj.getString("likecount"));
                        music_top.setCMCounter(obj.getString("cmcount"));
                        musicList.add(music_top);
                    }
                }
            }
        } catch (JSONException e) {
            // If a field is missing partway through, the items parsed before it stay in the list.
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        // Reached after both a full and a partial parse, so the grid always shows whatever the
        // list now holds.
        gridadap.notifyDataSetChanged();

    }
}
