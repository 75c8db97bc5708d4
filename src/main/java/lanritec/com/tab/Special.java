/*
 * Shows a grid of posts that starts from the "featured" array of the cached index and then grows
 * one server page at a time as the user scrolls to the bottom. A swipe-to-refresh downloads the
 * index JSON, writes it to the shared preferences cache and calls SetContentFragment, which
 * rebuilds the list, resets pnum to 1 and raises ReloadList. Reaching the end of the grid bumps
 * pnum, lowers ReloadList and calls loadpage. Its response appends to musicList and, through
 * setTimeLoadAP, raises ReloadList again only after a full-sized page. The network callbacks
 * return early once the fragment has no Context.
 */
package lanritec.com.tab;

import android.content.Context;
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
import com.android.volley.toolbox.NetworkImageView;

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

public class Special extends Fragment {

    /**
     * Static, so every instance of this fragment shares it with ed; both are reassigned on each
     * successful refresh.
     */
    private static SharedPreferences PageContent;
    private SharedPreferences LoadContent;
    private static SharedPreferences.Editor ed;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private NetworkImageView jsonthumbNail;
    /**
     * countpf is a post count read from a dimension resource; loadcountpost is the length of the
     * last page received; pnum is the number of the last page requested, page 1 being the cached
     * index.
     */
    private int countpf, loadcountpost, pnum;
    private String versionapp;
    /**
     * The one list handed to every GridAdapter this fragment creates. It is cleared and refilled
     * from the cache and appended to by paging, but never replaced, so adapters always see the
     * current items.
     */
    private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
    private GridAdapter gridadap;
    private GridView gridview;
    private SwipeRefreshLayout swpref;
    private Handler hndl;
    private JSONArray response = null;
    private ProgressBar pgb;
    /**
     * Paging gate. onScroll requests a page only while this is true and lowers it at once, so one
     * arrival at the bottom of the grid gives a single request until a response or an error raises
     * it again.
     */
    private boolean ReloadList = true;
    private View rootView;

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public Special() {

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

        rootView = inflater.inflate(R.layout.special, container, false);
        // Starts at 1 because the first page comes from the cache, not from loadpage.
        pnum = 1;
        pgb = (ProgressBar) rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        imageLoader = AppController.getInstance().getImageLoader();
        if (imageLoader == null) {
            imageLoader = AppController.getInstance().getImageLoader();
        }
        versionapp = pInfo.versionName;

        // getDimension returns pixels, so dividing by density gives back the dp value written in
        // the resource. For example, 3dp on a density 2.0 screen reads as 6.0 px, and 6.0 / 2.0 =
        // 3. The int cast drops any fraction. Only the values 2 to 5 are matched later.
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

                // totalItemCount is 0 while the adapter is empty, so an empty grid never counts as
                // scrolled to its end.
                if (totalItemCount > 0) {
                    // Check if last visible item is the last one
                    if ((firstVisibleItem == totalItemCount - visibleItemCount) && ReloadList) {
                        // The cached index is page 1, so the first scroll-triggered request asks
                        // for page 2.
                        pnum = pnum + 1;
                        ReloadList = false;
                        pgb.setVisibility(View.VISIBLE);
                        loadpage(pnum);
                    }
                }
            }
        });

        // Fills the grid from whatever the cache already holds. If nothing has been stored yet,
        // the grid stays empty until a refresh succeeds.
        SetContentFragment();

        return rootView;
    }

    /**
     * Requests one page of posts of type "special". Both listeners capture pagenumber so they can
     * tell whether pnum moved while the request was in flight. fnum sends countpf along.
     */
    private void loadpage(int pagenumber) {
        JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/npage.php?load_type=special&page_number=" + pagenumber + "&fnum=" + countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The fragment may be detached by the time the response arrives, and the
                        // toast and views below need it attached.
                        if (getContext() == null) return;
                        // An empty page never enters this loop, so setTimeLoadAP is never called
                        // and ReloadList stays false. Paging stops until SetContentFragment resets
                        // it.
                        // A page that a refresh overtook (pnum was reset) is not added.
                        for (int b = 0; pagenumber == pnum && b < response.length(); b++) {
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
                                // Every item sets this to the same page length, which the delayed
                                // check in setTimeLoadAP compares with the full page size.
                                loadcountpost = response.length();
                                musicList.add(LoadMorePage);
                                // Called once per parsed item, so a page of n items schedules n
                                // delayed checks. They all test the same values, so the extra ones
                                // change nothing.
                                setTimeLoadAP(true);


                            } catch (JSONException e) {
                                setTimeLoadAP(false);
                                e.printStackTrace();
                                // An item that fails to parse ends the page: pnum steps back once
                                // and the items of this page parsed before it are dropped, so the
                                // next scroll retries the whole page.
                                pnum = pnum - 1;
                                Toast.makeText(getContext(), "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0646\u0645\u0627\u06cc\u0634 / \u0645\u062c\u062f\u062f \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0627\u062c\u0631\u0627 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
                                // b counts the items this page already added, so clearing the last
                                // b entries removes exactly those. For example, if page 3 fails at
                                // item 2, items 0 and 1 are removed and pnum drops to 2, so the
                                // next scroll asks for page 3 again.
                                musicList.subList(musicList.size() - b, musicList.size()).clear();
                                break;
                            }

                        }
                        // Also runs after a stale or empty page, so the footer spinner is hidden
                        // and the adapter sees any change.
                        pgb.setVisibility(View.GONE);
                        gridadap.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                // Hidden before the stale check, so the error of an overtaken request still clears
                // the spinner.
                pgb.setVisibility(View.GONE);
                // An error for a page that a refresh overtook leaves pnum and ReloadList as the
                // refresh set them.
                if (pagenumber != pnum) return;
                setTimeLoadAP(false);
                // Stepping back lets the next bottom scroll request the same page number again.
                pnum = pnum - 1;
                Toast.makeText(getContext(), "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631", Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(pageReq);
    }

    /**
     * With true, waits 500 ms and then raises ReloadList only if the last page was full-sized for
     * countpf, for example countpf 3 with loadcountpost equal to Main.count_disp_post_3. A shorter
     * page, or a countpf outside 2 to 5, leaves paging off. With false, paging is re-enabled at
     * once so the page can be retried.
     */
    private void setTimeLoadAP(boolean CheckUpdate) {
        if (CheckUpdate) {
            // The Handler binds to the looper of the thread that calls this, the one delivering
            // the page response.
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
            }, 500);
        } else {
            ReloadList = true;
        }
    }


    /**
     * Fetches the whole index. Only a successful response touches the cache and the grid; a
     * failure just stops the refresh spinner and shows a toast.
     */
    private void updatejsondata() {

        JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/index.php?fnum="+countpf,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (getContext() == null) return;

                        // The "ContentJson" file and "contentpage" key are the same ones
                        // SetContentFragment reads, here and in TopAll, so one refresh replaces
                        // the cache that both tabs show.
                        PageContent = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
                        ed = PageContent.edit();
                        ed.putString("contentpage", response.toString());
                        // commit writes synchronously, so the new index is stored before
                        // SetContentFragment reads it back.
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
     * Rebuilds the grid from the cached index: it resets the paging state, attaches a fresh
     * adapter over musicList, then replaces musicList with the "featured" array of the first index
     * entry. Any failure before the list is cleared leaves the previous items on screen.
     */
    private void SetContentFragment() {

        // Resetting pnum here makes any page still in flight stale, so loadpage drops its items.
        pnum = 1;
        ReloadList = true;
        gridadap = new GridAdapter(getActivity(), musicList);
        gridview.setAdapter(gridadap);
        // The initial loading indicator is hidden even when the cache turns out unusable.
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
            return;
        }

        try {

            // getJSONObject(0) throws on an empty array; the catch below logs it without touching
            // musicList.
            JSONArray postArry = response.getJSONObject(0).getJSONArray("featured");
            // A featured array shorter than the full page size for countpf lowers ReloadList again
            // right after it was raised above, so scrolling never asks for page 2.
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
            // Cleared only once the featured array is found. If a later item fails, the items
            // parsed before it stay in the list.
            musicList.clear();
            for (int i = 0; i < postArry.length(); i++) {
                MusicAppL music_featured = new MusicAppL();
                JSONObject obj = postArry.getJSONObject(i);
                music_featured.setTitle(obj.getString("artistfa"));
                music_featured.setThumbnailUrl(obj.getString("postimage"));
                music_featured.setPostURL(obj.getString("posturl"));
                music_featured.setTrack(obj.getString("trackfa"));
                music_featured.setPostID(obj.getString("postid"));
                music_featured.setPostType(obj.getString("posttype"));
                music_featured.setPostCounter(obj.getString("postcount"));
                music_featured.setLikeCounter(obj.getString("likecount"));
                music_featured.setCMCounter(obj.getString("cmcount"));
                musicList.add(music_featured);
            }

        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        // This runs even when the featured posts failed to parse, so the grid always reflects the
        // current contents of musicList.
        gridadap.notifyDataSetChanged();
    }
}
