/*
 * Drives the running MIDlet from the channels menu into the registration form, registers a
 * profile, then switches the subscription on from the profile view. It opens the entry a second
 * time to see the stored profile. Last, it changes two static fields of the registration screen to
 * reach the form again. A finally block puts those fields back so that later tests in the same
 * emulator still see the registered user.
 */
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
        Phone.command("Back");
        Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));

        Class<?> screen = Phone.midletClass("unnamed.RegistrationScreen");
        // The current id is read before anything is changed, so the finally block can restore the
        // registered user exactly.
        Object id = Phone.staticField("unnamed.RegistrationScreen", "userId");
        screen.getField("singleProfile").set(null, true); // NV-SingleProfile other than 0: no menu
        screen.getDeclaredField("userId").set(null, 0);
        try {
            Phone.press(Phone.FIRE);
            Phone.waitText("Fill in your profile.");
            Phone.command("Back");
            Phone.waitFor("channels", () -> Phone.screen().equals("MenuCanvas"));
        } finally {
            screen.getField("singleProfile").set(null, false);
            screen.getDeclaredField("userId").set(null, id);
        }
    }
}
