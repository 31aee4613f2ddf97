/*
 * Runs the whole MIDlet screen as a state machine. The run method is the frame loop: each pass
 * calls update and then repaint and serviceRepaints, and it keeps going until the state becomes
 * -1. Key events arrive on the event thread. They are turned into small action codes and parked in
 * nextAction, and update takes that value under the canvas lock at the start of each frame.
 * changeState drops the images of the state being left and loads those of the new one, and it also
 * wraps the menu labels; paint and update each switch on the state to draw or advance the logo,
 * splash, menus, text pages or the two zoom-and-pan scenes. Sound is requested through a static
 * pending command, which update carries out after the state handler has run.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import lakoo.Billing;
import lakoo.GameCommunity;

/**
 * Both the view and the loop body. Until run switches to the logo, state is 0: paint then only
 * fills the background, and no soft keys are set, so nothing else shows.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * State codes: 1 and 2 for splash and main menu, 20s for the submenus, 200s for the pages and
     * scenes reached from them, 999 for the logo. changeState and update also handle -1 (show the
     * community screen, then the loop ends), -99 (open moreUrl, then exit) and 30 (show the
     * community screen, then return to the main menu).
     */
    private static final int STATE_SPLASH = 1;
    private static final int STATE_MAIN_MENU = 2;
    private static final int STATE_GAME_SUBMENU = 20;
    private static final int STATE_HELP_SUBMENU = 21;
    private static final int STATE_ABOUT_SUBMENU = 22;
    private static final int STATE_HAND_HELP = 200;
    private static final int STATE_HEAD_HELP = 201;
    private static final int STATE_DISCLAIMER = 210;
    private static final int STATE_ABOUT = 211;
    private static final int STATE_HAND_SCENE = 220;
    private static final int STATE_SKULL_SCENE = 221;
    private static final int STATE_LOGO = 999;

    /**
     * Used for application properties, platform requests, resource streams for sound and the final
     * notifyDestroyed.
     */
    private MIDlet midlet;

    /**
     * Set to 240 by 320 in initScreen instead of being read from the canvas, so every layout
     * number below assumes that size.
     */
    private int screenWidth;
    private int screenHeight;

    private int state = 0;
    /**
     * Recorded by changeState just before each switch; the text pages return to it when back is
     * pressed, which is the submenu they were opened from.
     */
    private int previousState = 0;

    /**
     * Scratch pointer that each draw method sets before use; the small font serves text pages, the
     * middle one menus and soft keys, the big one the scene hint text.
     */
    private Font.BitmapFont currentFont = null;
    private Font.BitmapFont smallFont = new Font.BitmapFont(12);
    private Font.BitmapFont font = new Font.BitmapFont(16);
    private Font.BitmapFont bigFont = new Font.BitmapFont(18);

    /**
     * Zero means the current logo image has not been drawn yet; drawLogo stamps it on the first
     * paint, so the delay counts from when the image is first visible.
     */
    private long logoStartTime = 0;
    private Image[] logoImages = null;
    private int logoIndex = 0;

    /**
     * Empty when the application property is missing; the About page then leaves out its version
     * line.
     */
    public static String appVersion = "";
    private Random random = new Random();
    /**
     * Phase of the running scene: -1 shows the blinking hint text, and the higher values step
     * through the pans, zooms and waits in updateHandScene or updateSkullScene.
     */
    private int animPhase = 0;
    private int frameCount = 0;
    /**
     * Counts zoom steps in the zoom phases and frames during waitTicks; drawScene shows the hint
     * text while stepCount % 6 < 3, so it is on for 3 frames and off for 3.
     */
    private int stepCount = 0;
    /**
     * First and second base images of a scene; sceneImage3 is the overlay, which only the skull
     * scene loads.
     */
    private Image sceneImage1 = null;
    private Image sceneImage2 = null;
    private Image sceneImage3 = null;

    /**
     * Offset of the visible window inside currentImage. drawScene draws the image at viewX -
     * scrollX, so a larger scroll moves the picture left or up, and a negative scrollY moves it
     * down.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private int overlayOffsetX = 0;
    private int overlayOffsetY = 0;
    /**
     * Jitter added to both scene images. It is taken from nextInt() % 2, which in Java can be -1,
     * 0 or 1, because the remainder of a negative int is negative.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    /**
     * Number of zoom steps in the current scene: 21 for the hand, 16 for the skull. It is set to 1
     * while a scene is being left.
     */
    public static int maxFrames = 12;

    /**
     * Both scenes use one entry here: a crop of the first 240 columns of sceneImage1, which
     * scaleAndCrop enlarges.
     */
    private Image[] frames = null;
    private Image currentImage = null;
    private Image overlayImage = null;
    private Image splashImage = null;
    private int selectedIndex = 0;
    private Image skullImage = null;
    private Image menuBackground = null;
    private Image skullIcon = null;
    private Image handIcon = null;

    private long splashStartTime = 0;
    /**
     * Scene viewport. changeState sets it on entering the splash: viewHeight = 320 - 20 = 300,
     * viewX = (240 - 240) >> 1 = 0, viewY = (320 - 20 - 300) >> 1 = 0. This leaves the bottom 20
     * rows outside the scene clip, where the soft-key labels sit.
     */
    private int viewX = 0;
    private int viewY = 0;
    private int viewHeight = 0;
    /**
     * Milliseconds each logo image stays up once drawn.
     */
    public static long logoFrameDelay = 1500;
    /**
     * Zoom percent added per step. The hand scene uses it as it is; the skull scene scales it by
     * 3/2.
     */
    private static int zoomStep = 6;

    /**
     * Top of the overlay measured from the top of the base image. The skull scene bounces it
     * between 168 and 218.
     */
    private int overlayY = 168;
    public static boolean unlocked = false;
    /**
     * Set from an application property during the splash. When it is set, the main menu has no
     * community entry, and its fourth entry leads to state -99.
     */
    public static String moreUrl = null;
    /**
     * menuLabels holds the raw entry texts and also serves as scratch for a text page. menuLines
     * holds the same entries wrapped to the menu width, and drawMenu reads that. menuActions
     * gives, for each entry index, the state to enter.
     */
    public static String[] menuLabels = null;
    public static String[][] menuLines = null;
    public static int[] menuActions = null;
    public static HelpTexts texts = new HelpTexts();

    /**
     * Zero means no timed wait is running. waitTicks stamps it on a wait's first frame and clears
     * it when the wait ends, and changeState also clears it.
     */
    private long waitStart = 0;
    private boolean autoScroll;
    /**
     * Wrapped lines of the current text page, or of the scene hint text; scrollIndex is the first
     * line shown.
     */
    private String[] textLines = null;
    private int scrollIndex = 0;
    private int textAreaHeight = 0;
    private int visibleLines = 0;
    private int tickCount = 0;
    private int scrollPixel = 0;
    private long lastScrollTime = 0;
    private int scrollStep = 0;
    /**
     * Action picked up for the current frame; update clears it to -1 after the state handler, so
     * each press reaches one frame only.
     */
    public int pressedAction;
    /**
     * Written by keyPressed on the event thread and read and cleared by update under the same
     * lock; -1 means no press waiting.
     */
    private int nextAction = -1;
    public int releasedAction;
    /**
     * Action of the key still held down. updateText repeats it, and keyReleased clears it when
     * that key comes up.
     */
    public int heldAction;
    /**
     * Null until the texts load, and updateSplash uses that null to know it must still load. Index
     * 5 is the exit label and index 6 the back label; indices 0 to 4 hold a dash.
     */
    public static String[] softKeyLabels = null;

    /**
     * Index into softKeyLabels, or -1 for no label on that side.
     */
    private int leftSoftKey = -1;
    private int rightSoftKey = -1;

    /**
     * True makes mapKey return the direction mapping, so digit keys 2, 4, 5, 6 and 8 act as up,
     * left, fire, right and down.
     */
    protected boolean useGameActions = true;
    /**
     * Sound request for the end of the frame: -1 stop, 1 play once, 2 loop, 3 play with the
     * pendingMusicLoop count. update carries it out once and resets it to 0.
     */
    private static int pendingCommand = 0;
    private static int pendingMusicLoop = 0;
    private Player player = null;

    /**
     * initScreen must come first, because the font class is given the fixed screen size there
     * before anything draws.
     */
    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        this.initScreen();
        setBacklight();
        loadVersion();
    }

    private void loadVersion() {
        String value;
        // MIDlet-Version is the standard descriptor attribute; when it is absent appVersion stays
        // empty.
        if ((value = midlet.getAppProperty("MIDlet-Version")) != null) {
            appVersion = value;
        }
    }

    /**
     * Turns the display backlight to full through the device-control API; it is set once, at
     * construction.
     */
    private static void setBacklight() {
        DeviceControl.setLights(0, 100);
    }

    private void initScreen() {
        // Full-screen mode removes the system title and command areas, so the canvas paints the
        // soft-key labels itself.
        setFullScreenMode(true);
        this.screenWidth = 240;
        this.screenHeight = 320;
        Font.BitmapFont.hyphenDisabled = true;
        Font.BitmapFont.setScreenSize(this.screenWidth, this.screenHeight);
    }

    /**
     * Synchronized with changeState and keyPressed, so a frame never draws a state whose images
     * are only half swapped. The background is white for the logo, near black for the skull scene
     * and dark grey otherwise.
     */
    protected final synchronized void paint(Graphics g) {
        if (this.state != STATE_SKULL_SCENE) {
            g.setColor(34, 36, 35);
            if (this.state == STATE_LOGO) {
                g.setColor(0xFFFFFF);
            }
        } else {
            g.setColor(0xc, 0xc, 0xc);
        }
        // Fills the whole screen each frame, because nothing from the last frame is kept. setClip
        // then undoes the narrower clip that the scene and text drawing leave behind.
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        Font.BitmapFont.setGraphics(g);

        switch (this.state) {
            case STATE_LOGO:
                drawLogo(g);
                break;
            case STATE_SPLASH:
                drawSplash(g);
                break;
            case STATE_MAIN_MENU:
            case STATE_HELP_SUBMENU:
            case STATE_GAME_SUBMENU:
            case STATE_ABOUT_SUBMENU:
                drawMenu(g);
                break;
            case STATE_HAND_HELP:
            case STATE_ABOUT:
            case STATE_HEAD_HELP:
            case STATE_DISCLAIMER:
                drawTextScene(g);
                break;
            case STATE_HAND_SCENE:
            case STATE_SKULL_SCENE:
                drawScene(g);
                break;
        }

        // Drawn last, so the labels stay on top of whatever the state drew.
        this.drawSoftKeys(g);
    }

    /**
     * Draws the background, then each entry's wrapped lines downward from y = 100. The x of 30
     * leaves room for the skull marker; the game submenu uses 100 to fit its icons.
     */
    private void drawMenu(Graphics g) {
        // A background shorter than the screen sits on the bottom edge; a taller one is centred
        // and cut off at top and bottom.
        if (this.menuBackground != null) {
            if (this.screenHeight > this.menuBackground.getHeight()) {
                g.drawImage(this.menuBackground, this.screenWidth >> 1, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                g.drawImage(this.menuBackground, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int x = 30;
        int y = 100;
        if (this.state == STATE_GAME_SUBMENU) {
            x = 100;
        }
        if (this.screenWidth > 320) {
            x += this.screenWidth - 320 >> 1;
        }

        this.currentFont = this.font;
        for (int i = 0; i < menuLines.length; i++) {
            int color = 0xffffff;
            if (i == this.selectedIndex) {
                if (this.state != STATE_GAME_SUBMENU) {
                    // Marks the selected entry with the skull image just left of its first line;
                    // the game submenu marks its entries with framed icons.
                    g.drawImage(this.skullImage, x - 4, y, Graphics.RIGHT | Graphics.VCENTER);
                }
                color = 0xff0000;
            }
            g.setColor(color);
            if (this.state == STATE_GAME_SUBMENU) {
                Image icon = null;
                // Entry 0 gets the hand icon and entry 1 the skull icon; the back entry has no
                // icon.
                switch (i) {
                    case 0:
                        icon = this.handIcon;
                        break;
                    case 1:
                        icon = this.skullIcon;
                }

                if (icon != null) {
                    g.drawImage(icon, x - 10, y, Graphics.RIGHT | Graphics.VCENTER);
                    // The frame around the icon uses the current text colour, so the selected
                    // entry's icon is framed in red.
                    g.drawRect(x - 10 - icon.getWidth(), y - icon.getHeight() / 2, icon.getWidth(), icon.getHeight());
                }
            }
            int startY = y;
            if (this.state == STATE_GAME_SUBMENU) {
                // Lifts a wrapped label by half its extra height so the block centres on the icon
                // row; with a line height of 16 and 3 lines, it moves up (18 * 2) >> 1 = 18
                // pixels.
                y -= (this.currentFont.lineHeight + 2) * (menuLines[i].length - 1) >> 1;
            }

            for (int j = 0; j < menuLines[i].length; j++) {
                if (i == this.selectedIndex) {
                    drawOutlinedText(g, this.currentFont, menuLines[i][j], x, y, Graphics.LEFT | Graphics.VCENTER, color, 0xffffff);
                } else {
                    this.currentFont.drawString(menuLines[i][j], x, y, Graphics.LEFT | Graphics.VCENTER);
                }
                y += this.currentFont.lineHeight + 2;
            }

            if (this.state == STATE_GAME_SUBMENU) {
                // Game submenu rows are spaced by the hand icon's height plus 10 from the row's
                // start, whatever the number of text lines.
                y = startY + this.handIcon.getHeight() + 10;
            }
        }
    }

    /**
     * Draws the text four times in the outline colour, one pixel off in each direction, then once
     * in the text colour on top; each call makes five font draws.
     */
    private static void drawOutlinedText(Graphics g, Font.BitmapFont font, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        g.setColor(outlineColor);
        font.drawString(text, x + 1, y, anchor);
        font.drawString(text, x - 1, y, anchor);
        font.drawString(text, x, y + 1, anchor);
        font.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        font.drawString(text, x, y, anchor);
    }

    private void drawSoftKeys(Graphics g) {
        int width = this.screenWidth;
        int height = this.screenHeight;
        // Resets the font's Graphics and the clip, because the scene and text-page drawing leave a
        // narrower clip set.
        Font.BitmapFont.setGraphics(g);
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        this.currentFont = this.font;
        if (this.leftSoftKey != -1) {
            // Each entered state sets its soft keys; the pages and scenes set only the right key,
            // to index 6, the back label.
            this.currentFont.drawString(softKeyLabels[this.leftSoftKey], 2, height, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.rightSoftKey != -1) {
            this.currentFont.drawString(softKeyLabels[this.rightSoftKey], width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // The splash timer starts only once the image has been drawn; if the image did not
            // load, the timer stays 0 and updateSplash waits.
            if (this.splashStartTime == 0) {
                this.splashStartTime = System.currentTimeMillis();
            }
        }
    }

    private void drawScene(Graphics g) {
        int y;
        // During phase -1 the hint text blinks, centred as a block: the first line's centre is at
        // (screenHeight - lines * (lineHeight + 4)) >> 1.
        if (this.animPhase == -1) {
            if (this.stepCount % 6 < 3) {
                this.currentFont = this.bigFont;
                g.setColor(0xffffff);
                y = this.screenHeight - this.textLines.length * (this.currentFont.lineHeight + 4) >> 1;
                for (int i = 0; i < this.textLines.length; i++) {
                    this.currentFont.drawString(this.textLines[i], this.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                    y += this.currentFont.lineHeight + 4;
                }
            }
        } else {
            // Clips to the 240-wide viewport. The overlay is drawn before the base image, so the
            // base covers the overlay wherever its pixels are opaque.
            g.setClip(this.viewX, this.viewY, 240, this.viewHeight);
            if (this.overlayImage != null) {
                g.drawImage(this.overlayImage, this.viewX - this.overlayOffsetX + this.shakeX, this.viewY - this.overlayOffsetY + this.shakeY, Graphics.TOP | Graphics.LEFT);
            }
            if (this.currentImage != null) {
                g.drawImage(this.currentImage, this.viewX - this.scrollX + this.shakeX, this.viewY - this.scrollY + this.shakeY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Enlarges image by scalePercent with nearest-neighbour sampling and returns only the outWidth
     * by outHeight window whose top-left corner is at offsetX, offsetY in the enlarged picture.
     * Whole-pixel accumulators choose, for each scaled row and column, the source row and column.
     * The result is built with createRGBImage, with alpha processing off.
     */
    private static Image scaleAndCrop(Image image, int scalePercent, int outWidth, int outHeight, int offsetX, int offsetY) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int scaledHeight = height * scalePercent / 100;
        int scaledWidth = width * scalePercent / 100;
        // Shrinks the window when the enlarged image ends before it. For a 240 by 300 source at
        // 150 percent the scaled size is 360 by 450; with offsets 60 and 75 there are 300 columns
        // and 375 rows left, so the full 240 by 300 window fits.
        if (scaledHeight - offsetY < outHeight) {
            outHeight = scaledHeight - offsetY;
        }
        if (scaledWidth - offsetX < outWidth) {
            outWidth = scaledWidth - offsetX;
        }
        // source row and column for every row and column of the scaled image
        int[] rowMap = new int[scaledHeight];
        int[] colMap = new int[scaledWidth];
        int srcRow = 0;
        int dstRow = 0;
        int srcRowAcc = 0;
        int dstRowAcc = 0;
        // Walks maxH + 1 steps. Each step adds the source height to one accumulator and the scaled
        // height to the other, and a row index moves on each time its accumulator passes maxH.
        // Trace for height 2 and scaled height 3, where maxH is 3: the writes go to rowMap[0]
        // twice, then to [1] and [2], and the result is [0, 1, 1], so source row 1 is used twice.
        int maxH = height > scaledHeight ? height : scaledHeight;
        for (int i = 0; i <= maxH; i++) {
            rowMap[dstRow] = srcRow;
            srcRowAcc += height;
            dstRowAcc += scaledHeight;
            if (srcRowAcc > maxH) {
                srcRowAcc -= maxH;
                srcRow++;
            }
            if (dstRowAcc > maxH) {
                dstRowAcc -= maxH;
                dstRow++;
            }
        }
        int srcCol = 0;
        int dstCol = 0;
        int srcColAcc = 0;
        int dstColAcc = 0;
        int maxW = width > scaledWidth ? width : scaledWidth;
        for (int i = 0; i <= maxW; i++) {
            colMap[dstCol] = srcCol;
            srcColAcc += width;
            dstColAcc += scaledWidth;
            if (srcColAcc > maxW) {
                srcColAcc -= maxW;
                srcCol++;
            }
            if (dstColAcc > maxW) {
                dstColAcc -= maxW;
                dstCol++;
            }
        }
        int[] out = new int[outWidth * outHeight];
        int outIndex = 0;
        int srcBase = 0;
        int lastRow = -1;
        // Holds the last scaled row. Output rows that map to the same source row as the one before
        // are copied from here instead of sampled again.
        int[] rowBuffer = new int[scaledWidth];
        for (int i = 0; i < rowBuffer.length; i++) {
            rowBuffer[i] = 0x222323;
        }
        int dy;
        // Rows above offsetY are still walked, so srcBase keeps pace with the source, and the loop
        // stops at the first row past the window's bottom.
        for (int y = 0; y < scaledHeight && (dy = y - offsetY) < outHeight; y++) {
            if (lastRow == rowMap[y]) {
                if (dy >= 0 && dy < outHeight) {
                    System.arraycopy(rowBuffer, offsetX, out, outIndex, outWidth);
                }
            } else {
                int count = 0;
                for (int x = 0; x < scaledWidth; x++) {
                    int dx = x - offsetX;
                    if (dy < outHeight) {
                        // Every scaled column is sampled into rowBuffer, even those outside the
                        // window, so a repeated row can be copied from offsetX later.
                        rowBuffer[x] = pixels[srcBase + colMap[x]];
                        if (dy >= 0 && dx >= 0 && dx < outWidth) {
                            out[outIndex + count] = pixels[srcBase + colMap[x]];
                            count++;
                        }
                    }
                }
                // srcBase moves after the row has been read, by the number of source rows rowMap
                // stepped. With zoom of 100 or more, as every caller passes, rowMap never skips a
                // row, so srcBase then points at the next row it will ask for.
                srcBase += (rowMap[y] - lastRow) * width;
            }
            lastRow = rowMap[y];
            // The output index moves on only for rows inside the window.
            if (dy >= 0 && dy < outHeight) {
                outIndex += outWidth;
            }
        }
        return Image.createRGBImage(out, outWidth, outHeight, false);
    }

    /**
     * Targets 80 ms per frame: a frame that took 30 ms sleeps 50 ms. One that took 80 ms or more
     * still sleeps 5 ms, which gives the event thread time to deliver keys.
     */
    public final void run() {
        this.changeState(STATE_LOGO);
        while (this.state != -1) {
            long startTime = System.currentTimeMillis();
            this.update();
            this.repaint();
            this.serviceRepaints();
            long endTime = System.currentTimeMillis();
            long elapsed = endTime - startTime;
            try {
                if (elapsed >= 80) {
                    Thread.sleep(5);
                    continue;
                }
                Thread.sleep(80 - elapsed);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Reached once a state change has set state to -1; the MIDlet then ends.
        this.midlet.notifyDestroyed();
    }

    private void updateLogo() {
        long now;
        // Nothing advances until drawLogo has stamped the start time. With the single logo image
        // that changeState loads, the splash follows after just over 1.5 seconds.
        if (this.logoStartTime != 0 && (now = System.currentTimeMillis()) - this.logoStartTime > logoFrameDelay) {
            if (this.logoIndex == this.logoImages.length - 1) {
                this.changeState(STATE_SPLASH);
            } else {
                this.logoIndex++;
                this.logoStartTime = now;
            }
        }
    }

    private void drawLogo(Graphics g) {
        g.drawImage(this.logoImages[this.logoIndex], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if (this.logoStartTime == 0) {
            this.logoStartTime = System.currentTimeMillis();
        }
    }

    private void update() {
        // The press from the event thread is taken at the start of the frame, so one that comes
        // while the handlers run waits for the next frame.
        synchronized (this) {
            this.pressedAction = this.nextAction;
            this.nextAction = -1;
        }
        switch (this.state) {
            // State -99 does its work here, on the loop thread. changeState(-99) loads nothing, so
            // the next update opens moreUrl through platformRequest and then exits.
            case -99:
                try {
                    this.midlet.platformRequest(moreUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                this.changeState(-1);
                break;
            case STATE_SPLASH:
                this.updateSplash();
                break;
            case STATE_MAIN_MENU:
            case STATE_HELP_SUBMENU:
            case STATE_GAME_SUBMENU:
            case STATE_ABOUT_SUBMENU:
                this.updateMenu();
                break;
            case STATE_HAND_HELP:
            case STATE_ABOUT:
            case STATE_HEAD_HELP:
            case STATE_DISCLAIMER:
                this.updateText();
                break;
            case STATE_HAND_SCENE:
                this.updateHandScene();
                break;
            case STATE_SKULL_SCENE:
                this.updateSkullScene();
                break;
            case STATE_LOGO:
                this.updateLogo();
                break;
        }

        // Cleared before the sound step, so a press never reaches a second handler.
        this.pressedAction = -1;
        // Runs after the state handler, so a request made by this frame's phase change plays in
        // the same frame. Command 1 plays the first track once, 2 loops it without end, and -1
        // closes the player.
        switch (pendingCommand) {
            case -1:
                this.stopPlayback();
                break;
            case 1:
                playOnce();
                break;
            case 2:
                this.playLoop();
                break;
            case 3:
                this.startMusic(pendingMusicLoop);
                break;
        }
        pendingCommand = 0;
    }

    /**
     * A later call in the same frame replaces an earlier one, since update reads the command once.
     */
    private static void setPendingCommand(int cmd, int loop) {
        pendingCommand = cmd;
    }

    /**
     * Skull scene as a phase machine. Phase -1 shows the hint text, then comes a pan, a zoom of
     * frames[0] over maxFrames steps, pans over the second image with the overlay bobbing
     * vertically through overlayY, a zoom back out, and a return to the menu. stepCount counts zoom
     * steps and is reset whenever the phase changes.
     */
    private void updateSkullScene() {
        // Back leaves at once, before any animation state changes.
        switch (this.pressedAction) {
            case 2:
                this.changeState(STATE_MAIN_MENU);
                return;
        } // otherwise continue with the animation update
        // Picks new jitter every third frame, so the picture holds each offset for three frames.
        if (this.frameCount % 3 == 0) {
            this.shakeX = this.random.nextInt() % 2;
            this.shakeY = this.random.nextInt() % 2;
        }
        this.frameCount++;
        int previousPhase = this.animPhase;
        int zoom = 0;

        switch (this.animPhase) {
            case -1:
                // Shows the hint for 4 seconds (40 ticks of 100 ms), then starts from the bottom
                // of the first image and plays the sound once. The stop request waitTicks made on
                // the wait's first frame has already run by then.
                if (this.waitTicks(40)) {
                    this.scrollY = this.currentImage.getHeight() - this.viewHeight;
                    setPendingCommand(1, 0);
                }
                break;
            case 0:
                // When the image is taller than the viewport, it scrolls up 2 pixels per frame to
                // the top. When it is shorter, scrollY starts negative and climbs to half that
                // gap: for a 200-pixel image in 300 rows it goes from -100 to -50, leaving the
                // image centred.
                if (this.viewHeight <= this.currentImage.getHeight()) {
                    this.scrollY -= 2;
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                        this.animPhase++;
                    }
                } else {
                    this.scrollY += 2;
                    if (this.scrollY > this.currentImage.getHeight() - this.viewHeight >> 1) {
                        this.scrollY = this.currentImage.getHeight() - this.viewHeight >> 1;
                        this.animPhase++;
                    }
                }
                break;
            case 1:
                this.waitAndAdvance();
                break;
            case 2:
                if (this.stepCount == maxFrames) {
                    this.animPhase++;
                    // After the last zoom step the second base image and the overlay take over,
                    // starting at the top and centred horizontally.
                    this.currentImage = this.sceneImage2;
                    this.overlayImage = this.sceneImage3;
                    this.scrollY = 0;
                    this.scrollX = this.currentImage.getWidth() - 240 >> 1;
                } else {
                    // The zoom grows by 9 percent per step at zoomStep 6. Over 16 steps that
                    // goes from 100 up to 235 percent.
                    zoom = 100 + this.stepCount * zoomStep * 3 / 2;
                    // The crop window drifts down as the zoom grows. At step 4, 73 * 4 * 136 / 100
                    // / 16 gives 24; at the last step, 15, with zoom 235, it gives 160.
                    this.scrollY = 73 * this.stepCount * zoom / 100 / maxFrames;
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                    // Centres the crop horizontally in the enlarged image: 240 * 235 / 100 = 564
                    // columns, so the offset is (564 - 240) >> 1 = 162.
                    this.scrollX = (this.frames[0].getWidth() * zoom / 100 - 240) >> 1;
                    this.currentImage = scaleAndCrop(this.frames[0], zoom, 240, this.viewHeight, this.scrollX, this.scrollY);
                    // The cropped image is already the view, so scrollX goes to 0. scrollY becomes
                    // (height - viewHeight) >> 1, which is 0 for a full crop and negative, to
                    // centre it, when the crop was shortened.
                    this.scrollX = 0;
                    this.scrollY = -(this.viewHeight - this.currentImage.getHeight()) >> 1;
                    this.stepCount++;
                }
                break;
            case 3:
                this.waitAndAdvance();
                break;
            case 4:
                // Pans right 2 pixels per frame to the right edge, then (phase 6) back to the left
                // edge.
                this.scrollX += 2;
                if (this.scrollX > this.currentImage.getWidth() - 240) {
                    this.scrollX = this.currentImage.getWidth() - 240;
                    this.animPhase++;
                }
                break;
            case 5:
                this.waitAndAdvance();
                break;
            case 6:
                this.scrollX -= 2;
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                    this.animPhase++;
                }
                break;
            case 7:
                this.waitAndAdvance();
                break;
            case 8:
                this.scrollX += 2;
                // Scrolls down as far as the overlay's bottom edge, measured from overlayY.
                if (this.scrollY < this.overlayY + this.overlayImage.getHeight() - this.viewHeight) {
                    this.scrollY += 3;
                }
                // Stops at the horizontal middle: scrollX << 1 exceeding the full range means
                // scrollX has passed half of it.
                if (this.scrollX << 1 > this.currentImage.getWidth() - 240) {
                    this.scrollX = this.currentImage.getWidth() - 240 >> 1;
                    this.animPhase++;
                }
                break;
            case 9:
                this.waitAndAdvance();
                break;
            case 10:
                // Bounce of the overlay: at steps of 20 it goes 188, 208, then 228 clamped to 218,
                // then 198, 178, 158 clamped to 168; at steps of 30 each leg takes two frames.
                this.overlayY += 20;
                if (this.overlayY > 218) {
                    this.overlayY = 218;
                    this.animPhase++;
                }
                break;
            case 11:
                this.overlayY -= 20;
                if (this.overlayY < 168) {
                    this.overlayY = 168;
                    this.animPhase++;
                }
                break;
            case 12:
                this.overlayY += 30;
                if (this.overlayY > 218) {
                    this.overlayY = 218;
                    this.animPhase++;
                }
                break;
            case 13:
                this.overlayY -= 30;
                if (this.overlayY < 168) {
                    this.overlayY = 168;
                    this.animPhase++;
                }
                break;
            case 14:
                this.waitAndAdvance();
                break;
            case 15:
                // Scrolls back to the top before the zoom out.
                this.scrollY -= 2;
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                    this.animPhase++;
                }
                break;
            case 16:
                // The zoom out counts down from maxFrames - 1 with the overlay gone; the
                // phase-change code at the end sets the same count again.
                if (this.waitAndAdvance()) {
                    this.stepCount = maxFrames - 1;
                    this.overlayImage = null;
                }
                break;
            case 17:
                // Step 0 is never scaled: at 0 the plain first image returns, centred
                // horizontally.
                if (this.stepCount == 0) {
                    this.animPhase++;
                    this.currentImage = this.sceneImage1;
                    this.overlayImage = null;
                    this.scrollY = 0;
                    this.scrollX = this.currentImage.getWidth() - 240 >> 1;
                } else {
                    zoom = 100 + this.stepCount * zoomStep * 3 / 2;
                    // Unlike the zoom in, the zoom out keeps the crop centred vertically in the
                    // enlarged image.
                    this.scrollY = (this.frames[0].getHeight() * zoom / 100 - this.viewHeight) >> 1;
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                    this.scrollX = (this.frames[0].getWidth() * zoom / 100 - 240) >> 1;
                    this.currentImage = scaleAndCrop(this.frames[0], zoom, 240, this.viewHeight, this.scrollX, this.scrollY);
                    this.scrollX = 0;
                    this.scrollY = -(this.viewHeight - this.currentImage.getHeight()) >> 1;
                    this.stepCount--;
                }
                break;
            case 18:
                // Holds the first image for 2 seconds, then returns to the main menu.
                if (this.waitTicks(20)) {
                    this.changeState(STATE_MAIN_MENU);
                }
                break;
        }

        // The overlay follows the base image's scroll horizontally, centred on it, and its
        // vertical position is set by overlayY.
        if (this.overlayImage != null) {
            this.overlayOffsetX = this.scrollX + (this.currentImage.getWidth() - this.overlayImage.getWidth() >> 1);
            this.overlayOffsetY = this.scrollY - this.overlayY;
        }
        if (previousPhase != this.animPhase) {
            // Entering phase 17 keeps the count at maxFrames - 1 so the zoom out can count down;
            // any other phase change starts the count at 0.
            if (this.animPhase == 17) {
                this.stepCount = maxFrames - 1;
                return;
            }
            this.stepCount = 0;
        }
    }

    private void checkSaveData() {
        try {
            // The false argument opens the store without creating it, so a missing store throws. A
            // readable record 1 sets the unlocked flag, and any exception leaves the flag as it
            // was.
            RecordStore rs = RecordStore.openRecordStore("XRAY", false);
            rs.getRecord(1);
            GameCanvas.unlocked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMenu() {
        // Select (1) or fire (7) enters the state listed for the selected entry. Up and down move
        // the selection and clamp it between 0 and the last label, with no wrap.
        switch (this.pressedAction) {
            case 1:
            case 7:
                this.changeState(menuActions[this.selectedIndex]);
                break;
            case 3:
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                    return;
                }
                break;
            case 4:
                this.selectedIndex++;
                if (this.selectedIndex > menuLabels.length - 1) {
                    this.selectedIndex = menuLabels.length - 1;
                    return;
                }
                break;
        }
    }

    /**
     * splashStartTime is only set once the splash has been drawn. During the first 2 seconds
     * after that, texts and settings load once, when softKeyLabels is still null. After
     * that the main menu opens.
     */
    private void updateSplash() {
        if (this.splashStartTime != 0) {
            if (System.currentTimeMillis() - this.splashStartTime > 2000) {
                // The flag is set just before it is tested, so the main menu opens once 2 seconds
                // have passed, whatever checkSaveData found.
                GameCanvas.unlocked = true;
                if (GameCanvas.unlocked) {
                    this.changeState(STATE_MAIN_MENU);
                }
            } else {
                // softKeyLabels is set only when the texts load, so a failed load is tried again
                // on the next frame.
                if (softKeyLabels == null) {
                    this.checkSaveData();
                    loadTexts();
                    String url;
                    // A missing property, or one equal to the literal checked here, leaves moreUrl
                    // null.
                    if ((url = this.midlet.getAppProperty("X-Get-More-URL")) != null && !url.equals("GMGL")) {
                        moreUrl = url;
                        System.out.println(moreUrl);
                    }
                    try {
                        // Blocks the loop thread for half a second, so the loading frame lasts at
                        // least that long.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static void loadTexts() {
        try {
            texts.load(null);
            // Placeholders fill indices 0 to 4 so that indices 5 and 6 can be the exit and back
            // labels. After an IOException softKeyLabels stays null.
            softKeyLabels = new String[]{"-", "-", "-", "-", "-", texts.exitLabel, texts.backLabel};
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the hand scene with the same wait and zoom helpers as the skull scene, but the zoom
     * grows by zoomStep alone: 6 percent per step over 21 steps, from 100 up to 220 percent. It
     * pans over the second image both ways and then zooms back out to the first.
     */
    private void updateHandScene() {
        switch (this.pressedAction) {
            case 2:
                this.changeState(STATE_MAIN_MENU);
                return;
        } // otherwise continue with the animation update
        // New jitter every third frame, as in the skull scene.
        if (this.frameCount % 3 == 0) {
            this.shakeX = this.random.nextInt() % 2;
            this.shakeY = this.random.nextInt() % 2;
        }
        this.frameCount++;
        int previousPhase = this.animPhase;
        int zoom = 0;

        switch (this.animPhase) {
            case -1:
                if (this.waitTicks(40)) {
                    setPendingCommand(1, 0);
                    this.animPhase++;
                }
                break;
            case 0:
                this.scrollY += 2;
                // Scrolls down 2 pixels per frame until the image is centred vertically, that is,
                // until scrollY passes half of height minus viewHeight.
                if (this.scrollY << 1 > this.currentImage.getHeight() - this.viewHeight) {
                    this.scrollY = this.currentImage.getHeight() - this.viewHeight >> 1;
                    this.animPhase++;
                }
                break;
            case 1:
                this.waitAndAdvance();
                break;
            case 2:
                if (this.stepCount == maxFrames) {
                    this.animPhase++;
                    this.currentImage = this.sceneImage2;
                    // The second image starts centred vertically at its left edge.
                    this.scrollY = this.currentImage.getHeight() - this.viewHeight >> 1;
                    this.scrollX = 0;
                } else {
                    // Zooms from the left edge and centres vertically; for a 400-pixel-tall image
                    // at step 10 (zoom 160), scrollY = (640 - 300) >> 1 = 170.
                    zoom = 100 + this.stepCount * zoomStep;
                    this.scrollY = (this.frames[0].getHeight() * zoom / 100 - this.viewHeight) >> 1;
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                    this.scrollX = 0;
                    this.currentImage = scaleAndCrop(this.frames[0], zoom, 240, this.viewHeight, this.scrollX, this.scrollY);
                    this.scrollX = 0;
                    this.scrollY = -(this.viewHeight - this.currentImage.getHeight()) >> 1;
                    this.stepCount++;
                }
                break;
            case 3:
                this.waitAndAdvance();
                break;
            case 4:
                this.scrollY += 2;
                // Moves down 2 and right 3 per frame. The rightward pan stops at the right edge on
                // its own, and the phase ends when the bottom is reached.
                if (this.scrollX < this.currentImage.getWidth() - 240) {
                    this.scrollX += 3;
                }
                if (this.scrollY > this.currentImage.getHeight() - this.viewHeight) {
                    this.scrollY = this.currentImage.getHeight() - this.viewHeight;
                    this.animPhase++;
                }
                break;
            case 5:
                this.waitAndAdvance();
                break;
            case 6:
                this.scrollY -= 3;
                if (this.scrollY < 0) {
                    this.scrollY = 3;
                    this.animPhase++;
                }
                break;
            case 7:
                this.waitAndAdvance();
                break;
            case 8:
                this.scrollY += 2;
                if (this.scrollX > 0) {
                    this.scrollX -= 3;
                }
                // Returns to the vertical middle while panning left 3 per frame.
                if (this.scrollY << 1 > this.currentImage.getHeight() - this.viewHeight) {
                    this.scrollY = this.currentImage.getHeight() - this.viewHeight >> 1;
                    this.animPhase++;
                }
                break;
            case 9:
                if (this.waitAndAdvance()) {
                    this.stepCount = maxFrames - 1;
                }
                break;
            case 10:
                // Counts down through step 0, where zoom is 100 and the crop is the unscaled first
                // image; only at -1 does the plain first image return, centred vertically.
                if (this.stepCount < 0) {
                    this.animPhase++;
                    this.currentImage = this.sceneImage1;
                    this.scrollY = this.currentImage.getHeight() - this.viewHeight >> 1;
                    this.scrollX = 0;
                } else {
                    zoom = 100 + this.stepCount * zoomStep;
                    this.scrollY = (this.frames[0].getHeight() * zoom / 100 - this.viewHeight) >> 1;
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                    this.scrollX = 0;
                    this.currentImage = scaleAndCrop(this.frames[0], zoom, 240, this.viewHeight, this.scrollX, this.scrollY);
                    this.scrollX = 0;
                    this.scrollY = -(this.viewHeight - this.currentImage.getHeight()) >> 1;
                    this.stepCount--;
                }
                break;
            case 11:
                this.waitAndAdvance();
                break;
            case 12:
                // Pans right 4 pixels per frame. With the 300-row viewport set at the splash,
                // viewHeight is not 240, so the phase jumps from 12 to 15 and skips the upward
                // scroll of phases 13 and 14.
                if (this.scrollX < this.currentImage.getWidth() - 240) {
                    this.scrollX += 4;
                } else {
                    this.scrollX = this.currentImage.getWidth() - 240;
                    this.animPhase++;
                    if (this.viewHeight != 240) {
                        this.animPhase += 2;
                    }
                }
                break;
            case 13:
                this.waitAndAdvance();
                break;
            case 14:
                this.scrollY--;
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                    this.animPhase++;
                }
                break;
            case 15:
                this.waitAndAdvance();
                break;
            case 16:
                // Pans back left 4 per frame; the phase ends on the frame after scrollX reaches 0
                // or less.
                if (this.scrollX > 0) {
                    this.scrollX -= 4;
                } else {
                    this.scrollX = 0;
                    this.animPhase++;
                }
                break;
            case 17:
                // Holds for 2 seconds, then returns to the main menu.
                if (this.waitTicks(20)) {
                    this.changeState(STATE_MAIN_MENU);
                }
                break;
        }

        if (previousPhase != this.animPhase) {
            // Entering phase 10 keeps the count at maxFrames - 1 for the countdown; any other
            // phase change resets it to 0.
            if (this.animPhase == 10) {
                this.stepCount = maxFrames - 1;
                return;
            }
            this.stepCount = 0;
        }
    }

    /**
     * A tick is 100 ms, so 8 ticks wait 800 ms and 40 ticks wait 4 seconds. The first frame of a
     * wait asks for the sound to stop and stamps the start. When the time is up, the method moves
     * animPhase on itself, clears stepCount and waitStart, and returns true, once.
     */
    private boolean waitTicks(int ticks) {
        if (this.waitStart == 0) {
            setPendingCommand(-1, 0);
            this.waitStart = System.currentTimeMillis();
        }
        // Counts frames during the wait; drawScene's blink in phase -1 reads this count.
        this.stepCount++;
        if (System.currentTimeMillis() - this.waitStart > ticks * 100) {
            this.waitStart = 0;
            this.animPhase++;
            this.stepCount = 0;
            return true;
        }
        return false;
    }

    /**
     * The 800 ms pause between moves; when it ends, the looping sound starts for the phase that
     * follows.
     */
    private boolean waitAndAdvance() {
        boolean advanced;
        if (advanced = this.waitTicks(8)) {
            setPendingCommand(2, 0);
        }
        return advanced;
    }

    /**
     * Leaving a state first drops the images it held, then memory is collected, and only then does
     * the new state load its own images. This keeps the heap to one scene's images at a time. The
     * call can recurse: billing failure and community item 30 both go back to the main menu.
     * paint waits for it, so no frame draws a state whose images are not loaded yet.
     */
    private synchronized void changeState(int newState) {
        // Frees what the state being left holds; states not listed here hold nothing of their own.
        switch (this.state) {
            case STATE_SPLASH:
                this.splashImage = null;
                break;
            case STATE_GAME_SUBMENU:
                this.skullIcon = null;
                this.handIcon = null;
                // The main menu reuses the background and the skull marker, so they are kept when
                // going back to it.
                if (newState != STATE_MAIN_MENU) {
                    this.menuBackground = null;
                    this.skullImage = null;
                }
                break;
            case STATE_HAND_SCENE:
            case STATE_SKULL_SCENE:
                this.sceneImage2 = null;
                this.sceneImage3 = null;
                this.sceneImage1 = null;
                this.currentImage = null;
                this.overlayImage = null;
                // The frames array has a single entry in both scenes, so clearing index 0 covers
                // it.
                maxFrames = 1;
                for (int i = 0; i < maxFrames; i++) {
                    this.frames[i] = null;
                }
                break;
            case STATE_LOGO:
                if (this.logoImages != null) {
                    for (int i = 0; i < this.logoImages.length; i++) {
                        this.logoImages[i] = null;
                    }
                    this.logoImages = null;
                }
                this.logoIndex = 0;
                break;
            default:
                break;
        }

        // All of this runs before the new state loads anything: the player is closed, memory is
        // collected once the old images are dropped, and the soft keys are cleared for the new
        // state to set its own.
        this.previousState = this.state;
        this.waitStart = 0;
        this.stopPlayback();
        System.gc();
        this.setSoftKeys(-1, -1);
        this.state = newState;

        switch (this.state) {
            case -1:
                // Calls GameCommunity.show with mode 1; the run loop then sees state -1 and ends.
                GameCommunity.mode = 1;
                GameCommunity.show(this.midlet, this, "YOUR_APP_ID", "X\u5149\u9b54\u672f\u5e08", "10", this.screenWidth, this.screenHeight, -6, -7);
                break;
            case STATE_SPLASH:
                this.splashImage = this.loadImage("/imgSplash.png");
                // Sets the scene viewport for the rest of the run; see the worked numbers at the
                // viewport fields.
                this.viewHeight = this.screenHeight - 20;
                this.viewX = this.screenWidth - 240 >> 1;
                this.viewY = this.screenHeight - 20 - this.viewHeight >> 1;
                break;
            case STATE_MAIN_MENU:
            case STATE_GAME_SUBMENU:
            case STATE_HELP_SUBMENU:
            case STATE_ABOUT_SUBMENU:
                // Loaded only when missing, because the four menus share these images.
                if (this.menuBackground == null) {
                    this.menuBackground = this.loadImage("/imgMenuBG.png");
                }
                if (this.skullImage == null) {
                    this.skullImage = this.loadImage("/skull.png");
                }
                // Every menu opens on its first entry, including when back returns to it.
                this.selectedIndex = 0;
                switch (this.state) {
                    case STATE_MAIN_MENU:
                        if (moreUrl == null) {
                            menuLabels = new String[]{texts.startGameLabel, texts.instructionsLabel, "\u6e38\u620f\u793e\u533a", texts.aboutLabel, texts.exitLabel};
                            menuActions = new int[]{STATE_GAME_SUBMENU, STATE_HELP_SUBMENU, 30, STATE_ABOUT_SUBMENU, -1};
                        } else {
                            menuLabels = new String[]{texts.startGameLabel, texts.instructionsLabel, texts.aboutLabel, texts.exitLabel};
                            menuActions = new int[]{STATE_GAME_SUBMENU, STATE_HELP_SUBMENU, STATE_ABOUT_SUBMENU, -99, -1};
                        }
                        break;
                    case STATE_GAME_SUBMENU:
                        boolean loaded;
                        // When Billing.activate returns false, the nested call builds the main
                        // menu, and the wrap step after the switch then runs again on those same
                        // labels.
                        if (!(loaded = Billing.activate(this.midlet, this, "\u60f3\u8ba9\u624b\u673a\u914d\u5907X\u5149\u7684\u795e\u5947\u529f\u80fd\u5417\uff1f\u53d1\u6325\u4f60\u7684\u51fa\u8272\u6f14\u6280\uff0c\u628a\u670b\u53cb\u4eec\u90fd\u9a97\u5012\u5427\uff01\u4e00\u7ecf\u6fc0\u6d3b\uff0c\u6c38\u4e45\u4f7f\u7528\u3002", "YOUR_APP_ID", "1", "0", 0x190, false))) {
                            this.changeState(STATE_MAIN_MENU);
                            break;
                        }
                        menuLabels = new String[]{texts.handModeLabel, texts.headModeLabel, texts.backLabel};
                        menuActions = new int[]{STATE_HAND_SCENE, STATE_SKULL_SCENE, STATE_MAIN_MENU};
                        this.skullIcon = this.loadImage("/imgSkull.png");
                        this.handIcon = this.loadImage("/imgHand.png");
                        break;
                    case STATE_HELP_SUBMENU:
                        menuLabels = new String[]{texts.handHelpLabel, texts.headHelpLabel, texts.backLabel};
                        menuActions = new int[]{STATE_HAND_HELP, STATE_HEAD_HELP, STATE_MAIN_MENU};
                        break;
                    case STATE_ABOUT_SUBMENU:
                        menuLabels = new String[]{texts.disclaimerTitle, texts.aboutLabel, texts.backLabel};
                        menuActions = new int[]{STATE_DISCLAIMER, STATE_ABOUT, STATE_MAIN_MENU};
                        break;
                }
                break;
            // Calls GameCommunity.show with mode 0, then goes straight back to the main menu
            // through a nested state change.
            case 30:
                GameCommunity.mode = 0;
                GameCommunity.show(this.midlet, this, "YOUR_APP_ID", "X\u5149\u9b54\u672f\u5e08", "10", this.screenWidth, this.screenHeight, -6, -7);
                this.changeState(STATE_MAIN_MENU);
                break;
            case STATE_HAND_HELP:
            case STATE_HEAD_HELP:
            case STATE_DISCLAIMER:
            case STATE_ABOUT:
                // A one-entry scratch array. The markers around the title and between the parts
                // are passed through to the font's wrapText.
                menuLabels = new String[1];
                switch (this.state) {
                    case STATE_HAND_HELP:
                        menuLabels[0] = "<b>" + texts.handHelpTitle + "<b/>^^" + texts.handHelpText;
                        break;
                    case STATE_HEAD_HELP:
                        menuLabels[0] = "<b>" + texts.headHelpTitle + "<b/>^^" + texts.headHelpText;
                        break;
                    case STATE_DISCLAIMER:
                        menuLabels[0] = "<b>" + texts.disclaimerTitle + "<b/>^^" + texts.disclaimerText;
                        break;
                    case STATE_ABOUT:
                        String versionStr = "";
                        // Adds the version line only when the descriptor gave a version.
                        if (!"".equals(appVersion)) {
                            versionStr = "^^v" + appVersion;
                        }
                        menuLabels[0] = "<b>" + texts.aboutLabel + "<b/>^^" + texts.aboutCompanyText + "^^" + texts.websiteText + versionStr;
                        break;
                }
                // Wraps to 240 - 20 = 220 pixels. menuLabels is cleared afterwards, so the menu
                // wrap step below skips the page.
                this.textLines = this.smallFont.wrapText(menuLabels[0], this.screenWidth - 20);
                menuLabels = null;
                // The text area is 320 - 35 - 5 = 280 pixels tall, and visibleLines is the number
                // of whole small-font lines that fit in it.
                this.textAreaHeight = this.screenHeight - 35 - 5;
                this.visibleLines = this.textAreaHeight / this.smallFont.lineHeight;
                this.scrollIndex = 0;
                this.setSoftKeys(-1, 6);
                break;
            case STATE_HAND_SCENE:
                zoomStep = 6;
                this.animPhase = -1;
                this.frameCount = 0;
                this.stepCount = 0;
                this.sceneImage1 = this.loadImage("/hand/01.png");
                this.sceneImage2 = this.loadImage("/hand/02.png");
                maxFrames = 21;
                this.frames = new Image[1];
                // Crops the first 240 columns, at full height and with no transform, as the source
                // for the zoom steps.
                this.frames[0] = Image.createImage(this.sceneImage1, 0, 0, 240, this.sceneImage1.getHeight(), 0);
                this.currentImage = this.sceneImage1;
                // Starts centred vertically at the left edge; the hint text is wrapped to 220
                // pixels in the big font.
                this.scrollY = this.currentImage.getHeight() - this.viewHeight >> 1;
                this.scrollX = 0;
                this.textLines = this.bigFont.wrapText(texts.loadingText, this.screenWidth - 20);
                this.setSoftKeys(-1, 6);
                break;
            case STATE_SKULL_SCENE:
                zoomStep = 6;
                maxFrames = 12;
                this.frames = new Image[maxFrames];
                this.animPhase = -1;
                this.frameCount = 0;
                this.stepCount = 0;
                this.sceneImage1 = this.loadImage("/skull/01.png");
                this.sceneImage2 = this.loadImage("/skull/02b.png");
                this.sceneImage3 = this.loadImage("/skull/02a.png");
                // The final settings are 16 zoom steps and a frames array of one entry.
                maxFrames = 16;
                this.frames = new Image[1];
                this.frames[0] = Image.createImage(this.sceneImage1, 0, 0, 240, this.sceneImage1.getHeight(), 0);
                this.currentImage = this.sceneImage1;
                // Starts centred horizontally and at the bottom of the first image.
                this.scrollX = this.currentImage.getWidth() - 240 >> 1;
                this.scrollY = this.currentImage.getHeight() - this.viewHeight;
                this.textLines = this.bigFont.wrapText(texts.loadingText, this.screenWidth - 20);
                this.setSoftKeys(-1, 6);
                break;
            case STATE_LOGO:
                // One logo image, loaded from "/logo0.png".
                this.logoImages = new Image[1];
                for (int i = 0; i < this.logoImages.length; i++) {
                    this.logoImages[i] = this.loadImage("/logo" + i + ".png");
                }
                this.logoIndex = 0;
                break;
        }

        // Wraps each label to screenWidth - margin - 5: 205 pixels normally, 135 in the game
        // submenu, where the icons take the left side.
        if (menuLabels != null) {
            this.currentFont = this.font;
            menuLines = new String[menuLabels.length][];
            int margin = 30;
            if (this.state == STATE_GAME_SUBMENU) {
                margin = 100;
            }
            for (int i = 0; i < menuLabels.length; i++) {
                menuLines[i] = this.currentFont.wrapText(menuLabels[i], this.screenWidth - margin - 5);
            }
        }
    }

    private void drawTextScene(Graphics g) {
        if (this.menuBackground != null) {
            if (this.screenHeight > this.menuBackground.getHeight()) {
                g.drawImage(this.menuBackground, this.screenWidth >> 1, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                g.drawImage(this.menuBackground, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        this.currentFont = this.smallFont;
        int width = this.screenWidth;
        int scrollBarBottom = this.textAreaHeight + 10;

        // Scroll bar only when the text is longer than the view. The track starts at y 10 and is
        // textAreaHeight - 1 = 279 tall, and the thumb moves inside it with 4 pixels taken off.
        // For 40 lines with 20 visible, the thumb is 275 * 20 / 40 = 137 tall, and at scrollIndex
        // 10 its offset is 10 * 138 / 20 = 69.
        if (this.visibleLines < this.textLines.length && !this.autoScroll) {
            g.setColor(0xffffff);
            int scrollBarX = width - 4 - 6;
            int trackHeight = scrollBarBottom - 8 - 3;
            g.drawRect(scrollBarX, 10, 4, trackHeight);
            trackHeight -= 4;
            int thumbHeight;
            if ((thumbHeight = trackHeight * this.visibleLines / this.textLines.length) < 5) {
                thumbHeight = 5;
            }
            int thumbOffset = this.scrollIndex * (trackHeight - thumbHeight) / (this.textLines.length - this.visibleLines);
            g.drawLine(scrollBarX + 2, 12 + thumbOffset, scrollBarX + 2, 12 + thumbOffset + thumbHeight);
        }

        g.setColor(0xffffff);
        int lineY = 11;
        this.currentFont = this.smallFont;
        // Clips to the text area so partly scrolled lines are cut at its edges.
        g.setClip(5, 11, this.screenWidth - 9, this.textAreaHeight);
        // The run starts with red and must end with endColorRun after the loop; lines above the
        // view only advance it.
        this.currentFont.beginColorRun(0xff0000);

        int extraLines = 0;
        int pixelOffset = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;
        int xPos = 8;
        int startIndex = 0;

        if (this.autoScroll) {
            this.scrollIndex = this.scrollPixel / this.currentFont.lineHeight;
            pixelOffset = this.scrollPixel % this.currentFont.lineHeight;
            extraLines = 2;
            anchor = Graphics.TOP | Graphics.HCENTER;
            xPos = this.screenWidth >> 1;
            if (this.scrollIndex < 0) {
                startIndex = this.scrollIndex;
            }
        }

        // Draws at most visibleLines lines from scrollIndex, plus 2 more in auto mode for the
        // partly shown lines at the edges.
        for (int i = startIndex; i < this.textLines.length && i < this.scrollIndex + this.visibleLines + extraLines; i++) {
            if (i >= 0) {
                if (i < this.scrollIndex) {
                    // lines above the view only advance the color state
                    this.currentFont.advanceColorRun();
                    continue;
                }
                this.currentFont.drawString(this.textLines[i], xPos, lineY - pixelOffset, anchor);
            }
            lineY += this.currentFont.lineHeight;
        }

        this.currentFont.endColorRun();
    }

    private void updateText() {
        if (this.autoScroll) {
            if (this.pressedAction == 2) {
                this.changeState(STATE_MAIN_MENU);
            }
            if (this.scrollPixel < this.textLines.length * this.smallFont.lineHeight) {
                if (this.lastScrollTime == 0) {
                    this.lastScrollTime = System.currentTimeMillis();
                } else {
                    long now;
                    if ((now = System.currentTimeMillis()) - this.lastScrollTime > 100) {
                        this.scrollPixel += this.scrollStep;
                        // Equal to lastScrollTime + 100, so steps stay on a fixed 100 ms grid
                        // instead of drifting by each frame's lateness.
                        this.lastScrollTime = now - (now - this.lastScrollTime - 100);
                    }
                }
            } else {
                // Once the text has scrolled past its end, it starts again from just below the
                // text area.
                this.scrollPixel = -this.textAreaHeight;
            }
            return;
        }
        if (this.pressedAction != -1) {
            // Back returns to the submenu recorded in previousState; up and down move one line per
            // press.
            switch (this.pressedAction) {
                case 2:
                    this.changeState(this.previousState);
                    break;
                case 3:
                    this.scrollIndex--;
                    break;
                case 4:
                    this.scrollIndex++;
                    break;
            }
        } else if (this.tickCount == 0) {
            // a held key repeats every third tick
            switch (this.heldAction) {
                case 2:
                    this.changeState(this.previousState);
                    break;
                case 3:
                    this.scrollIndex--;
                    break;
                case 4:
                    this.scrollIndex++;
                    break;
            }
        }
        if (this.textLines.length < this.visibleLines) {
            this.scrollIndex = 0;
        }
        // The upper clamp runs first and the lower one last, so text shorter than the view ends at
        // 0: 10 lines with 17 visible give -7, which then becomes 0.
        if (this.scrollIndex >= this.textLines.length - this.visibleLines) {
            this.scrollIndex = this.textLines.length - this.visibleLines;
        }
        if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
        }
        // Cycles 0, 1, 2, so a held key acts on one frame in three, about every 240 ms at 80 ms
        // per frame.
        this.tickCount++;
        this.tickCount %= 3;
    }

    private Image loadImage(String path) {
        Image image = null;
        if (path == null) {
            return null;
        }
        // Adds a leading slash so the name resolves from the root of the application's resources.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            // Returns null on failure; drawMenu, drawTextScene and drawSplash check their images
            // for null before drawing.
            System.out.println("load image " + path + " failure!");
            this.logError(e);
        }
        return image;
    }

    private void setSoftKeys(int leftKey, int rightKey) {
        this.leftSoftKey = leftKey;
        this.rightSoftKey = rightKey;
    }

    protected final synchronized void keyPressed(int keyCode) {
        try {
            int action = this.mapKey(keyCode);
            // A key that maps to 0 does not replace a press still waiting, so a stray key between
            // frames cannot erase a real one.
            if (this.nextAction == -1 || action != 0) {
                this.nextAction = action;
                this.heldAction = action;
            }
        } catch (RuntimeException ex) {
            this.logError(ex);
        }
    }

    private void logError(Exception exception) {
        exception.getClass().getName();
    }

    protected final void keyReleased(int keyCode) {
        try {
            int action = this.mapKey(keyCode);
            // Only a release of the key being held stops its repeat; releasing some other key
            // leaves heldAction as it is.
            if (this.releasedAction == -1 || action != 0) {
                this.releasedAction = action;
                if (this.heldAction == action) {
                    this.heldAction = -1;
                }
            }
        } catch (RuntimeException ex) {
            this.logError(ex);
        }
    }

    // Actions: 1 select, 2 back, 3 up, 4 down, 5 left, 6 right, 7 fire,
    // 8 star, 9 pound, 10-19 digit keys, 20 clear key.
    private int mapKey(int keyCode) {
        int alphaAction = 0;
        // Soft keys are checked before game actions, so codes -6 and 6 always mean select and -8
        // means clear.
        if (keyCode == -6 || keyCode == 6) {
            return 1;
        }
        if (keyCode == -8) {
            return 20;
        }
        // Both the right soft key's code and its negative count as back.
        if (keyCode == -7 || -keyCode == -7) {
            return 2;
        }

        // getGameAction throws IllegalArgumentException for a code that is not a valid key code;
        // keyPressed and keyReleased catch it.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                alphaAction = 3;
                break;
            case Canvas.LEFT:
                alphaAction = 5;
                break;
            case Canvas.RIGHT:
                alphaAction = 6;
                break;
            case Canvas.DOWN:
                alphaAction = 4;
                break;
            case Canvas.FIRE:
                alphaAction = 7;
                break;
            default:
                alphaAction = 0;
                break;
        }

        // When no game action matched, digit keys 2, 4, 5, 6 and 8 become up, left, fire, right
        // and down; other digits map to 10 plus the digit, and star and pound map to 8 and 9.
        if (alphaAction == 0) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                switch (alphaAction = 10 + (keyCode - Canvas.KEY_NUM0)) {
                    case 12:
                        alphaAction = 3;
                        break;
                    case 14:
                        alphaAction = 5;
                        break;
                    case 15:
                        alphaAction = 7;
                        break;
                    case 16:
                        alphaAction = 6;
                        break;
                    case 18:
                        alphaAction = 4;
                        break;
                }
            } else if (keyCode == Canvas.KEY_STAR) {
                alphaAction = 8;
            } else if (keyCode == Canvas.KEY_POUND) {
                alphaAction = 9;
            }
        }

        // Raw mapping: every digit maps to 10 plus its value, even those that have a direction.
        // For example, key 2 gives 12 here but 3 on the game-action path; useGameActions chooses
        // between the two.
        int result = alphaAction;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            result = 10 + (keyCode - Canvas.KEY_NUM0);
        } else if (keyCode == Canvas.KEY_STAR) {
            result = 8;
        } else if (keyCode == Canvas.KEY_POUND) {
            result = 9;
        }

        if (this.useGameActions) {
            return alphaAction;
        }
        return result;
    }

    private void playMusic(int trackIndex) {
        try {
            if (this.player != null) {
                this.player.stop();
            }
            // Loads "/0.mp3" for track 0 from the MIDlet's resources as MPEG audio. The old player
            // is stopped but not closed before its reference is replaced.
            this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/" + trackIndex + ".mp3"), "audio/mpeg");
        } catch (MediaException ex) {
            this.logError(ex);
        } catch (IOException ex) {
            this.logError(ex);
        }
    }

    private void releasePlayer() {
        if (this.player == null) {
            return;
        }
        try {
            if (this.player != null) {
                this.player.close();
            }
        } catch (Exception ex) {
            this.logError(ex);
        }
        // Cleared even if close threw, so the next start always builds a new player.
        this.player = null;
    }

    private void playOnce() {
        this.startMusic(1);
    }

    private void startMusic(int loopCount) {
        // Closes any player first, so each start builds a fresh one from track 0. A loop count of
        // 1 plays once, and -1 loops until stopped.
        this.stopPlayback();
        if (this.player == null) {
            this.playMusic(0);
        }
        try {
            if (this.player != null) {
                this.player.setLoopCount(loopCount);
                this.player.start();
            }
        } catch (MediaException ex) {
            this.logError(ex);
        }
    }

    private void playLoop() {
        this.playForever();
    }

    private void playForever() {
        this.startMusic(-1);
    }

    /**
     * Closes the player rather than pausing it, which frees the decoder between sounds.
     */
    private void stopPlayback() {

        if (this.player == null) {
            return;
        }
        try {
            if (this.player != null) {
                this.releasePlayer();
            }
        } catch (Exception ex) {
            this.logError(ex);
        }
    }
}
