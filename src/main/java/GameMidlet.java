import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the one BattleCanvas, whose own thread runs the game, and
 * shows it.
 */
public class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    private BattleCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new BattleCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
