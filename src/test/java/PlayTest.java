/*
 * Uses the real frame loop and key presses. start goes through the Play menu to an activity, reads
 * its help and opens it, confirming the skill choice with Fire when subState 8 shows it. round
 * leaves the intro with the left soft key when that key has a label. quitFromOptions picks the
 * third options entry to return to the meadow.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: the six activities, each with its help, three of them after a choice of skill; each
 * mini game has its options menu; a round plays to its end, awards gems and skill points, and
 * offers retry or quit.
 */
public class PlayTest extends InGame {
    /** Opens an activity from the Play menu, after a look at its help. */
    private void start(int category) {
        play.menu(Text.get(85));
        assertEquals(Arrays.asList(Text.get(72), Text.get(73), Text.get(74), Text.get(75), Text.get(76), Text.get(77)),
                play.items());
        play.choose(Text.get(72 + category));
        play.choose(Text.get(67));
        String[] needs = {Text.get(45), Text.get(48), Text.get(49), Text.get(46), Text.get(47)};
        // The help is text 18 plus the category, filled with the five need names and wrapped 20
        // narrower than the content width.
        assertEquals(wrapped(Text.getString(18 + category, needs), 20), get("menuItems"));
        play.key(Play.SOFT_RIGHT);
        play.choose(Text.get(85));
        // Only some activities stop at subState 8 for a choice of skill; the others go straight to
        // the mini game.
        if (game.subState == 8) {
            assertEquals(Text.get(90), game.leftOverlayText);
            play.key(Play.FIRE);
        }
        Play.until("the mini game", () -> game.subState == 5);
        screen = (GameScreen) get("gameScreen");
    }

    private void round() {
        if (at("subState") == 0 && game.leftOverlayText != null) {
            play.key(Play.SOFT_LEFT);
        }
        Play.until("the round", () -> at("subState") == 1);
    }

    private void quitFromOptions() {
        play.key(Play.SOFT_RIGHT);
        assertEquals(5, at("subState"));
        assertEquals(Arrays.asList(Text.get(58), Text.get(98), Text.get(87)),
                Arrays.asList((String[]) Play.get(screen, "menuItems")));
        play.keys(Play.DOWN, 2);
        play.key(Play.FIRE);
        play.untilScreenState(0);
    }

    @Test
    public void everyActivityStartsItsGameWithAnOptionsMenu() {
        tameGame("Al");
        // Categories map to GameScreen modes in this order, so category 0 opens mode 1 and
        // category 3 opens mode 0.
        int[] modes = {1, 4, 2, 0, 3, 5};
        for (int category = 0; category < 6; category++) {
            int health = game.needLevels[3];
            start(category);
            assertEquals(modes[category], at("mode"));
            round();
            // Need 3 has risen once the round is on, for every activity.
            assertTrue(game.needLevels[3] > health);
            quitFromOptions();
        }
    }

    @Test
    public void skyFallPlaysToItsEndAwardsOffersRetryAndQuit() {
        tameGame("Al");
        start(2);
        // skillMap[0] is 6 here, and skillLevels[6] is the level that grows after this game's win.
        assertEquals(6, ((int[]) get("skillMap"))[0]);
        round();

        play.key(Play.SOFT_RIGHT);
        play.key(Play.DOWN);
        // Down then key '5' selects the second options entry, turning the sound off and
        // relabelling it; Fire then resumes the round.
        play.key('5');
        assertEquals(5, at("subState"));
        assertEquals(0, Sound.getSoundLevel());
        assertEquals(Text.get(97), ((String[]) Play.get(screen, "menuItems"))[1]);
        play.key(Play.FIRE);
        assertEquals(1, at("subState"));

        // A player below the map's last row wins: 3 gems on top of 50 give 53.
        Play.set(screen, "playerY", Integer.valueOf((game.mapRows * 16 + 1) << 10));
        Play.until("the end of the fall", () -> at("subState") == 4 && game.rightOverlayText != null);
        assertEquals(53, game.gems);
        assertEquals(6, game.skillLevels[6]);
        assertEquals(Text.get(100), game.leftOverlayText);
        assertEquals(Text.get(87), game.rightOverlayText);

        play.key(Play.SOFT_LEFT);
        round();
        Play.set(screen, "playerX", Integer.valueOf(0));
        Play.set(screen, "playerY", Integer.valueOf(5 * 16 << 10));
        // The wall crash gives nothing, so gems stay at 53. The right soft key then quits, and
        // gameScreen is cleared.
        Play.until("the crash", () -> at("subState") == 4 && game.rightOverlayText != null);
        assertEquals(53, game.gems);
        play.key(Play.SOFT_RIGHT);
        play.untilScreenState(0);
        assertEquals(null, get("gameScreen"));
    }
}
