/*
 * A TabLayout that applies an asset font to the title of each tab as the tab is added. The font is
 * loaded once per instance in the three-argument constructor, which both shorter constructors
 * call.
 */
package lanritec.com.tab;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Main's tab strip: a TabLayout that sets IRSans on each tab's title.
 */
public class CustomTabLayout extends TabLayout {
    private Typeface tf;

    public CustomTabLayout(Context context) {
        this(context, null);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        // super runs first so that the tab's view exists in the strip before its text is styled.
        super.addTab(tab, position, setSelected);
        // Child 0 is the tab strip, and the new tab's view sits in it at tab.getPosition(); only
        // its direct TextView children get the font.
        ViewGroup tabView = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition());
        for (int i = 0; i < tabView.getChildCount(); i++) {
            if (tabView.getChildAt(i) instanceof TextView)
                ((TextView) tabView.getChildAt(i)).setTypeface(tf);
        }
    }
}
