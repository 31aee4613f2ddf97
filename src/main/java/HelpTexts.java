/*
 * Holds user-visible labels, titles and longer texts, filled by load either from a stream of UTF
 * strings or, when no stream is given, from built-in defaults. The texts use '^' for a forced line
 * break, the marker BitmapFont.wrapText recognizes. The website line carries the <b>…<b/> markup
 * that BitmapFont.parseMarkup turns into a colored range.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class HelpTexts {

    /**
     * load reads the fields in this same order, with unused strings skipped between some of them.
     */
    String startGameLabel;
    String handModeLabel;
    String headModeLabel;
    String instructionsLabel;
    String handHelpLabel;
    String headHelpLabel;
    String aboutLabel;
    String disclaimerTitle;
    String disclaimerText;
    String aboutCompanyTitle;
    String websiteText;
    String aboutCompanyText;
    String handHelpTitle;
    String handHelpText;
    String headHelpTitle;
    String headHelpText;
    String loadingText;
    String exitLabel;
    String backLabel;

    /**
     * With a stream, reads one leading byte and then 27 UTF strings in a fixed order, storing 19
     * and discarding 8. The order must match the data exactly, since any shift puts every later
     * string in the wrong field. An IOException, including a stream that ends early, leaves the
     * remaining fields as they were.
     */
    public final void load(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream != null) {
            // This first byte is not stored, but it must be consumed to reach the first string.
            dataInputStream.readByte();
            this.startGameLabel = dataInputStream.readUTF();
            this.handModeLabel = dataInputStream.readUTF();
            this.headModeLabel = dataInputStream.readUTF();
            this.instructionsLabel = dataInputStream.readUTF();
            this.handHelpLabel = dataInputStream.readUTF();
            this.headHelpLabel = dataInputStream.readUTF();
            // Read and discarded to keep the following strings aligned with their fields.
            dataInputStream.readUTF();
            this.aboutLabel = dataInputStream.readUTF();
            this.disclaimerTitle = dataInputStream.readUTF();
            this.disclaimerText = dataInputStream.readUTF();
            this.aboutCompanyTitle = dataInputStream.readUTF();
            this.websiteText = dataInputStream.readUTF();
            this.aboutCompanyText = dataInputStream.readUTF();
            this.handHelpTitle = dataInputStream.readUTF();
            this.handHelpText = dataInputStream.readUTF();
            this.headHelpTitle = dataInputStream.readUTF();
            this.headHelpText = dataInputStream.readUTF();
            dataInputStream.readUTF();
            this.loadingText = dataInputStream.readUTF();
            dataInputStream.readUTF();
            this.exitLabel = dataInputStream.readUTF();
            this.backLabel = dataInputStream.readUTF();
            // Trailing strings are read and dropped, leaving the stream positioned after the whole
            // block.
            dataInputStream.readUTF();
            dataInputStream.readUTF();
            dataInputStream.readUTF();
            dataInputStream.readUTF();
            dataInputStream.readUTF();
        } 
        else {
            // Without a stream, built-in default texts are used. The help texts carry '^' line
            // breaks and the disclaimer carries '^^', which wrapText renders as an empty line
            // between paragraphs.
            this.startGameLabel = "\u5f00\u59cb\u6e38\u620f";
            this.handModeLabel = "\u624b\u90e8\u900f\u89c6";
            this.headModeLabel = "\u5934\u90e8\u900f\u89c6";
            this.instructionsLabel = "\u6e38\u620f\u4ecb\u7ecd";
            this.handHelpLabel = "\u624b\u90e8\u900f\u89c6\u5e2e\u52a9";
            this.headHelpLabel = "\u5934\u90e8\u900f\u89c6\u5e2e\u52a9";
            this.aboutLabel = "\u5173\u4e8e";
            this.disclaimerTitle = "\u514d\u8d23\u58f0\u660e";
            this.disclaimerText = "Copyright \u00a92008^^ \u7248\u6743\u5f52Example Games Ltd.\u6240\u6709\u3002^^\u8fd9\u4e2a\u8f6f\u4ef6\u7531Example Games Ltd.\u63d0\u4f9b\u3002Example Games Ltd.\u5c06\u4e0d\u627f\u62c5\u6709\u5173\u60a8\u4f7f\u7528\u672c\u8f6f\u4ef6\u4efb\u4f55\u76f8\u5e94\u6216\u9644\u5e26\u635f\u5bb3\u8d54\u507f\u3002";
            this.aboutCompanyTitle = "\u5173\u4e8eExample Games";
            this.websiteText = "www.examplegames.example";
            this.aboutCompanyText = "Example Games Ltd. (ASX:XYZ), \u662f\u6fb3\u5927\u5229\u4e9a\u7684\u4e00\u95f4\u4e0a\u5e02\u516c\u53f8, \u662f\u4e00\u4e2a\u5168\u7403\u6027\u7684\u79fb\u52a8\u670d\u52a1\u548c\u624b\u673a\u5a31\u4e50\u7684\u63d0\u4f9b\u5546\u3002Example Games\u6c47\u96c6\uff0c\u5f00\u53d1\u548c\u9500\u552e\u5404\u79cd\u4e0d\u540c\u7684\u79fb\u52a8\u670d\u52a1\u548c\u624b\u673a\u5a31\u4e50\uff0c\u5305\u62ec\u97f3\u4e50\uff0c\u6e38\u620f\uff0c\u89c6\u9891\uff0c\u4fe1\u606f\u670d\u52a1\uff0c\u56fe\u5f62\u548c\u5e94\u7528\u7a0b\u5e8f\u3002";
            this.handHelpTitle = "\u624b\u90e8\u900f\u89c6\u5e2e\u52a9";
            this.handHelpText = "\u9009\u62e9\u6e38\u620f\u624b\u90e8\u900f\u89c6\u540e\u8bf7\u7528\u53f3\u624b\u624b\u6301\u624b\u673a\uff0c\u5e76\u628a\u624b\u673a\u653e\u5230\u5de6\u624b\u4e0a\u65b950\u5398\u7c73\u5904. \u7136\u540e\uff0c\u8bf7\u53c2\u7167\u6e38\u620f\u753b\u9762\u7684\u79fb\u52a8\u6765\u79fb\u52a8\u4f60\u7684\u5de6\u624b ^ \u5e0c\u671b\u4f60\u73a9\u5f97\u6109\u5feb!";
            this.headHelpTitle = "\u5934\u90e8\u900f\u89c6\u5e2e\u52a9";
            this.headHelpText = "\u9009\u62e9\u6e38\u620f\u624b\u90e8\u900f\u89c6\u540e\u8bf7\u7528\u5de6\u624b\u624b\u6301\u624b\u673a\uff0c\u628a\u624b\u673a\u62ff\u5230\u8ddd\u79bb\u4f60\u7684\u8138\u90e8\u4e00\u81c2\u957f\u7684\u5730\u65b9\uff0c\u5e76\u786e\u4fdd\u624b\u673a\u5c4f\u5e55\u662f\u671d\u5411\u4f60\u670b\u53cb\u7684\u3002 ^ \u5728\u6e38\u620f\u4e4b\u524d\uff0c\u8bf7\u4ed4\u7ec6\u89c2\u5bdf\u6e38\u620f\u753b\u9762\uff0c\u5e76\u8bb0\u4f4f\u6e38\u620f\u4e2d\u7684\u6bcf\u4e2a\u63d0\u793a\u58f0\u97f3\u4e4b\u95f4\u7684\u753b\u9762\u79fb\u52a8\u3002\u5f00\u59cb\u6e38\u620f\u65f6\u8bf7\u6839\u636e\u63d0\u793a\u97f3\u7684\u63d0\u793a\uff0c\u6309\u7167\u6bcf\u4e2a\u9636\u6bb5\u753b\u9762\u7684\u79fb\u52a8\u6765\u76f8\u5e94\u5730\u79fb\u52a8\u4f60\u7684\u624b\u673a\uff0c\u8bf7\u591a\u505a\u51e0\u6b21\u7ec3\u4e60\uff0c\u505a\u5230\u719f\u80fd\u751f\u5de7\u3002 ^\u5e0c\u671b\u4f60\u80fd\u591f\u73a9\u5f97\u6109\u5feb!";
            this.loadingText = "\u521d\u59cb\u5316\u4e2d";
            this.exitLabel = "\u9000\u51fa";
            this.backLabel = "\u8fd4\u56de";
        }
        // Runs after both branches, so this marked-up value always replaces any website text read
        // from the stream; its <b>…<b/> pair marks the middle part for coloring.
        this.websiteText = "www. <b>examplegames<b/> .example";
    }
}
