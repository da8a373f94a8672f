/*
 * Checks how map 1 is read and how its scripts behave, then the doors, map 2's tiger, random
 * fights, every enemy set's images, and map 11's fight that opens the way to the ending. One game
 * is shared and the tests run in name order. So flags set by earlier scripts, such as the gift's
 * and the tiger's, still hold in later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static BattleCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.newGame();
    }

    @Test
    public void a_theMapReaderDecodesTheRunsAndTheScripts() {
        assertEquals(20, game.mapWidth);
        assertEquals(20, game.mapHeight);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                // Map 1 is 20 by 20, with a wall on every edge tile except on row 10, and people
                // on 8,6 and 12,12. Walls and people have 1 in both cellFlags and floorMap, and
                // objectGrid holds object 0 only under the people.
                boolean wall = (x == 0 || x == 19 || y == 0 || y == 19) && y != 10;
                boolean person = x == 8 && y == 6 || x == 12 && y == 12;
                assertEquals(x + "," + y, wall || person ? 1 : 0, game.cellFlags[x][y]);
                assertEquals(x + "," + y, wall || person ? 1 : 0, game.floorMap[x][y]);
                assertEquals(x + "," + y, person ? 0 : -1, game.objectGrid[x][y]);
            }
        }
        assertEquals(4, game.entityTotal);
        // Entity 3 is the person on 12,12, and the second byte of its first event is item 35.
        Entity giver = game.entities[3];
        assertEquals(12, giver.x);
        assertEquals(12, giver.y);
        assertEquals("这本武功秘籍送给你。", giver.texts[1]);
        assertEquals(35, giver.events[0][1]);
    }

    @Test
    public void b_aPersonGivesItem35OnceBehindAFlag() {
        // Standing on 12,11, pressing down faces the person below. After the gift, item 35 and
        // flag 1 are both 1, so a second five shows a different line and the count stays at 1.
        Phone.enterMap(1, 12, 11);
        Phone.step(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the gift's first line", () -> game.dialogOpen);
        assertEquals("多谢你救了贫道。", game.dialogBuffer);
        Phone.readDialog();
        assertEquals(1, game.itemTable[35][0]);
        assertEquals(1, game.flagBytes[1]);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the other line", () -> game.dialogOpen);
        assertEquals("好好练功，将来必有用处。", game.dialogBuffer);
        Phone.readDialog();
        assertEquals(1, game.itemTable[35][0]);
    }

    @Test
    public void c_doorsTakeTheHeroToTheNextMapAndBackWithItsNameOnTheBanner() {
        // The second right step reaches the door, which loads map 2. Sub-state 4 is the loading
        // banner, named from mapNames[level - 1]. Map 2 puts the hero on column 1, and a left step
        // there brings him back to 18,10 on map 1.
        Phone.enterMap(1, 17, 10);
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.RIGHT);
        Phone.waitFor("the loading banner", () -> game.subState == 4);
        assertEquals("华山脚", game.mapNames[game.level - 1]);
        Phone.onMap(2);
        assertEquals(1, game.heroCol);
        Phone.step(Phone.LEFT);
        Phone.onMap(1);
        assertEquals(18, game.heroCol);
        assertEquals(10, game.heroRow);
    }

    @Test
    public void d_theTigerJoinsOnMapTwoOnce() {
        Phone.enterMap(2, 10, 7);
        game.animTick = 0;
        Phone.step(Phone.UP);
        // Five, after turning up, runs the tiger's script, which makes member 1 join and sets flag
        // 2.
        Phone.press(Phone.FIVE);
        Phone.readDialog();
        assertEquals(1, game.unitStats[1][0]);
        assertEquals(1, game.flagBytes[2]);
        // Membership is cleared by hand so that a second join would show. Five now starts no
        // script, and the member is restored for the later tests.
        game.unitStats[1][0] = 0;
        Phone.press(Phone.FIVE);
        assertFalse("the tiger's script is spent", game.dialogOpen || game.eventRunning);
        assertEquals(0, game.unitStats[1][0]);
        game.unitStats[1][0] = 1;
    }

    @Test
    public void e_walkingOnMapTwoMeetsItsEnemiesAndBothMembersFight() {
        Phone.enterMap(2, 9, 10);
        // The hero walks four steps right and four left in turn, at most 400 steps, until a fight
        // starts. Every enemy in it must be 3, slot 0 is never empty, slot 2 stays empty, and the
        // queue holds at least three actors.
        for (int i = 0; i < 400 && game.appState == BattleCanvas.APP_STATE_GAME; i++) {
            Phone.step(i % 8 < 4 ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.waitFor("the battle menu", () -> game.appState == BattleCanvas.APP_STATE_BATTLE && game.subState == 1);
        for (int i = 0; i < 3; i++) {
            assertTrue(game.enemySlots[i][0] == 3 || game.enemySlots[i][0] == 0 && i > 0);
        }
        assertEquals(0, game.enemySlots[2][0]);
        assertTrue(game.queueLength >= 3);
    }

    @Test
    public void f_everyEnemySetLoadsItsSheetAndPhotos() {
        // Maps share a set in pairs through (map - 2) / 2. Each enemy's photo is at enemy - 3, and
        // candidates lists the set from index 0. For example, on map 7, (7 - 2) / 2 = 2 picks {6,
        // 7}, so enemy 7 is at candidates[1].
        int[][] sets = {{3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}};
        for (int map = 2; map <= 11; map++) {
            Phone.enterMap(map, 9, 10);
            assertNotNull(game.enemyImage);
            for (int enemy : sets[(map - 2) / 2]) {
                assertNotNull("map " + map + " enemy " + enemy, game.enemyPhotos[enemy - 3]);
                assertEquals(enemy, game.candidates[enemy - sets[(map - 2) / 2][0]]);
            }
        }
    }

    @Test
    public void g_theFightOnMapElevenOpensTheWayToTheEnding() {
        Phone.enterMap(11, 18, 10);
        game.animTick = 0;
        Phone.step(Phone.RIGHT);
        // Stepping right from 18,10 reaches column 19 without leaving map 11, because the way on
        // is still shut.
        assertEquals("the door on is shut before the fight", 19, game.heroCol);
        Phone.enterMap(11, 14, 10);
        game.animTick = 0;
        Phone.step(Phone.RIGHT);
        // Attack 900 and defence 200, with member 1 taken out of the party, let the hero win
        // alone. Five runs a script whose lines end in a fight with enemy 11, and winning sets
        // flag 4.
        game.unitStats[0][6] = 900;
        game.unitStats[0][7] = 200;
        game.unitStats[1][0] = 0;
        Phone.press(Phone.FIVE);
        Phone.readDialog();
        Phone.waitFor("the battle menu", () -> game.appState == BattleCanvas.APP_STATE_BATTLE && game.subState == 1);
        assertEquals(11, game.enemySlots[0][0]);
        Phone.choose(0);
        Phone.target(10);
        Phone.endBattle();
        Phone.readDialog();
        assertEquals(1, game.flagBytes[4]);
        // Up, four right, down and right lead through the opened way to the ending, sub-state 99.
        // Once its lines have risen past step 10, the right soft key returns to the title.
        Phone.step(Phone.UP);
        Phone.steps(Phone.RIGHT, 4);
        Phone.step(Phone.DOWN);
        Phone.step(Phone.RIGHT);
        Phone.waitFor("the ending", () -> game.subState == 99);
        Phone.waitFor("the lines rise", () -> game.scrollStep > 10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.title();
    }
}
