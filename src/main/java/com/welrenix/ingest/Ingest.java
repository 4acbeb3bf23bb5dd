package com.welrenix.ingest;

import java.util.Date;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonPatchBuilder;
import javax.json.JsonValue;

public class Ingest {
	final String VERSION = "1.0";

	final String COLLECT_URL = "//collect.ingest.example/p/collect";

	final String EVENT_URL = "https://event.ingest.example/p/event";

	final int TIMEOUT = 1000; // timeout for webcalls if not specified in
								// per-request param (in ms)

	String VERHASH; // version hash which is sent with requests to endpoints

	private IngestReq ingestReq = new IngestReq();

	private String site;
	private String apikey;
	private boolean testmode = false; // global test mode (can be overridden per
										// api call)

//	flipflop between generating or not generating events (throttle server side rates)
	private Random rand = new Random();
	private Digests digests;
	/**
	 * Static, so the backoff state is shared by every Ingest instance, while each instance has its
	 * own Random.
	 */
	private static float lastt = 0; // time of last rate-limit calcuation
	private static float limit = 0; // calculated backoff throttle (percentage chance)
	
	class Conf { // internal config object which can hold optional api call parameters
		boolean testmode = false;
		boolean backfill = false;
		Protocol protocol = Protocol.UNSPECIFIED;
		int timeout = 0;
		String url = "";
		JsonObject addtl = null;
	}

	/**
	 * Basic constructor for starting an ingest compenent with minimal
	 * configuration
	 * 
	 * @param site     Indicates which integration this ingest should post data to
	 * @param apikey   The apikey used for request authentication
	 * @param testmode Global test mode for all api calls
	 */
	public Ingest(String site, String apikey, boolean testmode) {
		this.site = site;
		this.apikey = apikey;
		this.testmode = testmode;
		digests = new Digests();
		// First 16 characters of the SHA-1 of "java/1.0"; fixed for the life of the instance.
		VERHASH = digests.sha1("java/" + VERSION).substring(0, 16);
	}

	/** Overload of basic constructor omits test_mode*/
	public Ingest(String site, String apikey) {
		this(site, apikey, false);
	}

	/**
	 * ENUM for specifying the protocol (http vs. https) used for communication with
	 * endpoints
	 * <p>
	 * Valid options:
	 * UNSPECIFIED - A protocol-relative URL is used, leaving the choice to the browser (the default)
	 * HTTP - Force http communication
	 * HTTPS - Force https communication
	 * <p>
	 * The choice is usually performed in cases where you are using the ingests's event HTML in an HTML page.  In such a case, it may be desirable to force it to https
	 * (to avoid mixing http/https elements in the webpage - which can result in a warning in the browser, or another default could be chosen to allow the
	 * browser to choose the underlying protocol (assuming it doesn't change before the next component is loaded)
	 */
	public enum Protocol {
		UNSPECIFIED, HTTP, HTTPS
	}
	
	/**
	 * This is an extremely simple regex pattern that just checks to see if we have:
	 * "xxxx@xxxx.xxxx"
	 * @param email
	 * @return A boolean indicating if the email was <i>potentially</i> valid.
	 */
	boolean email_valid(String email) {
		// Throws on a null email. Surrounding spaces still match; callers trim only after this
		// check passes.
		return email.matches(".+@.+\\..+");
	}

	/**
	 * Generates raw HTML to be embedded dynamically in users sites as a collector for page events
	 * @param email
	 * @param opts Optional parameters for this method
	 * @return <b>String</b> - html for inclusion into a .html page
	 */
	public String html(String email, Opt... opts) {

		Conf cnf = new Conf();

		for (Opt o : opts) {
			o.apply(cnf);
		}

		JsonObjectBuilder data = Json.createObjectBuilder();
		data.add("site", this.site);
		data.add("vers", VERHASH);

		// Sent when either flag is set, so a per-call option can turn test mode on but never off.
		if (cnf.testmode || this.testmode) {
			data.add("testmode", true);
		}

		if (email_valid(email)) {
			//description of hashes
//			ehls1: email hashed (lowercase sha1) 
//			ehus1: email hashed (uppercase sha1) 
//			ehlm5: email hashed (lowercase md5) 
//			ehum5: email hashed (uppercase md5) 
//			ehls2: email hashed (lowercase sha256) 
//			ehus2: email hashed (uppercase sha256) 

			email = email.trim();
			String uc_email = email.toUpperCase();
			String lc_email = email.toLowerCase();
			data.add("ehls1", digests.sha1(lc_email));
			data.add("ehus1", digests.sha1(uc_email));
			data.add("ehlm5", digests.md5(lc_email));
			data.add("ehum5", digests.md5(uc_email));
			data.add("ehls2", digests.sha2(lc_email));
			data.add("ehus2", digests.sha2(uc_email));
		}

		String url;
		// An explicit URL wins; the protocol option is only used when the URL is null or empty.
		if ((null != cnf.url) && !"".equals(cnf.url)) {
			url = cnf.url;
		} else {
			switch (cnf.protocol) {
			case UNSPECIFIED:
				url = COLLECT_URL;
				break;
			case HTTP:
				url = "http:" + COLLECT_URL;
				break;
			case HTTPS:
				url = "https:" + COLLECT_URL;
				break;
			// Only reachable if Protocol gains a value.
			default:
				// just in case
				url = "SHOULDNOTHAPPEN";
				break;
			}
		}

		// The JSON object becomes a page variable that the script loaded from url reads.
		return "<script type=\"text/javascript\">\n" + "var dd_info = " + data.build().toString() + ";\n"
				+ "</script>\n" + "<script type=\"text/javascript\" src=\"" + url + "\" async></script>";
	}

	/**Replace email fields of the event with their hashes, add email_provider if missing and hash the digits of cc
	 * @param ev
	 * @return the patched event
	 */
	private JsonObject fixup_evt(JsonObject ev) {
		// Patch operations run in the order added; a field that fails the email check stays in the
		// event unhashed.
		JsonPatchBuilder builder = Json.createPatchBuilder();
		if (ev.containsKey("email")) {
			// getString throws if the value is not a JSON string.
			String email = ev.getString("email");
			if (email_valid(email)) {
				email = email.trim().toLowerCase();
				builder.remove("/email");
				builder.add("/ehls1", digests.sha1(email));
				if (!ev.containsKey("email_provider")) {
					// the domain part of the address is used as provider
					builder.add("/email_provider", email.substring(email.indexOf('@') + 1));
				}
			}
		}

		if (ev.containsKey("email_prev")) {
			String email_prev = ev.getString("email_prev");
			if (email_valid(email_prev)) {
				email_prev = email_prev.trim().toLowerCase();
				builder.remove("/email_prev").add("/ehls1_prev", digests.sha1(email_prev));
			}
		}

		if (ev.containsKey("cc")) {
			// Only digits are hashed, e.g. "4111-1111 1111 1111" hashes "4111111111111111".
			String cc = ev.getString("cc").replaceAll("[^0-9]", "");
			builder.remove("/cc").add("/ccs1", digests.sha1(cc));
		}
		
		return builder.build().apply(ev);
	}

	/** Post an array of events
	 * @param evts
	 * @param opts - Optional parameters for this method
	 * @return String "" if successful, otherwise returns an error
	 */
	public String events(JsonArray evts, Opt... opts) {
		Conf cnf = new Conf();
		cnf.url = EVENT_URL;

		// Options run after the default URL is set, so WithUrl replaces EVENT_URL.
		for (Opt o : opts) {
			o.apply(cnf);
		}
		
		// When throttled the batch is dropped without a request and "" is returned, the same as
		// success; the limit is left unchanged.
		if (limited()) return "";

		JsonArrayBuilder ab = Json.createArrayBuilder();

		for (JsonValue v : evts) {
			// Every element must be a JSON object or asJsonObject throws.
			ab.add(fixup_evt(v.asJsonObject()));
		}

		JsonObjectBuilder jo = Json.createObjectBuilder().add("site", site).add("apikey", apikey).add("vers", VERHASH);

		if (cnf.backfill) {
			jo.add("backfill", true);
		}

		if (cnf.testmode || this.testmode) {
			jo.add("testmode", true);
		}

		if (cnf.timeout == 0) {
			// One extra millisecond per ten events, e.g. 250 events give 1025 ms.
			cnf.timeout = TIMEOUT + (evts.size() / 10);
		}

		jo.add("events", ab.build());

		String res = ingestReq.do_request(cnf.url, jo.build().toString(), cnf.timeout);
		// Both null and "" count as success for the backoff.
		if (null == res || "".equals(res)) {
			adjust_ok();
		} else {
			adjust_fail();
		}

		return res;
	}

	/**
	 * Send a single event
	 * @param email - Customer who triggered the event
	 * @param ip  - IP of the user who triggered the event (can be anonymized)
	 * @param evt - Identifier for this event
	 * @param opts - Optional parameters for this method
	 * @return "invalid email" if the email is rejected, otherwise the result of {@link #events}
	 */
	public String event(String email, String ip, String evt, Opt... opts) {
		Conf cnf = new Conf();
		cnf.url = EVENT_URL;

		for (Opt o : opts) {
			o.apply(cnf);
		}

		if (!email_valid(email)) {
			return "invalid email";
		}

		JsonObject additional;
		if (null == cnf.addtl) {
			additional = Json.createObjectBuilder().build();
		} else {
			additional = cnf.addtl;
		}

		JsonPatchBuilder builder = Json.createPatchBuilder();
		// Patch "add" replaces an existing member, so these three override the same keys in the
		// additional object.
		builder.add("/email", email);
		builder.add("/ip", ip);
		builder.add("/event", evt);
		JsonObject evt_obj = builder.build().apply(additional);

		// The same options are applied again inside events; the additional object is not used
		// there.
		return events(Json.createArrayBuilder().add(evt_obj).build(), opts);

	}

	// some builtin optional parameters (convenience functions)
	static public WithTestmodeOpt WithTestmode = WithTestmodeOpt.create();
	static public WithBackfillOpt WithBackfill = WithBackfillOpt.create();

	static public WithUrlOpt WithUrl(String url) {
		return new WithUrlOpt(url);
	}

	static public WithTimeoutOpt WithTimeout(int timeout) {
		return new WithTimeoutOpt(timeout);
	}

	static public WithAdditionalOpt WithAdditional(JsonObject o) {
		return new WithAdditionalOpt(o);
	}

	static public WithProtocolOpt WithProtocolHTTPS = WithProtocolOpt.createHTTPS();
	static public WithProtocolOpt WithProtocolHTTP = WithProtocolOpt.createHTTP();

	/**
	 * The limit decays by 0.999 per elapsed second, e.g. about half after 693 s. The first call
	 * only records the time.
	 */
	boolean limited() {
		float t = new Date().getTime() / 1000.0f; // seconds since epoch
		if (0 == lastt) {
			lastt = t;
		}
		float dt = t - lastt;

		lastt = t;
		limit = (float) (limit * Math.pow(0.999, dt));

		// With limit 25, about one call in four is skipped.
		return (rand.nextFloat() * 100.0f) < limit; // returns true 'limit' percent of the time
	}

	private void adjust_ok() {
		// Each success lowers the skip chance by 5 points, never below 0.
		limit -= 5.0f; // less likely
		if (limit < 0) {
			limit = 0;
		}
	}

	private void adjust_fail() {
		// Each failure closes 10% of the gap to 100, e.g. 0 -> 10 -> 19 -> 27.1.
		limit = (9 * limit + 100) / 10; // more likely
		if (limit > 100) {
			limit = 100;
		}
	}
}
