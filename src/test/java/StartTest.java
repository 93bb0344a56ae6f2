import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest {
    @Test
    public void startShowsLoadingCoverAndMenuWithItsMusic() {
        Game.start();
        Object player = Game.get("loadScreen");
        assertEquals(0, Game.i(player, "currentTrack"));
        assertEquals(javax.microedition.media.Player.STARTED,
                ((javax.microedition.media.Player) Game.field(player, "player")).getState());
        Game.key(-5);
        assertFalse(Game.b("introPending"));
        assertEquals(2, Game.i("screenState"));
        assertEquals(7, ((String[]) Game.get("mainMenuItems")).length);
        Game.noErrors();
    }
}
