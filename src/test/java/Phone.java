import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs WRAPPER in MicroEmulator's Headless, in this JVM, with the stand-in of stubs/ behind the
 * proxy setting. Surefire gives each test class a JVM of its own.
 */
final class Phone {

	/**
	 * The stub and the proxy setting must use this same port.
	 */
	static final int PORT = 18089;

	private static Process stub;

	static void startStub() throws Exception {
		stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ServiceStub.java", "" + PORT).redirectErrorStream(true).start();
		// This blocks until the stub prints that it listens, so no request comes before the server
		// is up.
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
	}

	static void stopStub() {
		if (stub != null) {
			stub.destroy();
		}
	}

	static void start() {
		// These are set before Headless.main, so every HTTP connection of the game goes to the
		// stub.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + PORT);
		// The screen is 240 by 320. WRAPPER is the MIDlet class that is started.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"WRAPPER" });
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 600 polls of 50 ms give a 30-second limit.
		for (int i = 0; i < 600; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static AppScreen adScreen() throws Exception {
		// getCommands is not public, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// showOnStart shows the screen before the ads arrive, so this waits for the command
		// instead.
		waitFor("the ad screen with its command", () -> current() instanceof AppScreen
				&& ((Vector) commands.invoke(current())).contains(((AppScreen) current()).dismissCommand));
		return (AppScreen) current();
	}

	static void dismiss(AppScreen screen) {
		// This acts as if the user chose the command.
		display().commandAction(screen.dismissCommand, screen);
	}

	static GameCanvas game() throws Exception {
		waitFor("the game canvas", () -> current() instanceof GameCanvas);
		return (GameCanvas) current();
	}

	/* presses a key by its game action, as the phone's keypad does */
	static void press(int gameAction) throws Exception {
		// Key codes differ by device, so the canvas maps the game action to its code.
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	static void key(int code) throws Exception {
		display().keyPressed(code);
		// The 100 ms pause gives the game time to take the key.
		Thread.sleep(100);
	}

	/* a private field of the game, which the screen shows but no method hands out */
	static Object field(Object object, String name) throws Exception {
		// getDeclaredField finds only fields of the object's own class, not inherited ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void setField(Object object, String name, int value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// setInt needs an int field.
		field.setInt(object, value);
	}

	/* from a started MIDlet past the ads, the loading screen and the music prompt (no) */
	static GameCanvas toMenu() throws Exception {
		dismiss(adScreen());
		GameCanvas game = game();
		waitFor("the music prompt", () -> game.state == 9);
		// FIRE without DOWN answers no.
		press(Canvas.FIRE);
		return game;
	}
}
