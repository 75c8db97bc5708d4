/*
 * Shows the album section of a cached index page in a grid and extends it page by page from the
 * server. Nothing is loaded when the view is built: a tab-selected broadcast naming this tab
 * triggers the first SetContentFragment, which parses the stored index JSON into musicList, and
 * later view rebuilds call it directly. Scrolling to the bottom calls loadpage with the next page
 * number. ReloadList is cleared when a page is requested, so no further request starts until
 * setTimeLoadAP or SetContentFragment sets it again. A swipe refresh downloads the index again,
 * stores it in shared preferences and rebuilds the list from that stored copy.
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

public class Albums extends Fragment{

    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Backing list shared by every adapter SetContentFragment creates; SetContentFragment clears
     * and refills it from the cache and loadpage appends to it, so the grid only changes after
     * notifyDataSetChanged.
     */
    private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
    private GridView gridview;
    private ListAdapter listadap;
    private View rootView;
    private SwipeRefreshLayout swpref;
    private ProgressBar pgb;
    private String versionapp;
    private JSONArray response = null;
    /**
     * Number of the last page requested. Page 1 is the section held in the cached index, so the
     * first scroll to the bottom asks for page 2. SetContentFragment resets it and a failed
     * request steps it back.
     */
    private int pnum;
    /**
     * True while reaching the bottom of the grid may start another page request; cleared when a
     * request starts and when the cached section is shorter than a full page.
     */
    private boolean ReloadList = true;
    private SharedPreferences LoadContent;
    /**
     * Written by updatejsondata under the same preferences name and key that SetContentFragment
     * reads back through LoadContent.
     */
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor ed;
    private Handler hndl;
    /**
     * Size of the most recent page response, read by the delayed check in setTimeLoadAP.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // this view and a rebuilt view registers it again.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));
        rootView =inflater.inflate(R.layout.musics,container,false);
        pnum = 1;
        pgb = (ProgressBar) rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch            (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionapp = pInfo.versionName;
        swpref = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        hndl = new Handler();
        // Pull-to-refresh; both callbacks of updatejsondata stop the spinner, whether the download
        // succeeds or fails.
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
                // listThreshold is the first-visible position at which the last item is on screen:
                // with 30 items and 9 visible it is 21, so reaching position 21 requests the next
                // page. The empty check stops an unfilled grid, where 0 - 0 equals the first
                // position 0, from firing.
                if(totalItemCount > 0){
                    if(ReloadList) {
                        if (firstVisibleItem == listThreshold) {
                            pnum = pnum + 1;
                            // Cleared before the request goes out, so the repeated onScroll calls
                            // while the bottom stays in view do not ask for the same page again.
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
            if(tabname.equals("album")) {
                final Handler handler = new Handler();
                // The fill runs half a second later on this thread, and loadcontentsur makes it
                // happen once however often the tab is selected.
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
        // Volley delivers both listeners on the main thread, so they can touch the list and the
        // views directly.
        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/npage.php?load_type=album&page_number=" + pagenumber,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Returns when the fragment is no longer attached, since the toast needs a
                        // context and the views may be gone.
                        if (getContext() == null) return;
                        // A page that a refresh overtook (pnum was reset) is not added.
                        for (int b = 0; pagenumber == pnum && b < response.length(); b++) {
                            try {
                                MusicAppL LoadMorePage = new MusicAppL();
                                final JSONObject obj = response.getJSONObject(b);
                                LoadMorePage.setTitle(obj.getString("artistfa"));
                                LoadMorePage.setThumbnailUrl(obj.getString("postthumbimage"));
                                LoadMorePage.setPostURL(obj.getString("posturl"));
                                LoadMorePage.setTrack(obj.getString("trackfa"));
                                LoadMorePage.setPostID(obj.getString("postid"));
                                LoadMorePage.setPostType(obj.getString("posttype"));
                                LoadMorePage.setPostCounter(obj.getString("postcount"));
                                LoadMorePage.setLikeCounter(obj.getString("likecount"));
                                LoadMorePage.setCMCounter(obj.getString("cmcount"));
                                // The same value on every pass, so after the loop it holds this
                                // page's size for the delayed test against 10 in setTimeLoadAP.
                                loadcountpost = response.length();
                                musicList.add(LoadMorePage);
                                // Called once per item; each call schedules its own delayed check,
                                // and all of them read the same page size.
                                setTimeLoadAP(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed item reopens paging at once and the loop goes on
                                // with the remaining items of the page.
                                setTimeLoadAP(false);
                                Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // A page with no items never reaches setTimeLoadAP, so ReloadList stays
                        // false and no further page is requested until a refresh or a view rebuild
                        // resets it.
                        pgb.setVisibility(View.GONE);
                        listadap.notifyDataSetChanged();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Log.d("Error", "Error: " + error.getMessage());
                pgb.setVisibility(View.GONE);
                // A failure for a page that a refresh has since overtaken leaves the counter and
                // paging to the rebuilt list.
                if (pagenumber != pnum) return;
                setTimeLoadAP(false);
                // The failed page is asked for again on the next scroll.
                pnum = pnum - 1;
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(pageReq);
    }
    // allows further paging only while full pages of 10 keep arriving
    private void setTimeLoadAP(boolean CheckUpdate){
        if(CheckUpdate) {
            // Example: a page of 10 items reopens paging after 500 ms; a page of 7 leaves it
            // closed, which ends paging for this list.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadcountpost == 10)
                        ReloadList = true;
                }
            }, 500);
        }else
            ReloadList = true;
    }

    /**
     * Downloads the whole index, of which SetContentFragment uses only the third entry, and
     * rebuilds this tab from it.
     */
    private void updatejsondata(){
        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL +"/app/android/2.5/index.php",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (getContext() == null) return;
                        // The raw array is stored unparsed, and commit writes it synchronously, so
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
     * musicList, then replaces the list with the cached album entries.
     */
    private void SetContentFragment() {
        pnum = 1;
        ReloadList = true;
        listadap = new ListAdapter(getActivity(), musicList);
        gridview.setAdapter(listadap);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the post id from the clicked row's own view, filled by the adapter, and
                // opens SingleMusic with it as the jid extra.
                TextView item_postid = (TextView) view.findViewById(R.id.postid);
                String postidnumber = item_postid.getText().toString();
                Intent startact = new Intent(getContext(), SingleMusic.class);
                startact.putExtra("jid", postidnumber);
                startActivity(startact);
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.acthold);
            }
        });

        ProgressBar loadpgb = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        // Hidden before parsing, so the first-load indicator also disappears when the cache is
        // empty or cannot be parsed.
        loadpgb.setVisibility(View.GONE);
        LoadContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        // "" when no index has been stored yet, which fails to parse like a malformed one and
        // leaves musicList unchanged.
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

                // the albums section is the third entry of the cached page
                if (b == 2) {
                    JSONArray postArry = objr.getJSONArray("albums");
                    // A first page shorter than 10 means there is nothing further to page in,
                    // matching the full-page test in setTimeLoadAP.
                    if (postArry.length() < 10) {
                        ReloadList = false;
                    }
                    // Cleared only once the albums array has been found, so a cache with fewer
                    // than three entries or without that array keeps the old items.
                    musicList.clear();
                    for (int i = 0; i < postArry.length(); i++) {
                        MusicAppL music_album = new MusicAppL();
                        JSONObject obj = postArry.getJSONObject(i);
                        music_album.setTitle(obj.getString("artistfa"));
                        music_album.setThumbnailUrl(obj.getString("postthumbimage"));
                        music_album.setPostURL(obj.getString("posturl"));
                        music_album.setTrack(obj.getString("trackfa"));
                        music_album.setPostID(obj.getString("postid"));
                        music_album.setPostType(obj.getString("posttype"));
                        music_album.setPostCounter(obj.getString("postcount"));
                        music_album.setLikeCounter(obj.getString("likecount"));
                        music_album.setCMCounter(obj.getString("cmcount"));
                        musicList.add(music_album);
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
