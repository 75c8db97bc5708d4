/*
 * Shows one content category as a grid filled with JSON arrays fetched by Volley. onCreate maps
 * the lowercased catname extra to a Persian title and to a kind, music or movie. The kind picks
 * the item type, the list, the adapter and the JSON keys read. LoadCategoryPost fetches the first
 * page and replaces the list, both at start and on swipe-to-refresh. Scrolling to the bottom bumps
 * pnum, and LoadCategoryPage appends the next page. ReloadList is cleared when a page is asked for
 * so repeated scroll events don't ask again, and setTimeLoadAP sets it back after a delay,
 * depending on how full the last page was.
 */
package lanritec.com;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends AppCompatActivity {

	private Typeface typeface;
	private TextView subjectp, txtload;
	/**
	 * CName is the lowercased category key sent to the server. CNM is the Persian title shown in
	 * subjectp, and CNMIN is the kind, "music" or "movie", that picks list and adapter. VApp holds
	 * the installed version name.
	 */
	private String CName, CNM, CNMIN, VApp;
	private int countpf;
	/**
	 * Only the list matching CNMIN is filled, and the adapter built in onCreate holds it, so each
	 * change to it is followed by notifyDataSetChanged on that adapter.
	 */
	private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
	private List<MovieAppL> movieList = new ArrayList<MovieAppL>();
	private GridAdapter gridadap;
	private ListMovieAdapter moviegridadap;
	private GridView gridview;
	private ProgressBar pgb;

	/**
	 * pnum is the page last asked for, with 1 being the page LoadCategoryPost fetches;
	 * loadcountpost is the item count of the latest response, read by setTimeLoadAP.
	 */
	private int pnum, loadcountpost;
	private SwipeRefreshLayout swpref;
	private boolean ReloadList; // TODO Scroll to end Load Page checked

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		CNM = "";
		CNMIN = "";

		pnum = 1;
		loadcountpost = 0;
		ReloadList = true;

		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/IRSans.ttf");

		// TODO Get Extra data
		CName = getIntent().getExtras().getString("catname");
		// Lowercasing lets mixed-case extras match the keys below, and the lowercased value is
		// also what goes into the request URL.
		CName = CName.toLowerCase();

		subjectp = (TextView) findViewById(R.id.subjectp);
		txtload = (TextView) findViewById(R.id.txtload);

		subjectp.setTypeface(typeface);
		txtload.setText("در حال بارگذاری");

		pgb = (ProgressBar) findViewById(R.id.pgb);

		// TODO Get Version App on OS
		PackageInfo pInfo = null;
		try {
			pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		VApp = pInfo.versionName;

		// TODO Get Dimenstion Count to Page
		// getDimension returns pixels, so dividing by density gets back the dp number, used as a
		// per-configuration count. For example, a 4dp value on a density-3.0 screen gives 12px /
		// 3.0 = 4. setTimeLoadAP only knows the values 2, 3, 4 and 5.
		countpf = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);

		// The checks run in turn with no else, and each key is distinct, so at most one matches.
		// Video keys get the music kind, so they use MusicAppL and the music JSON keys. A key not
		// listed leaves CNM and CNMIN empty: the title stays blank and neither adapter below is
		// attached.
		if(CName.equals("music")) {
			CNM = "موزیک";
			CNMIN = "music";
		}
		if(CName.equals("persianmusic")) {
			CNM = "موزیک ایرانی";
			CNMIN = "music";
		}
		if(CName.equals("foreignmusic")) {
			CNM = "موزیک خارجی";
			CNMIN = "music";
		}

		if(CName.equals("album")) {
			CNM = "آلبوم";
			CNMIN = "music";
		}
		if(CName.equals("persianalbum")) {
			CNM = "آلبوم ایرانی";
			CNMIN = "music";
		}
		if(CName.equals("foreignalbum")) {
			CNM = "آلبوم خارجی";
			CNMIN = "music";
		}

		if(CName.equals("video")) {
			CNM = "ویدئو";
			CNMIN = "music";
		}
		if(CName.equals("persianvideo")) {
			CNM = "ویدئو ایرانی";
			CNMIN = "music";
		}
		if(CName.equals("foreignvideo")) {
			CNM = "ویدئو خارجی";
			CNMIN = "music";
		}

		if(CName.equals("movie")) {
			CNM = "فیلم";
			CNMIN = "movie";
		}
		if(CName.equals("persianmovie")) {
			CNM = "فیلم ایرانی";
			CNMIN = "movie";
		}
		if(CName.equals("foreignmovie")) {
			CNM = "فیلم خارجی";
			CNMIN = "movie";
		}

		if(CName.equals("serial")) {
			CNM = "سریال";
			CNMIN = "movie";
		}
		if(CName.equals("persianserial")) {
			CNM = "سریال ایرانی";
			CNMIN = "movie";
		}
		if(CName.equals("foreignserial")) {
			CNM = "سریال خارجی";
			CNMIN = "movie";
		}

		if(CName.equals("animation")) {
			CNM = "انیمیشن";
			CNMIN = "movie";
		}
		if(CName.equals("persiananimation")) {
			CNM = "انیمیشن ایرانی";
			CNMIN = "movie";
		}
		if(CName.equals("foreignanimation")) {
			CNM = "انیمیشن خارجی";
			CNMIN = "movie";
		}

		if(CName.equals("documentary")) {
			CNM = "مستند";
			CNMIN = "movie";
		}
		if(CName.equals("persiandocumentary")) {
			CNM = "مستند ایرانی";
			CNMIN = "movie";
		}
		if(CName.equals("foreigndocumentary")) {
			CNM = "مستند خارجی";
			CNMIN = "movie";
		}

		// TODO Set Title of page
		subjectp.setText(CNM);

		// TODO Set Grid View to ListView
		gridview = (GridView) findViewById(R.id.gridview);
		if(CNMIN.equals("music")) {
			gridadap = new GridAdapter(this, musicList);
			gridview.setAdapter(gridadap);
		}
		if(CNMIN.equals("movie")) {
			moviegridadap = new ListMovieAdapter(this, movieList);
			gridview.setAdapter(moviegridadap);
		}

		// TODO New View with returns to after page
		View backlayout = findViewById(R.id.close);

		// TODO Back for new View
		backlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.acthold, R.anim.fadeout);
			}
		});

		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The test holds when the last item is on screen. For example, 24 items with 8
				// visible and the first visible at 16 gives 16 == 24 - 8. The totalItemCount > 0
				// check keeps an empty grid, where 0 == 0 - 0, from paging.
				if(totalItemCount > 0 && ReloadList)
					if(firstVisibleItem == totalItemCount - visibleItemCount) {
						pnum = pnum + 1;
						// onScroll fires many times while the bottom is shown, so clearing
						// ReloadList first stops repeat requests until setTimeLoadAP sets it
						// again.
						ReloadList = false;
						LoadCategoryPage();
						pgb.setVisibility(View.VISIBLE);
					}
			}
		});

		swpref = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

		swpref.setOnRefreshListener(new SwipeRefreshLayout
				.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// LoadCategoryPost resets pnum to 1. The list is emptied here at once so old items
				// vanish while the request runs, and the response clears it again before filling.
				LoadCategoryPost();
				txtload.setText("در حال بارگذاری");
				if(CNMIN.equals("music")) { musicList.clear(); gridadap.notifyDataSetChanged(); }
				if(CNMIN.equals("movie")) { movieList.clear(); moviegridadap.notifyDataSetChanged(); }
			}
		});

		LoadCategoryPost();
	}

	/**
	 * Sets ReloadList again after 500 ms. With CheckUpdate set, paging resumes only when the last
	 * response size matches countpf (2→20, 3→24, 4→36, 5→50), so a shorter page stops further
	 * loads. The delay also means the check reads loadcountpost after the response handler has
	 * assigned it. Without CheckUpdate, paging is always turned back on.
	 */
	private void setTimeLoadAP(boolean CheckUpdate) {
		if(CheckUpdate) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(countpf == 3 && loadcountpost == 24) ReloadList = true;
					if(countpf == 4 && loadcountpost == 36) ReloadList = true;
					if(countpf == 5 && loadcountpost == 50) ReloadList = true;
					if(countpf == 2 && loadcountpost == 20) ReloadList = true;
				}
			}, 500);
		}
		else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ReloadList = true;
				}
			}, 500);
		}
	}

	private void LoadCategoryPost() {
		// Starting over at page 1 with paging on, so the next bottom scroll asks for page 2.
		pnum = 1;
		ReloadList = true;
		// Creating volley request obj
		JsonArrayRequest categoryReq = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/category.php?catname="+CName,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// Cleared again in the handler, so a refresh or a repeated load replaces
						// the grid instead of appending to it.
						if(CNMIN.equals("music")) musicList.clear();
						if(CNMIN.equals("movie")) movieList.clear();

						if(response.length() < 1)
							txtload.setText("مطلبی برای این موضوع یافت نشد");
						else txtload.setText("");

						// Each item is parsed on its own. A JSONException skips that item with a
						// toast, and the loop goes on with the next one; the adapter is notified
						// after every add.
						for (int b = 0; b < response.length(); b++) {
							try {

								if(CNMIN.equals("music")) {
									MusicAppL music_p = new MusicAppL();
									JSONObject obj = response.getJSONObject(b);
									music_p.setTitle(obj.getString("artistfa"));
									music_p.setThumbnailUrl(obj.getString("postimage"));
									music_p.setPostURL(obj.getString("posturl"));
									music_p.setTrack(obj.getString("trackfa"));
									music_p.setPostID(obj.getString("postid"));
									music_p.setPostType(obj.getString("posttype"));
									music_p.setPostCounter(obj.getString("postcount"));
									music_p.setLikeCounter(obj.getString("likecount"));
									music_p.setCMCounter(obj.getString("cmcount"));

									musicList.add(music_p);
									gridadap.notifyDataSetChanged();
								}

								if(CNMIN.equals("movie")) {
									MovieAppL movie_film = new MovieAppL();
									JSONObject obj = response.getJSONObject(b);
									// Movie items read their id from postpid, while music items
									// read postid.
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
									moviegridadap.notifyDataSetChanged();
								}

								// Set per item and again after the loop; both give the full array
								// length.
								loadcountpost = response.length();
							} catch (JSONException e) {
								e.printStackTrace();
								// On a bad item, paging is turned back on after 500 ms without the
								// full-page check.
								setTimeLoadAP(false);
								Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
							}
							swpref.setRefreshing(false);
						}
						swpref.setRefreshing(false);
						// TODO Get all Load post's
						loadcountpost = response.length();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// When the whole request fails, the spinner stops, paging resumes after 500 ms,
				// and the list is left as it was.
				swpref.setRefreshing(false);
				setTimeLoadAP(false);
				Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
			}
		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(categoryReq);
	}

	private void LoadCategoryPage() {
		// Asks for page pnum, already advanced by onScroll, and appends its items without clearing
		// the list.
		JsonArrayRequest pageReq = new JsonArrayRequest(Splash.APP_DATA_URL+"/app/android/2.5/category.php?catname="+CName+"&page_number="+pnum,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						for (int b = 0; b < response.length(); b++) {
							try {

								if(CNMIN.equals("music")) {
									MusicAppL music_p = new MusicAppL();
									JSONObject obj = response.getJSONObject(b);
									music_p.setTitle(obj.getString("artistfa"));
									music_p.setThumbnailUrl(obj.getString("postimage"));
									music_p.setPostURL(obj.getString("posturl"));
									music_p.setTrack(obj.getString("trackfa"));
									music_p.setPostID(obj.getString("postid"));
									music_p.setPostType(obj.getString("posttype"));
									music_p.setPostCounter(obj.getString("postcount"));
									music_p.setLikeCounter(obj.getString("likecount"));
									music_p.setCMCounter(obj.getString("cmcount"));

									musicList.add(music_p);
									gridadap.notifyDataSetChanged();
								}

								if(CNMIN.equals("movie")) {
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
									moviegridadap.notifyDataSetChanged();
								}
								pgb.setVisibility(View.GONE);

								// Posted once per parsed item, and each run makes the same check,
								// so repeats only set ReloadList true again. An empty page posts
								// none, which leaves paging off until a refresh.
								setTimeLoadAP(true);
							} catch (JSONException e) {
								e.printStackTrace();
								setTimeLoadAP(false);
								// Step back once and drop this page's items already added, so the
								// next scroll asks for the whole page again.
								--pnum;
								// b items of this page were added before item b failed, so
								// removing the last b entries drops exactly those. For example, a
								// failure at b = 3 removes three items, and b = 0 removes none.
								if(CNMIN.equals("music")) { musicList.subList(musicList.size() - b, musicList.size()).clear(); gridadap.notifyDataSetChanged(); }
								if(CNMIN.equals("movie")) { movieList.subList(movieList.size() - b, movieList.size()).clear(); moviegridadap.notifyDataSetChanged(); }
								pgb.setVisibility(View.GONE);
								Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
								// break stops parsing the rest of the page, and the code after the
								// loop still stores the response length.
								break;
							}
							swpref.setRefreshing(false);
						}
						swpref.setRefreshing(false);
						loadcountpost = response.length();
						pgb.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				swpref.setRefreshing(false);
				setTimeLoadAP(false);
				// Stepping pnum back makes the next bottom scroll ask for the same page again.
				--pnum;
				pgb.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
			}
		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(pageReq);
	}

	@Override
	public void onBackPressed() {
		// Back leaves with the same acthold and fadeout pair as the close view.
		finish();
		overridePendingTransition(R.anim.acthold, R.anim.fadeout);
	}
}
