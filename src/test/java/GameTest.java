/*
 * Drives the CatFlaps MIDlet through Phone, which swaps in a font that records each drawn text, so
 * Phone.showing can wait for a text and Phone.choose presses '8' until the wanted menu index is
 * selected. Each start ends the previous MIDlet and resets the game's statics, so every test
 * begins with the same table and settings.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The game's start, menu, screens and exit, through the real MIDlet and its canvas keys.
 */
public class GameTest {

	@Test
	public void startShowsTheSplashesThenTheSoundQuestion() throws Exception {
		Phone.start("CatFlaps");
		assertEquals(9, CatFlaps.gameState);
		// gameState stays 9 while splashIndex advances, and changes only at the sound question's
		// state 17.
		Phone.waitFor(() -> CatFlaps.splashIndex == 2);
		assertEquals(9, CatFlaps.gameState);
		Phone.waitFor(() -> CatFlaps.gameState == 17);
		assertNotNull(CatFlaps.asterImage);
		// The printed output is the failure message, so a failing run shows what was printed.
		assertFalse(Phone.printed(), Phone.printed().contains("IOException"));
		// The title is drawn centred on the screen.
		assertEquals(CatFlaps.screenWidth / 2, Phone.canvas().titleX);
	}

	@Test
	public void theFontPlacesTextByItsMode() throws Exception {
		Phone.start("CatFlaps");
		BitmapFont font = new BitmapFont();
		font.load("AB", javax.microedition.lcdui.Image.createImage("/res/font3.png"), 8, 8, true);
		// With spacing 7 under a glyph width of 8, neighbouring glyphs overlap by one pixel, so
		// "AB" covers 7 + 8 = 15 pixels; highlighted at x = 20 it starts at 20 − 14 / 2 = 13.
		font.spacing = 7;
		// Highlighted text is centred on x, large text ends at x, other text starts at x; a
		// character that the map lacks leaves a gap.
		assertEquals(" ".repeat(13) + "#".repeat(15) + " ".repeat(20), drawn(font, "ab", true, false, 20));
		// Large at x = 40, the width 2 × 7 = 14 moves the start to 26, so pixels 26 to 40 are
		// drawn and 7 stay blank.
		assertEquals(" ".repeat(26) + "#".repeat(15) + " ".repeat(7), drawn(font, "ab", false, true, 40));
		// Plain at x = 0, A covers 0 to 7, '~' advances x to 14 without drawing, and B covers 14
		// to 21.
		assertEquals("#".repeat(8) + " ".repeat(6) + "#".repeat(8) + " ".repeat(26), drawn(font, "a~b", false, false, 0));
	}

	/** Draws the text on a white strip 48 pixels wide, and marks its drawn pixels with '#'. */
	private static String drawn(BitmapFont font, String text, boolean highlighted, boolean large, int x) {
		// A new mutable image is all white, so only glyph pixels differ from white.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(48, 8);
		font.highlighted = highlighted;
		font.large = large;
		font.drawText(text, x, 0, image.getGraphics());
		int[] row = new int[48];
		image.getRGB(row, 0, 48, 0, 0, 48, 1);
		StringBuilder marks = new StringBuilder();
		for (int pixel : row) {
			// The mask drops the alpha byte that getRGB returns.
			marks.append((pixel & 0xffffff) == 0xffffff ? ' ' : '#');
		}
		return marks.toString();
	}

	@Test
	public void soundQuestionLeadsToTheMenu() throws Exception {
		// '*' answers the sound question with Yes.
		FlapGameCanvas canvas = Phone.startGame();
		Phone.key('*');
		assertTrue(CatFlaps.soundEnabled);
		assertEquals(1, CatFlaps.gameState);
		Phone.showing("Sound: On");
		// The title music has started.
		assertNotEquals(javax.microedition.media.Player.PREFETCHED, ((javax.microedition.media.Player) Phone.field(FlapGameCanvas.class, canvas, "player")).getState());

		// Phone.menu starts the MIDlet anew and answers No with '#', so sound is off again.
		Phone.menu();
		assertFalse(CatFlaps.soundEnabled);
		Phone.showing("Sound: Off");
		Phone.showing("Vibrate: On");
	}

	@Test
	public void menuMovesWrapsAndToggles() throws Exception {
		FlapGameCanvas canvas = Phone.menu();
		int up = canvas.getKeyCode(Canvas.UP);
		int down = canvas.getKeyCode(Canvas.DOWN);
		// The menu wraps: up from 0 reaches the last item, 6, and down from 6 returns to 0; '8'
		// moves down and '2' up, so from 1 two presses of '2' reach 6.
		Phone.key(up);
		assertEquals(6, canvas.selectedItem);
		Phone.key(down);
		assertEquals(0, canvas.selectedItem);
		Phone.key('8');
		assertEquals(1, canvas.selectedItem);
		Phone.key('2');
		Phone.key('2');
		assertEquals(6, canvas.selectedItem);

		Phone.choose(4);
		assertTrue(CatFlaps.soundEnabled);
		Phone.showing("Sound: On");
		Phone.fire();
		assertFalse(CatFlaps.soundEnabled);
		Phone.showing("Sound: Off");
		Phone.choose(5);
		assertFalse(CatFlaps.vibrateEnabled);
		Phone.showing("Vibrate: Off");
		Phone.fire();
		assertTrue(CatFlaps.vibrateEnabled);
		Phone.showing("Vibrate: On");

		// With Continue shown, the selection passes through it.
		Phone.play(1);
		// '#' leaves the turn for the menu, which selects Continue at -1; wrapping then passes
		// through it between 6 and 0.
		Phone.key('#');
		assertEquals(-1, canvas.selectedItem);
		Phone.key(up);
		assertEquals(6, canvas.selectedItem);
		Phone.key(down);
		assertEquals(-1, canvas.selectedItem);
		Phone.key(down);
		assertEquals(0, canvas.selectedItem);
	}

	@Test
	public void helpCreditsAndTopScores() throws Exception {
		Phone.menu();
		Phone.choose(1);
		assertEquals(11, CatFlaps.gameState);
		String[] pages = {"Cats everywhere...", "Cats pop out", "You need lightening", "You get 30 seconds", "Based on original", "Version 1.1"};
		// Each Fire shows the next help page, and Fire on the last returns to the menu.
		for (int page = 0; page < pages.length; page++) {
			Phone.showing(pages[page]);
			Phone.fire();
		}
		assertEquals(1, CatFlaps.gameState);
		Phone.choose(1);
		// '#' leaves help from its first page.
		Phone.key('#');
		assertEquals(1, CatFlaps.gameState);

		Phone.choose(3);
		assertEquals(12, CatFlaps.gameState);
		Phone.showing("Concept, GFX: Tom/Anna");
		Phone.key('#');
		assertEquals(1, CatFlaps.gameState);

		Phone.choose(2);
		assertEquals(10, CatFlaps.gameState);
		// The second entry set by Phone.start, FlapMaster with 40.
		Phone.showing("FlapMaster   40");
		Phone.key('#');
		assertEquals(1, CatFlaps.gameState);
	}

	@Test
	public void exitSavesTheScoresAndEnds() throws Exception {
		Phone.menu();
		// '#' on the menu ends the MIDlet at once, while menu item 6 opens the Tell a Friend form.
		Phone.key('#');
		Phone.waitFor(Phone::ended);
		byte[] record = org.microemu.MIDletBridge.getRecordStoreManager().openRecordStore("catFlaps", false).getRecord(1);
		// Byte 3 holds 50, and bytes 20 to 29 hold the name "Alex" padded to ten characters, both
		// from the first entry that Phone.start sets.
		assertEquals(73, record.length);
		assertEquals(50, record[3]);
		assertEquals("Alex      ", new String(record, 20, 10));
	}
}
