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
      assertEquals(1, MenuScreen.itemStates[level]);
      assertEquals(1, record[level]);
    }

    // a best score and a best streak as play leaves them, then the sound switched off and saved
    MenuScreen.savedValues[5] = 123456;
    MenuScreen.savedScore = 17;
    // the cheat's up moved the selection to the last item: three down is Options
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.RIGHT_SOFT);
    record = Phone.savedRecord();
    assertEquals(123456, intAt(record, 40));
    assertEquals(17, intAt(record, 200));
    assertEquals(0, record[100]);

    // what the start reads: the constructor's loadSaveData
    java.util.Arrays.fill(MenuScreen.itemStates, 2);
    MenuScreen.savedValues[5] = 0;
    MenuScreen.savedScore = 0;
    MenuScreen.savedLevel = 1;
    assertEquals(1, MenuScreen.loadSaveData());
    assertEquals(1, MenuScreen.itemStates[15]);
    assertEquals(123456, MenuScreen.savedValues[5]);
    assertEquals(17, MenuScreen.savedScore);
    assertEquals(0, MenuScreen.savedLevel);
  }
}
