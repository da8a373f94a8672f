import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTwoLogosThenTheTitleMenu() {
        BattleCanvas game = Phone.start();
        Phone.waitFor("the second logo", () -> game.cursorRow == 0 && game.subState == 2);
        Phone.waitFor("the title menu", () -> game.cursorRow == 1 && game.creditScroll == BattleCanvas.screenHeight);
        assertEquals(0, game.creditSelection);
    }
}
