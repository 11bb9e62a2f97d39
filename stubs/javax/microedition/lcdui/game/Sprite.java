package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Replacement for MicroEmulator's Sprite (stub, not part of the MIDlet).
// MicroEmulator 2.0.x finds the current frame by rows where it means columns, so its
// pixel-level collidesWith throws for any frame but 0 of a one-row sheet. Placed on the
// class path ahead of the emulator's jar, this class serves the members the game calls.
public class Sprite extends Layer {
	private Image image;
	private int frame;
	private int frameCount;
	private int columns;

	public Sprite(final Image image) {
		this(image, image.getWidth(), image.getHeight());
	}

	public Sprite(final Image image, final int frameWidth, final int frameHeight) {
		super(0, 0, frameWidth, frameHeight, true);
		setImage(image, frameWidth, frameHeight);
	}

	public void setImage(final Image image, final int frameWidth, final int frameHeight) {
		if (frameWidth < 1 || frameHeight < 1 || image.getWidth() % frameWidth != 0
				|| image.getHeight() % frameHeight != 0) {
			throw new IllegalArgumentException("frame size does not divide the image");
		}
		final int oldCount = frameCount;
		this.image = image;
		columns = image.getWidth() / frameWidth;
		frameCount = columns * (image.getHeight() / frameHeight);
		// with fewer frames than before the sprite starts again from frame 0
		if (frameCount < oldCount) {
			frame = 0;
		}
		setSize(frameWidth, frameHeight);
	}

	public final int getFrame() {
		return frame;
	}

	public void setFrame(final int frame) {
		if (frame < 0 || frame >= frameCount) {
			throw new IndexOutOfBoundsException("no frame " + frame);
		}
		this.frame = frame;
	}

	public void nextFrame() {
		frame = (frame + 1) % frameCount;
	}

	public final void paint(final Graphics g) {
		if (isVisible()) {
			g.drawRegion(image, frameX(), frameY(), getWidth(), getHeight(), 0, getX(), getY(),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public final boolean collidesWith(final Sprite other, final boolean pixelLevel) {
		if (!isVisible() || !other.isVisible()) {
			return false;
		}
		final int left = Math.max(getX(), other.getX());
		final int top = Math.max(getY(), other.getY());
		final int width = Math.min(getX() + getWidth(), other.getX() + other.getWidth()) - left;
		final int height = Math.min(getY() + getHeight(), other.getY() + other.getHeight()) - top;
		if (width <= 0 || height <= 0) {
			return false;
		}
		if (!pixelLevel) {
			return true;
		}
		final int[] mine = pixels(left, top, width, height);
		final int[] theirs = other.pixels(left, top, width, height);
		for (int i = 0; i < mine.length; i++) {
			if ((mine[i] >>> 24) == 0xff && (theirs[i] >>> 24) == 0xff) {
				return true;
			}
		}
		return false;
	}

	// ARGB of the current frame over the given screen area, which lies inside the sprite
	private int[] pixels(final int left, final int top, final int width, final int height) {
		final int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, frameX() + left - getX(), frameY() + top - getY(), width, height);
		return argb;
	}

	private int frameX() {
		return (frame % columns) * getWidth();
	}

	private int frameY() {
		return (frame / columns) * getHeight();
	}
}
