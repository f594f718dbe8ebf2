package newsreader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import stubserver.NewsServer;

/**
 * Runs the real MIDlet in MicroEmulator (headless, RMS in memory) against the stand-in server,
 * and drives it as a user does: keys, commands, text; reads what the screens hold.
 */
public final class Phone {
    public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    public static NewsServer server;
    /** Home of the emulator: its file system roots are home/.microemulator/filesystem/c and e. */
    public static File home;
    /**
     * Guarded by the synchronized start, so one run never gets a second server or emulator.
     */
    private static boolean started;

    /** Starts the server and the MIDlet once per test run; later calls reuse them. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        home = Files.createTempDirectory("phone").toFile();
        // This must be set before Headless.main, or the emulator reads its config and drives from
        // the real home.
        System.setProperty("user.home", home.getPath()); // the emulator's config and file system
        server = new NewsServer("stubs/server/news.data");
        // Port 0 picks a free port. server.port() reads it back for the JAD.
        server.start(0);
        // The version becomes 1.0, which the feedback test expects as "v.1.0". The host points the
        // MIDlet at the test server.
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/newsreader.jad")), "UTF-8")
            .replace("${project.version}", "1.0").replace("${server.host}", "localhost:" + server.port());
        File file = File.createTempFile("newsreader", ".jad");
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad);
        }
        Headless.main(new String[] { "--impl", "com.siemens.mp.io.file.SiemensFileSystem",
            "--propertiesjad", file.getPath(), "PrileVex.CNewsViewApp" });
        // Set before the wait, so that a failed wait does not make a later start() launch a second
        // emulator.
        started = true;
        waitFor("channels", () -> text().contains("Europe"));
    }

    /** The MIDlet's own copy of a class: MicroEmulator loads the MIDlet with a class loader of its own. */
    public static Class<?> midletClass(String name) throws ClassNotFoundException {
        // Statics set through the test loader's copy of a class would not be seen by the running
        // MIDlet.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A static field of the MIDlet's copy of a class. */
    public static Object staticField(String className, String name) throws Exception {
        Field f = midletClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls a method of the running MIDlet. */
    public static void callApp(String method, Object... args) throws Exception {
        // The first method with this name and argument count is called. Argument types are not
        // compared.
        for (Method m : midletClass("PrileVex.CNewsViewApp").getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(MIDletBridge.getCurrentMIDlet(), args);
                return;
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** Long '0': back to the channels view, once it is really on the display. */
    public static void channels() throws Exception {
        callApp("openMenu");
        waitFor("channels", () -> screen().equals("MenuCanvas") && current().isShown());
        Thread.sleep(200);
    }

    /** From the channels view: left into the menu, down to entry index, fire. */
    public static void menu(int index) throws Exception {
        channels();
        // LEFT until the menu column has focus, then DOWN until itemIndex equals index.
        while (!field(current(), "inMenu").equals(true)) {
            press(LEFT);
        }
        while (!field(current(), "itemIndex").equals(index)) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static String screen() {
        return current() == null ? "" : current().getClass().getSimpleName();
    }

    /** A short press of a key, by game action (UP, FIRE...) or key code ('0'...'9', '#'). */
    public static void press(int key) {
        // Values below 32 are game actions and are turned into this Canvas's key codes. '0' (48)
        // and '#' (35) pass unchanged. On a non-Canvas screen, game actions go through raw.
        int code = key < 32 && current() instanceof Canvas ? ((Canvas) current()).getKeyCode(key) : key;
        display().keyPressed(code);
        display().keyReleased(code);
        try {
            Thread.sleep(100); // the emulator hands the key on in its own thread
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A long press: down, repeats past 900 ms, up. */
    public static void hold(int key) throws InterruptedException {
        // Unlike press, hold takes a key code and does no game-action translation.
        display().keyPressed(key);
        Thread.sleep(1300);
        display().keyRepeated(key);
        Thread.sleep(300);
        display().keyReleased(key);
    }

    /** The command with this label on the current screen, or null. */
    private static Command find(String label) {
        try {
            // Read by reflection. The first command whose label is equal wins.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(current())) {
                if (((Command) c).getLabel().equals(label)) {
                    return (Command) c;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses the command with this label on the current screen, once the screen has it. */
    public static void command(String label) throws Exception {
        waitFor("command " + label, () -> find(label) != null);
        // Runs on the test thread, not the emulator's event thread.
        display().commandAction(find(label), current());
        Thread.sleep(300); // the emulator hands the command on in its own thread
    }

    /** Chooses a command from the emulator's Menu (left soft key), as a user does for those beyond the soft keys. */
    public static void menuCommand(String label) throws Exception {
        waitFor("command " + label, () -> find(label) != null);
        // Opens the emulator's Menu list, which choose() then picks from by label.
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        choose(label);
    }

    /** Picks an entry of the current List (file browser), as fire on it does. */
    public static void choose(String entry) throws Exception {
        waitFor("a list with " + entry, () -> current() instanceof javax.microedition.lcdui.List && text().contains(entry));
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                int index = i;
                display().getDisplay().callSerially(() -> { // in the emulator's event thread, as fire is
                    list.setSelectedIndex(index, true);
                    display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                });
                // Lets the event thread run the selection before the caller reads the screen.
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Types into the current text box, or into the form's text field with this label. */
    public static void type(String label, String value) throws InterruptedException {
        // The label is ignored for a TextBox. With a Form it must be non-null, because
        // label.equals is called on it. The first TextField with that exact label is set.
        waitFor("a text box or form", () -> current() instanceof TextBox || current() instanceof Form);
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(value);
            return;
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && label.equals(item.getLabel())) {
                ((TextField) item).setString(value);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** All text the current screen holds: titles, items, messages, form items. */
    public static String text() {
        Displayable d = current();
        StringBuilder sb = new StringBuilder();
        if (d == null) {
            return "";
        }
        if (d.getTitle() != null) {
            sb.append(d.getTitle()).append('\n');
        }
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // A null label is appended as "null: ". Tests match lines of the form "label:
                // value".
                sb.append(item.getLabel()).append(": ");
                sb.append(item instanceof StringItem ? ((StringItem) item).getText()
                    : item instanceof TextField ? ((TextField) item).getString() : "").append('\n');
            }
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString());
        } else if (d instanceof javax.microedition.lcdui.List) {
            for (int i = 0; i < ((javax.microedition.lcdui.List) d).size(); i++) {
                sb.append(((javax.microedition.lcdui.List) d).getString(i)).append('\n');
            }
        } else {
            try {
                dump(d, sb, 0);
            } catch (RuntimeException e) {
                return ""; // the screen changed while it was read
            }
        }
        return sb.toString();
    }

    private static void dump(Object o, StringBuilder sb, int depth) {
        // Precedence gives (c != null && name starts with "unnamed") || c is the runtime class.
        // The own class is always read, and superclasses only while they are in unnamed.
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("unnamed") || c == o.getClass(); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Statics are skipped only at the top level. Nested objects still show them.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && depth == 0) {
                    continue;
                }
                Object v = get(f, o);
                if (v instanceof String) {
                    sb.append(v).append('\n');
                } else if (v instanceof char[]) {
                    sb.append((char[]) v).append('\n');
                } else if (v instanceof Vector && depth == 0) {
                    for (Object e : (Vector<?>) v) {
                        if (e instanceof String) {
                            sb.append(e).append('\n');
                        } else if (e != null && e.getClass().getName().startsWith("unnamed")) {
                            dump(e, sb, 1);
                        }
                    }
                } else if (v instanceof Object[] && depth == 0 && f.getName().equals("groups")) {
                    for (Object g : (Object[]) v) {
                        dump(g, sb, 1);
                        for (Object item : (Object[]) field(g, "items")) {
                            dump(item, sb, 1);
                        }
                    }
                }
            }
        }
    }

    public static Object field(Object o, String name) {
        // Searches from the runtime class upward. The nearest declaration of the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return get(c.getDeclaredField(name), o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static Object get(Field f, Object o) {
        try {
            f.setAccessible(true);
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 15 s. The failure message carries the screen name and its
        // text.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; screen " + screen() + ":\n" + text());
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the screen shows this text. */
    public static void waitText(String expected) throws InterruptedException {
        waitFor(expected, () -> text().contains(expected));
    }
}
