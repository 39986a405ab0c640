import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 5: cheering the lemming up with the right soft key on the meadow. */
public class CheerUpTest extends InGame {
    @Test
    public void cheerUpCutsWildnessAndMakesItHappier() {
        begin(Play.newGame("Al"));
        assertEquals(Text.get(84), game.rightOverlayText);
        int happiness = game.needLevels[4];
        play.key(Play.SOFT_RIGHT);
        // One cheer-up takes the new lemming's wildness down to 760.
        assertEquals(760, game.wildness);
        // Happiness is need 4 and gains one whole unit: 1 << 12 = 4096 in the needs' fixed-point
        // scale.
        assertEquals(happiness + (1 << 12), game.needLevels[4]);
    }
}
