/*
 * Checks the Ingest calls end to end. The html output is cut apart with dd_info and src, and its
 * JSON is read back. The event and events calls post to a local Receiver, whose captured body is
 * parsed and compared against fixed digests. EMAIL is shared with FailureTest, and each test holds
 * its Receiver in try-with-resources so the server stops even when an assertion fails.
 */
package com.welrenix.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.Test;

public class IngestTest {
	static final String EMAIL = "Jane.Doe@Example.com";
	// digests of the email and of "java/1.0", computed with sha1sum, md5sum and sha256sum
	static final String LS1 = "a3caddb38202511eab803116294dc020f7c4f8a2";
	static final String VERS = "b9b9393ba13ce891";

	/**
	 * JUnit builds a new test object for each method, so every test gets its own Ingest with
	 * testmode off.
	 */
	Ingest ingest = new Ingest("site1", "key1");

	/**
	 * Takes the text from the first '{' to just before the script end and parses it; if either
	 * marker is missing, indexOf gives -1 and substring throws.
	 */
	static JsonObject dd_info(String html) {
		String json = html.substring(html.indexOf('{'), html.indexOf(";\n</script>"));
		return Json.createReader(new StringReader(json)).readObject();
	}

	static String src(String html) {
		// Adding 5 skips the five characters of src=" and the value must be followed by " async
		// for the end index to be found.
		return html.substring(html.indexOf("src=\"") + 5, html.indexOf("\" async"));
	}

	@Test
	public void htmlHashesTheEmail() {
		JsonObject data = dd_info(ingest.html(EMAIL));
		assertEquals("site1", data.getString("site"));
		assertEquals(VERS, data.getString("vers"));
		assertEquals(LS1, data.getString("ehls1"));
		assertEquals("0be9664b497236afcef6d13bef11c719d8ec88b0", data.getString("ehus1"));
		assertEquals("0cba00ca3da1b283a57287bcceb17e35", data.getString("ehlm5"));
		assertEquals("67c17d75b4f670a447164395c13ea7b3", data.getString("ehum5"));
		assertEquals("86e0b9e56c17cc4d12387e1949b85053fbe73bc3ce5a1188713a9d300cc6133d", data.getString("ehls2"));
		assertEquals("4ae54fa6deb98cc3c1f1524af84e89f032543fbdc447f08200146fe6003445a4", data.getString("ehus2"));
		// Without testmode the key is left out rather than set to false.
		assertFalse(data.containsKey("testmode"));

		data = dd_info(ingest.html("not an email"));
		for (String key : new String[] { "ehls1", "ehus1", "ehlm5", "ehum5", "ehls2", "ehus2" }) {
			assertFalse(key, data.containsKey(key));
		}
	}

	@Test
	public void htmlScriptUrlAndTestmode() {
		// With no protocol option the src is scheme-relative.
		assertEquals("//collect.ingest.example/p/collect", src(ingest.html(EMAIL)));
		assertEquals("http://collect.ingest.example/p/collect", src(ingest.html(EMAIL, Ingest.WithProtocolHTTP)));
		assertEquals("https://collect.ingest.example/p/collect", src(ingest.html(EMAIL, Ingest.WithProtocolHTTPS)));
		// WithUrl replaces the whole address, not only the scheme.
		assertEquals("https://cdn.site/c.js",
				src(ingest.html(EMAIL, Ingest.WithProtocolHTTPS, Ingest.WithUrl("https://cdn.site/c.js"))));

		assertTrue(dd_info(ingest.html(EMAIL, Ingest.WithTestmode)).getBoolean("testmode"));
		assertTrue(dd_info(new Ingest("site1", "key1", true).html(EMAIL)).getBoolean("testmode"));
	}

	@Test
	public void eventPostsHashedEmail() throws Exception {
		try (Receiver receiver = new Receiver(200, 0)) {
			JsonObject plan = Json.createObjectBuilder().add("plan", "gold").build();
			// An empty result means the receiver answered 2xx.
			assertEquals("", ingest.event(EMAIL, "1.2.3.4", "login", Ingest.WithUrl(receiver.url), Ingest.WithAdditional(plan)));

			JsonObject body = receiver.json(0);
			assertEquals("site1", body.getString("site"));
			assertEquals("key1", body.getString("apikey"));
			assertEquals(VERS, body.getString("vers"));
			assertFalse(body.containsKey("backfill"));
			assertFalse(body.containsKey("testmode"));
			assertEquals(1, body.getJsonArray("events").size());
			JsonObject ev = body.getJsonArray("events").getJsonObject(0);
			assertEquals("1.2.3.4", ev.getString("ip"));
			assertEquals("login", ev.getString("event"));
			assertEquals(LS1, ev.getString("ehls1"));
			// The provider is the domain lowercased: Example.com in EMAIL becomes example.com.
			assertEquals("example.com", ev.getString("email_provider"));
			assertEquals("gold", ev.getString("plan"));
			assertFalse(ev.containsKey("email"));

			// An invalid address is refused before posting, so the receiver still holds only the
			// first body.
			assertEquals("invalid email", ingest.event("jane.doe", "1.2.3.4", "login", Ingest.WithUrl(receiver.url)));
			assertEquals(1, receiver.bodies.size());
		}
	}

	@Test
	public void eventsHashesEmailsAndCards() throws Exception {
		try (Receiver receiver = new Receiver(200, 0)) {
			// The card mixes spaces and dashes, and the caller's own email_provider is expected to
			// come through untouched.
			JsonObject ev = Json.createObjectBuilder().add("email", EMAIL).add("email_prev", "Old@example.org")
					.add("cc", "4111 1111-1111 1111").add("email_provider", "own").build();
			// The same event is sent twice in one post; checking the second one shows that every
			// event gets hashed, not only the first.
			String res = ingest.events(Json.createArrayBuilder().add(ev).add(ev).build(), Ingest.WithUrl(receiver.url),
					Ingest.WithBackfill, Ingest.WithTestmode);
			assertEquals("", res);

			JsonObject body = receiver.json(0);
			assertTrue(body.getBoolean("backfill"));
			assertTrue(body.getBoolean("testmode"));
			assertEquals(2, body.getJsonArray("events").size());
			JsonObject sent = body.getJsonArray("events").getJsonObject(1);
			assertEquals(LS1, sent.getString("ehls1"));
			assertEquals("682f00451db8879218c6d273d93c9b2be3fde49f", sent.getString("ehls1_prev"));
			assertEquals("68bfb396f35af3876fc509665b3dc23a0930aab1", sent.getString("ccs1"));
			assertEquals("own", sent.getString("email_provider"));
			assertFalse(sent.containsKey("email") || sent.containsKey("email_prev") || sent.containsKey("cc"));
		}
	}
}
