/*
 * Opens Options on a new game and turns sound off. The level reads 0 and stays 0 after loadGame,
 * even though it was set to 3 in between, so the save keeps it. It then shows the information,
 * help and about texts, the last formatted with the app's name and version.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 10: sound on and off, kept in the save; information, help and about. */
public class OptionsTest extends InGame {
    @Test
    public void soundInformationHelpAndAbout() {
        begin(Play.newGame("Al"));
        play.menu(Text.get(82));
        assertEquals(Arrays.asList(Text.get(98), Text.get(69), Text.get(59)), play.items());
        play.choose(Text.get(98));
        assertEquals(0, Sound.getSoundLevel());
        assertEquals(Text.get(97), play.items().elementAt(0));
        Sound.setSoundLevel(3);
        Play.call(game, "loadGame");
        assertEquals(0, Sound.getSoundLevel());

        play.choose(Text.get(59));
        assertEquals(Text.get(1), game.messageText);
        play.key(Play.SOFT_LEFT);
        play.menu(Text.get(67));
        assertEquals(Text.get(24), game.messageText);
        play.key(Play.SOFT_LEFT);
        play.menu(Text.get(53));
        assertEquals(Text.getString(0, new String[]{"Lemming Games", "Love A Lemming", "1.0.12"}), game.messageText);
        assertEquals(Arrays.asList("Love A Lemming", "Version 1.0.12", "Lemming Games"), get("menuItems"));
    }
}
