/*
 * Downloads a batch of images by id at a given width and stores their bytes in the shared
 * hashtable, keyed by the id as a decimal string. The reply is decoded and starts with a status
 * byte, and only status 0 is parsed. After parsing, the application is told that the cache is
 * loaded. An error or a non-zero status leaves the table holding whatever was stored so far, and
 * no notice is sent.
 */
package PrileVex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Hashtable;

import unnamed.HttpDownloader;
import unnamed.RecordSettings;
import unnamed.UrlEncoder;

public final class ImageCacheThread extends Thread {
    private final CNewsViewApp app;

    private int width;
    public Hashtable images;
    private String ids;

    public ImageCacheThread(CNewsViewApp owner, String ids, int width, Hashtable imageCache) {
        this.app = owner;

        this.ids = ids;
        this.width = width;
        this.images = imageCache;
    }

    public final void run() {
        StringBuffer sb = new StringBuffer();
        DataInputStream is = null;

        try {
            byte status;
            String query;

            sb.setLength(0);

            sb.append("ids=");
            sb.append(UrlEncoder.encode(this.ids));
            sb.append("&if=");
            sb.append(RecordSettings.getValue("imgfmt", "2"));
            sb.append("&op=9");

            // tse carries the current time in milliseconds.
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

            byte[] result = CNewsViewApp.downloader.download(query);

            is = new DataInputStream(
                new ByteArrayInputStream(
                    HttpDownloader.decode(result)
                )
            );

            if ((status = is.readByte()) == 0) {
                long id;
                byte[] data = null;

                int itemsCount = is.readInt();

                for (int i=0; i < itemsCount; i++) {
                    // Each entry is an int id, a data length, two strings that are read and
                    // discarded, and then the bytes.
                    id = is.readInt();
                    data = new byte[is.readInt()];

                    is.readUTF();
                    is.readUTF();

                    is.read(data);

                    // Keys use Long.toString, so id 15 is stored under "15", the same key form
                    // that ImageLoadThread uses.
                    this.images.put(Long.toString(id), data);
                }

                // Called only after every entry has been stored.
                CNewsViewApp.onImageCacheLoaded(app);

            }

        }
        catch (OutOfMemoryError oome) {

        }
        catch (Throwable err) {

        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }

            }
            catch (Throwable exc) { }
        }

    }

}
