/*
 * Checks the line wrapper and the strings of all five languages. The wrapper breaks after the last
 * space or ~ that fits, prints a ~ used as a break as a hyphen and drops an unused one, keeps an
 * unbreakable word whole and honours newlines. Each language is then loaded in turn and checked
 * for the numbered placeholders its format strings need and for distinct labels within each menu.
 * The test ends back on English.
 */
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Text wrapping, and the five languages' strings as the code uses them. */
public class TextTest extends InGame {
    @Before
    public void start() {
        begin(Play.fresh().skipSplash());
        play.midlet.paused = true;
    }

    @Test
    public void linesBreakAfterTheLastBreakThatFitsAndAtNewLines() {
        assertEquals(Arrays.asList("one two ", "three", "four"),
                wrap("one two three four", game.font.stringWidth("one two")));
        assertEquals(Arrays.asList("a b", "c d"), wrap("a b\nc d", 1000));
        // A word wider than the limit with no break point stays whole on one line.
        assertEquals(Arrays.asList("Lemmingsarecute"), wrap("Lemmingsarecute", 10));
        // The width fits "x aaaa-", so the word breaks at its ~, which shows as a hyphen.
        assertEquals(Arrays.asList("x aaaa-", "bb cc"), wrap("x aaaa~bb cc", game.font.stringWidth("x aaaa-")));
        assertEquals(Arrays.asList("ab c"), wrap("a~b c", 1000));
    }

    /**
     * Each pair is a text key and the number of placeholders it must hold, %1 up to %n; for
     * example, key 18 needs %1 to %5.
     */
    private static final int[][] PLACEHOLDERS = {{0, 3}, {9, 1}, {12, 2}, {13, 1}, {14, 1}, {15, 1}, {17, 1},
            {18, 5}, {19, 5}, {20, 5}, {21, 5}, {22, 5}, {23, 5}, {116, 1}, {117, 1}, {118, 1}, {119, 1}, {120, 1},
            {134, 1}, {135, 1}, {136, 1}, {150, 1}, {151, 1}, {152, 1}, {174, 1}, {187, 1}, {189, 1}, {190, 1},
            {191, 1}, {192, 1}, {193, 1}, {194, 1}, {211, 1}};
    /**
     * Each row lists the text keys shown together in one menu, whose labels must differ in every
     * language.
     */
    private static final int[][] MENUS = {{93, 85, 101, 82, 70, 89, 67, 53, 87}, {93, 86}, {78, 87}, {94, 96, 95},
            {98, 69, 59}, {97, 69, 59}, {62, 63, 68, 64, 99}, {85, 67}, {105, 80}, {72, 73, 74, 75, 76, 77}};

    @Test
    public void everyLanguageHoldsItsPlaceholdersAndTellsMenuEntriesApart() {
        for (String language : new String[]{"en", "fr", "de", "it", "es"}) {
            Text.loadLanguage(language);
            for (int[] key : PLACEHOLDERS) {
                for (int n = 1; n <= key[1]; n++) {
                    assertTrue(language + " " + key[0], Text.get(key[0]).indexOf("%" + n) >= 0);
                }
            }
            for (int[] menu : MENUS) {
                HashSet labels = new HashSet();
                for (int key : menu) {
                    labels.add(Text.get(key));
                }
                // A duplicate label would shrink the set below the row's length.
                assertEquals(language + " " + Arrays.toString(menu), menu.length, labels.size());
            }
        }
        Text.loadLanguage("en");
        // %1 and %2 are filled in order, with 2000 and then 10.
        assertEquals("Fly above 2000: 10", Text.format(12, 2000, 10));
        assertEquals("Code: 123", Text.format(9, "123"));
    }
}
