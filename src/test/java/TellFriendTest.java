/*
 * Opens the Tell a Friend form from menu item 6, checks its items, sends texts to entered numbers
 * and leaves by its Exit command.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The Tell a Friend form, the game's exit screen: a text message through the phone.
 */
public class TellFriendTest {

	private static Form tellAFriend() throws Exception {
		Phone.menu();
		Phone.choose(6);
		return Phone.form("Tell a Friend");
	}

	@Test
	public void exitFromTheMenuShowsTheForm() throws Exception {
		Form form = tellAFriend();
		assertEquals(4, form.size());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("Send a text message"));
		assertEquals(TextField.PHONENUMBER, ((TextField) form.get(1)).getConstraints());
		assertEquals("Your message :", form.get(2).getLabel());
		assertEquals("Our message :", form.get(3).getLabel());
		assertFalse(Phone.ended());
	}

	@Test
	public void sendTextsTheFriend() throws Exception {
		Form form = tellAFriend();
		((TextField) form.get(1)).setString("0123456");
		((TextField) form.get(2)).setString("MESSAGE");
		Phone.command("Send");
		// The printed line carries the entered number, the player's message and then a fixed
		// invitation.
		Phone.waitFor(() -> Phone.printed().contains("SMS to 0123456: MESSAGE Get Cats in a Flap from http://games.example/sms/cats/"));
		// The form stays shown after sending, so the same message can go to another number.
		assertSame(form, Phone.current());
		((TextField) form.get(1)).setString("0999");
		Phone.command("Send");
		Phone.waitFor(() -> Phone.printed().contains("SMS to 0999: MESSAGE Get Cats"));
	}

	@Test
	public void exitSavesTheScoresAndEnds() throws Exception {
		tellAFriend();
		Phone.command("Exit");
		Phone.waitFor(Phone::ended);
		// Exit on this form also ends the MIDlet and writes the 73-byte score record.
		assertEquals(73, org.microemu.MIDletBridge.getRecordStoreManager().openRecordStore("catFlaps", false).getRecord(1).length);
	}
}
