/*
 * Plays the open levels of a first start in one started MIDlet. The tests run in name order
 * because each begins where the last stopped: a starts the MIDlet, opens level 0 and bats to a big
 * hit. b pauses and restarts that round, then hides and reshows the canvas and goes back to the
 * main menu. c lets level 1 run out of time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play jobs on the open levels of a first start, in one started MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  static int power() {
    return (Integer) Phone.get(BallGame.class, "powerMeter");
  }

  static void startLevel(int level) {
    Phone.openLevel(level);
    Phone.waitFor("play", 5000, () -> Phone.gameState() == 4);
  }

  @Test
  public void a_playingALevelScoresTheBallsAndABigHitAfterACombo() {
    Phone.startToMainMenu();
    startLevel(0);
    assertEquals(80, BallGame.timeLimitSec);
    Phone.waitFor("the countdown", 5000, () -> (Boolean) Phone.get(BallGame.class, "readyShown"));
    Phone.bat("a big hit", 30000, () -> Phone.gameState() == 7);
    Phone.waitFor("the cheer", 2500, () -> BallGame.currentSound == 1);
    assertEquals(1, BallGame.streak);
    // A lower bound: five hits at 125, the outer box's score, plus 400 for the ball that completes
    // the combo.
    assertTrue(BallGame.scoreTotal >= 5 * 125 + 400);
    Phone.waitFor("the big-hit scene to end", 5000, () -> Phone.gameState() == 4);
    int power = power();
    assertTrue(power > 0);
    // a press with no ball in the box
    Phone.waitFor("an empty box", 5000, () -> {
      int[][] balls = (int[][]) Phone.get(BallGame.class, "ballSprites");
      for (int[] ball : balls) {
        // A ball counts while its in-play flag is 1 and it is left of x 110; x is held in 16.16
        // fixed point.
        if (ball[1] == 1 && ball[0] < 110 << 16) {
          return false;
        }
      }
      return true;
    });
    Phone.press(Phone.UP);
    // A press with nothing in the box costs 2 power and breaks the combo.
    assertEquals(power - 2, power());
    assertEquals(0, Phone.get(BallGame.class, "comboCount"));
  }

  @Test
  public void b_pauseContinuesWithTheClockMovedRestartsAndOpensWhenTheCanvasIsHidden() {
    int started = (Integer) Phone.get(BallGame.class, "timerStartMs");
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(5, Phone.gameState());
    Phone.sleep(1500);
    Phone.press(Phone.FIRE);
    assertEquals(4, Phone.gameState());
    // The clock's start moves forward by at least the 1.5 s paused, so paused time does not count
    // against the limit.
    assertTrue((Integer) Phone.get(BallGame.class, "timerStartMs") - started >= 1500);

    // The pause menu's second item restarts the level with score and power back at 0.
    Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the restarted round", 4000, () -> Phone.gameState() == 4);
    assertEquals(0, BallGame.scoreTotal);
    assertEquals(0, power());

    // Swapping in a form and back to the canvas leaves the game in the pause menu, state 5, not in
    // play.
    Display display = Phone.display().getDisplay();
    Object canvas = display.getCurrent();
    display.setCurrent(new Form(""));
    Phone.sleep(300);
    display.setCurrent((BallGame) canvas);
    Phone.waitFor("the pause menu", 2000, () -> Phone.gameState() == 5);

    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the main menu", 5000, () -> Phone.gameState() == 2 && MenuScreen.menuId == 0);
  }

  @Test
  public void c_aLevelEndedWithoutPowerFailsAndMenuReturnsToItInTheList() {
    startLevel(1);
    // With no batting, level 1 runs out of time with the meter empty.
    Phone.waitFor("the time-up message", 90000, () -> Phone.gameState() == 10);
    Phone.waitFor("the end screen", 5000, () -> Phone.gameState() == 8);
    // The failed level is left at 0, open but not passed, and level 2 stays locked at 2.
    assertEquals(0, MenuScreen.levelStatus[1]);
    assertEquals(2, MenuScreen.levelStatus[2]);
    // The end screen's second choice returns to the level list with the failed level selected.
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the level list", 5000, () -> Phone.gameState() == 2 && MenuScreen.menuId == 2);
    assertEquals(1, MenuTest.selected());
  }
}
