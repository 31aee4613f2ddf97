// Stand-in for the online game community screen, an outside service that is not rebuilt here. It
// prints the mode (0 community, 1 exit) and the game name, and returns so the game goes on.
package lakoo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCommunity {

    public static int mode = 0;

    private GameCommunity() {
    }

    public static void show(MIDlet midlet, Canvas canvas, String appId, String gameName, String gameId, int width, int height, int leftSoftKey, int rightSoftKey) {
        System.out.println("GameCommunity.show mode=" + mode + " game=" + gameName);
    }
}
