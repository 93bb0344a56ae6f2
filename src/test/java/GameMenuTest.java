/*
 * Checks the game menu opened by the right soft key in battle, with its items in this order: save,
 * load, bag, settings, help and return to the main menu. It also checks that a save with two
 * enemies of one kind comes back whole, and that the bag's cursor wraps. item steps the cursor
 * down to an index and selects it. Screen 8 is the battle, 10 the game menu and 11 the bag.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The game menu on the right soft key in battle, saves and the bag: job 17. */
public class GameMenuTest {
    /** Opens the game menu's item at index. */
    static void item(int index) {
        // Loops until menuIndex matches, so an index outside the menu would never be reached.
        while (Game.i("menuIndex") != index)
            Game.key(-2);
        Game.key(-5);
    }

    @Test
    public void saveLoadBagSettingsHelpAndBackToTheMainMenu() {
        Game.start();
        Game.tutorial();
        // The right soft key opens the game menu, screen 10.
        Game.key(-7);
        assertEquals(10, Game.i("screenState"));
        item(0);
        assertTrue(Game.b("saveDone")); // 储存成功！
        Game.key(-5);
        assertFalse(Game.b("saveDone"));
        Game.key(-7);
        // The march after the save moves scrollX to -160, which lets the load below show that -80
        // comes back.
        Game.command(Game.MARCH);
        assertEquals(-160, Game.i("scrollX"));

        Game.key(-7);
        item(1);
        assertTrue(Game.b("loadPending")); // 确定读取进度？
        // The right soft key cancels the load prompt and nothing is restored. Selecting the item
        // again and confirming restores -80 and closes the menu.
        Game.key(-7);
        assertFalse(Game.b("loadPending"));
        assertEquals(-160, Game.i("scrollX"));
        item(1);
        Game.key(-5);
        assertEquals(-80, Game.i("scrollX"));
        assertEquals(8, Game.i("screenState"));

        Game.key(-7);
        item(2);
        assertEquals(11, Game.i("screenState"));
        // The bag shows one row per item while the bag holds only a few.
        assertEquals(Game.i(Game.constants(), "bagCount"), Game.i("visibleRows"));
        Game.key(-7);
        item(3);
        assertEquals(5, Game.i("screenState"));
        Game.key(-7);
        assertEquals(10, Game.i("screenState"));
        item(4);
        assertEquals(3, Game.i("screenState"));
        Game.key(-7);
        assertEquals(10, Game.i("screenState"));
        // Return to main menu asks first. The right soft key cancels back to 10, and again to the
        // battle. Confirming later leads to the main menu, 2.
        item(5);
        assertTrue(Game.b("confirmMenu")); // 确定返回主菜单？
        Game.key(-7);
        assertEquals(10, Game.i("screenState"));
        Game.key(-7);
        assertEquals(8, Game.i("screenState"));
        Game.key(-7);
        item(5);
        Game.key(-5);
        Game.waitFor("the main menu", () -> Game.i("screenState") == 2);
        Game.noErrors();
    }

    @Test
    public void aSaveWithTwoEnemiesOfOneKindComesBackWholeThroughLoadAndContinue() {
        Game.start();
        // The dummy is hit once, then moved to x 700 so the marches reach the two enemies of one
        // kind.
        Object dummy = Game.toughDummy();
        Game.command(Game.ATTACK);
        Game.skipDialogs();
        Game.set(dummy, "posX", 700); // out of the way: the heroes march on to the two 小妖
        Game.command(Game.MARCH);
        Game.command(Game.MARCH);
        Object[] enemies = Game.enemies();
        assertEquals(3, enemies.length);
        // A distinct hp on the third enemy shows the save keeps each enemy apart, not only one per
        // kind.
        Game.set(enemies[2], "hp", 123);
        Game.key(-7);
        item(0);
        Game.key(-5);
        Game.key(-7);
        // Positions are read after the save is closed, to compare after each load.
        int[] x = new int[3];
        for (int k = 0; k < 3; k++)
            x[k] = Game.i(enemies[k], "posX");
        // Way 0 loads from the game menu. Way 1 restarts the game and uses the main menu's
        // continue.
        for (int way = 0; way < 2; way++) {
            if (way == 0) {
                Game.key(-7);
                item(1);
                Game.key(-5);
            } else {
                Game.start(true);
                Game.menu(1);
                Game.waitFor("the stage title", () -> Game.i("screenState") == 12);
                Game.key(-5);
            }
            Object[] loaded = Game.enemies();
            assertEquals(3, loaded.length);
            assertEquals(123, Game.i(loaded[2], "hp"));
            assertEquals(330, Game.i(loaded[2], "maxHp"));
            // The first enemy has id 1 with a 20-pixel picture. The other two have id 2 with
            // 24-pixel pictures, so each gets back its own sprite.
            int[] ids = {1, 2, 2}, pictureWidths = {20, 24, 24}; // e1.png and e4.png
            for (int k = 0; k < 3; k++) {
                assertEquals(ids[k], Game.i(loaded[k], "id"));
                // Enemies keep walking, so within 60 of the saved position counts as restored.
                assertTrue(Math.abs(Game.i(loaded[k], "posX") - x[k]) <= 60);
                Object picture = Game.field(Game.field(loaded[k], "sprite"), "image");
                assertEquals(pictureWidths[k], ((javax.microedition.lcdui.Image) picture).getWidth());
            }
            Game.sleep(300);
            Game.noErrors();
        }
    }

    @Test
    public void theBagListsEveryItemAndItsCursorWraps() {
        Game.start();
        Game.tutorial();
        // Six items are added, but the bag shows at most 5 rows.
        for (int id = 1; id <= 6; id++)
            Game.call(Game.cls("GameCanvas"), "addItem", id);
        int count = Game.i(Game.constants(), "bagCount");
        Game.key(-7);
        item(2);
        assertEquals(5, Game.i("visibleRows"));
        // Up from row 0 wraps to the last item, count - 1, and down wraps back to 0.
        Game.key(-1);
        assertEquals(count - 1, Game.i("inventoryCursor"));
        Game.key(-2);
        assertEquals(0, Game.i("inventoryCursor"));
        Game.sleep(200);
        Game.noErrors();

        // A fresh new game has an empty bag, so a down press on an empty list must not fail.
        Game.start();
        Game.newGame();
        Game.skipDialogs();
        Game.set("forcedMove", false);
        Game.key(-7);
        item(2);
        assertEquals(0, Game.i("visibleRows"));
        Game.key(-2);
        Game.sleep(200);
        Game.noErrors();
    }
}
