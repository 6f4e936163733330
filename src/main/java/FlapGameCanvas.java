/*
 * Runs the whole cat-flap whacking game on one canvas. updateGame advances one tick of roughly 100
 * ms and repaints. paint redraws the back buffer for the current CatFlaps.gameState and copies it
 * to the screen, and keyPressed moves between states. All three read and write shared static state
 * in CatFlaps (gameState, pendingScore, images, font, random), so the order of checks matters
 * whenever one key press changes the state. A turn lasts 300 ticks: cats rise from nine flaps laid
 * out like the phone keypad, and a cat scores when its digit is pressed while it is rising or
 * waiting. Up to four players take turns, and the best score is handed on through pendingScore
 * after the last turn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Drawing, input, and basic state for the cat flaps game.
public final class FlapGameCanvas extends Canvas {

	/**
	 * Off-screen image the size of the canvas; every screen draws into it through backGraphics and
	 * paint copies it out in one drawImage, so the splash images drawn by updateGame stay visible
	 * across frames.
	 */
	public Image backBuffer;

    public Graphics backGraphics;

	// End time of the current frame. Used to sync up frame rate.
	private long nextFrameTime = 0;
	/**
	 * Time at which updateGame finished its repaint request; together with nextFrameTime it sizes
	 * the sleep before the next tick.
	 */
	private long frameTime = 0;

	// Position of the title and game-over images, set by CatFlaps.layoutGame.
    public int titleX = 0;
    public int titleY = 0;

	// Screen center and vertical offset of the text.
    public int centerX = 0;
    /**
     * Vertical anchor for most screen text, half the canvas height minus 30 (208 high gives 74);
     * help and top-score painting shift it for one frame and must restore it before the frame
     * ends.
     */
    public int menuOffsetY = 0;

	// Menu labels and their highlight widths.
	private String[] menuLabels = {"Start Game", "Help", "Top Scores", "Credits", "Sound: Off", "Vibrate: Off", "Exit"};
	/**
	 * Highlight box widths indexed like menuLabels; updateMenuWidths replaces them from the font's
	 * character width.
	 */
	public int[] menuWidths = {80, 32, 80, 56, 32, 32, 32};

	// Positions of the menu items.
    public int[] menuX = new int[menuWidths.length];
    /**
     * Offsets of the menu items below the base line, 10 pixels apart, which matches the 11-pixel
     * highlight box.
     */
    private int[] menuYs = {0, 10, 20, 30, 40, 50, 60};
    /**
     * Lowest base line for the menu; paint uses the larger of this and menuOffsetY, so the first
     * item is never drawn above y = 42.
     */
    private int menuBaseY = 42;

    private String continueLabel = "Continue";
    /**
     * Index into menuLabels of the highlighted item; -1 selects the Continue line, which can only
     * be reached while continueEnabled is true.
     */
    public int selectedItem = 0;
    /**
     * Set when play is left for the menu in mid-turn, which shows Continue above the menu; cleared
     * once the last player's turn ends.
     */
    public boolean continueEnabled = false;

	// Cat state.
    private int[] catVisible = new int[9];
	/**
	 * How far each cat has risen out of its flap in pixels: it climbs by 2 up to 26 and drops by
	 * 1, and any value above 0 shows the flap open.
	 */
	private int[] catHeight = new int[9];
	/**
	 * State 0 means rising or waiting and can be hit, 1 means sinking or idle, and 2 means hit and
	 * sinking.
	 */
	private int[] catState = new int[9];
    /**
     * Ticks a cat has spent at full height; at 8 it starts to sink.
     */
    private int[] catAge = new int[9];
	/**
	 * Which of the four cat images each slot shows, 0 to 3.
	 */
	private int[] catImageIndex = new int[9];

	// Fixed coordinates for the flaps.
	private int[] holeRow = {0, 0, 0, 1, 1, 1, 2, 2, 2};
	/**
	 * Slot i sits in row i/3 and column i%3, so the slots follow the 1–9 keypad: key '1' is top
	 * left and key '9' is bottom right.
	 */
	private int[] holeColumn = {0, 1, 2, 0, 1, 2, 0, 1, 2};

	// Useful vars for managing cat creation.
	private int nextSpawnAt = 0;
	/**
	 * Remaining turn time in ticks; nextSpawnAt is the tick count below which the next timed cat
	 * is spawned.
	 */
	private int timeLeft = 0;

	// More game data.
	private int playerCount = 0;
    /**
     * 1-based number of the player whose turn is running or is next; after the last turn it is
     * playerCount+1.
     */
    private int currentPlayer = 0;
	/**
	 * Scores of up to four players; a turn's score goes in slot currentPlayer-1.
	 */
	private int[] playerScores = new int[4];
	/**
	 * 1-based number of the leading player, found together with bestScore when the last turn ends.
	 */
	private int winner = 0;
	private int bestScore = 0;
	/**
	 * Ticks spent on the final score screen; fire is ignored there until this reaches 30, about 3
	 * seconds.
	 */
	private int elapsedTicks = 0;
	/**
	 * Page of the help text shown, from 0 to 5.
	 */
	private int helpPage = 0;

	// Which soft key icon is shown; 0 hides the icons.
	public int screenState = 0;

	// Particles.
    private Particle[] particles = new Particle[240];
    /**
     * Pool of 240 particles filled once by initParticles, which also resets particleIndex to 0.
     */
    private int particleIndex = 0;

	// Vars for detection of soft-keys.
	private static int leftSoftKey = 0;
	/**
	 * Key codes of the soft keys, set by detectSoftKeys; keyPressed treats the left one like '*'
	 * and the right one like '#'.
	 */
	private static int rightSoftKey = 0;

	// False when the last song failed to load.
	private boolean soundOn;
	/**
	 * The only media player; loadSong stops and closes it before creating a replacement.
	 */
	private Player player;

	public FlapGameCanvas() {
		new Startup();

        // The buffer is sized from the canvas size at construction and is never recreated.
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
		// Filled white so the first frames show a plain screen before anything is drawn.
		backGraphics.setColor(255, 255, 255);
        backGraphics.fillRect(0, 0, getWidth(), getHeight());

		initParticles();

        // With a 176×208 canvas, centerX is 88 and menuOffsetY is 104-30 = 74.
        centerX = getWidth()>>1;
        menuOffsetY = (getHeight()>>1)-30;
	}

	// Recompute the menu item widths from the character width.
	public final void updateMenuWidths(int fontWidth) {
		// Each width is the label length times fontWidth plus 6 pixels of padding; with fontWidth
		// 5, "Start Game" (10 characters) gives 56.
		for(int i=0; i<menuLabels.length; i++) {
			menuWidths[i] = fontWidth*menuLabels[i].length()+6;
		}
	}

	// State management.
	public final void hideNotify() {
		// Hiding the canvas during play switches to state 16, so updateGame stops the countdown
		// and keyPressed ignores game keys; savedState records that play was running.
		if (CatFlaps.gameState == 3) {
			CatFlaps.gameState = 16;
			CatFlaps.savedState = 3;
		}
	}

	public final void showNotify() {
		// Only paused play is resumed; every other state is left as it was when the canvas
		// returns.
		if (CatFlaps.gameState == 16) {
			CatFlaps.gameState = 3;
		}
	}

	// Start a single game turn.
	private void startGame() {
		// Icon 3 marks the soft key that leaves play for the menu with Continue offered.
		screenState = 3;
		for (int i = 0; i < 9; i++) {
			catVisible[i] = 0;
			catHeight[i] = 0;
			catState[i] = 1;
			catAge[i] = 0;
			catImageIndex[i] = 0;
		}
		// 300 ticks of about 100 ms make a 30-second turn; the first timed spawn comes once
		// timeLeft drops below 280.
		timeLeft = 30 * 10;
		nextSpawnAt = timeLeft - 20;
		// pendingScore holds the running turn's score and is shown at top left during play.
		CatFlaps.pendingScore = 0;
		// spawnCat only acts in state 3, which is set on the next line, so when called from states
		// 2 or 4 it places no cat; the first cat then comes from updateCats on the first tick,
		// when no flap is open.
		spawnCat();
		CatFlaps.gameState = 3;
		playGameMusic();
	}

	/**
	 * Clears all four score slots, whatever playerCount is.
	 */
	private void resetPlayerScores() {
		playerScores[0] = 0;
		playerScores[1] = 0;
		playerScores[2] = 0;
		playerScores[3] = 0;
	}

	/**
	 * Puts every slot into the closed, sinking state with zero height, the same reset startGame
	 * does, without touching the timer or the score.
	 */
	public final void resetCats() {
		for (int i = 0; i < 9; i++) {
			catVisible[i] = 0;
			catHeight[i] = 0;
			catState[i] = 1;
			catAge[i] = 0;
			catImageIndex[i] = 0;
		}
	}

	// Add a cat to an empty or already whacked slot.
	private void spawnCat() {
		// Spawns only during play, so calls made in other states do nothing.
		if (CatFlaps.gameState == 3) {
			// Marks the slots already drawn so the loop can stop once all nine have been tried.
			int[] triedIndices = {0, 0, 0, 0, 0, 0, 0, 0, 0};
			boolean done = false;
			boolean unvisitedSlotFound = false;
			while (!done) {
				// Masking to 0–255 before taking mod 9 keeps the index non-negative; since 256 =
				// 28×9+4, slots 0–3 come up 29 times in 256 and the others 28 times.
				int n = CatFlaps.random.nextInt() & 255;
				n %= 9;
				// A closed flap is taken the first time it is drawn; a hit cat is taken whenever
				// it is drawn, even while still sinking, and restarts from height 0.
				if (catHeight[n] == 0 && triedIndices[n] == 0) {
					done = true;
				} else {
					if (catState[n] == 2) {
						done = true;
					}
				}
				if (done) {
					// The chosen slot starts rising on the next updateCats tick.
					catHeight[n] = 0;
					catState[n] = 0;
					catAge[n] = 0;
					// Chooses one of the four cat images, the same range that menuCatIndex uses
					// for the menu cat.
					catImageIndex[n] = (CatFlaps.random.nextInt() & 255) % 4;
				}
				triedIndices[n] = 1;
				// Once every slot has been tried and none qualified, the loop ends without placing
				// a cat, for example when all nine flaps are open and none has been hit.
				if (!done) {
					done = true;
					for (int i = 0; i < 9; i++) {
						if (triedIndices[i] == 0) {
							done = false;
						}
					}
				}
			}
		}
	}

	// Let cats spring out of the flaps at the correct rate.
	private void updateCats() {
		// A rising cat goes 0, 2, …, 24, 26, which takes 13 ticks to pass 25; it then waits 8
		// ticks and sinks over 26 more ticks.
		for (int i = 0; i < 9; i++) {
			if (catState[i] == 0) {
				if (catHeight[i] < 25) {
					catHeight[i] = catHeight[i] + 2;
				} else {
					catAge[i] = catAge[i] + 1;
					if (catAge[i] >= 8) {
						catState[i] = 1;
					}
				}
			} else {
				// Both sinking states, 1 and 2, lose one pixel per tick until the flap closes.
				if (catHeight[i] > 0) {
					catHeight[i]--;
				}
			}
		}
		// Counting open flaps after moving them means that a cat which has just closed and left
		// the field empty triggers a new spawn on the same tick.
		int activeCats = 0;
		for (int i = 0; i < 9; i++) {
			if (catHeight[i] > 0) {
				activeCats++;
			}
		}
		if (activeCats == 0) {
			spawnCat();
		}
	}

	// User decides to smash a cat in a flap.
	private void whackCat(int slot) {
		// Only a cat in state 0 scores, so a sinking or already hit cat cannot be counted twice;
		// each hit also spawns another cat.
		if (catState[slot] == 0) {
			catState[slot] = 2;
			CatFlaps.pendingScore++;
			spawnCat();
		}
	}

	// Draw the game background and the flaps.
	private void drawPlayfield(Graphics g) {
		// Yellow background with the logo at the top right, shared by every screen that calls
		// this.
		g.setColor(0xffff00);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(CatFlaps.stinkyLogImage, getWidth(), 0, Graphics.RIGHT|Graphics.TOP);
		// Flaps and cats are drawn only during play and on the final score screen; other screens
		// get just the background.
		if (CatFlaps.gameState == 3 || CatFlaps.gameState == 4) {
			for (int i = 0; i < 9; i++) {
				if (catHeight[i] > 0) {
					g.drawImage(CatFlaps.flapOpenImage, CatFlaps.columnX[holeColumn[i]], CatFlaps.rowY[holeRow[i]], Graphics.HCENTER|Graphics.BOTTOM);
				} else {
					g.drawImage(CatFlaps.flapClosedImage, CatFlaps.columnX[holeColumn[i]], CatFlaps.rowY[holeRow[i]], Graphics.HCENTER|Graphics.BOTTOM);
				}
				// A cat is drawn while it can be hit or is still above its flap; a cat in state 0
				// at height 0 was spawned this tick.
				if (catState[i] == 0 || catHeight[i] > 0) {
					// The cat is centred 3 pixels left of the flap centre, and its bottom line is
					// 10 pixels above the flap's bottom; with columnX 40 and rowY 100 this gives
					// 37 and 90, a clip 93 pixels tall, and a full-height cat top at 64.
					int catLeft = CatFlaps.columnX[holeColumn[i]] - 3;
					int catBottomY = CatFlaps.rowY[holeRow[i]] - 10;
					// Clip to only cover the flap above the cat.
					g.setClip(0, 0, getWidth(), catBottomY + 3);
					// Draw the flap below the clip area. Imprecise, but it works.
					int flapY = catBottomY - 4;
					// Draw the cat over the flap, clipped along the flap opening.
					int catY = catBottomY - catHeight[i];
					// A hit cat is drawn without the key label, so only cats that can still score
					// show a number to press.
					if (catState[i] == 2) {
						g.drawImage(CatFlaps.catImages[catImageIndex[i]], catLeft, catY, Graphics.HCENTER|Graphics.TOP);
					} else {
						g.drawImage(CatFlaps.catImages[catImageIndex[i]], catLeft, catY, Graphics.HCENTER|Graphics.TOP);
						if (catState[i] == 0) {
							// The button sits 8 pixels above the cat's top and carries the slot
							// number i+1, which is the key that hits this cat.
							g.drawImage(CatFlaps.buttonImage, catLeft, catY-8, Graphics.HCENTER|Graphics.TOP);
							CatFlaps.font.drawText(String.valueOf(i+1), catLeft-4, catY-7, g);
						}
					}
					//draw flap top on.
					g.drawImage(CatFlaps.flapOverdrawImage, catLeft+3, flapY, Graphics.HCENTER|Graphics.TOP);
					// Remove the clip area.
					g.setClip(0, 0, getWidth(), getHeight());
				}
			}
		}
	}

	// Paint all graphics to the back buffer, then to the screen.
    public final void paint(Graphics g) {
		// Full screen mode is requested on every frame.
		setFullScreenMode(true);
		// Resets the back buffer clip, because the flap and menu-cat drawing narrow it.
		backGraphics.setClip(0, 0, CatFlaps.screenWidth, CatFlaps.screenHeight);

		// Splash screen.
		if (CatFlaps.gameState == 17) {
			// Sound prompt: '*' with the yes icon at bottom left enables sound, and '#' with the
			// no icon at bottom right declines it.
			drawPlayfield(backGraphics);
			backGraphics.drawImage(CatFlaps.titleImage, titleX, titleY, Graphics.HCENTER|Graphics.TOP);
			CatFlaps.font.highlighted = true;
			CatFlaps.font.drawText("Use Sound?", centerX, menuOffsetY+10, backGraphics);
			CatFlaps.font.drawText("* - Yes", centerX, menuOffsetY+25, backGraphics);
			CatFlaps.font.drawText("# - No", centerX, menuOffsetY+35, backGraphics);
			CatFlaps.font.highlighted = false;
			backGraphics.drawImage(CatFlaps.yesImage, 1+CatFlaps.asterImage.getWidth(), CatFlaps.screenHeight-CatFlaps.yesImage.getHeight()-1, Graphics.LEFT|Graphics.TOP);
			backGraphics.drawImage(CatFlaps.asterImage, 0, CatFlaps.screenHeight-CatFlaps.yesImage.getHeight()-1, Graphics.LEFT|Graphics.TOP);
			backGraphics.drawImage(CatFlaps.noImage, CatFlaps.screenWidth-CatFlaps.noImage.getWidth()-1-CatFlaps.hashImage.getWidth(), CatFlaps.screenHeight-CatFlaps.noImage.getHeight()-1, Graphics.LEFT|Graphics.TOP);
			backGraphics.drawImage(CatFlaps.hashImage, CatFlaps.screenWidth-CatFlaps.hashImage.getWidth(), CatFlaps.screenHeight-CatFlaps.noImage.getHeight()-1, Graphics.LEFT|Graphics.TOP);
		}

		// Draw the score panel and cats.
		if (CatFlaps.gameState == 3) {
			// Draw background image.
			drawPlayfield(backGraphics);
			// Draw score.
			CatFlaps.font.drawText(String.valueOf(CatFlaps.pendingScore), 1, 1, backGraphics);
			// Draw time remaining.
			CatFlaps.font.large = true;
			// Time is shown in whole seconds by integer division: 300 ticks shows 30 and 9 ticks
			// shows 0.
			CatFlaps.font.drawText(String.valueOf(timeLeft/10), CatFlaps.screenWidth-1, 1, backGraphics);
			CatFlaps.font.large = false;
		}

		// Draw the frontend pane.
		if (CatFlaps.gameState == 1 || CatFlaps.gameState == 2) {
			// Draw background image.
			drawPlayfield(backGraphics);
			// The menu cat peeks from a flap at the bottom left; the clip at screenHeight-7 hides
			// the part of the cat below the opening.
			int catBottomY = CatFlaps.screenHeight - 14;
			backGraphics.drawImage(CatFlaps.flapOpenImage, 1, CatFlaps.screenHeight, Graphics.LEFT|Graphics.BOTTOM);
			// Clip drawing of the cat image.
			backGraphics.setClip(0, 0, getWidth(), CatFlaps.screenHeight - 7);
			backGraphics.drawImage(CatFlaps.catImages[CatFlaps.menuCatIndex], 17, CatFlaps.screenHeight - 35, Graphics.HCENTER|Graphics.TOP);
			backGraphics.setClip(0, 0, getWidth(), getHeight());
			backGraphics.drawImage(CatFlaps.flapOverdrawImage, 1, catBottomY, Graphics.LEFT|Graphics.TOP);
			backGraphics.drawImage(CatFlaps.titleImage, titleX, titleY, Graphics.HCENTER|Graphics.TOP);
			//draw menu
			if (CatFlaps.gameState == 1) {
				// Set up shaded font drawing
				CatFlaps.font.highlighted = true;

				// baseY is the larger of menuOffsetY and menuBaseY, e.g. 74 on a 208-pixel screen
				// and 42 on a 120-pixel one.
				int baseY;
				if (menuOffsetY > menuBaseY)
					baseY = menuOffsetY;
				else
					baseY = menuBaseY;
				// Draw the text background.
				if (selectedItem != -1) {
					backGraphics.setColor(0x212121);
					// The box reaches 2 pixels outside the text on each side and is 11 pixels
					// tall, filling the 10-pixel row spacing.
					backGraphics.fillRect(menuX[selectedItem]-2, menuYs[selectedItem]+baseY-2, menuWidths[selectedItem]+4, 11);
					backGraphics.setColor(0xc8ffc8);
					backGraphics.drawRect(menuX[selectedItem]-2, menuYs[selectedItem]+baseY-2, menuWidths[selectedItem]+4, 11);
				} else {
					backGraphics.setColor(0x212121);
					// The Continue box is 68 pixels wide starting at centerX-34, one row above the
					// first item.
					backGraphics.fillRect(centerX-32-2, baseY-2-10, 68, 11);
					backGraphics.setColor(0xc8ffc8);
					backGraphics.drawRect(centerX-32-2, baseY-2-10, 68, 11);
				}
				
				// Draw the main menu text.
				for(int i=0; i<menuLabels.length; i++)
					CatFlaps.font.drawText(menuLabels[i], centerX, menuYs[i]+baseY, backGraphics);
				if (continueEnabled && CatFlaps.gameState == 1) {
					CatFlaps.font.drawText(continueLabel, centerX, baseY-10, backGraphics);
				}
				CatFlaps.font.highlighted = false;
			}
			if (CatFlaps.gameState == 2) {
				// Set up shaded font drawing
				CatFlaps.font.highlighted = true;
				CatFlaps.font.drawText("Number of Players:", centerX, menuOffsetY+10, backGraphics);
				CatFlaps.font.drawText("Press 1, 2, 3 or 4", centerX, menuOffsetY+20, backGraphics);
				CatFlaps.font.highlighted = false;
			}
		}

		// Draw the button on the screen.
		if (CatFlaps.gameState == 1) {
			// The centre button labelled 5 marks that key as a fire shortcut in the menu.
			backGraphics.drawImage(CatFlaps.buttonImage, CatFlaps.screenWidth>>1, CatFlaps.screenHeight-12, Graphics.HCENTER|Graphics.TOP);
			CatFlaps.font.highlighted = true;
			CatFlaps.font.drawText("5", (CatFlaps.screenWidth>>1)-1, CatFlaps.screenHeight-11, backGraphics);
			CatFlaps.font.highlighted = false;
		}

		// Draw the credits.
		if (CatFlaps.gameState == 12) {
			// Draw background image.
			drawPlayfield(backGraphics);
			// Display credits.
			CatFlaps.font.highlighted = true;
			CatFlaps.font.drawText("Design, Code:", centerX, menuOffsetY - 10, backGraphics);
			CatFlaps.font.drawText("Alex Reed", centerX, menuOffsetY - 1, backGraphics);
			CatFlaps.font.drawText("Concept, GFX: Tom/Anna", centerX, menuOffsetY + 10, backGraphics);
			CatFlaps.font.drawText("Pixel Bites Logo: Sam", centerX, menuOffsetY + 21, backGraphics);
			CatFlaps.font.drawText("Sound: Tonebox", centerX, menuOffsetY + 32, backGraphics);
			CatFlaps.font.drawText("Copyright 2006", centerX, menuOffsetY + 45, backGraphics);
			CatFlaps.font.drawText("www.pixelbites.example", centerX, menuOffsetY + 55, backGraphics);
			CatFlaps.font.highlighted = false;
		}

		// Draw the help text.
		if (CatFlaps.gameState == 11) {
			// Draw background image.
			drawPlayfield(backGraphics);
			// Display the help text.
			CatFlaps.font.highlighted = true;
			// Help lines are laid out 10 pixels above menuOffsetY; the matching += 10 after the
			// switch restores it, and without it every later frame and screen would drift upward.
			menuOffsetY -= 10;
			switch (helpPage) {
				case 0:
					CatFlaps.font.drawText("Cats everywhere...", centerX, menuOffsetY, backGraphics);
					CatFlaps.font.drawText("They're trying to", centerX, menuOffsetY + 20, backGraphics);
					CatFlaps.font.drawText("sneak in!", centerX, menuOffsetY + 30, backGraphics);
					CatFlaps.font.drawText("You gotta stop them!", centerX, menuOffsetY + 50, backGraphics);
				break;
				case 1:
					CatFlaps.font.drawText("Cats pop out", centerX, menuOffsetY, backGraphics);
					CatFlaps.font.drawText("of the flaps.", centerX, menuOffsetY + 10, backGraphics);
					CatFlaps.font.drawText("Press the number", centerX, menuOffsetY + 30, backGraphics);
					CatFlaps.font.drawText("above their head", centerX, menuOffsetY + 40, backGraphics);
					CatFlaps.font.drawText("as soon as you", centerX, menuOffsetY + 50, backGraphics);
					CatFlaps.font.drawText("see them!", centerX, menuOffsetY + 60, backGraphics);
				break;
				case 2:
					CatFlaps.font.drawText("You need lightening", centerX, menuOffsetY, backGraphics);
					CatFlaps.font.drawText("reactions to compete", centerX, menuOffsetY + 10, backGraphics);
					CatFlaps.font.drawText("in the online high-", centerX, menuOffsetY + 20, backGraphics);
					CatFlaps.font.drawText("score tables from", centerX, menuOffsetY + 30, backGraphics);
					CatFlaps.font.drawText("www.hiscores.example", centerX, menuOffsetY + 45, backGraphics);
				break;
				case 3:
					CatFlaps.font.drawText("You get 30 seconds", centerX, menuOffsetY, backGraphics);
					CatFlaps.font.drawText("to stop as many", centerX, menuOffsetY + 10, backGraphics);
					CatFlaps.font.drawText("cats as you can!", centerX, menuOffsetY + 20, backGraphics);
					CatFlaps.font.drawText("Up to 4 players", centerX, menuOffsetY + 40, backGraphics);
					CatFlaps.font.drawText("can take turns in", centerX, menuOffsetY + 50, backGraphics);
					CatFlaps.font.drawText("a mini competition!", centerX, menuOffsetY + 60, backGraphics);
				break;
				case 4:
					CatFlaps.font.drawText("Based on original", centerX, menuOffsetY, backGraphics);
					CatFlaps.font.drawText("Cats in a Flap", centerX, menuOffsetY+10, backGraphics);
					CatFlaps.font.drawText("Flash Game.", centerX, menuOffsetY+20, backGraphics);
					CatFlaps.font.drawText("Look out for more", centerX, menuOffsetY + 40, backGraphics);
					CatFlaps.font.drawText("Pixel Bites!", centerX, menuOffsetY+50, backGraphics);
				break;
				case 5:
					CatFlaps.font.drawText("Version 1.1", centerX, menuOffsetY, backGraphics);
					CatFlaps.font.drawText("MIDP2 Generic build", centerX, menuOffsetY+10, backGraphics);
					CatFlaps.font.drawText("For help, see", centerX, menuOffsetY+35, backGraphics);
					CatFlaps.font.drawText("www.helpdesk.example", centerX, menuOffsetY + 45, backGraphics);
					CatFlaps.font.drawText("Copyright 2006", centerX, menuOffsetY+55, backGraphics);
				break;
			}
			menuOffsetY += 10;
			// The prompt sits at menuOffsetY+69, the same place as on the top scores screen.
			CatFlaps.font.drawText("Press Fire", centerX, menuOffsetY + 69, backGraphics);
			CatFlaps.font.highlighted = false;
		}

		// Draw the top scores.
		if (CatFlaps.gameState == 10) {
			// Draw background image.
			drawPlayfield(backGraphics);
			// Display the score table.
			CatFlaps.font.highlighted = true;
			// The score table is shifted up by 5 pixels and restored after it is drawn, like the
			// help text.
			menuOffsetY -= 5;
			CatFlaps.font.drawText("Top Scores", centerX, menuOffsetY-5, backGraphics);
			for (int i = 0; i < 5; i++) {
				// Shows the first five names and scores from CatFlaps, one per 10-pixel row.
				CatFlaps.font.drawText(CatFlaps.topNames[i]+"   "+CatFlaps.topScores[i], centerX, menuOffsetY+10+i*10, backGraphics);
			}
			menuOffsetY += 5;
			CatFlaps.font.drawText("Press Fire", centerX, menuOffsetY + 69, backGraphics);
		}

		// Final score updates.
		if (CatFlaps.gameState == 4) {
			// Draw background image.
			drawPlayfield(backGraphics);
			backGraphics.drawImage(CatFlaps.gameOverImage, titleX, titleY, Graphics.HCENTER|Graphics.TOP);
			CatFlaps.font.highlighted = true;
			CatFlaps.font.drawText("Final Score", centerX, menuOffsetY + 10, backGraphics);
			CatFlaps.font.drawText(String.valueOf(CatFlaps.pendingScore), centerX, menuOffsetY + 20, backGraphics);
			// updateGame has already advanced currentPlayer, so this names the next player; with
			// two players, after player 1's turn it reads "Player 2 Next".
			if (currentPlayer <= playerCount && playerCount > 1) {
				CatFlaps.font.drawText("Player "+String.valueOf(currentPlayer)+" Next", centerX, menuOffsetY + 35, backGraphics);
			}
			// After the last turn of a multiplayer game, the winner is shown followed by one line
			// per player.
			if (currentPlayer > playerCount && playerCount > 1) {
				CatFlaps.font.drawText("Player "+String.valueOf(winner)+" Wins!", centerX, menuOffsetY + 35, backGraphics);
				for (int i = 0; i < playerCount; i++) {
					CatFlaps.font.drawText("P"+String.valueOf(i+1)+" : "+String.valueOf(playerScores[i]), centerX, menuOffsetY + 50+i*10, backGraphics);
				}
			}
			CatFlaps.font.highlighted = false;
		}

		// Draw the upload screen.
        if (CatFlaps.gameState == 14) {
			// Draw background image.
			drawPlayfield(backGraphics);
			// Display upload message.
			CatFlaps.font.highlighted = true;
			CatFlaps.font.drawText("Uploading...", centerX, menuOffsetY, backGraphics);
			CatFlaps.font.highlighted = false;
		}

		// Fill the area below the splash screen.
		if (CatFlaps.gameState == 9 && getHeight() > CatFlaps.screenHeight) {
			g.setClip(0, CatFlaps.screenHeight - 1, getWidth(), getHeight() - CatFlaps.screenHeight + 1);
			if (CatFlaps.splashIndex == 1) {
				g.setColor(0xff6bff);
			} else {
				g.setColor(0xffffff);
			}
			g.fillRect(0, CatFlaps.screenHeight - 1, getWidth(), getHeight() - CatFlaps.screenHeight + 1);
			g.setClip(0, 0, getWidth(), getHeight());
		}

		// Draw the soft key icons.
        if (screenState > 0) {
			// Icon screenState-1 is drawn left of the hash image at the bottom right, each with a
			// 1-pixel margin.
			backGraphics.drawImage(CatFlaps.iconImages[screenState-1], getWidth() - (CatFlaps.iconImages[screenState-1].getWidth()+1) - CatFlaps.hashImage.getWidth(), getHeight() - (CatFlaps.iconImages[screenState-1].getHeight()+1), Graphics.LEFT|Graphics.TOP);
			// Draw the hash key image beside it.
			backGraphics.drawImage(CatFlaps.hashImage, getWidth()-CatFlaps.hashImage.getWidth(), getHeight() - (CatFlaps.hashImage.getHeight()+1), Graphics.LEFT|Graphics.TOP);
		}
		// Copies the finished frame to the screen in one step.
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
    }

	// Main update function. Called every frame to update all objects and manage the processor.
    public final void updateGame() {
		// Splash screen sequence.
		if (CatFlaps.gameState == 9) {
			// Each splash stays for splashFramesLeft frames, reset to 30 (about 3 seconds); when
			// splashIndex reaches 3 the sound prompt follows.
			if (--CatFlaps.splashFramesLeft == 0) {
				if (++CatFlaps.splashIndex == 3) {
					CatFlaps.gameState = 17;
				} else {
					// Update the background images.
					CatFlaps.splashFramesLeft = 30;
					try {
						CatFlaps.splashImage = Image.createImage(CatFlaps.imagePaths[CatFlaps.splashIndex]);
					} catch (Exception ignored) {
					}
					if (CatFlaps.splashIndex == 1) {
						backGraphics.setColor(0xff6bff);
					} else {
						backGraphics.setColor(0xffffff);
					}
					// The splash is drawn once into the back buffer; paint does not redraw the
					// buffer in state 9, so the image stays until the next step.
					backGraphics.fillRect(0, 0, CatFlaps.screenWidth, CatFlaps.screenHeight);
					backGraphics.drawImage(CatFlaps.splashImage, CatFlaps.screenWidth>>1, CatFlaps.screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
					// Drops the image reference once it has been drawn, since the back buffer
					// holds the pixels.
					CatFlaps.splashImage = null;
				}
			}
		}
		if (CatFlaps.gameState == 3) {
			// Move cats.
			updateCats();

			// Counts down without going below 0, so the end-of-turn block runs once and the state
			// changes to 4 within that block.
			if (timeLeft > 0) {
				timeLeft--;
			}

			if (timeLeft == 0) {
				// Hiding the soft key icon means '#' does nothing on the score screen.
				screenState = 0;
				// Cats still rising are made to sink, so they can no longer be hit once time is
				// up.
				for (int i = 0; i < 9; i++) {
					if (catState[i] == 0) {
						catState[i] = 1;
					}
				}
				CatFlaps.gameState = 4;
				CatFlaps.vibrate(500);
				if (currentPlayer <= playerCount) {
                    // Stores the turn's score in the 1-based player's slot before moving on to the
                    // next player.
                    playerScores[currentPlayer-1] = CatFlaps.pendingScore;
				}
				currentPlayer++;
				// Entered only after the last player's turn, when currentPlayer has passed
				// playerCount.
				if (currentPlayer > playerCount) { // Find the winner of the multiplayer mode.
					if (playerCount == 1) {
						// With one player, the best score is simply that player's score.
						bestScore = CatFlaps.pendingScore;					
					} else {
						bestScore = playerScores[0];
					}
                    winner = 1;
					if (playerCount > 1) {
						for (int i = 1; i < playerCount; i++) {
							// The >= lets a later player win a tie; with scores 7, 9, 9 the winner
							// is player 3.
							if (playerScores[i] >= bestScore) {
								bestScore = playerScores[i];
								winner = i+1;
							}
						}
					}
					// A finished game cannot be continued, and the menu opens on Start Game.
					continueEnabled = false;
					selectedItem = 0;
				}
				// Starts the 30-tick delay before fire is accepted on the score screen.
				elapsedTicks = 0;
			} else {
				// Besides the spawns on hits and on an empty field, one timed cat appears every 20
				// ticks (about 2 s): below 280, then below 260, and so on.
				if (timeLeft < nextSpawnAt) {
					spawnCat();
					nextSpawnAt -= 20;
				}
			}
		}

		// Catch the final state to deactivate the possibility of jabbing immmediately.
		if (CatFlaps.gameState == 4) {
			// Cats keep sinking on the score screen while the delay counts up.
			elapsedTicks++;
			updateCats();
		}

		repaint();

		// Get current time when the screen update is finished.
		frameTime = System.currentTimeMillis();
		
		// Sleep until shortly before the next frame is due.
		long pauseTime = nextFrameTime - frameTime - 10;
		
		// If we are going to sleep less than 10ms, "arbitrarily" choose 10ms sleep.
		if (pauseTime < 10)
			pauseTime = 10;
		
		try {
			Thread.sleep(pauseTime);
		} catch(Exception e) { }

		// The next frame is due 100ms from now.
		nextFrameTime = System.currentTimeMillis() + 100;
		
		// Give other threads some time.
		Thread.yield();

		// Forces the queued repaint to run before updateGame returns.
		serviceRepaints();

	}

	// User input.
    public final void keyPressed(int keyCode) {
		// With an icon shown, '#' or the right soft key exits from the menu, returns to the menu
		// from screens showing icon 2, and leaves play for the menu with Continue selected for
		// icon 3; the sound prompt is excluded because it handles that key below.
		if ((keyCode == rightSoftKey || keyCode == '#') && screenState != 0 && CatFlaps.gameState != 17) {
			if (CatFlaps.gameState == 1) {
				CatFlaps.exitRequested = true;
			} else {
				if (screenState == 2) {
					// A new menu cat, 0 to 3, is picked each time the menu is re-entered.
					CatFlaps.menuCatIndex = CatFlaps.random.nextInt() & 3;
					CatFlaps.gameState = 1;
					screenState = 1;
				}
				if (screenState == 3) {
					CatFlaps.gameState = 1;
					continueEnabled = true;
					selectedItem = -1;
					screenState = 1;
				}
			}
		}

		// Declining sound keeps "Sound: Off" but still shows the vibrate setting held in CatFlaps.
		if ((keyCode == rightSoftKey || keyCode == '#') && CatFlaps.gameState == 17) {
			CatFlaps.soundEnabled = false;
			if (CatFlaps.vibrateEnabled == true) {
				menuLabels[5] = "Vibrate: On";
			}
			CatFlaps.gameState = 1;
			screenState = 1;
		}

		// Decide on the sound option.
		if ((keyCode == leftSoftKey || keyCode == '*') && CatFlaps.gameState == 17) {
			CatFlaps.soundEnabled = true;
			playTitleMusic();
			menuLabels[4] = "Sound: On";
			if (CatFlaps.vibrateEnabled == true) {
				menuLabels[5] = "Vibrate: On";
			}			
			CatFlaps.gameState = 1;
			screenState = 1;
		}

		// Use keys to smash cats...
		if (CatFlaps.gameState == 3) {
			// Digits 1–9 hit slots 0–8, matching the keypad layout of holeRow and holeColumn.
			switch (keyCode) {
				case '1':
					whackCat(0);
				break;
				case '2':
					whackCat(1);
				break;
				case '3':
					whackCat(2);
				break;
				case '4':
					whackCat(3);
				break;
				case '5':
					whackCat(4);
				break;
				case '6':
					whackCat(5);
				break;
				case '7':
					whackCat(6);
				break;
				case '8':
					whackCat(7);
				break;
				case '9':
					whackCat(8);
				break;
			}
		}

		// Number of players choose.
		if (CatFlaps.gameState == 2) {
			// This block runs before the fire handling, and startGame switches to state 3, so the
			// same key is not handled again below; the '5' that chose Start Game moves to state 2
			// only after this block has run, so it cannot also pick a player count.
			switch (keyCode) {
				case '1':
					playerCount = 1;
					currentPlayer = 1;
					resetPlayerScores();
					startGame();
				break;
				case '2':
					playerCount = 2;
					currentPlayer = 1;
					resetPlayerScores();
					startGame();
				break;
				case '3':
					playerCount = 3;
					currentPlayer = 1;
					resetPlayerScores();
					startGame();
				break;
				case '4':
					playerCount = 4;
					currentPlayer = 1;
					resetPlayerScores();
					startGame();
				break;
			}
		}

		// Handle Menu navigation in the main menu.
		if ((getGameAction(keyCode) == UP || keyCode == '2') && CatFlaps.gameState == 1) {
			selectedItem--;
			if (!continueEnabled) {
				if (selectedItem < 0) {
					selectedItem = menuLabels.length - 1;
				}
			} else {
				if (selectedItem < -1) {
					selectedItem = menuLabels.length - 1;
				}
			}
		}
		// Moving down past Exit wraps to Start Game, or to Continue when it is shown.
		if ((getGameAction(keyCode) == DOWN || keyCode == '8') && CatFlaps.gameState == 1) {
			selectedItem++;
			if (selectedItem == menuLabels.length) {
				if (!continueEnabled) {
					selectedItem = 0;
				} else {
					selectedItem = -1;
				}
			}
		}

		if (getGameAction(keyCode) == LEFT) {
		}
		if (getGameAction(keyCode) == RIGHT) {
		}

		// Handle Menu activation of various options.
		if (keyCode == '5' || getGameAction(keyCode) == FIRE) {
			if (CatFlaps.gameState == 12) { // Credits screen
				CatFlaps.menuCatIndex = CatFlaps.random.nextInt() & 3;
				CatFlaps.gameState = 1;
				screenState = 1;
				return;
			}
			if (CatFlaps.gameState == 1) {
				// Help does not return here, but the later checks all test other selections, so
				// none of them runs.
				if (selectedItem == 1) { // help
					CatFlaps.gameState = 11;
					helpPage = 0;
					screenState = 2;
				}
				// Start game
				if (selectedItem == 0) {
					CatFlaps.gameState = 2;
					screenState = 2;
					return;
				}
				if (selectedItem == 6) { // Exit function using Fire
					CatFlaps.gameState = 19;
					return;
				}
				if (selectedItem == 4) { // Sound: On/Off
					if (CatFlaps.soundEnabled == true) {
						CatFlaps.soundEnabled = false;
						menuLabels[4] = "Sound: Off";
						stopSong();
					} else {
						CatFlaps.soundEnabled = true;
						menuLabels[4] = "Sound: On";
						playTitleMusic();
					}
					return;
				}
				if (selectedItem == 5) { // Vibrate: On/Off
					if (CatFlaps.vibrateEnabled == true) {
						CatFlaps.vibrateEnabled = false;
						menuLabels[5] = "Vibrate: Off";
					} else {
						CatFlaps.vibrateEnabled = true;
						menuLabels[5] = "Vibrate: On";
					}
					return;
				}
				if (selectedItem == 3) { //credits
					CatFlaps.gameState = 12;
					screenState = 2;
					return;
				}
				if (selectedItem == -1) { // Continue
					CatFlaps.gameState = 3;
					screenState = 3;
					playGameMusic();
					return;
				}
				if (selectedItem == 2) { // Top scores
					helpPage = 0;
					CatFlaps.gameState = 10;
					screenState = 2;
					return;
				}
			} else {
				if (CatFlaps.gameState == 4) { // Final score fire
					// Only let this be used after a short delay.
					if (elapsedTicks >= 30) {
						// Multiplayer mode - loop back to continue the game if we are not done yet.
						if (currentPlayer <= playerCount) {
							// More players remain, so the next turn starts with a fresh board and
							// timer.
							startGame();
						} else {
							// The best score is passed on through pendingScore before moving to
							// state 13.
							CatFlaps.pendingScore = bestScore;
                            CatFlaps.gameState = 13;
						}
					}
					return;
				}
				if (CatFlaps.gameState == 3) { // Game fire doesn't do anything - jab number.
					return;
				}
				if (CatFlaps.gameState == 10) { // Top scores basic return
					CatFlaps.menuCatIndex = CatFlaps.random.nextInt() & 3;
					CatFlaps.gameState = 1;
					helpPage = 0;
					screenState = 1;
					return;
				}

				if (CatFlaps.gameState == 11) { // Help screen has several pages.
					// Fire steps through help pages 0 to 5 and returns to the menu after the last
					// one.
					if (helpPage < 5) {
						helpPage++;
					} else {
						CatFlaps.menuCatIndex = CatFlaps.random.nextInt() & 3;
						CatFlaps.gameState = 1;
						helpPage = 0;
						screenState = 1;
					}
					return;
				}
			}
		}
	}

	/**
	 * Held keys do nothing beyond the first press.
	 */
	public final void keyRepeated(int keyCode) {
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	// Populate the particle array.
	private void initParticles() {
		// Creates every particle up front, so the pool never holds null entries.
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Particle();
		}
		particleIndex = 0;
	}

	// Detect the correct keys to activate soft key buttons.
	public final void detectSoftKeys() {
		// -6 and -7 are the defaults, kept when none of the probes below finds anything.
		leftSoftKey = -6;
		rightSoftKey = -7;
		try {
			// If this vendor class loads, -1 and -4 are used and probing stops.
			Class.forName("com.siemens.mp.game.Light");
			leftSoftKey = -1;
			rightSoftKey = -4;
			return;
		} catch (ClassNotFoundException eClassNotFound) {
			try {
				// If this other vendor class loads, the name of key -21 decides between -21/-22
				// and 21/22, and probing stops.
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					leftSoftKey = -21;
					rightSoftKey = -22;
				} else {
					leftSoftKey = 21;
					rightSoftKey = 22;
				}
				return;
			} catch (ClassNotFoundException eClassNotFound2) {
				try {
					// Neither vendor class is present: key names 21 and -6 are checked, and the -6
					// match wins if both name a soft key.
					if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
						leftSoftKey = 21;
						rightSoftKey = 22;
					}
					if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
						leftSoftKey = -6;
						rightSoftKey = -7;
					}

				} catch (Exception e3) {
				}
			}
			// Runs only when neither vendor class loaded; each code from -127 to 126 whose name
			// contains SOFT and "1" becomes the left key, and "2" the right key; later matches
			// override earlier ones, and a code whose name lookup throws resets both to the
			// defaults while the scan continues.
			for (int i = -127; i < 127; i++) {
				try {
					if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
						if (getKeyName(i).indexOf("1") >= 0) {
							leftSoftKey = i;
						}
						if (getKeyName(i).indexOf("2") >= 0) {
							rightSoftKey = i;
						}
					}
				} catch (Exception e) {
					leftSoftKey = -6;
					rightSoftKey = -7;
				}
			}
		}
	}

	/**
	 * Plays only when sound has been enabled, reloading the tune each time.
	 */
	private void playTitleMusic() {
		if (CatFlaps.soundEnabled == true) {
			loadSong("/res/sounds/sharktune");
			// realize and prefetch block until done, so this wait normally ends at once; a failed
			// load also counts as ready.
			while(!isSongReady()) {}
			if (soundOn && player != null) {
				try {
					player.start();
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	/**
	 * Stops any playing tune first, then plays the tune once via loop count 1.
	 */
	private void playGameMusic() {
		if (CatFlaps.soundEnabled == true) {
			stopSong();
			loadSong("/res/sounds/sharktune");
			while(!isSongReady()) {}
			if (soundOn && player != null) {
				try {
					player.setLoopCount(1);
					player.start();
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	private void loadSong(String songName) {
		// If there is a current song, stop it and close it.
		if (player != null) {
			stopSong();
			while (player.getState() == Player.STARTED) {
			}
			player.close();
			player = null;
		}

		// Assumes success; the catch clears it so that playback is skipped when the load fails.
		soundOn = true;

		try {
			// The resource name is given without its extension, and ".mid" is appended here.
			player = Manager.createPlayer(this.getClass().getResourceAsStream(songName + ".mid"), "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			soundOn = false;
		}
	}

	// Check that the loaded song is ready to play.
	private boolean isSongReady() {
		// No player, or a failed load, counts as ready so the callers' wait loops end.
		if (!soundOn || player == null) {
			return true;
		}
		if (player.getState() == Player.PREFETCHED) {
			return true;
		} else {
			return false;
		}
	}

	public final void stopSong() {
		// Stops only a started player; a prefetched one is left ready to start again.
		if (soundOn && player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}
}
