/*
 * Turns a list of SubtitleAppL items into ListView rows inflated from subtitle_item, one row per
 * item. SubTitle passes in its own lists and this adapter keeps them by reference, so refilling
 * those lists and calling notifyDataSetChanged refreshes the rows.
 */
package lanritec.com;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SubTitleAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private Context context;
	private List<SubtitleAppL> SubItems;

    public SubTitleAdapter(Context context, Activity activity, List<SubtitleAppL> SubItems) {
        this.context = context;
        this.activity = activity;
        this.SubItems = SubItems;
    }

    @Override
    public int getCount() {
        return SubItems.size();
    }

    @Override
    public Object getItem(int location) {
        return SubItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given and inflates only otherwise; the inflater is fetched
     * once from the activity. The sub_url and sub_lang views are filled as well because SubTitle's
     * click listeners read the download arguments back from them.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubtitleAppL item = SubItems.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.subtitle_item, null);

        TextView sub_name = (TextView) convertView.findViewById(R.id.sub_name);
        TextView sub_url = (TextView) convertView.findViewById(R.id.sub_url);
        TextView sub_lang = (TextView) convertView.findViewById(R.id.sub_lang);

        sub_name.setText(item.getName());
        sub_url.setText(item.getFile());
        sub_lang.setText(item.getLang());

        return convertView;
    }
}
