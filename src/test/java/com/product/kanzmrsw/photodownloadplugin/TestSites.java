/*
 * Runs one JDK HttpServer whose root handler rebuilds each request's full URL from the Host header
 * and the request URI, logs it, and answers with whatever serve or page registered. Tests register
 * responses before starting a download and read requested afterwards. Each instance binds the
 * port, so close must run before another can start.
 */
package com.product.kanzmrsw.photodownloadplugin;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tests' photo sites: one server on 127.0.0.1:80, where stubs/hosts points every site's
 * name. It answers each full URL with what was served for it, else 404, and keeps the URLs asked.
 */
class TestSites implements AutoCloseable {
	final List<String> requested = new ArrayList<>();
	private final Map<String, Integer> statuses = new HashMap<>();
	private final Map<String, byte[]> bodies = new HashMap<>();
	private final HttpServer server;

	TestSites() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			// The key keeps the query string, so a registered URL must match the requested one
			// character for character.
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
			// Locked because the server's handler thread appends while the test thread clears and
			// reads the list.
			synchronized (requested) {
				requested.add(url);
			}
			byte[] body = bodies.getOrDefault(url, new byte[0]);
			// A length of -1 declares that no body follows, which the empty write then matches.
			exchange.sendResponseHeaders(statuses.getOrDefault(url, 404), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	void serve(String url, int status, byte[] body) {
		statuses.put(url, status);
		bodies.put(url, body);
	}

	void page(String url, String html) {
		serve(url, 200, html.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank bitmap of the given size as PNG, so decoding the bytes yields exactly
		// those dimensions.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Override
	public void close() {
		// Stops with no delay for open exchanges, freeing port 80 for the next test's server.
		server.stop(0);
	}
}
