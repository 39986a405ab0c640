/*
 * Starts from a fresh install and walks through the two splash screens with key presses. It then
 * checks the meadow: the canvas size, the lemming resting on the ground line, the bee and clouds
 * moving, and sampled pixels of one painted frame. pixel reads a single RGB value from an
 * off-screen image for those colour checks.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: two splash screens, then the meadow with the lemming, clouds, bee and stats bar. */
public class StartTest extends InGame {
    @Test
    public void splashScreensAKeySkipsThenTheMeadow() {
        begin(Play.fresh());
        Play.until("the first splash", () -> game.currentScreen == 0);
        assertEquals(0, intOf("splashIndex"));
        assertTrue(play.midlet.display.getCurrent() == game);
        play.key('5');
        assertEquals(1, intOf("splashIndex"));
        play.key('5');
        Play.until("the meadow", () -> game.currentScreen == 1 && game.ready);
        // The host lays the canvas out at the size it reports, the game's 240 x 299.
        assertEquals(240, game.screenWidth);
        assertEquals(299, game.screenHeight);

        play.key(Play.SOFT_LEFT);
        play.untilMessage(179);
        assertNotNull(game.pet);
        // The pet's top edge sits its own height above groundY, so its bottom edge lies on the
        // ground line.
        assertEquals(LemmingGame.groundY - game.pet.height, game.pet.offsetY);
        int beeX = game.beeX;
        int beeY = game.beeY;
        // The array is cloned because comparing against the live array would always be equal if
        // the game updates it in place.
        int[] clouds = ((int[]) get("cloudX")).clone();
        Play.until("the bee and the clouds to move", () -> (game.beeX != beeX || game.beeY != beeY)
                && !Arrays.equals(clouds, (int[]) get("cloudX")));

        Image screen = Image.createImage(240, 299);
        game.paint(screen.getGraphics());
        // The pixel is sampled at the pet's horizontal centre, 4 pixels above the ground line.
        assertEquals(0xB07A40, pixel(screen, game.pet.offsetX + game.pet.width / 2, LemmingGame.groundY - 4));
        assertEquals(0x00ED16, pixel(screen, 4, 3));
        assertEquals(0x3399FE, pixel(screen, 30, 170));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB values, so masking with 0xffffff drops the alpha byte and leaves
        // plain RGB for the comparisons.
        return rgb[0] & 0xffffff;
    }
}
