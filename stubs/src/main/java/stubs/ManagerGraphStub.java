package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the monitoring manager's own graph endpoint /final/rest/timelineMeasuresGraph (the
 * manager is not part of this repository): for a request naming the component type, layer, host,
 * test and measure column it draws a blank placeholder PNG, stores the request among the
 * "manager" records under the file name and answers the image as an attachment
 * (Content-Disposition: attachment; filename="&lt;name&gt;.png"); 400 when one is missing.
 */
public class ManagerGraphStub implements HttpHandler {

	private static final String[] REQUIRED = { "comptype", "layer", "host", "test", "measure" };
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> graphs = StubServer.records("manager");

	public void handle(HttpExchange exchange) throws IOException {
		JsonObject graph = new JsonObject();
		for (Map.Entry<String, String> parameter : StubServer.form(exchange.getRequestURI().getRawQuery()).entrySet()) {
			graph.addProperty(parameter.getKey(), parameter.getValue());
		}
		for (String name : REQUIRED) {
			if (!graph.has(name) || graph.get(name).getAsString().isBlank() || graph.get(name).getAsString().equals("null")) {
				StubServer.send(exchange, 400, "Missing or unknown " + name);
				return;
			}
		}
		String file = graph.get("test").getAsString() + "_" + graph.get("measure").getAsString() + "_" + counter.incrementAndGet() + ".png";
		graph.addProperty("file", file);
		graphs.put(file, graph);
		BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}
}
