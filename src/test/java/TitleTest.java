/*
 * Takes the title screen of a freshly started game through its two logos, choice cycling, continue
 * with no save, help paging and the about pages. Tests run in name order on one shared game. Each
 * RIGHT press at the start of a test moves the choice on from where the previous test left it, so
 * reordering or inserting tests changes which entry each one opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static BattleCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    @Test
    public void a_theMidletShowsTwoLogosThenTheTitleMenu() {
        Phone.waitFor("the second logo", () -> game.appState == BattleCanvas.APP_STATE_INTRO && game.subState == 2);
        Phone.title();
        assertNotNull(game.titleImage);
        assertEquals(0, game.titleChoice);
    }

    @Test
    public void b_leftAndRightMoveTheChoiceAndWrapAround() {
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.titleChoice);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Two LEFT presses from choice 1 go to 0 and then wrap to 4, and RIGHT from 4 wraps back
        // to 0, so the title menu has five entries.
        assertEquals(4, game.titleChoice);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.titleChoice);
    }

    @Test
    public void c_continueWithNothingSavedSaysSoAndStaysOnTheTitle() {
        Phone.press(Phone.RIGHT);
        // Choice 1 is continue. With no record saved, it opens a message dialog instead of
        // starting play.
        Phone.press(Phone.FIVE);
        Phone.waitFor("the message", () -> game.dialogOpen);
        assertEquals("没有进度", game.dialogBuffer);
        Phone.press(Phone.FIVE);
        Phone.title();
        assertEquals(1, game.titleChoice);
    }

    @Test
    public void d_helpPagesWithTheLeftSoftKeyAndTheRightSoftKeyReturns() {
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the help page", () -> game.subState == 3);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, game.textPage);
        Phone.press(Phone.UP);
        assertEquals(0, game.textPage);
        Phone.press(Phone.FIVE);
        // From page 0, two presses of 5 reach page 2, so the 5 key also pages forward like the
        // left soft key.
        Phone.press(Phone.FIVE);
        assertEquals(2, game.textPage);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.title();
        assertEquals(0, game.textPage);
    }

    @Test
    public void e_aboutHasTwoPagesAndPagingPastTheLastReturns() {
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the copyright page", () -> game.subState == 4);
        Phone.press(Phone.FIVE);
        assertEquals(1, game.textPage);
        assertTrue(game.copyrightText.contains("客服"));
        Phone.press(Phone.FIVE);
        Phone.title();
    }
}
