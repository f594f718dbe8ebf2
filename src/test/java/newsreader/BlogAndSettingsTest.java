package newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Blogs, feedback and settings, from the app's own screens. */
public class BlogAndSettingsTest {
    /**
     * Phone.start starts the server and the MIDlet only on its first call, so this class shares
     * them with the other test classes.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Channels-view menu entry 2 opens the settings form. Each value goes into the text field with
     * that label, and Save returns to the channels view, where the helper waits.
     */
    private static void settings(String blogUser, String password, String blogPageSize) throws Exception {
        Phone.menu(2);
        Phone.type("User name", blogUser);
        Phone.type("Password", password);
        Phone.type("Blog page size", blogPageSize);
        Phone.command("Save");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
    }

    private static void openAnnasBlog() throws Exception {
        Phone.channels();
        // Moves right through the channels view until its groupIndex field reads 2, the group
        // whose entry opens the blog.
        while (!Phone.field(Phone.current(), "groupIndex").equals(2)) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        // A CList alone is not enough, because the list must have loaded; blog entries carry a
        // bracketed kind such as "[phone photo]", so a "]" in the text marks them.
        Phone.waitFor("blog list", () -> Phone.screen().equals("CList") && Phone.text().contains("]"));
    }

    @Test
    public void theBlogListPagesAndSorts() throws Exception {
        // With a page size of 1, each page holds one post, so the first page's items print as a
        // one-entry list.
        settings("anna", "secret", "1");
        openAnnasBlog();
        assertEquals("[Zoo visit [phone photo]]", Phone.field(Phone.current(), "items").toString());
        Phone.command("Next page");
        Phone.waitText("My first post [web text]");
        // Before Sort, page 1 shows "Zoo visit" and page 2 "My first post". After Sort, "My first
        // post" shows first and "Zoo visit" follows on the next page, the reverse order.
        Phone.command("Sort");
        Phone.waitText("My first post [web text]");
        Phone.command("Next page");
        Phone.waitText("Zoo visit");
        settings("anna", "secret", "12");
    }

    @Test
    public void postsGoToTheUsersBlogAndAWrongPasswordIsRefused() throws Exception {
        settings("anna", "secret", "12");
        openAnnasBlog();
        Phone.command("Post");
        // A null label types into the current TextBox, here the post's text.
        Phone.type(null, "Hello from the phone");
        Phone.command("OK");
        Phone.waitText("Post published");
        Phone.command("Back");
        Phone.command("Sort");
        Phone.waitText("Hello from the phone");

        // The same post with a wrong password must be refused with the server's error message.
        settings("anna", "wrong", "12");
        openAnnasBlog();
        Phone.command("Post");
        Phone.type(null, "Not this one");
        Phone.command("OK");
        Phone.waitText("Wrong user name or password");
        settings("anna", "secret", "12");
    }

    @Test
    public void feedbackIsSentWithTheUserAndVersionAndTheNextOneStartsEmpty() throws Exception {
        // Channels-view menu entry 5 opens the feedback text box.
        Phone.menu(5);
        Phone.type(null, "Nice reader");
        Phone.command("OK");
        Phone.waitText("Message sent");
        Phone.command("OK");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        // The server keeps each feedback it receives. The text must be followed by "++[",
        // something, then "]++ v.1.0". The version comes from the jad, in which Phone.start
        // replaces the project version with "1.0".
        assertTrue(Phone.server.feedback.get(0).startsWith("Nice reader ++["));
        assertTrue(Phone.server.feedback.get(0).endsWith("]++ v.1.0"));
        Phone.menu(5);
        Phone.waitFor("compose", () -> Phone.current() instanceof javax.microedition.lcdui.TextBox);
        // Opening feedback again must give an empty text box, not the text sent before.
        assertEquals("", ((javax.microedition.lcdui.TextBox) Phone.current()).getString());
    }

    @Test
    public void settingsAreSavedAndUsedAtOnce() throws Exception {
        Phone.menu(2);
        Phone.type("News per page", "4");
        Phone.type("Filter", "summit");
        // Item 0 of the settings form is a choice group, and choosing its index 2 must make the
        // theme 3. Item 8 is a second choice group whose index 1 is set here and cleared again at
        // the end.
        Form form = (Form) Phone.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(8)).setSelectedIndex(1, true);
        Phone.command("Save");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        // Calls the static getCurrentTheme through the MIDlet's own class loader, since the test's
        // copy of the class would not hold the running state.
        assertEquals(3, Phone.midletClass("unnamed.ThemePalette").getMethod("getCurrentTheme").invoke(null));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // With the filter "summit" and 4 news per page, the opened list must hold exactly 4 items
        // and no Summit title.
        Phone.waitText("Rail strike ends");
        Phone.waitFor("4 news", () -> ((java.util.Vector<?>) Phone.field(Phone.current(), "items")).size() == 4);
        assertFalse(Phone.text().contains("Summit"));
        Phone.menu(2);
        assertTrue(Phone.text().contains("News per page: 4"));
        // The settings form also reports a traffic count, which must be a positive number of bytes
        // after the downloads above.
        assertTrue(Phone.text(), Phone.text().matches("(?s).*Traffic \\(bytes\\): [1-9][0-9]*.*"));
        // Puts news per page back to 10, the size that NewsTest expects on its first page.
        Phone.type("News per page", "10");
        ((ChoiceGroup) ((Form) Phone.current()).get(8)).setSelectedIndex(1, false);
        Phone.command("Save");
    }
}
