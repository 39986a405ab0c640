/*
 * Sets every saved field of a new game to a distinct value, quits through the menus and starts the
 * game again from the record store. It then checks that each field came back unchanged. The only
 * link between the two begin calls is what the game persisted.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 13: the game is kept in the record store and restored, field by field, on the next start. */
public class SaveLoadTest extends InGame {
    @Test
    public void quitSavesAndTheNextStartRestoresEveryField() {
        begin(Play.newGame("Al"));
        long now = System.currentTimeMillis();
        game.nickname = "Ally";
        // 200 days after the epoch is 17,280,000,000 ms, so the long literal keeps the product
        // from overflowing int.
        game.birthDate.setTime(86400000L * 200);
        // Need levels carry 12 fraction bits, so 10 << 12 is level 10. The + 1 on the second entry
        // checks that the fractional bits survive the save.
        int[] needs = {10 << 12, (20 << 12) + 1, 30 << 12, 40 << 12, 0};
        // Mixes -1 entries with one real timestamp a second old, so both kinds must make the round
        // trip.
        long[] emptySince = {-1L, -1L, -1L, -1L, now - 1000};
        int[] skills = new int[13];
        for (int n = 0; n < 13; n++) {
            skills[n] = 100 + n;
        }
        System.arraycopy(needs, 0, game.needLevels, 0, 5);
        System.arraycopy(emptySince, 0, game.needEmptySince, 0, 5);
        System.arraycopy(skills, 0, game.skillLevels, 0, 13);
        game.gems = 77;
        game.wildness = 150;
        // Thirty days is 30 * 24 * 60 * 60000 = 2,592,000,000 ms, past int range, hence the 30L.
        game.startTimeMs = now - 30L * 24 * 60 * 60000;
        game.rewardsClaimed = 2;
        Sound.setSoundLevel(0);
        Play.set(game, "firstVisit", Boolean.FALSE);
        game.languageCode = "de";
        game.saveVersion = 3;

        play.menu(Text.get(87));
        assertEquals(Text.get(55), game.messageText);
        play.choose(Text.get(80));
        assertEquals(Text.get(52), game.messageText);
        play.choose(Text.get(87));
        play.choose(Text.get(105));
        play.stop();

        // The level changes before the restart, so the later check for 0 can only pass if the
        // saved value is read back.
        Sound.setSoundLevel(3);
        // en-US is passed as the start locale, yet German text is expected below, so the saved
        // language code must win over it.
        begin(Play.start("en-US").skipSplash());
        assertEquals(10, game.screenState);
        assertEquals("Al", game.playerName);
        assertEquals("Ally", game.nickname);
        assertEquals(86400000L * 200, game.birthDate.getTime());
        assertArrayEquals(needs, game.needLevels);
        assertArrayEquals(emptySince, game.needEmptySince);
        assertArrayEquals(skills, game.skillLevels);
        assertEquals(77, game.gems);
        assertEquals(150, game.wildness);
        assertEquals(now - 30L * 24 * 60 * 60000, game.startTimeMs);
        assertEquals(2, game.rewardsClaimed);
        assertEquals(0, Sound.getSoundLevel());
        assertFalse(((Boolean) get("firstVisit")).booleanValue());
        assertEquals("de", game.languageCode);
        assertEquals("Laden", Text.get(93));
        assertEquals(3, game.saveVersion);
    }
}
