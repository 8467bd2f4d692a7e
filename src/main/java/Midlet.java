/*
 * Starts the game by creating a GameCanvas, showing it and running it on a new thread on each
 * startApp call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	private GameCanvas mCanvas;

	public void startApp() {
		mCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(mCanvas);
		(new Thread(mCanvas)).start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

}
