/*
 * Plays a tame game's meadow and forces the game's own timers to zero, so that moods, remarks,
 * walks and need decay happen within seconds. The first loop waits for the lemming to leave its
 * still animation. It accepts either one of the current mood animations or screen state 9, which
 * walkBack ends by waiting for the walk off the right edge and pressing the right soft key. The
 * needs are then raised to 80 to get the happy moods, a remark is forced, a walk is started
 * directly, and one decay tick is checked.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: moods and remarks, walking off and back, and needs that fall with time. */
public class IdleLifeTest extends InGame {
    private String playing() {
        return game.pet.animationKeys[game.pet.currentAnimation];
    }

    /** Sends the lemming back from its walk off the right edge, with the game's own speed-up. */
    private void walkBack() {
        LemmingGame.normalSpeed = false;
        game.gameSpeedMs = 400;
        Play.until("the lemming to walk off", () -> game.walkX == game.screenWidth << 12);
        play.key(Play.SOFT_RIGHT);
        Play.until("the lemming back", () -> game.screenState == 0);
        LemmingGame.normalSpeed = true;
    }

    @Test
    public void moodsRemarksWalksAndDecay() {
        tameGame("Al");
        // Every need starts at 39, under 40: the lemming shows its unhappy moods.
        assertEquals(Arrays.asList("hungry", "thirsty", "yawn", "sick1", "cry", "angry"), game.currentMoods);
        while (game.screenState == 0 && playing().equals("still")) {
            game.moodTimer = 0;
            Play.pause(20);
        }
        assertTrue(game.screenState == 9 || game.currentMoods.contains(playing()));
        if (game.screenState == 9) {
            walkBack();
        }

        for (int need = 0; need < 5; need++) {
            game.needLevels[need] = 80 << 12;
        }
        Play.call(game, "refreshMoods");
        assertEquals(Arrays.asList("full", "smile"), game.currentMoods);

        while (game.screenState != 2) {
            game.behaviorTimer = 0;
            Play.pause(20);
            if (game.screenState == 3) {
                play.key(Play.SOFT_RIGHT);
            }
        }
        assertEquals(0, intOf("textVariant"));
        assertEquals(wrap(Text.format(116, "Al"), game.bubbleWidth - 20), get("menuItems"));
        play.untilScreenState(0);

        Play.call(game, "setScreenState", Integer.valueOf(9));
        assertEquals("walk", playing());
        walkBack();
        assertEquals((game.screenWidth - game.pet.width) / 2, game.pet.offsetX);

        int[] before = game.needLevels.clone();
        game.decayTimer = 0;
        Play.until("a minute's decay", () -> game.needLevels[2] < before[2]);
        // Levels are stored shifted left by 12, so need 2 loses 4096, one whole point, plus 103 in
        // that one tick.
        assertEquals(before[2] - 4096 - 103, game.needLevels[2]);
        for (int need = 0; need < 5; need++) {
            assertTrue(game.needLevels[need] < before[need]);
        }
    }
}
