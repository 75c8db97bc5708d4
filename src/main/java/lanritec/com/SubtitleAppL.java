/*
 * Holds one subtitle's name, download URL and language. getFile and setFile map to sub_file, which
 * SubTitle fills from the response's sub_url key. No value is checked, so nulls pass through
 * unchanged.
 */
package lanritec.com;

public class SubtitleAppL {
    private String sub_name, sub_file, sub_lang;

    public SubtitleAppL() {
    }

    public SubtitleAppL(String sub_name, String sub_file, String sub_lang) {
        this.sub_name = sub_name;
        this.sub_file = sub_file;
        this.sub_lang = sub_lang;
    }

    public String getName() {
        return sub_name;
    }

    public void setName(String sub_name) {
        this.sub_name = sub_name;
    }

    public String getFile() {
        return sub_file;
    }

    public void setFile(String sub_file) {
        this.sub_file = sub_file;
    }

    public String getLang() {
        return sub_lang;
    }

    public void setLang(String sub_lang) {
        this.sub_lang = sub_lang;
    }
}
