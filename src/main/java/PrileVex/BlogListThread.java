/*
 * Fetches one page of blog list entries on a background thread and fills the blog list view with
 * them. It claims a request token from the application first, so if a newer request starts, this
 * one's result is dropped. While the download runs, the view is cleared and shows a loading
 * message. The reply is decoded and parsed into NewsItemType entries stored on the application,
 * and each entry is added as a text row. Every failure ends up as the message shown in the view.
 */
package PrileVex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import unnamed.HttpDownloader;
import unnamed.Messages;

public final class BlogListThread extends Thread {
    private final CNewsViewApp app;
    public byte[] response;

    /**
     * Page size asked for. A reply holding at least this many entries adds the next-page command.
     */
    private int count;
    /**
     * Offset of the first entry, sent as the s parameter.
     */
    private int start;
    private int token;
    private int channelId;

    public BlogListThread(CNewsViewApp owner, int channelId, int marker, int count) {
        this.app = owner;

        this.channelId = channelId;
        this.start = marker;
        this.count = count;
    }

    public final void run() {
        StringBuffer sb = new StringBuffer();
        String topLine = "";
        String query;

        try {
            // The token is taken at the start of run, not in the constructor. If another list
            // request starts before this one finishes, currentBlogRequest changes and this
            // thread's results and messages are discarded.
            this.token = CNewsViewApp.nextBlogRequest();

            CNewsViewApp.getBlogListView(this.app).clear();

            query = Messages.getMessage(33) + "...";
            CNewsViewApp.getBlogListView(this.app).setEmptyMessage(query);
            CNewsViewApp.getBlogListView(this.app).repaint();

            sb.setLength(0);
            sb.append("http://");
            sb.append(CNewsViewApp.serverHost);
            sb.append("/Blog/Blog.aspx?");

            sb.append("c=");
            sb.append(this.count);
            sb.append("&cid=");
            sb.append(this.channelId);
            sb.append("&op=18");
            sb.append("&s=");
            sb.append(this.start);

            sb.append("&srt=");
            sb.append(CNewsViewApp.getSortMethod(this.app));

            // The sort method is stored under SORTMETHOD each time a list is requested.
            CNewsViewApp.settings.putValue("SORTMETHOD", Integer.toString(CNewsViewApp.getSortMethod(this.app)));

            this.response = CNewsViewApp.downloader.download(sb.toString());

            // A stale request returns before parsing, and the finally block then only repaints,
            // leaving the newer request's content alone.
            if (this.token != CNewsViewApp.currentBlogRequest()) {
                return;
            }

            if (this.response != null) {
                // A reply of a single byte is a status code rather than a list, and its text is
                // shown after message 88.
                if (this.response.length > 1) {
                    int x;

                    DataInputStream is = new DataInputStream(
                        new ByteArrayInputStream(
                            HttpDownloader.decode(this.response)
                        )
                    );

                    // The leading count is divided by four, matching the four strings read per
                    // entry. For example, a value of 20 yields 5 entries.
                    x = is.readInt() / 4;
                    CNewsViewApp.setBlogItems(app, new NewsItemType[x]);

                    for (int i=0; i < x; i++) {
                        CNewsViewApp.getBlogItems(app)[i] = new NewsItemType(
                            this.app,
                            Integer.parseInt(is.readUTF()),
                            is.readUTF(),
                            is.readUTF(),
                            Integer.parseInt(is.readUTF())
                        );

                        // Each row reads as the title, a space, then the source and kind label in
                        // brackets, as in "Title [src Label]". The source and its trailing space
                        // are skipped when empty, and the label is skipped when null.
                        sb.setLength(0);
                        sb.append(CNewsViewApp.getBlogItems(app)[i].title);
                        sb.append(' ');
                        sb.append('[');

                        if (CNewsViewApp.getBlogItems(app)[i].source != null &&
                            CNewsViewApp.getBlogItems(app)[i].source.length() > 0) {
                            sb.append(CNewsViewApp.getBlogItems(app)[i].source);
                            sb.append(' ');
                        }

                        if (CNewsViewApp.getBlogItems(app)[i].getKindLabel() != null) {
                            sb.append(CNewsViewApp.getBlogItems(app)[i].getKindLabel());
                        }

                        sb.append(']');

                        CNewsViewApp.getBlogListView(this.app).addItem(
                            sb.toString()
                        );
                    }

                    // A full page offers the next-page command; a short page omits it.
                    if (x >= this.count) {
                        CNewsViewApp.getBlogListView(this.app).addCommand(
                            CNewsViewApp.getNextPageCommand()
                        );
                    }
                }
                else {
                    sb.setLength(0);
                    sb.append(Messages.getMessage(88));
                    sb.append(": ");

                    sb.append(
                        CNewsViewApp.getBlogStatusText(this.response[0])
                    );

                    topLine = sb.toString();
                }
            }
            else {
                sb.setLength(0);
                sb.append(Messages.getMessage(88));
                sb.append(": ");

                sb.append(
                    Messages.getMessage(102)
                );
                sb.append(". ");

                topLine = sb.toString();
            }
        }
        catch (OutOfMemoryError oome) {
            // Out of memory shows a fixed message instead of the error text.
            topLine = Messages.getMessage(66);
        }
        catch (Throwable err) {
            sb.setLength(0);
            Messages.appendError(sb, err);
            topLine = sb.toString();
        }
        finally {
            // On success topLine is still empty, so the empty-list message is cleared. Only the
            // current request may set this message.
            if (this.token == CNewsViewApp.currentBlogRequest()) {
                CNewsViewApp.getBlogListView(this.app).setEmptyMessage(topLine);
            }
            CNewsViewApp.getBlogListView(this.app).repaint();
        }

    }

}
