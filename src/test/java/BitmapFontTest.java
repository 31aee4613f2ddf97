/*
 * Tests the game's bitmap font class by calling its methods through reflection. The class comes
 * from the MIDlet's class loader, which is reached by starting the game through Phone and then
 * ending it from the last main menu row. Each test builds a font of a given size and calls
 * wrapText, measureString or drawString on it. Drawing goes into a fresh 240x320 image passed to
 * the static setGraphics, and the test reads the pixels back. Because orientation and
 * useSystemFont are static, the @After method puts them back, so one test's mode cannot reach the
 * next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The font's rules, on the class the game loaded. The game is ended first, so that no frame of
 * its own shares the font's graphics with these drawings.
 */
public class BitmapFontTest {

    /**
     * Set once for the whole class, so every test shares its static members: orientation,
     * useSystemFont and the Graphics set by setGraphics.
     */
    private static Class<?> fontClass;

    @BeforeClass
    public static void endTheGame() throws Exception {
        Phone phone = Phone.start();
        // Four downs move the cursor from the first to the fifth main menu row and fire selects
        // it. waitFor then polls until MicroEmulator holds no context for the MIDlet, which means
        // it has ended.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("the end", () -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
        // Loading through phone.loader, not the test's own loader, gives the class with the game's
        // static state and resource lookup.
        fontClass = phone.loader.loadClass("Font.BitmapFont");
    }

    @After
    public void upright() throws Exception {
        // Orientation 0 is the upright drawing the other tests assume; the rotation test sets 1
        // and 3, and JUnit runs tests in no fixed order.
        Phone.set(fontClass, null, "orientation", 0);
        Phone.set(fontClass, null, "useSystemFont", false);
    }

    private static Object font(int size) throws Exception {
        return fontClass.getConstructor(int.class).newInstance(size);
    }

    /**
     * Returns the broken lines as a String array; the width is in pixels, as measureString reports
     * it.
     */
    private static String[] wrap(Object font, String text, int width) throws Exception {
        return (String[]) Phone.call(fontClass, font, "wrapText", text, width);
    }

    private static int width(Object font, String text) throws Exception {
        return (Integer) Phone.call(fontClass, font, "measureString", text);
    }

    /**
     * Fills the whole image black and leaves white as the current colour, so any pixel left not
     * black was drawn by the font.
     */
    private static Graphics blank(Image image) {
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        return g;
    }

    /** Draws each string at its point and anchor in white on black, and gives the screen. */
    private static int[] draw(Object font, Object... stringPointAnchor) throws Exception {
        Image image = Image.createImage(240, 320);
        // A null target makes this a static call; the font draws into whichever Graphics was set
        // last, so each draw gets its own new image.
        Phone.call(fontClass, null, "setGraphics", blank(image));
        // The varargs come in groups of four, namely string, x, y and anchor, passed unchanged to
        // drawString.
        for (int i = 0; i < stringPointAnchor.length; i += 4) {
            Phone.call(fontClass, font, "drawString", stringPointAnchor[i], stringPointAnchor[i + 1], stringPointAnchor[i + 2], stringPointAnchor[i + 3]);
        }
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /**
     * Returns {minX, minY, maxX, maxY} of the non-black pixels, where index i is x = i % 240, y =
     * i / 240; for example i = 24100 is (100, 100). An all-black screen gives {240, 320, -1, -1}.
     */
    private static int[] box(int[] screen) {
        int[] box = {240, 320, -1, -1};
        for (int i = 0; i < screen.length; i++) {
            // getRGB returns ARGB, so the alpha byte is masked off before comparing with black.
            if ((screen[i] & 0xffffff) != 0) {
                box[0] = Math.min(box[0], i % 240);
                box[1] = Math.min(box[1], i / 240);
                box[2] = Math.max(box[2], i % 240);
                box[3] = Math.max(box[3], i / 240);
            }
        }
        return box;
    }

    @Test
    public void wrapsAtCaretsAndCutsAtTheWidth() throws Exception {
        Object font = font(12);
        // A caret ends a line, and two carets in a row leave an empty line between them.
        assertArrayEquals(new String[]{"ab", "cd"}, wrap(font, "ab^cd", 200));
        assertArrayEquals(new String[]{"ab", "", "cd"}, wrap(font, "ab^^cd", 200));
        // The text has no carets or spaces, so only the 60 pixel width forces breaks. Each line
        // must fit, and joining the lines must give back the text with no character lost or
        // repeated.
        String text = "abcdefghijklmnopqrstuvwxyz0123456789";
        String[] lines = wrap(font, text, 60);
        assertTrue(lines.length > 2);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, width(font, line) <= 60);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void colourRunCarriesAcrossWrappedLines() throws Exception {
        Object font = font(12);
        String[] lines = wrap(font, "<b>aaaaaaaaaaaaaaaaaaaa<b/>bbbbbbbbbbbbbbbbbbbb", 100);
        assertEquals(3, lines.length);
        int height = (Integer) Phone.field(fontClass, font, "lineHeight");
        Image image = Image.createImage(240, 320);
        Phone.call(fontClass, null, "setGraphics", blank(image));
        // The run's colour lasts across drawString calls, so text inside the marks stays red on
        // the next line even though its opening mark was on the line before.
        Phone.call(fontClass, font, "beginColorRun", 0xff0000);
        for (int i = 0; i < lines.length; i++) {
            Phone.call(fontClass, font, "drawString", lines[i], 0, i * height, Graphics.TOP | Graphics.LEFT);
        }
        // a line above the view only moves the run on
        Phone.call(fontClass, font, "beginColorRun", 0xff0000);
        // advanceColorRun steps the run past lines[0] without drawing it, so lines[1] drawn on row
        // 3 should show the same red and white mix as on row 1.
        Phone.call(fontClass, font, "advanceColorRun");
        Phone.call(fontClass, font, "drawString", lines[1], 0, 3 * height, Graphics.TOP | Graphics.LEFT);
        Phone.call(fontClass, font, "endColorRun");
        int[] screen = new int[240 * 320];
        image.getRGB(screen, 0, 240, 0, 0, 240, 320);
        // For each drawn row, {red present, white present}: row 0 holds only marked text, row 1 is
        // where the run ends, row 2 is unmarked, and row 3 is the redrawn second line.
        int[][] redAndWhite = {{1, 0}, {1, 1}, {0, 1}, {1, 1}};
        for (int i = 0; i < 4; i++) {
            assertEquals("red on line " + i, redAndWhite[i][0] > 0, Phone.count(screen, 0xff0000, 0, i * height, 240, height) > 0);
            assertEquals("white on line " + i, redAndWhite[i][1] > 0, Phone.count(screen, 0xffffff, 0, i * height, 240, height) > 0);
        }
    }

    @Test
    public void anchorsMoveTheTextByItsWidthAndLineHeight() throws Exception {
        Object font = font(16);
        int width = width(font, "AB");
        int height = (Integer) Phone.field(fontClass, font, "lineHeight");
        int[] topLeft = box(draw(font, "AB", 100, 100, Graphics.TOP | Graphics.LEFT));
        // Each row holds an anchor, then the x and y shift expected against TOP|LEFT. With a width
        // of 30, HCENTER moves the box 15 to the left. The baseline is taken two pixels above the
        // line's bottom, so BASELINE moves it up by height - 2.
        int[][] shifts = {{Graphics.TOP | Graphics.HCENTER, -width / 2, 0}, {Graphics.TOP | Graphics.RIGHT, -width, 0},
                {Graphics.VCENTER | Graphics.LEFT, 0, -height / 2}, {Graphics.BOTTOM | Graphics.LEFT, 0, -height},
                {Graphics.BASELINE | Graphics.LEFT, 0, -(height - 2)}};
        for (int[] shift : shifts) {
            int[] box = box(draw(font, "AB", 100, 100, shift[0]));
            assertEquals("anchor " + shift[0], topLeft[0] + shift[1], box[0]);
            assertEquals("anchor " + shift[0], topLeft[1] + shift[2], box[1]);
        }
        // a character the font lacks takes no room
        assertEquals(width, width(font, "A\u00e9B"));
        // A right anchor moves the text by its measured width, so identical screens show that the
        // missing character neither draws nor adds width.
        assertArrayEquals(draw(font, "AB", 100, 100, Graphics.TOP | Graphics.RIGHT), draw(font, "A\u00e9B", 100, 100, Graphics.TOP | Graphics.RIGHT));
    }

    @Test
    public void systemFontModeMeasuresAndDrawsWithThePlatformFont() throws Exception {
        // Switches the static mode on before the font is built; upright switches it off after the
        // test.
        Phone.set(fontClass, null, "useSystemFont", true);
        Object font = font(12);
        Font system = Font.getDefaultFont();
        assertEquals(system.getHeight(), Phone.field(fontClass, font, "lineHeight"));
        assertEquals(system.stringWidth("abc"), width(font, "abc"));
        // The width is exactly that of seven a's, so the first line must hold seven and no more.
        String[] lines = wrap(font, "aaaaaaaaaaaaaaaaaaaa", system.stringWidth("aaaaaaa"));
        assertEquals("aaaaaaa", lines[0]);
        int[] box = box(draw(font, "abc", 100, 100, Graphics.TOP | Graphics.LEFT));
        // The glyphs start at or after the anchor point, light more than one column, and stay
        // inside the platform font's string width and height.
        assertTrue(box[0] >= 100 && box[1] >= 100 && box[2] > box[0] && box[2] < 100 + system.stringWidth("abc") && box[3] < 100 + system.getHeight());
    }

    @Test
    public void turnedOrientationsDrawTheGlyphsRotated() throws Exception {
        Object font = font(16);
        int height = (Integer) Phone.field(fontClass, font, "lineHeight");
        int[] upright = draw(font, "Ab", 20, 40, Graphics.TOP | Graphics.LEFT);
        Phone.set(fontClass, null, "orientation", 1);
        int[] turnedRight = draw(font, "Ab", 20, 40, Graphics.TOP | Graphics.LEFT);
        Phone.set(fontClass, null, "orientation", 3);
        int[] turnedLeft = draw(font, "Ab", 20, 40, Graphics.TOP | Graphics.LEFT);
        int lit = 0;
        for (int i = 0; i < upright.length; i++) {
            if ((upright[i] & 0xffffff) != 0) {
                int x = i % 240;
                int y = i / 240;
                // Orientation 1 maps an upright pixel (x, y) to column 80 + height - y and row x.
                // With height 16, a pixel at (20, 40) lands at (56, 20).
                assertEquals(0xffffff, turnedRight[(x) * 240 + 80 + height - y] & 0xffffff);
                // Orientation 3 maps (x, y) to column 160 - height + y and row 320 - x. The same
                // pixel (20, 40) with height 16 lands at (184, 300).
                assertEquals(0xffffff, turnedLeft[(320 - x) * 240 + 160 - height + y] & 0xffffff);
                lit++;
            }
        }
        // More than 20 lit pixels keeps an empty drawing from passing. Equal counts in both turned
        // screens show the rotation adds no pixels and loses none.
        assertTrue(lit > 20);
        assertEquals(lit, Phone.count(turnedRight, 0xffffff, 0, 0, 240, 320));
        assertEquals(lit, Phone.count(turnedLeft, 0xffffff, 0, 0, 240, 320));
    }
}
