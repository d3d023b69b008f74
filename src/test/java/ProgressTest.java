import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
  static int intAt(byte[] record, int at) {
    return (record[at] & 255) | (record[at + 1] & 255) << 8 | (record[at + 2] & 255) << 16 | (record[at + 3] & 255) << 24;
  }

  @Test
  public void cheatOpensEveryLevelAndTheSavedProgressIsReadBackAtTheNextStart() {
    Phone.startToMainMenu();
    Phone.press(Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.LEFT);
    byte[] record = Phone.savedRecord();
    for (int level = 0; level < 16; level++) {
      assertEquals(1, MenuScreen.levelStatus[level]);
      assertEquals(1, record[level]);
    }

    // a best score and a best streak as play leaves them, then the sound switched off and saved
    MenuScreen.levelScores[5] = 123456;
    MenuScreen.bestStreak = 17;
    // the cheat's up moved the selection to the last item: three down is Options
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.RIGHT_SOFT);
    record = Phone.savedRecord();
    assertEquals(123456, intAt(record, 40));
    assertEquals(17, intAt(record, 200));
    assertEquals(0, record[100]);

    // what the start reads: the constructor's loadSaveData
    java.util.Arrays.fill(MenuScreen.levelStatus, 2);
    MenuScreen.levelScores[5] = 0;
    MenuScreen.bestStreak = 0;
    MenuScreen.soundOption = 1;
    assertEquals(1, MenuScreen.loadSaveData());
    assertEquals(1, MenuScreen.levelStatus[15]);
    assertEquals(123456, MenuScreen.levelScores[5]);
    assertEquals(17, MenuScreen.bestStreak);
    assertEquals(0, MenuScreen.soundOption);
  }
}
