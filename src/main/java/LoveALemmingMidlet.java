/*
 * Starts the game: the constructor shows a LemmingGame canvas and runs it on its own thread, pause
 * and resume forward to setPaused only when the paused flag actually changes, and shutdown saves
 * the game before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class LoveALemmingMidlet extends MIDlet {
	private LemmingGame game;
	public Display display;
	public boolean paused;

	public LoveALemmingMidlet() {
		System.out.println("Love A Lemming");
		System.out.println("Version 1.0.12");

		this.display = Display.getDisplay(this);
		this.game = new LemmingGame(this);

		this.display.setCurrent(game);

		Thread gameThread = new Thread(game);
		gameThread.start();

		this.paused = false;
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		// Saving comes before notifyDestroyed so state is written while the MIDlet still runs.
		this.game.saveGame();

		this.notifyDestroyed();
	}

	public final void pauseApp() {
		if (!this.paused) {
			this.paused = true;
			this.game.setPaused(true);
		}
	}

	public final void exit() {
		try {
			// The exception is declared by destroyApp and is ignored here.
			this.destroyApp(true);
		} catch (MIDletStateChangeException e) {
			;
		}
	}

	public final void startApp() throws MIDletStateChangeException {
		if (this.paused) {
			this.paused = false;
			this.game.setPaused(false);
		}
	}
}
