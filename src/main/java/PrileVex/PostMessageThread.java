/*
 * Posts either a message (operation 1) or a list of ids (operation 2) to PostMsg.aspx and reports
 * the result on an alert screen. The constructor signs and URL-encodes the text, and buildBody
 * wraps it into a signed form body. run sends the body, turns the reply into a status and calls
 * showResult. For operation 2, a follow-up GetAttz request is made through the downloader's cache
 * reader before the result is shown. Status values 0 to 5 have fixed messages; other values,
 * including HTTP codes, are shown as numbers.
 */
package PrileVex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.TextBox;

import unnamed.Messages;
import unnamed.RecordSettings;
import unnamed.ScrollTextCanvas;
import unnamed.UrlEncoder;

public final class PostMessageThread extends Thread {
    private final CNewsViewApp app;

    private String body;
    // operation 1 posts a message, operation 2 posts a list of ids
    private int op;
    /**
     * Holds the reply's status byte, 0 for HTTP 100, the HTTP code for other non-200 replies, or
     * -1 after an exception or when the reported length is zero.
     */
    private int status;

    public PostMessageThread(CNewsViewApp owner, int operation, String content) {
        this.app = owner;
        this.op = operation;

        String text = content;
        // Only messages get the signature: before encoding, the text gains " ++[user]++ v."
        // followed by the MIDlet-Version property.
        if (this.op == 1) {
            text += " ++[" + RecordSettings.getValue("blogUser", "") + "]++ v." +
            this.app.getAppProperty("MIDlet-Version");
        }

        // Encoded once here, so buildBody appends the result unchanged.
        this.body = UrlEncoder.encode(text);
    }

    private String buildBody() {
        StringBuffer sb = new StringBuffer();

        // Operation 2 sends the text as ids; any other operation sends it as Msg.
        if (this.op == 2) {
            sb.append("ids=");
        }
        else {
            sb.append("Msg=");
        }

        sb.append(this.body);
        sb.append('&');
        sb.append("Op=");
        sb.append(Integer.toString(this.op));
        sb.append('&');
        sb.append("seed=");
        // seed carries the current time in milliseconds.
        sb.append(Calendar.getInstance().getTime().getTime());
        sb.append('&');

        sb.append("UID=");
        sb.append(Long.toString(CNewsViewApp.getUid()));

        return CNewsViewApp.buildQuery(
            sb.toString(),
            "PostMsg.aspx",
            true
        );
    }

    public final void run() {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream input = null;
        String msg;
        StringBuffer sb = new StringBuffer();

        try {
            ScrollTextCanvas ctv;

            // Operations other than 1 and 2 show no progress text.
            if (this.op == 1) {
                ctv = CNewsViewApp.getStatusCanvas(app);
                msg = Messages.getMessage(85);
                ctv.showText(msg);
            }
            else if (this.op == 2) {
                ctv = CNewsViewApp.getStatusCanvas(app);
                msg = Messages.getMessage(97) + "...";
                ctv.showText(msg);
            }

            String packet = this.buildBody();
            byte[] requestBody = packet.getBytes();

            sb.setLength(0);
            sb.append("http://");
            sb.append(CNewsViewApp.serverHost);
            sb.append("/PostMsg.aspx");

            conn = (HttpConnection)Connector.open(sb.toString(), Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
            out = conn.openDataOutputStream();

            out.write(requestBody);
            out.flush();
            out.close();

            int serverResponse;

            if ((serverResponse = conn.getResponseCode()) == HttpConnection.HTTP_OK) {
                int totalBytes = Integer.parseInt(
                    RecordSettings.getValue("totalBytes", "0")
                );

                // A negative (unknown) reported length counts as 1 byte in totalBytes.
                totalBytes += (conn.getLength() < 0L)? 1: conn.getLength();
                CNewsViewApp.settings.putValue("totalBytes", Integer.toString(totalBytes));

                input = conn.openDataInputStream();

                // The status byte is read whenever the length is non-zero, which includes an
                // unknown length of -1; a length of 0 gives status -1.
                this.status = (conn.getLength() != 0L)? input.readByte(): -1;
            }
            else if (serverResponse == 100) {
                this.status = 0;
            }
            else {
                // Other HTTP codes are kept as the status, so a 404 reply is shown with 404 by the
                // default case of showResult.
                this.status = serverResponse;
            }

            // The GetAttz request is built from the App, F and UID fields and signed through
            // buildQuery like the post.
            if (this.op == 2) {
                sb.setLength(0);
                sb.append("App=NewsDownloader");
                sb.append("&F=RU");
                sb.append("&UID=");
                sb.append(CNewsViewApp.getUid());

                packet = sb.toString();

                sb.setLength(0);
                sb.append("http://");
                sb.append(CNewsViewApp.serverHost);
                sb.append("/GetAttz.aspx?");
                sb.append(
                    CNewsViewApp.buildQuery(
                        packet,
                        "GetAttZ.aspx",
                        true
                    )
                );

                CNewsViewApp.downloader.readCache(
                    sb.toString(),
                    true
                );


                this.showResult(2);
            }

            this.showResult(this.op);
        }
        catch (OutOfMemoryError oome) {
            ScrollTextCanvas ctv = CNewsViewApp.getStatusCanvas(app);
            msg = Messages.getMessage(66);

            ctv.showText(msg);
        }
        catch (Throwable err) {
            // Any other failure sets the status to -1 and shows the error text on the status
            // canvas instead of the alert.
            this.status = -1;
            sb.setLength(0);
            Messages.appendError(sb, err);

            msg = sb.toString();

            ScrollTextCanvas ctv = CNewsViewApp.getStatusCanvas(app);
            ctv.showText(msg);
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (out != null) {
                    out.close();
                }

                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception exc) { }
        }
    }

    /**
     * Builds the result text from the status and shows it in the result alert, first recording the
     * current screen as the return screen.
     */
    private final void showResult(int operation) {
        int statusType;
        StringBuffer sb = new StringBuffer();
        String msg;

        sb.setLength(0);

        // For a message post, the text starts with message 47, followed by message 88 and the
        // status detail.
        if (operation == 1) {
            sb.append(Messages.getMessage(47));
            sb.append(". ");
        }

        sb.append(Messages.getMessage(88));
        sb.append(": ");

        switch (this.status) {

            case 0:
                // Success discards the prefix built above and shows only the success text, and the
                // stored compose box is cleared.
                sb.setLength(0);
                if (operation == 1) {
                    sb.append(Messages.getMessage(6));
                } else {
                    sb.append(Messages.getMessage(7));
                }
                sb.append(". ");

                // statusType 1 marks success; 3 marks every failure.
                statusType = 1;

                CNewsViewApp.setComposeBox(app, (TextBox)null);

                break;

            case 1:
                sb.append(Messages.getMessage(65));
                statusType = 3;

                break;

            case 2:
                sb.append(Messages.getMessage(72));
                statusType = 3;

                break;

            case 3:
                sb.append(Messages.getMessage(77));
                statusType = 3;

                break;

            case 4:
                sb.append(Messages.getMessage(73));
                statusType = 3;

                break;

            case 5:
                sb.append(Messages.getMessage(89));
                statusType = 3;

                break;

            default:
                sb.append(this.status);
                statusType = 3;

                break;

        }

        msg = sb.toString();

        CNewsViewApp.setReturnScreen(app, app.getCurrentScreen());
        CNewsViewApp.getResultAlert(app).clear();
        CNewsViewApp.getResultAlert(app).addItem(msg, statusType);
        CNewsViewApp.getDisplay().setCurrent(
            CNewsViewApp.getResultAlert(app)
        );

    }

}
