import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts EMidlet the way the phone does, in MicroEmulator's headless phone with the project's
 * device descriptor, and drives its canvas as the phone calls it. One MIDlet per test JVM.
 */
class Phone {
  static EMidlet midlet;
  static MainGameCanvas canvas;

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet and returns as soon as the phone shows its canvas. */
  static void boot() throws Exception {
    // Headless starts the emulator only on the first boot. Later boots, after restart, pick up the
    // MIDlet it is running.
    if (midlet == null) {
      Headless.main(new String[] {"--device", "phone/device.xml", "--usesystemclassloader",
          "EMidlet"});
    }
    midlet = (EMidlet) MIDletBridge.getCurrentMIDlet();
    // The canvas is set as current a little after startup, so this waits for it.
    waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
    canvas = (MainGameCanvas) Display.getDisplay(midlet).getCurrent();
  }

  /** Starts the MIDlet and waits for the story screen, past the timed logo and splash. */
  static void start() throws Exception {
    boot();
    waitFor("the story", () -> num("screenState") == 11);
  }

  /** Starts the MIDlet anew, as the phone's next start does, and waits for the story screen. */
  static void restart() throws Exception {
    set("running", Boolean.FALSE);
    // The old canvas's loop has been told to stop. Common's instance and startMidlet are private,
    // so reflection launches a new EMidlet in the same emulator.
    Field phone = Common.class.getDeclaredField("instance");
    phone.setAccessible(true);
    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(phone.get(null), EMidlet.class, null);
    start();
  }

  static void waitFor(String what, Condition condition) throws Exception {
    // Every wait fails after 10 seconds with its reason instead of hanging the build. It polls
    // every 10 ms.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** Lets the game loop run over a change that is expected to have no further effect. */
  static void settle() throws InterruptedException {
    // This only sleeps. It cannot show that nothing else happens afterwards.
    Thread.sleep(150);
  }

  static Object get(String name) throws Exception {
    // Fields are always read from the current canvas, which boot replaces after a restart.
    return field(name).get(canvas);
  }

  static int num(String name) throws Exception {
    // Field.get boxes an int field, so this cast works for int and Integer fields alike.
    return ((Integer) get(name)).intValue();
  }

  static boolean flag(String name) throws Exception {
    return ((Boolean) get(name)).booleanValue();
  }

  static void set(String name, Object value) throws Exception {
    field(name).set(canvas, value);
  }

  static Sprite sprite(String name) throws Exception {
    return (Sprite) get(name);
  }

  static Sprite sprite(String vector, int index) throws Exception {
    return (Sprite) ((Vector) get(vector)).elementAt(index);
  }

  static Object call(String method) throws Exception {
    // Only methods without parameters can be called this way.
    Method m = MainGameCanvas.class.getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(canvas);
  }

  private static Field field(String name) throws Exception {
    // Only fields declared on MainGameCanvas itself are found, not inherited ones.
    Field field = MainGameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  static void key(int keyCode) {
    // The key is handled on the test thread, so its direct effects are done when this returns.
    canvas.keyPressed(keyCode);
  }

  /** Starts a new game from the main menu with Fire, as a player does. */
  static void newGame() throws Exception {
    set("screenState", Integer.valueOf(10));
    set("menuSelection", Integer.valueOf(2));
    key(Canvas.KEY_NUM5);
    // Screen 2 is play. A non-null player shows that the level's sprites are built.
    waitFor("the game", () -> num("screenState") == 2 && get("player") != null);
  }

  /** Finishes the current level by its length, as the scrolling does, and waits for the next. */
  static void completeLevel() throws Exception {
    // 99 is past every level's length of 20 or 25, so the scrolling ends the level at once.
    int next = num("level") + 1;
    set("segmentCount", Integer.valueOf(99));
    waitFor("level " + next, () -> num("level") == next && flag("active"));
  }

  /**
   * Stops the scroll timer and hides every enemy and obstacle, and sets the segment count so far
   * back that the scrolling neither brings them back nor ends the level: nothing hits unbidden.
   */
  static void clearField() throws Exception {
    // With the timer stopped, tickUntil alone advances the scrolling.
    call("stopScrollTimer");
    set("segmentCount", Integer.valueOf(-1000));
    String[] sets = {"enemySprites", "enemySpritesSmall", "enemySpritesCopy",
        "enemySpritesSmallCopy", "obstacleSprites", "obstacleSpritesSmall"};
    for (int i = 0; i < sets.length; i++) {
      Vector sprites = (Vector) get(sets[i]);
      for (int j = 0; j < sprites.size(); j++) {
        ((Sprite) sprites.elementAt(j)).setVisible(false);
      }
    }
  }

  /** Ticks as the scroll timer does until the condition holds. */
  static void tickUntil(String what, Condition condition) throws Exception {
    // Ticks run on the test thread, at most one per 30 ms, and only while the condition is false.
    TickTask timer = new TickTask(canvas);
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      assertTrue("timed out ticking for " + what, System.currentTimeMillis() < end);
      timer.run();
      Thread.sleep(30);
    }
  }

  /** Puts a hidden obstacle back, in its row, where the player is. */
  static void obstacleOnPlayer(String set, int index) throws Exception {
    Sprite obstacle = sprite(set, index);
    // The obstacle keeps its own row's Y and takes only the player's X.
    obstacle.setPosition(sprite("player").getX(), obstacle.getY());
    obstacle.setVisible(true);
  }

  /** Runs the player into enemy {@code index} on {@code frame} and waits for the game loop. */
  static void hit(int index, int frame) throws Exception {
    Sprite player = sprite("player");
    Sprite main = sprite("enemySprites", index);
    Sprite copy = sprite("enemySpritesCopy", index);
    main.setFrame(frame);
    copy.setFrame(frame);
    // The copy is placed and shown before the main sprite, so the main sprite never appears at the
    // player without it.
    copy.setPosition(player.getX(), player.getY());
    main.setPosition(player.getX(), player.getY());
    copy.setVisible(true);
    main.setVisible(true);
    // Hiding the main sprite marks the hit. The settle lets the score and power changes follow.
    waitFor("the hit on enemy " + index + " at frame " + frame, () -> !main.isVisible());
    settle();
  }

  /** Paints the canvas as the phone does and reads one pixel of the screen. */
  static int pixel(int x, int y) {
    // The screen is 240 x 400, which is the coordinate space of every pixel and tap in these
    // tests.
    Image screen = Image.createImage(240, 400);
    canvas.paint(screen.getGraphics());
    return rgb(screen, x, y);
  }

  /** Whether the painted player has the form drawn from {@code image}, at row {@code y}. */
  static boolean isForm(String image, int y) throws Exception {
    Sprite player = sprite("player");
    // Each form's image is read at its top-left pixel. One pixel 20 px inside the sprite tells the
    // forms apart.
    return player.getY() == y && player.isVisible()
        && pixel(player.getX() + 20, y + 20) == colourOf(image);
  }

  /** Paints the canvas as the phone does and returns the lines of text it draws. */
  static String text() {
    final StringBuffer lines = new StringBuffer();
    // Only drawString is recorded. Every other drawing call goes to the base Graphics.
    canvas.paint(new Graphics() {
      public void drawString(String text, int x, int y, int anchor) {
        lines.append(text).append('\n');
      }
    });
    return lines.toString();
  }

  static int rgb(Image image, int x, int y) {
    int[] argb = new int[1];
    image.getRGB(argb, 0, 1, x, y, 1, 1);
    // The alpha byte is dropped so that results compare as plain RGB.
    return argb[0] & 0xffffff;
  }

  /** The colour of a placeholder image of the jar, read at its top-left pixel. */
  static int colour(String resource) throws Exception {
    return rgb(Image.createImage(resource), 0, 0);
  }

  static int colourOf(String imageField) throws Exception {
    return rgb((Image) get(imageField), 0, 0);
  }

  /** The records of a record store, read with the game's own helper. */
  static Vector records(String store) {
    RecordStoreHelper helper = new RecordStoreHelper();
    helper.openStore(store);
    Vector records = helper.readAllRecords();
    helper.closeStore();
    return records;
  }
}
