/*
 * Boots the MIDlet through the Phone helper and checks start-up: a 240 by 400 canvas, the screen
 * states from 8 through 9 and 11 to the menu state 10 after fire, the menu music reaching STARTED,
 * and a single game loop after a pause and resume.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class StartUpTest {
  @Test
  public void logoSplashStoryThenFireOpensTheMenuWithItsMusic() throws Exception {
    Phone.boot();
    assertEquals(240, Phone.canvas.getWidth());
    assertEquals(400, Phone.canvas.getHeight());
    assertEquals(8, Phone.num("screenState"));
    Phone.waitFor("the splash", () -> Phone.num("screenState") == 9);
    Phone.waitFor("the story", () -> Phone.num("screenState") == 11);
    // The state is checked straight after the key press with no wait, so fire must switch to the
    // menu synchronously.
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(10, Phone.num("screenState"));
    Player menuMusic = (Player) Phone.get("menuMusic");
    Phone.waitFor("the menu music", () -> menuMusic.getState() == Player.STARTED);
  }

  /**
   * Counts the live threads whose stack contains MainGameCanvas.run, so a resume that started a
   * second loop would give 2.
   */
  private static long gameLoops() {
    return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
        .anyMatch(f -> f.getClassName().equals("MainGameCanvas") && f.getMethodName().equals("run")))
        .count();
  }

  @Test
  public void pausingAndResumingThePhoneKeepsOneGameLoop() throws Exception {
    Phone.boot();
    MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
    phone.pauseApp();
    phone.startApp();
    Phone.settle();
    assertEquals(1, gameLoops());
  }
}
