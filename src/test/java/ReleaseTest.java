import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 11: releasing a tame lemming, or being refused, ends the game and deletes the save. */
public class ReleaseTest extends InGame {
    /**
     * The save counts as present only while a record store named "lal1960" is listed;
     * listRecordStores gives null when the MIDlet has no stores.
     */
    private static boolean saved() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains("lal1960");
    }

    /**
     * Sets every need to 80 in the 12-bit fixed-point scale (80 << 12 = 327680), skills 1 and 8 to
     * 1000 and 950, and puts the start 31 game days back, so every release check passes.
     */
    private void readyForRelease() {
        for (int need = 0; need < 5; need++) {
            game.needLevels[need] = 80 << 12;
        }
        game.skillLevels[1] = 1000;
        game.skillLevels[8] = 950;
        game.startTimeMs -= 31L * 24 * 60 * LemmingGame.dayLengthMs;
    }

    /**
     * Saves first so the test can watch the release delete that save.
     */
    private void release() {
        game.saveGame();
        assertTrue(saved());
        play.menu(Text.get(89));
        assertEquals(wrapped(Text.get(188), 80), get("menuItems"));
        play.key(Play.FIRE);
        play.key(Play.DOWN);
        play.key(Play.FIRE);
    }

    @Test
    public void releasedLemmingLeavesItsEscapeCodeAndTheSaveIsGone() {
        tameGame("Al");
        readyForRelease();
        release();
        assertEquals(wrapped(Text.format(187, Text.get(205)) + " " + Text.get(138), 80), get("menuItems"));
        play.key(Play.FIRE);
        // Spaces are stripped because wrapping may split the text at spaces; format 174 with an
        // empty argument leaves only the text ahead of the code.
        final String prefix = Text.format(174, "").replace(" ", "");
        Play.until("the escape code", () -> shown().startsWith(prefix));
        // The code after the prefix is exactly 8 characters.
        assertEquals(prefix.length() + 8, shown().length());
        assertFalse(saved());
        play.key(Play.FIRE);
        play.untilScreenState(7);

        startAgain();
        assertEquals("", game.playerName);
    }

    @Test
    public void lemmingThatIsNotReadyIsRefusedWithTheFirstReasonThatHolds() {
        tameGame("Al");
        readyForRelease();
        // Each step clears the reason just asserted, so the order of the checks is pinned: need 3
        // first, then skill 8, then the day count. Two days forward leaves 29 game days.
        game.needLevels[3] = 75 << 12;
        game.startTimeMs += 2L * 24 * 60 * LemmingGame.dayLengthMs;
        assertEquals(Text.formatNumber(135, 75), Play.call(game, "releaseRequirement"));
        // Need 3 is refused at 75 and passes at 76; skill 8 is refused at 900 and passes at 901.
        game.needLevels[3] = 76 << 12;
        game.skillLevels[8] = 900;
        assertEquals(Text.formatNumber(136, 2), Play.call(game, "releaseRequirement"));
        game.skillLevels[8] = 901;
        assertEquals(Text.formatNumber(134, 30), Play.call(game, "releaseRequirement"));
        // Back at 31 days no reason holds, so null is returned.
        game.startTimeMs -= 2L * 24 * 60 * LemmingGame.dayLengthMs;
        assertNull(Play.call(game, "releaseRequirement"));

        // Returns to 29 days so the release is refused on the day count.
        game.startTimeMs += 2L * 24 * 60 * LemmingGame.dayLengthMs;
        release();
        // The reason names the lemming's second best skill, here digging (8).
        assertEquals(wrapped(Text.get(186) + " " + Text.get(129) + " " + Text.formatNumber(134, 30), 80),
                get("menuItems"));
        // A refusal also ends the game and deletes the save.
        assertEquals(7, game.screenState);
        assertFalse(saved());
    }

    @Test
    public void escapeCodeCarriesTheWholeName() {
        begin(Play.fresh().skipSplash());
        game.playerName = "Al";
        // A two-letter name still gives an 8-character code, and changing only the case of the
        // name changes the code.
        assertEquals(8, ((String) Play.call(game, "buildEscapeCode")).length());
        game.playerName = "Alice";
        String upper = (String) Play.call(game, "buildEscapeCode");
        game.playerName = "alice";
        assertFalse(upper.equals(Play.call(game, "buildEscapeCode")));
    }

    /** The text on the screen without its spaces. */
    private String shown() {
        java.util.Vector lines = (java.util.Vector) get("menuItems");
        StringBuffer text = new StringBuffer();
        for (int n = 0; lines != null && n < lines.size(); n++) {
            text.append(lines.elementAt(n));
        }
        return text.toString().replace(" ", "");
    }
}
