/*
 * Plays into level 1's second wave to see its drop, collects it with an attack, then lets a
 * reactivated drop blink away on the round timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ItemsTest {
    @Test
    public void aDropAppearsBlinksVanishesAndAnAttackBesideItCollectsIt() {
        RobotBattleCanvas canvas = Phone.newGame();
        // Roll 1 holds for the whole test and fixes the kind of the drop.
        Phone.fixRolls(1);
        // Waves 6, 7 and 8 are cleared one after another; stage 11 is the second wave.
        for (int wave = 6; wave <= 8; ++wave) {
            Phone.waitForStage(wave);
            Phone.clearWave();
        }
        Phone.waitForStage(11);
        assertEquals("the second wave of level 1 drops an item", 1, RobotBattleCanvas.itemActive);
        assertEquals("roll 1 picks one life", 1, canvas.itemKind);
        assertSame(canvas.itemImages[1], RobotBattleCanvas.dropImage);
        // The hero stands at x 50 on the upper lane, 10 pixels from the drop at x 60.
        Phone.onGameThread(() -> {
            // Lives are lowered to 10 so the one-life gain is visible below the cap of 18.
            RobotBattleCanvas.lives = 10;
            canvas.keyPressed(55);
        });
        assertEquals("collected", 0, RobotBattleCanvas.itemActive);
        assertEquals("one life", 11, RobotBattleCanvas.lives);

        Phone.onGameThread(() -> {
            // The drop is revived with the timer at 80, and the wait then measures how long it
            // lasts.
            RobotBattleCanvas.itemActive = 1;
            RobotBattleCanvas.countdown = 80;
        });
        Phone.waitFor("the blinking drop to vanish", () -> RobotBattleCanvas.itemActive == 0);
        assertEquals("it vanishes 21 units after the wave began", 78, RobotBattleCanvas.countdown);
    }
}
