/*
 * Shows one movie post, whose id comes in as "jid", by loading singlemovie.php and filling the
 * poster, texts, like count and a list of download links. PostData is the only loader; it runs
 * when the page opens, on pull-to-refresh and from the error layout's refresh icon. A double tap
 * on the poster calls SubmitLike, which posts to like.php with the device's ANDROID_ID and updates
 * the like count from the reply. The share and comment buttons use the name, URL and id that the
 * page holds in fields, with the name and URL set by the last successful load.
 */
package lanritec.com;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The movie post page: poster, name, IMDB rate, description, likes and the download links. A
 * double tap on the poster likes the post. Subtitle links open SubTitle through LinkDlListAdapter.
 */
public class SingleMovie extends AppCompatActivity {

    private NetworkImageView jsonthumbNail;
    private TextView post_name, post_rate, post_des, like_post;
    private RelativeLayout errorlayout;
    private ImageView imglike, ic_refresh;
    /**
     * Field initialisers run when the activity is constructed, after the application's onCreate,
     * so getInstance is already set.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private ListView listviwedownloadlink;
    private LinkDlListAdapter listadap;
    /**
     * Shared with LinkDlListAdapter, so it is cleared and refilled in place.
     */
    private List<LinkDownloadAppL> linkdlList = new ArrayList<LinkDownloadAppL>();
    private SwipeRefreshLayout swpref;
    private String PostID, Post_Sh_Name, Post_Sh_URL, IMEI;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_movie);

        // The device's secure ANDROID_ID, sent as the imei parameter of every like request.
        IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        // Runtime permissions exist only from API 23; the page goes on loading without waiting for
        // the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Downloads through the app write to external storage.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        // The caller must pass the post id as "jid". ReceiveShareURL also passes "notifyID",
        // which this page does not use.
        PostID = getIntent().getExtras().getString("jid");

        errorlayout = (RelativeLayout) findViewById(R.id.errorlayout);
        ic_refresh = (ImageView) findViewById(R.id.ic_refresh);
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying runs the whole load again, and that hides the error layout first.
                PostData();
            }
        });

        jsonthumbNail = (NetworkImageView) findViewById(R.id.thumbnail);
        post_name = (TextView) findViewById(R.id.post_name);
        post_rate = (TextView) findViewById(R.id.post_rate);
        post_des = (TextView) findViewById(R.id.post_des);
        like_post = (TextView) findViewById(R.id.like_post);
        imglike = (ImageView) findViewById(R.id.like_img);
        post_name.setTypeface(typeface);
        post_rate.setTypeface(typeface);
        post_des.setTypeface(typeface);

        RelativeLayout BackToMain = (RelativeLayout) findViewById(R.id.single_back);
        BackToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.acthold, R.anim.fadeout);
            }
        });

        RelativeLayout SharePost = (RelativeLayout) findViewById(R.id.single_share);
        SharePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing until the post data has loaded.
                if (Post_Sh_Name != null) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // The shared text is the post name and its URL on two lines.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, Post_Sh_Name + "\n" + Post_Sh_URL);
                    startActivity(Intent.createChooser(sharingIntent, "Shared To"));
                }
            }
        });

        RelativeLayout post_comment = (RelativeLayout) findViewById(R.id.post_comment);
        post_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent IntToComment = new Intent(SingleMovie.this, Comment.class);
                // Comment receives the post id and the type "movie" as "pid" and "ptype".
                IntToComment.putExtra("pid", PostID);
                IntToComment.putExtra("ptype", "movie");
                startActivity(IntToComment);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        listviwedownloadlink = (ListView) findViewById(R.id.listviwedownloadlink);
        listadap = new LinkDlListAdapter(SingleMovie.this, linkdlList);
        listviwedownloadlink.setAdapter(listadap);

        final Animation like_anim_hide = AnimationUtils.loadAnimation(this, R.anim.like_anim_hide);
        final GestureDetector gd = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without true here, double taps on the poster are never reported.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The like request is sent at once, and the animation plays whatever the server
                // answers.
                SubmitLike();
                Animation like_anim_show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_anim_show);
                like_anim_show.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        imglike.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The like icon stays one second, then fades out.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imglike.startAnimation(like_anim_hide);
                                imglike.setVisibility(View.INVISIBLE);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                imglike.startAnimation(like_anim_show);
                return true;
            }
        });

        RelativeLayout image_layout = (RelativeLayout) findViewById(R.id.image_layout);
        image_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Since onDown returns true, the detector claims the gesture, and the poster
                // layout keeps getting the later touch events.
                return gd.onTouchEvent(event);
            }
        });

        swpref = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PostData();
            }
        });

        PostData();
    }

    /**
     * Same request as the music page's like, with posttype movie. The like count changes only for
     * objects whose status is "ok"; the decoded txt is shown for every object.
     */
    private void SubmitLike() {
        // Every double tap sends a new request, and the server's reply decides whether it counted.
        final JsonArrayRequest likeReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/like.php?postid=" + PostID + "&posttype=movie&imei=" + IMEI + "",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int b = 0; b < response.length(); b++) {
                            // The try sits inside the loop, so one bad object shows the error
                            // toast and the loop goes on with the next.
                            try {
                                JSONObject obj = response.getJSONObject(b);
                                if (obj.getString("status").equals("ok")) {
                                    like_post.setText(obj.getString("likecount"));
                                }
                                // txt is decoded once, while the post fields in PostData are
                                // decoded twice.
                                Toast.makeText(SingleMovie.this, URLDecoder.decode(obj.getString("txt")), Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),
                        "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(likeReq);
    }

    /**
     * Element 0 holds singleinfo and element 1 link_download, as in singlemusic.php. A
     * JSONException or a network error shows the error layout.
     */
    private void PostData() {

        // Hidden at the start of each load, so a retry clears an earlier failure.
        errorlayout.setVisibility(View.INVISIBLE);

        JsonArrayRequest postReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/singlemovie.php?id=" + PostID,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Stopping the refresh spinner is harmless when the load was not started
                        // by a pull.
                        swpref.setRefreshing(false);
                        try {
                            // An empty response makes getJSONObject(0) throw, which shows the
                            // error layout.
                            JSONArray postArry = response.getJSONObject(0).getJSONArray("singleinfo");
                            // If singleinfo holds several objects, each one overwrites the views,
                            // so the last is what stays on screen.
                            for (int i = 0; i < postArry.length(); i++) {
                                JSONObject obj = postArry.getJSONObject(i);
                                // Name, rate and description arrive encoded twice, as in the
                                // movie rows.
                                String jsname = URLDecoder.decode(URLDecoder.decode(obj.getString("postname")));
                                String jsrate = URLDecoder.decode(URLDecoder.decode(obj.getString("postrateimdb")));
                                String jsdes = URLDecoder.decode(URLDecoder.decode(obj.getString("postdescription")));
                                // An empty rate shows as "-", and an empty description gets fixed
                                // placeholder text.
                                if (jsrate.length() == 0) {
                                    jsrate = "-";
                                }
                                if (jsdes.length() == 0) {
                                    jsdes = "بدون توضیحات";
                                }
                                // The poster is fetched through the shared ImageLoader and its
                                // 20-bitmap cache.
                                jsonthumbNail.setImageUrl(obj.getString("postthumbimage"), imageLoader);
                                post_name.setText(jsname);
                                post_rate.setText("امتیاز : " + jsrate);
                                post_des.setText(jsdes);
                                like_post.setText(obj.getString("likecount"));
                                // Kept for the share button, which checks Post_Sh_Name before it
                                // builds its intent.
                                Post_Sh_Name = jsname;
                                Post_Sh_URL = obj.getString("posturl");
                            }

                            // The links are cleared only once singleinfo has parsed, so if
                            // singleinfo fails the earlier links stay listed.
                            postArry = response.getJSONObject(1).getJSONArray("link_download");
                            linkdlList.clear();
                            for (int i = 0; i < postArry.length(); i++) {
                                JSONObject obj = postArry.getJSONObject(i);
                                LinkDownloadAppL dl_link_p = new LinkDownloadAppL();
                                // Each row carries this page's post id, so the row alone is enough
                                // to act on a tapped link.
                                dl_link_p.setPostID(PostID);
                                dl_link_p.setTitleUrl(obj.getString("link_title"));
                                dl_link_p.setFileUrl(obj.getString("link_url"));
                                // On "subtitle" rows this holds the eid passed to SubTitle.
                                dl_link_p.setFileSize(obj.getString("link_size"));
                                linkdlList.add(dl_link_p);
                            }
                            listadap.notifyDataSetChanged();
                            // Called after notifyDataSetChanged, so it works from the new row
                            // count.
                            SingleMusic.setListViewHeightBasedOnItems(listviwedownloadlink);
                        } catch (JSONException e) {
                            // A failure in the link part shows the error layout over post details
                            // that have already been filled in.
                            errorlayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the earlier contents stay, and the error layout with its
                // refresh icon is shown.
                swpref.setRefreshing(false);
                errorlayout.setVisibility(View.VISIBLE);
            }
        });
        AppController.getInstance().addToRequestQueue(postReq);
    }

    @Override
    public void onBackPressed() {
        // Uses the same exit animation as the back button in the header.
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }
}
