/*
 * Toggles the sound setting in stage 29 and checks whether it persisted by building a fresh
 * canvas. Right soft discards the change and left soft saves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void leftSoftSavesTheSoundSettingAndRightSoftDiscardsIt() {
        RobotBattleCanvas canvas = Phone.startAtMenu();
        Phone.press(Phone.RIGHT, Phone.SELECT);
        assertEquals("settings", 29, canvas.stage);
        // LEFT toggles the setting, then RIGHT_SOFT leaves without saving it.
        Phone.press(Phone.LEFT, Phone.RIGHT_SOFT);
        assertEquals(2, canvas.stage);
        assertFalse("a discarded toggle is not saved", mutedAtNextStart());
        // SELECT reopens settings, RIGHT toggles, and LEFT_SOFT saves.
        Phone.press(Phone.SELECT, Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals(2, canvas.stage);
        assertTrue("the saved setting is read at the next start", mutedAtNextStart());
    }

    /** A canvas made as at the next start reads the store; muted, it creates no music player. */
    private static boolean mutedAtNextStart() {
        // A one-element array carries the result out of the lambda run on the game thread.
        boolean[] muted = new boolean[1];
        Phone.onGameThread(() -> {
            RobotBattleCanvas next = new RobotBattleCanvas();
            next.playMusic(0);
            muted[0] = next.bgmPlayer == null;
            // A player that was created is closed, so it does not outlive the check.
            if (next.bgmPlayer != null) {
                next.bgmPlayer.close();
            }
        });
        return muted[0];
    }
}
