/*
 * Tests the VICTOROPS integration through the runner by reading the stored incident under the
 * returned entity id. create sends two comma-separated problems and update sends one, so the
 * display name shows which call wrote it last. The checks cover the message type per priority, the
 * state, the routing key, the problem list, an update that changes the same incident, and recovery
 * on Normal.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VictorOpsIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("VICTOROPS");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001");
	}

	private static String update(String entityId, String priority) throws Exception {
		return run("update", entityId, priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001");
	}

	@Test
	void createOpensCriticalOrWarningIncident() throws Exception {
		JsonObject incident = record("victorops", create("Critical"));
		// Critical sends CRITICAL and Major sends WARNING, so the message type has only these two
		// levels for an open incident.
		assertEquals("CRITICAL", incident.get("message_type").getAsString());
		assertEquals("triggered", incident.get("state").getAsString());
		assertEquals("ops", incident.get("routing_key").getAsString());
		assertEquals("eG Alerts", incident.get("monitoring_tool").getAsString());
		assertEquals("Critical alarm on web01:80: Packet loss is high,Delay is high", incident.get("entity_display_name").getAsString());
		// The state message lists each problem on its own line under "Problem:".
		assertTrue(incident.get("state_message").getAsString().contains("Problem: \n - Packet loss is high.\n- Delay is high.\n"));
		assertEquals("WARNING", record("victorops", create("Major")).get("message_type").getAsString());
	}

	@Test
	void updateChangesIncidentOfSameEntity() throws Exception {
		String entityId = create("Critical");
		int before = records("victorops").size();
		assertEquals("true", update(entityId, "Minor"));
		JsonObject incident = record("victorops", entityId);
		// The record count is unchanged, so the update changed the incident stored under the same
		// entity id instead of adding one.
		assertEquals(before, records("victorops").size());
		// Minor also maps to WARNING.
		assertEquals("WARNING", incident.get("message_type").getAsString());
		assertEquals("Minor alarm on web01:80: Packet loss is high", incident.get("entity_display_name").getAsString());
	}

	@Test
	void normalSendsRecovery() throws Exception {
		String entityId = create("Major");
		assertEquals("true", update(entityId, "Normal"));
		// Normal sends RECOVERY and the stub marks the incident resolved.
		assertEquals("RECOVERY", record("victorops", entityId).get("message_type").getAsString());
		assertEquals("resolved", record("victorops", entityId).get("state").getAsString());
	}
}
