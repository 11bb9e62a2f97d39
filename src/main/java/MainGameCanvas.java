/*
 * Runs a lane-based side-scrolling game on a MIDP GameCanvas, and draws its logo, splash, story,
 * menu, help, sound, high score and about screens through one switch on screenState. The thread
 * running run() applies the gameplay rules: tile wrapping with respawns, collisions, animal forms,
 * level ends and attack expiry. paint() draws, and in the gameplay state it also moves every
 * sprite one scroll step whenever scrollTick is positive. keyPressed and pointerPressed flip the
 * same shared flags. startLevel builds all sprites from slot tables that shuffleLayoutA and
 * shuffleLayoutB reshuffle, and clearLevel drops them. Progress goes to the "GameName" record
 * store on hide or exit, and finished games append a padded score to "HighScore".
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Core gameplay canvas that runs the main loop, menus and level logic.
 */
public final class MainGameCanvas
    extends GameCanvas
    implements Runnable {

  // Fonts
  private Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                        Font.STYLE_BOLD, Font.SIZE_LARGE);
  private Font smallFont =
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  // Images used for characters and controls
  private Image manImage;
  /**
   * Character images for the player's forms: the man in the middle lane (four frames), the
   * butterfly in the top lane and the fish in the bottom lane (two frames each), plus the
   * elephant, bird and frog used while an attack is active.
   */
  private Image fishImage;
  private Image butterflyImage;
  private Image elephantImage;
  private Image frogImage;
  private Image birdImage;
  /**
   * Control images are loaded once in the constructor. The sizes of fireImage and pauseImage also
   * define the touch areas checked in pointerPressed, so replacing that artwork moves those hit
   * boxes too.
   */
  private Image rightArrowImage = null;
  private Image leftArrowImage = null;
  private Image fireImage = null;
  private Image pauseImage = null;
  // Main menu entries, drawn from /menu/img0.png ... /menu/img6.png
  private String[] menuItems = {
      "Continue", "New Game", "Help", "Sound", "High Score", "About", "Exit"
  };
  // Parent MIDlet and game thread
  private EMidlet midlet;
  /**
   * This field is never assigned inside this class. The game loop is run() of this Runnable, and
   * it keeps looping while running stays true.
   */
  Thread gameThread;
  // Flow flags controlling menu navigation and loop
  private boolean running;
  /**
   * While false, the gameplay branches of run and paint skip all movement and rules. Pausing, the
   * exit prompt, a lost life, leaving for the menu and a level change all clear it.
   */
  private boolean active;
  /**
   * True when no interrupted game can be resumed. When it is true and no saved records exist, the
   * menu neither draws nor lets the selection reach the Continue entry.
   */
  private boolean gameOver;
  /**
   * Cleared by a media failure or by lowering the volume to 0. Every music start and stop helper
   * checks it before touching a player.
   */
  private boolean soundEnabled;
  private boolean paused;
  /**
   * Set by hideNotify. While it is set, the star key or the bottom-left area exits the game, and
   * the pound key or the bottom-right area dismisses the prompt and resumes.
   */
  private boolean exitPrompt;
  /**
   * Character images are loaded only by the first startLevel call; this flag keeps later levels
   * from loading them again.
   */
  private boolean imagesLoaded;
  // Menu layout and current selection state
  private int menuTop;
  private int menuSpacing;
  /**
   * Menu entry from 1 to 7. It is numbered so that it equals the screenState the entry opens: 1
   * continue, 2 new game, 3 help, 4 sound, 5 high score, 6 about, 7 exit.
   */
  private int menuSelection;
  /**
   * Selects what paint draws and how run, keyPressed and pointerPressed behave: 1 continue, 2
   * gameplay, 3 help, 4 sound, 5 high score, 6 about, 7 exit, 8 logo, 9 splash, 10 main menu, 11
   * story. It starts at 8, and run advances it 8 to 9 to 11 after one second each.
   */
  private int screenState;
  // Rendering progress counters
  int scrollTick = 0;
  /**
   * Level from 1 to 10. Levels 1 and 2 use five enemies and one obstacle per screen, and later
   * levels use seven and two. Images, lanes, powers and level length all switch on this value.
   */
  int level = 1;
  /**
   * One flag per obstacle index (at most two obstacles). It makes a first-set obstacle cost a life
   * only once; topHit below does the same for the second set. Each flag is cleared when its set
   * respawns.
   */
  private boolean[] bottomHit = {
      false, false};
  private boolean[] topHit = {
      false, false};
  /**
   * Number of near-background tile wraps (segmentCount) that completes a level. startLevel sets it
   * to 25 on levels 3, 5, 7, 8 and 10 and to 20 otherwise.
   */
  private int levelLength = 25;
  /**
   * Volume step from 0 to 5. Both players receive volumeLevel * 20, so step 3 gives 60 and the
   * starting 5 gives 100. The sound screen draws 10 px of bar per step.
   */
  private int volumeLevel = 5;
  int bonusCounter = 0;
  private VolumeControl gameVolume;
  private VolumeControl menuVolume;
  /**
   * Null while nothing scrolls. startScrollTimer creates a timer only when this is null, so at
   * most one scroll timer exists at a time.
   */
  private Timer scrollTimer;
  private TimerTask scrollTask;
  private Player gameMusic;
  private Player menuMusic;
  /**
   * Opened and closed around each use, for both the "GameName" save and the "HighScore" list.
   */
  private RecordStoreHelper scoreStore;
  /**
   * The saved game, read once at startup in the order level, lives, score base, and from level 6
   * the middle, top and bottom power counts. It is emptied when the save is resumed or a game
   * ends, and its size decides whether Continue is offered.
   */
  private Vector records; // Raw records from Record Store
  private Vector highScores; // Vector of high scores text for display
  // Sprites and layers comprising the playfield
  private Sprite bgTileA;
  private Sprite bgTileB;
  /**
   * Scratch references reused while startLevel builds sprites; afterwards they point at the last
   * sprite built. paint animates obstacleB directly on level 2, which has a single obstacle pair.
   */
  private Sprite enemyTop;
  private Sprite obstacleA;
  private Sprite enemyTopSmall;
  private Sprite obstacleB;
  /**
   * Power icons: powerOne is the top-lane power, powerTwo the middle and powerThree the bottom.
   * Frame 1 is lit and frame 0 unlit. These exist only from level 6.
   */
  private Sprite powerOne;
  private Sprite powerTwo;
  private Sprite powerThree;
  /**
   * While standing in a lane, the player's Y equals lane1Y, lane2Y or lane3Y. As the elephant or
   * frog it is that value minus jumpStep. Lane-change, attack and collision rules compare against
   * these exact values.
   */
  private Sprite player;
  /**
   * Four-frame overlay shown in place of the hidden player while a lane change plays.
   */
  private Sprite laneChangeSprite;
  /**
   * Rain tiles exist only on levels 4, 7 and 10. paint moves them 30 px left on every call.
   */
  private Sprite rainB;
  private Sprite rainA;
  private Sprite enemyTopCopy;
  private Sprite enemyTopSmallCopy;
  private Sprite handCursor;
  /**
   * Distant background pair. It scrolls 1 px per step on levels below 9 and wraps independently of
   * the near tiles.
   */
  private Sprite farBgA;
  private Sprite farBgB;
  // Counts of current obstacles in play
  private int enemyCount = 5;
  private int obstacleCount = 2;
  // Lane based positions for player and hazards
  private int butterflyX = 10;
  /**
   * X position of the player in the top, middle and bottom lanes; all three are 10.
   */
  private int manX = 10;
  private int fishX = 10;
  /**
   * Y positions of the top, middle and bottom lanes. Level 1 plays on the top and middle lanes,
   * level 2 on the middle and bottom lanes, and later levels on all three.
   */
  private int lane1Y = 100, lane2Y = 210,
      lane3Y = 319;
  /**
   * jumpStep is how far the elephant and frog are raised above their lane. laneChangeStep is how
   * far the overlay moves per animation step, and startLevel sets it to 0. obstacleOffset sets how
   * far above the top lane one obstacle row sits.
   */
  private int jumpStep = 8, laneChangeStep = 50, obstacleOffset = 30;
  // Menu positioning
  private int menuCenterX = getWidth() / 2, menuStartY = getHeight() / 3,
      menuWidth = 170;
  /**
   * scrollSpeed is the number of pixels per scroll step. levelScoreBase is the score when the
   * current level began; a lost life restores it and saves store it. segmentCount counts tile
   * wraps in this level.
   */
  private int scrollSpeed = 20, score = 0,
      levelScoreBase = 0, lives = 0,
      segmentCount = 0;
  /**
   * An attack lasts while this is positive. Firing sets it to 20, and the end-of-pass check in run
   * clears all attack flags once it is zero or less. This class never counts it down itself.
   */
  int attackTimer = 0;
  /**
   * Held power units for the middle, top and bottom lanes. randomBonus is the coin flip for frame
   * 6. offsetIndex, lastChoice and firstChoice are working state of the two shuffle methods.
   */
  private int middlePowerCount, topPowerCount, bottomPowerCount, randomBonus,
      offsetIndex, lastChoice, firstChoice;
  /**
   * The lane-change animation advances only while this is positive. Every write in this class sets
   * it back to 0.
   */
  int moveFlag;
  /**
   * Outputs of pickFrames: the frame range used, and the frames for the first-screen (frameTop)
   * and second-screen (frameBottom) enemy at one index.
   */
  private int frameRange, frameTop, frameBottom;
  /**
   * drawHud draws the main enemy sets while this is below 6 and the copy sets from 6 on, and
   * resets it to 0 once it reaches 10. This class only ever writes 0 to it.
   */
  int animPhase = 0;
  // X slots where game objects can be spawned from
  private int xSlot1 = getWidth(), xSlot2 = 3 * getWidth() / 2, xSlot3 = 2 *
      getWidth() - 50,
      xSlot4 = 2 * getWidth(), xSlot5 = 5 * getWidth() / 2, xSlot6 = 3 *
      getWidth() - 50;
  /**
   * Lane heights copied for enemy slots. Middle-lane enemies sit 5 px lower, at 215. rowYTop (200)
   * is the middle-lane obstacle height that a middle attack must match, and rowYBottom (319) the
   * bottom one.
   */
  private int rowY1, rowY2, rowY3, rowY4, rowY5, rowY6, rowYTop, rowYBottom;
  /**
   * Y positions the help page's hand cursor steps through in turn.
   */
  private int[] helpRowY;
  // Pre-defined slot coordinates for enemies and obstacles
  private int[] enemyXa, enemyYa, enemyYb, enemyXb, enemyYc, enemyYd,
      obstacleXa, obstacleYa, obstacleYb, obstacleXb, obstacleYc, obstacleYd,
      enemyXc, enemyYe, enemyXd, enemyYf,
      obstacleXc, obstacleYe, obstacleXd, obstacleYf;
  /**
   * laneChoice and laneChoice2 are the obstacle slots (0 to 2) last picked for the first and
   * second screen. Each shuffle consults the other screen's pick.
   */
  private int laneChoice, laneChoice2, animTick;
  /**
   * Parallel lists built by startLevel. Index i of the four enemy lists is the same enemy slot on
   * the first screen, on the second screen, and in their alternate-phase copies. The two obstacle
   * lists hold the first- and second-screen obstacles.
   */
  private Vector enemySprites, obstacleSprites, enemySpritesSmall,
      obstacleSpritesSmall, enemySpritesCopy, enemySpritesSmallCopy;
  /**
   * showingLoss, showingLevelDone and showingWin draw status banners. movingUp, movingDown and
   * movingRight mark a lane change in progress and block any new one until it ends.
   */
  private boolean attacking, showingHelp, showingLoss, showingLevelDone,
      movingUp, movingDown, movingRight;
  /**
   * canInput gates all gameplay keys and taps. middleAttack, topAttack and bottomAttack record
   * which lane's attack is active.
   */
  private boolean canInput, middleAttack, showingWin, bottomAttack, topAttack;
  /**
   * Recreated by every startLevel call; used by pickFrames, the shuffles and the frame-6 coin
   * flip.
   */
  private Random random;

  /**
   * Fills the slot tables, resets the flags, opens both music players and reads any saved game.
   * Failures are caught and printed, so a failing resource leaves every later step of the same try
   * block undone and those fields at their defaults.
   */
  public MainGameCanvas(EMidlet midlet) {
    super(false);
    /* Top row copies */
    rowY1 = lane1Y;
    rowY2 = lane2Y + 5;
    rowY3 = lane3Y;
    /* Bottom row copies */
    rowY4 = lane1Y;
    rowY5 = lane2Y + 5;
    rowY6 = lane3Y;
    rowYTop = lane2Y - 10;
    rowYBottom = lane3Y;
    helpRowY = new int[] {15, 70, 125};
    /* Enemy slots for levels 1 and 2 */
    enemyXa = new int[] {xSlot1, xSlot2, xSlot3, xSlot1, xSlot1};
    // Level 1, first screen: two top-lane enemies, then three middle-lane ones. Index i here pairs
    // with enemyXa[i].
    enemyYa = new int[] {
        rowY1, rowY1, rowY2, rowY2, rowY2};
    // Level 2, first screen: two middle-lane enemies, then three in the bottom lane.
    enemyYb = new int[] {
        rowY2, rowY2, rowY3, rowY3, rowY3};
    enemyXb = new int[] {xSlot4, xSlot5, xSlot6, xSlot4, xSlot4};
    // Level 1, second screen: the pair is in the middle lane and the three in the top lane, the
    // reverse of the first screen.
    enemyYc = new int[] {
        rowY5, rowY5, rowY4, rowY4, rowY4};
    // Level 2, second screen: the pair is in the bottom lane and the three in the middle lane.
    enemyYd = new int[] {
        rowY6, rowY6, rowY5, rowY5, rowY5};
    /* Obstacle slots for levels 1 and 2 */
    obstacleXa = new int[] {xSlot1};
    // One obstacle per screen on levels 1 and 2. On level 1 the first-screen obstacle is at y 0
    // and the second-screen one at 200. On level 2 they are at 200 and in the bottom lane.
    obstacleYa = new int[] {0};
    obstacleYb = new int[] {
        lane2Y - 10};
    obstacleXb = new int[] {xSlot4};
    obstacleYc = new int[] {
        lane2Y - 10};
    obstacleYd = new int[] {lane3Y};
    /* Enemy slots from level 3 on */
    enemyXc = new int[] {xSlot1, xSlot2, xSlot3, xSlot1, xSlot1, xSlot2, xSlot3};
    // From level 3: enemies 0 and 1 are in the top lane, 2 and 3 in the middle lane, and 4 to 6 in
    // the bottom lane.
    enemyYe = new int[] {
        rowY1, rowY1, rowY2, rowY2, rowY3, rowY3, rowY3};
    enemyXd = new int[] {xSlot1, xSlot2, xSlot3, xSlot1, xSlot1, xSlot1, xSlot1};
    enemyYf = new int[] {
        rowY1, rowY1, rowY2, rowY2, rowY2, rowY3, rowY3};
    /* Obstacle slots from level 3 on */
    obstacleXc = new int[] {
        xSlot1, xSlot2};
    // From level 3, the two first-screen obstacles sit at y 0 and at rowYTop (200).
    obstacleYe = new int[] {
        0, rowYTop};
    obstacleXd = new int[] {
        xSlot1, xSlot2};
    // Second-screen obstacles from level 3: index 0 is at 70 (top lane minus 30), which startLevel
    // changes to 0 on level 3, and index 1 is in the bottom lane.
    obstacleYf = new int[] {
        lane1Y - obstacleOffset,
        rowYBottom};
    animTick = 0;
    this.midlet = midlet;
    setFullScreenMode(true);
    // Initialize persistence storage and temporary score holder
    scoreStore = new RecordStoreHelper();
    highScores = new Vector();
    getGraphics();
    // Reset all state flags so the game starts from a clean menu state
    running = true;
    // gameOver starts true, so the menu offers Continue only when saved records exist.
    gameOver = true;
    active = true;
    soundEnabled = true;
    paused = false;
    exitPrompt = false;
    attacking = false;
    showingLoss = false;
    showingLevelDone = false;
    movingUp = false;
    showingWin = false;
    movingDown = false;
    middleAttack = false;
    bottomAttack = false;
    topAttack = false;
    canInput = true;
    showingHelp = false;
    // The logo state. The run loop moves on from it after one second.
    screenState = 8;
    menuTop = getHeight() / 3;
    // Vertical distance between menu images; it is also the height of each menu touch row.
    menuSpacing = 37;
    // Attempt to load audio assets and create players used by the game
    try {
      Image.createImage("/pink.png");
      gameMusic = Manager.createPlayer(this.getClass().
                                       getResourceAsStream("/sound/bg.mid"),
                                       "audio/midi");
      gameMusic.realize();
      gameMusic.setLoopCount(-1); // Loop forever until the game calls stop
      menuMusic = Manager.createPlayer(this.getClass().
                                       getResourceAsStream("/sound/menu.mid"),
                                       "audio/midi");
      menuMusic.realize();
      // Restore player progress from persistent storage
      scoreStore.openStore("GameName");
      records = scoreStore.readAllRecords();
      scoreStore.closeStore();
      RecordStoreHelper.deleteStore("GameName");
      // Set initial volume level for audio playback
      gameVolume = (VolumeControl) gameMusic.getControl("VolumeControl");
      // Volume step 5 maps to level 100 on both players.
      gameVolume.setLevel(volumeLevel * 20);
      menuVolume = (VolumeControl) menuMusic.getControl("VolumeControl");
      menuVolume.setLevel(volumeLevel * 20);
      // Elements 0 to 2 are level, lives and score base, in the order hideNotify and exitGame
      // write them.
      if (records != null && records.size() > 0) {
        level = Integer.parseInt(String.valueOf(records.elementAt(0)));
        lives = Integer.parseInt(String.valueOf(records.elementAt(1)));
        levelScoreBase = Integer.parseInt(String.valueOf(records.elementAt(2)));
      }
      // With a saved game the menu starts on "Continue", else on "New Game"
      if (records.size() > 0) {
        menuSelection = 1;
      }
      else {
        menuSelection = 2;
      }
      // Load image references required for UI controls
      {
        // These load inside the outer try, so they load only if the audio and record steps above
        // ran without an exception.
        try {
          this.rightArrowImage = Image.createImage("/right.png");
          this.leftArrowImage = Image.createImage("/left.png");
          this.fireImage = Image.createImage("/fire.png");
          this.pauseImage = Image.createImage("/pause1.png");
          this.handCursor = new Sprite(Image.createImage("/hand.png"));
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    catch (MediaException ex) {
      soundEnabled = false; // On failure disable audio
      ex.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the current level from scratch. It resets per-level flags and counters, creates every
   * sprite for this level at its slot, and starts scrolling unless the help board is up. It calls
   * clearLevel first, so it can rerun after a lost life or for a new level. An exception stops the
   * build part way and is only printed.
   */
  private void startLevel() {
    try {
      clearLevel();
      Image pinkImage = Image.createImage("/pink.png");
      Image bigImage = Image.createImage("/big.png");
      Image smallImage = Image.createImage("/small.png");
      Image bgTile;
      // Levels 1 to 4, 5 to 8 and 9 to 10 each use their own near and far background pair.
      if (level < 5) {
        bgTile = Image.createImage("/bg12.png");
      }
      else if (level > 4 && level < 9) {
        bgTile = Image.createImage("/bg21.png");
      }
      else {
        bgTile = Image.createImage("/bg31.png");
      }
      Image farBg;
      if (level < 5) {
        farBg = Image.createImage("/bg11.png");
      }
      else if (level > 4 && level < 9) {
        farBg = Image.createImage("/bg22.png");
      }
      else {
        farBg = Image.createImage("/bg32.png");
      }
      showingLoss = false;
      movingUp = false;
      movingRight = false;
      movingDown = false;
      exitPrompt = false;
      showingLevelDone = false;
      // The table is shared across levels. Level 3 moves the second-screen obstacle 0 to the top
      // edge, and every other level puts it back at 70.
      if (level == 3) {
        obstacleYf[0] = 0;
      }
      else {
        obstacleYf[0] = lane1Y - obstacleOffset;
      }
      canInput = true;
      segmentCount = 0;
      animPhase = 0;
      // Set to 0 here, so lane-change overlay steps after this point move the overlay 0 px while
      // its frames advance.
      laneChangeStep = 0;
      scrollTick = 0;
      bonusCounter = 0;
      attacking = false;
      paused = false;
      middlePowerCount = 0;
      topPowerCount = 0;
      bottomPowerCount = 0;
      animPhase = 0;
      if (!imagesLoaded) {
        // Load all character graphics once
        try {
          this.manImage = Image.createImage("/man.png");
          this.fishImage = Image.createImage("/fish.png");
          this.butterflyImage = Image.createImage("/butterfly.png");
          this.birdImage = Image.createImage("/bird.png");
          this.elephantImage = Image.createImage("/elephant.png");
          this.frogImage = Image.createImage("/frog.png");
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        imagesLoaded = true;
      }
      segmentCount = 0;
      enemySprites = new Vector();
      obstacleSprites = new Vector();
      enemySpritesSmall = new Vector();
      obstacleSpritesSmall = new Vector();
      enemySpritesCopy = new Vector();
      enemySpritesSmallCopy = new Vector();
      // A new generator per level, so layouts and frames differ on each attempt.
      random = new Random();
      // Scramble initial lane layouts so gameplay varies each run
      shuffleLayoutA();
      shuffleLayoutB();
      scrollSpeed = 20;
      // Adjust enemy/obstacle counts based on difficulty level
      if (level < 3) {
        obstacleCount = 1;
        enemyCount = 5;
      }
      else if (level >= 3) {
        obstacleCount = 2;
        enemyCount = 7;
      }
      // create the background tile sprites (two copies for side-scrolling)
      bgTileA = new Sprite(bgTile);
      bgTileB = new Sprite(bgTile);
      bgTileA.setPosition(0, 0); // Start at screen origin
      bgTileB.setPosition(getWidth(), 0); // Position the copy just off-screen
      // The man strip holds four frames of equal width.
      player = new Sprite(manImage, manImage.getWidth() / 4,
                          manImage.getHeight());
      player.setPosition(manX, lane2Y); // Spawn player at middle lane
      laneChangeSprite = new Sprite(pinkImage, pinkImage.getWidth() / 4,
                                    pinkImage.getHeight());
      laneChangeSprite.setVisible(false); // Only shown while changing lanes
      farBgA = new Sprite(farBg); // Distant parallax background tiles
      farBgB = new Sprite(farBg);
      farBgA.setPosition(0, 0);
      farBgA.setPosition(getWidth(), 0);
      // Rain exists only on levels 4, 7 and 10. paint and drawHud use it on exactly those levels.
      if (level == 4 || level == 7 || level == 10) {
        rainA = new Sprite(Image.createImage("/rain.png"));
        rainB = new Sprite(Image.createImage("/rain.png"));
        rainA.setPosition(0, 0);
        rainB.setPosition(getWidth(), 0);
      }
      // create obstacles
      for (int i = 0; i < obstacleCount; i++) {
        bottomHit[i] = false;
        topHit[i] = false;
        // Level 1 uses obs0.png as a three-frame strip for the first screen and obs1.png as a
        // single frame for the second.
        if (level == 1) {
          Image obstacleImageA = Image.createImage("/obs/obs0.png");
          Image obstacleImageB = Image.createImage("/obs/obs1.png");
          obstacleA = new Sprite(obstacleImageA,
                                 obstacleImageA.getWidth() / 3,
                                 obstacleImageA.getHeight());
          obstacleB = new Sprite(obstacleImageB, obstacleImageB.getWidth(),
                                 obstacleImageB.getHeight());
          obstacleA.setPosition(obstacleXa[i], obstacleYa[i]);
          obstacleB.setPosition(obstacleXb[i], obstacleYc[i]);
        }
        // Level 2 uses obs3.png (three frames) for the first screen and obs2.png (two frames) for
        // the second.
        if (level == 2) {
          Image obstacleImageA = Image.createImage("/obs/obs3.png");
          Image obstacleImageB = Image.createImage("/obs/obs2.png");
          obstacleA = new Sprite(obstacleImageA,
                                 obstacleImageA.getWidth() / 3,
                                 obstacleImageA.getHeight());
          obstacleB = new Sprite(obstacleImageB,
                                 obstacleImageB.getWidth() / 2,
                                 obstacleImageB.getHeight());
          obstacleA.setPosition(obstacleXa[i], obstacleYb[i]);
          obstacleB.setPosition(obstacleXb[i], obstacleYd[i]);
        }
        // Level 3: for i = 0, obs0.png is loaded twice, as three-frame strips. For i = 1, obs1.png
        // is a single frame and obs2.png has two frames, since i + i is 2.
        if (level == 3) {
          Image obstacleImageA = Image.createImage("/obs/obs" + i + ".png");
          Image obstacleImageB = Image.createImage("/obs/obs" + (i + i) +
                                                   ".png");
          if (i == 0) {
            obstacleA = new Sprite(obstacleImageA,
                                   obstacleImageA.getWidth() / 3,
                                   obstacleImageA.getHeight());
          }
          else {
            obstacleA = new Sprite(obstacleImageA, obstacleImageA.getWidth(),
                                   obstacleImageA.getHeight());
          }
          if (i == 0) {
            obstacleB = new Sprite(obstacleImageB,
                                   obstacleImageB.getWidth() / 3,
                                   obstacleImageB.getHeight());
          }
          else {
            obstacleB = new Sprite(obstacleImageB,
                                   obstacleImageB.getWidth() / 2,
                                   obstacleImageB.getHeight());
          }
          obstacleA.setPosition(obstacleXc[i], obstacleYe[i]);
          obstacleB.setPosition(obstacleXd[i], obstacleYf[i]);
        }
        // Level 4: for i = 0, obs0.png and obs4.png are three-frame strips. For i = 1, obs1.png is
        // a single frame and obs2.png has two frames.
        if (level == 4) {
          if (i == 1) {
            Image obstacleImageA = Image.createImage("/obs/obs" + i + ".png");
            Image obstacleImageB = Image.createImage("/obs/obs" + (i + i) +
                                                     ".png");
            obstacleA = new Sprite(obstacleImageA,
                                   obstacleImageA.getWidth(),
                                   obstacleImageA.getHeight());
            obstacleB = new Sprite(obstacleImageB,
                                   obstacleImageB.getWidth() / 2,
                                   obstacleImageB.getHeight());
          }
          else {
            Image obstacleImageA = Image.createImage("/obs/obs" + i + ".png");
            Image obstacleImageB = Image.createImage("/obs/obs" + (i + 4) +
                                                     ".png");
            obstacleA = new Sprite(obstacleImageA,
                                   obstacleImageA.getWidth() / 3,
                                   obstacleImageA.getHeight());
            obstacleB = new Sprite(obstacleImageB,
                                   obstacleImageB.getWidth() / 3,
                                   obstacleImageB.getHeight());
          }
          obstacleA.setPosition(obstacleXc[i], obstacleYe[i]);
          obstacleB.setPosition(obstacleXd[i], obstacleYf[i]);
        }
        // Levels 5 to 10: for i = 0, obs0.png and obs4.png are used; for i = 1, obs3.png and
        // obs5.png. All are three-frame strips.
        if (level > 4) {
          if (i == 1) {
            Image obstacleImageA = Image.createImage("/obs/obs" + (i + 2) +
                                                     ".png");
            Image obstacleImageB = Image.createImage("/obs/obs" + (i + 4) +
                                                     ".png");
            obstacleA = new Sprite(obstacleImageA,
                                   obstacleImageA.getWidth() / 3,
                                   obstacleImageA.getHeight());
            obstacleB = new Sprite(obstacleImageB,
                                   obstacleImageB.getWidth() / 3,
                                   obstacleImageB.getHeight());
          }
          else {
            Image obstacleImageA = Image.createImage("/obs/obs" + i + ".png");
            Image obstacleImageB = Image.createImage("/obs/obs" + (i + 4) +
                                                     ".png");
            obstacleA = new Sprite(obstacleImageA,
                                   obstacleImageA.getWidth() / 3,
                                   obstacleImageA.getHeight());
            obstacleB = new Sprite(obstacleImageB,
                                   obstacleImageB.getWidth() / 3,
                                   obstacleImageB.getHeight());
          }
          obstacleA.setPosition(obstacleXc[i], obstacleYe[i]);
          obstacleB.setPosition(obstacleXd[i], obstacleYf[i]);
        }
        // The two lists are filled in step, so index i names the same obstacle pair in both.
        obstacleSprites.addElement(obstacleA);
        obstacleSpritesSmall.addElement(obstacleB);
      }
      // Initialize enemy sprites; both sheets hold 13 frames
      for (int i = 0; i < enemyCount; ++i) {
        // small.png is cut using big.png's frame width and height. Its dimensions must be whole
        // multiples of that size, or the Sprite constructor throws.
        enemyTop = new Sprite(bigImage, bigImage.getWidth() / 13,
                              bigImage.getHeight());
        enemyTopSmall = new Sprite(smallImage, bigImage.getWidth() / 13,
                                   bigImage.getHeight());
        // mirror set drawn in the alternate animation phase
        enemyTopCopy = new Sprite(smallImage, bigImage.getWidth() / 13,
                                  bigImage.getHeight());
        enemyTopSmallCopy = new Sprite(bigImage, bigImage.getWidth() / 13,
                                       bigImage.getHeight());
        // Rolls frameTop and frameBottom for index i. The same frame goes to the main sprite and
        // its copy in each set.
        pickFrames(i);
        enemyTop.setFrame(frameTop);
        enemyTopSmall.setFrame(frameBottom);
        enemyTopCopy.setFrame(frameTop);
        enemyTopSmallCopy.setFrame(frameBottom);
        // Level 1, level 2 and level 3 on each read their own Y tables, matching the lanes those
        // levels use.
        if (level == 1) {
          enemyTop.setPosition(enemyXa[i], enemyYa[i]);
          enemyTopSmall.setPosition(enemyXb[i], enemyYc[i]);
          enemyTopCopy.setPosition(enemyXa[i], enemyYa[i]);
          enemyTopSmallCopy.setPosition(enemyXb[i], enemyYc[i]);
        }
        if (level == 2) {
          enemyTop.setPosition(enemyXa[i], enemyYb[i]);
          enemyTopSmall.setPosition(enemyXb[i], enemyYd[i]);
          enemyTopCopy.setPosition(enemyXa[i], enemyYb[i]);
          enemyTopSmallCopy.setPosition(enemyXb[i], enemyYd[i]);
        }
        if (level >= 3) {
          enemyTop.setPosition(enemyXc[i], enemyYe[i]);
          enemyTopSmall.setPosition(enemyXd[i], enemyYf[i]);
          enemyTopCopy.setPosition(enemyXc[i], enemyYe[i]);
          enemyTopSmallCopy.setPosition(enemyXd[i], enemyYf[i]);
        }
        enemySprites.addElement(enemyTop);
        enemySpritesSmall.addElement(enemyTopSmall);
        enemySpritesCopy.addElement(enemyTopCopy);
        enemySpritesSmallCopy.addElement(enemyTopSmallCopy);
      }
      // Power-up indicators exist from level 6 on
      if (level > 5) {
        Image powImage0 = Image.createImage("/pow0.png");
        Image powImage1 = Image.createImage("/pow1.png");
        Image powImage2 = Image.createImage("/pow2.png");
        powerOne = new Sprite(powImage0, powImage0.getWidth() / 2,
                              powImage0.getHeight());
        powerTwo = new Sprite(powImage1, powImage1.getWidth() / 2,
                              powImage1.getHeight());
        powerThree = new Sprite(powImage2, powImage2.getWidth() / 2,
                                powImage2.getHeight());
        // Set positions for the power-up sprites on the screen
        powerOne.setPosition(3 * powerOne.getWidth() / 2,
                             getHeight() - powerOne.getHeight());
        powerTwo.setPosition(5 * powerOne.getWidth() / 2,
                             getHeight() - powerOne.getHeight());
        powerThree.setPosition(7 * powerOne.getWidth() / 2,
                               getHeight() - powerOne.getHeight());
        powerOne.setFrame(0);
        powerTwo.setFrame(0);
        powerThree.setFrame(0);
      }
      // Levels 3, 5, 7, 8 and 10 last 25 tile wraps; the rest last 20.
      if (level == 3 || level == 5 || level == 7 || level == 8 || level == 10) {
        levelLength = 25;
      }
      else {
        levelLength = 20;
      }
      // On level 6 the help board is up first. Scrolling then starts when FIRE, key 5 or a tap
      // dismisses it.
      if (!showingHelp) {
        startScrollTimer();
      }
      // Initialize other game state variables
      showingLoss = false;
      active = true;
      canInput = true;
      showingLevelDone = false;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Picks the frames for enemy i. Frames 0 to 8 are score items, 9 to 11 are power pickups, and 12
   * wipes the powers. Math.abs(nextInt() % n) always lies in 0 to n−1; for example, −17 % 8 is −1,
   * which gives 1.
   */
  private void pickFrames(int i) {
    random.nextInt(); // advances the generator, result unused
    try {
      // Below level 5, only score frames 0 to 7 appear, so frame 8 (the −10 penalty) is
      // impossible.
      if (level < 5) {
        frameRange = 8;
        frameTop = Math.abs(random.nextInt() % frameRange);
        frameBottom = Math.abs(random.nextInt() % frameRange);
        return;
      }
      // On level 5, frame 8 can appear only for every third index (0, 3, 6…); the others draw from
      // 0 to 7.
      if (level == 5) {
        /* every third enemy may also use frame 8 */
        if (i % 3 == 0) {
          frameRange = 9;
        }
        else {
          frameRange = 8;
        }
        frameTop = Math.abs(random.nextInt() % frameRange);
        frameBottom = Math.abs(random.nextInt() % frameRange);
        return;
      }
      // From level 6, ordinary enemies draw from 0 to 8. rand1 and rand2 are drawn anew on every
      // call, so each eligible enemy has a 1-in-enemyCount chance of frame 12: through rand1 on
      // level 7 and through rand2 on level 10.
      if (level > 5) {
        frameRange = 9;
        int rand1 = Math.abs(random.nextInt() % enemyCount);
        int rand2 = Math.abs(random.nextInt() % enemyCount);
        // Indices 2 and 5 carry power pickups, and the rest carry ordinary frames. With five
        // enemies on levels 1 and 2 this branch is never reached, since those levels stay below 6.
        if (i != 5 && i != 2) {
          /* a randomly chosen enemy gets frame 12 on level 7 or 10 */
          if (i == rand1 && level == 7) {
            frameTop = 12;
            frameBottom = Math.abs(random.nextInt() % frameRange);
            return;
          }
          if (i == rand2 && level == 10) {
            frameTop = 12;
            frameBottom = Math.abs(random.nextInt() % frameRange);
            return;
          }
          frameRange = 9;
          frameTop = Math.abs(random.nextInt() % frameRange);
          frameBottom = Math.abs(random.nextInt() % frameRange);
        }
        else {
          /* enemies 2 and 5 carry one of the power-up frames 9 to 12 */
          frameTop = 9 + Math.abs(random.nextInt() % 4);
          frameBottom = Math.abs(random.nextInt() % frameRange);
          // Outside levels 7 and 10, a roll of 12 (9 + 3) becomes 11. On those levels pickups are
          // 9, 10 or 11, and the bottom power 11 is twice as likely.
          if (frameTop == 12 && level != 7 && level != 10) {
            frameTop--;
            return;
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Assigns X slots for the first screen. Each obstacle takes one of the three slots, and the two
   * enemies sharing its lane take the other two. Results go to enemyXa and obstacleXa on levels 1
   * and 2, or to enemyXc and obstacleXc from level 3. startLevel and the respawn code in run read
   * them.
   */
  private void shuffleLayoutA() {
    if (level < 3) {
      // When the second screen's obstacle last took slot 2, this pick is limited to 1 or 2.
      if (laneChoice2 == 2) {
        laneChoice = Math.abs(random.nextInt() % 2) + 1;
      }
      else {
        laneChoice = Math.abs(random.nextInt() % 3);
      }
      // Enemies 2 to 4 fill all three slots of the other lane. Enemies 0 and 1 share the
      // obstacle's lane and take the slots it leaves.
      enemyXa[2] = xSlot1;
      enemyXa[3] = xSlot2;
      enemyXa[4] = xSlot3;
      if (laneChoice == 0) {
        /* leftmost slot is taken by the obstacle */
        obstacleXa[laneChoice] = xSlot1;
        enemyXa[laneChoice] = xSlot2;
        enemyXa[laneChoice + 1] = xSlot3;
        return;
      }
      // Example: choice 1 puts the obstacle at xSlot2, enemy 0 at xSlot1 and enemy 1 at xSlot3.
      if (laneChoice == 1) {
        /* middle slot */
        obstacleXa[laneChoice - 1] = xSlot2;
        enemyXa[laneChoice] = xSlot3;
        enemyXa[laneChoice - 1] = xSlot1;
        return;
      }
      if (laneChoice == 2) {
        /* rightmost slot */
        obstacleXa[laneChoice - 2] = xSlot3;
        enemyXa[laneChoice - 2] = xSlot1;
        enemyXa[laneChoice - 1] = xSlot2;
        return;
      }
    }
    else if (level >= 3) {
      // From level 3, the narrowing uses firstChoice, which the previous call of either shuffle
      // left behind.
      if (firstChoice == 2) {
        laneChoice = Math.abs(random.nextInt() % 2) + 1;
      }
      else {
        laneChoice = Math.abs(random.nextInt() % 3);
      }
      // Enemies 4 to 6 always cover the bottom lane in all three slots. The loop then places
      // obstacle 0 with enemies 0 and 1 in the top lane, and obstacle 1 with enemies 2 and 3 in
      // the middle lane.
      enemyXc[4] = xSlot1;
      enemyXc[5] = xSlot2;
      enemyXc[6] = xSlot3;
      for (int j = 0; j < 2; ++j) {
        if (j == 0) {
          offsetIndex = 0;
          firstChoice = laneChoice; /* Store first choice for reference */
        }
        else {
          offsetIndex = 1;
          /* If our current choice matches the last one, pick another */
          if (laneChoice == lastChoice) {
            // On the second pass laneChoice still holds the first pass's value, which lastChoice
            // also holds, so this branch always runs. The middle obstacle therefore never shares
            // the top one's slot: 0 becomes 1 or 2, 1 becomes 0 or 2 depending on laneChoice2, and
            // 2 becomes 0 or 1.
            if (laneChoice == 0) {
              laneChoice = Math.abs(random.nextInt() % 2) + 1;
            }
            else if (laneChoice == 1) {
              if (laneChoice2 == 0) {
                laneChoice--;
              }
              else {
                laneChoice++;
              }
            }
            else {
              laneChoice = Math.abs(random.nextInt() % 2);
            }
          }
        }
        lastChoice = laneChoice; /* Store this choice for the next pass */
        // Pass 0 writes enemies 0 and 1, and pass 1 (offsetIndex 1) writes enemies 2 and 3.
        final int enemyCenterIndex = j + offsetIndex;
        final int enemyRightIndex = j + 1 + offsetIndex;
        if (laneChoice == 0) {
          /* left slot holds the obstacle */
          enemyXc[enemyCenterIndex] = xSlot2;
          enemyXc[enemyRightIndex] = xSlot3;
          obstacleXc[j] = xSlot1;
        }
        else if (laneChoice == 1) {
          /* middle slot holds the obstacle */
          enemyXc[enemyCenterIndex] = xSlot1;
          enemyXc[enemyRightIndex] = xSlot3;
          obstacleXc[j] = xSlot2;
        }
        else if (laneChoice == 2) {
          /* right slot holds the obstacle */
          enemyXc[enemyCenterIndex] = xSlot2;
          enemyXc[enemyRightIndex] = xSlot1;
          obstacleXc[j] = xSlot3;
        }
      }
    }
  }

  /**
   * Does for the second screen what shuffleLayoutA does for the first, using xSlot4 to xSlot6. It
   * writes enemyXb and obstacleXb on levels 1 and 2, or enemyXd and obstacleXd from level 3.
   */
  private void shuffleLayoutB() {
    if (level < 3) {
      // On levels 1 and 2, the pick is limited to 1 or 2 when the first screen's obstacle last
      // took slot 2.
      if (laneChoice == 2) {
        laneChoice2 = Math.abs(random.nextInt() % 2) + 1;
      }
      else {
        laneChoice2 = Math.abs(random.nextInt() % 3);
      }
      // Randomized position logic for the second screen
      enemyXb[2] = xSlot4;
      enemyXb[3] = xSlot5;
      enemyXb[4] = xSlot6;
      if (laneChoice2 == 0) {
        obstacleXb[laneChoice2] = xSlot4;
        enemyXb[laneChoice2] = xSlot5;
        enemyXb[laneChoice2 + 1] = xSlot6;
        return;
      }
      if (laneChoice2 == 1) {
        // Middle pick: obstacle at xSlot5, enemy 1 at xSlot4, enemy 0 at xSlot6.
        obstacleXb[laneChoice2 - 1] = xSlot5;
        enemyXb[laneChoice2] = xSlot4;
        enemyXb[laneChoice2 - 1] = xSlot6;
        return;
      }
      if (laneChoice2 == 2) {
        obstacleXb[laneChoice2 - 2] = xSlot6;
        enemyXb[laneChoice2 - 2] = xSlot4;
        enemyXb[laneChoice2 - 1] = xSlot5;
        return;
      }
    }
    else if (level >= 3) {
      // From level 3 this writes laneChoice, firstChoice and lastChoice, the same fields
      // shuffleLayoutA uses. A reshuffle of either screen therefore shapes the other screen's next
      // pick.
      if (firstChoice == 2) {
        laneChoice = Math.abs(random.nextInt() % 2) + 1;
      }
      else {
        laneChoice = Math.abs(random.nextInt() % 3);
      }
      // Randomized position logic from level 3 on
      enemyXd[4] = xSlot4;
      enemyXd[5] = xSlot5;
      enemyXd[6] = xSlot6;
      for (int j = 0; j < 2; ++j) {
        if (j == 0) {
          offsetIndex = 0;
          firstChoice = laneChoice;
        }
        else {
          offsetIndex = 1;
          if (laneChoice == lastChoice) {
            if (laneChoice == 0) {
              laneChoice = Math.abs(random.nextInt() % 2) + 1;
            }
            else if (laneChoice == 1) {
              if (laneChoice2 == 0) {
                laneChoice--;
              }
              else {
                laneChoice++;
              }
            }
            else {
              laneChoice = Math.abs(random.nextInt() % 2);
            }
          }
        }
        lastChoice = laneChoice;
        final int enemyCenterIndex = j + offsetIndex;
        final int enemyRightIndex = j + offsetIndex + 1;
        if (laneChoice == 0) {
          enemyXd[enemyCenterIndex] = xSlot5;
          enemyXd[enemyRightIndex] = xSlot6;
          obstacleXd[j] = xSlot4;
        }
        else if (laneChoice == 1) {
          enemyXd[enemyCenterIndex] = xSlot4;
          enemyXd[enemyRightIndex] = xSlot6;
          obstacleXd[j] = xSlot5;
        }
        else if (laneChoice == 2) {
          enemyXd[enemyCenterIndex] = xSlot5;
          enemyXd[enemyRightIndex] = xSlot4;
          obstacleXd[j] = xSlot6;
        }
      }
    }
  }

  /**
   * Starts the looping game track. It is gated on running and soundEnabled, so nothing starts once
   * the volume has been lowered to 0.
   */
  private void playGameMusic() {
    if (running && soundEnabled) {
      try {
        gameMusic.start(); // Start playing the main game background music
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Gated the same way as playGameMusic. Any exception from the player is printed and otherwise
   * ignored.
   */
  private void stopMenuMusic() {
    if (running && soundEnabled) {
      try {
        if (menuMusic != null) {
          menuMusic.stop(); // Stop the menu music if it's currently playing
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void stopGameMusic() {
    if (running && soundEnabled) {
      try {
        if (gameMusic != null) {
          gameMusic.stop(); // Stop the game music if it's currently playing
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // ******************************************************************************//
  // ********************************** GAME LOOP *********************************//
  // ******************************************************************************//
  public final void run() {
    // Loops until running is cleared. Each pass runs the current state's logic and then requests a
    // repaint. Exceptions are printed and the loop carries on, so one failing pass does not end
    // the game.
    while (running) {
      try {
        switch (screenState) {
          // One pass of gameplay rules, in this order: rain wrap, lane-change progress, tile wrap
          // with respawns, collisions, animal forms, then the level-end and attack-expiry checks.
          case 2: // gameplay
            if (active) {
              stopMenuMusic();
              // Rain animation for specific levels
              if (level == 4 || level == 7 || level == 10) {
                // Reset rainA position if it goes off-screen
                if (rainA != null &&
                    rainA.getX() < -getWidth()) {
                  // The rain tiles leapfrog: the one past −width is placed one width right of the
                  // other.
                  rainA.setPosition(rainB.getX() + getWidth(),
                                    rainA.getY());
                }
                // Reset rainB position if it goes off-screen
                if (rainA != null &&
                    rainB.getX() < -getWidth()) {
                  rainB.setPosition(rainA.getX() + getWidth(),
                                    rainB.getY());
                }
              }
              // Lane change upwards
              if (movingUp) {
                // The overlay steps only while moveFlag is positive, and each step sets it back to
                // 0. When frame 3, the last of four, is reached, the overlay hides and the player
                // reappears below.
                if (moveFlag > 0) {
                  laneChangeSprite.move(0, -laneChangeStep);
                  repaint();
                  laneChangeSprite.nextFrame();
                  repaint();
                  moveFlag = 0;
                  // The transition animation has finished
                  if (laneChangeSprite.getFrame() == 3) {
                    movingUp = false;
                    laneChangeSprite.setVisible(false);
                  }
                }
                // Show the player in the new lane once the transition is over
                if (level != 2) {
                  // Going up ends in the top lane as the butterfly, except on level 2, where up
                  // means bottom to middle and the player is the man again.
                  if (!laneChangeSprite.isVisible() && !movingUp) {
                    if (!laneChangeSprite.isVisible()) {
                      player.setVisible(true);
                    }
                    player.setImage(butterflyImage,
                                    butterflyImage.getWidth() / 2,
                                    butterflyImage.getHeight());
                    player.setPosition(butterflyX, lane1Y);
                  }
                }
                else {
                  if (!laneChangeSprite.isVisible() && !movingUp) {
                    if (!laneChangeSprite.isVisible()) {
                      player.setVisible(true);
                    }
                    player.setImage(manImage,
                                    manImage.getWidth() / 4,
                                    manImage.getHeight());
                    player.setPosition(manX, lane2Y);
                  }
                }
              }
              else if (movingDown) {
                // Lane change downwards, similar to above
                if (moveFlag > 0) {
                  laneChangeSprite.move(0, laneChangeStep);
                  repaint();
                  laneChangeSprite.nextFrame();
                  repaint();
                  moveFlag = 0;
                  if (laneChangeSprite.getFrame() == 3) {
                    movingDown = false;
                    laneChangeSprite.setVisible(false);
                  }
                }
                // Going down ends in the bottom lane as the fish from level 2 on. On level 1, down
                // means top to middle.
                if (level > 1) {
                  if (!laneChangeSprite.isVisible() && !movingDown) {
                    if (!laneChangeSprite.isVisible()) {
                      player.setVisible(true);
                    }
                    player.setImage(fishImage, fishImage.getWidth() / 2,
                                    fishImage.getHeight());
                    player.setPosition(fishX, lane3Y);
                  }
                }
                else {
                  if (!laneChangeSprite.isVisible() && !movingDown) {
                    if (!laneChangeSprite.isVisible()) {
                      player.setVisible(true);
                    }
                    player.setImage(manImage, manImage.getWidth() / 4,
                                    manImage.getHeight());
                    player.setPosition(manX, lane2Y);
                  }
                }
              }
              else if (movingRight) {
                // Lane change back to the middle lane
                if (moveFlag > 0) {
                  // The player sprite still sits in the lane being left, so a player below the
                  // middle lane means the overlay moves up.
                  if (player.getY() > lane2Y) {
                    laneChangeSprite.move(0, -laneChangeStep);
                  }
                  else {
                    laneChangeSprite.move(0, laneChangeStep);
                  }
                  repaint();
                  laneChangeSprite.nextFrame();
                  repaint();
                  moveFlag = 0;
                  if (laneChangeSprite.getFrame() == 3) {
                    movingRight = false;
                    laneChangeSprite.setVisible(false);
                  }
                }
                if (!laneChangeSprite.isVisible() && !movingRight) {
                  if (!laneChangeSprite.isVisible()) {
                    player.setVisible(true);
                  }
                  player.setImage(manImage, manImage.getWidth() / 4,
                                  manImage.getHeight());
                  player.setPosition(manX, lane2Y);
                }
              }
              // Wrap the distant background tiles
              if (farBgA.getX() < -getWidth()) {
                farBgA.setPosition(getWidth() - scrollSpeed, 0);
              }
              if (farBgB.getX() < -getWidth()) {
                farBgB.setPosition(getWidth() - scrollSpeed, 0);
              }
              // Background segment switching for seamless scrolling
              if (bgTileA.getX() < -getWidth()) {
                bgTileA.setPosition(bgTileB.getX() + getWidth(), 0);
                segmentCount++;
                // The first wrap (count 1) respawns nothing, because startLevel already placed
                // both screens. From the second wrap on, tile A's wrap reshuffles and respawns the
                // second screen, and tile B's wrap does the same for the first screen.
                if (segmentCount > 1) {
                  shuffleLayoutB();
                  // Second-screen objects respawn one width left of their table X, which puts them
                  // at xSlot1 to xSlot3, just off the right edge. Respawning clears topHit and
                  // restores frame 0 of any destroyed obstacle.
                  for (int i = 0; i < obstacleSprites.size(); i++) {
                    topHit[i] = false;
                    ((Sprite) obstacleSpritesSmall.elementAt(i)).setFrame(0);
                    ((Sprite) obstacleSpritesSmall.elementAt(i)).setVisible(true);
                    if (level == 1) {
                      ((Sprite) obstacleSpritesSmall.elementAt(i)).
                          setPosition(obstacleXb[i] - getWidth(),
                                      obstacleYc[i]);
                    }
                    if (level == 2) {
                      ((Sprite) obstacleSpritesSmall.elementAt(i)).
                          setPosition(obstacleXb[i] - getWidth(),
                                      obstacleYd[i]);
                    }
                    if (level >= 3) {
                      ((Sprite) obstacleSpritesSmall.elementAt(i)).
                          setPosition(obstacleXd[i] - getWidth(),
                                      obstacleYf[i]);
                    }
                  }
                  // A new frame pair is rolled per index, but only frameBottom is applied here.
                  // The first screen applies frameTop when it respawns.
                  for (int i = 0; i < enemySprites.size(); i++) {
                    // Pick new frames for enemy sprites and set them visible
                    pickFrames(i);
                    ((Sprite) enemySpritesSmall.elementAt(i)).setVisible(true);
                    ((Sprite) enemySpritesSmall.elementAt(i)).setFrame(frameBottom);
                    ((Sprite) enemySpritesSmallCopy.elementAt(i)).setVisible(true);
                    ((Sprite) enemySpritesSmallCopy.elementAt(i)).setFrame(frameBottom);
                    if (level == 1) {
                      ((Sprite) enemySpritesSmall.elementAt(i)).
                          setPosition(enemyXb[i] - getWidth(), enemyYc[i]);
                      ((Sprite) enemySpritesSmallCopy.elementAt(i)).
                          setPosition(enemyXb[i] - getWidth(), enemyYc[i]);
                    }
                    if (level == 2) {
                      ((Sprite) enemySpritesSmall.elementAt(i)).
                          setPosition(enemyXb[i] - getWidth(), enemyYd[i]);
                      ((Sprite) enemySpritesSmallCopy.elementAt(i)).
                          setPosition(enemyXb[i] - getWidth(), enemyYd[i]);
                    }
                    if (level >= 3) {
                      ((Sprite) enemySpritesSmall.elementAt(i)).
                          setPosition(enemyXd[i] - getWidth(), enemyYf[i]);
                      ((Sprite) enemySpritesSmallCopy.elementAt(i)).
                          setPosition(enemyXd[i] - getWidth(), enemyYf[i]);
                    }
                  }
                }
              }
              if (bgTileB.getX() < -getWidth()) {
                bgTileB.setPosition(bgTileA.getX() + getWidth(), 0);
                segmentCount++;
                if (segmentCount > 1) {
                  shuffleLayoutA();
                  // Adjust positions of obstacles and enemies based on the new layout
                  for (int i = 0; i < obstacleSprites.size(); i++) {
                    bottomHit[i] = false;
                    ((Sprite) obstacleSprites.elementAt(i)).setVisible(true);
                    ((Sprite) obstacleSprites.elementAt(i)).setFrame(0);
                    if (level == 1) {
                      ((Sprite) obstacleSprites.elementAt(i)).
                          setPosition(obstacleXa[i], obstacleYa[i]);
                    }
                    if (level == 2) {
                      ((Sprite) obstacleSprites.elementAt(i)).
                          setPosition(obstacleXa[i], obstacleYb[i]);
                    }
                    if (level >= 3) {
                      ((Sprite) obstacleSprites.elementAt(i)).
                          setPosition(obstacleXc[i], obstacleYe[i]);
                    }
                  }
                  for (int i = 0; i < enemySprites.size(); i++) {
                    // Pick new frames for enemy sprites and set them visible
                    pickFrames(i);
                    ((Sprite) enemySprites.elementAt(i)).setVisible(true);
                    ((Sprite) enemySprites.elementAt(i)).setFrame(frameTop);
                    ((Sprite) enemySpritesCopy.elementAt(i)).setVisible(true);
                    ((Sprite) enemySpritesCopy.elementAt(i)).setFrame(frameTop);
                    if (level == 1) {
                      ((Sprite) enemySprites.elementAt(i)).setPosition(
                          enemyXa[i], enemyYa[i]);
                      ((Sprite) enemySpritesCopy.elementAt(i)).setPosition(
                          enemyXa[i], enemyYa[i]);
                    }
                    if (level == 2) {
                      ((Sprite) enemySprites.elementAt(i)).setPosition(
                          enemyXa[i], enemyYb[i]);
                      ((Sprite) enemySpritesCopy.elementAt(i)).setPosition(
                          enemyXa[i], enemyYb[i]);
                    }
                    if (level >= 3) {
                      ((Sprite) enemySprites.elementAt(i)).setPosition(
                          enemyXc[i], enemyYe[i]);
                      ((Sprite) enemySpritesCopy.elementAt(i)).setPosition(
                          enemyXc[i], enemyYe[i]);
                    }
                  }
                }
              }
              // Obstacle collisions; a plain hit ends the scan for this frame
              for (int i = 0; i < obstacleSprites.size(); i++) {
                // The check is pixel-level. When the matching attack is active, the obstacle at
                // that height is destroyed: a middle attack matches y 200, a top attack y 0 and a
                // bottom attack y 319. Any other first contact costs a life, once per obstacle,
                // through bottomHit.
                if (((Sprite) obstacleSprites.elementAt(i)).collidesWith(
                    player, true)) {
                  // A matching power attack destroys the obstacle
                  if (middleAttack &&
                      ((Sprite) obstacleSprites.elementAt(i)).getY() ==
                      rowYTop) {
                    onObstacleHit(i, true);
                    middleAttack = false;
                  }
                  else if (topAttack &&
                           ((Sprite) obstacleSprites.elementAt(i)).getY() ==
                           0) {
                    onObstacleHit(i, true);
                    topAttack = false;
                  }
                  else if (bottomAttack &&
                           ((Sprite) obstacleSprites.elementAt(i)).getY() ==
                           rowYBottom) {
                    onObstacleHit(i, true);
                    bottomAttack = false;
                  }
                  else if (!bottomHit[i]) {
                    bottomHit[i] = true;
                    onObstacleHit(i, true);
                    // The hit may have rebuilt the level or, with no lives left, cleared the
                    // sprite lists, so the scan stops here instead of reading them further.
                    break;
                  }
                }
                // Collision detection between player and the second obstacle set
                if (((Sprite) obstacleSpritesSmall.elementAt(i)).collidesWith(
                    player, true)) {
                  if (middleAttack &&
                      ((Sprite) obstacleSpritesSmall.elementAt(i)).getY() ==
                      rowYTop) {
                    onObstacleHit(i, false);
                    middleAttack = false;
                  }
                  else if (topAttack &&
                           ((Sprite) obstacleSpritesSmall.elementAt(i)).getY() ==
                           0) {
                    onObstacleHit(i, false);
                    topAttack = false;
                  }
                  else if (bottomAttack &&
                           ((Sprite) obstacleSpritesSmall.elementAt(i)).getY() ==
                           rowYBottom) {
                    onObstacleHit(i, false);
                    bottomAttack = false;
                  }
                  else if (!topHit[i]) {
                    topHit[i] = true;
                    onObstacleHit(i, false);
                    break;
                  }
                }
              }
              // An enemy counts when either its main sprite or its copy touches the player,
              // whichever phase is drawn. onEnemyHit hides both, and MIDP detects no collision
              // with an invisible sprite, so each enemy is collected once until it respawns.
              for (int i = 0; i < enemySprites.size(); i++) {
                if (((Sprite) enemySprites.elementAt(i)).collidesWith(player,
                    true) ||
                    ((Sprite) enemySpritesCopy.elementAt(i)).collidesWith(
                    player, true)) {
                  onEnemyHit(i, true);
                }
                if (((Sprite) enemySpritesSmall.elementAt(i)).collidesWith(
                    player, true) ||
                    ((Sprite) enemySpritesSmallCopy.elementAt(i)).collidesWith(
                    player, true)) {
                  onEnemyHit(i, false);
                }
              }
              // Turning into an animal skips the rest of this frame's update
              frameUpdate: {
                // From level 6, an active attack turns the player into the lane's animal. The
                // elephant (middle) and the frog (bottom) are also raised by jumpStep, which moves
                // Y off the lane value. Those two branches therefore fire only on an attack's
                // first pass, and only that pass skips the checks below.
                if (level > 5) {
                  if (attacking) {
                    if (player.getY() == lane2Y && middleAttack) {
                      player.setImage(elephantImage,
                                      elephantImage.getWidth() / 4,
                                      elephantImage.getHeight());
                      player.setPosition(player.getX(),
                                         player.getY() - jumpStep);
                      repaint();
                      break frameUpdate;
                    }
                    if (player.getY() == lane1Y && topAttack) {
                      player.setImage(birdImage,
                                      birdImage.getWidth() / 3,
                                      birdImage.getHeight());
                      repaint();
                    }
                    if (player.getY() == lane3Y && bottomAttack) {
                      player.setImage(frogImage,
                                      frogImage.getWidth() / 2,
                                      frogImage.getHeight());
                      player.setPosition(player.getX(),
                                         player.getY() - jumpStep);
                      repaint();
                      break frameUpdate;
                    }
                  }
                  else {
                    // when the attack ends restore the lane's normal image
                    if (player.getY() == lane2Y - jumpStep) {
                      // Lowering by jumpStep puts the player back on the lane, for example 202 + 8
                      // = 210, so the lane checks elsewhere match again.
                      player.setImage(manImage, manImage.getWidth() / 4,
                                      manImage.getHeight());
                      player.setPosition(player.getX(),
                                         player.getY() + jumpStep);
                    }
                    else if (player.getY() == lane1Y) {
                      player.setImage(butterflyImage,
                                      butterflyImage.getWidth() / 2,
                                      butterflyImage.getHeight());
                    }
                    else if (player.getY() == lane3Y - jumpStep) {
                      player.setImage(fishImage, fishImage.getWidth() / 2,
                                      fishImage.getHeight());
                      player.setPosition(player.getX(),
                                         player.getY() + jumpStep);
                    }
                  }
                }
                // Ensure score does not go negative
                if (score <= 0) {
                  score = 0;
                }
                // Ensure that no power counts go negative
                if (middlePowerCount <= 0) {
                  middlePowerCount = 0;
                }
                if (topPowerCount <= 0) {
                  topPowerCount = 0;
                }
                if (bottomPowerCount <= 0) {
                  bottomPowerCount = 0;
                }
                // The level is complete after levelLength wraps, for example 20 on level 1. The
                // score so far becomes the base that a lost life restores, the 1.5 s banner shows
                // while this thread sleeps, and startLevel then builds the next level.
                if (segmentCount >= levelLength && level < 10) {
                  active = false;
                  segmentCount = 0;
                  // The score reached so far becomes the base of the next level
                  levelScoreBase = score;
                  canInput = false;
                  showingLevelDone = true;
                  repaint();
                  // Pause for a moment to show completion
                  sleepMillis(1500);
                  level++;
                  showingLevelDone = false;
                  clearLevel();
                  // Show the power-up help board when reaching level 6
                  if (level == 6) {
                    // Entering level 6 raises the help board. startLevel then holds back the
                    // scroll timer until the board is dismissed.
                    showingHelp = true;
                  }
                  startLevel();
                }
                else if (segmentCount >= levelLength && level >= 10) {
                  // Finishing level 10 shows the completion banner for 1.5 s and the win screen
                  // for 5 s. It then records the score in HighScore and returns to the menu (state
                  // 10) with no saved game to continue.
                  segmentCount = 0;
                  canInput = false;
                  levelScoreBase += score;
                  active = false;
                  canInput = false;
                  showingLevelDone = true;
                  repaint();
                  sleepMillis(1500);
                  showingLevelDone = false;
                  canInput = true;
                  // Show win screen
                  showingWin = true;
                  repaint();
                  sleepMillis(5000);
                  showingWin = false;
                  active = true;
                  menuSelection = 2;
                  gameOver = true;
                  // Store the score, zero-padded
                  scoreStore.openStore("HighScore");
                  // Padding examples: 7 is stored as "007", 45 as "0045", 250 as "0250", and 1500
                  // unchanged.
                  if (score < 100) {
                    scoreStore.addRecord("00" + String.valueOf(score));
                  }
                  else if (score > 99 && score < 1000) {
                    scoreStore.addRecord("0" + String.valueOf(score));
                  }
                  else {
                    scoreStore.addRecord(String.valueOf(score));
                  }
                  scoreStore.closeStore();
                  gameOver = true;
                  // Clear previous records if any
                  if (records != null) {
                    records.removeAllElements();
                  }
                  repaint();
                  clearLevel();
                  // Back to the main menu
                  screenState = 10;
                }
                // An icon goes unlit as soon as its count drops to zero, for example after the
                // last unit is fired.
                if (level > 5) {
                  // Reset power indicators whose count ran out
                  if (topPowerCount <= 0) {
                    powerOne.setFrame(0);
                  }
                  if (middlePowerCount <= 0) {
                    powerTwo.setFrame(0);
                  }
                  if (bottomPowerCount <= 0) {
                    powerThree.setFrame(0);
                  }
                }
                // Reset attack status if the attack timer has expired
                if (attackTimer <= 0) {
                  attacking = false;
                  middleAttack = false;
                  bottomAttack = false;
                  topAttack = false;
                }
              }
            }
            break;
          case 3: // help page
            // Steps the hand cursor through the three help rows at 0.7 s each. The cycle repeats
            // for as long as the state stays 3.
            for (int i = 0; i < helpRowY.length; i++) {
              // Move the hand cursor to the current help row
              handCursor.setPosition(getWidth() / 2 + 50, helpRowY[i]);
              repaint();
              sleepMillis(700);
            }
            break;
          case 8: // logo
            // Logo and splash each stay for one second, then the story page waits for FIRE or a
            // tap.
            Thread.sleep(1000L);
            screenState = 9;
            break;
          case 9: // splash
            Thread.sleep(1000L);
            screenState = 11;
            break;
          case 11: // story
            // The story state only keeps menu music off and the loss banner cleared; keyPressed
            // moves it on.
            showingLoss = false;
            stopMenuMusic();
            break;
          default:
            break;
        }
      }
      catch (Exception ex) {
        ex.printStackTrace(); // Log any exceptions that occur in the game loop
      }
      repaint(); // Refresh the display after game logic updates
    }
  }

  /**
   * Handles contact with obstacle index in the first set (firstSet) or the second. Without an
   * attack it costs a life: the level restarts, or the game ends at zero lives. With an attack it
   * scores 50 and plays the destroy frames. It runs on the game thread and blocks it with sleeps.
   */
  private void onObstacleHit(int index, boolean firstSet) {
    if (!attacking) {
      // Plain collision: the player loses a life
      showingLoss = true;
      player.move(15, 0);
      repaint();
      sleepMillis(50);
      active = false;
      canInput = false;
      repaint();
      lives--;
      // With lives left, the hit obstacle is hidden, but clearLevel and startLevel then rebuild
      // every sprite, so the level restarts from its first screen after a one-second pause.
      if (lives > 0) {
        sleepMillis(1000);
        showingLoss = false;
        if (firstSet) {
          ((Sprite) obstacleSprites.elementAt(index)).setVisible(false);
        }
        else {
          ((Sprite) obstacleSpritesSmall.elementAt(index)).setVisible(false);
        }
        clearLevel();
        startLevel();
      }
      else {
        // No lives left: the loss banner shows for one second, the score is written to HighScore,
        // and the menu opens with Continue hidden.
        active = false;
        sleepMillis(1000);
        showingLoss = false;
        gameOver = true;
        active = true;
        menuSelection = 2;
        scoreStore.openStore("HighScore");
        if (score < 100) {
          scoreStore.addRecord("00" + String.valueOf(score));
        }
        else if (score > 99 && score < 1000) {
          scoreStore.addRecord("0" + String.valueOf(score));
        }
        else {
          scoreStore.addRecord(String.valueOf(score));
        }
        scoreStore.closeStore();
        gameOver = true;
        if (records != null) {
          records.removeAllElements();
        }
        repaint();
        clearLevel();
        screenState = 10;
        canInput = true;
        repaint();
      }
      // The score returns to its value at the start of the level: 0 on level 1, otherwise
      // levelScoreBase. On game over this runs after the score has already been stored.
      if (level == 1) {
        score = 0;
        return;
      }
      score = levelScoreBase;
      return;
    }
    // Obstacle destroyed by a power attack
    score += 50;
    if (index == 1 || index == 0) {
      if (firstSet) {
        ((Sprite) obstacleSprites.elementAt(index)).setFrame(1);
        repaint();
        sleepMillis(100);
        ((Sprite) obstacleSprites.elementAt(index)).setFrame(2);
        repaint();
        sleepMillis(100);
      }
      else {
        ((Sprite) obstacleSpritesSmall.elementAt(index)).setFrame(1);
        repaint();
        sleepMillis(100);
        ((Sprite) obstacleSpritesSmall.elementAt(index)).setFrame(2);
        repaint();
        sleepMillis(100);
      }
    }
    if (firstSet) {
      ((Sprite) obstacleSprites.elementAt(index)).setVisible(false);
      ((Sprite) obstacleSprites.elementAt(index)).setFrame(0);
    }
    else {
      ((Sprite) obstacleSpritesSmall.elementAt(index)).setVisible(false);
      ((Sprite) obstacleSpritesSmall.elementAt(index)).setFrame(0);
    }
    sleepMillis(100);
    // attacking is cleared, but the lane's attack flag itself is cleared by the caller in run.
    attacking = false;
  }

  /**
   * Collects enemy index from the first or second screen by hiding its main sprite and copy, then
   * applies the effect of the frame shown. Frames 9, 10 and 11 are top, middle and bottom pickups,
   * and 12 clears all powers on levels 7 and 10; these test either sprite. Score frames test only
   * the main sprite: 0 gives +10, 2 gives +20, 4 gives +30, 6 gives a random ±10 and 8 gives −10.
   * Frames 1, 3, 5 and 7 change nothing.
   */
  private void onEnemyHit(int index, boolean firstSet) {
    Vector mainSet = firstSet ? enemySprites : enemySpritesSmall;
    Vector copySet = firstSet ? enemySpritesCopy : enemySpritesSmallCopy;
    ((Sprite) mainSet.elementAt(index)).setVisible(false);
    ((Sprite) copySet.elementAt(index)).setVisible(false);
    repaint();
    int mainFrame = ((Sprite) mainSet.elementAt(index)).getFrame();
    int copyFrame = ((Sprite) copySet.elementAt(index)).getFrame();
    if (mainFrame == 12 || copyFrame == 12) {
      // Frame 12 wipes all collected powers on levels 7 and 10
      if (level == 7 || level == 10) {
        bottomPowerCount = 0;
        middlePowerCount = 0;
        topPowerCount = 0;
        powerOne.setFrame(0);
        powerTwo.setFrame(0);
        powerThree.setFrame(0);
      }
    }
    else if (mainFrame == 11 || copyFrame == 11) {
      // Levels 6 and 7 add one unit per pickup with no cap. Levels 9 and 10 hold at most one unit
      // of one power, so a pickup zeroes the other two. Level 8 caps each count at 2 and lights
      // the icon only when 2 is reached.
      if (level < 8) {
        bottomPowerCount++;
        powerThree.setFrame(1);
        return;
      }
      if (level != 8) {
        // Only one power may be held at a time after level 8
        if (bottomPowerCount == 0) {
          bottomPowerCount++;
        }
        middlePowerCount = 0;
        topPowerCount = 0;
        powerThree.setFrame(1);
        powerTwo.setFrame(0);
        powerOne.setFrame(0);
        return;
      }
      // Level 8 needs two pickups to arm a power
      if (bottomPowerCount < 2) {
        bottomPowerCount++;
        if (bottomPowerCount == 2) {
          powerThree.setFrame(1);
        }
      }
    }
    else if (mainFrame == 10 || copyFrame == 10) {
      if (level < 8) {
        middlePowerCount++;
        powerTwo.setFrame(1);
        return;
      }
      if (level != 8) {
        bottomPowerCount = 0;
        if (middlePowerCount == 0) {
          middlePowerCount++;
        }
        topPowerCount = 0;
        powerTwo.setFrame(1);
        powerOne.setFrame(0);
        powerThree.setFrame(0);
        return;
      }
      if (middlePowerCount < 2) {
        middlePowerCount++;
        if (middlePowerCount == 2) {
          powerTwo.setFrame(1);
        }
      }
    }
    else if (mainFrame == 9 || copyFrame == 9) {
      if (level < 8) {
        topPowerCount++;
        powerOne.setFrame(1);
        return;
      }
      if (level != 8) {
        bottomPowerCount = 0;
        middlePowerCount = 0;
        if (topPowerCount == 0) {
          topPowerCount++;
        }
        powerOne.setFrame(1);
        powerTwo.setFrame(0);
        powerThree.setFrame(0);
        return;
      }
      if (topPowerCount < 2) {
        topPowerCount++;
        if (topPowerCount == 2) {
          powerOne.setFrame(1);
        }
      }
    }
    else if (mainFrame == 8) {
      // The score may go negative here; run raises it back to 0 in the same pass.
      score -= 10;
    }
    else if (mainFrame == 6) {
      // Frame 6 randomly gives or costs 10 points
      randomBonus = Math.abs(random.nextInt() % 2);
      if (randomBonus == 1) {
        score += 10;
      }
      else if (randomBonus == 0) {
        score -= 10;
      }
    }
    else if (mainFrame == 4) {
      score += 30;
    }
    else if (mainFrame == 2) {
      score += 20;
    }
    else if (mainFrame == 0) {
      score += 10;
    }
  }

  // ******************************************************************************//
  // ********************************* DRAWING CODE *******************************//
  // ******************************************************************************//
  public final void paint(Graphics g) {
    // Draws the current screenState. State 1 also resumes or restores a game and switches to 2,
    // state 2 performs the scroll step that moves every sprite, and state 7 exits. These actions
    // therefore happen on the first paint after the state changes.
    switch (screenState) {
      case 1: {
        // Continue Game has been chosen
        exitPrompt = false;
        paused = false;
        // A paused game is resumed as it is
        if (!active) {
          active = true;
          screenState = 2;
          startScrollTimer();
        }
        else {
          // Otherwise the saved level, lives, score and powers are restored
          active = false;
          // startLevel builds with the level already read by the constructor. The values below
          // then overwrite lives, score base and, from level 6, the power counts in elements 3 to
          // 5.
          startLevel();
          if (records != null && records.size() > 0) {
            level = Integer.parseInt(String.valueOf(records.elementAt(0)));
            lives = Integer.parseInt(String.valueOf(records.elementAt(1)));
            levelScoreBase = Integer.parseInt(String.valueOf(records.elementAt(
                2)));
            if (level > 5) {
              middlePowerCount =
                  Integer.parseInt(String.valueOf(records.elementAt(3)));
              topPowerCount =
                  Integer.parseInt(String.valueOf(records.elementAt(4)));
              bottomPowerCount =
                  Integer.parseInt(String.valueOf(records.elementAt(5)));
            }
            score = levelScoreBase;
            // Emptying records means the saved game is applied only once.
            records.removeAllElements();
          }
          screenState = 2;
          paused = false;
          active = true;
        }
        stopMenuMusic();
        playGameMusic();
        break;
      }
      case 2: {
        try {
          if (active) {
            // Display the playfield and HUD
            drawHud(g);
            // Scroll everything when the timer has ticked
            if (scrollTick > 0) {
              animTick++;
              bgTileA.move(-scrollSpeed, 0);
              bgTileB.move(-scrollSpeed, 0);
              if (level == 2) {
                obstacleB.nextFrame();
              }
              if (level == 3) {
                ((Sprite) obstacleSpritesSmall.elementAt(1)).nextFrame();
              }
              if (level > 4) {
                ((Sprite) obstacleSpritesSmall.elementAt(1)).nextFrame();
              }
              if (level < 9) {
                farBgA.move(-1, 0);
                farBgB.move(-1, 0);
                repaint();
              }
              // animTick was incremented just above, so the player animates on every scroll step.
              if (animTick > 0) {
                player.nextFrame();
                repaint();
                animTick = 0;
              }
              if (level >= 4) {
                ((Sprite) obstacleSpritesSmall.elementAt(0)).nextFrame();
              }
              for (int i = 0; i < enemySprites.size(); i++) {
                ((Sprite) enemySprites.elementAt(i)).move(-scrollSpeed, 0);
                ((Sprite) enemySpritesSmall.elementAt(i)).move(-scrollSpeed, 0);
                ((Sprite) enemySpritesCopy.elementAt(i)).move(-scrollSpeed, 0);
                ((Sprite) enemySpritesSmallCopy.elementAt(i)).move(
                    -scrollSpeed, 0);
              }
              for (int i = 0; i < obstacleSprites.size(); i++) {
                ((Sprite) obstacleSprites.elementAt(i)).move(-scrollSpeed, 0);
                ((Sprite) obstacleSpritesSmall.elementAt(i)).move(
                    -scrollSpeed, 0);
              }
              scrollTick = 0;
            }
            // Rain moves 30 px on every paint in gameplay, whether or not a scroll step happened.
            if (level == 4 || level == 7 || level == 10) {
              rainA.move(-30, 0);
              rainB.move(-30, 0);
            }
          }
          // With lives left the banner reads try-again, otherwise you-lost. It stays until
          // onObstacleHit clears showingLoss.
          if (showingLoss) {
            try {
              Image statusImage;
              // Load appropriate image based on remaining lives
              if (lives > 0) {
                statusImage = Image.createImage("/tryagain.png");
              }
              else {
                statusImage = Image.createImage("/you-lost.png");
              }
              g.drawImage(statusImage, getWidth() / 2, getHeight() / 2,
                          Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          // The help board overlays the playfield; on level 6 the level-specific image is drawn
          // over it.
          if (showingHelp) {
            try {
              // Draw the help board image
              g.drawImage(Image.createImage("/board.png"), 0, 40,
                          Graphics.TOP | Graphics.LEFT);
              if (level == 6) {
                g.drawImage(Image.createImage("/lev4.png"), 0, 40,
                            Graphics.TOP | Graphics.LEFT);
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          if (showingLevelDone) {
            try {
              Image statusImage;
              if (level < 10) {
                statusImage = Image.createImage("/levelcomp.png");
              }
              else {
                statusImage = Image.createImage("/you-won1.png");
              }
              g.drawImage(statusImage, getWidth() / 2, getHeight() / 2,
                          Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          if (showingWin) {
            try {
              g.drawImage(Image.createImage("/you-won.png"),
                          getWidth() / 2, getHeight() / 2,
                          Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          // When paused, the pause screen and a play button appear; otherwise the pause button is
          // drawn. Both sit in the bottom-left corner sized by pauseImage.
          if (!showingWin) {
            if (paused) {
              // Draw pause screen and the resume button
              g.drawImage(Image.createImage("/pause.png"),
                          getWidth() / 2, getHeight() / 2,
                          Graphics.HCENTER | Graphics.VCENTER);
              g.drawImage(Image.createImage("/play.png"), 0,
                          getHeight() - pauseImage.getHeight(),
                          Graphics.TOP | Graphics.LEFT);
              repaint();
            }
            else {
              // Draw the pause button
              g.drawImage(Image.createImage("/pause1.png"), 0,
                          getHeight() - pauseImage.getHeight(),
                          Graphics.TOP | Graphics.LEFT);
              repaint();
            }
          }
          // Exit prompt with a Yes image bottom-left and a No image bottom-right, matching the
          // touch areas in pointerPressed.
          if (exitPrompt) {
            paused = false;
            drawHud(g);
            // Draw the exit prompt with its "Yes" and "No" buttons
            g.drawImage(Image.createImage("/exit.png"), getWidth() / 2,
                        getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(Image.createImage("/yes.png"), 0,
                        getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(Image.createImage("/no.png"), getWidth(),
                        getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 3: // help
        try {
          g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(Image.createImage("/help.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          // Draw the "Fire" button image at the bottom right of the screen
          g.drawImage(fireImage, getWidth(), getHeight(),
                      Graphics.BOTTOM | Graphics.RIGHT);
          handCursor.paint(g);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 4: // sound settings
        try {
          g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(Image.createImage("/sound.png"), getWidth() / 2, 0,
                      Graphics.TOP | Graphics.HCENTER);
          // Arrows at the middle of the right and left edges
          g.drawImage(rightArrowImage, getWidth(), getHeight() / 2,
                      Graphics.VCENTER | Graphics.RIGHT);
          g.drawImage(leftArrowImage, 0, getHeight() / 2,
                      Graphics.VCENTER | Graphics.LEFT);
          g.drawImage(fireImage, getWidth(), getHeight(),
                      Graphics.BOTTOM | Graphics.RIGHT);
          g.drawImage(Image.createImage("/vol0.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          // Clip the filled volume bar to the current volume level
          g.setClip(getWidth() / 2 - 25, getHeight() / 2 - 15,
                    10 * volumeLevel, 40);
          // The filled bar is clipped to 10 px per volume step, starting 25 px left of centre.
          // Volume 3 shows 30 px of it.
          g.drawImage(Image.createImage("/vol1.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 5: // high score
        // Reads the HighScore store on every paint and shows only the first record
        // getRecentRecords returns, or "No Records" when there is none.
        try {
          g.setFont(titleFont);
          g.setColor(0, 0, 0);
          g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          Image highScoreImage = Image.createImage("/highscore.png");
          g.drawImage(fireImage, getWidth(), getHeight(),
                      Graphics.BOTTOM | Graphics.RIGHT);
          // Draw the high score title above the score display
          g.drawImage(highScoreImage, getWidth() / 2,
                      getHeight() / 2 - highScoreImage.getHeight(),
                      Graphics.HCENTER | Graphics.VCENTER);
          // Open the high score record store and retrieve high scores
          this.scoreStore.openStore("HighScore");
          this.highScores = this.scoreStore.getRecentRecords();
          this.scoreStore.closeStore();
          if (this.highScores.size() == 0) {
            g.drawString("No Records", this.getWidth() / 2 - 55,
                         this.getHeight() / 2, 0);
          }
          else {
            g.drawString(this.highScores.elementAt(0).toString(),
                         this.getWidth() / 2 - 10, this.getHeight() / 2,
                         Graphics.TOP | Graphics.HCENTER);
          }
          this.highScores.removeAllElements();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 6: // about
        try {
          g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(Image.createImage("/about.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(fireImage, getWidth(), getHeight(),
                      Graphics.BOTTOM | Graphics.RIGHT);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 7: // exit
        exitGame();
        break;
      case 8: // logo
        try {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.drawImage(Image.createImage("/logo.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 9: // splash
        try {
          g.drawImage(Image.createImage("/bg32.png"), 0, 0,
                      Graphics.TOP | Graphics.LEFT);
          g.drawImage(Image.createImage("/bg31.png"), getWidth(), getHeight(),
                      Graphics.BOTTOM | Graphics.RIGHT);
          g.drawImage(Image.createImage("/splash.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
      // Stops the game music and starts the menu music on each paint. Menu images /menu/imgN.png
      // are drawn menuSpacing apart from menuTop; img0 (Continue) is left out when gameOver is set
      // and no saved records exist.
      case 10: { // main menu
        stopGameMusic();
        if (running && soundEnabled) {
          try {
            menuMusic.start();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        try {
          g.drawImage(Image.createImage("/bg22.png"), 0, 0,
                      Graphics.TOP | Graphics.LEFT);
          g.drawImage(Image.createImage("/bg21.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(Image.createImage("/menutitle.png"), getWidth() / 2, 0,
                      Graphics.TOP | Graphics.HCENTER);
          g.setColor(0, 0, 0);
          // Without a saved game the "Continue" entry is left out
          if (gameOver && records.size() <= 0) {
            for (int i = 1; i < menuItems.length; ++i) {
              g.drawImage(Image.createImage("/menu/img" + i + ".png"),
                          menuCenterX, menuTop + menuSpacing * i,
                          Graphics.HCENTER | Graphics.VCENTER);
            }
          }
          else {
            for (int i = 0; i < menuItems.length; ++i) {
              g.drawImage(Image.createImage("/menu/img" + i + ".png"),
                          menuCenterX, menuTop + menuSpacing * i,
                          Graphics.HCENTER | Graphics.VCENTER);
            }
          }
          repaint();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
      }
      case 11: { // story
        try {
          g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(Image.createImage("/story.png"), getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Called by the platform when the canvas leaves the screen. It raises the exit prompt and pauses
   * gameplay unless a loss or level-done banner is up. Past level 1 with lives left, it rewrites
   * the saved game in GameName. A MediaException from stopping music turns sound off.
   */
  protected final void hideNotify() {
    try {
      exitPrompt = true;
      if (scoreStore != null) {
        // Drop any previously saved game
        scoreStore.openStore("GameName");
        scoreStore.closeStore();
        RecordStoreHelper.deleteStore("GameName");
      }
      // Stop the menu music if currently playing
      if (this.screenState == 10 && this.menuMusic != null && soundEnabled) {
        menuMusic.stop();
      }
      if (this.screenState == 2) {
        // During a loss or level-done banner, the prompt is withdrawn, play stays active and the
        // level-done flag is cleared.
        if (!showingLoss && !showingLevelDone) {
          // Pause the game behind the exit prompt
          exitPrompt = true;
          active = false;
          stopGameMusic();
          paused = false;
          stopScrollTimer();
        }
        else {
          exitPrompt = false;
          active = true;
          // Reset the level done state and redraw the HUD
          showingLevelDone = false;
          drawHud(getGraphics());
          repaint();
        }
      }
      // Save progress past level 1 while lives remain
      if (level > 1 && lives > 0 && scoreStore != null) {
        scoreStore.openStore("GameName");
        scoreStore.addRecord(String.valueOf(level));
        scoreStore.addRecord(String.valueOf(lives));
        scoreStore.addRecord(String.valueOf(levelScoreBase));
        // Power counts are only kept from level 6 on
        if (level > 5) {
          scoreStore.addRecord(String.valueOf(middlePowerCount));
          scoreStore.addRecord(String.valueOf(topPowerCount));
          scoreStore.addRecord(String.valueOf(bottomPowerCount));
        }
        scoreStore.closeStore();
      }
    }
    catch (MediaException ex) {
      // Disable sound if a MediaException occurs
      soundEnabled = false;
      ex.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Blocks the calling thread, which is usually the game thread. An interruption is printed and
   * ends the sleep early.
   */
  private static void sleepMillis(int milliSeconds) {
    try {
      Thread.sleep(milliSeconds);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops the timer and music and replaces the saved game, which is written past level 1 without
   * the lives check hideNotify makes. It then asks the MIDlet to destroy itself.
   */
  private void exitGame() {
    try {
      stopScrollTimer();
      stopMenuMusic();
      stopGameMusic();
      scoreStore.openStore("GameName");
      scoreStore.closeStore();
      RecordStoreHelper.deleteStore("GameName");
      // Progress is saved only past level 1
      if (level > 1) {
        scoreStore.openStore("GameName");
        scoreStore.addRecord(String.valueOf(level));
        scoreStore.addRecord(String.valueOf(lives));
        scoreStore.addRecord(String.valueOf(levelScoreBase));
        if (level > 5) {
          scoreStore.addRecord(String.valueOf(middlePowerCount));
          scoreStore.addRecord(String.valueOf(topPowerCount));
          scoreStore.addRecord(String.valueOf(bottomPowerCount));
        }
        scoreStore.closeStore();
      }
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws back to front: far and near backgrounds, the lane-change overlay, enemies, obstacles and
   * the player. Then come the level, score and lives text, the power icons with counts from level
   * 6, rain, and the fire button unless the exit prompt is up.
   */
  private void drawHud(Graphics g) {
    try {
      g.setFont(smallFont);
      Image levelImage = Image.createImage("/level.png");
      Image scoreImage = Image.createImage("/score.png");
      Image lifeImage = Image.createImage("/life.png");
      // draw the background
      farBgA.paint(g); // distant background
      farBgB.paint(g);
      bgTileA.paint(g); // near background
      bgTileB.paint(g);
      laneChangeSprite.paint(g); // lane change animation
      // Only one of the two enemy sets is drawn per frame, chosen by animPhase.
      for (int i = 0; i < enemySprites.size(); i++) {
        // the animation phase picks which of the two enemy sets is drawn
        if (animPhase < 6) {
          ((Sprite) enemySprites.elementAt(i)).paint(g);
          repaint();
          ((Sprite) enemySpritesSmall.elementAt(i)).paint(g);
        }
        else {
          ((Sprite) enemySpritesCopy.elementAt(i)).paint(g);
          ((Sprite) enemySpritesSmallCopy.elementAt(i)).paint(g);
          if (animPhase >= 10) {
            animPhase = 0;
          }
        }
      }
      for (int i = 0; i < obstacleSprites.size(); i++) {
        ((Sprite) obstacleSprites.elementAt(i)).paint(g);
        ((Sprite) obstacleSpritesSmall.elementAt(i)).paint(g);
      }
      player.paint(g);
      // draw the level image and level number
      g.drawImage(levelImage, 10, 0, Graphics.TOP | Graphics.LEFT);
      g.drawString(":" + level, 10 + levelImage.getWidth(), 0, 0);
      // draw the score image and the actual score after the image
      g.drawImage(scoreImage, this.getWidth() / 2 + 35, -10,
                  Graphics.TOP | Graphics.LEFT);
      g.drawString(": " + score,
                   this.getWidth() / 2 + 35 + scoreImage.getWidth(),
                   lifeImage.getHeight() / 2 - 10, 0);
      // Draw the life image and the remaining lives next to it
      g.drawImage(lifeImage, this.getWidth() / 2 - 10,
                  lifeImage.getHeight() / 2,
                  Graphics.HCENTER | Graphics.VCENTER);
      g.drawString("" + lives, this.getWidth() / 2 + 5,
                   lifeImage.getHeight() / 2 - 3, 0);
      // Each count is drawn at its own icon's X: the middle count at powerTwo, the bottom count at
      // powerThree and the top count at powerOne.
      if (level > 5) {
        powerOne.paint(g);
        g.drawString("" + middlePowerCount, powerTwo.getX(),
                     this.getHeight() - powerOne.getHeight(), 0);
        powerTwo.paint(g);
        g.drawString("" + bottomPowerCount, powerThree.getX(),
                     this.getHeight() - powerOne.getHeight(), 0);
        powerThree.paint(g);
        g.drawString("" + topPowerCount, powerOne.getX(),
                     this.getHeight() - powerOne.getHeight(), 0);
      }
      if (level == 4 || level == 7 || level == 10) {
        rainA.paint(g);
        rainB.paint(g);
      }
      if (!exitPrompt) {
        g.drawImage(fireImage, this.getWidth(), this.getHeight(),
                    Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Routes keys by screenState. In gameplay, FIRE or 5 dismisses the help board or fires the power
   * of the player's lane, the arrows start lane changes, star pauses or confirms exit, and pound
   * leaves the prompt or goes to the menu. The other screens mostly return to the menu (10).
   */
  protected final void keyPressed(int keyCode) {
    final int gameAction = getGameAction(keyCode);
    switch (screenState) {
      case 2:
        if (canInput) {
          if (!showingLoss) {
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
              if (showingHelp) {
                showingHelp = false;
                repaint();
                startScrollTimer();
              }
              else {
                // Fire a power matching the player's lane
                if (level > 5 && level < 8) {
                  // An attack needs a held power for the exact lane the player stands on. On
                  // levels 6, 7, 9 and 10 one unit is enough, and on level 8 exactly two are
                  // needed.
                  if (middlePowerCount > 0 && player.getY() == lane2Y) {
                    middleAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                  else if (topPowerCount > 0 && player.getY() == lane1Y) {
                    topAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                  else if (bottomPowerCount > 0 && player.getY() == lane3Y) {
                    bottomAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                }
                else if (level == 8) {
                  // Level 8 needs two collected items per power
                  if (middlePowerCount == 2 && player.getY() == lane2Y) {
                    middleAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                  else if (topPowerCount == 2 && player.getY() == lane1Y) {
                    topAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                  else if (bottomPowerCount == 2 && player.getY() == lane3Y) {
                    bottomAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                }
                else {
                  if (middlePowerCount > 0 && player.getY() == lane2Y) {
                    middleAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                  else if (topPowerCount > 0 && player.getY() == lane1Y) {
                    topAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                  else if (bottomPowerCount > 0 && player.getY() == lane3Y) {
                    bottomAttack = true;
                    attackTimer = 20;
                    attacking = true;
                  }
                }
                // Consume the power of the player's lane
                if (middlePowerCount > 0 && player.getY() == lane2Y) {
                  if (!(level > 5 && level < 8)) {
                    if (level != 8) {
                      middlePowerCount--;
                    }
                    else {
                      if (middlePowerCount == 2) {
                        middlePowerCount -= 2;
                      }
                    }
                  }
                  else {
                    middlePowerCount--;
                  }
                }
                if (bottomPowerCount > 0 && player.getY() == lane3Y) {
                  if (!(level > 5 && level < 8)) {
                    if (level != 8) {
                      bottomPowerCount--;
                    }
                    else {
                      if (bottomPowerCount == 2) {
                        bottomPowerCount -= 2;
                      }
                    }
                  }
                  else {
                    bottomPowerCount--;
                  }
                }
                if (topPowerCount > 0 && player.getY() == lane1Y) {
                  if (!(level > 5 && level < 8)) {
                    if (level != 8) {
                      topPowerCount--;
                    }
                    else {
                      if (topPowerCount == 2) {
                        topPowerCount -= 2;
                      }
                    }
                  }
                  else {
                    topPowerCount--;
                  }
                }
              }
            }
            if (!exitPrompt && !showingHelp) {
              // Except on level 2, up works from the middle or bottom lane to the lane above; on
              // level 2 it goes from bottom to middle only. The player hides, the overlay starts
              // at frame 0 where the player stood, and run completes the move.
              if (gameAction == Canvas.UP) {
                // Level 2 has no top lane, so the player can only climb to the middle
                if (level != 2) {
                  if (player.getY() > lane1Y && player.isVisible() &&
                      !laneChangeSprite.isVisible() &&
                      !movingDown && !movingUp && !movingRight) {
                    attacking = false;
                    laneChangeSprite.setPosition(player.getX(), player.getY());
                    laneChangeSprite.setFrame(0);
                    player.setVisible(false);
                    laneChangeSprite.setVisible(true);
                    movingUp = true;
                    moveFlag = 0;
                  }
                }
                else {
                  if (player.getY() > lane2Y && player.isVisible() &&
                      !laneChangeSprite.isVisible() &&
                      !movingDown && !movingUp && !movingRight) {
                    attacking = false;
                    laneChangeSprite.setPosition(player.getX(), player.getY());
                    laneChangeSprite.setFrame(0);
                    player.setVisible(false);
                    laneChangeSprite.setVisible(true);
                    movingUp = true;
                    moveFlag = 0;
                  }
                }
              }
              if (gameAction == Canvas.DOWN) {
                // Level 1 has no bottom lane
                if (level < 2) {
                  // On level 1, down only goes from the top lane to the middle one.
                  if (player.getY() < lane2Y &&
                      player.isVisible() &&
                      !laneChangeSprite.isVisible() &&
                      !movingDown && !movingUp &&
                      !movingRight) {
                    attacking = false;
                    laneChangeSprite.setPosition(player.getX(), player.getY());
                    laneChangeSprite.setFrame(0);
                    player.setVisible(false);
                    laneChangeSprite.setVisible(true);
                    movingDown = true;
                    moveFlag = 0;
                  }
                }
                else {
                  // From level 2, down moves to the next lower lane, as far as the bottom lane.
                  if (player.getY() < lane3Y && player.isVisible() &&
                      !laneChangeSprite.isVisible() &&
                      !movingDown && !movingUp &&
                      !movingRight) {
                    attacking = false;
                    laneChangeSprite.setPosition(player.getX(), player.getY());
                    laneChangeSprite.setFrame(0);
                    player.setVisible(false);
                    laneChangeSprite.setVisible(true);
                    movingDown = true;
                    moveFlag = 0;
                  }
                }
              }
              if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                // Return to the middle lane, available from level 3 on
                if (level > 2) {
                  if (player.getY() != lane2Y && player.isVisible() &&
                      !laneChangeSprite.isVisible() && !movingDown &&
                      !movingUp
                      && !movingRight) {
                    attacking = false;
                    laneChangeSprite.setPosition(player.getX(), player.getY());
                    laneChangeSprite.setFrame(0);
                    player.setVisible(false);
                    laneChangeSprite.setVisible(true);
                    movingRight = true;
                    moveFlag = 0;
                  }
                }
              }
            }
            // Star key: confirm exit or toggle pause
            if (keyCode == Canvas.KEY_STAR) {
              try {
                // With the prompt up, star exits. Otherwise it toggles pause, stopping or
                // restarting the music and scroll timer. It does nothing while the help board is
                // shown.
                if (exitPrompt) {
                  paused = false;
                  exitPrompt = false;
                  exitGame();
                }
                else if (!paused && !exitPrompt && !showingHelp) {
                  paused = true;
                  active = false; // Pauses the game
                  stopGameMusic();
                  stopScrollTimer();
                }
                else if (paused && !exitPrompt && !showingHelp) {
                  paused = false;
                  active = true; // Resumes the game
                  playGameMusic();
                  startScrollTimer();
                }
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            // Pound key: dismiss the exit prompt or go back to the menu
            if (keyCode == Canvas.KEY_POUND) {
              try {
                // Pound with the prompt up dismisses it, deletes any save hideNotify wrote, and
                // resumes music and scrolling.
                if (exitPrompt) {
                  scoreStore.openStore("GameName");
                  scoreStore.closeStore();
                  RecordStoreHelper.deleteStore("GameName");
                  paused = false;
                  if (!showingHelp) {
                    startScrollTimer();
                  }
                  playGameMusic();
                  exitPrompt = false;
                  active = true;
                  return;
                }
                // Otherwise the game is left built but inactive and the menu opens. gameOver false
                // keeps Continue available, and Continue resumes through paint state 1.
                if (!showingHelp) {
                  gameOver = false;
                  stopScrollTimer();
                  active = false; // Pauses the game
                  stopGameMusic();
                  screenState = 10;
                  repaint();
                }
                return;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
        break;
      case 3: // help
      case 5: // high score
      case 6: // about
        // These screens return to the menu on FIRE, key 5 or pound.
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
            keyCode == Canvas.KEY_POUND) {
          screenState = 10;
          return;
        }
        break;
      case 4: // sound settings
        {
          // Each step changes both players by 20. Reaching 0 also turns sound off, and the next
          // step up turns it back on.
          if (gameAction == Canvas.LEFT) {
            // Lower the volume
            if (volumeLevel > 0) {
              volumeLevel -= 1;
              gameVolume.setLevel(volumeLevel * 20);
              menuVolume.setLevel(volumeLevel * 20);
            }
            if (volumeLevel == 0) {
              soundEnabled = false;
            }
            screenState = 4;
            repaint();
          }
          if (gameAction == Canvas.RIGHT) {
            // Raise the volume
            if (volumeLevel < 5) {
              soundEnabled = true;
              volumeLevel += 1;
              gameVolume.setLevel(volumeLevel * 20);
              menuVolume.setLevel(volumeLevel * 20);
            }
            screenState = 4;
            repaint();
          }
          if (gameAction == Canvas.FIRE) {
            screenState = 10;
            return;
          }
        }
        break;
      case 10: // main menu
        // Without a saved or paused game the range is 2 to 7, so up from 2 wraps to 7; otherwise
        // it is 1 to 7.
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
          if (gameOver && records.size() <= 0) {
            menuSelection--;
            if (menuSelection < 2) {
              menuSelection = 7;
            }
          }
          else {
            menuSelection--;
            if (menuSelection <= 0) {
              menuSelection = 7;
            }
          }
        }
        // Down from 7 wraps to 2, or to 1 when Continue is offered.
        if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
          if (gameOver && records.size() <= 0) {
            if (menuSelection > 6) {
              menuSelection = 2;
            }
            else {
              menuSelection++;
            }
          }
          else {
            if (menuSelection > 6) {
              menuSelection = 1;
            }
            else {
              menuSelection++;
            }
          }
        }
        if (gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
          break;
        }
        // The menu entry number is the screen state to switch to
        screenState = menuSelection;
        // New game: 15 lives, level 1, score and score base 0, then straight into gameplay with
        // the game music.
        if (menuSelection == 2) {
          // Start a new game
          showingLoss = false;
          showingLevelDone = false;
          active = true;
          scrollTick = 0;
          score = 0;
          levelScoreBase = score;
          lives = 15;
          level = 1;
          clearLevel();
          showingHelp = false;
          startLevel();
          screenState = 2;
          playGameMusic();
          return;
        }
        break;
      case 11: // story
        // The story page leaves for the menu on FIRE or key 5.
        if (gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
          break;
        }
        screenState = 10;
        return;
      default:
        break;
    }
  }

  /**
   * Touch counterpart of keyPressed. Taps in fixed screen regions trigger the same actions, often
   * by forwarding a key code.
   */
  protected final void pointerPressed(int x, int y) {
    switch (screenState) {
      case 2:
        if (canInput) {
          if (!showingLoss) {
            // While the help board is up, any tap inside the screen dismisses it and starts
            // scrolling.
            if (showingHelp) {
              if (x > 0 && x < this.getWidth() && y > 0 &&
                  y < this.getHeight()) {
                showingHelp = false;
                startScrollTimer();
                repaint();
              }
            }
            else {
              // Tapping the player fires a power
              if (x > player.getX() &&
                  x < player.getX() + player.getWidth() &&
                  y > player.getY() &&
                  y < player.getY() + player.getHeight()) {
                // A tap on the player's bounds is forwarded as key 5, which fires like FIRE.
                this.keyPressed(Canvas.KEY_NUM5);
              }
            }
            // Tap bands by y: 0 to 200 moves up to the top lane (not on level 2), 200 to 300
            // returns to the middle lane on any level, and 300 to the bottom edge moves down (not
            // on level 1). x must exceed 40, and a tap exactly at 200 or 300 matches no band.
            if (!exitPrompt && !showingHelp) {
              // Tapping a screen band moves the player to that lane
              if (x > 40 && x < this.getWidth() && y > 0 && y < 200 &&
                  player.getY() != lane1Y) {
                if (level != 2) {
                  if (player.isVisible() && !laneChangeSprite.isVisible()
                      && !movingDown && !movingUp && !movingRight) {
                    attacking = false;
                    laneChangeSprite.setPosition(player.getX(), player.getY());
                    laneChangeSprite.setFrame(0);
                    player.setVisible(false);
                    laneChangeSprite.setVisible(true);
                    movingUp = true;
                    moveFlag = 0;
                  }
                }
              }
              else if (x > 40 && x < this.getWidth() && y > 200 && y < 300 &&
                       player.getY() != lane2Y) {
                if (player.isVisible() && !laneChangeSprite.isVisible() &&
                    !movingDown &&
                    !movingUp && !movingRight) {
                  attacking = false;
                  laneChangeSprite.setFrame(0);
                  laneChangeSprite.setPosition(player.getX(), player.getY());
                  player.setVisible(false);
                  laneChangeSprite.setVisible(true);
                  movingRight = true;
                  moveFlag = 0;
                }
              }
              else if (x > 40 && x < this.getWidth() && y > 300 &&
                       y < this.getHeight() && player.getY() != lane3Y &&
                       level != 1) {
                attacking = false;
                if (player.isVisible() && !laneChangeSprite.isVisible() &&
                    !movingDown &&
                    !movingUp && !movingRight) {
                  attacking = false;
                  laneChangeSprite.setFrame(0);
                  laneChangeSprite.setPosition(player.getX(), player.getY());
                  player.setVisible(false);
                  laneChangeSprite.setVisible(true);
                  movingDown = true;
                  moveFlag = 0;
                }
              }
            }
            // "Yes" button of the exit prompt
            if (x < this.fireImage.getWidth() && x > 0
                && y > this.getHeight() - this.fireImage.getHeight()
                && y < this.getHeight()) {
              // The bottom-left area, sized like the fire image, acts as Yes only while the exit
              // prompt is shown.
              try {
                if (exitPrompt) {
                  paused = false;
                  exitPrompt = false;
                  exitGame();
                }
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            // "No" button of the exit prompt, otherwise back to the menu
            final int fireImageX = getWidth() - fireImage.getWidth();
            if (x > fireImageX && x < getWidth() &&
                y > getHeight() - fireImage.getHeight() &&
                y < getHeight()) {
              try {
                if (exitPrompt) {
                  canInput = true;
                  paused = false;
                  if (!showingHelp) {
                    startScrollTimer(); // Restart scrolling
                    active = true;
                  }
                  playGameMusic();
                  exitPrompt = false;
                }
                else if (!exitPrompt && !showingHelp) {
                  gameOver = false;
                  stopScrollTimer();
                  active = false; // Freeze the game
                  stopGameMusic();
                  screenState = 10;
                }
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            // Pause button
            if (x > 0 && x < pauseImage.getWidth()
                && y > getHeight() - pauseImage.getHeight()
                && y < getHeight()) {
              // The pause button area in the bottom-left. It exits when the prompt is up and
              // otherwise toggles pause, except while the help board is shown.
              try {
                if (exitPrompt) {
                  paused = false;
                  exitPrompt = false;
                  exitGame();
                  return;
                }
                if (!paused && !exitPrompt && !showingHelp) {
                  paused = true;
                  active = false;
                  stopGameMusic();
                  stopScrollTimer();
                  return;
                }
                if (paused && !exitPrompt && !showingHelp) {
                  paused = false;
                  active = true;
                  playGameMusic();
                  startScrollTimer();
                }
                return;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
        break;
      // The return area is the bottom-right rectangle three fire-image widths wide and three
      // heights high.
      case 3: // help
        // Back to the menu
        if (x > this.getWidth() - 3 * this.fireImage.getWidth()
            && x < this.getWidth() && y > this.getHeight() -
            3 * this.fireImage.getHeight()
            && y < this.getHeight()) {
          screenState = 10;
          return;
        }
        break;
      case 4: // sound settings
        // Taps within 20 px of mid-height near the left or right edge are forwarded as keys 4 and
        // 6. keyPressed reads these through getGameAction, and on the usual keypad mapping they
        // mean LEFT and RIGHT.
        if (x > 0 && x < this.leftArrowImage.getWidth() + 20 &&
            y > this.getHeight() / 2 - 20 &&
            y < this.getHeight() / 2 + 20) {
          this.keyPressed(Canvas.KEY_NUM4);
        }
        if (x > this.getWidth() - this.rightArrowImage.getWidth() -
            30 && x < this.getWidth() &&
            y > this.getHeight() / 2 - 20 &&
            y < this.getHeight() / 2 + 20) {
          this.keyPressed(Canvas.KEY_NUM6);
          return;
        }
        if (x > this.getWidth() - 3 * this.fireImage.getWidth()
            && x < this.getWidth() && y > this.getHeight() -
            3 * this.fireImage.getHeight()
            && y < this.getHeight()) {
          screenState = 10;
          return;
        }
        break;
      case 5: // high score
        if (x > this.getWidth() - 3 * this.fireImage.getWidth()
            && x < this.getWidth() && y > this.getHeight() -
            3 * this.fireImage.getHeight()
            && y < this.getHeight()) {
          screenState = 10;
          return;
        }
        break;
      case 6: // about
        if (x > this.getWidth() - 3 * this.fireImage.getWidth()
            && x < this.getWidth() && y > this.getHeight() -
            3 * this.fireImage.getHeight()
            && y < this.getHeight()) {
          screenState = 10;
          return;
        }
        break;
      // Each menu item has a touch row menuSpacing (37) px high, starting at menuStartY (a third
      // of the height), and menuWidth (170) px wide around the centre. At height 320, Continue
      // covers y 106 to 142 and New Game 143 to 179.
      case 10: // main menu
        // "Continue" only exists when there is a saved or paused game
        if ((!gameOver || records.size() > 0) &&
            x >= menuCenterX - menuWidth / 2 &&
            x < menuCenterX + menuWidth / 2 &&
            y >= menuStartY && y < menuStartY + menuSpacing) {
          // screenState is set right here because the chain below finds no row for this tap and
          // resets menuSelection to 0.
          menuSelection = 1;
          screenState = menuSelection;
        }
        if (x >= menuCenterX - menuWidth / 2 &&
            x < menuCenterX + menuWidth / 2 &&
            y >= menuStartY + menuSpacing &&
            y < menuStartY + 2 * menuSpacing) {
          menuSelection = 2;
        }
        else if (x >= menuCenterX - menuWidth / 2 &&
                 x < menuCenterX + menuWidth / 2 &&
                 y >= menuStartY + 2 * menuSpacing &&
                 y < menuStartY + 3 * menuSpacing) {
          menuSelection = 3;
        }
        else if (x >= menuCenterX - menuWidth / 2 &&
                 x < menuCenterX + menuWidth / 2 &&
                 y >= menuStartY + 3 * menuSpacing &&
                 y < menuStartY + 4 * menuSpacing) {
          menuSelection = 4;
        }
        else if (x >= menuCenterX - menuWidth / 2 &&
                 x < menuCenterX + menuWidth / 2 &&
                 y >= menuStartY + 4 * menuSpacing &&
                 y < menuStartY + 5 * menuSpacing) {
          menuSelection = 5;
        }
        else if (x >= menuCenterX - menuWidth / 2 &&
                 x < menuCenterX + menuWidth / 2 &&
                 y >= menuStartY + 5 * menuSpacing &&
                 y < menuStartY + 6 * menuSpacing) {
          menuSelection = 6;
        }
        else if (x >= menuCenterX - menuWidth / 2 &&
                 x < menuCenterX + menuWidth / 2 &&
                 y >= menuStartY + 6 * menuSpacing &&
                 y < menuStartY + 7 * menuSpacing) {
          menuSelection = 7;
        }
        else {
          // A tap outside every row selects nothing and leaves the screen unchanged.
          menuSelection = 0;
        }
        if (menuSelection > 0) {
          screenState = menuSelection; // Switch to the selected menu option
          if (menuSelection == 2) {
            // Start new game
            showingLoss = false;
            showingLevelDone = false;
            active = true;
            scrollTick = 0;
            score = 0;
            levelScoreBase = 0;
            lives = 15;
            level = 1;
            clearLevel();
            showingHelp = false;
            startLevel();
            screenState = 2;
            playGameMusic();
          }
        }
        repaint();
        return;
      case 11: { // story
        // A tap in the bottom-right area is forwarded as key 5, which leaves the story for the
        // menu.
        if (x > this.getWidth() - 3 * this.fireImage.getWidth()
            && x < this.getWidth() && y > this.getHeight() -
            3 * this.fireImage.getHeight()
            && y < this.getHeight()) {
          this.keyPressed(Canvas.KEY_NUM5);
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Releases are ignored; taps act on press.
   */
  protected final void pointerReleased(int x, int y) {}

  /**
   * Schedules a TickTask on a new Timer every 100 ms, starting at once. The null check keeps a
   * second call from creating a second timer.
   */
  private void startScrollTimer() {
    if (scrollTimer == null) {
      scrollTimer = new Timer();
      scrollTask = new TickTask(this);
      scrollTimer.schedule(scrollTask, 0L, 100L);
    }
  }

  /**
   * A cancelled java.util.Timer cannot schedule again, so the field is set to null and
   * startScrollTimer creates a fresh timer. scrollTick is cleared so no pending step is applied on
   * resume.
   */
  private void stopScrollTimer() {
    if (scrollTimer != null) {
      scrollTick = 0;
      scrollTimer.cancel();
      scrollTimer = null;
    }
  }

  /**
   * Stops scrolling and drops every level sprite and list so startLevel can rebuild them. The null
   * checks let it run twice in a row, which happens whenever a caller invokes it just before
   * startLevel, because startLevel calls it again.
   */
  private void clearLevel() {
    // Stop the scroll timer
    stopScrollTimer();
    // Nullify the backgrounds
    if (bgTileA != null) {
      bgTileA = null;
    }
    if (bgTileB != null) {
      bgTileB = null;
    }
    if (farBgA != null) {
      farBgA = null;
    }
    if (farBgB != null) {
      farBgB = null;
    }
    // Nullify the player
    if (player != null) {
      player = null;
    }
    // Clear enemy sprites
    if (enemySprites != null) {
      enemySprites.removeAllElements();
      enemySprites = null;
    }
    // Clear small enemy sprites
    if (enemySpritesSmall != null) {
      enemySpritesSmall.removeAllElements();
      enemySpritesSmall = null;
    }
    // Clear copied enemy sprites
    if (enemySpritesCopy != null) {
      enemySpritesCopy.removeAllElements();
      enemySpritesCopy = null;
    }
    // Clear copied small enemy sprites
    if (enemySpritesSmallCopy != null) {
      enemySpritesSmallCopy.removeAllElements();
      enemySpritesSmallCopy = null;
    }
    // Clear obstacle sprites
    if (obstacleSprites != null) {
      obstacleSprites.removeAllElements();
      obstacleSprites = null;
    }
    // Clear small obstacle sprites
    if (obstacleSpritesSmall != null) {
      obstacleSpritesSmall.removeAllElements();
      obstacleSpritesSmall = null;
    }
    // Nullify rain and lane change sprites
    if (rainA != null) {
      rainA = null;
    }
    if (rainB != null) {
      rainB = null;
    }
    if (laneChangeSprite != null) {
      laneChangeSprite = null;
    }
    // Nullify power-up sprites
    if (powerOne != null) {
      powerOne = null;
    }
    if (powerTwo != null) {
      powerTwo = null;
    }
    if (powerThree != null) {
      powerThree = null;
    }
  }
}
