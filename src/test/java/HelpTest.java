import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void ninePagesWrapBothWaysAndRightSoftReturns() {
        // Opens the help from the main menu, pages through it both ways, and checks that the right
        // soft key returns to the menu.
        RobotBattleCanvas canvas = Phone.startAtMenu();
        // Two steps right from entry 0 select the third entry, the help, at stage 3.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        assertEquals(3, canvas.stage);
        assertEquals(0, canvas.helpPage);
        Phone.press(Phone.UP);
        assertEquals("back from the first page wraps to the ninth", 8, canvas.helpPage);
        Phone.press(Phone.DOWN);
        assertEquals("on from the ninth page wraps to the first", 0, canvas.helpPage);
        Phone.press(56, 53, Phone.SELECT, Phone.LEFT_SOFT, 50);
        assertEquals(3, canvas.helpPage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the menu it was opened from", 2, canvas.stage);
    }
}
