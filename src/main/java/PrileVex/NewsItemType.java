/*
 * Holds a blog list entry's title, source and kind; getKindLabel maps the kind to a message.
 */
package PrileVex;

import unnamed.Messages;

public final class NewsItemType {
  public String title;
  public String source;

  public int kind;

  public final String getKindLabel() {
    String ret = null;

    // Kinds 2 and 3 share a label. Any other value returns null, which BlogListThread leaves out
    // of the row.
    switch (this.kind) {

      case 0:

        ret = Messages.getMessage(233);

        break;

      case 1:

        ret = Messages.getMessage(231);

        break;

      case 2:
      case 3:

        ret = Messages.getMessage(232);

        break;

    }

    return ret;

  }

  public NewsItemType(CNewsViewApp owner, int id, String newsTitle, String newsSource, int newsKind) {
     this.title = newsTitle;
     this.source = newsSource;
     this.kind = newsKind;
  }
}
