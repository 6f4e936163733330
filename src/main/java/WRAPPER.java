/*
 * Wraps the game's start and exit in a license check. The first startApp starts a check instead of
 * the game, and restartApp later resets the state and calls startApp again, which then starts the
 * game. While inProgress is set, startApp returns at once; finishExit clears it and destroys the
 * MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends CatFlaps {

	private boolean started;

	private static boolean inProgress;

	public static void checkLicenseThenExit(MIDlet app) {
		boolean exiting = true;
		// Only WRAPPER instances are verified; any other MIDlet is destroyed directly.
		if (app instanceof WRAPPER) {
			WRAPPER wrapped = (WRAPPER) app;
			inProgress = true;
			LicenseManager license = new LicenseManager(app);
			license.setKey("YOUR_LICENSE_KEY");
			license.setApp(wrapped);
			license.verify();
			exiting = false;
		}

		if (exiting) {
			app.notifyDestroyed();
		}
	}

	public final void finishExit() {
		inProgress = false;
		notifyDestroyed();
	}

        public void startApp() {
		if (this.started) {
			if (inProgress) {
				return;
			}
			try {
				super.startApp();
			}
			catch (Exception e) {
			}
		}
		else {
			this.started = true;
			inProgress = true;
			LicenseManager license = new LicenseManager(this);
			license.setKey("YOUR_LICENSE_KEY");
			license.setApp(this);
			license.startCheck();
		}
	}

        public final void restartApp() {
		inProgress = false;
		try {
			super.resetState();
		}
		catch (Exception e) {
			throw new Error(e.toString());
		}
		try {
			this.startApp();
		}
		catch (Exception e) {
			throw new Error(e.getMessage());
		}
	}
}
