/*
 * Plays battles through the Game helpers to check enemies: how they reach and hit the heroes,
 * death and revival, exp and level-ups, item drops, potions, the goal distance and the stage 2
 * boss. Several tests fix hp, drop or distance fields by reflection so the outcome doesn't depend
 * on chance. Game.fight keeps fighting until its condition holds. ScriptTest.Script is reused to
 * jump into stage 2.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enemies, deaths, drops, the goal and the boss: jobs 11 to 14. */
public class FoesTest {
    @Test
    public void enemiesComeAndHitTheHeroes() {
        Game.start();
        Game.tutorial();
        Game.command(Game.MARCH);
        Game.command(Game.MARCH);
        Object[] enemies = Game.enemies();
        assertEquals(2, enemies.length);
        Object[] heroes = Game.heroes();
        // they strike from where they stand and back off from 唐三藏: march up to them
        for (int n = 0; n < 8 && !Game.enemyNear(60); n++)
            Game.command(Game.MARCH);
        int hp = Game.i(heroes[1], "hp");
        // The wait allows 30 s, since enemies strike on their own timing.
        Game.waitFor("a hit", () -> Game.i(heroes[1], "hp") < hp, 30000);
        int lost = hp - Game.i(heroes[1], "hp");
        // A hit costs from 45 - 7 - defense up to 45 - defense. For a defense of 11, that is 27 to
        // 34.
        assertTrue(lost >= 45 - 7 - Game.i(heroes[1], "defense") && lost <= 45 - Game.i(heroes[1], "defense"));
        Game.noErrors();
    }

    @Test
    public void aDeadHeroCountsDownAndRevivesButTangSanzangsDeathLoses() {
        Game.start();
        Game.tutorial();
        Object[] heroes = Game.heroes();
        // Zero hp plus checkDeath marks the hero dead. deathDelay counts down from above 195, so
        // the test cuts it to 3 to get the revival, which refills hp to maxHp.
        Game.set(heroes[1], "hp", 0);
        Game.call(heroes[1], "checkDeath");
        assertTrue((Boolean) Game.field(heroes[1], "dead"));
        Game.waitFor("the countdown", () -> Game.i(heroes[1], "deathDelay") < 195);
        Game.set(heroes[1], "deathDelay", 3);
        Game.waitFor("the revival", () -> !(Boolean) Game.field(heroes[1], "dead"));
        assertEquals(Game.i(heroes[1], "maxHp"), Game.i(heroes[1], "hp"));

        // Tangsanzang dying instead ends the battle. battleState becomes 6, battleLost is set,
        // music track 2 plays, and he is still dead 600 ms later.
        Game.set(heroes[0], "hp", 0);
        Game.call(heroes[0], "checkDeath");
        Game.waitFor("the defeat", () -> Game.i("battleState") == 6);
        assertTrue(Game.b("battleLost"));
        assertEquals(2, Game.i(Game.get("music"), "currentTrack"));
        assertEquals("茫茫的西天路啊！师傅只能含恨了！", BattleTest.bubble());
        Game.sleep(600);
        assertTrue((Boolean) Game.field(heroes[0], "dead"));
        Game.key(-5);
        Game.waitFor("the main menu", () -> Game.i("screenState") == 2);
        Game.noErrors();
    }

    @Test
    public void aDeadEnemyGivesExpLevelsAndAnItemOfItsRarity() {
        Game.start();
        Game.tutorial();
        Game.command(Game.MARCH);
        Game.command(Game.MARCH);
        Object[] heroes = Game.heroes();
        for (Object enemy : Game.enemies()) {
            // With hp 1, a drop rate of 100 and drop type 4, each kill drops an item of rarity 4.
            Game.set(enemy, "hp", 1);
            Game.set(enemy, "dropRate", (byte) 100);
            Game.set(enemy, "dropType", (byte) 4);
        }
        Game.set(heroes[1], "exp", 70);
        // Setting hp to 500 shows the refill at the level-up, checked below.
        Game.set(heroes[1], "hp", 500);
        int bag = Game.i(Game.constants(), "bagCount");
        // Level 2 gives attack +10 +5, defense +1 +2 and maxHp +110. The level-up refills hp from
        // 500 to above 1100.
        Game.fight("the enemies' deaths", () -> Game.enemies().length == 0);
        assertEquals(2, Game.i(heroes[1], "level")); // 70 + 40 passes 1 * 20 + 50, and starts again from 0
        assertEquals(40, Game.i(heroes[1], "exp"));
        assertEquals(2, Game.i(heroes[0], "level")); // the dummy's 40 and one enemy's 40
        assertEquals(40, Game.i(heroes[0], "exp"));
        assertEquals(110 + 10 + 5, Game.i(heroes[1], "attack"));
        assertEquals(11 + 1 + 2, Game.i(heroes[1], "defense"));
        assertEquals(1210 + 110, Game.i(heroes[1], "maxHp"));
        assertTrue(Game.i(heroes[1], "hp") > 1100); // refilled from 500 at the level-up
        // One drop for each of the two enemies.
        assertEquals(bag + 2, Game.i(Game.constants(), "bagCount"));
        Object items = Game.get("itemList");
        for (int k = bag; k < bag + 2; k++) {
            // The new bag entries are looked up in itemList to read their rarity.
            Object item = Game.call(items, "getItem", ((int[]) Game.field(Game.constants(), "bagItems"))[k]);
            assertEquals(4, Game.i(item, "rarity"));
        }
        Game.noErrors();
    }

    @Test
    public void aPotionHealsEveryHeroWhenTheyMarchOverIt() throws Exception {
        Game.start();
        Game.tutorial();
        // A Bullet at x 140, y 242 with value 100 and a copy of yaoSprite lies in the heroes'
        // path.
        Object potion = Game.cls("Bullet").getConstructor(int.class, int.class, int.class).newInstance(140, 242, 100);
        Game.set(potion, "sprite", Game.cls("Sprite").getConstructor(Game.cls("Sprite")).newInstance(Game.get("yaoSprite")));
        ((Vector) Game.get("bullets")).addElement(potion);
        Object[] heroes = Game.heroes();
        Game.set(heroes[0], "hp", 500);
        Game.set(heroes[1], "hp", Game.i(heroes[1], "maxHp") - 30);
        // One march picks it up. Tangsanzang goes from 500 to 600. The other hero starts 30 below
        // maxHp and ends exactly at maxHp, so healing stops at the cap. The potion is then
        // removed.
        Game.command(Game.MARCH);
        assertEquals(600, Game.i(heroes[0], "hp"));
        assertEquals(Game.i(heroes[1], "maxHp"), Game.i(heroes[1], "hp"));
        assertTrue(((Vector) Game.get("bullets")).isEmpty());
        Game.noErrors();
    }

    @Test
    public void marchingPastTheDistanceShowsFireworksAndRunsTheGoalBlock() {
        Game.start();
        Game.tutorial();
        // A distance of 100 is passed by one march, which starts six firework sprites and then the
        // goal block's dialog.
        Game.set("distance", 100);
        Game.command(Game.MARCH);
        assertTrue(Game.b("effectActive"));
        assertEquals(6, ((Object[]) Game.get("effectSprites")).length);
        Game.waitFor("the goal block's dialog", () -> "师傅！等等俺老猪！".equals(BattleTest.bubble()));
        Game.noErrors();
    }

    @Test
    public void theBossTakesNoDamageUntilTheScriptAllowsItAndHazardsHitTheHeroes() {
        Game.start();
        Game.tutorial();
        // Runs a one-block script of the bytes the stage 1 goal block uses, bringing in a third
        // hero and moving to stage 2.
        new ScriptTest.Script(1).b(22, 3).b(9).i(2).run(0); // 八戒 joins, stage 2, as stage 1's goal block does
        Game.waitFor("the stage title", () -> Game.i("screenState") == 12);
        Game.key(-5);
        Game.skipDialogs();
        assertEquals(4, Game.heroes().length);
        // Marches up to three times, skipping dialogs, until the script turns hazards on.
        for (int n = 0; n < 3 && !Game.b("hazardsOn"); n++) {
            Game.command(Game.MARCH);
            Game.skipDialogs();
        }
        assertTrue(Game.b("hazardsOn"));
        Object boss = Game.enemies()[0];
        assertEquals(1, Game.i(boss, "moveStyle"));
        // The boss uses moveStyle 1. ATTACK plays normally but the boss stays at 1500 hp.
        assertEquals(java.util.Set.of(2), Game.command(Game.ATTACK));
        assertEquals(1500, Game.i(boss, "hp"));
        Object[] heroes = Game.heroes();
        int hp = Game.i(heroes[0], "hp");
        // Hazards can take up to 20 s to land. Each takes 30 hp, so the total loss is a multiple
        // of 30.
        Game.waitFor("a hazard", () -> Game.i(heroes[0], "hp") < hp, 20000);
        assertEquals(0, (hp - Game.i(heroes[0], "hp")) % 30);

        // After one more march and its dialogs the script sets isBasic, and only then can a hit
        // bring the boss below 1500.
        Game.command(Game.MARCH);
        Game.skipDialogs();
        assertTrue((Boolean) Game.field(boss, "isBasic"));
        Game.fight("a hit on the boss", () -> Game.i(boss, "hp") < 1500);
        Game.noErrors();
    }
}
