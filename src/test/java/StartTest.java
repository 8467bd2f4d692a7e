import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The ad screens with the ad service's stand-in running; its ads are listed in stubs/ads.txt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startStub();
		Phone.start();
	}

	@AfterClass
	public static void stop() {
		Phone.stopStub();
	}

	/**
	 * false makes this throw when the store does not exist.
	 */
	private static String record(String store, int record) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		String text = new String(rs.getRecord(record));
		rs.closeRecordStore();
		return text;
	}

	@Test
	public void step1StartShowsTheStartAdsAndTheirCommandStartsTheGame() throws Exception {
		AppScreen screen = Phone.adScreen();
		assertEquals(Texts.adsTitle, screen.getTitle());
		// "st", "mx" and the text ad of another placement, not the two "en" ones
		assertEquals(3, screen.size());
		// toMenu dismisses this same screen.
		assertEquals(0, Phone.toMenu().state);
	}

	@Test
	public void step2ExitShowsTheCachedExitAdsAndTheirCommandEndsTheMidlet() throws Exception {
		// The game left in the menu by step1 is still current.
		GameCanvas game = Phone.game();
		Phone.press(Canvas.UP);
		Phone.waitFor("exit", () -> (Integer) Phone.field(game, "menuIndex") == 4);
		Phone.press(Canvas.FIRE);
		// DOWN then FIRE confirms the exit; the exit ads then show.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		AppScreen screen = Phone.adScreen();
		// the valid "en" ad and the text ad: "mx" spent its one impression at the start, the
		// other "en" ad has expired
		assertEquals(2, screen.size());

		// impressions count down, each shown ad takes its next transaction id
		assertEquals("0", record("AdCache3", 4));
		// Record 4 is the count, as AdFetchThread writes it.
		assertEquals("1", record("AdCache4", 4));
		// setID appends each shown ad to record 5 as "i=" with its id and "@"; the order is not
		// checked.
		String history = record("AdCacheTOC", 5);
		String[] shown = { "i=s1@", "i=m1@", "i=t1@", "i=e1@", "i=t2@" };
		for (int i = 0; i < shown.length; i++) {
			assertTrue(history, history.indexOf(shown[i]) != -1);
		}

		Phone.dismiss(screen);
		// Dismissing the exit ads ends the MIDlet.
		Phone.waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
	}
}
