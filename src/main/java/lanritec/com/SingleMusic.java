/*
 * Shows a single music post loaded from the server: a square cover image, the artist and track
 * names, the like count, download links and related posts, and controls that drive a separate
 * playback service through broadcasts. onCreate wires the views, reads the post id from the
 * launching intent and calls PostData. PostData's response fills the fields that the play, share,
 * video and download handlers later read. Playback is not done here. Play sends a broadcast, pause
 * and stop set a static status on MusicNotificationService, and a receiver that is live only
 * between onResume and onPause turns the player's status broadcasts into button states through
 * StatusBtn. Scrolling fades the header background from transparent to opaque.
 */
package lanritec.com;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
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

public class SingleMusic extends AppCompatActivity {

    private NetworkImageView jsonthumbNail;
    private TextView post_title, post_track, like_post , pp_title , pp_time;
    private RelativeLayout SharePost , ppcnt_play , ppcnt_pause , ppcnt_stop , errorlayout;
    private RelatedAdapter listadap;
    private LinkDlMusicListAdapter linkdladap;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private ListView listviewrelated, listviwedownloadlink;
    /**
     * Post_Sh_Name, Post_Sh_Track and Post_Sh_URL build the share text and stay null until
     * PostData succeeds. STSat holds the last first argument given to StatusBtn. post_online_url
     * is set only for mp3 posts.
     */
    private String Post_Sh_Name, Post_Sh_Track, PostID, STSat, Post_Sh_URL , post_online_url ;
    private LinearLayout portable_music_layout;
    private ScrollView sclview;
    private ImageView imglike;
    private ImageView p_ic_play,p_ic_album,p_ic_video,p_ic_pause;
    private ImageView ic_refresh;
    private View BGHead;
    private Float Density;
    /**
     * resultPXHeight is the header height in pixels. newHeight is the scroll distance over which
     * scrollSet fades the header in.
     */
    private double resultPXHeight, newHeight;
    private int screenWidth = 0, SetScrollY = 0;
    private Drawable backgroundHead;
    private List<MusicAppL> musicList = new ArrayList<MusicAppL>();
    private List<LinkDownloadAppL> linkdlList = new ArrayList<LinkDownloadAppL>();
    private SwipeRefreshLayout swpref;
    /**
     * Becomes true once PostData has handled a response row. Until then updateUI ignores player
     * broadcasts, because PostType has not yet been filled from the server.
     */
    private boolean LP = false;
    private SeekBar seekbar;
    /**
     * Static, so every instance of this screen shares one player. onCreate creates it only when it
     * is still null.
     */
    public static MediaPlayer mediaPlayer;
    public static Handler handlerbr = new Handler();
    /**
     * post_counter_check is either "checked" or "notchecked" and is sent with the post request.
     * IMEI actually holds the secure Android ID, which is sent with like requests. PostImage holds
     * the thumbnail path that is handed to the notification service and the download rows.
     */
    private String PostTrack, PostArtist, PostImage, PostType, post_counter_check, videoonlineurl , App_Version , IMEI;
    private ProgressBar progBar;
    /**
     * The one-time help dialog built by DPUserPM. It is kept as a field so that its button
     * listener can dismiss it.
     */
    private AlertDialog alertcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_music);

        App_Version = getResources().getString(R.string.app_version);
        // The per-device identifier that the like endpoint receives as the imei parameter.
        IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Shows the help dialog on the first visit, before the rest of the screen is wired.
        DPUserPM();

        errorlayout = (RelativeLayout) findViewById(R.id.errorlayout);
        ic_refresh = (ImageView) findViewById(R.id.ic_refresh);
        // The refresh icon sits on the error layout and simply retries the post request.
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostData();
            }
        });

        progBar = (ProgressBar) findViewById(R.id.progressBarPlay);
        if (progBar != null) {
            progBar.setVisibility(View.VISIBLE);
            progBar.setIndeterminate(true);
            // Tints the indeterminate spinner white with a multiply filter.
            progBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        portable_music_layout = (LinearLayout) findViewById(R.id.portable_music_layout);

        ppcnt_play = (RelativeLayout) findViewById(R.id.ppcnt_play);
        ppcnt_pause = (RelativeLayout) findViewById(R.id.ppcnt_pause);
        ppcnt_stop = (RelativeLayout) findViewById(R.id.ppcnt_stop);
        seekbar = (SeekBar) findViewById(R.id.seekBar);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. updateUI also calls setProgress while music
                // plays, and forwarding those calls would echo every progress update back to the
                // player.
                if(fromUser)
                {
                    Intent intent = new Intent("lanritec.app.changeseek");
                    // The progress value travels as a string extra, not an int.
                    intent.putExtra("progress", ""+progress);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        pp_title = (TextView) findViewById(R.id.pp_title);
        pp_time = (TextView) findViewById(R.id.pp_time);

        ppcnt_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "p" marks a start from the mini player. PlayMusicB lets this mode fall back to
                // the album broadcast when the post has no online file.
                PlayMusicB("p");
            }
        });

        ppcnt_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PauseMusicB();
            }
        });

        ppcnt_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopMusicB();
            }
        });

        // On API 23 and later, write access to external storage is requested at runtime with
        // request code 1. onRequestPermissionsResult only logs a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // The launching intent must carry the post id under "jid". Related-post clicks start this
        // screen the same way.
        Bundle intp = getIntent().getExtras();
        PostID = intp.getString("jid");

        // Remembers whether this post's view was already reported. On first sight the request
        // sends "notchecked" and the preferences store "checked". clear() removes every other
        // post's key, so only the latest post is remembered. For example, opening post 5, then
        // post 7, then post 5 again sends "notchecked" all three times.
        SharedPreferences postDetails = getBaseContext().getSharedPreferences("post_count", MODE_PRIVATE);
        post_counter_check = postDetails.getString("post-id-" + PostID, null);
        if (post_counter_check == null) {
            post_counter_check = "notchecked";
            SharedPreferences.Editor editcount = postDetails.edit();
            editcount.clear();
            editcount.putString("post-id-" + PostID, "checked");
            editcount.commit();
        } else {
            if (post_counter_check.equals("checked")) {
                post_counter_check = "checked";
            } else {
                post_counter_check = "notchecked";
            }
        }
        // The request is asynchronous and its callbacks run on the main thread after onCreate
        // returns. The views found below are therefore already assigned when the response is
        // handled.
        PostData();

        p_ic_play = (ImageView)findViewById(R.id.p_ic_play);
        p_ic_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // "d" marks a start from the large play icon. Without an online file this mode only
               // shows a toast.
               PlayMusicB("d");
            }
        });
        p_ic_album = (ImageView) findViewById(R.id.p_ic_album);
        p_ic_video = (ImageView)findViewById(R.id.p_ic_video);
        p_ic_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The music is paused before the video player opens, so the two do not play at the
                // same time. The video URL is set by PostData only for video posts.
                PauseMusicB();
                Intent IntToVP = new Intent(SingleMusic.this, VideoPlayer.class);
                IntToVP.putExtra("videourl",videoonlineurl);
                startActivity(IntToVP);
            }
        });


        p_ic_pause = (ImageView)findViewById(R.id.p_ic_pause);
        p_ic_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PauseMusicB();
            }
        });
        // Until data arrives, only the spinner is visible and the mini player is hidden.
        StatusBtn("loading","","");
        RelativeLayout image_layout = (RelativeLayout) findViewById(R.id.image_layout);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // Makes the cover area square by setting its height to the screen width in pixels.
        image_layout.getLayoutParams().height = screenWidth;

        RelativeLayout BackToMain = (RelativeLayout) findViewById(R.id.single_back);
        BackToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.acthold, R.anim.fadeout);
            }
        });

        SharePost = (RelativeLayout) findViewById(R.id.single_share);
        SharePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing until PostData has filled the share fields.
                if (Post_Sh_Name != null) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, Post_Sh_Name + " - " + Post_Sh_Track + "\n" + Post_Sh_URL);
                    startActivity(Intent.createChooser(sharingIntent, "Shared To"));
                }
            }
        });

        Density = getResources().getDisplayMetrics().density;
        // Converts the header dimension to whole dp by truncating, then back to pixels and rounds
        // down to two decimals. For example, at density 2 a 112px dimension gives 56dp and then
        // 112.0px. With a 720px-wide screen, newHeight is 720 - 112 = 608.
        int shdheight = (int) (getResources().getDimension(R.dimen.single_head_height) / getResources().getDisplayMetrics().density);
        resultPXHeight = shdheight * Density;
        resultPXHeight = Math.floor(resultPXHeight * 100) / 100;
        newHeight = screenWidth - resultPXHeight;

        BGHead = findViewById(R.id.single_head);
        backgroundHead = BGHead.getBackground();
        // The header starts fully transparent over the cover image.
        backgroundHead.setAlpha(0);

        sclview = (ScrollView) findViewById(R.id.scrollView);
        sclview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The scroll offset is stored in a field so that onResume can reapply the same
                // alpha through scrollSet.
                SetScrollY = sclview.getScrollY();
                scrollSet();
            }
        });

        RelativeLayout post_comment = (RelativeLayout) findViewById(R.id.post_comment);
        RelativeLayout post_lyrics = (RelativeLayout) findViewById(R.id.post_lyrics);

        post_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment screen needs both the post id and the post type, which is always
                // "music" here.
                Intent IntToComment = new Intent(SingleMusic.this, Comment.class);
                IntToComment.putExtra("pid", PostID);
                IntToComment.putExtra("ptype" , "music");
                startActivity(IntToComment);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        post_lyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent IntToLyrics = new Intent(SingleMusic.this, Lyrics.class);
                IntToLyrics.putExtra("pid", PostID);
                startActivity(IntToLyrics);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        imageLoader = AppController.getInstance().getImageLoader();
        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        jsonthumbNail = (NetworkImageView) findViewById(R.id.thumbnail);
        post_title = (TextView) findViewById(R.id.post_title);
        post_track = (TextView) findViewById(R.id.post_track);

        listviwedownloadlink = (ListView) findViewById(R.id.listviwedownloadlink);
        linkdladap = new LinkDlMusicListAdapter(SingleMusic.this, linkdlList);
        listviwedownloadlink.setAdapter(linkdladap);

        listviewrelated = (ListView) findViewById(R.id.listviewrelated);
        listviewrelated.setDivider(null);
        listviewrelated.setFocusable(false);
        listadap = new RelatedAdapter(SingleMusic.this, musicList);
        listviewrelated.setAdapter(listadap);

        listviewrelated.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The related post's id is read from a text view inside the row, so each row
                // layout must contain R.id.postid. Each click stacks a new instance of this
                // screen.
                TextView item_postid = (TextView) view.findViewById(R.id.postid);
                String postidnumber = item_postid.getText().toString();
                Intent startact = new Intent(getApplicationContext(), SingleMusic.class);
                startact.putExtra("jid", postidnumber);
                startActivity(startact);
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
        });

        like_post = (TextView) findViewById(R.id.like_post);
        imglike = (ImageView) findViewById(R.id.like_img);

        final Animation like_anim_set_show = AnimationUtils.loadAnimation(this, R.anim.like_anim_set_show);
        final Animation like_anim_set_hide = AnimationUtils.loadAnimation(this, R.anim.like_anim_set_hide);
        // A one-shot hint on open: the like image plays the show animation, and when that ends it
        // plays the hide animation and is set to GONE.
        imglike.startAnimation(like_anim_set_show);
        imglike.setVisibility(View.VISIBLE);
        like_anim_set_show.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imglike.startAnimation(like_anim_set_hide);
                imglike.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final Animation like_anim_hide = AnimationUtils.loadAnimation(this, R.anim.like_anim_hide);
        GestureDetector gd = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown makes the detector keep receiving the rest of the
                // touch sequence. Without it, a double tap could not be recognised.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // double tap fired.
                SubmitLike();
                // After the like request is queued, the heart is shown. When its show animation
                // ends, a hide animation starts one second later and the heart becomes invisible.
                Animation like_anim_show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_anim_show);
                like_anim_show.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        imglike.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Handler handls = new Handler();
                        handls.postDelayed(new Runnable() {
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

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });

        image_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // All touches on the cover area go to the gesture detector, whose return value
                // decides whether the touch is consumed.
                return gd.onTouchEvent(event);
            }
        });

        swpref = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swpref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh refetches the post. The request's callbacks turn the refresh
                // spinner off.
                PostData();
            }
        });
    }

    /**
     * Maps the scroll offset to a header alpha from 0 to 255, proportional to newHeight. With
     * newHeight 608 and a scroll of 304, 304 * 255 = 77520, and 77520 / 608 = 127.5, truncated to
     * 127. An offset at or past newHeight gives 255, and zero or less gives 0. The two-decimal
     * floor leaves the integer product unchanged.
     */
    public void scrollSet() {
        double dbhd = SetScrollY * 255;
        dbhd = Math.floor(dbhd * 100) / 100;
        int bgviewct = (int) (dbhd / newHeight);
        if (SetScrollY >= newHeight) {
            backgroundHead.setAlpha(255);
        } else if (SetScrollY > 0) {
            backgroundHead.setAlpha(bgviewct);
        } else if (SetScrollY <= 0) {
            backgroundHead.setAlpha(0);
        }
    }

    /**
     * Sends the like as a GET with the post id, the type "music" and the device id. Every object
     * in the response shows its URL-decoded "txt" as a toast. Only objects whose status is "ok"
     * update the like count. A JSON error in one object shows a fixed message and the loop moves
     * on to the next object.
     */
    private void SubmitLike() {
        final JsonArrayRequest likeReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/like.php?postid=" + PostID + "&posttype=music&imei="+IMEI+"",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int b = 0; b < response.length(); b++) {
                            try {
                                JSONObject obj = response.getJSONObject(b);
                                if (obj.getString("status").equals("ok")) {
                                    like_post.setText(obj.getString("likecount"));
                                }
                                Toast.makeText(SingleMusic.this, URLDecoder.decode(obj.getString("txt")), Toast.LENGTH_LONG).show();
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
                // A network or server error produces the same fixed message as a malformed object.
                Toast.makeText(getApplicationContext(),
                        "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().

                addToRequestQueue(likeReq

                );
    }

    /**
     * Fetches the post and fills the screen. Any request failure, and any JSON error at any point,
     * shows the error layout, whose refresh icon calls this method again. Rows handled before a
     * JSON error keep their changes.
     */
    private void PostData() {

        errorlayout.setVisibility(View.INVISIBLE);


        // The counter status tells the server whether this device has already been counted for
        // this post.
        JsonArrayRequest postReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/singlemusic.php?id="+PostID+"&counter_status="+post_counter_check,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            int b = 0;
                            while (b < response.length()) {
                                swpref.setRefreshing(false);
                                JSONObject objr = response.getJSONObject(b);
                                // Rows are read by position: row 0 must hold "singleinfo", row 1
                                // "link_download" and row 2 "relatedpost". Later rows are read but
                                // only set LP.
                                if (b == 0) {
                                    JSONArray postArry = objr.getJSONArray("singleinfo");
                                    for (int i = 0; i < postArry.length(); i++) {
                                        JSONObject obj = postArry.getJSONObject(i);

                                        jsonthumbNail.setImageUrl(obj.getString("postimage"),
                                                imageLoader);
                                        // Names are URL-decoded twice, so the server values are
                                        // expected to be percent-encoded twice.
                                        String jsartistfa = URLDecoder.decode(URLDecoder.decode(obj.getString("artistfa")));
                                        String jstrackfa = URLDecoder.decode(URLDecoder.decode(obj.getString("trackfa")));
                                        post_title.setText(jsartistfa);
                                        post_track.setText(jstrackfa);
                                        like_post.setText(obj.getString("likecount"));
                                        Post_Sh_Name = jsartistfa;
                                        Post_Sh_Track = jstrackfa;
                                        PostArtist = obj.getString("artisten");
                                        PostTrack = obj.getString("tracken");
                                        // The thumbnail variant is built by inserting "thumb/"
                                        // after "application/". It is used by the notification
                                        // service and the download rows.
                                        PostImage = obj.getString("postimage").replace("application/","application/thumb/");
                                        Post_Sh_URL = obj.getString("posturl");

                                        progBar.setVisibility(View.GONE);

                                        // The post type picks the large icon and PostType, which
                                        // updateUI restores after playback changes. Only mp3 posts
                                        // get a streamable URL, which PlayMusicB depends on. Video
                                        // posts get the low-quality mobile video URL.
                                        if(obj.getString("posttype").equals("mp3")){
                                            StatusBtn("play","","");
                                            PostType = "play";
                                            post_online_url = obj.getString("music128");
                                        }
                                        if(obj.getString("posttype").equals("album")){
                                            StatusBtn("album","","");
                                            PostType = "album";
                                        }
                                        if(obj.getString("posttype").equals("video")){
                                            StatusBtn("video","","");
                                            PostType = "video";
                                           videoonlineurl =  obj.getString("videomobilelow");
                                        }


                                    }
                                }
                                if (b == 1) {
                                    JSONArray postArry = objr.getJSONArray("link_download");
                                    // The list is cleared before filling, so a refresh replaces
                                    // the rows instead of appending. Each row copies PostImage,
                                    // which row 0 must already have set.
                                    linkdlList.clear();
                                    for (int i = 0; i < postArry.length(); i++) {
                                        LinkDownloadAppL dl_link_p = new LinkDownloadAppL();
                                        JSONObject obj = postArry.getJSONObject(i);
                                        dl_link_p.setPostID(PostID);
                                        dl_link_p.setTitleUrl(obj.getString("link_title"));
                                        dl_link_p.setFileUrl(obj.getString("link_url"));
                                        dl_link_p.setTypeP(obj.getString("link_type"));
                                        dl_link_p.setPostFileName(obj.getString("link_file_name"));
                                        dl_link_p.setPostImage(PostImage);
                                        linkdlList.add(dl_link_p);

                                    }
                                    // The download list sits inside the scroll view, so its height
                                    // is stretched to show every row.
                                    setListViewHeightBasedOnItems(listviwedownloadlink);
                                }
                                if (b == 2) {
                                    JSONArray postArry = objr.getJSONArray("relatedpost");
                                    // Related posts are replaced the same way. Their names are
                                    // stored as received, without the URL decoding applied to the
                                    // main post.
                                    musicList.clear();
                                    for (int i = 0; i < postArry.length(); i++) {
                                        MusicAppL relatedPost = new MusicAppL();
                                        JSONObject obj = postArry.getJSONObject(i);
                                        relatedPost.setTitle(obj.getString("artistfa"));
                                        relatedPost.setThumbnailUrl(obj.getString("postthumbimage"));
                                        relatedPost.setTrack(obj.getString("trackfa"));
                                        relatedPost.setPostID(obj.getString("postid"));
                                        relatedPost.setPostType(obj.getString("posttype"));
                                        relatedPost.setPostURL(obj.getString("posturl"));
                                        relatedPost.setPostCountInfo(obj.getString("postcountinfo"));
                                        musicList.add(relatedPost);
                                    }
                                    setListViewHeightBasedOnItems(listviewrelated);
                                }
                                // Set after every handled row, so even a response containing only
                                // row 0 lets updateUI start reacting.
                                LP = true;


                                b++;
                            }
                        } catch ( JSONException e) {
                            swpref.setRefreshing(false);
                            errorlayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                swpref.setRefreshing(false);
                errorlayout.setVisibility(View.VISIBLE);
            }
        });
        // Adding request to request queue
        AppController.getInstance().

                addToRequestQueue(postReq

                );
    }

    /**
     * Sets the list's height to the full height of all its rows, which lets a ListView nested in a
     * ScrollView show every row while the outer view scrolls. Each row is built fresh from the
     * adapter and measured up to the list's width with unbounded height. Padding and n - 1
     * dividers are then added. For example, 3 rows of 100px, a 2px divider and 8px top and bottom
     * padding give 16 + 300 + 4 = 320. Nothing happens when there is no adapter.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items, plus the list's vertical padding.
            int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                if (item != null) {
                    item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                    item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * StBtn picks the single large icon to show: "play", "album", "video", "pause" or "loading".
     * Any other value hides them all. StBtnP picks the mini-player button ("play" or "pause"), and
     * StLyt shows the mini player with "show". For both, "dontchange" keeps the current visibility
     * and any other value hides. For example, ("pause","pause","show") shows the large pause icon,
     * the mini pause button and the mini player.
     */
    public void StatusBtn(String StBtn,String StBtnP,String StLyt)
    {
        if(STSat==null)
        {
            STSat = "";
        }

        // Everything is hidden first, so at most one large icon and one mini button end up
        // visible.
        p_ic_play.setVisibility(View.GONE);
        p_ic_album.setVisibility(View.GONE);
        p_ic_video.setVisibility(View.GONE);
        p_ic_pause.setVisibility(View.GONE);
        progBar.setVisibility(View.GONE);
        if(!StLyt.equals("dontchange"))
        {
            portable_music_layout.setVisibility(View.GONE);
        }
        if(!StBtnP.equals("dontchange"))
        {
            ppcnt_play.setVisibility(View.GONE);
            ppcnt_pause.setVisibility(View.GONE);
        }

        if(StBtn.equals("play"))
        {
            p_ic_play.setVisibility(View.VISIBLE);
        }
        if(StBtn.equals("album"))
        {
            p_ic_album.setVisibility(View.VISIBLE);
        }
        if(StBtn.equals("video"))
        {
            p_ic_video.setVisibility(View.VISIBLE);
        }
        if(StBtn.equals("pause"))
        {
            p_ic_pause.setVisibility(View.VISIBLE);
        }
        if(StBtn.equals("loading"))
        {
            progBar.setVisibility(View.VISIBLE);
        }

        if(StLyt.equals("show"))
        {
            portable_music_layout.setVisibility(View.VISIBLE);
        }

        if(StBtnP.equals("play"))
        {
            ppcnt_play.setVisibility(View.VISIBLE);
        }
        if(StBtnP.equals("pause"))
        {
            ppcnt_pause.setVisibility(View.VISIBLE);
        }

        // Records the last large-icon state.
        STSat = StBtn;

    }

    @Override
    public void onBackPressed() {
        // Leaves with the same fade used by the on-screen back button.
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    public void PlayMusicB(String PTP)
    {
        // Clears any earlier pause or stop request, so the service does not apply it to the new
        // playback.
        MusicNotificationService.cntplaystatus = "nochange";
        if(post_online_url == null || post_online_url.equals(""))
        {
            // Album and video posts have no online file. From the mini player, a broadcast is
            // still sent with placeholder "album" values in every extra. From the large icon, a
            // fixed not-found message is shown.
            if(PTP.equals("p")) {
                Intent intent = new Intent("lanritec.app.playalbum");
                intent.putExtra("fileurl", "album");
                intent.putExtra("postid", "album");
                intent.putExtra("postplaytype", "p");
                intent.putExtra("postpptitle", "album");
                sendBroadcast(intent);
            }else{
                Toast.makeText(getApplicationContext(), "آدرس فایل موزیک یافت نشد", Toast.LENGTH_LONG).show();
            }
        }else{
                // The foreground notification service is started before the play broadcast. The
                // buttons switch to loading but keep the mini player as it is, and updateUI swaps
                // the loading state out once status broadcasts arrive.
                startNotifyService();
                StatusBtn("loading", "dontchange", "dontchange");
                Intent intent = new Intent("lanritec.app.play");
                intent.putExtra("fileurl", post_online_url);
                intent.putExtra("postid", PostID);
                intent.putExtra("postplaytype", PTP);
                // The mini-player title is built as "artist - track" from the English names.
                intent.putExtra("postpptitle", PostArtist + " - " + PostTrack);
                sendBroadcast(intent);
        }
    }
    /**
     * Pause and stop send no broadcast. They only set a static status that
     * MusicNotificationService reads.
     */
    private void PauseMusicB() {
        MusicNotificationService.cntplaystatus = "pause";
    }
    private void StopMusicB() {
        MusicNotificationService.cntplaystatus = "stop";
    }

    /**
     * Gives the service the English artist and track names and the thumbnail so that it can build
     * its notification.
     */
    private void startNotifyService() {
        Intent serviceIntent = new Intent(this, MusicNotificationService.class);
        serviceIntent.putExtra("send_artist", PostArtist);
        serviceIntent.putExtra("send_track", PostTrack);
        serviceIntent.putExtra("send_image", PostImage);
        serviceIntent.setAction("lanritec.notify.action.startforeground");
        startService(serviceIntent);
    }
    /**
     * Receives the player's status broadcasts. It is registered only while the screen is resumed,
     * so updates sent while it is hidden are missed until the next broadcast.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };
    /**
     * Every extra is a string. mpstatus must be present, and for "play" and "pause" updateseekbars
     * must parse as an int. Nothing changes before the first post response (LP false) or for
     * "nochange".
     */
    private void updateUI(Intent intent) {
        String updateseekbars = intent.getStringExtra("updateseekbars");
        String mpstatus = intent.getStringExtra("mpstatus");
        String mplaypostid= intent.getStringExtra("mplaypostid");
        String mplaytime= intent.getStringExtra("mplaytime");
        String mplaytitle= intent.getStringExtra("mplaytitle");
        if(LP) {
            // The literal string "null" means nothing is loaded, so only this post's own icon is
            // shown and the mini player is hidden.
            if (mpstatus.equals("null")) {
                StatusBtn(PostType, "", "");
            }
            if (mpstatus.equals("nochange")) {

            }
            if (mpstatus.equals("change")) {
                StatusBtn("loading", "", "");
            }
            if (mpstatus.equals("play")) {
                seekbar.setProgress(Integer.parseInt(updateseekbars));
                pp_time.setText(mplaytime);
                pp_title.setText(mplaytitle);

                // While this post is the one playing, the large icon becomes pause. While another
                // post plays, this post keeps its own icon, but the mini player still shows the
                // other track's title and time.
                if(PostID.equals(mplaypostid))
                {
                    StatusBtn("pause", "pause", "show");
                }else{
                    StatusBtn(PostType, "pause", "show");
                }
            }
            if (mpstatus.equals("pause")) {
                seekbar.setProgress(Integer.parseInt(updateseekbars));
                seekbar.setProgress(Integer.parseInt(updateseekbars));
                pp_time.setText(mplaytime);
                pp_title.setText(mplaytitle);
                // When paused, the mini player stays visible and offers play again.
                StatusBtn(PostType, "play", "show");

            }
            if (mpstatus.equals("stop")) {
                // On stop, the mini player is hidden and this post's own icon comes back.
                StatusBtn(PostType, "", "");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the header alpha for the current scroll position when the screen returns.
        scrollSet();
        registerReceiver(broadcastReceiver, new IntentFilter(MPlayerReceiver.BROADCAST_ACTION));
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, and each must run once per
        // resume and pause cycle.
        unregisterReceiver(broadcastReceiver);
    }
    /**
     * Shows the help dialog until the user confirms it once. The confirm button stores "ok" under
     * "page_music", after which later visits skip the dialog.
     */
    private void DPUserPM() {

        SharedPreferences Help_St = getApplicationContext().getSharedPreferences("help", MODE_PRIVATE);
        final SharedPreferences.Editor edspb = Help_St.edit();
        String My_Val_ST = Help_St.getString("page_music", null);

        if (My_Val_ST == null) {
            My_Val_ST = "";
        }
        if (!My_Val_ST.equals("ok")) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alertcn = alert.create();
            final LayoutInflater inflaterrp = getLayoutInflater();
            final View layout = inflaterrp.inflate(R.layout.ms_user_layout, null);
            alertcn.setView(layout);
            // The dialog cannot be cancelled, so the confirm button is the only way to close it
            // and record the flag.
            alertcn.setCancelable(false);
            alertcn.show();

            TextView ms_user_title = (TextView) layout.findViewById(R.id.ms_user_title);
            TextView ms_user_message = (TextView) layout.findViewById(R.id.ms_user_message);

            LinearLayout onebuttonlayout = (LinearLayout) layout.findViewById(R.id.onebuttonlayout);
            // Both button rows and the image are hidden first, then only the one-button row is
            // shown for this fixed help text.
            onebuttonlayout.setVisibility(View.GONE);

            LinearLayout twobuttonlayout = (LinearLayout) layout.findViewById(R.id.twobuttonlayout);
            twobuttonlayout.setVisibility(View.GONE);

            TextView ms_user_button1one = (TextView) layout.findViewById(R.id.ms_user_button1one);
            NetworkImageView ms_user_image = (NetworkImageView) layout.findViewById(R.id.ms_user_image);

            RelativeLayout lyo_ms_user_button1 = (RelativeLayout) layout.findViewById(R.id.lyo_ms_user_button1);
            ms_user_image.setVisibility(View.GONE);

            ms_user_title.setText("راهنما");
            ms_user_message.setText("- برای لایک کردن پست ها ، می توانید روی عکس خواننده دو بار کلیک کنید . " +
                    "\n" + "- با کلیک روی متن کیفیت های مختلف فایل را با کیفیت انتخابی خود دانلود کنید . " +
                    "\n" + "- سعی کنید پست هایی که پسند کردید را به اشتراک بگذارید . " +
                    "\n" + "- برنامه نکس وان موزیک را به دوستان خود نیز معرفی کنید . ");
            ms_user_button1one.setText("متوجه شدم");

            onebuttonlayout.setVisibility(View.VISIBLE);


            lyo_ms_user_button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edspb.putString("page_music", "ok");
                    edspb.commit();
                    alertcn.dismiss();
                }
            });

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted permission is only logged, and a denial is not handled here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("Permission Status","Permission: "+permissions[0]+ "was "+grantResults[0]);
        }
    }
}
