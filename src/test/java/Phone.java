import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator's headless host and drives it with the phone's keys.
 * The game keeps its state in statics, so each test class runs in a JVM of its own.
 */
class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static void start() {
    Headless.main(new String[] { "--appclassloader", "system", "Flintoff" });
  }

  /** Starts the MIDlet and waits through the splash screens for the main menu. */
  static void startToMainMenu() {
    start();
    waitFor("the main menu", 15000, () -> gameState() == 2 && MenuScreen.menuId == 0);
  }

  /** From the main menu, selects the level in the level list. */
  static void openLevel(int level) {
    waitFor("the main menu", 10000, () -> gameState() == 2 && MenuScreen.menuId == 0);
    press(FIRE);
    for (int i = 0; i < level; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** One press, held for about two frames of the game's 45 ms loop. */
  static void press(int key) {
    display().keyPressed(key);
    sleep(110);
    display().keyReleased(key);
    sleep(110);
  }

  static void press(int... keys) {
    for (int key : keys) {
      press(key);
    }
  }

  /** The one record of the game's store, as loadSaveData finds it. */
  static byte[] savedRecord() {
    try {
      RecordStore store = RecordStore.openRecordStore("BowlerSave", false);
      byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
      store.closeRecordStore();
      return record;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The key for each ball kind: blue, green, yellow, red, then the pitch. */
  static final int[] KEY_OF_KIND = { UP, DOWN, LEFT, RIGHT, FIRE };

  /**
   * Plays as a good batsman until done holds: the key of each ball as it reaches the box, a swing
   * as the pitch does.
   */
  static void bat(String what, long ms, Condition done) {
    int[][] balls = (int[][]) get(BallGame.class, "ballSprites");
    long end = System.currentTimeMillis() + ms;
    while (!done.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out batting for " + what + " (game state " + gameState() + ")");
      }
      int next = -1;
      if (gameState() == 4 && (Boolean) get(BallGame.class, "readyShown")) {
        for (int i = 0; i < balls.length; i++) {
          if (balls[i][1] == 1 && balls[i][2] < 5 && balls[i][0] > 86 << 16 && balls[i][0] < 99 << 16
              && (next < 0 || balls[i][0] < balls[next][0])) {
            next = i;
          }
        }
      }
      if (next >= 0) {
        int key = KEY_OF_KIND[balls[next][2]];
        display().keyPressed(key);
        long until = System.currentTimeMillis() + 150;
        while (balls[next][1] == 1 && System.currentTimeMillis() < until) {
          sleep(2);
        }
        display().keyReleased(key);
      }
      sleep(3);
    }
  }

  static int gameState() {
    return (Integer) get(BallGame.class, "gameState");
  }

  static Object get(Class<?> type, String name) {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static Object call(Class<?> type, String name, Class<?>[] types, Object... args) {
    try {
      Method m = type.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(String what, long ms, Condition condition) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (game state " + gameState() + ")");
      }
      sleep(20);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
