/*
 * Tests the canvas's frame rules by calling them directly on a shared offscreen Graphics. Each
 * test sets positions and states by hand and then runs hero frames, enemy frames or key presses
 * one at a time. The arena method resets four enemies and the hero before every test.
 * Phone.fixRolls pins the game's Random, so enemy choices and throws repeat from run to run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Attacks, knockback, death, enemy attacks and enemy choices, called between frames on the quiet
 * main menu.
 */
public class CombatRulesTest {
    /**
     * Set once in startAtMenu and shared by every test; each test that touches it runs on the game
     * thread.
     */
    static RobotBattleCanvas canvas;
    /**
     * Offscreen, so drawing calls advance game state without painting the screen.
     */
    static Graphics g;
    /**
     * The hero's nine frames followed by the spark image, passed to drawEnemy as its frame array.
     */
    static Image[] sprites;

    @BeforeClass
    public static void startAtMenu() {
        canvas = Phone.startAtMenu();
        Phone.onGameThread(() -> {
            g = Phone.offscreen();
            sprites = new Image[10];
            System.arraycopy(RobotBattleCanvas.heroFrames, 0, sprites, 0, 9);
            sprites[9] = RobotBattleCanvas.sparkImage;
        });
    }

    /** The hero idle at x 50 on the upper lane, facing smaller x, and count idle enemies with 9 hp. */
    @Before
    public void arena() {
        // Re-fixed before each test because a test may leave another roll in place.
        Phone.fixRolls(99);
        Phone.onGameThread(() -> {
            // Four enemies with 9 hp each; the tests move them into position with place.
            canvas.initEnemies(4, 9, 1, 2, 4, 0);
            RobotBattleCanvas.playerX = 50;
            RobotBattleCanvas.playerY = 58;
            RobotBattleCanvas.playerFacing = 1;
            RobotBattleCanvas.playerAction = 0;
            RobotBattleCanvas.animPhase = 0;
            RobotBattleCanvas.hitCount = 0;
            RobotBattleCanvas.lives = 18;
            // Off, so hits do their base damage until a test turns it on.
            canvas.strongerHits = false;
        });
    }

    /**
     * enemyX is reached through the canvas instance and enemyY statically, so both are set here
     * together.
     */
    private static void place(int idx, int x, int y) {
        canvas.enemyX[idx] = x;
        RobotBattleCanvas.enemyY[idx] = y;
    }

    /**
     * Starts a hero attack and runs one hero frame. The heavy attack, action 5, starts at phase 2,
     * its strike frame, so that single draw lands the hit.
     */
    private static void swing(int action) {
        RobotBattleCanvas.playerAction = action;
        RobotBattleCanvas.animPhase = action == 5 ? 2 : 0;
        canvas.drawPlayer(g);
    }

    @Test
    public void lightAttackReachesTwentyPixelsInFrontOnTheLaneAndRapidFireDoublesIt() {
        Phone.onGameThread(() -> {
            // Enemy 0 is exactly 20 pixels in front (50 - 30), enemy 1 is 21 and out of reach,
            // enemy 2 is behind the hero, and enemy 3 is in range but on the lower lane.
            place(0, 30, 58);
            place(1, 29, 58);
            place(2, 60, 58);
            place(3, 40, 82);
            swing(4);
            assertArrayEquals("only the enemy 20 pixels in front is hit", new int[] {8, 9, 9, 9}, RobotBattleCanvas.enemyHp);
            assertEquals(5, RobotBattleCanvas.enemyState[0]);
            assertEquals("its face and health bar show", 3, RobotBattleCanvas.enemyFlash[0]);
            // With stronger hits the same light attack takes two, from 8 to 6.
            canvas.strongerHits = true;
            swing(4);
            assertEquals(6, RobotBattleCanvas.enemyHp[0]);
        });
    }

    @Test
    public void heavyAttackReachesThirtyFivePixelsAndKnocksBackUntilTheEnemyGetsUp() {
        Phone.onGameThread(() -> {
            // x 15 is exactly 35 pixels in front of the hero at 50; x 14 is one pixel beyond the
            // heavy attack's reach.
            place(0, 15, 58);
            place(1, 14, 58);
            swing(5);
            assertEquals("hit on the strike frame", 8, RobotBattleCanvas.enemyState[0]);
            assertEquals(0, RobotBattleCanvas.enemyState[1]);
            canvas.drawEnemy(g, sprites, 0);
            assertEquals("three damage on its next draw", 6, RobotBattleCanvas.enemyHp[0]);
            canvas.drawEnemy(g, sprites, 0);
            // From x 15, 16 pixels away from the hero gives 15 - 16 = -1, so the position may go
            // negative.
            assertEquals("knocked back 16 pixels away", -1, canvas.enemyX[0]);
            int frames = 0;
            // State 7 is the downed state; the loop counts enemy frames until it ends.
            while (RobotBattleCanvas.enemyState[0] == 7) {
                canvas.drawEnemy(g, sprites, 0);
                ++frames;
            }
            assertEquals("down for five frames", 5, frames);
            assertEquals("then up again", 0, RobotBattleCanvas.enemyState[0]);
        });
    }

    @Test
    public void anEnemyOutOfHpBlinksForSixFramesThenTheWaveIsClear() {
        Phone.onGameThread(() -> {
            // A single enemy with 1 hp, so one light hit kills it.
            canvas.initEnemies(1, 1, 1, 2, 4, 0);
            place(0, 40, 58);
            swing(4);
            canvas.drawEnemy(g, sprites, 0);
            assertEquals("dying", 100, RobotBattleCanvas.enemyState[0]);
            // After the draw that set state 100, five more draws still leave the wave unfinished,
            // and only the sixth removes the enemy.
            for (int frame = 0; frame < 5; ++frame) {
                canvas.drawEnemy(g, sprites, 0);
            }
            assertFalse(canvas.allEnemiesDead());
            canvas.drawEnemy(g, sprites, 0);
            assertEquals(0, RobotBattleCanvas.enemyAlive[0]);
            // y 200 matches neither lane, 58 or 82, so no lane check finds the dead enemy.
            assertEquals("off every row", 200, RobotBattleCanvas.enemyY[0]);
            assertTrue(canvas.allEnemiesDead());
        });
    }

    @Test
    public void theSpecialNeedsAChargeHoldsEveryEnemyThenTakesSevenFromAllButTheDying() {
        Phone.onGameThread(() -> {
            // keyPressed acts on fighting keys only in stage 6, the wave stage, so the test sets
            // that stage and restores the menu stage 2 afterwards.
            canvas.stage = 6;
            RobotBattleCanvas.specialCharges = 0;
            // Key 56 asks for the special, which needs at least one charge.
            canvas.keyPressed(56);
            assertEquals("no charge, no special", 0, RobotBattleCanvas.playerAction);
            RobotBattleCanvas.specialCharges = 1;
            // Enemy 3 is already dying and enemy 2 has a thrown projectile, to show how the
            // special treats each case.
            RobotBattleCanvas.enemyState[3] = 100;
            RobotBattleCanvas.enemyPhase[2] = 2;
            canvas.keyPressed(56);
            canvas.stage = 2;
            assertEquals(0, RobotBattleCanvas.specialCharges);
            assertArrayEquals("held, the dying one aside", new int[] {9, 9, 9, 100}, RobotBattleCanvas.enemyState);
            assertEquals("a thrown projectile is recalled", 1, RobotBattleCanvas.enemyPhase[2]);
            // Nine hero frames play the special through; by then each enemy that was not dying has
            // lost seven hp, from 9 to 2.
            for (int frame = 0; frame < 9; ++frame) {
                canvas.drawPlayer(g);
            }
            assertArrayEquals(new int[] {2, 2, 2, 9}, RobotBattleCanvas.enemyHp);
            assertArrayEquals("knocked back", new int[] {6, 6, 6, 100}, RobotBattleCanvas.enemyState);
            assertEquals(0, RobotBattleCanvas.playerAction);
        });
    }

    @Test
    public void anEnemyBlowLandsWithinThirteenPixelsInFrontAndStunsTheHero() {
        Phone.onGameThread(() -> {
            // x 64 is 14 pixels in front of the hero at 50, and facing 1 turns the enemy toward
            // smaller x, toward the hero.
            place(0, 64, 58);
            RobotBattleCanvas.enemyFacing[0] = 1;
            // State 2 is the enemy attack that chooseEnemyAction picks for ordinary enemies.
            RobotBattleCanvas.enemyState[0] = 2;
            canvas.drawEnemy(g, sprites, 0);
            assertEquals("14 pixels is out of reach", 18, RobotBattleCanvas.lives);
            RobotBattleCanvas.enemyState[0] = 2;
            RobotBattleCanvas.enemyToggle[0] = 0;
            place(0, 63, 58);
            canvas.drawEnemy(g, sprites, 0);
            assertEquals(17, RobotBattleCanvas.lives);
            assertEquals("stunned", 3, RobotBattleCanvas.playerAction);
            assertEquals("turned toward the enemy", 0, RobotBattleCanvas.playerFacing);
        });
    }

    @Test
    public void aThrowerThrowsOnTwoRollsInThreeAndTheProjectileCostsALife() {
        // The same set-up runs first with roll 0 and then with roll 1, so the throw decision rests
        // on the roll alone.
        Phone.fixRolls(0);
        Phone.onGameThread(() -> {
            place(0, 10, 58);
            // Phase 1 marks a projectile held ready, and state 22 is the throwing state that
            // pickWeighted can choose.
            RobotBattleCanvas.enemyPhase[0] = 1;
            RobotBattleCanvas.enemyState[0] = 22;
            RobotBattleCanvas.enemyToggle[0] = 1;
            canvas.drawEnemy(g, sprites, 0);
            assertEquals("roll 0 throws nothing", 1, RobotBattleCanvas.enemyPhase[0]);
        });
        Phone.fixRolls(1);
        Phone.onGameThread(() -> {
            RobotBattleCanvas.enemyState[0] = 22;
            RobotBattleCanvas.enemyToggle[0] = 1;
            canvas.drawEnemy(g, sprites, 0);
            assertEquals("thrown", 2, RobotBattleCanvas.enemyPhase[0]);
            // Starts at 1 to count the enemy draw that threw.
            int frames = 1;
            while (RobotBattleCanvas.enemyPhase[0] == 2) {
                canvas.drawProjectile(g, 0);
                ++frames;
            }
            assertEquals("3 pixels a frame from x 10 until within 10 of the hero", 11, frames);
            // On 3-pixel steps from x 10 (10, 13, …, 40, 43), 43 is the first position closer than
            // 10 pixels to the hero at 50.
            assertEquals(43, RobotBattleCanvas.projectileX[0]);
            assertEquals(17, RobotBattleCanvas.lives);
            assertEquals("knocked down on the next hero frame", 3, RobotBattleCanvas.hitCount);
        });
    }

    @Test
    public void weightedChoiceTakesRollsInOrderOfTheWeights() {
        // Cumulative weights 20, 20, 55, 90 and 100 map rolls 0–19 to state 0, 20–54 to 2, 55–89
        // to 22 and 90–99 to 3. The zero weight is skipped, and -99 lands where 99 does.
        int[] rolls = {19, 20, 54, 55, 89, 90, 99, -99};
        int[] states = {0, 2, 2, 22, 22, 3, 3, 3};
        for (int idx = 0; idx < rolls.length; ++idx) {
            Phone.fixRolls(rolls[idx]);
            int expected = states[idx];
            Phone.onGameThread(() -> assertEquals(expected, canvas.pickWeighted(20, 0, 35, 35, 10, 0)));
        }
        // The roll is still -99 from the loop, read as 99, which is past 50, the sum of the first
        // five weights, so the sixth choice, 4, is returned.
        Phone.onGameThread(() -> assertEquals("above the first five weights", 4, canvas.pickWeighted(10, 10, 10, 10, 10, 50)));
    }

    @Test
    public void theBossTurnsEitherAttackIntoItsSweepWhichCostsSixLives() {
        Phone.fixRolls(30);
        Phone.onGameThread(() -> {
            RobotBattleCanvas.playerFacing = 0;
            // The hero at 50 faces larger x, and x 65 puts the enemy 15 pixels in front of it,
            // facing back.
            place(0, 65, 58);
            RobotBattleCanvas.enemyFacing[0] = 1;
            // Type 0 is the boss, the single enemy of the final battle.
            RobotBattleCanvas.enemyType[0] = 0;
            canvas.chooseEnemyAction(0);
            assertEquals("the sweep", 23, RobotBattleCanvas.enemyState[0]);
            RobotBattleCanvas.enemyType[0] = 4;
            canvas.chooseEnemyAction(0);
            assertEquals("others attack", 2, RobotBattleCanvas.enemyState[0]);
            RobotBattleCanvas.enemyType[0] = 0;
            RobotBattleCanvas.enemyState[0] = 23;
            // x 84 is 34 pixels from the hero, which is still within the sweep's reach.
            place(0, 84, 58);
            canvas.drawEnemy(g, sprites, 0);
            assertEquals("34 pixels is in reach", 12, RobotBattleCanvas.lives);
            assertEquals("blown back", 100, RobotBattleCanvas.playerAction);
        });
    }
}
