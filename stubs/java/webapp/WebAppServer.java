/*
 * Stand-in for the server of the web app at http://webapp.example/, which can't be had here: serves
 * the files under a folder (stubs/webapp by default) on the given port, a path ending in "/" as its
 * index.html, and answers 404 for anything that isn't there.
 *
 * By hand: java stubs/java/webapp/WebAppServer.java 80
 */
package webapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class WebAppServer {
	public static HttpServer start(String host, int port, Path root) throws IOException {
		final Path top = root.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = top.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : "")).normalize();
			if (!file.startsWith(top) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type",
					file.toString().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start("127.0.0.1", Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/webapp"));
	}
}
