import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Plays the game in MicroEmulator's headless host: starts LoveALemmingMidlet as the host does,
 * presses the host's key codes and answers the game's forms through its command listener.
 */
final class Play {
    /**
     * The host's key codes for these keys are negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final LoveALemmingMidlet midlet;
    final LemmingGame game;

    private Play(LoveALemmingMidlet midlet, LemmingGame game) {
        this.midlet = midlet;
        this.game = game;
    }

    /** Starts the game with an empty record store, on a device whose locale is English. */
    static Play fresh() {
        return fresh("en-US");
    }

    static Play fresh(String locale) {
        // The record store lives under ~/.microemulator, so deleting it leaves no saved game.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        return start(locale);
    }

    /** Starts the game again on the record store the last run left. */
    static Play start(String locale) {
        // Set before the host starts, since the locale is read at startup.
        System.setProperty("microedition.locale", locale);
        String descriptor = new File(Play.class.getResource("/suite.jad").getPath()).getPath();
        Headless.main(new String[]{"--propertiesjad", descriptor, "--rms", "file", "--appclassloader", "system",
                "LoveALemmingMidlet"});
        final LoveALemmingMidlet midlet = (LoveALemmingMidlet) MIDletBridge.getCurrentMIDlet();
        // The host returns before the game canvas is shown, so wait for it.
        until("the game canvas is current", () -> midlet.display.getCurrent() instanceof LemmingGame);
        return new Play(midlet, (LemmingGame) midlet.display.getCurrent());
    }

    /** Skips both splash screens and waits for the meadow's screen to be up. */
    Play skipSplash() {
        // One press of '5' for each splash screen.
        for (int n = 0; n < 2; n++) {
            key('5');
        }
        until("the meadow is up", () -> game.currentScreen == 1 && game.ready);
        return this;
    }

    /** A new game in English up to the meadow, the lemming named by the given answer. */
    static Play newGame(String name) {
        final Play play = fresh().skipSplash();
        play.key(SOFT_LEFT);
        play.untilMessage(179);
        play.key(SOFT_LEFT);
        play.untilScreenState(3);
        play.key(SOFT_LEFT);
        play.answer(name);
        play.untilScreenState(0);
        return play;
    }

    /** Stops the game thread, so that the next test's game runs alone. */
    void stop() {
        // The frame loop ends on any Throwable: without its MIDlet it ends at the next frame.
        game.midlet = null;
    }

    /** Presses and releases a key; a soft key once the game shows its label, as a player does. */
    void key(final int code) {
        // A soft key pressed before its label is shown would be lost.
        if (code == SOFT_LEFT || code == SOFT_RIGHT) {
            until("the soft key label",
                    () -> (code == SOFT_LEFT ? game.leftOverlayText : game.rightOverlayText) != null);
        }
        // Two frames after press and after release, so the game sees each in its own frame.
        game.keyPressed(code);
        frames(2);
        game.keyReleased(code);
        frames(2);
    }

    /** Waits for the game to run that many frames (while it shows no frames, for that much time). */
    void frames(int count) {
        for (int n = 0; n < count; n++) {
            // A frame shows as a change of animFrame; off the meadow or while paused, 100 ms
            // stands in for each frame.
            final int frame = ((Integer) get(game, "animFrame")).intValue();
            final long end = System.currentTimeMillis() + 100;
            until("a frame", () -> ((Integer) get(game, "animFrame")).intValue() != frame
                    || (game.currentScreen != 1 || midlet.paused) && System.currentTimeMillis() > end);
        }
    }

    void keys(int code, int times) {
        for (int n = 0; n < times; n++) {
            key(code);
        }
    }

    /** Types the answer into the form the game shows and confirms it. */
    void answer(String text) {
        Form form = form();
        ((TextField) form.get(1)).setString(text);
        // The host runs a SCREEN-type command when a player confirms the form.
        command(form, Command.SCREEN);
    }

    Form form() {
        until("a form is shown", () -> midlet.display.getCurrent() instanceof Form);
        return (Form) midlet.display.getCurrent();
    }

    /** Runs a form's command, of the given type, as the host does when its soft key is pressed. */
    void command(final Displayable form, int type) {
        ((CommandListener) get(game, "commandListener")).commandAction(new Command("", type, 0), form);
        // When the game canvas returns, wait too for it to be unpaused.
        until("the form to close", () -> midlet.display.getCurrent() != form
                && (midlet.display.getCurrent() != game || !midlet.paused));
        // A player's next key comes a few frames later, once the game has run again.
        pause(200);
    }

    void untilScreenState(final int state) {
        until("screen state " + state, () -> game.subState == 0 && game.screenState == state);
    }

    void untilMessage(final int key) {
        until("message " + key, () -> game.screenState == 4 && Text.get(key).equals(game.messageText));
    }

    /** Opens the main menu and selects the entry with the given label. */
    void menu(String... labels) {
        untilScreenState(0);
        key(SOFT_LEFT);
        for (int n = 0; n < labels.length; n++) {
            choose(labels[n]);
        }
    }

    /** Moves the pointer to the menu entry with that label with the Down key and selects it. */
    void choose(final String label) {
        until("a menu with " + label, () -> game.subState == 7 && items().contains(label));
        // n counts down from the number of entries, so one full lap of Down presses without
        // finding the label fails.
        for (int n = items().size(); !label.equals(items().elementAt(((Integer) get(game, "selectedIndex")))); n--) {
            if (n == 0) {
                fail("the Down key does not reach " + label);
            }
            key(DOWN);
        }
        key(FIRE);
    }

    java.util.Vector items() {
        return (java.util.Vector) get(game, "menuItems");
    }

    interface Check {
        boolean ok();
    }

    static void until(String what, Check check) {
        // Every wait fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the target's own method of that name that takes as many arguments. */
    static Object call(Object target, String name, Object... args) {
        // Only the class's own declared methods are searched; the first one matching name and
        // argument count is called, whatever its parameter types.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Class type, String name) {
        // Fields are looked up through the superclasses too.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        // Children are deleted first, since a directory is only deleted once it is empty.
        file.delete();
    }
}
