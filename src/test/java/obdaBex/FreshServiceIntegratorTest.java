/*
 * Checks the ticket integrator set up for the FRESHSERVICE section by calling run and then reading
 * the stored record under "freshservice". create and update pass the same nine alarm values after
 * their own arguments, so only the priority and the issueType setting change between tests. update
 * reads the id from the created record and reads the record again after the call, so each
 * assertion sees the state left by the last command. The kind field tells whether a ticket or a
 * problem was stored.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FreshServiceIntegratorTest extends StubHarness {

	/**
	 * These nine values follow the priority, or the id and priority, in every create and update
	 * call in this class.
	 */
	private static final String[] ALARM = { "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001" };

	@BeforeEach
	void setUp() throws Exception {
		install("FRESHSERVICE");
	}

	private static JsonObject create(String priority) throws Exception {
		return record("freshservice", run("create", priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]));
	}

	private static JsonObject update(JsonObject record, String priority) throws Exception {
		String id = record.get("id").getAsString();
		// The update must answer "true" before the record is read again. Reading it afterwards
		// means the returned object shows the fields as that update left them.
		assertEquals("true", run("update", id, priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]));
		return record("freshservice", id);
	}

	/** Asserts the stored "field=value" pairs. */
	private static void assertFields(JsonObject record, String... expected) {
		for (String pair : expected) {
			// The field name is the text before the first '='. A pair without '=' makes indexOf
			// return -1, and substring then throws. Comparing the whole rebuilt pair makes a
			// failure show both the expected and the stored value.
			String field = pair.substring(0, pair.indexOf('='));
			assertEquals(pair, field + "=" + record.get(field).getAsString());
		}
	}

	@Test
	void incidentCreateSendsMappedCodes() throws Exception {
		assertFields(create("Critical"), "kind=ticket", "status=2", "priority=3", "impact=3", "urgency=2", "email=monitoring@example.com");
	}

	@Test
	void incidentUpdateThenNormalCloses() throws Exception {
		JsonObject ticket = create("Critical");
		assertFields(update(ticket, "Major"), "status=2", "priority=2");
		// Two updates run against the same ticket. Major keeps status 2 with priority 2, and
		// Normal moves it to status 5 with priority 1.
		assertFields(update(ticket, "Normal"), "status=5", "priority=1");
	}

	@Test
	void problemCreateIsDueTwoDaysAfterStart() throws Exception {
		setting("TT_INTEGRATION_FRESHSERVICE", "issueType", "Problem");
		// due_by has the same clock time as the alarm's start, two days later, written in ISO form
		// with seconds.
		assertFields(create("Major"), "kind=problem", "status=1", "priority=2", "impact=2", "due_by=2026-12-14T05:30:00");
	}

	@Test
	void problemNormalCloses() throws Exception {
		setting("TT_INTEGRATION_FRESHSERVICE", "issueType", "Problem");
		assertFields(update(create("Minor"), "Normal"), "kind=problem", "status=3");
	}
}
