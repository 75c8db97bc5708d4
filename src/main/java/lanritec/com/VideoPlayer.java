/*
 * Plays a video streamed from the videourl intent extra in a VideoView with a MediaController.
 * onCreate starts playback, and check_play_video polls until the video is playing, then hides the
 * loading text and spinner. Touches and the start of playback both call show_cont_video, which
 * shows the lyv overlay and hides it again after three seconds. onDestroy cancels the pending
 * poll.
 */
package lanritec.com;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URLDecoder;

public class VideoPlayer extends AppCompatActivity {
    private RelativeLayout lyv, v_close;
    private String VideoURL;
    private Typeface tf;
    private TextView txtV;
    private VideoView mVideoView;
    private ProgressBar pgb;
    private Handler handsh, handcv, handlerbb;
    private int sch = 0;
    private ImageView v_play, v_pause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        Bundle intp = getIntent().getExtras();
        VideoURL = intp.getString("videourl");
        // The extra is percent-decoded and then its spaces are escaped again, so both a%20b.mp4
        // and a+b.mp4 become a b.mp4 and then a%20b.mp4.
        VideoURL = URLDecoder.decode(VideoURL);
        VideoURL = VideoURL.replace(" ", "%20");

        lyv = (RelativeLayout) findViewById(R.id.lyv);


        v_close = (RelativeLayout) findViewById(R.id.v_close);
        v_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });


        tf = Typeface.createFromAsset(getAssets(), "fonts/IRSans.ttf");
        txtV = (TextView) findViewById(R.id.txtV);
        pgb = (ProgressBar) findViewById(R.id.progressBar);
        txtV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        mVideoView = (VideoView) findViewById(R.id.surface_view);
        mVideoView.setMediaController(new MediaController(this));
        // Returning false leaves the touch unconsumed, so the VideoView still handles it after the
        // overlay is shown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                show_cont_video();
                return false;
            }
        });


        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sch = 0;
            }
        });

        Uri Vurl = Uri.parse(VideoURL);
        mVideoView.setVideoURI(Vurl);
        mVideoView.requestFocus();
        mVideoView.start();
        check_play_video();
    }


    // Polls every 500 ms until playback starts, then hides the loading views. The poll is posted
    // on handlerbb, so onDestroy can stop it.
    private void check_play_video() {
        handlerbb = new Handler();
        handlerbb.postDelayed(new Runnable() {
            public void run() {
                if (mVideoView.isPlaying()) {
                    txtV.setVisibility(View.GONE);
                    pgb.setVisibility(View.GONE);
                    show_cont_video();
                } else {
                    check_play_video();
                }
            }
        }, 500);
    }

    /**
     * Cancels any pending hide before posting a new one, so each touch restarts the three-second
     * timer; touches at 0 s and 2 s hide the overlay at 5 s.
     */
    private void show_cont_video() {
        lyv.setVisibility(View.VISIBLE);
        if (handcv != null) {
            handcv.removeCallbacks(ShowHideL);
        }

        handcv = new Handler();
        handcv.postDelayed(ShowHideL, 3000);

    }

    private Runnable ShowHideL = new Runnable() {

        @Override
        public void run() {
            // INVISIBLE keeps the overlay's space in the layout, unlike GONE.
            lyv.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this call a poll that is still waiting would keep running after the activity is
        // destroyed and would touch its views.
        handlerbb.removeCallbacksAndMessages(null);
    }

}
