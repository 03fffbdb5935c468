/*
 * Tests the custom webhook integrator, which posts a payload filled from a template. The stub
 * keeps each request with its headers, query and JSON body, and the tests read the latest one.
 * Settings are changed per test with setting() on one section, and since run builds a new
 * integrator each time, the next call reads them.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CustomWebhookIntegratorTest extends StubHarness {

	private static final String SECTION = "TT_INTEGRATION_CUSTOMWEBHOOK";
	/**
	 * A single alert detail: the Packet_loss measure of NetworkTest on web01.
	 */
	private static final String ONE = "site|+|NetworkTest|Packet_loss|web01";

	@BeforeEach
	void setUp() throws Exception {
		install("CUSTOMWEBHOOK");
	}

	private static String send(String details, String... command) throws Exception {
		// details fills field 10, after the event id 1001 and an empty field.
		String[] alarm = { "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001", "", details };
		return run(Stream.concat(Arrays.stream(command), Arrays.stream(alarm)).toArray(String[]::new));
	}

	private static JsonObject last() {
		Object[] all = records("webhook").values().toArray();
		// The newest request is taken to be the last value of records("webhook").
		return (JsonObject) all[all.length - 1];
	}

	private static JsonObject lastBody() {
		return last().getAsJsonObject("body");
	}

	@Test
	void noAuthCreateAndUpdateFillThePayload() throws Exception {
		assertEquals("1001", send(ONE, "create", "Critical"));
		// With the installed auth settings no Authorization header is sent.
		assertFalse(last().getAsJsonObject("headers").has("Authorization"));
		assertEquals("1001", lastBody().get("ticket").getAsString());
		assertEquals("Critical - Web_server on web01:80", lastBody().get("title").getAsString());
		assertEquals("Zone1", lastBody().get("zone").getAsString());
		// Each detail becomes one numbered alert, with Packet_loss shown as Packet loss and
		// Web_server as Web server.
		assertEquals(" 1. Packet loss to web01:80 (Web server) is high - Network", lastBody().get("alerts").getAsString());
		// update sends the given ticket id and the new priority in the body and returns true.
		assertEquals("true", send(ONE, "update", "WH-7", "Normal"));
		assertEquals("WH-7", lastBody().get("ticket").getAsString());
		assertEquals("Normal", lastBody().get("priority").getAsString());
	}

	@Test
	void basicAuthAndApiKeyInHeaderOrQueryReachTheReceiver() throws Exception {
		// Each row holds authType, addTo, where the credential should arrive, its name and its
		// expected value; the Basic value is the Base64 of "hook-user:hook-secret".
		String[][] variants = { { "Basic Auth", "", "headers", "Authorization", "Basic " + Base64.getEncoder().encodeToString("hook-user:hook-secret".getBytes(StandardCharsets.UTF_8)) },
				{ "API Key", "Header", "headers", "X-api-key", "hook-key" }, { "API Key", "Query Params", "query", "X-Api-Key", "hook-key" } };
		for (String[] variant : variants) {
			// Both settings are rewritten before every create and update pair, so each variant is
			// read fresh.
			setting(SECTION, "authType", variant[0]);
			setting(SECTION, "addTo", variant[1]);
			assertEquals("1001", send(ONE, "create", "Major"), variant[0] + " " + variant[1]);
			assertEquals(variant[4], last().getAsJsonObject(variant[2]).get(variant[3]).getAsString());
			assertEquals("true", send(ONE, "update", "WH-7", "Minor"), variant[0] + " " + variant[1]);
			assertEquals(variant[4], last().getAsJsonObject(variant[2]).get(variant[3]).getAsString());
		}
	}

	@Test
	void templateWithTwoAlertsGivesValidJson() throws Exception {
		// Two comma-separated details give two numbered alerts joined in one JSON string.
		assertEquals("1001", send(ONE + ",site|+|NetworkTest|Avg_network_delay|web01", "create", "Critical"));
		assertEquals(" 1. Packet loss to web01:80 (Web server) is high - Network 2. Network delay to web01:80 (Web server) is high - Network", lastBody().get("alerts").getAsString());
		assertEquals("Zone1", lastBody().get("zone").getAsString());
	}

	@Test
	void quotesAndBackslashesInTheAlarmKeepTheJsonValid() throws Exception {
		// With only nine alarm fields there is no detail, so the alerts text is the alarm
		// description itself, quotes and backslash included.
		assertEquals("1001", run("create", "Critical", "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Disk \"C:\\\" is full", "12/12/2026 05:30", "admin", "1001"));
		assertEquals("Disk \"C:\\\" is full", lastBody().get("alerts").getAsString());
		// A second '|' part of "+C:\" adds "{C:\}" after the state in the alert.
		assertEquals("1001", send("site|+C:\\|NetworkTest|Packet_loss|web01", "create", "Critical"));
		assertEquals(" 1. Packet loss to web01:80 (Web server) is high {C:\\} - Network", lastBody().get("alerts").getAsString());
	}

	@Test
	void eventModeTakesTestMeasureInfoAndDiagnosisFromTheAlarm() throws Exception {
		// Event mode makes the integrator take test, measure, info and diagnosis from later alarm
		// fields rather than from the detail.
		setting(SECTION, "isEventBasedTroubleTicketingEnabled", "true");
		// The $-placeholders are filled from the alarm and the settings.
		setting(SECTION, "payload", "{\"ticket\":\"$ticketID\",\"text\":\"$prior $test - $measure $info: $pdesc\",\"dd\":\"$DD\",\"host\":\"$hostname\",\"zone\":\"$zone\"}");
		// All 22 fields are given: counting the priority as 1, fields 16 to 18 are test, measure
		// and info, 21 the diagnosis and 22 the host name.
		assertEquals("1001", run("create", "Critical", "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001", "", ONE, "", "", "", "NetworkTest", "Packet_loss", "eth0", "", "", "ping timed out", "web01.example.com"));
		assertEquals("Critical NetworkTest - Packet_loss eth0: Packet loss is high", lastBody().get("text").getAsString());
		// The diagnosis and host name come back with one trailing space.
		assertEquals("ping timed out ", lastBody().get("dd").getAsString());
		assertEquals("web01.example.com ", lastBody().get("host").getAsString());
		assertEquals("Zone1", lastBody().get("zone").getAsString());
	}
}
