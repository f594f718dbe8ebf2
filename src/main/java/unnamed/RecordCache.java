/*
 * Caches downloaded bytes in the RecordStore named GMJ, one record per source string. Each record
 * holds a header written by writeHeader, then the payload starting at byte 9 plus the source
 * length. readCache and onClose compare each record's stored timestamp with timeoutSeconds*60*1000
 * ms to drop expired entries, and onOpen wipes and reopens the store. The synchronized methods
 * share one store and enumeration, so scans and writes do not interleave.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordCache extends HttpDownloader
{
   private RecordStore store;
   private RecordEnumeration recordEnum;

   /**
    * Returns the store's size in bytes, or -1 when the store is not open or the call fails.
    */
   public final long getCacheSize()
   {
      long result = -1;
      try
      {
         result = store.getSize();
      }
      catch (Throwable e) {}

      return result;
   }

   /**
    * Returns the store's remaining free space from getSizeAvailable, or -1 on failure.
    */
   public final long getLastModified()
   {
      long result = -1;
      try
      {
         result = store.getSizeAvailable();
      }
      catch (Throwable e) {}

      return result;
   }

   /**
    * Errors are ignored. Leaving both fields null makes readCache and onClose skip their scans
    * until init runs.
    */
   public final void reset()
   {
      try
      {
         recordEnum.destroy();
      }
      catch (Throwable e) {}
      recordEnum = null;
      try
      {
         store.closeRecordStore();
      }
      catch (Throwable e) {}
      store = null;
   }

   public final synchronized void onOpen()
   {
      // The store is closed before deleteRecordStore, and init then recreates it empty.
      reset();

      try
      {
         RecordStore.deleteRecordStore("GMJ");
      }
      catch (Throwable e) {}

      init();
   }

   public final synchronized void onClose()
   {
      if (recordEnum != null)
      {
         recordEnum.reset();
         while (recordEnum.hasNextElement())
         {
            try
            {
               long now = Calendar.getInstance().getTime().getTime();
               int id = recordEnum.nextRecordId();
               byte[] record = store.getRecord(id);
               String source = readString(record);
               long timestamp = readTimestamp(record, source);
               // With timeoutSeconds 5, the limit is 300000 ms after the stored timestamp. A
               // record that fails to read is skipped, and rebuild afterwards drops deleted ids
               // from the enumeration.
               if (timestamp + (long)timeoutSeconds * 60 * 1000 < now)
               {
                  store.deleteRecord(id);
               }
            }
            catch (Exception e) {}
         }

         recordEnum.rebuild();
      }
   }

   public final void init()
   {
      try
      {
         // Creates the store if it is missing. On failure the fields keep their earlier values
         // (null after reset), so reads return null and writes are ignored.
         store = RecordStore.openRecordStore("GMJ", true);
         recordEnum = store.enumerateRecords(null, null, false);
      }
      catch (Throwable e) {}
   }

   public final synchronized byte[] readCache(String source, boolean deleteOld)
   {
      byte[] result = null;

      if (recordEnum != null)
      {
         recordEnum.reset();
         while (recordEnum.hasNextElement())
         {
            try
            {
               int id = recordEnum.nextRecordId();
               byte[] record = store.getRecord(id);
               String name = readString(record);
               // Only the first record with an equal name is examined; each branch below then ends
               // the scan.
               if (source.compareTo(name) == 0)
               {
                  long now = Calendar.getInstance().getTime().getTime();
                  long timestamp = readTimestamp(record, name);

                  if (timestamp + (long)timeoutSeconds * 60 * 1000 > now)
                  {
                     // deleteOld removes even a fresh entry and returns null; an expired entry is
                     // always deleted.
                     if (!deleteOld)
                     {
                        // The payload follows 9 header bytes plus the source length. For example,
                        // source "abc" in a 20-byte record gives an 8-byte result copied from
                        // offset 12.
                        result = new byte[record.length - 9 - source.length()];
                        System.arraycopy(record, 9 + source.length(), result, 0, record.length - 9 - source.length());
                        break;
                     }
                     else
                     {
                        store.deleteRecord(id);
                        recordEnum.rebuild();
                        result = null;
                        break;
                     }
                  }
                  else
                  {
                     store.deleteRecord(id);
                     recordEnum.rebuild();
                     result = null;
                     break;
                  }
               }
            }
            catch (Throwable e)
            {
               // Any error ends the scan, and the method returns result as it stands, which is
               // null here.
               break;
            }
         }
      }

      return result;
   }

   public final synchronized void writeCache(String source, byte[] value)
   {
      // Same layout readCache expects. A null source or value throws here, before the try.
      byte[] record = new byte[1 + source.length() + 8 + value.length];
      writeHeader(record, source);
      System.arraycopy(value, 0, record, 9 + source.length(), value.length);

      try
      {
         store.addRecord(record, 0, record.length);
         recordEnum.rebuild();
      }
      catch (Throwable e) {}
   }
}
