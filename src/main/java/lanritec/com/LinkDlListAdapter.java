/*
 * A list adapter for LinkDownloadAppL rows in which the file-URL field also marks the row kind:
 * "title" is a heading, "subtitle" opens the SubTitle screen, and any other value is a download
 * link. getView inflates the layout for that kind, fills in the decoded title, URL and size, and
 * attaches a click handler. Link clicks follow the saved "downloadwith_movie" preference: "app"
 * queues the file with the system DownloadManager into a folder tree on external storage, and
 * "share", the default when unset, opens the URL in an external viewer.
 */
package lanritec.com;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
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

public class LinkDlListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<LinkDownloadAppL> linkItems;
    /**
     * Static and reassigned on every getView call; it holds the preferences written by the
     * settings screen.
     */
    private static SharedPreferences shppsetting;
    /**
     * Rewritten on each bind and read by click handlers when they fire, so a click sees the value
     * from the most recent bind.
     */
    private String typedl;
    private Typeface tf;

    public LinkDlListAdapter(Activity activity, List<LinkDownloadAppL> linkItems) {
        this.activity = activity;
        this.linkItems = linkItems;
        tf = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public int getCount() {
        return linkItems.size();
    }

    @Override
    public Object getItem(int location) {
        return linkItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Title, subtitle and link rows have their own layouts, so the list recycles a row only into
    // a row of the same kind.
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        String fileurl = linkItems.get(position).getFileUrl();
        // For example, "title" maps to 0, "subtitle" to 1 and any URL to 2; the values must stay
        // within 0..2 and must match the layout chosen in getView.
        return fileurl.equals("title") ? 0 : fileurl.equals("subtitle") ? 1 : 2;
    }

    /**
     * The list passes in only a convertView of the same view type, so a recycled view already has
     * the layout this row needs, and inflating happens only when it is null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final LinkDownloadAppL m = linkItems.get(position);

        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (m.getFileUrl().equals("title")) {
            if (convertView == null) {
                // Inflating with a null parent drops the layout parameters of the XML root.
                convertView = inflater.inflate(R.layout.row_link_listitem_subject, null);
            }
        }
        else if (m.getFileUrl().equals("subtitle")) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_link_listitem_subtitle, null);
            }
        }
        else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_link_listitem, null);
            }
        }

        // Read on every bind, so a changed setting takes effect the next time rows are rebound.
        shppsetting = activity.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        typedl = shppsetting.getString("downloadwith_movie", null);
        // When unset, links open externally, as with "share".
        if (typedl == null) {
            typedl = "share";
        }

        // All three row layouts need these four ids, because every row kind is filled by the same
        // code.
        RelativeLayout lnly1 = (RelativeLayout) convertView.findViewById(R.id.lnly1);
        TextView jsontitlefile = (TextView) convertView.findViewById(R.id.titleurl);
        TextView jsonfileurl = (TextView) convertView.findViewById(R.id.fileurl);
        TextView jsonfilesize = (TextView) convertView.findViewById(R.id.filesize);

        // Decoded twice, so double-encoded titles come out plain; for example, "%2520" becomes
        // "%20" and then a space.
        String jsontitlefile_decode = URLDecoder.decode(URLDecoder.decode(m.getTitleUrl()));
        jsontitlefile.setText(jsontitlefile_decode);
        jsontitlefile.setTypeface(tf);
        jsonfileurl.setText(m.getFileUrl());
        // Spaces become line breaks, so "700 MB" shows on two lines; for subtitle rows this field
        // carries the value sent as the "eid" extra.
        jsonfilesize.setText(m.getFileSize().replace(" ", "\n"));

        lnly1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on title rows do nothing.
                if (!m.getFileUrl().equals("title")) {
                    if (m.getFileUrl().equals("subtitle")) {
                        Intent intent = new Intent(activity, SubTitle.class);
                        intent.putExtra("postid", m.getPostID());
                        intent.putExtra("eid", m.getFileSize());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    } else {

                        if (typedl.equals("app")) {//دانلود از طریق برنامه های دانلود
                            // The name is the text after the last "/" and the type is the
                            // lowercased text after the last "."; for example,
                            // ".../Film.Part1.MKV" gives "Film.Part1.MKV" and "mkv". A URL with no
                            // dot yields the whole URL as its type, which matches none of the
                            // extension checks.
                            final String[] filename = URLDecoder.decode(m.getFileUrl()).split("/");
                            final String[] filetype = URLDecoder.decode(m.getFileUrl()).split("\\.");
                            GoToDownloadUrlWithApp(URLDecoder.decode(m.getFileUrl()),
                                    filename[filename.length - 1],
                                    filetype[filetype.length - 1].toLowerCase());
                        }

                        if (typedl.equals("share")) {//دانلود از طریق سایت ها
                            GoToDownloadUrl(m.getFileUrl());
                        }

                    }
                }
            }
        });


        return convertView;
    }

    private void GoToDownloadUrlWithApp(String FileURL, String FileName, String FileType) {

        // mkdir creates only one level, so the parent folder is created before its four
        // subfolders.
        String path = Environment.getExternalStorageDirectory().toString();
        File Nex1Dir = new File(path + "/Nex1Music/");
        File Nex1Dir_Music = new File(path + "/Nex1Music/Music/");
        File Nex1Dir_Album = new File(path + "/Nex1Music/Album/");
        File Nex1Dir_Video = new File(path + "/Nex1Music/Video/");
        File Nex1Dir_Movie = new File(path + "/Nex1Music/Movie/");
        if (!Nex1Dir.exists()) {
            Nex1Dir.mkdir();
        }
        if (!Nex1Dir_Music.exists()) {
            Nex1Dir_Music.mkdir();
        }
        if (!Nex1Dir_Album.exists()) {
            Nex1Dir_Album.mkdir();
        }
        if (!Nex1Dir_Video.exists()) {
            Nex1Dir_Video.mkdir();
        }
        if (!Nex1Dir_Movie.exists()) {
            Nex1Dir_Movie.mkdir();
        }

        Toast.makeText(
                activity,
                "شروع دانلود فیلم ...",
                Toast.LENGTH_LONG)
                .show();

        // The URL arrives decoded, so it is trimmed and its spaces are re-encoded as %20 before
        // parsing; other characters stay decoded.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(FileURL.trim().replace(" ", "%20")));
        request.setDescription("Download " + FileName);
        request.setTitle(FileName);

        // Both calls need API level 11; older devices get DownloadManager's default notification
        // behaviour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // Only mkv, mp4, avi and wmv get a destination folder, and wmv gets no MIME type; any
        // other extension is saved to DownloadManager's default location.
        if (FileType.equals("mkv")) {
            request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", FileName);
            request.setMimeType("video/divx");
        }
        if (FileType.equals("mp4")) {
            request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", FileName);
            request.setMimeType("video/mp4");
        }
        if (FileType.equals("avi")) {
            request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", FileName);
            request.setMimeType("video/avi");
        }
        if (FileType.equals("wmv"))
            request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", FileName);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is discarded, so progress appears only in the system
        // notification.
        manager.enqueue(request);

    }

    /**
     * Decodes the URL once, re-encodes its spaces, and leaves the download to whichever app
     * handles ACTION_VIEW for that URI.
     */
    private void GoToDownloadUrl(String FileURL) {
        String deurl = URLDecoder.decode(FileURL);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deurl.trim().replace(" ", "%20")));
        activity.startActivity(intent);
    }

}
