/*
 * Starts the MIDlet and picks the main menu's last item with one up press and fire. It then checks
 * that the host returns to its launcher with game state 6, and that no thread is left in
 * BallGame's run method.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
  @Test
  public void exitItemEndsTheMidletAndItsThreadAndTheHostReturnsToItsLauncher() {
    Phone.startToMainMenu();
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitFor("the launcher", 3000, () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    assertEquals(6, Phone.gameState());
    // A game thread left running would end the next start from the launcher at once.
    Phone.waitFor("the game thread to end", 1000, () -> Thread.getAllStackTraces().values().stream()
        .noneMatch(stack -> Arrays.stream(stack).anyMatch(
            frame -> frame.getClassName().equals("BallGame") && frame.getMethodName().equals("run"))));
  }
}
