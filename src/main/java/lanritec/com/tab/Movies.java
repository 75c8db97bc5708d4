/*
 * Shows movie posts in a grid that is first filled from a cached JSON index and then extended page
 * by page on scroll. SetContentFragment parses the "contentpage" string from the "ContentJson"
 * preferences, takes element 4's "movies" array into movieList and reopens paging.
 * Swipe-to-refresh fetches index.php, stores it in that cache and rebuilds through
 * SetContentFragment. Hitting the grid's bottom calls loadpage(pnum + 1), which appends npage.php
 * results. ReloadList keeps one page request in flight at a time, and loadcontentsur makes the
 * first load wait for this tab's selection broadcast.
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

public class Movies extends Fragment{

	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	/**
	 * This is the single list shared by every adapter built in SetContentFragment. Index loads
	 * replace its posts, and page loads add to the end.
	 */
	private List<MovieAppL> movieList = new ArrayList<MovieAppL>();
	private GridView gridview;
	private ListMovieAdapter listadap;
	private SharedPreferences LoadContent;
	private JSONArray response = null;
	private static SharedPreferences PageContent;
	private static SharedPreferences.Editor ed;
	private SwipeRefreshLayout swpref;
	private ProgressBar pgb;
	/**
	 * pnum is the last page asked for, with 1 meaning the index content. countpf is the featured
	 * count sent as fnum. loadcountpost is how many posts the last page returned.
	 */
	private int pnum,countpf,loadcountpost;
	/**
	 * The scroll listener fetches only while ReloadList is true. loadcontentsur turns false after
	 * the first selection-driven load.
	 */
	private boolean ReloadList = true, loadcontentsur = true;
	private String versionapp;
	private View rootView;
	private Handler hndl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onActivityCreated(Bundle SavedIns) {
        super.onActivityCreated(SavedIns);
    }
		
	// Loads the content the first time this tab is selected
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {  
			String tabname = intent.getStringExtra("tabname"); 
			if (tabname.equals("movie")){
				      // The load runs 500 ms later on the main thread. The flag check inside the
				      // runnable lets only the first "movie" selection load.
				      Handler handler = new Handler(); 
				      handler.postDelayed(new Runnable() { 
				           public void run() {
				        	   			if (loadcontentsur){
				        			   		SetContentFragment();
				        			   		loadcontentsur = false;
				        	   			}	
				           			}
				      		}, 500);				
			
			}
		}
	};

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered per created view and unregistered in onDestroyView, so each registration has
		// a matching removal.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));		
		rootView = inflater.inflate(R.layout.movies, container, false); 
		pnum = 1;
		pgb = (ProgressBar)rootView.findViewById(R.id.pgb);
		PackageInfo pInfo = null;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
		versionapp = pInfo.versionName;
		// Pixels divided by density give the dp figure. For example, 8 px at density 2.0 makes
		// countpf 4.
		countpf = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);
		swpref = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
		hndl = new Handler();
		swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updatejsondata();
			}
		});
		
		gridview = (GridView)rootView.findViewById(R.id.gridview);
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                	// An empty grid never triggers a page request.
                	if (totalItemCount > 0){
                		if (ReloadList){
                    		// For example, 5 visible items starting at 15 in a 20-item grid give
                    		// 20, the total, so page pnum + 1 is requested.
                    		int lastInScreen = firstVisibleItem + visibleItemCount;
                        	if (lastInScreen == totalItemCount){    		
           	            		pnum = (pnum + 1); 
                            	ReloadList = false;
                            	pgb.setVisibility(View.VISIBLE);
	                            loadpage(pnum);
                        	}
                    	}
                	}
            }
		});
		
		// After the first load, selection broadcasts are no-ops. A newly created view therefore
		// reloads from the cache here instead.
		if (!loadcontentsur){
			SetContentFragment();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(broadcastReceiver);
	}
			
	//Load New Page
	private void loadpage(int pagenumber){
		// New posts are added to the end of movieList without clearing it.
		JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/npage.php?load_type=movie&page_number=" + pagenumber + "&fnum=" + countpf,
	            new Response.Listener<JSONArray>() {
	    	        @Override
	    	        public void onResponse(JSONArray response) {
	    	            // A detached fragment ignores the page, and paging stays closed until the
	    	            // next full reload.
	    	            if (getContext() == null) return;
	    	            // This is the response size even when parsing breaks off, and the delayed
	    	            // reopening check uses it.
	    	            loadcountpost = response.length();
	    	            for (int b=0; b < response.length() ; b++){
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
	    		        	}
	    	        		catch (JSONException e) {
	    	        			e.printStackTrace();
	    	        			// The page counter moves back once and the posts of this page already
	    	        			// added are dropped, so this whole page is requested again later.
	    	        			pnum = (pnum - 1);
	    	        			movieList.subList(movieList.size() - b, movieList.size()).clear();
	    	        			Toast toast = Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT);
		            	  	    toast.show();	    	        	  				
		            	  	    break;
	    	        		}	            
	    		        }
	    	            pgb.setVisibility(View.GONE);
	    	        	// The adapter wraps movieList, so this redraws the grid with the new
	    	        	// posts.
	    	        	listadap.notifyDataSetChanged();
	    	            Handler handler = new Handler();
	    	            // After 1.5 s, paging reopens only for a full page: 2→10, 3→12, 4→20, 5→30 posts. A
	    	            // partial page, an empty one, or a countpf outside 2–5, leaves it closed.
	    	            handler.postDelayed(new Runnable() {
	    	                public void run() { 
	    	                		   if (countpf == 3 && loadcountpost == Main.count_disp_post_3){
	    	                			   ReloadList = true;
	    	                		   }
	    	                		   if (countpf == 4 && loadcountpost == Main.count_disp_post_4){
	    	                			   ReloadList = true;
	    	                		   }
	    	                		   if (countpf == 5 && loadcountpost == Main.count_disp_post_5){
	    	                			   ReloadList = true;
	    	                		   }
	    	                		   if (countpf == 2 && loadcountpost == Main.count_disp_post_2){
	    	                			   ReloadList = true;
	    	                		   }
	    	                }
	    	            }, 1500);
	    	        }
	    	    },new Response.ErrorListener() {
	    	        @Override
	    	        public void onErrorResponse(VolleyError error) {
	    	            if (getContext() == null) return;
	    	            pgb.setVisibility(View.GONE);
	    	            // The page number is undone and paging reopened, so the next scroll asks for the
	    	            // same page again.
	    	            pnum = (pnum - 1);
	    	            ReloadList = true;
	    	            Toast toast = Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG);
		        	  	toast.show();	
	    	        }
	    	    });
		
	    // The request goes through the app-wide Volley queue, which calls these listeners back on
	    // the main thread.
	    AppController.getInstance().addToRequestQueue(pageReq);
	}
		
	// Update Json Data
	private void updatejsondata(){
		// This fetches the full index. Element 4 of that array is the part this class shows.
		JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/index.php?fnum=" + countpf,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						if (getContext() == null) return;
						// commit finishes the write before SetContentFragment reads the cache
						// back.
						PageContent = getContext().getSharedPreferences("ContentJson",Context.MODE_PRIVATE);
				        ed = PageContent.edit();
				        ed.putString("contentpage", response.toString());
				        ed.commit();
				        
						// Rebuilding resets pnum to 1, so paging continues from page 2 on the
						// refreshed index.
						SetContentFragment();
						swpref.setRefreshing(false);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getContext() == null) return;
						// A failed refresh stops the spinner and leaves both the cache and the
						// shown posts unchanged.
						swpref.setRefreshing(false);
						Toast toast = Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG);
			        	toast.show();
					}
				});
		AppController.getInstance().addToRequestQueue(indexReq);
	}

		
	// Set content Fragment
	private void SetContentFragment(){
		    	
    	// Every full reload starts paging over at the index page, and the size checks below may
    	// then close it.
    	pnum = 1;
    	ReloadList = true;
		listadap = new ListMovieAdapter(getActivity(), movieList);
		gridview.setAdapter(listadap);
		// The initial loading bar is hidden before parsing, so it disappears even when no cached
		// index exists.
		ProgressBar loadpgb = (ProgressBar)rootView.findViewById(R.id.progressBarLoad);
		loadpgb.setVisibility(View.GONE);
			    	
		LoadContent = getContext().getSharedPreferences("ContentJson",Context.MODE_PRIVATE);
		// An absent index reads as "" and fails to parse like a malformed one; either leaves the
		// list as it is.
		String PCntJson = LoadContent.getString("contentpage","");
		try {
			response = new JSONArray(PCntJson);
		} catch (JSONException e) {return;}
			
		try {
			for(int b = 0; b < response.length(); b++){
				JSONObject objr = response.getJSONObject(b);	
				// Only element 4 is read. With fewer than five elements, the list is not touched.
				if (b == 4){
					JSONArray postArry = objr.getJSONArray("movies");
			    	// For example, with countpf 4 and 15 posts, 15 < 20, so paging is closed
			    	// because no more pages are expected.
			    	if (countpf == 3 && postArry.length() < Main.count_disp_post_3){
			    		ReloadList = false;
			    	}
			    	
			    	if (countpf == 4 && postArry.length() < Main.count_disp_post_4){
			    		ReloadList = false;
			    	}
			    	
			    	if (countpf == 5 && postArry.length() < Main.count_disp_post_5){
			    		ReloadList = false;
			    	}
			    	
			    	if (countpf == 2 && postArry.length() < Main.count_disp_post_2){
			    		ReloadList = false;
			    	}
			    	
			    	// Clearing happens only once "movies" has been read, so a missing key keeps
			    	// the previous posts. A malformed post partway through keeps only the ones
			    	// before it.
			    	movieList.clear();
					for (int i = 0; i < postArry.length(); i++){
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
		} catch (JSONException e) {}
		// The grid is refreshed even after a parse error, so it shows whatever movieList holds at
		// this point.
		listadap.notifyDataSetChanged();
	 }

	
}
