/*
 * Keeps an article header's title, author and date; the link id is parsed, its result discarded,
 * and any failure ignored.
 */
package PrileVex;

public final class ParsedHeader {
  public String title;
  public String author;
  public String date;

  public ParsedHeader(CNewsViewApp owner, String linkId, String articleTitle, String postAuthor, String postDate) {
      this.title = articleTitle;
      this.author = postAuthor;
      this.date = postDate;

      try {
          Long.parseLong(linkId);
      }
      catch (Throwable exc) { }
  }
}
