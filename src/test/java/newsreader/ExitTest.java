/*
 * Chooses Exit and checks that the emulator's current MIDlet changes from the instance captured
 * before the command, which means the MIDlet ended.
 */
package newsreader;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        Phone.command("Exit");
        Phone.waitFor("MIDlet ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotEquals(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
