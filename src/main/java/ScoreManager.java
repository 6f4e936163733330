/**
 * Client of the RumbleX online score table. upload() posts the game's and the player's values,
 * form-encoded, to the score server (the JAD's RumbleX-URL) on its own thread; ready turns true when
 * the request ends, whatever its outcome.
 */
public class ScoreManager {

	/**
	 * Volatile, so the game thread sees the value that the upload thread writes.
	 */
	public volatile boolean ready;

	private static String url;
	private static int gameId;
	private static String playerName;
	private static int level;
	private static String name;
	private static int score;
	private static String scoreText;

	public static void setUrl(String url) {
		ScoreManager.url = url;
	}

	public static void setGameId(int gameId) {
		ScoreManager.gameId = gameId;
	}

	public static void setPlayerName(String playerName) {
		ScoreManager.playerName = playerName;
	}

	public static void setLevel(int level) {
		ScoreManager.level = level;
	}

	public static void submitScore(String name, int score, String scoreText) {
		ScoreManager.name = name;
		ScoreManager.score = score;
		ScoreManager.scoreText = scoreText;
	}

	/**
	 * The values are read when upload is called, so the setters must run first. All text values
	 * must be set, because they are encoded.
	 */
	public void upload() {
		this.ready = false;
		// The body is built on the caller's thread. Setter calls made after this do not change a
		// request already on its way.
		final StringBuffer msg = new StringBuffer();
		LicenseManager.appendField(msg, "game", String.valueOf(gameId));
		LicenseManager.appendField(msg, "level", String.valueOf(level));
		LicenseManager.appendField(msg, "player", playerName);
		LicenseManager.appendField(msg, "name", name);
		LicenseManager.appendField(msg, "score", String.valueOf(score));
		LicenseManager.appendField(msg, "scoreText", scoreText);
		new Thread() {
			public void run() {
				try {
					LicenseManager.send(url, msg.toString());
				} catch (Exception e) {
					System.out.println(e.toString());
				} finally {
					// This is set in finally, so a failed upload only prints and never leaves
					// ready false.
					ready = true;
				}
			}
		}.start();
	}
}
