/*
 * Main screen activity: on launch it reads the cached page JSON and, if the server's message code
 * differs from the one the user last acknowledged, shows a one-time message dialog. It also builds
 * a side drawer menu, an eleven-tab pager whose selection is broadcast to other components, and a
 * search overlay that queries the server through Volley and lists results in a grid. onCreate
 * wires every view and listener in turn. SearchPost fills searchList and refreshes searchadap.
 * DPUserPM builds the message dialog, and ActionButtonClicked carries out the chosen button
 * action, stores the new code under "msusercode" and dismisses the dialog.
 */
package lanritec.com;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lanritec.com.tab.Albums;
import lanritec.com.tab.Animations;
import lanritec.com.tab.CustomTabLayout;
import lanritec.com.tab.Documentarys;
import lanritec.com.tab.Movies;
import lanritec.com.tab.Mp3s;
import lanritec.com.tab.Serials;
import lanritec.com.tab.Special;
import lanritec.com.tab.TopAll;
import lanritec.com.tab.TopMonth;
import lanritec.com.tab.TopWeek;
import lanritec.com.tab.Videos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the drawer, the tab pager, the search overlay and the server message
 * dialog; the fields below hold the views and state that the listeners created in onCreate share.
 */
public class Main extends AppCompatActivity {

    //Private Public var define
    private RelativeLayout ic_menu;
    private RelativeLayout search_submit;
    private RelativeLayout search_close;
    private RelativeLayout search_loading;
    private RelativeLayout search_nl;
    private RelativeLayout search_layout;
    private EditText search_input;
    /**
     * Backing list of searchadap; SearchPost clears and refills it, and the search_nl click clears
     * it before the overlay is shown again.
     */
    private List<SearchAppL> searchList = new ArrayList<>();
    private SearchAdapter searchadap;
    private GridView gridview;
    private InputMethodManager imm;
    private ListView mLV;
    private MenuAdapter madap;
    private DrawerLayout mDrawerLayout;
    /**
     * True only during the 2000 ms after a first back press; onBackPressed uses it to require a
     * second press before leaving.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private ViewPager viewP;
    /**
     * Static, so one Handler instance is created per process and shared by every Main instance and
     * by any class that reads it.
     */
    public static Handler handlerbr = new Handler();
    private TabLayout tabLy;
    /**
     * Static preference handles; LoadContent and PageContent both open the "ContentJson" file, one
     * for reading at start-up and one for writing the acknowledged message code.
     */
    private static SharedPreferences LoadContent;
    private static SharedPreferences.Editor ed;
    private static SharedPreferences PageContent;
    private static SharedPreferences.Editor edpp;
    private static SharedPreferences shpp;
    private Typeface tf;
    /**
     * Static and public, so a single player outlives a recreated activity and is reachable from
     * other classes.
     */
    public static MediaPlayer mediaPlayer;
    private NetworkImageView jsonthumbNail;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Cached page content parsed in onCreate; it stays null when nothing is cached or the stored
     * text is not a JSON array.
     */
    private  JSONArray response;
    /**
     * MSCodeJson is the message code the user last acknowledged, read from preferences;
     * MSNewCodeJson is the code the server sent, which ActionButtonClicked writes back once a
     * button is pressed.
     */
    private String MSCodeJson;
    private String MSNewCodeJson;
    /**
     * First object of the "updatestatus" array, holding every "ms_user_*" field that DPUserPM
     * reads.
     */
    private JSONObject objqt;
    /**
     * Kept in a field so ActionButtonClicked, which runs from button listeners, can dismiss the
     * dialog that DPUserPM created.
     */
    private AlertDialog alertcn;
    public static final int count_disp_post_2 = 10;
    public static final int count_disp_post_3 = 12;
    public static final int count_disp_post_4 = 20;
    public static final int count_disp_post_5 = 30;

    //Create Application
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //Init Flurry Observator
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        //OneSignal
        OneSignal.startInit(this).init();
        OneSignal.init(this, "YOUR_GOOGLE_PROJECT_NUMBER", "YOUR_ONESIGNAL_APP_ID");

        //Start Service
        Intent serviceIntent = new Intent(this, NotificationsService.class);
        // Started on every onCreate; if the service is already running, Android delivers another
        // start request to it rather than creating a second instance.
        startService(serviceIntent);

        //Get Font
        tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        //MediaPlayer
        if (mediaPlayer == null) {
            // Created only while the static field is still null, so recreating the activity reuses
            // the existing player instead of replacing it.
            mediaPlayer = new MediaPlayer();
        }

        //Load Content
        LoadContent = getApplicationContext().getSharedPreferences("ContentJson", MODE_PRIVATE);
        // Page content cached as a JSON array string under "contentpage". If it is missing or
        // malformed, response stays null and no message is looked for.
        String PCntJson = LoadContent.getString("contentpage", null);
        // A missing code becomes the empty string so that the equals check in DPUserPM never runs
        // on null; a first launch therefore always differs from any non-empty server code.
        MSCodeJson = LoadContent.getString("msusercode", null);
        if(MSCodeJson==null){
            MSCodeJson="";
        }
        //Get Json Array
        try {
            if (PCntJson != null) response = new JSONArray(PCntJson);
        } catch (final JSONException e) {
        }

        if (response != null) try {
            // The message block is expected at index 11 of the cached array, inside
            // "updatestatus"; a shorter array or a missing key throws JSONException and skips the
            // dialog.
            objqt = response.getJSONObject(11).getJSONArray("updatestatus").getJSONObject(0);
            if(objqt.getString("ms_user_code")!=null&&!objqt.getString("ms_user_code").isEmpty()){
                 // DPUserPM inflates its own layout, so it does not depend on the activity views,
                 // which are looked up only after this call.
                 DPUserPM();
            }
        } catch (JSONException e) {
        }

        //Init Views
        ic_menu = (RelativeLayout) findViewById(R.id.ic_menu);

        //Init Drawer Layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //Set OnClickListener View
        ic_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer opens from the END edge, the same edge onBackPressed checks and
                // closes first.
                mDrawerLayout.openDrawer(Gravity.END);
            }
        });

        //Init Menu Adapter
        madap = new MenuAdapter(this, menuItem());
        mLV = (ListView) findViewById(R.id.MenuListView);

        //Set Adapter Item Menu
        mLV.setAdapter(madap);

        //Init Click Item Menu
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each menu row carries its key in a TextView; MenuAdapter is assumed to place the
                // third MenuN argument there, so the key, not the visible label, selects the
                // action.
                TextView item_description = (TextView) view.findViewById(R.id.item_description);

                String item_desc = item_description.getText().toString();

                // The checks are independent ifs, and each key appears once in menuItem, so at
                // most one fixed action runs per click.
                if(item_desc.equals("site")){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Splash.SiteURL)));
                }

                if(item_desc.equals("setting")){
                    startActivity(new Intent(Main.this,Setting.class));
                }

                // Only the app link is shared as plain text; the chooser lets the user pick the
                // target app.
                if(item_desc.equals("shareapplink")){
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, Splash.ShareAppURL);
                    startActivity(Intent.createChooser(sharingIntent, "Shared Nex1 Download Link To"));
                }

                if(item_desc.equals("shareappapk")){
                    try {

                        PackageManager pm = getPackageManager();
                        // publicSourceDir is the path of the installed APK; it is offered as a
                        // file stream. Any exception, including a failed lookup or a rejected file
                        // Uri, is caught and the click does nothing.
                        ApplicationInfo ai = pm.getApplicationInfo( getPackageName(), 0);
                        File srcFile = new File(ai.publicSourceDir);
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
                        startActivity(Intent.createChooser(share, "Share Nex1 APK File To"));

                    } catch (Exception e) {
                    }

                }

                if(item_desc.equals("subtitle")){
                    startActivity(new Intent(Main.this,DownloadSubtitle.class));
                }

                if(item_desc.equals("telegram")){
                    Uri uri = Uri.parse(Splash.TelegramURL);
                    Intent likeTelegram = new Intent(Intent.ACTION_VIEW, uri);
                    // The intent is first pinned to the Telegram app; if it is not installed,
                    // ActivityNotFoundException triggers the same URL through any handler, usually
                    // a browser.
                    likeTelegram.setPackage("org.telegram.messenger");
                    try {
                        startActivity(likeTelegram);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Splash.TelegramURL)));
                    }
                }

                if(item_desc.equals("instagram")){
                    Uri uri = Uri.parse(Splash.InstagramURL);
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    // Same pattern as Telegram: try the Instagram app, then fall back to any
                    // handler for the URL.
                    likeIng.setPackage("com.instagram.android");
                    try {
                        startActivity(likeIng);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Splash.InstagramURL)));
                    }
                }

                if(item_desc.equals("release")){
                    startActivity(new Intent(Main.this,Release.class));
                }

                if(item_desc.equals("communication")){
                    startActivity(new Intent(Main.this,Communication.class));
                }

                if(item_desc.equals("contacts")){
                    startActivity(new Intent(Main.this,Contacts.class));
                }

                if(item_desc.equals("about")){
                    startActivity(new Intent(Main.this,About.class));
                }

                if(item_desc.equals("help")){
                    startActivity(new Intent(Main.this,HelpDownload.class));
                }

                // In menuItem, indices 0 to 13 are the fixed entries and the two headers (13 is
                // the "topics" header with an empty key), and indices 14 and up are categories.
                // Their key goes to Category as "catname", for example index 15 sends
                // "persianmusic".
                if(position > 13){
                    Intent intent = new Intent(Main.this,Category.class);
                    intent.putExtra("catname",item_desc);
                    startActivity(intent);
                }

                // Runs after every click, including header rows that start nothing.
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
        });

        //Init Search
        search_loading = (RelativeLayout) findViewById(R.id.search_loading);
        search_nl = (RelativeLayout) findViewById(R.id.search_nl);
        search_layout = (RelativeLayout) findViewById(R.id.search_layout);
        search_close = (RelativeLayout) findViewById(R.id.search_close);
        search_submit = (RelativeLayout) findViewById(R.id.search_submit);
        search_input = (EditText) findViewById(R.id.search_input);
        search_input.setTypeface(tf);
        imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);




        search_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queries shorter than three characters are rejected locally: empty text gets one
                // toast and one or two characters another. For example "ab" shows the length
                // toast, while "abc" shows the spinner and calls SearchPost.
                if(search_input.getText().toString().length()<3){
                    if(search_input.getText().toString().length()==0){
                        Toast.makeText(Main.this,"چه عبارتی را جستجو می کنید؟",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(Main.this,"تعداد حروف باید بیش از ۲ حروف باشد",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    search_loading.setVisibility(View.VISIBLE);
                    SearchPost(search_input.getText().toString());
                }

            }
        });

        // The keyboard action runs the same validation as the submit button; returning true
        // consumes the action so the editor takes no default step.
        search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(search_input.getText().toString().length()<3){
                    if(search_input.getText().toString().length()==0){
                        Toast.makeText(Main.this,"چه عبارتی را جستجو می کنید؟",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(Main.this,"تعداد حروف باید بیش از ۲ حروف باشد",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    search_loading.setVisibility(View.VISIBLE);
                    SearchPost(search_input.getText().toString());
                }
                return true;
            }
        });
        search_nl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the overlay resets the previous query and results, and hides the
                // not-found text and line that SearchPost may have shown.
                search_input.setText("");

                searchList.clear();
                findViewById(R.id.idlinesearch).setVisibility(View.GONE);
                findViewById(R.id.nfsearchtxt).setVisibility(View.INVISIBLE);
                Animation fadeIn_E = new AlphaAnimation(0, 1);
                fadeIn_E.setInterpolator(new DecelerateInterpolator());
                fadeIn_E.setDuration(600);

                AnimationSet animation_fadein = new AnimationSet(false);
                animation_fadein.addAnimation(fadeIn_E);

                // setAnimation starts the 600 ms fade-in when the now visible layout is next
                // drawn.
                search_layout.setAnimation(fadeIn_E);

                search_layout.setVisibility(View.VISIBLE);

                Handler hndl = new Handler();
                // After 400 ms the input is focused and the keyboard is hidden and then shown
                // implicitly, so a keyboard left open earlier does not stay in a stale state.
                hndl.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        search_input.requestFocus();
                        imm.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
                        imm.showSoftInput(search_input,InputMethodManager.SHOW_IMPLICIT);

                    }
                }, 400);

            }
        });

        // Closing fades the overlay out over 600 ms but keeps the typed text and results; the
        // keyboard is hidden after 400 ms.
        search_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation fadeOut_E = new AlphaAnimation(1, 0);
                fadeOut_E.setInterpolator(new DecelerateInterpolator());
                fadeOut_E.setDuration(600);

                AnimationSet animation_fadeout = new AnimationSet(false);
                animation_fadeout.addAnimation(fadeOut_E);

                search_layout.setAnimation(fadeOut_E);

                search_layout.setVisibility(View.INVISIBLE);

                Handler hndl = new Handler();
                hndl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.hideSoftInputFromWindow(search_input.getWindowToken(), 0);

                    }
                }, 400);
            }
        });

        //Init Search View
        searchadap = new SearchAdapter(this, searchList);
        // The adapter holds searchList by reference, so SearchPost changes the list in place and
        // then calls notifyDataSetChanged.
        gridview = (GridView) findViewById(R.id.gridviewsearch);
        gridview.setAdapter(searchadap);

        //OnClick Item Search
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each grid cell keeps the post id and type in TextViews; only "music" and "movie"
                // open a page, and any other type, such as "subject", ignores the click.
                TextView item_postid = (TextView) view.findViewById(R.id.postid);
                TextView item_posttype = (TextView) view.findViewById(R.id.posttype);

                String postidnumber = item_postid.getText().toString();
                String posttypename = item_posttype.getText().toString();

                if(posttypename.equals("music")){
                    Intent startact = new Intent(getApplicationContext(),SingleMusic.class);
                    startact.putExtra("jid",postidnumber);
                    startActivity(startact);
                    overridePendingTransition(R.anim.fadein, R.anim.acthold);
                }
                if(posttypename.equals("movie")){
                    Intent startact = new Intent(getApplicationContext(),SingleMovie.class);
                    startact.putExtra("jid",postidnumber);
                    startActivity(startact);
                    overridePendingTransition(R.anim.fadein, R.anim.acthold);
                }

            }
        });


        viewP = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be filled and attached before tabLy.setupWithViewPager, which reads the
        // page titles from it.
        setupViewPager(viewP);

        viewP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selection broadcasts "lanritec.tab.selected" with a tab name matching the
                // page order in setupViewPager, for example position 6 is Movies and sends
                // "movie".
                final Intent intent = new Intent("lanritec.tab.selected");

                if(position == 10){
                    intent.putExtra("tabname","special");
                }
                if(position == 9){
                    intent.putExtra("tabname","music");
                    // Only the music tab also calls Mp3s.newInstance with this activity on
                    // selection.
                    Mp3s.newInstance(Main.this);
                }
                if(position == 8){
                    intent.putExtra("tabname","album");
                }
                if(position == 7){
                    intent.putExtra("tabname","video");
                }
                if(position == 6){
                    intent.putExtra("tabname","movie");
                }
                if(position == 5){
                    intent.putExtra("tabname","serial");
                }
                if(position == 4){
                    intent.putExtra("tabname","animation");
                }
                if(position == 3){
                    intent.putExtra("tabname","documentary");
                }
                if(position == 2){
                    intent.putExtra("tabname","topweek");
                }
                if(position == 1){
                    intent.putExtra("tabname","topmonth");
                }
                if(position == 0){
                    intent.putExtra("tabname","topall");
                }

                sendBroadcast(intent);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLy = (CustomTabLayout) findViewById(R.id.tabs);
        tabLy.setupWithViewPager(viewP);

    }

    //Init View Pager Adapter
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Insertion order defines page positions 0 to 10, which onPageSelected and
        // setCurrentItem(10) depend on; reordering these lines changes what those numbers mean.
        adapter.addFrag(new TopAll() , "برترین ها ( کلی )");
        adapter.addFrag(new TopMonth() , "برترین ها ( ماه )");
        adapter.addFrag(new TopWeek() , "برترین ها ( هفته )");
        adapter.addFrag(new Documentarys() , "مستند");
        adapter.addFrag(new Animations() , "انیمیشن");
        adapter.addFrag(new Serials() , "سریال");
        adapter.addFrag(new Movies() , "فیلم");
        adapter.addFrag(new Videos() , "ویدئو");
        adapter.addFrag(new Albums() , "آلبوم");
        adapter.addFrag(new  Mp3s() , "آهنگ");
        adapter.addFrag(new  Special() , "پست ویژه");

        int countarray = adapter.getCount();
        // The limit equals the page count (11), so all pages stay alive offscreen instead of being
        // destroyed and recreated while swiping.
        viewPager.setOffscreenPageLimit(countarray);
        viewPager.setAdapter(adapter);

        // Opens on position 10, the last page added (Special).
        viewPager.setCurrentItem(10);

    }

    //View Pager Adapter
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Two parallel lists filled together by addFrag, so index i in mFragmentList always has
         * its title at index i in mFragmentTitleList.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }


        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance rather than creating a new one; getPageTitle uses the
            // same index to label the tab.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }

    //Search Method
    public void SearchPost(String searchText) {

        // The query is form-encoded before being placed in the URL, so "a b&c" is sent as
        // "a+b%26c" and cannot break the query string.
        String sText = URLEncoder.encode(searchText);

        // Volley delivers both listeners on the main thread, so they can change views and
        // searchList directly.
        JsonArrayRequest searchReq = new JsonArrayRequest(Splash.APP_DATA_URL + "/app/android/2.5/search.php?text=" + sText,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Results replace, not extend, the previous search.
                            searchList.clear();
                            search_loading.setVisibility(View.INVISIBLE);





                            // An empty array shows the not-found text and separator and hides the
                            // keyboard after 200 ms; a non-empty one hides them again in case a
                            // previous search showed them.
                            if(response.length() < 1){
                                findViewById(R.id.nfsearchtxt).setVisibility(View.VISIBLE);
                                findViewById(R.id.idlinesearch).setVisibility(View.VISIBLE);

                                Handler hndl = new Handler();
                                hndl.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        imm.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
                                    }
                                }, 200);
                            }else {
                                findViewById(R.id.idlinesearch).setVisibility(View.GONE);
                                findViewById(R.id.nfsearchtxt).setVisibility(View.INVISIBLE);
                            }
                            for (int b = 0; b < response.length(); b++) {
                                JSONObject obj = response.getJSONObject(b);

                                SearchAppL searchapp = new SearchAppL();

                                // The type is stored for every item, and then only the fields for
                                // that type are read; a type other than music, movie or subject
                                // produces an item with just that type set.
                                searchapp.setTsubject(obj.getString("posttype"));

                                //music
                                if(obj.getString("posttype").equals("music")){
                                    searchapp.setTitle(obj.getString("artistfa"));
                                    searchapp.setThumbnailUrl(obj.getString("postthumbimage"));
                                    searchapp.setPostURL(obj.getString("posturl"));
                                    searchapp.setTrack(obj.getString("trackfa"));
                                    searchapp.setPostID(obj.getString("postid"));
                                    searchapp.setPostType(obj.getString("posttype"));

                                    searchapp.setPostCounter(obj.getString("postcount"));
                                    searchapp.setLikeCounter(obj.getString("likecount"));
                                    searchapp.setCMCounter(obj.getString("cmcount"));
                                }

                                //movie
                                if(obj.getString("posttype").equals("movie")){
                                    // Movie items take their id from "postpid", while music items
                                    // read "postid".
                                    searchapp.setPostID(obj.getString("postpid"));
                                    searchapp.setThumbnailUrl(obj.getString("postthumbimage"));
                                    searchapp.setPostURL(obj.getString("posturl"));
                                    searchapp.setPostName(obj.getString("postname"));
                                    searchapp.setPostRateIMDB(obj.getString("postrateimdb"));
                                    searchapp.setPostDescription(obj.getString("postdescription"));

                                    searchapp.setPostCounter(obj.getString("postcount"));
                                    searchapp.setLikeCounter(obj.getString("likecount"));
                                    searchapp.setCMCounter(obj.getString("cmcount"));
                                }
                                // A "subject" item carries only a title.
                                if(obj.getString("posttype").equals("subject")){
                                    searchapp.setTitle(obj.getString("title"));
                                }

                                searchList.add(searchapp);

                                // A 200 ms keyboard hide is posted once per item, so a result of n
                                // items posts n such hides.
                                Handler hndl = new Handler();
                                hndl.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        imm.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
                                    }
                                }, 200);
                            }

                            // The grid refreshes only after the whole array parses. If a key is
                            // missing, the catch block runs and the adapter is not notified,
                            // although items added before the failure stay in searchList.
                            searchadap.notifyDataSetChanged();
                        } catch (JSONException e) {

                            search_loading.setVisibility(View.INVISIBLE);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures hide the spinner and show a long toast, and searchList
                // keeps its previous contents.
                search_loading.setVisibility(View.INVISIBLE);

                    Toast.makeText(getApplicationContext(),"مشکل در ارتباط با سرور",Toast.LENGTH_LONG).show();

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(searchReq);
    }

    //Init Menu Item Method
    public ArrayList<MenuN> menuItem() {
        // Builds the drawer rows; each key string is what the click listener in onCreate compares
        // against, and the row order fixes the position-13 boundary used there.
        ArrayList<MenuN> menus = new ArrayList<>();
        menus.add(new MenuN(R.drawable.ic_menu_home, "منو اصلی", "",2));
        menus.add(new MenuN(R.drawable.ic_menu_home, "سایت نکس وان موزیک", "site",0));
        menus.add(new MenuN(R.drawable.ic_menu_settings, "تنظیمات", "setting",0));
        menus.add(new MenuN(R.drawable.ic_app_share, "اشتراک گذاری لینک برنامه", "shareapplink", 0));
        menus.add(new MenuN(R.drawable.ic_app_share, "اشتراک گذاری فایل برنامه", "shareappapk", 0));
        menus.add(new MenuN(R.drawable.ic_menu_web, "دانلود زیرنویس", "subtitle",0));
        menus.add(new MenuN(R.drawable.ic_telegram, "کانال تلگرام ما", "telegram",0));
        menus.add(new MenuN(R.drawable.ic_insta, "اینستاگرام ما", "instagram",0));
        menus.add(new MenuN(R.drawable.ic_menu_release, "پخش آثار شما", "release",0));
        menus.add(new MenuN(R.drawable.ic_menu_communication, "ارسال پیشنهاد و انتقاد", "communication",0));
        menus.add(new MenuN(R.drawable.ic_menu_contacts, "ارتباط با ما", "contacts",0));
        menus.add(new MenuN(R.drawable.ic_menu_about, "درباره ما", "about",0));
        menus.add(new MenuN(R.drawable.ic_menu_help, "راهنما", "help",0));

        // Index 13: this header splits the fixed actions from the category rows.
        menus.add(new MenuN(R.drawable.ic_menu_home, "موضوعات", "",2));

        // Index 14: the first category row, so every row from here on opens Category.
        menus.add(new MenuN(R.drawable.ic_menu_music, "موزیک", "music",0));
        menus.add(new MenuN(R.drawable.ic_menu_item, "موزیک ایرانی", "persianmusic",1));
        menus.add(new MenuN(R.drawable.ic_menu_item, "موزیک خارجی", "foreignmusic",1));
        menus.add(new MenuN(R.drawable.ic_menu_album, "آلبوم", "album",0));
        menus.add(new MenuN(R.drawable.ic_menu_item, "آلبوم ایرانی", "persianalbum",1));
        menus.add(new MenuN(R.drawable.ic_menu_item, "آلبوم خارجی", "foreignalbum",1));
        menus.add(new MenuN(R.drawable.ic_menu_video, "ویدئو", "video",0));
        menus.add(new MenuN(R.drawable.ic_menu_item, "ویدئو ایرانی", "persianvideo",1));
        menus.add(new MenuN(R.drawable.ic_menu_item, "ویدئو خارجی", "foreignvideo",1));
        menus.add(new MenuN(R.drawable.ic_menu_movie, "فیلم", "movie",0));
        menus.add(new MenuN(R.drawable.ic_menu_item, "فیلم ایرانی", "persianmovie",1));
        menus.add(new MenuN(R.drawable.ic_menu_item, "فیلم خارجی", "foreignmovie",1));
        menus.add(new MenuN(R.drawable.ic_menu_movie, "سریال", "serial",0));
        menus.add(new MenuN(R.drawable.ic_menu_item, "سریال ایرانی", "persianserial",1));
        menus.add(new MenuN(R.drawable.ic_menu_item, "سریال خارجی", "foreignserial",1));
        menus.add(new MenuN(R.drawable.ic_menu_movie, "انیمیشن", "animation",0));
        menus.add(new MenuN(R.drawable.ic_menu_item, "انیمیشن ایرانی", "persiananimation",1));
        menus.add(new MenuN(R.drawable.ic_menu_item, "انیمیشن خارجی", "foreignanimation",1));
        menus.add(new MenuN(R.drawable.ic_menu_movie, "مستند", "documentary",0));
        menus.add(new MenuN(R.drawable.ic_menu_item, "مستند ایرانی", "persiandocumentary",1));
        menus.add(new MenuN(R.drawable.ic_menu_item, "مستند خارجی", "foreigndocumentary",1));

        return menus;
    }

    @Override
    public void onResume() {
        super.onResume();

        View bgtop_ic_pos = findViewById(R.id.top_ic_pos);
        // Each time the activity returns, the background of top_ic_pos is reset to full opacity
        // (alpha 255).
        bgtop_ic_pos.getBackground().setAlpha(255);
    }

    @Override
    public void onBackPressed() {

        // The order of precedence is to close an open drawer, then close the search overlay, and
        // only then handle exit.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }else {
            if(search_layout.getVisibility()==View.VISIBLE){

                Animation fadeOut_E = new AlphaAnimation(1, 0);
                fadeOut_E.setInterpolator(new DecelerateInterpolator());
                fadeOut_E.setDuration(600);

                search_layout.startAnimation(fadeOut_E);

                // The overlay becomes invisible at once while the 600 ms fade plays; the delayed
                // task then clears the query and hides the keyboard.
                search_layout.setVisibility(View.INVISIBLE);
                Handler hndl = new Handler();
                hndl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        search_input.setText("");
                        imm.hideSoftInputFromWindow(search_input.getWindowToken(), 0);

                    }
                }, 400);
            }else {
                // A second press within 2000 ms of the first finishes the activity. For example,
                // pressing at 0 ms shows the toast and pressing at 1500 ms exits, but pressing at
                // 2500 ms only shows the toast again.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();

                } else {
                    this.doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, "برای خروج از برنامه دوباره کلیک کنید", Toast.LENGTH_SHORT).show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The flag resets after 2000 ms, so an isolated press never exits.
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }
            }
        }

    }

    //User Box Message Method
    private void DPUserPM(){
        // Reset first so that, if the key cannot be read, an empty code is compared and later
        // stored.
        MSNewCodeJson="";
        try {
            MSNewCodeJson = objqt.getString("ms_user_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog appears only when the server code differs from the stored one; once
        // ActionButtonClicked saves the new code, the same message is not shown again.
        if(!MSCodeJson.equals(MSNewCodeJson)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alertcn = alert.create();
            LayoutInflater inflater = this.getLayoutInflater();
            View layout = inflater.inflate(R.layout.ms_user_layout, null);

            alertcn.setView(layout);
            // The dialog cannot be cancelled, so it closes only through ActionButtonClicked, which
            // also records the code. Without a button row (a missing key or another count) it can.
            alertcn.setCancelable(false);
            alertcn.show();

            TextView ms_user_title = (TextView) layout.findViewById(R.id.ms_user_title);
            TextView ms_user_message = (TextView) layout.findViewById(R.id.ms_user_message);

            LinearLayout onebuttonlayout = (LinearLayout) layout.findViewById(R.id.onebuttonlayout);
            // Both button rows start hidden; the button count below reveals at most one of them.
            onebuttonlayout.setVisibility(View.GONE);

            LinearLayout twobuttonlayout = (LinearLayout) layout.findViewById(R.id.twobuttonlayout);
            twobuttonlayout.setVisibility(View.GONE);

            TextView ms_user_button1one = (TextView) layout.findViewById(R.id.ms_user_button1one);

            TextView ms_user_button1 = (TextView) layout.findViewById(R.id.ms_user_button1);

            TextView ms_user_button2 = (TextView) layout.findViewById(R.id.ms_user_button2);

            RelativeLayout lyo_ms_user_button1 = (RelativeLayout) layout.findViewById(R.id.lyo_ms_user_button1);

            RelativeLayout ly_ms_user_button1 = (RelativeLayout) layout.findViewById(R.id.ly_ms_user_button1);

            RelativeLayout ly_ms_user_button2 = (RelativeLayout) layout.findViewById(R.id.ly_ms_user_button2);

            jsonthumbNail = (NetworkImageView) layout.findViewById(R.id.ms_user_image);


            try {
                // A value of "-" hides the message text or the image. Other text is URL-decoded
                // and then rendered as HTML.
                if (objqt.getString("ms_user_message").equals("-")) {
                    ms_user_message.setVisibility(View.GONE);
                } else {
                    Spanned chtxt = Html.fromHtml(UTF8ConvertCT(objqt.getString("ms_user_message")));
                    ms_user_message.setText(chtxt);
                }

                if (objqt.getString("ms_user_image").equals("-")) {
                    jsonthumbNail.setVisibility(View.GONE);
                } else {
                    jsonthumbNail.setImageUrl(objqt.getString("ms_user_image"), imageLoader);
                }

                // The hidden text is the payload for the button actions, such as a post id, share
                // text or URL; it is URL-decoded and stripped of HTML markup before use.
                final String HiddenMessage = Html.fromHtml(UTF8ConvertCT(objqt.getString("ms_user_hidden_message"))).toString();
                final String usbt1 = UTF8ConvertCT(objqt.getString("ms_user_button1"));
                final String usbt2 = UTF8ConvertCT(objqt.getString("ms_user_button2"));





                ms_user_title.setText(UTF8ConvertCT(objqt.getString("ms_user_title")));
                ms_user_button1.setText(UTF8ConvertCT(objqt.getString("ms_user_text_button1")));
                ms_user_button2.setText(UTF8ConvertCT(objqt.getString("ms_user_text_button2")));
                // A count of "1" shows the single-button row wired to action usbt1; "2" shows two
                // buttons wired to usbt1 and usbt2. Any other value shows no button.
                if (objqt.getString("ms_user_button_count").equals("1")) {
                    onebuttonlayout.setVisibility(View.VISIBLE);
                    ms_user_button1one.setText(UTF8ConvertCT(objqt.getString("ms_user_text_button1")));

                    lyo_ms_user_button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ActionButtonClicked(HiddenMessage, usbt1);
                        }
                    });

                }

                // Both buttons pass the same hidden payload and differ only in the action string.
                if (objqt.getString("ms_user_button_count").equals("2")) {
                    twobuttonlayout.setVisibility(View.VISIBLE);

                    ms_user_button1.setText(UTF8ConvertCT(objqt.getString("ms_user_text_button1")));
                    ms_user_button2.setText(UTF8ConvertCT(objqt.getString("ms_user_text_button2")));

                    ly_ms_user_button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ActionButtonClicked(HiddenMessage, usbt1);
                        }
                    });
                    ly_ms_user_button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ActionButtonClicked(HiddenMessage, usbt2);
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The dialog becomes cancelable only when neither button row is visible, so it can
            // still be closed when no button was configured; closing it that way does not store
            // the code.
            alertcn.setCancelable(onebuttonlayout.getVisibility() == View.GONE && twobuttonlayout.getVisibility() == View.GONE);

        }

    }

    //Message Action Method
    private void ActionButtonClicked(String HiddenTXT,String ActionS){
        // The action string selects what the payload means: "musicpost" and "moviepost" treat it
        // as a post id, "share" as text to send, and "telegram", "instagram", "web" and "download"
        // as a URL. An unknown action opens nothing but still records the code.
        if(ActionS.equals("musicpost")) {
            Intent startact = new Intent(getApplicationContext(), SingleMusic.class);
            startact.putExtra("jid", HiddenTXT);
            startActivity(startact);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
        if(ActionS.equals("moviepost")) {
            Intent startact = new Intent(getApplicationContext(), SingleMovie.class);
            startact.putExtra("jid", HiddenTXT);
            startActivity(startact);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
        if(ActionS.equals("share")){
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT,HiddenTXT);
            startActivity(Intent.createChooser(sharingIntent, "Shared To"));
        }
        if(ActionS.equals("telegram")){
            Uri uri = Uri.parse(HiddenTXT);
            Intent likeTelegram = new Intent(Intent.ACTION_VIEW, uri);
            likeTelegram.setPackage("org.telegram.messenger");
            // Telegram is tried first, and if it is missing, any app that handles the URL is used.
            try {
                startActivity(likeTelegram);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(HiddenTXT)));
            }
        }
        if(ActionS.equals("instagram")){
            Uri uri = Uri.parse(HiddenTXT);
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
            likeIng.setPackage("com.instagram.android");
            try {
                startActivity(likeIng);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(HiddenTXT)));
            }
        }
        if(ActionS.equals("web")){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HiddenTXT)));

        }
        if(ActionS.equals("download")){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HiddenTXT)));
        }

        // Whatever the action, the server code is written as "msusercode" and committed
        // synchronously, which is what keeps onCreate from showing this message again.
        PageContent = getApplicationContext().getSharedPreferences("ContentJson", MODE_PRIVATE);

        ed = PageContent.edit();

        ed.putString("msusercode",MSNewCodeJson);

        ed.commit();

        // The dialog closes only after the code is saved.
        alertcn.dismiss();

    }

    //Decode String Method
    private String UTF8ConvertCT(String Text){
        // URL-decodes server text: "%XX" escapes become characters and "+" becomes a space, so
        // "Hi+there%21" becomes "Hi there!".
        return URLDecoder.decode(Text);
    }

}
