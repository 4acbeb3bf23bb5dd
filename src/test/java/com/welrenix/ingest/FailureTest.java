package com.welrenix.ingest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Failures raise the static back-off of every Ingest: this class runs in a JVM of its own (see pom.xml) */
public class FailureTest {

	@Test
	public void failuresAreReturnedAndBackedOff() throws Exception {
		Ingest ingest = new Ingest("site1", "key1");
		// the back-off is nil in a fresh JVM: this first call reaches the endpoint
		try (Receiver slow = new Receiver(200, 1000)) {
			String res = ingest.event(IngestTest.EMAIL, "1.2.3.4", "login", Ingest.WithUrl(slow.url), Ingest.WithTimeout(100));
			assertTrue(res, res.contains("timed out"));
		}

		try (Receiver failing = new Receiver(500, 0)) {
			int calls = 30;
			boolean reported = false;
			for (int i = 0; i < calls; i++) {
				// Once any call has reported HTTP 500, the flag stays true.
				reported |= ingest.event(IngestTest.EMAIL, "1.2.3.4", "login", Ingest.WithUrl(failing.url)).startsWith("HTTP 500");
			}
			assertTrue(reported);
			// Fewer posts than calls means the back-off skipped some calls without reaching the
			// endpoint.
			assertTrue(failing.bodies.size() + " of " + calls, failing.bodies.size() < calls);
		}
	}
}
