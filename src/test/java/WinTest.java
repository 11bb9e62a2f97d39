
/*
 * Plays a new game to the end of level ten by setting score, level and segment count, then checks
 * the two win images, the high-score record and that the menu shows no Continue entry.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class WinTest {
  @Test
  public void finishingLevelTenShowsYouWonStoresTheScoreAndOpensTheMenu() throws Exception {
    Phone.start();
    Phone.newGame();
    Phone.clearField();
    Phone.set("score", Integer.valueOf(1234));
    Phone.set("level", Integer.valueOf(10));
    Phone.set("segmentCount", Integer.valueOf(25));
    Phone.waitFor("level complete", () -> Phone.flag("showingLevelDone"));
    assertEquals(Phone.colour("/you-won1.png"), Phone.pixel(120, 200));
    Phone.waitFor("you won", () -> Phone.flag("showingWin"));
    assertEquals(Phone.colour("/you-won.png"), Phone.pixel(120, 200));
    Phone.waitFor("the menu", () -> Phone.num("screenState") == 10);
    // The store must hold exactly one record, the score set before the win.
    assertEquals("[1234]", Phone.records("HighScore").toString());
    // A match at this point would mean the menu drew its first image there.
    assertFalse("no Continue after a won game",
        Phone.colour("/menu/img0.png") == Phone.pixel(120, 133));
  }
}
