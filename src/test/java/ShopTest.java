/*
 * Opens the shop and browses its items with the arrow keys, including wrap-around at both ends. It
 * buys one item and checks the food need and the gem count. It then shows that a purchase with too
 * few gems changes nothing.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: the shop, browsed with the arrow keys. */
public class ShopTest extends InGame {
    @Test
    public void browseBuyAndRefuseWithTooFewGems() {
        tameGame("Al");
        play.menu(Text.get(93));
        assertEquals(1, game.subState);
        // The selection starts on 10. One RIGHT wraps it to 0, and two LEFTs from 0 land on 9, so
        // the list runs from 0 to 10.
        assertEquals(10, intOf("selectedIndex"));

        play.key(Play.RIGHT);
        assertEquals(0, intOf("selectedIndex"));
        assertEquals(Text.get(57), game.leftOverlayText);
        assertEquals(wrapped(Text.get(35), 80), get("menuItems"));
        play.key(Play.LEFT);
        play.key(Play.LEFT);
        assertEquals(9, intOf("selectedIndex"));
        assertEquals(wrapped(Text.get(44), 80), get("menuItems"));
        play.key(Play.RIGHT);
        play.key(Play.RIGHT);

        final int food = game.needLevels[0];
        play.key(Play.FIRE);
        Play.until("the purchase", () -> game.gems == 47);
        // The purchase adds 2 << 12 = 8192 to the food need, which is two whole levels.
        assertEquals(food + (2 << 12), game.needLevels[0]);
        assertEquals("eat", game.pet.animationKeys[game.pet.currentAnimation]);

        game.gems = 2;
        play.menu(Text.get(93));
        play.key(Play.RIGHT);
        play.key(Play.FIRE);
        // With only 2 gems the same item is refused: message 184 shows, and neither the gems nor
        // the food level move.
        play.untilMessage(184);
        assertEquals(2, game.gems);
        assertEquals(food + (2 << 12), game.needLevels[0]);
    }
}
