package stubs;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import net.atos.esb.schemas.common.HeaderOptionalDestinationType;
import net.atos.esb.schemas.common.ReturnType;
import net.atos.esb.schemas.event.EventResolveType;
import net.atos.esb.schemas.event.EventType;
import net.atos.esb.schemas.event.StatusNotificationSubscriptionEnumType;
import net.atos.esb.wsdl.esbeventservice.CreateEventFault;
import net.atos.esb.wsdl.esbeventservice.ResolveEventFault;
import net.atos.esb.wsdl.esbeventservice.ServiceEventManagemen;

/**
 * Stand-in for the ATF ESB event service (ServiceEventManagemen) under /atf: createEvent stores each
 * event, heartbeats included, under its event id with a ticket number from a counter; resolveEvent
 * marks a stored event resolved. Both check the header's credentials against the seed atf.json and
 * answer return code SIA-0000, or a fault carrying the stand-in's own codes SIA-0001 (refused
 * credentials) and SIA-0002 (unknown event).
 */
@WebService(serviceName = "ServiceEventManagemen", portName = "EndpointSOAP11", targetNamespace = "http://esb.atos.net/wsdl/ESBEventService",
		endpointInterface = "net.atos.esb.wsdl.esbeventservice.ServiceEventManagemen")
public class AtfService implements ServiceEventManagemen {

	private final JsonObject seed = StubServer.seed("atf.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> events = StubServer.records("atf");

	public ReturnType createEvent(Holder<HeaderOptionalDestinationType> header, StatusNotificationSubscriptionEnumType subscription, EventType event) throws CreateEventFault {
		if (!authorized(header)) {
			throw new CreateEventFault("Authentication failed", answer("SIA-0001", "Authentication failed"));
		}
		JsonObject record = Soap.tree(event);
		record.addProperty("ticket", "TT" + counter.incrementAndGet());
		record.addProperty("statusNotificationSubscription", subscription.name());
		record.addProperty("status", "Active");
		events.put(record.getAsJsonObject("eventKey").get("eventID").getAsString(), record);
		return answer("SIA-0000", record.get("ticket").getAsString());
	}

	public ReturnType resolveEvent(Holder<HeaderOptionalDestinationType> header, EventResolveType resolve) throws ResolveEventFault {
		JsonObject request = Soap.tree(resolve);
		String id = request.getAsJsonObject("eventKey").get("eventID").getAsString();
		JsonObject event = (JsonObject) events.get(id);
		if (!authorized(header)) {
			throw new ResolveEventFault("Authentication failed", answer("SIA-0001", "Authentication failed"));
		} else if (event == null) {
			throw new ResolveEventFault("Unknown event", answer("SIA-0002", "Unknown event " + id));
		}
		event.addProperty("status", "Resolved");
		event.add("resolveTime", request.get("eventTime"));
		return answer("SIA-0000", event.get("ticket").getAsString());
	}

	private boolean authorized(Holder<HeaderOptionalDestinationType> header) {
		JsonObject authentication = Soap.tree(header.value).getAsJsonObject("authentication");
		return authentication != null && seed.get("user").equals(authentication.get("userName")) && seed.get("password").equals(authentication.get("password"));
	}

	private static ReturnType answer(String code, String detail) {
		return Soap.make(ReturnType.class, "returnCode", code, "detail", detail);
	}
}
