/*
 * Tests the TEAMS webhook integration through the runner, reading the newest stored message as its
 * summary plus facts keyed by name. Every call ends with the same nine alarm fields, and the
 * problem text holds non-ASCII characters. The checks cover the card contents on create, the
 * status wording and summary on update and Normal, and that a revoked webhook returns failure and
 * stores nothing.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TeamsIntegratorTest extends StubHarness {

	/**
	 * Two comma-separated problems with non-ASCII letters and spaces. The assertions need them
	 * back byte for byte, so the text must survive each encoding step.
	 */
	private static final String PROBLEMS = "Paketverlust über 5 %,Verzögerung größer 200 ms";

	@BeforeEach
	void setUp() throws Exception {
		install("TEAMS");
	}

	/**
	 * The alarm varargs go between the command and the fixed fields, either a priority for create
	 * or an id and priority for update.
	 */
	private static String send(String command, String... alarm) throws Exception {
		List<String> args = new ArrayList<>(List.of(command));
		args.addAll(List.of(alarm));
		args.addAll(List.of("Zone1", "WebShop", "Web_server", "web01:80", "Network", PROBLEMS, "12/12/2026 05:30", "admin", "1001"));
		return run(args.toArray(new String[0]));
	}

	/** The last message the webhook stored: its summary and its facts by name. */
	private static Map<String, String> lastMessage() {
		List<Object> messages = new ArrayList<>(records("teams").values());
		// The last of the stub's values is taken as the newest message.
		JsonObject message = (JsonObject) messages.get(messages.size() - 1);
		Map<String, String> facts = new HashMap<>();
		facts.put("summary", message.get("summary").getAsString());
		for (JsonElement fact : message.getAsJsonArray("sections").get(0).getAsJsonObject().getAsJsonArray("facts")) {
			facts.put(fact.getAsJsonObject().get("name").getAsString(), fact.getAsJsonObject().get("value").getAsString());
		}
		return facts;
	}

	@Test
	void createPostsCardWithNonAsciiProblemsIntact() throws Exception {
		assertEquals("1001", send("create", "Critical"));
		assertEquals(Map.of("summary", "Critical alarm on web01:80: " + PROBLEMS, "ID", "1001", "Problem Time", "12/12/2026 05:30",
				"Status", "New", "Layer", "Network", "Service(s)", "WebShop", "User(s)", "admin",
				"Problem Description", "1. Paketverlust über 5 %. \n2. Verzögerung größer 200 ms. \n"), lastMessage());
	}

	@Test
	void updateSaysUpdatedThenResolvedOnNormal() throws Exception {
		assertEquals("true", send("update", "1001", "Major"));
		assertEquals("Updated", lastMessage().get("Status"));
		// The summary is rebuilt with the new priority.
		assertEquals("Major alarm on web01:80: " + PROBLEMS, lastMessage().get("summary"));
		assertEquals("true", send("update", "1001", "Normal"));
		assertEquals("Resolved", lastMessage().get("Status"));
		assertEquals("1001", lastMessage().get("ID"));
	}

	@Test
	void rejectedWebhookGivesNoTicket() throws Exception {
		setting("TT_INTEGRATION_TEAMS", "webhookURL", "http://127.0.0.1:" + port() + "/teams/webhookb2/ops/IncomingWebhook/revoked");
		int before = records("teams").size();
		// Against the revoked webhook, create returns an empty string and update returns "false",
		// and no message is added.
		assertEquals("", send("create", "Critical"));
		assertEquals("false", send("update", "1001", "Major"));
		assertEquals(before, records("teams").size());
	}
}
