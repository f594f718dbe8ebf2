package newsreader;

import org.junit.Test;

/** Registration through the profile form, the stored profile, the subscription toggle. */
public class RegistrationTest {
    @Test
    public void theProfileFormRegistersAndTheStoredProfileShowsAndToggles() throws Exception {
        Phone.start();
        Phone.menu(1);
        Phone.waitText("I have an ID");
        Phone.press(Phone.FIRE);
        Phone.waitText("Fill in your profile.");
        Phone.type("Nickname", "tom");
        Phone.type("Full name", "Tom Thumb");
        Phone.command("OK");
        Phone.waitText("Registered. Your keys are saved.");
        Phone.command("OK");
        Phone.waitText("Nickname: tom");
        Phone.waitText("Subscription: off");
        Phone.command("Subscribe");
        Phone.waitText("Done");
        Phone.command("OK");
        Phone.waitText("Subscription: on");
        Phone.command("Back");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));

        Phone.press(Phone.FIRE); // the menu entry again: the stored keys show the profile
        Phone.waitText("Full name: Tom Thumb");
    }
}
