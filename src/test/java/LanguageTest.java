/*
 * Starts on an empty store with a German device locale, where the first prompt is German and the
 * list offers five languages, then picks French and goes through the intro and naming in French.
 * It then switches to Italian and to Spanish through Options, checking a Text lookup each time.
 * Finally it restarts on the same store to show the Spanish choice is kept.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the language, chosen on the first start and later from Options. */
public class LanguageTest extends InGame {
    @Test
    public void firstStartOffersFiveLanguagesInTheDevicesOwnAndOptionsChangesIt() {
        begin(Play.fresh("de-DE").skipSplash());
        assertEquals("Sprache", game.messageText);
        assertEquals(java.util.Arrays.asList("English", "Français", "Italiano", "Deutsch", "Español"), play.items());

        play.choose("Français");
        assertEquals("fr", game.languageCode);
        play.untilMessage(179);
        assertTrue(Text.get(179).startsWith("Un lemming sauvage"));
        play.key(Play.SOFT_LEFT);
        play.untilScreenState(3);
        play.key(Play.SOFT_LEFT);
        play.answer("Al");

        play.menu("Options", "Langue");
        play.choose("Italiano");
        assertEquals("it", game.languageCode);
        assertEquals("Menu", game.messageText);
        assertEquals("Negozio", Text.get(93));
        play.choose("Opzioni");
        play.choose("Lingua");
        play.choose("Español");
        assertEquals("Tienda", Text.get(93));
        play.key(Play.SOFT_RIGHT);

        startAgain();
        assertEquals("es", game.languageCode);
        assertEquals("Tienda", Text.get(93));
    }
}
