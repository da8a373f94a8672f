/*
 * Starts a new game from the title menu and follows the opening story. It checks that the text
 * scrolls in, that the left soft key turns the page only once the page is full, and that the right
 * soft key skips to map one with the starting position, stats and items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void theStoryScrollsInTurnsItsPageAndSkipStartsMapOne() {
        BattleCanvas game = Phone.start();
        Phone.title();
        Phone.press(Phone.FIVE);
        Phone.waitFor("the story", () -> game.subState == 7 && game.mainTextBuffer[0].length() > 3);
        // Only the first three characters are compared because the buffer is still growing while
        // the text scrolls in.
        assertTrue("故事讲述了：华山脚下".startsWith(game.mainTextBuffer[0].substring(0, 3)));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the page turns only once it is full", 0, game.lineOffset);
        Phone.waitFor("the first page is full", () -> game.pageSetup);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, game.lineOffset);
        assertEquals("故事讲述了：华山脚", game.mainTextBuffer[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.onMap(1);
        assertEquals(4, game.heroCol);
        assertEquals(10, game.heroRow);
        assertEquals(1, game.unitStats[0][0]);
        assertEquals(20, game.itemTable[0][0]);
    }
}
