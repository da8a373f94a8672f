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

    static void title() {
        start();
        waitFor("the title menu", () -> game.appState == BattleCanvas.APP_STATE_TITLE && game.subState == 0
                && game.titleScroll == BattleCanvas.screenHeight && !game.dialogOpen);
    }

    /** From the title: 开始, then 跳过 the story, to map 1. */
    static BattleCanvas newGame() {
        title();
        for (int i = 0; i < 5 && game.titleChoice != 0; i++) {
            press(LEFT);
        }
        press(FIVE);
        waitFor("the story", () -> game.subState == 7);
        press(SOFT_RIGHT);
        onMap(1);
        return game;
    }

    static void onMap(int level) {
        waitFor("map " + level, () -> game.appState == BattleCanvas.APP_STATE_GAME && game.subState == 0 && game.level == level
                && !game.dialogOpen && !game.eventRunning);
    }

    /** Puts the hero on a tile of a map the way a door does. */
    static void enterMap(int map, int x, int y) {
        game.heroCol = (short) x;
        game.heroRow = (short) y;
        game.loadMap(map);
        onMap(map);
    }

    /** Starts a fight the way a script does, and waits for the first member's menu. */
    static void fight(int... enemies) {
        game.clearSlots();
        for (int enemy : enemies) {
            game.addToSlot(enemy);
        }
        game.startBattle();
        waitFor("the battle menu", () -> game.appState == BattleCanvas.APP_STATE_BATTLE && game.subState == 1);
    }

    /** Picks a battle menu entry: 0 攻击, 1 物品, 2 魔法, 3 重置. */
    static void choose(int option) {
        for (int i = 0; i < 5 && game.menuOption != option; i++) {
            press(DOWN);
        }
        press(FIVE);
    }

    /** Moves the target cursor to a slot (0-2 members, 10-12 enemies) and confirms it. */
    static void target(int slot) {
        for (int i = 0; i < 5 && game.targetCursor != slot; i++) {
            press(game.targetCursor < slot ? DOWN : UP);
        }
        press(FIVE);
    }

    /** Waits until the turn has played: the next menu, or the battle's result on screen. */
    static void playTurn() {
        waitFor("the turn ends", () -> game.appState != BattleCanvas.APP_STATE_BATTLE || game.subState == 1 || game.subState == 7);
    }

    /** Reads the result of a battle away and waits until it is left. */
    static void endBattle() {
        waitFor("the battle ends", () -> {
            if (game.dialogOpen) {
                press(FIVE);
            }
            return game.appState != BattleCanvas.APP_STATE_BATTLE;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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

    /** Takes one step, or only turns where the way is blocked, and waits until the hero stands. */
    static void step(int key) {
        game.keyPressed(key);
        long end = System.currentTimeMillis() + 600;
        while (game.walkState != 2 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        game.keyReleased(key);
        waitFor("the hero stands", () -> game.walkState == 1 && game.stepFrame == 0);
        sleep(150);
    }

    static void steps(int key, int count) {
        for (int i = 0; i < count; i++) {
            step(key);
        }
    }

    /** Pages away every line a script shows on the map, until the script has ended. */
    static void readDialog() {
        waitFor("the script ends", () -> {
            if (game.dialogOpen) {
                press(FIVE);
            }
            return !game.dialogOpen && !(game.eventRunning && game.appState == BattleCanvas.APP_STATE_GAME);
        });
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
