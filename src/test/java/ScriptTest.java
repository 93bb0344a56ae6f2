/*
 * Builds story scripts in the byte format the game's script reader expects, loads them into it and
 * checks the game state each command leaves behind. Script collects bytes per block, with b, i and
 * s writing raw bytes, ints and strings into the current block. run then puts the offset table in
 * front, stores the result in the reader's data, seeks with skipBlock and sets scriptState to 0 so
 * the script plays. The tests wait for scriptState 1 before reading the results.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Story scripts: every command CommandReader.dispatch knows (job 15), its block table and strings. */
public class ScriptTest {
    /** A script in CommandReader's format: little-endian block offsets, then the blocks. */
    static class Script {
        /**
         * One buffer per block. current picks the one that b, i and s write into, and starts at 0.
         */
        final ByteArrayOutputStream[] blocks;
        int current;

        Script(int count) {
            blocks = new ByteArrayOutputStream[count];
            for (int n = 0; n < count; n++)
                blocks[n] = new ByteArrayOutputStream();
        }

        Script block(int n) {
            current = n;
            return this;
        }

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so 256 would be written as 0.
         */
        Script b(int... values) {
            for (int v : values)
                blocks[current].write(v);
            return this;
        }

        Script i(int v) {
            // Four bytes, lowest first. For example, 200 gives 200, 0, 0, 0, and -1 gives four
            // 255s.
            return b(v, v >> 8, v >> 16, v >> 24);
        }

        Script s(String text) {
            byte[] utf = text.getBytes(StandardCharsets.UTF_8);
            // A two-byte length, high byte first, then the UTF-8 bytes.
            b(utf.length >> 8, utf.length);
            blocks[current].write(utf, 0, utf.length);
            return this;
        }

        /** Loads it into the game's reader at block n, as loadData and skipBlock do, and lets it run. */
        void run(int n) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Each table entry is 2 bytes, and block 0 starts right after the table.
            int start = blocks.length * 2;
            for (int k = 0; k < blocks.length; k++) {
                // Each entry holds the distance from the end of the entry to its block. For blocks
                // of 10 and 5 bytes, entry 0 is 4 - 2 = 2 and entry 1 is 14 - 4 = 10.
                int offset = start - (k * 2 + 2);
                // The low byte comes first.
                all.write(offset);
                all.write(offset >> 8);
                start += blocks[k].size();
            }
            for (ByteArrayOutputStream block : blocks)
                all.write(block.toByteArray(), 0, block.size());
            Object reader = Game.get("script");
            // Replaces the reader's bytes. skipBlock then seeks block n through the table, and
            // setting scriptState to 0 lets the game start reading.
            Game.set(reader, "data", all.toByteArray());
            Game.call(reader, "skipBlock", (byte) n);
            Game.set("scriptState", (byte) 0);
        }
    }

    static Object dialog() {
        return Game.get("dialog");
    }

    @Test
    public void everyCommandRunsFromAScript() {
        Game.start();
        Game.tutorial();
        Game.command(Game.MARCH);
        Game.command(Game.MARCH);
        Object[] enemies = Game.enemies();
        Script script = new Script(2);
        // Block 0 runs a command for each effect read below: the scroll to -200, hero 1 at x 70,
        // enemy 0 sent toward 900, pendingBlock 1, skill 1 for 900, distance 700, hazards on,
        // target 3 and 1, enemies frozen then released, and a third hero joining.
        script.block(0).b(0, 1).b(10).i(200).i(0).b(22, 3).b(11, 2).i(70).i(242).b(12, 2).i(900).i(242)
                .b(13, 1).b(14).i(900).b(1).b(15).i(700).b(17, 1).b(19).b(20).i(3).i(1).b(1);
        script.block(1).b(23).b(21).i(2).b(17, 0).b(1);
        script.run(0);
        Game.waitFor("the script to wait", () -> Game.i("scriptState") == 1);
        assertEquals(-200, Game.i("scrollX"));
        assertEquals(70, Game.i(Game.heroes()[1], "posX"));
        // The enemy keeps walking after its command, so within 60 of 900 is accepted.
        assertTrue(Math.abs(Game.i(enemies[0], "posX") - 900) <= 60); // it walks on after the command
        assertEquals(1, Game.i("pendingBlock"));
        assertEquals(900, Game.i("skillDuration"));
        assertEquals(1, Game.i("skillId"));
        assertEquals(700, Game.i("distance"));
        assertTrue(Game.b("hazardsOn"));
        assertEquals(3, Game.i("targetKind"));
        assertEquals(1, Game.i("targetValue"));
        assertFalse((Boolean) Game.field(enemies[1], "isBasic")); // 19 froze them, then 20 released them
        assertEquals(3, Game.heroes().length);
        assertEquals(3, Game.i(Game.heroes()[2], "id"));

        // Block 1 removes every enemy and turns hazards off.
        script.run(1);
        Game.waitFor("the script to wait", () -> Game.i("scriptState") == 1);
        assertEquals(0, Game.enemies().length);
        assertFalse(Game.b("hazardsOn"));
        Game.noErrors();
    }

    @Test
    public void dialogsTextScenesTutorialsStagesAndTheEndRunFromAScript() {
        Game.start();
        Game.tutorial();
        Script script = new Script(1);
        // The 80-character line wraps past two lines. Two select presses move the dialog to page
        // 2, and more presses finish it. The text scene's lines are split on newlines, and the
        // tutorial that follows fixes the sequence 2, 2, 4, 4 with 4 energy, then leads to stage
        // 2.
        script.block(0).b(3, 0).i(1).b(2, 0).s("悟空").s("一二三四五六七八九十".repeat(8))
                .b(5).s("第一行\n第二行\n第三行").b(16, 3).b(9).i(2);
        script.run(0);
        Game.waitFor("the dialog", () -> Game.i("battleState") == 6);
        assertEquals("悟空", Game.field(dialog(), "speaker"));
        assertTrue(Game.b("dialogMode"));
        assertTrue(((String[]) Game.field(Game.cls("DialogBox"), "lines")).length > 2);
        Game.key(-5);
        Game.key(-5);
        assertEquals(6, Game.i("battleState"));
        assertEquals(2, Game.i(dialog(), "pageIndex"));
        while (Game.b("dialogMode") && Game.i("battleState") == 6)
            Game.key(-5);
        Game.waitFor("the text scene", () -> Game.i("battleState") == 6 && !Game.b("dialogMode"));
        assertEquals("第一行", ((String[]) Game.field(Game.cls("DialogBox"), "lines"))[0]);
        Game.skipDialogs();
        assertTrue(Game.b("forcedMove"));
        assertArrayEquals(new byte[] {2, 2, 4, 4}, (byte[]) Game.get("activeSeq"));
        assertEquals(4, Game.i("energyCount"));
        Game.key(-7);
        // While the tutorial's move is forced, the right soft key doesn't open the game menu.
        assertEquals(8, Game.i("screenState")); // the menus wait for the tutorial
        Game.command(Game.CHARGE);
        assertFalse(Game.b("forcedMove"));
        Game.waitFor("stage 2", () -> Game.i("screenState") == 12);
        assertEquals(2, Game.i("stage"));

        Game.key(-5);
        Game.skipDialogs();
        // A one-byte script ends the game: screen 7 with track 1, then the main menu.
        new Script(1).b(18).run(0);
        Game.waitFor("the end", () -> Game.i("screenState") == 7);
        assertEquals(1, Game.i(Game.get("music"), "currentTrack"));
        Game.waitFor("the main menu", () -> Game.i("screenState") == 2);
        Game.noErrors();
    }

    @Test
    public void skipBlockFindsEachBlockAndStringsReadOneToThreeByteCharacters() {
        Game.start();
        Game.tutorial();
        Script script = new Script(3);
        script.block(0).b(15).i(111).b(10).i(-1).b(1);
        script.block(1).b(15).i(222).b(1);
        // The speaker name mixes 1-, 2- and 3-byte UTF-8 characters, which must read back
        // unchanged.
        script.block(2).b(3, 0).i(1).b(0, 0).s("Aé中！").s("x").b(1);
        // Blocks are run in the order 2, 1, 0, so skipBlock must find each one through the table,
        // not by order.
        script.run(2);
        Game.waitFor("the dialog", () -> Game.i("battleState") == 6);
        assertEquals("Aé中！", Game.field(dialog(), "speaker"));
        Game.skipDialogs();
        script.run(1);
        Game.waitFor("block 1", () -> Game.i("distance") == 222);
        script.run(0);
        Game.waitFor("block 0", () -> Game.i("scriptState") == 1);
        assertEquals(111, Game.i("distance"));
        assertEquals(1, Game.i("scrollX")); // a negative int reads back as itself
        Game.noErrors();
    }
}
