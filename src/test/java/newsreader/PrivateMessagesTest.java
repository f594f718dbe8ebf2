/*
 * Builds a small drive in the emulator's file system, then signs in, sends, lists, pages, deletes
 * and hides private messages, attaches, views and saves files, and inserts a text file into a
 * message. Each test first saves user name, password and a page size of 2 in the settings, then
 * opens the message list. Messages sent in one test stay on the server for the next.
 */
package newsreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Private messages with attachments, and the file browser over the Siemens file stand-in. */
public class PrivateMessagesTest {
    /**
     * The emulator's "c" root, under the home directory that Phone.start created.
     */
    private static File drive;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        drive = new File(Phone.home, ".microemulator/filesystem/c");
        new File(drive, "docs").mkdirs();
        // A 20 by 10 PNG to attach, a text file in docs to insert, and a file of 200000 zero
        // bytes, which must not end up attached.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(drive, "photo.png"));
        Files.write(new File(drive, "docs/note.txt").toPath(), "Meet at noon".getBytes("UTF-8"));
        Files.write(new File(drive, "big.bin").toPath(), new byte[200000]);
    }

    /**
     * The blog page size saved here also pages the message list: 2 messages per page. Menu entry 0
     * opens the list.
     */
    private static void signIn(String user, String password) throws Exception {
        Phone.menu(2);
        Phone.type("User name", user);
        Phone.type("Password", password);
        Phone.type("Blog page size", "2");
        Phone.command("Save");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        Phone.menu(0);
        Phone.waitFor("message list", () -> "Private messages".equals(Phone.field(Phone.current(), "title")));
    }

    /**
     * Each attachment is picked through the Attachment menu, browsing into "c/" and then choosing
     * the file. The text is typed on the next screen, and the helper waits for the status screen.
     */
    private static void send(String to, String subject, String body, String... attach) throws Exception {
        Phone.command("Compose");
        Phone.type("To", to);
        Phone.type("Subject", subject);
        for (String file : attach) {
            Phone.menuCommand("Attachment");
            Phone.choose("c/");
            Phone.choose(file);
        }
        Phone.command("OK");
        Phone.waitFor("message text", () -> Phone.current() instanceof javax.microedition.lcdui.TextBox);
        Phone.type(null, body);
        Phone.command("OK");
        Phone.waitFor("status", () -> Phone.screen().equals("ScrollTextCanvas"));
    }

    private static void refresh(String expected) throws Exception {
        Phone.command("Refresh");
        Phone.waitText(expected);
    }

    @Test
    public void messagesAreSentListedPagedDeletedAndHidden() throws Exception {
        signIn("ben", "wrong");
        Phone.waitText("Check user name and password");
        signIn("ben", "goal");
        Phone.waitText("No messages");

        // An empty recipient, or an empty subject and text, gives "Nothing to send". An unknown
        // recipient gives "Recipient not found".
        send("", "Hi", "text");
        Phone.waitText("Nothing to send");
        Phone.command("Back");
        send("ben", "", "");
        Phone.waitText("Nothing to send");
        Phone.command("Back");
        send("nobody", "Hi", "text");
        Phone.waitText("Recipient not found");
        Phone.command("Back");

        // Three messages at 2 per page: page 1 shows Note 1 and Note 2, and page 2 shows Note 3
        // alone.
        for (int i = 1; i <= 3; i++) {
            send("ben", "Note " + i, "Text " + i);
            Phone.waitText("Done");
            Phone.command("Back");
        }
        refresh("ben: Note 2");
        int shown = ((Vector<?>) Phone.field(Phone.current(), "items")).size();
        // Two refreshes in a row, the second while the first runs. The list must keep the same
        // number of items, so no messages are doubled.
        Command refresh = (Command) Phone.staticField("unnamed.PrivateMessages", "refreshCommand");
        Phone.display().commandAction(refresh, Phone.current());
        Phone.display().commandAction(refresh, Phone.current()); // while the first load runs
        Thread.sleep(1000);
        assertEquals(shown, ((Vector<?>) Phone.field(Phone.current(), "items")).size());
        Phone.press('9');
        Phone.waitFor("second page", () -> Phone.text().contains("ben: Note 3") && !Phone.text().contains("Note 1"));
        Phone.press('3');
        Phone.waitText("ben: Note 1");

        // Delete removes the selected first message, Note 1, so Note 3 moves up onto page 1.
        Phone.command("Delete");
        refresh("ben: Note 3");
        assertTrue(!Phone.text().contains("Note 1"));
        // After Hide all, a refresh shows no messages. A message sent later still appears.
        Phone.command("Hide all");
        Phone.waitText("Done");
        refresh("No messages");
        send("ben", "Note 4", "Text 4");
        Phone.waitText("Done");
        Phone.command("Back");
        refresh("ben: Note 4");
        Phone.command("Delete all"); // deletes, then reloads the list
        Phone.waitText("No messages");
        refresh("No messages");
    }

    @Test
    public void attachmentsAreSentViewedAndSavedToTheFileSystem() throws Exception {
        signIn("anna", "secret");
        // big.bin is chosen first but must not be attached, while photo.png is.
        send("anna", "Picture", "See the file", "big.bin", "photo.png");
        Phone.waitText("Done");
        Phone.command("Back");
        refresh("Picture (Image: photo.png");
        assertTrue("the big file was not attached", !Phone.text().contains("big.bin"));
        Phone.command("Image");
        Phone.waitFor("image", () -> Phone.screen().equals("CImageView") && Phone.field(Phone.current(), "image") != null);
        Phone.command("Back");

        // Download saves the attachment into c/docs, and its bytes must equal those of the
        // original.
        Phone.command("Download");
        Phone.choose("c/");
        Phone.choose("docs/");
        Phone.command("Save");
        Phone.waitFor("back to the list", () -> Phone.screen().equals("ArticleCanvas"));
        assertArrayEquals(Files.readAllBytes(new File(drive, "photo.png").toPath()),
            Files.readAllBytes(new File(drive, "docs/photo.png").toPath()));

        // Save writes the message itself to one pvt*.txt file in c/, holding sender, subject and
        // text on separate lines.
        Phone.command("Save");
        Phone.choose("c/");
        Phone.command("Save");
        Phone.waitFor("back to the list", () -> Phone.screen().equals("ArticleCanvas"));
        File[] saved = drive.listFiles((dir, name) -> name.startsWith("pvt") && name.endsWith(".txt"));
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), "UTF-8").contains("anna\nPicture\nSee the file"));
    }

    @Test
    public void aTextFileIsInsertedIntoTheMessage() throws Exception {
        // Insert file reads docs/note.txt and returns to the text box, which must then contain the
        // file's text.
        signIn("anna", "secret");
        Phone.command("Compose");
        Phone.type("To", "ben");
        Phone.command("OK");
        Phone.type(null, "Note: ");
        Phone.command("Insert file");
        Phone.choose("c/");
        Phone.choose("docs/");
        Phone.choose("note.txt");
        Phone.waitFor("text box", () -> Phone.current() instanceof javax.microedition.lcdui.TextBox);
        assertTrue(Phone.text(), Phone.text().contains("Meet at noon"));
    }
}
