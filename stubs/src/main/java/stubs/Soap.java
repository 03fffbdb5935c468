package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;

/**
 * Helpers of the SOAP stand-ins (AtfService, IvantiService, SapphireService): publishing a JAX-WS
 * service on the stand-in server, and reading and filling the stand-in client classes, which carry
 * only the members the integrators call, field by field through Gson.
 */
final class Soap {

	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.registerTypeHierarchyAdapter(XMLGregorianCalendar.class, (JsonSerializer<XMLGregorianCalendar>) (time, type, context) -> new JsonPrimitive(time.toXMLFormat()))
			.create();

	/** Publishes a JAX-WS service under the path prefix; its requests are printed like the others. */
	static void publish(HttpServer server, String path, Object implementor) {
		HttpContext context = server.createContext(path);
		StubServer.logRequests(context);
		Endpoint.create(implementor).publish(context);
	}

	/** The fields of a stand-in object as JSON. */
	static JsonObject tree(Object object) {
		return GSON.toJsonTree(object).getAsJsonObject();
	}

	/** A stand-in object with its fields from JSON. */
	static <T> T make(Class<T> type, JsonObject fields) {
		return GSON.fromJson(fields, type);
	}

	/** A stand-in object whose fields are the name/value pairs given (a value may be JSON). */
	static <T> T make(Class<T> type, Object... fields) {
		JsonObject json = new JsonObject();
		for (int i = 0; i < fields.length; i += 2) {
			json.add((String) fields[i], GSON.toJsonTree(fields[i + 1]));
		}
		return make(type, json);
	}
}
