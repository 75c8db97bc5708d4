/*
 * Adapter for a list of movie posts. getView reuses row views, decodes the name, IMDB rate and
 * description twice, and shows "-" for an empty rate and fixed text for an empty description. It
 * sets subtitle and dubbed icons from flag strings and loads the thumbnail through Volley. Tapping
 * the row body opens SingleMovie with the post id. The "more" icon opens a bottom share sheet with
 * the name and post URL.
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

public class ListMovieAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<MovieAppL> movieItems;
    /**
     * Taken from the AppController singleton when the adapter is built; getView fetches it again
     * if it is still null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Typeface tf;

    public ListMovieAdapter(Activity activity, List<MovieAppL> movieItems) {
        this.activity = activity;
        this.movieItems = movieItems;
        this.tf = Typeface.createFromAsset(activity.getAssets(),"fonts/IRSans.ttf");
    }

    @Override
    public int getCount() {
        return movieItems.size();
    }

    @Override
    public Object getItem(int location) {
        return movieItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MovieAppL m = movieItems.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled, so each view and listener below is set on every bind.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_movie_listitem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        NetworkImageView jsonthumbNail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);

        // Each text is decoded twice, so "a%2520b" becomes "a%20b" and then "a b".
        final String jsonname_decode = URLDecoder.decode(URLDecoder.decode(m.getPostName()));
        final String jsonrate_decode = URLDecoder.decode(URLDecoder.decode(m.getPostRateIMDB()));
        final String jsondes_decode = URLDecoder.decode(URLDecoder.decode(m.getPostDescription()));


        TextView count_view = (TextView) convertView.findViewById(R.id.count_view);
        TextView pname = (TextView) convertView.findViewById(R.id.pname);
        TextView prate = (TextView) convertView.findViewById(R.id.prate);
        TextView pdes = (TextView) convertView.findViewById(R.id.pdes);
        TextView pid = (TextView) convertView.findViewById(R.id.pid);
        TextView count_cm = (TextView) convertView.findViewById(R.id.count_cm);
        TextView count_like = (TextView) convertView.findViewById(R.id.count_like);

        final ImageView status_subtitle = (ImageView) convertView.findViewById(R.id.status_subtitle);
        final ImageView status_dubbed = (ImageView) convertView.findViewById(R.id.status_dubbed);


        //Start Single Post Act  Gvp
        RelativeLayout gvp = (RelativeLayout) convertView.findViewById(R.id.gvp);
        // The row body opens the detail screen for this row's post.
        gvp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startact = new Intent(activity,SingleMovie.class);
                // The post id travels in the "jid" extra.
                startact.putExtra("jid",m.getPostID());
                activity.startActivity(startact);
                // Called right after startActivity so the fade animation applies to this
                // transition.
                activity.overridePendingTransition(R.anim.fadein,R.anim.acthold);
            }
        });

        //More Item
        ImageView jsimovimore = (ImageView) convertView.findViewById(R.id.postmoreitem);
        jsimovimore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBottomSheet(jsonname_decode + " \n " + m.getPostURL());
            }
        });


        pname.setTypeface(tf);
        prate.setTypeface(tf);
        pdes.setTypeface(tf);


        //Check Subtitle
        if (m.getSubTitle().equals("0")){
            status_subtitle.setImageResource(R.drawable.ic_true);
        }else{
            status_subtitle.setImageResource(R.drawable.ic_false);
        }


        //Check Dubbed
        if (m.getDubbed().equals("0")){
            status_dubbed.setImageResource(R.drawable.ic_true);
        }else{
            status_dubbed.setImageResource(R.drawable.ic_false);
        }


        // Copied into locals because the decoded strings are final and the fallbacks below may
        // replace them.
        String ratetxt = jsonrate_decode;
        String destxt = jsondes_decode;

        // An empty rate shows "-" after the label prefix.
        if (ratetxt.length() == 0){
            ratetxt = "-";
        }

        if (destxt.length() == 0){
            destxt = "بدون توضیحات";
        }

        pname.setText(jsonname_decode);
        prate.setText("امتیاز : " + ratetxt);
        pdes.setText(destxt);
        pid.setText(m.getPostID());
        count_cm.setText(m.getCMCounter());
        count_like.setText(m.getLikeCounter());
        count_view.setText(m.getPostCounter());
        jsonthumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);

        return convertView;

    }


    /**
     * Same bottom share sheet as the music list: a full-width dialog at the bottom whose share row
     * closes it and sends ShareText as plain text through a chooser.
     */
    public void openBottomSheet(final String ShareText)
    {
        View view = activity.getLayoutInflater().inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog(activity, R.style.MaterialDialogSheet);

        TextView popupsharefa = (TextView) view.findViewById(R.id.popupsharefa);

        popupsharefa.setTypeface(tf);

        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        RelativeLayout sharelyt = (RelativeLayout) view.findViewById(R.id.sharepostlayout);
        // The listener is attached after show and only fires on a tap, so the order does not
        // matter here.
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
