/*
 * Binds a list of MusicAppL items to grid cells, one cell per list entry, and reuses recycled cell
 * views. Each cell shows a network thumbnail loaded through AppController's shared ImageLoader,
 * decoded title and track text, counters and a type icon. Tapping the cell opens SingleMusic with
 * the item's post id in the "jid" extra. Tapping its more button opens a bottom dialog whose share
 * action sends the title, track and post URL as plain text. The adapter keeps the caller's list
 * itself, not a copy.
 */
package lanritec.com;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.net.URLDecoder;
import java.util.List;

public class GridAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<MusicAppL> musicItems;
    /**
     * Fetched when the adapter is created. getView fetches it again if it was still null then.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Typeface tf;
    public GridAdapter(Activity activity, List<MusicAppL> musicItems) {
        this.activity = activity;
        this.musicItems = musicItems;
        // The font is loaded once here and shared by every cell and by the bottom dialog.
        tf =  Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    public int getCount() {
        return musicItems.size();
    }

    public Object getItem(int location) {
        return musicItems.get(location);
    }

    public long getItemId(int position) {
        // Ids are just positions, so they do not stay fixed for an item when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final MusicAppL m = musicItems.get(position);

        // The inflater is looked up on the first getView call and kept for later cells.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a null convertView is inflated; recycled cells are reused, so every view state
        // below is set again on each call.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_griditem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        NetworkImageView jsonthumbNail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
        TextView jsontitle = (TextView) convertView.findViewById(R.id.title);
        TextView jsontrack = (TextView) convertView.findViewById(R.id.track);
        final TextView jsonpostid = (TextView) convertView.findViewById(R.id.postid);
        TextView jsonposttype = (TextView) convertView.findViewById(R.id.posttype);
        TextView jsonpostcounter = (TextView) convertView.findViewById(R.id.count_view);
        TextView jsonlikecounter = (TextView) convertView.findViewById(R.id.count_like);
        TextView jsoncmcounter = (TextView) convertView.findViewById(R.id.count_cm);

        // Title and track are URL-decoded twice, so doubly encoded text comes out plain. For
        // example, "%2520" becomes "%20" and then a space.
        final String jsontitle_decode = URLDecoder.decode(URLDecoder.decode(m.getTitle()));
        final String jsontrack_decode = URLDecoder.decode(URLDecoder.decode(m.getTrack()));

        jsontitle.setTypeface(tf);
        jsontrack.setTypeface(tf);
        // Selecting the text views allows them to scroll as a marquee when the layout sets that
        // ellipsize mode.
        jsontitle.setSelected(true);
        jsontrack.setSelected(true);

        // The listeners below capture these values. Each binding replaces the listeners, so a
        // recycled cell always opens its current item.
        final String postidb = m.getPostID();
        RelativeLayout gvp = (RelativeLayout) convertView.findViewById(R.id.gvp);
        gvp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startact = new Intent(activity, SingleMusic.class);
                startact.putExtra("jid", postidb);
                activity.startActivity(startact);
                activity.overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
        });

        RelativeLayout jsimovimore = (RelativeLayout) convertView.findViewById(R.id.postmoreitem);
        jsimovimore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The share text puts the title and track on one line and the post URL on the
                // next.
                openBottomSheet(jsontitle_decode + " - " + jsontrack_decode + " \n " + m.getPostURL());
            }
        });

        final ImageView ic_video = (ImageView) convertView.findViewById(R.id.ic_video);
        final ImageView ic_music = (ImageView) convertView.findViewById(R.id.ic_music);
        final ImageView ic_album = (ImageView) convertView.findViewById(R.id.ic_album);

        // Only "mp3", "album" and "video" show an icon. Any other type shows none, whatever the
        // recycled cell showed.
        ic_music.setVisibility(View.INVISIBLE);
        ic_album.setVisibility(View.INVISIBLE);
        ic_video.setVisibility(View.INVISIBLE);
        // These are independent, exact, case-sensitive checks. Only one can match, so at most one
        // icon is visible.
        if(m.getPostType().equals("mp3")) {
            ic_music.setVisibility(View.VISIBLE);
            ic_album.setVisibility(View.INVISIBLE);
            ic_video.setVisibility(View.INVISIBLE);
        }
        if(m.getPostType().equals("album")) {
            ic_music.setVisibility(View.INVISIBLE);
            ic_album.setVisibility(View.VISIBLE);
            ic_video.setVisibility(View.INVISIBLE);
        }
        if(m.getPostType().equals("video")) {
            ic_music.setVisibility(View.INVISIBLE);
            ic_album.setVisibility(View.INVISIBLE);
            ic_video.setVisibility(View.VISIBLE);
        }

        // NetworkImageView replaces any earlier request for this recycled view with the new URL
        // through the shared loader.
        jsonthumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);
        jsontitle.setText(jsontitle_decode);
        jsontrack.setText(jsontrack_decode);
        jsonpostid.setText(m.getPostID());
        jsonpostcounter.setText(m.getPostCounter());
        jsonlikecounter.setText(m.getLikeCounter());
        jsoncmcounter.setText(m.getCMCounter());
        jsonposttype.setText(m.getPostType());

        return convertView;
    }

    /**
     * Builds a new dialog on each call. It is full width with wrapped height, pinned to the bottom
     * of the window, and can be cancelled with the back key.
     */
    public void openBottomSheet(final String ShareText) {
        final View view = activity.getLayoutInflater().inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog (activity, R.style.MaterialDialogSheet);

        TextView popupsharefa = (TextView) view.findViewById(R.id.popupsharefa);
        popupsharefa.setTypeface(tf);

        mBottomSheetDialog.setContentView (view);
        mBottomSheetDialog.setCancelable (true);
        mBottomSheetDialog.getWindow ().setLayout (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow ().setGravity (Gravity.BOTTOM);
        mBottomSheetDialog.show ();

        // The share listener can be attached after show() because it only runs on a later tap. It
        // dismisses the sheet before opening the chooser, so the sheet does not stay open
        // underneath.
        final RelativeLayout sharelyt = (RelativeLayout) view.findViewById(R.id.sharepostlayout);
        sharelyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
                activity.startActivity(Intent.createChooser(sharingIntent, "Shared To"));
            }
        });

    }

}
