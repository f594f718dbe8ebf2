/*
 * Holds one parsed article's strings plus a numeric id, size and parent id, which the constructor
 * parses from strings and sets to zero whenever parsing fails. getDisplayText builds the text
 * shown for the article from the body and, in some cases, a size line.
 */
package PrileVex;

import unnamed.Messages;

public final class ArticleDetail {
  public long id;

  public String title;
  public String author;
  public String text;
  public String source;
  public String link;

  public String category;
  public String imageUrl;
  public String date;

  /**
   * Record size from the constructor; it is 0 when the string is not a valid int.
   */
  private int size;

  public long parentId;

  public final String getDisplayText() {
      StringBuffer sb = new StringBuffer();

      try {
          sb.setLength(0);

          sb.append(this.text);

          // The size line is added only when the id is nonzero and parentId is zero. For example,
          // id 42 with parent 0 shows it, while id 42 with parent 7 does not.
          if (this.id != 0L && this.parentId == 0L) {
              sb.append('\n');
              sb.append(
                  Messages.getMessage(228)
              );
              sb.append(": ");
              sb.append(this.size);
          }
      }
      catch (Throwable err) {
          throw err;
      }

      return sb.toString();
  }

  public ArticleDetail(CNewsViewApp owner, String linkId, String articleTitle, String articleAuthor, String body, String originalText, String sectionName, String postDate, String imageId, String recordSize, String parentLinkId) {
      this.title = articleTitle;
      this.author = articleAuthor;
      this.text = body;
      this.source = originalText;

      try {
          // Any parse failure, including a null string, leaves the id at 0, which also suppresses
          // the size line in getDisplayText.
          this.id = Long.parseLong(linkId);
      }
      catch (Throwable exc) {
          this.id = 0L;
      }

      this.category = sectionName;
      this.imageUrl = imageId;
      this.date = postDate;

      try {
          this.size = Integer.parseInt(recordSize);
      }
      catch (Throwable exc) {
          this.size = 0;
      }

      try {
          this.parentId = Long.parseLong(parentLinkId);
      }
      catch (Throwable exc) {
          this.parentId = 0L;
      }
  }
}
