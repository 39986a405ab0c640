/*
 * Covers what elapsed time does: needs change while the game is closed, rewards unlock by the days
 * since startTimeMs, and two needs left empty for over two days make the lemming run away.
 * aDayPasses zeroes decayTimer and runs two frames, so the day check happens without a real wait.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: time away changes the needs; rewards come with the days; a neglected lemming runs away. */
public class TimeTest extends InGame {
    /**
     * One day is 86,400,000 ms, computed in long.
     */
    private static final long DAY = 24L * 60 * 60000;

    @Test
    public void timeAwayChangesTheNeedsOnTheNextStart() {
        begin(Play.newGame("Al"));
        for (int need = 0; need < 5; need++) {
            // All five needs start at level 50, so each need's change is measured from the same
            // point.
            game.needLevels[need] = 50 << 12;
        }
        game.saveGame();
        play.stop();
        // Game minutes of 10 ms: the second away is a hundred minutes.
        LemmingGame.dayLengthMs = 10;
        Play.pause(1000);
        begin(Play.start("en-US").skipSplash());
        // The normal length is restored right after the start, so only the time away is sped up.
        LemmingGame.dayLengthMs = 60000;
        // Need 2 rose above 90 while needs 0 and 1 fell below 40, so needs move in both directions
        // while away.
        assertTrue(game.needLevels[2] > 90 << 12);
        assertTrue(game.needLevels[0] < 40 << 12);
        assertTrue(game.needLevels[1] < 40 << 12);
    }

    private void aDayPasses() {
        game.decayTimer = 0;
        play.frames(2);
    }

    @Test
    public void rewardsUnlockAfterFiveTwentyFiveAndSixtyDays() {
        begin(Play.newGame("Al"));
        // One minute short of five days, so no reward may appear yet. Moving the start back that
        // minute then reaches exactly five days.
        game.startTimeMs = System.currentTimeMillis() - 5 * DAY + 60000;
        aDayPasses();
        assertEquals(0, game.rewardsClaimed);
        game.startTimeMs -= 60000;
        aDayPasses();
        Play.until("the first reward", () -> game.rewardsClaimed == 1);
        assertEquals(Text.formatNumber(192, 5) + " " + Text.format(189, "df34hkj") + " " + Text.get(195),
                game.messageText);
        assertEquals(1, game.rewardsClaimed);
        play.key(Play.SOFT_LEFT);

        // Sixty days passes both the 25-day and 60-day marks at once. The third reward appears
        // only after the second message is dismissed.
        game.startTimeMs = System.currentTimeMillis() - 60 * DAY;
        aDayPasses();
        Play.until("the second reward", () -> game.rewardsClaimed == 2);
        assertEquals(Text.formatNumber(193, 25) + " " + Text.format(190, "bc3h487d") + " " + Text.get(195),
                game.messageText);
        play.key(Play.SOFT_LEFT);
        Play.until("the third reward", () -> game.rewardsClaimed == 3);
        assertEquals(Text.formatNumber(194, 60) + " " + Text.format(191, "nc837gf"), game.messageText);
    }

    @Test
    public void lemmingLeftWithTwoEmptyNeedsForTwoDaysRunsAway() {
        begin(Play.newGame("Al"));
        game.needLevels[0] = 0;
        // One need empty for two days and a minute is not enough on its own, and the lemming
        // stays.
        game.needEmptySince[0] = System.currentTimeMillis() - 2 * DAY - 60000;
        game.saveGame();
        startAgain();
        assertEquals("Al", game.playerName);
        assertEquals(10, game.screenState);

        game.needLevels[1] = 0;
        // Now two needs have been empty past two days, so the next start shows the lemming gone.
        game.needEmptySince[1] = System.currentTimeMillis() - 2 * DAY - 60000;
        game.saveGame();
        startAgain();
        assertRanAway();
        play.key(Play.SOFT_LEFT);
        assertEquals(java.util.Arrays.asList(Text.get(78), Text.get(87)), play.items());
        play.choose(Text.get(78));
        assertEquals(6, game.screenState);
        // Starting again clears the name and gives a fresh 50 gems.
        assertEquals("", game.playerName);
        assertEquals(50, game.gems);
    }
}
