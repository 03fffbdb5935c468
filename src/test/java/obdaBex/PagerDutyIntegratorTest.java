/*
 * Checks the integrator for the PAGERDUTY section by triggering and resolving incidents through
 * run and reading the records under "pagerduty". The key returned by create is used for update.
 * The incident counts its triggers, which shows whether an update triggered it again or only
 * resolved it. The details object holds only the labels checked here, and Layer and Component Type
 * must be absent.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PagerDutyIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("PAGERDUTY");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001");
	}

	private static String update(String key, String priority) throws Exception {
		return run("update", key, priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001");
	}

	@Test
	void triggerOpensIncidentWithDetailsFromDescriptionFormat() throws Exception {
		JsonObject incident = record("pagerduty", create("Critical"));
		assertEquals("triggered", incident.get("status").getAsString());
		// The configured service key is stored with the incident.
		assertEquals("pagerduty-service-key", incident.get("service_key").getAsString());
		assertEquals("Critical alarm on web01:80: Packet loss is high,Delay is high", incident.get("description").getAsString());
		JsonObject details = incident.getAsJsonObject("details");
		assertEquals("Critical", details.get("Priority").getAsString());
		assertEquals("web01:80", details.get("Component").getAsString());
		assertEquals("12/12/2026 05:30", details.get("Start Time").getAsString());
		// The expected problem lines end with the platform line separator, so the check holds on
		// any operating system.
		String newLine = System.getProperty("line.separator");
		// The detail key ends with a space, so it must be written exactly as "Problem descriptions
		// ".
		assertEquals("1.Packet loss is high" + newLine + "2.Delay is high" + newLine, details.get("Problem descriptions ").getAsString());
		assertFalse(details.has("Layer") || details.has("Component Type"));
	}

	@Test
	void updateReTriggersIncidentWithNewText() throws Exception {
		String key = create("Minor");
		assertEquals("true", update(key, "Major"));
		JsonObject incident = record("pagerduty", key);
		// One create and one update give two triggers on the same key.
		assertEquals(2, incident.get("triggers").getAsInt());
		assertEquals("triggered", incident.get("status").getAsString());
		assertEquals("Major alarm on web01:80: Packet loss is high", incident.get("description").getAsString());
		assertEquals("Major", incident.getAsJsonObject("details").get("Priority").getAsString());
	}

	@Test
	void normalResolvesIncident() throws Exception {
		String key = create("Major");
		assertEquals("true", update(key, "Normal"));
		assertEquals("resolved", record("pagerduty", key).get("status").getAsString());
		// Resolving does not add a trigger, so the count stays at 1.
		assertEquals(1, record("pagerduty", key).get("triggers").getAsInt());
	}
}
