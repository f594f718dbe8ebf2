/*
 * Downloads the text of one article by id and shows it in the article view. The generation number
 * is claimed in the constructor, and the reply is used only while it is still the current article
 * request, so a newer article request makes this reply be dropped. On status 0, the reply gives a
 * new uid and the article text, which is stored on the application and displayed with the header.
 * Otherwise the status text or an error message is shown, and the view is repainted in every case.
 */
package PrileVex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import unnamed.Messages;
import unnamed.RegistrationScreen;

public final class ReadArticleThread extends Thread {
    private final CNewsViewApp app;

    private long articleId;
    private String headerPath;
    private int generation;

    public ReadArticleThread(CNewsViewApp owner, long articleId, String headerPath) {
        this.app = owner;

        this.articleId = articleId;
        this.headerPath = headerPath;

        this.generation = CNewsViewApp.nextArticleRequest();
    }

    public final void run() {
        DataInputStream is = null;
        StringBuffer sb = new StringBuffer();

        try {
            // These commands are removed while loading. Open, extras (when enabled) and channels
            // (when groups exist) come back only on success.
            CNewsViewApp.getArticleView(app).removeCommand(CNewsViewApp.cmdExtras);
            CNewsViewApp.getArticleView(app).removeCommand(CNewsViewApp.cmdOpen);
            CNewsViewApp.getArticleView(app).removeCommand(CNewsViewApp.cmdChannels);
            CNewsViewApp.getArticleView(app).removeCommand(CNewsViewApp.cmdStop);

            sb.setLength(0);
            sb.append(Messages.getMessage(33));
            sb.append("...");

            CNewsViewApp.getArticleView(app).showText(sb.toString());

            sb.setLength(0);

            sb.append("ck1=");
            sb.append(RegistrationScreen.sessionKey1);
            sb.append("&ck2=");
            sb.append(RegistrationScreen.sessionKey2);

            sb.append("&dbt=");
            sb.append(CNewsViewApp.getChannelsView().getGroupType());
            sb.append("&log=");
            sb.append(RegistrationScreen.userId);
            sb.append("&op=5");

            sb.append("&rid=");
            sb.append(this.articleId);

            sb.append("&sic=");
            sb.append(CNewsViewApp.sicCode);
            sb.append("&tse=");
            // tse is the uid plus the article id: uid 2000 and article 345 give 2345.
            sb.append(CNewsViewApp.getUid() + this.articleId);

            String query = CNewsViewApp.buildQuery(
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

            // fetch returns the bytes unchanged; unlike compressed list requests, no decode step
            // is applied.
            byte[] reply = CNewsViewApp.downloader.fetch(query, true);

            is = new DataInputStream(
                new ByteArrayInputStream(reply)
            );

            // A stale reply is discarded without being read.
            if (this.generation == CNewsViewApp.currentArticleRequest()) {
                byte status;

                if ((status = is.readByte()) == 0) {
                    CNewsViewApp.setUid(is.readLong());

                    // The header path is set first; the article text is then stored on the
                    // application and read back for display.
                    CNewsViewApp.getArticleView(app).setText(this.headerPath);
                    CNewsViewApp.getArticleView(app).clear();
                    CNewsViewApp.setArticleText(app, is.readUTF());

                    CNewsViewApp.getArticleView(app).showText(CNewsViewApp.getArticleText(app));

                    CNewsViewApp.getArticleView(app).addCommand(CNewsViewApp.cmdOpen);
                    if (CNewsViewApp.extrasEnabled) {
                        CNewsViewApp.getArticleView(app).addCommand(CNewsViewApp.cmdExtras);
                    }
                    if (CNewsViewApp.getChannelsView().groups.length > 0) {
                        CNewsViewApp.getArticleView(app).addCommand(CNewsViewApp.cmdChannels);
                    }
                }
                else {
                    CNewsViewApp.getArticleView(app).clear();
                    sb.setLength(0);
                    sb.append(Messages.getMessage(88));
                    sb.append(": ");

                    sb.append(
                        CNewsViewApp.getStatusText(status)
                    );
                    CNewsViewApp.getArticleView(app).showText(sb.toString());

                }

            }

        }
        catch (OutOfMemoryError oome) {
            // Out of memory frees memory first and then shows a fixed message.
            CNewsViewApp.freeMemory();

            CNewsViewApp.getArticleView(app).showText(
                Messages.getMessage(66)
            );

        }
        catch (Exception err) {
            Messages.appendError(sb, err);
            CNewsViewApp.getArticleView(app).showText(sb.toString());

        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }

            }
            catch (Exception exc) { }

            // Repaint runs on every path, including stale replies.
            CNewsViewApp.getArticleView(app).repaint();
        }

    }

}
