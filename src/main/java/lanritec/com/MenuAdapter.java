/*
 * Feeds a list with menu rows built from MenuN items, picking each row's layout from the item's
 * getParent value: 0 gives a main item, 1 gives a sub item and any other value gives a title row.
 * Rows with value 2 show just the title. All other rows also get an icon and a description. One
 * typeface, loaded from assets when the adapter is built, is set on every title.
 */
package lanritec.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuN> {
    private final Context context;
    private final ArrayList<MenuN> menusArrayList;
    /**
     * Loaded once in the constructor and shared by all rows, so getView never reads the font asset
     * itself.
     */
    private Typeface tf;
    public MenuAdapter(Context context, ArrayList<MenuN> menusArrayList) {

        // The list passed to super backs getCount and getItem; menu_item is only the default
        // resource, since getView picks each row's layout itself.
        super(context, R.layout.menu_item, menusArrayList);

        this.context = context;
        this.menusArrayList = menusArrayList;
        this.tf=Typeface.createFromAsset(context.getAssets(), "fonts/IRSans.ttf");
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not used, so each call inflates a new row.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        if(menusArrayList.get(position).getParent()==0)
        {
            rowView = inflater.inflate(R.layout.menu_item, parent, false);
        }
        else if(menusArrayList.get(position).getParent()==1)
        {
            rowView = inflater.inflate(R.layout.menu_item_sub, parent, false);
        }
        else
        {
            rowView = inflater.inflate(R.layout.menu_item_title, parent, false);
        }
        if(menusArrayList.get(position).getParent()==2)
        {
            TextView txttitle = (TextView) rowView.findViewById(R.id.item_title);
            txttitle.setText(menusArrayList.get(position).getTitle());
            txttitle.setTypeface(this.tf);
        }
        else
            {
            ImageView imageView = (ImageView) rowView.findViewById(R.id.item_icon);

            TextView txttitle = (TextView) rowView.findViewById(R.id.item_title);
            TextView txtDesc = (TextView) rowView.findViewById(R.id.item_description);
            // getIcon is taken as a drawable resource id.
            imageView.setImageResource(menusArrayList.get(position).getIcon());
            txttitle.setText(menusArrayList.get(position).getTitle());
            txttitle.setTypeface(this.tf);
            txtDesc.setText(menusArrayList.get(position).getDescription());
        }

        return rowView;
    }
}
