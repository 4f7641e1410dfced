/*
 * Checks how an item drop is collected and which kind is chosen, calling keyPressed and
 * randomItemKind directly while the canvas sits at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item pickups and the choice of the dropped kind, called between frames on the quiet main menu.
 */
public class ItemRulesTest {
    /**
     * Set once in startAtMenu and shared by every test.
     */
    static RobotBattleCanvas canvas;

    @BeforeClass
    public static void startAtMenu() {
        canvas = Phone.startAtMenu();
    }

    /**
     * Attacks with key beside an active drop of kind, starting from the given lives and charges,
     * and returns {lives, charges}.
     */
    private static int[] pickUp(int kind, int key, int lives, int charges) {
        int[] after = new int[2];
        Phone.onGameThread(() -> {
            // Fighting keys act only in stage 6, so the wave stage is set just for this key and
            // the menu stage 2 is restored after it.
            canvas.stage = 6;
            RobotBattleCanvas.playerX = 50;
            RobotBattleCanvas.playerY = 58;
            RobotBattleCanvas.playerAction = 0;
            RobotBattleCanvas.itemActive = 1;
            // itemKind is a byte, so the int kind is narrowed here.
            canvas.itemKind = (byte) kind;
            RobotBattleCanvas.lives = lives;
            RobotBattleCanvas.specialCharges = charges;
            canvas.keyPressed(key);
            canvas.stage = 2;
            assertEquals("collected", 0, RobotBattleCanvas.itemActive);
            after[0] = RobotBattleCanvas.lives;
            after[1] = RobotBattleCanvas.specialCharges;
        });
        return after;
    }

    @Test
    public void eachKindAddsUpToItsCap() {
        // Kind 0 adds one charge: 5 + 1 = 6.
        assertEquals("one charge", 6, pickUp(0, 55, 18, 5)[1]);
        assertEquals("charges stop at 6", 6, pickUp(0, 53, 18, 6)[1]);
        // Kind 1 adds one life: 17 + 1 = 18.
        assertEquals("one life", 18, pickUp(1, 55, 17, 3)[0]);
        // Key -5, the select key, collects like an attack key.
        assertEquals("lives stop at 18", 18, pickUp(1, -5, 18, 3)[0]);
        // Kind 3 adds nine lives: 7 + 9 = 16.
        assertEquals("nine lives below 8", 16, pickUp(3, 55, 7, 3)[0]);
        assertEquals("none from 8", 8, pickUp(3, 55, 8, 3)[0]);
    }

    @Test
    public void threeChargesBelowFourTurnOnStrongerHitsElseChargesAreSetToSix() {
        Phone.onGameThread(() -> canvas.strongerHits = false);
        // Kind 2 with 4 charges sets them to 6 and leaves stronger hits off.
        assertEquals(6, pickUp(2, 55, 18, 4)[1]);
        assertFalse(canvas.strongerHits);
        // With 3 charges kind 2 adds three (3 + 3 = 6) and turns on stronger hits.
        assertEquals(6, pickUp(2, 55, 18, 3)[1]);
        assertTrue("stronger hits", canvas.strongerHits);
    }

    @Test
    public void onlyAnAttackWithinTwentyFivePixelsOnTheUpperLaneCollects() {
        Phone.onGameThread(() -> {
            canvas.stage = 6;
            // The drop at x 60 and the hero at x 35 are exactly 25 pixels apart, which is still
            // too far, so the reach is under 25.
            RobotBattleCanvas.dropX = 60;
            RobotBattleCanvas.itemActive = 1;
            RobotBattleCanvas.playerAction = 0;
            RobotBattleCanvas.playerX = 35;
            RobotBattleCanvas.playerY = 58;
            canvas.keyPressed(55);
            assertEquals("25 pixels away", 1, RobotBattleCanvas.itemActive);
            RobotBattleCanvas.playerAction = 0;
            RobotBattleCanvas.playerX = 60;
            // The hero stands right at the drop's x but on the lower lane, y 82.
            RobotBattleCanvas.playerY = 82;
            canvas.keyPressed(55);
            assertEquals("the lower lane", 1, RobotBattleCanvas.itemActive);
            RobotBattleCanvas.playerAction = 0;
            RobotBattleCanvas.playerX = 60;
            RobotBattleCanvas.playerY = 58;
            // Only an attack key collects; a walk key does not.
            canvas.keyPressed(Phone.RIGHT);
            assertEquals("walking collects nothing", 1, RobotBattleCanvas.itemActive);
            canvas.stage = 2;
        });
    }

    @Test
    public void nineLivesAreOfferedOnlyBelowEightAndLevelOnesFirstDropIsALifeOrACharge() {
        // Roll -3 is used for all three calls, so only lives and stage change the result.
        Phone.fixRolls(-3);
        Phone.onGameThread(() -> {
            RobotBattleCanvas.lives = 7;
            assertEquals("a negative roll counts as positive", 3, canvas.randomItemKind());
            RobotBattleCanvas.lives = 8;
            // With 8 lives kind 3 is not offered, and the same roll gives kind 0 instead.
            assertEquals(0, canvas.randomItemKind());
            canvas.stage = 112;
            // In stage 112 the same roll gives kind 1, one life.
            assertEquals(1, canvas.randomItemKind());
            canvas.stage = 2;
        });
    }
}
