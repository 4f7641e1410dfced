/*
 * Clears every wave of levels 1 and 2 and of level 3 up to the final battle, passing each story
 * screen, and checks which level each story belongs to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void clearedWavesLeadThroughThreeLevelsAndTheirStoriesToTheFinalBattle() {
        RobotBattleCanvas canvas = Phone.newGame();
        Phone.fixRolls(99);
        clear(canvas, 6, 7, 8, 11, 12, 13, 18, 19, 20);
        Phone.waitForStage(300);
        assertEquals("the story after level 1", 0, canvas.levelIndex);
        // The left soft key leaves the first story, and SELECT the second; both continue to the
        // next level.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("level 2 loads", () -> canvas.loadTarget == 21);
        clear(canvas, 23, 24, 25, 30, 31, 32, 35, 36);
        Phone.waitForStage(300);
        assertEquals("the story after level 2", 1, canvas.levelIndex);
        Phone.press(Phone.SELECT);
        Phone.waitFor("level 3 loads", () -> canvas.loadTarget == 37);
        clear(canvas, 41);
        Phone.waitForStage(46);
        assertEquals("the final battle is one boss", 0, RobotBattleCanvas.enemyType[0]);
        assertEquals(42, canvas.loadTarget);
    }

    /**
     * Clears each listed wave in turn, waiting for that stage to begin and then to end.
     */
    private static void clear(RobotBattleCanvas canvas, int... waves) {
        for (int wave : waves) {
            Phone.waitForStage(wave);
            Phone.clearWave();
            // Without this wait, the next wave number could be reached while the old wave is still
            // on screen.
            Phone.waitFor("the wave after " + wave, () -> canvas.stage != wave);
        }
    }
}
