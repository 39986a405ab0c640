/*
 * Runs a virtual-pet game on a full-screen canvas. run() steps the current screen at most 25 times
 * a second using key bit masks, and paint draws whatever page the state fields select. Five needs
 * are held as fixed-point levels. They decay with time, including time away, change through shop
 * actions, pull on each other through needLinks, and drive moods, rewards and the runaway ending.
 * currentScreen, subState and screenState form the state machine; change them only through
 * setSubState, setScreenState and openMenu, which also load or free image groups and set soft-key
 * labels. saveGame and loadGame keep one record-store record in matching field order.
 */
import com.telrivia.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class LemmingGame extends FullCn implements Runnable {
    /**
     * Attached by openMenu to each Form it shows; handles OK and BACK on those screens with the
     * same branches handleMenuSelect uses for the drawn menu list, finding the chosen entry by its
     * label.
     */
    private CommandListener commandListener;
    /**
     * Base time unit in ms. Need decay runs once per unit, time away is counted in whole units,
     * and dayLengthMs * 60 * 24 is the day used for rewards, age and release; at 60000 ms that is
     * 86,400,000 ms, one real day. The unit counts used elsewhere (2880 for two days, 43200 for
     * thirty) assume this same unit.
     */
    public static int dayLengthMs = 60000;
    /**
     * Fixed at class initialisation from the starting dayLengthMs, so 30000 ms; used as the
     * interval between taming hints.
     */
    public static final int halfDayMs = LemmingGame.dayLengthMs / 2;
    /**
     * y of the ground line that the pet, the sign panel and the bee targets are placed against;
     * sizeChanged sets it to screenHeight - 56, and being static it is shared by every instance.
     */
    public static int groundY = 0;
    public int panelTop;
    /**
     * Upper bound on the middle rows layoutMessage may use; sizeChanged lowers it to what the
     * screen can hold.
     */
    public int maxPanels = 5;
    /**
     * Entry n is the number of text lines that fit in a panel stack with n + 1 middle rows;
     * panelRowOffsets[n] is the y offset that centres that many lines, so callers index both with
     * visibleRows - 1.
     */
    public int[] panelRowCounts;
    public int[] panelRowOffsets;
    /**
     * Speech-bubble geometry set in sizeChanged: two lines of text drawn bubbleTextOffset pixels
     * below the bubble top, with the box centred horizontally and placed 50 pixels above
     * mid-screen so the tail fits below it.
     */
    public int bubbleLines;
    public int bubbleTextOffset;
    public int bubbleWidth;
    public int bubbleHeight;
    public int bubbleX;
    public int bubbleY;
    /**
     * Horizontal offsets, relative to the centre of the tail arc, where the arc crosses the
     * bubble's bottom edge; drawBubble draws the tail outline from the arc centre to these two
     * points.
     */
    public int tailStart;
    public int tailEnd;
    /**
     * Background fill drawn behind each splash image, indexed like splashImages.
     */
    public static final int[] splashColors = {16777215, 3381758};
    /**
     * Per-unit change of each need while the game runs, in needLevels' fixed point where 4096 is
     * one point. Need 0 loses 512, one point every 8 units, and need 2 loses a whole point per
     * unit. Because adjustNeed spreads each change through needLinks, linked needs drop faster
     * than their own entry suggests.
     */
    public static final int[] awakeDeltas = {-512, -512, -4096, -204, -204};
    /**
     * Per-unit change applied for time spent away, multiplied by the elapsed units in enterScreen;
     * identical to awakeDeltas except need 2, which gains a point per unit instead of losing one.
     */
    public static final int[] offlineDeltas = {-512, -512, 4096, -204, -204};
    /**
     * Size of one item cell, items.png being cut into ten equal columns.
     */
    public int itemIconWidth;
    public int itemIconHeight;
    /**
     * Top of the row of 30-pixel boxes on the shop and skill pages, centred in the two-row panel
     * that starts at panelTop.
     */
    public int itemRowY;
    /**
     * Tier of each of the 13 skills: on release, 205 + tier picks the title text, and the tier of
     * the top skill goes into the escape code.
     */
    public static final int[] skillTier;
    /**
     * Factor applied by awardPoints to the chosen skill for activity categories 2, 4 and 5,
     * indexed by skillIndex, which is below 3 there because that chooser offers three skills;
     * every factor is 1.
     */
    private static final int[] skillMultipliers;
    /**
     * Points at which each of the seven skill levels starts; a skill's level is the highest index
     * whose threshold is not above its points, and the cheat keys on the skill page jump between
     * these values.
     */
    public static final int[] skillThresholds;
    /**
     * Gems taken for shop actions 0 to 9; the shop refuses an action the player cannot afford, and
     * performAction subtracts the cost only after the pet accepts.
     */
    public static final int[] actionCosts;
    /**
     * Changes are in whole points; performAction shifts them left by 12 before adjustNeed and
     * divides positive ones for repeated actions.
     */
    public static final int[][] actionEffects;
    /**
     * Height of a one-row panel stack (top, middle and bottom images), used for title panels and
     * for centring single-line text.
     */
    public int panelSpan;
    /**
     * contentWidth is the middle panel image width capped by the screen width; contentX is its
     * left edge when centred, and is also the x of the left arrow on carousel pages.
     */
    public int contentX;
    /**
     * Width and left edge of the need bars, five pixels narrower than the middle panel image and
     * centred.
     */
    public int barWidth;
    public int barX;
    /**
     * Height of the soft-key image, subtracted wherever a page sizes panels to the space above the
     * soft-key labels.
     */
    public int footerHeight;
    /**
     * Played at random by playReaction when no mood applies or moods are not used.
     */
    public static final String[] idleAnimations;
    /**
     * Names that onPetAction treats as a refusal; showDisagree plays one of them.
     */
    public static final String[] refuseAnimations;
    /**
     * Indexed by the shop's selectedIndex when an action is accepted; every entry is the same
     * animation.
     */
    public static final String[] eatAnimations;
    /**
     * [need][0] lists animations used while that need is above 70 points, and [need][1] those used
     * below 40; an empty array means the need has no mood on that side.
     */
    public static final String[][][] moodAnimations;
    /**
     * Eight-step pulse of 0 to 3 pixels, advanced once per update of the main screen, that makes
     * the scroll and side arrows bob.
     */
    public static final int[] animOffsets;
    /**
     * Row is the need being changed, column a need that moves with it, scaled so that 4096 means
     * one to one. Changing need 0 by one point moves needs 2 and 3 by 819/4096, about 0.2 point,
     * and changing need 3 moves need 4 by a quarter point. The diagonal is never read.
     */
    public static final int[][] needLinks;
    /**
     * Whole days after startTimeMs at which rewards 0, 1 and 2 fall due.
     */
    public static final int[] rewardDays;
    /**
     * Inserted into the reward texts by checkRewards and showReward, one per reward.
     */
    public static final String[] rewardCodes;
    /**
     * Sixty-four symbols; encode maps each 6-bit group to the entry at that index.
     */
    public static final char[] codeChars;
    /**
     * Count of rewards already announced, 0 to 3, which is also the index of the next one due.
     */
    public int rewardsClaimed;
    // need levels are fixed point values (value << 12), 0..100
    public int[] needLevels = new int[5];
    /**
     * Points per skill, raised by awardPoints and never capped; texts and icons index them 0 to
     * 12.
     */
    public int[] skillLevels = new int[13];
    /**
     * -1 while the need is above zero, otherwise the time in ms when it reached zero. adjustNeed
     * keeps the first such time, so the value measures how long the need has stayed empty.
     */
    public long[] needEmptySince = new long[5];
    public Image gemImage;
    public Image panelTopImage;
    public Image panelMidImage;
    public Image panelBottomImage;
    public Image softKeyImage;
    public Image centerImage;
    public Image horizontalFrame;
    public Image verticalFrame;
    /**
     * The ten most recent accepted actions and their times, oldest first; countRecentEvents reads
     * them to weaken repeated actions.
     */
    public int[] historyEvents = new int[10];
    public long[] historyTimes = new long[10];
    public int historyCount;
    public String playerName;
    public String nickname;
    public String messageText;
    public String languageCode;
    public Date birthDate;
    /**
     * Time of the last save as loaded from the store; 0 for a fresh pet, which makes enterScreen
     * skip offline decay.
     */
    private long lastSeenMs;
    /**
     * Which menu is showing; chooses the branch in handleMenuSelect and in the command listener,
     * and whether the list draws a selection arrow.
     */
    private int menuType;
    /**
     * Activity category 0 to 5 from menu 1; decides which skills awardPoints credits and which
     * GameScreen type startActivity builds.
     */
    private int selectedCategory;
    /**
     * Shop action 0 to 9, or 10 for an activity, remembered by chooseOutcome and performAction so
     * that screen state 5 can run it again.
     */
    private int pendingAction;
    /**
     * When this is a List, its selected row replaces the command label in the command listener.
     */
    private Displayable activeDisplayable;
    /**
     * Which bubble text or question is active: in screen state 2 the offset from text 116, in
     * state 3 the offset from question text 113, and -1 when no question is left.
     */
    private int textVariant;
    /**
     * Lines of the current menu, bubble, message or description; null after clearMenu until the
     * next page fills it.
     */
    private Vector menuItems;
    /**
     * Countdown in ms for the active screen state: bubble lifetime, sign-panel blink, delay before
     * the new-pet sign rises, or the delay before a message shows its dismiss label.
     */
    private int screenTimer;
    /**
     * y of the top of the current list panel.
     */
    private int menuTop;
    /**
     * visibleLines is how many list lines are shown at once; visibleRows is the number of middle
     * rows in the list panel.
     */
    private int visibleLines;
    private int visibleRows;
    /**
     * ms left until the next decay unit; reset to dayLengthMs each time it runs out.
     */
    public int decayTimer;
    /**
     * What the main scene shows while subState is 0: 0 idle pet, 1 sliding sign, 2 and 3 speech
     * bubble, 4 message, 5 two-option choice, 6 sign shown for a new pet, 7 ending note, 9 walking
     * off, 10 walking in, 11 animation test.
     */
    public int screenState;
    /**
     * Currency: spent in the shop, earned by awardPoints.
     */
    public int gems;
    /**
     * Sum of the five needs in whole points, 0 to 500.
     */
    public int totalScore;
    /**
     * Current page of the main screen: 0 scene, 1 shop, 2 needs, 3 skills, 4 rewards, 5 running
     * activity, 6 release, 7 menu list, 8 skill chooser, 9 scrolling text.
     */
    public int subState;
    /**
     * Per-mille chance that chooseOutcome refuses an action. A fresh pet starts at 800, and any
     * value above 200 counts as wild everywhere: fewer shop items, and no activities or release
     * entry in the menu.
     */
    public int wildness;
    /**
     * behaviorTimer is the ms until the scene next opens a bubble or question; moodTimer is the ms
     * until the next idle reaction.
     */
    public int behaviorTimer;
    public int moodTimer;
    /**
     * Width in pixels that the score bar should reach; displayScore is the width drawn, stepped
     * toward it in updateScreen.
     */
    private int targetScore;
    private int displayScore;
    /**
     * Full width of the score bar, the screen width minus 4.
     */
    private int statsBarWidth;
    /**
     * ms since the score bar last stepped; it steps once more than 200 ms have passed.
     */
    private int scoreStepTimer;
    /**
     * Shop item shown in the carousel, or the highlighted row in a menu list.
     */
    private int selectedIndex;
    /**
     * skillIndex is the position in skillMap shown on the skill pages; skillLevelIndex is that
     * skill's level index 0 to 6; skillCount is 13 on the skills page and 3 in the chooser.
     */
    private int skillIndex;
    private int skillLevelIndex;
    private int skillCount;
    /**
     * Index into animOffsets.
     */
    private int animFrame;
    /**
     * First list line shown, reused by several pages. It is -1 in the shop to keep the top row for
     * the price caption, 0 or 1 to select an option in two-choice screens, the ms spent at ground
     * in screen state 1, and the animation index in the test state.
     */
    private int scrollOffset;
    /**
     * Reward page shown, 0 to 2; also set to rewardSkill after a release attempt.
     */
    private int rewardIndex;
    /**
     * Maps carousel position to skill index: the identity on the skills page, three chosen skills
     * in the activity chooser.
     */
    private int[] skillMap = new int[13];
    /**
     * Mood animation names that apply now, rebuilt by refreshMoods after each need change.
     */
    public Vector currentMoods;
    /**
     * Null whenever bit 4 is missing from loadedResources; updateResources rebuilds it as a new
     * Actor.
     */
    public Actor pet;
    /**
     * Set only between startActivity and finishActivity; setPaused forwards pauses to it while
     * set.
     */
    private GameScreen gameScreen;
    /**
     * Images for currentScreen 0, freed by leaveScreen.
     */
    private Image[] splashImages;
    private int splashIndex;
    private int splashTimer;
    /**
     * slideY is the y of the sign panel while it slides; slideIn tells whether the panel moves
     * down toward groundY or back up.
     */
    private int slideY;
    /**
     * Bitmask of loadImages groups that updateResources last requested; calling loadImages or
     * releaseImages directly does not change it.
     */
    private int loadedResources;
    /**
     * ms until the next taming hint while tameMode is on.
     */
    private int hintTimer;
    /**
     * Step within a multi-step page such as the needs, skills or release pages.
     */
    private int subPage;
    /**
     * Skill used for the release outcome text and title.
     */
    private int rewardSkill;
    /**
     * Fill colour behind the ending note.
     */
    private int frameFillColor;
    /**
     * Item icons and skill icons, each sheet cut into equal cells.
     */
    private SpriteSheet itemSheet;
    private SpriteSheet skillSheet;
    /**
     * When the current pet started; day counts for rewards, bubbles, release and the escape code
     * are measured from it.
     */
    public long startTimeMs;
    /**
     * Stored and loaded with the save; set to 0 when no save could be read.
     */
    public int saveVersion;
    /**
     * Cloud state in fixed point with 12 fraction bits: cloudX and cloudY are positions,
     * cloudSpeed is added per ms after a further shift by 12, and cloudTypes is the image index.
     */
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudSpeed;
    private byte[] cloudTypes;
    public Image[] cloudImages = new Image[2];
    /**
     * Width past which a cloud reappears at the left edge.
     */
    public int cloudWrapWidth;
    public SpriteSheet arrowSheet;
    /**
     * Set by returnToMainMenu and polled in subState 5, which then calls finishActivity.
     */
    private boolean miniGameDone;
    /**
     * True until a player name is given; it keeps the scene in the sign-and-question flow and
     * hides the back command on the name form.
     */
    private boolean newGame;
    /**
     * While set, performAction refuses without rolling; dismissing the resulting hint (text 176)
     * clears it and opens the two-option choice.
     */
    private boolean tameMode;
    private boolean slideIn;
    /**
     * True when the pet ran away; screen state 7 then shows the note inside a frame.
     */
    private boolean gameOver;
    /**
     * Set once both questions have been tried in screen state 3, after which the scene always
     * picks bubbles.
     */
    private boolean allQuestionsAsked;
    /**
     * Whether the needs page still has to show its introduction text first.
     */
    private boolean firstVisit;
    /**
     * True until a language is chosen from the language menu; while set, the back key in menu
     * lists does nothing.
     */
    private boolean languageSetup;
    /**
     * Flipped by a cheat entry.
     */
    public boolean gameCheat;
    /**
     * Pet x in fixed point (12 fraction bits) during the walk states.
     */
    public int walkX;
    /**
     * Bee position, target and velocity in fixed point with 12 fraction bits; the velocity is
     * added once per ms, and beeTargetMode chooses how the next target is picked.
     */
    public int beeX;
    public int beeY;
    public int beeVelX;
    public int beeVelY;
    public int beeTargetX;
    public int beeTargetY;
    public int beeTargetMode;
    /**
     * ms the bee hovers at its target before it picks a new one.
     */
    public int beeWaitTimer;
    public Image beeImage;
    /**
     * Key bit for digits 0 to 9, equal to 64 << digit. Digit 5 (0x800) doubles as select, and
     * digits 2, 8, 4 and 6 (0x100, 0x4000, 0x400, 0x1000) act as up, down, left and right in
     * updateScreen.
     */
    public static final int[] digitKeyMasks;
    public int screenHeight;
    /**
     * Shared generator seeded with the clock in initGraphics; randomBelow needs it to be set.
     */
    public static Random random;
    /**
     * Set once the main screen has been entered; drawOverlay draws nothing before that.
     */
    public boolean ready;
    /**
     * Indexed by the number passed to Sound.playSound; musicFiles is indexed by Sound.playMusic.
     */
    public static final String[] soundFiles;
    public static final String[] musicFiles;
    /**
     * Set when the entered or loaded player name matches a fixed name, ignoring case. It adds
     * cheat entries to the main menu and enables cheat keys on the skill page.
     */
    public boolean cheatsEnabled = false;
    /**
     * Next text id shown by the text cheat, which steps up to 213.
     */
    public int textIndex = 0;
    private int contentWidth;
    /**
     * Menu id last opened; the text page checks it to decide whether to draw a heading.
     */
    public int displayMenu;
    /**
     * True while the text cheat pages through texts.
     */
    public boolean readingText = false;
    /**
     * Key bit masks (see handleKey). heldKeys are down now, pressedKeys went down since the
     * previous update, and releasedKeys collects releases that updateKeys applies after computing
     * pressedKeys.
     */
    public int heldKeys;
    public int pressedKeys;
    private int prevHeld;
    private int releasedKeys;
    /**
     * True when either soft-key label is set.
     */
    public boolean hasOverlay;
    public Image rightOverlayImage;
    public Image leftOverlayImage;
    public String leftOverlayText;
    public String rightOverlayText;
    /**
     * font draws all page text; smallFont draws the soft-key labels.
     */
    public Font font;
    public Font smallFont;
    /**
     * Starts at 1 and becomes the font height in initGraphics.
     */
    public int lineHeight = 1;
    public int textOffset;
    /**
     * Logical size from sizeChanged, which the constructor calls with 240 by 299; paint blacks out
     * anything beyond it.
     */
    public int screenWidth;
    public LoveALemmingMidlet midlet;
    /**
     * 0 is the splash, 1 the main game, -1 none. run calls leaveScreen and enterScreen when
     * nextScreen differs from currentScreen, and exits the midlet when nextScreen is -1.
     */
    public int currentScreen;
    public int nextScreen;
    /**
     * True while an LCDUI Form is current, which stops run from repainting the canvas.
     */
    public boolean dialogShown;
    /**
     * Tile indices row by row, mapCols per row; see loadMap.
     */
    private byte[] mapData;
    public short mapCols;
    public short mapRows;
    /**
     * Pixel position of the view's top-left corner in the map.
     */
    public int viewX;
    public int viewY;
    private short viewWidth;
    private short viewHeight;
    private short tileWidth;
    private short tileHeight;
    private Image tileImage;
    /**
     * ms per update used when normalSpeed is false; raised by the speed cheat.
     */
    public int gameSpeedMs = 1000;
    /**
     * normalSpeed selects real frame time; speedUpActive mirrors the speed cheat.
     */
    public static boolean normalSpeed;
    public static boolean speedUpActive;
    /**
     * Time since the previous frame, clamped to 125 ms so a stall does not make timers and motion
     * jump; rawFrameMs keeps the unclamped value.
     */
    public int frameDeltaMs;
    public int rawFrameMs;
    public int bestDistance;

    static {
        skillTier = new int[]{1, 0, 1, 1, 1, 3, 3, 3, 2, 2, 0, 0, 0};
        skillMultipliers = new int[]{1, 1, 1};
        skillThresholds = new int[]{0, 100, 200, 500, 1000, 2000, 9999};
        actionCosts = new int[]{3, 6, 15, 3, 6, 15, 3, 10, 75, 75};
        // pairs of (need index, change)
        actionEffects = new int[][]{
                {0, 2, 3, 2},
                {0, 5, 3, 5, 4, -1},
                {0, 15, 3, 15},
                {1, 2, 3, 2},
                {1, 5, 3, 5, 4, -1},
                {1, 15, 3, 15},
                {0, 5, 3, -5, 4, 5},
                {4, 10, 3, 25},
                {1, 100, 3, -5, 4, 5, 2, 5},
                {0, 100, 3, 25, 4, 10}};
        idleAnimations = new String[]{"blink", "agree", "walk", "dance", "juggle", "kiss", "scratch", "wave"};
        refuseAnimations = new String[]{"refuse", "disagree"};
        eatAnimations = new String[]{"eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat"};
        // Need 4's low list has two names, so playReaction picks between them; needs 1 to 3 have
        // nothing on the high side.
        moodAnimations = new String[][][]{{{"full"}, {"hungry"}}, {new String[0], {"thirsty"}}, {new String[0], {"yawn"}},
                {new String[0], {"sick1"}}, {{"smile"}, {"cry", "angry"}}};
        animOffsets = new int[]{0, 0, 1, 2, 3, 3, 2, 1};
        // Need 3 follows needs 0, 1 and 2, and need 4 follows only need 3, so a change can reach
        // at most one level further.
        needLinks = new int[][]{
                {88, 0, 819, 819, 0},
                {0, 88, 0, 819, 0},
                {0, 0, 88, 819, 0},
                {0, 0, 0, 88, 1024},
                {0, 0, 0, 0, 88}};
        rewardDays = new int[]{5, 25, 60};
        rewardCodes = new String[]{"df34hkj", "bc3h487d", "nc837gf"};
        codeChars = new char[]{'H', 'M', '5', 'y', 'm', 'r', 's', 'k', 'a', 'K', 'G', '#', 'Y', 'd', '&', 'E', '?', 'q', '1',
                '2', '+', 'Q', '9', 'R', 'f', 'N', '-', 'e', '3', '6', 'W', 'x', 'h', 'u', 'i', 'J', '$', 'j', 'A', '4',
                'X', 'U', 'c', 't', 'n', 'T', 'V', 'P', '7', 'p', 'w', 'g', '8', 'F', 'D', 'L', 'b', '*', '!', 'C', 'v',
                'S', '=', '%'};
        digitKeyMasks = new int[]{64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
        soundFiles = new String[]{"/negres.amr", "/posres.amr", "/yawn.amr", "/cry.amr", "/yippee.amr", "/hungry.amr",
                "/neg.amr", "/pos.amr", "/dig.amr", "/jetpack.amr", "/explosion.amr", "/thirsty.amr", "/sick.amr",
                "/angry.amr", "/footsteps.amr", "/purchase.amr", "/ticktock.amr", "/twang.amr"};
        musicFiles = new String[]{"/mgfail.mid", "/mgok.mid", "/relok.mid", "/relfail.mid"};
        // Real frame time is used at start; only the speed cheat changes these.
        normalSpeed = true;
        speedUpActive = false;
    }

    /**
     * Builds the game in a set order: fonts and the random generator first, then sound tables, the
     * command listener, the shared images, the logical size, the saved state and finally the
     * splash screen.
     */
    public LemmingGame(LoveALemmingMidlet midlet) {
        this.midlet = midlet;
        // Must run before sizeChanged, which divides by the lineHeight set here.
        this.initGraphics();
        // The splash becomes current once run sees nextScreen differ from currentScreen.
        this.setNextScreen(0);
        // Sound tables are indexed by playSound and playMusic; level 3 is the "on" level, also
        // used by the settings toggle.
        Sound.setMusicFiles(musicFiles);
        Sound.setSoundFiles(soundFiles);
        Sound.setSoundLevel(3);
        // The listener serves Forms opened by openMenu, and Lists if activeDisplayable holds one,
        // following the same menu logic as handleMenuSelect.
        this.commandListener = new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
                int commandType = command.getCommandType();
                String label = command.getLabel();
                // Back navigation: lists return to their parent menu, and the main menu or a form
                // returns to the scene.
                if (commandType == Command.BACK) {
                    switch (menuType) {
                        case 0:
                        case 9:
                        case 10: {
                            // Kept because setSubState(0) overwrites screenState; pressing back
                            // from the menu over the ending note restores state 7.
                            int previousState = screenState;
                            setSubState(0);
                            if (previousState == 7) {
                                setScreenState(7);
                                return;
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 11:
                            showMenu(0);
                            return;
                        case 4:
                        case 7:
                            showMenu(3);
                            return;
                        case 5:
                            showMenu(1);
                            return;
                        case 8:
                            showMenu(5);
                            return;
                        default:
                            break;
                    }
                } else {
                    // For a List the selected row gives the label; for a Form the command label
                    // stays, and the branches below read the form fields instead.
                    int index = 0;
                    if (activeDisplayable instanceof List) {
                        index = ((List) activeDisplayable).getSelectedIndex();
                        label = ((List) activeDisplayable).getString(index);
                    }
                    switch (menuType) {
                        case 0:
                            // Entries are recognised by comparing labels with the current Text
                            // strings, not by position.
                            if (label.equals(Text.get(93))) {
                                setSubState(1);
                                return;
                            }
                            if (label.equals(Text.get(85))) {
                                showMenu(1);
                                return;
                            }
                            if (label.equals(Text.get(86))) {
                                // A wild pet answers the activity entry with a message (text 177)
                                // instead of the activity list.
                                clearMenu();
                                messageText = Text.get(177);
                                setSubState(0);
                                setScreenState(4);
                                return;
                            }
                            if (label.equals(Text.get(101))) {
                                showMenu(2);
                                return;
                            }
                            if (label.equals(Text.get(82))) {
                                showMenu(3);
                                return;
                            }
                            if (label.equals(Text.get(70))) {
                                clearMenu();
                                setSubState(0);
                                messageText = Text.get(51);
                                setScreenState(4);
                                return;
                            }
                            if (label.equals(Text.get(53))) {
                                // Shows text 0 filled with the vendor, name and version from the
                                // application properties.
                                openMenu(6, new String[]{Text.get(53),
                                        Text.getString(0,
                                                new String[]{midlet.getAppProperty("MIDlet-Vendor"),
                                                        midlet.getAppProperty("MIDlet-Name"),
                                                        midlet.getAppProperty("MIDlet-Version")})});
                                return;
                            }
                            if (label.equals(Text.get(89))) {
                                setSubState(6);
                                return;
                            }
                            if (label.equals(Text.get(78))) {
                                // Starts a new pet: resetGameState wipes the save fields, the
                                // flags make setSubState(0) show the new-pet sign, and the emptied
                                // state is written at once.
                                resetGameState();
                                newGame = true;
                                tameMode = true;
                                saveGame();
                                setSubState(0);
                                return;
                            }
                            if (label.equals(Text.get(87))) {
                                showMenu(11);
                                return;
                            }
                            // Cheat entries act only when cheatsEnabled is set, and their labels
                            // are matched by prefix.
                            if (label.startsWith("Animation test mode") && cheatsEnabled) {
                                setSubState(0);
                                setScreenState(11);
                                setOverlayText("Animate", "Back");
                                return;
                            }
                            if (label.startsWith("Tame") && cheatsEnabled) {
                                wildness = 0;
                                tameMode = false;
                                setSubState(0);
                                return;
                            }
                            if (label.startsWith("Untame") && cheatsEnabled) {
                                wildness = 500;
                                setSubState(0);
                                return;
                            }
                            if (label.startsWith("Game cheat") && cheatsEnabled) {
                                gameCheat = !gameCheat;
                                showMenu(0);
                                return;
                            }
                            if (label.startsWith("Neglect") && cheatsEnabled) {
                                // A needEmptySince of 1 ms after the epoch makes every need look
                                // empty for decades, so the two-day check in enterScreen ends the
                                // game at the next start.
                                for (int need = 0; need < 5; need++) {
                                    needLevels[need] = 0;
                                    needEmptySince[need] = 1L;
                                }
                                setSubState(0);
                                messageText = "The Lemming will run away and leave you a note the next time you start up the game";
                                setScreenState(4);
                                return;
                            }
                            if (label.startsWith("Give reward") && cheatsEnabled) {
                                // Here the count is raised without a message; checkRewards then
                                // treats that reward as already shown.
                                if (rewardsClaimed < 3) {
                                    rewardsClaimed++;
                                    return;
                                }
                                break;
                            }
                            if (label.startsWith("Text") && cheatsEnabled) {
                                readingText = true;
                                clearMenu();
                                setSubState(0);
                                messageText = Text.get(0);
                                setScreenState(4);
                                return;
                            }
                            if (label.startsWith("Give 1000") && cheatsEnabled) {
                                awardPoints(1000);
                                return;
                            }
                            // From then on updateScreen receives gameSpeedMs per frame instead of
                            // real time; starting from 1000, the first press gives 1025 ms of game
                            // time per frame.
                            if (label.startsWith("Speed Up (cheat)") && cheatsEnabled) {
                                normalSpeed = false;
                                speedUpActive = true;
                                gameSpeedMs += 25;
                                return;
                            }
                            if (label.startsWith("Reset Speed") && cheatsEnabled) {
                                normalSpeed = true;
                                speedUpActive = false;
                                // Back to real frame time, and gameSpeedMs restarts from the last
                                // frame delta.
                                gameSpeedMs = frameDeltaMs;
                                return;
                            }
                            break;
                        case 1:
                            // The List row index becomes the category (0 to 5) used by awardPoints
                            // and startActivity.
                            selectedCategory = index;
                            showMenu(5);
                            return;
                        case 2:
                            if (label.equals(Text.get(94))) {
                                setSubState(2);
                                return;
                            }
                            if (label.equals(Text.get(96))) {
                                setSubState(3);
                                return;
                            }
                            if (label.equals(Text.get(95))) {
                                setSubState(4);
                                return;
                            }
                            break;
                        case 3:
                            if (label.equals(Text.get(98))) {
                                // Entry 0 always offers the opposite of the current sound state,
                                // so its label is swapped after each toggle.
                                Sound.setSoundLevel(0);
                                saveGame();
                                List list = (List) activeDisplayable;
                                list.delete(0);
                                list.insert(0, Text.get(97), null);
                                return;
                            }
                            if (label.equals(Text.get(97))) {
                                Sound.setSoundLevel(3);
                                saveGame();
                                List list = (List) activeDisplayable;
                                list.delete(0);
                                list.insert(0, Text.get(98), null);
                                return;
                            }
                            if (label.equals(Text.get(69))) {
                                showMenu(4);
                                return;
                            }
                            if (label.equals(Text.get(59))) {
                                openMenu(7, new String[]{Text.get(59), Text.get(1)});
                                return;
                            }
                            if (label.equals(Text.get(67))) {
                                openMenu(7, new String[]{Text.get(67), Text.get(24)});
                                return;
                            }
                            break;
                        case 4:
                            if (label.equals(Text.get(62))) {
                                // Each label maps to its code; any other label keeps the current
                                // code, which is still reloaded and saved.
                                languageCode = "en";
                            }
                            if (label.equals(Text.get(63))) {
                                languageCode = "fr";
                            }
                            if (label.equals(Text.get(64))) {
                                languageCode = "de";
                            }
                            if (label.equals(Text.get(68))) {
                                languageCode = "it";
                            }
                            if (label.equals(Text.get(99))) {
                                languageCode = "es";
                            }
                            Text.loadLanguage(languageCode);
                            saveGame();
                            showMenu(0);
                            return;
                        case 5:
                            if (label.equals(Text.get(85))) {
                                tryStartActivity();
                                return;
                            }
                            if (label.equals(Text.get(67))) {
                                // Five need names are passed as parameters into the category's
                                // text (18 + category).
                                String[] names = {Text.get(45), Text.get(48), Text.get(49), Text.get(46), Text.get(47)};
                                openMenu(8, new String[]{Text.get(67), Text.getString(18 + selectedCategory, names), Text.get(81)});
                                return;
                            }
                            break;
                        case 9:
                        case 10:
                            switch (textVariant) {
                                case 0: {
                                    // Item 0 of the form is the prompt appended by openMenu, and
                                    // item 1 is the input field.
                                    playerName = ((TextField) ((Form) displayable).get(1)).getString();
                                    playerName = playerName.trim();
                                    // The comparison ignores case and is made after trimming.
                                    if (playerName.toUpperCase().equals("IFONE")) {
                                        cheatsEnabled = true;
                                    }
                                    // An empty name reopens the same form and leaves newGame set.
                                    if (playerName.length() == 0) {
                                        openMenu(9, new String[]{Text.get(113 + textVariant)});
                                        return;
                                    }
                                    newGame = false;
                                    break;
                                }
                                case 1:
                                    nickname = ((TextField) ((Form) displayable).get(1)).getString();
                                    // With an empty nickname the form stays up and nothing is
                                    // saved.
                                    if (nickname.length() == 0) {
                                        return;
                                    }
                                    break;
                                case 2:
                                    birthDate = ((DateField) ((Form) displayable).get(1)).getDate();
                                    // With no date chosen, birthDate goes back to 0, which the
                                    // bubbles treat as unknown, and the form stays up.
                                    if (birthDate == null) {
                                        birthDate = new Date(0L);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Saves the answer and returns to the scene, whose state depends on
                            // newGame.
                            saveGame();
                            setSubState(0);
                            break;
                        case 11:
                            // Quit confirmation from a List: saves and ends the midlet.
                            saveGame();
                            midlet.exit();
                            return;
                        case 12:
                            setSubState(0);
                            // Pause menu on a List: resumes the scene with an annoyed animation.
                            pet.setAnimation("annoyed", false);
                            return;
                        default:
                            break;
                    }
                }
            }
        };
        this.currentMoods = new Vector();
        try {
            // Shared panel, soft-key and arrow images; sizeChanged below measures them, so they
            // must load first. An IOException here is swallowed.
            this.gemImage = Image.createImage("/e.png");
            this.panelTopImage = Image.createImage("/bpt.png");
            this.panelMidImage = Image.createImage("/bpm.png");
            this.panelBottomImage = Image.createImage("/bpb.png");
            this.softKeyImage = Image.createImage("/sk.png");
            this.footerHeight = this.softKeyImage.getHeight();
            this.arrowSheet = new SpriteSheet(Image.createImage("/a.png"), 12, 11);
        } catch (IOException e) {
        }
        // A fixed logical size of 240 by 299 is used regardless of the device; layout and groundY
        // derive from it.
        this.setFullScreenMode(true);
        this.sizeChanged(240, 299);
        this.textVariant = -1;
        this.birthDate = new Date(0L);
        System.out.println("locale = " + System.getProperty("microedition.locale"));
        if (!this.loadGame()) {
            this.newGame = true;
            // Takes the first two letters of the device locale, lower-cased, so "de-DE" gives
            // "de"; codes outside the five supported ones fall back to "en".
            this.languageCode = System.getProperty("microedition.locale").substring(0, 2).toLowerCase();
            if ("en de fr es it".indexOf(this.languageCode) == -1) {
                this.languageCode = "en";
            }
            // Makes enterScreen(1) open the language menu before anything else.
            this.languageSetup = true;
            this.saveVersion = 0;
            this.resetGameState();
        } else {
            // A loaded save with an empty name, for example after a reset, still counts as a new
            // game.
            this.newGame = this.playerName.length() == 0;
        }
        // Covers saves that stored no language.
        if (this.languageCode.length() == 0) {
            this.languageCode = "en";
            this.languageSetup = true;
        }
        // Every new game begins in taming mode.
        this.tameMode = this.newGame;
        // The first taming hint comes after 30 s.
        this.hintTimer = halfDayMs;
        this.setOverlayImages(this.softKeyImage, this.softKeyImage);
        try {
            // Loads the splash images for screen 0; a failure is printed and not rethrown.
            this.enterScreen(this.nextScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares tile drawing with the tileset image, cell size and view size; the map size is
     * zeroed until loadMap fills it, so drawMapTiles draws nothing before then.
     */
    public final void loadTiles(String path, int tileWidth, int tileHeight, int viewWidth, int viewHeight) throws IOException {
        this.tileImage = Image.createImage(path);
        this.tileWidth = (short) tileWidth;
        this.tileHeight = (short) tileHeight;
        this.viewWidth = (short) viewWidth;
        this.viewHeight = (short) viewHeight;
        this.viewY = 0;
        this.viewX = 0;
        this.mapRows = 0;
        this.mapCols = 0;
    }

    /**
     * Drops the tileset and the map so their memory can be collected while an activity runs.
     */
    public final void releaseResources() {
        this.tileImage = null;
        this.mapData = null;
    }

    /**
     * Reads a map resource: one skipped byte, column and row counts as shorts, two skipped bytes,
     * then one tile byte per cell, row by row. Errors are swallowed: if reading stops midway, the
     * rest of the new array stays 0 (empty tiles), and if it fails before allocation, the previous
     * mapData is returned.
     */
    public final byte[] loadMap(String path) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            stream.readByte();
            this.mapCols = stream.readShort();
            this.mapRows = stream.readShort();
            stream.readByte();
            stream.readByte();
            int index = 0;
            // The two short counts are multiplied as ints.
            this.mapData = new byte[this.mapCols * this.mapRows];
            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapCols; col++) {
                    this.mapData[index++] = stream.readByte();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return this.mapData;
    }

    /**
     * Draws the map tiles that intersect the view, each clipped to its own cell, then optionally a
     * 3 by 3 preview of the tileset.
     */
    public final void drawMapTiles(Graphics graphics, boolean showTileset) {
        int firstCol = this.viewX / this.tileWidth;
        int firstRow = this.viewY / this.tileHeight;
        // One extra column and row cover partial tiles at the edges: viewX 20, 16-pixel tiles and
        // a 240-pixel view give columns 1 to 16 (lastCol 17 is exclusive).
        int lastCol = firstCol + (this.viewWidth + (this.tileWidth - 1)) / this.tileWidth + 1;
        int lastRow = firstRow + (this.viewHeight + (this.tileHeight - 1)) / this.tileHeight + 1;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastCol > this.mapCols) {
            lastCol = this.mapCols;
        }
        if (lastRow > this.mapRows) {
            lastRow = this.mapRows;
        }
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        int y = firstRow * this.tileHeight - this.viewY;
        int rowStart = firstRow * this.mapCols;
        for (int row = firstRow; row < lastRow; row++) {
            int x = firstCol * this.tileWidth - this.viewX;
            for (int col = firstCol; col < lastCol; col++) {
                byte tile;
                // Only positive bytes are drawn; 0 is empty, and bytes 128 to 255 read as
                // negative, so they are skipped too.
                if ((tile = this.mapData[rowStart + col]) > 0) {
                    graphics.setClip(x, y, this.tileWidth, this.tileHeight);
                    // The tileset is one column of cells; shifting the image up by (tile - 1)
                    // cells puts the wanted cell inside the clip.
                    graphics.drawImage(this.tileImage, x, y - (tile - 1) * this.tileHeight, Graphics.TOP | Graphics.LEFT);
                }
                x += this.tileWidth;
            }
            y += this.tileHeight;
            // rowStart moves to the first tile of the next row in mapData.
            rowStart += this.mapCols;
        }
        if (showTileset) {
            // draws the first nine tiles of the tileset in the top left corner
            int tileY = 0;
            int tile = 1;
            for (int row = 0; row < 3; row++) {
                int tileX = 0;
                for (int col = 0; col < 3; col++) {
                    graphics.setClip(tileX, tileY, this.tileWidth, this.tileHeight);
                    graphics.drawImage(this.tileImage, tileX, tileY - (tile - 1) * this.tileHeight, Graphics.TOP | Graphics.LEFT);
                    tileX += this.tileWidth;
                    tile++;
                }
                tileY += this.tileHeight;
            }
        }
    }

    /**
     * Centres the view on (x, y) and clamps it to the map. With a 240-pixel view and a 30-column
     * map of 16-pixel tiles (480 pixels), x = 400 gives 280, which is clamped to 240.
     */
    public final void setCamera(int x, int y) {
        this.viewX = x - (this.viewWidth >> 1);
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        if (this.viewX > this.mapCols * this.tileWidth - this.viewWidth) {
            this.viewX = this.mapCols * this.tileWidth - this.viewWidth;
        }
        this.viewY = y - (this.viewHeight >> 1);
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        if (this.viewY > this.mapRows * this.tileHeight - this.viewHeight) {
            this.viewY = this.mapRows * this.tileHeight - this.viewHeight;
        }
    }

    /**
     * Credits an activity result: twice the points go to the category's skill (skills 8 and 9 for
     * category 3), positive points are added to gems, and the game is saved. For example, 30
     * points in category 0 add 60 to skill 0 and 30 gems.
     */
    public final void awardPoints(int points) {
        switch (this.selectedCategory) {
            case 0:
                this.skillLevels[0] += points * 2;
                break;
            case 1:
                this.skillLevels[1] += points * 2;
                break;
            case 2:
            case 4:
                // skillIndex here comes from the three-skill chooser, so it is below 3, matching
                // skillMultipliers.
                this.skillLevels[this.skillMap[this.skillIndex]] += points * 2 * skillMultipliers[this.skillIndex];
                break;
            case 3:
                this.skillLevels[8] += points * 2;
                this.skillLevels[9] += points * 2;
                break;
            case 5:
                this.skillLevels[this.skillMap[this.skillIndex]] += points * 2 * skillMultipliers[this.skillIndex];
                break;
            default:
                break;
        }
        // Negative points lower the skill but never take gems.
        if (points > 0) {
            this.gems += points;
        }
        this.saveGame();
    }

    /**
     * Appends each string in array order.
     */
    private static void addAll(Vector vector, String[] values) {
        for (int n = 0; n < values.length; n++) {
            vector.addElement(values[n]);
        }
    }

    /**
     * Appends an event with the current time. When all ten slots are used, the oldest entry is
     * shifted out first, so the arrays stay ordered oldest to newest.
     */
    private void recordEvent(int event) {
        if (this.historyCount == 10) {
            System.arraycopy(this.historyEvents, 1, this.historyEvents, 0, 9);
            System.arraycopy(this.historyTimes, 1, this.historyTimes, 0, 9);
            this.historyCount--;
        }
        this.historyEvents[this.historyCount] = event;
        this.historyTimes[this.historyCount] = System.currentTimeMillis();
        this.historyCount++;
    }

    /**
     * Applies a fixed-point change to one need and the linked share to each other need. It clamps
     * every need to 0..409600 (0 to 100 points), maintains needEmptySince, and refreshes stats and
     * moods.
     */
    private void adjustNeed(int need, int delta) {
        this.needLevels[need] += delta;
        for (int other = 0; other < 5; other++) {
            if (other != need) {
                // The long product avoids int overflow for large offline changes. The shift rounds
                // toward minus infinity, so -512 on need 0 moves need 2 by -103, not -102.
                this.needLevels[other] += (int) ((long) needLinks[need][other] * delta >> 12);
                if (this.needLevels[other] <= 0) {
                    this.needLevels[other] = 0;
                    // Only the first time a need hits zero is stored; later decreases keep the
                    // original time.
                    if (this.needEmptySince[other] == -1L) {
                        this.needEmptySince[other] = System.currentTimeMillis();
                    }
                } else {
                    // Any positive level clears the empty mark, including needs this change left
                    // untouched.
                    this.needEmptySince[other] = -1L;
                }
                if (this.needLevels[other] > 409600) {
                    this.needLevels[other] = 409600;
                }
            }
        }
        if (this.needLevels[need] <= 0) {
            this.needLevels[need] = 0;
            if (this.needEmptySince[need] == -1L) {
                this.needEmptySince[need] = System.currentTimeMillis();
            }
        } else {
            this.needEmptySince[need] = -1L;
        }
        if (this.needLevels[need] > 409600) {
            this.needLevels[need] = 409600;
        }
        // recomputeStats updates the score bar target, and refreshMoods the mood list.
        this.recomputeStats();
        this.refreshMoods();
    }

    /**
     * Moves each cloud by speed * ms >> 12 in fixed point. A speed of 25 << 12 over 40 ms adds
     * 1000, about a quarter pixel, so the cloud covers 25 pixels every 4096 ms. Clouds leaving on
     * one side reappear on the other.
     */
    public final void moveClouds(int ms) {
        for (int n = this.cloudX.length - 1; n >= 0; n--) {
            this.cloudX[n] += this.cloudSpeed[n] * ms >> 12;
            // Past the right wrap edge a cloud restarts just off the left by its image width; the
            // second test does the reverse for left-moving clouds.
            if (this.cloudX[n] > this.cloudWrapWidth << 12) {
                this.cloudX[n] = -this.cloudImages[this.cloudTypes[n]].getWidth() << 12;
            }
            if (this.cloudX[n] < -this.cloudImages[this.cloudTypes[n]].getWidth() << 12) {
                this.cloudX[n] = this.cloudWrapWidth << 12;
            }
        }
    }

    /**
     * Advances the pet's animation; while the pet stands still in the idle scene, the mood timer
     * runs and a reaction plays every 6 to 10 s.
     */
    public final void tickPet(int ms, boolean useMoods, boolean allowWalk) {
        this.pet.update(ms);
        if (this.pet.still && this.screenState == 0) {
            this.moodTimer -= ms;
            if (this.moodTimer <= 0) {
                this.playReaction(useMoods, allowWalk);
                this.moodTimer = 6000 + randomBelow(4000);
            }
        }
    }

    /**
     * Reacts to a named pet animation. After "eat" the pet shows "full"; a wild pet with 0 gems
     * then grants 15 gems with a message. A refusal shows the taming hint in tameMode, or the
     * two-option choice otherwise. Nothing happens in the animation test state.
     */
    public final void onPetAction(String animation) {
        if (this.screenState == 11) {
            return;
        }
        if (animation.equals("eat")) {
            this.pet.setAnimation("full", false);
        }
        if ((animation.equals("eat") || animation.equals("eat")) && this.gems == 0 && this.wildness > 200) {
            this.gems += 15;
            this.messageText = Text.get(185);
            this.setScreenState(4);
        }
        for (int n = 0; n < refuseAnimations.length; n++) {
            if (refuseAnimations[n].equals(animation)) {
                if (this.tameMode) {
                    this.messageText = Text.get(176);
                    this.setScreenState(4);
                    return;
                }
                this.setScreenState(5);
                return;
            }
        }
    }

    /**
     * Runs a shop action or the pending action. It rolls the outcome (tameMode always refuses and
     * keeps the action pending), charges actionCosts, applies each (need, change) pair, and plays
     * the eating animation and a sound.
     */
    private void performAction(int action) {
        int outcome = this.tameMode ? 1 : this.chooseOutcome(action);
        if (this.tameMode) {
            this.pendingAction = action;
        }
        // Outcome 1 is a refusal: no gems are taken and no need changes.
        if (outcome != 0 && outcome != 2 && outcome != 3) {
            if (outcome == 1) {
                this.showDisagree();
            }
            return;
        }
        // repeated actions have less effect
        int divisor = 1;
        // Outcome 2 (the same action 4 to 6 times within the last unit) halves gains, and outcome
        // 3 (7 or more) divides them by 5; losses always apply in full. Action 0 with outcome 2
        // adds (2 << 12) / 2 = 4096, one point, to need 0.
        if (outcome == 2) {
            divisor = 2;
        } else if (outcome == 3) {
            divisor = 5;
        }
        // The full cost is taken even when gains are reduced.
        this.gems -= actionCosts[action];
        for (int n = 0; n < actionEffects[action].length; n += 2) {
            if (outcome != 0 && actionEffects[action][n + 1] >= 0) {
                this.adjustNeed(actionEffects[action][n], (actionEffects[action][n + 1] << 12) / divisor);
            } else {
                this.adjustNeed(actionEffects[action][n], actionEffects[action][n + 1] << 12);
            }
        }
        this.pet.setAnimation(eatAnimations[this.selectedIndex], false);
        Sound.playSound(1);
    }

    /**
     * Pixel height of a panel stack with the given number of middle rows.
     */
    private int panelHeight(int rows) {
        return this.panelTopImage.getHeight() + this.panelBottomImage.getHeight() + this.panelMidImage.getHeight() * rows;
    }

    /**
     * Finds the level of the skill at skillIndex by walking down from the top threshold: 750
     * points stop at index 3 (500), and 0 points at index 0.
     */
    private void updateSkillLevelIndex() {
        this.skillLevelIndex = 6;
        while (skillThresholds[this.skillLevelIndex] > this.skillLevels[this.skillIndex]) {
            this.skillLevelIndex--;
        }
    }

    /**
     * Announces the next reward once enough whole days have passed since startTimeMs, but only on
     * the idle scene of the main screen. It gives one reward per call, so a pet 26 days old gets
     * reward 0 now and reward 1 at the next check.
     */
    private void checkRewards() {
        // 60000 * 60 * 24 = 86,400,000, which stays within int.
        long days = (System.currentTimeMillis() - this.startTimeMs) / (dayLengthMs * 60 * 24);
        if (this.rewardsClaimed < 3 && days >= rewardDays[this.rewardsClaimed] && this.subState == 0 && this.screenState == 0
                && this.currentScreen != 0) {
            this.messageText = Text.formatNumber(192 + this.rewardsClaimed, rewardDays[this.rewardsClaimed]) + " "
                    + Text.format(189 + this.rewardsClaimed, rewardCodes[this.rewardsClaimed]);
            // The last reward's message has no closing text 195.
            if (this.rewardsClaimed != 2) {
                this.messageText = this.messageText + " " + Text.get(195);
            }
            this.setScreenState(4);
            this.rewardsClaimed++;
        }
    }

    /**
     * Disposes the activity, frees the cloud arrays, reloads the map and clouds for the scene, and
     * returns to it; the GameScreen is released before loading so its memory can be reclaimed.
     */
    private void finishActivity() {
        if (this.gameScreen != null) {
            this.gameScreen.dispose();
            this.gameScreen = null;
            this.cloudX = null;
            this.cloudY = null;
            this.cloudSpeed = null;
            this.cloudTypes = null;
            System.gc();
        }
        try {
            this.loadResources();
        } catch (IOException e) {
        }
        this.setSubState(0);
    }

    /**
     * Deletes the save store; a missing store and other store errors are ignored.
     */
    private static void deleteSaveStore() {
        try {
            RecordStore.deleteRecordStore("lal1960");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Counts how often the event occurred within periodMs. It scans newest first and stops at the
     * first older match, which works because times are stored in ascending order. For example, the
     * same action 10 s and 70 s ago, with a 60000 ms period, counts 1.
     */
    private int countRecentEvents(int event, int periodMs) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (int n = this.historyCount - 1; n >= 0; n--) {
            if (this.historyEvents[n] == event) {
                if (now - this.historyTimes[n] > periodMs) {
                    return count;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Creates count clouds spread down from y by spacing, at random x within width. A speed of 0
     * gives each cloud a random speed of -25 to 24 pixels per 4096 ms; otherwise all use the given
     * fixed-point speed.
     */
    public final void setupClouds(int count, int width, int y, int spacing, int speed) {
        this.cloudX = new int[count];
        this.cloudY = new int[count];
        this.cloudSpeed = new int[count];
        this.cloudTypes = new byte[count];
        this.cloudWrapWidth = width;
        for (int n = 0; n < count; n++) {
            this.cloudX[n] = randomBelow(width) << 12;
            this.cloudY[n] = y << 12;
            this.cloudTypes[n] = (byte) randomBelow(2);
            if (speed == 0) {
                this.cloudSpeed[n] = (randomBelow(50) - 25) << 12;
            } else {
                this.cloudSpeed[n] = speed;
            }
            y += spacing;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking after the last break character that
     * still fits and at each '\n'. If maxWidth fits "The quick" but not "The quick brown", then
     * "The quick brown fox" yields "The quick " (trailing space kept) with "brown fox" left. start
     * becomes 5, the space just scanned, so the next pass resumes there. Text with no break
     * character before its last position stays one line even when too wide.
     */
    private Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int start = -1;
        while ((this.font.stringWidth(text) > maxWidth || text.indexOf('\n') != -1) && hasWordBreak(text)) {
            int lastBreak = start;
            int pos = start + 1;
            while (pos < text.length()) {
                char ch = text.charAt(pos);
                boolean isBreak = ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ',' || ch == ';'
                        || ch == ':' || ch == '-' || ch == '/' || ch == '~';
                // The scan goes on while the character is not a newline, a break character still
                // fits, and the final character still fits.
                if (ch != '\n' && (!isBreak || this.font.stringWidth(text.substring(0, pos)) <= maxWidth)
                        && (pos != text.length() - 1 || this.font.stringWidth(text.substring(0, pos + 1)) <= maxWidth)) {
                    if (isBreak) {
                        lastBreak = pos;
                    }
                    pos++;
                    continue;
                }
                // At a newline, or with no earlier break, the cut falls just after the current
                // character; a newline itself is left out of the line.
                int cut = lastBreak != -1 && ch != '\n' ? lastBreak + 1 : pos + 1;
                StringBuffer buffer = new StringBuffer(text.substring(0, cut - (isBreak ? 0 : 1)));
                // '~' marks a soft hyphen: shown as '-' at the end of a line, removed elsewhere
                int tilde;
                while ((tilde = buffer.toString().indexOf('~')) != -1) {
                    if (tilde == buffer.length() - 1) {
                        buffer.setCharAt(tilde, '-');
                        continue;
                    }
                    buffer.deleteCharAt(tilde);
                }
                lines.addElement(buffer.toString());
                // start carries the scan position into the shortened text, so the scan does not
                // begin again from its start.
                text = text.substring(cut);
                start = pos - cut;
                break;
            }
        }
        // The remaining text becomes the last line with every '~' removed.
        if (text.length() > 0) {
            int tilde;
            while ((tilde = text.indexOf('~')) != -1) {
                StringBuffer buffer = new StringBuffer(text);
                buffer.deleteCharAt(tilde);
                text = buffer.toString();
            }
            lines.addElement(text);
        }
        return lines;
    }

    /**
     * Applies the elapsed units of decay to all five needs in order, then checks rewards. One
     * awake unit lowers need 3 by 1229, about 0.3 point: its own 204, plus 103 each from needs 0
     * and 1 and 819 from need 2 through needLinks. Offline, 600 units (10 hours) take 512 * 600 =
     * 307200, or 75 points, from need 0.
     */
    private void applyDecay(int minutes, boolean awake) {
        int[] deltas = awake ? awakeDeltas : offlineDeltas;
        for (int need = 0; need < 5; need++) {
            this.adjustNeed(need, deltas[need] * minutes);
        }
        this.checkRewards();
    }

    /**
     * Cleans up the screen being left: leaving the splash drops its images and loads the texts for
     * languageCode.
     */
    private void leaveScreen(int screen) {
        switch (screen) {
            case 0:
                for (int n = 0; n < 2; n++) {
                    this.splashImages[n] = null;
                }
                this.splashImages = null;
                Text.loadLanguage(this.languageCode);
                break;
            default:
                break;
        }
    }

    /**
     * Scene background: a solid fill, the tile map with the tileset preview, then the clouds.
     */
    private void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(3381758);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawMapTiles(graphics, true);
        this.drawClouds(graphics, 0, 0);
    }

    /**
     * Draws the bee at its fixed-point position converted to pixels.
     */
    private void drawBee(Graphics graphics) {
        graphics.drawImage(this.beeImage, this.beeX >> 12, this.beeY >> 12, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the sign used in screen states 1 and 6: a centred row of posts above a title panel,
     * another panel on top, and centerImage in the middle, darkened unless lit. Posts are drawn
     * right to left from the right edge of a row 18 * (posts - 1) + 21 pixels wide; a contentWidth
     * of 200 on a 240-pixel screen gives 11 posts starting from x = 220.
     */
    private void drawSignPanel(Graphics graphics, int y, boolean lit) {
        int posts = this.contentWidth / 18;
        int x = (this.screenWidth + (18 * (posts - 1) + 21)) / 2;
        int bottom = y - this.panelSpan + 2;
        for (int n = 0; n < posts; n++) {
            graphics.setColor(10509330);
            graphics.fillRect(x + 1 - 21, bottom - 52 + 1, 19, 52);
            graphics.setColor(6697728);
            graphics.drawLine(x + 1 - 21, bottom - 52 + 1, x + 1 - 21, bottom);
            graphics.drawLine(x - 1, bottom - 52 + 1, x - 1, bottom);
            x -= 18;
        }
        this.drawTitle(graphics, y - this.panelSpan, null);
        this.drawTitle(graphics, bottom - 52 - this.panelSpan + 1, null);
        int centerTop = bottom - this.pet.height / 2;
        graphics.drawImage(this.centerImage, this.screenWidth / 2, centerTop, Graphics.TOP | Graphics.HCENTER);
        if (!lit) {
            graphics.setColor(3352359);
            graphics.fillRect((this.screenWidth - this.centerImage.getWidth()) / 2 + 2, centerTop + 1,
                    this.centerImage.getWidth() - 3, this.centerImage.getHeight() - 4);
        }
    }

    /**
     * Draws a three-row panel with heading text 11 on the first line and the text plus a gem icon
     * centred two lines below; a y of -1 centres the panel.
     */
    public final void drawMessage(Graphics graphics, int y, String text) {
        int iconOffset = this.panelSpan - this.gemImage.getHeight() >> 1;
        int textY = this.textOffset + (this.panelSpan - this.lineHeight) >> 1;
        int textWidth = this.font.stringWidth(text) + 2;
        int x = this.screenWidth - textWidth - this.gemImage.getWidth() >> 1;
        if (y == -1) {
            y = this.screenHeight - this.panelSpan >> 1;
        }
        this.drawPanelStack(graphics, y, 3);
        graphics.setColor(16777215);
        graphics.drawString(Text.get(11), this.screenWidth >> 1, y + textY, Graphics.TOP | Graphics.HCENTER);
        int lineY = y + (this.lineHeight + this.textOffset << 1);
        graphics.drawString(text, x, lineY + textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.gemImage, x + textWidth + 2, lineY + iconOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left and right carousel arrows (sheet frames 2 and 3) that bob outward with the pulse; -1
     * hides one.
     */
    private void drawSideArrows(Graphics graphics, int leftX, int rightX, int y) {
        y -= 5;
        if (leftX != -1) {
            this.arrowSheet.drawFrame(graphics, 2, leftX - animOffsets[this.animFrame], y);
        }
        if (rightX != -1) {
            this.arrowSheet.drawFrame(graphics, 3, rightX - 12 + animOffsets[this.animFrame], y);
        }
    }

    /**
     * Draws a 9-pixel-high bar inside a dark border width + 1 wide: the filled pixels are shaded
     * on the left, the rest in a second style, separated by a dark line. A filled value of 0 draws
     * no filled part, and the unfilled part is skipped once filled reaches width - 2.
     */
    public static void drawStatBar(Graphics graphics, int x, int y, int width, int filled) {
        int edge = x + filled + 1;
        if (filled > 0) {
            if (filled > 1) {
                graphics.setColor(60694);
                graphics.fillRect(x + 2, y + 2, filled - 2, 5);
                graphics.setColor(10354598);
                graphics.drawLine(x + 1, y + 1, x + filled, y + 1);
                graphics.drawLine(x + 1, y + 1, x + 1, y + 9 - 2);
            }
            graphics.setColor(42512);
            graphics.drawLine(x + 1, y + 9 - 2, x + filled, y + 9 - 2);
            graphics.drawLine(x + filled, y + 1, x + filled, y + 9 - 2);
            graphics.setColor(0);
            graphics.drawLine(edge, y + 1, x + filled + 1, y + 9 - 2);
        } else {
            edge--;
        }
        if (filled < width - 2) {
            graphics.setColor(30367);
            graphics.fillRect(edge + 2, y + 2, width - edge + x - 3, 5);
            graphics.setColor(40660);
            graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 9 - 2);
            graphics.drawLine(edge + 1, y + 9 - 2, x + width - 1, y + 9 - 2);
            graphics.setColor(20588);
            graphics.drawLine(edge + 1, y + 1, edge + 1, y + 9 - 2);
            graphics.drawLine(edge + 1, y + 1, x + width - 1, y + 1);
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, width, 8);
    }

    /**
     * Stacks the top image, the given number of middle images and the bottom image, centred
     * horizontally at y (-1 centres vertically), and returns the y just below the stack.
     */
    public final int drawPanelStack(Graphics graphics, int y, int rows) {
        if (y == -1) {
            y = this.screenHeight - this.panelHeight(rows) >> 1;
        }
        graphics.drawImage(this.panelTopImage, this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        int nextY = y + this.panelTopImage.getHeight();
        for (int n = 0; n < rows; n++) {
            graphics.drawImage(this.panelMidImage, this.screenWidth / 2, nextY, Graphics.TOP | Graphics.HCENTER);
            nextY += this.panelMidImage.getHeight();
        }
        graphics.drawImage(this.panelBottomImage, this.screenWidth / 2, nextY, Graphics.TOP | Graphics.HCENTER);
        return nextY + this.panelBottomImage.getHeight();
    }

    /**
     * One-row label with the count and a gem icon, or text 16 when the count is 0.
     */
    public final void drawCountLabel(Graphics graphics, int y, int count) {
        if (count == 0) {
            this.drawTitle(graphics, y, Text.get(16));
            return;
        }
        String text = Text.formatNumber(17, count);
        int iconOffset = this.panelSpan - this.gemImage.getHeight() >> 1;
        int textY = this.textOffset + (this.panelSpan - this.lineHeight) >> 1;
        int textWidth = this.font.stringWidth(text);
        int x = this.screenWidth - textWidth - this.gemImage.getWidth() >> 1;
        if (y == -1) {
            y = this.screenHeight - this.panelSpan >> 1;
        }
        this.drawPanelStack(graphics, y, 1);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y + textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.gemImage, x + textWidth + 2, y + iconOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws visibleLines menu lines from scrollOffset, one lineHeight apart. Negative indexes are
     * skipped but still take a line, which leaves room for the shop caption at scrollOffset -1.
     */
    private void drawMenuItems(Graphics graphics, int y) {
        int first = this.scrollOffset;
        if (this.menuItems == null) {
            return;
        }
        int end = Math.min(this.menuItems.size(), first + this.visibleLines);
        for (int n = first; n < end; n++) {
            if (n >= 0) {
                graphics.drawString((String) this.menuItems.elementAt(n), this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += this.lineHeight;
        }
    }

    /**
     * Panel stack with the list and its scroll arrows. withHeader marks the shop: the up arrow
     * shows at 0 because the caption row (-1) lies above, and the arrows are inset by 7 pixels.
     */
    private void drawListMenu(Graphics graphics, boolean withHeader) {
        int bottom = this.drawPanelStack(graphics, this.menuTop, this.visibleRows);
        graphics.setColor(16777215);
        this.drawMenuItems(graphics, this.menuTop + this.panelRowOffsets[this.visibleRows - 1]);
        int inset = withHeader ? 7 : 0;
        this.drawArrowPair(graphics,
                this.scrollOffset <= 0 && (!withHeader || this.scrollOffset <= -1) ? -1 : this.menuTop + 2 + inset,
                this.scrollOffset < this.menuItems.size() - this.visibleLines ? bottom - inset : -1, this.screenWidth / 2);
    }

    /**
     * One-row panel with the text centred in it; null draws only the panel.
     */
    public final void drawTitle(Graphics graphics, int y, String text) {
        this.drawPanelStack(graphics, y, 1);
        if (text == null) {
            return;
        }
        graphics.setColor(16777215);
        graphics.drawString(text, this.screenWidth / 2, y + this.textOffset + (this.panelSpan - this.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the rounded bubble, then a 32-degree wedge of a 100-pixel circle as its tail with
     * outlines to tailStart and tailEnd, then the text lines and scroll arrows.
     */
    private void drawBubble(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRoundRect(this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(this.bubbleX, this.bubbleY, this.bubbleWidth - 1, this.bubbleHeight - 1, 8, 8);
        graphics.setColor(16777215);
        graphics.fillArc(this.screenWidth / 2 - 5, this.bubbleY + this.bubbleHeight / 2, 100, 100, 80, -32);
        graphics.setColor(0);
        graphics.drawLine(this.screenWidth / 2 - 5 + 50, this.bubbleY + this.bubbleHeight / 2 + 50,
                this.screenWidth / 2 - 5 + 50 + this.tailStart, this.bubbleY + this.bubbleHeight);
        graphics.drawLine(this.screenWidth / 2 - 5 + 50, this.bubbleY + this.bubbleHeight / 2 + 50,
                this.screenWidth / 2 - 5 + 50 + this.tailEnd, this.bubbleY + this.bubbleHeight);
        this.drawMenuItems(graphics, this.bubbleY + this.bubbleTextOffset + this.textOffset);
        this.drawArrowPair(graphics, this.scrollOffset > 0 ? this.bubbleY + 5 : -1,
                this.scrollOffset < this.menuItems.size() - this.visibleLines ? this.bubbleY + this.bubbleHeight : -1,
                this.screenWidth / 2);
    }

    /**
     * Title panel at the top of the screen, y = 1.
     */
    private void drawHeading(Graphics graphics, String text) {
        this.drawTitle(graphics, 1, text);
    }

    /**
     * Up (frame 0, drawn 11 pixels above upY) and down (frame 1) scroll arrows centred on x,
     * bobbing apart; -1 hides one.
     */
    private void drawArrowPair(Graphics graphics, int upY, int downY, int x) {
        x -= 6;
        if (upY != -1) {
            this.arrowSheet.drawFrame(graphics, 0, x, upY - 11 - animOffsets[this.animFrame]);
        }
        if (downY != -1) {
            this.arrowSheet.drawFrame(graphics, 1, x, downY + animOffsets[this.animFrame]);
        }
    }

    // packs the bytes into 6 bit groups, each mapped to a character of codeChars
    private static String encode(short[] data) {
        // For each bit phase p, where the next 6-bit group starts at bit 7 - p of a byte, masks
        // holds the bits taken from the current byte and, if the group crosses into the next byte,
        // from that byte; shifts holds how far to move each part.
        int pos = 0;
        int phase = 0;
        short[][] masks = new short[8][2];
        int[][] shifts = new int[8][2];
        for (int p = 0; p < 8; p++) {
            int bit = 1 << 7 - p;
            int part = 0;
            for (int count = 0; count < 6; count++) {
                masks[p][part] += bit;
                if ((bit >>= 1) == 0) {
                    part++;
                    bit = 128;
                }
            }
            for (; bit > 0; bit >>= 1) {
                shifts[p][part]++;
            }
            // For phase 6 this gives mask 0x03 with shift -4 and mask 0xF0 with shift 4, so the
            // value is (b & 3) << 4 plus (next & 0xF0) >> 4.
            shifts[p][1 - part] = -(8 - shifts[p][part]);
        }
        String result = "";
        while (pos < data.length) {
            int value;
            if (shifts[phase][0] >= 0) {
                value = (data[pos] & masks[phase][0]) >> shifts[phase][0];
            } else {
                value = (data[pos] & masks[phase][0]) << -shifts[phase][0];
            }
            // The position advances once the group has used the byte's lowest bit.
            if ((masks[phase][0] & 1) > 0) {
                pos++;
            }
            if (masks[phase][1] > 0 && pos < data.length) {
                value += (data[pos] & masks[phase][1]) >> shifts[phase][1];
            }
            // Phases repeat 0, 6, 4, 2, so every three bytes become four characters; a final
            // partial group is padded with zero bits.
            phase = (phase + 6) % 8;
            result = result + codeChars[value];
        }
        return result;
    }

    /**
     * Builds the code shown on release from the days past 30, the top three skills, the top
     * skill's tier and the player name in UTF-8, packed into bytes and encoded as symbols. Returns
     * null if the name could not be encoded.
     */
    private String buildEscapeCode() {
        int topSkill = this.findTopSkill(-1, -1);
        int secondSkill = this.findTopSkill(topSkill, -1);
        int thirdSkill = this.findTopSkill(topSkill, secondSkill);
        int days = (int) ((System.currentTimeMillis() - this.startTimeMs) / 24L / 60L / dayLengthMs) - 30;
        int tier = skillTier[topSkill];
        try {
            short[] nameBytes = null;
            try {
                byte[] bytes = this.playerName.getBytes("UTF-8");
                nameBytes = new short[bytes.length];
                for (int n = 0; n < bytes.length; n++) {
                    // Maps each signed byte to 0..255.
                    nameBytes[n] = (short) Math.abs(bytes[n] & 0x7f);
                    if (bytes[n] < 0) {
                        nameBytes[n] += 128;
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
            int index = 0;
            // Layout: [days, second | top << 4, tier | third << 4, (length - 1) << 4 | first name
            // nibble, remaining name bits]. Skill indexes fit in 4 bits, and encode keeps only the
            // low 8 bits of each entry.
            short[] packed = new short[nameBytes.length + 4];
            packed[index++] = (short) days;
            packed[index++] = (short) (secondSkill | topSkill << 4);
            packed[index++] = (short) (tier | thirdSkill << 4);
            // Shifting the name right by 4 bits lets its first high nibble share a byte with the
            // length.
            short[] shifted = shiftBits(nameBytes, 4);
            packed[index++] = (short) (nameBytes.length - 1 << 4 | shifted[0]);
            for (int n = 1; n <= nameBytes.length; n++) {
                packed[index++] = shifted[n];
            }
            return encode(packed);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Decides how the pet responds to an action (10 for activities) and remembers it as pending.
     * Outcome 1 is a refusal with probability wildness in 1000 and is not recorded. Otherwise the
     * action is logged and the outcome is 0, or 2 or 3 when it was already done 4 or 7 times
     * within the last unit.
     */
    private int chooseOutcome(int action) {
        this.pendingAction = action;
        int outcome = 0;
        if (randomBelow(1000) < this.wildness) {
            outcome = 1;
        } else {
            int recent;
            if ((recent = this.countRecentEvents(action, dayLengthMs)) >= 7) {
                outcome = 3;
            } else if (recent >= 4) {
                outcome = 2;
            }
            this.recordEvent(action);
        }
        return outcome;
    }

    /**
     * Current arrow bob offset, for use by other classes.
     */
    public final int currentAnimOffset() {
        return animOffsets[this.animFrame];
    }

    /**
     * Remainder of the absolute value of the shared Random's next int; limit must be above zero.
     */
    public static int randomBelow(int limit) {
        return Math.abs(random.nextInt()) % limit;
    }

    /**
     * Same as randomBelow.
     */
    public static int randomInt(int limit) {
        return randomBelow(limit);
    }

    /**
     * Index of the skill with the most points, skipping two excluded indexes; ties keep the lower
     * index, and if no candidate has more than 0 points the result is 0, even when 0 is excluded.
     */
    private int findTopSkill(int excluded, int excludedToo) {
        int best = 0;
        int bestLevel = 0;
        for (int n = 0; n < 13; n++) {
            if (this.skillLevels[n] > bestLevel && n != excluded && n != excludedToo) {
                best = n;
                bestLevel = this.skillLevels[n];
            }
        }
        return best;
    }

    // returns the reason why the lemming may not be released yet, or null
    private String releaseRequirement() {
        // Release needs every need above 75 points, at least two skills above 900 points, and
        // 43200 units (30 days) since startTimeMs; the first rule that fails picks the returned
        // text.
        for (int n = 0; n < 5; n++) {
            if (this.needLevels[n] >> 12 <= 75) {
                return Text.formatNumber(135, 75);
            }
        }
        int skilled = 0;
        for (int n = 0; n < 13; n++) {
            if (this.skillLevels[n] > 900) {
                skilled++;
            }
        }
        if (skilled < 2) {
            return Text.formatNumber(136, 2);
        }
        if (System.currentTimeMillis() - this.startTimeMs >= 43200L * dayLengthMs) {
            return null;
        }
        return Text.formatNumber(134, 30);
    }

    /**
     * Acts on the drawn menu list: select runs the highlighted entry of menuType, and back returns
     * to the parent page as in the command listener. Most cheat entries here do not test
     * cheatsEnabled; openMenu lists them only when it is set.
     */
    private void handleMenuSelect(boolean select) {
        if (!select) {
            switch (this.menuType) {
                case 0:
                case 9:
                case 10: {
                    int previousState = this.screenState;
                    this.setSubState(0);
                    if (previousState == 7) {
                        this.setScreenState(7);
                        return;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 6:
                case 11:
                    this.showMenu(0);
                    return;
                case 4:
                case 7:
                    this.showMenu(3);
                    return;
                case 5:
                    this.showMenu(1);
                    return;
                case 8:
                    this.showMenu(5);
                    return;
                default:
                    break;
            }
        } else {
            // The entry is taken from the highlighted row and compared by its text.
            String item = (String) this.menuItems.elementAt(this.selectedIndex);
            switch (this.menuType) {
                case 0:
                    if (item.equals(Text.get(93))) {
                        this.setSubState(1);
                        return;
                    }
                    if (item.equals(Text.get(85))) {
                        this.showMenu(1);
                        return;
                    }
                    if (item.equals(Text.get(86))) {
                        this.clearMenu();
                        this.messageText = Text.get(177);
                        this.setSubState(0);
                        this.setScreenState(4);
                        return;
                    }
                    if (item.equals(Text.get(101))) {
                        this.showMenu(2);
                        return;
                    }
                    if (item.equals(Text.get(82))) {
                        this.showMenu(3);
                        return;
                    }
                    if (item.equals(Text.get(70))) {
                        this.clearMenu();
                        this.setSubState(0);
                        this.messageText = Text.get(51);
                        this.setScreenState(4);
                        return;
                    }
                    // Entries 67 and 53 show their text as a message page instead of opening a
                    // separate menu.
                    if (item.equals(Text.get(67))) {
                        this.clearMenu();
                        this.setSubState(0);
                        this.messageText = Text.get(24);
                        this.setScreenState(4);
                        return;
                    }
                    if (item.equals(Text.get(53))) {
                        this.clearMenu();
                        this.setSubState(0);
                        this.messageText = Text.getString(0,
                                new String[]{this.midlet.getAppProperty("MIDlet-Vendor"),
                                        this.midlet.getAppProperty("MIDlet-Name"),
                                        this.midlet.getAppProperty("MIDlet-Version")});
                        this.setScreenState(4);
                        return;
                    }
                    if (item.equals(Text.get(89))) {
                        this.setSubState(6);
                        return;
                    }
                    if (item.equals(Text.get(78))) {
                        this.resetGameState();
                        this.newGame = true;
                        this.tameMode = true;
                        this.saveGame();
                        this.setSubState(0);
                        return;
                    }
                    if (item.equals(Text.get(87))) {
                        this.showMenu(11);
                        return;
                    }
                    if (item.startsWith("Animation test mode")) {
                        this.setSubState(0);
                        this.setScreenState(11);
                        this.setOverlayText("Animate", "Back");
                        return;
                    }
                    // Scales wildness to 1 percent, which shows the tame message when it crosses
                    // 200.
                    if (item.startsWith("Tame")) {
                        this.setSubState(0);
                        this.adjustWildness(1);
                        this.tameMode = false;
                        return;
                    }
                    if (item.startsWith("Untame")) {
                        this.wildness = 500;
                        this.setSubState(0);
                        return;
                    }
                    if (item.startsWith("Game cheat")) {
                        this.gameCheat = !this.gameCheat;
                        this.showMenu(0);
                        return;
                    }
                    if (item.startsWith("Neglect")) {
                        for (int need = 0; need < 5; need++) {
                            this.needLevels[need] = 0;
                            this.needEmptySince[need] = 1L;
                        }
                        this.setSubState(0);
                        this.messageText = "The Lemming will run away and leave you a note the next time you start up the game";
                        this.setScreenState(4);
                        return;
                    }
                    // Moves startTimeMs back by the next reward's day count, so checkRewards
                    // announces that reward at once.
                    if (item.startsWith("Give reward")) {
                        if (this.rewardsClaimed < 3) {
                            this.startTimeMs = System.currentTimeMillis();
                            for (int day = 0; day < rewardDays[this.rewardsClaimed]; day++) {
                                this.startTimeMs -= dayLengthMs * 60 * 24;
                            }
                            this.setSubState(0);
                            this.checkRewards();
                            return;
                        }
                        break;
                    }
                    if (item.startsWith("Text")) {
                        this.readingText = true;
                        this.textIndex = 0;
                        this.clearMenu();
                        this.setSubState(0);
                        this.messageText = Text.get(this.textIndex);
                        this.setScreenState(4);
                        return;
                    }
                    if (item.startsWith("Give 1000")) {
                        this.awardPoints(1000);
                        return;
                    }
                    if (item.startsWith("Speed Up") && this.cheatsEnabled) {
                        normalSpeed = false;
                        speedUpActive = true;
                        this.gameSpeedMs += 25;
                        return;
                    }
                    if (item.startsWith("Reset Speed") && this.cheatsEnabled) {
                        normalSpeed = true;
                        speedUpActive = false;
                        this.gameSpeedMs = this.frameDeltaMs;
                        return;
                    }
                    break;
                case 1:
                    this.selectedCategory = this.selectedIndex;
                    this.showMenu(5);
                    return;
                case 2:
                    if (item.equals(Text.get(94))) {
                        this.setSubState(2);
                        return;
                    }
                    if (item.equals(Text.get(96))) {
                        this.setSubState(3);
                        return;
                    }
                    if (item.equals(Text.get(95))) {
                        this.setSubState(4);
                        return;
                    }
                    break;
                case 3:
                    // The same label swap as in the command listener, but here the drawn list is
                    // edited in place and saved below.
                    if (item.equals(Text.get(98))) {
                        Sound.setSoundLevel(0);
                        this.menuItems.removeElementAt(0);
                        this.menuItems.insertElementAt(Text.get(97), 0);
                    } else if (item.equals(Text.get(97))) {
                        Sound.setSoundLevel(3);
                        this.menuItems.removeElementAt(0);
                        this.menuItems.insertElementAt(Text.get(98), 0);
                    } else if (item.equals(Text.get(69))) {
                        this.showMenu(4);
                    } else if (item.equals(Text.get(59))) {
                        this.clearMenu();
                        this.setSubState(0);
                        this.messageText = Text.get(1);
                        this.setScreenState(4);
                    }
                    this.saveGame();
                    return;
                case 4:
                    if (item.equals(Text.get(62))) {
                        this.languageCode = "en";
                    }
                    if (item.equals(Text.get(63))) {
                        this.languageCode = "fr";
                    }
                    if (item.equals(Text.get(64))) {
                        this.languageCode = "de";
                    }
                    if (item.equals(Text.get(68))) {
                        this.languageCode = "it";
                    }
                    if (item.equals(Text.get(99))) {
                        this.languageCode = "es";
                    }
                    Text.loadLanguage(this.languageCode);
                    // During the first start, the language choice returns straight to the scene
                    // and clears languageSetup.
                    if (this.languageSetup) {
                        this.languageSetup = false;
                        this.setSubState(0);
                    } else {
                        this.showMenu(0);
                    }
                    this.saveGame();
                    return;
                case 5:
                    if (item.equals(Text.get(85))) {
                        this.tryStartActivity();
                        return;
                    }
                    if (item.equals(Text.get(67))) {
                        String[] names = {Text.get(45), Text.get(48), Text.get(49), Text.get(46), Text.get(47)};
                        this.clearMenu();
                        // The category description is shown as a scrolling text page (subState 9)
                        // with menuType 8, so back returns to menu 5.
                        this.menuItems = this.wrapText(Text.getString(18 + this.selectedCategory, names), this.contentWidth - 20);
                        this.layoutMessage(this.menuItems.size(), 250);
                        this.visibleLines = Math.min(this.menuItems.size(), this.panelRowCounts[this.visibleRows - 1]);
                        this.setOverlayText(null, Text.get(56));
                        this.setSubState(9);
                        this.menuType = 8;
                    }
                    break;
                case 11:
                    // Row 0 confirms quitting; any other row returns to the main menu.
                    if (this.selectedIndex == 0) {
                        this.saveGame();
                        this.midlet.exit();
                        return;
                    }
                    this.showMenu(0);
                    return;
                case 12:
                    this.setSubState(0);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * True when text contains a break character anywhere but its last position, judged by each
     * character's first occurrence: "end." gives false and "a. b." gives true. '~' does not count.
     */
    private static boolean hasWordBreak(String text) {
        char[] breaks = {' ', '.', '!', '?', ',', ';', ':', '-', '/'};
        for (int n = 0; n < breaks.length; n++) {
            int index;
            if ((index = text.indexOf(breaks[n])) != -1 && index != text.length() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the system hides the canvas, the midlet is paused.
     */
    public final void hideNotify() {
        this.midlet.pauseApp();
    }

    /**
     * Loads what a screen needs. The splash gets two images shown 3 s each. The main screen loads
     * clouds and scene resources and applies decay for the time away. It then ends the game if two
     * or more needs have been empty for over 2880 units (two days), otherwise walks the pet in,
     * and on first start opens the language menu.
     */
    private void enterScreen(int screen) throws IOException {
        switch (screen) {
            case 0:
                this.splashImages = new Image[2];
                for (int n = 0; n < 2; n++) {
                    this.splashImages[n] = Image.createImage("/l" + (n + 1) + ".png");
                }
                this.splashTimer = 3000;
                this.splashIndex = 0;
                return;
            case 1:
                System.gc();
                for (int n = 0; n < 2; n++) {
                    this.cloudImages[n] = Image.createImage("/c" + (n + 1) + ".png");
                }
                this.loadResources();
                this.setSubState(0);
                // Set before recomputeStats, which scales the score by this width.
                this.statsBarWidth = this.screenWidth - 4;
                this.recomputeStats();
                this.refreshMoods();
                this.decayTimer = dayLengthMs;
                // The action history is cleared, so repetition counts start fresh each session.
                this.historyCount = 0;
                if (this.lastSeenMs != 0L) {
                    // Offline decay stamps needs that reach zero now with the current time, so
                    // only needs already empty in the save count toward the runaway check; that is
                    // why the Neglect cheat's stored time of 1 triggers it.
                    this.applyDecay((int) ((System.currentTimeMillis() - this.lastSeenMs) / dayLengthMs), false);
                    // the lemming runs away when two needs stayed empty for two days
                    int starved = 0;
                    long now = System.currentTimeMillis();
                    for (int need = 0; need < 5; need++) {
                        // 2880 * 60000 = 172,800,000, which fits in int.
                        if (this.needEmptySince[need] != -1L && now - this.needEmptySince[need] > 2880 * dayLengthMs) {
                            starved++;
                        }
                    }
                    if (starved >= 2) {
                        this.gameOver = true;
                        this.setScreenState(7);
                    } else if (!this.newGame) {
                        this.setScreenState(10);
                    }
                }
                // The score bar jumps to its target instead of growing from zero.
                this.displayScore = this.targetScore;
                this.beeX = -20;
                this.beeY = 40;
                this.beeImage = Image.createImage("/bee.png");
                this.pickBeeTarget();
                if (this.languageSetup) {
                    this.showMenu(4);
                    this.setSubState(7);
                }
                System.gc();
                // Enables the soft-key overlay.
                this.ready = true;
                break;
            default:
                break;
        }
    }

    /**
     * Creates the shared Random and the fonts, using the medium font when the screen is wider than
     * 128 pixels. textOffset stays 0, and both screen ids start at -1.
     */
    private void initGraphics() {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, this.screenWidth > 128 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.font.getHeight();
        this.font.charWidth('0');
        this.textOffset = 0;
        try {
            this.textOffset = 0;
        } catch (NumberFormatException e) {
        }
        this.hasOverlay = false;
        this.rightOverlayImage = null;
        this.leftOverlayImage = null;
        this.leftOverlayText = null;
        this.rightOverlayText = null;
        this.currentScreen = -1;
        this.nextScreen = -1;
    }

    /**
     * Turns raw key events into this frame's bits. pressedKeys is taken before releases are
     * applied, so a key pressed and released within one frame still counts once; the releases then
     * clear heldKeys for the next frame.
     */
    private void updateKeys() {
        this.pressedKeys = this.heldKeys & ~this.prevHeld;
        this.prevHeld = this.heldKeys;
        this.heldKeys &= ~this.releasedKeys;
        this.releasedKeys = 0;
    }

    // key bits: 1 select/left soft key, 2 right soft key, 4 right, 8 left, 16 up, 32 down, 64 and up digits 0-9
    private final void handleKey(int keyCode, boolean pressed) {
        // Soft keys -21 and -22 map to bits 1 and 2, and a press is ignored when that soft key has
        // no label. Marking the key released at press time makes its bit last one frame, even if
        // no release event arrives.
        switch (keyCode) {
            case -22:
                if (pressed && this.rightOverlayText == null) {
                    break;
                }
                if (pressed) {
                    this.setKeyHeld(2, false);
                }
                this.setKeyHeld(2, pressed);
                return;
            case -21:
                if (pressed && this.leftOverlayText == null) {
                    break;
                }
                if (pressed) {
                    this.setKeyHeld(1, false);
                }
                this.setKeyHeld(1, pressed);
                return;
            default:
                break;
        }
        // Digits use digitKeyMasks; KEY_NUM0 to KEY_NUM9 are consecutive codes.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            this.setKeyHeld(digitKeyMasks[keyCode - KEY_NUM0], pressed);
            return;
        }
        // Other keys are mapped through their game action: up 16, left 8, right 4, down 32, and
        // fire 1, the same bit as the left soft key.
        switch (this.getGameAction(keyCode)) {
            case UP:
                this.setKeyHeld(16, pressed);
                return;
            case LEFT:
                this.setKeyHeld(8, pressed);
                return;
            case RIGHT:
                this.setKeyHeld(4, pressed);
                return;
            case DOWN:
                this.setKeyHeld(32, pressed);
                break;
            case FIRE:
                this.setKeyHeld(1, pressed);
                return;
            default:
                break;
        }
    }

    /**
     * Entry point for key presses; exceptions from handling are swallowed.
     */
    public final void KEYPRESSED(int keyCode) {
        try {
            this.handleKey(keyCode, true);
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for key releases.
     */
    public final void KEYRELEASED(int keyCode) {
        this.handleKey(keyCode, false);
    }

    /**
     * Plays a refusal animation and sound 0.
     */
    private void showDisagree() {
        this.pet.playRandomAnimation(refuseAnimations, false);
        Sound.playSound(0);
    }

    private void loadResources() throws IOException {
        this.loadTiles("/t.png", 16, 16, this.screenWidth, this.screenHeight);
        this.loadMap("/main.map");
        this.viewY = this.mapRows * 16 - this.screenHeight;
        this.viewX = this.mapCols * 16 - this.screenWidth;
        int cloudTop;
        int cloudCount;
        int cloudSpacing;
        if (this.screenHeight > 128) {
            cloudTop = 11;
            cloudCount = 4;
            cloudSpacing = this.screenHeight / 3 / 4;
        } else {
            cloudTop = 2;
            cloudCount = 2;
            cloudSpacing = 8;
        }
        this.setupClouds(cloudCount, this.screenWidth, cloudTop, cloudSpacing, 0);
    }

    // mask bits: 1 skills, 2 center image, 4 pet, 8 note frame, 16 shop items
    private void loadImages(int mask) {
        try {
            if ((mask & 1) > 0) {
                Image image = Image.createImage("/skills.png");
                this.skillSheet = new SpriteSheet(image, image.getWidth() / 13, image.getHeight());
            }
            if ((mask & 2) > 0) {
                this.centerImage = Image.createImage("/ce.png");
            }
            if ((mask & 4) > 0) {
                this.pet = new Actor(this, "lemming", 5);
            }
            if ((mask & 8) > 0) {
                this.horizontalFrame = Image.createImage("/nn_h.png");
                this.verticalFrame = Image.createImage("/nn_v.png");
                int[] pixel = new int[1];
                this.verticalFrame.getRGB(pixel, 0, 1, this.verticalFrame.getWidth() / 2, this.verticalFrame.getHeight() / 2, 1, 1);
                this.frameFillColor = 16777062;
            }
            if ((mask & 0x10) > 0) {
                Image image = Image.createImage("/items.png");
                this.itemIconWidth = image.getWidth() / 10;
                this.itemIconHeight = image.getHeight();
                this.itemSheet = new SpriteSheet(image, this.itemIconWidth, this.itemIconHeight);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private boolean loadGame() {
        boolean failed = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("lal1960", true);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            this.playerName = input.readUTF();
            if (this.playerName.toUpperCase().equals("IFONE")) {
                this.cheatsEnabled = true;
            }
            this.nickname = input.readUTF();
            this.birthDate.setTime(input.readLong());
            this.lastSeenMs = input.readLong();
            for (int need = 0; need < 5; need++) {
                this.needLevels[need] = input.readInt();
                this.needEmptySince[need] = input.readLong();
            }
            for (int skill = 0; skill < 13; skill++) {
                this.skillLevels[skill] = input.readInt();
            }
            this.gems = input.readInt();
            this.wildness = input.readShort();
            this.startTimeMs = input.readLong();
            this.rewardsClaimed = input.readShort();
            Sound.setSoundLevel(input.readInt());
            this.firstVisit = input.readBoolean();
            this.languageCode = input.readUTF();
            this.saveVersion = input.readInt();
            this.languageSetup = input.readBoolean();
        } catch (Exception e) {
            failed = true;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return !failed;
    }

    private void pickBeeTarget() {
        int previousMode = this.beeTargetMode;
        this.beeTargetMode = randomBelow(4);
        while (previousMode == this.beeTargetMode && previousMode == 0) {
            this.beeTargetMode = randomBelow(4);
        }
        switch (this.beeTargetMode) {
            case 0:
                this.beeTargetX = this.screenWidth - 16;
                this.beeTargetY = groundY - 32;
                break;
            case 1:
            case 2:
                this.beeTargetX = randomBelow(this.screenWidth);
                this.beeTargetY = randomBelow(groundY);
                break;
            case 3:
                this.beeTargetX = randomBelow(20) + (randomBelow(2) == 0 ? -40 : this.screenWidth + 20);
                this.beeTargetY = randomBelow(40);
                break;
            default:
                break;
        }
        this.beeTargetX <<= 12;
        this.beeTargetY <<= 12;
    }

    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(this.font);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            switch (this.currentScreen) {
                case 0: {
                    Image image = this.splashImages[this.splashIndex];
                    graphics.setColor(splashColors[this.splashIndex]);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.drawImage(image, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                case 1:
                    switch (this.subState) {
                        case 0:
                            this.drawScene(graphics);
                            if (this.screenState != 7) {
                                this.pet.draw(graphics);
                            }
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.drawBee(graphics);
                            switch (this.screenState) {
                                case 0:
                                case 9:
                                case 10:
                                    drawStatBar(graphics, 2, 0, this.statsBarWidth, this.displayScore);
                                    break;
                                case 1:
                                    drawStatBar(graphics, 2, 0, this.statsBarWidth, this.displayScore);
                                    this.drawSignPanel(graphics, this.slideY, this.screenTimer > 0 && this.slideIn && this.slideY == groundY);
                                    break;
                                case 2:
                                case 3:
                                    drawStatBar(graphics, 2, 0, this.statsBarWidth, this.displayScore);
                                    this.drawBubble(graphics);
                                    break;
                                case 4:
                                    drawStatBar(graphics, 2, 0, this.statsBarWidth, this.displayScore);
                                    this.drawListMenu(graphics, false);
                                    break;
                                case 5: {
                                    this.drawHeading(graphics, Text.get(200));
                                    this.drawPanelStack(graphics, this.menuTop, this.visibleRows);
                                    graphics.setColor(16777215);
                                    int textY = this.menuTop + this.panelHeight(this.visibleRows) / 2 - this.lineHeight - 1;
                                    int step = this.lineHeight + 2;
                                    graphics.drawString(Text.get(102), 55, textY, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawString(Text.get(91), 55, textY + step, Graphics.TOP | Graphics.LEFT);
                                    this.arrowSheet.drawFrame(graphics, 5, 40, textY + this.scrollOffset * step);
                                    break;
                                }
                                case 6:
                                    this.drawSignPanel(graphics, this.slideY,
                                            this.screenTimer > 0 && (this.screenTimer > 1150 || this.screenTimer < 1000));
                                    break;
                                case 7:
                                    if (this.gameOver) {
                                        int frameY = (groundY - this.verticalFrame.getHeight()) / 2;
                                        int frameX = (this.screenWidth - this.horizontalFrame.getWidth() - this.verticalFrame.getWidth()) / 2;
                                        graphics.setColor(this.frameFillColor);
                                        graphics.fillRect(frameX + 9, frameY + 3, this.horizontalFrame.getWidth(), this.verticalFrame.getHeight() - 3);
                                        graphics.setClip(0, 0, this.screenWidth, frameY + 3);
                                        graphics.drawImage(this.horizontalFrame, frameX + 9, frameY, Graphics.TOP | Graphics.LEFT);
                                        graphics.setClip(0, 0, frameX + 9, this.screenHeight);
                                        graphics.drawImage(this.verticalFrame, frameX, frameY, Graphics.TOP | Graphics.LEFT);
                                        graphics.setClip(frameX + 9 + this.horizontalFrame.getWidth(), 0, this.screenWidth, this.screenHeight);
                                        graphics.drawImage(this.verticalFrame, frameX + this.horizontalFrame.getWidth(), frameY, Graphics.TOP | Graphics.LEFT);
                                        graphics.setClip(0, frameY + this.verticalFrame.getHeight(), this.screenWidth, this.screenHeight);
                                        graphics.drawImage(this.horizontalFrame, frameX + 9, frameY + this.verticalFrame.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                        graphics.setColor(0);
                                        int textY = frameY + 3 + 6 + this.textOffset;
                                        int maxLines = (this.verticalFrame.getHeight() - this.horizontalFrame.getHeight() * 2) / this.font.getHeight();
                                        this.visibleLines = Math.min(this.menuItems.size(), maxLines);
                                        this.drawMenuItems(graphics, textY);
                                        if (this.menuItems.size() > maxLines) {
                                            this.drawArrowPair(graphics, frameY, frameY + this.verticalFrame.getHeight() + 3, this.screenWidth / 2);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1: {
                            graphics.setColor(12548682);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.drawHeading(graphics, Text.get(203));
                            int listTop = this.drawPanelStack(graphics, this.panelTop, 2) + 1;
                            int lastItem = this.wildness <= 200 ? 10 : 8;
                            int item;
                            if ((item = this.selectedIndex - 1) < 0) {
                                item += lastItem + 1;
                            }
                            int x = (this.screenWidth - 30) / 2 - 33;
                            for (int n = 0; n < 3; n++) {
                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                graphics.setColor(5736423);
                                graphics.fillRect(x, this.itemRowY, 29, 29);
                                graphics.setColor(7766);
                                graphics.drawRect(x, this.itemRowY, 29, 29);
                                if (item == lastItem) {
                                    graphics.drawImage(this.gemImage, x + 15 + 2, this.itemRowY + 15 + 1, Graphics.VCENTER | Graphics.HCENTER);
                                    graphics.drawImage(this.gemImage, x + 15 - 3, this.itemRowY + 15 - 3, Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                    this.itemSheet.drawFrame(graphics, item, x + (30 - this.itemIconWidth) / 2,
                                            this.itemRowY + (30 - this.itemIconHeight) / 2);
                                }
                                item++;
                                if (item == lastItem + 1) {
                                    item = 0;
                                }
                                x += 33;
                            }
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(16763904);
                            graphics.drawRect((this.screenWidth - 30) / 2 - 0, this.itemRowY - 0, 29, 29);
                            this.drawSideArrows(graphics, this.contentX, this.screenWidth - this.contentX, this.itemRowY + 15);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            int rows;
                            if (this.selectedIndex == lastItem) {
                                rows = this.panelCountForSpace(this.screenHeight - this.footerHeight - listTop);
                                this.drawPanelStack(graphics, listTop, rows);
                                graphics.setColor(16777215);
                            } else {
                                this.drawListMenu(graphics, true);
                                rows = this.visibleRows;
                            }
                            if (this.scrollOffset == -1) {
                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                int price = this.selectedIndex == lastItem ? this.gems : actionCosts[this.selectedIndex];
                                String label = (this.selectedIndex == lastItem ? Text.get(2) : Text.get(25 + this.selectedIndex))
                                        + (this.selectedIndex == 8 ? "-" : " - ") + price + "x";
                                int labelWidth = this.font.stringWidth(label);
                                int labelY = listTop + this.panelRowOffsets[rows - 1];
                                graphics.drawString(label, (this.screenWidth - (labelWidth + this.gemImage.getWidth())) / 2, labelY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(this.gemImage,
                                        (this.screenWidth + (labelWidth + this.gemImage.getWidth())) / 2 - this.gemImage.getWidth(),
                                        labelY + this.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                        }
                        case 2: {
                            graphics.setColor(12548682);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.drawHeading(graphics, Text.get(198));
                            if (this.subPage == 0) {
                                this.drawListMenu(graphics, false);
                                break;
                            }
                            if (this.subPage == 1) {
                                int rows = this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop);
                                int step = (this.panelHeight(rows) - 12) / 3;
                                int bottom = this.drawPanelStack(graphics, this.panelTop, rows);
                                int y = this.panelTop + 6 + this.textOffset;
                                for (int n = 0; n < 3; n++) {
                                    graphics.setColor(16777215);
                                    graphics.drawString(Text.get(107 + n + this.scrollOffset), this.barX + 1, y, Graphics.TOP | Graphics.LEFT);
                                    drawStatBar(graphics, this.barX, y + this.lineHeight, this.barWidth,
                                            (this.needLevels[n + this.scrollOffset] >> 12) * this.barWidth / 100);
                                    y += step;
                                }
                                this.drawArrowPair(graphics, this.scrollOffset > 0 ? this.panelTop + this.lineHeight : -1,
                                        this.scrollOffset < 2 ? bottom - 6 : -1, this.screenWidth / 2);
                            }
                            break;
                        }
                        case 3:
                        case 8: {
                            graphics.setColor(12548682);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.drawHeading(graphics, this.subPage == 2 && this.subState == 3 ? Text.get(161 + this.skillIndex) : Text.get(204));
                            if (this.subPage == 0 && this.subState == 3) {
                                this.drawListMenu(graphics, false);
                                break;
                            }
                            if (this.subPage == 2 && this.subState == 3) {
                                this.drawPanelStack(graphics, this.panelTop, this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop));
                                int x = (this.screenWidth - 30) / 2;
                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                graphics.setColor(0);
                                graphics.drawRect(x, this.itemRowY, 29, 29);
                                graphics.setColor(7023446);
                                graphics.fillRect(x + 1, this.itemRowY + 1, 28, 28);
                                int y = this.itemRowY + (30 - this.skillSheet.cellHeight) / 2;
                                this.skillSheet.drawFrame(graphics, this.skillMap[this.skillIndex], x + (30 - this.skillSheet.cellWidth) / 2, y);
                                graphics.setColor(16777215);
                                y += 41;
                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                this.drawMenuItems(graphics, y);
                                this.drawArrowPair(graphics, this.scrollOffset > 0 ? y : -1,
                                        this.scrollOffset < this.menuItems.size() - this.visibleLines ? y + this.lineHeight * this.visibleLines : -1,
                                        this.screenWidth / 2);
                                break;
                            }
                            int titleY = this.drawPanelStack(graphics, this.panelTop, 3) + 1;
                            int skill;
                            if ((skill = this.skillIndex - 1) < 0) {
                                skill += this.skillCount;
                            }
                            int x = (this.screenWidth - 30) / 2 - 33;
                            for (int n = 0; n < 3; n++) {
                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                if (n != 1) {
                                    graphics.setColor(0);
                                } else {
                                    graphics.setColor(16763904);
                                }
                                graphics.drawRect(x, this.itemRowY, 29, 29);
                                graphics.setColor(7023446);
                                graphics.fillRect(x + 1, this.itemRowY + 1, 28, 28);
                                this.skillSheet.drawFrame(graphics, this.skillMap[skill], x + (30 - this.skillSheet.cellWidth) / 2,
                                        this.itemRowY + (30 - this.skillSheet.cellHeight) / 2);
                                skill++;
                                if (skill == this.skillCount) {
                                    skill = 0;
                                }
                                x += 33;
                            }
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(16777215);
                            int nameY = this.itemRowY + 30 + this.textOffset + 1;
                            graphics.drawString(Text.get(161 + this.skillMap[this.skillIndex]), this.screenWidth / 2, nameY, Graphics.TOP | Graphics.HCENTER);
                            int textId;
                            if (this.subState == 3) {
                                textId = 154 + this.skillLevelIndex;
                            } else {
                                textId = 6 + this.skillIndex;
                            }
                            this.drawTitle(graphics, titleY, Text.get(textId));
                            if (this.cheatsEnabled && this.menuType == 2) {
                                this.drawArrowPair(graphics, titleY, titleY + this.panelSpan, this.screenWidth / 2);
                            }
                            this.drawSideArrows(graphics, this.contentX, this.screenWidth - this.contentX, this.itemRowY + 15);
                            break;
                        }
                        case 4: {
                            graphics.setColor(12548682);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.drawHeading(graphics, Text.get(202));
                            int y = 0 + this.panelTop;
                            String days;
                            if (this.rewardIndex < this.rewardsClaimed) {
                                days = String.valueOf(rewardDays[this.rewardIndex]);
                            } else {
                                days = "?";
                            }
                            this.drawTitle(graphics, y, Text.format(211, days));
                            this.drawSideArrows(graphics, this.rewardIndex > 0 ? this.contentX : -1,
                                    this.rewardIndex < 2 ? this.screenWidth - this.contentX : -1, this.panelTop + this.panelSpan / 2);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            int listTop = y + this.panelSpan;
                            this.drawPanelStack(graphics, listTop,
                                    this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop - this.panelSpan));
                            int textY = listTop + (6 + this.textOffset);
                            this.drawMenuItems(graphics, textY);
                            if (this.menuItems != null) {
                                this.drawArrowPair(graphics, this.scrollOffset > 0 ? textY : -1,
                                        this.scrollOffset < this.menuItems.size() - this.visibleLines ? textY + this.lineHeight * this.visibleLines : -1,
                                        this.screenWidth / 2);
                            }
                            break;
                        }
                        case 5:
                            this.gameScreen.paint(graphics);
                            break;
                        case 6:
                            graphics.setColor(12548682);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.drawHeading(graphics, Text.get(this.subPage != 4 ? 201 : 205 + skillTier[this.rewardSkill]));
                            if (this.subPage != 4) {
                                if (this.subPage != 1) {
                                    this.drawListMenu(graphics, false);
                                } else {
                                    this.drawPanelStack(graphics, this.panelTop, this.visibleRows);
                                    graphics.setColor(16777215);
                                    int step = this.lineHeight + 2;
                                    int textY = this.panelTop + this.panelHeight(this.visibleRows) / 2 - this.lineHeight + this.textOffset;
                                    int optionWidth;
                                    if (this.scrollOffset == 0) {
                                        optionWidth = this.font.stringWidth(Text.get(61));
                                    } else {
                                        optionWidth = this.font.stringWidth(Text.get(60));
                                    }
                                    int arrowX = (this.screenWidth - optionWidth) / 2 - 20;
                                    this.arrowSheet.drawFrame(graphics, 5, arrowX, textY + step * this.scrollOffset + this.lineHeight / 4);
                                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                    graphics.drawString(Text.get(61), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                                    graphics.drawString(Text.get(60), this.screenWidth / 2, textY + step, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            break;
                        case 7:
                            graphics.setColor(12548682);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.drawHeading(graphics, this.messageText);
                            this.drawListMenu(graphics, false);
                            switch (this.menuType) {
                                case 6:
                                case 7:
                                case 8:
                                    break;
                                default: {
                                    int listY = this.menuTop + this.panelRowOffsets[this.visibleRows - 1] - this.textOffset;
                                    int arrowY = listY + (this.selectedIndex - this.scrollOffset) * this.lineHeight;
                                    int itemWidth = this.font.stringWidth((String) this.menuItems.elementAt(this.selectedIndex));
                                    int arrowX = (this.screenWidth - itemWidth) / 2 - 20;
                                    arrowY += 4;
                                    this.arrowSheet.drawFrame(graphics, 5, arrowX, arrowY);
                                    break;
                                }
                            }
                            break;
                        case 9:
                            graphics.setColor(12548682);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            if (this.displayMenu != 8 && this.displayMenu != 7 && this.displayMenu != 6) {
                                this.drawHeading(graphics, this.messageText);
                            }
                            this.menuTop = 1 + this.panelSpan + 11;
                            this.drawListMenu(graphics, false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            this.drawOverlay(graphics);
            graphics.setColor(0);
            graphics.setClip(0, 0, 512, 512);
            graphics.fillRect(this.screenWidth, 0, 512, 512);
            graphics.fillRect(0, this.screenHeight, 512, 512);
        } catch (NullPointerException e) {
        }
    }

    public final void drawClouds(Graphics graphics, int offsetX, int offsetY) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int n = this.cloudX.length - 1; n >= 0; n--) {
            graphics.drawImage(this.cloudImages[this.cloudTypes[n]], (this.cloudX[n] >> 12) - offsetX, (this.cloudY[n] >> 12) - offsetY, 0);
        }
    }

    private void drawOverlay(Graphics graphics) {
        if (this.hasOverlay && this.ready) {
            int width = this.leftOverlayImage.getWidth();
            int height = this.leftOverlayImage.getHeight();
            graphics.setFont(this.smallFont);
            graphics.setColor(16777215);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            int textY = (height - this.lineHeight >> 1) + this.textOffset;
            if (this.leftOverlayText != null) {
                graphics.drawImage(this.leftOverlayImage, 0, this.screenHeight - height, 0);
                graphics.drawString(this.leftOverlayText, width >> 1, this.screenHeight - height + textY + 1, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.rightOverlayText != null) {
                graphics.drawImage(this.rightOverlayImage, this.screenWidth - width, this.screenHeight - height, 0);
                graphics.drawString(this.rightOverlayText, this.screenWidth - width + (width >> 1), this.screenHeight - height + textY + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private int panelCountForSpace(int space) {
        int remaining = space - (this.panelBottomImage.getHeight() + this.panelTopImage.getHeight());
        int count = -1;
        for (; remaining > 0; remaining -= this.panelMidImage.getHeight()) {
            count++;
        }
        if (count == 0) {
            count = 1;
            System.err.println("WARNING: panelSizeForSpace(" + remaining + ") would return 0");
        }
        return count;
    }

    public final void setPaused(boolean paused) {
        if (paused) {
            Sound.stopAll();
        }
        if (this.gameScreen != null) {
            this.gameScreen.setPaused(paused);
            return;
        }
        if (paused && this.subState == 0 && (this.screenState == 0 || this.screenState == 2 || this.screenState == 9 || this.screenState == 10)) {
            this.showMenu(12);
        }
    }

    private void playRandomMood() {
        switch (this.screenState) {
            case 9:
                this.setScreenState(10);
                return;
            case 10:
                break;
            default: {
                switch (randomBelow(3)) {
                    case 0:
                        this.behaviorTimer = 0;
                        break;
                    case 1:
                        this.pet.setAnimation("smile", false);
                        Sound.playSound(4);
                        break;
                    case 2:
                        if (this.currentMoods.isEmpty()) {
                            this.pet.setAnimation("smile", false);
                            Sound.playSound(4);
                            break;
                        }
                        this.playReaction(true, false);
                        break;
                    default:
                        break;
                }
                this.adjustWildness(95);
                this.adjustNeed(4, 4096);
                break;
            }
        }
    }

    public final void tryStartActivity() {
        normalSpeed = true;
        if (this.chooseOutcome(10) == 1) {
            this.setSubState(0);
            this.showDisagree();
            return;
        }
        switch (this.selectedCategory) {
            case 2:
            case 4:
            case 5:
                this.setSubState(8);
                return;
            default:
                this.startActivity();
                return;
        }
    }

    private void recomputeStats() {
        this.totalScore = 0;
        for (int need = 0; need < 5; need++) {
            this.totalScore += this.needLevels[need] >> 12;
        }
        this.targetScore = this.totalScore * this.statsBarWidth / 500;
    }

    private void adjustWildness(int percent) {
        boolean wasWild = this.wildness > 200;
        this.wildness = this.wildness * percent / 100;
        if (wasWild && this.wildness <= 200) {
            this.clearMenu();
            this.messageText = Text.get(180);
            this.setScreenState(4);
        }
    }

    private void refreshMoods() {
        this.currentMoods.removeAllElements();
        for (int need = 0; need < 5; need++) {
            if (this.needLevels[need] < 163840) {
                addAll(this.currentMoods, moodAnimations[need][1]);
            } else if (this.needLevels[need] > 286720) {
                addAll(this.currentMoods, moodAnimations[need][0]);
            }
        }
    }

    public final void clearMenu() {
        this.menuItems = null;
        System.gc();
    }

    private void clearKeys() {
        this.heldKeys = 0;
    }

    private void resetGameState() {
        this.lastSeenMs = 0L;
        this.playerName = "";
        this.nickname = "";
        this.birthDate.setTime(0L);
        for (int need = 0; need < 5; need++) {
            this.needLevels[need] = 159744;
            this.needEmptySince[need] = -1L;
        }
        for (int skill = 0; skill < 13; skill++) {
            this.skillLevels[skill] = 0;
        }
        this.gems = 50;
        this.wildness = 800;
        this.startTimeMs = System.currentTimeMillis();
        this.rewardsClaimed = 0;
        this.recomputeStats();
        this.gameOver = false;
        this.firstVisit = true;
    }

    private void requireResources(int mask) {
        this.updateResources(mask, false);
    }

    private void updateResources(int mask, boolean force) {
        int toLoad;
        if ((toLoad = mask - (this.loadedResources & mask)) == 0 && !force) {
            return;
        }
        int toRelease;
        if ((toRelease = this.loadedResources - (this.loadedResources & mask)) != 0) {
            this.releaseImages(toRelease);
        }
        this.loadImages(toLoad);
        this.loadedResources = mask;
    }

    public final void run() {
        long lastFrame = System.currentTimeMillis();
        try {
            while (true) {
                long frameStart = System.currentTimeMillis();
                this.frameDeltaMs = (int) (frameStart - lastFrame);
                this.rawFrameMs = this.frameDeltaMs;
                lastFrame = frameStart;
                if (this.frameDeltaMs > 125) {
                    this.frameDeltaMs = 125;
                }
                if (!this.midlet.paused) {
                    if (this.currentScreen != -1) {
                        this.updateKeys();
                        if (normalSpeed) {
                            this.updateScreen(this.frameDeltaMs);
                        } else {
                            this.updateScreen(this.gameSpeedMs);
                        }
                    }
                    if (this.nextScreen != this.currentScreen) {
                        if (this.currentScreen != -1) {
                            this.leaveScreen(this.currentScreen);
                            System.gc();
                        }
                        if (this.nextScreen != -1) {
                            try {
                                this.enterScreen(this.nextScreen);
                            } catch (IOException e) {
                            }
                        } else {
                            this.midlet.exit();
                        }
                        this.currentScreen = this.nextScreen;
                    } else if (!this.dialogShown && this.midlet.display.getCurrent() == this && !this.midlet.paused) {
                        System.currentTimeMillis();
                        this.repaint();
                    }
                }
                Thread.yield();
                while (System.currentTimeMillis() - frameStart < 40L) {
                    Thread.yield();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("lal1960", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            if (this.screenState != 7) {
                output.writeUTF(this.playerName);
                output.writeUTF(this.nickname);
                output.writeLong(this.birthDate.getTime());
                output.writeLong(System.currentTimeMillis());
                for (int need = 0; need < 5; need++) {
                    output.writeInt(this.needLevels[need]);
                    output.writeLong(this.needEmptySince[need]);
                }
                for (int skill = 0; skill < 13; skill++) {
                    output.writeInt(this.skillLevels[skill]);
                }
                output.writeInt(this.gems);
                output.writeShort(this.wildness);
                output.writeLong(this.startTimeMs);
                output.writeShort(this.rewardsClaimed);
                output.writeInt(Sound.getSoundLevel());
                output.writeBoolean(this.firstVisit);
                output.writeUTF(this.languageCode);
                output.writeInt(this.saveVersion);
                output.writeBoolean(this.languageSetup);
            }
            byte[] bytes = stream.toByteArray();
            try {
                store.setRecord(1, bytes, 0, bytes.length);
            } catch (Exception e) {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void playReaction(boolean useMoods, boolean allowWalk) {
        int roll = randomBelow(100);
        if (allowWalk && roll < 10) {
            this.setScreenState(9);
            return;
        }
        if (useMoods && !this.currentMoods.isEmpty()) {
            String mood = (String) this.currentMoods.elementAt(randomBelow(this.currentMoods.size()));
            if (mood.equals("cry")) {
                Sound.playSound(3);
            } else if (mood.equals("sick1")) {
                Sound.playSound(12);
            } else if (mood.equals("smile")) {
                Sound.playSound(4);
            } else if (mood.equals("thirsty")) {
                Sound.playSound(11);
            } else if (mood.equals("yawn")) {
                Sound.playSound(2);
            } else if (mood.equals("hungry")) {
                Sound.playSound(5);
            }
            this.pet.setAnimation(mood, false);
            return;
        }
        this.pet.playRandomAnimation(idleAnimations, false);
    }

    private void scheduleBeeWait() {
        this.beeWaitTimer = randomBelow(1500);
        switch (this.beeTargetMode) {
            case 0:
                this.beeWaitTimer += randomBelow(10000);
                break;
            case 1:
                this.beeWaitTimer += randomBelow(3000);
                break;
            case 3:
                this.beeWaitTimer += randomBelow(8000);
                break;
            default:
                this.beeWaitTimer = 1;
                break;
        }
        this.beeVelY = 0;
    }

    public final void setSubState(int state) {
        this.subState = state;
        this.rewardIndex = 0;
        this.subPage = 0;
        this.scrollOffset = 0;
        this.dialogShown = false;
        switch (state) {
            case 0:
                this.setScreenState(this.newGame ? 6 : 0);
                break;
            case 1:
                this.requireResources(20);
                this.visibleRows = this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop - this.panelHeight(2));
                this.menuTop = this.panelTop + this.panelHeight(2) + 1;
                this.selectedIndex = this.wildness <= 200 ? 10 : 8;
                this.scrollOffset = -1;
                this.setOverlayText(null, Text.get(56));
                break;
            case 2:
                this.requireResources(0);
                if (!this.firstVisit) {
                    this.subPage = 1;
                } else {
                    this.visibleRows = this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop);
                    this.menuTop = this.panelTop;
                    this.menuItems = this.wrapText(Text.get(106), this.contentWidth - 20);
                    this.visibleLines = Math.min(this.menuItems.size(), this.panelRowCounts[this.visibleRows - 1]);
                    this.firstVisit = false;
                }
                this.setOverlayText(Text.get(this.subPage == 0 ? 79 : 67), Text.get(56));
                break;
            case 3:
                this.visibleRows = this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop);
                this.menuTop = this.panelTop;
                this.menuItems = this.wrapText(Text.get(153), this.contentWidth - 20);
                this.visibleLines = Math.min(this.menuItems.size(), this.panelRowCounts[this.visibleRows - 1]);
                // falls through
            case 8:
                this.requireResources(1);
                for (int skill = 0; skill < 13; skill++) {
                    this.skillMap[skill] = skill;
                }
                this.skillCount = 13;
                this.skillIndex = 0;
                this.setOverlayText(Text.get(this.subPage == 0 ? 79 : 67), Text.get(56));
                this.updateSkillLevelIndex();
                if (state == 8) {
                    switch (this.selectedCategory) {
                        case 2:
                            this.skillMap[0] = 6;
                            this.skillMap[1] = 7;
                            this.skillMap[2] = 5;
                            break;
                        case 4:
                            this.skillMap[0] = 11;
                            this.skillMap[1] = 12;
                            this.skillMap[2] = 10;
                            break;
                        case 5:
                            this.skillMap[0] = 3;
                            this.skillMap[1] = 4;
                            this.skillMap[2] = 2;
                            break;
                        default:
                            break;
                    }
                    this.skillCount = 3;
                    this.setOverlayText(Text.get(90), Text.get(56));
                }
                break;
            case 4:
                this.requireResources(0);
                this.setOverlayText(null, Text.get(56));
                this.showReward(this.rewardIndex);
                break;
            case 5:
                this.requireResources(0);
                break;
            case 6:
                this.requireResources(0);
                this.setOverlayText(Text.get(79), Text.get(56));
                this.visibleRows = this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop);
                this.menuTop = this.panelTop;
                this.visibleLines = this.panelRowCounts[this.visibleRows - 1];
                this.menuItems = this.wrapText(Text.get(188), this.contentWidth - 80);
                this.subPage = 0;
                break;
            case 7:
                this.selectedIndex = 0;
                this.visibleRows = this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop);
                this.menuTop = this.panelTop;
                this.visibleLines = this.panelRowCounts[this.visibleRows - 1];
                switch (this.menuType) {
                    case 6:
                    case 7:
                    case 8:
                        this.setOverlayText(null, Text.get(56));
                        break;
                    case 12:
                        this.setOverlayText(Text.get(90), null);
                        break;
                    default:
                        this.setOverlayText(Text.get(90), Text.get(56));
                        break;
                }
                break;
            default:
                break;
        }
        if (this.midlet.display.getCurrent() != this) {
            this.midlet.display.setCurrent(this);
        }
    }

    private final void setKeyHeld(int mask, boolean pressed) {
        if (pressed) {
            this.heldKeys |= mask;
            return;
        }
        this.releasedKeys |= mask;
    }

    private void setScreenState(int state) {
        this.screenState = state;
        this.setOverlayText(Text.get(52), null);
        if (state != 7) {
            this.requireResources(4);
        }
        this.pet.setAnimation("still", false);
        this.pet.setPosition(this.screenWidth - this.pet.width >> 1, groundY - this.pet.height);
        this.scrollOffset = 0;
        switch (state) {
            case 0:
                this.refreshMoods();
                this.moodTimer = 6000 + randomBelow(4000);
                this.behaviorTimer = this.newGame ? 0 : 45000 + randomBelow(45000);
                this.setOverlayText(Text.get(52), Text.get(84));
                this.checkRewards();
                return;
            case 1:
                this.requireResources(6);
                this.slideY = 26 + this.panelSpan;
                this.slideIn = true;
                this.setOverlayText(Text.get(88), null);
                return;
            case 2: {
                this.visibleLines = this.bubbleLines;
                String value = "";
                do {
                    this.textVariant = randomBelow(4);
                    switch (this.textVariant) {
                        case 0:
                            value = this.playerName;
                            break;
                        case 1:
                            if (this.wildness < 200) {
                                value = this.nickname;
                            }
                            break;
                        case 2:
                            if (this.birthDate.getTime() != 0L) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date(System.currentTimeMillis()));
                                int month = calendar.get(2);
                                int day = calendar.get(5);
                                calendar.setTime(this.birthDate);
                                int birthMonth = calendar.get(2);
                                int birthDay = calendar.get(5);
                                if (month == birthMonth && day == birthDay) {
                                    value = this.nickname;
                                }
                            }
                            break;
                        case 3: {
                            long days;
                            if ((days = (System.currentTimeMillis() - this.startTimeMs) / 24L / 60L / dayLengthMs) > 0L) {
                                value = String.valueOf(days);
                                if (days > 1L) {
                                    this.textVariant++;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } while (value == null || value.equals(""));
                this.menuItems = this.wrapText(Text.format(116 + this.textVariant, value), this.bubbleWidth - 20);
                this.screenTimer = 5000;
                return;
            }
            case 3:
                this.visibleLines = this.bubbleLines;
                if (this.playerName.length() != 0) {
                    boolean[] asked = new boolean[2];
                    do {
                        this.textVariant = 1 + randomBelow(2);
                        asked[this.textVariant - 1] = true;
                        switch (this.textVariant) {
                            case 1:
                                if (!this.nickname.equals("")) {
                                    this.textVariant = -1;
                                }
                                break;
                            case 2:
                                if (this.birthDate.getTime() != 0L) {
                                    this.textVariant = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        int askedCount = 0;
                        for (int n = 0; n < 2; n++) {
                            if (asked[n]) {
                                askedCount++;
                            }
                        }
                        if (askedCount == 2) {
                            this.allQuestionsAsked = true;
                            break;
                        }
                    } while (this.textVariant == -1);
                } else {
                    this.textVariant = 0;
                }
                if (this.textVariant != -1) {
                    this.menuItems = this.wrapText(Text.get(113 + this.textVariant), this.bubbleWidth - 20);
                    this.screenTimer = 10000;
                    this.setOverlayText(Text.get(54), this.newGame ? null : Text.get(66));
                    return;
                }
                this.setScreenState(2);
                return;
            case 4:
                if (this.messageText != null) {
                    this.messageText.length();
                }
                this.menuItems = this.wrapText(this.messageText, this.contentWidth - 20);
                this.layoutMessage(this.menuItems.size(), 250);
                this.visibleLines = Math.min(this.menuItems.size(), this.panelRowCounts[this.visibleRows - 1]);
                this.setOverlayText(null, null);
                return;
            case 5:
                this.layoutMessage(2, 250);
                this.menuTop = (groundY - this.panelTop - this.panelHeight(this.visibleRows)) / 2 + this.panelTop;
                this.setOverlayText(Text.get(90), Text.get(56));
                return;
            case 6:
                this.requireResources(6);
                this.screenTimer = 3000;
                this.slideY = groundY;
                this.setOverlayText(null, null);
                return;
            case 7:
                if (this.gameOver) {
                    this.requireResources(8);
                    this.menuItems = this.wrapText(Text.get(182), this.horizontalFrame.getWidth());
                } else {
                    this.requireResources(0);
                }
                this.setOverlayText(Text.get(52), null);
                return;
            case 9:
                this.walkX = this.pet.offsetX << 12;
                this.pet.setAnimation("walk", true);
                this.setOverlayText(null, null);
                return;
            case 10:
                this.walkX = -(this.pet.width << 12);
                this.pet.setPosition(this.walkX >> 12, this.pet.offsetY);
                this.pet.setAnimation("walk", true);
                this.setOverlayText(null, null);
                break;
            default:
                break;
        }
    }

    private void setOverlayImages(Image leftImage, Image rightImage) {
        this.leftOverlayImage = leftImage;
        this.rightOverlayImage = rightImage;
    }

    public final void setOverlayText(String leftText, String rightText) {
        this.leftOverlayText = leftText;
        this.rightOverlayText = rightText;
        this.hasOverlay = this.leftOverlayText != null || this.rightOverlayText != null;
    }

    private void setNextScreen(int screen) {
        this.nextScreen = screen;
        this.clearKeys();
    }

    private void layoutMessage(int lineCount, int timer) {
        int n;
        for (n = this.panelRowCounts.length - 2; n >= 0 && lineCount <= this.panelRowCounts[n]; n--) {
        }
        this.visibleRows = Math.min(n + 2, this.maxPanels);
        this.menuTop = (groundY - this.panelHeight(this.visibleRows)) / 2;
        this.screenTimer = timer;
    }

    private void showReward(int reward) {
        String text;
        if (reward < this.rewardsClaimed) {
            text = Text.format(189 + reward, rewardCodes[reward]);
        } else {
            text = "???";
        }
        this.scrollOffset = 0;
        this.menuItems = this.wrapText(text, this.panelMidImage.getWidth() - 80);
        this.visibleLines = Math.min(this.menuItems.size(),
                this.panelRowCounts[this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop - this.panelSpan) - 1]);
    }

    private static short[] shiftBits(short[] data, int shift) {
        int skip = shift / 8;
        int bits = shift % 8;
        short[] result = new short[data.length + skip + (bits > 0 ? 1 : 0)];
        int sourceBit = 128;
        int targetBit = 1 << 7 - bits;
        int source = 0;
        int target = 0;
        while (source < data.length) {
            if ((data[source + skip] & sourceBit) > 0) {
                result[target] += targetBit;
            }
            if ((sourceBit >>= 1) == 0) {
                source++;
                sourceBit = 128;
            }
            if ((targetBit >>= 1) == 0) {
                target++;
                targetBit = 128;
            }
        }
        return result;
    }

    public final void showMenu(int menu) {
        this.openMenu(menu, null);
    }

    public final void openMenu(int menu, String[] args) {
        this.displayMenu = menu;
        Displayable displayable = null;
        this.menuType = menu;
        this.clearMenu();
        this.menuItems = new Vector();
        switch (menu) {
            case 0:
                this.messageText = Text.get(52);
                if (this.screenState != 7) {
                    this.menuItems.addElement(Text.get(93));
                    this.menuItems.addElement(Text.get(this.wildness <= 200 ? 85 : 86));
                    this.menuItems.addElement(Text.get(101));
                    this.menuItems.addElement(Text.get(82));
                    this.menuItems.addElement(Text.get(70));
                    if (this.wildness <= 200) {
                        this.menuItems.addElement(Text.get(89));
                    }
                    this.menuItems.addElement(Text.get(67));
                    this.menuItems.addElement(Text.get(53));
                    if (this.cheatsEnabled) {
                        this.menuItems.addElement("Animation test mode (cheat)");
                        this.menuItems.addElement((this.wildness <= 200 ? "Untame" : "Tame") + " lemming (cheat)");
                        this.menuItems.addElement("Game cheat " + (this.gameCheat ? "on" : "off") + " (cheat)");
                        this.menuItems.addElement("Neglect (cheat)");
                        this.menuItems.addElement("Text Cheat(cheat)");
                        this.menuItems.addElement("Give reward (cheat)");
                        this.menuItems.addElement("Give 1000 Gems(cheat)");
                        this.menuItems.addElement("Speed Up(cheat)");
                        this.menuItems.addElement("Reset Speed");
                    }
                } else {
                    this.menuItems.addElement(Text.get(78));
                }
                this.menuItems.addElement(Text.get(87));
                break;
            case 1:
                this.messageText = Text.get(85);
                for (int n = 0; n < 6; n++) {
                    this.menuItems.addElement(Text.get(72 + n));
                }
                break;
            case 2:
                this.messageText = Text.get(101);
                this.menuItems.addElement(Text.get(94));
                this.menuItems.addElement(Text.get(96));
                this.menuItems.addElement(Text.get(95));
                break;
            case 3:
                this.messageText = Text.get(82);
                if (Sound.getSoundLevel() == 0) {
                    this.menuItems.addElement(Text.get(97));
                } else {
                    this.menuItems.addElement(Text.get(98));
                }
                this.menuItems.addElement(Text.get(69));
                this.menuItems.addElement(Text.get(59));
                break;
            case 4:
                this.messageText = Text.get(69);
                this.menuItems.addElement(Text.get(62));
                this.menuItems.addElement(Text.get(63));
                this.menuItems.addElement(Text.get(68));
                this.menuItems.addElement(Text.get(64));
                this.menuItems.addElement(Text.get(99));
                break;
            case 5:
                this.messageText = Text.get(72 + this.selectedCategory);
                this.menuItems.addElement(Text.get(85));
                this.menuItems.addElement(Text.get(67));
                break;
            case 6:
            case 7:
                this.clearMenu();
                this.setSubState(0);
                this.messageText = args[1];
                this.setScreenState(4);
                break;
            case 9:
            case 10: {
                Form form = new Form(Text.get(5));
                displayable = form;
                form.append(args[0]);
                if (menu == 9) {
                    form.append(new TextField(Text.get(4), "", 8, TextField.ANY));
                } else if (menu == 10) {
                    form.append(new DateField(Text.get(4), DateField.DATE));
                }
                form.addCommand(new Command(Text.get(81), Command.OK, 0));
                if (!this.newGame) {
                    form.addCommand(new Command(Text.get(56), Command.BACK, 0));
                }
                break;
            }
            case 11:
                this.messageText = Text.get(55);
                this.menuItems.addElement(Text.get(105));
                this.menuItems.addElement(Text.get(80));
                break;
            case 12:
                this.messageText = Text.get(199);
                this.menuItems.addElement(Text.get(58));
                break;
            default:
                break;
        }
        if (displayable != null) {
            displayable.setCommandListener(this.commandListener);
            this.midlet.display.setCurrent(displayable);
            this.dialogShown = true;
            return;
        }
        this.setSubState(7);
    }

    public final void showNotify() {
        try {
            this.midlet.startApp();
        } catch (MIDletStateChangeException e) {
        }
        this.clearKeys();
    }

    public final void sizeChanged(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        int maxRows = this.panelCountForSpace(this.screenHeight);
        this.panelRowCounts = new int[maxRows];
        this.panelRowOffsets = new int[maxRows];
        if (this.screenHeight > 100) {
            this.panelTop = this.panelTopImage.getHeight() + this.panelMidImage.getHeight() + this.panelBottomImage.getHeight() + 2;
        } else {
            this.panelTop = 0;
        }
        this.bubbleWidth = this.screenWidth * 4 / 5;
        this.bubbleHeight = this.lineHeight * 2 + 5;
        this.barWidth = this.panelMidImage.getWidth() - 5;
        this.barX = (this.screenWidth - this.barWidth) / 2;
        this.panelSpan = this.panelTopImage.getHeight() + this.panelMidImage.getHeight() + this.panelBottomImage.getHeight();
        this.itemRowY = this.panelTop + (this.panelHeight(2) - 30) / 2;
        this.contentWidth = Math.min(this.panelMidImage.getWidth(), width);
        this.contentX = (this.screenWidth - this.contentWidth) / 2;
        for (int n = 0; n < maxRows; n++) {
            int rowsHeight = this.panelHeight(n + 1);
            this.panelRowCounts[n] = (rowsHeight - 6 - 4) / this.lineHeight;
            this.panelRowOffsets[n] = (rowsHeight - this.panelRowCounts[n] * this.lineHeight) / 2 + this.textOffset;
        }
        this.bubbleLines = 2;
        this.bubbleTextOffset = 4;
        this.bubbleX = (this.screenWidth - this.bubbleWidth) / 2;
        this.maxPanels = Math.min(this.maxPanels, maxRows);
        // measures the speech bubble tail by drawing its arc into a scratch image
        Image image = Image.createImage(50, 50);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillArc(-50, 0, 100, 100, 80, -32);
        this.tailStart = -1;
        int[] row = new int[50];
        image.getRGB(row, 0, 50, 0, this.bubbleHeight / 2, 50, 1);
        for (int n = 0; n < 50; n++) {
            if ((row[n] & 0xff) == 0 && this.tailStart == -1) {
                this.tailStart = n;
            } else if ((row[n] & 0xff) != 0 && this.tailStart != -1) {
                this.tailEnd = n;
                break;
            }
        }
        System.gc();
        this.bubbleY = this.screenHeight / 2 - this.bubbleHeight - 50;
        groundY = this.screenHeight - 56;
        this.viewY = this.mapRows * 16 - this.screenHeight;
        this.viewX = this.screenWidth - this.mapCols * 16;
    }

    public final void applyDefaultFoodAwards() {
        this.adjustNeed(0, -4096);
        this.adjustNeed(1, -4096);
        this.adjustNeed(2, -4096);
        this.adjustNeed(3, 4096);
        this.adjustNeed(4, 4096);
    }

    private void startActivity() {
        this.miniGameDone = false;
        this.releaseImages(27);
        this.releaseResources();
        switch (this.selectedCategory) {
            case 0:
                this.requireResources(4);
                this.gameScreen = new GameScreen(1, this);
                break;
            case 1:
                this.updateResources(0, true);
                this.gameScreen = new GameScreen(4, this);
                break;
            case 2:
                this.updateResources(0, true);
                this.gameScreen = new GameScreen(2, this, this.skillIndex);
                break;
            case 3:
                this.updateResources(0, true);
                this.gameScreen = new GameScreen(0, this);
                break;
            case 4:
                this.updateResources(0, true);
                this.gameScreen = new GameScreen(3, this, this.skillIndex);
                break;
            case 5:
                this.updateResources(0, true);
                this.gameScreen = new GameScreen(5, this, this.skillIndex);
                break;
            default:
                break;
        }
        try {
            System.gc();
            this.gameScreen.loadResources();
        } catch (IOException e) {
        }
        this.setSubState(5);
    }

    public final void returnToMainMenu() {
        this.miniGameDone = true;
        this.loadImages(27);
    }

    private void updateScreen(int ms) {
        screen:
        switch (this.currentScreen) {
            case 0:
                this.splashTimer -= ms;
                if (this.splashTimer >= 0 && (this.pressedKeys <= 0 || this.splashTimer <= 500)) {
                    break;
                }
                this.splashTimer = 3000;
                if (this.splashIndex == 1) {
                    this.setNextScreen(1);
                    return;
                }
                this.splashIndex++;
                return;
            case 1:
                this.animFrame++;
                if (this.animFrame >= animOffsets.length) {
                    this.animFrame = 0;
                }
                this.decayTimer -= ms;
                if (this.decayTimer <= 0) {
                    this.decayTimer = dayLengthMs;
                    this.applyDecay(1, true);
                }
                this.moveClouds(ms);
                switch (this.subState) {
                    case 0:
                        this.moveBee(ms);
                        if (this.pet != null && this.screenState != 7) {
                            this.tickPet(ms, true, true);
                            this.scoreStepTimer += ms;
                            if (this.scoreStepTimer > 200) {
                                this.scoreStepTimer = 0;
                                if (this.displayScore != this.targetScore) {
                                    int step = 2 * (ms >> 5);
                                    if (this.displayScore > this.targetScore) {
                                        this.displayScore -= Math.min(step, this.displayScore - this.targetScore);
                                    } else {
                                        this.displayScore += Math.min(step, this.targetScore - this.displayScore);
                                    }
                                }
                            }
                            if (this.pet.still) {
                                switch (this.screenState) {
                                    case 0:
                                        this.behaviorTimer -= ms;
                                        if (this.behaviorTimer <= 0) {
                                            this.setScreenState(!this.newGame && (randomBelow(2) != 0 || this.allQuestionsAsked) ? 2 : 3);
                                        }
                                        if (this.tameMode) {
                                            this.hintTimer -= ms;
                                            if (this.hintTimer <= 0) {
                                                this.messageText = Text.get(175);
                                                this.setScreenState(4);
                                                this.hintTimer = halfDayMs;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (this.slideIn) {
                                            this.slideY += ms >> 2;
                                            if (this.slideY >= groundY) {
                                                this.slideY = groundY;
                                                this.screenTimer -= ms;
                                                if (this.screenTimer < -150) {
                                                    this.screenTimer = 2000 + randomBelow(5000);
                                                }
                                                this.scrollOffset += ms;
                                            }
                                            break;
                                        }
                                        this.slideY -= ms >> 2;
                                        if (this.slideY <= 0) {
                                            if (this.wildness > 200) {
                                                int halfMinute = dayLengthMs / 2;
                                                if (this.scrollOffset > 3 * halfMinute) {
                                                    this.adjustNeed(4, -20480);
                                                }
                                                if (this.scrollOffset > halfMinute) {
                                                    this.scrollOffset = halfMinute;
                                                }
                                                this.adjustWildness(100 - 30 * this.scrollOffset / halfMinute);
                                                if (this.screenState == 4) {
                                                    break;
                                                }
                                            }
                                            this.setScreenState(0);
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        this.screenTimer -= ms;
                                        if (this.screenTimer <= 0 && !this.newGame) {
                                            this.setScreenState(0);
                                        }
                                        break;
                                    case 4:
                                        if (this.screenTimer != 0) {
                                            this.screenTimer -= ms;
                                            if (this.screenTimer <= 0) {
                                                this.setOverlayText(Text.get(81), null);
                                                this.screenTimer = 0;
                                            }
                                        }
                                        break;
                                    case 6:
                                        this.screenTimer -= ms;
                                        if (this.screenTimer <= 0) {
                                            if (this.slideY > 0) {
                                                this.slideY -= ms >> 2;
                                                break;
                                            }
                                            this.messageText = Text.get(179);
                                            this.behaviorTimer = 0;
                                            this.setScreenState(4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        switch (this.screenState) {
                            case 1:
                                if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                    break;
                                }
                                this.slideIn = false;
                                return;
                            case 2:
                                if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0 || this.scrollOffset <= 0) {
                                    if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0
                                            || this.scrollOffset >= this.menuItems.size() - this.visibleLines) {
                                        if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                            break;
                                        }
                                        this.showMenu(0);
                                        return;
                                    }
                                    this.scrollOffset++;
                                    this.screenTimer = 5000;
                                    return;
                                }
                                this.scrollOffset--;
                                this.screenTimer = 5000;
                                return;
                            case 3:
                                if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0 || this.scrollOffset <= 0) {
                                        if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0
                                                || this.scrollOffset >= this.menuItems.size() - this.visibleLines) {
                                            if ((this.pressedKeys & 2) > 0) {
                                                this.setScreenState(0);
                                                return;
                                            }
                                            break;
                                        }
                                        this.scrollOffset++;
                                        this.screenTimer = 10000;
                                        return;
                                    }
                                    this.scrollOffset--;
                                    this.screenTimer = 10000;
                                    return;
                                }
                                switch (this.textVariant) {
                                    case 0:
                                    case 1:
                                        this.openMenu(9, new String[]{Text.get(113 + this.textVariant)});
                                        return;
                                    case 2:
                                        this.openMenu(10, new String[]{Text.get(113 + this.textVariant)});
                                        return;
                                    default:
                                        break screen;
                                }
                            case 4:
                                if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0 || this.scrollOffset <= 0) {
                                    if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                                        if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                            break;
                                        }
                                        if (this.readingText && this.textIndex < 213) {
                                            this.clearMenu();
                                            this.setSubState(0);
                                            this.messageText = Text.get(this.textIndex++);
                                            this.setScreenState(4);
                                            return;
                                        }
                                        this.setSubState(0);
                                        this.readingText = false;
                                        if (!this.newGame && this.tameMode && this.messageText.equals(Text.get(176))) {
                                            this.setScreenState(5);
                                            this.tameMode = false;
                                        } else {
                                            this.setScreenState(0);
                                        }
                                        this.menuItems = null;
                                        System.gc();
                                        return;
                                    }
                                    if (this.menuItems != null && this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                                        this.scrollOffset++;
                                        return;
                                    }
                                    break;
                                }
                                this.scrollOffset--;
                                return;
                            case 5:
                                if ((this.pressedKeys & 0x30) > 0) {
                                    this.scrollOffset = 1 - this.scrollOffset;
                                    return;
                                }
                                if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 2) > 0) {
                                        this.setScreenState(0);
                                        return;
                                    }
                                    break;
                                }
                                if (this.scrollOffset == 0) {
                                    this.setScreenState(0);
                                    if (this.pendingAction == 10) {
                                        this.tryStartActivity();
                                        return;
                                    }
                                    this.performAction(this.pendingAction);
                                    return;
                                }
                                this.setScreenState(1);
                                return;
                            case 6:
                                break;
                            case 7:
                                if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0 || this.scrollOffset <= 0) {
                                    if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                                        if ((this.pressedKeys & 1) == 0 && (this.pressedKeys & 0x800) <= 0) {
                                            if ((this.pressedKeys & 2) == 0 && (this.pressedKeys & 0x800) <= 0) {
                                                break;
                                            }
                                            this.showMenu(0);
                                            return;
                                        }
                                        this.showMenu(0);
                                        return;
                                    }
                                    if (this.menuItems != null && this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                                        this.scrollOffset++;
                                        return;
                                    }
                                    break;
                                }
                                this.scrollOffset--;
                                return;
                            case 9:
                                if (this.walkX < this.screenWidth << 12) {
                                    this.walkX += ms * 120;
                                    this.pet.setPosition(this.walkX >> 12, this.pet.offsetY);
                                    return;
                                }
                                if (this.walkX > this.screenWidth << 12) {
                                    this.setOverlayText(Text.get(52), Text.get(84));
                                    this.walkX = this.screenWidth << 12;
                                    return;
                                }
                                this.setOverlayText(Text.get(52), Text.get(84));
                                if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 2) > 0) {
                                        this.playRandomMood();
                                        return;
                                    }
                                    break;
                                }
                                this.showMenu(0);
                                return;
                            case 10:
                                this.walkX += ms * 120;
                                this.pet.setPosition(this.walkX >> 12, this.pet.offsetY);
                                if (this.walkX >> 12 > this.screenWidth - this.pet.width >> 1) {
                                    this.setScreenState(0);
                                    return;
                                }
                                break;
                            case 11: {
                                boolean changed = true;
                                if ((this.pressedKeys & 8) <= 0 && (this.pressedKeys & 0x400) <= 0) {
                                    if ((this.pressedKeys & 4) <= 0 && (this.pressedKeys & 0x1000) <= 0) {
                                        if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                            if ((this.pressedKeys & 2) > 0) {
                                                this.setScreenState(0);
                                            } else {
                                                changed = false;
                                            }
                                        }
                                    } else {
                                        this.scrollOffset++;
                                        if (this.scrollOffset >= this.pet.animationKeys.length) {
                                            this.scrollOffset = 0;
                                        }
                                    }
                                } else {
                                    this.scrollOffset--;
                                    if (this.scrollOffset < 0) {
                                        this.scrollOffset = this.pet.animationKeys.length - 1;
                                    }
                                }
                                if (changed) {
                                    this.pet.setAnimation(this.pet.animationKeys[this.scrollOffset], false);
                                    return;
                                }
                                break;
                            }
                            default:
                                if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 2) > 0) {
                                        this.playRandomMood();
                                        return;
                                    }
                                    break;
                                }
                                this.showMenu(0);
                                return;
                        }
                        break;
                    case 1: {
                        int lastItem = this.wildness <= 200 ? 10 : 8;
                        if ((this.pressedKeys & 8) <= 0 && (this.pressedKeys & 0x400) <= 0) {
                            if ((this.pressedKeys & 4) <= 0 && (this.pressedKeys & 0x1000) <= 0) {
                                if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0) {
                                    if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                                        if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                            if ((this.pressedKeys & 2) > 0) {
                                                this.clearMenu();
                                                this.setSubState(0);
                                                return;
                                            }
                                            break;
                                        }
                                        if (this.selectedIndex != lastItem) {
                                            this.clearMenu();
                                            this.setSubState(0);
                                            if (this.gems - actionCosts[this.selectedIndex] < 0) {
                                                if (this.wildness <= 200) {
                                                    this.messageText = Text.get(184);
                                                    this.setScreenState(4);
                                                    return;
                                                }
                                                this.messageText = Text.get(183);
                                                this.setScreenState(4);
                                                return;
                                            }
                                            this.performAction(this.selectedIndex);
                                            return;
                                        }
                                        break;
                                    }
                                    if (this.selectedIndex != lastItem && this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                                        this.scrollOffset++;
                                        return;
                                    }
                                    break;
                                }
                                if (this.scrollOffset > -1) {
                                    this.scrollOffset--;
                                    return;
                                }
                                break;
                            }
                            this.selectedIndex++;
                            if (this.selectedIndex == lastItem + 1) {
                                this.selectedIndex = 0;
                            }
                            this.scrollOffset = -1;
                            if (this.selectedIndex != lastItem) {
                                this.clearMenu();
                                this.menuItems = this.wrapText(Text.get(35 + this.selectedIndex), this.contentWidth - 80);
                                this.visibleLines = this.panelRowCounts[this.visibleRows - 1];
                                this.setOverlayText(Text.get(57), Text.get(56));
                                return;
                            }
                            this.setOverlayText(null, Text.get(56));
                            return;
                        }
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = lastItem;
                        }
                        this.scrollOffset = -1;
                        if (this.selectedIndex != lastItem) {
                            System.out.println("m_selection:" + this.selectedIndex);
                            System.out.println("numItems:" + lastItem);
                            this.clearMenu();
                            if (Text.get(35 + this.selectedIndex) != null) {
                                this.menuItems = this.wrapText(Text.get(35 + this.selectedIndex), this.contentWidth - 80);
                            } else {
                                this.menuItems = this.wrapText("null", this.contentWidth - 80);
                            }
                            this.visibleLines = this.panelRowCounts[this.visibleRows - 1];
                            this.setOverlayText(Text.get(57), Text.get(56));
                            return;
                        }
                        this.setOverlayText(null, Text.get(56));
                        return;
                    }
                    case 2:
                        if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0) {
                            if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                                if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 2) > 0) {
                                        this.clearMenu();
                                        this.setSubState(0);
                                        return;
                                    }
                                    break;
                                }
                                this.subPage = 1 - this.subPage;
                                if (this.subPage == 0) {
                                    this.visibleRows = this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop);
                                    this.menuTop = this.panelTop;
                                    this.menuItems = this.wrapText(Text.get(106), this.contentWidth - 20);
                                    this.visibleLines = Math.min(this.menuItems.size(), this.panelRowCounts[this.visibleRows - 1]);
                                }
                                this.setOverlayText(Text.get(this.subPage == 0 ? 79 : 67), Text.get(56));
                                this.scrollOffset = 0;
                                return;
                            }
                            if (this.subPage == 1 && this.scrollOffset < 2
                                    || this.subPage == 0 && this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                                this.scrollOffset++;
                                return;
                            }
                            break;
                        }
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                            return;
                        }
                        break;
                    case 3:
                    case 8:
                        if ((this.pressedKeys & 8) <= 0 && (this.pressedKeys & 0x400) <= 0) {
                            if ((this.pressedKeys & 4) <= 0 && (this.pressedKeys & 0x1000) <= 0) {
                                if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0) {
                                    if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                                        if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                            if ((this.pressedKeys & 2) > 0) {
                                                if (this.subState == 8) {
                                                    this.showMenu(5);
                                                    return;
                                                }
                                                if (this.subPage == 2) {
                                                    this.subPage--;
                                                    this.setOverlayText(Text.get(79), Text.get(56));
                                                    return;
                                                }
                                                this.clearMenu();
                                                this.setSubState(0);
                                                return;
                                            }
                                            break;
                                        }
                                        if (this.subState == 3) {
                                            switch (this.subPage) {
                                                case 0:
                                                    this.subPage++;
                                                    this.setOverlayText(Text.get(79), Text.get(56));
                                                    break;
                                                case 1: {
                                                    this.subPage++;
                                                    this.clearMenu();
                                                    String text = Text.format(152, Text.get(154 + this.skillLevelIndex));
                                                    if (this.skillLevelIndex != 6) {
                                                        String withNext = text + "\n" + Text.format(151, Text.get(154 + this.skillLevelIndex + 1));
                                                        text = withNext + "\n"
                                                                + Text.formatNumber(150, skillThresholds[this.skillLevelIndex + 1] - this.skillLevels[this.skillIndex]);
                                                    }
                                                    this.menuItems = this.wrapText(text, this.panelMidImage.getWidth() - 20);
                                                    this.visibleLines = Math.min(this.menuItems.size(),
                                                            this.panelRowCounts[this.panelCountForSpace(this.screenHeight - this.footerHeight - this.panelTop - 30 - 11) - 1]);
                                                    this.setOverlayText(null, Text.get(56));
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            this.scrollOffset = 0;
                                        }
                                        if (this.subState == 8) {
                                            this.startActivity();
                                            return;
                                        }
                                        break;
                                    }
                                    if (this.subState == 3 && this.subPage != 1 && this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                                        this.scrollOffset++;
                                        return;
                                    }
                                    if (this.subState == 3 && this.subPage == 1 && this.cheatsEnabled) {
                                        this.skillLevelIndex = 6;
                                        while (skillThresholds[this.skillLevelIndex] >= this.skillLevels[this.skillIndex] && this.skillLevelIndex > 0) {
                                            this.skillLevelIndex--;
                                        }
                                        this.skillLevels[this.skillIndex] = skillThresholds[this.skillLevelIndex];
                                        return;
                                    }
                                    break;
                                }
                                if (this.subState == 3 && this.subPage != 1 && this.scrollOffset > 0) {
                                    this.scrollOffset--;
                                    return;
                                }
                                if (this.subState == 3 && this.subPage == 1 && this.cheatsEnabled) {
                                    this.skillLevelIndex = 0;
                                    while (skillThresholds[this.skillLevelIndex] <= this.skillLevels[this.skillIndex] && this.skillLevelIndex < 6) {
                                        this.skillLevelIndex++;
                                    }
                                    this.skillLevels[this.skillIndex] = skillThresholds[this.skillLevelIndex];
                                    return;
                                }
                                break;
                            }
                            if (this.subState == 3 && this.subPage != 1) {
                                break;
                            }
                            this.skillIndex++;
                            if (this.skillIndex >= this.skillCount) {
                                this.skillIndex = 0;
                            }
                            this.updateSkillLevelIndex();
                            return;
                        }
                        if (this.subState == 3 && this.subPage != 1) {
                            break;
                        }
                        this.skillIndex--;
                        if (this.skillIndex < 0) {
                            this.skillIndex = this.skillCount - 1;
                        }
                        this.updateSkillLevelIndex();
                        return;
                    case 4:
                        if (this.rewardIndex > 0 && ((this.pressedKeys & 8) > 0 || (this.pressedKeys & 0x400) > 0)) {
                            this.rewardIndex--;
                            this.showReward(this.rewardIndex);
                            return;
                        }
                        if (this.rewardIndex < 2 && ((this.pressedKeys & 4) > 0 || (this.pressedKeys & 0x1000) > 0)) {
                            this.rewardIndex++;
                            this.showReward(this.rewardIndex);
                            return;
                        }
                        if (this.scrollOffset > 0 && ((this.pressedKeys & 0x10) > 0 || (this.pressedKeys & 0x100) > 0)) {
                            this.scrollOffset--;
                            return;
                        }
                        if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                            if ((this.pressedKeys & 2) <= 0 && (this.pressedKeys & 1) <= 0) {
                                break;
                            }
                            this.clearMenu();
                            this.setSubState(0);
                            return;
                        }
                        if (this.menuItems != null && this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                            this.scrollOffset++;
                            return;
                        }
                        break;
                    case 5:
                        this.gameScreen.update(ms);
                        if (this.miniGameDone) {
                            this.finishActivity();
                            return;
                        }
                        break;
                    case 6:
                        if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0) {
                            if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                                if ((this.pressedKeys & 1) <= 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 2) > 0) {
                                        this.clearMenu();
                                        if (this.subPage == 1) {
                                            this.subPage--;
                                            this.scrollOffset = 0;
                                            this.setSubState(6);
                                            return;
                                        }
                                        this.setSubState(0);
                                    }
                                    break;
                                }
                                if (this.subPage == 3) {
                                    this.subPage = 4;
                                }
                                System.out.println("m_page: " + this.subPage);
                                this.clearMenu();
                                if (this.subPage == 0) {
                                    this.setOverlayText(Text.get(90), Text.get(56));
                                } else if (this.subPage == 1) {
                                    if (this.scrollOffset == 0) {
                                        this.setSubState(0);
                                        return;
                                    }
                                    this.setOverlayText(Text.get(79), null);
                                    String blocker = this.releaseRequirement();
                                    this.rewardSkill = this.findTopSkill(-1, -1);
                                    String text;
                                    int music;
                                    if (blocker == null) {
                                        this.subPage++;
                                        text = Text.format(187, Text.get(205 + skillTier[this.rewardSkill])) + " "
                                                + Text.get(137 + this.rewardSkill);
                                        music = 2;
                                    } else {
                                        this.rewardSkill = this.findTopSkill(this.rewardSkill, -1);
                                        this.screenState = 7;
                                        String reason;
                                        if ((reason = Text.get(121 + this.rewardSkill) + " " + blocker).charAt(0) != ',') {
                                            reason = " " + reason;
                                        }
                                        text = Text.get(186) + reason;
                                        deleteSaveStore();
                                        music = 3;
                                    }
                                    this.rewardIndex = this.rewardSkill;
                                    Sound.playMusic(music);
                                    this.menuItems = this.wrapText(text, this.contentWidth - 80);
                                } else {
                                    if (this.subPage == 2 || this.subPage == 5) {
                                        this.setSubState(0);
                                        this.setScreenState(7);
                                        if (this.subPage == 5) {
                                            deleteSaveStore();
                                            return;
                                        }
                                        break;
                                    }
                                    if (this.subPage == 4) {
                                        this.menuItems = this.wrapText(Text.format(174, this.buildEscapeCode()), this.contentWidth - 80);
                                        deleteSaveStore();
                                    }
                                }
                                this.subPage++;
                                this.scrollOffset = 0;
                                return;
                            }
                            if (this.subPage == 1) {
                                this.scrollOffset = 1 - this.scrollOffset;
                                return;
                            }
                            if (this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                                this.scrollOffset++;
                                return;
                            }
                            break;
                        }
                        if (this.subPage == 1) {
                            this.scrollOffset = 1 - this.scrollOffset;
                            return;
                        }
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                            return;
                        }
                        break;
                    case 7:
                        if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0) {
                            if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0) {
                                if ((this.pressedKeys & 1) == 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 2) != 0 && !this.languageSetup) {
                                        this.handleMenuSelect(false);
                                        return;
                                    }
                                    break;
                                }
                                this.handleMenuSelect(true);
                                return;
                            }
                            switch (this.menuType) {
                                case 6:
                                case 7:
                                case 8:
                                    if (this.scrollOffset < this.menuItems.size() - this.visibleLines) {
                                        this.scrollOffset++;
                                        return;
                                    }
                                    break;
                                default:
                                    if (this.selectedIndex < this.menuItems.size() - 1) {
                                        this.selectedIndex++;
                                        if (this.selectedIndex >= this.scrollOffset + this.visibleLines) {
                                            this.scrollOffset++;
                                            return;
                                        }
                                        break;
                                    }
                                    this.selectedIndex = 0;
                                    this.scrollOffset = 0;
                                    return;
                            }
                            break;
                        }
                        switch (this.menuType) {
                            case 6:
                            case 7:
                            case 8:
                                if (this.scrollOffset > 0) {
                                    this.scrollOffset--;
                                    return;
                                }
                                break;
                            default:
                                if (this.selectedIndex > 0) {
                                    this.selectedIndex--;
                                    if (this.selectedIndex < this.scrollOffset) {
                                        this.scrollOffset--;
                                        return;
                                    }
                                    break;
                                }
                                this.selectedIndex = this.menuItems.size() - 1;
                                this.scrollOffset = this.menuItems.size() - this.visibleLines;
                                if (this.scrollOffset < 0) {
                                    this.scrollOffset = 0;
                                    return;
                                }
                                break;
                        }
                        break;
                    case 9:
                        if ((this.pressedKeys & 0x10) <= 0 && (this.pressedKeys & 0x100) <= 0 || this.scrollOffset <= 0) {
                            if ((this.pressedKeys & 0x20) <= 0 && (this.pressedKeys & 0x4000) <= 0
                                    || this.scrollOffset >= this.menuItems.size() - this.visibleLines) {
                                if ((this.pressedKeys & 1) == 0 && (this.pressedKeys & 0x800) <= 0) {
                                    if ((this.pressedKeys & 2) != 0) {
                                        this.handleMenuSelect(false);
                                        return;
                                    }
                                    break;
                                }
                                this.handleMenuSelect(true);
                                return;
                            }
                            this.scrollOffset++;
                            return;
                        }
                        this.scrollOffset--;
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void releaseImages(int mask) {
        if ((mask & 1) > 0) {
            this.skillSheet = null;
        }
        if ((mask & 2) > 0) {
            this.centerImage = null;
        }
        if ((mask & 4) > 0) {
            this.pet = null;
        }
        if ((mask & 8) > 0) {
            this.horizontalFrame = null;
            this.verticalFrame = null;
        }
        if ((mask & 0x10) > 0) {
            this.itemSheet = null;
        }
        System.gc();
    }

    private void moveBee(int ms) {
        if (this.beeWaitTimer > 0) {
            this.beeWaitTimer -= ms;
            if (this.beeWaitTimer <= 0) {
                this.pickBeeTarget();
                return;
            }
            if (this.beeTargetMode != 0) {
                int dy = this.beeTargetY - this.beeY;
                this.beeVelY += dy / 1 >> 12;
                this.beeY += this.beeVelY * ms;
            }
            return;
        }
        int dx = this.beeTargetX - this.beeX;
        int dy = this.beeTargetY - this.beeY;
        if (Math.abs(dx) + Math.abs(dy) >> 12 < 8) {
            this.scheduleBeeWait();
            dx = this.beeTargetX - this.beeX;
            dy = this.beeTargetY - this.beeY;
            Math.abs(dx);
            Math.abs(dy);
        }
        if (dx < 0) {
            if (this.beeVelX > -250) {
                this.beeVelX += (-250 - this.beeVelX) / 3;
            }
        } else if (this.beeVelX < 250) {
            this.beeVelX += (250 - this.beeVelX) / 3;
        }
        if (dy < 0) {
            if (this.beeVelY > -250) {
                this.beeVelY += (-250 - this.beeVelY) / 3;
            }
        } else if (this.beeVelY < 250) {
            this.beeVelY += (250 - this.beeVelY) / 3;
        }
        // brake when the bee would overshoot its target
        if (((dx > 0 ? 1 : 0) ^ (this.beeTargetX - (this.beeX + this.beeVelX * 130) > 0 ? 1 : 0)) == 1) {
            this.beeVelX -= dx / 2 >> 12;
            if (this.beeVelX == 0) {
                this.beeVelX = dx > 0 ? 1 : -1;
            }
        }
        if (((dy > 0 ? 1 : 0) ^ (this.beeTargetY - (this.beeY + this.beeVelY * 130) > 0 ? 1 : 0)) == 1) {
            this.beeVelY -= dy / 2 >> 12;
            if (this.beeVelY == 0) {
                this.beeVelY = dy > 0 ? 1 : -1;
            }
        }
        this.beeX += this.beeVelX * ms;
        this.beeY += this.beeVelY * ms;
    }
}
