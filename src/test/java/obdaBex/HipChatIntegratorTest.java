/*
 * Checks the integrator for the HIPCHAT section by sending alarms through run and reading the
 * newest message recorded under "hipchat". send puts the command and its own arguments before a
 * fixed nine-value alarm. message rebuilds the HTML text expected for a priority and a status
 * word. Create posts status New, update posts Updated, and a Normal priority posts Resolved. A
 * wrong room token must leave the message count unchanged.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HipChatIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("HIPCHAT");
	}

	private static String send(String command, String... alarm) throws Exception {
		List<String> args = new ArrayList<>(List.of(command));
		args.addAll(List.of(alarm));
		// This fixed alarm always comes after the command arguments, so create passes only the
		// priority and update passes the id and the priority.
		args.addAll(List.of("Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001"));
		return run(args.toArray(new String[0]));
	}

	private static JsonObject lastMessage() {
		// Takes the last value the records map yields. It therefore relies on that map's iteration
		// order putting the newest message last.
		List<Object> messages = new ArrayList<>(records("hipchat").values());
		return (JsonObject) messages.get(messages.size() - 1);
	}

	private static String message(String priority, String status) {
		// The problem text is split at its commas into numbered items. Each item ends with ".
		// </br>", so "Packet loss is high,Delay is high" becomes items 1 and 2.
		return priority + " alarm on web01:80: Packet loss is high,Delay is high</br><b>ID:&nbsp;</b>1001</br><b>Status:&nbsp;</b>" + status
				+ "</br><b>Problem Time:&nbsp;</b>12/12/2026 05:30</br><b>Layer:&nbsp;</b>Network</br><b>Service(s):&nbsp;</b> WebShop"
				+ "</br><b>User(s):&nbsp;</b> admin</br><b>Problem Description:&nbsp;</b></br>1. Packet loss is high. </br>2. Delay is high. </br>";
	}

	@Test
	void createPostsHtmlMessageWithNumberedProblems() throws Exception {
		// create returns the alarm id 1001, not a record key, so later checks use lastMessage.
		assertEquals("1001", send("create", "Critical"));
		assertEquals(message("Critical", "New"), lastMessage().get("message").getAsString());
		assertEquals("red", lastMessage().get("color").getAsString());
		assertEquals(true, lastMessage().get("notify").getAsBoolean());
	}

	@Test
	void updateSaysUpdatedThenResolvedOnNormal() throws Exception {
		assertEquals("true", send("update", "1001", "Major"));
		assertEquals(message("Major", "Updated"), lastMessage().get("message").getAsString());
		assertEquals("true", send("update", "1001", "Normal"));
		assertEquals(message("Normal", "Resolved"), lastMessage().get("message").getAsString());
	}

	@Test
	void wrongRoomTokenGivesNoTicket() throws Exception {
		setting("TT_INTEGRATION_HIPCHAT", "webhookURL", "http://127.0.0.1:" + port() + "/hipchat/v2/room/42/notification?auth_token=wrong");
		int before = records("hipchat").size();
		// With the wrong token, create gives the empty string and update gives "false". The size
		// check confirms that neither call was recorded.
		assertEquals("", send("create", "Critical"));
		assertEquals("false", send("update", "1001", "Major"));
		assertEquals(before, records("hipchat").size());
	}
}
