/*
 * Exercises three services of the running MIDlet against the news server: the shop form and its
 * offer list, the TV guide and its paging by day, and the server list. All tests share one
 * emulator, started once in start. Each test begins and ends on the channels view and reads saved
 * settings through RecordSettings by reflection. Whenever a test points the app at another host,
 * it restores the home host in a finally block so that later tests still reach the normal data.
 */
package newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.NewsServer;

/** Shop, TV guide and server list. */
public class ServicesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Calls the static getValue of the MIDlet's RecordSettings through Phone.midletClass with an
     * empty default, so a key that was never saved compares as the empty string.
     */
    private static String setting(String key) throws Exception {
        return (String) Phone.midletClass("unnamed.RecordSettings").getMethod("getValue", String.class, String.class)
            .invoke(null, key, "");
    }

    @Test
    public void theShopListsTheOffersThatMatchTheFormAndKeepsItsValues() throws Exception {
        Phone.channels();
        // Presses right until the fourth group (index 3) is selected and the focus is no longer in
        // the side menu. Right from the menu enters the groups, so the loop also works if the
        // previous test left the focus in the menu.
        while (!Phone.field(Phone.current(), "groupIndex").equals(3) || Phone.field(Phone.current(), "inMenu").equals(true)) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitText("Find a phone"); // a text item before the fields
        assertEquals("the first field has the focus", 1, Phone.field(Phone.current(), "focusItemIndex"));
        Phone.type("Brand", "nokia");
        ((ChoiceGroup) ((Form) Phone.current()).get(3)).setSelectedIndex(1, true);
        Phone.command("OK");
        // Brand nokia together with the second colour choice should leave only the Nokia 5310
        // offer. The check below makes sure the filters dropped the Siemens and the 6300.
        Phone.waitText("2 Nokia 5310");
        assertFalse(Phone.text().contains("Siemens") || Phone.text().contains("6300"));
        Phone.command("Back");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));

        // Opening the shop a second time must show the values from the last search, and the wait
        // for the brand line proves this.
        Phone.press(Phone.FIRE);
        Phone.waitText("Brand: nokia");
        // Clearing the brand and setting a price limit with the first colour widens the search to
        // other brands but shuts out the Nokia.
        Phone.type("Brand", "");
        Phone.type("Max price", "100");
        ((ChoiceGroup) ((Form) Phone.current()).get(3)).setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.waitText("4 Siemens CX75");
        assertFalse(Phone.text().contains("Nokia 5310"));
        // The saved colour setting must begin with the selection state of the choice group: the
        // first entry on and the next two off, as set just above.
        assertTrue(setting("tpl401Colour").startsWith("1\t0\t0"));
        Phone.command("Back");
    }

    @Test
    public void theTvGuideAsksForChannelsThenShowsTheirDayAndMovesByDay() throws Exception {
        Phone.menu(4);
        Phone.waitText("Time offset, hours");
        Form form = (Form) Phone.current();
        // The channel choice group arrives after the form appears, so the test waits until it is
        // the second item before selecting it.
        Phone.waitFor("channel choice", () -> form.size() == 2);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        Phone.type("Time offset, hours", "50");
        Phone.command("OK");
        Phone.waitText("03:00 Sport TV");
        assertEquals("0", setting("TVTD"));
        assertEquals("2", setting("TVCNLS"));
        // Tomorrow's month and day are computed here from the current date, so the title check
        // works on any day.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // Key 9 moves one day forward, and the title of the list then names the new date as
        // month/day/.
        Phone.press('9');
        Phone.waitText("on " + (day.get(java.util.Calendar.MONTH) + 1) + "/" + day.get(java.util.Calendar.DAY_OF_MONTH) + "/");
        Phone.press('9');
        // The server schedules one show every four hours from 6 to 22, which gives parts 6/4=1
        // through 22/4=5. So part 5 is the day's last show, and one chosen channel gives five
        // items.
        Phone.waitText("part 5");
        for (int i = 0; i < 2; i++) { // the second while the first load runs
            Phone.display().keyPressed('3');
            Phone.display().keyReleased('3');
        }
        // The pause lets both loads finish. Exactly five items means the list holds one day and
        // not shows from both loads merged.
        Thread.sleep(1000);
        assertEquals("one day's shows", 5, ((java.util.Vector<?>) Phone.field(Phone.current(), "items")).size());

        String home = (String) Phone.staticField("PrileVex.CNewsViewApp", "serverHost");
        // Nothing is expected to answer on localhost port 1, so only a day that must be fetched
        // can show the connection error.
        Phone.callApp("setHost", "localhost:1");
        try {
            Phone.press('9'); // a day not read before
            Phone.waitText("Check the connection");
        } finally {
            Phone.callApp("setHost", home);
        }
        Phone.command("Back");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
    }

    @Test
    public void theServerListSwitchesServersAndSavesTheChoice() throws Exception {
        String home = (String) Phone.staticField("PrileVex.CNewsViewApp", "serverHost");
        Phone.menu(3);
        // The first entry in the server's list is the host the request itself was sent to.
        // Choosing it keeps the home server and saves it under host.
        Phone.waitText("Closed server");
        Phone.press(Phone.FIRE);
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        Phone.waitText("Europe");
        assertEquals(home, setting("host"));

        Phone.menu(3);
        Phone.waitText("Closed server");
        // The second entry is localhost:1: choosing it saves that host and then fails to connect.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitText("Check the connection");
        assertEquals("localhost:1", setting("host"));

        // A copy of the data file without its S lines makes the server answer the list request
        // with no entries.
        File data = File.createTempFile("nolist", ".data");
        Files.write(data.toPath(), Files.readAllLines(Paths.get("stubs/server/news.data")).stream()
            .filter(line -> !line.startsWith("S|")).collect(Collectors.toList()));
        NewsServer other = new NewsServer(data.getPath());
        // Port 0 lets the system choose a free port, which other.port() then reports.
        other.start(0);
        try {
            Phone.callApp("setHost", "localhost:" + other.port());
            // Reload fetches the channels from the new server first, so the Europe wait confirms
            // the app reached it before the server list is opened.
            Phone.callApp("reload");
            Phone.waitText("Europe");
            Phone.menu(3);
            Phone.waitText("Server list unavailable");
            Phone.command("OK"); // nothing to select
            Phone.command("Back");
            Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        } finally {
            // The server is stopped and the home host reloaded even on failure, so the next test
            // sees the normal channels again.
            other.stop();
            Phone.callApp("setHost", home);
            Phone.callApp("reload");
        }
    }
}
