package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's servers, which cannot be had here, in one program on 127.0.0.1:
 * - the text server (downloads.example): /download_text?filename=NAME serves NAME from a folder
 *   of texts, or answers 404 for a name it does not hold;
 * - the application and purchase server (www.service.example): /access_msg_71.php keeps the
 *   application it receives and answers "received"; /purchase.php keeps the purchase report;
 * - the access server (www.access-service.example, a licence server): /access_status.php always
 *   refuses: it hands out no key, and for a status request it answers "denied".
 * The app reaches it unchanged through the JVM's http.proxyHost and http.proxyPort, so every
 * request names its host in its absolute URL.
 */
public class ServerStandIn {
	private final HttpServer server;
	private final File texts;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public ServerStandIn(File texts) throws IOException {
		this.texts = texts;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Each request it took, as "host path body", in order. */
	public List<String> getReceived() {
		return received;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		received.add(host + " " + uri.getPath() + " " + body);
		String route = host + uri.getPath();
		if (route.equals("downloads.example/download_text")) {
			String name = URLDecoder.decode(uri.getRawQuery().replaceFirst("^filename=", ""), "UTF-8");
			if (Arrays.asList(texts.list()).contains(name)) {
				answer(exchange, 200, Files.readAllBytes(new File(texts, name).toPath()));
			} else {
				answer(exchange, 404, "no such text".getBytes("UTF-8"));
			}
		} else if (route.equals("www.service.example/access_msg_71.php")) {
			answer(exchange, 200, "received".getBytes("UTF-8"));
		} else if (route.equals("www.service.example/purchase.php")) {
			answer(exchange, 200, "ok".getBytes("UTF-8"));
		} else if (route.equals("www.access-service.example/access_status.php")) {
			answer(exchange, 200, "status:denied#".getBytes("UTF-8"));
		} else {
			answer(exchange, 404, "not found".getBytes("UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
