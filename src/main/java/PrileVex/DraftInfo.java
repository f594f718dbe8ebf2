/*
 * Holds a name, description and URL; the constructor sets none of them.
 */
package PrileVex;

public final class DraftInfo {
  public String name;
  public String description;
  public String url;

  public DraftInfo(CNewsViewApp owner) {
  }
}
