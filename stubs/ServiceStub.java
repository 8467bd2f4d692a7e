/*
 * Stand-in for the two online services that the game calls and that cannot be had here: the
 * high-score service and the ad service. It is not the real service: it serves what the files
 * beside it hold. Start it from the project root with
 *     java stubs/ServiceStub.java PORT
 * and point the emulator at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so the
 * game's own URLs stay as they are (the request line then holds the full URL).
 *
 * GET /site/Scores/?key=...        the lines of stubs/scores.txt, "name:score", best first
 * GET /site/Ads/?app=...&part=N    line N of stubs/ads.txt: part 0 the menu, then one ad a
 *                                  part; 404 after the last line
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ServiceStub {

	private static final Path DIR = Path.of("stubs");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/site/Scores/", exchange -> send(exchange, 200, "text/plain",
				Files.readAllBytes(DIR.resolve("scores.txt"))));
		server.createContext("/site/Ads/", ServiceStub::ad);
		server.start();
		System.out.println("ServiceStub listening on 127.0.0.1:" + args[0]);
	}

	/* a line of ads.txt: body file (- for none), content type, then Name=Value header fields */
	private static void ad(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		int part = Integer.parseInt(query.substring(query.indexOf("part=") + 5));
		List<String> parts = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve("ads.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				parts.add(line.trim());
			}
		}
		if (part >= parts.size()) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String[] fields = parts.get(part).split("\\s+");
		for (int i = 2; i < fields.length; i++) {
			int eq = fields[i].indexOf('=');
			exchange.getResponseHeaders().add(fields[i].substring(0, eq), fields[i].substring(eq + 1));
		}
		byte[] body = fields[0].equals("-") ? new byte[0] : Files.readAllBytes(DIR.resolve(fields[0]));
		send(exchange, 200, fields[1], body);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
