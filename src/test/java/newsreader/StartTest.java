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
        Phone.press(Phone.RIGHT);
        Phone.waitFor("sport group", () -> (Integer) Phone.field(Phone.current(), "groupIndex") == 1);
        assertTrue(Phone.text().contains("Football"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor("menu", () -> Phone.field(Phone.current(), "inMenu").equals(true));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("groups", () -> Phone.field(Phone.current(), "inMenu").equals(false));
    }
}
