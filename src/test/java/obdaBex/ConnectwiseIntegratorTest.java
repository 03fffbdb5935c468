/*
 * Tests the ConnectWise integrator through the runner: each command is the given words followed by
 * one shared alarm. The stub's record for the returned ticket id holds the ticket's company,
 * status, priority, type and summary, and a notes array that grows with each create, update or
 * acknowledgement. Each test starts from install("CONNECTWISE").
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectwiseIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("CONNECTWISE"); // the shipped section has no enableDetailedLog
	}

	/**
	 * Thirteen alarm fields; the detail at index 10 names NetworkTest and Packet_loss on web01,
	 * and index 11 gives the host used in the Layer Model link.
	 */
	private static final String[] ALARM = { "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001", "", "site|+|NetworkTest|Packet_loss|web01", "web01", "Network" };

	/**
	 * Joins the command words and ALARM, so send("update", id, "Major") gives update, id, the
	 * priority, then the alarm.
	 */
	private static String send(String... command) throws Exception {
		return run(Stream.concat(Arrays.stream(command), Arrays.stream(ALARM)).toArray(String[]::new));
	}

	private static JsonObject ticket(String id) {
		return record("connectwise", id);
	}

	/**
	 * Returns the newest note's text after checking that the note points back to the ticket.
	 */
	private static String lastNote(String id) {
		JsonArray notes = ticket(id).getAsJsonArray("notes");
		JsonObject note = notes.get(notes.size() - 1).getAsJsonObject();
		assertEquals(id, note.get("ticketId").getAsString());
		return note.get("text").getAsString();
	}

	@Test
	void createStoresTicketAndLayerModelNote() throws Exception {
		String id = send("create", "Critical");
		assertEquals("Zone1", ticket(id).getAsJsonObject("company").get("identifier").getAsString());
		assertEquals("New", ticket(id).getAsJsonObject("status").get("name").getAsString());
		// Critical maps to priority id 1 and type Incident; after a Major update the test expects
		// 2 and Problem.
		assertEquals("1", ticket(id).getAsJsonObject("priority").get("id").getAsString());
		assertEquals("Incident", ticket(id).getAsJsonObject("type").get("name").getAsString());
		assertEquals("Critical alarm on web01:80: Packet loss is high", ticket(id).get("summary").getAsString());
		String note = lastNote(id);
		// The note opens with a quick-launch URL on the stub's port for user cwviewer with an
		// empty pass, and names host web01 then component web01:80.
		assertTrue(note.startsWith("eG Layer Model URL: http://127.0.0.1:" + port() + "/final/monitor/egQuickLaunch.jsp?user=cwviewer&pass=&access=component&name=web01:web01:80"), note);
		// Critical gives tstate HIGH, while the Major update below gives INTERMEDIATE.
		assertTrue(note.contains("&layer=Network&test=NetworkTest&") && note.contains("&tstate=HIGH&"), note);
		assertTrue(note.contains("Zone: Zone1 Problem: Packet loss is high Since: 12/12/2026 05:30"), note);
	}

	@Test
	void updatePatchesPriorityTypeAndSummaryAndAddsANote() throws Exception {
		String id = send("create", "Critical");
		assertEquals("true", send("update", id, "Major"));
		assertEquals("2", ticket(id).getAsJsonObject("priority").get("id").getAsString());
		assertEquals("Problem", ticket(id).getAsJsonObject("type").get("name").getAsString());
		assertEquals("Major alarm on web01:80: Packet loss is high", ticket(id).get("summary").getAsString());
		assertEquals("New", ticket(id).getAsJsonObject("status").get("name").getAsString());
		assertTrue(lastNote(id).contains("&tstate=INTERMEDIATE&"));
	}

	@Test
	void normalClosesTheTicket() throws Exception {
		String id = send("create", "Minor");
		assertEquals("true", send("update", id, "Normal"));
		assertEquals("Closed", ticket(id).getAsJsonObject("status").get("name").getAsString());
		// One note from create and one from the closing update.
		assertEquals(2, ticket(id).getAsJsonArray("notes").size());
	}

	@Test
	void acknowledgementAddsItsTextAsANoteOnTheTicket() throws Exception {
		String id = send("create", "Critical");
		// ack takes the ticket id and a text, which becomes the latest note unchanged.
		assertEquals("true", run("ack", id, "Seen by ops, on it"));
		assertEquals("Seen by ops, on it", lastNote(id));
	}
}
