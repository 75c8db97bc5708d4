package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the site's server. It answers every endpoint that the app calls under
 * /app/android/2.5/ from a data file of posts (default stubs/server/data.json) and from what was
 * posted, and serves the files that the data names from stubs/server/files/. Requests in proxy form
 * (an absolute URL in the request line) are answered by their path, whatever the host.
 * Likes, comments and lyrics are kept in memory for the life of the server.
 */
public class ContentServer {
    private static final String[] SECTIONS = {"featured", "mp3s", "albums", "videos", "movies", "serials",
            "animations", "documentarys", "topweek", "topmonth", "topall"};
    private static final String[] LOAD_TYPES = {"special", "mp3", "album", "video", "movie", "serial",
            "animation", "documentary", "topweek", "topmonth", "topall"};
    /** Full page sizes for fnum 2, 3, 4 and 5: the tab fragments' and Category's checks. */
    private static final int[] PAGE = {10, 12, 20, 30}, CATEGORY_PAGE = {20, 24, 36, 50};
    private static final int MUSIC_PAGE = 10, COMMENT_PAGE = 40;
    private static final String[] ENCODED_STATUS = {"changes_app", "ms_user_title", "ms_user_message",
            "ms_user_hidden_message", "ms_user_button1", "ms_user_button2", "ms_user_text_button1",
            "ms_user_text_button2"};

    private final HttpServer http;
    private final File files = new File("stubs/server/files");
    private final JSONObject updateStatus;
    private final String base, release;
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, Set<String>> likers = new HashMap<>();
    private int nextCommentId = 1;

    private ContentServer(int port, JSONObject data) throws IOException, JSONException {
        base = data.getString("base");
        release = data.getString("release");
        updateStatus = data.getJSONObject("updatestatus");
        JSONArray all = data.getJSONArray("posts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            posts.add(p);
            JSONArray cms = comments(p);
            for (int j = 0; j < cms.length(); j++)
                nextCommentId = Math.max(nextCommentId, cms.getJSONObject(j).getInt("id") + 1);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts the server on 127.0.0.1:port with the given data file. */
    public static ContentServer start(int port, String dataFile) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(dataFile).toPath());
        return new ContentServer(port, new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
    }

    public void stop() {
        http.stop(0);
    }

    /** The port it listens on; start(0, ...) picks a free one. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** args[0]: port; args[1] (optional): data file, stubs/server/data.json by default. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("ContentServer listening on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException, JSONException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "" : uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/app/android/") && name.endsWith(".php")) {
            JSONArray out = api(name.substring(0, name.length() - 4), query(uri.getRawQuery()));
            if (out != null) {
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else {
            File f = new File(files, name);
            if (!name.isEmpty() && f.isFile()) {
                send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
                return;
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray api(String name, Map<String, String> q) throws JSONException {
        switch (name) {
            case "index": {
                JSONArray a = new JSONArray();
                for (int i = 0; i < SECTIONS.length; i++)
                    a.put(new JSONObject().put(SECTIONS[i], page(section(i), 1, sectionSize(i, q))));
                return a.put(new JSONObject().put("updatestatus", new JSONArray().put(updateStatus())));
            }
            case "npage": {
                int i = Arrays.asList(LOAD_TYPES).indexOf(q.get("load_type"));
                return i < 0 ? null : page(section(i), num(q.get("page_number"), 1), sectionSize(i, q));
            }
            case "category":
                return category(q.get("catname"), num(q.get("page_number"), 1), size(q, CATEGORY_PAGE));
            case "search":
                return search(q.get("text"));
            case "singlemusic":
                return single(find(q.get("id"), "music"), q);
            case "singlemovie":
                return single(find(q.get("id"), "movie"), q);
            case "like":
                return like(find(q.get("postid"), q.get("posttype")), q.get("imei"));
            case "lyrics":
                return "add".equals(q.get("action")) ? addLyrics(find(q.get("postid"), "music"), q.get("lyrics"))
                        : lyrics(find(q.get("postid"), "music"));
            case "loadcomment":
                return loadComments(find(q.get("postid"), q.get("posttype")), num(q.get("pnum"), 1));
            case "comment":
                return comment(find(q.get("postid"), q.get("posttype")), q);
            case "subtitle":
                return subtitles(find(q.get("postid"), "movie"), num(q.get("eid"), 0));
            case "release":
                return new JSONArray().put(new JSONObject().put("content", enc(release)));
            case "communication":
                return communication(q);
            case "status":
                return new JSONArray().put(new JSONObject().put("check_status", "ok"));
            default:
                return null;
        }
    }

    // ---- lists ----

    private static boolean isMusic(JSONObject p) throws JSONException {
        String t = p.getString("type");
        return t.equals("mp3") || t.equals("album") || t.equals("video");
    }

    /** Posts of index section / npage load_type i, in order: data order, tops by their count. */
    private List<JSONObject> section(int i) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : posts) {
            if (i == 0 ? p.optInt("featured") == 1 : i >= 8 ? isMusic(p) : p.getString("type").equals(LOAD_TYPES[i]))
                list.add(p);
        }
        if (i >= 8) {
            final String key = i == 8 ? "week" : i == 9 ? "month" : "views";
            list.sort((a, b) -> b.optInt(key) - a.optInt(key));
        }
        return list;
    }

    /** mp3s, albums and videos pages hold 10; the other sections hold what fnum asks. */
    private static int sectionSize(int i, Map<String, String> q) {
        return i >= 1 && i <= 3 ? MUSIC_PAGE : size(q, PAGE);
    }

    /** fnum 2..5 picks the size; any other or no fnum counts as 3. */
    private static int size(Map<String, String> q, int[] sizes) {
        int f = num(q.get("fnum"), 3);
        return sizes[f >= 2 && f <= 5 ? f - 2 : 1];
    }

    private JSONArray page(List<JSONObject> list, int page, int size) throws JSONException {
        JSONArray a = new JSONArray();
        for (int k = Math.max(0, (page - 1) * size); k < Math.min(list.size(), page * size); k++)
            a.put(row(list.get(k), false));
        return a;
    }

    /** A list row; text fields are URL-encoded twice, as the adapters decode them twice. */
    private JSONObject row(JSONObject p, boolean search) throws JSONException {
        JSONObject r = new JSONObject();
        String type = p.getString("type");
        String thumb = base + "/files/application/thumb/" + p.getString("image");
        if (isMusic(p)) {
            r.put("postid", p.getString("id"))
                    .put("artistfa", enc2(p.getString("artistfa")))
                    .put("trackfa", enc2(p.getString("trackfa")))
                    .put("postimage", base + "/files/application/" + p.getString("image"));
        } else {
            r.put("postpid", p.getString("id"))
                    .put("postname", enc2(p.getString("name")))
                    .put("postrateimdb", enc2(p.getString("rate")))
                    .put("postdescription", enc2(p.getString("desc")))
                    // "0" shows the yes icon in ListMovieAdapter.
                    .put("dubbed", p.optInt("dubbed") == 1 ? "0" : "1")
                    .put("subtitle", p.has("subs") ? "0" : "1");
        }
        return r.put("postthumbimage", thumb)
                .put("posttype", search ? (isMusic(p) ? "music" : "movie") : type)
                .put("posturl", base + "/" + (type.equals("mp3") ? "music" : type) + "/" + p.getString("id") + "/")
                .put("postcount", String.valueOf(p.optInt("views")))
                .put("likecount", String.valueOf(p.optInt("likes")))
                .put("cmcount", String.valueOf(comments(p).length()));
    }

    /** Keys: music, album, video, movie, serial, animation, documentary, each also with persian/foreign before it. */
    private JSONArray category(String key, int page, int size) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : posts) {
            String kind = p.getString("type").equals("mp3") ? "music" : p.getString("type");
            if (kind.equals(key) || (p.getString("lang") + kind).equals(key))
                list.add(p);
        }
        return page(list, page, size);
    }

    /** Substring match on titles; music results, then movie results, each after a "subject" heading row. */
    private JSONArray search(String text) throws JSONException {
        JSONArray a = new JSONArray();
        String t = text == null ? "" : text.trim().toLowerCase();
        if (t.isEmpty())
            return a;
        for (boolean music : new boolean[]{true, false}) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : posts) {
                String hay = isMusic(p) ? p.getString("artistfa") + " " + p.getString("trackfa") + " "
                        + p.getString("artisten") + " " + p.getString("tracken") : p.getString("name");
                if (isMusic(p) == music && hay.toLowerCase().contains(t))
                    found.add(p);
            }
            if (found.isEmpty())
                continue;
            a.put(new JSONObject().put("posttype", "subject")
                    .put("title", enc2((music ? "موزیک ها" : "فیلم ها") + " (" + found.size() + ")")));
            for (JSONObject p : found)
                a.put(row(p, true));
        }
        return a;
    }

    // ---- single post ----

    /** The post with this id, if its kind fits: "music" (mp3, album, video), "movie" (the rest) or null for any. */
    private JSONObject find(String id, String kind) throws JSONException {
        for (JSONObject p : posts)
            if (p.getString("id").equals(id) && (kind == null || kind.equals(isMusic(p) ? "music" : "movie")))
                return p;
        return null;
    }

    /** singlemusic.php: singleinfo, link_download, relatedpost. singlemovie.php: singleinfo, link_download. */
    private JSONArray single(JSONObject p, Map<String, String> q) throws JSONException {
        if (p == null)
            return null;
        if ("notchecked".equals(q.get("counter_status")))
            for (String k : new String[]{"views", "week", "month"})
                p.put(k, p.optInt(k) + 1);
        boolean music = isMusic(p);
        String type = p.getString("type");
        JSONObject info = row(p, false).put("postimage", base + "/files/application/" + p.getString("image"));
        if (music) {
            info.put("artisten", p.getString("artisten")).put("tracken", p.getString("tracken"));
            if (type.equals("mp3"))
                info.put("music128", base + "/files/" + p.getString("media"));
            if (type.equals("video"))
                info.put("videomobilelow", base + "/files/" + p.getString("media"));
        }
        JSONArray links = new JSONArray(), src = p.getJSONArray("links");
        for (int i = 0; i < src.length(); i++) {
            JSONArray l = src.getJSONArray(i);
            String title = l.getString(0), file = l.optString(1, "title");
            boolean track = type.equals("album") && file.endsWith(".mp3");
            links.put(new JSONObject()
                    .put("link_title", enc2(title))
                    .put("link_url", file.equals("title") || file.equals("subtitle") ? file : base + "/files/" + file)
                    .put("link_type", track ? "album" : file.substring(file.lastIndexOf('.') + 1))
                    .put("link_file_name", music ? p.getString("artisten") + " - " + (track ? title : p.getString("tracken")) : p.getString("name"))
                    // On "subtitle" rows this carries the eid for SubTitle.
                    .put("link_size", l.optString(2, "")));
        }
        JSONArray a = new JSONArray()
                .put(new JSONObject().put("singleinfo", new JSONArray().put(info)))
                .put(new JSONObject().put("link_download", links));
        if (music)
            a.put(new JSONObject().put("relatedpost", related(p)));
        return a;
    }

    /** Up to 5 music posts: the same artist's first, then the same type and language. */
    private JSONArray related(JSONObject p) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++)
            for (JSONObject o : posts) {
                boolean fits = pass == 0 ? o.optString("artisten").equals(p.getString("artisten"))
                        : o.getString("type").equals(p.getString("type")) && o.getString("lang").equals(p.getString("lang"));
                if (o != p && isMusic(o) && fits && !list.contains(o) && list.size() < 5)
                    list.add(o);
            }
        JSONArray a = new JSONArray();
        for (JSONObject o : list)
            a.put(row(o, false).put("postcountinfo", enc2(o.optInt("views") + " بازدید")));
        return a;
    }

    private static JSONObject reply(boolean ok, String txt) throws JSONException {
        return new JSONObject().put("status", ok ? "ok" : "error").put("txt", enc(txt));
    }

    /** One like per imei and post. */
    private JSONArray like(JSONObject p, String imei) throws JSONException {
        if (p == null)
            return new JSONArray().put(reply(false, "مطلب یافت نشد"));
        Set<String> set = likers.get(p.getString("id"));
        if (set == null)
            likers.put(p.getString("id"), set = new HashSet<>());
        boolean added = set.add(String.valueOf(imei));
        if (added)
            p.put("likes", p.optInt("likes") + 1);
        return new JSONArray().put(reply(added, added ? "شما این مطلب را پسندیدید" : "شما قبلا این مطلب را پسندیده اید")
                .put("likecount", String.valueOf(p.optInt("likes"))));
    }

    private JSONArray lyrics(JSONObject p) throws JSONException {
        String text = p == null ? "" : p.optString("lyrics");
        return new JSONArray().put(text.isEmpty() ? reply(false, "متن این ترانه هنوز ثبت نشده است") : reply(true, text));
    }

    private JSONArray addLyrics(JSONObject p, String text) throws JSONException {
        String t = text == null ? "" : text.trim();
        JSONObject r = p == null ? reply(false, "مطلب یافت نشد")
                : t.isEmpty() ? reply(false, "متن ترانه را وارد کنید")
                : !p.optString("lyrics").isEmpty() ? reply(false, "متن این ترانه قبلا ثبت شده است")
                : reply(true, "متن ترانه ثبت شد، ممنون از همراهی شما");
        if (r.getString("status").equals("ok"))
            p.put("lyrics", t);
        return new JSONArray().put(r);
    }

    // ---- comments ----

    private static JSONArray comments(JSONObject p) throws JSONException {
        if (!p.has("comments"))
            p.put("comments", new JSONArray());
        return p.getJSONArray("comments");
    }

    /** A header with comment_count, then up to 39 rows: newest comments first, each followed by its replies. */
    private JSONArray loadComments(JSONObject p, int page) throws JSONException {
        if (p == null)
            return null;
        JSONArray all = comments(p);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject c = all.getJSONObject(i);
            if (c.getInt("parent") != 0)
                continue;
            rows.add(commentRow(c, "comment"));
            for (int j = 0; j < all.length(); j++)
                if (all.getJSONObject(j).getInt("parent") == c.getInt("id"))
                    rows.add(commentRow(all.getJSONObject(j), "reply"));
        }
        JSONArray a = new JSONArray().put(new JSONObject().put("comment_count", String.valueOf(all.length())));
        int per = COMMENT_PAGE - 1;
        for (int k = Math.max(0, (page - 1) * per); k < Math.min(rows.size(), page * per); k++)
            a.put(rows.get(k));
        return a;
    }

    private static JSONObject commentRow(JSONObject c, String type) throws JSONException {
        return new JSONObject().put("cm_id", String.valueOf(c.getInt("id"))).put("cm_type", type)
                .put("cm_name", enc2(c.getString("name"))).put("cm_time", enc2(c.getString("time")))
                .put("cm_comment", enc2(c.getString("text")));
    }

    private JSONArray comment(JSONObject p, Map<String, String> q) throws JSONException {
        String name = trim(q.get("name")), email = trim(q.get("email")), text = trim(q.get("comment"));
        int parent = num(q.get("parent"), 0);
        boolean parentOk = parent == 0;
        if (p != null)
            for (int i = 0; i < comments(p).length(); i++) {
                JSONObject c = comments(p).getJSONObject(i);
                parentOk |= c.getInt("id") == parent && c.getInt("parent") == 0;
            }
        JSONObject r = p == null ? reply(false, "مطلب یافت نشد")
                : name.isEmpty() || text.isEmpty() ? reply(false, "نام و متن نظر را وارد کنید")
                : !validEmail(email) ? reply(false, "آدرس ایمیل نامعتبر می باشد")
                : !parentOk ? reply(false, "نظری که به آن پاسخ می دهید یافت نشد")
                : reply(true, name + " عزیز، نظر شما ثبت شد");
        if (r.getString("status").equals("ok"))
            comments(p).put(new JSONObject().put("id", nextCommentId++).put("name", name).put("text", text)
                    .put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date())).put("parent", parent));
        return new JSONArray().put(r);
    }

    // ---- the rest ----

    /** eid 0 gives all of the post's subtitles, eid n those of season n. */
    private JSONArray subtitles(JSONObject p, int eid) throws JSONException {
        if (p == null)
            return null;
        JSONArray a = new JSONArray(), subs = p.optJSONArray("subs");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONArray s = subs.getJSONArray(i);
            if (eid == 0 || s.getInt(3) == eid)
                a.put(new JSONObject().put("sub_lang", s.getString(0)).put("sub_name", s.getString(1))
                        .put("sub_url", base + "/files/" + s.getString(2)));
        }
        return a;
    }

    private JSONArray communication(Map<String, String> q) throws JSONException {
        String name = trim(q.get("t_name")), email = trim(q.get("t_email")), pm = trim(q.get("t_pm"));
        return new JSONArray().put(name.isEmpty() || pm.isEmpty() ? reply(false, "نام و متن پیام را وارد کنید")
                : !validEmail(email) ? reply(false, "آدرس ایمیل نامعتبر می باشد")
                : reply(true, name + " عزیز، پیام شما دریافت شد"));
    }

    /** The data's updatestatus, with the fields that the app URL-decodes encoded once. */
    private JSONObject updateStatus() throws JSONException {
        JSONObject o = new JSONObject(updateStatus.toString());
        for (String k : ENCODED_STATUS)
            o.put(k, enc(o.getString(k)));
        return o;
    }

    // ---- helpers ----

    private static boolean validEmail(String email) {
        return email.matches("^[\\w.-]+@([\\w-]+\\.)+[A-Za-z]{2,}$");
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc2(String s) {
        return enc(enc(s));
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "zip": return "application/zip";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
