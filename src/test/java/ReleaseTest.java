import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: releasing a tame lemming, or being refused, ends the game and deletes the save. */
public class ReleaseTest {
    private Play play;

    @After
    public void stop() {
        play.stop();
    }

    private static boolean saved() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains("lal1960");
    }

    private void release() {
        play.menu(Text.get(89));
        play.key(Play.FIRE);
        play.key(Play.DOWN);
        play.key(Play.FIRE);
    }

    @Test
    public void releasedLemmingLeavesItsEscapeCodeAndTheSaveIsGone() {
        play = Play.newGame("Al");
        final LemmingGame game = play.game;
        game.wildness = 0;
        for (int need = 0; need < 5; need++) {
            game.needLevels[need] = 80 << 12;
        }
        game.skillLevels[1] = 1000;
        game.skillLevels[8] = 950;
        game.startTimeMs -= 31L * 24 * 60 * LemmingGame.dayLengthMs;
        game.saveGame();
        assertTrue(saved());

        release();
        assertShows(game, Text.format(187, Text.get(205)) + " " + Text.get(138));
        play.key(Play.FIRE);
        final String prefix = Text.format(174, "").replace(" ", "");
        Play.until("the escape code", new Play.Check() {
            public boolean ok() {
                return joined(game).startsWith(prefix);
            }
        });
        assertEquals(prefix.length() + 8, joined(game).length());
        assertFalse(saved());
        play.key(Play.FIRE);
        play.untilScreenState(7);

        play.stop();
        play = Play.start("en-US").skipSplash();
        assertEquals("", play.game.playerName);
    }

    @Test
    public void lemmingThatIsNotReadyIsRefusedWithTheReason() {
        play = Play.newGame("Al");
        LemmingGame game = play.game;
        game.wildness = 0;
        game.saveGame();

        release();
        assertShows(game, Text.get(186) + " " + Text.get(121) + " " + Text.formatNumber(135, 75));
        assertEquals(7, game.screenState);
        assertFalse(saved());
    }

    @Test
    public void escapeCodeCarriesTheWholeName() {
        play = Play.fresh().skipSplash();
        LemmingGame game = play.game;
        game.playerName = "Al";
        assertEquals(8, ((String) Play.call(game, "buildEscapeCode")).length());
        game.playerName = "Alice";
        String upper = (String) Play.call(game, "buildEscapeCode");
        game.playerName = "alice";
        assertFalse(upper.equals(Play.call(game, "buildEscapeCode")));
    }

    private static void assertShows(LemmingGame game, String text) {
        int width = ((Integer) Play.get(game, "contentWidth")).intValue() - 80;
        assertEquals(Play.call(game, "wrapText", text, Integer.valueOf(width)), Play.get(game, "menuItems"));
    }

    /** The text on the screen without its spaces. */
    private static String joined(LemmingGame game) {
        java.util.Vector lines = (java.util.Vector) Play.get(game, "menuItems");
        StringBuffer text = new StringBuffer();
        for (int n = 0; lines != null && n < lines.size(); n++) {
            text.append(lines.elementAt(n));
        }
        return text.toString().replace(" ", "");
    }
}
