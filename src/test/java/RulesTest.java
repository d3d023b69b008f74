/*
 * Works on a level held in the pause menu of the started MIDlet and calls BallGame's private rules
 * through reflection. It checks scoring a swing against one planted ball, a ball past the miss
 * line, the meter's bounds, the combo bonus, the random picker and the opening of levels when one
 * ends. The tests share the one ballSprites array and the power meter, so each sets what it checks
 * before checking it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, checked on a level paused in the started MIDlet. */
public class RulesTest {
  /**
   * The game's own ball array, changed in place: each slot holds x in 16.16 fixed point, an
   * in-play flag, the kind, then one more value.
   */
  static int[][] balls;

  @BeforeClass
  public static void pauseALevel() {
    Phone.startToMainMenu();
    // Fire enters the level list and fire again starts its first entry, level 0.
    Phone.press(Phone.FIRE, Phone.FIRE);
    Phone.waitFor("play", 5000, () -> Phone.gameState() == 4);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("the pause menu", 2000, () -> Phone.gameState() == 5);
    balls = (int[][]) Phone.get(BallGame.class, "ballSprites");
  }

  static void run(String method) {
    Phone.call(BallGame.class, method, new Class<?>[0]);
  }

  static void addPower(int amount) {
    Phone.call(BallGame.class, "addPower", new Class<?>[] { int.class }, amount);
  }

  static int power() {
    return (Integer) Phone.get(BallGame.class, "powerMeter");
  }

  /** One ball of the kind at x px, the rest of the slots empty, then a press of keys. */
  static void press(int keys, int kind, int x) {
    for (int[] ball : balls) {
      ball[1] = 0;
    }
    // x << 16 turns pixels into fixed point; the 1 marks the ball in play.
    balls[0] = new int[] { x << 16, 1, kind, 1 };
    // Zeroed so each press's score is read on its own.
    BallGame.scoreTotal = 0;
    // keys is a bitmask that handleSwing reads from keyState.
    BallGame.keyState = keys;
    run("handleSwing");
  }

  @Test
  public void theInnerBoxScores250TheOuter125AndOutsideOrTheWrongKeyCostsPower() {
    // Lifts the meter off 0 so a loss of 2 can show.
    addPower(50);
    int power = power();
    // A matching key with the ball at x 89, the inner box: 250 and one power.
    press(1, 2, 89);
    assertEquals(250, BallGame.scoreTotal);
    assertEquals(power + 1, power());
    // At x 81 a matching press scores the outer box's 125.
    press(2, 3, 81);
    assertEquals(125, BallGame.scoreTotal);
    // At x 99 the ball is outside the box: no score, no power change, and the combo is reset.
    press(4, 0, 99);
    assertEquals(0, BallGame.scoreTotal);
    assertEquals(power, power());
    assertEquals(0, Phone.get(BallGame.class, "comboCount"));
    // Key 8 does not match kind 0: the ball stays in play and 2 power is lost.
    press(8, 0, 89);
    assertEquals(0, BallGame.scoreTotal);
    assertEquals(1, balls[0][1]);
    assertEquals(power - 2, power());
  }

  @Test
  public void aBallPastTheMissLineCostsTwoPowerOnceAndAGapNothing() {
    addPower(50);
    int power = power();
    // With no keys the ball just stays at x 80 in play.
    press(0, 1, 80);
    // Kind 5 is a gap; it is removed too but costs nothing.
    balls[1] = new int[] { 80 << 16, 1, 5, 2 };
    // Placed so one moveBalls step carries the ball past the miss line, where it is removed and
    // costs 2 just once.
    balls[0][0] = (80 << 16) + BallGame.ballSpeed - 1;
    run("moveBalls");
    assertEquals(0, balls[0][1]);
    assertEquals(0, balls[1][1]);
    assertEquals(power - 2, power());
  }

  @Test
  public void powerStaysWithinZeroAnd119() {
    // The meter is clamped: -500 gives 0 and +500 gives 119.
    addPower(-500);
    assertEquals(0, power());
    addPower(500);
    assertEquals(119, power());
  }

  @Test
  public void theBallThatCompletesTheComboScores400InPlaceOfItsPoints() {
    // a press with no ball in the box breaks any combo
    press(4, 0, 150);
    addPower(-500);
    // targetCount hits at 250 build the combo; the next hit scores 400 in place of 250, and the
    // meter ends at targetCount + 3 from empty.
    for (int hit = 1; hit <= BallGame.targetCount; hit++) {
      press(1, 2, 89);
      assertEquals(250, BallGame.scoreTotal);
    }
    press(1, 2, 89);
    assertEquals(400, BallGame.scoreTotal);
    assertEquals(BallGame.targetCount + 3, power());
    assertEquals(0, Phone.get(BallGame.class, "comboCount"));
    assertEquals(true, Phone.get(BallGame.class, "comboComplete"));
  }

  @Test
  public void theBigHitPictureIsPickedFromOneToTen() {
    java.util.Set<Object> picks = new java.util.TreeSet<>();
    for (int i = 0; i < 2000; i++) {
      // randomRange(1, 11) must give every value from 1 to 10 and never 11; 2000 draws leave a
      // missing value unlikely.
      picks.add(Phone.call(BallGame.class, "randomRange", new Class<?>[] { int.class, int.class }, 1, 11));
    }
    assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", picks.toString());
  }

  /** Ends the level with the power past the line and returns the level states it leaves. */
  static int[] endLevel(int level, int... states) {
    System.arraycopy(states, 0, MenuScreen.levelStatus, 0, 16);
    BallGame.levelIndex = level;
    addPower(500);
    // State 5, readyShown and a timer start timeLimitSec + 2 seconds ago make drawTimer find the
    // time up and end the level with the meter full.
    Phone.call(BallGame.class, "setState", new Class<?>[] { int.class }, 5);
    BallGame.readyShown = true;
    int now = (Integer) Phone.get(BallGame.class, "nowMs");
    try {
      java.lang.reflect.Field start = BallGame.class.getDeclaredField("timerStartMs");
      start.setAccessible(true);
      start.set(null, now - (BallGame.timeLimitSec + 2) * 1000);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    // drawTimer needs a Graphics; an off-screen image of the screen's 176×208 size gives it one.
    Phone.call(BallGame.class, "drawTimer", new Class<?>[] { javax.microedition.lcdui.Graphics.class },
        Image.createImage(176, 208).getGraphics());
    return MenuScreen.levelStatus.clone();
  }

  @Test
  public void passingALevelOpensTheNextPairOnlyWhenBothOfItsPairArePassed() {
    // Passing 0 while its partner 1 is still 0 only marks 0 passed; passing 1 with 0 already
    // passed opens levels 2 and 3 as 0.
    assertEquals("[1, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2]",
        java.util.Arrays.toString(endLevel(0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2)));
    assertEquals("[1, 1, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2]",
        java.util.Arrays.toString(endLevel(1, 1, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2)));
    // At the end levels open singly: passing 13 opens 14 only, and passing 14 opens 15.
    assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 2]",
        java.util.Arrays.toString(endLevel(13, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 2, 2)));
    assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0]",
        java.util.Arrays.toString(endLevel(14, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 2)));
    // The pass is saved: byte 14 of the record is 1.
    assertEquals(1, Phone.savedRecord()[14]);
    // Back to state 5 so later tests find the game paused.
    Phone.call(BallGame.class, "setState", new Class<?>[] { int.class }, 5);
  }
}
