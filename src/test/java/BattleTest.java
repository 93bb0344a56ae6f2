/*
 * Drives the running game through the Game helpers to check battle on the beat: what each command
 * returns, how energy and scroll change, how a wrong or off-beat key clears the input, and how
 * damage is worked out. bubble joins DialogBox's static lines into one string so a test can
 * compare the speech bubble's text. numbers samples the damage values on a second thread while a
 * command plays. Each test starts the game, usually passes the tutorial, and ends with
 * Game.noErrors.
 */
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Battle on the beat: jobs 10 to 12 and the rules they rest on. */
public class BattleTest {
    static String bubble() {
        // The lines are static on DialogBox, so they are read from the class and not from a dialog
        // object.
        String[] lines = (String[]) Game.field(Game.cls("DialogBox"), "lines");
        // A null array gives null, so an assertEquals against a text fails instead of throwing.
        return lines == null ? null : String.join("", lines);
    }

    /** The damage numbers that rise while the command plays. */
    static Set<Integer> numbers(int... command) {
        // Waits until every effect slot is null, so that numbers left over from an earlier command
        // don't get into the set.
        Game.waitFor("the last numbers to fade", () -> java.util.Arrays.stream((Object[]) Game.get("effects")).allMatch(n -> n == null));
        Set<Integer> values = new TreeSet<>();
        boolean[] playing = {true};
        // The thread keeps sweeping the effect array until playing[0] is cleared. The TreeSet
        // keeps each distinct value once, so two equal hits show up as a single entry.
        Thread watch = new Thread(() -> {
            while (playing[0])
                for (Object n : (Object[]) Game.get("effects"))
                    if (n != null)
                        values.add(Game.i(n, "value"));
        });
        watch.start();
        try {
            Game.command(command);
            // The extra 100 ms lets the last numbers appear before sampling stops.
            Game.sleep(100);
        } finally {
            // Clearing the flag in finally stops the thread even when the command throws.
            playing[0] = false;
        }
        return values;
    }

    @Test
    public void theFiveCommandsOnTheBeat() {
        Game.start();
        Game.tutorial();
        assertEquals(2, Game.i("energyCount"));
        // MARCH moves scrollX from -80 to -160, and RETREAT moves it back to -80. Energy grows
        // from 2 to 4 over those two commands.
        assertEquals(Set.of(1), Game.command(Game.MARCH));
        assertEquals(-160, Game.i("scrollX"));
        assertEquals(Set.of(3), Game.command(Game.RETREAT));
        assertEquals(-80, Game.i("scrollX"));
        assertEquals(4, Game.i("energyCount"));
        assertEquals(Set.of(5), Game.command(Game.JUMP));
        // JUMP and ATTACK leave energy at 4. CHARGE then spends all 4, so a second CHARGE returns
        // an empty set and shows the shortage bubble.
        assertEquals(Set.of(2), Game.command(Game.ATTACK));
        assertEquals(4, Game.i("energyCount"));
        assertEquals(Set.of(4), Game.command(Game.CHARGE));
        assertEquals(0, Game.i("energyCount"));
        assertTrue(Game.command(Game.CHARGE).isEmpty());
        assertEquals("酱油不足！", bubble());
        Game.noErrors();
    }

    @Test
    public void aWrongSequenceOrAnOffBeatKeyStartsOver() {
        Game.start();
        Game.tutorial();
        // Four left presses form no command, so 200 ms later the input count is back to 0 and
        // energy is still 2.
        Game.drum(-3, -4, -3, -3);
        Game.sleep(200);
        assertEquals(0, Game.i("battleState"));
        assertEquals(0, Game.i("inputCount"));
        assertEquals(2, Game.i("energyCount"));

        Game.set("beatWindow", 200);
        Game.drum(-3);
        assertEquals(1, Game.i("inputCount"));
        long start = ((Number) Game.get("startTime")).longValue();
        // Spins until the time since startTime is 270 to 285 ms into a 520 ms period. With
        // beatWindow set to 200, the key pressed there counts as off the beat, so inputCount drops
        // from 1 to 0.
        while ((System.currentTimeMillis() - start) % 520 < 270 || (System.currentTimeMillis() - start) % 520 > 285)
            Game.sleep(2);
        Game.key(-3);
        assertEquals(0, Game.i("inputCount"));
        assertTrue(bubble(), "淡定！".equals(bubble()) || "听节奏！".equals(bubble()));
        Game.noErrors();
    }

    @Test
    public void attackDealsAttackLessDefenseAtLeastOneAndTheSkillTwice() {
        Game.start();
        Object dummy = Game.toughDummy();
        Game.set(dummy, "defense", 50);
        Object[] heroes = Game.heroes();
        // At defense 50 each hero deals its attack less 50. Because the result is a set, two equal
        // values would show up as one.
        assertEquals(Set.of(Game.i(heroes[0], "attack") - 50, Game.i(heroes[1], "attack") - 50), numbers(Game.ATTACK));
        Game.skipDialogs();

        Game.set(dummy, "defense", 1000);
        // A defense of 1000 is above any attack here, so each hit floors at 1 and the set is just
        // {1}.
        assertEquals(Set.of(1), numbers(Game.ATTACK));
        Game.set(dummy, "defense", 30);
        Game.set("energyCount", 4);
        // With 4 energy, CHARGE gives one number: twice the first hero's attack, less 30. For
        // example, an attack of 100 would give 170.
        assertEquals(Set.of(2 * Game.i(heroes[0], "attack") - 30), numbers(Game.CHARGE));
        Game.noErrors();
    }
}
