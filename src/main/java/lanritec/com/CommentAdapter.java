/*
 * Turns each CommentAppL in the activity's shared list into a grid row. The type picks the layout,
 * and the name, time and text are URL-decoded for display. Only rows of type "comment" get a tap
 * target that calls Comment.ReplyCM with the decoded name and the row's id.
 */
package lanritec.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The same list object the activity fills, so getCount follows its loads after
     * notifyDataSetChanged.
     */
    private List<CommentAppL> cmItems;
    private Typeface tf;

    public CommentAdapter(Activity activity, List<CommentAppL> cmItems) {
        this.activity = activity;
        this.cmItems = cmItems;
        tf = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public int getCount() {
        return cmItems.size();
    }

    @Override
    public Object getItem(int location) {
        return cmItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommentAppL m = cmItems.get(position);

        View view;
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call and convertView is ignored; type "reply" uses the
        // reply layout, and any other type uses the plain layout.
        if (m.getType().equals("reply")) { view = inflater.inflate(R.layout.comment_item_reply, null); } else { view = inflater.inflate(R.layout.comment_item, null); }

        final TextView jsonname = (TextView) view.findViewById(R.id.cname);
        TextView jsontime = (TextView) view.findViewById(R.id.ctime);
        TextView jsoncomment = (TextView) view.findViewById(R.id.ccomment);

        // Each field is URL-decoded twice, e.g. "%2520" becomes "%20" and then a space.
        final String jsonname_decode = URLDecoder.decode(URLDecoder.decode(m.getName()));
        String jsontime_decode = URLDecoder.decode(URLDecoder.decode(m.getTime()));
        String jsoncomment_decode = URLDecoder.decode(URLDecoder.decode(m.getComment()));

        jsonname.setText(jsonname_decode); jsontime.setText(jsontime_decode); jsoncomment.setText(jsoncomment_decode);
        jsonname.setTypeface(tf); jsontime.setTypeface(tf); jsoncomment.setTypeface(tf);

        // A "reply" row, or a row of any other type, gets no reply listener, so only top-level
        // comments can be answered.
        if (m.getType().equals("comment")) {
            final RelativeLayout lyreply = (RelativeLayout) view.findViewById(R.id.lyreply);
            lyreply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Comment.ReplyCM(jsonname_decode, m.getID()); } });
        }

        return view;
    }
}
