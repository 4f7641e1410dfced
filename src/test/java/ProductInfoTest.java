/*
 * Navigates the menu with LEFT, LEFT, SELECT into stage 4, then checks that left soft keeps it
 * there and right soft returns to stage 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProductInfoTest {
    @Test
    public void opensFromTheMenuAndRightSoftReturns() {
        RobotBattleCanvas canvas = Phone.startAtMenu();
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.SELECT);
        assertEquals("product information", 4, canvas.stage);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("only the right soft key leaves", 4, canvas.stage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, canvas.stage);
    }
}
