/*
 * Checks the integrator for the OTRS section through run and the tickets stored under "otrs".
 * create varies only the service, which decides the queue. update sends one of the two detail
 * entries and a new priority. field scans the DynamicField array by name, and assertTicket checks
 * priority id, state name and state id together. Tests cover mapped ids, dynamic fields, article
 * bodies, state changes on update and Normal, and unmapped or "-" services.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OTRSIntegratorTest extends StubHarness {

	/**
	 * Two detail entries, one per problem in the alarm text, so the article body gets two numbered
	 * lines.
	 */
	private static final String DETAILS = "site|+|NetworkTest|Packet_loss|web01,site|+|NetworkTest|Avg_network_delay|web01";

	@BeforeEach
	void setUp() throws Exception {
		install("OTRS");
	}

	private static String create(String service) throws Exception {
		// The three empty strings come before the host IP, agent IP and sub-service values, which
		// end up in dynamic fields.
		return run("create", "Critical", "Zone1", service, "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001", "", DETAILS, "", "", "", "10.0.0.5", "10.0.0.9", "Checkout");
	}

	private static String update(String id, String priority) throws Exception {
		return run("update", id, priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001", "", "site|+|NetworkTest|Packet_loss|web01", "", "", "", "10.0.0.5", "10.0.0.9", "Checkout");
	}

	private static JsonObject ticket(String id) {
		return record("otrs", id).getAsJsonObject("Ticket");
	}

	private static String field(String id, String name) {
		// Returns the Value of the first dynamic field with a matching Name, or null when none
		// matches.
		for (JsonElement field : record("otrs", id).getAsJsonArray("DynamicField")) {
			if (field.getAsJsonObject().get("Name").getAsString().equals(name)) {
				return field.getAsJsonObject().get("Value").getAsString();
			}
		}
		return null;
	}

	private static void assertTicket(String id, String priorityId, String state, String stateId) {
		assertEquals(priorityId, ticket(id).get("PriorityID").getAsString());
		assertEquals(state, ticket(id).get("State").getAsString());
		assertEquals(stateId, ticket(id).get("StateID").getAsString());
	}

	@Test
	void createTakesQueueFromServiceMappingWithIdsAndDynamicFields() throws Exception {
		String id = create("WebShop"); // the first call fetches a token at once
		// Critical maps to priority id 5 and state "new" with id 1.
		assertTicket(id, "5", "new", "1");
		assertEquals("Web Operations", ticket(id).get("Queue").getAsString());
		assertEquals("3", ticket(id).get("QueueID").getAsString());
		assertEquals("P1 very high", ticket(id).get("Priority").getAsString());
		assertTrue(ticket(id).get("title").getAsString().contains("in Zone1"), "$zone is filled");
		assertEquals("Zone1", field(id, "eGZone"));
		assertEquals("Sev1", field(id, "Severity"));
		assertEquals("2026-12-12 05:30:00", field(id, "AlertStartTime"));
		// Four dynamic fields are joined with spaces so that one assertion checks them all in
		// order.
		assertEquals("10.0.0.5 10.0.0.9 Checkout 1001", field(id, "HostIP") + " " + field(id, "AgentIP") + " " + field(id, "SubService") + " " + field(id, "eGRefnCode"));
		// The second numbered line comes from the Avg_network_delay entry. The component type is
		// shown with its underscore as a space.
		assertTrue(record("otrs", id).getAsJsonArray("Articles").get(0).getAsJsonObject().get("Body").getAsString().contains("2.Network delay to web01:80 (Web server) is high"));
	}

	@Test
	void updateSendsUpdateStateAndAnotherArticle() throws Exception {
		String id = create("WebShop");
		assertEquals("true", update(id, "Major"));
		// Major gives priority id 4 and state "open" with id 4. The update adds a second article.
		assertTicket(id, "4", "open", "4");
		assertEquals(2, record("otrs", id).getAsJsonArray("Articles").size());
		// Only the format is checked, since this value is the time of the update.
		assertTrue(field(id, "AlertUpdateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	void normalResolvesTheTicket() throws Exception {
		String id = create("WebShop");
		assertEquals("true", update(id, "Normal"));
		// Normal gives priority id 2 and state "closed successful" with id 2.
		assertTicket(id, "2", "closed successful", "2");
	}

	@Test
	void unmappedServiceSendsNothingAndDashTakesTheDefaultService() throws Exception {
		int before = records("otrs").size();
		// The unmapped service "Billing" gives an empty id and stores no ticket.
		assertEquals("", create("Billing"));
		assertEquals(before, records("otrs").size());
		// "-" is replaced by the default service, WebShop, which then maps to the same queue.
		String id = create("-");
		assertEquals("WebShop", ticket(id).get("Service").getAsString());
		assertEquals("Web Operations", ticket(id).get("Queue").getAsString());
	}
}
