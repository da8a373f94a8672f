/*
 * Plays single fights from the battle menu and checks damage, turn order, items, skills, stepping
 * back a choice, victory with its experience and levels, and defeat. The class start begins one
 * new game and keeps copies of the three members' stats and the 70 item counts. Before each test
 * the hero is put on map 2 and those copies are written back, so every test starts with the same
 * party and bag however the last test changed them. Fights are started directly with Phone.fight
 * and played through Phone.choose and Phone.target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
    static BattleCanvas game;
    /**
     * Taken once at class start; onMapTwo copies 32 values of each back before every test.
     */
    static short[][] stats = new short[3][];
    static short[][] items = new short[70][];

    @BeforeClass
    public static void start() {
        game = Phone.newGame();
        for (int i = 0; i < 3; i++) {
            stats[i] = game.unitStats[i].clone();
        }
        for (int i = 0; i < 70; i++) {
            items[i] = game.itemTable[i].clone();
        }
    }

    /** Each test starts on map 2 (enemy 3's set) with the party and the bag of a new game. */
    @Before
    public void onMapTwo() {
        // A defeat leaves the game on the title screen, so the next test needs a fresh game before
        // it can enter a map.
        if (game.appState == BattleCanvas.APP_STATE_TITLE) {
            Phone.newGame();
        }
        Phone.enterMap(2, 9, 10);
        game.animTick = 0;
        for (int i = 0; i < 3; i++) {
            System.arraycopy(stats[i], 0, game.unitStats[i], 0, 32);
            // memberExp is kept outside unitStats, so it has to be cleared on its own.
            game.memberExp[i] = 0;
        }
        for (int i = 0; i < 70; i++) {
            System.arraycopy(items[i], 0, game.itemTable[i], 0, 2);
        }
    }

    static String result() {
        // The result is caught either once the battle is left or while its closing text is open in
        // sub-state 7; the text is read before endBattle pages it away.
        Phone.waitFor("the battle's result", () -> game.appState != BattleCanvas.APP_STATE_BATTLE || game.subState == 7 && game.dialogOpen);
        String text = game.dialogBuffer;
        Phone.endBattle();
        return text;
    }

    @Test
    public void attackHitsTheChosenTargetAndTheEnemiesHitBack() {
        Phone.fight(3, 3);
        Phone.choose(0);
        Phone.target(11);
        Phone.playTurn();
        // Target 11 is the second enemy slot, so slot 1 loses 10 of its 20 life and slot 0 keeps
        // all 20.
        assertEquals("20 attack against 10 defence", 10, game.enemySlots[1][1]);
        assertEquals(20, game.enemySlots[0][1]);
        // The hero starts at 35 life. Each enemy blow costs him 2, so the loss must be even, and
        // it is at least 4 when both enemies strike.
        int lost = 35 - game.unitStats[0][2];
        assertTrue("each blow is 12 attack against 10 defence: " + lost, lost >= 4 && lost % 2 == 0);
    }

    @Test
    public void damageNeverFallsBelowItsFloors() {
        // With 5 attack against the enemy's 10 defence the hero still does 1 damage, leaving 19.
        // With 50 defence each enemy blow still costs him 1, and the bound of 6 leaves room for
        // repeated blows.
        game.unitStats[0][6] = 5;
        game.unitStats[0][7] = 50;
        Phone.fight(3);
        Phone.choose(0);
        Phone.target(10);
        Phone.playTurn();
        assertEquals(19, game.enemySlots[0][1]);
        int lost = 35 - game.unitStats[0][2];
        assertTrue("enemy 3's floor is 1 a blow: " + lost, lost >= 1 && lost <= 6);
    }

    @Test
    public void theFasterActsFirst() {
        // With speed 5 the hero is first in actionQueue; at speed 0 both enemies act before him,
        // so he is third.
        game.unitStats[0][8] = 5;
        Phone.fight(3, 3);
        assertEquals(0, game.actionQueue[0]);
        game.unitStats[0][8] = 0;
        Phone.fight(3, 3);
        assertEquals(0, game.actionQueue[2]);
    }

    @Test
    public void anItemHealsAMemberAndRevivesAFallenOne() {
        // The hero is hurt to 10, and the second member joins at 0 life. Both get 50 defence, so
        // enemy blows barely change the life values being checked.
        game.unitStats[0][2] = 10;
        game.unitStats[0][7] = 50;
        game.unitStats[1][0] = 1;
        game.unitStats[1][2] = 0;
        game.unitStats[1][7] = 50;
        Phone.fight(3);
        Phone.choose(1);
        // Sub-state 2 is the item list, and five takes its first entry, item 0, whose count drops
        // from 20 to 19 and then to 18.
        Phone.waitFor("the item list", () -> game.subState == 2);
        Phone.press(Phone.FIVE);
        Phone.target(0);
        Phone.playTurn();
        assertTrue("仙桃 gives 20: " + game.unitStats[0][2], game.unitStats[0][2] > 25);
        assertEquals(19, game.itemTable[0][0]);
        Phone.choose(1);
        Phone.waitFor("the item list", () -> game.subState == 2);
        Phone.press(Phone.FIVE);
        Phone.target(1);
        Phone.playTurn();
        // Healing member 1 from 0 life shows that a fallen member can be chosen and brought back.
        assertTrue("the tiger is back: " + game.unitStats[1][2], game.unitStats[1][2] > 15);
        assertEquals(18, game.itemTable[0][0]);
    }

    @Test
    public void aSkillCostsItsEnergyAndNeedsEnough() {
        // An energy of 5 is below skill 0's cost of 6, so five shows the message and stays in the
        // skill list. The next five closes it, and once energy is raised to 20, another five picks
        // the skill.
        game.unitStats[0][3] = 5;
        Phone.fight(3);
        Phone.choose(2);
        Phone.waitFor("the skill list", () -> game.subState == 3);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the message", () -> game.dialogOpen);
        assertEquals("精力不足", game.dialogBuffer);
        assertEquals(3, game.subState);
        Phone.press(Phone.FIVE);
        game.unitStats[0][3] = 20;
        Phone.press(Phone.FIVE);
        Phone.target(10);
        Phone.playTurn();
        // In integer steps, 25 * 10 / 20 is 12, minus 10 / 2 = 5, gives 7 damage, so 20 life falls
        // to 13.
        assertEquals("25 * 10 / 20 - 10 / 2", 13, game.enemySlots[0][1]);
        assertEquals("skill 0 costs 6", 14, game.unitStats[0][3]);
    }

    @Test
    public void sweepingStrikeHitsEveryEnemyForHalfItsLife() {
        Phone.fight(3, 3);
        Phone.choose(2);
        Phone.waitFor("the skill list", () -> game.subState == 3);
        // Two downs reach the third skill, and sub-state 9 is its strike. Once the next menu is
        // up, each enemy has been halved from 20 to 10, and 40% of the hero's 20 energy leaves 8.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the strike", () -> game.subState == 9);
        Phone.waitFor("the menu", () -> game.subState == 1);
        assertEquals(10, game.enemySlots[0][1]);
        assertEquals(10, game.enemySlots[1][1]);
        assertEquals("it leaves 40% of the energy", 8, game.unitStats[0][3]);
    }

    @Test
    public void resetGoesBackAMemberAndGivesBackAnItemButNotASkill() {
        // The second member joins, so the turn passes to slot 1 after the hero aims his attack. On
        // that member's menu, entry 2 steps back to the hero.
        game.unitStats[1][0] = 1;
        Phone.fight(3);
        Phone.choose(0);
        Phone.target(10);
        assertEquals(1, game.actingSlot);
        Phone.choose(2);
        assertEquals(0, game.actingSlot);
        // An item that is chosen and then stepped back is returned, so its count goes 20, 19, then
        // 20 again.
        Phone.choose(1);
        Phone.waitFor("the item list", () -> game.subState == 2);
        Phone.press(Phone.FIVE);
        Phone.target(0);
        assertEquals(19, game.itemTable[0][0]);
        Phone.choose(2);
        assertEquals(20, game.itemTable[0][0]);
        // Here entry 2 opens the hero's skill list. After the skill is aimed, stepping back from
        // the second member again returns to slot 0, and item 23 stays at 0.
        Phone.choose(2);
        Phone.waitFor("the skill list", () -> game.subState == 3);
        Phone.press(Phone.FIVE);
        Phone.target(10);
        Phone.choose(2);
        assertEquals(0, game.actingSlot);
        assertEquals("no free item 23", 0, game.itemTable[23][0]);
    }

    @Test
    public void victoryGivesExperienceAndLevelsUp() {
        // With attack 900 and speed 5 the hero acts first and kills enemy 3 in one blow. The 15
        // stored experience plus the win crosses into level 2, whose maximum life of 35 + 10 is
        // also filled.
        game.unitStats[0][6] = 900;
        game.unitStats[0][8] = 5;
        game.memberExp[0] = 15;
        Phone.fight(3);
        Phone.choose(0);
        Phone.target(10);
        String text = result();
        assertTrue(text, text.startsWith("战斗获胜！") && text.contains("得到3点经验值！齐飞等级上升至2级！"));
        assertEquals(2, game.unitStats[0][1]);
        assertEquals("35 + 10", 45, game.unitStats[0][4]);
        assertEquals(45, game.unitStats[0][2]);
        Phone.onMap(2);
    }

    @Test
    public void levelsFiveAndFourteenLearnTheirSkills() {
        game.unitStats[0][6] = 900;
        game.unitStats[0][8] = 5;
        game.unitStats[0][1] = 4;
        // Experience one short of expTable[3] at level 4, and later one short of expTable[12] at
        // level 13, makes each win cross into level 5 and then 14.
        game.memberExp[0] = game.expTable[3] - 1;
        Phone.fight(3);
        Phone.choose(0);
        Phone.target(10);
        assertTrue(result().endsWith("齐飞学会天外来电！"));
        Phone.onMap(2);
        game.unitStats[0][1] = 13;
        game.memberExp[0] = game.expTable[12] - 1;
        Phone.fight(3);
        Phone.choose(0);
        Phone.target(10);
        assertTrue(result().endsWith("齐飞学会横扫千军！"));
        assertEquals(14, game.unitStats[0][1]);
    }

    @Test
    public void aKillAfterABigWinStillEndsTheBattle() {
        // expGained is preset to 50 to check that a large pending amount does not stop the kill
        // from ending the battle in victory.
        game.expGained = 50;
        game.unitStats[0][6] = 900;
        game.unitStats[0][8] = 5;
        Phone.fight(3);
        Phone.choose(0);
        Phone.target(10);
        assertTrue(result().startsWith("战斗获胜！"));
    }

    @Test
    public void anEnemysFollowUpOddsAreItsOwn() {
        // Only enemy 3 acts here. Enemy 4 in slot 0 is killed by zeroing its life, and enemy 3's
        // follow-up odds at index 10 are set to 0, so it strikes once: 12 against 0 defence leaves
        // 987 of 999.
        game.unitStats[0][2] = 999;
        game.unitStats[0][4] = 999;
        game.unitStats[0][7] = 0;
        game.enemyTable[4][10] = 1000;
        game.enemyTable[3][10] = 0;
        try {
            Phone.fight(4, 3);
            game.enemySlots[0][1] = 0;
            Phone.choose(0);
            Phone.target(11);
            Phone.playTurn();
            assertEquals("one blow of 12", 987, game.unitStats[0][2]);
        } finally {
            game.enemyTable[4][10] = 120;
            game.enemyTable[3][10] = 120;
        }
    }

    @Test
    public void defeatReturnsToTheTitle() {
        // At 1 life the hero falls to the enemy. The test ends on the title, which the next test's
        // setup turns into a new game.
        game.unitStats[0][2] = 1;
        Phone.fight(3);
        Phone.choose(0);
        Phone.target(10);
        assertEquals("一切都结束了。", result());
        Phone.title();
    }
}
