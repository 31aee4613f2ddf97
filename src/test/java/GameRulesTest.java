/*
 * Checks rules the screens depend on without walking the menus. HelpTexts must read its strings
 * from a stream or fall back to built-in ones. Key codes must map to the canvas's heldAction
 * values. The text screen must scroll correctly, and the static scaleAndCrop must build the zoom
 * window. The texts test builds a HelpTexts directly. The other tests each start a fresh MIDlet
 * through Phone and read the canvas's private fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: texts, keys, the text screen's scrolling, the zoom window. */
public class GameRulesTest {

    @Test
    public void textsLoadInRecordOrderOrFromTheBuiltInOnes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A leading byte that load consumes before the strings; 27 UTF strings, s0 to s26, follow
        // it.
        out.writeByte(7);
        for (int i = 0; i < 27; i++) {
            out.writeUTF("s" + i);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        HelpTexts texts = new HelpTexts();
        texts.load(in);
        // A result of -1 shows load read every byte written, so the number of strings it reads
        // matches the 27 written.
        assertEquals(-1, in.read());
        String[] loaded = {texts.startGameLabel, texts.handModeLabel, texts.headModeLabel, texts.instructionsLabel,
                texts.handHelpLabel, texts.headHelpLabel, texts.aboutLabel, texts.disclaimerTitle, texts.disclaimerText,
                texts.aboutCompanyTitle, texts.aboutCompanyText, texts.handHelpTitle, texts.handHelpText,
                texts.headHelpTitle, texts.headHelpText, texts.loadingText, texts.exitLabel, texts.backLabel};
        // s6, s17, s19 and the last five are read and dropped; s11, the website, is replaced
        assertArrayEquals(new String[]{"s0", "s1", "s2", "s3", "s4", "s5", "s7", "s8", "s9", "s10", "s12", "s13", "s14",
                "s15", "s16", "s18", "s20", "s21"}, loaded);
        // The website text is not taken from the stream even when a stream is given.
        assertEquals("www. <b>examplegames<b/> .example", texts.websiteText);

        // A null stream makes load fill the fields with its built-in texts, replacing the ones
        // just loaded.
        texts.load(null);
        assertEquals("\u5f00\u59cb\u6e38\u620f", texts.startGameLabel);
        assertEquals("\u521d\u59cb\u5316\u4e2d", texts.loadingText);
        assertEquals("www. <b>examplegames<b/> .example", texts.websiteText);
    }

    @Test
    public void keysMapToTheGameActions() throws Exception {
        Phone phone = Phone.start();
        // key code, action: soft keys, clear, arrows, fire, 2/4/5/6/8, star, pound, other digits
        int[][] keys = {{-6, 1}, {6, 1}, {-7, 2}, {7, 2}, {-8, 20}, {-1, 3}, {-2, 4}, {-3, 5}, {-4, 6}, {-5, 7},
                {'2', 3}, {'4', 5}, {'5', 7}, {'6', 6}, {'8', 4}, {'*', 8}, {'#', 9}, {'0', 10}, {'9', 19}};
        for (int[] key : keys) {
            // Each key is pressed and a frame is awaited so the canvas has handled it. heldAction
            // is read, and the key is released before the next code so no action carries over.
            phone.display().keyPressed(key[0]);
            phone.screen();
            assertEquals("key " + key[0], key[1], phone.canvas().getClass().getField("heldAction").getInt(phone.canvas()));
            phone.display().keyReleased(key[0]);
            phone.screen();
        }
    }

    @Test
    public void textScrollsWithinItsLinesAndAHeldKeyRepeats() throws Exception {
        Phone phone = Phone.start();
        // Thirty caret-separated lines are more than the screen shows, so the text must scroll.
        StringBuilder text = new StringBuilder("line 0");
        for (int i = 1; i < 30; i++) {
            text.append("^line ").append(i);
        }
        Object texts = phone.field(null, "texts");
        // The text is replaced on the object held in GameCanvas's static texts field before the
        // screen opens.
        Phone.set(texts.getClass(), texts, "handHelpText", text.toString());
        // DOWN and FIRE open the help menu, and FIRE again opens its first text.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // last is the highest scrollIndex allowed: the number of wrapped lines minus the lines
        // shown at once.
        int last = ((String[]) phone.field(phone, "textLines")).length - (Integer) phone.field(phone, "visibleLines");
        assertTrue(last > 5);
        // the scroll bar stands at the right edge
        assertTrue(Phone.count(phone.screen(), 0xffffff, 228, 10, 8, 270) > 0);
        // UP on the first line leaves scrollIndex at 0.
        phone.press(Phone.UP);
        assertEquals(0, phone.field(phone, "scrollIndex"));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.field(phone, "scrollIndex"));
        // Holding DOWN must repeat until the last line; the extra 500 ms of holding then shows it
        // stops there.
        phone.display().keyPressed(Phone.DOWN);
        phone.waitFor("the last line", () -> (Integer) phone.field(phone, "scrollIndex") == last, 10000);
        Thread.sleep(500);
        phone.display().keyReleased(Phone.DOWN);
        assertEquals(last, phone.field(phone, "scrollIndex"));
        phone.press(Phone.UP);
        assertEquals(last - 1, phone.field(phone, "scrollIndex"));

        // a text that fits has no scroll bar and stays at its first line
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN);
        assertEquals(0, phone.field(phone, "scrollIndex"));
        assertEquals(0, Phone.count(phone.screen(), 0xffffff, 228, 10, 8, 270));
    }

    @Test
    public void zoomWindowSamplesTheScaledImageAndIsCutAtItsEdges() throws Exception {
        Phone phone = Phone.start();
        // each source pixel holds its own column and row
        int[] pixels = new int[240 * 480];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 240; x++) {
                // The column sits in bits 12 and up and the row in the low bits; both fit, since
                // 480 is below 4096.
                pixels[y * 240 + x] = x << 12 | y;
            }
        }
        Image source = Image.createRGBImage(pixels, 240, 480, false);
        Class<?> canvas = phone.loader.loadClass("GameCanvas");
        // Scales by 200 percent and takes a 240x300 window at offset (10, 20) in scaled pixels.
        // Window (239, 299) is scaled (249, 319), which is source (124, 159).
        Image window = (Image) Phone.call(canvas, null, "scaleAndCrop", source, 200, 240, 300, 10, 20);
        assertEquals(240, window.getWidth());
        assertEquals(300, window.getHeight());
        int[] out = new int[240 * 300];
        window.getRGB(out, 0, 240, 0, 0, 240, 300);
        // at 200 percent every source pixel is doubled: window (0, 0) is source (5, 10)
        assertEquals(5 << 12 | 10, out[0] & 0xffffff);
        assertEquals(5 << 12 | 10, out[1] & 0xffffff);
        assertEquals(6 << 12 | 10, out[2] & 0xffffff);
        assertEquals(5 << 12 | 11, out[2 * 240] & 0xffffff);
        assertEquals(124 << 12 | 159, out[299 * 240 + 239] & 0xffffff);

        // The scaled image is 480x960, so at offset (300, 800) only 180 columns and 160 rows
        // remain, and the window is cut to that size.
        Image edge = (Image) Phone.call(canvas, null, "scaleAndCrop", source, 200, 240, 300, 300, 800);
        assertEquals(180, edge.getWidth());
        assertEquals(160, edge.getHeight());
    }
}
