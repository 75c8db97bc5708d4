/*
 * Shows a contact screen with two tappable text views. One opens the dialer prefilled with a fixed
 * number; the other opens a chooser of email apps addressed to a fixed mailbox, with a preset
 * subject. Leaving by the close layout or the back key finishes with a fade-out transition.
 */
package lanritec.com;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Contacts extends AppCompatActivity {

    private TextView subjectp,sendmail,sendcall;
    private Typeface typeface;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);

        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        subjectp = (TextView) findViewById(R.id.subjectp);subjectp.setTypeface(typeface);

        sendmail = (TextView) findViewById(R.id.sendmail);
        sendcall = (TextView) findViewById(R.id.sendcall);

        sendmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              SendEmail();
            }
        });
        sendcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCall();
            }
        });

        final RelativeLayout backlayout = (RelativeLayout) findViewById(R.id.close);
        backlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.acthold, R.anim.fadeout);
            }
        });
    }
    private void SendCall(){
        String phone = "+15555550100";
        // ACTION_DIAL only fills in the dialer, and the user still places the call, so no call
        // permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        startActivity(intent);

    }
    private void SendEmail(){
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, rather
        // than any app that accepts a share.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","contact@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Send From Application Android");
        startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

    /**
     * Matches the close layout, so both ways out play the same transition.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }
}
