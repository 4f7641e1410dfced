/*
 * Sets game fields directly on the game thread, calls one drawing or key method, and checks the
 * stage, lives, charges and countdown it leaves behind. The canvas and offscreen Graphics are
 * static and made once for the class. Before each test, stage is reset to 2 and lives to 18, so no
 * test relies on another's leftovers. The last test instead sends real key presses and waits for
 * stages.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The timer, game over, the pause menu's retry, wave clearing and the story screen, called between
 * frames from the quiet main menu.
 */
public class ProgressRulesTest {
    static RobotBattleCanvas canvas;
    static Graphics g;

    @BeforeClass
    public static void startAtMenu() {
        canvas = Phone.startAtMenu();
        Phone.fixRolls(99);
        // The offscreen Graphics is made on the game thread, as are the canvas calls below.
        Phone.onGameThread(() -> g = Phone.offscreen());
    }

    @Before
    public void backToTheMenu() {
        Phone.onGameThread(() -> {
            canvas.stage = 2;
            RobotBattleCanvas.lives = 18;
        });
    }

    @Test
    public void theTimerLosesOneEverySixTicksAndEndsTheGameAtZero() {
        Phone.onGameThread(() -> {
            // With tickCounter at 5 the draw leaves countdown at 2; at 6 it drops to 1 and
            // tickCounter restarts at 0.
            RobotBattleCanvas.countdown = 2;
            RobotBattleCanvas.tickCounter = 5;
            canvas.drawTimer(g);
            assertEquals(2, RobotBattleCanvas.countdown);
            RobotBattleCanvas.tickCounter = 6;
            canvas.drawTimer(g);
            assertEquals(1, RobotBattleCanvas.countdown);
            assertEquals(0, RobotBattleCanvas.tickCounter);
            assertEquals(2, canvas.stage);
            // A second drop takes countdown from 1 to 0, which switches to stage 50.
            RobotBattleCanvas.tickCounter = 6;
            canvas.drawTimer(g);
            assertEquals("game over at 0", 50, canvas.stage);
        });
    }

    @Test
    public void noLivesLeftEndsTheGameEvenAsTheLastEnemyDies() {
        Phone.onGameThread(() -> {
            canvas.initEnemies(2, 9, 1, 2, 4, 0);
            // Both enemies are dead and the timer is high, so only zero lives can account for
            // stage 50 after one paint of stage 6.
            RobotBattleCanvas.enemyAlive[0] = 0;
            RobotBattleCanvas.enemyAlive[1] = 0;
            RobotBattleCanvas.countdown = 50;
            RobotBattleCanvas.lives = 0;
            canvas.stage = 6;
            canvas.paint(g);
            assertEquals(50, canvas.stage);
        });
    }

    @Test
    public void retryGivesALifeUpTo18ThreeChargesAFullTimerAndTheLevelsLoadingStage() {
        Phone.onGameThread(() -> {
            // Runs once below the cap and once at it: 17 becomes 18, and 18 stays 18.
            for (int lives : new int[] {17, 18}) {
                canvas.stage = 150;
                canvas.loadTarget = 21;
                RobotBattleCanvas.lives = lives;
                RobotBattleCanvas.specialCharges = 0;
                RobotBattleCanvas.countdown = 5;
                // Key 50 in stage 150 is the retry; it jumps to loadTarget 21, sets charges to 3
                // and countdown to 99.
                canvas.keyPressed(50);
                assertEquals(21, canvas.stage);
                assertEquals(18, RobotBattleCanvas.lives);
                assertEquals(3, RobotBattleCanvas.specialCharges);
                assertEquals(99, RobotBattleCanvas.countdown);
                assertEquals("past the exit mark, so the loading stage follows at once", 140, RobotBattleCanvas.playerX);
            }
            canvas.stage = 2;
        });
    }

    @Test
    public void aClearedWaveWalksOffToX130AndGrantsALifeBelowTwelve() {
        Phone.onGameThread(() -> {
            RobotBattleCanvas.lives = 11;
            // At playerX 126, short of 130, transitionTo keeps stage 9; at 130 it moves to 10 and
            // 11 lives become 12.
            RobotBattleCanvas.playerX = 126;
            canvas.stage = 9;
            canvas.transitionTo(g, 10);
            assertEquals("still walking", 9, canvas.stage);
            RobotBattleCanvas.playerX = 130;
            canvas.transitionTo(g, 10);
            assertEquals(10, canvas.stage);
            assertEquals(12, RobotBattleCanvas.lives);
            // A second call at 12 lives adds none.
            canvas.transitionTo(g, 10);
            assertEquals("none from 12", 12, RobotBattleCanvas.lives);
            canvas.stage = 2;
        });
    }

    @Test
    public void theStoryScrollsWithinItsLines() {
        Phone.onGameThread(() -> {
            canvas.stage = 300;
            canvas.levelIndex = 0;
            canvas.textLine = 0;
            canvas.keyPressed(Phone.UP);
            assertEquals(0, canvas.textLine);
            for (int press = 0; press < 12; ++press) {
                canvas.keyPressed(Phone.DOWN);
            }
            assertEquals("the last two of nine lines show", 7, canvas.textLine);
            canvas.keyPressed(Phone.UP);
            assertEquals(6, canvas.textLine);
            canvas.stage = 2;
        });
    }

    @Test
    public void aNewGameAfterLeavingTheFinalBattleLoadsLevelOne() {
        Phone.onGameThread(() -> {
            // Key 50 from stage 150 with loadTarget 42 reaches stage 46. Two left soft presses
            // return to stage 2, and SELECT then DOWN must reach stage 6.
            canvas.stage = 150;
            canvas.loadTarget = 42;
        });
        Phone.press(50);
        Phone.waitForStage(46);
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(2, canvas.stage);
        Phone.press(Phone.SELECT, Phone.DOWN);
        Phone.waitForStage(6);
    }
}
