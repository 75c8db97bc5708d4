/*
 * Shows documentary posts in a grid that starts from a cached JSON index and grows page by page as
 * the user scrolls. SetContentFragment reads the index saved in the "ContentJson" preferences
 * under "contentpage", takes element 7's "documentarys" array into movieList and resets paging.
 * Pulling to refresh runs updatejsondata, which fetches index.php, overwrites that cache and then
 * calls SetContentFragment. Reaching the bottom of the grid calls loadpage with the next page
 * number, which appends the npage.php results. The flag ReloadList gates paging: scrolling clears
 * it, and a full page, a failed request or a full reload sets it again.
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

public class Documentarys extends Fragment
{
	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	/**
	 * This one list backs every adapter that SetContentFragment creates. A full reload replaces
	 * its contents, and a page load appends to them.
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
	 * pnum is the last page requested, and page 1 is the index content. countpf is the
	 * featured-post count read from resources and sent as fnum. loadcountpost is the size of the
	 * last page response.
	 */
	private int pnum,countpf,loadcountpost;
	/**
	 * ReloadList must be true for a scroll to start a page load. loadcontentsur stays true until
	 * the first tab-selection load has run; after that, onCreateView loads the content directly.
	 */
	private boolean ReloadList = true, loadcontentsur = true;
	private String versionapp;
	private View rootView;
	private Handler hndl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onActivityCreated(Bundle SavedIns) 
	{
        super.onActivityCreated(SavedIns);
    }
		
	// Loads the content the first time this tab is selected
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String tabname = intent.getStringExtra("tabname"); 
			// Every tab shares the "lanritec.tab.selected" action, so only the "documentary" name
			// is handled. The flag below turns later selections into no-ops.
			if (tabname.equals("documentary"))
			{
				// Handler() binds to the main looper that runs onReceive. The loadcontentsur check
				// inside the runnable, not the tabname check, limits loading to the first
				// selection.
				Handler handler = new Handler(); 
			    handler.postDelayed(new Runnable() 
			    { 
			    	public void run() 
			        {
			          	if (loadcontentsur)
			        	{
			          		SetContentFragment();
			        		loadcontentsur = false;
			         	}
			    	}
			    }, 500);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The receiver is registered once per view, and onDestroyView unregisters it, so the two
		// calls pair up over each view's lifetime.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("lanritec.tab.selected"));		
		rootView = inflater.inflate(R.layout.movies, container, false); 
		// Because page 1 is the index content, the first scroll-triggered request asks for page 2.
		pnum = 1;
		pgb = (ProgressBar)rootView.findViewById(R.id.pgb);
		PackageInfo pInfo = null;
		try 
		{
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		}catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		versionapp = pInfo.versionName;
		// getDimension returns pixels, so dividing by the density gives the dp number back. For
		// example, 6 px at density 2.0 gives countpf 3.
		countpf = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);
		swpref = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
		hndl = new Handler();
		swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
			@Override
			public void onRefresh() 
			{
				updatejsondata();
			}
		});
		
		gridview = (GridView)rootView.findViewById(R.id.gridview);
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                	// An empty grid never starts paging.
                	if (totalItemCount > 0)
                	{
                		if (ReloadList)
                		{
                    		// For example, with 4 items visible from position 8 of 12,
                    		// lastInScreen is 12, which equals the total, so the next page is
                    		// fetched.
                    		int lastInScreen = firstVisibleItem + visibleItemCount;
                        	if (lastInScreen == totalItemCount)
                        	{    		
           	            		// The bottom has been reached. ReloadList is cleared so the
           	            		// repeated onScroll calls during the request do not fetch the same
           	            		// page again. Only loadpage's answer or a full reload sets it
           	            		// back.
           	            		pnum = (pnum + 1); 
                            	ReloadList = false;
                            	pgb.setVisibility(View.VISIBLE);
	                            loadpage(pnum);
                        	}
                    	}
                	}
            }
		});
		
		// Once the first tab-selection load has happened, later broadcasts no longer load
		// anything. A recreated view is therefore filled from the cache here, straight away.
		if (!loadcontentsur)
		{
			SetContentFragment();
		}
			return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		getActivity().unregisterReceiver(broadcastReceiver);
	}

		
	//Load New Page
	private void loadpage(int pagenumber)
	{
		// Results are appended to movieList, so each page stacks below the ones already shown.
		JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/npage.php?load_type=documentary&page_number=" + pagenumber + "&fnum=" + countpf,
	            new Response.Listener<JSONArray>() 
	            {
	    	        @Override
	    	        public void onResponse(JSONArray response) 
	    	        {
	    	            // A detached fragment drops the response. ReloadList then stays false
	    	            // until SetContentFragment reopens paging.
	    	            if (getContext() == null) return;
	    	            // This holds the raw response length even if parsing stops early, and it
	    	            // is this count that the delayed check compares.
	    	            loadcountpost = response.length();
	    	            for (int b=0; b < response.length() ; b++)
	                    {
	    		        	try
	    		        	{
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
	    		        	}catch (JSONException e) 
	    	        		{
	    		        		e.printStackTrace();
	    		        		// Steps the page number back once and drops the posts of this page
	    		        		// already added, so a later request asks for this whole page again.
	    		        		pnum = (pnum - 1);
	    		        		movieList.subList(movieList.size() - b, movieList.size()).clear();
	    		        		Toast toast = Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT);
	        	  	        	toast.show();	    	        	  				
	        	  	        	// The rest of the page is skipped, and the toast is shown only
	        	  	        	// once.
	        	  	        	break;
	    	        		}	            
	    	        	}
	    	            pgb.setVisibility(View.GONE);
	    	        	// The adapter wraps this same movieList, so notifying it shows the
	    	        	// appended posts.
	    	        	listadap.notifyDataSetChanged();
	    	            // After 1.5 s, paging reopens only if this page was full for this countpf: 2→10,
	    	            // 3→12, 4→20, 5→30 posts. A shorter or empty page ends paging, and any other
	    	            // countpf never reopens it.
	    	            Handler handler = new Handler();
	    	            handler.postDelayed(new Runnable()
	    	            {
	    	                public void run()
	    	                { 
	    	            	   if (countpf == 3 && loadcountpost == Main.count_disp_post_3)
	    	            	   {
	    	            		   ReloadList = true;
	    	            	   }
	    	            	   if (countpf == 4 && loadcountpost == Main.count_disp_post_4)
	    	            	   {
	    	            		   ReloadList = true;
	    	            	   }
	    	            	   if (countpf == 5 && loadcountpost == Main.count_disp_post_5)
	    	            	   {
	    	            		   ReloadList = true;
	    	            	   }
	    	            	   if (countpf == 2 && loadcountpost == Main.count_disp_post_2)
	    	            	   {
	    	            		   ReloadList = true;
	    	            	   }
	    	                }
	    	            }, 1500);
	    	        }
	    	    },new Response.ErrorListener() 
	        	{
	    	        @Override
	    	        public void onErrorResponse(VolleyError error)
	    	        {
	    	            if (getContext() == null) return;
	    	            Log.d("Error", "Error: " + error.getMessage());
	    	            pgb.setVisibility(View.GONE);
	    	            // The failed page number is undone and paging reopened, so the next request
	    	            // repeats it.
	    	            pnum = (pnum - 1);
	    	            ReloadList = true;
	    	            Toast toast = Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG);
	    	  	        toast.show();	
	    	        }
	    	    });

	    // Volley runs the request off the main thread and delivers both listeners on the main
	    // thread, where the views and fields are touched.
	    AppController.getInstance().addToRequestQueue(pageReq);
	}
		
	// Update Json Data
	private void updatejsondata()
	{
		// This fetches the whole index array. Movies reads its element 4 from the same cache, and
		// this class reads element 7.
		JsonArrayRequest indexReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/index.php?fnum=" + countpf,
				new Response.Listener<JSONArray>() 
				{
					@Override
					public void onResponse(JSONArray response)
					{
						if (getContext() == null) return;
						// commit writes synchronously, so the SetContentFragment call just below
						// reads the new index.
						PageContent = getContext().getSharedPreferences("ContentJson",Context.MODE_PRIVATE);
						ed = PageContent.edit();
						ed.putString("contentpage", response.toString());
						ed.commit();
						
						// The reload resets pnum to 1 and reopens paging, so scrolling restarts at
						// page 2 on the fresh content.
						SetContentFragment();
						swpref.setRefreshing(false);
					}
				}, new Response.ErrorListener() 
				{
					@Override
					public void onErrorResponse(VolleyError error) 
					{
						if (getContext() == null) return;
						Log.d("ERTAG", "Error : " + error.getMessage());
						// On failure, the cached index and movieList are left unchanged; only the
						// refresh spinner stops.
						swpref.setRefreshing(false);
						Toast toast = Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG);
						toast.show();
					}
				});
		AppController.getInstance().addToRequestQueue(indexReq);
	}

		
	// Set content Fragment
	private void SetContentFragment()
	{
		    	
    	// A full reload always restarts paging from the index page and reopens it. The checks
    	// below may close it again.
    	pnum = 1;
    	ReloadList = true;
		listadap = new ListMovieAdapter(getActivity(), movieList);
		gridview.setAdapter(listadap);
		// The initial loading bar is hidden before parsing, so it also goes away when the cache is
		// empty or malformed.
		ProgressBar loadpgb = (ProgressBar)rootView.findViewById(R.id.progressBarLoad);
		loadpgb.setVisibility(View.GONE);
			    	
		LoadContent = getContext().getSharedPreferences("ContentJson",Context.MODE_PRIVATE);
		// An absent index reads as "" and fails to parse like a malformed one; either leaves the
		// list as it is.
		String PCntJson = LoadContent.getString("contentpage","");
		try 
		{
			response = new JSONArray(PCntJson);
		} catch (JSONException e) {Log.e("JSON Parser", "Error parsing data " + e.toString()); return;}
			
		try
		{
			for(int b = 0; b < response.length(); b++)
			{
				JSONObject objr = response.getJSONObject(b);	
				// Only element 7 is read. An index shorter than eight elements changes nothing,
				// and movieList keeps its old posts.
				if (b == 7)
				{
					JSONArray postArry = objr.getJSONArray("documentarys");
			    	// For example, with countpf 3 and only 9 posts, 9 < 12, so paging stays closed
			    	// because the index already holds everything.
			    	if (countpf == 3 && postArry.length() < Main.count_disp_post_3)
			    	{
			    		ReloadList = false;
			    	}
			    	
			    	if (countpf == 4 && postArry.length() < Main.count_disp_post_4)
			    	{
			    		ReloadList = false;
			    	}
			    	
			    	if (countpf == 5 && postArry.length() < Main.count_disp_post_5)
			    	{
			    		ReloadList = false;
			    	}
			    	
			    	if (countpf == 2 && postArry.length() < Main.count_disp_post_2)
			    	{
			    		ReloadList = false;
			    	}
			    	
			    	// The list is cleared only after "documentarys" is found. A missing key throws
			    	// first, which keeps the old posts. A bad post partway through keeps only the
			    	// posts before it.
			    	movieList.clear();
					for (int i = 0; i < postArry.length(); i++)
				    {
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
		// This runs even after a parse error, so the new adapter shows whatever movieList now
		// holds.
		listadap.notifyDataSetChanged();
	 }
}
