import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas = null;

    /**
     * The first start creates the canvas, shows it and runs its loop, which ends the MIDlet
     * itself. A start after a pause keeps the running canvas.
     */
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            // A thread of its own lets startApp return while the loop runs, as MIDP expects of its
            // lifecycle calls.
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
