/*
 * Runs the SERVICEDESKPLUS helper through the runner and checks the request the stub stored. The
 * checks cover the priority mapping, status, requester, subject, the handling of markup
 * characters, a URL without a port, and a reply the helper must read as failure. create and update
 * both send the command and priority, or the id and priority, followed by the same nine alarm
 * fields. The settings changes in the last two tests go into the copied ini file after setup.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceDeskPlusHelperTest extends StubHarness {

	/**
	 * The nine alarm fields that create and update place after the priority. The markup test swaps
	 * in only the problem text, at index 5.
	 */
	private static final String[] ALARM = { "Zone1", "WebShop", "Web_server", "web01:80", "Application", "Response time is high", "12/12/2026 05:30", "admin", "3001" };

	@BeforeEach
	void setUp() throws Exception {
		install("SERVICEDESKPLUS");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	private static String update(String id, String priority) throws Exception {
		return run("update", id, priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	@Test
	void createAddsRequestAndReturnsWorkOrderId() throws Exception {
		String id = create("Critical");
		JsonObject request = record("servicedeskplus", id);
		assertEquals(id, request.get("workorderid").getAsString());
		// Critical maps to High. The subject carries the mapped name, not the alarm priority.
		assertEquals("High", request.get("priority").getAsString());
		assertEquals("Open", request.get("status").getAsString());
		assertEquals("admin", request.get("requester").getAsString());
		assertEquals("High alarm on web01:80: Response time is high", request.get("subject").getAsString());
	}

	@Test
	void updateEditsRequest() throws Exception {
		String id = create("Critical");
		assertEquals("true", update(id, "Minor"));
		// Minor maps to Low. An update leaves the status at Open.
		assertEquals("Low", record("servicedeskplus", id).get("priority").getAsString());
		assertEquals("Open", record("servicedeskplus", id).get("status").getAsString());
	}

	@Test
	void normalClosesRequest() throws Exception {
		String id = create("Major");
		assertEquals("true", update(id, "Normal"));
		// A Normal update closes the request.
		assertEquals("Closed", record("servicedeskplus", id).get("status").getAsString());
	}

	@Test
	void markupCharactersInTheSummaryAreEscapedInTheXml() throws Exception {
		String id = run("create", "Critical", ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], "Free space < 10% & falling", ALARM[6], ALARM[7], ALARM[8]);
		// The stored subject equals the raw text with < and &, so the XML sent held them in a form
		// the stub could parse back.
		assertEquals("High alarm on web01:80: Free space < 10% & falling", record("servicedeskplus", id).get("subject").getAsString());
	}

	@Test
	void urlWithoutPortBuildsTheHelper() throws Exception {
		// Only the absence of an exception is checked. The returned value and the stub's records
		// are not looked at.
		setting("TT_INTEGRATION_SERVICEDESKPLUS", "url", "http://127.0.0.1");
		assertDoesNotThrow(() -> create("Critical")); // the scheme's default port, where nothing answers here
	}

	@Test
	void replyWithoutSuccessGivesFalse() throws Exception {
		String id = create("Major");
		// The key is changed after the create succeeded, so only the update is sent with the wrong
		// key.
		setting("TT_INTEGRATION_SERVICEDESKPLUS", "apiKey", "wrong-key");
		assertEquals("false", update(id, "Minor"));
		// The priority is still Medium, the mapping of the Major used at create, so the refused
		// update changed nothing.
		assertEquals("Medium", record("servicedeskplus", id).get("priority").getAsString());
	}
}
