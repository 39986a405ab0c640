/*
 * Calls hideNotify to act as losing the screen. On the meadow this pauses the midlet and shows a
 * one-entry pause menu; in a running mini game it moves the game screen to subState 5. In both
 * cases showNotify followed by Fire returns play to where it was.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 14: losing the screen opens the pause menu, or in a mini game its options menu. */
public class PauseTest extends InGame {
    @Test
    public void losingTheScreenPausesTheMeadowAndTheMiniGame() {
        tameGame("Al");
        game.hideNotify();
        assertTrue(play.midlet.paused);
        assertEquals(Text.get(199), game.messageText);
        assertEquals(Arrays.asList(Text.get(58)), play.items());
        game.showNotify();
        play.key(Play.FIRE);
        assertEquals(0, game.subState);

        play.menu(Text.get(85), Text.get(72), Text.get(85));
        Play.until("the game", () -> game.subState == 5);
        GameScreen screen = (GameScreen) get("gameScreen");
        play.key(Play.SOFT_LEFT);
        Play.until("the round", () -> ((Number) Play.get(screen, "subState")).intValue() == 1);
        game.hideNotify();
        assertEquals(5, ((Number) Play.get(screen, "subState")).intValue());
        game.showNotify();
        play.key(Play.FIRE);
        assertEquals(1, ((Number) Play.get(screen, "subState")).intValue());
    }
}
