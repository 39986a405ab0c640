/*
 * The first test feeds a new lemming with bought seeds and checks the refusal, the question
 * screen, the sign sliding down to the ground line, and the wildness check at 200 or less. The
 * second test turns tameMode off and sets a very high wildness. It checks the refusal, then eating
 * once wildness is zeroed, then a refusal again at 800.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: a wild lemming refuses; the question; the sign; tamed at a wildness of 200 or less. */
public class TamingTest extends InGame {
    /**
     * Buys the item one RIGHT from the shop's starting selection, the same item that costs 3 gems
     * in the second test.
     */
    private void buySeeds() {
        play.menu(Text.get(93));
        play.key(Play.RIGHT);
        play.key(Play.FIRE);
    }

    @Test
    public void refusalQuestionSignAndTamed() {
        begin(Play.newGame("Al"));
        buySeeds();
        play.untilMessage(176);
        // A refused item costs nothing, so the gems stay at the new game's 50.
        assertEquals(50, game.gems);
        play.key(Play.SOFT_LEFT);
        assertEquals(5, game.screenState);
        play.key(Play.DOWN);
        // 203 is just above the limit of 200 that the final assertion checks.
        game.wildness = 203;
        play.key(Play.FIRE);
        assertEquals(1, game.screenState);
        Play.until("the sign to come down", () -> intOf("slideY") == LemmingGame.groundY);
        // Gives the sign more than a second resting on the ground before FIRE is pressed.
        Play.pause(1100);
        play.key(Play.FIRE);
        play.untilMessage(180);
        assertTrue(game.wildness <= 200);

        play.key(Play.SOFT_LEFT);
        play.menu(Text.get(85));
        assertEquals(Text.get(85), game.messageText);
    }

    @Test
    public void wildLemmingRefusesAndTheQuestionOffersToTryAgain() {
        begin(Play.newGame("Al"));
        Play.set(game, "tameMode", Boolean.FALSE);
        game.wildness = 1000;
        buySeeds();
        Play.until("the question", () -> game.screenState == 5);
        assertEquals(50, game.gems);
        game.wildness = 0;
        play.key(Play.FIRE);
        Play.until("the seeds eaten", () -> game.gems == 47);

        game.wildness = 800;
        play.menu(Text.get(86));
        play.untilMessage(177);
    }
}
