/*
 * Walks the hero around map 1 of a new game through the canvas's key handlers and checks turning,
 * blocking, the view's limits, talking to a person and the in-game menu. All the tests share one
 * game and run in name order, so a_ to c_ each start where the previous test left the hero, and d_
 * moves him first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static BattleCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.newGame();
    }

    @Test
    public void a_theDirectionKeysTurnAndWalkTheHero() {
        // One right step from the new game's start lands on column 5 and one up step on row 9.
        // Facings 3 and 2 are right and up, and animOffset picks the sprite column at 2 * 48.
        Phone.step(Phone.RIGHT);
        assertEquals(5, game.heroCol);
        assertEquals(3, game.facing);
        assertEquals("the sprite's column for facing right", 2 * 48, game.animOffset);
        Phone.step(Phone.UP);
        assertEquals(9, game.heroRow);
        assertEquals(2, game.facing);
    }

    @Test
    public void b_wallsAndTheMapsEdgeBlockButStillTurnTheHero() {
        // Eight up steps from row 9 end on row 1. Nine down then reach row 10, whose edge tiles
        // are open, and five left reach column 0.
        Phone.steps(Phone.UP, 8);
        assertEquals("the wall on row 0 stops him", 1, game.heroRow);
        Phone.steps(Phone.DOWN, 9);
        Phone.steps(Phone.LEFT, 5);
        assertEquals(0, game.heroCol);
        assertEquals(10, game.heroRow);
        Phone.step(Phone.RIGHT);
        // The second left is refused at the map's edge, and up from column 0 is refused by the
        // wall tile above, yet facing still changes to 2.
        Phone.step(Phone.LEFT);
        Phone.step(Phone.LEFT);
        assertEquals("the map's edge stops him", 0, game.heroCol);
        Phone.step(Phone.UP);
        assertEquals(10, game.heroRow);
        assertEquals(2, game.facing);
    }

    @Test
    public void c_theViewFollowsTheHeroAndStopsAtTheMapsEdges() {
        // Holding a key walks the hero on without separate presses. At the east end cameraX stops
        // at mapWidth - screenCols - 1, and after 8 steps back he is again at heroScreenCol + 1 in
        // the view.
        assertEquals(-1, game.cameraX);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the hero walks to the east door's tile", () -> game.heroCol == 17);
        game.keyReleased(Phone.RIGHT);
        Phone.waitFor("he stands", () -> game.walkState == 1);
        assertEquals("the view stops at the right edge", game.mapWidth - BattleCanvas.screenCols - 1, game.cameraX);
        Phone.steps(Phone.LEFT, 8);
        assertEquals("the hero keeps his place in the view", BattleCanvas.heroScreenCol + 1, game.heroCol - game.cameraX);
        game.keyPressed(Phone.UP);
        Phone.waitFor("the hero walks to the top wall", () -> game.heroRow == 1 && game.walkState == 1);
        game.keyReleased(Phone.UP);
        assertEquals("the view stops at the top edge", -1, game.cameraY);
        game.keyPressed(Phone.DOWN);
        Phone.waitFor("the hero walks to the bottom wall", () -> game.heroRow == 18 && game.walkState == 1);
        game.keyReleased(Phone.DOWN);
        assertEquals("the view stops at the bottom edge", game.mapHeight - BattleCanvas.screenRows - 1, game.cameraY);
    }

    @Test
    public void d_fiveFacingAPersonShowsTheirLinesWithAPortraitAndKeysPageThem() {
        Phone.enterMap(1, 8, 5);
        // The person on 8,6 blocks the step down, so the hero only turns to face them, which five
        // needs.
        Phone.step(Phone.DOWN);
        assertEquals("the person blocks the way", 5, game.heroRow);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the first line", () -> game.dialogOpen);
        assertEquals("飞儿，上山砍柴要小心。", game.dialogBuffer);
        assertEquals("the portrait frame", 0, game.dialogPortrait);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the second line", () -> game.dialogOpen && game.dialogBuffer.startsWith("听说"));
        // Down shows the second page of a long line, and two ups stop at page 0.
        Phone.press(Phone.DOWN);
        assertEquals("its second page", 1, game.dialogPageIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up pages back, not below the first page", 0, game.dialogPageIndex);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the third line", () -> game.dialogOpen && game.dialogBuffer.equals("门在东边。"));
        // While a line is open, the direction keys do not move the hero.
        Phone.step(Phone.UP);
        assertEquals("the hero does not walk while a line is shown", 5, game.heroRow);
        Phone.readDialog();
        assertFalse(game.eventRunning);
    }

    @Test
    public void e_beingHiddenByThePhoneOpensTheInGameMenu() {
        // hideNotify is what the phone calls when the canvas is hidden. The menu it opens is
        // sub-state 2, and the right soft key closes it back to sub-state 0 on the map.
        game.hideNotify();
        Phone.waitFor("the in-game menu", () -> game.subState == 2);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, game.subState);
        assertTrue(game.appState == BattleCanvas.APP_STATE_GAME);
    }
}
