/*
 * Checks the host pausing the MIDlet and touch input on the soft-key corners. The pause test
 * drives pauseApp and startApp through MIDletBridge and reads the music Player's state. tap sends
 * a press and a release through the display and then waits for the game to react. Screen 8 is the
 * battle, 9 equipment and 10 the game menu.
 */
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The host pausing the MIDlet, and touch on the soft key corners: jobs 19 and 20. */
public class PauseTouchTest {
    static Player player() {
        return (Player) Game.field(Game.get("music"), "player");
    }

    @Test
    public void pauseStopsTheMusicAndShowsThePromptUntilAKey() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(Player.STARTED, player().getState());
        // pauseApp sets suspended and stops the player. startApp alone doesn't resume: the prompt
        // and the silence last until a key is pressed.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Game.b("suspended"));
        assertTrue(player().getState() != Player.STARTED);
        MIDletBridge.getMIDletAccess().startApp();
        Game.sleep(200);
        assertTrue(Game.b("suspended"));
        assertTrue(player().getState() != Player.STARTED);
        int battle = Game.i("battleState");
        // The key clears suspended and starts track 3 again, and the battle goes on in the same
        // battleState.
        Game.key(-5);
        assertFalse(Game.b("suspended"));
        assertEquals(3, Game.i(Game.get("music"), "currentTrack"));
        assertEquals(Player.STARTED, player().getState());
        assertEquals(battle, Game.i("battleState"));
        Game.noErrors();
    }

    static void tap(int x, int y) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        // The 150 ms wait lets the game handle the release before the next check.
        Game.sleep(150);
    }

    @Test
    public void bottomCornersActAsTheSoftKeys() {
        Game.start();
        Game.tutorial();
        // A tap at the bottom middle does nothing. The bottom-left corner opens equipment, and the
        // bottom-right corner closes it, then opens the game menu.
        tap(120, 300);
        assertEquals(8, Game.i("screenState"));
        tap(10, 300);
        assertEquals(9, Game.i("screenState"));
        tap(230, 300);
        assertEquals(8, Game.i("screenState"));
        tap(230, 300);
        assertEquals(10, Game.i("screenState"));
        Game.noErrors();
    }
}
