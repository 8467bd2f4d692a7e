import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	private Midlet midlet;

		public Image backgroundImage;

		// cursor image
		public Image cursorImage;

		// filled with 0-9 digit images
		public Image[] digitImages;

		// filled with a-z letter images, loaded on demand
		public Image[] letterImages;

		private Image logoImage;

		private Image keysImage; // holder for keys.png

		// soft key images 0=select (bottom center) 1=back (bottom left)
		public Image[] softKeyImages;

		// column tile images drawn at the bottom of the game screen
		public Image[] tileImages;

		// falling block images
		public Image[] blockImages;

		public Image timerIcon;

		public Image levelStartImage;

		public Image levelClearImage;

		public Image[] effectImages;

		private ParticleEmitter[] effects;

		// blocks to be cleared
		private int[][] grid;

		public Image footerImage;

		private Random random = new Random();

		// left margin that centers four letter cells on the screen
		private int marginX;

		// the spacing between letter cells
		private int spacing = 8;

		// cellWidth = width of a letter image + the spacing in px
		private int cellWidth;

		// left offset that centers seven columns on the screen
		private int gridOffsetX;

		// width of a letter image minus 2 px
		private int columnStep;

		// keeps track of the player score. and the score he can get
		public static int score = 0;

		private int pendingScore = 0;

		private String debugLog = "Default value for debug";

		// changed by the right and left keys during the game
		private int sideIndex = 1;

		// changed by the down and up keys during the game
		private int slotIndex = 1;

		private int spareCounter = 0;

		// the milli seconds after 01/01/1970 when the game level started
		private long startTime = 0;

		/*
		 * Game states: 0=menu screen 1=game 2=high scores 3=mode select
		 * 4=splash 5=controls 6=updating high scores 8=exit confirm
		 * 9=music prompt
		 */
		public byte state = 0;

		private int splashTimer = 0;

		public int loadProgress = 0;

		private int menuIndex = 1;

		private String[] menuItems = { "continue", "new game", "high scores",
				"about", "exit" };

		private String[] modeItems = { "challenge", "free play" };

		private String[] confirmItems = { "no", "yes" };

		private int musicOn = 0;

		private int exitChoice = 0; // default to saying no

		private int scrollDirection = 0;

		private int modeIndex = 0;

		private int gameMode = 0;

		private int challengeCode = 100;

		private int freePlayCode = 123;

		// 1 while a game is paused
		private int gamePaused = 0;

		private int highlightIndex = 0;

		private int blinkTimer;

		private String[] scoreEntries;

		// location in screen pixel where to start drawing the grid
		private int gridX;

		// horizontal gap between the columns
		private int gap = 10;

		// vertical distance in pixels between two grid rows
		private int rowHeight = 100;

		// scroll position of the grid, advanced on every update
		private int scrollY;

		// array ranging from 0 to 3. keeps track which tile image to use
		// where on screen
		private int[] columnOrder;

		// keeps track of the current level as whole numbers. not computed
		private int level = 0;

		// count how many blocks need clearing on screen
		private int remainingBlocks = 0;

		// array to animate each column
		private int[] columnOffsets = new int[4];

		// direction in which a swapped column moves
		private int swapDirection = 0;

		// how many pixels to swap and what should be the distance
		// important because tile images can be of different sized
		private int swapThreshold;

		// which one to swap, which is currently being swapped if
		// -1 means it is not swapping
		private int selectedColumn = -1;

		// stores at what pixels on the y-axis, that is with
		// 0 being the top of the page, the row will be drawn
		private int rowY;

		// time left in challenge mode
		private int timeLeft = 100;

		// cycles while the time is running down
		private int blinkCounter = 0;

		// period of blinkCounter
		private int blinkPeriod = 50;

		// store the music player object
		public Player musicPlayer;

		// holds and stores high scores list
		public int[] highScores;

		// pixels by which neighbouring letters and digits overlap
		private int letterSpacing = 15;

		// raw key code of the last key press
		private int lastKey;

		// concerned with how to move objects to make them run at
		// the same speed on all the phones processors
		private int frameSteps = 1;

		private long frameStartTime;

		public GameCanvas(Midlet midlet) {
			// set full screen mode
			setFullScreenMode(true);

			this.midlet = midlet;
			setState((byte) 4);
		}

		public final void setState(byte newState) {
			switch (newState) {
			case 4:
				// splash screen state
				try {
					logoImage = Image.createImage("/drawable/59pixels.png");
				} catch (Exception e) {

				}
				break;
			case 5:
				try {
					keysImage = Image.createImage("/drawable/keys.png");
				} catch (Exception e) {

				}

				// the controls screen shows the small logo
				try {
					logoImage = Image.createImage("/drawable/59pixels.png");
				} catch (Exception e) {

				}
				break;
			case 0:
				// menu state
				try {
					logoImage = Image.createImage("/drawable/logo.png");
				} catch (Exception e) {

				}
				break;
			case 3:
				// difficulty levels
				break;
			case 9:
				// music prompt
				try {
					logoImage = Image.createImage("/drawable/music.png");
				} catch (Exception e) {

				}
				break;
			// gamePaused is 1 only after pauseGame, so continue resumes the level, score, grid
			// and columns; otherwise a new game is set up. Music starts in both cases.
			case 1:
				// 1 =initialize the game.
				logoImage = null;

				// if game not paused
				if (gamePaused == 0) {
					// set the current level to 0
					level = 0;

					// time out
					timeLeft = 100;

					// set score to 0
					score = 0;

					// Needs letterImages[0] and tileImages to be loaded beforehand.
					cellWidth = letterImages[0].getWidth() + spacing;

					// calc the space left on the left side of the screen after
					// the 4 letters have been accounted for
					marginX = getWidth() - cellWidth * 4 + spacing;

					// find the half of that distance to center things
					marginX = marginX / 2;

					// calc distance between tiles
					columnStep = letterImages[0].getWidth() - 2;

					// calc distance from the left screen edge to the start of
					// the grid
					gridOffsetX = getWidth() - columnStep * 7;

					// calc the half of that distance to center the grid
					gridOffsetX = gridOffsetX / 2;

					// columnOrder is the arrangement of the tile images and
					// is updated when the player swaps columns.
					columnOrder = new int[tileImages.length];

					// and its initital values are as follows
					for (int i = 0; i < columnOrder.length; i++) {
						columnOrder[i] = i;
					}

					// The tile strip sits 10 px above the bottom edge.
					rowY = this.getHeight() - 10
							- tileImages[0].getHeight();

					// Four columns span 4 tile widths and 3 gaps, so the left edge is half the
					// screen minus 2 tiles and 1.5 gaps. With 40 px tiles on 240 px: 120 - 80 - 15
					// = 25 px, leaving 25 px on the right as well.
					gridX = this.getWidth() / 2
							- tileImages[0].getWidth() * 2 - gap
							- (gap / 2);

					// offsets of the columns being moved start at 0
					columnOffsets = new int[4];

					swapThreshold = tileImages[0].getWidth() + gap;

					// returns the number of milli seconds that have elapsed
					// since
					// January 1, 1970.
					startTime = System.currentTimeMillis();

					// start level 1
					this.buildLevel();
				}

				// start music
				if (musicOn == 1) {
					try {
						musicPlayer.start();
					} catch (Exception e) {

					}
				}

				// Cleared so that a later entry into the game state starts a new game unless the
				// game is paused again.
				gamePaused = 0;
				break;
			case 6:
				// nothing to load
				break;
			case 2:
				String highscorestring = "";

				// check if it coming back from network which mean highscore
				// var is set.
				if (state != -1 && state != 6) {
					// Every entry into the high scores, from the menu or after a game, first goes
					// through the upload state 6. The return keeps state at 6 instead of 2.
					setState((byte) 6);
					(new HighScoreFetcher(this)).start();

					return;

				}

				// State 6 means highScores has been filled. Otherwise, with state -1 after a
				// failed download, the stored list is used.
				if (state == 6) {
					// turn the old highscores into string
					for (int i = 0; i < highScores.length; i++) {
						highscorestring += highScores[i] + ",";
					}
				} else {
					// get all the existing scores
					StoreHolder storeObj = new StoreHolder();
					highscorestring = storeObj.loadScores();

					// state stays -1, which lets the stored list take part in the merge below
					// too; the game loop would play on while state is 1. state becomes 2 at the
					// end of this method.
				}

				// scoreEntries are a list of high scores. it is a string array
				// similar
				// in design to menuItems
				scoreEntries = TextUtil.split(highscorestring,
						',', true);

				System.out.println("6:" + state);
				// a game has ended and score is not zero
				if ((state == -1 || state == 6)
						&& score != 0) {
					System.out.println(score);
					// one more entries needed for the new score
					String[] merged = new String[scoreEntries.length + 1];

					// go through all old high scores,
					// if one is lesser that immediate sorts before it

					// i==> old high score.
					// j==> new high score.
					int i = 0, j = 0;

					// The list is expected in descending order. The new score goes in before the
					// first old entry that is not larger, and score is set to 0 so it is inserted
					// only once and the rest are copied. For example, {500,300} with 400 gives
					// {500,400,300}.
					while (i != scoreEntries.length) {
						if (score == 0 || Integer.parseInt(scoreEntries[i]) > score) {
							// only copy the old score if it is bigger than
							// the current one
							merged[j] = scoreEntries[i];
							i++;
							j++;
						} else if (Integer.parseInt(scoreEntries[i]) <= score) {
							highlightIndex = j;// the item to highlight
							blinkTimer = 100;
							merged[j] = "" + score;
							score = 0;
							j++;
						}
					}

					// the new score is lower than all the old high scores
					if (j == merged.length - 1) {
						System.out.println("Settings tick:" + blinkTimer + ":"
								+ highlightIndex);
						merged[j] = "" + score;

						highlightIndex = j;// the item to highlight
						blinkTimer = 100;
					}

					scoreEntries = merged;
				}

				// load the logo image
				if (logoImage == null) {
					try {
						logoImage = Image.createImage("/drawable/logo.png");
					} catch (Exception e) {

					}
				}

				// update high-score if needed
				String scoreStr = "";

				for (int i = 0; i < scoreEntries.length; i++) {
					scoreStr += scoreEntries[i] + ",";
				}

				StoreHolder storeObj = new StoreHolder();
				try {
					storeObj.recordStore = RecordStore.openRecordStore(storeObj.storeName, true);
					// Record 1 is overwritten; if the store does not hold it, setRecord throws and
					// the list is not saved. The length is counted in chars, which matches the
					// byte count only for ASCII text.
					storeObj.recordStore.setRecord(1, scoreStr.getBytes(), 0, scoreStr.length());
					storeObj.recordStore.closeRecordStore();
				} catch (Exception e) {
					AppScreen.closeStore(storeObj.recordStore);
				}
				break;
			}
			state = newState;
		}

		/* builds new level of falling grid letters to be stored in the grid array */
		private void buildLevel() {
			// reset the remaining count
			remainingBlocks = 0;

			scrollY = 0; // make drawing start from the top of the grid

			// amount of tile colors for this level. increments every 2 levels.
			// start off with 1
			int colorAmount = (level / 2) + 1;
			// colorAmount is 1 for levels 0-1, 2 for 2-3, 3 for 4-5 and 4 from level 6 on,
			// matching the four tile images.
			if (colorAmount >= 4) {
				colorAmount = 4;
			}

			// the rows and columns of the block map
			grid = new int[level * 3 + level][4];

			// empty it
			for (int y = 0; y < grid.length; y++) {
				for (int x = 0; x < grid[0].length; x++) {
					grid[y][x] = -1;
				}
			}

			// Rows get closer as levels rise; level 5, for example, gives 120 px.
			rowHeight = 150 - (level * 6);

			// makes sure the row height is doubled only once per level
			boolean rowHeightDoubled = false;

			// populate the grid with blocks
			for (int y = 0; y < grid.length; y++) {
				// nextInt() can be negative, so the remainder is folded with Math.abs to stay in
				// 0..colorAmount-1.
				int color = Math.abs(random.nextInt() % colorAmount);

				// at each row to begin with choose an x position to place one
				// block
				if (level > 3) {
					// The remainder lies in -9..9, so this hits about one row in 20.
					if (random.nextInt() % 10 == 1) {

						String colorUsed = "";

						// fill the whole row with blocks of distinct colors
						for (int x = 0; x < grid[y].length; x++) {
							// Colors are single digits, so the text search finds a reused one.
							// Retries end once colors 0-3 fill the four cells.
							int colorAtX = Math.abs(random.nextInt() % 4);

							System.out.println(colorAtX + ":" + colorUsed);

							// reroll in that color has already been used. and
							// try again
							if (colorUsed
									.indexOf(colorAtX + "") != -1) {
								x--;// repeat
								continue;// skip this bit
							} else {
								colorUsed += "," + colorAtX;
							}

							// now use the color
							grid[y][x] = colorAtX;
							remainingBlocks++;
						}

						// the row is complete
						continue;
					}
				}

				remainingBlocks++;
				// set the block at a random x position to the color
				grid[y][Math.abs(random.nextInt() % tileImages.length)] = color;

				if (level / 5 > 0) { // only from level 5 on
					// stop filling the grid roughly every 100 attempts
					if ((random.nextInt() % 100) == 2) {
						// The remainder lies in -99..99, so this stops about one row in 200,
						// leaving the later rows empty.
						break;
					}

					// add a second block of another color to the row
					int xpos, yColor;

					// Repeats until it picks an empty cell and a color different from the row's
					// first block.
					do {
						xpos = Math.abs(random.nextInt() % tileImages.length);
						yColor = Math.abs(random.nextInt() % colorAmount);
					} while ((grid[y][xpos] != -1 || yColor == color));

					remainingBlocks++;
					grid[y][xpos] = yColor;

					if (!rowHeightDoubled) {
						// Only the first double-block row of a level doubles rowHeight, and this
						// spacing applies to every row; 120 px, for example, becomes 240 px.
						rowHeight += rowHeight;
						rowHeightDoubled = true;
					}
				}
			}

			// recreate the effects array to get rid of old ones
			effects = new ParticleEmitter[5];

			// reclaim memory
			System.gc();

			// Incremented after building, so during play level is one more than the value used for
			// this grid.
			level++; // increment the level count. to track the level
		} // endOf::buildLevel

		/*
		 * loads an image from the drawable folder, null if it fails
		 */
		private static Image loadImage(String name) {
			Image image = null;

			try {
				image = Image.createImage("/drawable/" + name + ".png");
			} catch (Exception e) {

			}

			return image;
		}

		/* draws the menu list items in the passed in array */
		private void drawMenu(Graphics g, String[] items, int scrollIndex,
				int selectItem) {
			int y = 20;

			g.drawImage(logoImage, getWidth() / 2, y,
					Graphics.HCENTER | Graphics.TOP);

			y += logoImage.getHeight();

			for (int i = 0; i < items.length; i++) {
				// Item 0 (continue) is drawn only while a game is paused. Its row height is still
				// reserved so the other items stay in place. Mode and confirm lists show all their
				// items.
				if (gamePaused != 0 || i != 0
						|| (items == modeItems || items == confirmItems)) {
					if (i == selectItem) {
						g.drawImage(cursorImage, 0, y, 0);
					}

					for (int j = 0; j < items[i].length(); j++) {
						// skip spaces
						if (items[i].charAt(j) == ' ') {
							continue;
						}

						// Letters are indexed by char - 'a', so items may hold only lowercase a-z
						// and spaces. Each letter image is loaded on first use.
						if (letterImages[items[i].charAt(j) - 97] == null) {
							letterImages[items[i].charAt(j) - 97] = GameCanvas
									.loadImage(""
											+ items[i].charAt(j));
						}

						// Neighbouring letters overlap by letterSpacing. A skipped space still
						// leaves its slot empty.
						g
								.drawImage(
										letterImages[items[i].charAt(j) - 97],
										j
												* (letterImages[items[i]
														.charAt(j) - 97]
														.getWidth() - letterSpacing),
										y, 0);

					}

					// The row height comes from the item's first letter.
					y += letterImages[items[i].charAt(0) - 97]
							.getHeight();
				} else {
					y += letterImages[0].getHeight();
				}
			}
		}

		public final void paint(Graphics g) {
			int timerOffset = 0;

			// draw the background
			if (state != 4) {
				g.drawImage(backgroundImage, 0, 0, 0);
			}

			if (state == 4) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());

				g.drawImage(logoImage, getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);

				// starts the resource loader in the run loop
				if (splashTimer == 0) {
					// Signals run() to start the Loader.
					splashTimer = 2334;
				}

				g.setColor(0x0075BE);

				// loadProgress 50 on a 240 px screen, for example, fills 120 px.
				g.fillRect(0, getHeight() - 25, (loadProgress* getWidth())/100, 20);

				g.setColor(0x000000);
				g.drawRect(0, getHeight() - 25, getWidth() - 1, 20);

				g.setFont(Font.getFont(
	                     Font.FACE_PROPORTIONAL, 
	                     Font.STYLE_PLAIN, 
	                     Font.SIZE_SMALL));

				g.drawString("Build 1.02",0,0 , 0);
			} else if (state == 5) {
				// draw the logo
				g.drawImage(logoImage, getWidth() / 2, 5, Graphics.HCENTER
						| Graphics.TOP);

				int y = 15;

				y += logoImage.getHeight();

				// center align the keys image and draw it on the screen
				g.drawImage(keysImage, getWidth() / 2, y, Graphics.HCENTER
						| Graphics.TOP);

				// draw the back button at the bottom left of the screen
				g.drawImage(softKeyImages[1], 1, getHeight() - 1,
						Graphics.BOTTOM | Graphics.LEFT);
			} else if (state == 0) {
				drawMenu(g, menuItems, 0, menuIndex);

				// draw the select button at the bottom of the screen
				g.drawImage(softKeyImages[0], getWidth() / 2, getHeight() - 1,
						Graphics.BOTTOM | Graphics.HCENTER);
			} else if (state == 3) {
				// difficulty pane

				drawMenu(g, modeItems, 0, modeIndex);

				// draw the select button at the bottom of the screen
				g.drawImage(softKeyImages[0], getWidth() / 2, getHeight() - 1,
						Graphics.BOTTOM | Graphics.HCENTER);

				g.drawImage(softKeyImages[1], 1, getHeight() - 1,
						Graphics.BOTTOM | Graphics.LEFT);

			} else if (state == 1) {
				// ---> game state is set to 1 <---
				// y axis where to draw the score and time
				timerOffset = timerIcon.getHeight() / 2;

				for (int h = 0; h < tileImages.length; h++) {
					g.drawImage(tileImages[columnOrder[h]], gridX + h
							* (tileImages[0].getWidth() + gap)
							+ columnOffsets[h], rowY, Graphics.TOP
							| Graphics.LEFT);
				}

				// 1. for each level array
				for (int j = 0; j < grid.length; j++) {
					// rows marked 999 are not drawn
					if (grid[j][0] == 999) {
						continue;
					}

					// 2. for each x character in the array
					for (int x = 0; x < grid[j].length; x++) {
						if (grid[j][x] != -1) {
								// Row j is drawn at scrollY - j * rowHeight. It reaches the tiles
								// once scrollY exceeds rowY plus half a tile height by j *
								// rowHeight.
								g.drawImage(blockImages[grid[j][x]],
									// centered over its column
									gridX + x * (tileImages[0].getWidth() + gap)
											+ tileImages[0].getWidth() / 2,

									// rows further down the array are drawn
									// higher up
									scrollY - (j * rowHeight),

									Graphics.VCENTER | Graphics.HCENTER);
						}
					}
				}

				String scoreStr = "" + score;

				for (int j = 0; j < scoreStr.length(); j++) {
					// Digits are indexed by char - '0', so score must not be negative.
					g.drawImage(digitImages[scoreStr.charAt(j) - 48],
							(j * (digitImages[0].getWidth() - letterSpacing)),
							timerOffset, Graphics.VCENTER | Graphics.LEFT);
				}

				if (gameMode == challengeCode) {
					// draw the time left thing
					g.drawImage(timerIcon, getWidth()
							- 3 * (digitImages[0].getWidth() - letterSpacing)
							+ letterSpacing / 2, timerOffset, Graphics.VCENTER
							| Graphics.RIGHT);

					String timeLeftStr = timeLeft + "";

					// draw the time left. its position is 3 digit spots away
					// from the right
					// edge of the screen
					for (int j = 0; j < timeLeftStr.length(); j++) {
						g.drawImage(digitImages[timeLeftStr.charAt(j) - 48],
								getWidth()
										- 3
										* (digitImages[0].getWidth() - letterSpacing)
										+ (j * (digitImages[0].getWidth() - letterSpacing))
										- 5,

								timerOffset,
								Graphics.VCENTER | Graphics.LEFT);
					}
				}

				// draw the fireworks effects
				for (int i = 0; i < effects.length; i++) {
					if (effects[i] != null) {
						effects[i].draw(g);
					}
				}

				// level is 1 only after the empty first build, so the start image shows until # is
				// pressed.
				if (level == 1) {
					g.drawImage(levelStartImage, getWidth() / 2,
							getHeight() / 2, Graphics.HCENTER
									| Graphics.VCENTER);
				} else if (remainingBlocks == 0) {
					g.drawImage(levelClearImage, getWidth() / 2,
							getHeight() / 2, Graphics.HCENTER
									| Graphics.VCENTER);
				}

				// draw the footer
				g.drawImage(footerImage, 0, getHeight(), Graphics.BOTTOM
						| Graphics.LEFT);
			} else if (state == 2) {
				// ---> high scores state <---
				g.drawImage(softKeyImages[1], 1, getHeight() - 1,
						Graphics.BOTTOM | Graphics.LEFT);

				// high scores list
				int y = 20;

				g.drawImage(logoImage, getWidth() / 2, y, Graphics.HCENTER
						| Graphics.TOP);

				y += logoImage.getHeight();

				for (int i = 0; i < scoreEntries.length; i++) {
					// Only the top five entries are shown.
					if (i > 4) {
						break;
					}

					// the new score blinks
					if (highlightIndex == i && blinkTimer != 0) {
						System.out.println(blinkTimer + "  :  "
								+ (blinkTimer / 10) + " : "
								+ (blinkTimer / 10) % 2);

						// Visible for 10 frames, then hidden for 10, while blinkTimer counts down
						// from 100.
						if ((blinkTimer / 10) % 2 == 0) {
							g.drawImage(cursorImage, getWidth() / 2, y,
									Graphics.HCENTER | Graphics.TOP);
						}
					} else {
						g.drawImage(cursorImage, getWidth() / 2, y,
								Graphics.HCENTER | Graphics.TOP);
					}

					for (int j = 0; j < scoreEntries[i].length(); j++) {
						// start x that centers the digits on the screen
						int xPosition = (getWidth() / 2)
								- (((digitImages[0].getWidth() - letterSpacing) *
								// the length of the digits
								scoreEntries[i].length()) / 2);

						g
								.drawImage(
										digitImages[scoreEntries[i].charAt(j) - 48],
										xPosition
												+ (j * (digitImages[0]
														.getWidth() - letterSpacing)),

										y + cursorImage.getHeight() / 2,

										Graphics.VCENTER | Graphics.LEFT);
					}

					y += cursorImage.getHeight() + 5;
				}
			} else if (state == 6) {
				// network thread is running and updating the scores
				g.setColor(0x000000);
				g
						.drawString("Updating highscores", getWidth() / 2,
								getHeight() / 2, Graphics.HCENTER
										| Graphics.BASELINE);
			} else if (state == 8) {
				drawMenu(g, confirmItems, 0, exitChoice);

				// draw the select button at the bottom of the screen
				g.drawImage(softKeyImages[0], getWidth() / 2, getHeight() - 1,
						Graphics.BOTTOM | Graphics.HCENTER);
			} else if (state == 9) {
				drawMenu(g, confirmItems, 0, musicOn);

				// draw the select button at the bottom of the screen
				g.drawImage(softKeyImages[0], getWidth() / 2, getHeight() - 1,
						Graphics.BOTTOM | Graphics.HCENTER);
			}

			g.setColor(0x000000);
		}

		/* method checks whether the key pressed is a back key */
		private boolean isBackKey(int keyCode) {
			debugLog += "" + keyCode;
			// Raw codes of the back and soft keys differ between handsets, so several codes are
			// accepted.
			switch (keyCode) {
			case -21:
			case 9:
			case -202:
			case -6:
				return true;
			}
			return false;
		}

		/* method pauses the game and opens the menu */
		private void pauseGame() {
			if (musicOn == 1) {
				try {
					musicPlayer.stop();
				} catch (Exception e) {

				}
			}

			// go back to the menu with the game paused
			gamePaused = 1; // set the paused flag true
			// Puts the cursor on continue, which is shown only while paused.
			menuIndex = 0;

			// store the time at which the app state changed
			startTime = System.currentTimeMillis();

			setState((byte) 0);
		}

		// ///// code to handle the keys from the gamer /////////

		public final void keyPressed(int key) {
			// the raw key code is kept for the number keys
			lastKey = key; 

			// gamekeys are detected and the game presses it for you.
			try {
				// getGameAction maps number keys such as 2, 4, 5, 6 and 8 to directions or fire,
				// so lastKey keeps the raw code for the column keys. Unknown codes throw and are
				// caught below.
				if (getGameAction(key) != 0) {
					key = getGameAction(key);
				}
			}
			// ignore this error when the key is neither a gamekey nor a
			// virtual key
			catch (Exception iae) {
			}

			if (state == 0) {

				if (key == Canvas.DOWN)
				{
					menuIndex++;
					menuIndex = menuIndex % menuItems.length;

					// set the scroll direction also
					scrollDirection = 1;
				} else if (key == Canvas.UP)
				{
					menuIndex--;
					if (menuIndex == -1) {
						// UP wraps from the first item to the last one, exit.
						menuIndex += menuItems.length;
					}

					scrollDirection = -1;
				} else if (key == Canvas.FIRE) { // ok button selects the item
					switch (menuIndex) {
					case 0: // continue: resume the game
						setState((byte) 1);
						return;
					case 1: // start a new game///
						setState((byte) 3);
						return;
					case 2: // high scores========
						setState((byte) 2);
						return;
					case 3: // about========================
						setState((byte) 5);
						return;
					case 4: // exit========================
						setState((byte) 8);
						return;
					}
				}
			} else if (state == 8) {
				// in the confirm item
				if (key == Canvas.DOWN)
				{
					exitChoice++;
					// There are two choices, so up and down both toggle.
					exitChoice = exitChoice % confirmItems.length;
				} else if (key == Canvas.UP)
				{
					exitChoice++;
					exitChoice = exitChoice % confirmItems.length;
				} else if (key == Canvas.FIRE) {
					// if no
					if (exitChoice == 0) {
						setState((byte) 0);
					} else {
						WRAPPER.launch(midlet);
					}
					return;
				}
			} else if (state == 5) {
				if (isBackKey(key)) {
					setState((byte) 0);
					keysImage = null;
					return;
				}
			} else if (state == 3) {
				if (key == Canvas.DOWN)
				{
					modeIndex++;
					modeIndex = modeIndex % modeItems.length;
				} else if (key == Canvas.UP)
				{
					modeIndex++;
					modeIndex = modeIndex % modeItems.length;
				} else if (key == Canvas.FIRE) {
					switch (modeIndex) {
					case 0:
						gameMode = challengeCode;
						break;
					case 1:
						gameMode = freePlayCode;
						break;
					}
					gamePaused = 0;
					setState((byte) 1);
					return;
				} else if (isBackKey(key)) {
					setState((byte) 0);
					return;
				}
			} else if (state == 1) {
				// Activate the swap flags which will cause the code to move
				// the two tiles at a time
				if (selectedColumn == -1 && (this.lastKey == Canvas.KEY_NUM1 || this.lastKey == Canvas.KEY_NUM4 || this.lastKey == Canvas.KEY_NUM7)) 
				{
					// Keys 1/4/7, 2/5/8 and 3/6/9 pick columns 0, 1 and 2, each swapped with its
					// right neighbour. A new swap waits until the current one ends.
					selectedColumn = 0;
					swapDirection = 1;
				} else if (selectedColumn == -1 && (this.lastKey == Canvas.KEY_NUM2 || this.lastKey == Canvas.KEY_NUM5 || this.lastKey == Canvas.KEY_NUM8)) 
				{
					selectedColumn = 1;
					swapDirection = 1;
				} else if (selectedColumn == -1 && (this.lastKey == Canvas.KEY_NUM3 || this.lastKey == Canvas.KEY_NUM6 || this.lastKey == Canvas.KEY_NUM9)) 
				{
					selectedColumn = 2;
					swapDirection = 1;
				}

				if (key == Canvas.DOWN) {
					slotIndex++;
					// get the remainder
					slotIndex = slotIndex % 4;
				} else if (key == Canvas.UP) {
					slotIndex--;
					if (slotIndex == -1) {
						slotIndex += 4;
					}
				} else if (key == Canvas.RIGHT) {
					sideIndex++;
					// get the remainder
					sideIndex = sideIndex % 4;
				} else if (key == Canvas.LEFT) {
					sideIndex--;
					if (sideIndex == -1) {
						sideIndex += 4;
					}
				} else if (this.lastKey == Canvas.KEY_POUND || key == Canvas.KEY_POUND) {
					// only start the next level once the current one is cleared
					if (remainingBlocks == 0) {
						// remainingBlocks reaches 0 when every block has passed the tiles or the
						// time has run out.
						this.buildLevel();
						return;
					}
				} else if (isBackKey(lastKey)) {
					// the raw code, since key 1 maps to GAME_A, whose value 9 is a back code
					// turn off the music if possible
					try {
						if (musicOn == 1) {
							musicPlayer.stop();
						}
					} catch (Exception e) {

					}

					pauseGame();

					return; // terminate the method call after pausing the game
				}
			} else if (state == 2) {
				if (isBackKey(key)) {
					// Returns the cursor to the new game item.
					menuIndex = 1;
					setState((byte) 0);
					return;
				}
			} else if (state == 9) { // music prompt
				if (key == FIRE) {
					setState((byte) 0);
				} else if (key == Canvas.UP
						|| key == Canvas.DOWN) {
					// musicOn doubles as the selected item: 0 = no, 1 = yes.
					musicOn++;
					musicOn = musicOn % confirmItems.length;
				}
			}
		} // EoF:KeyPressed

		/* detects exiting of app or game and pauses the game */
		public final void hideNotify() {
			// MIDP calls hideNotify when the canvas leaves the screen, for example on an incoming
			// call. Only a running game is paused.
			if (state == 1) {
				pauseGame();
			}
		}

	/*
	 * concerned with the animation loop
	 */
		public final void run() {
			try {
				while (true) {
					// start the resource loader
					if (splashTimer == 2334)
					{
						splashTimer = -1;

						new Thread(new ResourceLoader(this)).start();
					}

					if (state == 4) {// splashscreen... waiting for graphics to
									// load
						if (loadProgress == 100) {
							// Until loadProgress reaches 100, this state only sleeps and repaints.
							setState((byte) 9);// play the music
						}

						// add a tiny delay which helps to progress the graphics
						// loading
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}

						// always repaint this state
						this.repaint();

						continue;
					}

					// deal with blinkTimer
					if (blinkTimer != 0) {
						// Counts down once per frame, not once per update step. paint() uses it to
						// blink the new high score.
						blinkTimer--;
					}

					// deal with scrolling list
					if (state == 0 && gamePaused == 0 && menuIndex == 0) {
						// skip the continue item of the main menu
						if (scrollDirection == -1) {
							keyPressed(Canvas.UP);
						} else if (scrollDirection == 1) {
							keyPressed(Canvas.DOWN);
						}
					}

					// frameSteps, measured on the previous frame, decides how many update steps run
					// now.
					for (int step = 0; step < frameSteps; step++) {
						
						if (state == 1) // if state is not 1 no other states need to update its parameters
						{
							scrollY++;

							// move the swapped columns and swap them once
							// they have reached the swap threshold
							if (selectedColumn != -1) {
								// change animation too
								columnOffsets[selectedColumn] += swapDirection * 2;
								// The right neighbour moves the opposite way, so selectedColumn
								// must be at most 2 for four columns.
								columnOffsets[selectedColumn + 1] += -2 * swapDirection;

								// swapThreshold equals the column pitch, tile width + gap. The two
								// columns therefore stop exactly on each other's places before
								// their order is swapped and the offsets reset. With 40 px tiles
								// that is 50 px, or 25 steps of 2 px.
								if (columnOffsets[selectedColumn] >= swapThreshold) {
									int temp = columnOrder[selectedColumn];

									columnOrder[selectedColumn] = columnOrder[selectedColumn + 1];
									columnOrder[selectedColumn + 1] = temp;

									columnOffsets[selectedColumn] = 0;
									columnOffsets[selectedColumn + 1] = 0;

									selectedColumn = -1;
								}
							}

							int hit = 0;

							// check if any blocks at the y-axis marker and the tile passing under it are matching. if
							// they are give him some score. else cut his time
							for (int h = 0; h < grid.length; h++) {
								for (int l = 0; l < grid[0].length; l++) {
									// skip empty cells and blocks that have not reached the tiles yet
									if (grid[h][l] == -1 || (scrollY - (h * rowHeight) < (rowY + tileImages[0].getHeight() / 2))) {
										continue;
									}

									// The block matches when the tile now shown in column l has
									// the same index as the block color, so swapping columns
									// changes which blocks score.
									if (columnOrder[l] == grid[h][l]) {
										if (gameMode == challengeCode) {
											pendingScore += 100;

											// spawn the effect over the column
											spawnEffect(l, 0);

											hit++;
										} else if (gameMode == freePlayCode) {
											pendingScore += 1;

											hit++;
										}
									} else {
										if (gameMode == challengeCode) {
											timeLeft -= 10;

											// Running out of time ends the game. setState(2)
											// changes state, so the remaining steps of this frame
											// no longer update the game, and later misses of
											// this step do not end it again.
											if (timeLeft <= 0 && state == 1) {
												remainingBlocks = 0;
												timeLeft = 0;

												// game over
												setState((byte) 2);
											}
										}
									}

									// should be removed regardless of hit or not
									remainingBlocks--;

									// remove by setting its color value to -1 which indicates not filled
									grid[h][l] = -1;
								}
							}

							// hit counts matches within this one step only, so the bonus is given
							// only when four blocks are matched together, as with a full row.
							if (hit == 4) {
								score += 1000;
							}

							// update the effects
							if (effects != null) {
								for (int k = 0; k < effects.length; k++) {
									if (effects[k] != null) {
										effects[k].update();

										if (effects[k].finished) {
											effects[k] = null; // null the old effects let gc get em.
										}
									}
								}
							}

							// blinkCounter cycles 0..49 only after time has been lost and while
							// blocks remain.
							if (timeLeft == 100 || remainingBlocks == 0) {
								// do nothing
							} else {
								blinkCounter++;
								blinkCounter = blinkCounter % blinkPeriod;
							}

							// move the pending score into the score bit by bit
							if (pendingScore != 0) {
								// A challenge hit adds 100 to pendingScore, which is moved 10 per
								// step, so the score counts up over 10 steps. Free play moves 1
								// per step.
								if (gameMode == challengeCode) {
									score += 10;
									pendingScore -= 10;
								} else if (gameMode == freePlayCode) {
									score++;
									pendingScore--;
								}
							}
						}
					}

					this.repaint();

					// time elapsed since the last frame
					frameStartTime = System.currentTimeMillis()
							- frameStartTime;

					// slower frames run more update steps
					if (frameStartTime < 30) {
						// A 40 ms frame runs 2 update steps and a 120 ms frame runs 8, so the
						// scrolling keeps about the same speed on slower phones.
						frameSteps = 1;
					} else if (frameStartTime < 50) {
						frameSteps = 2;
					} else if (frameStartTime < 100) {
						frameSteps = 4;
					} else {
						frameSteps = 8;
					}

					// Between these lines frameStartTime holds the elapsed time. It must be reset
					// to the current time here so the next frame is measured from this point.
					frameStartTime = System.currentTimeMillis();

					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}

			} catch (Exception e) {}
		} // EoF:Run

		// //* key code to start an effects object *///////////

		// x is the column of the block, y is not used
		private void spawnEffect(int x, int y) {
			// search for an empty slot and let it spawn from there
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] == null) {
					int width = 20;
					int height = 100;

					effects[i] = new ParticleEmitter(gridX + (x
							* (tileImages[0].getWidth() + gap))
							+ tileImages[0].getWidth() / 2, rowY
							+ (tileImages[0].getHeight() / 2), width, height,
							effectImages[0]);

					return;
				}
			}
		}
	}
