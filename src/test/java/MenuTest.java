/*
 * Walks the main menu and its screens: cursor wrap and its number keys, settings for volume and
 * difficulty, help and about text, the two-step exit and the more-games link. Each test starts on
 * the main menu, reached by one select press in toTheMenu. Screen 2 is the main menu. The exit
 * tests wait for MIDletBridge's current MIDlet to change and then read Game.messages for a URL
 * request.
 */
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The main menu and its screens: jobs 2 to 7. */
public class MenuTest {
    @Before
    public void toTheMenu() {
        Game.start();
        Game.key(-5);
    }

    @Test
    public void upAndDownWrapAndSelectLeftSoftAnd5OpenTheItem() {
        // Up from index 0 wraps to 6 and down from 6 wraps to 0, so the menu has seven items.
        Game.key(-1);
        assertEquals(6, Game.i("menuIndex"));
        Game.key(-2);
        assertEquals(0, Game.i("menuIndex"));
        // '8' and '2' move like down and up: three downs then one up go from 0 to 2.
        Game.key('8');
        Game.key('8');
        Game.key('8');
        Game.key('2');
        assertEquals(2, Game.i("menuIndex"));
        Game.key(-2);
        // '5' selects like the select key, here opening settings, screen 5. The left soft key and
        // select open the item too.
        Game.key('5');
        assertEquals(5, Game.i("screenState"));
        Game.key(-7);
        Game.key(-6);
        assertEquals(5, Game.i("screenState"));
        Game.key(-7);
        Game.key(-5);
        assertEquals(5, Game.i("screenState"));
        Game.noErrors();
    }

    @Test
    public void settingsSetVolumeThatTheMusicFollowsAndDifficulty() {
        Game.menu(3);
        Object music = Game.get("music");
        for (int n = 0; n < 4; n++)
            Game.key(-4);
        assertEquals(7, Game.i("volumeLevel"));
        // Volume level 7 maps to a music volume of 100 and level 0 to 0, where the player is
        // stopped. One '6' press from 0 gives 30 and starts the player again.
        assertEquals(100, Game.i(music, "volume"));
        assertEquals(Player.STARTED, ((Player) Game.field(music, "player")).getState());
        for (int n = 0; n < 8; n++)
            Game.key('4');
        assertEquals(0, Game.i("volumeLevel"));
        assertEquals(0, Game.i(music, "volume"));
        assertTrue(((Player) Game.field(music, "player")).getState() != Player.STARTED);
        Game.key('6');
        assertEquals(30, Game.i(music, "volume"));
        assertEquals(Player.STARTED, ((Player) Game.field(music, "player")).getState());

        int[] windows = new int[4];
        for (int n = 0; n < 3; n++)
            Game.key(-1);
        for (int d = 0; d < 4; d++) {
            // Three ups reach the difficulty row, where each down press raises difficulty by one.
            // Difficulties 0 to 3 set beatWindow to 260, 250, 230 and 200 ms.
            assertEquals(d, Game.i("difficulty"));
            windows[d] = Game.i("beatWindow");
            Game.key(-2);
        }
        assertArrayEquals(new int[] {260, 250, 230, 200}, windows);
        Game.key(-7);
        assertEquals(2, Game.i("screenState"));
        Game.noErrors();
    }

    @Test
    public void helpAndAboutShowTheirTextWrappedAndGoBack() {
        Object font = Game.field(Game.cls("MatrixFont"), "ins");
        Game.menu(4);
        assertEquals(3, Game.i("screenState"));
        String[] help = (String[]) Game.get("textLines");
        assertTrue(help.length > 5);
        for (String line : help)
            assertTrue(line, (Integer) Game.call(font, "measureWidth", line) <= 240 - 20);
        assertTrue(String.join("", help).contains("集气4-4-6-6"));
        Game.key(-7);
        assertEquals(2, Game.i("screenState"));

        Game.menu(5);
        assertEquals(4, Game.i("screenState"));
        String[] about = (String[]) Game.get("textLines");
        assertTrue(String.join("", about).contains("客服电话"));
        Game.key(-7);
        assertEquals(2, Game.i("screenState"));
        Game.noErrors();
    }

    @Test
    public void exitAsksThenItsSecondPageClosesTheMIDlet() {
        Object game = Game.midlet;
        Game.menu(6);
        // Exit opens screen 13. Select goes back to the menu.
        assertEquals(13, Game.i("screenState"));
        Game.key(-5);
        assertEquals(2, Game.i("screenState"));
        Game.menu(6);
        Game.key(-7);
        // The right soft key moves to the second page, exitStep 1. A second right soft key closes
        // the MIDlet, and no URL request is made.
        assertEquals(1, Game.i("exitStep"));
        Game.key(-7);
        Game.waitFor("the MIDlet to close", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);
        assertTrue(Game.messages.isEmpty());
    }

    @Test
    public void exitsSecondPageSelectOpensTheServerUrlThenCloses() {
        Object game = Game.midlet;
        Game.menu(6);
        Game.key(-7);
        // On the second page the left soft key closes the MIDlet and requests the exit link.
        Game.key(-6);
        Game.waitFor("the MIDlet to close", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);
        Game.waitFor("the URL request", () -> !Game.messages.isEmpty());
        assertTrue(Game.messages.get(0).endsWith("http://games.example/gamecms/go/jpgd"));
    }

    @Test
    public void moreGamesOpensTheServerUrlThenCloses() {
        Object game = Game.midlet;
        // Item 2 closes the MIDlet and requests the constants' serverUrl.
        Game.menu(2);
        Game.waitFor("the MIDlet to close", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);
        Game.waitFor("the URL request", () -> !Game.messages.isEmpty());
        assertTrue(Game.messages.get(0).endsWith((String) Game.field(Game.constants(), "serverUrl")));
        assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
