/*
 * Runs the game MIDlet behind an AppScreen shown on first start and on exit. The static activated
 * flag is set while the AppScreen owns the app. Later startApp calls start the game only when that
 * flag is clear. restartApp clears the flag and calls startApp, which enters the game.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends Midlet {

	private boolean initialized;
	private static boolean activated = false;

	/**
	 * Any MIDlet other than this wrapper is destroyed instead.
	 */
	public static void launch(MIDlet midlet) {
		if (midlet instanceof WRAPPER) {
			activated = true;
			AppScreen appScreen = new AppScreen(midlet);
			appScreen.setAppId("YOUR_APP_ID");
			appScreen.setWrapper((WRAPPER) midlet);
			appScreen.showOnExit();
		} else {
			midlet.notifyDestroyed();
		}
	}

	public final void exitApp() {
		activated = false;
		notifyDestroyed();
	}

	public void startApp() {
		if (initialized) {
			if (!activated) {
				try {
					super.startApp();
				} catch (Exception e) {
					return;
				}
			}
		} else {
			activated = true;
			initialized = true;
			AppScreen appScreen = new AppScreen(this);
			appScreen.setAppId("YOUR_APP_ID");
			appScreen.setWrapper(this);
			appScreen.showOnStart();
		}
	}

	public final void restartApp() {
		activated = false;
		try {
			startApp();
		} catch (Exception e) {
			throw new Error(e.getMessage());
		}
	}
}
