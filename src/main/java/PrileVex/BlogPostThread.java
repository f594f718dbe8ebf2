/*
 * Sends the text given to the constructor as a blog post over an HTTP POST and shows the outcome
 * on the blog post view. buildBody assembles the form body from stored blog credentials and the
 * text. run opens the connection, writes the body and reads a one-byte status, which
 * getBlogStatusText turns into the message shown. Each exception path also ends by showing text,
 * and the streams and connection are closed in finally.
 */
package PrileVex;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.Messages;
import unnamed.RecordSettings;
import unnamed.UrlEncoder;

public final class BlogPostThread extends Thread {
    private final CNewsViewApp app;

    private String text = null;

    public BlogPostThread(CNewsViewApp owner, String draftName) {
        this.app = owner;

        // Sent URL-encoded as the gre field of the request body.
        this.text = draftName;
    }

    private String buildBody() {
        String userName;
        String password;
        StringBuffer sb = new StringBuffer();

        // Credentials come from the record store and default to empty strings when not set.
        userName = RecordSettings.getValue("blogUser", "");
        password = RecordSettings.getValue("blogPass", "");

        sb.setLength(0);
        sb.append("bn=");

        sb.append(UrlEncoder.encode(userName));
        sb.append("&gre=");

        sb.append(
            UrlEncoder.encode(this.text)
        );

        sb.append("&op=20");
        sb.append("&p=");

        sb.append(UrlEncoder.encode(password));
        sb.append("&un=");

        sb.append(
            UrlEncoder.encode(userName)
        );

        // buildQuery turns the plain field list into the final body for Blog.aspx. It is called
        // with false here, while the GData requests pass true.
        String reply = CNewsViewApp.buildQuery(
            sb.toString(),
            "Blog.aspx",
            false
        );

        sb.setLength(0);
        sb.append(reply);

        // spf gets the buffer length measured after "&spf=" is appended, so it equals the reply
        // length plus 5. For example, a 120-character reply gives spf=125.
        sb.append("&spf=");
        sb.append(sb.length());

        return sb.toString();
    }

    public final void run() {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream input = null;
        int serverResponse;

        byte status = 0;
        StringBuffer sb = new StringBuffer();

        try {
            sb.setLength(0);
            sb.append(Messages.getMessage(85));
            sb.append("...");

            CNewsViewApp.getBlogPostView(app).showText(sb.toString());

            String packet = this.buildBody();
            byte[] requestBody = packet.getBytes();

            sb.setLength(0);
            sb.append("http://");
            sb.append(CNewsViewApp.serverHost);
            sb.append("/Blog/Blog.aspx");

            conn = (HttpConnection)Connector.open(sb.toString(), Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);

            conn.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded"
            );
            // Content-Length is taken from the byte array that is written, not from the string
            // length.
            conn.setRequestProperty(
                "Content-Length", Integer.toString(requestBody.length)
            );
            conn.setRequestProperty(
                "Connection", "close"
            );

            out = conn.openDataOutputStream();

            out.write(requestBody);
            out.flush();
            out.close();

            // A 200 reply adds the reported content length to the stored totalBytes counter and
            // reads the first body byte as the status. When the reported length is not positive,
            // the status becomes -1.
            if ((serverResponse = conn.getResponseCode()) == HttpConnection.HTTP_OK) {
                int totalBytes = Integer.parseInt(
                    RecordSettings.getValue("totalBytes", "0")
                );

                totalBytes += conn.getLength();
                CNewsViewApp.settings.putValue("totalBytes", Integer.toString(totalBytes));

                input = conn.openDataInputStream();

                status = (conn.getLength() > 0L)? input.readByte(): (byte)-1;

            }
            else if (serverResponse == 100) {
                status = 0;
            }

            CNewsViewApp.getBlogPostView(app).showText(
                CNewsViewApp.getBlogStatusText(status)
            );

        }
        catch (OutOfMemoryError oome) {
            // Out of memory shows a fixed message rather than the error description.
            CNewsViewApp.getBlogPostView(app).showText(
                Messages.getMessage(66)
            );

        }
        catch (Throwable err) {
            sb.setLength(0);
            Messages.appendError(sb, err);

            CNewsViewApp.getBlogPostView(app).showText(
                sb.toString()
            );
        }
        finally {
            // Close errors are swallowed, so cleanup never replaces the message already shown.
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

}
