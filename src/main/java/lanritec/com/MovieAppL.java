/*
 * Carries the data of one movie post as plain strings, with a getter and a setter for each field.
 * An instance can be made empty and filled through the setters, or filled in one call through the
 * eleven-argument constructor. Counters and the rating stay as text, so any arithmetic needs
 * parsing by the caller.
 */
package lanritec.com;

public class MovieAppL {
    private String postid;
    private String postname;
    private String thumbnailUrl;
    private String postrateimdb;
    private String postdescription;
    private String posturl;
    /**
     * Counts are kept as String, so this class neither parses nor checks them.
     */
    private String postcounter;
    private String cmcount;
    private String likecount;
    private String subtitle;
    private String dubbed;
    /**
     * Leaves every field null until a setter assigns it.
     */
    public MovieAppL() {
    }
    /**
     * All eleven parameters are String, so the compiler cannot catch two arguments given in the
     * wrong order; the order is id, name, thumbnail URL, rating, description, URL, post counter,
     * CMCounter, like counter, subtitle, dubbed.
     */
    public MovieAppL(String PostID, String PostName, String thumbnailUrl, String PostRateIMDB, String PostDescription, String PostURL, String PostCounter, String CMCounter, String LikeCounter, String SubTitle,String Dubbed) {
        this.postid = PostID;
        this.postname = PostName;
        this.thumbnailUrl = thumbnailUrl;
        this.postrateimdb = PostRateIMDB;
        this.postdescription = PostDescription;
        this.posturl = PostURL;
        this.postcounter = PostCounter;
        this.cmcount = CMCounter;
        this.likecount = LikeCounter;
        this.subtitle = SubTitle;
        this.dubbed = Dubbed;
    }
    public String getPostID() {
        return postid;
    }
    public void setPostID(String postid) {
        this.postid = postid;
    }
    public String getPostName() {
        return postname;
    }
    public void setPostName(String postname) {
        this.postname = postname;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public String getPostRateIMDB() {
        return postrateimdb;
    }
    public void setPostRateIMDB(String PostRateIMDB) {
        this.postrateimdb = PostRateIMDB;
    }
    public String getPostDescription() {
        return postdescription;
    }
    public void setPostDescription(String PostDescription) {
        this.postdescription = PostDescription;
    }
    public String getPostURL() {
        return posturl;
    }
    public void setPostURL(String PostURL) {
        this.posturl = PostURL;
    }
    public String getPostCounter() {
        return postcounter;
    }
    public void setPostCounter(String PostCounter) {
        this.postcounter = PostCounter;
    }
    /**
     * Returns the cmcount field; the accessor names differ in case and spelling from the lowercase
     * field names.
     */
    public String getCMCounter() {
        return cmcount;
    }
    public void setCMCounter(String CMCounter) {
        this.cmcount = CMCounter;
    }
    public String getLikeCounter() {
        return likecount;
    }
    public void setLikeCounter(String LikeCounter) {
        this.likecount = LikeCounter;
    }
    public String getSubTitle() {
        return subtitle;
    }
    public void setSubTitle(String SubTitle) {
        this.subtitle = SubTitle;
    }
    public String getDubbed() {
        return dubbed;
    }
    public void setDubbed(String Dubbed) {
        this.dubbed = Dubbed;
    }
}
