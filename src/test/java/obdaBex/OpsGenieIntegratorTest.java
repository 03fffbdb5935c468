/*
 * Checks the integrator for the OPSGENIE section by opening and updating alerts through run and
 * reading the records under "opsgenie". The value returned by create is the alias used both as the
 * record key and as the update target. update sends a single problem, so changes to message and
 * description show that it was applied. Normal closes an existing alert but opens nothing on
 * create.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OpsGenieIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("OPSGENIE");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001");
	}

	private static String update(String alias, String priority) throws Exception {
		return run("update", alias, priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001");
	}

	@Test
	void createOpensAlertWithPriorityTagAndEntity() throws Exception {
		// Each row creates a separate alert and checks it through the alias that create returns.
		String[][] priorities = { { "Critical", "P1" }, { "Major", "P2" }, { "Minor", "P3" } };
		for (String[] priority : priorities) {
			JsonObject alert = record("opsgenie", create(priority[0]));
			assertEquals(priority[1], alert.get("priority").getAsString());
			// tags must be a JSON array holding only the upper-cased priority, compared as JSON
			// text.
			assertEquals("[\"" + priority[0].toUpperCase() + "\"]", alert.get("tags").toString());
			// The entity is the component followed by its type in parentheses, with spaces inside
			// them.
			assertEquals("web01:80( Web_server )", alert.get("entity").getAsString());
			assertEquals(priority[0] + " alarm on web01:80: Packet loss is high,Delay is high", alert.get("message").getAsString());
			assertEquals("open", alert.get("status").getAsString());
			assertEquals("monitoring", alert.get("source").getAsString());
			// The two comma-separated problems become numbered lines after "Problem:".
			assertTrue(alert.get("description").getAsString().contains("Problem:  \n 1. Packet loss is high. \n2. Delay is high. \n"));
		}
	}

	@Test
	void updateSetsPriorityMessageDescriptionAndReplacesTag() throws Exception {
		String alias = create("Critical");
		assertEquals("true", update(alias, "Major"));
		JsonObject alert = record("opsgenie", alias);
		assertEquals("P2", alert.get("priority").getAsString());
		// The tag is replaced rather than added, so only MAJOR remains.
		assertEquals("[\"MAJOR\"]", alert.get("tags").toString());
		assertEquals("Major alarm on web01:80: Packet loss is high", alert.get("message").getAsString());
		assertTrue(alert.get("description").getAsString().contains("Problem: Packet loss is high Since"));
		assertEquals("open", alert.get("status").getAsString());
	}

	@Test
	void normalClosesAlert() throws Exception {
		String alias = create("Minor");
		assertEquals("true", update(alias, "Normal"));
		JsonObject alert = record("opsgenie", alias);
		assertEquals("closed", alert.get("status").getAsString());
		// Closing also stores the note "Ticket closed".
		assertEquals("Ticket closed", alert.get("note").getAsString());
	}

	@Test
	void normalAlarmOnCreateOpensNoAlert() throws Exception {
		int before = records("opsgenie").size();
		// A Normal priority on create returns the empty string and leaves the alert count
		// unchanged.
		assertEquals("", create("Normal"));
		assertEquals(before, records("opsgenie").size());
	}
}
