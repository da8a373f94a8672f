/*
 * From the title, one left and then five choose the entry that ends the MIDlet. The test waits
 * until the MIDlet's context is gone and checks that BattleCanvas.running is false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitEndsTheMidlet() {
        BattleCanvas game = Phone.start();
        Phone.title();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the MIDlet ends", () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
        assertFalse(BattleCanvas.running);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
    }
}
