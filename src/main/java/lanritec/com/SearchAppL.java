/*
 * Holds one search result, filled either by the full constructor or by setters, and read by
 * SearchAdapter when it binds a row. Every field is a String, including the counters and the IMDB
 * rating, so the adapter can decode them or pass them straight to setText. Which fields matter
 * depends on tsubject: music rows read title and track, movie rows read post name, rating and
 * description, and subject rows read only title.
 */
package lanritec.com;

/**
 * خروجی:
 * بازگشت مطالب جستوجو شده
 *
 */

public class SearchAppL {
    /**
     * posttype and tsubject are separate fields; SearchAdapter chooses the row layout from
     * tsubject and never reads posttype.
     */
    private String title,track,posttype,postid,postname,thumbnailUrl,postrateimdb,postdescription,tsubject;
    /**
     * Counts are kept as text exactly as received.
     */
    private String postcounter,cmcount,likecount;
    private String posturl;
    /**
     * Leaves every field null; set tsubject before binding, because SearchAdapter calls equals on
     * it.
     */
    public SearchAppL() {
    }

   /**
    * posturl comes after tsubject and before the counters here, which differs from the field
    * order; all parameters are Strings, so swapped arguments still compile.
    */
   public SearchAppL(String title, String track, String posttype,
                     String postid, String postname, String thumbnailUrl,
                     String postrateimdb, String postdescription, String tsubject,
                     String posturl,String postcounter,
                     String cmcount,String likecount) {
       this.title = title;
       this.track = track;
       this.posttype = posttype;
       this.postid = postid;
       this.postname = postname;
       this.thumbnailUrl = thumbnailUrl;
       this.postrateimdb = postrateimdb;
       this.postdescription = postdescription;
       this.tsubject = tsubject;
       this.posturl = posturl;
       this.postcounter = postcounter;
       this.cmcount = cmcount;
       this.likecount = likecount;
    }
    
    //نام مطلب
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    //نام هنرمند
    public String getTrack() {
        return track;
    }

    //نوع مطلب
    public String getPostType() {
        return posttype;
    }

    public void setPostType(String posttype) {
        this.posttype = posttype;
    }

    // شناسه مطلب
    public String getPostID() {
        return postid;
    }

    public void setPostID(String postid) {
        this.postid = postid;
    }

    //بارگذاری نام موضوع
    public String getPostName() {
        return postname;
    }

    public void setPostName(String postname) {
        this.postname = postname;
    }

    //بارگذاری تصویر شاخص مطلب
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    //امتیاز آی ام دی بی
    public String getPostRateIMDB() {
        return postrateimdb;
    }

    public void setPostRateIMDB(String postrateimdb) {
        this.postrateimdb = postrateimdb;
    }

    // توضیحات مطلب
    public String getPostDescription() {
        return postdescription;
    }

    public void setPostDescription(String postdescription) {
        this.postdescription = postdescription;
    }

    //آدرس مطلب
    public String getPostURL() {
        return posturl;
    }

    public void setPostURL(String posturl) {
        this.posturl = posturl;
    }

    // نوع مطلب
    public String getTsubject() {
        // Drives layout choice in SearchAdapter: "music", "movie", "subject" or anything else.
        return tsubject;
    }

    public void setTsubject(String tsubject) {
        this.tsubject = tsubject;
    }

    //دریافت تعداد بازدید مطلب
    public String getPostCounter() {
        // Returned unchanged; the adapter shows it as the view count.
        return postcounter;
    }

    public void setPostCounter(String postcounter) {
        this.postcounter = postcounter;
    }
    //دریافت تعداد کامنت های نوت شده
    public String getCMCounter() {
        return cmcount;
    }

    public void setCMCounter(String cmcount) {
        this.cmcount = cmcount;
    }
    //دریافت تعداد لایک مطلب
    public String getLikeCounter() {
        return likecount;
    }

    public void setLikeCounter(String likecount) {
        this.likecount = likecount;
    }
}
