/*
 * Calls the MIDlet's classes directly, without going through its screens. It checks the rules that
 * start-up rests on: query signing against the server's check, inflating answers and the cache
 * record header. It also covers expiry and purging in both caches, the channels view on data that
 * stops early, the language file and the settings store. The emulator is started once, for the
 * record store. Two tests use a store named rules: the download test, through
 * CNewsViewApp.settings, and the settings test.
 */
package newsreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import PrileVex.CNewsViewApp;
import stubserver.NewsServer;
import unnamed.ByteCache;
import unnamed.HttpDownloader;
import unnamed.MenuCanvas;
import unnamed.Messages;
import unnamed.RecordCache;
import unnamed.RecordSettings;

/** The rules the start rests on: signature, inflate, the download cache, the settings store. */
public class StartRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(); // RMS needs the emulator
    }

    @Test
    public void theServerAcceptsOnlyTheSignatureOfItsKeyAndQuery() throws Exception {
        // With true, buildQuery appends a sig parameter. NewsServer.signed recomputes the hex
        // hashCode of the key plus everything before &sig=, so a changed cid or another key must
        // fail the check.
        String query = CNewsViewApp.buildQuery("c=10&cid=101&op=15", "G87Data02.aspx", true);
        assertTrue(NewsServer.signed(query, "G87Data02.aspx"));
        assertFalse(NewsServer.signed(query.replace("cid=101", "cid=102"), "G87Data02.aspx"));
        assertFalse(NewsServer.signed(query, "Blog.aspx"));
        assertEquals("op=18", CNewsViewApp.buildQuery("op=18", "Blog.aspx", false));

        CNewsViewApp.settings = new RecordSettings("rules"); // download counts the traffic there
        HttpDownloader client = new HttpDownloader();
        // A sig of 0 does not match the check, so the server answers with the single status byte
        // 2. For op=1 on GData.aspx it sends that byte without compressing it.
        byte[] refused = client.download("http://localhost:" + Phone.server.port() + "/GData.aspx?op=1&sig=0");
        assertArrayEquals(new byte[] { 2 }, refused);
    }

    @Test
    public void answersAreInflatedAndBrokenOnesGiveNull() throws Exception {
        byte[] data = "channels and news".getBytes("UTF-8");
        // NewsServer.zip writes a zlib stream through DeflaterOutputStream. Plain text is not a
        // valid zlib stream, so decode must give null for it.
        assertArrayEquals(data, HttpDownloader.decode(NewsServer.zip(data)));
        assertNull(HttpDownloader.decode(data));
    }

    @Test
    public void theCacheHeaderKeepsTheUrlAndTheTime() {
        String url = "http://host/GData.aspx?op=5";
        byte[] record = new byte[url.length() + 9];
        // The time is taken before and after writeHeader, so the stored stamp must fall between
        // the two readings.
        long before = System.currentTimeMillis();
        HttpDownloader.writeHeader(record, url);
        assertEquals(url, HttpDownloader.readString(record));
        long stamp = HttpDownloader.readTimestamp(record, url);
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
    }

    @Test
    public void cachedEntriesExpireAfterTheTimeout() throws Exception {
        ByteCache memory = new ByteCache();
        RecordCache records = new RecordCache();
        for (HttpDownloader cache : new HttpDownloader[] { memory, records }) {
            cache.writeCache("a", new byte[] { 1, 2 });
            assertArrayEquals(new byte[] { 1, 2 }, cache.readCache("a", false));
            assertNull(cache.readCache("b", false));
            // With a timeout of 0 and a 5 ms pause, the entry written above counts as expired.
            cache.timeoutSeconds = 0;
            Thread.sleep(5);
            assertNull(cache.readCache("a", false));
            // The read below still finds nothing with 60 seconds restored. This shows that the
            // expired read removed the entry rather than just skipping it.
            cache.timeoutSeconds = 60;
            assertNull(cache.readCache("a", false));
        }
    }

    @Test
    public void closingTheCachesPurgesOnlyOldEntries() throws Exception {
        RecordCache records = new RecordCache();
        records.onOpen();
        for (HttpDownloader cache : new HttpDownloader[] { new ByteCache(), records }) {
            cache.writeCache("first", new byte[] { 1 });
            cache.writeCache("second", new byte[] { 2 });
            // With the 60 second timeout both entries are fresh, so closing must keep them.
            cache.onClose();
            assertArrayEquals(new byte[] { 1 }, cache.readCache("first", false));
            assertArrayEquals(new byte[] { 2 }, cache.readCache("second", false)); // the last scan stops here
            Thread.sleep(5);
            // After a 5 ms pause and with a timeout of 0, both entries count as old, so this close
            // must purge both. The timeout goes back to 60 before the reads, so those reads test
            // purging and not expiry.
            cache.timeoutSeconds = 0;
            cache.onClose();
            cache.timeoutSeconds = 60;
            assertNull(cache.readCache("first", false));
            assertNull(cache.readCache("second", false));
        }
    }

    @Test
    public void theChannelsViewKeepsNoSelectionInAnEmptyGroupNorHalfReadGroups() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Uses the layout the server writes for the channel groups: the time, the group count, and
        // then for each group an id, a byte, an int, the name and a channel count. The first group
        // here is complete but has no channels.
        out.writeLong(0);
        out.writeInt(2); // the second group is cut off
        out.writeInt(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeUTF("Empty");
        out.writeInt(0);
        MenuCanvas view = new MenuCanvas();
        view.load(new ByteArrayInputStream(bytes.toByteArray()));
        view.keyPressed(view.getKeyCode(Canvas.RIGHT));
        view.keyPressed(view.getKeyCode(Canvas.RIGHT));
        // Only the complete, empty group may be kept, so moving right twice must leave no group
        // selected.
        assertEquals(-1, Phone.field(view, "groupIndex"));

        // Appending a second empty group to the same stream completes the count of 2, so both
        // groups now load but neither has a channel.
        out.writeInt(2);
        out.writeByte(1);
        out.writeInt(0);
        out.writeUTF("Other");
        out.writeInt(0);
        view.load(new ByteArrayInputStream(bytes.toByteArray()));
        view.keyPressed(view.getKeyCode(Canvas.DOWN));
        assertEquals(-1, Phone.field(view, "itemIndex"));
        view.keyPressed(Canvas.KEY_NUM3);
        assertEquals(-1, Phone.field(view, "itemIndex"));
    }

    @Test
    public void theLanguageFileLoadsOnAPlainRuntime() {
        assertTrue(Messages.loadMessages()); // no emulator rewrites the lookup here
    }

    @Test
    public void settingsSurviveANewInstance() {
        new RecordSettings("rules").putValue("theme", "3");
        new RecordSettings("other").putValue("theme", "1");
        // After the other store was created, the rules store is opened again. The static getValue
        // is expected to read from it and still find the 3 saved earlier.
        new RecordSettings("rules");
        assertEquals("3", RecordSettings.getValue("theme", "0"));
        assertEquals("x", RecordSettings.getValue("missing", "x"));
    }
}
