/*
 * Plays the game through the phone's canvas. Each test begins with a new game at level 1 with 15
 * lives and a score of 0, and checks lanes and player forms, enemy scoring, obstacles and lives,
 * level changes and their setup, pausing, leaving for the menu, and music. Most tests call
 * clearField first, so the only things that collide are what the test places. The movement helpers
 * tick the scroll timer by hand through tickUntil until the player shows the expected form image
 * at its lane's row: 100 at the top, 210 in the middle, 319 at the bottom.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
  }

  @Before
  public void newGame() throws Exception {
    Phone.newGame();
  }

  /**
   * isForm compares the pixel at the player's position plus 20 with the form image's colour, so a
   * move counts only once it has finished and the new form is drawn.
   */
  private static void move(int key, String image, int laneY) throws Exception {
    Phone.key(key);
    Phone.tickUntil(image, () -> Phone.isForm(image, laneY));
  }

  private static void tapLane(int y, String image, int laneY) throws Exception {
    Phone.canvas.pointerPressed(120, y);
    Phone.tickUntil(image, () -> Phone.isForm(image, laneY));
  }

  @Test
  public void newGameScrollsAndTheLaneSetsThePlayersForm() throws Exception {
    assertEquals(1, Phone.num("level"));
    assertEquals(15, Phone.num("lives"));
    assertEquals(0, Phone.num("score"));
    int x = Phone.sprite("bgTileA").getX();
    // bgTileA moving left shows that the scroll timer runs before clearField stops it.
    Phone.waitFor("scrolling", () -> Phone.sprite("bgTileA").getX() < x);
    Phone.clearField();
    assertTrue(Phone.isForm("manImage", 210));
    move(Canvas.KEY_NUM2, "butterflyImage", 100);
    move(Canvas.KEY_NUM8, "manImage", 210);
    tapLane(50, "butterflyImage", 100);
  }

  @Test
  public void eachLevelAllowsItsLanes() throws Exception {
    Phone.clearField();
    // On level 1 neither Down nor a tap at y 350 should start a move down.
    Phone.key(Canvas.KEY_NUM8);
    Phone.canvas.pointerPressed(120, 350);
    assertFalse("level 1 has no bottom lane", Phone.flag("movingDown"));
    Phone.completeLevel();
    Phone.clearField();
    Phone.key(Canvas.KEY_NUM2);
    Phone.canvas.pointerPressed(120, 50);
    assertFalse("level 2 has no top lane", Phone.flag("movingUp"));
    // From level 2 the bottom lane is open, and the player there takes the fish form.
    move(Canvas.KEY_NUM8, "fishImage", 319);
    // On level 2 Right does nothing, while from level 3 it brings the player back to the middle.
    Phone.key(Canvas.KEY_NUM6);
    assertFalse("Right returns to the middle only from level 3", Phone.flag("movingRight"));
    move(Canvas.KEY_NUM2, "manImage", 210);
    Phone.completeLevel();
    Phone.clearField();
    move(Canvas.KEY_NUM8, "fishImage", 319);
    move(Canvas.KEY_NUM2, "butterflyImage", 100);
    move(Canvas.KEY_NUM6, "manImage", 210);
    tapLane(350, "fishImage", 319);
    tapLane(250, "manImage", 210);
  }

  @Test
  public void runningIntoAnEnemyRemovesItAndScoresItsFrame() throws Exception {
    Phone.clearField();
    // An enemy on frame 2 scores 20, and both its main and copy sprites are hidden.
    Phone.hit(0, 2);
    assertFalse(Phone.sprite("enemySpritesCopy", 0).isVisible());
    assertEquals(20, Phone.num("score"));
  }

  @Test
  public void enemyFramesScoreByTheRulesAndTheScoreStaysAtOrAboveZero() throws Exception {
    Phone.clearField();
    // Trace: frame 8 costs 10 but the score stays at 0; frame 0 adds 10 to give 10; frame 4 adds
    // 30 to give 40; frame 1 leaves 40; frame 8 takes it to 30; frame 6 moves it by 10 either way.
    Phone.hit(0, 8);
    assertEquals("never below 0", 0, Phone.num("score"));
    Phone.hit(1, 0);
    assertEquals(10, Phone.num("score"));
    Phone.hit(2, 4);
    assertEquals(40, Phone.num("score"));
    Phone.hit(3, 1);
    assertEquals(40, Phone.num("score"));
    Phone.hit(4, 8);
    assertEquals(30, Phone.num("score"));
    Phone.hit(0, 6);
    int score = Phone.num("score");
    assertTrue("frame 6 gives or costs 10: " + score, score == 20 || score == 40);
  }

  @Test
  public void anObstacleCostsALifeAndRestartsTheLevelAtItsBaseScore() throws Exception {
    // On level 2, with base 30 and score 70, hitting an obstacle should show the try-again image,
    // then resume on the same level with lives going from 15 to 14 and the score back at 30.
    Phone.completeLevel();
    Phone.clearField();
    Phone.set("levelScoreBase", Integer.valueOf(30));
    Phone.set("score", Integer.valueOf(70));
    Phone.obstacleOnPlayer("obstacleSprites", 0);
    Phone.waitFor("try again", () -> Phone.flag("showingLoss"));
    assertEquals(Phone.colour("/tryagain.png"), Phone.pixel(120, 200));
    Phone.waitFor("the restart", () -> !Phone.flag("showingLoss") && Phone.flag("active"));
    assertEquals(14, Phone.num("lives"));
    assertEquals(2, Phone.num("level"));
    assertEquals(30, Phone.num("score"));
  }

  /**
   * Each call starts its own game with one life and a score to store, hits the small obstacle so
   * that lives reach 0, and waits for the menu.
   */
  private static void loseLastLife(int score) throws Exception {
    Phone.newGame();
    Phone.clearField();
    Phone.set("lives", Integer.valueOf(1));
    Phone.set("score", Integer.valueOf(score));
    Phone.obstacleOnPlayer("obstacleSpritesSmall", 0);
    Phone.waitFor("you lost", () -> Phone.flag("showingLoss") && Phone.num("lives") == 0);
    assertEquals(Phone.colour("/you-lost.png"), Phone.pixel(120, 200));
    Phone.waitFor("the menu", () -> Phone.num("screenState") == 10);
  }

  @Test
  public void withNoLivesLeftTheZeroPaddedScoreIsStoredAndTheMenuOpens() throws Exception {
    loseLastLife(42);
    loseLastLife(250);
    // Scores are stored padded to four digits and in the order they were lost, so 42 becomes
    // "0042". The store is then deleted for other tests.
    assertEquals("[0042, 0250]", Phone.records("HighScore").toString());
    assertEquals(2, Phone.num("menuSelection"));
    RecordStoreHelper.deleteStore("HighScore");
  }

  @Test
  public void finishingALevelStartsTheNextOnTheScoreReached() throws Exception {
    Phone.clearField();
    Phone.set("score", Integer.valueOf(60));
    // A segment count of 20 matches level 1's length, so the level ends. The next level's base
    // score takes the score reached, 60.
    Phone.set("segmentCount", Integer.valueOf(20));
    Phone.waitFor("level complete", () -> Phone.flag("showingLevelDone"));
    assertEquals(Phone.colour("/levelcomp.png"), Phone.pixel(120, 200));
    Phone.waitFor("level 2", () -> Phone.num("level") == 2 && Phone.flag("active"));
    assertEquals(60, Phone.num("levelScoreBase"));
    assertEquals(60, Phone.num("score"));
  }

  @Test
  public void levelsSetLengthBackgroundRainAndNumbers() throws Exception {
    // Indexed by level, so index 0 is unused. The colour is read at (2, 30) after clearField.
    String[] background = {"", "bg12", "bg12", "bg12", "bg12", "bg21", "bg21", "bg21", "bg21",
        "bg31", "bg31"};
    for (int level = 1; level <= 10; level++) {
      assertEquals(level, Phone.num("level"));
      // Levels 3, 5, 7, 8 and 10 are 25 segments long and the rest 20. Rain falls on 4, 7 and 10.
      // From level 3 on, there are two obstacles and seven enemies.
      boolean longer = level == 3 || level == 5 || level == 7 || level == 8 || level == 10;
      assertEquals("length of level " + level, longer ? 25 : 20, Phone.num("levelLength"));
      boolean rain = level == 4 || level == 7 || level == 10;
      assertEquals("rain on level " + level, rain, Phone.get("rainA") != null);
      assertEquals(level < 3 ? 1 : 2, ((Vector) Phone.get("obstacleSprites")).size());
      assertEquals(level < 3 ? 5 : 7, ((Vector) Phone.get("enemySprites")).size());
      Phone.clearField();
      assertEquals("background of level " + level, Phone.colour("/" + background[level] + ".png"),
          Phone.pixel(2, 30));
      if (level < 10) {
        Phone.completeLevel();
      }
    }
  }

  @Test
  public void starAndThePauseButtonPauseAndResume() throws Exception {
    // Pausing drops the scroll timer, so bgTileA stays put for 300 ms. The pause image is at the
    // centre, with the pause button at the bottom left.
    Phone.key(Canvas.KEY_STAR);
    assertTrue(Phone.flag("paused"));
    assertNull(Phone.get("scrollTimer"));
    int x = Phone.sprite("bgTileA").getX();
    assertEquals(Phone.colour("/pause.png"), Phone.pixel(120, 200));
    assertEquals(Phone.colourOf("pauseImage"), Phone.pixel(5, 395));
    Thread.sleep(300);
    assertEquals("stopped", x, Phone.sprite("bgTileA").getX());
    Phone.key(Canvas.KEY_STAR);
    assertFalse(Phone.flag("paused"));
    assertTrue(Phone.flag("active"));
    Phone.waitFor("scrolling", () -> Phone.sprite("bgTileA").getX() < x);
    // A tap on that button toggles pause the same way.
    Phone.canvas.pointerPressed(5, 395);
    assertTrue(Phone.flag("paused"));
    assertFalse(Phone.flag("active"));
    Phone.canvas.pointerPressed(5, 395);
    assertFalse(Phone.flag("paused"));
    assertNotNull(Phone.get("scrollTimer"));
  }

  @Test
  public void poundLeavesForTheMenuAndContinueResumesTheGame() throws Exception {
    // On level 2 with score 80, Pound shows Continue in row 0. Up from 2 selects it at 1, and Fire
    // resumes the same level and score.
    Phone.completeLevel();
    Phone.clearField();
    Phone.set("score", Integer.valueOf(80));
    Phone.key(Canvas.KEY_POUND);
    assertEquals(10, Phone.num("screenState"));
    assertEquals(Phone.colour("/menu/img0.png"), Phone.pixel(120, 133));
    Phone.set("menuSelection", Integer.valueOf(2));
    Phone.key(Canvas.KEY_NUM2);
    assertEquals(1, Phone.num("menuSelection"));
    Phone.key(Canvas.KEY_NUM5);
    Phone.waitFor("the game", () -> Phone.num("screenState") == 2);
    assertTrue(Phone.flag("active"));
    assertEquals(2, Phone.num("level"));
    assertEquals(80, Phone.num("score"));
    Phone.canvas.pointerPressed(230, 390);
    assertEquals("the bottom-right button leaves too", 10, Phone.num("screenState"));
  }

  @Test
  public void menuMusicInTheMenuGameMusicInPlayStoppedOnPauseAndLeaving() throws Exception {
    // Game music plays during play and menu music does not. Star stops the game music and Star
    // again restarts it; Pound stops it and then starts the menu music.
    Player game = (Player) Phone.get("gameMusic");
    Player menu = (Player) Phone.get("menuMusic");
    assertEquals(Player.STARTED, game.getState());
    assertTrue(menu.getState() != Player.STARTED);
    Phone.key(Canvas.KEY_STAR);
    assertTrue(game.getState() != Player.STARTED);
    Phone.key(Canvas.KEY_STAR);
    assertEquals(Player.STARTED, game.getState());
    Phone.key(Canvas.KEY_POUND);
    assertTrue(game.getState() != Player.STARTED);
    Phone.waitFor("the menu music", () -> menu.getState() == Player.STARTED);
  }
}
