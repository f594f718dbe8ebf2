/*
 * Checks the channels view the MIDlet shows after start: moving between items, groups and the side
 * menu, and locking the keys with a long #. It also covers the long presses of * and 0, the
 * full-screen switch on a short 0, and the error text when the server does not answer. The
 * key-lock and full-screen state are read from static fields of CNewsViewApp by reflection. Each
 * test ends on the channels view with the home host, so the next test can start from there.
 */
package newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheChannelGroupsAndMovesBetweenThem() throws Exception {
        assertEquals("MenuCanvas", Phone.screen());
        assertTrue(Phone.text().contains("World"));
        Phone.press(Phone.DOWN);
        Phone.waitFor("second item", () -> Phone.field(Phone.current(), "itemIndex").equals(1));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("sport group", () -> Phone.field(Phone.current(), "groupIndex").equals(1));
        assertTrue(Phone.text().contains("Football"));
        // The first left goes back from the sport group to group 0, and the second moves the focus
        // into the side menu.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor("menu", () -> Phone.field(Phone.current(), "inMenu").equals(true));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("groups", () -> Phone.field(Phone.current(), "inMenu").equals(false));
    }

    @Test
    public void keysLockFullScreenAndLongZeroReturnToTheChannels() throws Exception {
        Phone.hold('#');
        Phone.waitFor("lock", () -> Phone.display().getCurrent() != null && lockedKeys());
        // While the keys are locked, right and Select must have no effect: group 0 stays selected
        // and the channels view stays on screen.
        Phone.press(Phone.RIGHT);
        Phone.command("Select");
        assertEquals(0, Phone.field(Phone.current(), "groupIndex"));
        assertEquals("MenuCanvas", Phone.screen());
        Phone.hold('#');
        Phone.waitFor("unlock", () -> !lockedKeys());

        boolean before = (Boolean) Phone.staticField("PrileVex.CNewsViewApp", "fullScreen");
        Phone.press(Phone.FIRE);
        Phone.waitFor("news list", () -> Phone.screen().equals("ArticleCanvas"));
        Phone.hold('*');
        assertEquals("the release of a long * is no short *", false, Phone.staticField("unnamed.ArticleCanvas", "autoScroll"));
        Phone.hold('0'); // released on the channels view
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        // The pause gives a short 0, if one were wrongly fired on release, time to switch the
        // full-screen mode before the check.
        Thread.sleep(300);
        assertEquals("the release of the long 0 is no short 0", before, fullScreen());

        // Two short presses of 0 switch full screen and then back, so the test ends in the mode it
        // started with.
        Phone.press('0');
        Phone.waitFor("full screen toggled", () -> fullScreen() != before);
        Phone.press('0');
        Phone.waitFor("full screen back", () -> fullScreen() == before);
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheErrorText() throws Exception {
        String host = (String) Phone.staticField("PrileVex.CNewsViewApp", "serverHost");
        Phone.channels();
        Phone.press(Phone.LEFT);
        Phone.waitFor("menu", () -> Phone.field(Phone.current(), "inMenu").equals(true));
        // Nothing is expected to answer on localhost port 1, so the reload must end in the error
        // text.
        Phone.callApp("setHost", "localhost:1");
        Phone.callApp("reload");
        Phone.waitText("Check the connection");
        assertEquals(false, Phone.field(Phone.current(), "inMenu"));
        Phone.command("Select");
        // The home host and a fresh reload bring back the normal channels for the tests that
        // follow.
        Phone.callApp("setHost", host);
        Phone.callApp("reload");
        Phone.waitText("Europe");
    }

    /**
     * Turns any reflection failure into an AssertionError, so the helper needs no throws clause
     * and can be used inside the wait conditions.
     */
    private static boolean lockedKeys() {
        try {
            return (Boolean) Phone.staticField("PrileVex.CNewsViewApp", "keysLocked");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean fullScreen() {
        try {
            return (Boolean) Phone.staticField("PrileVex.CNewsViewApp", "fullScreen");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
