/*
 * Plays a new game for a player named ifone, for whom cheatsEnabled is set. It then works through
 * the cheat entries of the main menu in one session: animation test, taming and untaming, the game
 * cheat toggle, gems and a reward, speed, text, and neglect. Each step opens its entry with
 * Play.menu or Play.choose and checks the game fields that changed. A soft key then returns to the
 * meadow before the next menu call. The last step saves, restarts on the same record store and
 * expects the run-away note.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: the cheats a player named IFONE gets. */
public class CheatsTest extends InGame {
    @Test
    public void cheatsOfAPlayerNamedIfone() {
        begin(Play.newGame("ifone"));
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

        play.menu("Tame lemming (cheat)");
        play.untilMessage(180);
        assertTrue(game.wildness <= 200);
        play.key(Play.SOFT_LEFT);
        play.menu("Untame lemming (cheat)");
        assertEquals(500, game.wildness);

        play.menu("Game cheat off (cheat)");
        assertTrue(game.gameCheat);
        play.choose("Game cheat on (cheat)");
        assertFalse(game.gameCheat);
        play.key(Play.SOFT_RIGHT);

        play.menu("Give 1000 Gems(cheat)");
        // 1050 is the 1000 given on top of the 50 gems a new game starts with, the same starting
        // count MiniGamesTest and NeedsTest assume.
        assertEquals(1050, game.gems);
        play.choose("Give reward (cheat)");
        assertEquals(1, game.rewardsClaimed);
        play.key(Play.SOFT_LEFT);

        play.menu("Speed Up(cheat)");
        assertFalse(LemmingGame.normalSpeed);
        assertEquals(1025, game.gameSpeedMs);
        play.choose("Reset Speed");
        assertTrue(LemmingGame.normalSpeed);
        play.key(Play.SOFT_RIGHT);

        play.menu("Text Cheat(cheat)");
        assertEquals(Text.get(0), game.messageText);
        play.key(Play.SOFT_LEFT);
        play.key(Play.SOFT_LEFT);
        assertEquals(Text.get(1), game.messageText);
        game.readingText = false;
        play.key(Play.SOFT_LEFT);

        play.menu("Neglect (cheat)");
        for (int need = 0; need < 5; need++) {
            assertEquals(0, game.needLevels[need]);
        }
        play.key(Play.SOFT_LEFT);
        game.saveGame();
        startAgain();
        assertRanAway();
    }
}
