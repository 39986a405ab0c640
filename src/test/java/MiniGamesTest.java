import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The mini games' rules, each game driven frame by frame on the started game (whose own frame
 * loop is paused), with the keys a player holds.
 */
public class MiniGamesTest {
    private Play play;
    private LemmingGame game;

    @Before
    public void start() {
        play = Play.fresh().skipSplash();
        game = play.game;
        play.midlet.paused = true;
    }

    @After
    public void stop() {
        play.stop();
    }

    private GameScreen open(int mode, int level) throws Exception {
        GameScreen screen = level < 0 ? new GameScreen(mode, game) : new GameScreen(mode, game, level);
        screen.loadResources();
        return screen;
    }

    /** One 40 ms frame with these key bits held, and pressed in this frame. */
    private void frame(GameScreen screen, int keys) {
        game.heldKeys = keys;
        game.pressedKeys = keys;
        screen.update(40);
    }

    private static int get(GameScreen screen, String field) {
        return ((Number) Play.get(screen, field)).intValue();
    }

    @Test
    public void aimingGameShotLeavesFromTheCentreOfTheAim() throws Exception {
        GameScreen screen = open(5, 0);
        frame(screen, 1);
        frame(screen, 1);
        frame(screen, 1);
        assertEquals(2, get(screen, "phase"));
        assertEquals((get(screen, "playerX") >> 10) + 16, get(screen, "shotX") >> 10);
        assertEquals((get(screen, "playerY") >> 10) + 12, get(screen, "shotY") >> 10);
    }

    @Test
    public void gameCheatLetsTheFallRunThroughAWall() throws Exception {
        GameScreen screen = open(2, 0);
        frame(screen, 1);
        Play.set(screen, "playerX", Integer.valueOf(0));
        Play.set(screen, "playerY", Integer.valueOf(5 * 16 << 10));
        game.gameCheat = true;
        frame(screen, 0);
        assertEquals(1, get(screen, "subState"));
        game.gameCheat = false;
        frame(screen, 0);
        assertEquals(4, get(screen, "subState"));
        assertEquals(0, get(screen, "endCode"));
    }
}
