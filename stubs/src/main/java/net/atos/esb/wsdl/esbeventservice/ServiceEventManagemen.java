package net.atos.esb.wsdl.esbeventservice;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import net.atos.esb.schemas.common.HeaderOptionalDestinationType;
import net.atos.esb.schemas.common.ReturnType;
import net.atos.esb.schemas.event.EventResolveType;
import net.atos.esb.schemas.event.EventType;
import net.atos.esb.schemas.event.StatusNotificationSubscriptionEnumType;

/** Stand-in for the ATF ESB event service's port (portType ServiceEventManagemen), with the operations ATFIntegrator calls. */
@WebService(name = "ServiceEventManagemen", targetNamespace = "http://esb.atos.net/wsdl/ESBEventService")
public interface ServiceEventManagemen {

	ReturnType createEvent(Holder<HeaderOptionalDestinationType> header, StatusNotificationSubscriptionEnumType statusNotificationSubscription, EventType event) throws CreateEventFault;

	ReturnType resolveEvent(Holder<HeaderOptionalDestinationType> header, EventResolveType eventResolve) throws ResolveEventFault;
}
