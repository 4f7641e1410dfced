/*
 * Plays a new game through real key presses: a step, lane changes between y 58 and y 82, a light
 * attack on a placed enemy, and the special that hits every enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightingTest {
    @Test
    public void walkChangeLaneAttackAndSpecial() {
        RobotBattleCanvas canvas = Phone.newGame();
        Phone.fixRolls(99);
        // Read before the key, since a step moves the hero over several frames.
        int x = RobotBattleCanvas.playerX;
        Phone.press(Phone.RIGHT);
        // Waits for the hero to be idle as well, so the next key is not ignored mid-step.
        Phone.waitFor("a step right", () -> RobotBattleCanvas.playerX >= x + 10 && RobotBattleCanvas.playerAction == 0);
        assertEquals("facing larger x", 0, RobotBattleCanvas.playerFacing);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the lower lane", () -> RobotBattleCanvas.playerY == 82 && RobotBattleCanvas.playerAction == 0);
        Phone.press(Phone.UP);
        Phone.waitFor("the upper lane", () -> RobotBattleCanvas.playerY == 58 && RobotBattleCanvas.playerAction == 0);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the lower lane again", () -> RobotBattleCanvas.playerY == 82 && RobotBattleCanvas.playerAction == 0);
        // Enemy 0 stands idle 10 pixels in front of the hero on the same lane.
        Phone.onGameThread(() -> {
            canvas.enemyX[0] = RobotBattleCanvas.playerX + 10;
            RobotBattleCanvas.enemyY[0] = 82;
            RobotBattleCanvas.enemyState[0] = 0;
            // Key 55 is the light attack. It is pressed in the same game-thread call as the
            // placement, so no enemy frame runs in between.
            canvas.keyPressed(55);
        });
        Phone.waitFor("the light hit", () -> RobotBattleCanvas.enemyHp[0] == 8);
        assertTrue("the hit enemy's face and health bar show", RobotBattleCanvas.enemyFlash[0] > 0);
        Phone.waitFor("the hero idle", () -> RobotBattleCanvas.playerAction == 0);
        int[] before = new int[2];
        // The hp are read and the special started in one call, so no frame can change hp between
        // the reading and the attack.
        Phone.onGameThread(() -> {
            before[0] = RobotBattleCanvas.enemyHp[0];
            before[1] = RobotBattleCanvas.enemyHp[1];
            canvas.keyPressed(56);
        });
        // A new game starts with three charges, so two are left after one special.
        assertEquals("the special spends a charge", 2, RobotBattleCanvas.specialCharges);
        Phone.waitFor("the special to end", () -> RobotBattleCanvas.playerAction == 0);
        assertTrue("it hits every enemy", RobotBattleCanvas.enemyHp[0] <= before[0] - 7 && RobotBattleCanvas.enemyHp[1] == before[1] - 7);
    }
}
