package unnamed;

import java.util.Calendar;
import java.util.Vector;

public final class ByteCache extends HttpDownloader {
  private Vector entries;
  public final long getCacheSize() {
    long size = 0;
    for (int i = entries.size() - 1; i >= 0; i--) {
      final byte[] b = (byte[])entries.elementAt(i);
      if (b != null)
        size += b.length;
    }
    return (size);
  }
  public final long getLastModified() {
    return ((int)Runtime.getRuntime().freeMemory());
  }
  public final void init() {
    entries = new Vector();
  }
  public final void reset() {
    entries.removeAllElements();
    entries = null;
  }
  public final synchronized byte[] readCache(final String url, final boolean remove) {
    byte[] entry = null;
    for (int i = entries.size() - 1; i >= 0; i--) {
      entry = (byte[])entries.elementAt(i);
      if (url.compareTo(readString(entry)) == 0) {
        if (readTimestamp(entry, url) + (timeoutSeconds * 60000L) <= Calendar.getInstance().getTime().getTime()) {
          entries.removeElementAt(i);
          return (null);
        }
        if (remove) {
          entries.removeElementAt(i);
          return (null);
        }
        final byte[] b = new byte[entry.length - 9 - url.length()];
        System.arraycopy(entry, 9 + url.length(), b, 0, entry.length - 9 - url.length());
        return (b);
      }
    }
    return (null);
  }
  public final synchronized void writeCache(final String url, final byte[] b) {
    final byte[] entry = new byte[url.length() + 1/*\u0000*/ + 8/*timeStamp*/ + b.length];
    writeHeader(entry, url);
    System.arraycopy(b, 0, entry, 9 + url.length(), b.length);
    entries.addElement(entry);
  }
  public final synchronized void onOpen() {
    entries.removeAllElements();
  }
  public final synchronized void onClose() {
    final int size = entries.size();
    final long systemTime = Calendar.getInstance().getTime().getTime();
    for (int i = size - 1; i >= 0; i--) {
      final byte[] b = (byte[])entries.elementAt(i);
      final long recordTime = readTimestamp(b, readString(b));
      if (recordTime + (timeoutSeconds * 60000L) <= systemTime)
        entries.removeElementAt(i);
    }
    entries.trimToSize();
  }
}
