/*
 * Binds SearchAppL results to list rows and picks the layout from getTsubject: "music", "movie"
 * and "subject" each have their own row, and any other value gets an empty subject row. A new row
 * is inflated on every call and a recycled convertView is never reused, so each row's layout
 * always matches its kind. Music and movie rows show twice-URL-decoded text, view, comment and
 * like counters and a Volley thumbnail. Their more button calls openBottomSheet, which shows a
 * bottom share dialog that sends plain text through the system chooser.
 */
package lanritec.com;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.net.URLDecoder;
import java.util.List;

/**
 * خروجی:
 * جستوجو مطالب از سایت*/

public class SearchAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The caller's own list of search results, not a copy.
     */
    private List<SearchAppL> musicItems;
    /**
     * Taken from the AppController singleton when the adapter is built; the music and movie
     * branches fetch it again if it is null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Loaded once in the constructor and shared by every row and every share dialog.
     */
    private Typeface tf ;


    public SearchAdapter(Activity activity, List<SearchAppL> feedItems) {
        this.activity = activity;
        this.musicItems = feedItems;
        tf = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public int getCount() {
        return musicItems.size();
    }

    @Override
    public Object getItem(int location) {
        return musicItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the result list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Final so the click listeners can read this item's URL; getTsubject must not be null,
        // because equals is called on it below.
        final SearchAppL m = musicItems.get(position);
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The match is exact and case-sensitive, so "Music" falls through to the fallback row.
        if (m.getTsubject().equals("music")) { // music

            // Inflating here discards any recycled convertView, because the row it came from may
            // have had another kind's layout.
            convertView = inflater.inflate(R.layout.row_search_music, null);

            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();
            NetworkImageView jsonthumbNail = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);
            TextView jsontitle = (TextView) convertView.findViewById(R.id.title);
            TextView jsontrack = (TextView) convertView.findViewById(R.id.track);
            TextView jsonpostid = (TextView) convertView.findViewById(R.id.postid);
            TextView jsonposttype = (TextView) convertView.findViewById(R.id.posttype);

            TextView count_view = (TextView) convertView.findViewById(R.id.count_view);
            TextView count_cm = (TextView) convertView.findViewById(R.id.count_cm);
            TextView count_like = (TextView) convertView.findViewById(R.id.count_like);

            // Decoding runs twice: "%2520" becomes "%20" and then a space.
            final String jsontitle_decode = URLDecoder.decode(URLDecoder.decode(m.getTitle()));
            final String jsontrack_decode = URLDecoder.decode(URLDecoder.decode(m.getTrack()));

            ImageView jsimovimore = (ImageView) convertView.findViewById(R.id.postmoreitem);
            jsimovimore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share text reads "title - track", then a newline, then the post URL.
                    openBottomSheet(jsontitle_decode + " - " + jsontrack_decode + " \n " + m.getPostURL());
                }
            });

            jsontitle.setTypeface(tf);
            jsontrack.setTypeface(tf);

            jsontitle.setSelected(true);
            jsontrack.setSelected(true);

            // The counters are Strings, so setText shows them as text; an int would be taken as a
            // resource id.
            count_view.setText(m.getPostCounter());
            count_cm.setText(m.getCMCounter());
            count_like.setText(m.getLikeCounter());
            // Thumbnail image
            jsonthumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);

            jsontitle.setText(jsontitle_decode);
            jsontrack.setText(jsontrack_decode);
            jsonpostid.setText(m.getPostID());
            // The hidden type field is filled from tsubject, not from getPostType.
            jsonposttype.setText(m.getTsubject());
        }

        // This is a separate if rather than an else, but a tsubject can equal only one literal, so
        // at most one branch runs.
        if (m.getTsubject().equals("movie")){ //movie

            convertView = inflater.inflate(R.layout.row_search_movie, null);

            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();

            NetworkImageView jsonthumbNail = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);
            // A movie row uses the post name instead of title and track.
            final String jsonname_decode = URLDecoder.decode(URLDecoder.decode(m.getPostName()));
            String jsonrate_decode = URLDecoder.decode(URLDecoder.decode(m.getPostRateIMDB()));
            String jsondes_decode = URLDecoder.decode(URLDecoder.decode(m.getPostDescription()));

            ImageView jsimovimore = (ImageView) convertView.findViewById(R.id.postmoreitem);
            jsimovimore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Movie share text has no track: the name, then a newline, then the post URL.
                    openBottomSheet(jsonname_decode+" \n "+m.getPostURL());
                }
            });

            TextView pname = (TextView)convertView.findViewById(R.id.pname);
            TextView prate = (TextView)convertView.findViewById(R.id.prate);
            TextView pdes = (TextView)convertView.findViewById(R.id.pdes);
            TextView pid = (TextView)convertView.findViewById(R.id.postid);
            TextView posttype = (TextView)convertView.findViewById(R.id.posttype);

            TextView count_view = (TextView)convertView.findViewById(R.id.count_view);
            TextView count_cm = (TextView)convertView.findViewById(R.id.count_cm);
            TextView count_like = (TextView)convertView.findViewById(R.id.count_like);

            pname.setTypeface(tf);
            prate.setTypeface(tf);
            pdes.setTypeface(tf);

            // An empty rating is shown as "-" after the label prefix, so the row never ends in a
            // bare label.
            if(jsonrate_decode.length() == 0){
                jsonrate_decode = "-";
            }

            // An empty description is replaced by placeholder text.
            if(jsondes_decode.length() == 0){
                jsondes_decode = "بدون توضیحات";
            }

            pname.setText(jsonname_decode);
            prate.setText("امتیاز : "+jsonrate_decode);
            pdes.setText(jsondes_decode);
            pid.setText(m.getPostID());
            posttype.setText(m.getTsubject());

            count_view.setText(m.getPostCounter());
            count_cm.setText(m.getCMCounter());
            count_like.setText(m.getLikeCounter());
            // Thumbnail image
            jsonthumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);
        }

        // A subject row shows only the decoded title: no thumbnail, no counters and no share
        // button.
        if (m.getTsubject().equals("subject")) { //subject

            convertView = inflater.inflate(R.layout.row_search_subject, null);

            TextView titlesearch = (TextView) convertView.findViewById(R.id.titlesearch);
            titlesearch.setTypeface(tf);
            final String jsonsubject_decode = URLDecoder.decode(URLDecoder.decode(m.getTitle()));
            titlesearch.setText(jsonsubject_decode);

        }

        // Any other kind carries no fields to show, so it gets a fresh empty subject row.
        if (!m.getTsubject().equals("music") && !m.getTsubject().equals("movie") && !m.getTsubject().equals("subject"))
            convertView = inflater.inflate(R.layout.row_search_subject, null);

        return convertView;
    }

    /**
     * Each call inflates a fresh popup and builds a new dialog, so the listener below holds this
     * call's share text.
     */
    public void openBottomSheet(final String ShareText) {
        View view = activity.getLayoutInflater().inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog(activity,
                R.style.MaterialDialogSheet);
        TextView popupsharefa = (TextView) view.findViewById(R.id.popupsharefa);
        popupsharefa.setTypeface(tf);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        // Full width, content height, anchored to the bottom edge.
        mBottomSheetDialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        RelativeLayout sharelyt = (RelativeLayout) view.findViewById(R.id.sharepostlayout);
        sharelyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the chooser opens.
                mBottomSheetDialog.dismiss();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
                activity.startActivity(Intent.createChooser(sharingIntent, "Shared To"));
            }
        });
    }
}
