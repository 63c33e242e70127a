/*
 * Puts a single game canvas on the display when the host starts or resumes the MIDlet. The static
 * instance lets the canvas reach the MIDlet, and destroyApp only signals the end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It shows the one canvas that runs the whole game, and keeps
 * itself in instance so the canvas can hand a URL to the platform and end the MIDlet.
 */
public final class GameMidlet extends MIDlet {

	/**
	 * Set by the constructor, so it always names the most recently constructed MIDlet; a new start
	 * replaces it.
	 */
	public static GameMidlet instance;

	private TigerPuzzleCanvas canvas;

	public GameMidlet() {
		instance = this;
	}

	/**
	 * Creates the canvas on the first start only. A resume shows the same canvas again.
	 */
	protected void startApp() {
		if (canvas == null) {
			canvas = new TigerPuzzleCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	/**
	 * Ends the MIDlet. The canvas calls it when its loop ends and after it opens the game channel.
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
