/*
 * Loads one page of a channel's news list, or of search results when a query string is given, and
 * rebuilds the news list view from it. The request token is claimed in the constructor, so among
 * several threads only the most recently constructed one shows its reply. run first clears the
 * view and its commands, builds the signed GData query, and downloads it compressed or plain. It
 * then parses a status byte, a new uid and the item records into NewsItem objects stored on the
 * application. Commands are added back to match the loaded content, and auto-fetch may start once
 * the list is loaded.
 */
package PrileVex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import unnamed.HttpDownloader;
import unnamed.Messages;
import unnamed.RecordSettings;
import unnamed.RegistrationScreen;
import unnamed.UrlEncoder;

public final class NewsListThread extends Thread {
    private final CNewsViewApp app;

    /**
     * Request number claimed at construction and compared with currentNewsRequest before the reply
     * is used.
     */
    private int token;
    private int channelId;
    private int page;
    private byte type;
    private String caption;
    /**
     * True selects download plus decode; false uses fetch and reads the bytes as they are.
     */
    private boolean compressed;

    /**
     * Search text; when non-empty, the request switches from op 15 to op 16 and adds srch.
     */
    private String query;

    public NewsListThread(CNewsViewApp owner, int channelId, byte dbType, String caption, int pageNumber, String queryByTitle, boolean useCompression) {
        this.app = owner;

        this.channelId = channelId;
        this.type = dbType;
        this.caption = caption;
        this.page = pageNumber;
        // Taken here rather than in run, so the order of construction, not the order of thread
        // start, decides which request is current.
        this.token = CNewsViewApp.nextNewsRequest();
        this.query = queryByTitle;
        this.compressed = useCompression;
    }

    public final void run() {
        DataInputStream is = null;
        StringBuffer sb = new StringBuffer();

        String query;
        byte[] result;

        try {
            CNewsViewApp.getNewsListView(app).setTitle(Messages.getMessage(2));
            CNewsViewApp.getNewsListView(app).clearItems();

            if (CNewsViewApp.extrasEnabled) {
                CNewsViewApp.getNewsListView(app).removeCommand(CNewsViewApp.cmdExtras);
                CNewsViewApp.getNewsListView(app).removeCommand(CNewsViewApp.cmdExtraList);
            }

            // Commands are removed before loading so that none act on the old list. Those that
            // apply are added back only after a successful parse.
            CNewsViewApp.getNewsListView(app).removeCommand(CNewsViewApp.cmdOpen);
            CNewsViewApp.getNewsListView(app).removeCommand(CNewsViewApp.cmdPages);
            CNewsViewApp.getNewsListView(app).removeCommand(CNewsViewApp.cmdStop);
            CNewsViewApp.getNewsListView(app).removeCommand(CNewsViewApp.cmdChannels);

            sb.setLength(0);
            sb.append(Messages.getMessage(33));
            sb.append("...");

            CNewsViewApp.getNewsListView(app).setMessage(sb.toString());

            sb.setLength(0);

            // newsperpage falls back to defaultNewsPerPage when it is unset.
            int itemsPerPage = Integer.parseInt(
                RecordSettings.getValue("newsperpage", Integer.toString(CNewsViewApp.defaultNewsPerPage))
            );

            sb.append("c=");
            sb.append(itemsPerPage);

            sb.append("&cid=");
            sb.append(this.channelId);
            sb.append("&ck1=");
            sb.append(RegistrationScreen.sessionKey1);
            sb.append("&ck2=");
            sb.append(RegistrationScreen.sessionKey2);

            sb.append("&dbt=");
            sb.append(this.type);

            if (CNewsViewApp.isFilterEnabled(app)) {
                query = RecordSettings.getValue("ADFLT", "");

                if (query.length() > 0) {
                    sb.append("&faid=");
                    sb.append(query);
                }

            }

            if (Integer.parseInt(RecordSettings.getValue("fulltext", "0")) > 0 ) {
                sb.append("&full=1");
            }

            sb.append("&log=");
            sb.append(RegistrationScreen.userId);

            if (this.query != null && this.query.length() > 0) {
                sb.append("&op=16");
            }
            else {
                sb.append("&op=15");
            }

            sb.append("&s=");
            // Offset of the first item: with 10 per page and current page 3, s = 10 * (3 - 1) =
            // 20. The page is taken from the application, not from this.page.
            sb.append(itemsPerPage * (CNewsViewApp.getCurrentPage(app) - 1));
            sb.append("&sic=");
            sb.append(CNewsViewApp.sicCode);

            if (this.query != null && this.query.length() > 0) {
                sb.append("&srch=");
                sb.append(UrlEncoder.encode(this.query));
            }
            sb.append("&tse=");
            // tse is the uid plus the channel id, for example 5000 + 12 = 5012.
            sb.append(CNewsViewApp.getUid() + this.channelId);

          sb.append("&UID=");
          sb.append(CNewsViewApp.getUid());

          query = CNewsViewApp.buildQuery(
              sb.toString(),
              "G87Data02.aspx",
              true
          );
          sb.setLength(0);
          sb.append("http://");
          sb.append(CNewsViewApp.serverHost);
          sb.append("/GData.aspx?");
          sb.append(query);

          query = sb.toString();

          // Either path must produce a stream that starts with the status byte.
          if (this.compressed) {
              result = CNewsViewApp.downloader.download(query);

              is = new DataInputStream(
                  new ByteArrayInputStream(
                      HttpDownloader.decode(result)
                  )
              );

          }
          else {
              result = CNewsViewApp.downloader.fetch(query, true);

              is = new DataInputStream(
                  new ByteArrayInputStream(result)
              );

          }

          int x;

          // A stale reply is not parsed at all, and the view keeps whatever the newer request puts
          // there.
          if (this.token == CNewsViewApp.currentNewsRequest()) {
              byte status;

              if ((status = is.readByte()) == 0) {

                  // The uid returned by the server replaces the stored one and is used by later
                  // requests in tse and UID.
                  CNewsViewApp.setUid(is.readLong());
                  x = is.readInt();

                  CNewsViewApp.getNewsListView(app).bookmarkCount = CNewsViewApp.getCurrentPage(app);

                  sb.setLength(0);
                  // The title gets a leading asterisk when downloader.fromCache is set.
                  if (CNewsViewApp.downloader.fromCache) {
                       sb.append('*');
                  }

                  sb.append(this.caption);
                  CNewsViewApp.getNewsListView(app).setTitle(sb.toString());

                  // bookmarkCount ends up holding the page number passed to the constructor.
                  CNewsViewApp.getNewsListView(app).bookmarkCount = this.page;

                  CNewsViewApp.setNewsItems(app, new NewsItem[x]);

                  for (int i=0; i < x; i++) {

                      // Each record is read in a fixed order: a long, two strings, an int, three
                      // strings, an int, three strings, then two ints. The constructor's parameter
                      // order must match this order exactly.
                      CNewsViewApp.getNewsItems(app)[i] = new NewsItem(
                          this.app,
                          is.readLong(),
                          is.readUTF(),
                          is.readUTF(),
                          is.readInt(),
                          is.readUTF(),
                          is.readUTF(),
                          is.readUTF(),
                          is.readInt(),
                          is.readUTF(),
                          is.readUTF(),
                          is.readUTF(),
                          is.readInt(),
                          is.readInt()
                      );

                      sb.setLength(0);
                      sb.append(CNewsViewApp.getNewsItems(app)[i].author);
                      sb.append(' ');
                      sb.append(CNewsViewApp.getNewsItems(app)[i].title);

                      // The attachment size is taken from the priority field and rounded to the
                      // nearest kilobyte. For example, 1536 gives (1536 + 512) / 1024 = 2, so the
                      // row ends in "2K)".
                      if (CNewsViewApp.getNewsItems(app)[i].hasAttachment()) {
                          sb.append(" (");

                          if (CNewsViewApp.getNewsItems(app)[i].isImage()) {
                              sb.append(Messages.getMessage(145));
                          }
                          else {
                              sb.append(Messages.getMessage(169));
                          }

                          sb.append(": ");

                          sb.append((CNewsViewApp.getNewsItems(app)[i].priority + 512) / 1024);
                          sb.append("K)");
                      }

                      query = sb.toString();

                      // The detail text holds attachUrl, a line with the size field, and one
                      // further line when the item's id is positive.
                      sb.setLength(0);
                      sb.append(CNewsViewApp.getNewsItems(app)[i].attachUrl);

                      sb.append('\r');
                      sb.append('\n');
                      sb.append(
                          Messages.getMessage(228)
                      );

                      sb.append(": ");
                      sb.append(CNewsViewApp.getNewsItems(app)[i].size);

                      if (CNewsViewApp.getNewsItems(app)[i].isFlagged()) {
                          sb.append('\r');
                          sb.append('\n');
                          sb.append(
                              Messages.getMessage(1)
                          );
                      }

                      CNewsViewApp.getNewsListView(app).addItem(query, sb.toString(), CNewsViewApp.getNewsItems(app)[i].summary);

                  }

                  // The channels command is offered only when at least one group exists.
                  if (CNewsViewApp.getChannelsView().groups.length > 0) {
                      CNewsViewApp.getNewsListView(app).addCommand(CNewsViewApp.cmdChannels);
                  }

                  // Open and the item menu are added only when the page holds at least one item.
                  if (x > 0) {
                      CNewsViewApp.getNewsListView(app).addCommand(CNewsViewApp.cmdOpen);
                      CNewsViewApp.getNewsListView(app).addCommand(CNewsViewApp.cmdItemMenu);
                  }

                  if (CNewsViewApp.extrasEnabled) {
                      CNewsViewApp.getNewsListView(app).addCommand(CNewsViewApp.cmdExtras);
                  }
                  // Called after the view is filled and its commands are set.
                  CNewsViewApp.onNewsListLoaded(app);

                  if (CNewsViewApp.autoFetch) {
                      CNewsViewApp.startAutoFetch(app);
                  }

              }
              else {
                  sb.setLength(0);
                  sb.append(Messages.getMessage(88));
                  sb.append(": ");

                  sb.append(
                      CNewsViewApp.getStatusText(status)
                  );
                  CNewsViewApp.getNewsListView(app).setMessage(sb.toString());
              }

          }

        }
        catch (OutOfMemoryError oome) {
            // Out of memory only asks the application to free memory; no message is set here.
            CNewsViewApp.freeMemory();
        }
        catch (Exception err) {
            // The error text is shown in the view's message area.
            Messages.appendError(sb, err);
            CNewsViewApp.getNewsListView(app).setMessage(sb.toString());
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (Exception exc) { }
        }

    }

}
