/*
 * Runs WRAPPER against an HTTP server that is started fresh for each test. LicenseManager fills
 * its form on its own thread after the form appears, so page() waits for the expected first line
 * before a test reads the rest.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.*;

/**
 * The licence check in front of the game (WRAPPER, the JAD's MIDlet), against the stand-in server
 * that always refuses.
 */
public class LicenceTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		this.server = LicenseServer.start();
	}

	@After
	public void stopServer() {
		this.server.stop(0);
	}

	/** The licence form once the server's page has replaced its first contents. */
	private static Form page(String text) {
		// Phone.form waits only for the title; the request's thread swaps in the contents later.
		Form form = Phone.form("Licence");
		Phone.waitFor(() -> form.size() > 0 && text.equals(((StringItem) form.get(0)).getText()));
		return form;
	}

	private static void exitEnds() throws Exception {
		Phone.command("Exit");
		Phone.waitFor(Phone::ended);
	}

	@Test
	public void startShowsTheRefusalPage() throws Exception {
		Phone.start("WRAPPER");
		Form form = page("Not licensed. Sent: key=YOUR_LICENSE_KEY");
		// The refusal page yields text, the code field, the Send button and the link.
		assertEquals(4, form.size());
		assertEquals("code", ((FormField) form.get(1)).getName());
		assertEquals("Send", ((StringItem) form.get(2)).getText());
		assertEquals("Buy a licence", ((StringItem) form.get(3)).getText());
		// Only an OK answer restarts the app, so the game keeps the state 0 that Phone.start set.
		assertEquals(0, CatFlaps.gameState);
		exitEnds();
	}

	@Test
	public void sendPostsTheCodeAndIsRefused() throws Exception {
		Phone.start("WRAPPER");
		Form form = page("Not licensed. Sent: key=YOUR_LICENSE_KEY");
		((FormField) form.get(1)).setString("a b&c");
		Phone.select(form.get(2));
		assertEquals("Please wait.", ((StringItem) form.get(0)).getText());
		// The space and '&' reach the server form-encoded and come back decoded in its answer.
		page("Not licensed. Sent: code=a b&c");
		// form.get(2) is now the new page's Send button, and its field is a new empty FormField,
		// so the code sent is empty.
		Phone.select(form.get(2));
		page("Not licensed. Sent: code=");
		exitEnds();
	}

	@Test
	public void theLinkOpensItsPage() throws Exception {
		Phone.start("WRAPPER");
		Form form = page("Not licensed. Sent: key=YOUR_LICENSE_KEY");
		Phone.select(form.get(3));
		// openLink requests the link's URL with page=buy as the query.
		page("Not licensed. Sent: page=buy");
		exitEnds();
	}

	@Test
	public void withoutTheServerTheErrorShowsAndExitEnds() throws Exception {
		this.server.stop(0);
		Phone.start("WRAPPER");
		Form form = Phone.form("Licence");
		// The connection's exception text replaces the form's contents.
		Phone.waitFor(() -> ((StringItem) form.get(0)).getText().contains("Connection refused"));
		exitEnds();
	}

	@Test
	public void theCheckAtExitIsRefusedToo() throws Exception {
		Phone.start("WRAPPER");
		Form atStart = page("Not licensed. Sent: key=YOUR_LICENSE_KEY");
		WRAPPER.checkLicenseThenExit(Phone.midlet);
		// verify() shows a licence form of its own, with the server's page.
		Phone.waitFor(() -> Phone.current() != atStart);
		page("Not licensed. Sent: key=YOUR_LICENSE_KEY");
		// A refused check at exit leaves the app running; only OK ends it.
		assertFalse(Phone.ended());
		exitEnds();
	}
}
