import org.junit.After;

import static org.junit.Assert.assertEquals;

/** A test that plays a game in the headless host and stops its frame loop afterwards. */
abstract class InGame {
    Play play;
    LemmingGame game;
    /** The mini game a test plays, if any. */
    GameScreen screen;

    void begin(Play started) {
        play = started;
        game = started.game;
    }

    @After
    public void stopGame() {
        // Null when begin was never reached.
        if (play != null) {
            play.stop();
        }
    }

    /** Stops this game and starts the next one on the record store it left, past the splash screens. */
    void startAgain() {
        play.stop();
        // No record store is deleted here, so the saved game is what loads.
        begin(Play.start("en-US").skipSplash());
    }

    /** The lemming has run away: the game shows its note. */
    void assertRanAway() {
        assertEquals(7, game.screenState);
        assertEquals(wrap(Text.get(182), game.horizontalFrame.getWidth()), get("menuItems"));
    }

    /** A new game whose lemming is already tame. */
    void tameGame(String name) {
        begin(Play.newGame(name));
        // Both are needed for a tame lemming: zero wildness and tame mode off.
        game.wildness = 0;
        Play.set(game, "tameMode", Boolean.FALSE);
    }

    Object get(String field) {
        return Play.get(game, field);
    }

    int intOf(String field) {
        return ((Number) Play.get(game, field)).intValue();
    }

    /** A number field of the mini game. */
    int at(String field) {
        // Only valid once screen holds a mini game.
        return ((Number) Play.get(screen, field)).intValue();
    }

    /** The lines the game wraps the text into, at that width. */
    Object wrap(String text, int width) {
        return Play.call(game, "wrapText", text, Integer.valueOf(width));
    }

    /** What the given text looks like on a panel, wrapped as the game wraps it. */
    Object wrapped(String text, int margin) {
        return wrap(text, intOf("contentWidth") - margin);
    }
}
