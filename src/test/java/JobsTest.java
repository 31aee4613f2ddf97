/*
 * Drives the whole game in MicroEmulator through Phone, one test for each job a player can do. The
 * jobs are starting up, moving the main menu cursor, entering both scenes once paid, reading help
 * and about texts, opening the community and exiting. Screens are checked through menuLabels and
 * textLines, read by reflection, and through painted pixels; the menu cursor is the row drawn in
 * red. The tests steer payment with Billing's static setPaid and read which community screen was
 * asked for from GameCommunity's static mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One test a job, each through the game started in the emulator. */
public class JobsTest {

    /**
     * The main menu labels in row order as menuLabels holds them; index 2 is the community row,
     * which the linked exit test expects to be missing.
     */
    private static final String[] MAIN_MENU = {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u4ecb\u7ecd", "\u6e38\u620f\u793e\u533a", "\u5173\u4e8e", "\u9000\u51fa"};
    private static final String[] GAME_MENU = {"\u624b\u90e8\u900f\u89c6", "\u5934\u90e8\u900f\u89c6", "\u8fd4\u56de"};

    private static Phone paid() throws Exception {
        Phone phone = Phone.start();
        // After setPaid(true), Billing.activate answers paid, so FIRE on the first row opens the
        // game menu.
        Phone.call(phone.loader.loadClass("lakoo.Billing"), null, "setPaid", true);
        return phone;
    }

    private static Object communityMode(Phone phone) throws Exception {
        return Phone.field(phone.loader.loadClass("lakoo.GameCommunity"), null, "mode");
    }

    @Test
    public void startsThroughLogoAndSplashToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        // the placeholders' colours: logo, splash, menu background
        assertTrue(phone.centres.containsAll(Arrays.asList(0x3050a0, 0xa06030, 0x203040)));
        assertArrayEquals(MAIN_MENU, phone.menu());
        // The cursor starts on the first row.
        assertEquals(0, Phone.redRow(phone.screen()));
    }

    @Test
    public void menuCursorMovesAndStopsAtTheFirstAndLastRows() throws Exception {
        Phone phone = Phone.start();
        // UP on the first row keeps the cursor there, and four downs from row 2 stop at the last
        // row, 4.
        phone.press(Phone.UP);
        assertEquals(0, Phone.redRow(phone.screen()));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.redRow(phone.screen()));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, Phone.redRow(phone.screen()));
        phone.press(Phone.UP);
        assertEquals(3, Phone.redRow(phone.screen()));
    }

    @Test
    public void playOpensTheGameMenuOnlyWhenPaid() throws Exception {
        Phone phone = Phone.start();
        // Unpaid, FIRE leaves the main menu on screen.
        phone.press(Phone.FIRE);
        assertArrayEquals(MAIN_MENU, phone.menu());
        Phone.call(phone.loader.loadClass("lakoo.Billing"), null, "setPaid", true);
        phone.press(Phone.FIRE);
        assertArrayEquals(GAME_MENU, phone.menu());
    }

    private static void enterScene(Phone phone, int row) throws Exception {
        phone.press(Phone.FIRE);
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        // Centres are cleared just before the scene opens, so later checks see only colours
        // painted inside it.
        phone.centres.clear();
        phone.press(Phone.FIRE);
    }

    /**
     * Runs the scene on this game menu row to the main menu, seeing the hint and both images at the
     * centre, then enters it again and leaves it at once with back.
     */
    private static void runScene(int row, int firstImage, int secondImage) throws Exception {
        Phone phone = paid();
        enterScene(phone, row);
        // the blinking hint comes first, white on the dark screen
        int white = 0;
        // Six frames are summed because the hint blinks, and a single frame may fall in its dark
        // phase.
        for (int i = 0; i < 6; i++) {
            white += Phone.count(phone.screen(), 0xffffff, 0, 0, 240, 280);
        }
        assertTrue(white > 0);
        // The scene runs by itself back to the main menu, so the wait allows up to 90 seconds.
        phone.waitFor("the main menu", phone::isMainMenu, 90000);
        assertTrue(phone.centres.contains(firstImage));
        assertTrue(phone.centres.contains(secondImage));

        enterScene(phone, row);
        // The right soft key leaves the scene at once, back to the main menu.
        phone.press(Phone.RIGHT_SOFT);
        assertArrayEquals(MAIN_MENU, phone.menu());
    }

    @Test
    public void handSceneZoomsAndPansBothImagesThenReturns() throws Exception {
        // The two colours are the centre colours the scene's two images paint.
        runScene(0, 0x506070, 0x607050);
    }

    @Test
    public void headSceneZoomsAndPansBothImagesThenReturns() throws Exception {
        runScene(1, 0x705060, 0x405080);
    }

    @Test
    public void helpTextOpensWithARedTitleAndGoesBack() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.DOWN, Phone.FIRE);
        String[] helpMenu = {"\u624b\u90e8\u900f\u89c6\u5e2e\u52a9", "\u5934\u90e8\u900f\u89c6\u5e2e\u52a9", "\u8fd4\u56de"};
        assertArrayEquals(helpMenu, phone.menu());
        // Opens the second help row, whose text begins with its own title as the first line.
        phone.press(Phone.DOWN, Phone.FIRE);
        String[] lines = (String[]) phone.field(phone, "textLines");
        assertEquals("\u5934\u90e8\u900f\u89c6\u5e2e\u52a9", lines[0]);
        int[] screen = phone.screen();
        // Text rows start at y 11 and are 16 pixels apart, so red must appear in the first row
        // band and nowhere in the rows below.
        assertTrue(Phone.count(screen, 0xff0000, 0, 11, 240, 16) > 0);
        assertEquals(0, Phone.count(screen, 0xff0000, 0, 27, 240, 280));
        phone.press(Phone.RIGHT_SOFT);
        assertArrayEquals(helpMenu, phone.menu());
    }

    @Test
    public void aboutEndsWithTheWebsiteAndTheVersion() throws Exception {
        // The JAD version line is shown at the end of the about text as v2.3.
        Phone phone = Phone.start("MIDlet-Version: 2.3");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new String[]{"\u514d\u8d23\u58f0\u660e", "\u5173\u4e8e", "\u8fd4\u56de"}, phone.menu());
        phone.press(Phone.FIRE);
        assertEquals("\u514d\u8d23\u58f0\u660e", ((String[]) phone.field(phone, "textLines"))[0]);
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        String[] lines = (String[]) phone.field(phone, "textLines");
        assertEquals("v2.3", lines[lines.length - 1]);
        // The bold marks are gone from the stored line, while the colour they set shows in the
        // pixels below.
        assertEquals("www. examplegames .example", lines[lines.length - 3]);
        // the website's middle word is red, the rest of its line white
        int y = 11 + (lines.length - 3) * 16;
        int[] screen = phone.screen();
        assertTrue(Phone.count(screen, 0xff0000, 0, y, 240, 16) > 0);
        assertTrue(Phone.count(screen, 0xffffff, 0, y, 240, 16) > 0);
        // No red in the two rows after the website shows the red run ends on its line.
        assertEquals(0, Phone.count(screen, 0xff0000, 0, y + 16, 240, 32));
    }

    @Test
    public void communityIsShownThenTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        // Mode is set to 5 first, so reading 0 afterwards shows the game itself chose the
        // community mode.
        Phone.set(phone.loader.loadClass("lakoo.GameCommunity"), null, "mode", 5);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, communityMode(phone));
        assertArrayEquals(MAIN_MENU, phone.menu());
        assertEquals(0, Phone.redRow(phone.screen()));
    }

    @Test
    public void exitShowsCommunityThenEndsAndOpensTheDownloadLinkFirst() throws Exception {
        // Collects the emulator's messages that mention a URL, registered before the game starts
        // so none are missed.
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, e) -> {
            if (text.contains("URL")) {
                messages.add(text);
            }
        });
        // A value without an http link keeps all five main menu rows, and exiting reports no link.
        Phone phone = Phone.start("X-Get-More-URL: GMGL");
        assertArrayEquals(MAIN_MENU, phone.menu());
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("the end", () -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
        assertEquals(1, communityMode(phone));
        assertTrue(messages.isEmpty());

        Phone linked = Phone.start("X-Get-More-URL: http://localhost/more");
        // With an http link the community row is dropped, so exit becomes the fourth row.
        assertArrayEquals(new String[]{MAIN_MENU[0], MAIN_MENU[1], MAIN_MENU[3], MAIN_MENU[4]}, linked.menu());
        linked.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        linked.waitFor("the end", () -> MIDletBridge.getMIDletContext(linked.midlet) == null, 5000);
        assertEquals(1, communityMode(linked));
        linked.waitFor("the link", () -> !messages.isEmpty(), 5000);
        assertTrue(messages.get(0).endsWith("http://localhost/more"));
    }

    @Test
    public void soundPlaysAfterTheHintAndStopsWhenTheScreenChanges() throws Exception {
        Phone phone = paid();
        enterScene(phone, 1);
        // No player exists while the hint is shown.
        assertNull(phone.field(phone, "player"));
        // the head scene's hint ends in a long pan, which the sound plays over
        phone.waitFor("the sound", () -> phone.field(phone, "player") != null, 8000);
        // The player is still there a second later, so the sound keeps playing rather than
        // stopping at once.
        Thread.sleep(1000);
        assertNotNull(phone.field(phone, "player"));
        phone.press(Phone.RIGHT_SOFT);
        assertArrayEquals(MAIN_MENU, phone.menu());
        // Leaving the scene clears the player along with the screen change.
        assertNull(phone.field(phone, "player"));
    }
}
