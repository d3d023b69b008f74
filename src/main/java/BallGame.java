/*
 * Runs a full-screen arcade batting game on a MIDP canvas. A loop thread wakes about every 45 ms,
 * stamps nowMs and repaints, and paint dispatches on gameState, so each repaint is both the
 * drawing and the logic step for one frame. setState moves between numbered screens (splash,
 * loading, menu, play, pause, big hit, end and result screens) and loads or frees the images and
 * binary tables each one needs. In play, coloured balls from the level's arrow sequence scroll
 * left toward a hit zone, matching arrow keys score points and fill a power meter, and after
 * targetCount counted balls a pitch arrives that the player swings at. All state is static and
 * shared with MenuScreen, which holds level status, best scores, speeds and the blue font.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps everything in static fields, so only one instance is meaningful: the constructor fills
 * those fields and paint reads them. Key input arrives as a bit set in keyState, laid out by
 * keyMap as 1 left, 2 right, 4 up, 8 down, 16 fire, plus bits 32 and 64 for two further keys.
 */
class BallGame extends Canvas implements Runnable {
  private static MIDlet midlet;
    /**
     * Set last in the constructor; paint draws nothing until it is true, so a repaint during setup
     * never reaches images that are still null.
     */
    private static boolean ready;
    /**
     * The running loop thread; run keeps looping while this is non-null, so stopThread ends the
     * loop after its current frame.
     */
    private static Thread gameThread;
    /**
     * Maps the low byte of a key code to a keyState bit; 256 entries so any masked code is a valid
     * index.
     */
    private static byte[] keyMap;
    /**
     * Bits of the last pressed key. It is cleared on release, on every setState and by the
     * handlers that consume a press, so one press acts on one frame.
     */
    public static int  keyState;
    private static Font font;
    private static byte[] scratchBytes;
    public static MenuScreen menu;
    private static int horizonY = 155;
    /**
     * Works out to 12, the vertical shift added to every bandY value below.
     */
    private static int pitchOriginY = 167 - BallGame.horizonY;
    private static int scoreboardBottom = 34;
    /**
     * The band edges work out to 68, 76, 84, 93, 103, 113, 130, 161 and 170 px. drawPitchBands
     * paints the stripes between them, bandY4 (93) and bandY6 (113) are where popups start, and
     * bandY5 (103) places the pitch picture, the batter and the batting stripe.
     */
    private static int bandY1 = BallGame.pitchOriginY + 137 - 81;
    private static int bandY2 = BallGame.pitchOriginY + 145 - 81;
    private static int bandY3 = BallGame.pitchOriginY + 153 - 81;
    private static int bandY4 = BallGame.pitchOriginY + 162 - 81;
    private static int bandY5 = BallGame.pitchOriginY + 172 - 81;
    private static int bandY6 = BallGame.pitchOriginY + 182 - 81;
    private static int bandY7 = BallGame.pitchOriginY + 199 - 81;
    private static int bandY8 = BallGame.pitchOriginY + 230 - 81;
    private static int bandY9 = BallGame.pitchOriginY + 239 - 81;
    private static int lowerBandY1 = 183;
    private static int lowerBandY2 = 191;
    private static int screenBottom = 208;
    private static int scoreDigitX = 13;
    private static int centerX = 88;
    private static int ballStartX = BallGame.centerX + 16 + 8;
    private static int bigFontHeight = 24;
    private static int fixedStepA = 18 << 16;
    private static int hitZoneLeft = (BallGame.centerX + (BallGame.bigFontHeight >> 1)) - (BallGame.fixedStepA >> 1);
    private static int hitZoneRight = BallGame.hitZoneLeft + BallGame.fixedStepA;
    private static int hitZoneCenter = BallGame.centerX + (BallGame.bigFontHeight >> 1);
    /**
     * Width in pixels of the red aim box drawn at centerX; with the 16 px sprite it also fixes
     * hitRightFixed.
     */
    private static int hitZoneWidth = 19;
    private static int spriteSize = 16;
    // positions below are 16.16 fixed point
    private static int hitLeftFixed = BallGame.centerX << 16;
    /**
     * (88 + 19 - 16) << 16, so 91 px.
     */
    private static int hitRightFixed = (BallGame.hitLeftFixed + (BallGame.hitZoneWidth << 16)) - (16 << 16);
    /**
     * 80 px; together with hitWindowHigh (99 px) this is the wider window that scores 125 and in
     * which the pitch can be hit. moveBalls retires any ball that moves below it.
     */
    private static int hitWindowLow = BallGame.hitLeftFixed - (8 << 16);
    private static int hitWindowHigh = BallGame.hitRightFixed + (8 << 16);
    private static int missLineFixed = 87 << 16;
    private static int ballSpawnMax =
        BallGame.hitLeftFixed + ((BallGame.hitZoneWidth - 1) << 16) - (16 << 16);
    /**
     * Pitches thrown this round. spawnBalls increments it, drawBallCounter turns that many slots
     * into holes, and in series mode endRound uses it to pick the speed and to end the series
     * after 20.
     */
    private static int pitchCount = 0;
    /**
     * Set by hideNotify and showNotify; the loop thread reads it on its next frame and opens the
     * pause screen or restarts level loading.
     */
    public static boolean     pauseRequested;
    private static int splashStartMs;
    private static int splashPhase;
    /**
     * Frames left on a loading screen; setState sets it to 20 for states 1 and 3.
     */
    private static int menuTimer;
    /**
     * Screen being shown: 0 splash, 1 menu loading, 2 menu, 3 level loading, 4 play, 5 pause, 6
     * exit, 7 big hit, 8 level end, 9 restart loading, 10 time up, 11 series over, 12 series
     * result, 13 completion.
     */
    private static int gameState;
    /**
     * Screen that a loading or transient screen moves to when it finishes.
     */
    public static int  nextState;
    private static long randomSeed = -739132197L;
    private static Random rng = new Random();
    private static int pendingDelay;
    /**
     * Pixel widths of message entries, measured when a screen is entered so the level end screen
     * can centre its lines by hand; which entry each field holds depends on the state that
     * measured it last.
     */
    private static int wordWidth1;
    private static int wordWidth2;
    private static int wordWidth3;
    private static int wordWidth4;
    private static int wordWidth5;
    private static int wordWidth6;
    private static int wordWidth0;
    /**
     * 1 until the splash phase first shows, 2 for the single call in which the intro image is
     * dropped and the title loaded, then 3 for good.
     */
    private static int splashStage = 1;
    public static Image      splashImage;
    public static Image      menuBackground;
    public static Image      titleImage;
    public static Image      introImage;
    public static Image      numbersImage;
    public static Image      bigNumbersImage;
    public static Image      ballinGameImage;
    private static Image      yellowImage;
    private static Image      redImage;
    private static Image      blueImage;
    private static Image      greenImage;
    private static Image      nameplateImage;
    private static Image      scoreboardImage;
    public static Image      selectionImage;
    public static Image      popupImage;
    private static Image      playerImage;
    private static Image      pitchImage;
    private static Image      ballImage;
    private static Image      comboImage;
    private static Image      hitPicture;
    private static Image      skylineImage;
    private static Image      menuFontImage;
    private static Image      ballHoleImage;
    private static Image      advertImage;
    private static byte[] menuFontData;
    private static int levelNameY = 170;
    private static int levelNameX = 15;
    /**
     * 34 >> 2 = 8; drawTimer draws the clock digits at y 8 + 3 = 11.
     */
    private static int scoreDigitSpacing = BallGame.scoreboardBottom >> 2;
    /**
     * Top of the batting stripe; setupRound sets it to bandY5 + 11 = 114.
     */
    private static int zoneTopY;
    private static int zoneHeightOffset;
    /**
     * Highlighted option on the level end and result screens: 0 replays, 1 returns to the menu.
     */
    private static int endSelection;
    /**
     * With the -15 origin in drawBallCounter, the rightmost ball slot sits at x 133.
     */
    private static int rowStartX = 148;
    private static int topRowY = 181;
    /**
     * 181 + 7 + 3 = 191, ten pixels below the top row.
     */
    private static int bottomRowY = BallGame.topRowY + 7 + 3;
    private static int ballSlotCount;
    private static int popupSlotCount;
    /**
     * Set when an arrow press removed a ball; if still false after the scan, the press matched
     * nothing.
     */
    private static boolean      hitThisFrame = false;
    /**
     * True from the spawn of the round's last sequence ball until endRound; while set, spawnBalls
     * throws the pitch instead of sequence balls.
     */
    private static boolean      atBat = false;
    /**
     * True while the pitch is still owed; spawnBalls clears it as soon as the pitch is spawned.
     */
    private static boolean      pitchReleased = false;
    private static boolean      swingEnabled = false;
    private static boolean      swingStarted = false;
    /**
     * Set when addPower awards the combo bonus. A hit on the pitch then leaves the round open
     * until the hit popup rises far enough to start the big-hit scene, instead of ending the round
     * at once.
     */
    private static boolean      comboComplete = false;
    private static boolean      hitRecorded = false;
    private static boolean      foulFlag = false;
    /**
     * Chooses between the timed level mode (power meter, clock, level name, runs counter) and
     * series mode (20 pitches, streak, ball counter).
     */
    public static boolean       seriesMode = false;
    public static boolean       flyingBall = false;
    public static boolean       menuRequested = false;
    public static boolean       unusedFlag = false;
    /**
     * Cleared when time runs out so the clock stops drawing on the time-up screen; setupRound sets
     * it again.
     */
    public static boolean       showTimer = true;
    /**
     * False during the three one-second ready messages after a round starts; ball spawning and the
     * level clock both wait for it.
     */
    public static boolean       readyShown = false;
    private static byte[]      numbersData;
    private static byte[]      bigNumbersData;
    private static byte[]      playerData;
    private static byte[]      arrowsData;
    private static byte[]      comboData;
    private static int playerX = 88;
    private static int playerY = BallGame.bandY5 + 28 + 7;
    /**
     * Which big-hit picture loadHitPicture shows; setupRound resets it to 0.
     */
    private static int hitPicturePick = 0;
    /**
     * Previous pick; starts at 20, outside 0 to 10, so the first pick is never rejected.
     */
    private static int lastPickIndex = 20;
    /**
     * messageTable entry drawn as the caption under the big-hit picture.
     */
    private static int hitPictureIndex;
    /**
     * Index in animTable where the current animation entry starts.
     */
    private static int animStart;
    /**
     * Index in animTable of the frame number being shown; it starts three past animStart and moves
     * forward as frames advance.
     */
    private static int animEnd;
    private static int animTimeMs;
    /**
     * Entries laid out as: byte offset of the first frame in playerData, frame count, milliseconds
     * per frame, then the frame numbers. Entry 0 is the one-frame batting stance at offset 12,
     * entry 4 is a 20-frame idle loop alternating frames 0 and 1 every 200 ms, and entry 27 is the
     * 8-frame swing 0,1,2,2,2,2,1,0 at 120 ms each, which with base 18 uses offsets 18, 24 and 30.
     */
    private static int[] animTable = {
        12, 1,   5, 0,  0, 20, 200, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
        1,  18,  8, 120, 0,  1,   2,   2,   2,   2,   1, 0
    };
    /**
     * Power from 0 to powerMax (119). Reaching powerThreshold (95) switches the arrow sequence to
     * its bonus part, and is needed to pass a level when time runs out.
     */
    private static int powerMeter = 0;
    /**
     * Consecutive matched balls; a press that matches nothing resets it, and reaching targetCount
     * + 1 awards the combo bonus.
     */
    private static int comboCount = 0;
    /**
     * Off-screen meter image, redrawn only when power changes; drawMeterBar shows as much of it as
     * the current power covers.
     */
    private static Image meterBuffer = Image.createImage(176, 35);
    private static int meterMaxWidth = 125;
    /**
     * Full-screen background with the coloured stripes, painted once per round by drawPitchBands
     * and copied every frame by drawBackground.
     */
    private static Image pitchBuffer = Image.createImage(176, 208);
    /**
     * Per ball slot: x in 16.16, live flag (1 live, 0 free), kind, and miss penalty state (1 costs
     * 2 power when missed, 2 costs nothing). Kinds 0 to 3 are the blue, green, yellow and red
     * arrow balls, 4 is the pitch and 5 is an empty beat that draws nothing.
     */
    private static int[][] ballSprites;
    /**
     * Per popup slot: y in 16.16, live flag and kind; kinds 7, 8 and 9 rise and all others fall.
     */
    private static int[][] popupSprites;
    private static byte[][] countdownDigits;
    private static int roundStartMs;
    /**
     * Next position in arrowsData to spawn.
     */
    private static int sequenceIndex = 0;
    /**
     * Row that every ball travels along and that the fly ball starts from; setupRound sets it to
     * 114 + 8 = 122.
     */
    private static int batY = 0;
    /**
     * Last time stamped by drawTimer or by opening the pause menu; resuming adds nowMs minus this
     * to timerStartMs so the skipped time is not taken off the clock.
     */
    private static int pausedAtMs;
    private static int timerStartMs;
    private static int countdownSec;
    /**
     * Frame time stamped by run before each repaint, truncated to int; every screen measures its
     * own elapsed time against it.
     */
    private static int nowMs;
    /**
     * Copy of readyShown taken when pausing; Continue resumes in place when true and reloads the
     * round when false.
     */
    private static boolean      resumeFlag = true;
    private static int menuStartMs;
    private static int seriesOverStartMs;
    private static int timeUpStartMs;
    private static int bigHitStartMs;
    public static int streak;
    /**
     * Number of counted sequence balls before the pitch comes; a combo needs targetCount + 1
     * matches in a row.
     */
    public static int targetCount;
    /**
     * Gap in pixels the last spawned ball must have moved away from the right edge before the next
     * sequence ball spawns; the pitch needs 3 px more.
     */
    public static int offsetLimit;
    /**
     * Distance in 16.16 pixels that every ball moves left each frame.
     */
    public static int ballSpeed;
    public static int baseSpeed;
    public static int scoreTotal;
    public static int timeLimitSec;
    private static int powerThreshold;
    private static int powerMax = 0;
    /**
     * 1 Continue, 2 Restart, 3 Quit.
     */
    private static int pauseSelection;
    private static String[] menuLabels = {
        "Paused", "Continue", "Restart", "Quit"
    };
    private static int sparePhase = 0;
    private static int missCount = 0;
    public static int      levelIndex;
    /**
     * Bounds of the current level's part of arrowsData, found by setupRound's scan.
     */
    public static int firstSeqIndex = 0;
    public static int lastSeqIndex = 0;
    /**
     * Positions either side of the bonus marker: below powerThreshold the sequence loops from
     * firstSeqIndex up to markerStartIndex, at or above it from markerEndIndex up to lastSeqIndex.
     */
    public static int markerStartIndex = 0;
    public static int markerEndIndex = 0;
    public static int      meterX;
    public static int      gapX;
    /**
     * Counted sequence balls spawned this round; arrow value 0, the empty beat, is not counted.
     */
    private static int roundBalls = 0;
    private static int unusedCounter = 0;
    /**
     * Slot of the most recently spawned sequence ball, whose x sets the spacing for the next
     * spawn.
     */
    private static int lastBallSlot = 0;
  public static byte[][] levelNames;
  /**
   * Length-prefixed text rows: byte 0 holds the length and the characters follow from index 1,
   * which is why every draw passes offset 1 and row[0] & 0xff.
   */
  public static byte[][] messageTable;
    /**
     * Position in 16.16 of the ball in the big-hit scene.
     */
    private static int runOffsetX = 0;
    private static int runOffsetY = 0;
    /**
     * Position in 16.16 of the fly ball after a hit.
     */
    private static int flyX = 0;
    private static int flyY = 0;
    private static int runVelX = 23 << 16;
    /**
     * 23 << 15 is 11.5 px per frame for the fly ball.
     */
    private static int flyVelX = 23 << 15;
    /**
     * Upward step per frame shared by the fly ball and the big-hit ball; setState(7) changes it to
     * 4 px.
     */
    private static int gravity = 5 << 16;
    private static int restartStartMs;
  /**
   * 0 bling, 1 cheer, 2 swing, 3 music; entries stay null if loading stops early.
   */
  public static Player[] soundPlayers;
  /**
   * Index of the player last started, or -1 when none.
   */
  public static int  currentSound;
  public static boolean soundEnabled = false;

  /**
   * Builds everything before the loop starts: key map, sprite slot arrays, the menu screen, the
   * splash images and the message table. It ends in state 0 with nextState 2, and only then sets
   * ready.
   */
  public BallGame(MIDlet midlet1)
  {
    randomSeed += System.currentTimeMillis();
    meterX = 52;
    setFullScreenMode(true);
    midlet = midlet1;
    loadSounds();
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    keyMap = new byte[256];
    scratchBytes = new byte[4];
    ballSlotCount = 11;
    popupSlotCount = 10;
    ballSprites = new int[ballSlotCount][4];
    popupSprites = new int[popupSlotCount][4];
    menu = new MenuScreen(this);

    for(int i = 0; i < 256; i++)
    {
      keyMap[i] = 0;
    }

    // Digit keys map to directions and 5 to fire: 2 up (4), 8 down (8), 4 left (1), 6 right (2).
    keyMap[KEY_NUM2] = 4;
    keyMap[KEY_NUM8] = 8;
    keyMap[KEY_NUM4] = 1;
    keyMap[KEY_NUM6] = 2;
    keyMap[KEY_NUM5] = 16;
    // navigation and soft keys arrive as negative codes, masked to their low byte
    keyMap[253] = 1;
    keyMap[252] = 2;
    keyMap[255] = 4;
    keyMap[254] = 8;
    keyMap[251] = 16;
    // -6 masks to 250 and gives bit 64, which handleSwing accepts as a swing.
    keyMap[250] = 64;
    // -7 masks to 249 and gives bit 32, which opens the pause menu during play and confirms on the
    // end screens.
    keyMap[249] = 32;

        try
        {
            splashImage = Image.createImage("/ddl.png");
            introImage = Image.createImage("/p1.png");
            // menu.bin is loaded first because getItemCount and loadItem work from
            // MenuScreen.menuData; each message is then copied into its own 50-byte row.
            MenuScreen.menuData = loadResource("/menu.bin", 4304);
            int count = MenuScreen.getItemCount(1);
            messageTable = new byte[count][50];
            for(int i = 0; i < count; i++)
            {
                MenuScreen.loadItem(1, i, messageTable[i]);
            }
        }
        catch(Exception exception)
        {
            System.out.println("Exception loading splash images " + exception);
        }
        // The splash runs first; the splash and loading chain ends at nextState 2, the menu.
        nextState = 2;
        setState(0);
        ready = true;
    }

    /**
     * Synchronized with stopThread so that two calls cannot start two loops.
     */
    public synchronized void startThread()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public synchronized void stopThread()
    {
        gameThread = null;
    }

    /**
     * Reads until length bytes have arrived or the stream ends; read may return fewer bytes than
     * asked, hence the loop. Any exception stops the loop silently, so a failed read leaves the
     * rest of the buffer as it was.
     */
    private static void readFully(InputStream inputstream, byte[] buffer, int offset, int length)
    throws Exception
    {
        try
        {
            int k;
            for(; length > 0 && (k = inputstream.read(buffer, offset, length)) >= 0; length -= k)
            {
                offset += k;
            }
        }
        catch(Exception exception) {}
    }

    /**
     * Returns a new buffer of exactly size bytes; a shorter resource leaves the tail zero. For a
     * missing resource getResourceAsStream returns null, the close call then throws, and the
     * result is null.
     */
    public static byte[] loadResource(String name, int size)
    {
        byte[] data;
        try
        {
            InputStream inputstream = midlet.getClass().getResourceAsStream(name);
            data = new byte[size];
            readFully(inputstream, data, 0, size);
            inputstream.close();
        }
        catch(Exception exception)
        {
            data = null;
        }
        return data;
    }

    /**
     * Called when the canvas leaves the screen. In play it asks the loop to open the pause menu
     * and records whether the ready countdown had ended; during level loading it makes the game
     * open paused once loading finishes.
     */
    public void hideNotify()
    {
        if(gameState == 4)
        {
            resumeFlag = readyShown;
            pauseRequested = true;
        }

        if(gameState == 3)
        {
            nextState = 5;
        }
    }

    public void showNotify()
    {
        // Drops any key still marked as held across the interruption.
        keyState = 0;

        if(gameState == 4)
        {
            pauseRequested = true;
        }

        if(gameState == 3)
        {
            nextState = 5;
        }

        if(menu != null)
        {
            MenuScreen.dirty = 10;
        }
    }

    public void keyRepeated(int keyCode)
    {
    }

    /**
     * Clears every bit, not only the released key's, so only one key is tracked at a time.
     */
    public void keyReleased(int keyCode)
    {
        keyState = 0;
    }

    /**
     * Masking keeps negative codes in range: -1 becomes index 255.
     */
    public void keyPressed(int keyCode)
    {
        keyState = keyMap[keyCode & 0xff] & 0xff;
    }

    /**
     * Sums glyph widths. The first 256 bytes of fontData map a character to a glyph number and the
     * table from 256 holds four bytes per glyph, width first. A character mapped to 255 has no
     * glyph and is measured as glyph 0; glyph 3's width is read from fontData[268].
     */
    public static int measureText(byte[] text, int offset, int length, byte[] fontData)
    {
        int k = 0;
        int width = 0;
        for(int l = 0; l < length; l++)
        {
            k = fontData[text[l + offset] & 0xff] & 0xff;
            if(k == 255)
            {
                k = 0;
            }
            width += fontData[(k << 2) + 0 + 256];
        }

        return width;
    }

  /**
   * Same as measureText for a char array; only the low byte of each char selects the glyph.
   */
  public static int measureChars(char chars[], int offset, int length,
                                 byte[] fontData)
  {
    int k = 0;
    int width = 0;
    for(int l = 0; l < length; l++)
    {
            k = fontData[chars[l + offset] & 0xff] & 0xff;
            if(k == 255)
            {
                k = 0;
            }

        width += fontData[(k << 2) + 0 + 256];
    }

    return width;
  }

    /**
     * Blits each glyph from a font sheet by clipping to the glyph's cell and shifting the sheet so
     * that glyph lands at the pen. It leaves the clip set to the last glyph, so callers set their
     * own clip before drawing anything else.
     */
    public static void drawText(Graphics graphics, byte[] text, int offset, int length, int x, int y, int anchor,
                                byte[] fontData, Image fontImage)
    {
        int width = 0;

        // Anchor 20 (TOP|LEFT) draws from x, anchor 17 (TOP|HCENTER) centres on x, and any other
        // value right-aligns on x.
        if(anchor != 20)
        {
            // Centring needs the full width first: a 40 px string at x 88 with anchor 17 starts at
            // 68.
            width = measureText(text, offset, length, fontData);

            if(anchor == 17)
            {
                x -= width >> 1;

            }
            else
            {
                x -= width;

            }
        }

    // All glyphs stand on y + fontData[297] and are raised by their own height, so glyphs of mixed
    // heights share a bottom edge.
    int baseline = y + fontData[297];
        for(int j1 = 0; j1 < length; j1++)
        {
            int c = fontData[text[j1 + offset] & 255] & 255;

            if(c != 255)
            {
                // four bytes per glyph: width, height, x and y in the font image
                int glyph = 256 + (c << 2);
                // Re-deriving y from the baseline for every glyph keeps the caller's y from
                // drifting between glyphs.
                int height = fontData[glyph + 1];
                y = baseline - height;

                // The clip is the glyph's width and height at the pen position, so only that glyph
                // of the sheet shows.
                graphics.setClip(x, y, fontData[glyph + 0], fontData[glyph + 1]);
                // The sheet is shifted left and up by the glyph's source x and y so the glyph sits
                // under the clip.
                graphics.drawImage(fontImage, x - (fontData[glyph + 2] & 255), y - (fontData[glyph + 3] & 255), 20);
                // A glyph advances width - 1 plus the x++ below, exactly its width, which matches
                // measureText. Blue-font glyphs get one extra pixel each, which measureText does
                // not count.
                if (fontImage == MenuScreen.blueFontImage)
                    x += fontData[glyph + 0];
                else
                    x += fontData[glyph + 0]-1;
            }
            else
            {
                // A character without a glyph advances by glyph 0's width.
                x += fontData[256] - 1;
            }

            x++;
        }

    }

  /**
   * Creates and prefetches the four players once at start; a failure at any step skips the rest,
   * leaving later players null or not prefetched.
   */
  private static void loadSounds()
  {
    try
    {
      soundPlayers = new Player[4];
      soundPlayers[0] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bling.wav"), "audio/x-wav");
      soundPlayers[1] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/cheer.wav"), "audio/x-wav");
      soundPlayers[2] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/swing.wav"), "audio/x-wav");
      soundPlayers[3] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"), "audio/midi");
      currentSound = -1;
      soundPlayers[0].prefetch();
      soundPlayers[1].prefetch();
      soundPlayers[2].prefetch();
      soundPlayers[3].prefetch();
    }
    catch(Exception exception)
    {
      System.out.println(" SOUND PROBLEM");
    }
  }

  public static void playSound(int soundIndex, boolean loop)
  {
    // Nothing plays while MenuScreen.soundOption is 0. Only one player runs at a time, and the
    // current one is stopped first.
    if(MenuScreen.soundOption == 0) {
      return;
    }
    // Guards against players that failed to load.
    if(soundPlayers == null || soundPlayers[soundIndex] == null)
      return;
    try
    {
      if(currentSound >= 0)
        soundPlayers[currentSound].stop();
    }
    catch(Exception exception) { }
    try
    {
      // A loop count of -1 repeats without end; 1 plays once.
      if(loop)
        soundPlayers[soundIndex].setLoopCount(-1);
      else
        soundPlayers[soundIndex].setLoopCount(1);
      soundPlayers[soundIndex].start();
    }
    catch(Exception exception) { }
    // Recorded even if start threw, so the next call still tries to stop it.
    currentSound = soundIndex;
  }

  public static void stopSound()
  {
    try
    {
      if(currentSound >= 0)
        soundPlayers[currentSound].stop();
      currentSound = -1;
    }
    catch(Exception exception) { }
  }

    /**
     * One frame per pass: sleep, handle pause requests, stamp nowMs, then repaint and
     * serviceRepaints so paint completes before the next pass. All game logic runs inside paint,
     * so a frame lasts the 45 ms sleep plus drawing time.
     */
    public void run()
    {

        do
        {
            try
            {
                Thread.sleep(45L);
                Thread.yield();
            }
            catch(Exception exception) { }

            // A pause during play goes to state 5 with nextState 4, remembering whether the ready
            // countdown had finished.
            if(gameState == 4 && pauseRequested)
            {
                resumeFlag = readyShown;
                pauseRequested = false;
                nextState = 4;
                setState(5);
            }

            // Covers a request that arrived in another state and a canvas no longer shown. During
            // level loading, loading starts over and then opens the pause screen; resumeFlag false
            // means Continue there reloads the round.
            if(pauseRequested || !isShown())
            {
                pauseRequested = false;

                if(gameState == 3)
                {
                    nextState = 5;
                    resumeFlag = false;
                    setState(3);
                }
            }

            // Truncating to int keeps differences correct: subtraction wraps, so elapsed times
            // survive overflow of the cast.
            nowMs = (int)System.currentTimeMillis();
            repaint();
            // Waits for paint so the next frame's logic never overlaps this one's.
            serviceRepaints();

            // State 6 is the exit: the loop stops and the MIDlet is destroyed.
            if(gameState == 6)
            {
                stopThread();
                midlet.notifyDestroyed();
            }
        }
        while(gameThread != null);
    }

    /**
     * Each screen updates its own state while drawing, so one repaint is one game step for
     * whatever screen is current.
     */
    public void paint(Graphics graphics)
    {
        if(!ready)
            return;

        switch(gameState)
        {
            case 0:
                drawSplash(graphics);
                break;

            case 1:
                updateMenuLoading(graphics);
                break;

            case 2:
                // The menu reads the key, then keyState is cleared so a press counts for one
                // frame.
                MenuScreen.checkCheat(keyState);
                MenuScreen.renderFrame(graphics, keyState);
                keyState = 0;
                break;

            case 3:
                updateLevelLoading(graphics);
                break;

            case 4:
                // Play draws current positions first, then drawGameFrame moves everything for the
                // next frame.
                drawGameScene(graphics);
                drawGameFrame(graphics);
                break;


            // Pause draws the scene without updating it, so balls, popups and the clock stay
            // frozen under the menu.
            case 5:
                if(seriesMode) {
                    drawBackground(graphics);
                    drawBallsInFlight(graphics);
                    animatePlayer(graphics);
                    drawRightBanner(graphics);
                    drawAimMarker(graphics);
                    drawScoreboardCounters(graphics);
                    drawBallCounter(graphics);
                    drawFly(graphics);
                    drawPopups(graphics);

                } else {
                    drawBackground(graphics);
                    drawMeterBar(graphics);
                    drawTopBanner(graphics);
                    drawBallsInFlight(graphics);
                    animatePlayer(graphics);
                    drawLevelName(graphics);
                    drawRunsCounter(graphics);
                    drawFly(graphics);
                    drawPopups(graphics);

                }
                drawPauseMenu(graphics);

                break;


            case 7:
                // The big-hit ball moves after each draw.
                drawBigHitScene(graphics);
                moveBigHitBall();
                break;

            case 8:
                drawLevelEndScreen(graphics);
                break;

            case 9:
                updateRestartScreen(graphics);
                break;

            case 10:
                // The time-up screen redraws the last scene without moving anything, with the
                // message on top.
                drawGameScene(graphics);
                drawTimeUp(graphics);
                break;

            case 11:
                drawSeriesOver(graphics);
                break;

            case 12:
                drawResultScreen(graphics);
                break;

            case 13:
                drawCompletionScreen(graphics);
                break;

        }
    }

    /**
     * Switches screens, clears keyState so the key that caused the switch does nothing on the new
     * screen, and loads what the new screen draws. Several states reload the menu font because
     * releaseImages may have dropped it. States 8, 12 and 13 release the play images, so returning
     * to play needs a fresh setupRound, which the restart screen (state 9) provides.
     */
    public static void setState(int state)
    {
        keyState = 0;
        gameState = state;
        switch(state)
        {
            default:
                break;

            case 0:
                splashStartMs = (int)System.currentTimeMillis();
                splashPhase = 0;
                return;
            case 3:
            case 1:
                // Both loading screens count 20 frames before loading.
                menuTimer = 20;

                try
                {
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                }
                catch(Exception exception)
                {
                    System.out.println(" Exception loading menu " + exception);
                }
                return;
            case 4:
                // Returning to play drops the big-hit pictures left by state 7.
                hitPicture = null;
                skylineImage = null;
                return;
            case 5:
                // Pause opens with Continue highlighted.
                pauseSelection = 1;

                try
                {
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                }
                catch(Exception exception1)
                {
                    System.out.println(" Exception loading menu " + exception1);
                }
                return;
            case 7:
                playSound(1, false);
                bigHitStartMs = nowMs;
                loadHitPicture();
                runOffsetX = 0;
                // The scene's ball starts at y 156 and moves 9 px right and 4 px up each frame,
                // via moveBigHitBall after every drawBigHitScene.
                runOffsetY = 156 << 16;
                runVelX = 9 << 16;
                gravity = 4 << 16;

                try
                {
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                }
                catch(Exception exception2)
                {
                    System.out.println(" Exception loading menu " + exception2);
                }
                return;
            case 8:
                menuStartMs = nowMs;

                try
                {
                    releaseImages(true);
                    menuBackground = Image.createImage("/mbg.png");
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                    popupImage = Image.createImage("/popup.png");
                    selectionImage = Image.createImage("/selection.png");
                }
                catch(Exception exception3)
                {
                    System.out.println(" Exception loading menu " + exception3);
                }
                // Widths of rows 0 to 6 let the level end screen centre its lines as x = 88 -
                // width / 2.
                wordWidth1 = measureText(messageTable[1], 1, messageTable[1][0] & 0xff, menuFontData);
                wordWidth2 = measureText(messageTable[2], 1, messageTable[2][0] & 0xff, menuFontData);
                wordWidth3 = measureText(messageTable[3], 1, messageTable[3][0] & 0xff, menuFontData);
                wordWidth4 = measureText(messageTable[4], 1, messageTable[4][0] & 0xff, menuFontData);
                wordWidth5 = measureText(messageTable[5], 1, messageTable[5][0] & 0xff, menuFontData);
                wordWidth6 = measureText(messageTable[6], 1, messageTable[6][0] & 0xff, menuFontData);
                wordWidth0 = measureText(messageTable[0], 1, messageTable[0][0] & 0xff, menuFontData);
                return;
            case 9:
                try
                {
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                }
                catch(Exception exception4)
                {
                    System.out.println(" Exception loading menu " + exception4);
                }
                return;
            case 10:
                timeUpStartMs = nowMs;
                showTimer = false;

                try
                {
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                }
                catch(Exception exception5)
                {
                    System.out.println(" Exception loading menu " + exception5);
                }
                wordWidth1 = measureText(messageTable[7], 1, messageTable[7][0] & 0xff, menuFontData);
                return;
            case 11:
                seriesOverStartMs = nowMs;

                try
                {
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                }
                catch(Exception exception6)
                {
                    System.out.println(" Exception loading menu " + exception6);
                }
                return;
            case 12:
                try
                {
                    releaseImages(true);
                    menuBackground = Image.createImage("/mbg.png");
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                    popupImage = Image.createImage("/popup.png");
                    selectionImage = Image.createImage("/selection.png");
                    bigNumbersImage = Image.createImage("/bigNumbers.png");
                    bigNumbersData = loadResource("/bigNumbers.bin", 296);
                }
                catch(Exception exception7)
                {
                    System.out.println(" Exception loading menu " + exception7);
                }
                seriesOverStartMs = nowMs;
                countdownDigits = new byte[2][10];
                countdownDigits[0][0] = 1;
                countdownDigits[1][0] = (byte)streak;
                // Replay is highlighted first.
                endSelection = 0;

                return;

            case 13:

                menuStartMs = nowMs;

                try
                {
                    releaseImages(true);
                    menuBackground = Image.createImage("/mbg.png");
                    menuFontImage = Image.createImage("/menuFont.png");
                    menuFontData = loadResource("/menuFont.bin", 464);
                    popupImage = Image.createImage("/popup.png");
                    selectionImage = Image.createImage("/selection.png");
                }
                catch(Exception exception3)
                {
                    System.out.println(" Exception loading menu " + exception3);
                }
                wordWidth1 = measureText(messageTable[31], 1, messageTable[31][0] & 0xff, menuFontData);
                wordWidth2 = measureText(messageTable[32], 1, messageTable[32][0] & 0xff, menuFontData);
                wordWidth3 = measureText(messageTable[33], 1, messageTable[33][0] & 0xff, menuFontData);
                wordWidth5 = measureText(messageTable[34], 1, messageTable[34][0] & 0xff, menuFontData);
                return;

        }
    }

    /**
     * With the values state 7 sets, the ball moves 9 px right and 4 px up per frame: after 20
     * frames it sits at (180, 76).
     */
    private static void moveBigHitBall()
    {
        runOffsetX += runVelX;
        runOffsetY -= gravity;
    }

    /**
     * Shows the loading message for 2 s after restartStartMs, then rebuilds the round from
     * scratch: images are released, setupRound reloads them and resets round state, and the clock
     * restarts before nextState is entered.
     */
    private static void updateRestartScreen(Graphics graphics)
    {

        drawLoadingMessage(graphics);
        if(nowMs - restartStartMs > 2000)  {

            releaseImages(true);
            setupRound(true);
            resetTimer();
            setState(nextState);
        }
    }

    /**
     * Chooses and loads the big-hit picture and its caption. setupRound sets hitPicturePick to 0,
     * which differs from the previous pick, so the first big hit of a round shows picture 0
     * (bighit11); later ones draw from 1 to 10 and redraw until the pick differs from the last
     * one.
     */
    private static void loadHitPicture()
    {
        // randomRange(1, 11) gives 1 to 10.
        for(; hitPicturePick == lastPickIndex; hitPicturePick = randomRange(1, 11)) { }

        lastPickIndex = hitPicturePick;
        try
        {
            skylineImage = Image.createImage("/skyline.png");

            switch(hitPicturePick)
            {
                case 0:
                    hitPicture = Image.createImage("/bighit11.png");
                    hitPictureIndex = 27;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 1:
                    hitPicture = Image.createImage("/bighit1.png");
                    hitPictureIndex = 17;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 2:
                    hitPicture = Image.createImage("/bighit2.png");
                    hitPictureIndex = 18;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 3:
                    hitPicture = Image.createImage("/bighit3.png");
                    hitPictureIndex = 19;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 4:
                    hitPicture = Image.createImage("/bighit4.png");
                    hitPictureIndex = 20;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 5:
                    hitPicture = Image.createImage("/bighit5.png");
                    hitPictureIndex = 21;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 6:
                    hitPicture = Image.createImage("/bighit6.png");
                    hitPictureIndex = 22;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 7:
                    hitPicture = Image.createImage("/bighit7.png");
                    hitPictureIndex = 23;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 8:
                    hitPicture = Image.createImage("/bighit8.png");
                    hitPictureIndex = 24;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 9:
                    hitPicture = Image.createImage("/bighit9.png");
                    hitPictureIndex = 25;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;

                case 10:
                    hitPicture = Image.createImage("/bighit10.png");
                    hitPictureIndex = 26;
                    wordWidth1 = measureText(messageTable[17], 1, messageTable[17][0] & 0xff, menuFontData);
                    break;
            }
        }
        catch(Exception exception)
        {
            System.out.println(" EXCEPTION loading Hit pictures=" + exception);
        }
    }

    /**
     * Fills the screen and centres message 39 at (88, 104); the clip is reset first because the
     * previous frame may have left a small one.
     */
    private static void drawLoadingMessage(Graphics graphics)
    {

        graphics.setColor(6331392);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(0xffffff);
    drawText(graphics, messageTable[39], 1, messageTable[39][0] & 0xff, BallGame.centerX, 104, 17, menuFontData, menuFontImage);

    }

    /**
     * After 21 frames (menuTimer from 20 down to -1) frees the menu, loads the round and enters
     * nextState, which is play or, after an interruption, pause.
     */
    private static void updateLevelLoading(Graphics graphics)
    {

        drawLoadingMessage(graphics);
        menuTimer--;

    if(menuTimer < 0)
    {
      MenuScreen.unloadMenu();
      setupRound(true);
      resetTimer();
      setState(nextState);
    }
    }

    /**
     * After 21 frames releases play images, loads the menu and enters nextState.
     */
    private static void updateMenuLoading(Graphics graphics)
    {

        drawLoadingMessage(graphics);
        menuTimer--;

        if(menuTimer < 0)
        {
            releaseImages(true);
            MenuScreen.loadMenu();
            System.gc();
            setState(nextState);
        }
    }

    /**
     * Three phases of 2 s: intro image on white, splash image on black, then the title. Entering
     * phase 1 also sets splashStage 2, which in the same call drops the intro image and loads the
     * title so it is ready for phase 2.
     */
    private static void drawSplash(Graphics graphics)
    {
        int height = 104;
        int k = 0;
        if(splashPhase == 0)
        {

            graphics.setGrayScale(255);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(introImage, BallGame.centerX, height, Graphics.VCENTER | Graphics.HCENTER);
        }

        if(splashPhase == 1)
        {

            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(splashImage, BallGame.centerX, height, Graphics.VCENTER | Graphics.HCENTER);

            if(splashStage == 1)
            {
                splashStage = 2;
            }

        }

        if(splashStage == 2)
        {
            introImage = null;
            System.gc();
            try
            {
                titleImage = Image.createImage("/title.png");
            }
            catch(Exception exception)
            {
                System.out.println("Exception loading m_menuTITLEImage " + exception);
            }
            splashStage = 3;
        }


        if(splashPhase == 2)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(titleImage, BallGame.centerX, k, 17);
        }

        // Phases advance every 2 s from splashStartMs; reaching phase 3 frees the splash images
        // and starts menu loading (state 1).
        if((int)System.currentTimeMillis() - splashStartMs > 2000)
        {
            splashStartMs = (int)System.currentTimeMillis();
            splashPhase++;

            if(splashPhase == 3)
            {
                splashImage = null;
                titleImage = null;
                System.gc();
                setState(1);
            }
        }
    }

    /**
     * Prepares a round: sets the batting row, paints the background buffer, loads every play image
     * and table, finds the level's part of the arrow sequence and resets score, combo, counters
     * and animation. An exception anywhere skips everything after it without notice, so later
     * fields keep their old values.
     */
    private static void setupRound(boolean flag)
    {

        try
        {

            // The switch value is constant, so only case 56 runs: zoneTopY = 103 + 11 = 114 and
            // batY = 122.
            switch(56)
            {
                case 38:
                    zoneHeightOffset = 6;
                    zoneTopY = BallGame.bandY5 + BallGame.zoneHeightOffset;
                    batY = BallGame.zoneTopY + 8;
                    break;

                case 56:
                    zoneHeightOffset = 11;
                    zoneTopY = BallGame.bandY5 + BallGame.zoneHeightOffset;
                    batY = BallGame.zoneTopY + 8;
                    break;

                case 90:
                    zoneHeightOffset = 0;
                    zoneTopY = BallGame.bandY5 + BallGame.zoneHeightOffset;
                    batY = BallGame.zoneTopY + 8;
                    break;

                default:
                    System.out.println("zero ");
            }



            // Must follow the zone setup, because drawPitchBands paints the batting stripe from
            // zoneTopY.
            drawPitchBands();
            redrawMeter();
            atBat = false;
            // The pitch becomes due once spawnBalls sets atBat.
            pitchReleased = true;

            playerImage = Image.createImage("/player.png");
            comboImage = Image.createImage("/combo.png");
            nameplateImage = Image.createImage("/nameplate.png");
            menuFontImage = Image.createImage("/menuFont.png");
            menuFontData = loadResource("/menuFont.bin", 464);

            if(seriesMode){
                scoreboardImage = Image.createImage("/seriesScoreboard.png");
                ballHoleImage = Image.createImage("/ballHole.png");
                numbersImage = Image.createImage("/numbers.png");
                numbersData = loadResource("/numbers.bin", 296);
                // Series mode starts at the menu's starting speed; level mode keeps the ballSpeed
                // already set.
                ballSpeed = MenuScreen.startSpeed;

            } else {
                scoreboardImage = Image.createImage("/batMeter.png");
                menuFontImage = Image.createImage("/menuFont.png");
                menuFontData = loadResource("/menuFont.bin", 464);

            }

            yellowImage = Image.createImage("/yellow.png");
            redImage = Image.createImage("/red.png");
            blueImage = Image.createImage("/blue.png");
            greenImage = Image.createImage("/green.png");
            powerThreshold = 95;
            powerMax = 119;
            pitchImage = Image.createImage("/pitch.png");
            ballImage = Image.createImage("/ball.png");
            advertImage = Image.createImage("/advert.png");
            bigNumbersImage = Image.createImage("/bigNumbers.png");
            ballinGameImage = Image.createImage("/ballinGame.png");
            menuFontImage = Image.createImage("/menuFont.png");
            menuFontData = loadResource("/menuFont.bin", 464);
            bigNumbersData = loadResource("/bigNumbers.bin", 296);
            playerData = loadResource("/player.bin", 36);
            comboData = loadResource("/combo.bin", 32);
            arrowsData = loadResource("/arrows.bin", 2863);
            selectionImage = Image.createImage("/selection.png");
            powerMeter = 0;
            roundBalls = 0;

            // Frees every ball slot; popup slots are freed just below.
            for(int i = 0; i < ballSlotCount; i++)
            {
                ballSprites[i][1] = 0;
                ballSprites[i][0] = 0;
            }

            for(int k1 = 0; k1 < popupSlotCount; k1++)
            {
                popupSprites[k1][1] = 0;
            }

            firstSeqIndex = 0;
            int index = 0;
            // -35 marks the bonus part of the sequence, -1 ends each level's part
            for(int j1 = 0; j1 < 2863; j1++)
            {
                // The last -35 seen before the chosen level's terminator sets the bonus bounds.
                if(arrowsData[j1] == -35)
                {
                    markerStartIndex = j1 - 1;
                    markerEndIndex = j1 + 1;
                }

                if(arrowsData[j1] == -1)
                {

                    // Each -1 ends one level's part: for level 2 the loop stops at the third -1,
                    // leaving firstSeqIndex just after the second and lastSeqIndex just before the
                    // third.
                    lastSeqIndex = j1 - 1;
                    index++;

                    if(levelIndex == index - 1)
                    {

                        break;
                    }

                    firstSeqIndex = j1 + 1;
                }
            }

            sequenceIndex = firstSeqIndex;
            scoreTotal = 0;
            roundStartMs = (int)System.currentTimeMillis();
            comboCount = 0;
            menuRequested = false;
            comboComplete = false;
            pitchCount = 0;
            // baseSpeed keeps the round's starting speed.
            baseSpeed = ballSpeed;
            streak = 0;
            // Idle animation entry.
            animStart = 4;
            animEnd = animStart + 3;
            animTimeMs = nowMs;
            flyingBall = false;
            showTimer = true;
            // The ready countdown runs before any ball spawns.
            readyShown = false;
            hitPicturePick = 0;


        }
        catch(Exception exception2)
        {
        }


    }

    /**
     * Drops every play and menu image and table so the collector can reclaim them before the next
     * screen loads its own; the flag is not read.
     */
    private static void releaseImages(boolean flag)
    {
        yellowImage = null;
        redImage = null;
        blueImage = null;
        greenImage = null;
        nameplateImage = null;
        scoreboardImage = null;
        hitPicture = null;
        playerImage = null;
        pitchImage = null;
        advertImage = null;
        ballImage = null;
        comboImage = null;
        numbersImage = null;
        selectionImage = null;
        popupImage = null;
        bigNumbersImage = null;
        ballinGameImage = null;
        numbersData = null;
        bigNumbersData = null;
        playerData = null;
        comboData = null;
        arrowsData = null;
        menuFontData = null;
        ballHoleImage = null;
        menuBackground = null;
        menuFontImage = null;
        skylineImage = null;
        numbersData = null;
        bigNumbersData = null;
        playerData = null;
        comboData = null;
        arrowsData = null;
        System.gc();
    }

    private static void resetTimer()
    {
        timerStartMs = (int)System.currentTimeMillis();
    }

    /**
     * Balls move before spawnBalls measures spacing from the last ball, and before handleSwing
     * tests positions, so both use this frame's positions.
     */
    private static void drawGameFrame(Graphics graphics)
    {
        moveBalls();
        spawnBalls(graphics);
        handleSwing();
        checkPitch();
        movePopups();
        updateFly();
    }

    /**
     * Draws one frame of play from back to front, so later layers cover earlier ones: background,
     * meter or banner, balls, batter, labels, fly ball and popups.
     */
    private static void drawGameScene(Graphics graphics)
    {
        if(seriesMode) {
            drawBackground(graphics);
            drawBallsInFlight(graphics);
            animatePlayer(graphics);
            drawRightBanner(graphics);
            drawAimMarker(graphics);
            drawScoreboardCounters(graphics);
            drawBallCounter(graphics);
            drawFly(graphics);
            drawPopups(graphics);

        }  else {
            drawBackground(graphics);
            drawMeterBar(graphics);
            drawTopBanner(graphics);
            drawBallsInFlight(graphics);

            if(showTimer)
                drawTimer(graphics);

            animatePlayer(graphics);
            drawLevelName(graphics);
            drawRunsCounter(graphics);
            drawFly(graphics);
            drawPopups(graphics);

        }

    }

    /**
     * The levelNames entry must hold at least 20 bytes, since exactly 20 characters are drawn.
     */
    private static void drawLevelName(Graphics graphics)
    {
    byte[] data = levelNames[levelIndex];
    drawText(graphics, data, 0, 20, levelNameX, levelNameY , 20, MenuScreen.blueFontData, MenuScreen.blueFontImage);
    }

    /**
     * Plays the swing entry; when it ends, animatePlayer returns to idle entry 4.
     */
    private static void startSwing()
    {
        animStart = 27;
        animEnd = animStart + 3;
    }

    /**
     * Shown after the final level is passed; fire or bit 32 returns to the menu through the
     * loading screen.
     */
    private static void drawCompletionScreen(Graphics graphics)
    {
        int offset = 0;

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(menuBackground, 0, 0, 20);

        drawText(graphics, messageTable[31], 1, messageTable[31][0] & 0xff, BallGame.centerX, 42 + offset, 17, menuFontData, menuFontImage);
        drawText(graphics, messageTable[32], 1, messageTable[32][0] & 0xff, BallGame.centerX, 54 + offset, 17, menuFontData, menuFontImage);
        drawText(graphics, messageTable[33], 1, messageTable[33][0] & 0xff, BallGame.centerX, 66 + offset, 17, menuFontData, menuFontImage);
        drawText(graphics, messageTable[34], 1, messageTable[34][0] & 0xff, BallGame.centerX, 80 + offset, 17, menuFontData, menuFontImage);
        graphics.setClip(0, 132, 62, 76);
        graphics.drawImage(popupImage, 0, 208, 36);
        graphics.setColor(0);
        graphics.drawRect(0, 134, 60, 76);
        drawText(graphics, messageTable[13], 1, messageTable[13][0] & 0xff, 99, 145, 20, menuFontData, menuFontImage);
        drawText(graphics, messageTable[28], 1, messageTable[28][0] & 0xff, 110, 198, 20, menuFontData, menuFontImage);
        graphics.setClip(72, 145, 29, 11);
        graphics.drawImage(selectionImage, 101, 145, 24);

        if((keyState & 0x10) != 0 || (keyState & 0x20) != 0)
        {
            keyState = 0;
            nextState = 2;
            setState(1);
            menuRequested = true;
        }
    }

    /**
     * Shows the passed or failed messages for the level, then offers replay (0) or menu (1).
     * Replay goes through the restart screen, which reloads the round, because setState(8)
     * released the play images.
     */
    private static void drawLevelEndScreen(Graphics graphics)
    {
        int offset = 0;

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(menuBackground, 0, 0, 20);

        offset = 5;

        if(MenuScreen.levelStatus[levelIndex] == 1)
        {

            drawText(graphics, messageTable[0], 1, messageTable[0][0] & 0xff, BallGame.centerX - (wordWidth0 >> 1), 49, 20, menuFontData, menuFontImage);
            drawText(graphics, messageTable[1], 1, messageTable[1][0] & 0xff, BallGame.centerX - (wordWidth1 >> 1), BallGame.horizonY - 96 + offset, 20 , menuFontData, menuFontImage);
            drawText(graphics, messageTable[2], 1, messageTable[2][0] & 0xff, BallGame.centerX - (wordWidth2 >> 1), 69 + offset * 2, 20 , menuFontData, menuFontImage);
            graphics.setClip(0, 132, 62, 76);
            graphics.drawImage(popupImage, 0, 208, 36);
            graphics.setColor(0);
            graphics.drawRect(0, 134, 60, 76);

        }
        else
        {
            drawText(graphics, messageTable[4], 1, messageTable[4][0] & 0xff, BallGame.centerX - (wordWidth4 >> 1), 49, 20, menuFontData, menuFontImage);
            drawText(graphics, messageTable[5], 1, messageTable[5][0] & 0xff, BallGame.centerX - (wordWidth5 >> 1), 64 + offset, 20, menuFontData, menuFontImage);
            drawText(graphics, messageTable[6], 1, messageTable[6][0] & 0xff, BallGame.centerX - (wordWidth6 >> 1), 79 + offset * 2, 20, menuFontData, menuFontImage);
            graphics.setClip(0, 133, 62, 76);
            graphics.drawImage(popupImage, 0, 208, 36);
            graphics.setColor(0);
            graphics.drawRect(0, 133, 60, 75);
        }
        drawText(graphics, messageTable[11], 1, messageTable[11][0] & 0xff, BallGame.centerX + 16, BallGame.horizonY - 25,  20, menuFontData, menuFontImage);
        drawText(graphics, messageTable[13], 1, messageTable[13][0] & 0xff, BallGame.centerX + 16, BallGame.horizonY - 10,  20, menuFontData, menuFontImage);
        drawText(graphics, messageTable[28], 1, messageTable[28][0] & 0xff, 115, 198, 20, menuFontData, menuFontImage);

        // Up picks replay, down picks menu.
        if((keyState & 4) != 0)
        {
            endSelection = 0;
            keyState = 0;
        }

        if((keyState & 8) != 0)
        {
            endSelection = 1;
            keyState = 0;
        }

        if(endSelection == 0)
        {
            graphics.setClip(72, 130, 31, 11);
            graphics.drawImage(selectionImage, 101, 130, 24);

        }
        else if(endSelection == 1)
        {

            graphics.setClip(72, 145, 31, 11);
            graphics.drawImage(selectionImage, 101, 145, 24);
        }
        // Fire or bit 32 confirms the highlighted option.
        if((keyState & 0x10) != 0 || (keyState & 0x20) != 0)
        {
            keyState = 0;

            if(endSelection == 0)
            {
                restartStartMs = nowMs;
                popupImage = null;
                nextState = 4;
                setState(9);

            }
            else
            {
                nextState = 2;
                setState(1);
                menuRequested = true;
                menuBackground = null;
            }
        }
    }

    /**
     * Series result: the streak just reached, the best streak, a remark chosen by streak, and
     * replay or menu options handled like the level end screen.
     */
    private static void drawResultScreen(Graphics graphics)
    {

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(menuBackground, 0, 0, 20);


        // copyString writes into this shared buffer, so it is created on first use; each call
        // continues at the position the previous one returned.
        if(MenuScreen.textBuffer == null)
        {
            MenuScreen.textBuffer = new byte[30];
        }

        int j;

        // Picks the row that names the streak: 63 - streak above 3, 17 - streak for 1 to 3, and 60
        // for 0. A streak of 5 uses row 58 and a streak of 2 uses row 15.
        if(streak > 3)
        {
            j = 63 - streak;

        }
        else if(streak > 0)
        {
            j = 17 - streak;
        }
        else
        {
            j = 60;
        }

    // line for the streak just reached
    int k = MenuScreen.copyString(messageTable[9], 0, 0, true);
    k = MenuScreen.copyString(messageTable[j], 0, k, true);
    k = MenuScreen.copyString(messageTable[10], 0, k, false);
    drawText(graphics, MenuScreen.textBuffer, 0, k, BallGame.centerX, 52,  17, menuFontData, menuFontImage);

    // line for the best streak so far
    if(MenuScreen.bestStreak > 3)
        j = 63 - MenuScreen.bestStreak;
    else if(MenuScreen.bestStreak > 0)
        j = 17 - MenuScreen.bestStreak;
    else
        j = 60;
    k = MenuScreen.copyString(messageTable[30], 0, 0, true);
    k = MenuScreen.copyString(messageTable[j], 0, k, false);

    drawText(graphics, MenuScreen.textBuffer, 0, k, BallGame.centerX, 73, 17, menuFontData, menuFontImage);

        // The remark depends on the streak: below 7, 7 to 12, 13 to 19, or 20 and more.
        if(streak < 7)
            drawText(graphics, messageTable[35], 1,messageTable[35][0] & 0xff, BallGame.centerX, 94, 17,menuFontData, menuFontImage);
        else if(streak < 13)
            drawText(graphics, messageTable[36], 1,messageTable[36][0] & 0xff, BallGame.centerX, 94, 17,menuFontData, menuFontImage);
        else if(streak < 20)
            drawText(graphics, messageTable[37], 1,messageTable[37][0] & 0xff, BallGame.centerX, 94, 17,menuFontData, menuFontImage);
        else if(streak > 19)
            drawText(graphics, messageTable[38], 1,messageTable[38][0] & 0xff, BallGame.centerX, 94, 17,menuFontData, menuFontImage);

        drawText(graphics, messageTable[11], 1,messageTable[11][0] & 0xff, BallGame.centerX + 16, 130, 20, menuFontData, menuFontImage);
        drawText(graphics, messageTable[12], 1,messageTable[12][0] & 0xff, BallGame.centerX + 16, 156, 20, menuFontData, menuFontImage);
        drawText(graphics, messageTable[28], 1,messageTable[28][0] & 0xff, 115, 198, 20, menuFontData, menuFontImage);


    graphics.setClip(0, 132, 62, 76);
    graphics.drawImage(popupImage, 0, 208, 36);
    graphics.setColor(0);
    graphics.drawRect(0, 134, 60, 76);

        if((keyState & 4) != 0)
        {
            endSelection = 0;
            keyState = 0;
        }

        if((keyState & 8) != 0)
        {
            endSelection = 1;
            keyState = 0;
        }

        if(endSelection == 0)
        {
            graphics.setClip(72, 130, 31, 11);
            graphics.drawImage(selectionImage, 101, 130, 24);

        }
        else if(endSelection == 1)
        {

            graphics.setClip(72, 156, 31, 11);
            graphics.drawImage(selectionImage, 101, 156, 24);
        }
        if((keyState & 0x10) != 0 || (keyState & 0x20) != 0)
        {
            keyState = 0;

            // Replay starts a new series from the starting speed with streak and score at zero.
            if(endSelection == 0)
            {
                streak = 0;
                scoreTotal = 0;
                restartStartMs = nowMs;
                ballSpeed = MenuScreen.startSpeed;
                nextState = 4;
                setState(9);

            }
            else
            {
                nextState = 2;
                setState(1);
            }
        }
    }

    /**
     * Ends a series in two steps of 2 s, then moves to the result screen.
     */
    private static void drawSeriesOver(Graphics graphics)
    {
        // For the first 2 s popups and the fly ball keep moving over balls that no longer move.
        if(nowMs - seriesOverStartMs < 2000)
        {

            movePopups();
            updateFly();
            checkPitch();
            drawGameScene(graphics);

        } else if(nowMs - seriesOverStartMs < 4000)
        {
            // For the next 2 s only the message is drawn, over whatever the last frame left on
            // screen.
            graphics.setClip(0, 0, 176, 208);
            drawText(graphics, messageTable[8], 1,messageTable[8][0] & 0xff, BallGame.centerX, 52, 17, menuFontData, menuFontImage);

        } else
        {
            setState(12);
        }
    }

    /**
     * After 3 s, finishing level 15 leads to state 13 and anything else to the end screen
     * (state 8).
     */
    private static void drawTimeUp(Graphics graphics)
    {
        if(nowMs - timeUpStartMs < 3000)
        {

            graphics.setClip(0, 0, 176, 208);
            drawText(graphics, messageTable[7], 1,messageTable[7][0] & 0xff, BallGame.centerX, 52, 17, menuFontData, menuFontImage);

        }
        else
        {
            if(levelIndex == 15 && MenuScreen.levelStatus[15] == 1)
            {
                nextState = 1;
                setState(13);

            }
            else
            {
                nextState = 1;
                setState(8);
            }
        }
    }

    /**
     * Plays the big-hit scene: 1.5 s of the ball rising over the skyline, 1.5 s of the chosen
     * picture with its caption, then back to play.
     */
    private static void drawBigHitScene(Graphics graphics)
    {
        if(nowMs - bigHitStartMs < 1500) {

            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(11193599);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(skylineImage, BallGame.centerX, BallGame.screenBottom, 33);
            graphics.drawImage(ballinGameImage, (runOffsetX >> 16) + 2, runOffsetY >> 16, 33);

        } else if(nowMs - bigHitStartMs < 3000) {

            // The picture is centred on a 92 px black square at (42, 58).
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(11193599);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(42, 58, 92, 92);
            graphics.drawImage(hitPicture, BallGame.centerX, 104, 3);
            drawText(graphics, messageTable[hitPictureIndex], 1, messageTable[hitPictureIndex][0] & 0xFF, BallGame.centerX,
                    161, 17, menuFontData, menuFontImage );

        } else {

            // Moves the clock start forward by the time since pausedAtMs, so the scene's 3 s are
            // not taken off the level clock.
            int prev = pausedAtMs;
            pausedAtMs = nowMs;
            timerStartMs += pausedAtMs - prev;
            roundStartMs = nowMs;
            hitPicture = null;
            endRound();
        }
    }

    /**
     * Draws the batter's current frame and advances multi-frame entries. frame is a byte offset
     * into playerData, six bytes per frame: width, height, source x and y in the sheet, then the
     * anchor offsets. During the swing at animEnd 31, frame is 18 + 1 * 6 = 24.
     */
    private static void animatePlayer(Graphics graphics)
    {
        int frame = animTable[animStart] + animTable[animEnd] * 6;

        // One-frame entries such as the batting stance hold until something else changes
        // animStart.
        if(animTable[animStart + 1] > 1)
        {
            if(nowMs - animTimeMs > animTable[animStart + 2])   {
                animEnd++;
                animTimeMs = (int)System.currentTimeMillis();

                // An entry ends after its frame count: for the idle entry animEnd - 4 - 2 > 20
                // first holds at animEnd 27, one past its last frame, and the batter falls back to
                // idle.
                if(animEnd - animStart - 2 > animTable[animStart + 1])
                {
                    animStart = 4;
                    animEnd = animStart + 3;
                }
            }
        }

    // The clip is the frame's rectangle placed so its anchor lands on (playerX - 10, playerY) =
    // (78, 138). The sheet is shifted by the frame's source x and y so only that frame shows.
    graphics.setClip(playerX - (playerData[frame + 4] & 0xff)-10 ,
                   playerY - (playerData[frame + 5] & 0xff), playerData[frame + 0] & 0xff,
                   playerData[frame + 1] & 0xff);
    graphics.drawImage(playerImage, playerX - 10 - (playerData[frame + 4] & 0xff) -
                     (playerData[frame + 2] & 0xff), playerY -(playerData[frame + 5] & 0xff) - (playerData[frame + 3] & 0xff), 20);
    }

    /**
     * Series scoreboard: score in five digits near the right edge and streak in two digits, then
     * the ready countdown.
     */
    private static void drawScoreboardCounters(Graphics graphics)
    {
         if(scoreTotal > 10000000)
           scoreTotal = 0;
    // x = 176 - 8 digit widths + 3.
    drawNumber(graphics, scoreTotal, 5, (176 - (( numbersData[256])<<3))+3, 17, numbersData, numbersImage);
    drawNumber(graphics, streak, 2, (BallGame.centerX + ( numbersData[256]<<1)-3), 17, numbersData, numbersImage);

    // Three one-second messages from timerStartMs; afterwards timerStartMs is reset to now, so the
    // level clock and ball spawning both start from the end of the countdown.
    if(!readyShown) {

        int yOff = 8;

        if(nowMs - timerStartMs < 1000) {

            drawText(graphics, messageTable[14], 1, messageTable[14][0] & 0xff, BallGame.centerX + menuFontData[355] + 6, 104 + (menuFontData[353] >> 1) + yOff, 20, menuFontData, menuFontImage);

        } else if(nowMs - timerStartMs < 2000) {

            drawText(graphics, messageTable[15], 1,messageTable[15][0] & 0xFF, BallGame.centerX + menuFontData[355] + 6, 104 + (menuFontData[353] >> 1) + yOff, 20, menuFontData, menuFontImage);

        } else if(nowMs - timerStartMs < 3000) {

            drawText(graphics, messageTable[16], 1,messageTable[16][0] & 0xFF, BallGame.centerX + menuFontData[355] + 6, 104 + (menuFontData[353] >> 1) + yOff, 20, menuFontData, menuFontImage);

        } else  {

            timerStartMs = nowMs;
            readyShown = true;
        }
    }

    }


    /**
     * Two rows of ten slots for the 20 pitches of a series, drawn right to left at x 133, 123,
     * down to 43. Slot i shows a ball while i >= pitchCount and a hole once thrown, so after 3
     * pitches slots 0 to 2, at the left of the top row, are holes.
     */
    private static void drawBallCounter  (Graphics graphics) {

    gapX = 20;

    int dx =0;
    int dy =4;
    int origin=-15;

    // Top row holds slots 9 down to 0 at y 185.
    for(int i=9; i > -1; i--) {

        graphics.setClip ((rowStartX+dx)+origin, topRowY+dy, 7, 7);

        if(i >= pitchCount) {

                graphics.drawImage(ballImage, (rowStartX+dx)+origin, topRowY+dy, 20);

            }else {

                graphics.drawImage(ballHoleImage, (rowStartX+dx)+origin, topRowY+dy, 20);
             }
            dx-=10;
    }
    int dx1 =0;

    // Slots 19 down to 10 fill the bottom row at y 195, at the same x positions.
    for (int i = 19; i > 9; i--) {

        graphics.setClip ((rowStartX+dx1)+origin, bottomRowY+dy, 7, 7);

        if (i >= pitchCount) {
            graphics.drawImage(ballImage, (rowStartX+dx1)+origin, bottomRowY+dy, 20);


        } else {
            graphics.drawImage(ballHoleImage, (rowStartX+dx1)+origin, bottomRowY+dy, 20);

        }
        dx1-=10;
    }

    }

    /**
     * Level-mode score counter followed by the same ready countdown as the series scoreboard.
     */
    private static void drawRunsCounter(Graphics graphics)
    {

    if(scoreTotal > 1000000)
           scoreTotal = 0;

    // Seven digits from (52, 187).
    drawNumber(graphics, scoreTotal, 7, 44 +8 , 187, bigNumbersData, bigNumbersImage);

    if(!readyShown) {

        int yOff = 8;

        if(nowMs - timerStartMs < 1000) {

            drawText(graphics, messageTable[14], 1, messageTable[14][0] & 0xff, BallGame.centerX + menuFontData[355] + 6, 104 + (menuFontData[353] >> 1) + yOff, 20, menuFontData, menuFontImage);

        } else if(nowMs - timerStartMs < 2000) {

            drawText(graphics, messageTable[15], 1,messageTable[15][0] & 0xFF, BallGame.centerX + menuFontData[355] + 6, 104 + (menuFontData[353] >> 1) + yOff, 20, menuFontData, menuFontImage);

        } else if(nowMs - timerStartMs < 3000) {

            drawText(graphics, messageTable[16], 1,messageTable[16][0] & 0xFF, BallGame.centerX + menuFontData[355] + 6, 104 + (menuFontData[353] >> 1) + yOff, 20, menuFontData, menuFontImage);

        } else  {

            timerStartMs = nowMs;
            readyShown = true;
        }
    }

    }


    /**
     * Draws the seconds left and ends the level once they go below zero. With timeLimitSec 60 the
     * display reaches 0 after 60 s and the level ends at 61 s, when the count is -1.
     */
    private static void drawTimer(Graphics graphics)
    {
    // Stamped every frame, so the big-hit scene and the pause menu can shift timerStartMs by the
    // time since the last drawn frame.
    pausedAtMs = nowMs;

    if(readyShown)
        countdownSec = timeLimitSec - (pausedAtMs - timerStartMs) / 1000;
    else
        countdownSec = timeLimitSec;
    drawNumber(graphics, countdownSec, 2, scoreDigitX+1, scoreDigitSpacing+3 , bigNumbersData, bigNumbersImage);

    // The level ends when the clock goes below zero, and it counts as passed only with powerMeter
    // at least powerThreshold. MenuScreen.levelStatus uses 1 for passed, 0 for open and 2 for locked.
    if(countdownSec < 0) {

            if(powerMeter >= powerThreshold) {
                // level passed: each pair of completed levels unlocks the next pair
                MenuScreen.levelStatus[levelIndex] = 1;

                if(MenuScreen.levelStatus[0] == 1 && MenuScreen.levelStatus[1] == 1)
                {

                    if(MenuScreen.levelStatus[2] == 2)
                        MenuScreen.levelStatus[2] = 0;

                    if(MenuScreen.levelStatus[3] == 2)
                        MenuScreen.levelStatus[3] = 0;

                }
                else
                {

                    // Until both levels of a pair are passed, the next pair is set to 2, locked,
                    // whatever it held.
                    MenuScreen.levelStatus[2] = 2;
                    MenuScreen.levelStatus[3] = 2;

                }
            if(MenuScreen.levelStatus[2] == 1 && MenuScreen.levelStatus[3] == 1) {

                if(MenuScreen.levelStatus[4] == 2)
                    MenuScreen.levelStatus[4] = 0;

                if(MenuScreen.levelStatus[5] == 2)
                    MenuScreen.levelStatus[5] = 0;

            } else {

                MenuScreen.levelStatus[4] = 2;
                MenuScreen.levelStatus[5] = 2;

            }
            if(MenuScreen.levelStatus[4] == 1 && MenuScreen.levelStatus[5] == 1) {

                if(MenuScreen.levelStatus[6] == 2)
                    MenuScreen.levelStatus[6] = 0;

                if(MenuScreen.levelStatus[7] == 2)
                    MenuScreen.levelStatus[7] = 0;

            } else {

                MenuScreen.levelStatus[6] = 2;
                MenuScreen.levelStatus[7] = 2;
            }
                if(MenuScreen.levelStatus[6] == 1 && MenuScreen.levelStatus[7] == 1) {

                    if(MenuScreen.levelStatus[8] == 2)
                        MenuScreen.levelStatus[8] = 0;

                    if(MenuScreen.levelStatus[9] == 2)
                        MenuScreen.levelStatus[9] = 0;

                } else {

                    MenuScreen.levelStatus[8] = 2;
                    MenuScreen.levelStatus[9] = 2;
                }

                if(MenuScreen.levelStatus[8] == 1 && MenuScreen.levelStatus[9] == 1) {

                    if(MenuScreen.levelStatus[10] == 2)
                        MenuScreen.levelStatus[10] = 0;

                    if(MenuScreen.levelStatus[11] == 2)
                        MenuScreen.levelStatus[11] = 0;

                } else {

                    MenuScreen.levelStatus[10] = 2;
                    MenuScreen.levelStatus[11] = 2;
                }

                if(MenuScreen.levelStatus[11] == 1 && MenuScreen.levelStatus[10] == 1) {

                    if(MenuScreen.levelStatus[12] == 2)
                        MenuScreen.levelStatus[12] = 0;

                    if(MenuScreen.levelStatus[13] == 2)
                        MenuScreen.levelStatus[13] = 0;

                } else {

                    MenuScreen.levelStatus[12] = 2;
                    MenuScreen.levelStatus[13] = 2;
                }

                // Levels 12 and 13 unlock level 14 alone, and passing 14 unlocks 15.
                if(MenuScreen.levelStatus[12] == 1 && MenuScreen.levelStatus[13] == 1) {

                    if(MenuScreen.levelStatus[14] == 2)
                        MenuScreen.levelStatus[14] = 0;
                } else
                {
                    MenuScreen.levelStatus[14] = 2;
                }

                if(MenuScreen.levelStatus[14] == 1) {

                    if(MenuScreen.levelStatus[15] == 2)
                        MenuScreen.levelStatus[15] = 0;
                } else {

                    MenuScreen.levelStatus[15] = 2;
                }
            }

            if(!seriesMode) {

                    // Level mode keeps the best score per level.
                    if(scoreTotal > MenuScreen.levelScores[levelIndex])
                        MenuScreen.levelScores[levelIndex] = scoreTotal;   //saving score
            }
            // Progress and best scores are saved and read back before the time-up screen.
            MenuScreen.saveData();
            MenuScreen.loadSaveData();
            setState(10);
        }
    }

    /**
     * Copies the background buffer, then the nameplate at the bottom left, the pitch picture in a
     * 72 x 56 box at (16, 103) and the advert below the scoreboard.
     */
    private static void drawBackground(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(pitchBuffer, 0, 0, 20);
        graphics.drawImage(nameplateImage, 0, 208, 36);
        graphics.setClip(BallGame.centerX - 72, BallGame.bandY5, 72, 56);
        graphics.drawImage(pitchImage, BallGame.centerX - 72, BallGame.bandY5, 20);
        // Advert clip height is 191 - 117 = 74 px.
        graphics.setClip(0, 0, 176, BallGame.lowerBandY2 - 117);
        graphics.drawImage(advertImage, 0, 34, 20);
    }

    private static void drawTopBanner(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, BallGame.scoreboardBottom);
        graphics.drawImage(scoreboardImage, 0, 0, 20);
    }

    /**
     * Red box 19 x 16 px at x 88 from batY - 8, marking where balls should be hit.
     */
    private static void drawAimMarker(Graphics graphics)
    {
        graphics.setColor(0xFF0000);
        graphics.setClip(BallGame.centerX, batY - 8, BallGame.hitZoneWidth + 2, 8 + 8 + 2);
        graphics.drawRect(BallGame.centerX, batY - 8, BallGame.hitZoneWidth, 8 + 8);
    }

    private static void drawRightBanner(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, BallGame.scoreboardBottom);
        graphics.drawImage(scoreboardImage, 176, 0, 24);
    }

    /**
     * Repaints meterBuffer in four layers, each starting at x 0, so later, shorter layers cover
     * the start of earlier ones: full power, power capped at 80, at 60 and at 40. Widths are 125 *
     * value / 128; at power 100 the layers are 97, 78, 58 and 39 px wide.
     */
    private static void redrawMeter()
    {
    int i = powerMeter;
    Graphics graphics = meterBuffer.getGraphics();
    graphics.setClip(0, 0, 176, 32);
    graphics.setColor(16774656);
    graphics.fillRect(0, 0, BallGame.meterMaxWidth * powerMeter >> 7, 32);

    if(powerMeter > 60)
    {
      if(powerMeter > 80)
        i = 80;
      else
        i = powerMeter;
    }
    graphics.setColor(16756224);
    graphics.fillRect(0, 0, BallGame.meterMaxWidth * i >> 7, 32);
    if(powerMeter > 40)
    {
      if(powerMeter > 60)
        i = 60;
      else
        i = powerMeter;
    }
    graphics.setColor(16731648);
    graphics.fillRect(0, 0, BallGame.meterMaxWidth * i >> 7, 32);
    if(powerMeter > 40)
    {
      i = powerMeter;
      i = 40;
    }
    graphics.setColor(0xe60000);
    graphics.fillRect(0, 0, BallGame.meterMaxWidth * i >> 7, 32);
  }

    /**
     * The fly ball starts from the hit ball's x on the batting row.
     */
    private static void startFly(int x)
    {
        flyX = x;
        flyY = batY << 16;
        flyingBall = true;
    }

    /**
     * Moves the fly ball right 11.5 px and up by gravity each frame, and stops drawing it once
     * past the right edge.
     */
    private static void updateFly()
    {
        if(flyingBall)
        {
            flyX += flyVelX;
            flyY -= gravity;

            if(flyX > 176 << 16)
            {
                flyingBall = false;
            }
        }
    }

    /**
     * Anchor 33 puts the ball's bottom centre on the point; the clip is the 16 px box above it.
     */
    private static void drawFly(Graphics graphics)
    {
        if(flyingBall)
        {
            graphics.setClip((flyX >> 16) - 8, (flyY >> 16) - 16, 16, 16);
            graphics.drawImage(ballinGameImage, flyX >> 16, flyY >> 16, 33);
        }
    }

    /**
     * Reads one key press per frame. Fire or bit 64 swings at the pitch, arrows try to match a
     * ball of the pressed colour near the hit zone, and bit 32 opens the pause menu.
     */
    private static void handleSwing()
    {
    int liveBallCount = 0;
    int ballIdx = 0;

    // A swing needs bit 16 or 64, swingEnabled, and animStart 0, the pose set when batting starts.
    // startSwing then plays the entry at 27, which falls back to idle entry 4 rather than 0, so
    // each pitch allows one swing.
    if(swingEnabled && animStart == 0
       && ((keyState & 0x10) != 0 || (keyState & 0x40) != 0))
    {

      keyState = 0;
      for(ballIdx = 0; ballIdx < ballSlotCount; ballIdx++)
      {

        // Only the live pitch reacts to a swing.
        if(ballSprites[ballIdx][2] == 4 && ballSprites[ballIdx][1] == 1)
        {
          // Hit between 80 and 99 px: the pitch becomes a fly ball worth 2 power and a hit popup.
          // Without a completed combo the round ends at once; with one, the round stays open until
          // movePopups sees the hit popup rise.
          if(ballSprites[ballIdx][1] == 1 && ballSprites[ballIdx][0] > BallGame.hitWindowLow &&
             ballSprites[ballIdx][0] < BallGame.hitWindowHigh)
          {

            ballSprites[ballIdx][1] = 0;
            addPower(2);
            playSound(2, false);
            spawnPopup(500);
            startFly(ballSprites[ballIdx][0]);

            hitRecorded = true;
            if(!comboComplete)
            {
              endRound();

            }
          }
          else
          {
            // Swinging with the pitch outside the window costs 6 power.
            foulFlag = true;
            addPower(-6);
          }
          startSwing();

        }
      }
    }
    // Arrows match colours: left the yellow kind 2, right the red kind 3, up the blue kind 0 and
    // down the green kind 1. keyState is cleared on the first match, so one press removes one
    // ball.
    if((keyState & 2) != 0 || (keyState & 1) != 0 || (keyState & 8) != 0 || (keyState & 4) != 0)
    {
      liveBallCount = 0;
      hitThisFrame = false;

      for(liveBallCount = 0; liveBallCount < ballSlotCount; liveBallCount++)
      {
        // Inside the tight zone, 88 to 91 px, a match scores 250.
        if(ballSprites[liveBallCount][1] == 1 && ballSprites[liveBallCount][0] > BallGame.hitLeftFixed &&
           ballSprites[liveBallCount][0] < BallGame.hitRightFixed)
        {

          if((keyState & 1) != 0 && ballSprites[liveBallCount][2] == 2)
          {

            ballSprites[liveBallCount][1] = 0;
            keyState = 0;
            missCount++;
            comboCount++;
            // Points are skipped on the match that completes a combo, since addPower then awards
            // the 400 bonus instead.
            if(comboCount != targetCount + 1) {

                addPoints(250);

            }
            addPower(1);
            hitThisFrame = true;
          }
          if((keyState & 2) != 0 && ballSprites[liveBallCount][2] == 3)
          {

            keyState = 0;
            ballSprites[liveBallCount][1] = 0;
            missCount++;
            comboCount++;
            if(comboCount != targetCount + 1) {

                addPoints(250);

            }
            addPower(1);
            hitThisFrame = true;
          }
          if((keyState & 4) != 0 && ballSprites[liveBallCount][2] == 0)
          {

            keyState = 0;
            ballSprites[liveBallCount][1] = 0;
            missCount++;
            comboCount++;
            if(comboCount != targetCount + 1) {

                addPoints(250);

            }
            addPower(1);
            hitThisFrame = true;
          }
          if((keyState & 8) != 0 && ballSprites[liveBallCount][2] == 1)
          {

            keyState = 0;
            ballSprites[liveBallCount][1] = 0;
            missCount++;
            comboCount++;
            if(comboCount != targetCount + 1) {

                addPoints(250);

            }
            addPower(1);
            hitThisFrame = true;
          }
        }
         else
         {
          // Outside the tight zone but within 80 to 99 px a match scores 125.
          if(ballSprites[liveBallCount][1] == 1 && ballSprites[liveBallCount][0] > BallGame.hitWindowLow &&
             ballSprites[liveBallCount][0] < BallGame.hitWindowHigh)
          {

            if((keyState & 1) != 0 && ballSprites[liveBallCount][2] == 2)
            {

              ballSprites[liveBallCount][1] = 0;
              keyState = 0;
              missCount++;
              comboCount++;
              if(comboCount != targetCount + 1) {

                addPoints(125);
                }
              addPower(1);
              hitThisFrame = true;
            }
            if((keyState & 2) != 0 && ballSprites[liveBallCount][2] == 3)
            {

              keyState = 0;
              ballSprites[liveBallCount][1] = 0;
              missCount++;
              comboCount++;
              if(comboCount != targetCount + 1) {

                addPoints(125);
                }
              addPower(1);
              hitThisFrame = true;
            }
            if((keyState & 4) != 0 && ballSprites[liveBallCount][2] == 0)
            {

              keyState = 0;
              ballSprites[liveBallCount][1] = 0;
              missCount++;
              comboCount++;
              if(comboCount != targetCount + 1) {

                addPoints(125);
                }
              addPower(1);
              hitThisFrame = true;
            }
            if((keyState & 8) != 0 && ballSprites[liveBallCount][2] == 1)
            {

              keyState = 0;
              ballSprites[liveBallCount][1] = 0;
              missCount++;
              comboCount++;
              if(comboCount != targetCount + 1) {

                addPoints(125);
                }
              addPower(1);
              hitThisFrame = true;
            }
          }
        }
      }

      // An arrow press that matched nothing costs 2 power and breaks the combo.
      if(!hitThisFrame)
      {
        addPower(-2); //no ball was hit
        keyState = 0;
        hitThisFrame = true;
        comboCount = 0;
      }
    }
    // Opens the pause menu, stamping pausedAtMs so the clock can be shifted on resume.
    if((keyState & 0x20) != 0)
    {   //open the pause menu
        pausedAtMs = nowMs;
        nextState = 2;
        setState(5);
        resumeFlag = readyShown;
    }
    }

    private static void checkPitch()
    {
        if(countdownSec < 90)  {

            if(countdownSec%6==0) {

                }
            }
    }

    /**
     * Changes power, clamps it to 0 to powerMax and redraws the meter. With targetCount 4, the
     * fifth match in a row scores no 250 of its own; its addPower(1) gives 400 points and 2 + 1
     * power and resets comboCount.
     */
    private static void addPower(int amount)
    {

    // The combo bonus is checked before amount is applied. The call that completes a combo therefore
    // awards 400 points, adds 2 power, shows popup 1000 and sets comboComplete, then still applies amount.
    // comboComplete is what lets the hit popup start the big-hit scene in movePopups.
    if(comboCount == targetCount + 1)
    {

      addPoints(400);
      comboCount = 0;
      powerMeter += 2;
      spawnPopup(1000);
      comboComplete = true;
    }
    if(amount > 0)
      powerMeter += amount;
    else
      powerMeter += amount;
    // Clamping keeps the meter width between 0 and 125 * 119 / 128 = 116 px.
    if(powerMeter < 0)
      powerMeter = 0;
    if(powerMeter > powerMax)

      powerMeter = powerMax;

    // The meter image changes only here and in setupRound.
    redrawMeter();

    }

    /**
     * Adds one of the known amounts and shows its popup; any other amount changes nothing.
     */
    private static void addPoints(int points)
    {
    switch(points)
    {
      case 125:
        scoreTotal += 125;
        spawnPopup(125);
        break;

      case 200:
        scoreTotal += 200;
        spawnPopup(200);
        break;


      case 250:
        scoreTotal += 250;
          spawnPopup(250);
        break;


      case 350:
        scoreTotal += 350;
        spawnPopup(350);
        break;

      case 400:
        scoreTotal += 400;
        spawnPopup(400);
        break;

      default:
        break;
    }
    }

    /**
     * Paints the static background into pitchBuffer once per round: black over the top 52 px, two
     * colours alternating in stripes from 34 to 170, one colour from 170 to the bottom, then the
     * batting stripe from x 88 to the right edge.
     */
    private static void drawPitchBands()
    {
    Graphics graphics = pitchBuffer.getGraphics();
    graphics.setColor(0);
    graphics.setClip(0, 0, 176, 52);
    graphics.fillRect(0, 0, 176, 52);
    graphics.setColor(8435739);
    graphics.setClip(0, BallGame.scoreboardBottom, 176, BallGame.bandY1 - BallGame.scoreboardBottom);
    graphics.fillRect(0, BallGame.scoreboardBottom, 176, BallGame.bandY1 - BallGame.scoreboardBottom);
    graphics.setColor(6331392);
    graphics.setClip(0, BallGame.bandY1, 176, BallGame.bandY2 - BallGame.bandY1);
    graphics.fillRect(0, BallGame.bandY1, 176, BallGame.bandY2 - BallGame.bandY1);
    graphics.setColor(8435739);
    graphics.setClip(0, BallGame.bandY2, 176, BallGame.bandY3 - BallGame.bandY2);
    graphics.fillRect(0, BallGame.bandY2, 176, BallGame.bandY3 - BallGame.bandY2);
    graphics.setColor(6331392);
    graphics.setClip(0, BallGame.bandY3, 176, BallGame.bandY4 - BallGame.bandY3);
    graphics.fillRect(0, BallGame.bandY3, 176, BallGame.bandY4 - BallGame.bandY3);
    graphics.setColor(8435739);
    graphics.setClip(0, BallGame.bandY4, 176, BallGame.bandY5 - BallGame.bandY4);
    graphics.fillRect(0, BallGame.bandY4, 176, BallGame.bandY5 - BallGame.bandY4);
    graphics.setColor(6331392);
    graphics.setClip(0, BallGame.bandY5, 176, BallGame.bandY6 - BallGame.bandY5);
    graphics.fillRect(0, BallGame.bandY5, 176, BallGame.bandY6 - BallGame.bandY5);
    graphics.setColor(8435739);
    graphics.setClip(0, BallGame.bandY6, 176, BallGame.bandY7 - BallGame.bandY6);
    graphics.fillRect(0, BallGame.bandY6, 176, BallGame.bandY7 - BallGame.bandY6);
    graphics.setColor(6331392);
    graphics.setClip(0, BallGame.bandY7, 176, BallGame.bandY8 - BallGame.bandY7);
    graphics.fillRect(0, BallGame.bandY7, 176, BallGame.bandY8 - BallGame.bandY7);
    graphics.setColor(8435739);
    graphics.setClip(0, BallGame.bandY8, 176, BallGame.bandY9 - BallGame.bandY8);
    graphics.fillRect(0, BallGame.bandY8, 176, BallGame.bandY9 - BallGame.bandY8);
    graphics.setColor(16448);
    graphics.setClip(0, BallGame.bandY9, 176, BallGame.lowerBandY2 - BallGame.bandY9);
    graphics.fillRect(0, BallGame.bandY9, 176, BallGame.lowerBandY2 - BallGame.bandY9);
    graphics.setColor(16448);
    graphics.setClip(0, BallGame.lowerBandY2, 176, BallGame.screenBottom - BallGame.lowerBandY2);
    graphics.fillRect(0, BallGame.lowerBandY2, 176, BallGame.screenBottom - BallGame.lowerBandY2);
    graphics.setColor(13948076);
    // 56 - zoneHeightOffset = 45 with the offset of 11, so the stripe runs from y 114 to 159.
    graphics.setClip(BallGame.centerX, zoneTopY, BallGame.centerX, 56 - zoneHeightOffset);
    graphics.fillRect(BallGame.centerX, zoneTopY, BallGame.centerX, 56 - zoneHeightOffset);
  }

    /**
     * Draws each live ball at its x on the batY row, centred vertically, inside a clip from x 78
     * to the right edge and y 84 to 134. Kind 5 has no case, so empty beats take a slot and
     * spacing but stay invisible.
     */
    private static void drawBallsInFlight(Graphics graphics)
    {
    int i = 0;

        graphics.setClip(78, 84, 98, 50);

    for(i = 0; i < ballSlotCount; i++)
    {

    if(ballSprites[i][1] == 1)
      {
          switch(ballSprites[i][2])
          {
            case 0:
                graphics.drawImage(blueImage, ballSprites[i][0] >> 16, batY, 6);
            break;

            case 1:
                graphics.drawImage(greenImage, ballSprites[i][0] >> 16, batY, 6);
            break;

            case 2:
                graphics.drawImage(yellowImage, ballSprites[i][0] >> 16, batY, 6);
            break;

            case 3:
                graphics.drawImage(redImage, ballSprites[i][0] >> 16, batY, 6);
                break;
            case 4:
                graphics.drawImage(ballinGameImage, ballSprites[i][0] >> 16, batY, 6);
                break;

        }
    }
  }
}

    /**
     * Puts the pitch in the first free slot so it lands exactly on 89 px, inside the tight zone,
     * after factor frames. factor is half the frames needed to cross 176 px, rounded: at 3 px per
     * frame, 176 / 3 = 58, (58 + 1) / 2 = 29, start 89 + 87 = 176 px. Returns -1 when all 11 slots
     * are busy.
     */
    private static int spawnPitch()
    {
    int factor = 11534336 / ballSpeed + 1 >> 1;
    for(int i = 0; i < ballSlotCount; i++)
      if(ballSprites[i][1] == 0)
      {
        ballSprites[i][0] = (89 << 16) + ballSpeed * factor;
        ballSprites[i][1] = 1;
        ballSprites[i][2] = 4;
        ballSprites[i][3] = 2;
        return i;
      }

    return -1;
    }

    /**
     * Returns low to high - 1; the unsigned shift drops the sign so the remainder is never
     * negative. high must exceed low.
     */
    private static int randomRange(int low, int high)
    {
        return low + (rng.nextInt() >>> 1) % (high - low);
    }

    /**
     * Closes an at-bat: clears the round flags, returns the batter to idle and, in series mode,
     * sets the speed for the next pitch from the pitches thrown so far.
     */
    private static void endRound()
    {
        atBat = false;
        comboCount = 0;
        hitRecorded = false;
        animStart = 4;
        animEnd = animStart + 3;
        swingEnabled = false;

        if(seriesMode) {

            // Speed tiers: pitches 0 to 3 at the starting speed, then a new speed every four
            // pitches, and topSpeed from 16 on.
            if(pitchCount < 4) {

                ballSpeed = MenuScreen.startSpeed;

            } else if(pitchCount < 8) {

                ballSpeed = MenuScreen.secondSpeed;

            } else if(pitchCount < 12) {

                ballSpeed = MenuScreen.thirdSpeed;

            } else if(pitchCount < 16) {

                ballSpeed = MenuScreen.fourthSpeed;

            } else {

                ballSpeed = MenuScreen.topSpeed;

            }
        }

        // After 20 pitches the series ends: a new best streak is stored and saved before the
        // series-over screen.
        if(seriesMode && pitchCount > 19) {

            if(streak > MenuScreen.bestStreak)
              MenuScreen.bestStreak = streak;   //saving high score
            MenuScreen.saveData();
            MenuScreen.loadSaveData();
            setState(11);
        } else  {
            // Otherwise play continues; setState(4) also drops any big-hit pictures.
            setState(4);

        }
    }

    /**
     * Spawns at most one ball per frame, spaced by how far the last ball has moved from the right
     * edge. While atBat it throws the pitch once; otherwise, after the ready countdown, it spawns
     * the next sequence ball and switches to atBat once more than targetCount counted balls have
     * come.
     */
    private static int spawnBalls(Graphics graphics)
    {
    if(atBat)
      {
        // Pitch spacing: (176 px + speed) minus the last ball's x must exceed offsetLimit + 3 px.
        // With offsetLimit 20 and 3 px per frame, the last ball must be left of 156 px.
        if(pitchReleased && 11534336 + ballSpeed - ballSprites[lastBallSlot][0] > offsetLimit + 3 << 16)
        {
          spawnPitch();
          pitchReleased = false;
          pitchCount++;

        }
      else
        if(hitRecorded)
        {
          // A recorded hit is consumed here once the pitch is no longer owed.
          hitRecorded = false;
          pendingDelay -= 3000;
        }

    }
    else
    if(readyShown && 11534336 - ballSprites[lastBallSlot][0] > offsetLimit<< 16)
    {
        // With offsetLimit 20 the next sequence ball spawns once the last one is left of 156 px.
        if(arrowsData[sequenceIndex] != 0) {

            roundBalls++;
        }

        // Once more than targetCount counted balls have spawned, this spawn is the round's last
        // sequence ball and the batter takes the stance, entry 0, that allows a swing.
        if(roundBalls > targetCount)
        {

          roundStartMs = nowMs;
          atBat = true;
          pitchReleased = true;
          swingEnabled = true;
          swingStarted = true;
          comboComplete = false;
          roundBalls = 0;
          pendingDelay = 5;
          animStart = 0;
          animEnd = animStart + 3;
        }
        // Below the threshold the normal part repeats from firstSeqIndex once past
        // markerStartIndex; at or above it play jumps to the bonus part and loops there.
        if(powerMeter < powerThreshold)
        {
          if(sequenceIndex > markerStartIndex)
            sequenceIndex = firstSeqIndex;
        }
        else
        {
          if(sequenceIndex < markerEndIndex)
            sequenceIndex = markerEndIndex;
          if(sequenceIndex > lastSeqIndex)
            sequenceIndex = markerEndIndex;
        }

        for(int i = 0; i < ballSlotCount; i++)
        {
          if(ballSprites[i][1] == 0)
          {
            // Same landing rule as spawnPitch: every ball reaches 89 px after factor frames.
            int factor = 11534336 / ballSpeed + 1 >> 1;
            // Sequence values 1 to 4 make green, yellow, red and blue balls that cost power if
            // missed; 0 makes an empty beat that costs nothing.
            switch(arrowsData[sequenceIndex])
            {
              case 0:
                ballSprites[i][0] = (89 << 16) + ballSpeed * factor;
                ballSprites[i][1] = 1;
                ballSprites[i][2] = 5;
                ballSprites[i][3] = 2;
                sequenceIndex++;
                break;

              case 1:
                ballSprites[i][0] = (89 << 16) + ballSpeed * factor;
                ballSprites[i][1] = 1;
                ballSprites[i][2] = 1;
                ballSprites[i][3] = 1;
                sequenceIndex++;
                break;

              case 2:
                ballSprites[i][0] = (89 << 16) + ballSpeed * factor;
                ballSprites[i][1] = 1;
                ballSprites[i][2] = 2;
                ballSprites[i][3] = 1;
                sequenceIndex++;
                break;

              case 3:
                ballSprites[i][0] = (89 << 16) + ballSpeed * factor;
                ballSprites[i][1] = 1;
                ballSprites[i][2] = 3;
                ballSprites[i][3] = 1;
                sequenceIndex++;
                break;

              case 4:
                ballSprites[i][0] = (89 << 16) + ballSpeed * factor;
                ballSprites[i][1] = 1;
                ballSprites[i][2] = 0;
                ballSprites[i][3] = 1;
                sequenceIndex++;
                break;
            }
            lastBallSlot = i;
            return i;
          }
        }

    }

    return -1;

    }

    /**
     * Moves every live ball left by ballSpeed and retires those that pass 80 px. A missed pitch
     * ends the round with the miss popup and 6 power lost; a missed arrow ball costs 2 power once,
     * then its penalty state is set to 2.
     */
    private static void moveBalls()
    {
    for(int i = 0; i < ballSlotCount; i++)
      if(ballSprites[i][1] == 1)
      {
        if(ballSprites[i][2] == 4)
            ballSprites[i][0] -= ballSpeed;
        else
            ballSprites[i][0] -= ballSpeed;
        if(ballSprites[i][0] < BallGame.hitWindowLow)
        {

            ballSprites[i][1] = 0;
          if(ballSprites[i][2] == 4)
          {
             endRound();
             spawnPopup(0);
             addPower(-6);
            }
          if(ballSprites[i][3] == 1)
          {

            addPower(-2);
            ballSprites[i][3] = 2;
          }
          missCount++;
        }
      }

    }

    /**
     * Draws each live popup at x 88 and its y from the combo sheet, then redraws the aim box so
     * popups do not cover it.
     */
    private static void drawPopups(Graphics graphics)
    {
    // combo.bin holds four bytes per popup frame: width, height, x and y in the combo image
    int j = 0;
    for(int i = 0; i < popupSlotCount; i++)
      if(popupSprites[i][1] == 1)
      {
        j = 0;
        // Kinds map to frames at byte offsets: 6 at 0, 1 at 4, 3 at 8, 2 at 12, 0 at 16, 8 at 20,
        // 7 at 24, 9 at 28; kinds 4 and 5 draw nothing.
        switch(popupSprites[i][2])
        {
          case 0:
            j = 16;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 1:
            j = 4;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 2:
            j = 12;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 3:
            j = 8;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 6:
            j = 0;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX  - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 7:
            j = 24;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 8:
            j = 20;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 9:
            j = 28;
            graphics.setClip(BallGame.centerX,
                             popupSprites[i][0] >> 16, comboData[j + 0], comboData[j + 1]);
            graphics.drawImage(comboImage, BallGame.centerX - comboData[j + 2], (popupSprites[i][0] >> 16) - comboData[j + 3], 20);
            break;

          case 4:
          case 5:
          default:
            break;
        }
      }

    graphics.setColor(0xFF0000);
    graphics.setClip(BallGame.centerX, batY - 8, BallGame.hitZoneWidth + 2, 8 + 8 + 2);
    graphics.drawRect(BallGame.centerX, batY - 8, BallGame.hitZoneWidth, 8 + 8);
    }

    /**
     * Starts the popup for an amount in the first free slot and returns the slot, or -1 when all
     * ten are busy or the amount is unknown. 0 (missed pitch), 500 (hit) and 1000 (combo) start at
     * bandY4 and rise; the point amounts start at bandY6 and fall.
     */
    private static int spawnPopup(int amount)
    {
    switch(amount)
    {
      default:
        break;

      case 0:
        for(int j = 0; j < popupSlotCount; j++)
        {
          if(popupSprites[j][1] != 0)
            continue;
          popupSprites[j][0] = bandY4 << 16;
          popupSprites[j][1] = 1;
          popupSprites[j][2] = 9;
          return j;
        }

        break;

      case 125:
        for(int k = 0; k < popupSlotCount; k++)
        {
          if(popupSprites[k][1] != 0)
            continue;
          popupSprites[k][0] = bandY6 << 16;
          popupSprites[k][1] = 1;
          popupSprites[k][2] = 6;
          return k;
        }

        break;

      case 200:
        for(int l = 0; l < popupSlotCount; l++)
        {
          if(popupSprites[l][1] != 0)
            continue;
          popupSprites[l][0] = bandY6 << 16;
          popupSprites[l][1] = 1;
          popupSprites[l][2] = 1;
          return l;
        }

        break;

      case 250:
        for(int i1 = 0; i1 < popupSlotCount; i1++)
        {
          if(popupSprites[i1][1] != 0)
            continue;
          popupSprites[i1][0] = bandY6 << 16;
          popupSprites[i1][1] = 1;
          popupSprites[i1][2] = 3;
          return i1;
        }

      break;


      case 350:
        for(int j1 = 0; j1 < popupSlotCount; j1++)
        {
          if(popupSprites[j1][1] != 0)
            continue;
          popupSprites[j1][0] = bandY6 << 16;
          popupSprites[j1][1] = 1;
          popupSprites[j1][2] = 2;
          return j1;
        }

        break;

      case 400:
        for(int k1 = 0; k1 < popupSlotCount; k1++)
        {
          if(popupSprites[k1][1] != 0)
            continue;
          popupSprites[k1][0] = bandY6 << 16;
          popupSprites[k1][1] = 1;
          popupSprites[k1][2] = 0;
          return k1;
        }

        break;

      case 500:
        for(int l1 = 0; l1 < popupSlotCount; l1++)
        {
          if(popupSprites[l1][1] != 0)
            continue;
          popupSprites[l1][0] = bandY4 << 16;
          popupSprites[l1][1] = 1;
          popupSprites[l1][2] = 7;
          return l1;
        }

        break;

      case 1000:
        for(int i2 = 0; i2 < popupSlotCount; i2++)
        {
          if(popupSprites[i2][1] != 0)
            continue;
          popupSprites[i2][0] = bandY4 << 16;
          popupSprites[i2][1] = 1;
          popupSprites[i2][2] = 8;
          return i2;
        }

        break;
    }
    return -1;
    }

    /**
     * Moves each live popup 5 px a frame, up for kinds 7, 8 and 9 and down for the rest, and frees
     * it once off screen.
     */
    private static void movePopups()
    {
        for(int i = 0; i < popupSlotCount; i++)
        {
            if(popupSprites[i][1] != 1)
            {
                continue;
            }

            switch(popupSprites[i][2])
            {
                default:
                    popupSprites[i][0] += 5 << 16;
                    break;

                case 8:
                case 9:
                case 7:
                    popupSprites[i][0] -= 5 << 16;
                    break;
            }

            // The hit popup (kind 7) rising above y 52 while comboComplete is set starts the big-hit
            // scene (state 7), adds 4 power and adds one to streak. The popup starts at bandY4
            // (93) and rises 5 px a frame, so this happens on its ninth move (93 - 45 = 48).
            // streak therefore counts only hits made after a completed combo.
            if(comboComplete && popupSprites[i][2] == 7 && popupSprites[i][0] < 52 << 16)
            {
                addPower(4);
                streak++;

                popupSprites[i][1] = 0;
                setState(7);
            }

            // A falling popup from 113 leaves after 20 frames, at 213.
            if(popupSprites[i][0] < 0 || popupSprites[i][0] > 208 << 16)
                popupSprites[i][1] = 0;
        }
    }

    /**
     * Shows meterBuffer from meterX (52), clipped to the width the current power fills, 125 *
     * power / 128 px.
     */
    private static void drawMeterBar(Graphics graphics)
    {
        graphics.setClip(meterX, 0, meterMaxWidth * powerMeter >> 7, 32);
        graphics.drawImage(meterBuffer, meterX, 0, 20);
    }

    /**
     * Draws value as exactly digits digits with leading zeros, dropping higher digits; digits may
     * be at most 8. 1234 in five digits draws 01234. Each digit clips to one cell and shifts the
     * sheet left by digit times width so that digit shows, then steps width + 2 px.
     */
    public static void drawNumber(Graphics graphics, int value, int digits, int x, int y, byte[] numberData, Image numberImage)
    {
    byte digitHeight = numberData[257];
    byte[] digitsArr = {0, 0, 0, 0, 0, 0, 0, 0};

    for(int m = 0; m < digits; m++)   {

        digitsArr[digits - 1 - m] = (byte)(value % 10);
        value /= 10;
    }

    // digits sit side by side in the image, each digitWidth pixels wide
    byte digitWidth = numberData[256];

    for(int n = 0; n < digits; n++) {
        byte digit = digitsArr[n];

        graphics.setClip(x, y, digitWidth, digitHeight);
        graphics.drawImage(numberImage, x - digitWidth * digit, y, 20);
        x += (digitWidth + 2);
    }
  }

    /**
     * Draws the pause box over the frozen scene and handles its choices: up and down move between
     * Continue (1), Restart (2) and Quit (3).
     */
    private static void drawPauseMenu(Graphics graphics)
    {
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(2258875);
    graphics.fillRoundRect(22, 58, 132, 100, 6, 6);
    drawText(graphics, messageTable[40], 1, messageTable[40][0] & 0xff, 73, 88, 20, menuFontData, menuFontImage);
    drawText(graphics, messageTable[41], 1, messageTable[41][0] & 0xff, 73, 103, 20, menuFontData, menuFontImage);
    drawText(graphics, messageTable[42], 1, messageTable[42][0] & 0xff, 73, 118, 20, menuFontData, menuFontImage);

    if(pauseSelection == 1)
    {

      graphics.setClip(38, 88, 29, 11);
      graphics.drawImage(selectionImage, 38, 88, 20);
    }
    else if(pauseSelection == 2)
    {

      graphics.setClip(38, 103, 29, 11);
      graphics.drawImage(selectionImage, 38, 103, 20);
    }
    else if(pauseSelection == 3)
    {

      graphics.setClip(38, 118, 29, 11);
      graphics.drawImage(selectionImage, 38, 118, 20);
    }

    if((keyState & 4) != 0 && pauseSelection > 1)
    {

      pauseSelection--;
      keyState = 0;
    }
    if((keyState & 8) != 0 && pauseSelection < 3)
    {

      pauseSelection++;
      keyState = 0;
    }
        // 0x70 accepts fire, bit 32 and bit 64 as confirm.
        if((keyState & 0x70) != 0)
        {
            keyState = 0;

            if(pauseSelection == 1)
            {
                // Paused during the ready countdown: the round is reloaded through the restart
                // screen.
                if(!resumeFlag)
                {

                    resumeFlag = true;
                    restartStartMs = nowMs;
                    nextState = 4;
                    setState(9);
                    int j = pausedAtMs;
                    pausedAtMs = nowMs;
                    timerStartMs += pausedAtMs - j;

                }
                else
                {
                    // Resuming in place moves the clock start forward by the paused time.
                    int i = pausedAtMs;
                    pausedAtMs = nowMs;
                    timerStartMs += pausedAtMs - i;

                    nextState = 2;
                    setState(4);

                }
            }
            else
            if(pauseSelection == 2)
            {
                restartStartMs = nowMs;
                nextState = 4;
                setState(9);
            }
            else
            if(pauseSelection == 3)
            {
                // Quit leaves series mode and returns to the menu through the loading screen.
                seriesMode = false;
                nextState = 2;
                setState(1);
                return;

            }
        }
    }
}
