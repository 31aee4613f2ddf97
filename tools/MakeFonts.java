// Makes the game's glyph fonts /font12.index, /font16.index and /font18.index from a TrueType
// font, drawn without smoothing, in the format that Font.BitmapFont reads. The characters are
// those of HelpTexts's built-in texts, the game's own literals and printable ASCII.
// Run after `mvn package`:
//   java -Djava.awt.headless=true -cp target/classes tools/MakeFonts.java /usr/share/fonts/truetype/wqy/wqy-zenhei.ttc src/main/resources
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeSet;

public class MakeFonts {

    /**
     * A TreeSet keeps each character once and in ascending char order, which is the order the
     * glyphs are written.
     */
    public static void main(String[] args) throws Exception {
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = ' '; c <= '~'; c++) {
            chars.add(c);
        }
        // the main menu's community row; "-", "v" and the version digits are ASCII
        for (char c : "\u6e38\u620f\u793e\u533a".toCharArray()) {
            chars.add(c);
        }
        // HelpTexts comes from the classpath built by mvn package. Its constructor and load are
        // reached by reflection, and load with null fills the fields with the built-in texts.
        Class<?> textsClass = Class.forName("HelpTexts");
        Constructor<?> constructor = textsClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object texts = constructor.newInstance();
        Method load = textsClass.getMethod("load", DataInputStream.class);
        load.setAccessible(true);
        load.invoke(texts, (Object) null);
        // Every String field of the object adds its characters; fields of other types are skipped.
        for (Field field : textsClass.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(texts);
            if (value instanceof String) {
                for (char c : ((String) value).toCharArray()) {
                    chars.add(c);
                }
            }
        }
        StringBuilder list = new StringBuilder();
        for (char c : chars) {
            list.append(c);
        }
        // args[0] is the TrueType file, and args[1] is the directory the three index files go to.
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(args[0]));
        for (int size : new int[]{12, 16, 18}) {
            write(base.deriveFont((float) size), list.toString(), new File(args[1], "font" + size + ".index"));
        }
    }

    private static void write(Font font, String list, File file) throws Exception {
        // A 64x64 scratch image; only its first 64 columns and lineHeight rows are scanned for
        // each glyph.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        // Ascent plus descent, without leading; it is written as a single byte.
        int lineHeight = metrics.getAscent() + metrics.getDescent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is the character list as UTF, a false flag and the line height. Each
        // character follows in list order as advance width, segment count, then three bytes per
        // segment.
        out.writeUTF(list);
        out.writeBoolean(false);
        out.writeByte(lineHeight);
        for (char c : list.toCharArray()) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            // The baseline is drawn at the ascent, so the top of the line is row 0 of the scan.
            g.drawString(String.valueOf(c), 0, metrics.getAscent());
            // every horizontal run of lit pixels is one segment (x, y, length - 1)
            ByteArrayOutputStream segments = new ByteArrayOutputStream();
            int count = 0;
            for (int y = 0; y < lineHeight; y++) {
                for (int x = 0; x < 64; x++) {
                    if ((image.getRGB(x, y) & 0xffffff) == 0) {
                        continue;
                    }
                    int start = x;
                    // Extends the run while the next pixel is lit; pixels lit from x 3 to 7 give
                    // the segment (3, y, 4).
                    while (x + 1 < 64 && (image.getRGB(x + 1, y) & 0xffffff) != 0) {
                        x++;
                    }
                    segments.write(start);
                    segments.write(y);
                    segments.write(x - start);
                    count++;
                }
            }
            // writeByte keeps only the low eight bits of the width and the segment count.
            out.writeByte(metrics.charWidth(c));
            out.writeByte(count);
            out.write(segments.toByteArray());
        }
        // Closing the data stream flushes it before its bytes are copied to the file.
        out.close();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes.toByteArray());
        }
        System.out.println(file + ": " + list.length() + " characters, line height " + lineHeight);
    }
}
