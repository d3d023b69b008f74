import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsThroughTheSplashScreensToTheMainMenu() {
    Phone.start();
    Phone.waitFor("the splash", 3000, () -> Phone.gameState() == 0);
    Phone.waitFor("loading", 9000, () -> Phone.gameState() == 1);
    Phone.waitFor("the main menu", 5000, () -> Phone.gameState() == 2);
    assertEquals(0, MenuScreen.menuId);
    // the menu texts come from menu.bin: the first soft key is labelled "Select"
    assertEquals(61, BallGame.messageTable.length);
    assertEquals("Select", new String(BallGame.messageTable[28], 1, BallGame.messageTable[28][0]));
  }
}
