// Stand-in for the sticker library's sticker: its title, image address and format.
package mystickers.com.stickerlibrary.model;

public class Sticker {
    public String title;
    public String url;
    public String format;

    public Sticker(String title, String url, String format) {
        this.title = title;
        this.url = url;
        this.format = format;
    }

    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getFormat() { return format; }
}
