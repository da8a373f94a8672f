/*
 * Drives the party menu that the right soft key opens: choosing a member, the status page, and its
 * equipment, item and skill screens. The tests share one game and run in name order, and each
 * begins on the screen the last one left. So a_ has to end on the hero's status page, and e_
 * returns to the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {
    static BattleCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.newGame();
    }

    /** From the status page, opens one of its three screens: 0 equipment, 1 items, 2 skills. */
    static void open(int icon) {
        // At most three downs are tried, and iconCursor must reach the wanted icon within them.
        for (int i = 0; i < 3 && game.iconCursor != icon; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIVE);
    }

    /**
     * Checks a message and pages it away, so the next key reaches the screen beneath.
     */
    static void message(String text) {
        Phone.waitFor("the message", () -> game.dialogOpen);
        assertEquals(text, game.dialogBuffer);
        Phone.readDialog();
    }

    @Test
    public void a_theRightSoftKeyChoosesAMemberAndShowsTheStatusPage() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the member choice", () -> game.subState == 1 && game.partyMenuPage == 0);
        // With only the hero in the party, right keeps slot 0. Setting unitStats[1][0] to 1 adds
        // the second member, whom right then selects.
        Phone.press(Phone.RIGHT);
        assertEquals("alone, the hero is the only choice", 0, game.actingSlot);
        game.unitStats[1][0] = 1;
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.actingSlot);
        Phone.press(Phone.FIVE);
        assertEquals(1, game.partyMenuPage);
        // Five on the second member's status page stays on page 1. The soft key then goes back to
        // the member choice.
        Phone.press(Phone.FIVE);
        assertEquals("the tiger's page opens nothing", 1, game.partyMenuPage);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.LEFT);
        assertEquals(0, game.actingSlot);
        Phone.press(Phone.FIVE);
        assertEquals(1, game.partyMenuPage);
    }

    @Test
    public void b_equipmentIsWornOnItsOwnSlotAndTakenOff() {
        open(0);
        // The first slot refuses item 12 with a message. One down moves to the slot stored at
        // index 21, where the sword is worn: attack goes from 20 to 21 and item 12's count drops
        // to 0.
        Phone.press(Phone.FIVE);
        Phone.press(Phone.FIVE);
        message("铁剑不能装在此位置");
        assertEquals(0, game.unitStats[0][20]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.FIVE);
        message("齐飞装备上铁剑");
        assertEquals(12, game.unitStats[0][21]);
        assertEquals("铁剑 gives 1 attack", 21, game.unitStats[0][6]);
        assertEquals(0, game.itemTable[12][0]);
        // Taking the sword off clears index 21 and restores attack 20 and one item 12; this
        // message ends with a newline.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        message("齐飞卸下铁剑\n");
        assertEquals(0, game.unitStats[0][21]);
        assertEquals(20, game.unitStats[0][6]);
        assertEquals(1, game.itemTable[12][0]);
    }

    @Test
    public void c_aBetterSwordAlsoRaisesMartialArtsUntilItIsTakenOff() {
        // Item 13 is added so it can replace the worn sword. Its 5 attack gives 20 + 5 = 25, and
        // index 9 rises by 5 / 2 + 1 = 3, from 10 to 13.
        game.itemTable[13][0] = 1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        message("齐飞装备上阔银剑");
        assertEquals("5 attack", 25, game.unitStats[0][6]);
        assertEquals("and 5 / 2 + 1 martial arts", 13, game.unitStats[0][9]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.FIVE);
        // Taking off item 13 puts item 12 back on, as the message's second line shows, so attack
        // returns to 21 and index 9 to 10.
        message("齐飞卸下阔银剑\n装备上铁剑");
        assertEquals(21, game.unitStats[0][6]);
        assertEquals(10, game.unitStats[0][9]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, game.partyMenuPage);
    }

    @Test
    public void d_itemsHealUpToTheMaximumAndRaiseIt() {
        // At 30 of 35 life, item 0 heals only up to 35. Item 6 is added and reached with two
        // downs; it raises the maximum from 35 to 45 without touching life. It was the only copy,
        // so its entry leaves the list and itemRow moves back to 0.
        game.unitStats[0][2] = 30;
        game.itemTable[6][0] = 1;
        open(1);
        Phone.press(Phone.FIVE);
        message("齐飞使用了一个仙桃");
        assertEquals("no more than the maximum", 35, game.unitStats[0][2]);
        assertEquals(19, game.itemTable[0][0]);
        game.unitStats[0][2] = 30;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        message("齐飞使用了一个首乌");
        assertEquals(45, game.unitStats[0][4]);
        assertEquals("the maximum rises, not the life", 30, game.unitStats[0][2]);
        assertEquals("the spent entry leaves the list", 0, game.itemRow);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void e_theSkillListShowsOnlyLearnedSkills() {
        // Index 25 is cleared before the skill screen opens. Two downs end on entry 1, and leaving
        // the list resets skillCursor to 0.
        game.unitStats[0][25] = 0;
        open(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.skillCursor);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, game.skillCursor);
        assertEquals(1, game.partyMenuPage);
        Phone.press(Phone.SOFT_RIGHT);
        // Two more soft-key presses close the status page and the member choice, ending back on
        // map 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.onMap(1);
    }
}
