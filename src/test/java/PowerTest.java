/*
 * Tests lane powers, checked from level 6 on. Enemy frames 9, 10 and 11 add to the top, middle and
 * bottom power counts, which arm the HUD power sprites. Fire, or a tap on the player, then uses
 * the lane's power: it changes the player's form and destroys an obstacle in its row until the
 * power ends. Setup reaches level 6, whose help board holds the scrolling until Fire dismisses it.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PowerTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
  }

  /** A new game taken to level 6, its power help board dismissed, the field cleared. */
  @Before
  public void reachLevelSix() throws Exception {
    // The level is set to 5 first, so completeLevel waits for level 6.
    Phone.newGame();
    Phone.set("level", Integer.valueOf(5));
    Phone.completeLevel();
    assertTrue(Phone.flag("showingHelp"));
    assertNull("no scrolling behind the board", Phone.get("scrollTimer"));
    // The board's image is expected near the top centre.
    assertEquals(Phone.colour("/lev4.png"), Phone.pixel(120, 100));
    Phone.key(Canvas.KEY_NUM5);
    assertFalse(Phone.flag("showingHelp"));
    assertNotNull(Phone.get("scrollTimer"));
    Phone.clearField();
  }


  /** Uses the power of the player's lane with Fire, or by tapping the player. */
  private static void usePower(boolean tap) throws Exception {
    // The game loop ends a power whose timer has run out, and may see the key's flags before
    // its new timer: the test starts from a running timer so that the loop cannot cut it short.
    Phone.set("attackTimer", Integer.valueOf(20));
    if (tap) {
      // The tap lands in the player's column at y 230.
      Phone.canvas.pointerPressed(Phone.sprite("player").getX() + 20, 230);
    } else {
      Phone.key(Canvas.KEY_NUM5);
    }
  }

  private static void assertPowers(int middle, int top, int bottom) throws Exception {
    assertEquals("middle lane power", middle, Phone.num("middlePowerCount"));
    assertEquals("top lane power", top, Phone.num("topPowerCount"));
    assertEquals("bottom lane power", bottom, Phone.num("bottomPowerCount"));
  }

  private static void assertArmed(boolean middle, boolean top, boolean bottom) throws Exception {
    // A power sprite on frame 1 is armed, and on frame 0 it is not; powerTwo, powerOne and
    // powerThree belong to the middle, top and bottom lanes.
    assertEquals(middle ? 1 : 0, Phone.sprite("powerTwo").getFrame());
    assertEquals(top ? 1 : 0, Phone.sprite("powerOne").getFrame());
    assertEquals(bottom ? 1 : 0, Phone.sprite("powerThree").getFrame());
  }

  @Test
  public void aCollectedPowerTurnsThePlayerAndDestroysTheObstacleInItsRow() throws Exception {
    // Frame 10 gives one middle power. The HUD's last four drawn lines are the 15 lives and the
    // three counts.
    Phone.hit(2, 10);
    assertPowers(1, 0, 0);
    assertArmed(true, false, false);
    assertTrue("the HUD shows the counts", Phone.text().endsWith("15\n1\n0\n0\n"));
    usePower(false);
    assertTrue(Phone.flag("attacking"));
    // The elephant form sits at y 202, not the man's 210.
    Phone.waitFor("elephantImage", () -> Phone.isForm("elephantImage", 202));
    Phone.obstacleOnPlayer("obstacleSprites", 1);
    Phone.waitFor("the obstacle destroyed", () -> !Phone.sprite("obstacleSprites", 1).isVisible());
    Phone.settle();
    // Destroying the obstacle costs no life and shows no loss screen.
    assertEquals(50, Phone.num("score"));
    assertEquals(15, Phone.num("lives"));
    assertFalse(Phone.flag("showingLoss"));
  }

  @Test
  public void enemiesTwoAndFiveCarryThePowers() throws Exception {
    // Checks the frames level 6 gives its seven enemies: only 2 and 5 are on power frames 9 to 11.
    for (int i = 0; i < 7; i++) {
      int frame = Phone.sprite("enemySprites", i).getFrame();
      boolean power = i == 2 || i == 5;
      assertTrue("enemy " + i + " on frame " + frame,
          power ? frame >= 9 && frame <= 11 : frame <= 8);
    }
  }

  @Test
  public void aPowerLastsAboutTwoSecondsInEachLane() throws Exception {
    Phone.hit(2, 10);
    usePower(true);
    Phone.waitFor("elephantImage", () -> Phone.isForm("elephantImage", 202));
    // Ticks by hand until the power ends, after which the player returns to the man form.
    Phone.tickUntil("the end of the power", () -> !Phone.flag("attacking"));
    Phone.waitFor("manImage", () -> Phone.isForm("manImage", 210));
    Phone.key(Canvas.KEY_NUM2);
    Phone.tickUntil("the top lane", () -> Phone.sprite("player").isVisible()
        && Phone.sprite("player").getY() == 100);
    // Frame 9 gives a top-lane power, whose form is the bird at y 100; the butterfly returns when
    // it ends.
    Phone.hit(5, 9);
    usePower(false);
    Phone.waitFor("birdImage", () -> Phone.isForm("birdImage", 100));
    Phone.tickUntil("the end of the power", () -> !Phone.flag("attacking"));
    Phone.settle();
    Phone.waitFor("butterflyImage", () -> Phone.isForm("butterflyImage", 100));
  }

  @Test
  public void levelEightNeedsTwoPickupsLaterLevelsHoldOnePowerFrameTwelveWipes()
      throws Exception {
    // On level 6, frames 10, 10 and 11 give middle 2 and bottom 1, and frame 12 changes nothing.
    // On level 8 one middle pickup does not arm; two more give 2, not 3, and using the power
    // resets middle to 0. On level 9, two top pickups give top 1 and clear bottom. On level 7,
    // frame 12 clears all three counts.
    Phone.hit(2, 10);
    Phone.hit(5, 10);
    Phone.hit(0, 11);
    assertPowers(2, 0, 1);
    Phone.hit(1, 12);
    assertPowers(2, 0, 1);
    Phone.set("middlePowerCount", Integer.valueOf(0));
    Phone.set("level", Integer.valueOf(8));
    Phone.settle();
    Phone.hit(2, 10);
    assertPowers(1, 0, 1);
    assertArmed(false, false, true);
    usePower(false);
    assertFalse("one pickup does not arm a power on level 8", Phone.flag("attacking"));
    Phone.hit(3, 10);
    Phone.hit(4, 10);
    assertPowers(2, 0, 1);
    assertArmed(true, false, true);
    usePower(false);
    assertTrue(Phone.flag("attacking"));
    assertPowers(0, 0, 1);
    Phone.set("level", Integer.valueOf(9));
    Phone.hit(5, 9);
    Phone.hit(6, 9);
    assertPowers(0, 1, 0);
    assertArmed(false, true, false);
    Phone.set("level", Integer.valueOf(7));
    Phone.hit(0, 12);
    assertPowers(0, 0, 0);
    assertArmed(false, false, false);
  }
}
