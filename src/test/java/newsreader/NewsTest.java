/*
 * Drives the news list of the first channel through paging, searching, opening articles and
 * images, thumbnails and comments, and reads the list's fields by reflection to check page numbers
 * and item counts. Before each test it returns to the channels view and opens the first channel,
 * so every test starts on page 1 of the Europe list.
 */
package newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The news jobs, from the channels view, against the stand-in server. */
public class NewsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Back in the channels view, then opens the first channel (World / Europe). */
    @Before
    public void openEurope() throws Exception {
        Phone.channels();
        Phone.command("Select");
        Phone.waitText("Summit opens in Vienna");
    }

    private static Object newsList() {
        return Phone.current();
    }

    /**
     * bookmarkCount holds the current page number, counted from 1.
     */
    private static int page() {
        return (Integer) Phone.field(newsList(), "bookmarkCount");
    }

    private static int items() {
        return ((java.util.Vector<?>) Phone.field(newsList(), "items")).size();
    }

    @Test
    public void theNewsListPagesSearchesAndMarksCachedPages() throws Exception {
        // The channel has 12 items at 10 per page, so page 1 holds 10 and page 2 holds 2. Key '9'
        // goes to the next page and '3' to the previous one.
        assertEquals(10, items());
        Phone.press('9');
        Phone.waitText("Bike lanes for Paris");
        assertEquals(2, page());
        assertEquals(2, items());
        Phone.press('3');
        Phone.waitText("Summit opens in Vienna");
        assertEquals(1, page());
        // The "*" before the channel name marks a page taken from the cache.
        assertEquals("*Europe", Phone.field(newsList(), "title"));

        // First reaches "Go to page" through the emulator's Menu and leaves with Back, then uses
        // it again from the soft keys and enters page 2.
        Phone.menuCommand("Go to page");
        Phone.command("Back");
        Phone.waitFor("news list", () -> Phone.screen().equals("ArticleCanvas"));
        Phone.command("Go to page");
        Phone.type(null, "2");
        Phone.command("OK");
        Phone.waitText("Bike lanes for Paris");

        Phone.command("Search");
        Phone.type(null, "n"); // every title but "Markets close higher"
        Phone.command("OK");
        // 11 of the 12 titles match "n", so the search gives 10 on page 1, where Bike is absent,
        // and 1 on page 2, as checked just below.
        Phone.waitFor("search result", () -> Phone.text().contains("Snow in the Alps") && !Phone.text().contains("Bike"));
        assertFalse(Phone.text().contains("Markets"));
        Phone.press('9');
        Phone.waitFor("second page of the search", () -> page() == 2 && Phone.text().contains("Bike"));
        assertEquals(1, items());
        Phone.command("Go to page");
        Phone.type(null, "1");
        Phone.command("OK");
        Phone.waitFor("first page of the search", () -> page() == 1 && Phone.text().contains("Snow in the Alps"));
        assertFalse(Phone.text().contains("Markets"));
        // An empty search brings back the unfiltered list of 10 items per page.
        Phone.command("Search");
        Phone.type(null, "");
        Phone.command("OK");
        Phone.waitText("Summit opens in Vienna");
        assertEquals(10, items());
    }

    @Test
    public void openShowsTheArticleOrTheImage() throws Exception {
        // Open shows the article's text below a heading of the form channel/title.
        Phone.command("Open");
        Phone.waitText("Leaders of twelve countries met in Vienna");
        assertTrue(Phone.text().contains("Europe/Summit opens in Vienna"));
        Phone.command("Back");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // The third item, at currentIndex 2, is an image. Fire opens it in CImageView, and Right
        // must scroll it so that offsetX becomes positive.
        Phone.waitFor("third item", () -> Phone.field(Phone.current(), "currentIndex").equals(2));
        Phone.press(Phone.FIRE);
        Phone.waitFor("image", () -> Phone.screen().equals("CImageView") && Phone.field(Phone.current(), "image") != null);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("scrolled", () -> (Integer) Phone.field(Phone.current(), "offsetX") > 0);
        Phone.command("Channels");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
    }

    @Test
    public void imagesOfTheListShowWithTheirItems() throws Exception {
        // Images loads thumbnails, so the first item shows one. The next item has none, so
        // lowerImage must become null after Right.
        Phone.command("Images");
        Phone.waitFor("thumbnail", () -> Phone.field(Phone.current(), "lowerImage") != null);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("no thumbnail", () -> Phone.field(Phone.current(), "lowerImage") == null);
    }

    @Test
    public void commentsArePostedAndListed() throws Exception {
        Phone.menuCommand("Comments");
        Phone.waitFor("comments", () -> "Comments".equals(Phone.field(Phone.current(), "title")));
        Phone.command("Options");
        // With an empty user name in the options, an empty comment is refused with "Nothing to
        // send".
        Phone.type("User name", "");
        Phone.command("OK");
        Phone.command("OK");
        Phone.waitText("Nothing to send");

        Phone.command("OK");
        Phone.command("Options");
        Phone.type("User name", "Tom");
        Phone.command("OK");
        Phone.type(null, "Good news");
        Phone.command("OK");
        Phone.waitText("OK");
        Phone.command("OK");
        Phone.waitText("Tom: ");
        assertTrue(Phone.text().contains("Good news"));
        int comments = items();
        // Sends the static loadCommand twice in a row, the second while the first load runs. After
        // a second, the comment count must match the one before, so the extra load added no items.
        Command load = (Command) Phone.staticField("unnamed.NewsSearchForm", "loadCommand");
        Phone.display().commandAction(load, Phone.current());
        Phone.display().commandAction(load, Phone.current()); // while the first load runs
        Thread.sleep(1000);
        assertEquals(comments, items());
        Phone.command("Back");
        Phone.waitText("Summit opens in Vienna");
    }
}
