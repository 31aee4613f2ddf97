/*
 * Draws text with a font loaded from a resource whose glyphs are short line strokes, or with the
 * platform's default font, and wraps text to a pixel width. wrapText strips <b>…<b/> markup into
 * colored ranges and records where each wrapped line starts. drawString then draws one wrapped
 * line and takes the next recorded start, so per-character coloring lines up with the stripped
 * text. All instances share the static Graphics, orientation, screen size and system-font
 * settings. setGraphics must run before beginColorRun or any drawing, and useSystemFont must be
 * set before construction.
 */
package Font;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance holds one loaded font plus the cursor state of the current color run.
 */
public final class BitmapFont {

    /**
     * Resource number in bitmap mode; in system-font mode it holds the default font's pixel height
     * instead.
     */
    private int fontIndex = 0;
    /**
     * Read by the constructor, so it must be set before any instance is built; when true, every
     * character is drawn and measured with the platform font.
     */
    public static boolean useSystemFont = false;
    /**
     * Shared by all instances: 1 and 3 draw rotated, and any other value draws upright.
     */
    public static int orientation = 0;
    /**
     * Pairs of [start, end) offsets into the markup-free text, filled by parseMarkup, with room
     * for 100 ranges.
     */
    private int[] boldRanges = new int[200];
    /**
     * Index of the next colorStarts entry that drawString will take.
     */
    private int colorIndex = 0;
    /**
     * Number of used slots in boldRanges, two per range.
     */
    private int boldCount = 0;
    /**
     * When true, the constructor reads no glyph records and glyphData entries stay null.
     */
    private boolean  glyphsInline = false;
    public static Font systemFont = null;
    /**
     * When true, wrapText cuts long words without a trailing '-', and findBreak stops treating
     * spaces as break points.
     */
    public static boolean hyphenDisabled = false;
    /**
     * Start offset, in the markup-free text, of each line from the last wrapText call that had
     * coloring active.
     */
    private int[] colorStarts = null;
    /**
     * Shared target for all drawing and the source of the default color; it is set through
     * setGraphics.
     */
    public static Graphics graphics = null;
    // per glyph: [0] holds the advance width, [1] holds line segments as (x, y, length) triplets
    public byte [][][] glyphData;
    public String charIndex = null;
    /**
     * Pixel height used for vertical anchoring and, in the rotated modes, for flipping glyph rows.
     */
    public int lineHeight = 0;
    /**
     * Only orientation 3 uses the screen size, to mirror glyphs against the screen edges.
     */
    private static int screenWidth;
    private static int screenHeight;
    private boolean colorActive = false;
    /**
     * Offset in the markup-free text of the next character that drawString will draw.
     */
    private int currentColorPos = 0;
    private int activeColor = 0;
    private int defaultColor = 0;
    /**
     * When on, each glyph's advance and every stroke grow by extraSpacingAmount pixels.
     */
    private static boolean extraSpacing = false;
    private static int extraSpacingAmount = 1;

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Reads the index resource in this order: a UTF string listing every supported character, a
     * flag, and a signed byte for line height. Then, for each character, it reads one
     * advance-width byte, one segment-count byte and three bytes per segment. On an IOException
     * the trace is printed and the font is left partly loaded.
     */
    public BitmapFont(int fontIndex) {        
        if (!useSystemFont) {
            this.fontIndex = fontIndex;
            try {
                InputStream stream = "".getClass().getResourceAsStream("/font" + fontIndex + ".index");                
                DataInputStream dataInputStream = new DataInputStream(stream);
                this.charIndex = dataInputStream.readUTF();
                glyphsInline = dataInputStream.readBoolean();
                final int charCount = this.charIndex.length();
                glyphData = new byte[charCount][][];
                this.lineHeight = dataInputStream.readByte();
                if (!glyphsInline) {
                    for (int i = 0; i < charCount; i++) {
                        glyphData[i] = new byte[2][];
                        glyphData[i][0] = new byte[] {dataInputStream.readByte()};
                        int length = dataInputStream.readByte();
                        // The count byte is unsigned: a read of -112 becomes 144, which gives 432
                        // bytes of segment data.
                        if ( length < 0 ) {
                            length += 256;
                        }                        
                        byte[] data = new byte[length * 3];
                        dataInputStream.readFully(data);
                        glyphData[i][1] = data;                        
                    }
                }
                dataInputStream.close();
                stream.close();
                System.gc();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // System-font mode keeps no glyph data, and the line height comes from the default
            // font.
            BitmapFont.systemFont = Font.getDefaultFont();
            this.fontIndex = systemFont.getHeight();
            this.lineHeight = this.fontIndex;
        }
    }

    /**
     * Starts coloring for the lines of the last wrapText call. It resets the line cursor and
     * remembers the current Graphics color to restore outside bold ranges, so setGraphics must
     * have been called first.
     */
    public final void beginColorRun(int color) {
        this.colorActive = true;
        this.currentColorPos = 0;
        this.colorIndex = 0;
        this.activeColor = color;
        this.defaultColor = BitmapFont.graphics.getColor();
    }

    public final void endColorRun() {
        this.colorActive = false;
        this.currentColorPos = 0;
        this.colorIndex = 0;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Draws one string, normally one line returned by wrapText, at x,y under the given anchor.
     * Characters missing from charIndex are skipped without advancing. With coloring active, each
     * call takes the next colorStarts entry, so lines must be drawn in wrapText order, and
     * coloring switches off once the entries run out.
     */
    public final void drawString(String str, int x, int y, int anchor) {
        if (str == null) {
            return;
        }        
        // The width is measured before drawing so the anchor can shift the start; for example,
        // HCENTER with a width of 50 at x=100 starts drawing at 75.
        int stringWidth = measureString(str);
        if (this.colorActive) {
            if (colorStarts == null) {
                this.colorActive = false;
            } else {
                if (this.colorIndex >= colorStarts.length) {
                    this.colorActive = false;
                } else {
                    this.currentColorPos = colorStarts[this.colorIndex];
                    this.colorIndex++;
                }
            }
        }
        // Only the HCENTER and RIGHT bits shift x; LEFT or no bit draws from x.
        switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
            case Graphics.HCENTER:
                x -= stringWidth / 2;
                break;
            case Graphics.RIGHT:
                x -= stringWidth;
        }
        // VCENTER, BOTTOM and BASELINE shift y; BASELINE sits 2 pixels above the bottom.
        switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) {
            case Graphics.VCENTER:
                y -= this.lineHeight / 2;
                break;
            case Graphics.BOTTOM:
                y -= this.lineHeight;
                break;
            case Graphics.BASELINE:
                y -= this.lineHeight - 2;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((useSystemFont ? 0 : this.charIndex.indexOf(c + "")) != -1) {
                int width = charWidth(c);
                // Anchor 0 makes drawChar place the glyph at exactly x,y, since the string was
                // already anchored.
                this.drawChar(c, x, y, 0);
                x += width;
            }
        }
    }

    /**
     * Draws one glyph's strokes relative to x,y, first picking the bold or default color when
     * coloring is on.
     */
    private void drawChar(char c, int x, int y, int anchor) {
        int index;
        if ((index = useSystemFont ? 0 : this.charIndex.indexOf(c + "")) == -1) {
            return;
        }
        if (this.colorActive) {
            if (this.inColorRange(this.currentColorPos)) {
                BitmapFont.graphics.setColor(this.activeColor);
            } else {
                BitmapFont.graphics.setColor(this.defaultColor);
            }
            // Advances only for drawn characters, matching how drawString steps through the line.
            this.currentColorPos++;
        }
        int charWidth = charWidth(c);
        switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
            case Graphics.HCENTER:
                x -= charWidth / 2;
                break;
            case Graphics.RIGHT:
                x -= charWidth;
        }
        switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) {
            case Graphics.VCENTER:
                y -= this.lineHeight / 2;
                break;
            case Graphics.BOTTOM:
                y -= this.lineHeight;
                break;
            case Graphics.BASELINE:
                y -= this.lineHeight - 2;
        }
        // The clip is read once to cull strokes and is set back to these values after drawing.
        int clipX = BitmapFont.graphics.getClipX();
        int clipY = BitmapFont.graphics.getClipY();
        int clipWidth = BitmapFont.graphics.getClipWidth();
        int clipHeight = BitmapFont.graphics.getClipHeight();
        if (useSystemFont) {
            BitmapFont.graphics.drawChar(c, x, y, anchor);
            return;
        }
        
        byte[][] currentChar = this.glyphData[index];
        // Each triplet is a signed x offset, y offset and length. Upright, triplet (3,4,5) at
        // x=10,y=20 draws (13,24)-(18,24). Under orientation 1 with lineHeight 12, it becomes the
        // vertical line (28,13)-(28,18).
        for (int i = 0; i < currentChar[1].length / 3; ++i) {
            int lineVector_x = currentChar[1][i * 3];
            int lineVector_y = currentChar[1][i * 3 + 1];
            int lineLength = currentChar[1][i * 3 + 2];
            if (BitmapFont.extraSpacing) {
                lineLength += BitmapFont.extraSpacingAmount;
            }
            int ex = 0;
            int ey = 0;
            int sx;
            int sy;
            // orientation 1 and 3 draw the glyph rotated for a turned screen
            switch (BitmapFont.orientation) {
                case 1:
                    sx = y + this.lineHeight - lineVector_y;
                    sy = x + lineVector_x;
                    ey = lineLength;
                    break;
                case 3:
                    sx = BitmapFont.screenWidth - y - this.lineHeight + lineVector_y;
                    // Mirrored against the screen size, so the vertical stroke from sy to
                    // sy+length mirrors the span the upright stroke would cover.
                    sy = BitmapFont.screenHeight - x - lineVector_x - lineLength;
                    ey = lineLength;
                    break;
                default:
                    sx = x + lineVector_x;
                    sy = y + lineVector_y;
                    ex = lineLength;
            }
            // Strokes lying fully outside the clip rectangle are skipped.
            if (clipX > sx + ex || clipY > sy + ey || clipX + clipWidth < sx || clipY + clipHeight < sy) {
                continue;
            }
            BitmapFont.graphics.drawLine(sx, sy, sx + ex, sy + ey);
        }
        BitmapFont.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * True when pos lies in any [start, end) pair; for the pair {4, 9}, offsets 4 to 8 match and 9
     * does not.
     */
    private boolean inColorRange(int pos) {
        for (int i = 0; i < this.boldCount >> 1; ++i) {
            if (this.boldRanges[i << 1] <= pos && this.boldRanges[(i << 1) + 1] > pos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums charWidth over every character; unknown characters add 0.
     */
    private int measureString(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * Advance width in pixels: the system font's width, or the glyph's first byte plus
     * extraSpacingAmount when extraSpacing is on.
     */
    private int charWidth(char c) {
        if (useSystemFont) {
            return BitmapFont.systemFont.charWidth(c);
        }        
        int index;
        // An unknown character is only logged, and takes no room, as drawString skips it.
        if ((index = this.charIndex.indexOf(c)) == -1) {
            System.out.println(c + ":" + (int) c);
            return 0;
        }        
        if (BitmapFont.extraSpacing) {
            return this.glyphData[index][0][0] + BitmapFont.extraSpacingAmount;
        }
        return this.glyphData[index][0][0];
    }

    // '^' in the text marks a forced line break
    public final String[] wrapText(String str, int pixelWidth) {
        // Markup is stripped first, so line texts and color offsets refer to the stripped string.
        str = this.parseMarkup(str);
        Vector lines = new Vector();
        String line = null;

        int pos = 0;

        int[] colorAdjustedStarts = new int[100];
        int adjustedLineStartsCount = 0;

        while (pos < str.length()) {
            int startPos = pos;
            // Leading spaces are dropped from each line, along with a '^' that directly follows
            // one of them.
            while (str.charAt(startPos) == ' ') {
                startPos++;
                if (startPos >= str.length()) {
                    break;
                }
                if (str.charAt(startPos) == '^') {
                    startPos++;
                }
            }
            // findBreak returns the end of the widest run of whole words; if that equals startPos,
            // not even the first word fits.
            int endPos = findBreak(str, startPos, pixelWidth);
            line = null;
            // Hyphenation path: grows the substring one character at a time while it, plus the
            // hyphen, still fits. The last fit becomes the line, and the next line resumes at its
            // end.
            if (endPos == startPos && endPos < str.length() && str.charAt(endPos) != '^') {
                int newEndPos = endPos;

                String hyphen = "-";
                if (BitmapFont.hyphenDisabled) {
                    hyphen = "";
                }
                while (endPos < str.length()) {
                    String testStr = str.substring(startPos, endPos) + hyphen;
                    if (this.measureString(testStr) > pixelWidth) {
                        break;
                    }
                    newEndPos = endPos;
                    line = testStr;
                    ++endPos;
                }
                pos = newEndPos;
            } else {
                // Whole-word path: the line is trimmed to the longest prefix that fits, so a '^'
                // break found beyond the width is still cut. When the full run fits, the loop ends
                // at cutPos = endPos + 1, and pos becomes endPos.
                line = str.substring(startPos, endPos);
                int cutPos;
                for (cutPos = startPos; cutPos <= endPos; ++cutPos) {
                    String testStr = str.substring(startPos, cutPos);
                    if (this.measureString(testStr) > pixelWidth) {
                        break;
                    }
                    line = testStr;
                }
                pos = cutPos - 1;
            }

            // Records where each line starts in the stripped text, for up to 100 lines, so
            // drawString can keep character offsets aligned with boldRanges.
            if (this.colorActive && adjustedLineStartsCount < colorAdjustedStarts.length) {
                colorAdjustedStarts[adjustedLineStartsCount] = startPos;
                adjustedLineStartsCount++;
            }

            lines.addElement(line);
            // A '^' that ends the line is consumed so the next line starts after it.
            if (pos < str.length() && str.charAt(pos) == '^') {
                ++pos;
            }
        }

        String[] retStr = new String[lines.size()];
        lines.copyInto(retStr);
        // colorStarts is replaced only when coloring is on; otherwise the previous entries remain.
        if (this.colorActive) {
            this.colorStarts = new int[adjustedLineStartsCount];

            System.arraycopy(colorAdjustedStarts, 0, colorStarts, 0, colorStarts.length);
        }
        return retStr;
    }

    /**
     * Removes each <b> and the next <b/>, recording both positions in boldRanges. Because tags are
     * cut in order, the positions already refer to the final text: "a<b>bc<b/>d" becomes "abcd"
     * with the range {1, 3}. Each <b> needs a later <b/>, and at most 100 pairs fit.
     */
    private String parseMarkup(String str) {
        this.boldCount = 0;
        int startPos = 0;
        while ((startPos = str.indexOf("<b>")) != -1) {
            str = str.substring(0, startPos) + str.substring(startPos + 3);
            this.boldRanges[this.boldCount] = startPos;
            this.colorActive = true;
            ++this.boldCount;
            int endPos = str.indexOf("<b/>");
            str = str.substring(0, endPos) + str.substring(endPos + 4);
            this.boldRanges[this.boldCount] = endPos;
            ++this.boldCount;
        }
        return str;
    }

    /**
     * Returns the end index of the longest run from pos that ends at a space, a '^' or the end of
     * the text and measures under pixelWidth. It returns pos when even the first word is too wide.
     * A '^' nearer than any space is returned at once, whatever its width.
     */
    private int findBreak(String txt, int pos, int pixelWidth) {
        int endPos = pos;
        int break_new_line = txt.indexOf('^', pos);
        int break_space = -1;
        if (!hyphenDisabled) {
            break_space = txt.indexOf(' ', pos);
        }
        if (break_new_line != -1 && (break_new_line < break_space || break_space == -1)) {
            endPos = break_new_line;
        } else if (break_space != -1) {
            // Example at 5 pixels per character and a width of 40 on "one two three": "one" (15)
            // sets 3, "one two" (35) sets 7, and the whole text (65) fails, so 7 is returned. The
            // test is strict, so a run exactly pixelWidth wide is refused.
            while (this.measureString(txt.substring(pos, break_space)) < pixelWidth) {
                endPos = break_space;
                // Stops after accepting a '^' or the end of the text, as nothing lies beyond them.
                if (break_space == break_new_line || break_space == txt.length()) {
                    break;
                }
                break_space = txt.indexOf(' ', break_space + 1);
                if (break_new_line != -1 && (break_new_line < break_space || break_space == -1)) {
                    break_space = break_new_line;
                    continue;
                }
                if (break_space != -1) continue;
                // With no more spaces, the end of the text becomes the last candidate.
                break_space = txt.length();
            }
        } else {
            // With space breaks disabled, the rest of the text is one unit: either all of it fits
            // or pos is returned.
            endPos = txt.length();
            if (this.measureString(txt.substring(pos, endPos)) > pixelWidth) {
                endPos = pos;
            }
        }
        return endPos;
    }

    /**
     * Moves past one colorStarts entry without drawing, so the next drawString takes the entry
     * after it.
     */
    public final void advanceColorRun() {
        this.colorIndex++;

    }

}
