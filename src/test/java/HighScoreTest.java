import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A best score that enters the top-score table, kept in the record store for the next start.
 */
public class HighScoreTest {

	@Test
	public void aHighScoreTakesItsRankAndIsReadBackOnTheNextStart() throws Exception {
		// The record store is kept in files, in a home of this test's own.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		// With "--rms file" the record store is kept in files under user.home. It lasts into the
		// second start, and the temporary home keeps test runs apart.
		Phone.menu("--rms", "file");
		Phone.choose(4);
		// Sound is turned on and vibrate off, so the restart can show the settings were saved.
		Phone.choose(5);
		assertTrue(CatFlaps.soundEnabled);
		assertFalse(CatFlaps.vibrateEnabled);
		Phone.play(1);
		// A score of 35 falls between 40 and 30: position 3.
		for (int i = 0; i < 35; i++) {
			Phone.hitCat();
		}
		Phone.endTurn();
		Phone.afterTurn();
		Form form = Phone.form("Top Score");
		assertEquals("Position 3", form.get(1).getLabel());
		((TextField) form.get(2)).setString("Tabitha");
		// Without the upload, Ok goes back to the menu.
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, false);
		Phone.command("Ok");
		Phone.waitFor(() -> Phone.current() == Phone.canvas());
		assertEquals(1, CatFlaps.gameState);
		// The old last entry, 10, drops out.
		assertArrayEquals(new int[] {50, 40, 35, 30, 20}, CatFlaps.topScores);
		assertEquals("Tabitha   ", CatFlaps.topNames[2]);
		assertEquals("FlapMaster", CatFlaps.topNames[4]);
		Phone.key('#');
		Phone.waitFor(Phone::ended);

		// Phone.start sets the statics back, so these values can only come from the record store.
		Phone.startGame("--rms", "file");
		assertArrayEquals(new int[] {50, 40, 35, 30, 20}, CatFlaps.topScores);
		assertEquals("Tabitha   ", CatFlaps.topNames[2]);
		assertTrue(CatFlaps.soundEnabled);
		assertFalse(CatFlaps.vibrateEnabled);
	}
}
