/*
 * Launches the game: the constructor creates the canvas and makes it current, and startApp runs
 * that canvas as a Runnable on a new thread kept in its gameThread field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EMidlet extends MIDlet {
	private Display display = null;
	private MainGameCanvas canvas;

	public EMidlet() {
		this.display = Display.getDisplay(this);

		canvas = new MainGameCanvas(this);
		display.setCurrent(canvas);
	}

	protected final void startApp() {
		// A resume after pauseApp keeps the loop that is already running
		if (canvas.gameThread == null) {
			canvas.gameThread = new Thread(canvas);
			canvas.gameThread.start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
	}
}
