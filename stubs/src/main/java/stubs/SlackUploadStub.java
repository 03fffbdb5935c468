package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Slack's files.upload API under /slack/api/files.upload: reads the multipart form,
 * checks its token against the seed slack.json ({"ok":false,"error":"not_authed"/"invalid_auth"}
 * otherwise), stores the file's name and size with its title and channels among the "slack"
 * records under "file-&lt;n&gt;" and answers {"ok":true,"file":{…}}.
 */
public class SlackUploadStub implements HttpHandler {

	private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("; filename=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("charset=([^\\s;]+)");
	private final String token = StubServer.seed("slack.json").get("token").getAsString();
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> files = StubServer.records("slack");

	public void handle(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.replaceAll(".*boundary=([^;]*).*", "$1");
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		Map<String, String> form = new HashMap<>();
		JsonObject file = new JsonObject();
		for (String part : body.split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(part);
			if (start < 0 || !name.find()) {
				continue;
			}
			String value = part.substring(start + 4, part.length() - 2);
			Matcher filename = FILENAME.matcher(part.substring(0, start));
			Matcher charset = CHARSET.matcher(part.substring(0, start));
			if (filename.find()) {
				file.addProperty("filename", filename.group(1));
				file.addProperty("size", value.length());
				// The png flag is this stub's own field and not part of Slack's file object.
				file.addProperty("png", value.startsWith("\u0089PNG"));
			}
			form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
		}
		// Only a token form field is checked; Slack's files.upload also accepts the token in an
		// Authorization Bearer header, which this stub ignores and answers with not_authed.
		if (form.getOrDefault("token", "").isEmpty() || !form.get("token").equals(token)) {
			StubServer.send(exchange, 200, "{\"ok\":false,\"error\":\"" + (form.getOrDefault("token", "").isEmpty() ? "not_authed" : "invalid_auth") + "\"}");
			return;
		}
		String id = "F" + counter.incrementAndGet();
		file.addProperty("id", id);
		file.addProperty("title", form.get("title"));
		file.addProperty("channels", form.get("channels"));
		files.put("file-" + counter.get(), file);
		JsonObject reply = new JsonObject();
		reply.addProperty("ok", true);
		reply.add("file", file);
		StubServer.send(exchange, 200, reply.toString());
	}
}
