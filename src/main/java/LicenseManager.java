import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * The licence check form. It asks the licence server (the JAD's License-URL) about the key. The
 * answer OK lets the app go on; any other answer is a page that replaces the form's contents, one
 * item a line, parts split by '|':
 * form|METHOD|URL, field|NAME|LABEL, submit|LABEL, link|URL|PARAMETER|LABEL, or plain text.
 */
public class LicenseManager extends Form implements CommandListener {

	private final MIDlet midlet;
	private WRAPPER app;
	private String key;
	// True for the check at exit, whose OK ends the app instead of running it.
	private boolean exiting;

	public LicenseManager(MIDlet midlet) {
		super("Licence");
		this.midlet = midlet;
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setApp(WRAPPER app) {
		this.app = app;
	}

	public void startCheck() {
		check(false);
	}

	public void verify() {
		check(true);
	}

	private void check(boolean exiting) {
		// This is set before the request thread starts, so licensed() reads the mode of the latest
		// check.
		this.exiting = exiting;
		StringBuffer msg = new StringBuffer();
		// Call setKey first, because encode reads the key's bytes.
		appendField(msg, "key", this.key);
		get(this.midlet.getAppProperty("License-URL") + "?" + msg.toString());
	}

	public void get(String url) {
		request(url, null);
	}

	public void post(String url, String body) {
		request(url, body);
	}

	public void openLink(String url, String parameter) {
		get(url + "?" + parameter);
	}

	/**
	 * Exit is the only command added here, so any command ends the app.
	 */
	public void commandAction(Command command, Displayable displayable) {
		this.app.finishExit();
	}

	/**
	 * Each request runs on a thread of its own, because the blocking HTTP call must stay off the
	 * UI event thread.
	 */
	private void request(final String url, final String body) {
		new Thread() {
			public void run() {
				try {
					String answer = send(url, body);
					// Trimming lets the server end OK with a newline.
					if (answer.trim().equals("OK")) {
						licensed();
						// Returning skips setCurrent, so this form does not come back over the
						// running game or the ended app.
						return;
					}
					show(answer);
				} catch (Exception e) {
					// Any failure to connect or read replaces the page with the exception's text,
					// such as "Connection refused".
					deleteAll();
					append(e.toString());
				}
				// Shown once it holds the answer, so that the phone gives its first field the focus.
				Display.getDisplay(LicenseManager.this.midlet).setCurrent(LicenseManager.this);
			}
		}.start();
	}

	// After the check at start the game runs; after the check at exit the app ends.
	private void licensed() {
		if (this.exiting) {
			this.app.finishExit();
		} else {
			this.app.restartApp();
		}
	}

	private void show(String page) {
		deleteAll();
		FormSubmitAction action = null;
		int start = 0;
		while (start < page.length()) {
			// A last line without '\n' is still read, and empty lines show nothing.
			int end = page.indexOf('\n', start);
			if (end < 0) {
				end = page.length();
			}
			// Trimming also drops the '\r' of "\r\n" line ends.
			String line = page.substring(start, end).trim();
			start = end + 1;
			String type = part(line, 0);
			if (type.equals("form")) {
				// Fields and submit buttons join the latest form line. When no form line has come
				// before them, they fall through and show as plain text.
				action = new FormSubmitAction(this, part(line, 1), part(line, 2));
			} else if (type.equals("field") && action != null) {
				FormField field = new FormField(part(line, 1), part(line, 2));
				append(field);
				action.addElement(field);
			} else if (type.equals("submit") && action != null) {
				appendCommandItem(part(line, 1), Item.BUTTON, action);
			} else if (type.equals("link")) {
				// A link line holds its URL in part 1, the parameter in part 2 and the label in
				// part 3.
				appendCommandItem(part(line, 3), Item.HYPERLINK, new UrlLinkAction(this, part(line, 1), part(line, 2)));
			} else if (line.length() > 0) {
				append(line);
			}
		}
	}

	private void appendCommandItem(String label, int appearance, ItemCommandListener listener) {
		StringItem item = new StringItem(null, label, appearance);
		// The default command lets selecting the item run the listener.
		item.setDefaultCommand(new Command(label, Command.ITEM, 1));
		item.setItemCommandListener(listener);
		append(item);
	}

	// Part n of a line whose parts are split by '|', or "" when the line has fewer parts.
	private static String part(String line, int n) {
		// Examples: part("link|U|P|L", 3) is "L", part("submit", 1) is "", and part("a||b", 1) is
		// "".
		int start = 0;
		for (int i = 0; i < n; i++) {
			start = line.indexOf('|', start) + 1;
			if (start == 0) {
				return "";
			}
		}
		int end = line.indexOf('|', start);
		return end < 0 ? line.substring(start) : line.substring(start, end);
	}

	/**
	 * Sends a request (a form-encoded POST when body is given, else a GET) and returns the answer.
	 */
	static String send(String url, String body) throws Exception {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			if (body != null) {
				// The method and headers must be set before the output stream opens, while the
				// connection is still in setup.
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.openOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				answer.write(b);
			}
			in.close();
			// The whole answer is read before it is decoded, so multi-byte UTF-8 characters are
			// never split.
			return new String(answer.toByteArray(), "UTF-8");
		} finally {
			// The connection closes even when writing or reading throws.
			connection.close();
		}
	}

	/**
	 * Adds name=value, URL-encoded, with '&' between fields.
	 */
	public static void appendField(StringBuffer msg, String name, String value) {
		// '&' goes only between fields, so msg must be empty or hold earlier fields.
		if (msg.length() > 0) {
			msg.append('&');
		}
		encode(msg, name);
		msg.append('=');
		encode(msg, value);
	}

	private static void encode(StringBuffer msg, String text) {
		try {
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// The mask turns bytes of 0x80 and over into 128..255, so c >> 4 stays within
				// 0..15.
				int c = bytes[i] & 0xff;
				// Letters, digits and "-_.*" pass unchanged. Example: "a b&c" becomes "a+b%26c".
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
					msg.append((char) c);
				} else if (c == ' ') {
					msg.append('+');
				} else {
					// Each UTF-8 byte becomes %XX with uppercase hex digits.
					msg.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
