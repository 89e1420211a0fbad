/*
 * Runs a minesweeper game on one LCDUI canvas. runLoop calls tick without end. tick reads the
 * keys, dispatches input on state, then repaints and sleeps so that ticks are at least
 * frameDelayMs apart, and paint hands the drawing to renderState for the same state. Apart from
 * the first assignment in startGame, state changes go through setState, which runs exit steps for
 * the old state and entry steps for the new one, and resets the shared redraw and cursor
 * bookkeeping. Loading runs one stage per tick, play runs against a MinesweeperBoard, and settings
 * and best times per difficulty are written by saveState and read back by loadState. Most fields
 * are static and shared by the input handlers and the painters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * A single canvas driving a numbered state machine. tick handles input for the current state and
 * renderState paints it. The instance is kept in a static field so static helpers such as
 * explodeAt can change state.
 */
class MineCanvas extends GameCanvasBase implements CommandListener {

    /**
     * Smallest gap between ticks in milliseconds. tick sleeps out the rest of it, so durations
     * counted in ticks last at least that many multiples of 50 ms; the 45-tick intro, for example,
     * takes at least 2.25 s.
     */
    private static int frameDelayMs = 50;
    /**
     * Cycled through -1..2 in the settings menu and saved with the settings; handleSettingsInput
     * shows it as gameStrings[74 + levelSelect], so indices 73 to 76.
     */
    public static int levelSelect = -1;
    public static int savedLevelSelect = -1;
    /**
     * Stays false through the first two load stages, so the progress bar in renderState state 1
     * appears only once stage 3 has run.
     */
    public static boolean showLoadProgress = false;
    public static Display display = null;
    /**
     * Set by the constructor so the static explodeAt and advanceExplosion can call setState.
     */
    public static MineCanvas instance;
    /**
     * Subtracted from the row number when drawMenu places items and the cursor; at 0, item 0 sits
     * at y 26.
     */
    public static int scrollOffset = 0;
    public static int pageIndex = 0;
    /**
     * Set by drawGame just before drawCursor so that call neither erases the old cursor spot with
     * the menu background color nor marks the cursor as drawn; the board painted beneath supplies
     * the background.
     */
    public static boolean skipCursorDraw = false;
    /**
     * Cleared by setState, so the first drawCursor call in a new state does not erase a spot left
     * over from the previous screen.
     */
    public static boolean hasCursorDrawn = false;
    public static int pendingCount = 0;
    /**
     * Cleared by setState and set by the first isActionReady call, so a confirm or back key only
     * counts after the new state has run at least one tick.
     */
    public static boolean actionArmed;
    /**
     * Set to 1 by startLevel, to 0 when the player confirms on the loss screen (state 11), and to
     * 2 or 1 on a win depending on whether the time ranks. It picks the rows in buildStatusLines,
     * the images in setBoardImages and where state 20 goes next.
     */
    public static int resultType = -1;
    public static boolean drawBackground = true;
    /**
     * Taken from isFrozen in startGame; when true, loading ends in state 19 rather than the title
     * screen (state 2).
     */
    private static boolean hasSavedGame = false;
    /**
     * Lines of gameStrings[messageId] wrapped to 140 px when state 21 starts, drawn in a box at y
     * 60.
     */
    private static String[] messageLines;
    public static int testSound;
    /**
     * Set by setState and by input that changes what is shown, cleared at the end of renderState.
     * Static parts of most screens, such as menu items, the results panel and the text box, are
     * painted only while it is set.
     */
    public static boolean fullRedraw = true;
    // magic bytes at the start of the saved record
    private static final byte[] saveHeader = new byte[]{66, 77, 32, 48, 51};
    /**
     * Counts the ticks a direction has been held in the custom menu and sets the step size there;
     * setState and releasing both direction keys reset it.
     */
    public static int keyHoldCount = 0;
    /**
     * Cursor cell at the last drawGame. Scroll bars are repainted only when the cursor has moved
     * since then, and setState sets -1 so the first frame of a state repaints them.
     */
    public static int prevCursorX = -1;
    public static int prevCursorY = -1;
    /**
     * Screen position of the cursor image that drawCursor fills over with the background color
     * before drawing at the new spot; -1 means there is nothing to erase.
     */
    public static int lastDrawX = -1;
    public static int lastDrawY = -1;
    /**
     * Row of the drawTextBox box to mark with the cursor, or -1 for none; setState resets it, and
     * drawReplayPrompt sets it each frame.
     */
    public static int highlightIndex = -1;
    /**
     * Choice in the replay prompt: 0 restarts the same difficulty and 1 returns to the main menu.
     * Up or down toggles it modulo 2.
     */
    public static int selectedOption = 0;
    /**
     * Saved with the settings. When false, startLevel skips the intro state 9 and explodeAt skips
     * the explosion animation.
     */
    public static boolean animationsOn = true;
    public static Image hudBar;
    /**
     * True while frameCount % 10 is 6 to 9, so the score-table arrows show for four ticks out of
     * every ten.
     */
    private static boolean blinkOn = false;
    /**
     * Counts ticks in the intro state; updateIntro starts play at 45, and drawGame passes it with
     * 45 to paintIntro.
     */
    public static int introTicks;
    /**
     * Names for each of the three preset difficulties by five ranks, matched by index with
     * scoreValues.
     */
    private static String[][] scoreNames;
    /**
     * Times in seconds by difficulty and rank, lower first. onStoreDeleted fills empty slots with
     * 999; isHighScore and drawScoreTable both treat 999 or more as no entry, and insertScore
     * keeps each row in ascending order.
     */
    private static int[][] scoreValues;
    /**
     * Which difficulty's table the score screen shows, kept in 0..2 by handleScoreInput.
     */
    private static int scoreTab;
    /**
     * Custom board width; handleCustomInput keeps it in 5..50.
     */
    public static int boardWidth = 15;
    /**
     * Custom board height, kept in 5..50.
     */
    public static int boardHeight = 15;
    /**
     * Custom mine count, kept in 5..200 and at most half the custom cells.
     */
    public static int mineCount = 10;
    /**
     * Custom probe count, kept in 0..10.
     */
    public static int probeCount = 3;
    /**
     * Wrapped lines built by wrapText for the text screens and hint box; setState nulls it when
     * leaving states 7, 8 and 22.
     */
    private static Vector wrappedLines;
    /**
     * Scroll position of drawTextLines in pixels, moved in 14 px steps by scrollText and reset to
     * 0 by each wrapText call.
     */
    public static int textScroll;
    public static Font mediumFont = null;
    public static Font font;
    private static Image titleImage;
    private static Image frameImage = null;
    public static boolean hudReady = false;
    /**
     * Current state number read by tick and renderState. Outside startGame only setState assigns
     * it, and it does so after its entry steps have run.
     */
    public static int state;
    /**
     * Ticks since the last setState; it drives the score-arrow blink and the sprite walk on the
     * results screen.
     */
    public static int frameCount = 0;
    /**
     * Next stage for loadNextStage, 0 to 11. renderState draws the progress bar as screenWidth *
     * loadStage / 12 wide, so it fills once stage 11 has run.
     */
    public static int loadStage;
    /**
     * Time of the last tick, used to space ticks and as the random seed in startLevel. setState
     * and resetFrameTimer also reset it.
     */
    private static long lastTickTime;
    /**
     * gameStrings index of the left soft-key hint, or -1 to hide it; set through setHints and
     * mapHintIndex.
     */
    public static int leftHintIndex;
    public static int rightHintIndex;
    public static Form nameForm;
    public static TextField nameField;
    /**
     * Built in load stage 3 and added to the name-entry form; commandAction turns it into key 5.
     */
    public static Command okCommand;
    private static Command menuCommand = null;
    private static Command quitCommand = null;
    public static Image splashImage;
    /**
     * Created in load stage 0 and reused for every level through newGame.
     */
    public MinesweeperBoard board;
    /**
     * Column and row of the top-left visible cell, set by centerView and passed to the board and
     * scroll-bar painting.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Cursor cell on the board, clamped to the board by moveCursor.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Element 0 is the title and the rest are the items; Integers are gameStrings indices turned
     * into text by resolveText. menuIndex n selects element n + 1, so handleMenuInput handles
     * indices 0 to 5.
     */
    public static final Object mainMenu[] = {new Integer(16), new Integer(17), new Integer(21), new Integer(26), new Integer(27), new Integer(28), new Integer(29)};
    /**
     * Title plus the three presets and the custom entry, matching handleDifficultyInput cases 0 to
     * 3; strings 32 to 34 also label the score tabs.
     */
    public static final Object difficultyMenu[] = {new Integer(31), new Integer(32), new Integer(33), new Integer(34), new Integer(35)};
    /**
     * Title plus four rows whose values drawCustomValues paints next to them: width, height, mines
     * and probes, in the order of handleCustomInput's cases.
     */
    public static final Object customMenu[] = {new Integer(12), new Integer(13), new Integer(14), new Integer(15), new Integer(52)};
    /**
     * Title plus two choices: menuIndex 0 deletes the store and 1 returns to settings.
     */
    public static Object resetMenu[] = {
        new Integer(23), new Integer(24), new Integer(25)
    };
    /**
     * Title plus resume, restart, difficulty menu and main menu, matching handlePauseInput cases 0
     * to 3.
     */
    public static final Object pauseMenu[] = {new Integer(36), new Integer(37), new Integer(38), new Integer(39), new Integer(29)};
    /**
     * Built in startGame with a length set by the audio support; handleSettingsInput rewrites its
     * labels in place, and setMenu(1) shows this same array.
     */
    public static Object settingsItems[] = null;
    /**
     * Menu shown by drawMenu and moved by moveMenuSelection; its length minus one is the item
     * count.
     */
    public static Object currentMenu[] = null;
    public static int menuIndex = 0;
    /**
     * menuIndex before the last moveMenuSelection; drawMenu repaints the items when it differs,
     * and setState sets -1 to force that.
     */
    public static int prevMenuIndex = -1;
    /**
     * When set, the next updateTimer takes the current time as startTime, so timing starts on the
     * first tick of play.
     */
    public static boolean timerPending = false;
    public static long startTime;
    public static long now;
    /**
     * Whole seconds since startTime. It is the score: compared against scoreValues, shown on the
     * results screen and stored by insertScore.
     */
    public static int elapsedSeconds;
    /**
     * Cell 0..9 of the cursor image drawn next; each drawCursor call advances it.
     */
    public static int cursorFrame = 0;
    public static String helpLines[];
    public static String replayLines[];
    public static String winLines[];
    public static Image arrowImage;
    /**
     * Level given to startLevel: 0..2 are the presets with score tables, and 3 uses the custom
     * settings and is never ranked.
     */
    public static int difficulty = 0;
    public static Image cursorImage;
    public static Image explosionImage;
    /**
     * Explosion animation step. advanceExplosion runs it from 0 to 39 and drawGame maps 0..38 onto
     * 20 image cells.
     */
    public static int animFrame = 0;
    /**
     * While set, updateBoardInput only advances the explosion and drawGame clears the board area
     * and paints the explosion over it.
     */
    public static boolean isExploding = false;
    /**
     * Cell of the explosion, also passed to pulseCell in state 11.
     */
    public static int explodeX;
    public static int explodeY;
    /**
     * Time the current splash started; load stages 2 and 3 wait until 3000 ms have passed since
     * it.
     */
    public static long splashStart;
    public static Image hSliderCaps;
    public static Image vSliderCaps;
    /**
     * Each hint flag is cleared after its message box has been shown, so each hint appears at most
     * once while the program runs.
     */
    public static boolean showNoMineHint = true;
    public static boolean showBombHint = true;
    public static boolean showProbeHint = true;
    /**
     * gameStrings index for the state 21 message box.
     */
    public static int messageId;
    /**
     * Set from clickCell on a dig and probeHitMine from clickCell on a probe; both are read and
     * cleared when the board animation that follows ends.
     */
    public static boolean digHitMine = false;
    public static boolean probeHitMine = false;
    /**
     * Makes the next drawTextBox call use mediumFont; drawTextBox clears it.
     */
    public static boolean useMediumFont = false;
    /**
     * Result image and animated sprites, loaded by setBoardImages(true) on entering state 20 and
     * freed on leaving it.
     */
    public static Image resultsImage = null;
    public static Image resultSprites[] = null;
    /**
     * Label and value pairs filled by buildStatusLines; ten slots, of which drawResults reads the
     * first eight.
     */
    public static String statusLines[];
    /**
     * Y positions of the four label/value rows in drawResults.
     */
    public static final int rowOffsets[] = {
        15, 28, 41, 54
    };
    /**
     * Four segments: the first moves sprite 0 in from x -20 to x 64, the next two hold sprites 1
     * and 2 at x 64, and the last moves sprite 0 from x 64 to x 181.
     */
    public static final int spritePath[][] = {
        {
            24, -20, 64, 0
        }, {
            4, 64, 64, 1
        }, {
            18, 64, 64, 2
        }, {
            24, 64, 181, 0
        }
    };

    /**
     * Allocates the 13 cell-image slots filled by load stages 4 to 9, the score tables and the
     * status lines, and stores itself in instance before any static helper needs it.
     */
    public MineCanvas() {
        MinesweeperBoard.cellImages = new Image[13];
        scoreNames = new String[3][5];
        scoreValues = new int[3][5];
        instance = this;
        statusLines = new String[10];
        for (int i = 0; i < statusLines.length; i++) {
            statusLines[i] = null;
        }

    }

    /**
     * Must run before the first tick: loadTexts has to finish before gameStrings is read, and
     * state 1 makes the following ticks run loadNextStage.
     */
    public void startGame() {
        loadTexts();
        // Read after loadTexts, so whatever loadGame restored is already in place when isFrozen is
        // asked.
        hasSavedGame = isFrozen();
        display.setCurrent(this);
        // Assigned directly, without setState, so none of setState's entry steps or sounds run for
        // the loading state.
        state = 1;
        // screenWidth and screenHeight hold the canvas width and height from here on, and all
        // clipping and layout uses them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        int i;
        if (SoundPlayer.isAudioAvailable()) {
            if (SoundPlayer.isReady()) {
                i = 8;
            } else {
                i = 7;
            }
        } else {
            i = 6;
        }
        // settingsItems holds the title plus one slot per visible setting. That gives 6 slots with
        // full audio, 5 when audio is not ready (no volume row) and 4 without audio (no sound or
        // volume rows).
        i -= 2;
        settingsItems = new Object[i];
        for (i = 1; i < settingsItems.length; i++) {
            settingsItems[i] = "";
        }

        // Slot 0 is the menu title; the other slots stay empty until handleSettingsInput fills
        // them, which happens in the tick before state 18 is first painted.
        settingsItems[0] = new Integer(27);
    }

    /**
     * Order matters: init runs before any gameStrings lookup, and onStoreDeleted resets the score
     * tables before loadGame overwrites them from the store.
     */
    public void loadTexts() {
        init();
        onStoreDeleted();
        // Built once here; setState replaces winLines for each win, while helpLines and
        // replayLines keep these strings.
        helpLines = new String[2];
        helpLines[0] = gameStrings[45];
        helpLines[1] = gameStrings[46];
        replayLines = new String[3];
        replayLines[0] = gameStrings[44];
        replayLines[1] = gameStrings[7];
        replayLines[2] = gameStrings[8];
        winLines = new String[1];
        winLines[0] = gameStrings[47];
    }

    /**
     * Runs one stage per tick, so the splash and progress bar repaint between stages. Stages 2 and
     * 3 return without advancing while the splash has been shown for under 3 s, so they are
     * retried each tick. If a stage throws, loadStage does not advance and that stage is retried
     * on the next tick. When loadStage passes 10, the default case moves to state 19 or 2
     * depending on hasSavedGame.
     */
    public void loadNextStage() {
        boolean flag1 = false;
        try {
            switch (loadStage) {
                case 0:
                    mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    drawBackground = true;
                    splashImage = loadImage(40);
                    splashStart = System.currentTimeMillis();
                    hudBar = loadImage(5);
                    // The board exists from stage 0 on, before its cell images are loaded in later
                    // stages.
                    board = new MinesweeperBoard();
                    break;

                case 1:
                    SoundPlayer.initSounds();
                    SoundPlayer.loadAllSounds();
                    break;

                case 2:
                    if (System.currentTimeMillis() - splashStart < 3000L) {
                        return;
                    }
                    // The old splash is unreferenced before freeMemoryAfterGc and the next
                    // loadImage, so both images are not held at once.
                    splashImage = null;
                    HostGame.freeMemoryAfterGc();
                    drawBackground = true;
                    splashImage = loadImage(1);
                    splashStart = System.currentTimeMillis();
                    break;

                case 3:
                    if (System.currentTimeMillis() - splashStart < 3000L) {
                        return;
                    }
                    // From here the progress bar is drawn and the image loaded as splashImage is
                    // the backdrop, the same image setBackdrop reloads for the title screen.
                    showLoadProgress = true;
                    fullRedraw = true;
                    splashImage = null;
                    drawBackground = false;
                    HostGame.freeMemoryAfterGc();
                    splashImage = loadImage(44);
                    SoundPlayer.playSoundLooped(0, true);
                    titleImage = loadImage(32);
                    // Built here because it needs gameStrings and must exist before showNameEntry
                    // adds it to the form.
                    okCommand = new Command(gameStrings[4], Command.OK, 1);
                    break;

                case 4:
                    // Stages 4 to 9 together fill all 13 slots of MinesweeperBoard.cellImages, two
                    // to four at a time.
                    MinesweeperBoard.cellImages[9] = loadImage(26);
                    MinesweeperBoard.cellImages[11] = loadImage(29);
                    break;

                case 5:
                    MinesweeperBoard.cellImages[12] = loadImage(30);
                    MinesweeperBoard.cellImages[10] = loadImage(27);
                    break;

                case 6:
                    MinesweeperBoard.cellImages[0] = loadImage(25);
                    arrowImage = loadImage(31);
                    break;

                case 7:
                    MinesweeperBoard.cellImages[1] = loadImage(17);
                    MinesweeperBoard.cellImages[2] = loadImage(18);
                    explosionImage = loadImage(4);
                    break;

                case 8:
                    MinesweeperBoard.cellImages[3] = loadImage(19);
                    MinesweeperBoard.cellImages[4] = loadImage(20);
                    cursorImage = loadImage(3);
                    break;

                case 9:
                    MinesweeperBoard.cellImages[5] = loadImage(21);
                    MinesweeperBoard.cellImages[6] = loadImage(22);
                    MinesweeperBoard.cellImages[7] = loadImage(23);
                    MinesweeperBoard.cellImages[8] = loadImage(24);
                    break;

                case 10:
                    frameImage = loadImage(39);
                    hSliderCaps = loadImage(6);
                    vSliderCaps = loadImage(7);
                    break;

                default:
                    // Reached at loadStage 11; the increment below makes it 12 so the bar draws
                    // full before the state changes.
                    flag1 = true;
                    break;
            }
            loadStage++;
            if (flag1) {
                if (hasSavedGame) {
                    setState(19);
                } else {
                    setState(2);
                }
            }
        } catch (Exception exception) {
            System.out.println("Something went boom! on stage" + loadStage);
            System.out.println(exception.toString());
            exception.printStackTrace();
        }
    }

    /**
     * Presets: 0 is 11 by 11 with 15 mines, 1 is 16 by 16 with 45, 2 is 30 by 20 with 70, all with
     * 3 probes; any other value uses boardWidth, boardHeight, mineCount and probeCount in that
     * order. An exception from newGame is swallowed and the state change below still happens.
     */
    public void startLevel(int i) {
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        difficulty = i;

        cursorX = 0;
        cursorY = 0;
        // Seeding with the last tick time gives each start a different layout.
        random.setSeed(lastTickTime);
        // Default result for this round; the win and loss paths overwrite it later.
        resultType = 1;
        switch (i) {
            case 0:
                j = 11;
                k = 11;
                l = 15;
                i1 = 3;
                break;

            case 1:
                j = 16;
                k = 16;
                l = 45;
                i1 = 3;
                break;

            case 2:
                j = 30;
                k = 20;
                l = 70;
                i1 = 3;
                break;

            default:
                j = boardWidth;
                k = boardHeight;
                l = mineCount;
                i1 = probeCount;
                break;
        }
        viewX = 0;
        viewY = 0;
        try {
            board.newGame(j, k, l, i1);
        } catch (Exception exception) {
        }

        // Starts the cursor just up-left of the middle of the view; with viewCols 10 it lands on
        // column 4.
        cursorX = MinesweeperBoard.viewCols / 2 - 1;
        cursorY = MinesweeperBoard.viewRows / 2 - 1;

        // animationsOn selects between the 45-tick intro state and going straight into play with
        // the timer armed.
        if (animationsOn) {
            setState(9);
        } else {
            setState(10);
            timerPending = true;
        }
    }

    /**
     * Called after a pause sleep so the next tick measures its frame delay from now and paints a
     * full frame.
     */
    public void resetFrameTimer() {
        lastTickTime = System.currentTimeMillis();
        fullRedraw = true;
    }

    /**
     * In the intro state only the intro and the scroll bars are painted. Otherwise the board is
     * painted, then the scroll bars (when the cursor moved or on a full redraw), the minimap and
     * the cursor, unless an explosion or board animation is running. Cells are 12 px: cursor 7
     * with viewX 3 and offsetX 4 gives x = 52.
     */
    public void drawGame(Graphics g) {
        if (9 == state) {
            board.paintIntro(g, introTicks, 45);
            board.paintScrollBars(g, viewX, viewY);
            return;
        }
        if (isExploding) {
            g.setClip(0, 0, MinesweeperBoard.boardWidthPx, MinesweeperBoard.boardHeightPx);
            g.setColor(0);
            g.fillRect(0, 0, MinesweeperBoard.boardWidthPx, MinesweeperBoard.boardHeightPx);
        }
        board.paintBoard(g);
        // The cursor and its surroundings are skipped while anything animates, so they do not draw
        // over moving tiles.
        if (!isExploding && !MinesweeperBoard.animating) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (prevCursorX != cursorX || prevCursorY != cursorY || fullRedraw) {
                board.paintScrollBars(g, viewX, viewY);
            }
            board.paintMiniMap(g, cursorX, cursorY);
            // States 12, 13 and 21 put an overlay over the board, so the cursor is left off there.
            if (!MinesweeperBoard.animating && state != 12 && state != 13 && state != 21) {
                int k = (cursorX - viewX) * 12 + MinesweeperBoard.offsetX;
                int i1 = (cursorY - viewY) * 12 + MinesweeperBoard.offsetY;
                skipCursorDraw = true;
                drawCursor(g, k, i1);
            }
        } else if (isExploding && explodeX > MinesweeperBoard.cols - 5) {
            fullRedraw = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            board.paintScrollBars(g, viewX, viewY);
        }
        if (isExploding) {
            // Maps animFrame 0..38 onto 20 image cells: animFrame 20 gives 19 * 20 / 38 = 10,
            // drawn as cell (2, 0) of the 4 by 5 grid passed to drawClipped.
            int l = 19 * animFrame / 38;
            if (l <= 19) {
                // The explosion image is placed 15 px left of and 35 px above the cell's corner.
                int j1 = (explodeX - viewX) * 12 - 15 + MinesweeperBoard.offsetX;
                int k1 = (explodeY - viewY) * 12 - 35 + MinesweeperBoard.offsetY;
                drawClipped(g, j1, k1, 4, 5, l / 5, l % 5, explosionImage);
            }
        }
        prevCursorX = cursorX;
        prevCursorY = cursorY;
    }

    /**
     * Integers are indices into gameStrings, Strings pass through, and anything else, null
     * included, becomes the empty string, so menu arrays can mix both kinds.
     */
    public String resolveText(Object obj) {
        if (obj instanceof Integer) {
            int i = ((Integer) obj).intValue();
            return gameStrings[i];
        }

        if (obj instanceof String) {
            return (String) obj;
        }

        return "";

    }

    /**
     * The text is drawn over a black copy one pixel down and right, and the
     * caller's color is restored before the second draw.
     */
    public void drawShadowText(Graphics g, String s, int i, int j) {
        int k = g.getColor();
        g.setColor(0);
        g.drawString(s, i + 1, j + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(k);
        g.drawString(s, i, j, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * As drawShadowText, but centers the text on x.
     */
    public void drawCenteredShadowText(Graphics g, String s, int i, int j) {
        int k = g.getColor();
        g.setColor(0);
        g.drawString(s, i + 1, j + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(k);
        g.drawString(s, i, j, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Items sit at x 50 and y = 26 + 17 * (row - scrollOffset), so rows 0, 1 and 2 land at 26, 43
     * and 60; the selected item is drawn in 0xfeda32. Items are repainted only on a full redraw or
     * a selection change, while the cursor is drawn every frame so its animation runs; with font
     * height 14 and menuIndex 1 the cursor goes to y 26 + 17 - 6 + 7 = 44.
     */
    public void drawMenu(Graphics g) {
        int i = 26;
        int j = 17;
        int k = 50;
        String s = null;
        if (currentMenu[0] != null) {
            s = resolveText(currentMenu[0]);
        }
        if (fullRedraw || prevMenuIndex != menuIndex) {
            drawTitleBar(g, s);
            g.setColor(0xffffff);
            for (int j1 = 1; j1 < currentMenu.length; j1++) {
                String s2 = resolveText(currentMenu[j1]);
                g.setColor(0xffffff);
                if (j1 - 1 == menuIndex) {
                    g.setColor(0xfeda32);
                }
                drawShadowText(g, s2, k, i + j * (j1 - 1 - scrollOffset));
            }

        }
        if (menuIndex >= 0) {
            int k1 = i + j * (menuIndex - scrollOffset) - 6 + font.getHeight() / 2;
            drawCursor(g, 10, k1);
        }

    }

    /**
     * Rank rows start two rows below the tab name, so rank 0 is at y 26 + 17 * 2 = 60, and slots
     * holding 999 or more are left blank. The left arrow shows only above tab 0 and the right only
     * below tab 2, and only while blinkOn is set.
     */
    public void drawScoreTable(Graphics g) {
        int i = 2;
        drawTitleBar(g, gameStrings[30]);
        g.setFont(font);
        // Shifts the arrows by half the font height minus 7 so they line up with the text row.
        int j1 = font.getHeight() / 2 - 7;
        g.setColor(0xffffff);
        int l;
        if (scoreTab == 0) {
            l = 32;
        } else if (scoreTab == 1) {
            l = 33;
        } else {
            l = 34;
        }
        drawShadowText(g, gameStrings[l], 50, 26);
        for (int k1 = 0; k1 < 5; k1++) {
            if (scoreValues[scoreTab][k1] < 999) {
                drawShadowText(g, scoreNames[scoreTab][k1], 50, 26 + 17 * (k1 + i));
                drawShadowText(g, "" + scoreValues[scoreTab][k1], 120, 26 + 17 * (k1 + i));
            }
        }

        if (blinkOn) {
            if (scoreTab > 0) {
                drawClipped(g, 20, 26 + j1, 1, 2, 0, 0, arrowImage);
            }
            if (scoreTab < 2) {
                drawClipped(g, 152, 26 + j1, 1, 2, 0, 1, arrowImage);
            }
        }
    }

    public void paint(Graphics g) {
        renderState(g);
    }

    /**
     * Centers the splash; when the image is larger than the screen the offset is clamped to 0 so
     * its top-left corner shows.
     */
    public void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int i = (screenHeight - splashImage.getHeight()) / 2;
        int j = (screenWidth - splashImage.getWidth()) / 2;
        if (i < 0) {
            i = 0;
        }
        if (j < 0) {
            j = 0;
        }
        if (splashImage != null) {
            g.drawImage(splashImage, j, i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills statusLines as label/value pairs, which drawResults reads as four rows from indices 0
     * to 7. resultType 2 adds a header row with no value, and resultType 0 adds the revealed
     * percentage first. Each variant uses at most 8 of the 10 slots.
     */
    public void buildStatusLines() {
        int i = 0;
        // Every slot is cleared first, so a shorter variant does not show rows left from an
        // earlier result.
        for (int j = 0; j < statusLines.length; j++) {
            statusLines[j] = null;
        }

        if (resultType == 2) {
            statusLines[i] = gameStrings[63];
            i++;
            statusLines[i] = null;
            i++;
            statusLines[i] = gameStrings[64];
            i++;
            statusLines[i] = "" + MinesweeperBoard.flagCount;
            i++;
            statusLines[i] = gameStrings[65];
            i++;
            statusLines[i] = "" + elapsedSeconds;
            i++;
            statusLines[i] = gameStrings[66];
            i++;
            // Shows getMoveLimit(), which gates probing in updateBoardInput, over startMoveLimit,
            // for example 2/3.
            statusLines[i] = board.getMoveLimit() + "/" + MinesweeperBoard.startMoveLimit;
            i++;
        } else if (resultType == 1) {
            statusLines[i] = gameStrings[64];
            i++;
            statusLines[i] = "" + MinesweeperBoard.flagCount;
            i++;
            statusLines[i] = gameStrings[65];
            i++;
            statusLines[i] = "" + elapsedSeconds;
            i++;
            statusLines[i] = gameStrings[66];
            i++;
            statusLines[i] = board.getMoveLimit() + "/" + MinesweeperBoard.startMoveLimit;
            i++;
        } else if (resultType == 0) {
            statusLines[i] = gameStrings[67];
            i++;
            statusLines[i] = MinesweeperBoard.revealedPercent + "%";
            i++;
            statusLines[i] = gameStrings[64];
            i++;
            statusLines[i] = "" + MinesweeperBoard.flagCount;
            i++;
            statusLines[i] = gameStrings[65];
            i++;
            statusLines[i] = "" + elapsedSeconds;
            i++;
            statusLines[i] = gameStrings[66];
            i++;
            statusLines[i] = board.getMoveLimit() + "/" + MinesweeperBoard.startMoveLimit;
            i++;
        }
    }

    public void drawResults(Graphics g) {
        // The status panel is drawn only on a full redraw. Even entries of statusLines are labels
        // drawn left-aligned; odd entries are values drawn right-aligned with a
        // one-pixel black shadow.
        if (fullRedraw) {
            int i = 8;
            int j = 8;
            int k = screenWidth - i * 2;
            int l = 80;
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawFrame(g, i, j, k, l);
            g.setFont(font);
            g.setColor(0xffffff);
            for (int l1 = 0; l1 < 4; l1++) {
                if (statusLines[l1 * 2] != null) {
                    g.drawString(statusLines[l1 * 2], i + 7, rowOffsets[l1], Graphics.TOP | Graphics.LEFT);
                    // drawShadowText draws the shadow and white label.
                    drawShadowText(g, statusLines[l1 * 2], i + 7, rowOffsets[l1]);
                }
                if (statusLines[l1 * 2 + 1] != null) {
                    g.setColor(0);
                    g.drawString(statusLines[l1 * 2 + 1], i + 143, rowOffsets[l1] + 1, Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0xffffff);
                    g.drawString(statusLines[l1 * 2 + 1], i + 142, rowOffsets[l1], Graphics.TOP | Graphics.RIGHT);
                }
            }

        }
        // The lower part is painted every frame, over the panel left from the full redraw.
        g.drawImage(resultsImage, 0, 96, Graphics.TOP | Graphics.LEFT);
        int k1 = 0;
        int j1 = 0;
        // spritePath rows hold {duration in steps, start x, end x, image index}. The durations sum
        // to 70, and the sequence advances one step every 3 ticks, so one loop takes 210 ticks.
        for (int j2 = 0; j2 < spritePath.length; j2++) {
            k1 += spritePath[j2][0];
        }

        // Step in the 70-step loop: frameCount 150 gives 150 / 3 % 70 = 50. The search below ends
        // in segment 3 (it starts at step 46) because the segment ends are at 24, 28, 46 and 70.
        int k2 = frameCount / 3 % k1;
        int l2 = 0;
        int i3 = 0;
        while (i3 < spritePath.length) {
            j1 = l2;
            l2 += spritePath[i3][0];
            if (k2 < l2) {
                break;
            }
            i3++;
        }
        if (i3 >= spritePath.length) {
            System.out.println("outside of frame sequence");
            return;
        }
        // Progress through the segment in thousandths keeps the math in ints: (50 - 46) * 1000 /
        // 24 = 166, so x = 64 + 117 * 166 / 1000 = 83.
        int l3 = (k2 - j1) * 1000 / spritePath[i3][0];
        int j4 = spritePath[i3][1] + ((spritePath[i3][2] - spritePath[i3][1]) * l3) / 1000;
        int k4 = spritePath[i3][3];
        int l4 = 2;
        int i5 = 3;
        // Sprite 1 is split as a 2 by 3 grid and the others as 2 by 4, so its cell index wraps at
        // 6 rather than 8.
        if (k4 != 1) {
            l4 = 2;
            i5 = 4;
        }
        int j5 = (k2 - j1) % (l4 * i5);
        // The sprite stops being drawn once its x reaches two pixels from the right edge.
        if (j4 < screenWidth - 2) {
            drawClipped(g, j4, 125, l4, i5, j5 / i5, j5 % i5, resultSprites[k4]);
        }
    }

    /**
     * Picks the singular string for exactly one and the plural string for anything else, zero
     * included.
     */
    int pickMessageId(int count) {
        if (count == 1) {
            return 41;
        } else {
            return 42;
        }
    }

    /**
     * Synchronized with updateBoardInput. Paint errors are swallowed, and fullRedraw is cleared
     * after any state has painted.
     */
    public synchronized void renderState(Graphics g) {
        int i = 0;
        int j = 0;
        try {
            switch (state) {
                default:
                    break;

                // Loading screen: the bar is screenWidth * loadStage / 12 wide and centered, so on
                // a 176 px screen at stage 6 it is 88 px wide starting at x 44. It fills a 14 px
                // band inside a 16 px black strip at the bottom.
                case 1:
                    if (fullRedraw) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        fullRedraw = false;
                    }
                    drawSplash(g);
                    j = screenWidth * loadStage / 12;
                    i = screenWidth / 2 - j / 2;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (!showLoadProgress) {
                        break;
                    }
                    g.setColor(0);
                    g.fillRect(0, screenHeight - 16, screenWidth, 16);
                    g.setColor(0xf0f0ff);
                    g.fillRect(i, (screenHeight - 16) + 1, j, 14);
                    break;

                case 2:
                    drawSplash(g);
                    drawHud(g);
                    break;

                case 3:
                case 4:
                    drawMenu(g);
                    drawHud(g);
                    break;

                case 5:
                    drawMenu(g);
                    drawCustomValues(g);
                    drawHud(g);
                    break;

                case 6:
                    drawMenu(g);
                    drawHud(g);
                    break;

                case 7:
                    drawTitleBar(g, gameStrings[26]);
                    drawTextLines(g);
                    drawHud(g);
                    break;

                case 8:
                    drawTitleBar(g, gameStrings[21]);
                    drawTextLines(g);
                    drawHud(g);
                    break;

                case 9:
                case 10:
                    drawGame(g);
                    drawHud(g);
                    break;

                case 11:
                    drawGame(g);
                    drawHud(g);
                    break;

                // The board under the overlay is repainted only on a full redraw, since the
                // overlay covers what changes.
                case 12:
                    if (fullRedraw) {
                        drawGame(g);
                    }
                    drawWinMessage(g);
                    drawHud(g);
                    break;

                case 13:
                    if (fullRedraw) {
                        drawGame(g);
                    }
                    drawReplayPrompt(g);
                    drawHud(g);
                    break;

                case 15:
                case 16:
                    drawScoreTable(g);
                    drawHud(g);
                    break;

                case 17:
                    drawMenu(g);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Mines left is mines minus flags; below zero there are more flags than mines
                    // and a separate string replaces the count.
                    int l = MinesweeperBoard.mineCount - MinesweeperBoard.flagCount;
                    int i1 = board.getMoveLimit();
                    String s = null;

                    g.setFont(font);
                    i = 50;
                    j = 100;
                    if (l < 0) {
                        s = gameStrings[43];
                    } else if (l == 1) {
                        s = l + " " + gameStrings[53];
                    } else {
                        s = l + " " + gameStrings[54];
                    }
                    drawShadowText(g, s, i, j);
                    // Remaining probes with a singular or plural word from pickMessageId, drawn 20
                    // px below the mine line.
                    s = i1 + " " + gameStrings[pickMessageId(i1)];
                    j = 120;
                    drawShadowText(g, s, i, j);
                    drawHud(g);
                    break;

                case 18:
                    drawMenu(g);
                    drawHud(g);
                    break;

                case 19:
                    drawTitleBar(g, gameStrings[57]);
                    drawTextLines(g);
                    drawHud(g);
                    break;

                case 20:
                    drawResults(g);
                    drawHud(g);
                    break;

                case 21:
                    if (fullRedraw) {
                        drawTextBox(g, messageLines, 60);
                        fullRedraw = false;
                    }
                    drawHud(g);
                    break;

                case 22:
                    drawTitleBar(g, gameStrings[72]);
                    drawTextLines(g);
                    drawHud(g);
                    break;
            }
            // Cleared whichever state painted, so the next frame repaints only what changes.
            fullRedraw = false;
        } catch (Exception exception) {
        }
    }

    /**
     * serviceRepaints blocks until the paint is done, so the frame delay in tick includes painting
     * time.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Keys 4 and 5 both confirm: items 0 to 4 open the difficulty menu, the two text screens,
     * settings and the score tables, and item 5 ends the application through HostGame. Key 6 goes
     * back to the title screen.
     */
    public void handleMenuInput() {
        if (keyHeld[4] || keyHeld[5]) {
            switch (menuIndex) {
                case 0:
                    setState(4);
                    break;

                case 1:
                    setState(8);
                    break;

                case 2:
                    setState(7);
                    break;

                case 3:
                    setState(18);
                    break;

                case 4:
                    setState(16);
                    break;

                case 5:
                    HostGame.instance.destroyApp(true);
                    break;
            }
            return;
        }
        if (keyHeld[6]) {
            setState(2);
            return;
        } else {
            return;
        }
    }

    /**
     * Item 0 resumes play, item 1 restarts the same difficulty through startLevel, and items 2 and
     * 3 open the difficulty and main menus. Key 6 also resumes.
     */
    public void handlePauseInput() {
        if (keyHeld[4] || keyHeld[5]) {
            switch (menuIndex) {
                case 0:
                    setState(10);
                    break;

                case 1:
                    startLevel(difficulty);
                    break;

                case 2:
                    setState(4);
                    break;

                case 3:
                    setState(3);
                    break;
            }
        }
        if (keyHeld[6]) {
            setState(10);
            return;
        } else {
            return;
        }
    }

    /**
     * Returns true whenever a confirm key is held, so tick skips moveMenuSelection on the tick
     * that replaced the menu. Case 3 opens the custom settings, and key 6 returns to the main
     * menu.
     */
    public boolean handleDifficultyInput() {
        if (keyHeld[4] || keyHeld[5]) {
            switch (menuIndex) {
                case 0:
                    startLevel(0);
                    break;

                case 1:
                    startLevel(1);
                    break;

                case 2:
                    startLevel(2);
                    break;

                case 3:
                    setState(5);
                    break;
            }
            return true;
        }
        if (keyHeld[6]) {
            setState(3);
        }
        return false;
    }

    /**
     * The step grows the longer a direction is held: 1 + keyHoldCount / 5, with the count capped
     * at 25, so the steps are 1 for the first five triggers, then 2, up to 6. Releasing both keys
     * resets it. Key 5 starts a custom level and key 6 returns to the difficulty menu; key 4 does
     * nothing here.
     */
    public void handleCustomInput() {
        int i = 0;
        if (actionTriggered[3]) {
            i = -1 - keyHoldCount / 5;
            keyHoldCount++;
        } else if (actionTriggered[1]) {
            i = 1 + keyHoldCount / 5;
            keyHoldCount++;
        } else if (!keyActive[3] && !keyActive[1]) {
            keyHoldCount = 0;
        }
        if (keyHoldCount > 25) {
            keyHoldCount = 25;
        }
        switch (menuIndex) {
            case 0:
                boardWidth += i;
                if (boardWidth < 5) {
                    boardWidth = 5;
                }
                if (boardWidth > 50) {
                    boardWidth = 50;
                }
                break;

            case 1:
                boardHeight += i;
                if (boardHeight < 5) {
                    boardHeight = 5;
                }
                if (boardHeight > 50) {
                    boardHeight = 50;
                }
                break;

            case 2:
                mineCount += i;
                if (mineCount < 5) {
                    mineCount = 5;
                }
                if (mineCount > 200) {
                    mineCount = 200;
                }
                break;

            case 3:
                probeCount += i;
                if (probeCount < 0) {
                    probeCount = 0;
                }
                if (probeCount > 10) {
                    probeCount = 10;
                }
                break;
        }
        // Applied after every change, including width or height: a 10 by 10 board with 40 mines
        // shrunk to 5 wide lowers the mines to 25.
        int j = (boardHeight * boardWidth) / 2;
        if (mineCount > j) {
            mineCount = j;
        }
        // Any direction forces a full redraw, so the new values and their arrows repaint.
        if (actionTriggered[3] || actionTriggered[1] || actionTriggered[0] || actionTriggered[2]) {
            fullRedraw = true;
        }
        if (keyHeld[5]) {
            startLevel(3);
        } else if (keyHeld[6]) {
            setState(4);
        }
    }

    /**
     * Up or down flips between the two choices; key 4 or 5 acts on the current one.
     */
    public void handleReplayInput() {
        if (actionTriggered[0] || actionTriggered[2]) {
            selectedOption = (selectedOption + 1) % 2;
            SoundPlayer.playSound(-1);
        }
        if (keyHeld[5] || keyHeld[4]) {
            if (selectedOption == 0) {
                startLevel(difficulty);
            } else {
                setState(3);
            }
        }
    }

    /**
     * Keys 1 and 3 step the tab, clamped to 0..2. Leaving goes to the replay prompt from state 15,
     * reached after entering a name, and to the main menu from state 16, opened from the menu.
     */
    public void handleScoreInput() {
        if (keyHeld[1]) {
            scoreTab++;
        }
        if (keyHeld[3]) {
            scoreTab--;
        }
        if (scoreTab < 0) {
            scoreTab = 0;
        }
        if (scoreTab > 2) {
            scoreTab = 2;
        }
        if (frameCount % 10 > 5) {
            blinkOn = true;
        } else {
            blinkOn = false;
        }
        if (keyHeld[5] || keyHeld[4]) {
            if (state == 15) {
                setState(13);
            } else {
                setState(3);
            }
        }
    }

    /**
     * Key 6 or item 1 returns to settings; item 0 deletes the store and goes to the title screen.
     */
    public void handleResetInput() {
        if (keyHeld[6]) {
            setState(18);
        }
        if (keyHeld[5] || keyHeld[4]) {
            switch (menuIndex) {
                case 0:
                    deleteStore();
                    setState(2);
                    break;

                case 1:
                    setState(18);
                    break;
            }
        }
    }

    public void handleSettingsInput() {
        // Turns the visible row into a fixed setting number: without audio the first two settings
        // are hidden, so row 0 becomes 2; with audio but not ready only the volume row is hidden,
        // so row 0 stays 0 and row 1 becomes 2.
        int i = menuIndex;
        int j = 0;
        // map the visible row to a setting, skipping rows hidden when audio is limited
        if (!SoundPlayer.isAudioAvailable()) {
            j += 2;
            i += j;
        } else if (!SoundPlayer.isReady() && i > 0) {
            j++;
            i += j;
        }
        switch (i) {
            case 0:
                // Either horizontal key toggles sound, then plays the click, which is heard only
                // if sound is now on.
                if (actionTriggered[3] || actionTriggered[1]) {
                    if (SoundPlayer.isSoundEnabled()) {
                        SoundPlayer.setSoundEnabled(false);
                    } else {
                        SoundPlayer.setSoundEnabled(true);
                    }
                    SoundPlayer.playSound(-1);
                }
                break;

            case 1:
                // Plays the click whenever a key changed the requested value, whatever range
                // setVolume allows.
                int k = SoundPlayer.getVolume();
                int l = k;
                if (actionTriggered[3]) {
                    k--;
                }
                if (actionTriggered[1]) {
                    k++;
                }
                SoundPlayer.setVolume(k);
                if (k != l) {
                    SoundPlayer.playSound(-1);
                }
                break;

            case 2:
                if (keyHeld[4] || keyHeld[5]) {
                    // Opens the reset prompt; it returns at once so the save and label rebuild
                    // below are skipped for this tick.
                    setState(6);
                    return;
                }
                break;

            case 3:
                if (actionTriggered[3] || actionTriggered[1]) {
                    if (animationsOn) {
                        animationsOn = false;
                    } else {
                        animationsOn = true;
                    }
                    SoundPlayer.playSound(-1);
                }
                break;

            case 4:
                if (actionTriggered[3]) {
                    levelSelect--;
                }
                if (actionTriggered[1]) {
                    levelSelect++;
                }
                // Wraps both ways: stepping right from 2 gives -1 and stepping left from -1 gives
                // 2.
                if (levelSelect < -1) {
                    levelSelect = 2;
                }
                if (levelSelect >= 3) {
                    levelSelect = -1;
                }
                break;

            case 5:
                if (actionTriggered[3]) {
                    testSound--;
                }
                if (actionTriggered[1]) {
                    testSound++;
                }
                // Adding 9 before the modulo keeps the result in 0..8 when the value steps below
                // 0.
                testSound = (testSound + 9) % 9;
                if (keyHeld[4]) {
                    SoundPlayer.playSoundLooped(testSound, false);
                }
                break;

            case 6:
                if (actionTriggered[3]) {
                    pageIndex--;
                }
                if (actionTriggered[1]) {
                    pageIndex++;
                }
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                if (pageIndex > 0) {
                    pageIndex = 0;
                }
                if (keyHeld[4]) {
                    setState(20);
                    return;
                }
                break;
        }
        // Key 5 stores the settings through saveGame before returning to the main menu; key 4 only
        // acts on the rows.
        if (keyHeld[5]) {
            saveGame();
            setState(3);
        }
        if (actionTriggered[3] || actionTriggered[1] || actionTriggered[0] || actionTriggered[2]) {
            fullRedraw = true;
        }
        // Labels are rebuilt every tick, in the same order the rows were hidden above, so a change
        // shows at once. The slot count must match the settingsItems length chosen in startGame.
        String s = " - ";
        int i1 = 1;
        if (SoundPlayer.isAudioAvailable()) {
            if (SoundPlayer.isSoundEnabled()) {
                settingsItems[i1] = gameStrings[49] + s + gameStrings[18];
            } else {
                settingsItems[i1] = gameStrings[49] + s + gameStrings[19];
            }
            i1++;
            if (SoundPlayer.isReady()) {
                settingsItems[i1] = gameStrings[50] + s + SoundPlayer.getVolume();
                i1++;
            }
        }
        settingsItems[i1] = gameStrings[22];
        i1++;
        if (animationsOn) {
            settingsItems[i1] = gameStrings[51] + s + gameStrings[18];
        } else {
            settingsItems[i1] = gameStrings[51] + s + gameStrings[19];
        }
        i1++;
        // Last label slot; gameStrings indices 73 to 76 for levelSelect -1 to 2.
        settingsItems[i1] = gameStrings[74 + levelSelect];
        i1++;
    }

    public void resetIntroTimer() {
        introTicks = 0;
    }

    /**
     * On the 45th tick play begins and the timer is armed, so the intro is not counted in
     * elapsedSeconds.
     */
    public void updateIntro() {
        introTicks++;
        if (introTicks >= 45) {
            setState(10);
            timerPending = true;
        }
    }

    /**
     * Returns false on the first call after setState, whatever the keys, and while no confirm or
     * back key is held; it returns true once a key 4, 5 or 6 is held on a later tick.
     */
    public boolean isActionReady() {
        if (!(keyHeld[5] || keyHeld[6] || keyHeld[4]) || !actionArmed) {
            actionArmed = true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * The state before input is kept in i: on a tick that changes state, nothing is painted and no
     * sleep happens, so the new state runs its first tick right away and is painted after that.
     * Otherwise the tick sleeps whatever is left of frameDelayMs since lastTickTime: last 1000 and
     * now 1030 sleeps 20 ms. Any exception is logged and followed by a 5 s sleep.
     */
    public void tick() {
        int i = state;
        updateAllKeys();
        try {
            frameCount++;
            switch (state) {
                case 1:
                    loadNextStage();
                    break;

                case 2:
                    // Any key leaves the title screen for the main menu.
                    if (anyKeyPressed) {
                        setState(3);
                    }
                    break;

                case 3:
                    handleMenuInput();
                    moveMenuSelection();
                    break;

                case 4:
                    // When a choice has been made the menu has already been replaced, so the
                    // selection is not moved.
                    if (!handleDifficultyInput()) {
                        moveMenuSelection();
                    }
                    break;

                case 5:
                    handleCustomInput();
                    moveMenuSelection();
                    break;

                case 6:
                    handleResetInput();
                    moveMenuSelection();
                    break;

                case 7:
                case 8:
                case 22:
                    scrollText();
                    if (isActionReady()) {
                        setState(3);
                    }
                    break;

                case 9:
                    updateIntro();
                    break;

                case 10:
                    // Timer first so elapsedSeconds is current for this tick's input; centerView
                    // last so the view follows the cursor as just moved.
                    updateTimer();
                    updateBoardInput();
                    centerView();
                    break;

                case 11:
                    // After a loss the cursor can still move over the revealed board. Key 4 or 5
                    // opens the loss results (resultType 0), and key 6 goes straight to the replay
                    // prompt.
                    moveCursor();
                    centerView();
                    board.pulseCell(explodeX, explodeY);
                    if (keyHeld[5] || keyHeld[4]) {
                        resultType = 0;
                        setState(20);
                    }
                    if (keyHeld[6]) {
                        setState(13);
                    }
                    break;

                case 12:
                    centerView();
                    // Key 5 opens the results screen; any other confirm or back, once armed, goes
                    // to name entry when the time ranks on a preset level and to the replay prompt
                    // otherwise.
                    if (keyHeld[5]) {
                        if (difficulty != 3 && isHighScore(difficulty, elapsedSeconds)) {
                            resultType = 2;
                        } else {
                            resultType = 1;
                        }
                        setState(20);
                    } else if (isActionReady()) {
                        if (difficulty != 3) {
                            if (isHighScore(difficulty, elapsedSeconds)) {
                                setState(14);
                            } else {
                                setState(13);
                            }
                        } else {
                            setState(13);
                        }
                    }
                    break;

                case 13:
                    handleReplayInput();
                    break;

                case 14:
                    // Waits for key 5, which commandAction raises when the form's OK command
                    // fires, then stores the name typed in the form.
                    if (keyHeld[5]) {
                        insertScore(difficulty, elapsedSeconds, nameField.getString());
                        setState(15);
                    }
                    break;

                case 15:
                case 16:
                    handleScoreInput();
                    break;

                case 17:
                    handlePauseInput();
                    moveMenuSelection();
                    break;

                case 18:
                    handleSettingsInput();
                    moveMenuSelection();
                    break;

                case 19:
                    scrollText();
                    break;

                case 20:
                    // From the results screen a ranking win goes on to name entry and anything
                    // else to the replay prompt.
                    if (isActionReady()) {
                        if (resultType == 2) {
                            setState(14);
                        } else {
                            setState(13);
                        }
                    }
                    break;

                case 21:
                    // Dismissing a hint returns to play.
                    if (isActionReady()) {
                        setState(10);
                    }
                    break;

            }
            if (i == state) {
                repaintNow();
                long l = System.currentTimeMillis();
                if (l > lastTickTime + frameDelayMs) {
                    lastTickTime = l;
                } else {
                    Thread.sleep(frameDelayMs - (l - lastTickTime));
                    lastTickTime = System.currentTimeMillis();
                }
            }
        } catch (Exception exception) {
            System.out.println("ERROR: in run, state = " + state);
            System.out.println(exception.toString());
            exception.printStackTrace();
            try {
                Thread.sleep(5000L);
            } catch (Exception exception1) {
            }
        }
    }

    /**
     * On, the board buffer is switched off before the backdrop is loaded; off, the backdrop is
     * dropped before the buffer is switched on. setState uses it on entering and leaving the title
     * screen.
     */
    public void setBackdrop(boolean on) {
        if (on) {
            MinesweeperBoard.setBufferEnabled(false);
            HostGame.freeMemoryAfterGc();
            if (splashImage == null) {
                splashImage = loadImage(44);
            }
        } else {
            splashImage = null;
            HostGame.freeMemoryAfterGc();
            MinesweeperBoard.setBufferEnabled(true);
        }
    }

    /**
     * explosionImage is released while the result images are held and reloaded when they are
     * freed. Images 0 and 2 differ for a loss (resultType 0).
     */
    public void setBoardImages(boolean on) {
        // The result image is picked by the board's currentLevel: 0, 1, or anything else. Sprite 1
        // is the same for both outcomes.
        if (on) {
            explosionImage = null;
            if (MinesweeperBoard.currentLevel == 0) {
                resultsImage = loadImage(8);
            } else if (MinesweeperBoard.currentLevel == 1) {
                resultsImage = loadImage(9);
            } else {
                resultsImage = loadImage(10);
            }
            resultSprites = new Image[3];
            if (resultType == 0) {
                resultSprites[0] = loadImage(14);
                resultSprites[2] = loadImage(16);
            } else {
                resultSprites[0] = loadImage(12);
                resultSprites[2] = loadImage(11);
            }
            resultSprites[1] = loadImage(13);
        } else {
            // Releasing sets resultSprites to null, so this branch needs the matching on call to
            // have run first.
            resultsImage = null;
            resultSprites[0] = null;
            resultSprites[1] = null;
            resultSprites[2] = null;
            HostGame.freeMemoryAfterGc();
            resultSprites = null;
            HostGame.freeMemoryAfterGc();
            explosionImage = loadImage(4);
        }
    }

    /**
     * Entering state 1 only assigns it. Any other target first resets the redraw, cursor and key
     * bookkeeping and plays the click for the menu-like states. It then runs exit steps keyed on
     * the old state and entry steps for the new one, and assigns state only after both. If a step
     * throws, the exception is swallowed and state stays as it was.
     */
    public void setState(int i) {
        if (i == 1) {
            state = i;
            return;
        }
        fullRedraw = true;
        hasCursorDrawn = false;
        keyHoldCount = 0;
        actionArmed = false;
        prevCursorX = -1;
        prevCursorY = -1;
        lastDrawX = -1;
        lastDrawY = -1;
        prevMenuIndex = -1;
        if (i == 3 || i == 4 || i == 5 || i == 6 || i == 7 || i == 8 || i == 13 || i == 14 || i == 15 || i == 16 || i == 17) {
            SoundPlayer.playSound(-1);
        }
        try {
            // state still holds the old state here, so these are the exit steps.
            switch (state) {
                default:
                    break;

                case 14:
                    // Name entry replaced the canvas with a form, so leaving it puts the canvas
                    // back.
                    display.setCurrent(this);
                    break;

                case 20:
                    setBoardImages(false);
                    break;

                case 2:
                    setBackdrop(false);
                    break;

                case 7:
                case 8:
                case 22:
                    wrappedLines = null;
                    break;
            }
            switch (i) {
                case 1:
                    display.setCurrent(this);
                    break;

                case 2:
                    setBackdrop(true);
                    display.setCurrent(this);
                    setHints(2, -1);
                    break;

                case 3:
                    setMenu(0);
                    setHints(2, 3);
                    break;

                case 4:
                    setMenu(2);
                    break;

                case 5:
                    setMenu(4);
                    break;

                case 6:
                    setMenu(5);
                    setHints(2, 3);
                    // setMenu put the selection on item 0; this moves it to item 1, so the reset
                    // prompt opens on the choice that does not delete.
                    menuIndex = 1;
                    break;

                case 7:
                    // Wraps to two pixels less than the screen width.
                    loadTextResource("/AboutGame.utf", screenWidth - 2);
                    setHints(-1, 3);
                    break;

                case 8:
                    loadTextResource("/PlayGuide.utf", screenWidth - 2);
                    setHints(-1, 3);
                    break;

                case 9:
                    setHints(1, 0);
                    resetIntroTimer();
                    SoundPlayer.playSoundLooped(5, false);
                    break;

                case 10:
                    setHints(1, 0);
                    break;

                case 11:
                    // Stats are refreshed and every mine is shown once the explosion is over.
                    board.updateStats();
                    board.revealAllMines();
                    setHints(6, 7);
                    break;

                case 12:
                    board.updateStats();
                    // Custom levels get their own two-line message; ranking wins get a second
                    // line; other wins get the single win line.
                    if (difficulty == 3) {
                        winLines = new String[2];
                        winLines[0] = gameStrings[55];
                        winLines[1] = gameStrings[56];
                    } else if (isHighScore(difficulty, elapsedSeconds)) {
                        winLines = new String[2];
                        winLines[0] = gameStrings[47];
                        winLines[1] = gameStrings[48];
                    } else {
                        winLines = new String[1];
                        winLines[0] = gameStrings[47];
                    }
                    setHints(6, 7);
                    break;

                case 13:
                    selectedOption = 0;
                    setHints(2, -1);
                    break;

                case 14:
                    // Replaces the canvas with a form until the state is left.
                    showNameEntry(elapsedSeconds);
                    break;

                case 15:
                case 16:
                    // Opens on the table of the level just played; difficulty 3 is clamped to tab
                    // 2 by handleScoreInput, which runs before the first paint.
                    scoreTab = difficulty;
                    setHints(2, -1);
                    break;

                case 17:
                    setMenu(3);
                    setHints(2, 3);
                    break;

                case 18:
                    setMenu(1);
                    setHints(2, -1);
                    break;

                case 19:
                    setHints(-1, -1);
                    break;

                case 20:
                    // Images are loaded before the rows are built; a loss plays looped sound 8 and
                    // any other result looped sound 0.
                    setBoardImages(true);
                    buildStatusLines();
                    if (resultType == 0) {
                        SoundPlayer.playSoundLooped(8, true);
                    } else {
                        SoundPlayer.playSoundLooped(0, true);
                    }
                    setHints(2, -1);
                    break;

                case 21:
                    // The hint is wrapped into wrappedLines and copied into messageLines, which
                    // state 21 paints.
                    wrapText(gameStrings[messageId], 140);
                    messageLines = new String[wrappedLines.size()];
                    for (int j = 0; j < wrappedLines.size(); j++) {
                        messageLines[j] = (String) wrappedLines.elementAt(j);
                    }

                    setHints(2, -1);
                    break;

                case 22:
                    readResource("/GameStringsRes.utf", screenWidth - 2, true);
                    setHints(-1, 3);
                    break;
            }
            state = i;
            frameCount = 0;
            highlightIndex = -1;
            fullRedraw = true;
            lastTickTime = System.currentTimeMillis();
        } catch (Exception exception) {
        }
    }

    /**
     * The box is sized to the widest line and to lines times the font height. useMediumFont
     * applies to one call only and is cleared here.
     */
    public void drawTextBox(Graphics g, String s[], int i) {
        int j = 0;
        Font font1;
        if (useMediumFont) {
            font1 = mediumFont;
            useMediumFont = false;
        } else {
            font1 = font;
        }
        for (int k = 0; k < s.length; k++) {
            int l = font1.stringWidth(s[k]);
            if (l > j) {
                j = l;
            }
        }

        // The box is 2 px narrower than the widest line and 2 px shorter than the lines: three
        // lines of height 14 with a widest width of 100 give a 98 by 40 box. It is drawn only on a
        // full redraw, while the highlight cursor is drawn every frame.
        int i1 = j - 2;
        int j1 = font1.getHeight();
        int k1 = s.length * j1 - 2;
        int l1 = k1 / 16;
        if (fullRedraw) {
            drawFrame(g, screenWidth / 2 - i1 / 2, i, i1, k1);
            g.setFont(font1);
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int i2 = 0; i2 < s.length; i2++) {
                g.setColor(0);
                g.drawString(s[i2], screenWidth / 2 + 1, i + i2 * j1 + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString(s[i2], screenWidth / 2, i + i2 * j1, Graphics.TOP | Graphics.HCENTER);
            }

        }
        if (highlightIndex != -1) {
            // The cursor sits 15 px in from the right edge of the box, centered on the highlighted
            // line.
            drawCursor(g, (screenWidth + i1) / 2 - 15, (i + highlightIndex * j1 + 1) - 6 + font1.getHeight() / 2);
        }
    }

    public void drawWinMessage(Graphics g) {
        drawTextBox(g, winLines, 60);
    }

    /**
     * Row 0 of replayLines is the message, so choice n is highlighted on row n + 1.
     */
    public void drawReplayPrompt(Graphics g) {
        if (selectedOption != -1) {
            // -1 leaves any highlight already set.
            highlightIndex = selectedOption + 1;
        }
        useMediumFont = true;
        drawTextBox(g, replayLines, 60);
    }

    /**
     * The cast applies to the millisecond difference before division: start 10000 and now 12500
     * gives 2.
     */
    public void updateTimer() {
        if (timerPending) {
            timerPending = false;
            startTime = System.currentTimeMillis();
        }
        now = System.currentTimeMillis();
        elapsedSeconds = (int) (now - startTime) / 1000;
    }

    public void explodeAtCursor() {
        explodeAt(cursorX, cursorY);
    }

    /**
     * Takes one action per tick, in order: advance a running explosion, advance a board animation,
     * open the pause menu on key 6, dig with key 4 or 5 or probe with key 8 on a hidden unflagged
     * cell, or else move the cursor and toggle a flag with key 7. Flagged cells ignore dig and
     * probe. Probing with no probes left shows message 61.
     */
    public synchronized void updateBoardInput() {
        boolean flag = false;
        if (isExploding) {
            advanceExplosion();
        } else if (MinesweeperBoard.animating) {
            flag = board.updateAnimation();
        } else if (keyHeld[6]) {
            setState(17);
        } else if (!board.isRevealed(cursorX, cursorY) && (keyHeld[4] || keyHeld[5])) {
            if (!board.isFlagged(cursorX, cursorY)) {
                // Until isChanged reports true, a dig goes through clickCell; after that it goes
                // through revealFrom, whose result, unless -1, is played as a sound.
                if (!board.isChanged()) {
                    digHitMine = board.clickCell(cursorX, cursorY, false);
                } else {
                    int i = board.revealFrom(cursorX, cursorY, 0);
                    if (i != -1) {
                        SoundPlayer.playSound(i);
                    }
                }
            }
        } else if (!board.isRevealed(cursorX, cursorY) && keyHeld[8]) {
            if (!board.isFlagged(cursorX, cursorY)) {
                if (board.getMoveLimit() > 0) {
                    probeHitMine = board.clickCell(cursorX, cursorY, true);
                } else {
                    messageId = 61;
                    setState(21);
                }
            }
        } else {
            moveCursor();
            if (keyHeld[7]) {
                board.toggleFlag(cursorX, cursorY);
            }
        }
        // The win and hint checks run only on the tick a board animation ends, so they see the
        // settled board; the first check that applies is used. The hit flags are cleared whichever
        // branch ran.
        if (flag) {
            if (board.isSolved()) {
                setState(12);
            } else if (showBombHint && digHitMine && board.isMine(cursorX, cursorY)) {
                messageId = 59;
                setState(21);
                showBombHint = false;
            } else if (showProbeHint && probeHitMine && board.isMine(cursorX, cursorY)) {
                messageId = 60;
                setState(21);
                showProbeHint = false;
            } else if (showNoMineHint && board.getTileKind(cursorX, cursorY) == 0) {
                messageId = 58;
                setState(21);
                showNoMineHint = false;
            }
            probeHitMine = false;
            digHitMine = false;
        }
    }

    /**
     * Each axis is clamped to the board after moving. The click plays once when either coordinate
     * changed, so pushing against an edge is silent.
     */
    public void moveCursor() {
        int i = cursorX;
        int j = cursorY;

        if (actionTriggered[3]) {
            cursorX--;
        }
        if (actionTriggered[1]) {
            cursorX++;
        }
        if (actionTriggered[0]) {
            cursorY--;
        }
        if (actionTriggered[2]) {
            cursorY++;
        }
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorX >= MinesweeperBoard.cols) {
            cursorX = MinesweeperBoard.cols - 1;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY >= MinesweeperBoard.rows) {
            cursorY = MinesweeperBoard.rows - 1;
        }
        if (j != cursorY) {
            SoundPlayer.playSound(-1);
        } else if (i != cursorX) {
            SoundPlayer.playSound(-1);
        }
    }

    /**
     * Centers the view on the cursor and clamps it to the board: with 30 columns and 10 visible,
     * cursor 27 gives 22, which is clamped to 20, and cursor 3 gives -2, which becomes 0. A board
     * narrower than the view stays at 0.
     */
    public void centerView() {
        int i = cursorX - MinesweeperBoard.visibleCols / 2;
        if (i < 0) {
            viewX = 0;
        } else {
            if (i + MinesweeperBoard.visibleCols > MinesweeperBoard.cols) {
                viewX = MinesweeperBoard.cols - MinesweeperBoard.visibleCols;
                if (viewX < 0) {
                    viewX = 0;
                }
            } else {
                viewX = i;
            }
        }
        int j = cursorY - MinesweeperBoard.visibleRows / 2;
        if (j < 0) {
            viewY = 0;
        } else {
            if (j + MinesweeperBoard.visibleRows > MinesweeperBoard.rows) {
                viewY = MinesweeperBoard.rows - MinesweeperBoard.visibleRows;
                if (viewY < 0) {
                    viewY = 0;
                }
            } else {
                viewY = j;
            }
        }
        board.setViewOrigin(viewX, viewY);
    }

    /**
     * Never returns: an exception thrown out of the loop is swallowed and the loop starts again.
     * While paused or not shown, each pass sleeps 150 ms and resets the frame timer before
     * ticking.
     */
    public void runLoop() {
        do {
            try {
                while (true) {
                    // back off briefly while paused or hidden, then keep ticking
                    if (HostGame.paused || !HostGame.game.isShown()) {
                        Thread.sleep(150L);
                        HostGame.game.resetFrameTimer();
                    }
                    tick();
                }
            } catch (Exception exception) {
            }

        } while (true);
    }

    /**
     * Commands are turned into key presses for the next tick: OK on the name form becomes key 5,
     * which state 14 waits for.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (state == 14) {
            if (cmd == okCommand) {
                setKeyDown(5);
            }
        } else if (cmd == menuCommand) {
            setKeyDown(5);
        } else if (cmd == quitCommand) {
            setKeyDown(6);
        }
    }

    /**
     * Both sides go through mapHintIndex, so callers pass hint ids, not string indices.
     */
    public void setHints(int left, int right) {
        leftHintIndex = mapHintIndex(left);
        rightHintIndex = mapHintIndex(right);
        hudReady = true;
    }

    /**
     * Maps hint ids to gameStrings indices: setHints(2, 3) shows strings 4 and 0. -1 and any id
     * not listed return -1, which hides that side.
     */
    public int mapHintIndex(int i) {
        switch (i) {
            default:
                return -1;

            case -1:
                return -1;

            case 2:
                return 4;

            case 0:
                return 3;

            case 1:
                return 1;

            case 3:
                return 0;

            case 4:
                return 7;

            case 5:
                return 8;

            case 6:
                return 9;

            case 7:
                return 10;
        }
    }

    /**
     * The left hint is drawn left-aligned 12 px from the left edge, and the right hint
     * right-aligned 12 px from the right edge. Both sit on the bar at the bottom of
     * the screen.
     */
    public void drawHud(Graphics g) {
        String s = null;
        // The bar is anchored to the bottom edge and its text is drawn 2 px below the bar's top.
        int i = screenHeight - hudBar.getHeight();
        hudReady = true;
        if (hudReady) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawImage(hudBar, 0, i, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            if (leftHintIndex != -1) {
                s = gameStrings[leftHintIndex];
                drawShadowText(g, s, 0 + 12, i + 2);
            }
            if (rightHintIndex != -1) {
                g.setColor(0);
                g.drawString(gameStrings[rightHintIndex], (screenWidth - 12) + 1, (i + 2) + 1, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0xffffff);
                g.drawString(gameStrings[rightHintIndex], screenWidth - 12, i + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Always resets the selection to the first item; an id not listed keeps the current menu.
     */
    public static void setMenu(int i) {
        switch (i) {
            case 0:
                currentMenu = mainMenu;
                break;

            case 1:
                currentMenu = settingsItems;
                break;

            case 2:
                currentMenu = difficultyMenu;
                break;

            case 3:
                currentMenu = pauseMenu;
                break;

            case 4:
                currentMenu = customMenu;
                break;

            case 5:
                currentMenu = resetMenu;
                break;
        }
        menuIndex = 0;
    }

    /**
     * prevMenuIndex is recorded before moving, so drawMenu can tell that the selection changed.
     * The title is not counted: with 6 items, up from 0 gives (-1 + 6) % 6 = 5 and down from 5
     * gives 11 % 6 = 5 wrapped to 0.
     */
    public static void moveMenuSelection() {
        prevMenuIndex = menuIndex;
        if (actionTriggered[2]) {
            menuIndex++;
            SoundPlayer.playSound(-1);
        }
        if (actionTriggered[0]) {
            menuIndex--;
            SoundPlayer.playSound(-1);
        }
        int i = currentMenu.length - 1;
        menuIndex = (menuIndex + i) % i;
    }

    /**
     * Clears the whole screen to 0x8d0011, the color drawCursor erases with and drawFrame fills
     * with, so erased spots blend in. The title image and text are drawn only when a title is
     * given.
     */
    private void drawTitleBar(Graphics g, String s) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x8d0011);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (s != null) {
            int k = (screenWidth - titleImage.getWidth()) / 2;
            g.drawImage(titleImage, k, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (s != null) {
            g.setFont(font);
            g.setColor(0);
            g.drawString(s, screenWidth / 2 + 1, 6 + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(s, screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Values are centered at x 110 on rows 26, 43, 60 and 77, the same 17 px spacing drawMenu
     * uses. Arrows appear only on the selected row and only in a direction the value can still
     * move under handleCustomInput's limits; the mines right arrow hides at 200 or at half the
     * cells.
     */
    public void drawCustomValues(Graphics g) {
        g.setFont(font);
        int l = font.getHeight() / 2 - 7;
        if (0 == menuIndex) {
            g.setColor(0xfeda32);
            if (boardWidth > 5) {
                drawClipped(g, 100 - arrowImage.getWidth(), 25 + l, 1, 2, 0, 0, arrowImage);
            }
            if (boardWidth < 50) {
                drawClipped(g, 120, 25 + l, 1, 2, 0, 1, arrowImage);
            }
        } else {
            g.setColor(0xffffff);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawCenteredShadowText(g, "" + boardWidth, 110, 26);
        if (1 == menuIndex) {
            g.setColor(0xfeda32);
            if (boardHeight > 5) {
                drawClipped(g, 100 - arrowImage.getWidth(), 42 + l, 1, 2, 0, 0, arrowImage);
            }
            if (boardHeight < 50) {
                drawClipped(g, 120, 42 + l, 1, 2, 0, 1, arrowImage);
            }
        } else {
            g.setColor(0xffffff);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawCenteredShadowText(g, "" + boardHeight, 110, 43);
        if (2 == menuIndex) {
            g.setColor(0xfeda32);
            if (mineCount > 5) {
                drawClipped(g, 100 - arrowImage.getWidth(), 59 + l, 1, 2, 0, 0, arrowImage);
            }
            if (mineCount < 200 && mineCount < (boardHeight * boardWidth) / 2) {
                drawClipped(g, 120, 59 + l, 1, 2, 0, 1, arrowImage);
            }
        } else {
            g.setColor(0xffffff);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawCenteredShadowText(g, "" + mineCount, 110, 60);
        if (3 == menuIndex) {
            g.setColor(0xfeda32);
            if (probeCount > 0) {
                drawClipped(g, 100 - arrowImage.getWidth(), 76 + l, 1, 2, 0, 0, arrowImage);
            }
            if (probeCount < 10) {
                drawClipped(g, 120, 76 + l, 1, 2, 0, 1, arrowImage);
            }
        } else {
            g.setColor(0xffffff);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawCenteredShadowText(g, "" + probeCount, 110, 77);
    }

    /**
     * The frame advances on every call, cycling through the 10 cells of the cursor image.
     */
    public void drawCursor(Graphics g, int i, int j) {
        if (hasCursorDrawn && !skipCursorDraw) {
            // erase the cursor drawn on the previous frame
            if (lastDrawX != -1 && lastDrawY != -1) {
                int k = g.getColor();
                g.setColor(0x8d0011);
                g.fillRect(lastDrawX, lastDrawY, 12, 12);
                g.setColor(k);
            }
            lastDrawX = i;
            lastDrawY = j;
        }
        if (!skipCursorDraw) {
            hasCursorDrawn = true;
        }
        skipCursorDraw = false;
        drawClipped(g, i, j, 1, 10, 0, cursorFrame, cursorImage);
        cursorFrame = (cursorFrame + 1) % 10;
    }

    public void loadTextResource(String s, int i) {
        readResource(s, i, true);
    }

    /**
     * Reads UTF strings one after another until reading fails at the end of the stream; that
     * exception ends the loop quietly. With flag true each string becomes its own line. Any
     * failure before wrapText leaves wrappedLines as it was.
     */
    public void readResource(String s, int i, boolean flag) {
        try {
            InputStream inputstream = getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            StringBuffer stringbuffer = new StringBuffer();
            try {
                String s1;
                while ((s1 = datainputstream.readUTF()) != null) {
                    if (flag) {
                        stringbuffer.append(s1 + "\n");
                    } else {
                        stringbuffer.append(s1);
                    }
                }
            } catch (Exception exception) {
            }
            datainputstream.close();
            wrapText(stringbuffer.toString(), i);
        } catch (Exception exception1) {
        }

    }

    /**
     * Drops carriage returns and leading spaces, and ends a line at each newline, storing an empty
     * line as " ". Once the buffer holds at least seven characters, each new character triggers a
     * measure; at or past the width limit the line breaks at the last space, or, with no space,
     * before the last character with a hyphen added. A 20-character word too wide to fit, for
     * example, becomes 19 characters plus "-", with the last character kept for the next line.
     */
    public void wrapText(String s, int i) {
        StringBuffer stringbuffer = new StringBuffer();
        wrappedLines = new Vector();
        textScroll = 0;
        int l = s.length();
        char ac[] = s.toCharArray();
        try {
            for (int i1 = 0; i1 < l; i1++) {
                char c = ac[i1];
                if (c != '\r') {
                    if (c == '\n') {
                        if (stringbuffer.length() > 0) {
                            wrappedLines.addElement(stringbuffer.toString());
                            stringbuffer = new StringBuffer();
                        } else {
                            wrappedLines.addElement(" ");
                        }
                    } else {
                        int j1 = stringbuffer.length();
                        if (j1 != 0 || c != ' ') {
                            stringbuffer.append(c);
                            if (j1 >= 6) {
                                String s1 = stringbuffer.toString();
                                if (font.stringWidth(s1) >= i) {
                                    j1 = s1.lastIndexOf(' ');
                                    if (j1 > 0) {
                                        wrappedLines.addElement(s1.substring(0, j1));
                                    } else {
                                        j1 = stringbuffer.length() - 1;
                                        wrappedLines.addElement(s1.substring(0, j1) + "-");
                                    }
                                    // Removes what was stored; after a break at a space the space
                                    // itself stays at the front of the buffer.
                                    stringbuffer.delete(0, j1);
                                }
                            }
                        }
                    }
                }
            }

            if (stringbuffer.length() > 0) {
                wrappedLines.addElement(stringbuffer.toString());
            }
        } catch (Exception exception) {
        }
    }

    public void drawTextLines(Graphics g) {
        int i = 32;
        int j = 14;
        int k = (screenHeight - 30) / j + 1;
        // Starts at the first line that can be visible: textScroll 140 gives (26 + 140 - 32) / 14
        // = 9, and the loop draws up to two lines past a screenful.
        int l = ((26 + textScroll) - i) / j;
        int i1 = 0 > l ? 0 : l;
        int j1 = (i1 + k) + 2;
        int k1 = wrappedLines.size() < j1 ? wrappedLines.size() : j1;
        g.setFont(font);
        g.setColor(255, 255, 255);
        // Clips to 188 px starting at y 26, so lines scrolled above the title bar are cut off.
        g.setClip(0, 26, screenWidth, 188);
        for (int i2 = i1; i2 < k1; i2++) {
            g.drawString(wrappedLines.elementAt(i2).toString(), screenWidth / 2, i + j * i2 - textScroll, Graphics.TOP | Graphics.HCENTER);
        }

    }

    public void scrollText() {
        int i = 14;
        // Moves in 14 px line steps. Scrolling down stops once textScroll reaches the line count
        // times 14 minus half the screen height minus 26: 30 lines on a 208 px screen give 290, so
        // it goes no further than 294.
        if ((keyHeld[2] || keyActive[2]) && textScroll < wrappedLines.size() * i - screenHeight / 2 - 26) {
            textScroll += i;
        }
        if ((keyHeld[0] || keyActive[0]) && textScroll > 0) {
            textScroll -= i;
        }
    }

    private void showNameEntry(int seconds) {
        // The name field takes at most 8 characters; the form shows the elapsed time and carries
        // okCommand, which commandAction handles.
        nameField = new TextField(gameStrings[69], "", 8, TextField.ANY);
        nameForm = new Form(gameStrings[70]);
        nameForm.setTicker(new Ticker(gameStrings[68]));
        nameForm.append(new StringItem(gameStrings[65], " " + seconds + " " + gameStrings[71]));
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);
        display.setCurrent(nameForm);
    }

    /**
     * Every slot is reset to an empty name and time 999 before loadGame, so slots it does not
     * restore count as empty.
     */
    public void onStoreDeleted() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                scoreNames[i][j] = "";
                scoreValues[i][j] = 999;
            }

        }
        loadGame();
    }

    /**
     * Times of 999 or more never rank, and a time ranks only if it is strictly lower than some
     * stored time. A tie with the fifth entry does not rank, while any time under 999 ranks in a
     * table with an empty slot.
     */
    public boolean isHighScore(int i, int j) {
        if (j >= 999) {
            return false;
        }
        for (int k = 0; k < 5; k++) {
            if (j < scoreValues[i][k]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first rank with a strictly higher time, so ties go below existing entries: with
     * {30, 45, 60, 999, 999}, a time of 45 gets rank 2; 5 means no rank.
     */
    public int findScoreRank(int i, int j) {
        for (int k = 0; k < 5; k++) {
            if (j < scoreValues[i][k]) {
                return k;
            }
        }

        return 5;
    }

    /**
     * Shifts lower ranks down one place, dropping rank 4, writes the new entry and saves. A time
     * that does not rank changes nothing and is not saved.
     */
    public void insertScore(int i, int j, String s) {
        int k = findScoreRank(i, j);
        if (k < 5) {
            for (int l = 4; l > k; l--) {
                scoreNames[i][l] = scoreNames[i][l - 1];
                scoreValues[i][l] = scoreValues[i][l - 1];
            }

            scoreNames[i][k] = s;
            scoreValues[i][k] = j;
            saveGame();
        }
    }

    /**
     * Name of the record store used for this record.
     */
    public String getStoreName() {
        return "BCScore";
    }

    /**
     * Record layout: header, animationsOn, sound-enabled flag, volume, levelSelect, then 3
     * difficulties by 5 ranks of (UTF name, int time). loadState must read the same fields in the same order.
     * Returns null if writing fails.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream douts = new DataOutputStream(bout);

            douts.write(saveHeader, 0, saveHeader.length);
            douts.writeBoolean(animationsOn);
            douts.writeBoolean(SoundPlayer.isSoundEnabled());
            douts.writeInt(SoundPlayer.getVolume());
            douts.writeInt(levelSelect);

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    douts.writeUTF(scoreNames[i][j]);
                    douts.writeInt(scoreValues[i][j]);
                }
            }
            return bout.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A header mismatch returns false before any field is changed, but a failure later leaves the
     * fields read so far applied, settings first.
     */
    public synchronized boolean loadState(byte[] abyte0) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(abyte0);
            DataInputStream dins = new DataInputStream(bis);
            byte[] header = new byte[saveHeader.length];

            dins.read(header, 0, saveHeader.length);
            for (int i = 0; i < saveHeader.length; i++) {
                if (saveHeader[i] != header[i]) {
                    return false;
                }
            }

            animationsOn = dins.readBoolean();
            SoundPlayer.setSoundEnabled(dins.readBoolean());
            SoundPlayer.setVolume(dins.readInt());
            levelSelect = dins.readInt();
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    scoreNames[i][j] = dins.readUTF();
                    scoreValues[i][j] = dins.readInt();
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tiles a 9-cell frame image around the rectangle: cells 0, 2, 6 and 8 are the corners, 1 and
     * 7 the top and bottom edges, 3 and 5 the sides, each 16 px per tile, with the leftover drawn
     * scaled. Width 100 gives six tiles plus a 4 px piece. The inside is then filled with the
     * background color from 2 px above the top.
     */
    public void drawFrame(Graphics g, int i, int j, int k, int l) {
        int i1 = k / 16;
        int j1 = k - i1 * 16;
        int k1 = l / 16;
        int l1 = l - k1 * 16;
        drawClipped(g, i - 8, j - 8, 1, 9, 0, 0, frameImage);
        drawClipped(g, i + k, j - 8, 1, 9, 0, 2, frameImage);
        drawClipped(g, i - 8, j + l, 1, 9, 0, 6, frameImage);
        drawClipped(g, i + k, j + l, 1, 9, 0, 8, frameImage);
        int l2;
        for (l2 = 0; l2 < i1; l2++) {
            drawClipped(g, i + l2 * 16, j - 8, 1, 9, 0, 1, frameImage);
            drawClipped(g, i + l2 * 16, j + l, 1, 9, 0, 7, frameImage);
        }

        drawClippedScaled(g, i + l2 * 16, j - 8, 1, 9, 0, 1, frameImage, j1, 8);
        drawClippedScaled(g, i + l2 * 16, j + l, 1, 9, 0, 7, frameImage, j1, 8);
        for (l2 = 0; l2 < k1; l2++) {
            drawClipped(g, i - 8, j + l2 * 16, 1, 9, 0, 3, frameImage);
            drawClipped(g, i + k, j + l2 * 16, 1, 9, 0, 5, frameImage);
        }

        drawClippedScaled(g, i - 8, j + l2 * 16, 1, 9, 0, 3, frameImage, 8, l1);
        drawClippedScaled(g, i + k, j + l2 * 16, 1, 9, 0, 5, frameImage, 8, l1);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x8d0011);
        g.fillRect(i, j - 2, k, l + 2);
    }

    /**
     * Records the cell, then either starts the explosion animation, or, when animationsOn is
     * false, skips straight to state 11 with animFrame past the last frame. Sound 3 plays in both cases.
     */
    public static void explodeAt(int i, int j) {
        explodeX = i;
        explodeY = j;
        if (!animationsOn) {
            animFrame = 39;
            instance.setState(11);
        } else {
            animFrame = 0;
            isExploding = true;
        }
        SoundPlayer.playSound(3);
    }

    /**
     * Called once per tick by updateBoardInput during an explosion; starting from 0, the 39th call
     * passes 38 and switches to the loss state 11.
     */
    public static void advanceExplosion() {
        animFrame++;
        if (animFrame > 38) {
            isExploding = false;
            instance.setState(11);
        }
    }

    /**
     * Resets the sound player.
     */
    public void pauseGame() {
        SoundPlayer.reset();
    }

    public void onHidden() {
    }
}
