import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: the cheats a player named IFONE gets. */
public class CheatsTest {
    private Play play;

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void animationTestModePlaysEachAnimationAndGameCheatToggles() {
        play = Play.newGame("ifone");
        final LemmingGame game = play.game;
        assertTrue(game.cheatsEnabled);

        play.menu("Animation test mode (cheat)");
        assertEquals(11, game.screenState);
        play.key('6');
        assertEquals(game.pet.animationKeys[1], game.pet.animationKeys[game.pet.currentAnimation]);
        play.key('4');
        play.key('4');
        int last = game.pet.animationKeys.length - 1;
        assertEquals(game.pet.animationKeys[last], game.pet.animationKeys[game.pet.currentAnimation]);
        play.key(Play.SOFT_RIGHT);

        play.menu("Game cheat off (cheat)");
        assertTrue(game.gameCheat);
        play.choose("Game cheat on (cheat)");
        assertFalse(game.gameCheat);
    }
}
