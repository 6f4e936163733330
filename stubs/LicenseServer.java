/*
 * Stand-in for the licence server, for tests and runs on this machine only: it always refuses.
 * Every request gets a page in the licence form's format (one item a line, parts split by '|') that
 * names what it was sent, a form asking for an unlock code that posts back here, and a link back
 * here. It listens at the JAD's License-URL. Run: java LicenseServer
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer {

	public static void main(String[] args) throws IOException {
		start();
	}

	public static HttpServer start() throws IOException {
		return serve("License-URL", exchange -> {
			String here = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
			return "Not licensed. Sent: " + sent(exchange) + "\n"
				+ "form|post|" + here + "\n"
				+ "field|code|Unlock code\n"
				+ "submit|Send\n"
				+ "link|" + here + "|page=buy|Buy a licence\n";
		});
	}

	/** Answers the requests to the address that CatFlaps.jad gives under this name. */
	static HttpServer serve(String setting, Page page) throws IOException {
		URI address = null;
		for (String line : Files.readAllLines(Paths.get("CatFlaps.jad"))) {
			if (line.startsWith(setting + ":")) {
				address = URI.create(line.substring(setting.length() + 1).trim());
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", address.getPort()), 0);
		server.createContext(address.getPath(), exchange -> {
			byte[] answer = page.answer(exchange).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	interface Page {
		String answer(HttpExchange exchange) throws IOException;
	}

	/** The form-encoded values of the query and the body, decoded, as "name=value, ...". */
	static String sent(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		String query = exchange.getRequestURI().getRawQuery();
		String encoded = (query == null ? "" : query) + "&" + body.toString(StandardCharsets.UTF_8);
		StringBuilder values = new StringBuilder();
		for (String field : encoded.split("&")) {
			if (!field.isEmpty()) {
				values.append(values.length() > 0 ? ", " : "").append(URLDecoder.decode(field, StandardCharsets.UTF_8));
			}
		}
		return values.toString();
	}
}
