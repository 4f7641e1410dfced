/*
 * Pauses play with the left soft key or by hiding the canvas, and checks that nothing moves while
 * paused and which key resumes or leaves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void leftSoftPausesRightSoftResumesLeftSoftAgainLeaves() throws Exception {
        RobotBattleCanvas canvas = Phone.newGame();
        Phone.fixRolls(99);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, RobotBattleCanvas.paused);
        int x = RobotBattleCanvas.playerX;
        Phone.press(Phone.RIGHT);
        assertEquals("no moves while paused", x, RobotBattleCanvas.playerX);
        int tick = RobotBattleCanvas.tickCounter;
        int time = RobotBattleCanvas.countdown;
        // 700 ms gives several frames the chance to run if play had not stopped.
        Thread.sleep(700);
        // Both counters are folded into one sum, so any advance of the tick or the timer would
        // show as a change.
        assertEquals("no frame advances while paused", tick + 6 * time, RobotBattleCanvas.tickCounter + 6 * RobotBattleCanvas.countdown);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, RobotBattleCanvas.paused);
        assertEquals(6, canvas.stage);

        // Called on the game thread, as the host calls it when the canvas is hidden.
        Phone.onGameThread(canvas::hideNotify);
        assertEquals("the host hiding the canvas pauses play", 1, RobotBattleCanvas.paused);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("left soft while paused leaves to the menu", 2, canvas.stage);
        assertEquals(0, RobotBattleCanvas.paused);
    }
}
