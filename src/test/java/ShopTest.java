import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: the shop, browsed with the arrow keys. */
public class ShopTest {
    private Play play;

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void browseBuyAndRefuseWithTooFewGems() {
        play = Play.newGame("Al");
        final LemmingGame game = play.game;
        game.wildness = 0;
        Play.set(game, "tameMode", Boolean.FALSE);
        play.menu(Text.get(93));
        assertEquals(1, game.subState);
        assertEquals(10, Play.get(game, "selectedIndex"));

        play.key(Play.RIGHT);
        assertEquals(0, Play.get(game, "selectedIndex"));
        assertEquals(Text.get(57), game.leftOverlayText);
        play.key(Play.LEFT);
        play.key(Play.LEFT);
        assertEquals(9, Play.get(game, "selectedIndex"));
        play.key(Play.RIGHT);
        play.key(Play.RIGHT);

        final int food = game.needLevels[0];
        play.key(Play.FIRE);
        Play.until("the purchase", new Play.Check() {
            public boolean ok() {
                return game.gems == 47;
            }
        });
        assertEquals(food + (2 << 12), game.needLevels[0]);
        assertEquals("eat", game.pet.animationKeys[game.pet.currentAnimation]);

        game.gems = 2;
        play.menu(Text.get(93));
        play.key(Play.RIGHT);
        play.key(Play.FIRE);
        play.untilMessage(184);
        assertEquals(2, game.gems);
        assertTrue(game.needLevels[0] <= food + (2 << 12));
    }
}
