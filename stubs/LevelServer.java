/*
 * Stand-in for the game's level server, which can't be had: a small HTTP server on this machine.
 * The game keeps its server address; the emulator's JVM reaches this server as its HTTP proxy
 * (http.proxyHost / http.proxyPort), so no run or test calls the real host.
 * NETWORK_LIST_MAPS answers "Okay <n> EOF " with n the number of pack files in the folder;
 * NETWORK_GET_MAP with szData i answers the bytes of pack<i>.dat (1163 bytes, then E O F).
 * Usage: java LevelServer <port> <folder with pack0.dat, pack1.dat, ...>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LevelServer {

	private final HttpServer server;
	private final File folder;

	public LevelServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private int packCount() {
		int n = 0;
		while (new File(folder, "pack" + n + ".dat").isFile())
			n++;
		return n;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String request = parameter(query, "szRequest");
		String data = parameter(query, "szData");
		byte[] body = null;
		if ("NETWORK_LIST_MAPS".equals(request)) {
			body = ("Okay " + packCount() + " EOF ").getBytes("US-ASCII");
		} else if ("NETWORK_GET_MAP".equals(request) && data != null && data.matches("\\d+")) {
			File pack = new File(folder, "pack" + data + ".dat");
			if (pack.isFile())
				body = Files.readAllBytes(pack.toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String parameter(String query, String name) {
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		LevelServer server = new LevelServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Level server on 127.0.0.1:" + server.port() + " serving " + server.packCount() + " packs");
	}
}
