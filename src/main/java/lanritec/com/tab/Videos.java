/*
 * Shows a paged grid of video posts: the first page comes from a JSON document cached in shared
 * preferences, and later pages are fetched with Volley as the user scrolls. Content first appears
 * when a "lanritec.tab.selected" broadcast names the video tab. A pull-to-refresh downloads the
 * index document, rewrites the cache and rebuilds the grid from it. The rebuild, the page loader
 * and the refresh share musicList, the page counter pnum and the ReloadList flag, which blocks
 * scroll requests until the last page request settles and stops paging after a short page.
 * onCreateView must run before SetContentFragment, which needs the inflated root view and grid.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import lanritec.com.AppController;
import lanritec.com.ListAdapter;
import lanritec.com.MusicAppL;
import lanritec.com.R;
import lanritec.com.SingleMusic;
import lanritec.com.Splash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Videos extends Fragment {

    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * The one backing list of every adapter made here. It is a field, so it outlives view
     * re-creation; page loads append to it, while SetContentFragment clears and refills it.
     */
    private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
    private View rootView;
    private GridView gridview;
    private ProgressBar pgb;
    private ListAdapter listadap;
    private SharedPreferences LoadContent;
    private JSONArray response = null;
    /**
     * pnum is the last page number requested and is reset to 1 by each rebuild from the cache.
     * loadcountpost is the size of the latest page response, read by setTimeLoadAP.
     */
    private int pnum,loadcountpost;
    /**
     * ReloadList is true while scrolling may request another page. loadcontentsur stays true until
     * the first video-tab broadcast has built the grid.
     */
    private boolean ReloadList = true,loadcontentsur = true;
    private SwipeRefreshLayout swpref;
    private Handler hndl;
    /**
     * The refresh handler writes the cache through these; SetContentFragment reads the same
     * "ContentJson" file under the key "contentpage".
     */
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor ed;
    private String versionapp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle SavedIns){
        super.onActivityCreated(SavedIns);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so it is active only while this view
        // exists.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));
        rootView = inflater.inflate(R.layout.musics, container, false);
        pnum = 1;
        pgb = (ProgressBar) rootView.findViewById(R.id.pgb);



        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionapp = pInfo.versionName;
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load the next page once the end of the grid is visible
                if (totalItemCount > 0 && ReloadList == true) {
                    // Example: with 20 items and 6 visible, this holds when the first visible
                    // position is 14, so the last item is on screen.
                    if (firstVisibleItem == totalItemCount - visibleItemCount) {
                        pnum = pnum + 1;
                        // Clearing the flag first stops the many onScroll calls that follow from
                        // requesting pages again; the response or error handler sets it back.
                        ReloadList = false;
                        pgb.setVisibility(View.VISIBLE);
                        loadpage(pnum);
                    }
                }
            }
        });

        // Once the first broadcast has loaded content, a recreated view is filled at once from the
        // cache instead of waiting for another broadcast.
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





    /**
     * Both callbacks compare pagenumber with pnum, so a response for a page that is no longer
     * current changes neither the list nor the counter.
     */
    private void loadpage(int pagenumber){

        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/npage.php?load_type=video&page_number=" + pagenumber,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // With no context the result is dropped, because the toasts and the
                        // adapter need an attached fragment.
                        if (getContext() == null) return;
                        // A page that a refresh overtook (pnum was reset) is not added.
                        for (int b = 0; pagenumber == pnum && b < response.length(); b++) {
                            try {
                                MusicAppL LoadMorePage = new MusicAppL();
                                JSONObject obj = response.getJSONObject(b);


                                LoadMorePage.setTitle(obj.getString("artistfa"));
                                LoadMorePage.setThumbnailUrl(obj.getString("postthumbimage"));
                                LoadMorePage.setPostURL(obj.getString("posturl"));
                                LoadMorePage.setTrack(obj.getString("trackfa"));
                                LoadMorePage.setPostID(obj.getString("postid"));
                                LoadMorePage.setPostType(obj.getString("posttype"));
                                LoadMorePage.setPostCounter(obj.getString("postcount"));
                                LoadMorePage.setLikeCounter(obj.getString("likecount"));
                                LoadMorePage.setCMCounter(obj.getString("cmcount"));
                                // Set on every item to the page size, so after the loop it holds
                                // the whole response count, e.g. 10 for a full page or 7 for a
                                // last, partial page.
                                loadcountpost = response.length();
                                musicList.add(LoadMorePage);
                                // Called once per item, so a page of 10 schedules 10 delayed
                                // checks, all reading the same loadcountpost. An empty page never
                                // gets here, which leaves ReloadList false and ends paging.
                                setTimeLoadAP(true);
                            } catch (JSONException e) {
                                e.printStackTrace();

                                // A malformed item is skipped, paging is re-enabled at once
                                // without the page-size check, and a toast appears for each such
                                // item.
                                setTimeLoadAP(false);
                                Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();

                            }
                        }
                        pgb.setVisibility(View.GONE);
                        listadap.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Log.d("Error", "Error: " + error.getMessage());
                pgb.setVisibility(View.GONE);
                // A failure for a stale page only hides the spinner; it must not roll back pnum,
                // which a refresh has already reset.
                if (pagenumber != pnum) return;
                setTimeLoadAP(false);
                // The failed page is asked for again on the next scroll.
                pnum = pnum - 1;
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(pageReq);

    }


    /**
     * With true, paging is re-enabled after 500 ms and only if the last page was full. With false,
     * it is re-enabled at once. Example: a page of 10 allows another request; a page of 4 leaves
     * ReloadList false for good.
     */
    private void setTimeLoadAP(boolean CheckUpdate) {
        if(CheckUpdate) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // a full page of 10 means more pages may follow
                    if (loadcountpost == 10) {
                        ReloadList = true;
                    }
                }
            }, 500);
        }else{
            ReloadList = true;
        }

    }

    /**
     * Fetches the full index document, not a single page. On success it replaces the cached copy
     * and rebuilds the grid, so the list restarts at page 1.
     */
    private void updatejsondata(){
        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/index.php",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (getContext() == null) return;
                        PageContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
                        ed = PageContent.edit();
                        ed.putString("contentpage", response.toString());
                        // The new JSON is stored before SetContentFragment reads it back from the
                        // same preferences.
                        ed.commit();


                        SetContentFragment();

                        swpref.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Log.d("ERTAG", "Error : " + error.getMessage());
                // On failure the spinner stops and the old list stays in place.
                swpref.setRefreshing(false);
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(indexReq);

    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast serves every tab; only the "video" name concerns this fragment.
            if (intent.getStringExtra("tabname").equals("video")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // This makes the load happen once; later selections of the tab leave the
                        // grid as it is.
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
     * Rebuilds the grid from the cached index JSON. It resets paging to page 1, attaches a new
     * adapter over musicList and replaces the list with the "videos" array of the cache's element
     * at index 3.
     */
    private void SetContentFragment() {
        pnum = 1;
        ReloadList = true;
        // The new adapter wraps the same list, so items that loadpage adds show up through it.
        listadap = new ListAdapter(getActivity(), musicList);
        gridview.setAdapter(listadap);


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The post id is read from the tapped cell's postid text view and passed to
                // SingleMusic as the "jid" extra.
                TextView item_postid = (TextView) view.findViewById(R.id.postid);
                String postidnumber = item_postid.getText()
                        .toString();

                Intent startact = new Intent(getContext(), SingleMusic.class);
                startact.putExtra("jid", postidnumber);
                startActivity(startact);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
        });

        ProgressBar loadpgb = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        loadpgb.setVisibility(View.GONE);

        LoadContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        // An absent cache reads as "", which fails to parse like a malformed one and leaves
        // musicList unchanged.
        String PCntJson = LoadContent.getString("contentpage", "");


        try {
            response = new JSONArray(PCntJson);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            // Returning here keeps whatever musicList already held, and ReloadList stays true.
            return;
        }

        try {
            for (int b = 0; b < response.length(); b++) {
                JSONObject objr = response.getJSONObject(b);
                // the fourth section of the cached page holds the videos
                if (b == 3) {
                    JSONArray postArry = objr.getJSONArray("videos");
                    // Fewer than 10 cached videos means there is no second page, so scrolling will
                    // not request one.
                    if (postArry.length()<10){
                        ReloadList = false;
                    }
                    // The list is cleared only once the videos array is found. An item that fails
                    // to parse ends the loop, and the items before it are kept.
                    musicList.clear();
                    for (int i = 0; i < postArry.length(); i++) {

                        MusicAppL music_video = new MusicAppL();
                        JSONObject obj = postArry.getJSONObject(i);


                        music_video.setTitle(obj.getString("artistfa"));
                        music_video.setThumbnailUrl(obj.getString("postthumbimage"));
                        music_video.setPostURL(obj.getString("posturl"));
                        music_video.setTrack(obj.getString("trackfa"));
                        music_video.setPostID(obj.getString("postid"));
                        music_video.setPostType(obj.getString("posttype"));
                        music_video.setPostCounter(obj.getString("postcount"));
                        music_video.setLikeCounter(obj.getString("likecount"));
                        music_video.setCMCounter(obj.getString("cmcount"));


                        musicList.add(music_video);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }


        // Needed because the list was refilled after the adapter was attached.
        listadap.notifyDataSetChanged();

    }

}
