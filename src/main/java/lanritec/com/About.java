/*
 * Shows a static about screen with the app's asset font on its title, and closes with a fade
 * animation from either the close view or the back button.
 */
package lanritec.com;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class About extends AppCompatActivity {

	private Context context;
	private Typeface typeface;
	private TextView subjectp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/IRSans.ttf");
		subjectp = (TextView) findViewById(R.id.subjectp);
		subjectp.setTypeface(typeface);

		View backlayout = findViewById(R.id.close);

		backlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish() so the screen leaves with the acthold and fadeout
				// animations instead of the default transition; onBackPressed repeats the same
				// pair.
				overridePendingTransition(R.anim.acthold, R.anim.fadeout);
			}
		});
	}

	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.acthold, R.anim.fadeout);
	}
}
