/*
 * Plays a turn to a high score and reaches the upload form through the Phone helpers, then checks
 * that Exit uploads nothing, Ok posts only the newest score, and with no server the game still
 * returns to the menu.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.*;

/**
 * Score upload to the online table after a high score, against the score server stand-in.
 */
public class UploadTest {

	/** Plays a turn with this many hits, Ok on the Top Score form: the upload form. */
	private static Form uploadForm(int hits) throws Exception {
		Phone.play(1);
		for (int i = 0; i < hits; i++) {
			Phone.hitCat();
		}
		Phone.endTurn();
		Phone.afterTurn();
		Phone.form("Top Score");
		Phone.command("Ok");
		Form form = Phone.form("Upload to RumbleX");
		assertEquals(String.valueOf(hits), ((StringItem) form.get(0)).getText());
		assertTrue(form.getTicker().getString().startsWith("Upload your score"));
		return form;
	}

	private static void backToTheMenu() {
		Phone.waitFor(() -> CatFlaps.gameState == 1 && Phone.current() == Phone.canvas());
	}

	@Test
	public void exitSendsNothingThenOkUploadsTheScoreJustMade() throws Exception {
		HttpServer server = ScoreServer.start();
		Phone.menu();
		uploadForm(11);
		Phone.command("Exit");
		backToTheMenu();

		Form form = uploadForm(12);
		((TextField) form.get(1)).setString("Tom & Co");
		Phone.command("Ok");
		assertEquals(14, CatFlaps.gameState);
		backToTheMenu();
		String printed = Phone.printed();
		// The first and last positions are equal only if the text appears at most once, which
		// shows the earlier Exit sent nothing.
		assertEquals(printed.indexOf("Score upload:"), printed.lastIndexOf("Score upload:"));
		assertTrue(printed, printed.contains("Score upload: game=49, level=9, player=user0001, name=Tom & Co, score=12, scoreText=12"));
		server.stop(0);
	}

	@Test
	public void withoutTheServerTheGameComesBack() throws Exception {
		Phone.menu();
		uploadForm(11);
		Phone.command("Ok");
		backToTheMenu();
		assertTrue(Phone.printed().contains("Connection refused"));
	}
}
