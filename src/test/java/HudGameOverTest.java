/*
 * Forces the round timer to run out, then checks that the game-over screen leaves only on the left
 * soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HudGameOverTest {
    @Test
    public void timerRunsDownToGameOverAndLeftSoftReturnsToTheMenu() {
        RobotBattleCanvas canvas = Phone.newGame();
        Phone.fixRolls(99);
        Phone.waitFor("the timer to count", () -> RobotBattleCanvas.countdown < 99);
        // Set on the game thread, so the very next countdown step goes from 1 to 0.
        Phone.onGameThread(() -> RobotBattleCanvas.countdown = 1);
        Phone.waitFor("the game-over wipe", () -> canvas.stage == 50);
        assertEquals(0, RobotBattleCanvas.countdown);
        Phone.waitForStage(60);
        Phone.press(Phone.SELECT);
        assertEquals("only the left soft key leaves", 60, canvas.stage);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, canvas.stage);
    }
}
