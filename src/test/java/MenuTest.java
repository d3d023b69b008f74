/*
 * Drives the menu screen with key presses in one started MIDlet and checks the selection's
 * movement, the level list's ends and locks, the sound option and its save, help paging and the
 * widths of drawn texts. The @Before hook brings each test back to the main menu, so the tests do
 * not depend on their order. The wrap and width helpers call MenuScreen's private text routines
 * directly, reading the results wrapText leaves in MenuScreen's statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The menu jobs, driven with the phone's keys from the main menu of one started MIDlet. */
public class MenuTest {
  /**
   * Static so the single start survives JUnit making a new instance for each test.
   */
  private static boolean started;

  @Before
  public void backToTheMainMenu() {
    if (!started) {
      Phone.startToMainMenu();
      started = true;
    }
    Phone.waitFor("a menu", 10000, () -> Phone.gameState() == 2);
    // Up to three back presses until the main menu shows; the assert fails if that was not enough.
    for (int i = 0; i < 3 && MenuScreen.menuId != 0; i++) {
      Phone.press(Phone.RIGHT_SOFT);
    }
    assertEquals(0, MenuScreen.menuId);
  }

  static int selected() {
    return (Integer) Phone.get(MenuScreen.class, "selectedIndex");
  }

  @Test
  public void upAndDownMoveTheSelectionWrappingAtTheEndsAndSelectEntersBackLeaves() {
    assertEquals(0, selected());
    Phone.press(Phone.DOWN);
    assertEquals(1, selected());
    Phone.press(Phone.UP, Phone.UP);
    // From 1, the first up gives 0 and the second wraps to 4, the last of the five main items.
    assertEquals(4, selected());
    Phone.press(Phone.DOWN);
    assertEquals(0, selected());
    // Three downs from 0 reach item 3, and key code 53, the phone's 5 key, selects it just as fire
    // does.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, 53);
    assertEquals(3, MenuScreen.menuId);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, MenuScreen.menuId);
    // The left soft key also selects: item 2 opens the sound menu, 8.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
    assertEquals(8, MenuScreen.menuId);
  }

  @Test
  public void levelListStopsAtItsEndsShowsTheLockedNoticeAndStartsAnOpenLevel() {
    Phone.press(Phone.FIRE);
    assertEquals(2, MenuScreen.menuId);
    Phone.press(Phone.UP);
    assertEquals(0, selected());
    // The list has 16 entries; downs past index 15 leave the selection there rather than wrapping.
    for (int i = 1; i < 17; i++) {
      Phone.press(Phone.DOWN);
      assertEquals(Math.min(i, 15), selected());
    }
    Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
    // On a first start levels from index 2 up are locked: fire on one shows menu 14, the locked
    // notice, and back returns to the list.
    for (int level = 2; level < 16; level++) {
      for (int i = 0; i < level; i++) {
        Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      assertEquals("level " + (level + 1), 14, MenuScreen.menuId);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, MenuScreen.menuId);
    }
    // Index 1 is open on a first start: it goes through the loading state 3 into play, state 4.
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the level's loading screen", 2000, () -> Phone.gameState() == 3);
    Phone.waitFor("play", 5000, () -> Phone.gameState() == 4);
    assertEquals(1, BallGame.levelIndex);
    Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the main menu", 5000, () -> Phone.gameState() == 2 && MenuScreen.menuId == 0);
  }

  @Test
  public void soundSelectorSwitchesTheMusicAndMutesAndGoingBackSavesIt() {
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(8, MenuScreen.menuId);
    assertEquals(3, BallGame.currentSound);
    assertEquals(Player.STARTED, BallGame.soundPlayers[3].getState());
    // Option 0 stops the music (currentSound -1), and playSound then starts nothing, as the call
    // below shows.
    Phone.press(Phone.LEFT);
    assertEquals(0, MenuScreen.soundOption);
    assertEquals(-1, BallGame.currentSound);
    BallGame.playSound(2, false);
    assertEquals(-1, BallGame.currentSound);
    Phone.press(Phone.RIGHT);
    assertEquals(1, MenuScreen.soundOption);
    assertEquals(3, BallGame.currentSound);
    // The second right takes the option from 1 back to 0; leaving the menu writes it to byte 100
    // of the record.
    Phone.press(Phone.RIGHT, Phone.RIGHT_SOFT);
    assertEquals(0, MenuScreen.menuId);
    assertEquals(0, Phone.savedRecord()[100]);
    // Setting 1 in memory first shows that loadSaveData overwrites it with the saved 0.
    MenuScreen.soundOption = 1;
    MenuScreen.loadSaveData();
    assertEquals(0, MenuScreen.soundOption);
  }

  @Test
  public void helpTextPagesOneScreenfulAtATimeWithTheOverflowMarker() {
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(3, MenuScreen.menuId);
    // The help text is longer than a screen, so the overflow marker is set and more than 12 lines
    // are laid out.
    assertEquals(1, Phone.get(MenuScreen.class, "overflowFlag"));
    int lines = (Integer) Phone.get(MenuScreen.class, "lineCount");
    assertTrue(lines > 12);
    // Up at the top stays at 0; each down moves 12 lines, one screenful, and stops on the last
    // page start, 24 only if a third page exists.
    Phone.press(Phone.UP);
    assertEquals(0, Phone.get(MenuScreen.class, "lineOffset"));
    Phone.press(Phone.DOWN);
    assertEquals(12, Phone.get(MenuScreen.class, "lineOffset"));
    Phone.press(Phone.DOWN);
    assertEquals(lines > 24 ? 24 : 12, Phone.get(MenuScreen.class, "lineOffset"));
    Phone.press(Phone.UP, Phone.UP);
    assertEquals(0, Phone.get(MenuScreen.class, "lineOffset"));
    // each line, without the space or newline it ends in, fits the 160 pixels of the help row
    int at = (Integer) Phone.call(MenuScreen.class, "getEntryOffset", new Class<?>[] { int.class, int.class }, 12, 0) + 2;
    int[] lengths = (int[]) Phone.get(MenuScreen.class, "itemLengths");
    for (int line = 0; line < lines; line++) {
      // The low 16 bits hold a line's character count; bit 16 marks a break at a newline, as the
      // wrapText test shows.
      int length = lengths[line] & 65535;
      // A line's last byte, when it is a space or control character, is not drawn, so it is left
      // out of the width.
      int shown = length - (MenuScreen.menuData[at + length - 1] <= ' ' ? 1 : 0);
      assertTrue("help line " + line, BallGame.measureText(MenuScreen.menuData, at, shown, MenuScreen.menuFontData) <= 160);
      at += length;
    }
  }

  static int measure(int message) {
    // Byte 0 of a message holds its length and its characters follow from byte 1.
    return BallGame.measureText(BallGame.messageTable[message], 1, BallGame.messageTable[message][0], MenuScreen.menuFontData);
  }

  @Test
  public void textsDrawnAtFixedPlacesEndInsideTheScreen() {
    // the series result line and the best-streak line with every number word, centred
    for (int word : new int[] { 14, 15, 16, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60 }) {
      // Every line must fit the 176-pixel screen width.
      assertTrue("result line with " + word, measure(9) + measure(word) + measure(10) + 8 <= 176);
      assertTrue("best line with " + word, measure(30) + measure(word) + 4 <= 176);
    }
    // the end screens' choices, drawn from x 104, and the big-hit captions, centred
    for (int message : new int[] { 11, 12, 13 }) {
      assertTrue("message " + message, 104 + measure(message) <= 176);
    }
    for (int message = 17; message <= 27; message++) {
      assertTrue("caption " + message, measure(message) <= 176);
    }
    // a level card's name, one pixel a glyph wider in the blue font, ends before the tick
    for (int level = 0; level < 16; level++) {
      // Entries 14 to 29 are the sixteen level names, each with the same two-byte header.
      int at = (Integer) Phone.call(MenuScreen.class, "getEntryOffset", new Class<?>[] { int.class, int.class }, 14 + level, 0);
      int length = MenuScreen.menuData[at];
      // Name drawn from x 12; adding length gives the extra pixel per glyph, and the sum must stay
      // within 113.
      assertTrue("level " + level, 12 + BallGame.measureText(MenuScreen.menuData, at + 2, length, MenuScreen.blueFontData) + length <= 113);
    }
  }

  /** Lays a string into the spare end of menu.bin's data and wraps it to the width. */
  static int[] wrap(String text, int width) {
    byte[] data = MenuScreen.menuData;
    // The entry copies menu.bin's layout: the length byte, a zero byte, then one byte per
    // character.
    int entry = 4000;
    data[entry] = (byte) text.length();
    data[entry + 1] = 0;
    for (int i = 0; i < text.length(); i++) {
      data[entry + 2 + i] = (byte) text.charAt(i);
    }
    // wrapText leaves its result in lineCount and itemLengths, which are copied out before another
    // call reuses them.
    Phone.call(MenuScreen.class, "wrapText", new Class<?>[] { byte[].class, int.class, int.class },
        MenuScreen.menuFontData, entry, width);
    int[] lengths = new int[(Integer) Phone.get(MenuScreen.class, "lineCount")];
    System.arraycopy((int[]) Phone.get(MenuScreen.class, "itemLengths"), 0, lengths, 0, lengths.length);
    return lengths;
  }

  static int width(String text) {
    return BallGame.measureChars(text.toCharArray(), 0, text.length(), MenuScreen.menuFontData);
  }

  @Test
  public void wrapTextBreaksAtSpacesAtFlaggedNewlinesAndInsideTooLongWords() {
    int[] lines = wrap("AB CD\nEF", 170);
    // "AB CD\n" is 6 characters ending at the newline, so it carries the 65536 flag; "EF" is the
    // 2-character rest.
    assertEquals(6 | 65536, lines[0]);
    assertEquals(2, lines[1]);
    // The row holds "AAAA BBBB" but not the third word, so the first line takes both words and the
    // space after them, 10 characters, and "CCCC" is 4.
    lines = wrap("AAAA BBBB CCCC", width("AAAA BBBB") + 3);
    assertEquals(2, lines.length);
    assertEquals(10, lines[0]);
    assertEquals(4, lines[1]);
    int fit = 1;
    // fit grows while the next longer prefix measures under 28 px, the 30 px row less 2.
    while (width("ABCDEFGHIJ".substring(0, fit + 1)) < 30 - 2) {
      fit++;
    }
    lines = wrap("ABCDEFGHIJ", 30);
    // cut inside the word wherever the row is full; the last line is measured without its last
    // character
    assertEquals(fit, lines[0]);
    assertEquals(fit, lines[1]);
    int total = 0;
    for (int length : lines) {
      total += length;
    }
    // The cuts drop no letter: the lines add up to all ten.
    assertEquals(10, total);
  }
}
