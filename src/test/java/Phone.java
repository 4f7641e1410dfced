import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet ken in MicroEmulator, as the phone's runtime does, and presses its keys.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static RobotBattleCanvas canvas;

    /** Starts ken and waits for its canvas. */
    static RobotBattleCanvas start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208", "ken"});
        waitFor("the canvas", () -> current() instanceof RobotBattleCanvas);
        canvas = (RobotBattleCanvas) current();
        return canvas;
    }

    /** Starts ken and waits for the main menu, skipping the splash screens and the title. */
    static RobotBattleCanvas startAtMenu() {
        start();
        press(SELECT);
        press(SELECT);
        waitFor("the title", () -> canvas.stage == 188 && canvas.screenState == 5);
        press(SELECT);
        waitForStage(2);
        return canvas;
    }

    /** Starts a new game from the main menu and waits for the first wave. */
    static RobotBattleCanvas newGame() {
        startAtMenu();
        press(SELECT);
        waitForStage(189);
        press(DOWN);
        waitForStage(6);
        return canvas;
    }

    /** Ends the current wave as if every enemy had died. */
    static void clearWave() {
        onGameThread(() -> {
            for (int idx = 0; idx < RobotBattleCanvas.enemyAlive.length; ++idx) {
                RobotBattleCanvas.enemyAlive[idx] = 0;
                RobotBattleCanvas.enemyY[idx] = 200;
            }
        });
    }

    /** Makes every roll of the game's Random return value, so enemy choices and item kinds are fixed. */
    static void fixRolls(int value) {
        onGameThread(() -> canvas.random = new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    static Displayable current() {
        DisplayAccess access = display();
        return access == null ? null : access.getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key as the phone does, and returns once the game has handled them. */
    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            onGameThread(() -> { });
        }
    }

    /**
     * Runs action between two frames: on the host's event thread, which also paints, so no frame
     * advances while it runs.
     */
    static void onGameThread(Runnable action) {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        assertTrue("the game thread ran the action", done[0]);
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** A graphics for calling the canvas's drawing rules directly. */
    static Graphics offscreen() {
        return Image.createImage(176, 208).getGraphics();
    }

    static void waitForStage(int stage) {
        waitFor("stage " + stage, () -> canvas.stage == stage);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
