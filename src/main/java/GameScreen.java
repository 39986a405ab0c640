/*
 * Runs six different mini-games in one class, chosen by mode 0 to 5, and each mode has its own
 * branch in loadResources, initState, update, paint and dispose. loadResources must run before
 * update or paint, because it creates the sprites and maps those methods use, and it ends by
 * calling initState to start a round. subState is shared by every mode: 0 is the intro countdown,
 * 1 is play, 4 is the result after endLevel and 5 is the options menu, while modes 1 and 4 add
 * their own values 2 and 3. Positions and speeds mostly use fixed point with 10 fraction bits, so
 * a value shifted right by 10 is a pixel. Tuning comes from static tables indexed by mode in init,
 * or by level in the per-mode code.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single instance holds fields for all six modes, but only the branch for the current mode fills
 * its sprites and images, so the code for one mode must not touch another mode's sprites, which
 * stay null.
 */
public final class GameScreen {
    /**
     * Selects the mini-game, 0 to 5. init uses it to index every per-mode table, so a value
     * outside that range throws there.
     */
    private int mode;
    private int cloudCount;
    /**
     * Indexed by mode. Modes 2 and 4 divide the map height by this count when spacing clouds, so
     * their entries must stay non-zero.
     */
    private static final int[] cloudCounts = {0, 0, 20, 50, 20, 5};
    private int[] sizesW;
    private int[] sizesH;
    /**
     * Sprite sizes per mode. Modes 2, 3 and 5 pick the entry by level 0 to 2, and mode 0 reads
     * only entry 0. The rows for modes 1 and 4 are null, so sizesW and sizesH are null in those
     * modes and must not be read there.
     */
    private static final int[][] sizeTableW = {{24}, null, {31, 42, 36}, {30, 28, 30}, null, {32, 32, 29}};
    private static final int[][] sizeTableH = {{18}, null, {64, 56, 29}, {30, 31, 29}, null, {24, 31, 31}};
    /**
     * Second argument to SpriteSheet.play in the mode 0 and mode 3 animations; the table gives 20
     * and 8 for those modes and 0 for the rest.
     */
    private int pace;
    private static final int[] paceTable = {20, 0, 0, 8, 0, 0};
    /**
     * Result of the last round, stored by endLevel and drawn by paint while subState is 4; 0 means
     * no points.
     */
    private byte endCode;
    /**
     * Keys pressed this frame, copied from game.pressedKeys at the start of update. The menu code
     * clears it to 0, so a single press is not handled twice in the same frame.
     */
    private int keyState;
    /**
     * Keys held down, copied from game.heldKeys each frame; steering, aiming and free camera
     * movement read this field instead of keyState.
     */
    private int inputState;
    private byte subState;
    /**
     * Together with savedTitle and savedSubtitle, records what to restore when the options menu
     * closes.
     */
    private byte savedSubState;
    /**
     * Intro countdown in ms. initState sets it to 3000 for modes 0 to 4 but to 0 for mode 5, so
     * mode 5 leaves the intro on the first update with a positive dt.
     */
    private int stateTimer;
    private LemmingGame game;
    private String savedTitle;
    private String savedSubtitle;
    private String[] menuItems;
    private int menuIndex;
    private String timeText;
    /**
     * remainingTime counts down in ms, and shownTime is the value last formatted into timeText, so
     * the text is only rebuilt after more than a second has passed.
     */
    private int remainingTime;
    private int shownTime;
    /**
     * Player position in 1/1024 px. In mode 0 the pixel point is the bottom centre of the sprite;
     * in modes 2, 3 and 5 it is the sprite's top-left corner.
     */
    private int playerX;
    private int playerY;
    private SpriteSheet playerSprite;
    private Actor characterActor;
    /**
     * Mode 1 countdown in ms: first the time until the alarm in subState 1, then the 2000 ms alarm
     * in subState 2. paint also reads it to blink the flame every 150 ms.
     */
    private int alarmTimer;
    /**
     * Mode 1 state: 0 plays the sweating animation, and 1 shows the code to enter together with
     * the arrow image.
     */
    private byte variant;
    /**
     * Digits the player must enter in mode 1. Digits are replaced by '.' as they are matched, and
     * codeIndex is the next position to compare.
     */
    private String code;
    private int codeIndex;
    private static final String[] fallImagePaths = {"/flfb.png", "/flfp.png", "/flfh.png"};
    private static final int[] loopFrames = {0, 1, 2, 3, 4, 5};
    private static final int[] swingFrames = {0, 1, 2, 3, 2, 1};
    /**
     * Map loaded by modes 2 and 3, laid out row by row so that cell (x, y) is at y * game.mapCols
     * + x. buildMap and initState write tiles into it after loading.
     */
    private byte[] tileMap;
    private int level;
    private int[] corridorLeft;
    private int[] corridorWidth;
    private int spriteW;
    private int spriteH;
    /**
     * Mode 5 camera centre in 1/1024 px. During play, update passes its pixel value to
     * game.setCamera every frame.
     */
    private int cameraY;
    private int cameraX;
    /**
     * Points for each level of mode 2, awarded when the player falls past the bottom of the map.
     */
    private static final int[] fallScores = {3, 6, 10};
    private int cloudTop;
    private int cloudMargin;
    private static final int[] cloudTops = {0, 0, 128, 0, 64, 32};
    private static final int[] cloudMargins = {0, 0, 96, 0, 96, 0};
    /**
     * Horizontal speed in 1/1024 px. In mode 2 it is added to playerX once per frame. In mode 3 it
     * is a rate per ms and is multiplied by dt, except while falling.
     */
    private int speed;
    /**
     * Vertical speed in 1/1024 px. Mode 3 adds it once per frame, while mode 4 scales it by dt and
     * divides by 1024.
     */
    private int verticalSpeed;
    private SpriteSheet digSprite;
    private SpriteSheet walkSprite;
    private SpriteSheet bubbleSprite;
    /**
     * Mode 0 time in ms until the next bubble. The value 0 means a bubble is currently playing at
     * one of the three points.
     */
    private int hintTimer;
    /**
     * Mode 0 hidden points below the ground, one for each pointScores entry; the player wins by
     * getting within 8 px of one.
     */
    private int[] pointX = new int[3];
    private int[] pointY = new int[3];
    private SpriteSheet tunnelSprite;
    /**
     * While this flag is set, paint skips rows groundY - 2 through groundY + 1. startJump clears
     * it and opens the two rows at the player's feet.
     */
    private boolean firstFrame;
    /**
     * Sub-step of play, numbered separately by each mode. setPhase starts the matching animation
     * or setup in modes 0, 3 and 5, while mode 4 assigns it directly.
     */
    private int phase;
    /**
     * Ground line: in pixels in modes 0, 3 and 5, but in 1/1024 px in mode 4, where it is compared
     * directly with playerY.
     */
    private int groundY;
    /**
     * Mode 0 off-screen image that holds the map, drawn once by initState; paint copies it and
     * then draws the dug rows over it.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private static final int[] walkLeftFrames = {8, 9, 10, 11, 12, 13, 14, 15};
    private static final int[] walkRightFrames = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] tunnelLeftFrames = {8, 9, 10, 11, 12, 13, 14, 15};
    private static final int[] tunnelRightFrames = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] digDownFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] gemFoundFrames = {0, 0, 1, 1};
    private static final int[] pointScores = {1, 5, 15};
    private static final int[] bubbleFrames = {0, 1, 2, 3, 2, 1, 0};
    private int screenWidth;
    private int screenHeight;
    private SpriteSheet winSprite;
    /**
     * Indexed by screen row. moveLeft, moveRight, advance and startJump change these spans, while
     * tryMoveLeft, tryMoveRight and tryTunnel only read them.
     */
    private int[] leftEdges;
    private int[] rightEdges;
    /**
     * Mode 2 level 2 steering acceleration per ms. Held keys set it to -4 or 4, and it keeps its
     * value after the keys are released.
     */
    private int steerRate;
    private static final String[] runImagePaths = {"/hlr.png", "/hls.png", "/hlski.png"};
    private static final int[] runScores = {3, 6, 10};
    private static final int[][] runFrames = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}, {0, 1, 2}};
    private static final int[][] slideFrames = {{6, 7, 8, 9}, {7}, {3}};
    private static final int[][] jumpFrames = {{10}, {8}, {4}};
    private static final int[][] fallFrames = {{10}, {8}, {4}};
    private static final int[] endFrames = {0, 1};
    /**
     * Mode 3 speed cap for each level, in 1/1024 px per ms. baseSpeed is a third of it, so level 0
     * ramps up by 34 per ms and reaches 102 within three ms.
     */
    private static final int[] maxSpeeds = {102, 102, 128};
    /**
     * Mode 3 starting vertical speed of a jump. With gravity 16 per ms, level 0 keeps rising until
     * 7168 / 16 = 448 ms of frames have passed.
     */
    private static final int[] jumpVelocity = {-7168, -7168, -6144};
    private static final int[] gravities = {16, 16, 15};
    private int progress;
    private int gravity;
    private int maxSpeed;
    private int baseSpeed;
    private static final int[] hopFrames = {1, 2, 3};
    private static final int[] walkFrames = {9, 10, 11};
    private static final int[] deathFrames = {12, 13};
    private static final int[] idleFrame = {0};
    /**
     * Mode 4 highest climb above the ground in this round, in 1/1024 px. The result panel and the
     * score use its pixel value.
     */
    private int maxDistance;
    /**
     * Mode 4 flag that tells phase 1 to restart the rising or falling animation after the vertical
     * direction has changed.
     */
    private boolean needsRedraw;
    private SpriteSheet flameSprite;
    /**
     * Mode 4 boosts remaining; initState resets it to 3, and paint draws one icon for each boost.
     */
    private byte shotsLeft;
    private Image lifeIcon;
    /**
     * Mode 4 index into scoreLimits and scoreRanks for the intro message. initState steps it back
     * by one each round and wraps from below 0 to 2, so rounds show entries 2, 1, 0, 2 and so on.
     */
    private int selectedIndex = 0;
    /**
     * Played once by fireShot. Phase 2 of mode 4 waits until it has finished before starting the
     * flame.
     */
    private static final int[] boostFrames = {4, 5, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 8};
    private static final int[] flameFrames = {0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Mode 4 distance thresholds in pixels, checked from the first entry. The first limit that is
     * exceeded picks the rank: with 1600 px, the 2000 and 1800 checks fail and 1500 passes, giving
     * 3.
     */
    private static final int[] scoreLimits = {2000, 1800, 1500};
    private static final byte[] scoreRanks = {10, 6, 3};
    /**
     * Mode 5 projectile size for each level; paint also uses it as the margin past the map edge
     * for the edge arrows.
     */
    private static final int[] shotWidths = {17, 24, 13};
    private static final int[] shotHeights = {17, 24, 13};
    /**
     * Added to velY per ms while a shot flies, in the same scale as velY.
     */
    private static final int[] shotGravities = {100, 100, 100};
    /**
     * Launch speed at full power for each level; setPhase case 2 scales it by aimPower.
     */
    private static final int[] rangeCap = {250, 250, 270};
    private Image windImage;
    private SpriteSheet windSprite;
    /**
     * Mode 5 horizontal acceleration added to velX per ms. Its size is windBase[level] plus
     * randomBelow(100), and its sign is chosen at random.
     */
    private int wind;
    private SpriteSheet shotSprite;
    private Image aimImage;
    /**
     * Aim direction in sinTable steps scaled by 1024, clamped to 0 through 131072 (128 steps).
     * initState starts it at 0 when the target lies to the right and at 128 steps when it lies to
     * the left.
     */
    private int aimAngle;
    /**
     * Charge level that moves between 0 and 143360 while phase 1 lasts; 143360 counts as full
     * power in both the stat bar and launchSpeed.
     */
    private int aimPower;
    /**
     * Change of aimPower per ms. It is reset to 160 each time charging starts and is negated at
     * either end, so one sweep from 0 to full takes 143360 / 160 = 896 ms.
     */
    private int aimStep;
    private Image crosshairImage;
    /**
     * Target centre in map pixels; a shot whose centre comes within 16 px of it scores.
     */
    private int targetX;
    private int targetY;
    private int shotX;
    private int shotY;
    /**
     * Shot velocity, scaled so that (velX * dt) >> 10 is the step in 1/1024 px for this frame.
     */
    private int velX;
    private int velY;
    private boolean showShot;
    /**
     * Filled from /sin10.dat with 256 shorts. Indexes are masked with & 255, so angles wrap
     * around.
     */
    private short[] sinTable = new short[256];
    /**
     * Filled from /acos10.dat with 2049 bytes, one for each ratio from -1024 to 1024; lookupCos
     * reads from it.
     */
    private byte[] cosTable = new byte[2049];
    private static final int[] hitScores = {3, 6, 10};
    private int cloudSpacing;
    private static final int[] cloudSpacings = {0, 0, 0, 1, 0, 32};
    private static final int[] windBase = {0, 60, 120};
    private static final int windCeiling = 100 + windBase[2];
    /**
     * Ms left before the dig sound may start again. update subtracts game.frameDeltaMs from it,
     * and each dig method that plays the sound resets it to 500.
     */
    private int cooldown = 0;
    private Image arrowImage;
    private Image bannerImage;
    private Image flameImage;

    /**
     * Leaves level at 0. For mode 1 it also takes root.pet as the on-screen character, which
     * loadResources, paint and update use.
     */
    public GameScreen(int mode, LemmingGame root) {
        this.mode = mode;
        init(root);
        if (mode == 1) {
            characterActor = root.pet;
        }
    }

    /**
     * Constructor for modes that take a level. Modes 2, 3 and 5 use the level to index three-entry
     * tables, so it must be 0 to 2 there.
     */
    public GameScreen(int mode, LemmingGame root, int level) {
        this.mode = mode;
        init(root);
        this.level = level;
    }

    /**
     * Copies the screen size from root and selects the per-mode tuning, so mode must be set before
     * this call.
     */
    private void init(LemmingGame root) {
        this.game = root;
        screenWidth = root.screenWidth;
        screenHeight = root.screenHeight;
        cloudCount = cloudCounts[mode];
        cloudTop = cloudTops[mode];
        cloudMargin = cloudMargins[mode];
        sizesW = sizeTableW[mode];
        sizesH = sizeTableH[mode];
        pace = paceTable[mode];
        cloudSpacing = cloudSpacings[mode];
    }

    // Table lookup for a ratio in 1/1024 units, clamped to -1024..1024.
    private int lookupCos(int index) {
        if (index < -1024) {
            index = -1024;
        }
        if (index > 1024) {
            index = 1024;
        }
        // The offset of 1024 makes ratio -1024 read entry 0 and ratio 1024 read the last entry,
        // 2048.
        return cosTable[index + 1024];
    }

    /**
     * Mode 0 tunnelling step to the left. It moves the player and then widens the dug span of the
     * 12 rows ending at the feet row, so their left edge reaches 9 px left of the player. It
     * returns false without widening once that margin would pass x 0, and playerX has already
     * moved by then.
     */
    private boolean moveLeft(int amount) {
        playerX -= amount;
        int tx = playerX >> 10;
        int ty = playerY >> 10;
        if (tx - 9 < 0) {
            return false;
        }
        int changed = 0;
        tx -= 9;
        // Rows ty down to ty - 11 cover the player's height, so ty must be at least 11 for these
        // indexes to be valid.
        for (int i = 0; i < 12; i++) {
            int row = ty - i;
            if (tx < leftEdges[row]) {
                leftEdges[row] = tx;
                changed = 1;
            }
        }
        // cooldown limits voice 1 to once every 500 ms, however many rows change.
        if (changed != 0 && cooldown <= 0) {
            Sound.startVoice1();
            cooldown = 500;
        }
        return true;
    }

    private boolean moveRight(int amount) {
        playerX += amount;
        int tx = playerX >> 10;
        int ty = playerY >> 10;
        // Mirror of moveLeft. It stops when the 9 px margin would reach screenWidth, and it pushes
        // rightEdges outward instead of leftEdges.
        if (tx + 9 >= screenWidth) {
            return false;
        }
        int changed = 0;
        tx += 9;
        for (int i = 0; i < 12; i++) {
            int row = ty - i;
            if (tx > rightEdges[row]) {
                rightEdges[row] = tx;
                changed = 1;
            }
        }
        if (changed != 0 && cooldown <= 0) {
            Sound.startVoice1();
            cooldown = 500;
        }
        return true;
    }

    private void checkHazard(int amount) {
        if (game.gameCheat) {
            return;
        }
        // corridorLeft[y] and corridorWidth[y] describe the open corridor in tile row y, in 16 px
        // tiles. Touching either side with the inset given by amount ends the level with 0.
        int tx = playerX >> 10;
        int ty = playerY >> 10;
        // Only the tile rows overlapped by the sprite, trimmed by 8 px at the top and bottom, are
        // tested. For example, ty 100 and spriteH 64 give rows 108 / 16 = 6 through 156 / 16 = 9.
        int minY = (ty + 8) / 16;
        int maxY = (ty + spriteH - 8) / 16;
        // Rows at or past game.mapRows are skipped, so nothing is tested once the player has
        // fallen below the map.
        for (int y = minY; y <= maxY && y < game.mapRows; y++) {
            int leftX = (tx + amount) / 16;
            if (leftX < corridorLeft[y]) {
                endLevel(0);
                return;
            }
            int rightX = (tx + spriteW - amount) / 16;
            if (rightX >= corridorLeft[y] + corridorWidth[y]) {
                endLevel(0);
                return;
            }
        }
    }

    /**
     * Mode 3 tile test at the sprite's horizontal centre. In phase 0 it ends the level when the
     * head cell and the cell to its left are both solid, and it starts a fall when the cell under
     * the feet is empty. Phase 1 ends the level when the head cell or the cell below it is solid,
     * and phase 2 checks only for a gap underfoot.
     */
    private void checkTiles(int width, int height) {
        if (game.gameCheat) {
            return;
        }
        int cx = (playerX >> 10) + (width >> 1);
        int headY = playerY >> 10;
        int cellX = cx / 16;
        int cellY = headY / 16;
        switch (phase) {
            case 0:
                if (tileMap[cellY * game.mapCols + cellX] != 0 && tileMap[cellY * game.mapCols + cellX - 1] != 0) {
                    endLevel(0);
                }
                // Cell under the feet: for headY 136 and height 30 this is row 166 / 16 = 10.
                int footY2 = (headY + height) / 16;
                if (tileMap[footY2 * game.mapCols + cellX] == 0) {
                    setPhase(3);
                    return;
                }
                return;
            case 1:
                if (tileMap[cellY * game.mapCols + cellX] != 0 || tileMap[(cellY + 1) * game.mapCols + cellX] != 0) {
                    endLevel(0);
                    return;
                }
                return;
            case 2:
                int footY1 = (headY + height) / 16;
                if (tileMap[footY1 * game.mapCols + cellX] == 0) {
                    setPhase(3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The result is true only when some row in the 12 above already reaches the player's margin,
     * on the left with left true (switching to phase 2), on the right otherwise (phase 3).
     * False is read by the callers as "not allowed".
     */
    private boolean tryTunnel(boolean left) {
        int tx = playerX >> 10;
        int ty = playerY >> 10;
        int leftX;
        if (left) {
            leftX = tx - 9;
            if (leftX < 0) {
                // Clamping to 0 lets a row that is already open to the left wall count as reached.
                leftX = 0;
            }
            for (int i = 0; i < 12; i++) {
                int row = ty - i;
                if (leftX <= leftEdges[row]) {
                    setPhase(2);
                    return true;
                }
            }
            return false;
        }
        int rightX = tx + 9;
        // Clamped to screenWidth for the same reason on the right side.
        if (rightX > screenWidth) {
            rightX = screenWidth;
        }
        for (int i = 0; i < 12; i++) {
            int row = ty - i;
            if (rightX >= rightEdges[row]) {
                setPhase(3);
                return true;
            }
        }
        return false;
    }

    /**
     * Switches mode 0 to phase 4, digging down, and always returns true. On the first call it
     * opens 6 px on each side of the player in the feet row and the row above it, which is also
     * what lets paint start drawing those rows.
     */
    private boolean startJump() {
        int tx = playerX >> 10;
        int registeredY = playerY >> 10;
        if (firstFrame) {
            firstFrame = false;
            for (int i = 0; i < 2; i++) {
                int row = registeredY - i;
                leftEdges[row] = tx - 6;
                rightEdges[row] = tx + 6;
            }
        }
        setPhase(4);
        return true;
    }

    /**
     * Mode 4 boost. If any boosts remain, it plays the boost animation once, uses up one boost and
     * enters phase 2, where update waits for the animation to finish before lighting the flame. It
     * returns false and changes nothing when none are left.
     */
    private boolean fireShot() {
        if (shotsLeft > 0) {
            playerSprite.play(boostFrames, 10, false);
            shotsLeft--;
            phase = 2;
            Sound.startVoice1();
            if (shotsLeft == 0) {
                game.setOverlayText(null, Text.get(83));
            }
            return true;
        }
        return false;
    }

    /**
     * Counts remainingTime down by dt and clamps it at 0. It returns true on the call that goes
     * below zero, and again on every later call with a positive dt.
     */
    private boolean updateTimer(int dt) {
        boolean finished = false;
        remainingTime -= dt;
        if (remainingTime < 0) {
            remainingTime = 0;
            finished = true;
        }
        if (shownTime - remainingTime > 1000) {
            // Whole seconds as minutes and seconds: 45000 ms gives 00:45 and 61000 ms gives 01:01.
            // Adding 100 and then dropping the first character pads each part to two digits.
            timeText = Integer.toString(100 + ((remainingTime / 1000) / 60)).substring(1) + ":" + Integer.toString(100 + ((remainingTime / 1000) % 60)).substring(1);
            shownTime = remainingTime;
        }
        return finished;
    }

    /**
     * Stops all sound, sets this mode's images and sprites to null and calls
     * game.releaseResources. When LemmingGame.speedUpActive is set, it also clears
     * LemmingGame.normalSpeed.
     */
    public final void dispose() {
        if (LemmingGame.speedUpActive) {
            LemmingGame.normalSpeed = false;
        }
        if (mode == 0) {
            Sound.stopAll();
            bufferGraphics = null;
            buffer = null;
            game.releaseResources();
            walkSprite = null;
            digSprite = null;
            tunnelSprite = null;
            bubbleSprite = null;
            leftEdges = null;
            rightEdges = null;
            winSprite = null;
        } else if (mode == 1) {
            Sound.stopAll();
            arrowImage = null;
            bannerImage = null;
            flameImage = null;
            characterActor = null;
            game.releaseResources();
        } else if (mode == 2) {
            Sound.stopAll();
            playerSprite = null;
            game.releaseResources();
        } else if (mode == 3) {
            Sound.stopAll();
            winSprite = null;
            playerSprite = null;
            game.releaseResources();
        } else if (mode == 4) {
            Sound.stopAll();
            playerSprite = null;
            flameSprite = null;
            lifeIcon = null;
            game.releaseResources();
        } else {
            Sound.stopAll();
            game.releaseResources();
            aimImage = null;
            crosshairImage = null;
            windImage = null;
            windSprite = null;
            playerSprite = null;
            shotSprite = null;
        }
    }

    /**
     * Mode 0 dig-down step. It moves the player down by dy, and once the feet reach screenHeight -
     * 16 it pins playerY one pixel above that line and returns false.
     */
    private boolean advance(int dy) {
        playerY += dy;
        int tx = playerX >> 10;
        int ty = playerY >> 10;
        if (ty >= screenHeight - 16) {
            playerY = ((screenHeight - 16) - 1) << 10;
            return false;
        }
        // A row whose leftEdges equals screenWidth has not been reached yet, as set up in
        // initState. On first contact it opens 6 px to each side of the player.
        if (leftEdges[ty] == screenWidth) {
            leftEdges[ty] = tx - 6;
            rightEdges[ty] = tx + 6;
            if (cooldown <= 0) {
                Sound.startVoice1();
                cooldown = 500;
            }
        }
        return true;
    }

    /**
     * Records the result, passes it to game.awardPoints and moves to subState 4, where update
     * waits for a key to replay or to leave. Music 2 plays for a positive score and music 3
     * otherwise.
     */
    private void endLevel(int code) {
        endCode = (byte) code;
        game.awardPoints(endCode);
        subState = 4;
        game.setOverlayText(Text.get(100), Text.get(87));
        Sound.playMusic(code > 0 ? 2 : 3);
    }

    /**
     * Builds a new code of 3 + randomBelow(3) characters, each one randomBelow(10) as a digit.
     * update compares the pressed digit keys against these characters.
     */
    private void randomizeCode() {
        int n = 3 + LemmingGame.randomBelow(3);
        code = "";
        for (int i = 0; i < n; i++) {
            code += Integer.toString(LemmingGame.randomBelow(10));
        }
    }

    // Adds random obstacles to the loaded map.
    private void buildMap() {
        // Mode 3 places obstacles from column 10 up to mapCols - 9. After each one, counter = 15 +
        // randomBelow(10) columns pass before the next is placed. An odd counter builds a two-row
        // block starting at row mapRows - 5, and an even one opens a gap in the two bottom rows.
        if (mode == 3) {
            int counter = 0;
            for (int x = 10; x < game.mapCols - 8; x++) {
                if (counter == 0) {
                    counter = 15 + LemmingGame.randomBelow(10);
                    if ((counter & 1) > 0) {
                        // Block length: 2 + level + randomBelow(level + 1), plus 2 more on level 1
                        // and 4 more on level 2. Level 1 therefore gives 5 plus randomBelow(2).
                        int l = 2 + level + LemmingGame.randomBelow(level + 1);
                        switch (level) {
                            case 1:
                                l += 2;
                                break;
                            case 2:
                                l += 4;
                                break;
                        }
                        // Top row of the block: an end tile, l body tiles, then the other end
                        // tile. The row below gets l tiles chosen at random between 32 and 33,
                        // followed by three closing tiles.
                        int off = (game.mapRows - 5) * game.mapCols;
                        int i = x;
                        tileMap[off + i] = 19;
                        i++;
                        for (int j = 0; j < l; j++) {
                            tileMap[off + i] = 10;
                            i++;
                        }
                        tileMap[off + i] = 18;
                        i = x;
                        off += game.mapCols;
                        tileMap[off + i] = 31;
                        i++;
                        for (int j = 0; j < l; j++) {
                            tileMap[off + i] = (byte) (32 + LemmingGame.randomBelow(2));
                            i++;
                        }
                        tileMap[off + i] = 30;
                        i++;
                        tileMap[off + i] = 24;
                        tileMap[off + i + 1] = 25;
                    } else {
                        // Extra empty tiles beyond the fixed two: 0, 2 or 3 depending on level.
                        int l;
                        if (level == 0) {
                            l = 0;
                        } else if (level == 1) {
                            l = 2;
                        } else {
                            l = 3;
                        }
                        // In row mapRows - 2 the gap is 2 + l tiles wide between two edge tiles.
                        // In the bottom row, three fixed tiles come first and then l empty tiles.
                        int off = (game.mapRows - 2) * game.mapCols;
                        int i = x;
                        tileMap[off + i] = 18;
                        i++;
                        tileMap[off + i] = 0;
                        i++;
                        tileMap[off + i] = 0;
                        i++;
                        for (int j = 0; j < l; j++) {
                            tileMap[off + i] = 0;
                            i++;
                        }
                        tileMap[off + i] = 19;
                        i = x;
                        off += game.mapCols;
                        tileMap[off + i] = 30;
                        tileMap[off + i + 1] = 24;
                        tileMap[off + i + 2] = 25;
                        i += 3;
                        for (int j = 0; j < l; j++) {
                            tileMap[off + i] = 0;
                            i++;
                        }
                        tileMap[off + i] = 31;
                    }
                } else {
                    counter--;
                }
            }
            return;
        }
        // Mode 2 narrows the falling corridor. From row 4 onwards, every few rows either the left
        // side of the corridor is pushed right or its right side is pushed left, alternating
        // between the two, by at least two tiles.
        boolean makeRight = true;
        int skip = 5;
        // Bounds the random part of each shift. It comes from the corridor width in row 4, less
        // one on levels 1 and 2. For example, width 10 on level 0 gives lower 9, so a shift of 2 +
        // randomBelow(7).
        int lower = corridorWidth[4] - 1;
        if (level != 0) {
            lower--;
        }
        for (int y = 4; y < game.mapRows; y++) {
            // Counts rows down to the next narrowing. The new gap is 5 + randomBelow(3) rows, one
            // row longer except on level 2.
            skip--;
            if (skip == 0) {
                skip = 5 + LemmingGame.randomBelow(3);
                if (level != 2) {
                    skip++;
                }
                int oldLeft = corridorLeft[y];
                int oldWidth = corridorWidth[y];
                int width = 2 + level;
                if (makeRight) {
                    corridorLeft[y] = corridorLeft[y] + width + LemmingGame.randomBelow(lower - width);
                    // If the new left side moved backwards or by fewer than two tiles, it is
                    // forced to exactly two tiles past the old one. The width is then recomputed
                    // so the right end oldLeft + oldWidth stays where it was.
                    if (corridorLeft[y] < oldLeft || corridorLeft[y] - oldLeft < 2) {
                        corridorLeft[y] = oldLeft + 2;
                    }
                    corridorWidth[y] = (oldLeft + oldWidth) - corridorLeft[y];
                } else {
                    // Mirror case: the width shrinks from the right with the same two-tile
                    // minimum, and corridorLeft is left unchanged.
                    corridorWidth[y] = corridorWidth[y] - (width + LemmingGame.randomBelow(lower - width));
                    if (corridorWidth[y] > oldWidth || oldWidth - corridorWidth[y] < 2) {
                        corridorWidth[y] = oldWidth - 2;
                    }
                }
                // Only row y gets the new wall tiles: a cap tile next to the old edge, filler
                // tiles, then a two-tile edge piece at the new side.
                int off = y * game.mapCols;
                if (oldLeft != corridorLeft[y]) {
                    int i = oldLeft - 1;
                    tileMap[off + i] = 28;
                    i++;
                    while (i < corridorLeft[y] - 2) {
                        tileMap[off + i] = 23;
                        i++;
                    }
                    tileMap[off + i] = 24;
                    tileMap[off + i + 1] = 25;
                } else if (oldWidth != corridorWidth[y]) {
                    int i = oldLeft + oldWidth;
                    tileMap[off + i] = 29;
                    i--;
                    while (i > (corridorLeft[y] + corridorWidth[y]) + 2 - 1) {
                        tileMap[off + i] = 23;
                        i--;
                    }
                    tileMap[off + i] = 26;
                    tileMap[off + i - 1] = 27;
                }
                makeRight = !makeRight;
            }
        }
    }

    /**
     * Mode 2 level 0 steering for one frame. Held keys change speed by 3 per ms, limited to plus
     * or minus 4096. Without keys the speed decays toward 0 and snaps to 0 below 256. The player
     * then falls 25 per ms, the corridor walls are checked, and falling below the map scores
     * fallScores[level].
     */
    private void updateFast(int dt) {
        playerSprite.update(dt);
        if ((inputState & 8) != 0 || (inputState & 1024) != 0) {
            speed -= 3 * dt;
            if (speed < -4096) {
                speed = -4096;
            }
        } else if ((inputState & 4) != 0 || (inputState & 4096) != 0) {
            speed += 3 * dt;
            if (speed > 4096) {
                speed = 4096;
            }
        } else if (speed != 0) {
            int sign = speed > 0 ? 1 : -1;
            // Decays by about 1 per ms: with dt 20 and speed 1000, (1024 * 20) >> 10 = 20, leaving
            // 980.
            speed -= ((sign * 1024) * dt) >> 10;
            if (speed * sign < 256) {
                speed = 0;
            }
        }
        moveCamera(speed, 25 * dt);
        checkHazard(spriteW >> 1);
        if ((playerY >> 10) > game.mapRows * 16) {
            endLevel(fallScores[level]);
        }
    }

    /**
     * Mode 2 level 2. The direction key pressed last sets steerRate, which keeps accelerating
     * until plus or minus 3072. The speed then picks one of seven frames, with frame 3 near zero,
     * and more sideways speed means a slower fall: 60 per ms at frame 3 down to 15 per ms at
     * frames 0 and 6.
     */
    private void updateSpeed(int dt) {
        if ((inputState & 8) != 0 || (inputState & 1024) != 0) {
            steerRate = -4;
        } else if ((inputState & 4) != 0 || (inputState & 4096) != 0) {
            steerRate = 4;
        }
        speed += steerRate * dt;
        if (speed < -3072) {
            speed = -3072;
        }
        if (speed > 3072) {
            speed = 3072;
        }
        // For example, speed 1000 is above 921 but not above 2457, so it selects frame 1 and a
        // fall of 30 * dt.
        int frame = 3;
        if (speed < -2457) {
            frame = 6;
        } else if (speed < -921) {
            frame = 5;
        } else if (speed < -307) {
            frame = 4;
        } else if (speed > 2457) {
            frame = 0;
        } else if (speed > 921) {
            frame = 1;
        } else if (speed > 307) {
            frame = 2;
        }
        switch (frame) {
            case 0:
            case 6:
                verticalSpeed = 15 * dt;
                break;
            case 1:
            case 5:
                verticalSpeed = 30 * dt;
                break;
            case 2:
            case 4:
                verticalSpeed = 45 * dt;
                break;
            case 3:
                verticalSpeed = 60 * dt;
                break;
        }
        playerSprite.setFrame(frame);
        moveCamera(speed, verticalSpeed);
        checkHazard(spriteW >> 1);
        if ((playerY >> 10) > game.mapRows * 16) {
            endLevel(fallScores[level]);
        }
    }

    /**
     * Same steering as updateFast, but with half the decay and a snap-to-zero threshold of 64, so
     * the player keeps drifting longer after the keys are released.
     */
    private void updateMedium(int dt) {
        playerSprite.update(dt);
        if ((inputState & 8) != 0 || (inputState & 1024) != 0) {
            speed -= 3 * dt;
            if (speed < -4096) {
                speed = -4096;
            }
        } else if ((inputState & 4) != 0 || (inputState & 4096) != 0) {
            speed += 3 * dt;
            if (speed > 4096) {
                speed = 4096;
            }
        } else if (speed != 0) {
            int sign = speed > 0 ? 1 : -1;
            speed -= ((sign * 512) * dt) >> 10;
            if (speed * sign < 64) {
                speed = 0;
            }
        }
        moveCamera(speed, 25 * dt);
        checkHazard(spriteW >> 1);
        if ((playerY >> 10) > game.mapRows * 16) {
            endLevel(fallScores[level]);
        }
    }

    /**
     * Creates this mode's images, sprites, map and tables, then calls initState to start the first
     * round. Mode 1 needs characterActor from the mode 1 constructor, and modes 2, 3 and 5 need a
     * level set through the other constructor.
     */
    public final void loadResources() throws IOException {
        if (mode == 0) {
            // The buffer must exist before initState, which draws the map into it.
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
            game.loadTiles("/t.png", 16, 16, screenWidth, screenHeight);
            game.loadMap("/dfg.map");
            walkSprite = new SpriteSheet(Image.createImage("/dfgw.png"), sizesW[0], sizesH[0]);
            digSprite = new SpriteSheet(Image.createImage("/dfgd.png"), sizesW[0], sizesH[0]);
            tunnelSprite = new SpriteSheet(Image.createImage("/dfgb.png"), sizesW[0], sizesH[0]);
            winSprite = new SpriteSheet(Image.createImage("/dfgc.png"), sizesW[0], sizesH[0]);
            bubbleSprite = new SpriteSheet(Image.createImage("/dfgs.png"), 16, 16);
            // One entry for each screen row, filled by initState.
            leftEdges = new int[screenHeight];
            rightEdges = new int[screenHeight];
            initState();
        } else if (mode == 1) {
            game.loadTiles("/t.png", 16, 16, screenWidth, screenHeight);
            game.loadMap("/main.map");
            // Shows the bottom-right corner of the map.
            game.viewY = (game.mapRows * 16) - screenHeight;
            game.viewX = (game.mapCols * 16) - screenWidth;
            characterActor.setPosition(screenWidth >> 3, LemmingGame.groundY - characterActor.height);
            characterActor.setAnimation("still", false);
            arrowImage = Image.createImage("/eolb.png");
            bannerImage = Image.createImage("/eolh.png");
            flameImage = Image.createImage("/eole.png");
            initState();
            System.gc();
        } else if (mode == 2) {
            game.loadTiles("/t.png", 16, 16, screenWidth, screenHeight);
            spriteW = sizesW[level];
            spriteH = sizesH[level];
            playerSprite = new SpriteSheet(Image.createImage(fallImagePaths[level]), spriteW, spriteH);
            switch (level) {
                case 0:
                    playerSprite.play(loopFrames, 8, true);
                    break;
                case 1:
                    playerSprite.play(swingFrames, 8, true);
                    break;
            }
            initState();
        } else if (mode == 3) {
            game.loadTiles("/t.png", 16, 16, screenWidth, screenHeight);
            spriteW = sizesW[level];
            spriteH = sizesH[level];
            playerSprite = new SpriteSheet(Image.createImage(runImagePaths[level]), spriteW, spriteH);
            winSprite = new SpriteSheet(Image.createImage("/hlh.png"), 30, 30);
            gravity = gravities[level];
            maxSpeed = maxSpeeds[level];
            baseSpeed = maxSpeeds[level] / 3;
            initState();
        } else if (mode == 4) {
            playerSprite = new SpriteSheet(Image.createImage("/jp.png"), 23, 36);
            flameSprite = new SpriteSheet(Image.createImage("/jpf.png"), 16, 30);
            lifeIcon = Image.createImage("/jpi.png");
            game.loadTiles("/t.png", 16, 16, screenWidth, screenHeight);
            game.loadMap("/jp.map");
            // groundY in 1/1024 px: the map height minus the 36 px sprite height, then 24576 less,
            // which is a further 24 px.
            int h = game.mapRows << 4;
            groundY = h - 36;
            groundY = groundY << 10;
            groundY -= 24576;
            // Spreads the clouds evenly over the map height minus cloudMargin, which is 96 for
            // this mode.
            int spacing = (h - cloudMargin) / cloudCount;
            game.setupClouds(cloudCount, screenWidth, cloudTop, spacing, 0);
            initState();
        } else {
            Image bg = null;
            Image sky = null;
            game.loadTiles("/t.png", 16, 16, screenWidth, screenHeight);
            game.loadMap("/tt.map");
            aimImage = Image.createImage("/ttaim.png");
            crosshairImage = Image.createImage("/ttt.png");
            windImage = Image.createImage("/ttc.png");
            windSprite = new SpriteSheet(Image.createImage("/ttf.png"), 13, 10);
            switch (level) {
                case 0:
                    playerSprite = new SpriteSheet(Image.createImage("/ttm.png"), sizesW[level], sizesH[level]);
                    shotSprite = new SpriteSheet(Image.createImage("/ttmp.png"), shotWidths[level], shotHeights[level]);
                    break;
                case 1:
                    playerSprite = new SpriteSheet(Image.createImage("/tts.png"), sizesW[level], sizesH[level]);
                    shotSprite = new SpriteSheet(Image.createImage("/ttsp.png"), shotWidths[level], shotHeights[level]);
                    break;
                case 2:
                    playerSprite = new SpriteSheet(Image.createImage("/tta.png"), sizesW[level], sizesH[level]);
                    shotSprite = new SpriteSheet(Image.createImage("/ttap.png"), shotWidths[level], shotHeights[level]);
                    break;
            }
            // Reads 256 big-endian shorts, then 2049 bytes for the ratio table. aiming and shot
            // rotation read both tables, so they are loaded before initState.
            InputStream is = getClass().getResourceAsStream("/sin10.dat");
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < 256; i++) {
                sinTable[i] = dis.readShort();
            }
            is.close();
            InputStream cs = getClass().getResourceAsStream("/acos10.dat");
            new DataInputStream(cs).readFully(cosTable, 0, cosTable.length);
            cs.close();
            // Ground line in pixels, 24 px above the bottom of the map; a shot that goes below it
            // ends as a miss.
            groundY = (game.mapRows * 16) - 24;
            initState();
        }
    }

    /**
     * Resets the current mode for a new round. It is called at the end of loadResources and again
     * from update when a finished round is replayed. Modes 0 to 4 end with the shared tail below,
     * while mode 5 sets its own fields and returns before reaching it.
     */
    private void initState() {
        if (mode == 0) {
            Sound.prepareVoices(8, 6, 6);
            bufferGraphics.setColor(3381758);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // The map tiles are drawn once into the off-screen buffer, so paint only needs to add
            // the dug rows on top.
            game.drawMapTiles(bufferGraphics, false);
            setTimer(45000);
            hintTimer = 3000 + LemmingGame.randomBelow(3000);
            // Ground is pixel row 50. The player starts standing on it at the screen centre,
            // walking right in phase 1.
            groundY = 34;
            groundY += 16;
            playerX = (screenWidth >> 1) << 10;
            playerY = groundY << 10;
            setPhase(1);
            firstFrame = true;
            int dx = (playerX >> 10) - (sizesW[0] >> 1);
            int dy = (playerY >> 10) - sizesH[0];
            walkSprite.setPosition(dx, dy);
            digSprite.setPosition(dx, dy);
            tunnelSprite.setPosition(dx, dy);
            // Rows down to groundY start fully open (0..screenWidth). Rows below start closed,
            // marked by leftEdges = screenWidth and rightEdges = 0. advance and paint both rely on
            // this marker.
            for (int i = 0; i < screenHeight; i++) {
                if (i <= groundY) {
                    leftEdges[i] = 0;
                    rightEdges[i] = screenWidth;
                } else {
                    leftEdges[i] = screenWidth;
                    rightEdges[i] = 0;
                }
            }
            for (int i = 0; i < 3; i++) {
                // Each point's x is 8 plus randomBelow(screenWidth - 16), and its y starts 16 px
                // below groundY, keeping a margin from the screen edges.
                pointX[i] = 8 + LemmingGame.randomBelow(screenWidth - 16);
                pointY[i] = 16 + groundY + LemmingGame.randomBelow((screenHeight - groundY) - 32);
            }
        } else if (mode == 1) {
            Sound.prepareVoices(6, 7, 10);
            variant = (byte) LemmingGame.randomBelow(2);
            // The alarm comes 5000 + randomBelow(10000) ms after play starts.
            alarmTimer = 5000 + LemmingGame.randomBelow(10000);
            codeIndex = 0;
            if (variant == 0) {
                characterActor.setAnimation("sweating", true);
            } else {
                characterActor.setAnimation("still", false);
            }
            randomizeCode();
        } else if (mode == 2) {
            Sound.prepareVoices(7, 6, 6);
            tileMap = game.loadMap("/flf.map");
            corridorLeft = new int[game.mapRows];
            // For each row, corridorLeft is the first empty tile and corridorWidth is the length of
            // the empty run that follows. Both stay -1 if the row has no empty tile. Rows 0..3 are
            // treated as fully open.
            corridorWidth = new int[game.mapRows];
            for (int y = 0; y < game.mapRows; y++) {
                int off = y * game.mapCols;
                if (y < 4) {
                    corridorLeft[y] = 0;
                    corridorWidth[y] = game.mapCols;
                } else {
                    corridorLeft[y] = -1;
                    corridorWidth[y] = -1;
                    for (int x = 0; x < game.mapCols; x++) {
                        // For a row 1 1 0 0 0 1, the first test sets corridorLeft to 2, and the
                        // second test, at x 5, sets the width to 3. A row whose empty run reaches
                        // the right edge keeps width -1.
                        if (tileMap[off + x] == 0 && corridorLeft[y] == -1) {
                            corridorLeft[y] = x;
                        }
                        if (tileMap[off + x] != 0 && corridorLeft[y] != -1 && corridorWidth[y] == -1) {
                            corridorWidth[y] = x - corridorLeft[y];
                        }
                    }
                }
            }
            buildMap();
            // The player starts centred horizontally at the top of the map.
            playerX = (((game.mapCols * 16) - spriteW) >> 1) << 10;
            playerY = 0;
            speed = 0;
            verticalSpeed = 0;
            // Level 2 starts 96 px further left and 16 px lower, already moving right at the speed
            // limit. updateSpeed(0) picks frame 0 for speed 3072 and moves the player by that
            // speed once.
            if (level == 2) {
                playerX -= 98304;
                playerY += 16384;
                speed = 3072;
                steerRate = 0;
                updateSpeed(0);
            }
            // Places the sprite and centres the camera on it before the first paint.
            moveCamera(0, 0);
            int spacing = ((game.mapRows * 16) - cloudMargin) / cloudCount;
            game.setupClouds(cloudCount, game.mapCols * 16, cloudTop, spacing, 0);
        } else if (mode == 3) {
            Sound.prepareVoices(7, 6, 7);
            tileMap = game.loadMap("/hl.map");
            buildMap();
            // Level 2 replaces a set of tile codes with alternate ones across the whole map. This
            // runs after buildMap, so the tiles it added are replaced as well.
            if (level == 2) {
                for (int off = (game.mapCols * game.mapRows) - 1; off >= 0; off--) {
                    switch (tileMap[off]) {
                        case 10:
                            tileMap[off] = 34;
                            break;
                        case 17:
                            tileMap[off] = 39;
                            break;
                        case 18:
                            tileMap[off] = 35;
                            break;
                        case 19:
                            tileMap[off] = 36;
                            break;
                        case 24:
                            tileMap[off] = 37;
                            break;
                        case 25:
                            tileMap[off] = 38;
                            break;
                    }
                }
            }
            groundY = (game.mapRows * 16) - 24;
            // Starts 64 px from the left, standing on the ground line.
            playerX = 65536;
            playerY = (groundY - spriteH) << 10;
            speed = 0;
            verticalSpeed = 0;
            setPhase(0);
            game.setupClouds(cloudCount, game.mapCols * 16, (game.mapRows * 16) - screenHeight, cloudSpacing, 0);
            moveCamera(0, 0);
        } else if (mode == 4) {
            Sound.prepareVoices(7, 9, 6);
            // Starts on the ground in phase 0 with three boosts and the idle frame.
            playerY = groundY;
            maxDistance = 0;
            verticalSpeed = 0;
            phase = 0;
            shotsLeft = 3;
            playerSprite.play(idleFrame, 10, true);
            needsRedraw = false;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = scoreLimits.length - 1;
            }
        } else if (mode == 5) {
            Sound.prepareVoices(17, 7, 6);
            playerX = (((game.mapCols * 16) - sizesW[level]) >> 1) << 10;
            playerY = (groundY - sizesH[level]) << 10;
            setPhase(0);
            int dx;
            int dy;
            int d;
            // Picks the target again until it is at least 100 px from the player's top-left
            // corner, that is until the squared distance reaches 10000.
            do {
                targetX = 32 + LemmingGame.randomBelow((game.mapCols - 4) * 16);
                targetY = 48 + LemmingGame.randomBelow((game.mapRows - 6) * 16);
                dx = targetX - (playerX >> 10);
                dy = targetY - (playerY >> 10);
                d = (dx * dx) + (dy * dy);
            } while (d < 10000);
            showShot = false;
            wind = windBase[level] + LemmingGame.randomBelow(100);
            if (LemmingGame.randomBelow(2) != 0) {
                wind = -wind;
            }
            // Maps wind in -(windCeiling-1)..windCeiling-1 onto wind frames 0..5. windCeiling
            // is 220, so wind 0 gives 220 * 6 / 440 = 3, and wind -219 gives 0.
            windSprite.setFrame(((wind + windCeiling) * 6) / (windCeiling << 1));
            game.setCamera(cameraX >> 10, cameraY >> 10);
            aimAngle = dx > 0 ? 0 : 131072;
            // Frame from the angle: 0 steps gives frame 0, and 128 steps gives 128 / 19 = 6.
            playerSprite.setFrame((aimAngle >> 10) / 19);
            playerSprite.setPosition(playerX >> 10, playerY >> 10);
            game.setupClouds(cloudCount, game.mapCols * 16, cloudTop, cloudSpacing, wind << 10);
            subState = 0;
            endCode = 0;
            stateTimer = 0;
            return;
        }
        // Shared tail for modes 0 to 4: the intro state with a 3000 ms timer and the title
        // overlay.
        endCode = 0;
        subState = 0;
        stateTimer = 3000;
        game.setOverlayText(Text.get(100), null);
    }

    /**
     * Draws the current mode's scene and then the overlay for subState: the intro message in modes
     * 1 and 4, the result label after endLevel, or the options menu.
     */
    public final void paint(Graphics g) {
        if (mode == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(3381758);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(buffer, 0, 0, 0);
            g.setColor(3381758);
            // Dug rows are drawn as lines in the background colour over the buffered map, and rows
            // that are still solid are skipped.
            for (int y = groundY - 2; y < screenHeight; y++) {
                if ((!firstFrame || y > groundY + 1) && leftEdges[y] != screenWidth) {
                    g.drawLine(leftEdges[y], y, rightEdges[y], y);
                }
            }
            if (hintTimer == 0) {
                bubbleSprite.draw(g, game);
            }
            // The animation drawn follows the phase: walking in phases 0 and 1, tunnelling in 2
            // and 3, digging in 4, and the found animation in 5.
            switch (phase) {
                case 0:
                case 1:
                    walkSprite.draw(g, game);
                    break;
                case 2:
                case 3:
                    tunnelSprite.draw(g, game);
                    break;
                case 4:
                    digSprite.draw(g, game);
                    break;
                case 5:
                    winSprite.draw(g, game);
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(game.font);
            g.drawString(this.timeText, screenWidth - 1, game.textOffset + 4, Graphics.TOP | Graphics.RIGHT);
        } else if (mode == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(3381758);
            g.fillRect(0, 0, screenWidth, screenHeight);
            game.drawMapTiles(g, true);
            game.drawClouds(g, 0, 0);
            characterActor.draw(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The banner sits at the right edge, half way down. The flame is placed next to it
            // when variant is 1, and near the character's offset otherwise.
            int x = (screenWidth - bannerImage.getWidth()) - 2;
            int y = screenHeight >> 1;
            g.drawImage(bannerImage, x, y, 0);
            if (variant != 0) {
                x += 4;
                y -= 4;
                g.drawImage(arrowImage, x, y, 0);
                x -= 20;
                y -= 6;
            } else {
                x = characterActor.offsetX + 2;
                y = characterActor.offsetY + 40;
            }
            switch (subState) {
                case 1:
                    if (variant == 1) {
                        game.drawTitle(g, 1, Text.format(9, code));
                        break;
                    }
                    break;
                case 2:
                    // Blinks in 150 ms slices of alarmTimer: at 1950 the slice is 13, which is
                    // odd, so the flame shows; at 1800 the slice is 12, so it is hidden.
                    if ((((alarmTimer / 150) & 1) > 0)) {
                        g.drawImage(flameImage, x, y, 0);
                        break;
                    }
                    break;
                case 4:
                    g.drawImage(flameImage, x, y, 0);
                    break;
            }
        } else if (mode == 2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(3381758);
            g.fillRect(0, 0, screenWidth, screenHeight);
            game.drawClouds(g, game.viewX, game.viewY);
            game.drawMapTiles(g, false);
            playerSprite.draw(g, game);
        } else if (mode == 3) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(3381758);
            g.fillRect(0, 0, screenWidth, screenHeight);
            game.drawMapTiles(g, false);
            game.drawClouds(g, game.viewX, game.viewY);
            if (phase != 5) {
                playerSprite.draw(g, game);
            } else {
                winSprite.draw(g, game);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (phase == 2) {
                // The bar shows the remaining slide time: progress 1000 out of 2000 fills 20 of
                // its 40 px.
                LemmingGame.drawStatBar(g, (screenWidth - 40) / 2, 2, 40, (progress * 40) / 2000);
            }
        } else if (mode == 4) {
            g.setColor(3381758);
            g.fillRect(0, 0, screenWidth, screenHeight);
            game.drawMapTiles(g, false);
            game.drawClouds(g, 0, game.viewY);
            playerSprite.draw(g, game);
            if (!flameSprite.finished) {
                flameSprite.draw(g, game);
            }
            g.setColor(16777215);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Height scale with a mark every 100 px from 100 to 2500. Each mark sits 100 screen px
            // above the previous one and is shifted by viewY, so the marks scroll during the
            // climb.
            int y = game.textOffset + 36 + ((groundY >> 10) - 100) - game.viewY;
            int v = 100;
            while (v <= 2500) {
                if (y > (-game.lineHeight) && y < screenHeight) {
                    g.drawLine(screenWidth - 30, y, screenWidth, y);
                    g.drawString(Integer.toString(v), screenWidth - 2, y - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
                v += 100;
                y -= 100;
            }
            switch (subState) {
                case 3:
                    // Mode 4 result panel showing the distance climbed and game.bestDistance, both
                    // in pixels.
                    game.drawTitle(g, screenHeight >> 2, Text.formatNumber(14, maxDistance >> 10));
                    int dy = screenHeight >> 2;
                    game.drawPanelStack(g, dy, 3);
                    g.setColor(16777215);
                    g.drawString(Text.formatNumber(14, maxDistance >> 10), screenWidth / 2, dy + game.textOffset + ((game.panelSpan - game.lineHeight) / 2), Graphics.TOP | Graphics.HCENTER);
                    int dy2 = dy + ((game.lineHeight + game.textOffset) << 1);
                    g.drawString(Text.formatNumber(15, game.bestDistance), screenWidth / 2, dy2 + game.textOffset + ((game.panelSpan - game.lineHeight) / 2), Graphics.TOP | Graphics.HCENTER);
                    break;
            }
            int x = 2;
            // Boost icons overlap by 2 px.
            for (int i = 0; i < shotsLeft; i++) {
                g.drawImage(lifeIcon, x, 2, 0);
                x += lifeIcon.getWidth() - 2;
            }
        } else if (mode == 5) {
            int scrollX = game.viewX;
            int scrollY = game.viewY;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(3381758);
            g.fillRect(0, 0, screenWidth, screenHeight);
            game.drawMapTiles(g, false);
            playerSprite.draw(g, game);
            game.drawClouds(g, scrollX, scrollY);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(crosshairImage, targetX - scrollX, targetY - scrollY, Graphics.VCENTER | Graphics.HCENTER);
            // Aim origin: the sprite's centre in screen coordinates.
            int ax = (playerX >> 10) + ((sizesW[level] >> 1) - scrollX);
            int ay = (playerY >> 10) + ((sizesH[level] >> 1) - scrollY);
            switch (phase) {
                case 1:
                    // Power bar above the player, 40 px long at full power of 143360.
                    LemmingGame.drawStatBar(g, ax - 20, ay - sizesH[level], 40, (40 * aimPower) / 143360);
                    // falls through to draw the aim marker
                case 0:
                    // Aim marker 30 px from the centre. The x offset reads the table 64 steps
                    // ahead of the y offset, and y is negated because screen y grows downward.
                    int rad = aimAngle >> 10;
                    int ox = sinTable[(rad + 64) & 255];
                    int oy = -sinTable[rad & 255];
                    g.drawImage(aimImage, ax + ((ox * 30) >> 10), ay + ((oy * 30) >> 10), Graphics.VCENTER | Graphics.HCENTER);
                    break;
                // Phase 3 is the free camera, shown by four arrows at the screen edges whose inset
                // follows game.currentAnimOffset().
                case 3:
                    int arrowOffset = game.currentAnimOffset();
                    game.arrowSheet.drawFrame(g, 2, arrowOffset, (screenHeight - 11) >> 1);
                    game.arrowSheet.drawFrame(g, 3, (screenWidth - 12) - arrowOffset, (screenHeight - 11) >> 1);
                    game.arrowSheet.drawFrame(g, 0, (screenWidth - 12) >> 1, arrowOffset);
                    game.arrowSheet.drawFrame(g, 1, (screenWidth - 12) >> 1, (screenHeight - 11) - arrowOffset);
                    break;
                default:
                    break;
            }
            if (showShot) {
                shotSprite.draw(g, game);
                // When the shot is further than its own width beyond the map's left or right edge,
                // an arrow at that screen edge marks its height.
                int rx = shotX >> 10;
                if (rx < (-shotWidths[level])) {
                    game.arrowSheet.drawFrame(g, 4, 0, (shotY >> 10) - scrollY);
                } else if (rx > (game.mapCols * 16) + shotWidths[level]) {
                    game.arrowSheet.drawFrame(g, 5, screenWidth - 12, (shotY >> 10) - scrollY);
                }
            }
            // Wind indicator at the top right: the wind frame is drawn left of the image for
            // negative wind and right of it otherwise.
            int tx = (screenWidth - windImage.getWidth()) - 13 - 4;
            if (wind < 0) {
                int ty = 2 + ((windImage.getHeight() - 10) >> 1);
                windSprite.drawFrame(g, -1, tx, ty);
                tx += 15;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(windImage, tx, 2, 0);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(windImage, tx, 2, 0);
                int ty = 2 + ((windImage.getHeight() - 10) >> 1);
                windSprite.drawFrame(g, -1, tx + (windImage.getWidth() + 2), ty);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Overlay drawn after the scene. During the intro only modes 1 and 4 show a message.
        switch (subState) {
            case 0:
                switch (mode) {
                    case 1:
                        game.drawMessage(g, screenHeight >> 2, Text.formatNumber(13, 6));
                        return;
                    case 4:
                        game.drawMessage(g, screenHeight >> 2, Text.format(12, scoreLimits[selectedIndex], scoreRanks[selectedIndex]));
                        return;
                    default:
                        return;
                }
            case 4:
                game.drawCountLabel(g, screenHeight >> 2, endCode);
                return;
            case 5:
                game.drawPanelStack(g, -1, menuItems.length);
                // Menu lines are centred vertically, and the selected line gets an arrow at x 40.
                int y = ((screenHeight - (game.lineHeight * menuItems.length)) >> 1) + 4;
                g.setColor(16777215);
                for (int i = 0; i < menuItems.length; i++) {
                    g.drawString(menuItems[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    if (menuIndex == i) {
                        game.arrowSheet.drawFrame(g, 5, 40, y);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    y += game.lineHeight;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Mode 5 variant of toggleMenu with the same menu items. While a shot is flying (phase 2) it
     * hands over to toggleMenu. Opening the menu from the free camera first returns to aiming, and
     * closing with item 0 restores the saved state once more. Other modes go straight to
     * toggleMenu.
     */
    private void toggleOptions(boolean open) {
        if (mode == 5) {
            if (phase == 2) {
                toggleMenu(open);
                return;
            }
            if (open) {
                if (phase == 3) {
                    setPhase(0);
                }
                savedSubState = subState;
                savedTitle = game.leftOverlayText;
                savedSubtitle = game.rightOverlayText;
                subState = 5;
                menuIndex = 0;
                menuItems = new String[]{Text.get(58), Sound.getSoundLevel() == 0 ? Text.get(97) : Text.get(98), Text.get(87)};
                game.setOverlayText(Text.get(90), Text.get(56));
            } else {
                subState = savedSubState;
                game.setOverlayText(savedTitle, savedSubtitle);
                switch (menuIndex) {
                    case 0:
                        subState = savedSubState;
                        game.setOverlayText(savedTitle, savedSubtitle);
                        break;
                    case 1:
                        if (Sound.getSoundLevel() == 0) {
                            Sound.setSoundLevel(3);
                        } else {
                            Sound.setSoundLevel(0);
                        }
                        game.saveGame();
                        // Reopens the menu so the sound item shows its new label.
                        toggleOptions(true);
                        break;
                    case 2:
                        game.returnToMainMenu();
                        break;
                }
            }
            inputState = 0;
            keyState = 0;
            return;
        }
        toggleMenu(open);
    }

    /**
     * Opens the options menu when pausing during play; it does nothing when resuming or in any
     * other subState.
     */
    public final void setPaused(boolean forPause) {
        if (!forPause || subState != 1) {
            return;
        }
        toggleOptions(true);
    }

    /**
     * Starts the round clock. shownTime is set to the same value, so updateTimer waits a full
     * second before reformatting the text.
     */
    private void setTimer(int ms) {
        remainingTime = ms;
        shownTime = ms;
        timeText = Integer.toString(100 + ((remainingTime / 1000) / 60)).substring(1) + ":" + Integer.toString(100 + ((remainingTime / 1000) % 60)).substring(1);
    }

    /**
     * Moves the player by dx and dy in 1/1024 px, places the player sprite at the pixel top-left
     * corner, and centres game's camera on the sprite. Modes 2 and 3 use it.
     */
    private void moveCamera(int dx, int dy) {
        playerX += dx;
        playerY += dy;
        int drawX = playerX >> 10;
        int drawY = playerY >> 10;
        game.setCamera(drawX + (spriteW >> 1), drawY + (spriteH >> 1));
        playerSprite.setPosition(drawX, drawY);
    }

    /**
     * Stores the phase and, for modes 0, 3 and 5, starts the matching animation or setup. For
     * other modes it only stores the value.
     */
    private void setPhase(int newPhase) {
        this.phase = newPhase;
        if (mode == 0) {
            switch (newPhase) {
                case 0:
                    walkSprite.play(walkLeftFrames, pace, true);
                    return;
                case 1:
                    walkSprite.play(walkRightFrames, pace, true);
                    return;
                case 2:
                    tunnelSprite.play(tunnelLeftFrames, pace, true);
                    return;
                case 3:
                    tunnelSprite.play(tunnelRightFrames, pace, true);
                    return;
                case 4:
                    digSprite.play(digDownFrames, pace, true);
                    return;
                case 5:
                    winSprite.play(gemFoundFrames, pace, true);
                    return;
                default:
                    return;
            }
        } else if (mode == 5) {
            switch (newPhase) {
                case 0:
                    // Aiming: the shot is hidden off the map and the camera returns to the
                    // player's centre.
                    showShot = false;
                    shotSprite.setPosition(-shotWidths[level], -shotHeights[level]);
                    cameraX = playerX + ((sizesW[level] >> 1) << 10);
                    cameraY = playerY + ((sizesH[level] >> 1) << 10);
                    game.setOverlayText(Text.get(92), Text.get(52));
                    return;
                case 1:
                    // Charging always restarts from zero and rises first.
                    aimPower = 0;
                    aimStep = 160;
                    return;
                case 2:
                    Sound.startVoice1();
                    showShot = true;
                    // The shot starts from the player's centre.
                    shotX = playerX + ((sizesW[level] >> 1) << 10);
                    shotY = playerY + ((sizesH[level] >> 1) << 10);
                    int rad = aimAngle >> 10;
                    // Launch speed scales linearly with power up to rangeCap[level]. For example,
                    // at half power (71680) with a cap of 250, launchSpeed is 125. Each velocity
                    // component is then a 1/1024-scaled table value times launchSpeed.
                    int launchSpeed = (rangeCap[level] * aimPower) / 143360;
                    velX = sinTable[(rad + 64) & 255] * launchSpeed;
                    velY = -sinTable[rad & 255] * launchSpeed;
                    game.setOverlayText(null, Text.get(83));
                    return;
                case 3:
                    // The free camera starts from the current view centre, so the view does not
                    // jump.
                    cameraX = (game.viewX + (screenWidth >> 1)) << 10;
                    cameraY = (game.viewY + (screenHeight >> 1)) << 10;
                    game.setOverlayText(null, Text.get(56));
                    return;
                default:
                    return;
            }
        } else if (mode == 3) {
            switch (newPhase) {
                case 0:
                    playerSprite.play(runFrames[level], pace, true);
                    return;
                case 1:
                    Sound.startVoice1();
                    playerSprite.play(jumpFrames[level], pace, true);
                    // The jump starts with the level's upward speed, and gravity is added per ms
                    // in update.
                    verticalSpeed = jumpVelocity[level];
                    return;
                case 2:
                    Sound.startVoice1();
                    playerSprite.play(slideFrames[level], pace, true);
                    // A slide lasts at most 2000 ms, counted down in update.
                    progress = 2000;
                    return;
                case 3:
                    Sound.startVoice2();
                    playerSprite.play(fallFrames[level], pace, true);
                    return;
                case 4:
                default:
                    return;
                case 5:
                    winSprite.setPosition(playerX >> 10, playerY >> 10);
                    winSprite.play(endFrames, pace, true);
                    return;
            }
        }
    }

    // Fixed-point square root (10 fraction bits) by Newton iteration.
    private static int isqrt(int s) {
        if (s == 0) {
            return 0;
        }
        // s is scaled by 1024 so the result keeps 10 fraction bits: s 4096 (4.0) becomes n
        // 4194304, whose root is 2048 (2.0). s must stay below 2^21 or the shift overflows.
        int n = s << 10;
        // The guess starts at s itself, and ten Newton steps are taken in total: nine in the loop
        // and one in the return.
        int g = s;
        for (int i = 0; i < 9; i++) {
            g = (g + (n / g)) >> 1;
        }
        return (g + (n / g)) >> 1;
    }

    /**
     * Leaves the intro for play in subState 1 and clears input, so the key that skipped the intro
     * does nothing further this frame. Modes 4 and 5 then replace the overlay text.
     */
    private void resetGame() {
        game.applyDefaultFoodAwards();
        game.setOverlayText(null, Text.get(83));
        subState = 1;
        inputState = 0;
        keyState = 0;
        if (mode == 4) {
            game.setOverlayText(Text.get(65), Text.get(83));
        } else if (mode == 5) {
            game.setOverlayText(Text.get(92), Text.get(52));
        }
    }

    /**
     * Opening saves subState and both overlay texts and shows the options menu. Closing restores
     * them and then acts on the chosen item: 1 toggles sound between levels 0 and 3, saves and
     * reopens the menu; 2 returns to the main menu; 0 simply resumes. Input is cleared in both
     * cases so the key that opened or closed the menu does nothing more this frame.
     */
    private void toggleMenu(boolean open) {
        if (open) {
            savedSubState = subState;
            savedTitle = game.leftOverlayText;
            savedSubtitle = game.rightOverlayText;
            subState = 5;
            menuIndex = 0;
            menuItems = new String[]{Text.get(58), Sound.getSoundLevel() == 0 ? Text.get(97) : Text.get(98), Text.get(87)};
            game.setOverlayText(Text.get(90), Text.get(56));
        } else {
            subState = savedSubState;
            game.setOverlayText(savedTitle, savedSubtitle);
            switch (menuIndex) {
                case 1:
                    if (Sound.getSoundLevel() == 0) {
                        Sound.setSoundLevel(3);
                    } else {
                        Sound.setSoundLevel(0);
                    }
                    game.saveGame();
                    toggleMenu(true);
                    break;
                case 2:
                    game.returnToMainMenu();
                    break;
            }
        }
        inputState = 0;
        keyState = 0;
    }

    /**
     * Per-frame step with dt in ms. It copies the keys, runs the shared subState handling (intro
     * timeout, pause key, replay or exit after a result, menu navigation), then the current mode's
     * logic.
     */
    public final void update(int dt) {
        inputState = game.heldKeys;
        keyState = game.pressedKeys;
        // The dig sound cooldown counts down by game.frameDeltaMs, not by dt.
        if (cooldown > 0) {
            cooldown -= game.frameDeltaMs;
        }
        switch (subState) {
            case 0:
                stateTimer -= dt;
                // The intro ends when the timer runs out or key bit 1 is pressed.
                if (stateTimer >= 0 && (keyState & 1) == 0) {
                    break;
                }
                resetGame();
                break;
            case 1:
                if ((keyState & 2) != 0) {
                    toggleOptions(true);
                }
                break;
            case 4:
                // After a result, key bit 1 replays the round through initState and bit 2 returns
                // to the main menu.
                if ((keyState & 1) != 0) {
                    Sound.stopAll();
                    initState();
                }
                if ((keyState & 2) != 0) {
                    Sound.stopAll();
                    game.returnToMainMenu();
                }
                break;
            case 5:
                // Key 2048 matches both tests, but closing the menu clears keyState, so only the
                // first test acts on it, with the chosen item.
                if ((keyState & 1) != 0 || (keyState & 2048) != 0) {
                    toggleOptions(false);
                }
                if ((keyState & 2) != 0 || (keyState & 2048) != 0) {
                    menuIndex = 0;
                    toggleOptions(false);
                }
                // Menu navigation wraps around at both ends.
                if ((keyState & 16) != 0 || (keyState & 256) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                } else if ((keyState & 32) != 0 || (keyState & 16384) != 0) {
                    menuIndex++;
                    if (menuIndex == menuItems.length) {
                        menuIndex = 0;
                    }
                }
                break;
            default:
                break;
        }
        if (mode == 0) {
            switch (subState) {
                case 1:
                    // All three main sprites advance together, so switching phase shows an
                    // animation that is already running.
                    walkSprite.update(dt);
                    digSprite.update(dt);
                    tunnelSprite.update(dt);
                    if (hintTimer == 0) {
                        bubbleSprite.update(dt);
                        // When a bubble finishes, the next one appears after 3000 +
                        // randomBelow(3000) ms at one of the three points, chosen with
                        // randomBelow(3).
                        if (bubbleSprite.finished) {
                            hintTimer = 3000 + LemmingGame.randomBelow(3000);
                        }
                    } else {
                        hintTimer -= dt;
                        if (hintTimer < 0) {
                            hintTimer = 0;
                            int i = LemmingGame.randomBelow(3);
                            bubbleSprite.setPosition(pointX[i] - 8, pointY[i] - 8);
                            bubbleSprite.play(bubbleFrames, 10, false);
                        }
                    }
                    // When time runs out, the level ends with 0 points.
                    if (updateTimer(dt)) {
                        endLevel(0);
                    }
                    switch (phase) {
                        case 0:
                            // Walking left moves 22 per ms and turns right when it hits the left
                            // edge of the dug span. Bit 8 or 1024 tries to tunnel left, bit 4 or
                            // 4096 tunnels right or else turns right, and bit 32 or 16384 starts
                            // digging down.
                            if (!tryMoveLeft(22 * dt)) {
                                setPhase(1);
                            }
                            if ((keyState & 8) > 0 || (keyState & 1024) > 0) {
                                tryTunnel(true);
                            }
                            if (((keyState & 4) > 0 || (keyState & 4096) > 0) && !tryTunnel(false)) {
                                setPhase(1);
                            }
                            if ((keyState & 32) > 0 || (keyState & 16384) > 0) {
                                startJump();
                                break;
                            }
                            break;
                        case 1:
                            // Mirror of phase 0 for walking right, where a failed left tunnel
                            // turns the player left.
                            if (!tryMoveRight(22 * dt)) {
                                setPhase(0);
                            }
                            if ((keyState & 8) > 0 || (keyState & 1024) > 0) {
                                if (!tryTunnel(true)) {
                                    setPhase(0);
                                }
                            }
                            if ((keyState & 4) > 0 || (keyState & 4096) > 0) {
                                tryTunnel(false);
                            }
                            if ((keyState & 32) > 0 || (keyState & 16384) > 0) {
                                startJump();
                                break;
                            }
                            break;
                        case 2:
                            // Tunnelling moves 8 per ms until the screen margin and then walks
                            // back the other way; the opposite key turns back at once.
                            if (!moveLeft(8 * dt)) {
                                setPhase(1);
                            }
                            if ((keyState & 4) > 0 || (keyState & 4096) > 0) {
                                setPhase(1);
                            }
                            if ((keyState & 32) > 0 || (keyState & 16384) > 0) {
                                startJump();
                                break;
                            }
                            break;
                        case 3:
                            if (!moveRight(8 * dt)) {
                                setPhase(0);
                            }
                            if ((keyState & 8) > 0 || (keyState & 1024) > 0) {
                                setPhase(0);
                            }
                            if ((keyState & 32) > 0 || (keyState & 16384) > 0) {
                                startJump();
                                break;
                            }
                            break;
                        case 4:
                            // Digging moves 6 per ms and stops at the bottom limit, then walks
                            // left. The side keys branch into a tunnel or switch to walking.
                            if (!advance(6 * dt)) {
                                setPhase(0);
                            }
                            if (((keyState & 8) > 0 || (keyState & 1024) > 0) && !tryTunnel(true)) {
                                setPhase(0);
                            }
                            if (((keyState & 4) > 0 || (keyState & 4096) > 0) && !tryTunnel(false)) {
                                setPhase(1);
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // All four sprites follow the player, so whichever one the phase shows is
                    // already in place.
                    int x = (playerX >> 10) - (sizesW[0] >> 1);
                    int y = ((playerY >> 10) - sizesH[0]) + 1;
                    walkSprite.setPosition(x, y);
                    digSprite.setPosition(x, y);
                    tunnelSprite.setPosition(x, y);
                    winSprite.setPosition(x, y);
                    for (int i = 0; i < 3; i++) {
                        int dx = pointX[i] - (playerX >> 10);
                        int dy = pointY[i] - (playerY >> 10);
                        // For example, dx 6 and dy 5 give 61, which is within 64 and wins that
                        // point's score.
                        int d = (dx * dx) + (dy * dy);
                        if (d <= 64) {
                            setPhase(5);
                            endLevel(pointScores[i]);
                        }
                    }
                    return;
                case 4:
                    winSprite.update(dt);
                    return;
                default:
                    return;
            }
        } else if (mode == 1) {
            // roll is drawn every frame even when unused, and the pet is ticked before subState is
            // checked.
            int roll = LemmingGame.randomBelow(1000);
            game.tickPet(dt, false, false);
            switch (subState) {
                case 1:
                    // When alarmTimer runs out during play, the 2000 ms alarm starts in subState
                    // 2.
                    alarmTimer -= dt;
                    if (alarmTimer < 0) {
                        subState = 2;
                        Sound.startVoice3();
                        alarmTimer = 2000;
                        return;
                    }
                    switch (variant) {
                        case 0:
                            // roll is drawn from 0..999 each frame, so this switch to the code
                            // variant has a 1% chance per frame.
                            if (roll < 10) {
                                variant = 1;
                                break;
                            }
                            break;
                        case 1:
                            int found = 0;
                            // Key bits 64 through 32768 map to the character codes 48 to 57, the
                            // digits '0' to '9'. When several are pressed together, the highest
                            // bit wins because it is tested last.
                            if ((keyState & 64) > 0) {
                                found = 48;
                            }
                            if ((keyState & 128) > 0) {
                                found = 49;
                            }
                            if ((keyState & 256) > 0) {
                                found = 50;
                            }
                            if ((keyState & 512) > 0) {
                                found = 51;
                            }
                            if ((keyState & 1024) > 0) {
                                found = 52;
                            }
                            if ((keyState & 2048) > 0) {
                                found = 53;
                            }
                            if ((keyState & 4096) > 0) {
                                found = 54;
                            }
                            if ((keyState & 8192) > 0) {
                                found = 55;
                            }
                            if ((keyState & 16384) > 0) {
                                found = 56;
                            }
                            if ((keyState & 32768) > 0) {
                                found = 57;
                            }
                            if (found != 0) {
                                // Correct digits are replaced by '.' so that the code keeps its
                                // length and the painted code shows progress. A wrong digit only
                                // plays voice 1 and does not reset the index.
                                if (code.charAt(codeIndex) == found) {
                                    code = code.substring(0, codeIndex) + "." + code.substring(codeIndex + 1);
                                    codeIndex++;
                                    if (codeIndex == code.length()) {
                                        codeIndex = 0;
                                        variant = 0;
                                        randomizeCode();
                                        Sound.startVoice2();
                                    }
                                } else {
                                    Sound.startVoice1();
                                }
                            }
                            break;
                    }
                    // Keeps the animation in line with variant, calling setAnimation only when
                    // characterActor.still shows the wrong state.
                    if (variant == 0) {
                        if (characterActor.still) {
                            characterActor.setAnimation("sweating", true);
                            return;
                        }
                        return;
                    } else if (!characterActor.still) {
                        characterActor.setAnimation("still", true);
                        return;
                    } else {
                        return;
                    }
                case 2:
                    alarmTimer -= dt;
                    if (alarmTimer < 0) {
                        // When the alarm ends, the round scores 6 if variant is 0 and 0 if the
                        // code is still waiting.
                        endLevel(variant == 0 ? 6 : 0);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else if (mode == 2) {
            game.moveClouds(dt);
            switch (subState) {
                case 1:
                    // The level picks the steering: 0 uses updateFast, 1 uses updateMedium and 2
                    // uses updateSpeed.
                    switch (level) {
                        case 0:
                            updateFast(dt);
                            return;
                        case 1:
                            updateMedium(dt);
                            return;
                        case 2:
                            updateSpeed(dt);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else if (mode == 3) {
            switch (subState) {
                case 1:
                    playerSprite.update(dt);
                    // Forward speed ramps by baseSpeed per ms up to maxSpeed, the level's
                    // value in maxSpeeds. baseSpeed is a third of that.
                    speed += baseSpeed * dt;
                    if (speed > maxSpeed) {
                        speed = maxSpeed;
                    }
                    switch (phase) {
                        case 0:
                            // While running, bit 16 or 256 jumps and bit 32 or 16384 slides.
                            if ((keyState & 16) != 0 || (keyState & 256) != 0) {
                                setPhase(1);
                            } else if ((keyState & 32) != 0 || (keyState & 16384) != 0) {
                                setPhase(2);
                            }
                            break;
                        case 1:
                            verticalSpeed += gravity * dt;
                            // The jump lands when the next step would put the feet below groundY,
                            // and the player is placed exactly on it.
                            if (((playerY + verticalSpeed) >> 10) + spriteH > groundY) {
                                verticalSpeed = 0;
                                playerY = (groundY - spriteH) << 10;
                                setPhase(0);
                                break;
                            }
                            break;
                        case 2:
                            progress -= dt;
                            // The slide ends when the slide key is released or its time runs out,
                            // and a jump may start from it.
                            if ((inputState & 32) == 0 && (inputState & 16384) == 0 || progress < 0) {
                                setPhase(0);
                            }
                            if ((keyState & 16) != 0 || (keyState & 256) != 0) {
                                setPhase(1);
                                break;
                            }
                            break;
                        case 3:
                            // Falling moves by speed per frame, not speed * dt, and returns before
                            // the tile checks and the finish line.
                            verticalSpeed += gravity * dt;
                            if (((playerY + verticalSpeed) >> 10) > game.mapRows * 16) {
                                endLevel(0);
                            }
                            moveCamera(speed, verticalSpeed);
                            return;
                    }
                    moveCamera(speed * dt, verticalSpeed);
                    checkTiles(spriteW, spriteH);
                    // Finishing means passing four columns before the end of the map. setPhase(5)
                    // runs after endLevel so the win sprite starts at the final position.
                    if ((playerX >> 10) > (game.mapCols - 4) * 16) {
                        endLevel(runScores[level]);
                        setPhase(5);
                        return;
                    }
                    return;
                case 4:
                    int lastState = winSprite.state;
                    winSprite.update(dt);
                    // The win sprite is repositioned when its state changes, which keeps the
                    // animation aligned with the player.
                    if (lastState == 0 && winSprite.state == 1) {
                        winSprite.setPosition(playerX >> 10, (playerY >> 10) - (spriteH >> 3));
                        return;
                    } else if (lastState == 1 && winSprite.state == 0) {
                        winSprite.setPosition(playerX >> 10, playerY >> 10);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        } else if (mode == 4) {
            switch (subState) {
                case 1:
                    // Sprites are only advanced when both exist.
                    if (playerSprite != null && flameSprite != null) {
                        playerSprite.update(dt);
                        flameSprite.update(dt);
                    }
                    // Kept to detect changes of vertical direction after this frame's motion.
                    int previousVerticalSpeed = verticalSpeed;
                    switch (phase) {
                        case 0:
                            if ((keyState & 1) != 0 || (keyState & 2048) != 0) {
                                fireShot();
                            }
                            break;
                        case 1:
                            // In flight, pressing again fires another boost while any remain;
                            // otherwise the flame push, the end of the round and landing are
                            // handled.
                            if (((keyState & 1) == 0 && (keyState & 2048) == 0) || !fireShot()) {
                                if (needsRedraw) {
                                    needsRedraw = false;
                                    playerSprite.play(verticalSpeed > 0 ? walkFrames : hopFrames, 10, true);
                                }
                                if (!flameSprite.finished) {
                                    // While the flame animation runs, an extra upward push of 106 *
                                    // dt is applied.
                                    verticalSpeed -= 106 * dt;
                                    break;
                                }
                                // With no boosts left and the player falling, the result panel
                                // (subState 3) opens and the best distance is updated.
                                if (shotsLeft == 0 && verticalSpeed > 0) {
                                    subState = 3;
                                    game.setOverlayText(Text.get(58), null);
                                    if ((maxDistance >> 10) > game.bestDistance) {
                                        game.bestDistance = maxDistance >> 10;
                                    }
                                }
                                if (playerY == groundY) {
                                    phase = 0;
                                    playerSprite.play(idleFrame, 10, true);
                                }
                            }
                            break;
                        case 2:
                            // Once the boost animation has finished, the flame plays and flight
                            // phase 1 begins.
                            if (playerSprite.finished) {
                                needsRedraw = true;
                                phase = 1;
                                flameSprite.play(flameFrames, 10, false);
                                Sound.startVoice2();
                            }
                            break;
                        default:
                            break;
                    }
                    // The position moves by verticalSpeed * dt / 1024, then gravity adds (85 * dt)
                    // >> 1. For dt 20 that is 850.
                    playerY += (verticalSpeed * dt) >> 10;
                    verticalSpeed += (85 * dt) >> 1;
                    if (playerY >= groundY) {
                        playerY = groundY;
                        verticalSpeed = 0;
                        previousVerticalSpeed = 0;
                    }
                    // Raised when the vertical speed changes sign or starts from rest, so phase 1
                    // picks the rising or falling animation again.
                    if ((previousVerticalSpeed < 0 && verticalSpeed >= 0) || ((previousVerticalSpeed > 0 && verticalSpeed <= 0) || (previousVerticalSpeed == 0 && verticalSpeed != 0))) {
                        needsRedraw = true;
                    }
                    break;
                case 3:
                    if ((keyState & 1) != 0 || (keyState & 2048) != 0) {
                        int dist = maxDistance >> 10;
                        // Rank 0 unless the distance beats a limit. The death animation plays
                        // while the player falls back in subState 4.
                        byte p = 0;
                        for (int i = 0; i < scoreLimits.length; i++) {
                            if (dist > scoreLimits[i]) {
                                p = scoreRanks[i];
                                break;
                            }
                        }
                        endLevel(p);
                        playerSprite.play(deathFrames, 10, true);
                    }
                    break;
                case 4:
                    playerSprite.update(dt);
                    playerY += (verticalSpeed * dt) >> 10;
                    verticalSpeed += (85 * dt) >> 1;
                    if (playerY >= groundY) {
                        playerY = groundY;
                        verticalSpeed = 0;
                        if (phase != 0) {
                            phase = 0;
                            playerSprite.play(idleFrame, 10, true);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Both values are in 1/1024 px, so the height is how far playerY is above groundY.
            if (groundY - playerY > maxDistance) {
                maxDistance = groundY - playerY;
            }
            // The player is drawn centred horizontally, the camera follows 18 px below its top,
            // and the flame sits 31 px below it.
            int x = (screenWidth - 23) >> 1;
            int y = playerY >> 10;
            game.setCamera(0, y + 18);
            playerSprite.setPosition(x, y);
            flameSprite.setPosition(x, y + 31);
        } else if (mode == 5) {
            game.moveClouds(dt);
            switch (subState) {
                case 1:
                    switch (phase) {
                        case 0:
                            // Bit 1 or 2048 starts charging. The vertical keys switch to the free
                            // camera.
                            if ((keyState & 1) > 0 || (keyState & 2048) > 0) {
                                setPhase(1);
                            } else if ((keyState & 16) > 0 || (keyState & 256) > 0 || (keyState & 32) > 0 || (keyState & 16384) > 0) {
                                setPhase(3);
                            }
                            if ((inputState & 8) > 0 || (inputState & 1024) > 0) {
                                // The angle changes by 25 per ms in scaled steps. The frame is
                                // (steps + 8) / 21, so 64 steps gives frame 3.
                                aimAngle += 25 * dt;
                            } else if ((inputState & 4) > 0 || (inputState & 4096) > 0) {
                                aimAngle -= 25 * dt;
                            }
                            if (aimAngle < 0) {
                                aimAngle = 0;
                            } else if (aimAngle > 131072) {
                                aimAngle = 131072;
                            }
                            playerSprite.setFrame(((aimAngle >> 10) + 8) / 21);
                            break;
                        case 1:
                            // A second press fires at the current power. Levels other than 0 also
                            // switch the player to frame 7.
                            if ((keyState & 1) > 0 || (keyState & 2048) > 0) {
                                setPhase(2);
                                if (level != 0) {
                                    playerSprite.setFrame(7);
                                }
                            }
                            aimPower += aimStep * dt;
                            if (aimPower < 0) {
                                aimPower = 0;
                                aimStep = -aimStep;
                            } else if (aimPower >= 143360) {
                                aimPower = 143359;
                                aimStep = -aimStep;
                            }
                            break;
                        case 2:
                            // The step uses the velocity from before this frame's wind and gravity
                            // are added.
                            int cx = (velX * dt) >> 10;
                            int cy = (velY * dt) >> 10;
                            velX += wind * dt;
                            velY += shotGravities[level] * dt;
                            // The sprite turns with the shot's direction. rm is the step length
                            // and ratio is the x part scaled by 1024; the table gives an angle,
                            // negated when moving down, and (angle + 16) >> 5 picks one of eight
                            // frames. When rm is 0 the frame is kept and no division happens.
                            int rm = isqrt(((cx * cx) >> 10) + ((cy * cy) >> 10));
                            if (rm > 0) {
                                int ratio = (cx << 10) / rm;
                                byte angle;
                                if (cy < 0) {
                                    angle = (byte) lookupCos(ratio);
                                } else {
                                    angle = (byte) (-lookupCos(ratio));
                                }
                                shotSprite.setFrame(((angle + 16) & 255) >> 5);
                            }
                            shotX += cx;
                            shotY += cy;
                            int sx = shotX >> 10;
                            int sy = shotY >> 10;
                            // Going below groundY plays the miss sound and returns to aiming.
                            if (sy > groundY) {
                                Sound.startVoice3();
                                setPhase(0);
                                break;
                            }
                            int dx = sx - targetX;
                            int dy = sy - targetY;
                            // A hit means a squared distance under 256, that is within 16 px of
                            // the target.
                            if (((dx * dx) + (dy * dy)) < 256) {
                                endLevel(hitScores[level]);
                            }
                            shotSprite.setPosition(sx - (shotWidths[level] >> 1), sy - (shotHeights[level] >> 1));
                            // The camera follows the shot while it flies.
                            cameraX = shotX;
                            cameraY = shotY;
                            break;
                        case 3:
                            // The free camera moves 100 per ms and is clamped so the view never
                            // leaves the map.
                            int step = 100 * dt;
                            if ((inputState & 8) > 0 || (inputState & 1024) > 0) {
                                cameraX -= step;
                            } else if ((inputState & 4) > 0 || (inputState & 4096) > 0) {
                                cameraX += step;
                            }
                            if ((inputState & 16) > 0 || (inputState & 256) > 0) {
                                cameraY -= step;
                            } else if ((inputState & 32) > 0 || (inputState & 16384) > 0) {
                                cameraY += step;
                            }
                            int mx = screenWidth >> 1;
                            int my = screenHeight >> 1;
                            if (cameraX < (mx << 10)) {
                                cameraX = mx << 10;
                            } else if (cameraX > ((game.mapCols * 16) - mx) << 10) {
                                cameraX = ((game.mapCols * 16) - mx) << 10;
                            }
                            if (cameraY < (my << 10)) {
                                cameraY = my << 10;
                            } else if (cameraY > ((game.mapRows * 16) - my) << 10) {
                                cameraY = ((game.mapRows * 16) - my) << 10;
                            }
                            break;
                        default:
                            break;
                    }
                    game.setCamera(cameraX >> 10, cameraY >> 10);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mode 0 walking step to the left. If one of the 12 rows the player occupies has its dug span
     * starting further right, playerX is set to that edge and false is returned so the caller can
     * turn around.
     */
    private boolean tryMoveLeft(int dx) {
        playerX -= dx;
        int tx = playerX >> 10;
        int ty = playerY >> 10;
        for (int y = 0; y < 12; y++) {
            int row = ty - y;
            if (tx < leftEdges[row]) {
                playerX = leftEdges[row] << 10;
                return false;
            }
        }
        return true;
    }

    /**
     * Right-hand counterpart of tryMoveLeft, clamped by rightEdges.
     */
    private boolean tryMoveRight(int dx) {
        playerX += dx;
        int tx = playerX >> 10;
        int ty = playerY >> 10;
        for (int y = 0; y < 12; y++) {
            int row = ty - y;
            if (tx > rightEdges[row]) {
                playerX = rightEdges[row] << 10;
                return false;
            }
        }
        return true;
    }
}
