/*
 * Plain holder for one download link row: seven string fields with getters and setters and no
 * checks. Several accessor names differ from their fields, for example getTypeP reads typepost,
 * getPostFileName reads p_f_name and getPostImage reads imageurl.
 */
package lanritec.com;

public class LinkDownloadAppL {

    /**
     * The list adapter treats fileurl equal to "title" as a heading and typepost equal to "album"
     * as playable.
     */
    private String postid,titleurl,fileurl,typepost,p_f_name,imageurl,filesize;


    /**
     * Leaves every field null until the setters fill them.
     */
    public LinkDownloadAppL(){

    }

    public LinkDownloadAppL(String postid, String titleurl, String fileurl, String typepost,String p_f_name, String imageurl,String filesize) {
        this.postid=postid;
        this.titleurl =titleurl;
        this.fileurl =fileurl;
        this.typepost = typepost;
        this.p_f_name = p_f_name;
        this.imageurl = imageurl;
        this.filesize = filesize;

    }

    //Post ID
    public String getPostID(){
        return postid;
    }

    public void setPostID(String postid){
        this.postid = postid;
    }

    //Title URL
    public String getTitleUrl(){
        return titleurl;
    }

    public void setTitleUrl(String titleurl){
        this.titleurl = titleurl;
    }

    //File URL
    public String getFileUrl(){
        return fileurl;
    }

    public void setFileUrl(String fileurl){
        this.fileurl = fileurl;
    }

    //Type Post
    public String getTypeP(){
        return typepost;
    }

    public void setTypeP(String typepost){
        this.typepost = typepost;
    }

    //Post File
    public String getPostFileName(){
        return p_f_name;
    }

    public void setPostFileName(String filename){
        this.p_f_name = filename;
    }

    //Post Image
    public String getPostImage(){
        return imageurl;
    }

    public void setPostImage(String postimage){
        this.imageurl = postimage;
    }

    //File Size
    public String getFileSize(){
        return filesize;
    }

    public void setFileSize(String filesize){
        this.filesize = filesize;
    }


}
