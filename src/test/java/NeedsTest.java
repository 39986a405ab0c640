/*
 * Calls the game's private need and wildness methods by reflection on a fresh game whose frame
 * loop is paused, after setting all five needs to 50 in 12-bit fixed point. It checks how a change
 * spreads to linked needs and is clamped to 0 to 100. It also checks how decay depends on the
 * awake flag, how repeats of one action lose effect while their cost stays, and that taming
 * happens only at the crossing to 200.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the needs, of repeated actions and of taming, on a game whose frame loop is paused. */
public class NeedsTest extends InGame {
    @Before
    public void start() {
        begin(Play.fresh().skipSplash());
        play.midlet.paused = true;
        for (int need = 0; need < 5; need++) {
            game.needLevels[need] = 50 << 12;
        }
    }

    private void adjust(int need, int delta) {
        Play.call(game, "adjustNeed", Integer.valueOf(need), Integer.valueOf(delta));
    }

    @Test
    public void changesSpillIntoLinkedNeedsAndStayWithinZeroToHundred() {
        // Lowering need 0 by one point (4096) also lowers needs 2 and 3 by 819, a fifth of it, and
        // leaves need 1 alone. Raising need 3 by one point adds 1024, a quarter, to need 4.
        adjust(0, -4096);
        assertEquals(49 << 12, game.needLevels[0]);
        assertEquals((50 << 12) - 819, game.needLevels[2]);
        assertEquals((50 << 12) - 819, game.needLevels[3]);
        assertEquals(50 << 12, game.needLevels[1]);
        adjust(3, 4096);
        assertEquals((50 << 12) + 1024, game.needLevels[4]);

        adjust(4, 200 << 12);
        assertEquals(100 << 12, game.needLevels[4]);
        adjust(1, -100 << 12);
        assertEquals(0, game.needLevels[1]);
        // needEmptySince records when a need reached 0; a further drop keeps that first time, and
        // any rise resets it to -1.
        long since = game.needEmptySince[1];
        assertTrue(since > 0);
        Play.pause(5);
        adjust(1, -4096);
        assertEquals(since, game.needEmptySince[1]);
        adjust(1, 4096);
        assertEquals(-1L, game.needEmptySince[1]);
    }

    @Test
    public void needsFallWhileAwakeAndSleepRisesWhileAway() {
        Play.call(game, "applyDecay", Integer.valueOf(10), Boolean.TRUE);
        // Ten minutes awake take 5120 from need 0, 512 a minute, and pull need 2 below 40. Twenty
        // minutes away take 10240 more but raise need 2 above 50.
        assertEquals((50 << 12) - 5120, game.needLevels[0]);
        assertTrue(game.needLevels[2] < 40 << 12);
        Play.call(game, "applyDecay", Integer.valueOf(20), Boolean.FALSE);
        assertEquals((50 << 12) - 15360, game.needLevels[0]);
        assertTrue(game.needLevels[2] > 50 << 12);
        // Over eleven hours away: the sleep gained spills into health, which is full before its own fall.
        Play.call(game, "applyDecay", Integer.valueOf(700), Boolean.FALSE);
        assertEquals((100 << 12) - 204 * 700, game.needLevels[3]);
    }

    @Test
    public void anActionRepeatedWithinADayHelpsLessButItsHarmStays() {
        game.wildness = 0;
        Play.set(game, "tameMode", Boolean.FALSE);
        int[] gains = new int[8];
        for (int n = 0; n < 8; n++) {
            int food = game.needLevels[0];
            int happiness = game.needLevels[4];
            Play.call(game, "performAction", Integer.valueOf(1));
            gains[n] = game.needLevels[0] - food;
            // Health gains as much as food, a quarter of which spills into happiness; the -1 stays whole.
            assertEquals(gains[n] / 4 - 4096, game.needLevels[4] - happiness);
        }
        // The fourth call still gains the full 5 points, the fifth and seventh gain half, and the
        // eighth a fifth. Each of the eight calls costs 6 gems.
        assertEquals(5 << 12, gains[3]);
        assertEquals((5 << 12) / 2, gains[4]);
        assertEquals((5 << 12) / 2, gains[6]);
        assertEquals((5 << 12) / 5, gains[7]);
        assertEquals(50 - 8 * 6, game.gems);
    }

    @Test
    public void aWildLemmingIsTamedOnceWhenWildnessFallsToTwoHundred() {
        game.wildness = 210;
        int state = game.screenState;
        // The results fit scaling by the argument as a percentage with truncation: 210 * 96 / 100
        // = 201.6 gives 201, and 201 * 99 / 100 = 198.99 gives 198.
        Play.call(game, "adjustWildness", Integer.valueOf(96));
        assertEquals(201, game.wildness);
        assertEquals(state, game.screenState);
        Play.call(game, "adjustWildness", Integer.valueOf(99));
        assertEquals(198, game.wildness);
        assertEquals(Text.get(180), game.messageText);
        game.messageText = null;
        // Only the call that crosses 200 shows message 180; a later call below 200 leaves
        // messageText null.
        Play.call(game, "adjustWildness", Integer.valueOf(50));
        assertEquals(null, game.messageText);
    }
}
