import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless mode inside the test's JVM, the way a phone starts
 * it, and plays it through the canvas's key handlers.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;
    static BattleCanvas game;

    static BattleCanvas start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitFor("the canvas is shown", () -> GameMidlet.midlet != null
                    && Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof BattleCanvas);
            game = (BattleCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
        }
        return game;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key once the game has taken it, or after a second. */
    static void press(int key) {
        game.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (game.pendingKey == key && System.currentTimeMillis() < end) {
            sleep(10);
        }
        game.keyReleased(key);
        sleep(150);
    }
}
