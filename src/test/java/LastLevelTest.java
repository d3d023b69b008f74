/*
 * Opens every level with the menu cheat, then plays the next-to-last level with automatic batting
 * and checks its score in memory and in the saved record. It replays that level from the end
 * screen, then passes the last level and follows the completion screen back to the level list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LastLevelTest {
  static void playLevel(int level) {
    Phone.openLevel(level);
    Phone.bat("the end of level " + (level + 1), 150000, () -> Phone.gameState() == 10);
    // A passed level must end with the meter at 95 or more.
    assertTrue((Integer) Phone.get(BallGame.class, "powerMeter") >= 95);
  }

  @Test
  public void passingLevelsKeepsTheBestScoreAndTheLastLeadsToTheCompletionScreen() {
    Phone.startToMainMenu();
    // the menu's cheat opens every level
    Phone.press(Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.LEFT);
    // The cheat leaves the selection on the last main item; this down wraps it to the first, so
    // openLevel's fire enters the level list.
    Phone.press(Phone.DOWN);
    playLevel(14);
    int score = BallGame.scoreTotal;
    assertEquals(score, MenuScreen.levelScores[14]);
    // Best scores are saved as little-endian ints four bytes apart from byte 20, so level 14's
    // score sits at byte 76.
    assertEquals(score, ProgressTest.intAt(Phone.savedRecord(), 20 + 4 * 14));
    Phone.waitFor("the end screen", 5000, () -> Phone.gameState() == 8);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the level again", 4000, () -> Phone.gameState() == 4);
    assertEquals(14, BallGame.levelIndex);
    assertEquals(0, BallGame.scoreTotal);
    // Pauses, then the pause menu's third item returns to the main menu, where openLevel expects
    // to start.
    Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);

    playLevel(15);
    assertEquals(1, MenuScreen.levelStatus[15]);
    Phone.waitFor("the completion screen", 5000, () -> Phone.gameState() == 13);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the level list", 5000, () -> Phone.gameState() == 2 && MenuScreen.menuId == 2);
    // The list comes back with the just-passed level selected.
    assertEquals(15, MenuTest.selected());
  }
}
