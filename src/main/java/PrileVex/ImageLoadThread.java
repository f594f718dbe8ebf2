/*
 * Downloads images for the given ids for the channel selected in the channels view. With an image
 * view, it shows the last image there; with no view, it notifies the application that the images
 * are in the cache. While it runs, a loading message appears on the image view, or on the news
 * list title when there is no view. The title is saved first and restored in finally. The decoded
 * reply is a status byte followed by id, length and byte triples, which replace the shared cache's
 * contents.
 */
package PrileVex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import unnamed.CImageView;
import unnamed.HttpDownloader;
import unnamed.Messages;
import unnamed.RecordSettings;
import unnamed.RegistrationScreen;
import unnamed.UrlEncoder;

public final class ImageLoadThread extends Thread {
    private final CNewsViewApp app;

    /**
     * Optional image view; when null, the images are only cached and onImagesLoaded is called.
     */
    private CImageView listener = null;
    private int width;
    public Hashtable cache;
    private String ids;

    public ImageLoadThread(CNewsViewApp owner, String ids, CImageView listener, int width, Hashtable imageCache) {
        this.app = owner;

        this.ids = ids;
        this.listener = listener;
        this.width = width;
        this.cache = imageCache;
    }

    public final void run() {
        StringBuffer sb = new StringBuffer();
        String old = null;
        DataInputStream is = null;

        try {
            long id;
            String query;
            byte status;

            // Saved before any change so that finally can restore the title whether loading
            // succeeds or fails.
            old = CNewsViewApp.getNewsListView(app).title;

            if (this.listener != null) {
                this.listener.setText(Messages.getMessage(33) + "...");
                // The extras command is removed while loading. It is added back only after an
                // image is shown and extras are enabled.
                this.listener.removeCommand(CNewsViewApp.cmdExtras);
            }
            else {
                sb.setLength(0);
                sb.append(Messages.getMessage(33));
                sb.append(' ');
                sb.append(Messages.getMessage(145));
                sb.append("...");

                query = sb.toString();

                CNewsViewApp.getNewsListView(app).setTitle(query);
            }

            sb.setLength(0);
            sb.append("cid=");
            // The channel id, group type and session keys are read from global state when run
            // executes, not when the thread is created.
            sb.append(CNewsViewApp.getChannelsView().getSelectedItem().itemId);

            sb.append("&ck1=");
            sb.append(RegistrationScreen.sessionKey1);
            sb.append("&ck2=");
            sb.append(RegistrationScreen.sessionKey2);

            sb.append("&dbt=");
            sb.append(CNewsViewApp.getChannelsView().getGroupType());

            sb.append("&ids=");
            sb.append(UrlEncoder.encode(this.ids));
            sb.append("&if=");
            sb.append(RecordSettings.getValue("imgfmt", "2"));
            sb.append("&log=");
            sb.append(RegistrationScreen.userId);
            sb.append("&op=4");

            sb.append("&tse=");
            sb.append(Calendar.getInstance().getTime().getTime());
            sb.append("&w=");
            sb.append(this.width);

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
            byte[] reply = CNewsViewApp.downloader.download(query);

            is = new DataInputStream(
                new ByteArrayInputStream(
                    HttpDownloader.decode(reply)
                )
            );

            // Only status 0 touches the cache, and the cache is cleared first so no earlier
            // entries remain.
            if ((status = is.readByte()) == 0) {
                byte[] data = null;

                this.cache.clear();

                int itemsCount = is.readInt();

                for (int i=0; i < itemsCount; i++) {
                    // Ids are read as longs here and as ints in ImageCacheThread; both store them
                    // under Long.toString(id) keys.
                    id = is.readLong();
                    data = new byte[is.readInt()];
                    is.read(data);

                    this.cache.put(Long.toString(id), data);
                }

                // data holds the last entry read, so with three images only the third is shown. An
                // empty reply leaves data null and falls through to onImagesLoaded even when a
                // view is present.
                if (this.listener != null && data != null) {
                    this.listener.setImage(
                        Image.createImage(
                            data, 0, data.length
                        )
                    );

                    if (CNewsViewApp.extrasEnabled) {
                        this.listener.addCommand(CNewsViewApp.cmdExtras);
                    }

                }
                else {
                    CNewsViewApp.onImagesLoaded(app);
                }
            }
            else {
                // A non-zero status is reported only on the image view; without a view, only the
                // title is restored.
                if (this.listener != null) {
                    sb.setLength(0);
                    sb.append(Messages.getMessage(88));
                    sb.append(": ");

                    sb.append(
                        CNewsViewApp.getStatusText(status)
                    );
                    this.listener.setText(sb.toString());
                }

            }

        }
        catch (OutOfMemoryError oome) {
            // With no view, out of memory makes the application free memory instead of showing
            // text.
            if (this.listener != null) {
                this.listener.setText(Messages.getMessage(66));
            }
            else {
                CNewsViewApp.freeMemory();
            }

        }
        catch (Throwable err) {
            if (this.listener != null) {
                sb.setLength(0);
                Messages.appendError(sb, err);

                this.listener.setText(sb.toString());
            }

        }
        finally {
            if (is != null) {
                try { is.close(); } catch (Throwable error) { }
            }

            CNewsViewApp.getNewsListView(app).setTitle(old);
        }

    }

}
