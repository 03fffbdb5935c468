/*
 * Tests the SLACK webhook integration through the runner. Messages are read back from the stub's
 * records, and file-upload records are filtered out to find the newest message. create sends two
 * comma-separated problems and optional graph details, and update reuses 1001 as the ticket id.
 * The tests check the message fields, the status wording on update and Normal, that a revoked
 * webhook stores nothing, and that each problem's graph is fetched, uploaded under its own title
 * and then removed from the tmp folder.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SlackIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("SLACK");
	}

	private static String create(String id, String details) throws Exception {
		// The id is passed as the alarm id and comes back as the ticket id. An empty argument and
		// the details string follow the alarm, and each comma-separated details entry describes
		// one problem's graph.
		return run("create", "Critical", "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", id, "", details);
	}

	private static String update(String priority) throws Exception {
		// 1001 is both the ticket id updated and the alarm id sent.
		return run("update", "1001", priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001");
	}

	/** The last message the webhook stored, its fields by title. */
	private static Map<String, String> lastMessage() {
		List<Object> messages = new ArrayList<>(records("slack").values());
		// Upload records carry a filename. Removing them leaves only messages, and the last of
		// values() is taken as the newest.
		messages.removeIf(record -> ((JsonObject) record).has("filename"));
		JsonObject attachment = ((JsonObject) messages.get(messages.size() - 1)).getAsJsonArray("attachments").get(0).getAsJsonObject();
		Map<String, String> fields = new HashMap<>();
		fields.put("pretext", attachment.get("pretext").getAsString());
		for (JsonElement field : attachment.getAsJsonArray("fields")) {
			// Fields are keyed by title, so a repeated title keeps the last value.
			fields.put(field.getAsJsonObject().get("title").getAsString(), field.getAsJsonObject().get("value").getAsString());
		}
		return fields;
	}

	@Test
	void createPostsMessageWithNumberedProblems() throws Exception {
		assertEquals("1001", create("1001", ""));
		assertEquals(Map.of("pretext", "Critical alarm on web01:80: Packet loss is high,Delay is high", "ID", "1001", "Problem Time", "12/12/2026 05:30",
				"Status", "New", "Layer", "Network", "Service(s)", "WebShop", "User(s)", "admin",
				"Problem Description", "1. Packet loss is high. \n2. Delay is high. \n"), lastMessage());
	}

	@Test
	void updateSaysUpdatedThenResolvedOnNormal() throws Exception {
		assertEquals("true", update("Major"));
		assertEquals("Updated", lastMessage().get("Status"));
		assertEquals("true", update("Normal"));
		// A Normal update reports Resolved, and the ID field stays 1001.
		assertEquals("Resolved", lastMessage().get("Status"));
		assertEquals("1001", lastMessage().get("ID"));
	}

	@Test
	void rejectedWebhookGivesNoTicket() throws Exception {
		setting("TT_INTEGRATION_SLACK", "webhookURL", "http://127.0.0.1:" + port() + "/slack/services/T0001/B0001/revoked");
		int before = records("slack").size();
		assertEquals("", create("1001", ""));
		// Against the revoked webhook, create returns an empty string and update returns "false",
		// and the stub's record count is unchanged.
		assertEquals("false", update("Major"));
		assertEquals(before, records("slack").size());
	}

	@Test
	void eachProblemGroupsGraphIsFetchedUploadedWithItsTitleAndDeleted() throws Exception {
		// Two details entries should give two graph uploads for ticket 2001, matched by the "ID:
		// 2001 " title prefix.
		assertEquals("2001", create("2001", "site1|+|NetworkTest|Packet_loss|web01,site1|+|NetworkTest|Avg_network_delay|web01"));
		Set<String> titles = new HashSet<>();
		for (Object record : records("slack").values()) {
			JsonObject file = (JsonObject) record;
			if (file.has("title") && file.get("title").getAsString().startsWith("ID: 2001 ")) {
				titles.add(file.get("title").getAsString());
				assertEquals("#ops", file.get("channels").getAsString());
				assertTrue(file.get("png").getAsBoolean());
				// The upload's filename keys the record the stub stored for the graph request, and
				// that request carries the component type, layer and host.
				JsonObject graph = record("manager", file.get("filename").getAsString());
				assertEquals("Web_server", graph.get("comptype").getAsString());
				assertEquals("Network", graph.get("layer").getAsString());
				assertEquals("web01", graph.get("host").getAsString());
			}
		}
		// Each upload's title pairs the ticket id with its own problem text, in the same order as
		// the details entries.
		assertEquals(Set.of("ID: 2001 Description: Packet loss is high", "ID: 2001 Description: Delay is high"), titles);
		// Only the placeholder file is left in tmp, so every fetched graph file was deleted after
		// upload.
		assertEquals(List.of(".gitkeep"), List.of(new File(installDir.toFile(), "manager/tomcat/webapps/final/tmp").list()));
	}
}
