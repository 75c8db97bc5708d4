/*
 * Binds a list of MusicAppL items to rows of row_relateditem and gives each row a share sheet.
 * getView fills each row with the twice-URL-decoded title, track and count text in the IRSans
 * typeface, and loads the thumbnail through the app-wide Volley ImageLoader. Tapping a row's more
 * area calls openBottomSheet with title, track and post URL. That method shows a bottom-anchored
 * dialog whose share item passes the text to the system chooser as a plain-text ACTION_SEND
 * intent.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.net.URLDecoder;
import java.util.List;

/**
 * خروجی:
 *نمایش نکات مرتبط
 */

public class RelatedAdapter extends BaseAdapter {
    /**
     * Used for the inflater, the dialog, its layout inflater and for starting the share chooser.
     */
    private Activity activity;
    /**
     * Created on the first getView call and then reused for every later row.
     */
    private LayoutInflater inflater;
    /**
     * The caller's own list, not a copy, so later changes to it change what getCount and getView
     * see.
     */
    private List<MusicAppL> musicItems;
    /**
     * Taken from the AppController singleton when the adapter is built; getView fetches it again
     * if it is null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Loaded once in the constructor and shared by every row and every share dialog.
     */
    private Typeface tf ;


    public RelatedAdapter(Activity activity, List<MusicAppL> feedItems) {
        this.activity = activity;
        this.musicItems = feedItems;
        tf = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public int getCount() {
        // Positions 0 to size-1 are valid; an empty list shows no rows.
        return musicItems.size();
    }

    @Override
    public Object getItem(int location) {
        return musicItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Declared final so the click listener below can read this row's post URL.
        final MusicAppL m = musicItems.get(position);
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; every field is reset below, so no text from a previous
        // item remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_relateditem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        NetworkImageView jsonthumbNail = (NetworkImageView) convertView
                .findViewById(R.id.thumbnail);
        TextView jsontitle = (TextView) convertView.findViewById(R.id.title);
        TextView jsontrack = (TextView) convertView.findViewById(R.id.track);
        TextView jsoncntinfo = (TextView) convertView.findViewById(R.id.cntinfo);
        TextView jsonpostid = (TextView) convertView.findViewById(R.id.postid);
        TextView jsonposttype = (TextView) convertView.findViewById(R.id.posttype);

        // Decoding runs twice, so a doubly encoded value ends as plain text: "%2520" becomes "%20"
        // and then a space. Each pass also turns '+' into a space.
        final String jsontitle_decode = URLDecoder.decode(URLDecoder.decode(m.getTitle()));
        final String jsontrack_decode = URLDecoder.decode(URLDecoder.decode(m.getTrack()));
        String jsoncntinfo_decode = URLDecoder.decode(URLDecoder.decode(m.getPostCountInfo()));

        RelativeLayout jsimovimore = (RelativeLayout) convertView.findViewById(R.id.postmoreitem);
        // Setting the listener on every bind replaces the one from a recycled row, so the share
        // text always belongs to the current item.
        jsimovimore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text reads "title - track", then a newline, then the post URL.
                openBottomSheet(jsontitle_decode+" - "+jsontrack_decode+" \n "+m.getPostURL());
            }
        });

        jsontitle.setTypeface(tf);
        jsontrack.setTypeface(tf);
        jsoncntinfo.setTypeface(tf);

        // Selected views can run marquee scrolling, when the layout sets marquee ellipsizing, so
        // long titles can scroll instead of being cut.
        jsontitle.setSelected(true);
        jsontrack.setSelected(true);
        jsoncntinfo.setSelected(true);
        // Thumbnail image
        jsonthumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);

        jsontitle.setText(jsontitle_decode);
        jsontrack.setText(jsontrack_decode);
        jsoncntinfo.setText(jsoncntinfo_decode);
        // Post id and type are shown without decoding.
        jsonpostid.setText(m.getPostID());
        jsonposttype.setText(m.getPostType());
        return convertView;
    }

    /**
     * Each call inflates a fresh popup view and builds a new dialog, so the listener below always
     * holds this call's share text.
     */
    public void openBottomSheet(final String ShareText) {
        View view = activity.getLayoutInflater().inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog(activity,
                R.style.MaterialDialogSheet);
        TextView popupsharefa = (TextView) view.findViewById(R.id.popupsharefa);
        popupsharefa.setTypeface(tf);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        // The window size and gravity are set after setContentView: full width, content height,
        // anchored to the bottom edge.
        mBottomSheetDialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        RelativeLayout sharelyt = (RelativeLayout) view.findViewById(R.id.sharepostlayout);
        sharelyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the chooser opens, so it is not left on screen
                // when the user returns.
                mBottomSheetDialog.dismiss();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
                activity.startActivity(Intent.createChooser(sharingIntent, "Shared To"));
            }
        });
    }

}
