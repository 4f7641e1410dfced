/*
 * Follows which music track plays as the game moves between the menu, a new game and the next
 * level, and that each old player is closed when a new one starts.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void menuAndGameMusicPlayAndNoneWhileMuted() {
        RobotBattleCanvas canvas = Phone.startAtMenu();
        assertEquals(0, canvas.musicTrack);
        Player menuMusic = canvas.bgmPlayer;
        assertEquals("the menu music plays", Player.STARTED, menuMusic.getState());
        Phone.press(Phone.SELECT);
        assertEquals(1, canvas.musicTrack);
        assertEquals("the game music plays", Player.STARTED, canvas.bgmPlayer.getState());
        assertEquals("the menu music is closed", Player.CLOSED, menuMusic.getState());
        Player gameMusic = canvas.bgmPlayer;
        // Jumping to stage 300, a story screen, lets SELECT continue to the next level without
        // clearing waves.
        Phone.onGameThread(() -> canvas.stage = 300);
        Phone.press(Phone.SELECT);
        assertEquals("the next level starts its music again", Player.STARTED, canvas.bgmPlayer.getState());
        assertEquals("over the old player, now closed", Player.CLOSED, gameMusic.getState());

        Phone.waitForStage(23);
        // The first left soft key pauses, and the second leaves the paused game for the menu.
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals("leaving to the menu plays its music", 0, canvas.musicTrack);
        Phone.press(Phone.RIGHT, Phone.SELECT, Phone.LEFT, Phone.LEFT_SOFT, Phone.LEFT, Phone.SELECT);
        assertEquals("a new game while muted", 189, canvas.stage);
        assertEquals("starts no game music", 0, canvas.musicTrack);
    }
}
