/*
 * Each timer tick bumps the canvas's shared counters; animPhase stops at 11, and attackTimer only
 * falls once level exceeds 4.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask {
	private final MainGameCanvas canvas;

	TickTask(final MainGameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		this.canvas.bonusCounter++;
		this.canvas.scrollTick++;
		if (canvas.animPhase < 11) {
			canvas.animPhase++;
		}
		canvas.moveFlag++;
		if (canvas.level > 4) {
			canvas.attackTimer--;
		}
	}
}
