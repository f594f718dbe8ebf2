/*
 * Holds one article: summary and body are unescaped when it is built, and the optional prefix is
 * kept as given, with null counting as length zero.
 */
package unnamed;

class ArticleItem {
  public String summary;
  public String content;
  public String prefix;

  public ArticleItem(String summary, String content, String prefix) {
    this.summary = TextUtils.unescapeText(summary);
    this.content = TextUtils.unescapeText(content);
    this.prefix = prefix;
  }

  public final int getPrefixLength() {
    return prefix != null ? prefix.length() : 0;
  }
}
