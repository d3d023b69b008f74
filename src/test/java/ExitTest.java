import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
  @Test
  public void exitItemEndsTheMidletAndTheHostReturnsToItsLauncher() {
    Phone.startToMainMenu();
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitFor("the launcher", 3000, () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    assertEquals(6, Phone.gameState());
  }
}
