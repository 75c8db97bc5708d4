/*
 * Adapter for a list of download links in which each row is either a section heading (its file URL
 * is the literal "title") or a downloadable file. Tapping a file row reads the
 * "downloadwith_music" setting. "app" queues the file with the system DownloadManager into a
 * folder under external storage chosen by extension. "share", which is also the value used when
 * the setting is unset, opens the URL with an ACTION_VIEW intent. Rows typed "album" also show a
 * play button: it marks the play state in preferences, broadcasts a stop, and 500 ms later starts
 * the notification service and broadcasts the play request. PlayMusicBP relies on shpp, which only
 * getView loads, so at least one row must have been bound first.
 */
package lanritec.com;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

public class LinkDlMusicListAdapter extends BaseAdapter {

    /**
     * Used for inflating rows, loading the font asset, reading preferences, getting system
     * services, starting activities and sending broadcasts.
     */
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Kept as the caller's list, so the caller's changes to it show up in getCount and getView.
     */
    private List<LinkDownloadAppL> musicItems;
    /**
     * Loaded in getView and written in PlayMusicBP; being static, the value is shared by every
     * instance of this adapter.
     */
    private static SharedPreferences shpp;
    private static SharedPreferences shppsetting;
    private static SharedPreferences.Editor edpp;
    private Typeface tf;
    /**
     * One field shared by all rows; click listeners read it at click time, so they see the value
     * loaded by the most recent getView call.
     */
    private String typedl;


    public LinkDlMusicListAdapter(Activity activity, List<LinkDownloadAppL> musicItems) {
        this.activity = activity;
        this.musicItems = musicItems;
        // Loaded once per adapter and applied to each row's title.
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


        // Final so the click listeners below capture this row's item.
        final LinkDownloadAppL m = musicItems.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        // Rows use two different layouts, so a fresh view is inflated every time
        if (m.getFileUrl().equals("title")){
            // A file URL equal to "title" marks a heading row rather than a real link.
            convertView = inflater.inflate(R.layout.row_link_music_subject,null); }
        else
        {
            convertView = inflater.inflate(R.layout.row_link_music_listitem,null);
        }



        // Both preference files are read again on every row bind, so a settings change takes
        // effect at the next bind.
        shpp = activity.getSharedPreferences("postreceivercnt",Context.MODE_PRIVATE);
        shppsetting = activity.getSharedPreferences("Setting",Context.MODE_PRIVATE);


        typedl = shppsetting.getString("downloadwith_music",null);

        // An unset download mode falls back to "share".
        if (typedl == null){
            typedl = "share" ;
        }


        RelativeLayout lnly1 = (RelativeLayout) convertView.findViewById(R.id.lnly1);
        TextView jsontitlefile = (TextView) convertView.findViewById(R.id.titleurl);
        TextView jsonfileurl = (TextView) convertView.findViewById(R.id.fileurl);
        // Decoded twice to undo a double encoding: "a%2520b" becomes "a%20b" and then "a b"; '+'
        // also turns into a space.
        String jsontitlefile_decode = URLDecoder.decode(URLDecoder.decode(m.getTitleUrl()));
        jsontitlefile.setText(jsontitlefile_decode);
        jsontitlefile.setTypeface(tf);
        jsonfileurl.setText(m.getFileUrl());



        // The whole row is the tap target; heading rows ignore the tap, and a mode other than
        // "app" or "share" does nothing either.
        lnly1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m.getFileUrl().equals("title"))
                {

                }else {

                    if (typedl.equals("app")){
                        String[] filename = URLDecoder.decode(m.getFileUrl()).split("/");
                        String[] filetype = URLDecoder.decode(m.getFileUrl()).split("\\.");
                        GoToDownloadUrlWithApp(m.getFileUrl(),filename[filename.length - 1],filetype[filetype.length - 1].toLowerCase());
                    }

                    if (typedl.equals("share")){
                        GoToDownloadUrl(m.getFileUrl());
                    }

                }

            }
        });

        // Only album rows get a visible play button, and its listener plays this row's file URL
        // with its post file name as the title.
        if (m.getTypeP().equals("album"))
        {
            RelativeLayout jsonlyplay = (RelativeLayout) convertView.findViewById(R.id.play_music_item);
            jsonlyplay.setVisibility(View.VISIBLE);
            jsonlyplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayMusicBP(m.getFileUrl(),m.getPostFileName(),m.getPostImage());
                }
            });

        }

        return convertView;
    }





    /**
     * Queues the file with DownloadManager. FileType has to be lowercase to match the checks
     * below.
     */
    private void GoToDownloadUrlWithApp(String FileURL,String FileName,String FileType){
        // Root of shared external storage; the folders below are made there.
        String path = Environment.getExternalStorageDirectory().toString();

        File Nex1Dir = new File(path + "/Nex1Music/");
        File Nex1Dir_Music = new File(path + "/Nex1Music/Music/");
        File Nex1Dir_Album = new File(path + "/Nex1Music/Album/");
        File Nex1Dir_Video = new File(path + "/Nex1Music/Video/");
        File Nex1Dir_Movie = new File(path + "/Nex1Music/Movie/");


            // mkdir makes one level only, so the parent folder has to exist before the subfolders
            // can be created.
            if (!Nex1Dir.exists()){
                Nex1Dir.mkdir();

            }

        if (!Nex1Dir_Music.exists()){
            Nex1Dir_Music.mkdir();

        }

        if (!Nex1Dir_Album.exists()){
            Nex1Dir_Album.mkdir();

        }

        if (!Nex1Dir_Video.exists()){
            Nex1Dir_Video.mkdir();

        }

        if (!Nex1Dir_Movie.exists()){
            Nex1Dir_Movie.mkdir();

        }



        Toast.makeText(activity,"شروع دانلود موزیک ...",Toast.LENGTH_LONG).show();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(FileURL.trim().replace(" ","%20")));

        request.setDescription("Download " + FileName);
        request.setTitle(FileName);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Lets the media scanner index the finished file.
            request.allowScanningByMediaScanner();
            // The notification stays after the download ends.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        }

        // Only the extensions mp3, mp4, wmv and zip choose a folder and MIME type; any other type
        // gets neither here and is left to DownloadManager's defaults.
        if (FileType.equals("mp3")){
            request.setDestinationInExternalPublicDir("/Nex1Music/Music/",FileName);
            request.setMimeType("audio/mp3");
        }

        if (FileType.equals("mp4")){
            request.setDestinationInExternalPublicDir("/Nex1Music/Video/",FileName);
            request.setMimeType("video/mp4");
        }

        if (FileType.equals("wmv")){
            request.setDestinationInExternalPublicDir("/Nex1Music/Video/",FileName);
            request.setMimeType("video/wmv");
        }

        if (FileType.equals("zip")){
            request.setDestinationInExternalPublicDir("/Nex1Music/Album/",FileName);
            request.setMimeType("application/zip");
        }




        DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The system download service carries on with the request after it is enqueued,
        // independent of this activity.
        manager.enqueue(request);
    }


    /**
     * Decodes once, trims and re-encodes only spaces, so "a%20b.mp3" is opened as "a%20b.mp3"
     * while other escapes stay decoded; the chosen app handles the URL.
     */
    private void GoToDownloadUrl(String FileURL) {
        String deurl = URLDecoder.decode(FileURL );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deurl.trim().replace(" ","%20")));
        activity.startActivity(intent);
    }




    /**
     * Starts online playback of one track: records the state, stops what is playing, then after a
     * short delay starts the notification service and asks the player to play.
     */
    public void PlayMusicBP(final String MP3Url, final String TitleF, final String ImageU){

        // Lowercased with spaces removed, so "Artist - Song" becomes "artist-song" and the post id
        // sent below is "albumartist-song".
        final String PDtxt = TitleF.toLowerCase().replace(" ","").trim();

        // An empty URL only shows an error toast; nothing is written or broadcast.
        if (MP3Url.equals("")){

            Toast.makeText(activity,"آدرس فایل موزیک یافت نشد", Toast.LENGTH_LONG).show();
        } else {

            edpp = shpp.edit();
            edpp.putString("cntplaystatus","play");
            // commit writes synchronously, so the "play" status is stored before the broadcasts go
            // out.
            edpp.commit();

            Intent intents = new Intent("lanritec.app.stop");
            // The stop broadcast goes out first so current playback ends before the new request.
            activity.sendBroadcast(intents);

            Toast.makeText(activity,"در حال آماده سازی برای پخش آنلاین",Toast.LENGTH_SHORT).show();

            // Created on the calling thread, which is the UI thread when called from the play
            // button, so the delayed work runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The title is expected as "artist - track". The part before the first " - "
                    // is sent as the artist and the part after it as the track. A title without
                    // " - " is sent whole as the artist, with an empty track.
                    String[] titleParts = TitleF.split(" - ");
                    Intent serviceIntent = new Intent(activity, MusicNotificationService.class);
                    serviceIntent.putExtra("send_artist", titleParts[0].trim());
                    serviceIntent.putExtra("send_track", titleParts.length > 1 ? titleParts[1].trim() : "");
                    serviceIntent.putExtra("send_image", ImageU);
                    serviceIntent.setAction("lanritec.notify.action.startforeground");
                    activity.startService(serviceIntent);


                    // The play request carries the file URL, the derived post id, the type "album"
                    // and the title unchanged.
                    Intent i =new Intent("lanritec.app.playalbum");
                    i.putExtra("fileurl",MP3Url);
                    i.putExtra("postid","album"+ PDtxt);
                    i.putExtra("postplaytype","album");
                    i.putExtra("postpptitle",TitleF);
                    activity.sendBroadcast(i);



                }
            }, 500);
        }



    }




}
