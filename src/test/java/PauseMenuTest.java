/*
 * Opens the pause menu during a wave and checks each of its four entries, chosen by the arrow keys
 * and by digit keys 1 to 3, along with the title's two-second wait after a restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void entriesAndDigitKeys() {
        RobotBattleCanvas canvas = Phone.newGame();
        Phone.fixRolls(99);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the pause menu", 150, canvas.stage);
        Phone.press(Phone.UP);
        assertEquals("up from the first entry wraps to the last", 3, canvas.pauseCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, canvas.pauseCursor);
        Phone.press(Phone.SELECT);
        assertEquals("continue", 6, canvas.stage);

        // Two steps down from entry 0 reach the third entry, help.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("help", 3, canvas.stage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("help returns to the pause menu", 150, canvas.stage);
        Phone.press(49);
        assertEquals("key 1 continues", 6, canvas.stage);

        // Key 2 retries from loadTarget, which level 1 sets to 51.
        Phone.press(Phone.RIGHT_SOFT, 50);
        assertEquals("key 2 retries the level from its loading stage", 51, canvas.stage);
        Phone.waitForStage(6);
        Phone.press(Phone.RIGHT_SOFT, 51);
        assertEquals("key 3 goes to the menu", 2, canvas.stage);

        // Starts a new game again from the menu, skipping the intro with DOWN.
        Phone.press(Phone.SELECT, Phone.DOWN);
        Phone.waitForStage(6);
        // One step down selects the second entry, restart.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals("restart goes to the title", 188, canvas.stage);
        long shown = System.currentTimeMillis();
        Phone.waitForStage(2);
        // Seconds are whole, so a delta of 1 allows a 1 to 3 second wait.
        assertEquals("the title stays for 2 seconds", 2, (System.currentTimeMillis() - shown) / 1000, 1);
    }
}
