import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played through, a screen a step, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	private static final int BACK = -6;

	/**
	 * The steps share this game, run in name order, and each starts where the last one ended; a
	 * step10 would sort before step2.
	 */
	private static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		// startStub returns only after the stub prints its first line.
		Phone.startStub();
		Phone.start();
		// Dismissing the start ads starts the game.
		Phone.dismiss(Phone.adScreen());
		game = Phone.game();
	}

	@AfterClass
	public static void stop() {
		Phone.stopStub();
	}

	private static void waitForState(int state) throws Exception {
		// States as these steps use them: 9 music prompt, 0 menu, 8 after exit, 5 about, 3 mode
		// select, 1 play, 2 high scores.
		Phone.waitFor("state " + state, () -> game.state == state);
	}

	@Test
	public void step1LoadingFillsTheBarThenAsksForMusic() throws Exception {
		waitForState(9);
		assertEquals(100, game.loadProgress);
	}

	@Test
	public void step2MusicPromptTakesYes() throws Exception {
		// DOWN then FIRE answers yes; Phone.toMenu presses FIRE alone.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		waitForState(0);
		assertEquals(1, Phone.field(game, "musicOn"));
	}

	@Test
	public void step3MenuSkipsTheHiddenContinueAndWraps() throws Exception {
		// up from "new game" passes the hidden "continue" and wraps to "exit"
		Phone.press(Canvas.UP);
		// Menu index 4 is exit.
		Phone.waitFor("exit", () -> (Integer) Phone.field(game, "menuIndex") == 4);
		Phone.press(Canvas.FIRE);
		waitForState(8);
		// FIRE on state 8 without moving first returns to the menu.
		Phone.press(Canvas.FIRE);
		waitForState(0);
	}

	@Test
	public void step4AboutAndBack() throws Exception {
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		waitForState(5);
		Phone.key(BACK);
		waitForState(0);
	}

	@Test
	public void step5ModeSelectAndBack() throws Exception {
		Phone.press(Canvas.UP);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		waitForState(3);
		Phone.key(BACK);
		waitForState(0);
		// This leaves mode select open for step6.
		Phone.press(Canvas.FIRE);
		waitForState(3);
	}

	@Test
	public void step6ABlockScoresOnItsTileAfterASwap() throws Exception {
		Phone.press(Canvas.FIRE);
		waitForState(1);
		Phone.key(Canvas.KEY_POUND);
		// level 1 has one color: bring tile 0 under the first block's column
		int[] row = ((int[][]) Phone.field(game, "grid"))[0];
		int column = 0;
		// -1 marks an empty cell, so column is the first block of row 0.
		while (row[column] == -1) {
			column++;
		}
		// column 0 is swapped away and back
		int[] keys = column == 0 ? new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM1 }
				: new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3 };
		// Each key moves tile 0 one column right: column 2 takes keys 1 and 2, column 3 takes keys
		// 1, 2 and 3.
		int swaps = column == 0 ? 2 : column;
		for (int i = 0; i < swaps; i++) {
			Phone.key(keys[i]);
			// The next key waits until the swap is done, shown by selectedColumn -1.
			Phone.waitFor("the swap", () -> (Integer) Phone.field(game, "selectedColumn") == -1);
		}
		assertEquals(0, ((int[]) Phone.field(game, "columnOrder"))[column]);
		Phone.waitFor("the score", () -> GameCanvas.score >= 100);
		assertEquals(1, game.state);
	}

	@Test
	public void step7BackPausesAndContinueResumesTheSameGame() throws Exception {
		Phone.key(BACK);
		waitForState(0);
		int score = GameCanvas.score;
		Object level = Phone.field(game, "level");
		Phone.press(Canvas.FIRE);
		waitForState(1);
		assertEquals(level, Phone.field(game, "level"));
		assertTrue(GameCanvas.score >= score);
	}

	/* makes every row still to come four blocks that miss their tiles */
	private static void missTheRowsLeft() throws Exception {
		int[] order = (int[]) Phone.field(game, "columnOrder");
		for (int[] row : (int[][]) Phone.field(game, "grid")) {
			// A row of four empty cells sums to -4, so any block lifts the sum above -4.
			if (row[0] + row[1] + row[2] + row[3] > -4) {
				for (int l = 0; l < 4; l++) {
					// Each block gets the tile one past its column's: order {0,1,2,3} gives
					// {1,2,3,0}, which matches nowhere.
					row[l] = (order[l] + 1) % 4;
				}
			}
		}
	}

	@Test
	public void step8TimeRunsOutToTheMergedHighScores() throws Exception {
		// time runs out on the first of four misses in one step
		Phone.setField(game, "timeLeft", 10);
		// The condition both drives and checks the game on every 50 ms poll, for up to 30 seconds.
		Phone.waitFor("game over", () -> {
			if (game.state == 1 && (Integer) Phone.field(game, "remainingBlocks") == 0) {
				Phone.key(Canvas.KEY_POUND);
			}
			if (game.state == 1) {
				missTheRowsLeft();
			}
			return game.state == 2;
		});
		// false makes this throw if the game never created the store.
		RecordStore store = RecordStore.openRecordStore("HighScores", false);
		String saved = new String(store.getRecord(1));
		store.closeRecordStore();
		// skipEmpty drops the piece after the trailing comma.
		String[] entries = TextUtil.split(saved, ',', true);
		int placed = (Integer) Phone.field(game, "highlightIndex");
		// the zero score at the end of stubs/scores.txt stays below the new one
		assertEquals("52000,31000,20000,9000,4000,1000,0,",
				saved.replace(entries[placed] + ",", ""));
		// The whole merged list must be in descending order.
		for (int i = 1; i < entries.length; i++) {
			assertTrue(saved, Integer.parseInt(entries[i - 1]) >= Integer.parseInt(entries[i]));
		}
		// Placing a new score sets blinkTimer above 0.
		assertTrue((Integer) Phone.field(game, "blinkTimer") > 0);
		// the game loop goes on and counts the blink down
		Phone.waitFor("the blink", () -> (Integer) Phone.field(game, "blinkTimer") < 100);
	}
}
