/*
 * Adapter for a list of music posts. getView reuses row views, decodes the title and track twice,
 * and fills the text views, counters and a Volley network thumbnail. A "more" icon on each row
 * opens a bottom dialog whose share row sends "title - track" and the post URL as plain text
 * through the system chooser.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.net.URLDecoder;
import java.util.List;

public class ListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<MusicAppL> musicItems;
    /**
     * Taken from the AppController singleton when the adapter is built; getView fetches it again
     * if it is still null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Typeface tf;

    public ListAdapter(Activity activity, List<MusicAppL> musicItems) {
        this.activity = activity;
        this.musicItems = musicItems;
        this.tf = Typeface.createFromAsset(activity.getAssets(),"fonts/IRSans.ttf");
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MusicAppL m = musicItems.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled, so every view, text and listener below is set on each bind to avoid
        // showing an earlier row's data.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_listitem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        NetworkImageView jsonthumbNail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
        TextView jsontitle = (TextView) convertView.findViewById(R.id.title);
        TextView jsontrack = (TextView) convertView.findViewById(R.id.track);
        TextView jsonpostid = (TextView) convertView.findViewById(R.id.postid);
        TextView jsonposttype = (TextView) convertView.findViewById(R.id.posttype);
        TextView jsonpostcounter = (TextView) convertView.findViewById(R.id.count_view);
        TextView jsonlikecounter = (TextView) convertView.findViewById(R.id.count_like);
        TextView jsoncmcounter = (TextView) convertView.findViewById(R.id.count_cm);

        // Decoded twice, so a title stored as "A%2520B" shows as "A B".
        final String jsontitle_decode = URLDecoder.decode(URLDecoder.decode(m.getTitle()));
        final String jsontrack_decode = URLDecoder.decode(URLDecoder.decode(m.getTrack()));


        //More Item
        ImageView jsimovimore = (ImageView) convertView.findViewById(R.id.postmoreitem);
        jsimovimore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBottomSheet(jsontitle_decode + " - " +  jsontrack_decode +  " \n " + m.getPostURL());
            }
        });

        jsontitle.setTypeface(tf);
        jsontrack.setTypeface(tf);

        // Selection lets a TextView whose layout sets marquee ellipsizing scroll long text.
        jsontitle.setSelected(true);
        jsontrack.setSelected(true);

        // NetworkImageView fetches the thumbnail through the shared loader and replaces any image
        // request left from a recycled row.
        jsonthumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);
        jsontitle.setText(jsontitle_decode);
        jsontrack.setText(jsontrack_decode);
        jsonpostid.setText(m.getPostID());
        jsonposttype.setText(m.getPostType());
        jsonlikecounter.setText(m.getLikeCounter());
        jsoncmcounter.setText(m.getCMCounter());
        jsonpostcounter.setText(m.getPostCounter());



        return convertView;

    }


    //Prepare Dialog For More Item
    public void openBottomSheet(final String ShareText)
    {
        View view = activity.getLayoutInflater().inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog(activity, R.style.MaterialDialogSheet);

        TextView popupsharefa = (TextView) view.findViewById(R.id.popupsharefa);

        popupsharefa.setTypeface(tf);

        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        // Applied after setContentView so the sheet spans the screen width and only takes the
        // height of its content.
        mBottomSheetDialog.getWindow().setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        RelativeLayout sharelyt = (RelativeLayout) view.findViewById(R.id.sharepostlayout);
        sharelyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is closed before the chooser opens so it is not left behind it.
                mBottomSheetDialog.dismiss();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
                // createChooser shows the app picker every time instead of reusing a default app.
                activity.startActivity(Intent.createChooser(sharingIntent, "Shared To"));
            }
        });

    }

}
