/*
 * Plain holder for a news item's numeric id, title and body text, all set once by the constructor.
 */
package unnamed;

public final class NewsItem
{
   public int id           = 0;
   public String title     = null;
   public String body   = null;

   public NewsItem(int id, String title, String body, String pubDate)
   {
      this.id         = id;
      this.title     = title;
      this.body   = body;
   }
}
