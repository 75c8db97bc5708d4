/*
 * Carries the data of one music post as ten strings, each with a getter and a setter. It can be
 * made empty and filled by setters, or filled all at once through the constructor; the counters
 * are held as text and never parsed here.
 */
package lanritec.com;

public class MusicAppL {
    private String title;
    private String thumbnailUrl;
    private String track;
    private String postid;
    private String posttype;
    private String postcounter;
    private String cmcount;
    private String likecount;
    private String postcountinfo;
    private String posturl;
    /**
     * Every field stays null until it is set.
     */
    public MusicAppL() {
    }
    /**
     * The order is title, thumbnail URL, track, id, type, post counter, CMCounter, like counter,
     * count info, URL; as all are String, a swapped pair still compiles and lands in the wrong
     * fields.
     */
    public MusicAppL(String Title, String thumbnailUrl, String Track, String PostID, String PostType, String PostCounter, String CMCounter, String LikeCounter, String PostCountInfo, String posturl) {
        this.title = Title;
        this.thumbnailUrl = thumbnailUrl;
        this.track = Track;
        this.postid = PostID;
        this.posttype = PostType;
        this.postcounter = PostCounter;
        this.cmcount = CMCounter;
        this.likecount = LikeCounter;
        this.postcountinfo = PostCountInfo;
        this.posturl = posturl;
    }
    public String getTitle() {
        return title;
    }
    /**
     * The parameter is named name but it sets title.
     */
    public void setTitle(String name) {
        this.title = name;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public void setTrack(String Track) {
        this.track=Track;
    }
    public String getTrack() {
        return track;
    }
    public String getPostID() {
        return postid;
    }
    public void setPostID(String postid) {
        this.postid=postid;
    }
    public String getPostType() {
        return posttype;
    }
    public void setPostType(String PostType) {
        this.posttype=PostType;
    }
    public String getPostCounter() {
        return postcounter;
    }
    public void setPostCounter(String PostCounter) {
        this.postcounter=PostCounter;
    }
    public String getCMCounter() {
        return cmcount;
    }
    public void setCMCounter(String CMCounter) {
        this.cmcount=CMCounter;
    }
    public String getLikeCounter() {
        return likecount;
    }
    public void setLikeCounter(String LikeCounter) {
        this.likecount=LikeCounter;
    }
    /**
     * Like the counters, this is held as an unparsed string.
     */
    public String getPostCountInfo() {
        return postcountinfo;
    }
    public void setPostCountInfo(String PostCountInfo) {
        this.postcountinfo=PostCountInfo;
    }
    /**
     * The setter takes PostURL while the constructor's last argument is posturl; both fill the
     * same field.
     */
    public String getPostURL() {
        return posturl;
    }
    public void setPostURL(String PostURL) {
        this.posturl=PostURL;
    }
}
