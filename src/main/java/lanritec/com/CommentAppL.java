/*
 * Holds one comment row as parsed from the load response: its id, type, name, comment text and
 * time, all strings kept as received. The adapter URL-decodes them only at display time.
 */
package lanritec.com;

public class CommentAppL {

    private String cid, ctype, cname, ccomment, ctime;

    public CommentAppL() { }
    /**
     * The argument order is id, type, name, comment, time; the shown loaders use the empty
     * constructor and the setters instead.
     */
    public CommentAppL(String cid, String ctype, String cname, String ccomment, String ctime) { this.cid = cid; this.ctype = ctype; this.cname = cname; this.ccomment = ccomment; this.ctime = ctime; }

    public String getID() { return cid; }
    public void setID(String cid) { this.cid = cid; }

    public String getType() { return ctype; }
    public void setType(String ctype) { this.ctype = ctype; }

    public String getName() { return cname; }
    public void setName(String cname) { this.cname = cname; }

    public String getComment() {
        return ccomment;
    }
    public void setComment(String ccomment) {
        this.ccomment = ccomment;
    }

    public String getTime() { return ctime; }
    public void setTime(String ctime) { this.ctime = ctime; }

}
