import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Turns of the game, one player or several, left and resumed, through the real MIDlet's keys.
 */
public class TurnTest {

	@Test
	public void aTurnScoresHitsForThirtySeconds() throws Exception {
		Phone.menu();
		long start = System.currentTimeMillis();
		Phone.play(1);
		int slot = Phone.hitCat();
		// One hit scores one point.
		assertEquals(1, CatFlaps.pendingScore);
		assertEquals(2, Phone.ints("catState")[slot]);
		// The hit cat is in state 2. Pressing its key again scores nothing.
		Phone.key('1' + slot);
		assertEquals(1, CatFlaps.pendingScore);
		Phone.waitFor(() -> {
			for (int i = 0; i < 9; i++) {
				// A cat in state 1 showing early in the turn scores nothing when pressed.
				if (Phone.intValue("timeLeft") > 20 && Phone.ints("catState")[i] == 1 && Phone.ints("catHeight")[i] > 0) {
					Phone.canvas().keyPressed('1' + i);
					return true;
				}
			}
			return false;
		});
		assertEquals(1, CatFlaps.pendingScore);

		// 300 frames of about 100 ms, so the turn lasts more than 25 seconds.
		Phone.waitFor(() -> CatFlaps.gameState == 4);
		// 300 frames of about 100 ms each.
		assertTrue(System.currentTimeMillis() - start > 25000);
		Phone.showing("Final Score");
		Phone.fire();
		// Fire before the delay is ignored, so the final score stays.
		assertEquals(4, CatFlaps.gameState);
		Phone.afterTurn();
		// One point beats no entry of the table: straight back to the menu.
		Phone.waitFor(() -> CatFlaps.gameState == 1);
		// A turn that ran to its end leaves nothing to continue.
		assertFalse(Phone.canvas().continueEnabled);
	}

	@Test
	public void playersTakeTurnsAndALaterPlayerWinsATie() throws Exception {
		Phone.menu();
		Phone.play(2);
		// Both players score 11. In a tie, the later player wins.
		for (int i = 0; i < 11; i++) {
			Phone.hitCat();
		}
		Phone.endTurn();
		Phone.showing("Player 2 Next");
		Phone.afterTurn();
		assertEquals(3, CatFlaps.gameState);
		// Each player's turn starts from zero.
		assertEquals(0, CatFlaps.pendingScore);
		for (int i = 0; i < 11; i++) {
			Phone.hitCat();
		}
		Phone.endTurn();
		Phone.showing("Player 2 Wins!");
		Phone.showing("P1 : 11");
		Phone.showing("P2 : 11");
		Phone.afterTurn();
		// 11 beats the last entry of the table.
		Form form = Phone.form("Top Score");
		assertEquals("Position 5", form.get(1).getLabel());
		// The winner's score of 11 enters the table.
		assertEquals(11, Phone.field(CatFlaps.class, Phone.midlet, "currentScore"));
	}

	@Test
	public void leavingATurnKeepsItForContinue() throws Exception {
		FlapGameCanvas canvas = Phone.menu();
		Phone.play(1);
		Phone.hitCat();
		Phone.key('#');
		assertEquals(1, CatFlaps.gameState);
		assertEquals(-1, canvas.selectedItem);
		Phone.showing("Continue");
		int timeLeft = Phone.intValue("timeLeft");
		Phone.sleep(500);
		// The timer stands still while the menu shows.
		assertEquals(timeLeft, Phone.intValue("timeLeft"));
		Phone.fire();
		assertEquals(3, CatFlaps.gameState);
		assertEquals(1, CatFlaps.pendingScore);
		// A new turn would start again from 300.
		assertTrue(Phone.intValue("timeLeft") <= timeLeft);
	}

	@Test
	public void pausingAndHidingWaitMidTurn() throws Exception {
		FlapGameCanvas canvas = Phone.menu();
		Phone.play(1);
		Phone.hitCat();
		MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
		phone.pauseApp();
		// Pausing sets state 16 and stops the timer.
		assertEquals(16, CatFlaps.gameState);
		int timeLeft = Phone.intValue("timeLeft");
		Phone.sleep(500);
		assertEquals(timeLeft, Phone.intValue("timeLeft"));
		phone.startApp();
		assertEquals(3, CatFlaps.gameState);
		Phone.waitFor(() -> Phone.intValue("timeLeft") < timeLeft);
		assertEquals(1, CatFlaps.pendingScore);
		// Paused and resumed at once, while the old loop is still within a frame: one loop goes on.
		phone.pauseApp();
		phone.startApp();
		Phone.sleep(500);
		// Counts the threads running CatFlaps.run: there must be exactly one.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(trace -> java.util.Arrays.stream(trace).anyMatch(frame -> frame.getClassName().equals("CatFlaps") && frame.getMethodName().equals("run"))).count());

		// A call takes the screen, then gives it back.
		Display.getDisplay(Phone.midlet).setCurrent(new Form("Call"));
		// Hiding the canvas pauses the game like pauseApp does, and showing it again resumes it.
		Phone.waitFor(() -> CatFlaps.gameState == 16);
		int hidden = Phone.intValue("timeLeft");
		Phone.sleep(500);
		assertEquals(hidden, Phone.intValue("timeLeft"));
		Display.getDisplay(Phone.midlet).setCurrent(canvas);
		Phone.waitFor(() -> CatFlaps.gameState == 3);
		Phone.waitFor(() -> Phone.intValue("timeLeft") < hidden);
	}
}
