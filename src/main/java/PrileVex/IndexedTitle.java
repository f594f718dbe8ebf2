/*
 * Pairs an index with a display title; the constructor ignores the origin text argument.
 */
package PrileVex;

public final class IndexedTitle {
  public int index;
  public String title;

  public IndexedTitle(CNewsViewApp owner, int index, String displayed, String originText) {
     this.index = index;
     this.title =  displayed;
  }
}
