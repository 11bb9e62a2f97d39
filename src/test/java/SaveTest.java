/*
 * Tests saving when the phone hides the game. hideNotify stops play behind the exit prompt and
 * writes level, lives and score to "GameName", followed by the power counts when there are any.
 * Pound or a bottom-right tap resumes, and the store is empty again afterwards. A restart offers
 * Continue, which restores what was saved. The tests share one MIDlet, started once.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SaveTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
  }

  /**
   * The prompt state: exitPrompt is set, play is inactive, there is no scroll timer, and the exit
   * image is at the centre.
   */
  private static void assertPrompt() throws Exception {
    assertTrue(Phone.flag("exitPrompt"));
    assertFalse(Phone.flag("active"));
    assertNull(Phone.get("scrollTimer"));
    assertEquals(Phone.colour("/exit.png"), Phone.pixel(120, 200));
  }

  private static void assertResumed() throws Exception {
    assertFalse(Phone.flag("exitPrompt"));
    assertTrue(Phone.flag("active"));
    // Resuming is expected to leave the store empty.
    assertEquals(0, Phone.records("GameName").size());
  }

  @Test
  public void hidingTheGameStopsItBehindTheExitPromptAndSavesItsProgress() throws Exception {
    Phone.newGame();
    Phone.set("score", Integer.valueOf(40));
    // The score of 40 carries from level 1 into level 2, so the save reads "[2, 15, 40]".
    Phone.completeLevel();
    Phone.clearField();
    Phone.canvas.hideNotify();
    assertPrompt();
    assertEquals("[2, 15, 40]", Phone.records("GameName").toString());
    Phone.key(Canvas.KEY_POUND);
    assertResumed();
    Phone.canvas.hideNotify();
    assertPrompt();
    // A bottom-right tap answers No.
    Phone.canvas.pointerPressed(230, 390);
    assertFalse("No resumes", Phone.flag("exitPrompt"));
    assertTrue(Phone.flag("active"));
  }

  @Test
  public void levelOneSavesNothing() throws Exception {
    Phone.newGame();
    // The prompt still shows on level 1, but assertResumed finds nothing was saved.
    Phone.canvas.hideNotify();
    assertPrompt();
    Phone.key(Canvas.KEY_POUND);
    assertResumed();
  }

  @Test
  public void theNextStartRestoresTheSavedLevelLivesScoreAndPowers() throws Exception {
    Phone.newGame();
    Phone.set("level", Integer.valueOf(5));
    Phone.set("score", Integer.valueOf(90));
    Phone.completeLevel();
    // Fire dismisses level 6's help board.
    Phone.key(Canvas.KEY_NUM5);
    Phone.clearField();
    // Frames 10 and 11 give middle 1 and bottom 1, so the record holds level, lives, score, then
    // middle, top and bottom counts: "[6, 7, 90, 1, 0, 1]".
    Phone.hit(2, 10);
    Phone.hit(0, 11);
    Phone.set("lives", Integer.valueOf(7));
    Phone.canvas.hideNotify();
    assertEquals("[6, 7, 90, 1, 0, 1]", Phone.records("GameName").toString());
    Phone.restart();
    // The restart is expected to have read the save and emptied the store.
    assertEquals(0, Phone.records("GameName").size());
    // The first Fire leaves the story for the menu with Continue selected; the second continues
    // the game.
    Phone.key(Canvas.KEY_NUM5);
    assertEquals("Continue is selected", 1, Phone.num("menuSelection"));
    assertEquals(Phone.colour("/menu/img0.png"), Phone.pixel(120, 133));
    Phone.key(Canvas.KEY_NUM5);
    Phone.waitFor("the game", () -> Phone.num("screenState") == 2);
    assertEquals(6, Phone.num("level"));
    assertEquals(7, Phone.num("lives"));
    assertEquals(90, Phone.num("score"));
    // The base score is restored from the saved score as well.
    assertEquals(90, Phone.num("levelScoreBase"));
    assertEquals(1, Phone.num("middlePowerCount"));
    assertEquals(0, Phone.num("topPowerCount"));
    assertEquals(1, Phone.num("bottomPowerCount"));
  }
}
