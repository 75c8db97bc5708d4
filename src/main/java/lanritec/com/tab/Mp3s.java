/*
 * Shows a paged grid of mp3 posts, filled from two sources: a JSON index cached in
 * SharedPreferences and numbered pages fetched with Volley. Views are wired only when a
 * "lanritec.tab.selected" broadcast names the "music" tab. SetContentFragment then rebuilds the
 * list from the cache and resets pnum to 1. Scrolling to the last row calls loadpage for the next
 * page, and ReloadList keeps one page request in flight at a time; setTimeLoadAP turns it back on
 * only after a full page of 10. Pulling to refresh downloads the index into the cache and rebuilds
 * the list from it.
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

public class Mp3s extends Fragment {
    /**
     * Used only by updatejsondata to store the downloaded index. Both fields are static, so every
     * instance shares the last value assigned.
     */
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor ed;
    private View rootView;
    /**
     * loadcountpost holds the size of the last page answer. pnum is the page number of the newest
     * request; page 1 is the one read from the cache.
     */
    private int loadcountpost,pnum;
    private Handler hndl;
    private SwipeRefreshLayout swpref;
    private ImageLoader imageLoader= AppController.getInstance().getImageLoader();
    /**
     * The same list object is handed to each new ListAdapter, so clearing or appending to it and
     * then calling notifyDataSetChanged updates the grid.
     */
    private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
    private GridView gridview;
    private ListAdapter listadap;
    private JSONArray response = null;
    private SharedPreferences LoadContent;
    private ProgressBar pgb;
    private String versionapp;
    /**
     * While ReloadList is false, scrolling to the end requests nothing. loadcontentsur stays true
     * until the views of the current rootView have been wired.
     */
    private boolean ReloadList=true,loadcontentsur=true;

    public static Mp3s newInstance(Context context) {
        return new Mp3s();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle SavedIns) {super.onActivityCreated(SavedIns);}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates){
        super.onCreateView(inflater, container, savedInstanceStates);
        // Registered per view and unregistered in onDestroyView, so tab broadcasts reach this
        // fragment only while its view exists.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));
        rootView = inflater.inflate(R.layout.musics, container, false);
        // A new view is wired on the next selection of the tab.
        loadcontentsur = true;
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    /**
     * Builds the views only when the "music" tab is first selected after onCreateView. The 500
     * ms delay runs setup after the broadcast returns.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String tabname= intent.getStringExtra("tabname");
                // Only a selection of the tab named "music" triggers setup; broadcasts for other
                // tabs are ignored.
                if(tabname.equals("music")) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // loadcontentsur makes this setup run once per view. Later selections
                            // of the tab do nothing.
                            if (loadcontentsur) {
                                pnum = 1;
                                pgb = (ProgressBar) rootView.findViewById(R.id.pgb);
                                PackageInfo pInfo = null;
                                try {pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
                                versionapp = pInfo.versionName;
                                swpref = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
                                hndl = new Handler();
                                // A pull-to-refresh fetches the whole index again instead of the
                                // next page.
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
                                                // True when the last item is visible. Example: with
                                                // 10 items and 4 visible, the first visible item is
                                                // 6. The next page is then pnum + 1, and ReloadList
                                                // blocks repeat calls until the answer or the error
                                                // handler turns it back on.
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
                                // Fills the grid from the cached index and creates listadap, which
                                // loadpage later notifies when it appends items.
                                SetContentFragment();
                                loadcontentsur = false;
                            }
                        }
                    }, 500);
                }
        }
    };

    private void loadpage(int pagenumber) {
        // Each call requests one page of mp3 items; the URL carries only the load type and the
        // page number.
        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL +"/app/android/2.5/npage.php?load_type=mp3&page_number=" + pagenumber,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Answers that arrive after the fragment has left its activity are dropped
                    // before any view or context is used.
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
                            // Set from the page size, not from the item index, so setTimeLoadAP
                            // compares the full page length against 10.
                            loadcountpost  = response.length();
                            musicList.add(LoadMorePage);
                            // Called once per parsed item, and each call schedules its own delayed
                            // check. An empty page schedules none, so ReloadList stays false.
                            setTimeLoadAP(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A bad item turns paging back on at once, and the loop goes on with
                            // the remaining items.
                            setTimeLoadAP(false);
                            Toast.makeText(getContext(),"مشکل در نمایش / مجدد برنامه را اجرا کنید",Toast.LENGTH_SHORT).show();
                        }
                    }
                    pgb.setVisibility(View.GONE);
                    listadap.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
        // For a stale page, only the progress bar is hidden. For the current page, paging is
        // turned back on and pnum steps back, so the next scroll to the end asks for the same page
        // again.
        @Override
        public void onErrorResponse(VolleyError error) {if (getContext() == null) return;Log.d("Error", "Error: " + error.getMessage());pgb.setVisibility(View.GONE);if (pagenumber != pnum) return;setTimeLoadAP(false);pnum = pnum - 1;Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();}
    });
        AppController.getInstance().addToRequestQueue(pageReq);
    }
    /**
     * With true, ReloadList turns on 500 ms later only if the last answer held exactly 10 items.
     * For example, 10 items means more pages may follow, while 7 items is taken as the last page
     * and paging stays off. With false, ReloadList turns on at once.
     */
    private void setTimeLoadAP(boolean CheckUpdate){
        if(CheckUpdate) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        if (loadcountpost == 10 ) ReloadList = true;
                }
            }, 500);
        } else { ReloadList=true;}
    }
    /**
     * Downloads the index that SetContentFragment reads. The refresh spinner is stopped on both
     * success and error.
     */
    private void updatejsondata() {
        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/index.php",new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (getContext() == null) return;
                PageContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
                ed = PageContent.edit();
                // Stored under the same preferences name and key that Serials writes on its own
                // refresh, so both tabs read whatever the last refresh from either tab stored.
                ed.putString("contentpage", response.toString());
                // commit writes synchronously, so the SetContentFragment call below reads the new
                // string.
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
        // Resetting pnum also makes any page answer still in flight stale, because loadpage checks
        // its page number against pnum.
        pnum=1;ReloadList=true;
        // Every rebuild, including each refresh, sets a new adapter that wraps the same musicList.
        listadap = new ListAdapter(getActivity(),musicList);
        gridview.setAdapter(listadap);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The post id is read from the row's postid view rather than from musicList,
                    // and is passed to SingleMusic as the "jid" extra.
                    TextView item_postid = (TextView) view.findViewById(R.id.postid);
                    String postidnumber=item_postid.getText().toString();
                    Intent startact = new Intent(getContext(), SingleMusic.class);
                    startact.putExtra("jid", postidnumber);
                    startActivity(startact);
                    getActivity().overridePendingTransition( R.anim.fadein, R.anim.acthold);
                }});
        ProgressBar loadpgb = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);loadpgb.setVisibility(View.GONE);
        LoadContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        String PCntJson = LoadContent.getString("contentpage", "");
        // If nothing is cached yet, PCntJson is "", which fails to parse like a malformed cache
        // and leaves the list unchanged.
        try {response = new JSONArray(PCntJson);} catch (JSONException e) {Log.e("JSON Parser", "Error parsing data " + e.toString());return;}
        try {
            for (int b = 0; b < response.length(); b++) {
                JSONObject objr = response.getJSONObject(b);
                // Only the index element at position 1 is read, and it must hold an "mp3s" array;
                // all other elements are skipped.
                if(b==1) {
                    JSONArray postArry = objr.getJSONArray("mp3s");
                    if(postArry.length()<10)ReloadList=false;               //Check Reload List
                    // The list is cleared only after the "mp3s" array is found, so a missing array
                    // keeps the old items. A bad item later leaves the list filled up to that
                    // item.
                    musicList.clear();
                    for (int i = 0; i < postArry.length(); i++) {
                        MusicAppL music_mp3 = new MusicAppL();
                        JSONObject obj = postArry.getJSONObject(i);
                        music_mp3.setTitle(obj.getString("artistfa"));
                        music_mp3.setThumbnailUrl(obj.getString("postthumbimage"));
                        music_mp3.setPostURL(obj.getString("posturl"));
                        music_mp3.setTrack(obj.getString("trackfa"));
                        music_mp3.setPostID(obj.getString("postid"));
                        music_mp3.setPostType(obj.getString("posttype"));
                        music_mp3.setPostCounter(obj.getString("postcount"));
                        music_mp3.setLikeCounter(obj.getString("likecount"));
                        music_mp3.setCMCounter(obj.getString("cmcount"));
                        musicList.add(music_mp3);
                    }
                }
            }
        } catch (JSONException e) {Log.e("JSON Parser", "Error parsing data " + e.toString());}
        listadap.notifyDataSetChanged();
    }
}
