/*
 * Checks the equipment screen opened by the left soft key in battle: which bag items are listed
 * for a hero and a slot, how equipping swaps items between the bag and the hero and changes stats,
 * and what an empty list does. bag reads the live part of the constants' bagItems, and listed
 * reads the ids in the screen's inventoryList. The tests fill the bag through GameCanvas.addItem
 * after emptying it by setting bagCount to 0.
 */
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Equipment on the left soft key in battle: job 18. */
public class EquipTest {
    static int[] bag() {
        // Only the first bagCount entries are in use, so copyOf cuts the array to that length.
        return Arrays.copyOf((int[]) Game.field(Game.constants(), "bagItems"), Game.i(Game.constants(), "bagCount"));
    }

    static int[] listed() {
        Vector list = (Vector) Game.get("inventoryList");
        int[] ids = new int[list.size()];
        for (int k = 0; k < ids.length; k++)
            ids[k] = Game.i(list.elementAt(k), "id");
        return ids;
    }

    @Test
    public void equipAWeaponAndClothesFromTheBag() {
        Game.start();
        Game.tutorial();
        Game.set(Game.constants(), "bagCount", 0);
        // Five items: weapons 14, 8, 2 and 10 for different heroes, and the clothes item 26.
        for (int id : new int[] {14, 8, 26, 2, 10})
            Game.call(Game.cls("GameCanvas"), "addItem", id);
        Object wukong = Game.heroes()[1];
        // The left soft key opens screen 9. Left then moves menuIndex to 1, and select opens that
        // hero's weapon list.
        Game.key(-6);
        assertEquals(9, Game.i("screenState"));
        Game.key(-3);
        assertEquals(1, Game.i("menuIndex"));
        Game.key(-5);
        assertArrayEquals(new int[] {8, 10}, listed()); // 悟空's weapons: not 八戒's 14, 唐三藏's 2 or the clothes 26
        // Down then up leaves the cursor on 8, which select then equips.
        Game.key(-2);
        Game.key(-1);
        Game.key(-5);
        assertTrue(Game.b("equipDone")); // 更换成功！
        assertEquals(8, Game.i(wukong, "weaponId"));
        // Item 8 leaves the bag and the old weapon 7 is added at the end. Attack rises by the
        // item's bonus: 110 + 8.
        assertArrayEquals(new int[] {14, 26, 2, 10, 7}, bag());
        assertEquals(110 + 8, Game.i(wukong, "attack"));
        Game.key(-5);
        assertFalse(Game.b("equipDone"));

        // Up switches weaponSlot to 1, where the only clothes item listed is 26.
        Game.key(-1);
        assertEquals(1, Game.i("weaponSlot"));
        Game.key(-5);
        assertArrayEquals(new int[] {26}, listed());
        Game.key(-5);
        assertEquals(26, Game.i(wukong, "armorId"));
        // Item 26 leaves the bag and the old armor 25 is added at the end. Defense gains 3 and
        // maxHp gains 20.
        assertArrayEquals(new int[] {14, 2, 10, 7, 25}, bag());
        assertEquals(11 + 3, Game.i(wukong, "defense"));
        assertEquals(1210 + 20, Game.i(wukong, "maxHp"));
        Game.key(-5);
        // The right soft key leaves the equipment screen and returns to the battle screen, 8.
        Game.key(-7);
        assertEquals(8, Game.i("screenState"));
        Game.noErrors();
    }

    @Test
    public void anEmptyListShowsNoEquipmentAndSelectsNothing() {
        Game.start();
        Game.tutorial();
        Game.set(Game.constants(), "bagCount", 0);
        // The bag holds only item 8, which the first hero's list doesn't show, so the list has no
        // rows and select changes nothing.
        Game.call(Game.cls("GameCanvas"), "addItem", 8);
        Game.key(-6);
        Game.key(-5);
        assertTrue(Game.b("equipOpen"));
        assertEquals(0, Game.i("visibleRows")); // 暂无装备
        Game.key(-5);
        assertFalse(Game.b("equipDone"));
        assertEquals(1, Game.i(Game.heroes()[0], "weaponId"));
        Game.key(-7);
        assertFalse(Game.b("equipOpen"));
        Game.sleep(200);
        Game.noErrors();
    }
}
