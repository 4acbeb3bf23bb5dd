// Stand-in for the ingest endpoint (https://event.ingest.example/p/event), an outside server that can't be
// reached here. Takes POST /p/event on 127.0.0.1:PORT, prints each event of a valid batch and answers 200 with
// an empty body; anything else gets 400 with the reason. Run: java -cp 'target/dependency/*' stubs/IngestEndpoint.java PORT
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import com.sun.net.httpserver.HttpServer;

public class IngestEndpoint {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/p/event", ex -> {
			String reason = "POST only";
			if ("POST".equals(ex.getRequestMethod())) {
				reason = receive(Json.createReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)));
			}
			byte[] out = reason.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(out.length == 0 ? 200 : 400, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		System.out.println("ingest endpoint stand-in at http://127.0.0.1:" + args[0] + "/p/event");
	}

	/** @return "" when the body is a batch of events, otherwise why it is refused */
	static String receive(JsonReader reader) {
		JsonStructure body;
		try {
			body = reader.read();
		} catch (JsonException e) {
			return "not JSON: " + e.getMessage();
		}
		if (!(body instanceof JsonObject)) {
			return "not a JSON object";
		}
		JsonObject batch = (JsonObject) body;
		for (String key : new String[] { "site", "apikey", "vers" }) {
			if (!(batch.get(key) instanceof JsonString)) {
				return "no " + key;
			}
		}
		if (!(batch.get("events") instanceof JsonArray)) {
			return "no events array";
		}
		String flags = (batch.getBoolean("testmode", false) ? " testmode" : "")
				+ (batch.getBoolean("backfill", false) ? " backfill" : "");
		for (JsonValue ev : batch.getJsonArray("events")) {
			System.out.println(batch.getString("site") + flags + ": " + ev);
		}
		return "";
	}
}
