/*
 * Holds a row's index, text and a byte kind, all set directly by the constructor.
 */
package PrileVex;

public final class ListRow {
  public int index;
  public String text;

  public byte kind;

  public ListRow(CNewsViewApp instance, int presentIndex, String title, byte draftFlag) {
    this.index = presentIndex;
    this.text = title;
    this.kind = draftFlag;
  }
}
