/*
 * Holds one news list entry as parsed by NewsListThread. The sign of the id doubles as a flag, and
 * the attachment and thumbnail checks read the stored type and MIME strings. Some constructor
 * arguments are not stored.
 */
package PrileVex;

public final class NewsItem {
    private long signedId;
    private String attachType;
    private String attachMime;
    private String thumbType;
    private String thumbMime;

    public String title;
    public String attachUrl;
    public String author;
    public String summary;

    /**
     * Shown by NewsListThread as the attachment size in kilobytes.
     */
    public int priority;
    public int flags;
    /**
     * Comes from the last constructor argument and is shown on the second line of the list row.
     */
    public int size;

    public NewsItem(CNewsViewApp owner, long newsId, String adType, String adMime, int newsPriority, String newsTitle, String adUrl, String newsAuthor, int newsKind, String teaserText, String thumbnail, String thumbnailMime, int tooltipId, int pageNumber) {
        this.signedId = newsId;
        this.attachType = adType;
        this.attachMime = adMime;
        this.priority = newsPriority;
        this.title = newsTitle;
        this.attachUrl = adUrl;

        this.author = newsAuthor;
        this.flags = newsKind;
        this.summary = teaserText;
        this.thumbType = thumbnail;
        this.thumbMime = thumbnailMime;

        this.size = pageNumber;
    }

    /**
     * Returns the absolute value of the stored id: -42 and 42 both give 42, and 0 gives 0.
     */
    public final long getId() {
        long id;

        if ((this.signedId) > 0L) {
            id = this.signedId;
        }
        else {
            id = -this.signedId;
        }

        return id;
    }

    /**
     * Positive ids are flagged; zero and negative ids are not.
     */
    public final boolean isFlagged() {
        return this.signedId > 0L;
    }

    /**
     * Requires a non-null attachType and a MIME string longer than six characters whose first five
     * characters are image, as in image/png.
     */
    public final boolean isImage() {
        return (this.attachType != null &&
            this.attachMime.length() > 6 &&
            this.attachMime.substring(0, 5).equals("image"));
    }

    public final boolean hasAttachment() {
        return (this.attachType != null &&
            this.attachType.length() > 0);
    }

    /**
     * Applies the same test to the thumbnail type and MIME.
     */
    public final boolean hasImageThumb() {
        return (this.thumbType != null &&
            this.thumbMime.length() > 6 &&
            this.thumbMime.substring(0, 5).equals("image"));
    }

    public static String getTitle(NewsItem ni) {
        return ni.title;
    }
}
