/*
 * Runs a real HTTP server on a free loopback port so tests can see exactly what Ingest posts and
 * control the status and latency it gets back.
 */
package com.welrenix.ingest;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import com.sun.net.httpserver.HttpServer;

/** An endpoint on 127.0.0.1 for the tests: keeps what is posted to it, answers status after delay ms */
class Receiver implements AutoCloseable {
	/**
	 * Synchronized because the handler adds bodies from server threads while the test thread reads
	 * them.
	 */
	final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	final String url;
	private final HttpServer server;

	Receiver(int status, int delay) throws IOException {
		// Port 0 lets the system choose a free port, which url reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p/event", ex -> {
			bodies.add(new IngestReq().read(ex.getRequestBody()));
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 sends no response body.
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p/event";
	}

	JsonObject json(int i) {
		return Json.createReader(new StringReader(bodies.get(i))).readObject();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
