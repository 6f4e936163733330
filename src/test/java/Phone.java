import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, from CatFlaps.jad, and presses its keys and
 * commands as the phone does.
 */
public class Phone {

	// What the program and the stand-ins print, for the tests to read.
	public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		// Every write is echoed to the console and also kept.
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				console.write(b);
				// Game threads write while the test thread reads, so both sides lock printed.
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	public static MIDlet midlet;

	// Stands in for the game's font once the game runs, and keeps the texts that the screen shows.
	static class Screen extends BitmapFont {
		/**
		 * A Vector, since the game thread adds while the test thread reads.
		 */
		final Vector texts = new Vector();

		/**
		 * Draws nothing and only records the text.
		 */
		public void drawText(String text, int x, int y, Graphics g) {
			this.texts.addElement(text);
		}
	}

	static Screen screen;

	/**
	 * Starts a MIDlet as a phone does, with its classes loaded anew: the MIDlet that ran before
	 * ends first, and the game's statics take their first values again.
	 */
	public static void start(String name, String... options) throws Exception {
		// The running MIDlet ends first, so only one runs at a time.
		if (midlet != null && !ended()) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			waitFor(Phone::ended);
		}
		// These statics keep their values across starts in this JVM, so they are set back here
		// before the MIDlet starts.
		CatFlaps.gameState = 0;
		CatFlaps.splashFramesLeft = 30;
		CatFlaps.splashIndex = 0;
		CatFlaps.topScores = new int[] {50, 40, 30, 20, 10};
		CatFlaps.topNames = new String[] {"Alex      ", "FlapMaster", "FlapMaster", "FlapMaster", "FlapMaster"};
		CatFlaps.soundEnabled = false;
		CatFlaps.vibrateEnabled = true;
		CatFlaps.pendingScore = 0;
		CatFlaps.exitRequested = false;
		Vector args = new Vector(java.util.Arrays.asList("--usesystemclassloader", "--propertiesjad", "CatFlaps.jad"));
		args.addAll(java.util.Arrays.asList(options));
		// The MIDlet's name goes after all options.
		args.add(name);
		Headless.main((String[]) args.toArray(new String[0]));
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts CatFlaps and waits through the splash screens for the sound question. */
	public static FlapGameCanvas startGame(String... options) throws Exception {
		start("CatFlaps", options);
		waitFor(() -> CatFlaps.gameState == 17);
		// The font is swapped only after the splashes, so those draw with the real font. From here
		// on, texts are recorded instead of drawn.
		CatFlaps.font = screen = new Screen();
		return canvas();
	}

	/** Starts CatFlaps and answers the sound question with No: the main menu. */
	public static FlapGameCanvas menu(String... options) throws Exception {
		startGame(options);
		key('#');
		assertEquals(1, CatFlaps.gameState);
		return canvas();
	}

	/** Waits until the screen shows this text. */
	public static void showing(String text) {
		// Old texts are cleared, so only a frame drawn after this call can end the wait.
		screen.texts.removeAllElements();
		waitFor(() -> screen.texts.contains(text));
	}

	/** Moves down the menu to the item at this index (-1 is Continue) and presses Fire. */
	public static void choose(int item) {
		// Only moves down. Down wraps round, so every item is reached.
		while (canvas().selectedItem != item) {
			key('8');
		}
		fire();
	}

	/** Starts a turn for this many players from the main menu. */
	public static void play(int players) {
		choose(0);
		// The key code of the digit, such as '1' for one player.
		key('0' + players);
		assertEquals(3, CatFlaps.gameState);
	}

	/** Hits a cat that is coming out with its key, and returns its slot. */
	public static int hitCat() {
		int[] state = ints("catState");
		int[] height = ints("catHeight");
		// Fails when no cat comes out within ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (int slot = 0; slot < 9; slot++) {
				if (state[slot] == 0 && height[slot] > 0 && height[slot] < 20) {
					canvas().keyPressed('1' + slot);
					return slot;
				}
			}
			assertTrue("no cat came out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	/** Lets the turn end in a second instead of thirty, and waits for its final score. */
	public static void endTurn() throws Exception {
		Field timeLeft = FlapGameCanvas.class.getDeclaredField("timeLeft");
		timeLeft.setAccessible(true);
		// 10 frames of about 100 ms each: the turn ends in about a second.
		timeLeft.setInt(canvas(), 10);
		waitFor(() -> CatFlaps.gameState == 4);
	}

	/** Presses Fire on the final score once the short delay has passed. */
	public static void afterTurn() throws Exception {
		// Fire is ignored before 30 ticks, so it is pressed only after them.
		waitFor(() -> intValue("elapsedTicks") >= 30);
		fire();
	}

	public static int[] ints(String name) {
		return (int[]) field(FlapGameCanvas.class, canvas(), name);
	}

	public static int intValue(String name) {
		return ((Integer) field(FlapGameCanvas.class, canvas(), name)).intValue();
	}

	public static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms and fails after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/**
	 * The current screen. The midlet's display is left for the midlet to make: MicroEmulator's
	 * getDisplay is not synchronized, and a display made here at the same time is lost.
	 */
	public static Displayable current() {
		DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Null until the MIDlet has made its display.
		return access == null ? null : access.getDisplay().getCurrent();
	}

	public static FlapGameCanvas canvas() {
		return (FlapGameCanvas) field(CatFlaps.class, midlet, "gameCanvas");
	}

	public static Form form(final String title) {
		waitFor(() -> current() instanceof Form && title.equals(current().getTitle()));
		return (Form) current();
	}

	public static boolean ended() {
		// The MIDlet counts as ended once the bridge's current MIDlet is another one, or none.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Presses a key and lets a frame or two of the game loop run. */
	public static void key(int keyCode) {
		canvas().keyPressed(keyCode);
		// 250 ms lets the game loop run a frame or two at about 100 ms each.
		sleep(250);
	}

	public static void fire() {
		key(canvas().getKeyCode(Canvas.FIRE));
	}

	/** The soft key that carries the command of this label on the current screen. */
	public static void command(String label) throws Exception {
		Displayable screen = current();
		// getCommands is not public, so reflection reads it.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(screen);
		for (int i = 0; i < list.size(); i++) {
			Command command = (Command) list.elementAt(i);
			if (command.getLabel().equals(label)) {
				// Going through the display access runs the listener as a soft key press does.
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Selects an item with a command of its own, such as a button or a link. */
	public static void select(Item item) throws Exception {
		((ItemCommandListener) field(Item.class, item, "commandListener")).commandAction((Command) field(Item.class, item, "defaultCommand"), item);
	}

	public static Object field(Class type, Object owner, String name) {
		try {
			// getDeclaredField does not search superclasses, so the type must be the class that
			// declares the field, such as Item for item fields.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
