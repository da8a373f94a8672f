/*
 * Drives the in-game system menu with key presses on one shared game: back to play, help, cursor
 * wrap-around, save, load and return to the title. Tests run in name order, and each starts where
 * the last left the game, so test c depends on the save made in b.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    static BattleCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.newGame();
    }

    /**
     * Opens the menu with the left soft key and presses DOWN until the cursor reaches the wanted
     * entry, then confirms with the 5 key. It gives up after five presses, so a cursor that never
     * matches cannot loop forever; from cursor 0, entry 2 takes two presses.
     */
    static void menu(int entry) {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the in-game menu", () -> game.subState == 2);
        for (int i = 0; i < 5 && game.systemMenuCursor != entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIVE);
    }

    /**
     * The store is opened with create set to true, so a store that does not exist yet is created
     * empty and counts zero instead of throwing.
     */
    static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    @Test
    public void a_backToTheGameAndTheHelpPage() {
        menu(0);
        assertEquals(0, game.subState);
        menu(3);
        Phone.waitFor("the help page", () -> game.subState == 5);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, game.subState);
        for (int i = 0; i < 5 && game.systemMenuCursor != 0; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.UP);
        assertEquals("the menu wraps from the first entry to the last", 4, game.systemMenuCursor);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, game.subState);
    }

    @Test
    public void b_savingThenLoadingGivesBackTheSameState() throws Exception {
        // The two steps right set column 6, the position the load must restore after the later
        // steps down move the hero away.
        Phone.steps(Phone.RIGHT, 2);
        game.unitStats[0][2] = 17;
        game.unitStats[1][0] = 1;
        game.memberExp[0] = 12;
        game.itemTable[35][0] = 1;
        game.itemTable[47][1] = 3;
        game.flagBytes[2] = 1;
        short[][] stats = new short[3][];
        for (int i = 0; i < 3; i++) {
            stats[i] = game.unitStats[i].clone();
        }
        menu(1);
        assertTrue("保存成功 is shown", game.saveSucceeded);
        menu(1);
        assertEquals("a second save overwrites the first", 1, records());
        Phone.press(Phone.SOFT_RIGHT);
        // Moving away and resetting every changed value before loading makes the load visible,
        // since values left as saved would pass even if nothing were loaded.
        Phone.steps(Phone.DOWN, 2);
        game.unitStats[0][2] = 1;
        game.unitStats[1][0] = 0;
        game.memberExp[0] = 0;
        game.itemTable[35][0] = 0;
        game.itemTable[47][1] = 1;
        game.flagBytes[2] = 0;
        menu(2);
        Phone.onMap(1);
        assertEquals(6, game.heroCol);
        assertEquals(10, game.heroRow);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(stats[i], game.unitStats[i]);
        }
        assertEquals(12, game.memberExp[0]);
        assertEquals(1, game.itemTable[35][0]);
        assertEquals(3, game.itemTable[47][1]);
        assertEquals(1, game.flagBytes[2]);
    }

    @Test
    public void c_backToTheTitleThenContinueLoadsTheSavedGame() {
        // Moving the hero before quitting shows that continue restores the saved position rather
        // than the one left on the map.
        Phone.steps(Phone.UP, 3);
        menu(4);
        Phone.title();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIVE);
        Phone.onMap(1);
        assertEquals(6, game.heroCol);
        assertEquals(10, game.heroRow);
        assertEquals(1, game.unitStats[1][0]);
        assertEquals(1, game.itemTable[35][0]);
    }
}
