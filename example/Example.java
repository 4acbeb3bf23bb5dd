// An example caller of the library: prints what each call returns. The posts go to the URL given as argument.
// Run: java -cp 'target/classes:target/dependency/*' example/Example.java http://127.0.0.1:8080/p/event
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import com.welrenix.ingest.Ingest;
import com.welrenix.ingest.WithUrlOpt;

public class Example {

	public static void main(String[] args) {
		Ingest ingest = new Ingest("example-site", "example-key");
		// Without an argument this throws ArrayIndexOutOfBoundsException, and the one option value
		// is passed to all three posts, so each goes to that URL.
		WithUrlOpt endpoint = Ingest.WithUrl(args[0]);

		// Prints the returned snippet instead of posting anything; going by the tests, the https
		// option makes the script src start with https:.
		System.out.println(ingest.html("Jane.Doe@example.com", Ingest.WithProtocolHTTPS));

		JsonObject additional = Json.createObjectBuilder().add("page", "/login").build();
		show("event", ingest.event("Jane.Doe@example.com", "127.0.0.1", "login", endpoint, Ingest.WithAdditional(additional)));
		// Going by the tests, an address like this one gets the result "invalid email" and nothing
		// is posted.
		show("event with an invalid email", ingest.event("jane.doe", "127.0.0.1", "login", endpoint));

		JsonArray batch = Json.createArrayBuilder()
				.add(Json.createObjectBuilder().add("email", "jane.doe@example.com").add("ip", "127.0.0.1")
						.add("event", "purchase").add("cc", "4111 1111 1111 1111"))
				.add(Json.createObjectBuilder().add("email", "john@example.org").add("email_prev", "john@old.example")
						.add("ip", "127.0.0.1").add("event", "email_change"))
				.build();
		show("events with backfill", ingest.events(batch, endpoint, Ingest.WithBackfill));
	}

	/**
	 * Quoting the result keeps an empty one, which means the post got a 2xx answer, visible in the
	 * output.
	 */
	static void show(String call, String result) {
		System.out.println(call + ": \"" + result + "\"");
	}
}
