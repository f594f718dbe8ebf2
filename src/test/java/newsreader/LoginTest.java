package newsreader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import PrileVex.CNewsViewApp;
import unnamed.HttpDownloader;
import unnamed.RecordSettings;

/** Signing in with a user id and code (op 3). */
public class LoginTest {
    @Test
    public void aWrongIdShowsTheErrorAndTheRightOneSignsIn() throws Exception {
        Phone.start();
        // Builds the op=2 registration request directly. The server's answer provides an id and
        // code for the sign-in screens, and fname=Ann becomes the nickname checked at the end.
        String query = CNewsViewApp.buildQuery("ck1=1&fname=Ann&lname=Lee&op=2&plid=1&ts=1", "B49PUser.aspx", true);
        CNewsViewApp.settings = new RecordSettings("login"); // download counts the traffic there
        byte[] answer = new HttpDownloader().download("http://localhost:" + Phone.server.port() + "/PUser.aspx?" + query);
        // After the reply is decoded, its first byte is skipped, then a 4-byte int id and an
        // 8-byte long code are read in this order.
        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(HttpDownloader.decode(answer)));
        reply.readByte();
        int id = reply.readInt();
        long code = reply.readLong();

        Phone.menu(1);
        Phone.waitText("I have an ID");
        Phone.press(Phone.DOWN);
        Phone.command("OK");
        Phone.waitText("Enter your user ID and code.");
        // The entry form must open with its item at index 1 focused.
        assertEquals("a field has the focus", 1, Phone.field(Phone.current(), "focusItemIndex"));
        // Only the code is typed and User ID stays untouched, so the server answers with an error.
        Phone.type("Code", Long.toString(code));
        Phone.command("OK");
        Phone.waitText("Error.");
        Phone.command("OK");
        Phone.waitText("Enter your user ID and code.");
        Phone.type("User ID", Integer.toString(id));
        Phone.type("Code", Long.toString(code));
        Phone.command("OK");
        Phone.waitText("Registered. Your keys are saved.");
        Phone.command("OK");
        // A successful sign-in leads to a screen that shows the nickname sent at registration.
        Phone.waitText("Nickname: Ann");
    }
}
