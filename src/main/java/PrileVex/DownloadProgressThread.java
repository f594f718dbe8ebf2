/*
 * Downloads the news list of each channel in a batch, one request per entry of the ids vector.
 * While it runs, it updates a gauge and appends one line per channel to a progress form. The ids,
 * types and titles vectors are read in parallel by index, so they must have equal lengths and hold
 * Integer, Byte and title values. Setting cancelled stops the loop before the next channel.
 * Whatever happens, finished is set and the channels view is shown again.
 */
package PrileVex;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import unnamed.Messages;
import unnamed.RecordSettings;
import unnamed.RegistrationScreen;

public final class DownloadProgressThread extends Thread {
    private Vector ids;
    private Vector types;
    private Vector titles;

    private Gauge gauge;
    private Form form;

    /**
     * Set true in finally once the loop ends, whether by completion, cancellation or error.
     */
    public boolean finished;
    /**
     * Checked before each channel; when set from another thread, the batch stops after the current
     * download.
     */
    public boolean cancelled;

    public DownloadProgressThread(CNewsViewApp owner, Vector ids, Vector types, Vector titles, Gauge progressGauge, Form progressForm) {
        this.ids = ids;
        this.types = types;
        this.titles = titles;
        this.gauge = progressGauge;
        this.form = progressForm;
    }

    public final void run() {
        StringBuffer sb = new StringBuffer();

        // Page size comes from settings and falls back to defaultNewsPerPage.
        int newsPerPage = Integer.parseInt(
            RecordSettings.getValue("newsperpage", Integer.toString(CNewsViewApp.defaultNewsPerPage))
        );

        int i;
        int idNumber;
        String query;

        try {
            this.cancelled = false;
            this.finished = false;

            for (i=0; i < this.ids.size() && !this.cancelled; i++) {
                sb.setLength(0);
                sb.append(Messages.getMessage(33));
                sb.append(": ");
                sb.append(i + 1);
                sb.append('/');
                sb.append(this.ids.size());

                this.gauge.setLabel(sb.toString());
                // The gauge value is 1-based: the third channel of five shows 3, and the label
                // ends in 3/5.
                this.gauge.setValue(i + 1);

                sb.setLength(0);

                sb.append("c=");
                sb.append(newsPerPage);

                idNumber = ((Integer)this.ids.elementAt(i)).intValue();
                sb.append("&cid=");
                sb.append(idNumber);
                sb.append("&ck1=");
                sb.append(RegistrationScreen.sessionKey1);
                sb.append("&ck2=");
                sb.append(RegistrationScreen.sessionKey2);

                sb.append("&dbt=");
                sb.append(((Byte)this.types.elementAt(i)).byteValue());

                // The ADFLT filter id is sent only when filtering is enabled and a non-empty value
                // is stored.
                if (CNewsViewApp.isFilterEnabled(null)) {
                    query = RecordSettings.getValue("ADFLT", "");
                    if (query.length() > 0) {
                        sb.append("&faid=");
                        sb.append(query);
                    }
                }

                // A stored fulltext value above zero adds full=1 to the request.
                if (Integer.parseInt(RecordSettings.getValue("fulltext", "0")) > 0) {
                    sb.append("&full=1");
                }

                sb.append("&log=");
                sb.append(RegistrationScreen.userId);
                sb.append("&op=15");
                // Each channel is requested from offset 0, so only its first page is fetched.
                sb.append("&s=0");
                sb.append("&sic=");
                sb.append(CNewsViewApp.sicCode);

                sb.append("&tse=");
                // tse is the current uid plus the channel id; for example, uid 1000 and channel 7
                // give 1007.
                sb.append(CNewsViewApp.getUid() + idNumber);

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

                // A null reply selects message 50 for this channel's line; any other reply selects
                // message 49.
                byte[] reply = CNewsViewApp.downloader.fetch(query, true);

                sb.setLength(0);
                sb.append(this.titles.elementAt(i));
                sb.append(": ");
                if (reply != null) {
                    sb.append(
                        Messages.getMessage(49)
                    );
                }
                else {
                    sb.append(
                        Messages.getMessage(50)
                    );
                }

                this.form.append(sb.toString());

            }

        }
        catch (Throwable err) { }
        finally {
            // The references are dropped before finished is set, and the channels view is shown on
            // every path, including after an error.
            this.ids = null;
            this.gauge = null;
            this.form = null;

            this.finished = true;

            CNewsViewApp.getDisplay().setCurrent(
                CNewsViewApp.getChannelsView()
            );
        }

    }

}
