/*
 * Stand-in for the RumbleX online score table, for tests and runs on this machine only. It takes an
 * upload at the JAD's RumbleX-URL, prints one line with the values it received, and answers OK.
 * Run: java ScoreServer
 */
import java.io.IOException;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

	public static void main(String[] args) throws IOException {
		start();
	}

	public static HttpServer start() throws IOException {
		return LicenseServer.serve("RumbleX-URL", exchange -> {
			System.out.println("Score upload: " + LicenseServer.sent(exchange));
			return "OK";
		});
	}
}
