/*
 * Keeps string settings in a Hashtable and stores them as record 1 of a named RMS record store.
 * The record holds an entry count followed by writeUTF key and value pairs. The constructor loads
 * that record. putValue updates the table and, while autoSave is false, rewrites the record at
 * once, and setAutoSave(false) also flushes. storeName and settings are static, so the latest
 * constructor call decides them for every instance and for the static methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class RecordSettings {
  private static String storeName;
  private static Hashtable settings;
  private boolean autoSave = false;

  public final void setAutoSave(boolean _auto) {
    autoSave = _auto;
    if (autoSave == false)
      save();
  }

  public RecordSettings(String _storeName) {
    storeName = _storeName;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      if (store.getNumRecords() > 0) {
        settings = deserialize(store.getRecord(1));
      } else
        settings = new Hashtable();
    } catch (Throwable th) {
    } finally {
      // A store that cannot be read leaves the settings empty, not null.
      if (settings == null)
        settings = new Hashtable();
      try {
        store.closeRecordStore();
      } catch (Throwable th) {
      }
    }
  }

  /**
   * Returns -1 when the store cannot be opened or queried.
   */
  public static int getSize() {
    int size = -1;
    try {
      RecordStore store =
              RecordStore.openRecordStore(storeName, true);
      size = store.getSize();
      store.closeRecordStore();
    } catch (Throwable th) {
      size = -1;
    }
    return (size);
  }
  public static int getSizeAvailable() {
    int size = -1;
    try {
      RecordStore store =
              RecordStore.openRecordStore(storeName, true);
      size = store.getSizeAvailable();
      store.closeRecordStore();
    } catch (Throwable th) {
      size = -1;
    }
    return (size);
  }
  /**
   * Record 1 is overwritten when present, so the store keeps a single record. Exceptions are
   * ignored.
   */
  private void save() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      byte[] data = serialize(settings);
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
    } catch (Exception e) {
    } finally {
      try {
        store.closeRecordStore();
      } catch (Throwable th) {
      }
    }
  }
  private static byte[] serialize(Hashtable data) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // A write error ends the output early, and the bytes written so far are returned.
      dos.writeInt(data.size());
      Enumeration e = data.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        String value = (String) data.get(key);
        dos.writeUTF(key);
        dos.writeUTF(value);
      }
    } catch (Exception e) {
    }
    return baos.toByteArray();
  }
  private static Hashtable deserialize(byte[] data) {
    Hashtable rc = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    try {
      // Truncated data yields the pairs read before the error. If the count itself cannot be read,
      // the result is null.
      int count = dis.readInt();
      rc = new Hashtable(count);
      for (int i = 0; i < count; i++) {
        String key = dis.readUTF();
        String value = dis.readUTF();
        rc.put(key, value);
      }
    } catch (Exception e) {
    }
    return rc;
  }

  /**
   * Needs a prior constructor call, which creates the settings table.
   */
  public static String getValue(String key, String defaultValue) {
    return settings.containsKey(key) ? (String) settings.get(key) : defaultValue;
  }
  public final void putValue(String key, String value) {
    settings.put(key, value);
    if (autoSave == false)
      save();
  }
}
