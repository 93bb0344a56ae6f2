/*
 * Checks starting a new game and continuing a saved one from the main menu: the difficulty screen
 * and its beat windows, loading, the stage title and the first battle. A new game after leaving a
 * battle must start fresh, and continue must restore the save and do nothing without one.
 * toTheMenu starts the game and reaches the main menu before each test. Screens are 6 for
 * difficulty, 7 for loading, 12 for the stage title and 8 for the battle.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 开始游戏 and 继续游戏: jobs 8 and 9. */
public class NewGameTest {
    @Before
    public void toTheMenu() {
        Game.start();
        Game.key(-5);
    }

    @Test
    public void newGameGoesThroughDifficultyLoadingAndTitleToTheBattle() {
        // Item 0 opens the difficulty screen with its rhythm note. Select moves to loading, phase
        // 1, then the title. Select then enters the battle with two heroes on stage 1, and the
        // opening dialog sets battleState 6.
        Game.menu(0);
        assertEquals(6, Game.i("screenState"));
        assertEquals("加入节奏模式，需要一定的节奏感！", String.join("", (String[]) Game.get("textLines")));
        Game.key(-5);
        assertEquals(7, Game.i("screenState"));
        assertEquals(1, Game.i("loadingPhase"));
        Game.waitFor("the stage title", () -> Game.i("screenState") == 12);
        Game.key(-5);
        assertEquals(8, Game.i("screenState"));
        assertEquals(2, Game.heroes().length);
        assertEquals(1, Game.i("stage"));
        Game.waitFor("the opening dialog", () -> Game.i("battleState") == 6);
        Game.noErrors();
    }

    @Test
    public void difficultyScreenSetsTheBeatWindowBothWays() {
        Game.menu(0);
        int[] down = new int[4], up = new int[4];
        // One up press sets the first difficulty, and the downs then read 260, 250, 230 and 200.
        // The ups read the same windows in reverse.
        Game.key(-1);
        for (int d = 0; d < 4; d++) {
            down[d] = Game.i("beatWindow");
            Game.key(-2);
        }
        for (int d = 3; d >= 0; d--) {
            up[d] = Game.i("beatWindow");
            Game.key(-1);
        }
        assertArrayEquals(new int[] {260, 250, 230, 200}, down);
        assertArrayEquals(down, up);
        // Wrapped text lines carry no leading or trailing spaces.
        for (String line : (String[]) Game.get("textLines"))
            assertTrue(line, line.equals(line.trim()));
    }

    @Test
    public void aNewGameAfterReturningToTheMenuStartsAfresh() {
        Game.tutorial();
        Game.call(Game.cls("GameCanvas"), "addItem", 7);
        Game.set(Game.heroes()[1], "level", 3);
        // The right soft key opens the game menu. Five downs reach index 5, and two selects
        // confirm the return to the main menu.
        Game.key(-7);
        Game.key(-2);
        Game.key(-2);
        Game.key(-2);
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        assertTrue(Game.b("confirmMenu"));
        Game.key(-5);
        Game.waitFor("the main menu", () -> Game.i("screenState") == 2);

        Game.newGame();
        // After the earlier game the new one is reset: scrollX 0, stage 1, an empty bag, two
        // heroes and level 1.
        assertEquals(0, Game.i("scrollX"));
        assertEquals(1, Game.i("stage"));
        assertEquals(0, Game.i(Game.constants(), "bagCount"));
        assertEquals(2, Game.heroes().length);
        assertEquals(1, Game.i(Game.heroes()[1], "level"));
        Game.waitFor("the opening dialog", () -> Game.i("battleState") == 6);
        Game.noErrors();
    }

    @Test
    public void continueRestoresTheSaveAndDoesNothingWithoutOne() {
        Game.menu(1);
        // With no save, continue leaves the main menu unchanged.
        assertEquals(2, Game.i("screenState"));

        Game.tutorial();
        int bag = Game.i(Game.constants(), "bagCount");
        Game.call(Game.cls("GameCanvas"), "addItem", 9);
        Game.set(Game.heroes()[0], "level", 4);
        Game.set(Game.heroes()[0], "hp", 900);
        Game.set(Game.heroes()[1], "weaponId", 9);
        Game.key(-7);
        Game.key(-5); // 存储进度
        assertTrue(Game.b("saveDone"));

        // Game.start(true) restarts while the save stays. With a save, the main menu opens on
        // index 1, continue.
        Game.start(true);
        Game.key(-5);
        assertEquals(1, Game.i("menuIndex"));
        Game.key(-5);
        Game.waitFor("the stage title", () -> Game.i("screenState") == 12);
        Game.key(-5);
        assertEquals(8, Game.i("screenState"));
        // The save restores the scroll, the first hero's level and hp, the weapon set by
        // reflection, and the added item at the end of the bag.
        assertEquals(-80, Game.i("scrollX"));
        assertEquals(4, Game.i(Game.heroes()[0], "level"));
        assertEquals(900, Game.i(Game.heroes()[0], "hp"));
        assertEquals(9, Game.i(Game.heroes()[1], "weaponId"));
        assertEquals(bag + 1, Game.i(Game.constants(), "bagCount"));
        assertEquals(9, ((int[]) Game.field(Game.constants(), "bagItems"))[bag]);
        Game.noErrors();
    }
}
