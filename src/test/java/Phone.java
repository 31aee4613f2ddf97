import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game headless in MicroEmulator on a 240x320 screen, as the phone does, and reaches it
 * as a player would: keys in, painted frames out. The game's classes come from the MIDlet's own
 * class loader, the one that finds the fonts.
 */
final class Phone {

    /**
     * Key codes as this emulator's device sends them.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final ClassLoader loader;
    private int[] frame;
    private long frames;
    /** The colour at the centre of every frame painted so far. */
    final Set<Integer> centres = Collections.synchronizedSet(new HashSet<>());

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        // The game's classes must come through this loader; another would give a second copy with
        // statics of its own.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet with these JAD lines and waits for the main menu. */
    static Phone start(String... jadLines) throws Exception {
        // The JAD holds only the given lines and is deleted when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        // A start after another test must wait for the new MIDlet, not take the one still current.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getAbsolutePath(), "GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // every frame the emulator paints, copied in its painting thread once the frame is whole
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent().addDisplayRepaintListener(image -> {
            // Frames of another size are not the game's screen and are skipped.
            if (image.getWidth() != 240 || image.getHeight() != 320) {
                return;
            }
            int[] pixels = new int[240 * 320];
            image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
            phone.centres.add(pixels[160 * 240 + 120] & 0xffffff);
            // Frame and count change under this object's monitor and wake screen().
            synchronized (phone) {
                phone.frame = pixels;
                phone.frames++;
                phone.notifyAll();
            }
        });
        // Tests begin pressing keys from the main menu, a known place.
        phone.waitFor("the main menu", phone::isMainMenu, 15000);
        return phone;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    Displayable canvas() {
        return this.display().getCurrent();
    }

    void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            this.display().keyPressed(keyCode);
            this.display().keyReleased(keyCode);
            // Two frames after each key let the game handle it before the next one is pressed.
            this.screen();
        }
    }

    /** The screen, 240x320 RGB, as the game paints it in the second frame from now. */
    synchronized int[] screen() throws InterruptedException {
        // The first frame may already be under way when asked for, so the second is taken.
        long until = this.frames + 2;
        long end = System.currentTimeMillis() + 5000;
        while (this.frames < until && System.currentTimeMillis() < end) {
            // After five seconds the last frame is returned anyway, null if none was painted.
            this.wait(100);
        }
        return this.frame;
    }

    /** Pixels of this colour (RGB) in the rectangle. */
    static int count(int[] screen, int rgb, int x, int y, int width, int height) {
        int n = 0;
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                // The rectangle must lie within 240x320; there is no bounds check.
                if ((screen[j * 240 + i] & 0xffffff) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The menu row drawn in red; rows are 23 pixels apart, centred from y = 100. */
    static int redRow(int[] screen) {
        for (int y = 0; y < 320; y++) {
            if (count(screen, 0xff0000, 30, y, 200, 1) > 0) {
                // Red first found at y = 134 gives row (134 - 88) / 23 = 2.
                return (y - 88) / 23;
            }
        }
        return -1;
    }

    String[] menu() throws Exception {
        String[] labels = (String[]) this.field(null, "menuLabels");
        // Without a menu an empty array makes comparisons fail, not throw.
        return labels == null ? new String[0] : labels;
    }

    boolean isMainMenu() throws Exception {
        String[] labels = this.menu();
        // At least four rows: the main menu loses one row when the JAD gives a link.
        return labels.length >= 4 && "\u5f00\u59cb\u6e38\u620f".equals(labels[0]);
    }

    /** A field of the running canvas, or a static one of GameCanvas when target is null. */
    Object field(Object target, String name) throws Exception {
        // Target only picks instance or static; the instance read is always the current
        // displayable.
        return field(this.loader.loadClass("GameCanvas"), target == null ? null : this.canvas(), name);
    }

    static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Calls a method of one of the game's objects, or a static one when target is null. */
    static Object call(Class<?> type, Object target, String method, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            // Chosen by name and argument count only, so of two overloads with the same count the
            // first found is called.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polled every 40 ms; an exception from the condition ends the wait.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + millis + " ms for " + what);
            }
            Thread.sleep(40);
        }
    }
}
