/*
 * Runs the MIDlet with no stub started, so the ad request fails. It then walks from the error
 * screen through the menu and the high scores to exit. The test methods run in name order and
 * share the game that the first one finds.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * No stand-in runs: the proxy setting points at a closed port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineTest {

	private static GameCanvas game;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void step1StartShowsTheErrorAndItsCommandStartsTheGame() throws Exception {
		AppScreen screen = Phone.adScreen();
		assertEquals(Texts.errorTitle, screen.getTitle());
		// The error screen keeps the start period, so its command starts the game.
		game = Phone.toMenu();
		assertEquals(0, game.state);
	}

	@Test
	public void step2HighScoresFallBackToTheStoredList() throws Exception {
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the high scores", () -> game.state == 2);
		// the default score that the loader stores
		assertEquals("15000", ((String[]) Phone.field(game, "scoreEntries"))[0]);
	}

	@Test
	public void step3ExitWithNoCachedAdsEndsAtOnce() throws Exception {
		// -6 is the back key, as in GameTest, and returns to the menu.
		Phone.key(-6);
		Phone.press(Canvas.UP);
		Phone.waitFor("exit", () -> (Integer) Phone.field(game, "menuIndex") == 4);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
	}
}
