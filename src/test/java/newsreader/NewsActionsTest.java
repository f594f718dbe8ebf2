/*
 * Runs news actions that change state outside the current screen: hiding an item on the server,
 * writing to an item's author, copying a whole group for offline reading, and loading thumbnails
 * automatically. Each test starts from the channels view. A test that changes the MIDlet's static
 * fields or the server restores them in a finally block, because the MIDlet and the server are
 * shared by every test class.
 */
package newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Form;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** News jobs that change what the server or the cache keeps: hide, offline copy; and writing to an author. */
public class NewsActionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void channels() throws Exception {
        Phone.channels();
    }

    @Test
    public void hideSendsTheItemAndTheServerDropsItFromTheList() throws Exception {
        // Opens the selected channel, moves to the second item and hides that one.
        Phone.press(Phone.FIRE);
        Phone.waitText("Rail strike ends");
        Phone.press(Phone.RIGHT);
        Phone.command("Hide");
        Phone.waitText("Hidden");
        Phone.command("OK");
        Phone.waitFor("news list", () -> Phone.screen().equals("ArticleCanvas"));
        // An empty search reloads the full list, and the hidden "Rail strike ends" must no longer
        // be in it.
        Phone.command("Search");
        Phone.type(null, "");
        Phone.command("OK");
        Phone.waitText("Summit opens in Vienna");
        assertFalse(Phone.text().contains("Rail strike ends"));

        // A second HTTP server on a free port answers every request with one byte and no length,
        // to check that Hide still reports "Hidden" for such a reply.
        HttpServer noLength = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noLength.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: the reply gives no length
            exchange.getResponseBody().write(0);
            exchange.close();
        });
        noLength.start();
        Field host = Phone.midletClass("PrileVex.CNewsViewApp").getDeclaredField("serverHost");
        Object home = host.get(null);
        try {
            host.set(null, "localhost:" + noLength.getAddress().getPort());
            Phone.command("Hide");
            Phone.waitText("Hidden");
        } finally {
            host.set(null, home);
            noLength.stop(0);
        }
    }

    @Test
    public void writeToAuthorOpensAMessageToTheAuthor() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitText("Summit opens in Vienna");
        // "Write to author" is not on a soft key, so it is chosen through the emulator's Menu.
        Phone.menuCommand("Write to author");
        Phone.waitText("To: Reuters");
        Phone.command("Back");
        Phone.waitText("Summit opens in Vienna");
    }

    @Test
    public void downloadCopiesEveryChannelOfTheGroup() throws Exception {
        Phone.command("Download");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        // Reads the MIDlet's progressForm and joins the text of its StringItems, one per line.
        // Each channel of the group must report OK.
        Form progress = (Form) Phone.field(org.microemu.MIDletBridge.getCurrentMIDlet(), "progressForm");
        String lines = "";
        for (int i = 0; i < progress.size(); i++) {
            lines += progress.get(i) instanceof javax.microedition.lcdui.StringItem
                ? ((javax.microedition.lcdui.StringItem) progress.get(i)).getText() + "\n" : "";
        }
        assertTrue(lines, lines.contains("Europe: OK") && lines.contains("Asia: OK") && lines.contains("Archive: OK"));

        int port = Phone.server.port();
        Phone.server.stop(); // the copy is read without the server
        try {
            // Down selects the second channel, Asia, which must open from the offline copy while
            // the server is stopped. The leading "*" in the title marks the cached page.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitText("Typhoon nears Okinawa");
            assertEquals("*Asia", Phone.field(Phone.current(), "title"));
        } finally {
            // Restarts the server on the same port, because the jad written by Phone.start holds
            // that port as the server host.
            Phone.server.start(port);
            Phone.channels();
            Phone.press(Phone.UP); // back on Europe for the other tests
        }
    }

    @Test
    public void autoImagesLoadAfterTheList() throws Exception {
        // Turns on the MIDlet's static autoFetch, so the first item's thumbnail must load after
        // the list without any command. It is switched off again for later tests.
        java.lang.reflect.Field auto = Phone.midletClass("PrileVex.CNewsViewApp").getDeclaredField("autoFetch");
        auto.set(null, true);
        try {
            Phone.press(Phone.FIRE);
            Phone.waitText("Summit opens in Vienna");
            Phone.waitFor("thumbnail", () -> Phone.field(Phone.current(), "lowerImage") != null);
        } finally {
            auto.set(null, false);
        }
    }
}
