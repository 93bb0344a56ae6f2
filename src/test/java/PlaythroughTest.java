import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The shipped scripts play a new game from stage 1 to its end: job 16. */
public class PlaythroughTest {
    /** Plays what the script or the battle asks for until the game goes back to the menu. */
    @Test
    public void shippedScriptsPlayANewGameToItsEnd() {
        Game.start();
        Game.newGame();
        // Capped at five minutes, so a stuck game fails the assertions instead of hanging.
        long end = System.currentTimeMillis() + 300000;
        int lastStage = 1;
        while (Game.i("screenState") != 2 && System.currentTimeMillis() < end) {
            int screen = Game.i("screenState");
            // Titles and dialogs take a key; any other state except free battle (0) is waited out.
            if (screen == 12)
                Game.key(-5);
            else if (screen != 8 || Game.i("battleState") != 0 && Game.i("battleState") != 6)
                Game.sleep(50);
            else if (Game.i("battleState") == 6)
                Game.key(-5);
            else if (Game.b("forcedMove")) {
                byte[] seq = (byte[]) Game.get("activeSeq");
                int[] keys = new int[4];
                for (int k = 0; k < 4; k++)
                    keys[k] = seq[k] == 2 ? -3 : seq[k] == 4 ? -4 : -1;
                Game.command(keys);
            } else
                Game.command(Game.enemyNear(110) ? Game.ATTACK : Game.MARCH);
            if (Game.i("screenState") == 8) {
                lastStage = Math.max(lastStage, Game.i("stage"));
                assertFalse("唐三藏 died", (Boolean) Game.field(Game.heroes()[0], "dead"));
            }
        }
        assertEquals(2, Game.i("screenState"));
        // A new game ends after stage 2, and 唐三藏 must live through all of it.
        assertEquals(2, lastStage);
        Game.noErrors();
    }
}
