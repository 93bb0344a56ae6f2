import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;

import static org.junit.Assert.fail;

/**
 * Test helper: runs GameMIDlet inside MicroEmulator (headless, the large 240x320 device), as the
 * phone does, presses its keys through the emulator's display and reads the game's state.
 */
public class Game {
    /** Throwables the game logged or let escape, and the URLs it asked the host to open. */
    static final List<Throwable> errors = new ArrayList<>();
    /**
     * Texts the emulator shows the user; requests to open a URL arrive among them.
     */
    static final List<String> messages = new ArrayList<>();
    static MIDlet midlet;
    static Object canvas;
    /** The drum commands: left = -3, right = -4, up = -1. */
    static final int[] MARCH = {-3, -3, -3, -4}, ATTACK = {-4, -4, -3, -4}, RETREAT = {-4, -3, -4, -3},
            JUMP = {-3, -3, -1, -1}, CHARGE = {-3, -3, -4, -4};

    static {
        // Throwables the game logs count as errors too, so noErrors fails even when the game
        // caught them.
        Logger.addAppender(event -> {
            if (event.getThrowable() != null)
                errors.add(event.getThrowable());
        });
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // Catches what escapes the game's own threads, which JUnit would not see.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
    }

    /** Starts a fresh GameMIDlet and waits for the main menu's cover. */
    static void start() {
        start(false);
    }

    /** As the phone does, keepSaves keeps the record stores of the MIDlet that ran before. */
    static void start(boolean keepSaves) {
        // Takes the record store manager before Headless.main sets up the new emulator, so it can
        // be put back afterwards.
        RecordStoreManager saves = keepSaves ? MIDletBridge.getRecordStoreManager() : null;
        if (canvas != null)
            set("running", false); // the previous game's thread ends
        errors.clear();
        messages.clear();
        // Cleared so get reads GameCanvas's static fields until the new canvas exists.
        canvas = null;
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
        if (keepSaves)
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(saves);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the game canvas", () -> field(midlet, "gameCanvas") != null);
        canvas = field(midlet, "gameCanvas");
        // The menu counts as ready only once its music player exists as well.
        waitFor("the cover and its music", () -> i("screenState") == 2 && field(get("music"), "player") != null);
    }

    /** From the cover: a key, then the main menu item at index, opened. */
    static void menu(int index) {
        // The cover needs a key before the menu takes input.
        if (b("introPending"))
            key(-5);
        // Down wraps, so this reaches any index from 0 to 6.
        while (i("menuIndex") != index)
            key(-2);
        key(-5);
    }

    /** 开始游戏 through the difficulty, loading and title screens into the battle. */
    static void newGame() {
        menu(0);
        // This second select takes the difficulty screen's default.
        key(-5);
        waitFor("the stage title", () -> i("screenState") == 12);
        key(-5);
        waitFor("the battle", () -> i("screenState") == 8);
    }

    /** A new game through stage 1's tutorial (its march and its attack) to free play. */
    static void tutorial() {
        newGame();
        skipDialogs();
        command(MARCH);
        skipDialogs();
        command(ATTACK);
        skipDialogs();
    }

    /** A new game through the tutorial's march; the dummy ahead gets 5000 hp to outlast attacks. */
    static Object toughDummy() {
        newGame();
        skipDialogs();
        command(MARCH);
        skipDialogs();
        Object dummy = enemies()[0];
        set(dummy, "hp", 5000);
        set(dummy, "maxHp", 5000);
        return dummy;
    }

    /** Drums a command and waits for it to play out; returns the battle states it went through. */
    static Set<Integer> command(int... codes) {
        Set<Integer> states = new TreeSet<>();
        drum(codes);
        // A command either leaves state 0 or shows a message; a rejected one plays no state at
        // all.
        waitFor("the command to start", () -> i("battleState") != 0 || b("messageShown"));
        waitFor("the command to end", () -> {
            states.add(i("battleState"));
            // The command is over when the state is back at 0, at 6 (dialog or defeat), or the
            // screen has left battle.
            return i("battleState") == 0 || i("battleState") == 6 || i("screenState") != 8;
        });
        // Drops the 0 that may be sampled on the way out, so the set holds only states played and
        // is empty when none were.
        states.remove(0);
        return states;
    }

    /** Attacks the enemies in reach and marches on otherwise, until done. */
    static void fight(String what, BooleanSupplier done) {
        // Ninety seconds in all, however many commands that takes.
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("fought for " + what + "; errors: " + errors);
            // Within 110 px it attacks; otherwise it marches closer.
            command(enemyNear(110) ? ATTACK : MARCH);
            skipDialogs();
        }
    }

    /** An enemy alive within reach px of the front hero. */
    static boolean enemyNear(int reach) {
        // The front hero is the one with the largest posX.
        int front = 0;
        for (Object h : heroes())
            front = Math.max(front, i(h, "posX"));
        for (Object e : enemies())
            if (i(e, "hp") > 0 && i(e, "posX") + i("scrollX") - front < reach)
                return true;
        return false;
    }

    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        // Gives the game's loop 150 ms to see the key before the next one.
        sleep(150);
    }

    /** Presses each drum key on the beat, one a beat. */
    static void drum(int... codes) {
        for (int code : codes) {
            // Read again for every key, since a new game resets it.
            long start = ((Number) get("startTime")).longValue();
            // Presses 40 to 120 ms into each 520 ms beat; with key's 150 ms sleep, the next key
            // waits for the next beat.
            while ((System.currentTimeMillis() - start) % 520 < 40 || (System.currentTimeMillis() - start) % 520 > 120)
                sleep(5);
            key(code);
        }
    }

    /** Pages through the script's dialogs until it waits for the player (a drum pattern or its wait). */
    static void skipDialogs() {
        long end = System.currentTimeMillis() + 20000, waiting = 0;
        // Stops after 20 s, when the screen leaves battle, or after 15 samples in a row (about 300
        // ms) of the script waiting outside state 6.
        while (System.currentTimeMillis() < end && i("screenState") == 8 && waiting < 15) {
            // State 6 shows a dialog page; select turns it.
            if (i("battleState") == 6)
                key(-5);
            waiting = i("battleState") != 6 && i("scriptState") != 0 ? waiting + 1 : 0;
            sleep(20);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("waited for " + what + "; errors: " + errors);
            sleep(20);
        }
    }

    static void noErrors() {
        if (!errors.isEmpty())
            throw new AssertionError("thrown in the game: " + errors, errors.get(0));
    }

    // ---- the game's state, through the MIDlet's own class loader ----
    static Class<?> cls(String name) {
        try {
            // Game classes come from the MIDlet's class loader, so they must be looked up through
            // it.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Field find(Class<?> c, String name) {
        // Walks up the superclasses so inherited fields are found as well; the first match by name
        // wins.
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new AssertionError("no field " + name);
    }

    /** A field of GameCanvas, static or of the canvas. */
    static Object get(String name) {
        // Before the canvas exists only static fields can be read.
        return field(canvas != null ? canvas : cls("GameCanvas"), name);
    }

    static void set(String name, Object value) {
        set(canvas, name, value);
    }

    /** A field of an object, or a static field of a class. */
    static Object field(Object o, String name) {
        Field f = o instanceof Class ? find((Class<?>) o, name) : find(o.getClass(), name);
        try {
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        Field f = o instanceof Class ? find((Class<?>) o, name) : find(o.getClass(), name);
        try {
            f.set(Modifier.isStatic(f.getModifiers()) ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : o, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
        throw new AssertionError("no method " + name);
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        // Works only for Boolean fields; any other type fails on the cast.
        return (Boolean) get(name);
    }

    static int i(Object o, String name) {
        return ((Number) field(o, name)).intValue();
    }

    static Class<?> constants() {
        return cls("GameConstants");
    }

    static Object[] heroes() {
        return (Object[]) get("heroes");
    }

    static Object[] enemies() {
        return (Object[]) get("enemies");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
