/*
 * Checks the ways the game can end the MIDlet, and what each leaves in the "GameName" record
 * store. Each test restarts the MIDlet, starts a new game and forces it onto level 3 with 12 lives
 * and a base score of 60, then clears the field, so a saved record reads "[3, 12, 60]".
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExitTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
  }

  @Before
  public void playLevelThree() throws Exception {
    // Every test here ends the MIDlet, so each one needs a fresh start.
    Phone.restart();
    Phone.newGame();
    Phone.set("level", Integer.valueOf(3));
    Phone.set("lives", Integer.valueOf(12));
    Phone.set("levelScoreBase", Integer.valueOf(60));
    Phone.clearField();
  }

  private static void assertEnded(String saved) throws Exception {
    // The test captures this instance before waiting, so the check does not follow a later start;
    // the MIDlet counts as ended once the bridge has no context for it.
    EMidlet midlet = Phone.midlet;
    Phone.waitFor("the end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    assertEquals(saved, Phone.records("GameName").toString());
  }

  private static void exitFromTheMenu() throws Exception {
    // Pound leaves play for the menu, where entry 7 is expected to be the exit.
    Phone.key(Canvas.KEY_POUND);
    Phone.set("menuSelection", Integer.valueOf(7));
    Phone.key(Canvas.KEY_NUM5);
  }

  @Test
  public void exitFromTheMenuSavesProgressAndEndsTheMidlet() throws Exception {
    exitFromTheMenu();
    assertEnded("[3, 12, 60]");
  }

  @Test
  public void starOnTheExitPromptExits() throws Exception {
    // Hiding the canvas brings up the exit prompt, which Star answers with exit.
    Phone.canvas.hideNotify();
    Phone.key(Canvas.KEY_STAR);
    assertEnded("[3, 12, 60]");
  }

  @Test
  public void yesOnTheExitPromptExits() throws Exception {
    Phone.canvas.hideNotify();
    // A tap at the bottom-left corner answers Yes.
    Phone.canvas.pointerPressed(5, 395);
    assertEnded("[3, 12, 60]");
  }

  @Test
  public void exitOnLevelOneSavesNothing() throws Exception {
    // This is set after setup, so only the level changes, and nothing is expected to be saved.
    Phone.set("level", Integer.valueOf(1));
    exitFromTheMenu();
    assertEnded("[]");
  }
}
