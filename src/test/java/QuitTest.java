/*
 * From the menu, LEFT then SELECT must clear the display and set quitRequested; the running MIDlet
 * is first checked to be a ken.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void lastMenuEntryEndsTheMidlet() {
        Phone.startAtMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof ken);
        Phone.press(Phone.LEFT, Phone.SELECT);
        Phone.waitFor("the host to take the MIDlet off the screen", () -> Phone.current() == null);
        assertTrue(RobotBattleCanvas.quitRequested);
    }
}
