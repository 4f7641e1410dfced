/*
 * Follows the boot: screenState 3 first, then 2 on its own. A key press then jumps to screenState
 * 5 with stage 188, and stage 2 opens at menu index 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensThenTitleThenMenu() {
        RobotBattleCanvas canvas = Phone.start();
        assertEquals("Java-powered splash first", 3, canvas.screenState);
        Phone.waitFor("the logo splash by itself", () -> canvas.screenState == 2);
        Phone.press(Phone.LEFT);
        assertEquals("any key skips the logo splash", 5, canvas.screenState);
        assertEquals("the title", 188, canvas.stage);
        Phone.waitForStage(2);
        assertEquals("the menu opens on its first entry", 0, RobotBattleCanvas.menuIndex);
    }
}
