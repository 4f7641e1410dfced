/*
 * Starts a new game from the menu, skips the scrolling intro, and checks level 1's first wave and
 * the hero's starting lives and charges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void introScrollsThenLevelOneLoadsWithTwoEnemies() {
        RobotBattleCanvas canvas = Phone.startAtMenu();
        Phone.press(Phone.SELECT);
        assertEquals("the intro story", 189, canvas.stage);
        // Waits for some scrolling, so the DOWN key acts on an intro already under way.
        Phone.waitFor("the intro to scroll", () -> RobotBattleCanvas.scrollPos > 2);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the level-1 wipe", () -> canvas.stage == 51);
        Phone.waitForStage(6);
        assertEquals("level 1 is the loading stage to retry from", 51, canvas.loadTarget);
        // The enemy arrays are sized per wave, so their length is the number of enemies.
        assertEquals("the first wave is two enemies", 2, RobotBattleCanvas.enemyAlive.length);
        assertTrue(RobotBattleCanvas.enemyAlive[0] == 1 && RobotBattleCanvas.enemyAlive[1] == 1);
        assertEquals(18, RobotBattleCanvas.lives);
        assertEquals(3, RobotBattleCanvas.specialCharges);
    }
}
