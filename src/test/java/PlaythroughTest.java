import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlaythroughTest {
    static final int[] MARCH = {-3, -3, -3, -4}, ATTACK = {-4, -4, -3, -4};

    /** Plays the commands the script or the battle asks for until the game goes back to the menu. */
    @Test
    public void shippedScriptsPlayANewGameToItsEnd() {
        Game.start();
        Game.newGame();
        long end = System.currentTimeMillis() + 300000;
        int lastStage = 1;
        while (Game.i("screenState") != 2 && System.currentTimeMillis() < end) {
            int screen = Game.i("screenState");
            if (screen == 12) {
                Game.key(-5);
                continue;
            }
            if (screen != 8) {
                Game.sleep(50);
                continue;
            }
            lastStage = Math.max(lastStage, Game.i("stage"));
            if (Game.i("battleState") == 6) {
                Game.key(-5);
                continue;
            }
            if (Game.i("battleState") != 0) {
                Game.sleep(50);
                continue;
            }
            if (Game.b("forcedMove")) {
                byte[] seq = (byte[]) Game.get("activeSeq");
                int[] keys = new int[4];
                for (int k = 0; k < 4; k++)
                    keys[k] = seq[k] == 2 ? -3 : seq[k] == 4 ? -4 : -1;
                Game.drum(keys);
            } else {
                Game.drum(Game.enemyNear() ? ATTACK : MARCH);
            }
            Game.waitFor("the command to end", () -> Game.i("battleState") == 0 || Game.i("battleState") == 6
                    || Game.i("screenState") != 8, 8000);
            assertTrue("唐三藏 died", !(Boolean) Game.field(Game.heroes()[0], "dead"));
        }
        assertEquals(2, Game.i("screenState"));
        assertEquals(2, lastStage);
        Game.noErrors();
    }
}
