/*
 * Plays a series from the main menu's second item, batting until state 11 while recording the ball
 * speed between pitches. It checks that the speed steps up every four pitches through MenuScreen's
 * five speeds and that the streak becomes the saved best. It then checks how the result screen's
 * best-streak line reads for several values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class SeriesTest {
  static String lastLine() {
    // The best-streak line is read back from textBuffer, where it ends at a zero byte.
    byte[] text = MenuScreen.textBuffer;
    int end = 0;
    while (text[end] != 0) {
      end++;
    }
    return new String(text, 0, end);
  }

  @Test
  public void seriesOfTwentyPitchesSpeedsUpEveryFourAndEndsOnTheResultScreen() {
    Phone.startToMainMenu();
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor("play", 5000, () -> Phone.gameState() == 4);
    assertTrue(BallGame.seriesMode);
    Map<Integer, Integer> speeds = new TreeMap<>();
    Phone.bat("twenty pitches", 200000, () -> {
      // Samples only between pitches, while atBat is false, keyed by the pitches so far.
      if (Phone.gameState() == 4 && !(Boolean) Phone.get(BallGame.class, "atBat")) {
        speeds.put((Integer) Phone.get(BallGame.class, "pitchCount"), BallGame.ballSpeed);
      }
      return Phone.gameState() == 11;
    });
    int[] steps = { MenuScreen.startSpeed, MenuScreen.secondSpeed, MenuScreen.thirdSpeed, MenuScreen.fourthSpeed, MenuScreen.topSpeed };
    for (Map.Entry<Integer, Integer> seen : speeds.entrySet()) {
      // Pitch count n expects speed step n / 4, capped at the fifth: after pitch 9 the speed is
      // thirdSpeed.
      assertEquals("after pitch " + seen.getKey(), steps[Math.min(seen.getKey() / 4, 4)], (int) seen.getValue());
    }
    // The last step, topSpeed, must have been seen.
    assertTrue(speeds.containsKey(16));
    int streak = BallGame.streak;
    assertTrue(streak > 0);
    assertEquals(streak, MenuScreen.bestStreak);
    // The best streak is saved as an int at byte 200.
    assertEquals(streak, ProgressTest.intAt(Phone.savedRecord(), 200));

    Phone.waitFor("the result screen", 6000, () -> Phone.gameState() == 12);
    // the best-streak line's number word: 17 - streak up to three, 63 - streak above, 60 for none
    int[] bests = { 0, 2, 5, 20 };
    String[] words = { "no", "Two", "five", "twenty" };
    for (int i = 0; i < bests.length; i++) {
      MenuScreen.bestStreak = bests[i];
      // Gives the screen time to redraw the line with the new value.
      Phone.sleep(150);
      assertEquals("Best streak " + words[i], lastLine());
    }
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the main menu", 5000, () -> Phone.gameState() == 2 && MenuScreen.menuId == 0);
  }
}
