/*
 * Plays the final battle from a jump to its loading stage through the boss's sweep, its split into
 * three, the last story and the ending, until game over leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest {
    @Test
    public void sweepThenSplitIntoThreeThenStoryEndingAndGameOver() {
        RobotBattleCanvas canvas = Phone.newGame();
        Phone.fixRolls(99);
        Phone.press(Phone.RIGHT_SOFT);
        // Key 2 on the pause menu retries from loadTarget, so setting it to 42 first makes the
        // retry load the final battle instead of level 1.
        canvas.loadTarget = 42;
        Phone.press(50);
        Phone.waitForStage(46);
        Phone.waitFor("the hero idle", () -> RobotBattleCanvas.playerAction == 0);
        // The boss stands 15 pixels in front of the hero, facing it; roll 31 chooses an attack,
        // which the boss turns into its sweep.
        Phone.fixRolls(30);
        Phone.onGameThread(() -> {
            RobotBattleCanvas.playerFacing = 0;
            canvas.enemyX[0] = RobotBattleCanvas.playerX + 15;
            RobotBattleCanvas.enemyY[0] = RobotBattleCanvas.playerY;
            RobotBattleCanvas.enemyFacing[0] = 1;
            RobotBattleCanvas.enemyState[0] = 0;
        });
        Phone.waitFor("the sweep", () -> RobotBattleCanvas.playerAction == 100);
        // A new game starts with 18 lives, so 12 means the sweep took exactly six.
        assertEquals("the sweep costs six lives", 12, RobotBattleCanvas.lives);

        Phone.fixRolls(99);
        Phone.onGameThread(() -> {
            // Zero hp together with state 5, the state a light hit leaves, lets the boss's next
            // frame start the split scene.
            RobotBattleCanvas.enemyHp[0] = 0;
            RobotBattleCanvas.enemyState[0] = 5;
        });
        Phone.waitFor("the split scene", () -> canvas.stage == 47);
        Phone.waitForStage(48);
        // Only the sum of the three new enemies' hp is checked, so it also passes if hp is spread
        // unevenly over the three.
        assertEquals(25 * 3, RobotBattleCanvas.enemyHp[0] + RobotBattleCanvas.enemyHp[1] + RobotBattleCanvas.enemyHp[2]);
        Phone.clearWave();
        Phone.waitForStage(300);
        assertEquals("the last story", 2, canvas.levelIndex);
        Phone.press(Phone.SELECT);
        Phone.waitForStage(99);
        Phone.press(Phone.SELECT);
        // SELECT on the ending at stage 99 goes straight to the game-over wipe; stage 60 is the
        // screen it leads to.
        assertEquals("the ending skips to game over", 50, canvas.stage);
        Phone.waitForStage(60);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, canvas.stage);
    }
}
