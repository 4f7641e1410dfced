/*
 * Moves the main-menu cursor with both arrow and digit keys, wrapping at both ends over five
 * entries, and opens an entry with key 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void entriesWrapBothWaysAndKeyFiveOpensOne() {
        RobotBattleCanvas canvas = Phone.startAtMenu();
        Phone.press(Phone.LEFT);
        assertEquals("left from the first entry wraps to the last", 4, RobotBattleCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals("right from the last entry wraps to the first", 0, RobotBattleCanvas.menuIndex);
        // Key 54 moves right and key 52 moves left: 0 + 1 + 1 - 1 + 1 = 2.
        Phone.press(54, 54, 52, 54);
        assertEquals(2, RobotBattleCanvas.menuIndex);
        Phone.press(53);
        assertEquals("the third entry is help", 3, canvas.stage);
    }
}
