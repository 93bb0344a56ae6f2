/*
 * Starts the game while a background thread keeps polling the emulator's current screen, recording
 * every screen class that appears and, while the game canvas is shown, a loadingPercent value.
 * After start returns it checks that only the splash screen and the game canvas appeared and that
 * loading passed both 50 and 100. It then checks that music sits on track 0 with its player
 * reaching STARTED, and that key -5 clears introPending, sets screenState to 2 and leaves seven
 * main-menu items, before a final Game.noErrors check.
 */
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start: job 1. */
public class StartTest {
    @Test
    public void splashLoadingCoverThenAKeyOpensTheMenuWhileCoverMidPlays() {
        Set<String> shown = new LinkedHashSet<>();
        Set<Integer> percents = new TreeSet<>();
        // A one-element array lets the watcher lambda read a flag the test thread flips later,
        // since a plain local would have to be effectively final.
        boolean[] starting = {true};
        Thread watch = new Thread(() -> {
            while (starting[0]) {
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                Displayable current = access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
                if (current != null) {
                    shown.add(current.getClass().getName());
                    if (current.getClass().getName().equals("GameCanvas"))
                        percents.add(Game.i(current.getClass(), "loadingPercent"));
                }
            }
        });
        watch.start();
        Game.start();
        starting[0] = false;
        assertEquals(Set.of("SplashScreen", "GameCanvas"), shown);
        assertTrue(percents.toString(), percents.contains(50) && percents.contains(100));
        Object music = Game.get("music");
        assertEquals(0, Game.i(music, "currentTrack")); // cover.mid
        Game.waitFor("cover.mid", () -> ((Player) Game.field(music, "player")).getState() == Player.STARTED);
        assertTrue(Game.b("introPending"));
        Game.key(-5);
        assertFalse(Game.b("introPending"));
        assertEquals(2, Game.i("screenState"));
        assertEquals(7, ((String[]) Game.get("mainMenuItems")).length);
        Game.noErrors();
    }
}
