/*
 * Tests the main menu (screenState 10) and the screens its entries open: Help 3, Sound 4, High
 * Score 5 and About 6. Results are read from canvas fields through Phone's reflection, and from
 * painted pixels or drawn text. Each test begins on the menu with selection 2. The helpers open an
 * entry by selecting it and pressing Fire, and return with a key or a tap at the bottom right. The
 * sound test swaps in Volume stubs so it can see the levels the canvas sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
  }

  @Before
  public void openMenu() throws Exception {
    Phone.set("screenState", Integer.valueOf(10));
    Phone.set("menuSelection", Integer.valueOf(2));
  }

  /**
   * Row y is 400 / 3 + 37 * entry, using integer division. Entry 0 is at y 133 and entry 6 at 133
   * + 222 = 355; the pixel at x 120 should carry the entry image's colour.
   */
  private static int entryColour(int entry) {
    return Phone.pixel(120, 400 / 3 + 37 * entry);
  }

  /**
   * The test forces the menu state first, so it can be called right after another screen; it then
   * asserts the screen that Fire opened.
   */
  private static void open(int entry, int screen) throws Exception {
    Phone.set("screenState", Integer.valueOf(10));
    Phone.set("menuSelection", Integer.valueOf(entry));
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(screen, Phone.num("screenState"));
  }

  private static void back(int key) throws Exception {
    Phone.key(key);
    assertEquals(10, Phone.num("screenState"));
  }

  private static void tapBack() throws Exception {
    Phone.canvas.pointerPressed(230, 390);
    assertEquals(10, Phone.num("screenState"));
  }

  @Test
  public void menuDrawsItsEntriesAndMovesTheSelectionWithWrapAround() throws Exception {
    int entry = Phone.colour("/menu/img1.png");
    assertEquals(entry, entryColour(1));
    assertEquals(entry, entryColour(6));
    assertTrue("Continue is hidden without a saved or left game", entry != entryColour(0));
    // With Continue hidden, Up from 2 wraps to 7, and Down from 7 wraps back to 2, skipping 1.
    Phone.key(Canvas.KEY_NUM2);
    assertEquals(7, Phone.num("menuSelection"));
    Phone.key(Canvas.KEY_NUM8);
    assertEquals(2, Phone.num("menuSelection"));
    Phone.key(Canvas.KEY_NUM8);
    assertEquals(3, Phone.num("menuSelection"));
    Phone.key(Canvas.KEY_NUM5);
    assertEquals("Fire opens Help", 3, Phone.num("screenState"));
    Phone.set("screenState", Integer.valueOf(10));
    // The tap lands 5 pixels into row 4, at y 133 + 148 + 5 = 286, and should open screen 5.
    Phone.canvas.pointerPressed(120, 400 / 3 + 37 * 4 + 5);
    assertEquals("a tap opens High Score", 5, Phone.num("screenState"));
  }

  @Test
  public void continueIsShownAndSelectableWithALeftGame() throws Exception {
    // With gameOver false, Continue is drawn and becomes selectable. The finally block restores
    // true, so the other tests still start without it.
    Phone.set("gameOver", Boolean.FALSE);
    try {
      assertEquals(Phone.colour("/menu/img0.png"), entryColour(0));
      Phone.key(Canvas.KEY_NUM2);
      assertEquals(1, Phone.num("menuSelection"));
      Phone.key(Canvas.KEY_NUM2);
      assertEquals(7, Phone.num("menuSelection"));
      Phone.key(Canvas.KEY_NUM8);
      assertEquals(1, Phone.num("menuSelection"));
    } finally {
      Phone.set("gameOver", Boolean.TRUE);
    }
  }

  @Test
  public void helpMovesTheHandOverItsRowsAndReturns() throws Exception {
    open(3, 3);
    Sprite hand = Phone.sprite("handCursor");
    // Each wait polls for up to ten seconds while the hand steps down to y 15, 70 and 125.
    Phone.waitFor("row 1", () -> hand.getY() == 15);
    Phone.waitFor("row 2", () -> hand.getY() == 70);
    Phone.waitFor("row 3", () -> hand.getY() == 125);
    // The screen is left three ways in turn: Pound, Fire, and a tap at the bottom right.
    back(Canvas.KEY_POUND);
    open(3, 3);
    back(Canvas.KEY_NUM5);
    open(3, 3);
    tapBack();
  }

  /** Stands in for the emulator's volume control, which answers 0 whatever is set. */
  private static final class Volume implements VolumeControl {
    /**
     * Holds -1 until setLevel is called, so the assertions can tell an untouched stub from a level
     * of 0.
     */
    int level = -1;

    public int setLevel(int level) {
      // Records the level the canvas asked for, which the emulator's control would not report.
      return this.level = level;
    }

    public int getLevel() {
      return level;
    }

    public void setMute(boolean mute) {
    }

    public boolean isMuted() {
      return false;
    }
  }

  @Test
  public void soundSetsTheVolumeOfBothPlayersAndReturns() throws Exception {
    Volume game = new Volume();
    Volume menu = new Volume();
    Phone.set("gameVolume", game);
    Phone.set("menuVolume", menu);
    // The test starts from volume step 5. One Left makes step 4, giving 80 on both players, so
    // each step is worth 20.
    Phone.set("volumeLevel", Integer.valueOf(5));
    open(4, 4);
    Phone.key(Canvas.KEY_NUM4);
    assertEquals(80, game.level);
    assertEquals(80, menu.level);
    // A tap on the left half lowers to step 3, giving 60; a tap on the right half raises it back
    // to 80.
    Phone.canvas.pointerPressed(10, 200);
    assertEquals(60, game.level);
    Phone.canvas.pointerPressed(230, 200);
    assertEquals(80, menu.level);
    back(Canvas.KEY_NUM5);
    open(4, 4);
    tapBack();
  }

  @Test
  public void volumeStaysWithinZeroToFiveAndZeroTurnsTheMusicOff() throws Exception {
    open(4, 4);
    // Seven Left presses are more than the five steps there are, so the level stops at 0, which
    // also turns sound off.
    for (int i = 0; i < 7; i++) {
      Phone.key(Canvas.KEY_NUM4);
    }
    assertEquals(0, Phone.num("volumeLevel"));
    assertFalse(Phone.flag("soundEnabled"));
    // Starts a game from the menu to check that game music stays off at volume 0.
    Phone.set("screenState", Integer.valueOf(10));
    Phone.set("menuSelection", Integer.valueOf(2));
    Phone.key(Canvas.KEY_NUM5);
    assertTrue("no game music at volume 0",
        ((Player) Phone.get("gameMusic")).getState() != Player.STARTED);
    open(4, 4);
    // One Right turns sound back on, and seven more stop at step 5.
    Phone.key(Canvas.KEY_NUM6);
    assertTrue(Phone.flag("soundEnabled"));
    for (int i = 0; i < 7; i++) {
      Phone.key(Canvas.KEY_NUM6);
    }
    assertEquals(5, Phone.num("volumeLevel"));
  }

  @Test
  public void highScoreShowsTheBestScoreOrNoRecordsAndReturns() throws Exception {
    open(5, 5);
    assertEquals("No Records\n", Phone.text());
    // Three scores are written straight into HighScore. The screen should show the highest,
    // "0120", not the last one written. The finally block deletes the store, so other tests see
    // "No Records".
    RecordStoreHelper store = new RecordStoreHelper();
    store.openStore("HighScore");
    store.addRecord("0040");
    store.addRecord("0120");
    store.addRecord("0090");
    store.closeStore();
    try {
      assertEquals("0120\n", Phone.text());
      back(Canvas.KEY_POUND);
      open(5, 5);
      back(Canvas.KEY_NUM5);
      open(5, 5);
      tapBack();
    } finally {
      RecordStoreHelper.deleteStore("HighScore");
    }
  }

  @Test
  public void recentRecordsAreBestFirstSkipZeroAndKeepFive() {
    RecordStoreHelper store = new RecordStoreHelper();
    store.openStore("Scores");
    // Of the seven scores, "0" is skipped. The other six are ordered best first, and the lowest,
    // "0010", falls off to keep five.
    String[] scores = {"0030", "0", "0510", "0070", "0200", "0010", "0990"};
    for (int i = 0; i < scores.length; i++) {
      store.addRecord(scores[i]);
    }
    Vector best = store.getRecentRecords();
    store.closeStore();
    RecordStoreHelper.deleteStore("Scores");
    assertEquals("[0990, 0510, 0200, 0070, 0030]", best.toString());
  }

  @Test
  public void aboutShowsItsPageAndReturns() throws Exception {
    open(6, 6);
    // The About image is expected at the centre of the screen.
    assertEquals(Phone.colour("/about.png"), Phone.pixel(120, 200));
    back(Canvas.KEY_POUND);
    open(6, 6);
    back(Canvas.KEY_NUM5);
    open(6, 6);
    tapBack();
  }
}
