/*
 * Shows the "topall" list from the cached index in a grid and appends more pages from the server
 * as the user scrolls to the bottom, paging the same way as Special. The first fill waits for the
 * tab-selected broadcast naming "topall". The receiver registered in onCreateView loads the cache
 * 500 ms later and clears loadcontentsur, after which each recreated view loads at once.
 * Swipe-to-refresh downloads the index, writes it to the shared cache and rebuilds the list.
 * Paging runs on pnum, ReloadList and setTimeLoadAP, which re-enables scroll loads only after a
 * full-sized page.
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

public class TopAll extends Fragment {

    /**
     * Static, so all instances of this fragment share it and ed; both are reassigned on each
     * successful refresh.
     */
    private static SharedPreferences PageContent;
    private SharedPreferences LoadContent;
    private static SharedPreferences.Editor ed;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * countpf is a post count read from a dimension resource, loadcountpost is the length of the
     * last page received, and pnum is the last page number requested, with page 1 being the cached
     * index.
     */
    private int countpf, loadcountpost, pnum;
    private String versionapp;
    /**
     * A single list that each new GridAdapter wraps. It is cleared and refilled from the cache and
     * appended to by paging.
     */
    private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
    private GridAdapter gridadap;
    private GridView gridview;
    private SwipeRefreshLayout swpref;
    private Handler hndl;
    private JSONArray response = null;
    private ProgressBar pgb;
    /**
     * ReloadList gates scroll loads. loadcontentsur stays true until the first "topall" broadcast
     * has filled the grid; it lives on the fragment object, so it survives view recreation.
     */
    private boolean ReloadList = true, loadcontentsur = true;
    private View rootView;

    public TopAll() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle SavedIns) {
        super.onActivityCreated(SavedIns);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView, so each created view registers the receiver
        // once.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));

        // Uses the same layout as Special, so the ids below are the same ones.
        rootView = inflater.inflate(R.layout.special, container, false);
        pnum = 1;
        pgb = (ProgressBar) rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionapp = pInfo.versionName;

        // Converts the pixel dimension back to its dp value and truncates it; for example, 4dp at
        // density 1.5 gives 6.0 / 1.5 = 4.
        countpf = ((int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources()
                .getDisplayMetrics().density));

        swpref = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        hndl = new Handler();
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // An empty adapter reports 0 items, which keeps an empty grid from counting as
                // scrolled to the end.
                if (totalItemCount > 0) {
                    // Check if last visible item is the last one
                    if ((firstVisibleItem == totalItemCount - visibleItemCount) && ReloadList) {
                        // The cached index is page 1, so the first scroll-triggered load is page
                        // 2. ReloadList is lowered before the request so further scroll events do
                        // not queue more pages.
                        pnum = pnum + 1;
                        ReloadList = false;
                        pgb.setVisibility(View.VISIBLE);
                        loadpage(pnum);
                    }
                }
            }
        });

        // Content is loaded once the tab is first selected, or right away if that already happened
        if (!loadcontentsur) {
            SetContentFragment();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Requests page pagenumber of the "topall" list and appends each parsed item to musicList.
     */
    private void loadpage(int pagenumber) {
        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/npage.php?load_type=topall&page_number=" + pagenumber + "&fnum=" + countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Returns once the fragment has lost its Context, before the toast or the
                        // views are used.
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
                                // Every item stores the same page length, which the delayed check
                                // in setTimeLoadAP compares with the full page size.
                                loadcountpost = response.length();
                                musicList.add(LoadMorePage);
                                // Scheduled once per item; each delayed check tests the same
                                // values.
                                setTimeLoadAP(true);


                            } catch (JSONException e) {
                                setTimeLoadAP(false);
                                e.printStackTrace();
                                // pnum is stepped back once and the items this page already added
                                // are dropped, so the next scroll asks for the whole page again.
                                pnum = pnum - 1;
                                // Removes the b items this page added before the failing one. For
                                // example, a failure at item 4 of page 2 removes four entries and
                                // leaves pnum at 1, so the next scroll re-requests page 2.
                                musicList.subList(musicList.size() - b, musicList.size()).clear();
                                Toast.makeText(getContext(), "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0646\u0645\u0627\u06cc\u0634 / \u0645\u062c\u062f\u062f \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0627\u062c\u0631\u0627 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
                                break;
                            }

                        }
                        // Runs for empty and partial pages too, so the footer spinner never stays
                        // visible after a response.
                        pgb.setVisibility(View.GONE);
                        gridadap.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                pgb.setVisibility(View.GONE);
                // Re-enables paging at once and steps pnum back, so the next bottom scroll
                // requests the failed page number again.
                setTimeLoadAP(false);
                pnum = pnum - 1;
                Toast.makeText(getContext(), "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631", Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(pageReq);
    }

    /**
     * With true, waits 1500 ms and then raises ReloadList only when loadcountpost equals the full
     * page size for countpf, for example Main.count_disp_post_4 when countpf is 4. Shorter pages,
     * or countpf outside 2 to 5, keep paging off. With false, paging is raised immediately.
     */
    private void setTimeLoadAP(boolean CheckUpdate) {
        if (CheckUpdate) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if ((countpf == 3) && (loadcountpost == Main.count_disp_post_3)) {
                        ReloadList = true;
                    }
                    if ((countpf == 4) && (loadcountpost == Main.count_disp_post_4)) {
                        ReloadList = true;
                    }
                    if ((countpf == 5) && (loadcountpost == Main.count_disp_post_5)) {
                        ReloadList = true;
                    }
                    if ((countpf == 2) && (loadcountpost == Main.count_disp_post_2)) {
                        ReloadList = true;
                    }
                }
            }, 1500);
        } else {
            ReloadList = true;
        }
    }


    /**
     * Downloads the full index. On success it is cached and shown; on failure only the refresh
     * spinner stops and a toast appears.
     */
    private void updatejsondata() {

        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/index.php?fnum="+countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (getContext() == null) return;

                        // Same preferences file and key as Special, so a refresh in either tab
                        // replaces the index both tabs read.
                        PageContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
                        ed = PageContent.edit();
                        ed.putString("contentpage", response.toString());
                        // The synchronous commit stores the index before SetContentFragment reads
                        // the key back.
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
                Toast.makeText(getContext(), "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631", Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(indexReq);
    }


    /**
     * Resets paging, attaches a new adapter over musicList and refills the list from the "topall"
     * array in the cached index. A failure before the list is cleared leaves the old items
     * displayed.
     */
    private void SetContentFragment() {

        // With pnum back at 1, scrolling restarts paging from page 2.
        pnum = 1;
        ReloadList = true;
        gridadap = new GridAdapter(getActivity(), musicList);
        gridview.setAdapter(gridadap);
        ProgressBar loadpgb = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        // The first-load indicator is hidden before parsing, so it also disappears when the cache
        // is empty or unreadable.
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
            // getJSONObject runs for every entry, so any non-object entry ends the loop in the
            // catch. An index with fewer than 11 entries leaves musicList unchanged.
            for (int b = 0; b < response.length(); b++) {
                JSONObject objr = response.getJSONObject(b);
                // The "topall" section is read from the entry at index 10
                if (b == 10) {
                    JSONArray postArry = objr.getJSONArray("topall");
                    // A top list shorter than the full page size for countpf cancels the
                    // ReloadList raised above, so no further page is requested.
                    if ((countpf == 3) && (postArry.length() < Main.count_disp_post_3)) {
                        ReloadList = false;
                    }
                    if ((countpf == 4) && (postArry.length() < Main.count_disp_post_4)) {
                        ReloadList = false;
                    }
                    if ((countpf == 5) && (postArry.length() < Main.count_disp_post_5)) {
                        ReloadList = false;
                    }
                    if ((countpf == 2) && (postArry.length() < Main.count_disp_post_2)) {
                        ReloadList = false;
                    }
                    // Cleared only after "topall" is found. An item that fails later leaves the
                    // earlier items in the list.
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
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        // Runs even when parsing failed, so the adapter always reflects musicList as it stands.
        gridadap.notifyDataSetChanged();
    }

    /**
     * Acts only on broadcasts whose "tabname" extra is "topall"; broadcasts naming other tabs are
     * ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String tabname = intent.getStringExtra("tabname");

            if (tabname.equals("topall")) {
                Handler handler = new Handler();
                // Fills the grid once, 500 ms after the tab is selected. loadcontentsur then turns
                // false, so selecting the tab again does not reload the cache; later views load in
                // onCreateView instead.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if ((loadcontentsur)) {
                            SetContentFragment();
                            loadcontentsur = false;
                        }
                    }
                }, 500);
            }
        }
    };
}
