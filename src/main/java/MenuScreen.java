/*
 * Runs the game's menus as table-driven screens built from menu.bin. loadMenu loads the table plus
 * font and image resources, enterMenu decodes one menu record into static fields, and each frame
 * renderFrame repaints through paintMenu when needed and then applies keys in handleKeys. Soft-key
 * records reach runAction through activateItem; runAction sets up the game for a level and either
 * requests a start or redirects to menu 14 when the level is locked. Level status, scores,
 * bestStreak and soundOption persist in a single 1024-byte record through loadSaveData and
 * saveData. All state is static, so the constructor must run before loadMenu, and loadMenu must
 * run before any drawing or key handling.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps every piece of menu state in static fields. The instance exists so its constructor can
 * bind the game, set up fonts and load saved progress.
 */
class MenuScreen
{
  /**
   * Game object used by every static method. It is set only by the constructor, which must
   * therefore run before any other call.
   */
  private static BallGame game;

  /**
   * Lock state for levels 0 to 15, indexed by item argument minus 2. 0 is playable with no mark, 1
   * is playable and drawn with a tick, and 2 is locked and drawn with a padlock. runAction starts
   * a level only for 0 or 1. At first only the first two levels are playable.
   */
  public static int[] levelStatus = { 0, 0, 2, 2,
      2, 2, 2, 2,
      2, 2, 2, 2,
      2, 2, 2, 2 };

  /**
   * Ball speeds that runAction hands to game.ballSpeed. From speedLow to speedFinal each value is
   * 11264 above the one before, so the levels ramp in even steps.
   */
  public static int speedLow = 281600;
  public static int speedMid = 292864;
  public static int speedHigh = 304128;
  public static int speedHigher = 315392;
  public static int speedTop = 326656;
  public static int speedBase = 337920;
  public static int speedNear = 349184;
  public static int speedPeak = 360448;
  public static int speedLate = 371712;
  public static int speedLate2 = 382976;
  public static int speedLast = 394240;
  public static int speedEnd = 405504;
  public static int speedFinal = 416768;
  public static int speedMaxFly = 484352;
  public static int speedExtra = 563200;
  /**
   * Series ball speeds, raised every four pitches by endRound.
   */
  public static int startSpeed = speedBase;
  public static int secondSpeed = speedPeak;
  public static int thirdSpeed = speedLate2;
  public static int fourthSpeed = speedEnd;
  public static int topSpeed = speedFinal;

  /**
   * Images for type-2 items, indexed by the item's image byte. loadMenu allocates it with two
   * slots.
   */
  private static Image[] arrowImages;
  private static Image overflowImage;
  /**
   * Score per level, with the same index as levelStatus. It is drawn on the level cards and stored
   * by saveData as 16 little-endian ints.
   */
  public static int[] levelScores;
  /**
   * The whole menu.bin table; every offset in this class points into it. enterMenu also writes
   * bytes 4 and 5 of menu records back into it while running.
   */
  public static byte[] menuData;
  /**
   * Used in two ways depending on the menu: wrapText stores wrapped line lengths here, while
   * selector items keep their current option index at their own item index. enterMenu zeroes all
   * 150 slots before either use.
   */
  private static int[] itemLengths;
  /**
   * Output of copyString, which keeps it zero-terminated; it holds 32 bytes.
   */
  public static byte[] textBuffer;
  private static byte[] tempBuffer;
  /**
   * Scratch copy of the line wrapText is building, so a single wrapped line can hold at most 128
   * characters.
   */
  private static char[] charBuffer;
  public static Font[] fonts;
  /**
   * Line heights indexed by a row's font byte. Only slots 0 to 2 are ever filled, first from
   * system fonts and then from the bitmap font tables in loadMenu.
   */
  public static int[] fontHeights;
  /**
   * Index of the current menu record in section 2 of menuData.
   */
  public static int menuId;
  /**
   * Horizontal pixel scroll of the layout's scrolling row. handleKeys moves it in steps of 88 and
   * clamps it to 0..maxScroll.
   */
  private static int scrollX;
  private static int maxScroll;
  /**
   * Byte 4 of the current menu record: the menu it was last entered from.
   */
  private static int returnMenu;
  /**
   * First selectable item drawn in the cursor row. handleKeys moves it so the selected item stays
   * inside the row's clip height.
   */
  private static int firstVisible;
  private static int selectedIndex;
  /**
   * Number of leading items skipped on the scrolling row when the menu has no selectable items.
   */
  private static int subIndex;
  /**
   * Set when text or items do not fit their clip. paintMenu then draws overflowImage at the
   * bottom.
   */
  private static int overflowFlag;
  /**
   * Target menu of a navigation soft key. runAction may replace it with 14 before activateItem
   * enters it.
   */
  private static int nextMenu;
  /**
   * Cleared by bit 1 of the layout flags. While set, moving past either end of the list jumps to
   * the other end instead of stopping.
   */
  private static boolean wrapSelection;
  /**
   * Cleared by bit 2 of the layout flags. When clear, no item is highlighted and no marker or
   * indent is drawn.
   */
  private static boolean hasCursor;
  /**
   * Set by runAction for a playable level or series; renderFrame then calls startGame, which
   * clears it.
   */
  private static boolean startRequested;
  private static boolean firstLoad;
  /**
   * Number of selectable items in the current menu, from byte 1 of its record. Zero switches
   * handleKeys to paging or column scrolling.
   */
  private static int itemCount;
  /**
   * Start of the selectable items, just past the static ones: record start + 18 + 4 *
   * staticItemCount.
   */
  private static int itemsOffset;
  /**
   * Layout row that lists the selectable items, from byte 3 of the menu record.
   */
  private static int cursorRow;
  /**
   * Offset of the 18-byte layout of cursorRow, which supplies the font and clip height for the
   * list.
   */
  private static int rowsOffset;
  private static int maxWidth;
  /**
   * Top y of each selectable item relative to the list start, followed by the total height at
   * index itemCount. handleKeys scrolls using differences of these values.
   */
  private static short[] itemOffsets;
  private static int staticItemCount;
  private static int itemDataOffset;
  /**
   * First wrapped line shown in a text block. It moves a page at a time.
   */
  private static int lineOffset;
  /**
   * Number of lines the last wrapText produced.
   */
  private static int lineCount;
  /**
   * Count of pending repaints. paintMenu draws only while it is positive and takes one off per
   * drawn frame.
   */
  public static int dirty;
  public static int bestStreak = 0;
  public static byte[] menuFontData;
  public static byte[] headerFontData;
  public static byte[] numbersData;
  public static Image menuFontImage;
  public static Image headerFontImage;
  private static Image padlockImage;
  private static Image leftArrowImage;
  private static Image rightArrowImage;
  private static Image cardImage;
  private static Image selectedCardImage;
  private static Image tickImage;
  public static Image blueFontImage;
  public static Image ballImage;
  public static Image ballHoleImage;
  public static Image selectionImage;
  public static byte[] blueFontData;
  public static Image numbersImage;
  // key sequence that unlocks every level
  private static int[] cheatSequence = {
      1, 2, 1, 2, 1, 2, 1, 4, 1
  };
  /**
   * Previous key seen by checkCheat, so a key reported on several consecutive calls counts once.
   */
  private static int lastKey = 0;
  /**
   * Position in cheatSequence of the next expected key.
   */
  private static int cheatIndex = 0;
  /**
   * Number of filled balls, out of the 10 slots drawBalls draws, for each of the 16 levels;
   * indexed by item argument minus 2, like levelStatus and levelScores.
   */
  public static int[] levelBallCounts = { 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 10 };

  /**
   * Binds the game, creates the system fonts and zeroed scores, then loads saved progress over the
   * defaults.
   */
  public MenuScreen( BallGame gameRef )
  {
    game = gameRef;

    fonts = new Font[3];
    // There are five height slots but only three fonts, so only indexes 0 to 2 get filled.
    fontHeights = new int[5];

    fonts[0] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    fonts[1] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    fonts[2] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
    for ( int i = 0; i < 3; i++ )
    {
      fontHeights[i] = fonts[i].getHeight();
    }
    levelScores = new int[16];
    for ( int i = 0; i < 16; i++ )
    {
      levelScores[i] = 0;
    }

    System.gc();

    // Default kept when loadSaveData finds no store; otherwise byte 100 of the saved record
    // replaces it.
    soundOption = 1;
    loadSaveData();

    // runAction later replaces this with 0 to 15, or 12 for series play. loadMenu copies it into
    // selectedIndex when returning to menu 2.
    game.levelIndex = 20;
  }

  /**
   * Loads the menu table, fonts and images, builds the level names and enters the first menu. A
   * loading exception is only printed, and the method still goes on to enterMenu. The arrays
   * allocated at the end of the try block must exist before that call, because enterMenu and
   * updateLayout write into them.
   */
  public static void loadMenu()
  {
    try
    {
      System.gc();

      menuData = game.loadResource( "/menu.bin", 4304 );
      overflowImage = Image.createImage( "/mys.png" );
      game.menuBackground = Image.createImage( "/mbg.png" );
      // 17 name buffers of 20 bytes each. loadItem writes each name with a length byte first, so
      // item list 0 must have at most 17 entries of at most 19 bytes each.
      game.levelNames = new byte[17][20];
      final int count = getItemCount( 0 );
      for ( int i = 0; i < count; i++ )
      {
        loadItem( 0, i, game.levelNames[i] );
      }

      menuFontData = game.loadResource( "/menuFont.bin", 464 );
      headerFontData = game.loadResource( "/headerFont.bin", 360 );
      menuFontImage = Image.createImage( "/menuFont.png" );
      headerFontImage = Image.createImage( "/headerFont.png" );

      padlockImage = Image.createImage( "/padlock.png" );
      tickImage = Image.createImage( "/tick.png" );
      leftArrowImage = Image.createImage( "/leftArrow.png" );
      rightArrowImage = Image.createImage( "/rightArrow.png" );
      cardImage = Image.createImage( "/otherMarker.png" );
      selectedCardImage = Image.createImage( "/nameMarker.png" );
      blueFontImage = Image.createImage( "/blueFont.png" );
      ballImage = Image.createImage( "/ball.png" );
      ballHoleImage = Image.createImage( "/ballHole.png" );
      selectionImage = Image.createImage( "/selection.png" );
      blueFontData = game.loadResource( "/blueFont.bin", 408 );
      numbersImage = Image.createImage( "/numbers.png" );
      numbersData = game.loadResource( "/numbers.bin", 296 );

      // Byte 297 of each bitmap font table holds its line height, and it replaces the system font
      // height. Slots 0 and 1 both take the menu font's value.
      fontHeights[2] = headerFontData[297];
      fontHeights[0] = menuFontData[297];
      fontHeights[1] = menuFontData[297];
      arrowImages = new Image[2];
      itemOffsets = new short[150];
      itemLengths = new int[150];
      charBuffer = new char[128];
      textBuffer = new byte[32];
      tempBuffer = new byte[16];
    }
    catch ( final Exception ex )
    {
      System.out.println( " Exception loading menu " + ex );
    }
    // On a return to the level menu, menu 2 is entered and the last level is highlighted again.
    // enterMenu resets selectedIndex to 0, so the copy must come after it.
    if ( game.menuRequested )
    {
      enterMenu( 2, 0 );
      selectedIndex = game.levelIndex;
    }
    else
    {
      enterMenu( 0, 0 );
    }

    System.gc();

    // soundOption holds the option chosen on menu 8; value 1 starts sound 3.
    if ( soundOption == 1 )
    {
      game.playSound( 3, true );
    }
  }

  /**
   * Releases the menu table and most images so the collector can reclaim them. The blue font image
   * and data, the fonts and game.levelNames stay loaded. Any further menu call needs loadMenu
   * first.
   */
  public static void unloadMenu()
  {
    menuData = null;
    overflowImage = null;
    menuFontData = null;
    headerFontData = null;
    menuFontImage = null;
    headerFontImage = null;
    padlockImage = null;
    tickImage = null;
    leftArrowImage = null;
    rightArrowImage = null;
    cardImage = null;
    selectedCardImage = null;
    ballImage = null;
    numbersImage = null;
    numbersData = null;
    selectionImage = null;
    ballHoleImage = null;
    game.menuBackground = null;
    arrowImages = null;
    itemOffsets = null;
    itemLengths = null;
    charBuffer = null;
    textBuffer = null;
    tempBuffer = null;

    System.gc();
  }

  /**
   * Copies item index of list menu into dest with a leading length byte. For an entry whose 2-byte
   * length is 5, dest[0] becomes 5 and the text fills dest[1] to dest[5], so dest needs length + 1
   * bytes.
   */
  public static void loadItem( final int menu, final int index, final byte[] dest )
  {
    final int entry = getItemOffset( menu, index );
    final int length = ( menuData[entry + 0] & 255 ) | ( ( menuData[entry + 1] & 255 ) << 8 );
    System.arraycopy( menuData, entry + 2, dest, 1, length );
    dest[0] = (byte)length;
  }

  /**
   * Reads a little-endian int. For example, bytes 0x10, 0x02, 0, 0 give 16 + 512 = 528.
   */
  private static int readInt( final int offset )
  {
    return ( menuData[offset] & 255 ) | ( ( menuData[offset + 1] & 255 ) << 8 ) | ( ( menuData[offset + 2] & 255 ) << 16 ) | ( ( menuData[offset + 3] & 255 ) << 24 );
  }

  /**
   * Searches the table header, which is an int count at offset 0 followed by 8-byte pairs of key
   * and section offset starting at offset 4. Returns the offset for the first matching key, or -1
   * if none matches.
   */
  private static int findEntry( final int key )
  {
    final int count = readInt( 0 );
    int index = 0;
    int pos = 4;
    while ( index < count )
    {
      if ( readInt( pos ) == key )
      {
        return readInt( pos + 4 );
      } ++index;
      pos += 8;
    }
    return -1;
  }

  /**
   * A section starts with an int count followed by int offsets, so entry index is read from
   * section + 4 + 4 * index; index 3, for example, reads section + 16. Returns -1 for an index at
   * or beyond the count. Keys in use are 0 for text entries, 1 for item lists, 2 for menu records
   * and 4 for row layouts.
   */
  private static int getEntryOffset( final int index, final int key )
  {
    final int table = findEntry( key );
    if ( index < readInt( table + 0 ) )
    {
      return readInt( table + ( index << 2 ) + 4 );
    } return -1;
  }

  /**
   * Two-level lookup: list index is found in section 1, then the offset of item inside that list.
   * Returns -1 when item is at or beyond the list's count.
   */
  private static int getItemOffset( final int index, final int item )
  {
    final int table = getEntryOffset( index, 1 );
    if ( item < readInt( table + 0 ) )
    {
      return readInt( table + ( item << 2 ) + 4 );
    } return -1;
  }

  public static int getItemCount( final int index )
  {
    return readInt( getEntryOffset( index, 1 ) + 0 );
  }

  // returns the row layout offset in the low 16 bits and the item index in the high bits
  private static int findTextBlock( final int menuOffset )
  {
    int found = -1;
    int item = 0;
    // Walks up to four rows, taking the item count of each from bytes 6 to 9 of the menu record.
    // Items are therefore numbered in the same order paintMenu draws them.
    for ( int row = 0; row < 4; row++ )
    {
      final int cols = menuData[menuOffset + 6 + row] & 255;
      for ( int col = 0; col < cols; ++col, ++item )
      {
        // Only static items (from itemDataOffset) are checked, and type 1 marks a wrapped text
        // block. A later match replaces an earlier one.
        if ( ( menuData[itemDataOffset + ( item << 2 ) + 1] & 255 ) == 1 )
        {
          found = getEntryOffset( menuData[menuOffset + 2] & 255, 4 ) + 8 + row * 18 | item << 16;
        }
      }
    }
    return found;
  }

  /**
   * Switches to newMenu. It saves the current selection into the record of menu state, records
   * state as the new menu's return target, decodes the new record into the static fields and
   * resets scrolling and selection. It then runs the enter event and rebuilds the layout.
   * activateItem passes the menu being left as state.
   */
  public static void enterMenu( final int newMenu, final int state )
  {
    final int oldEntry = getEntryOffset( state, 2 );
    // Byte 5 of the menu being left keeps its last selectedIndex.
    menuData[oldEntry + 5] = (byte)selectedIndex;
    final int entry = getEntryOffset( newMenu, 2 );
    // Unless firstLoad is set, the menu we came from becomes byte 4 of the new record, the return
    // target.
    if ( !firstLoad )
    {
      menuData[entry + 4] = (byte)state;
    }
    returnMenu = menuData[entry + 4];
    menuId = newMenu;
    selectedIndex = 0;
    lineOffset = 0;
    firstVisible = 0;
    subIndex = 0;
    scrollX = 0;
    maxScroll = 0;
    // A menu record holds: byte 0 the static item count, byte 1 the selectable item count, byte 2
    // the layout index, byte 3 the cursor row, bytes 4 and 5 the return menu and last selection,
    // bytes 6 to 9 the items per row, two 4-byte soft-key records at 10 and 14, and 4-byte items
    // from byte 18.
    final int menuEntry = getEntryOffset( newMenu, 2 );
    staticItemCount = menuData[menuEntry + 0] & 255;
    itemDataOffset = menuEntry + 18;
    itemCount = menuData[menuEntry + 1] & 255;
    itemsOffset = menuEntry + 18 + staticItemCount * 4;
    cursorRow = menuData[menuEntry + 3] & 255;
    // Row layouts start 8 bytes into the layout entry. Byte 4 of the entry holds the flags tested
    // below, and bytes 5 and 6 hold the column step and scrolling row used by handleKeys and
    // paintMenu.
    final int layoutOffset = getEntryOffset( menuData[menuEntry + 2] & 255, 4 ) + 8;
    wrapSelection = true;
    hasCursor = true;
    if ( ( menuData[layoutOffset -4] & 1 ) != 0 )
    {
      wrapSelection = false;
    }
    if ( ( menuData[layoutOffset -4] & 2 ) != 0 )
    {
      hasCursor = false;
    }
    // Each row layout is 18 bytes: background colour int, text colour int, highlight colour int,
    // then align, font, and clip x, y, width and height bytes.
    rowsOffset = layoutOffset + cursorRow * 18;
    dirty = 1;
    for ( int i = 0; i < 150; ++i )
    {
      itemLengths[i] = 0;
    }
    // Must run after the clear above: for menu 8 it preloads itemLengths[0] with soundOption, which
    // the clear would otherwise wipe.
    handleEvent( newMenu, 2 );
    updateLayout();
    firstLoad = false;
  }

  /**
   * Recomputes the wrapped text lines, overflowFlag and the item y offsets for the current menu.
   * paintMenu and handleKeys both read these results.
   */
  private static void updateLayout()
  {
    overflowFlag = 0;
    lineCount = 0;
    final int found = findTextBlock( getEntryOffset( menuId, 2 ) );
    if ( found >= 0 )
    {
      final int row = found >> 16;
      final int entry = found & 65535;
      // Wraps the block's text to the row's clip width (byte 16) using the menu font. limit is how
      // many lines fit the clip height: height 40 with font height 9 gives 40 / 10 = 4 lines.
      wrapText( menuFontData, getEntryOffset( menuData[itemDataOffset + ( row << 2 ) + 0] & 255, 0 ), menuData[entry + 16] & 255 );
      final int limit = ( menuData[entry + 17] & 255 ) / ( fontHeights[menuData[entry + 13]] + 1 );
      if ( lineCount > limit )
      {
        overflowFlag = 1;
      }
    }
    int total = 0;
    int widest = 0;
    final byte font = menuData[rowsOffset + 13];
    // Builds itemOffsets from each item's height. A normal item takes font height + 1, and a
    // type-4 item takes an extra font height for its selector line. With height 10 and types 3, 4,
    // 3, the offsets are 0, 11 and 32, and the total is 43.
    for ( int i = 0; i < itemCount; ++i )
    {
      final int width = measureText( getEntryOffset( menuData[itemsOffset + ( i << 2 ) + 0] & 255, 0 ), menuFontData );
      if ( width > widest )
      {
        widest = width;
      }
      itemOffsets[i] = (short)total;
      if ( ( menuData[itemsOffset + ( i << 2 ) + 1] & 255 ) == 4 )
      {
        total += fontHeights[font];
      } total += fontHeights[font] + 1;
    }
    // Allows one pixel beyond the clip height, the same slack handleKeys allows when scrolling.
    if ( total > ( menuData[rowsOffset + 17] & 255 ) + 1 )
    {
      overflowFlag = 1;
    }
    maxWidth = widest;
    itemOffsets[itemCount] = (short)total;
  }

  /**
   * Draws ten 7-pixel slots from right to left, 8 pixels apart, with the bottom-right corner of
   * each at (x + offset, y); anchor 40 is RIGHT|BOTTOM. The first count slots show a ball and the
   * rest a hole. With count 3, balls sit at x, x-8 and x-16 and holes fill x-24 to x-72.
   */
  private static void drawBalls( final Graphics graphics, final int count, final int x, final int y )
  {
    int offset = 0;
    for ( int i = 0; i < 10; ++i )
    {
      if ( i < count )
      {
        graphics.setClip( x + offset - 7, y - 7, 7, 7 );
        graphics.drawImage( ballImage, x + offset, y, 40 );
        offset -= 8;
      }
      else
      {
        graphics.setClip( x + offset - 7, y - 7, 7, 7 );
        graphics.drawImage( ballHoleImage, x + offset, y, 40 );
        offset -= 8;
      }
    }
  }

  /**
   * Draws text entry index of section 0 using the given bitmap font data and image.
   */
  private static void drawTextItem( final Graphics graphics, final int index, final int x, final int y, final int clipW, final byte[] buf, final Image image )
  {
    final int entry = getEntryOffset( index, 0 );
    final int length = ( menuData[entry + 0] & 255 ) | ( ( menuData[entry + 1] & 255 ) << 8 );
    game.drawText( graphics, menuData, entry + 2, length, x, y, clipW, buf, image );
  }

  /**
   * Same as drawTextItem, but takes an entry offset that has already been looked up.
   */
  private static void drawTextAt( final Graphics graphics, final int entry, final int x, final int y, final int clipW, final byte[] buf, final Image image )
  {
    final int length = ( menuData[entry + 0] & 255 ) | ( ( menuData[entry + 1] & 255 ) << 8 );
    game.drawText( graphics, menuData, entry + 2, length, x, y, clipW, buf, image );
  }

  /**
   * Returns the pixel width of a length-prefixed entry as the game measures it with the given font
   * data.
   */
  private static int measureText( final int entry, final byte[] buf )
  {
    final int length = ( menuData[entry + 0] & 255 ) | ( ( menuData[entry + 1] & 255 ) << 8 );
    return game.measureText( menuData, entry + 2, length, buf );
  }

  /**
   * Draws a filled triangle from 1-pixel-wide rectangles, each column 2 shorter and 1 lower than
   * the previous one. With h 7 the columns are 7, 5, 3 and 1 high. step -1 grows it leftward and
   * step 1 rightward.
   */
  public static void drawArrow( final Graphics graphics, int x, int y, int h, final int step )
  {
    while ( h > 0 )
    {
      graphics.drawRect( x, y, 1, h );
      x += step;
      ++y;
      h -= 2;
    }
  }

  // splits the text into lines; a line ending in a newline is flagged with 0x10000
  private static void wrapText( final byte[] buf, final int entry, final int width )
  {
    // Lines must fit two pixels narrower than the given width.
    final int effectiveWidth = width - 2;
    final int length = ( menuData[entry + 0] & 255 ) | ( ( menuData[entry + 1] & 255 ) << 8 );
    final int start = entry + 2;
    int lineStart = 0;
    int breakAt = -1;
    int lineIndex = 0;
    boolean needBreak = false;
    for ( int i = 0; i < length; ++i )
    {
      final char ch = (char)( menuData[start + i] & 255 );
      // Break decisions happen only at a space, a newline or the last character.
      if ( i == length - 1 || ch == ' ' || ch == '\n' )
      {
        // Measures the characters buffered for the current line, which does not include ch itself.
        // For example, with 5-pixel characters and effective width 20, "aaa bbb ccc" wraps into
        // lines of length 4, 4 and 3.
        final int w1 = game.measureChars( charBuffer, 0, i - lineStart, buf );
        if ( i == length - 1 )
        {
          if ( w1 >= effectiveWidth )
          {
            needBreak = true;
          }
        }
        else if ( w1 < effectiveWidth )
        {
          // The space fits, so it becomes the latest candidate to break after.
          breakAt = i;
        }
        else
        {
          needBreak = true;
        }
      }
      if ( ch == '\n' )
      {
        needBreak = true;
      }
      charBuffer[i - lineStart] = ch;
      if ( needBreak )
      {
        if ( breakAt == -1 )
        {
          // No earlier space fits, so i is moved back one character at a time until the buffered
          // prefix fits, and the word is split there.
          while ( true )
          {
            final int w2 = game.measureChars( charBuffer, 0, i - lineStart + 1, buf );
            if ( w2 < effectiveWidth )
            {
              break;
            } --i;
          }
          breakAt = i;
        }
        // The stored length includes the space or newline at breakAt, so adding up lengths steps
        // through the source text exactly, which paintMenu relies on when it skips lines.
        itemLengths[lineIndex] = breakAt - lineStart + 1;
        if ( ch == '\n' )
        {
          itemLengths[lineIndex] |= 65536;
        }
        lineStart = breakAt + 1;
        // The loop's ++i resumes just after the break and reads the following characters again
        // into a fresh line.
        i = breakAt;
        ++lineIndex;
        breakAt = -1;
        needBreak = false;
      }
    }
    // Whatever follows the last break becomes the final line.
    if ( length - lineStart > 0 )
    {
      itemLengths[lineIndex] = length - lineStart;
      ++lineIndex;
    }
    lineCount = lineIndex;
  }

  /**
   * Repaints the current menu once per pending dirty count. It draws each layout row with its
   * clip, colours and font, the row's static items, and then the selectable items of the cursor
   * row. It finishes with the bottom bar, the overflow marker and the two soft-key labels.
   */
  private static void paintMenu( final Graphics graphics )
  {
    if ( dirty > 0 )
    {
      --dirty;
      final int menuOffset = getEntryOffset( menuId, 2 );
      graphics.setClip( 0, 0, 176, 208 );
      graphics.fillRect( 0, 0, 176, 208 );
      graphics.drawImage( game.menuBackground, 0, 0, 20 );
      paintOverlay( graphics, menuId );
      int rowOffset = getEntryOffset( menuData[menuOffset + 2] & 255, 4 );
      final int rowTotal = readInt( rowOffset );
      rowOffset += 8;
      // selRow is the row that shifts sideways by scrollX and skips its first subIndex items.
      final byte selRow = menuData[rowOffset - 2];
      int itemPos = itemDataOffset;
      for ( int row = 0; row < rowTotal; ++row )
      {
        final int align = menuData[rowOffset + 12] & 255;
        final int fontIndex = menuData[rowOffset + 13] & 255;
        final int clipX = menuData[rowOffset + 14] & 255;
        final int clipY = menuData[rowOffset + 15] & 255;
        final int clipW = menuData[rowOffset + 16] & 255;
        final int clipH = menuData[rowOffset + 17] & 255;
        graphics.setClip( clipX, clipY, clipW, clipH );
        final int bg = readInt( rowOffset + 0 );
        // A negative background int leaves the row unfilled, so the background image shows
        // through.
        if ( bg >= 0 )
        {
          graphics.setColor( bg );
          graphics.fillRect( clipX, clipY, clipW, clipH );
        }
        graphics.setColor( readInt( rowOffset + 4 ) );
        graphics.setFont( fonts[fontIndex] );
        int textX = clipX;
        // align is a Graphics anchor: 17 is HCENTER|TOP and draws from the clip centre, 24 is
        // RIGHT|TOP and draws from the right edge, and any other value starts one pixel inside the
        // left edge.
        if ( align == 17 )
        {
          textX += ( clipW >> 1 );
        }
        else if ( align == 24 )
        {
          textX += clipW;
        }
        else
        {
          textX += 1;
        }
        int textY = clipY + 1;
        final int itemTotal = menuData[menuOffset + 6 + row] & 255;
        if ( row == selRow )
        {
          textX -= scrollX;
        }
        for ( int col = 0; col < itemTotal; ++col )
        {
          if ( textY > clipY + clipH )
          {
            overflowFlag = 1;
          }
          // Skipped items still advance itemPos below, so later rows still read their own items.
          if ( row != selRow || col >= subIndex )
          {
            final int itemType = menuData[itemPos + 1] & 255;
            final int itemImage = menuData[itemPos + 2] & 255;
            int itemEntry = getEntryOffset( menuData[itemPos + 0] & 255, 0 );
            final int hiddenState = getHiddenState( graphics, menuId, menuData[itemPos + 3] & 255, itemEntry, textX, textY, false );
            if ( itemType == 1 )
            {
              if ( hiddenState == 0 )
              {
                // Skips the hidden lines by adding their full stored lengths to the text position.
                for ( int k = 0; k < lineOffset; ++k )
                {
                  itemEntry += ( itemLengths[k] & 65535 );
                }
                // Draws at most as many lines as fit the clip height, e.g. height 40 and font
                // height 9 give 4.
                int lines = clipH / ( fontHeights[fontIndex] + 1 );
                for ( int line = lineOffset; line < lineCount && lines != 0; ++line, --lines )
                {
                  int lineLen = itemLengths[line];
                  // A line ending in a newline is drawn one character shorter, but the position
                  // still advances by the full length.
                  if ( ( lineLen & 65536 ) != 0 )
                  {
                    lineLen = ( lineLen & 65535 ) - 1;
                  }
                  game.drawText( graphics, menuData, itemEntry + 2, lineLen, textX, textY, align, menuFontData, menuFontImage );
                  itemEntry += ( itemLengths[line] & 65535 );
                  textY += fontHeights[fontIndex] + 1;
                }
              }
            }
            else if ( itemType == 2 )
            {
              if ( hiddenState == 0 )
              {
                graphics.drawImage( arrowImages[itemImage], textX, textY, align );
              }
            }
            else
            {
              if ( hiddenState == 0 )
              {
                // Other static items use the header font drawn 5 pixels higher. The y step below
                // also happens for hidden items, so they still take space.
                graphics.setColor( readInt( rowOffset + 4 ) );
                drawTextAt( graphics, itemEntry, textX, textY - 5, align, headerFontData, headerFontImage );
              } textY += fontHeights[fontIndex] + 1;
            }
            graphics.setClip( clipX, clipY, clipW, clipH );
          }
          itemPos += 4;
        }
        // The cursor row lists the selectable items starting at firstVisible.
        if ( row == cursorRow )
        {
          if ( hasCursor )
          {
            // Leaves room for the selection marker on the left.
            textX += 14;
          }
          int cursorPos = itemsOffset + ( firstVisible << 2 );
          int cursorIdx = firstVisible;
          while ( cursorIdx < itemCount )
          {
            final int itemType = menuData[cursorPos + 1] & 255;
            final int itemKind = menuData[cursorPos + 0] & 255;
            final int itemArg = menuData[cursorPos + 2] & 255;
            int highlight;
            // The selected item uses the row's highlight colour at +8; other items use the text
            // colour at +4.
            if ( cursorIdx == selectedIndex && hasCursor )
            {
              graphics.setColor( 14483456 );
              highlight = 8;
              // Menu 2 gets the left arrow, which the else branch can only reach for menu 2. Menus
              // 3, 5, 6, 7, 8, 12 and 14 get no marker, and every other menu gets the selection
              // image.
              if ( menuId != 2 && menuId != 12 && menuId != 7 && menuId != 6 && menuId != 5 && menuId != 8 && menuId != 3 && menuId != 14 )
              {
                graphics.setClip( textX - 29, textY + 2, 29, 11 );
                graphics.drawImage( selectionImage, textX - 29, textY + 2, 20 );
              }
              else if ( menuId != 12 && menuId != 7 && menuId != 6 && menuId != 5 && menuId != 8 && menuId != 3 && menuId != 14 )
              {
                textY -= 8;
                graphics.setClip( textX - 21 - 11, textY, 21, 20 );
                graphics.drawImage( leftArrowImage, textX - 21 - 11, textY, 20 );
                textY += 8;
              }
            }
            else
            {
              highlight = 4;
            }
            // On menu 2 this hides every item except the one for the selected level.
            final int hiddenState = getHiddenState( graphics, menuId, menuData[cursorPos + 3] & 255, itemKind, textX, textY, cursorIdx == selectedIndex );
            if ( hiddenState == 0 && itemType != 9 && itemType != 10 )
            {
              graphics.setColor( readInt( rowOffset + highlight ) );
              if ( menuId != 2 )
              {
                // Menus other than 2 draw the item's plain text; menu 2 draws a group of three
                // level cards instead.
                drawTextItem( graphics, itemKind, textX + 1, textY + 1, align, menuFontData, menuFontImage );
              }
              else
              {
                game.drawText( graphics, game.messageTable[13], 1, 6, 0, 5, 20, headerFontData, headerFontImage );
                textY -= 8;
                int step = 1;
                textX -= 11;
                graphics.setClip( textX, textY, 129, 33 );
                graphics.drawImage( selectedCardImage, textX, textY, 20 );
                graphics.setClip( textX + 129, textY, 21, 20 );
                graphics.drawImage( rightArrowImage, textX + 129, textY, 20 );
                drawTextItem( graphics, itemKind, textX + 16 - 5, textY + 4, align, blueFontData, blueFontImage );
                // The first card shows level arg - 2 of this item; levelBallCounts, levelStatus
                // and levelScores all share that index.
                drawBalls( graphics, levelBallCounts[( menuData[cursorPos + 3] & 255 ) - 2], textX + 129 -2, textY + 33 - 2 + step );
                if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2] == 1 )
                {
                  graphics.setClip( 0, textY - 8, 176, 208 );
                  graphics.drawImage( tickImage, textX + 129 - 8 + 3 - 5, textY + 7, 17 );
                }
                else if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2] == 2 )
                {
                  graphics.setClip( 0, textY - 5, 176, 208 );
                  graphics.drawImage( padlockImage, textX + 129 - 8 + 3 - 2, textY + 4, 17 );
                }
                int value1 = levelScores[( menuData[cursorPos + 3] & 255 ) - 2];
                game.drawText( graphics, game.messageTable[29], 1, 6, textX + 16 - 5, textY + 4 + blueFontData[257] + 2, 20, blueFontData, blueFontImage );
                game.drawNumber( graphics, value1, 5, textX + 64 - 4, textY + 16 - 1, numbersData, numbersImage );
                // The two cards below show the items 4 and 8 bytes further on. When those would
                // pass level 15, they are read 64 bytes (16 items) back instead, so the cards wrap
                // round to the start of the level list.
                if ( ( menuData[cursorPos + 3] & 255 ) == 17 )
                {
                  cursorPos -= 64;
                  int itemKind2 = menuData[cursorPos + 0 + 4] & 255;
                  textY += 37;
                  graphics.setClip( textX, textY, 129, 33 );
                  graphics.drawImage( cardImage, textX, textY, 20 );
                  drawTextItem( graphics, itemKind2, textX + 16 - 5, textY + 4, align, blueFontData, blueFontImage );
                  cursorPos += 64;
                  drawBalls( graphics, levelBallCounts[( menuData[cursorPos + 3] & 255 ) - 2 -15], textX + 129 -2, textY + 33 - 2 + step );
                  if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 -15] == 1 )
                  {
                    graphics.setClip( 0, textY - 8, 176, 208 );
                    graphics.drawImage( tickImage, textX + 129 - 8 + 3 - 5, textY + 7, 17 );
                  }
                  else if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 -15] == 2 )
                  {
                    graphics.setClip( 0, textY - 5, 176, 208 );
                    graphics.drawImage( padlockImage, textX + 129 - 8 + 3 - 2, textY + 4, 17 );
                  }
                  int value2 = levelScores[( menuData[cursorPos + 3] & 255 ) - 2 -15];
                  game.drawText( graphics, game.messageTable[29], 1, 6, textX + 16 - 5, textY + 4 + blueFontData[257] + 2, 20, blueFontData, blueFontImage );
                  game.drawNumber( graphics, value2, 5, textX + 64 - 4, textY + 16 - 1, numbersData, numbersImage );
                }
                else
                {
                  int itemKind2 = menuData[cursorPos + 0 + 4] & 255;
                  textY += 37;
                  graphics.setClip( textX, textY, 129, 33 );
                  graphics.drawImage( cardImage, textX, textY, 20 );
                  drawTextItem( graphics, itemKind2, textX + 16 - 5, textY + 4, align, blueFontData, blueFontImage );
                  drawBalls( graphics, levelBallCounts[( menuData[cursorPos + 3] & 255 ) - 2 +1], textX + 129 -2, textY + 33 - 2 + step );
                  if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 +1] == 1 )
                  {
                    graphics.setClip( 0, textY - 8, 176, 208 );
                    graphics.drawImage( tickImage, textX + 129 - 8 + 3 - 5, textY + 7, 17 );
                  }
                  else if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 +1] == 2 )
                  {
                    graphics.setClip( 0, textY - 5, 176, 208 );
                    graphics.drawImage( padlockImage, textX + 129 - 8 + 3 - 2, textY + 4, 17 );
                  }
                  int value2 = levelScores[( menuData[cursorPos + 3] & 255 ) - 2 +1];
                  game.drawText( graphics, game.messageTable[29], 1, 6, textX + 16 - 5, textY + 4 + blueFontData[257] + 2, 20, blueFontData, blueFontImage );
                  game.drawNumber( graphics, value2, 5, textX + 64 - 4, textY + 16 - 1, numbersData, numbersImage );
                }
                if ( ( menuData[cursorPos + 3] & 255 ) == 17 )
                {
                  cursorPos -= 64;
                  int itemKind3 = menuData[cursorPos + 0 + 8] & 255;
                  textY += 37;
                  cursorPos += 64;
                  graphics.setClip( textX, textY, 129, 33 );
                  graphics.drawImage( cardImage, textX, textY, 20 );
                  drawTextItem( graphics, itemKind3, textX + 1 + 16 - 5, textY + 4, align, blueFontData, blueFontImage );
                  drawBalls( graphics, levelBallCounts[( menuData[cursorPos + 3] & 255 ) - 2 -15], textX + 129 -2, textY + 33 - 2 + step );
                  if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 -14] == 1 )
                  {
                    graphics.setClip( 0, textY - 8, 176, 208 );
                    graphics.drawImage( tickImage, textX + 129 - 8 + 3 - 5, textY + 7, 17 );
                  }
                  else if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 -14] == 2 )
                  {
                    graphics.setClip( 0, textY - 5, 176, 208 );
                    graphics.drawImage( padlockImage, textX + 129 - 8 + 3 - 2, textY + 4, 17 );
                  }
                  int value3 = levelScores[( menuData[cursorPos + 3] & 255 ) - 2 -14];
                  game.drawText( graphics, game.messageTable[29], 1, 6, textX + 16 - 5, textY + 4 + blueFontData[257] + 2, 20, blueFontData, blueFontImage );
                  game.drawNumber( graphics, value3, 5, textX + 64 - 4, textY + 16 - 1, numbersData, numbersImage );
                }
                else if ( ( menuData[cursorPos + 3] & 255 ) == 16 )
                {
                  cursorPos -= 64;
                  int itemKind3 = menuData[cursorPos + 0 + 8] & 255;
                  textY += 37;
                  cursorPos += 64;
                  graphics.setClip( textX, textY, 129, 33 );
                  graphics.drawImage( cardImage, textX, textY, 20 );
                  drawTextItem( graphics, itemKind3, textX + 1 + 16 - 5, textY + 4, align, blueFontData, blueFontImage );
                  drawBalls( graphics, levelBallCounts[( menuData[cursorPos + 3] & 255 ) - 2 -13], textX + 129 -2, textY + 33 - 2 + step );
                  if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 -14] == 1 )
                  {
                    graphics.setClip( 0, textY - 8, 176, 208 );
                    graphics.drawImage( tickImage, textX + 129 - 8 + 3 - 5, textY + 7, 17 );
                  }
                  else if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 -14] == 2 )
                  {
                    graphics.setClip( 0, textY - 5, 176, 208 );
                    graphics.drawImage( padlockImage, textX + 129 - 8 + 3 - 2, textY + 4, 17 );
                  }
                  int value3 = levelScores[( menuData[cursorPos + 3] & 255 ) - 2 -14];
                  game.drawText( graphics, game.messageTable[29], 1, 6, textX + 16 - 5, textY + 4 + blueFontData[257] + 2, 20, blueFontData, blueFontImage );
                  game.drawNumber( graphics, value3, 5, textX + 64 - 4, textY + 16 - 1, numbersData, numbersImage );
                }
                else
                {
                  int itemKind3 = menuData[cursorPos + 0 + 8] & 255;
                  textY += 37;
                  graphics.setClip( textX, textY, 129, 33 );
                  graphics.drawImage( cardImage, textX, textY, 20 );
                  drawTextItem( graphics, itemKind3, textX + 1 + 16 - 5, textY + 4, align, blueFontData, blueFontImage );
                  drawBalls( graphics, levelBallCounts[( menuData[cursorPos + 3] & 255 ) - 2 +2], textX + 129 -2, textY + 33 - 2 + step );
                  if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 +2] == 1 )
                  {
                    graphics.setClip( 0, textY - 8, 176, 208 );
                    graphics.drawImage( tickImage, textX + 129 - 8 + 3 - 5, textY + 7, 17 );
                  }
                  else if ( levelStatus[( menuData[cursorPos + 3] & 255 ) - 2 +2] == 2 )
                  {
                    graphics.setClip( 0, textY - 5, 176, 208 );
                    graphics.drawImage( padlockImage, textX + 129 - 8 + 3 - 2, textY + 4, 17 );
                  }
                  int value3 = levelScores[( menuData[cursorPos + 3] & 255 ) - 2 +2];
                  game.drawText( graphics, game.messageTable[29], 1, 6, textX + 16 - 5, textY + 4 + blueFontData[257] + 2, 20, blueFontData, blueFontImage );
                  game.drawNumber( graphics, value3, 5, textX + 64 - 4, textY + 16 - 1, numbersData, numbersImage );
                }
                // Undoes the card offsets so the following item starts from the same position as
                // before.
                textY -= 37;
                textY -= 37;
                textY += 8;
                textX += 11;
              }
            }
            // Type 4 and type 9 items are option selectors. Type 4 draws its option on the line
            // below its label.
            if ( itemType == 4 || itemType == 9 )
            {
              if ( itemType == 4 )
              {
                textY += fontHeights[fontIndex];
              }
              graphics.setColor( readInt( rowOffset + highlight ) );
              // itemLengths holds this selector's chosen option index, and getItemOffset turns it
              // into that option's text in item list itemArg.
              final int itemLen = getItemOffset( itemArg, itemLengths[cursorIdx] );
              final int textW = measureText( itemLen, menuFontData );
              int stripeX;
              if ( align == 17 )
              {
                stripeX = textX;
              }
              else
              {
                // When not centred, the option is placed so its centre sits 4 pixels right of
                // textX plus half its width.
                stripeX = textX + 4 + textW / 2;
              }
              drawTextAt( graphics, itemLen, stripeX, textY + 1, align, menuFontData, menuFontImage );
              graphics.setClip( clipX, clipY, clipW, clipH );
              graphics.setGrayScale( 255 );
              // White triangles on either side of the option text point left and right.
              drawArrow( graphics, stripeX - textW / 2 - 1, textY + ( fontHeights[fontIndex] - 7 ) / 2, 7, -1 );
              drawArrow( graphics, stripeX + textW / 2 + 15, textY + ( fontHeights[fontIndex] - 7 ) / 2, 7, 1 );
            }
            graphics.setClip( clipX, clipY, clipW, clipH );
            if ( hiddenState == 0 )
            {
              textY += fontHeights[fontIndex] + 1;
            }
            // Items past the bottom of the clip are not drawn.
            if ( textY > clipY + clipH )
            {
              break;
            } ++cursorIdx;
            cursorPos += 4;
          }
        }
        rowOffset += 18;
      }
      graphics.setClip( 0, 0, 176, 208 );
      graphics.setColor( 0 );
      // Clears a 12-pixel bar at the bottom of the screen for the soft-key labels.
      graphics.fillRect( 0, 196, 176, 12 );
      if ( overflowFlag != 0 )
      {
        graphics.setClip( 0, 0, 176, 208 );
        // Anchor 33 is HCENTER|BOTTOM, which centres the marker at x 88 just above the screen
        // bottom.
        graphics.drawImage( overflowImage, 88, 206, 33 );
      }
      graphics.setColor( 255, 255, 255 );
      graphics.setFont( fonts[0] );
      for ( int i = 0; i < 2; ++i )
      {
        // Each soft-key record starts with a text index; a negative byte means that key has no
        // label.
        final byte label = menuData[menuOffset + 10 + ( i << 2 )];
        if ( label >= 0 )
        {
          if ( i == 0 )
          {
            drawTextItem( graphics, label, 1, 208 - fontHeights[0], 20, menuFontData, menuFontImage );
          }
          else
          {
            drawTextItem( graphics, label, 168, 208 - fontHeights[0], 0, menuFontData, menuFontImage );
          }
        }
      }
    }
  }

  /**
   * Acts on a 4-byte item or soft-key record at offset. A negative kind does nothing, and kind 8
   * redirects to the selected item. A kind-3 record runs its action and the leave event, then
   * enters the menu named in byte 2. Any other kind runs the action and repaints. key is the
   * current menu, which enterMenu records as the return target.
   */
  private static void activateItem( final int key, int offset )
  {
    byte kind = menuData[offset + 1];
    if ( kind >= 0 )
    {
      if ( kind == 8 )
      {
        offset = itemsOffset + ( selectedIndex << 2 );
        kind = menuData[offset + 1];
      }
      final int arg = menuData[offset + 3] & 255;
      if ( kind == 3 )
      {
        nextMenu = menuData[offset + 2];
        // The action runs before enterMenu because it may change nextMenu to 14 for a locked
        // level.
        runAction( key, arg, 0, 0 );
        handleEvent( key, 3 );
        enterMenu( nextMenu, key );
      }
      else
      {
        runAction( key, arg, 0, 0 );
        dirty = 1;
      }
    }
  }

  /**
   * Applies one frame's key bits to the current menu. Soft keys come first, then sideways
   * scrolling, then either text paging, column scrolling, or selector and list movement, depending
   * on whether the menu has selectable items and a text block.
   */
  private static void handleKeys( final int keys )
  {
    handleEvent( menuId, 5 );
    final int menuOffset = getEntryOffset( menuId, 2 );
    // Key mask 80 triggers the soft-key record at byte 10 and mask 32 the one at byte 14; both can
    // fire in the same call.
    if ( ( keys & 80 ) != 0 )
    {
      activateItem( menuId, menuOffset + 10 );
    }
    if ( ( keys & 32 ) != 0 )
    {
      activateItem( menuId, menuOffset + 14 );
    }
    if ( maxScroll > 0 )
    {
      if ( ( keys & 1 ) != 0 )
      {
        // Steps of 88 pixels, clamped to 0..maxScroll.
        scrollX -= 88;
        if ( scrollX < 0 )
        {
          scrollX = 0;
        }
        dirty = 1;
      }
      if ( ( keys & 2 ) != 0 )
      {
        scrollX += 88;
        if ( scrollX > maxScroll )
        {
          scrollX = maxScroll;
        }
        dirty = 1;
      }
    }
    if ( itemCount == 0 )
    {
      final int found = findTextBlock( menuOffset );
      if ( found >= 0 )
      {
        final int entry = found & 65535;
        // One step is a page of visible lines. With 12 lines and 5 per page, lineOffset goes 0, 5,
        // 10 and stops there, because 10 < 12 - 5 is false.
        final int step = ( menuData[entry + 17] & 255 ) / ( fontHeights[menuData[entry + 13]] + 1 );
        if ( ( keys & 4 ) != 0 && lineOffset > 0 )
        {
          lineOffset -= step;
          dirty = 1;
        }
        if ( ( keys & 8 ) != 0 && lineOffset < lineCount - step )
        {
          lineOffset += step;
          dirty = 1;
        }
      }
      else
      {
        int maxSel = 0;
        int rowTotal = getEntryOffset( menuData[menuOffset + 2] & 255, 4 );
        final int rows = readInt( rowTotal );
        rowTotal += 8;
        final byte leftCol = menuData[rowTotal - 3];
        final byte selRow = menuData[rowTotal - 2];
        for ( int r = 0; r < rows; ++r )
        {
          final int fontIdx = menuData[rowTotal + 13] & 255;
          final int clipH = menuData[rowTotal + 17] & 255;
          final int cols = menuData[menuOffset + 6 + r] & 255;
          if ( r == selRow )
          {
            // maxSel is the number of items on the scrolling row minus the lines that fit. With 8
            // items, clip height 40 and font height 9 it is 8 - 4 = 4.
            maxSel =cols-clipH / ( fontHeights[fontIdx] + 1 );
            if ( maxSel < 0 )
            {
              maxSel = 0;
            }
          }
          rowTotal += 18;
        }
        if ( ( keys & 4 ) != 0 )
        {
          subIndex -= leftCol;
          dirty = 1;
        }
        if ( ( keys & 8 ) != 0 )
        {
          subIndex += leftCol;
          dirty = 1;
        }
        if ( subIndex < 0 )
        {
          subIndex = 0;
        }
        if ( subIndex > maxSel )
        {
          subIndex = maxSel;
        }
      }
    }
    else
    {
      final int cur = itemsOffset + ( selectedIndex << 2 );
      // The selected item is a selector, so bits 1 and 2 step its option backward or forward,
      // wrapping at both ends, and report the new index to runAction as phase 1 or 4.
      if ( ( menuData[cur + 1] & 255 ) == 4 || ( menuData[cur + 1] & 255 ) == 9 )
      {
        final int count = getItemCount( menuData[cur + 2] & 255 );
        final int arg = menuData[cur + 3] & 255;
        if ( ( keys & 1 ) != 0 )
        {
          --itemLengths[selectedIndex];
          if ( itemLengths[selectedIndex] < 0 )
          {
            itemLengths[selectedIndex] = count - 1;
          }
          runAction( menuId, arg, 1, itemLengths[selectedIndex] );
          dirty = 1;
        }
        if ( ( keys & 2 ) != 0 )
        {
          itemLengths[selectedIndex]++;
          if ( itemLengths[selectedIndex] >= count )
          {
            itemLengths[selectedIndex] = 0;
          }
          runAction( menuId, arg, 4, itemLengths[selectedIndex] );
          dirty = 1;
        }
      }
      // With wrapping, moving before 0 goes to the last item and moving past the end goes to 0.
      // Without it, both ends stop where they are.
      int first, last;
      if ( wrapSelection )
      {
        first = itemCount - 1;
        last = 0;
      }
      else
      {
        first = 0;
        last = itemCount - 1;
      }
      if ( ( keys & 12 ) != 0 )
      {
        if ( ( keys & 4 ) != 0 )
        {
          --selectedIndex;
          if ( selectedIndex < 0 )
          {
            selectedIndex = first;
          }
        }
        else
        {
          ++selectedIndex;
          if ( selectedIndex > itemCount - 1 )
          {
            selectedIndex = last;
          }
        }
        // Scrolls firstVisible up or down until the selected item's bottom lies within the clip
        // height + 1. With offsets 0, 11, 32, 43 and clip 30, selecting item 2 moves firstVisible
        // from 0 to 2.
        if ( selectedIndex < firstVisible )
        {
          firstVisible = selectedIndex;
        }
        while ( itemOffsets[selectedIndex + 1] - itemOffsets[firstVisible] > ( menuData[rowsOffset + 17] & 255 ) + 1 )
        {
          ++firstVisible;
        }
        dirty = 1;
      }
    }
  }

  /**
   * Per-frame entry point. It paints first, so key changes show on the next frame, and starts the
   * game last if a level was picked.
   */
  public static void renderFrame( final Graphics graphics, final int keys )
  {
    paintMenu( graphics );
    handleKeys( keys );
    if ( startRequested )
    {
      startGame( true );
    }
  }

  /**
   * Copies a string with a 1-byte length prefix from src into textBuffer at dest, optionally
   * adding a space, then writes a zero. It returns the zero's index, so the next copy overwrites
   * the terminator and strings join.
   */
  static int copyString( final byte[] src, final int start, int dest, final boolean space )
  {
    final int length = src[start + 0] & 255;
    int s = start + 1;
    for ( int i = 0; i < length; ++i )
    {
      textBuffer[dest++] = src[s++];
    }
    if ( space )
    {
      textBuffer[dest++] = 32;
    } textBuffer[dest] = 0;
    return dest;
  }

  /**
   * Stops menu sound and moves the game to state 3 with state 4 queued next. It also clears
   * startRequested, so the start happens once.
   */
  private static void startGame( final boolean flag )
  {
    game.stopSound();
    game.nextState = 4;
    game.setState( 3 );
    startRequested = false;
  }

  /**
   * Event 2 is entering a menu and 3 is leaving it through activateItem. Menu 8 copies soundOption
   * into its selector on entry and saves on exit.
   */
  private static void handleEvent( final int menu, final int event )
  {
    if ( event == 2 && menu == 8 )
    {
      itemLengths[0] = soundOption;
    }
    if ( event == 3 && menu == 8 )
    {
      saveData();
    }
  }

  /**
   * Matches each new nonzero key against cheatSequence. A match advances the position and a
   * mismatch resets it to 0. After the ninth matching key all levels unlock, and the position is
   * reset and then incremented, leaving it at 1.
   */
  public static void checkCheat( final int key )
  {
    if ( lastKey == key || key == 0 )
    {
      return;
    }
    lastKey = key;
    if ( cheatSequence[cheatIndex] == key )
    {
      if ( cheatIndex == 8 )
      {
        unlockAll();
        cheatIndex = 0;
      }
      ++cheatIndex;
    }
    else
    {
      cheatIndex = 0;
    }
  }

  /**
   * Marks all 16 levels with state 1 and saves at once, so the unlock survives restarts.
   */
  private static void unlockAll()
  {
    levelStatus[0] = 1;
    levelStatus[1] = 1;
    levelStatus[2] = 1;
    levelStatus[3] = 1;
    levelStatus[4] = 1;
    levelStatus[5] = 1;
    levelStatus[6] = 1;
    levelStatus[7] = 1;
    levelStatus[8] = 1;
    levelStatus[9] = 1;
    levelStatus[10] = 1;
    levelStatus[11] = 1;
    levelStatus[12] = 1;
    levelStatus[13] = 1;
    levelStatus[14] = 1;
    levelStatus[15] = 1;
    saveData();
  }

  /**
   * Phase 0 carries out a chosen item's action. Actions 2 to 17 set up level action - 2, and
   * action 1 sets up series play. Phases 1 and 4 report a selector change; see the comment below.
   */
  private static void runAction( final int menu, final int action, final int phase, final int value )
  {
    if ( phase == 0 )
    {
      // Action 18 stops the sound and moves the game to state 6.
      if ( action == 18 )
      {
        game.stopSound();
        game.setState( 6 );
      }
      switch ( action )
      {
      // Each level case sets speed, target count, offset limit, time limit, levelIndex and gapX.
      // Target counts rise from 5 to 16, and time limits fall from 80 to 50 seconds in groups of
      // four levels. A locked level sends activateItem to menu 14 instead of starting.
      case 17:
        game.seriesMode = false;
        game.ballSpeed = speedFinal;
        game.targetCount = 16;
        game.offsetLimit = 19;
        game.timeLimitSec = 50;
        if ( levelStatus[15] == 0 || levelStatus[15] == 1 )
        {
          startRequested = true;
        }
        else
        {
          // State 2 is locked: instead of starting, activateItem enters menu 14 through nextMenu.
          nextMenu = 14;
        }
        game.levelIndex = 15;
        game.gapX = 9;
        break;
      case 16:
        game.seriesMode = false;
        game.ballSpeed = speedFinal;
        game.targetCount = 13;
        game.offsetLimit = 19;
        game.timeLimitSec = 50;
        if ( levelStatus[14] == 0 || levelStatus[14] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 14;
        game.gapX = 8;
        break;
      case 15:
        game.seriesMode = false;
        game.ballSpeed = speedFinal;
        game.targetCount = 11;
        game.offsetLimit = 19;
        game.timeLimitSec = 50;
        if ( levelStatus[13] == 0 || levelStatus[13] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 13;
        game.gapX = 7;
        break;
      case 14:
        game.seriesMode = false;
        game.ballSpeed = speedEnd;
        game.targetCount = 11;
        game.offsetLimit = 19;
        game.timeLimitSec = 50;
        if ( levelStatus[12] == 0 || levelStatus[12] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 12;
        game.gapX = 7;
        break;
      case 13:
        game.seriesMode = false;
        game.ballSpeed = speedLast;
        game.targetCount = 10;
        game.offsetLimit = 18;
        game.timeLimitSec = 60;
        if ( levelStatus[11] == 0 || levelStatus[11] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 11;
        game.gapX = 6;
        break;
      case 12:
        game.seriesMode = false;
        game.ballSpeed = speedLate2;
        game.targetCount = 10;
        game.offsetLimit = 18;
        game.timeLimitSec = 60;
        if ( levelStatus[10] == 0 || levelStatus[10] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 10;
        game.gapX = 6;
        break;
      case 11:
        game.seriesMode = false;
        game.ballSpeed = speedLate;
        game.targetCount = 9;
        game.offsetLimit = 18;
        game.timeLimitSec = 60;
        if ( levelStatus[9] == 0 || levelStatus[9] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 9;
        game.gapX = 5;
        break;
      case 10:
        game.seriesMode = false;
        game.ballSpeed = speedPeak;
        game.targetCount = 9;
        game.offsetLimit = 18;
        game.timeLimitSec = 60;
        if ( levelStatus[8] == 0 || levelStatus[8] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 8;
        game.gapX = 5;
        break;
      case 9:
        game.seriesMode = false;
        game.ballSpeed = speedNear;
        game.targetCount = 8;
        game.offsetLimit = 18;
        game.timeLimitSec = 70;
        if ( levelStatus[7] == 0 || levelStatus[7] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 7;
        game.gapX = 4;
        break;
      case 8:
        game.seriesMode = false;
        game.ballSpeed = speedBase;
        game.targetCount = 8;
        game.offsetLimit = 18;
        game.timeLimitSec = 70;
        if ( levelStatus[6] == 0 || levelStatus[6] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 6;
        game.gapX = 4;
        break;
      case 7:
        game.seriesMode = false;
        game.ballSpeed = speedTop;
        game.targetCount = 7;
        game.offsetLimit = 18;
        game.timeLimitSec = 70;
        if ( levelStatus[5] == 0 || levelStatus[5] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 5;
        game.gapX = 3;
        break;
      case 6:
        game.seriesMode = false;
        game.ballSpeed = speedHigher;
        game.targetCount = 7;
        game.offsetLimit = 18;
        game.timeLimitSec = 70;
        if ( levelStatus[4] == 0 || levelStatus[4] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 4;
        game.gapX = 3;
        break;
      case 5:
        game.seriesMode = false;
        game.ballSpeed = speedHigh;
        game.targetCount = 6;
        game.offsetLimit = 18;
        game.timeLimitSec = 80;
        if ( levelStatus[3] == 0 || levelStatus[3] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 3;
        game.gapX = 2;
        break;
      case 4:
        game.seriesMode = false;
        game.ballSpeed = speedMid;
        game.targetCount = 6;
        game.offsetLimit = 18;
        game.timeLimitSec = 80;
        if ( levelStatus[2] == 0 || levelStatus[2] == 1 )
        {
          startRequested = true;
        }
        else
        {
          nextMenu = 14;
        }
        game.levelIndex = 2;
        game.gapX = 2;
        break;
      // Levels 0 and 1 have no redirect to menu 14, so if locked they simply do not start.
      case 3:
        game.seriesMode = false;
        game.seriesMode = false;
        game.ballSpeed = speedMid;
        game.targetCount = 5;
        game.offsetLimit = 18;
        game.timeLimitSec = 80;
        if ( levelStatus[1] == 0 || levelStatus[1] == 1 )
        {
          startRequested = true;
        }
        game.levelIndex = 1;
        game.gapX = 1;
        break;
      case 2:
        game.seriesMode = false;
        game.ballSpeed = speedLow;
        game.levelIndex = 0;
        game.gapX = 1;
        game.targetCount = 5;
        game.offsetLimit = 18;
        game.timeLimitSec = 80;
        if ( levelStatus[0] == 0 || levelStatus[0] == 1 )
        {
          startRequested = true;
        }
        break;
      // Series play starts at once at levelIndex 12 with speedBase, whatever the lock states are.
      case 1:
        game.levelIndex = 12;
        game.ballSpeed = speedBase;
        game.targetCount = 5;
        game.offsetLimit = 19;
        game.timeLimitSec = 80;
        game.seriesMode = true;
        startRequested = true;
        break;
      }
    }
    // Any selector change copies the first item's option into soundOption; action 21 then starts
    // sound 3 for option 1 and stops sound otherwise.
    if ( phase == 1 || phase == 4 )
    {
      soundOption = itemLengths[0];
      if ( action == 21 )
      {
        if ( itemLengths[0] == 1 )
        {
          if ( soundOption == 1 )
          {
            game.playSound( 3, true );
          }
        }
        else
        {
          game.stopSound();
        }
      }
    }
  }

  private static void paintOverlay( final Graphics graphics, final int menu )
  {
  }

  /**
   * Returns 0 to draw an item and 1 to hide it. Only menu 2 hides items: every item whose argument
   * minus 2 differs from selectedIndex, so with selectedIndex 3 only the item with argument 5 is
   * drawn.
   */
  private static int getHiddenState( final Graphics graphics, final int menu, final int arg, final int entry, final int x, final int y, final boolean selected )
  {
    int state = 0;
    switch ( menu )
    {
    case 2:
      if ( selectedIndex == arg - 2 )
      {
        state = 0;
      }
      else
      {
        state = 1;
      }
    }
    return state;
  }
  
  /**
   * Option chosen on menu 8. It is saved at byte 100, read into the selector on entry to menu 8,
   * and checked by loadMenu to start sound 3.
   */
  public static int soundOption;

  /**
   * Reads the first record of BowlerSave: bytes 0 to 15 levelStatus, value i of levelScores as a
   * little-endian int at 20 + 4 * i, byte 100 soundOption and bytes 200 to 203 bestStreak. Returns
   * 1 when the store opened, 0 otherwise, and changes nothing when it is missing.
   */
  public static int loadSaveData() {
    
    RecordStore store = null;
    int result = 0;

    try
    {
      // With false, a missing store throws instead of being created, leaving the defaults in
      // place.
      store = RecordStore.openRecordStore( "BowlerSave", false );

      final byte[] bs = new byte[1024];

      final RecordEnumeration records = store.enumerateRecords( null, null, false );
      // saveData writes a single record, so the first id from the enumeration is that record.
      final int id = records.nextRecordId();
      store.getRecord( id, bs, 0 );
      for ( int i = 0; i < levelStatus.length; ++i )
      {
        levelStatus[i] = (byte)( bs[i] & 255 );
      }
      levelScores[0] = ( bs[20] & 255 ) | ( ( bs[21] & 255 ) << 8 ) | ( ( bs[22] & 255 ) << 16 ) | ( ( bs[23] & 255 ) << 24 );
      levelScores[1] = ( bs[24] & 255 ) | ( ( bs[25] & 255 ) << 8 ) | ( ( bs[26] & 255 ) << 16 ) | ( ( bs[27] & 255 ) << 24 );
      levelScores[2] = ( bs[28] & 255 ) | ( ( bs[29] & 255 ) << 8 ) | ( ( bs[30] & 255 ) << 16 ) | ( ( bs[31] & 255 ) << 24 );
      levelScores[3] = ( bs[32] & 255 ) | ( ( bs[33] & 255 ) << 8 ) | ( ( bs[34] & 255 ) << 16 ) | ( ( bs[35] & 255 ) << 24 );
      levelScores[4] = ( bs[36] & 255 ) | ( ( bs[37] & 255 ) << 8 ) | ( ( bs[38] & 255 ) << 16 ) | ( ( bs[39] & 255 ) << 24 );
      levelScores[5] = ( bs[40] & 255 ) | ( ( bs[41] & 255 ) << 8 ) | ( ( bs[42] & 255 ) << 16 ) | ( ( bs[43] & 255 ) << 24 );
      levelScores[6] = ( bs[44] & 255 ) | ( ( bs[45] & 255 ) << 8 ) | ( ( bs[46] & 255 ) << 16 ) | ( ( bs[47] & 255 ) << 24 );
      levelScores[7] = ( bs[48] & 255 ) | ( ( bs[49] & 255 ) << 8 ) | ( ( bs[50] & 255 ) << 16 ) | ( ( bs[51] & 255 ) << 24 );
      levelScores[8] = ( bs[52] & 255 ) | ( ( bs[53] & 255 ) << 8 ) | ( ( bs[54] & 255 ) << 16 ) | ( ( bs[55] & 255 ) << 24 );
      levelScores[9] = ( bs[56] & 255 ) | ( ( bs[57] & 255 ) << 8 ) | ( ( bs[58] & 255 ) << 16 ) | ( ( bs[59] & 255 ) << 24 );
      levelScores[10] = ( bs[60] & 255 ) | ( ( bs[61] & 255 ) << 8 ) | ( ( bs[62] & 255 ) << 16 ) | ( ( bs[63] & 255 ) << 24 );
      levelScores[11] = ( bs[64] & 255 ) | ( ( bs[65] & 255 ) << 8 ) | ( ( bs[66] & 255 ) << 16 ) | ( ( bs[67] & 255 ) << 24 );
      levelScores[12] = ( bs[68] & 255 ) | ( ( bs[69] & 255 ) << 8 ) | ( ( bs[70] & 255 ) << 16 ) | ( ( bs[71] & 255 ) << 24 );
      levelScores[13] = ( bs[72] & 255 ) | ( ( bs[73] & 255 ) << 8 ) | ( ( bs[74] & 255 ) << 16 ) | ( ( bs[75] & 255 ) << 24 );
      levelScores[14] = ( bs[76] & 255 ) | ( ( bs[77] & 255 ) << 8 ) | ( ( bs[78] & 255 ) << 16 ) | ( ( bs[79] & 255 ) << 24 );
      levelScores[15] = ( bs[80] & 255 ) | ( ( bs[81] & 255 ) << 8 ) | ( ( bs[82] & 255 ) << 16 ) | ( ( bs[83] & 255 ) << 24 );
      bestStreak = ( bs[200] & 255 ) | ( ( bs[201] & 255 ) << 8 ) | ( ( bs[202] & 255 ) << 16 ) | ( ( bs[203] & 255 ) << 24 );
      // Read as a signed byte, matching the single byte saveData writes.
      soundOption = bs[100];
    }
    catch ( final Exception ex )
    {
      System.out.println( "Exception ex  " + ex );
    }
    // Returns 1 whenever the store opened, even if reading its record failed.
    if ( store != null )
    {
      try
      {
        store.closeRecordStore();
      }
      catch ( final Exception ex )
      {
        System.out.println( "Exception rse  " + ex );
      }
      return 1;
    }
    return 0;
  }
  
  /**
   * Packs levelStatus, levelScores, soundOption and bestStreak into one 1024-byte record at the
   * offsets loadSaveData reads, then replaces the store with it. All failures are ignored, and
   * bytes outside those fields stay zero.
   */
  public static void saveData() {
    RecordStore store = null;

    System.gc();
    final byte[] bs = new byte[1024];
    for ( int i = 0; i < levelStatus.length; ++i )
    {
      bs[i] = (byte)( levelStatus[i] & 255 );
    }
    for ( int i = 0; i < 16; ++i )
    {
      bs[20 + i * 4] = (byte)( levelScores[i] & 255 );
      bs[21 + i * 4] = (byte)( levelScores[i] >> 8 & 255 );
      bs[22 + i * 4] = (byte)( levelScores[i] >> 16 & 255 );
      bs[23 + i * 4] = (byte)( levelScores[i] >> 24 & 255 );
    }
    bs[200] = (byte)( bestStreak & 255 );
    bs[201] = (byte)( bestStreak >> 8 & 255 );
    bs[202] = (byte)( bestStreak >> 16 & 255 );
    bs[203] = (byte)( bestStreak >> 24 & 255 );
    bs[100] = (byte)soundOption;
    try
    {
      // Deleting the store first leaves it holding only the record added below. A failure here,
      // such as there being no store yet, is ignored.
      RecordStore.deleteRecordStore( "BowlerSave" );
    }
    catch ( final Exception ex )
    {
    }
    try
    {
      // true creates the store, so the first save works as well.
      store = RecordStore.openRecordStore( "BowlerSave", true );
      store.addRecord( bs, 0, 1024 );
    }
    catch ( final Exception ex2 )
    {
    }
    if ( store != null )
    {
      try
      {
        store.closeRecordStore();
      }
      catch ( final Exception ex3 )
      {
      }
    }
  }
}
