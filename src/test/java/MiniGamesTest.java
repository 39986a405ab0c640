/*
 * Drives GameScreen directly: each test builds it for one mode and level, loads its resources and
 * calls update with chosen key bits and frame times, so no real time passes. Fields are set by
 * reflection to put the player at a winning or losing spot. assertEnd then checks subState 4, the
 * end code and that exactly that many gems were added. Two frames with key bit 1 after an end
 * start the next round, so most tests also play a losing round on the same screen.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mini games' rules, each game driven frame by frame on the started game (whose own frame
 * loop is paused), with the keys a player holds.
 */
public class MiniGamesTest extends InGame {
    @Before
    public void start() {
        begin(Play.fresh().skipSplash());
        play.midlet.paused = true;
    }

    /** Opens the mini game and plays its first round, past the intro. */
    private void open(int mode, int level) throws Exception {
        // A negative level picks the constructor without a level argument.
        screen = level < 0 ? new GameScreen(mode, game) : new GameScreen(mode, game, level);
        screen.loadResources();
        // One 40 ms frame with bit 1 held and pressed must leave the intro; the assertion stops a
        // test that would otherwise run on the intro.
        frame(1, 40);
        assertEquals(1, at("subState"));
    }

    /** One frame of dt ms with these key bits held, and pressed in this frame. */
    private void frame(int keys, int dt) {
        // Both masks get the same bits, so a held key also counts as a fresh press in every frame
        // it is held.
        game.heldKeys = keys;
        game.pressedKeys = keys;
        screen.update(dt);
    }

    private void put(String field, int value) {
        Play.set(screen, field, Integer.valueOf(value));
    }

    /**
     * The caller tracks the gem count: each test's first round starts at 50 and its second at 50
     * plus the first award, e.g. 65 after digging's 15.
     */
    private void assertEnd(int award, int gemsBefore) {
        assertEquals(4, at("subState"));
        assertEquals(award, at("endCode"));
        assertEquals(gemsBefore + award, game.gems);
    }

    @Test
    public void diggingWinsAtASparkleAndLosesWhenTheTimeRunsOut() throws Exception {
        open(0, -1);
        Play.call(screen, "setPhase", Integer.valueOf(4));
        int[] pointX = (int[]) Play.get(screen, "pointX");
        int[] pointY = (int[]) Play.get(screen, "pointY");
        // Positions carry 10 fraction bits, so a point's pixel position is shifted left by 10 to
        // place the player on it.
        put("playerX", pointX[2] << 10);
        put("playerY", pointY[2] << 10);
        frame(0, 40);
        assertEnd(15, 50);
        // Skill level 0 reads 30 after the 15-gem win here and 12 after keep calm's 6.
        assertEquals(30, game.skillLevels[0]);

        frame(1, 40);
        frame(1, 40);
        // After 44 one-second frames the round is still on, and the 45th ends it with no award.
        for (int n = 0; n < 44; n++) {
            frame(0, 1000);
        }
        assertEquals(1, at("subState"));
        frame(0, 1000);
        assertEnd(0, 65);
    }

    @Test
    public void keepCalmWinsWhenTheCodeIsTypedBeforeTheAlarm() throws Exception {
        open(1, -1);
        Play.set(screen, "variant", Byte.valueOf((byte) 1));
        String code = (String) Play.get(screen, "code");
        for (int n = 0; n < code.length(); n++) {
            // Each digit of the code is sent as its mask from digitKeyMasks, one frame per digit.
            frame(LemmingGame.digitKeyMasks[code.charAt(n) - '0'], 40);
        }
        // Typing the whole code drops variant from 1 to 0. The 20 s frame then reaches subState 2,
        // and 2001 ms more ends the round with 6 gems; untyped, the same frames end with none.
        assertEquals(0, at("variant"));
        frame(0, 20000);
        assertEquals(2, at("subState"));
        frame(0, 2001);
        assertEnd(6, 50);
        assertEquals(12, game.skillLevels[0]);

        frame(1, 40);
        frame(1, 40);
        Play.set(screen, "variant", Byte.valueOf((byte) 1));
        frame(0, 20000);
        frame(0, 2001);
        assertEnd(0, 56);
    }

    @Test
    public void fallWinsOutOfTheBottomAndLosesOnAWall() throws Exception {
        open(2, 0);
        // A player one pixel below the map's last row, mapRows tiles of 16 pixels, wins the fall.
        put("playerY", (game.mapRows * 16 + 1) << 10);
        frame(0, 40);
        assertEnd(3, 50);

        frame(1, 40);
        frame(1, 40);
        put("playerX", 0);
        put("playerY", 5 * 16 << 10);
        // With gameCheat on, the frame at the wall spot keeps the round going; the same frame with
        // it off ends the round with no award.
        game.gameCheat = true;
        frame(0, 40);
        assertEquals(1, at("subState"));
        game.gameCheat = false;
        frame(0, 40);
        assertEnd(0, 53);
    }

    @Test
    public void runWinsAtTheEndOfTheTrackAndLosesAtItsFirstObstacle() throws Exception {
        open(3, 0);
        put("playerX", (game.mapCols - 3) * 16 << 10);
        frame(0, 40);
        assertEnd(3, 50);

        frame(1, 40);
        frame(1, 40);
        byte[] map = (byte[]) Play.get(screen, "tileMap");
        int cols = game.mapCols;
        int x = 10;
        // Advances x while the tile four rows above the bottom at column x-1 is empty and the tile
        // two rows above at column x is filled. The player is then placed 15 pixels left of the
        // middle of the column where this first fails.
        while (map[(game.mapRows - 4) * cols + x - 1] == 0 && map[(game.mapRows - 2) * cols + x] != 0) {
            x++;
        }
        put("playerX", (x * 16 + 8 - 15) << 10);
        for (int n = 0; n < 100 && at("subState") == 1; n++) {
            frame(0, 40);
        }
        assertEnd(0, 53);
    }

    @Test
    public void jetpackRanksTheRoundsHeight() throws Exception {
        open(4, -1);
        for (int n = 0; n < 2000 && at("subState") == 1; n++) {
            // Key bit 1 is pressed every tenth frame, for at most 2000 frames, until subState
            // leaves 1.
            frame(n % 10 == 0 ? 1 : 0, 40);
        }
        assertEquals(3, at("subState"));
        assertEquals(0, at("shotsLeft"));
        int height = at("maxDistance") >> 10;
        assertTrue(height > 0);
        assertEquals(height, game.bestDistance);
        frame(1, 40);
        // The award steps with height: above 2000 gives 10, above 1800 gives 6, above 1500 gives
        // 3, and anything else 0, so the 1801 set below yields 6.
        assertEnd(height > 2000 ? 10 : height > 1800 ? 6 : height > 1500 ? 3 : 0, 50);

        frame(1, 40);
        frame(1, 40);
        Play.set(screen, "subState", Byte.valueOf((byte) 3));
        put("maxDistance", 1801 << 10);
        frame(1, 40);
        assertEquals(6, at("endCode"));
    }

    @Test
    public void aimingGameHitsTheTargetOrMissesBackToTheAimAndLooksAround() throws Exception {
        open(5, 0);
        frame(1, 40);
        frame(1, 40);
        assertEquals(2, at("phase"));
        // A shot starts 16 pixels right of and 12 below the player.
        assertEquals((at("playerX") >> 10) + 16, at("shotX") >> 10);
        assertEquals((at("playerY") >> 10) + 12, at("shotY") >> 10);

        // A shot one pixel under groundY with no vertical speed lands, going back to phase 0 while
        // the round stays on.
        put("shotY", (at("groundY") + 1) << 10);
        put("velY", 0);
        frame(0, 1);
        assertEquals(0, at("phase"));
        assertEquals(1, at("subState"));

        // Key bit 16 enters phase 3, where a 400 ms frame moves viewY by -40. Key bit 2 then
        // returns to phase 0 with subState 5, and bit 1 resumes the round.
        frame(16, 40);
        assertEquals(3, at("phase"));
        int viewY = game.viewY;
        frame(16, 400);
        assertEquals(viewY - 40, game.viewY);
        frame(2, 40);
        assertEquals(0, at("phase"));
        assertEquals(5, at("subState"));
        frame(1, 40);
        assertEquals(1, at("subState"));

        frame(1, 40);
        frame(1, 40);
        put("shotX", at("targetX") << 10);
        put("shotY", at("targetY") << 10);
        put("velX", 0);
        put("velY", 0);
        frame(0, 1);
        assertEnd(3, 50);
    }
}
