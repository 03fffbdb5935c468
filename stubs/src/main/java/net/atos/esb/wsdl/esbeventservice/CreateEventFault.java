package net.atos.esb.wsdl.esbeventservice;

import javax.xml.ws.WebFault;

import net.atos.esb.schemas.common.ReturnType;

/** Stand-in for the ATF ESB event service fault CreateEventFault, carrying the ReturnType that ATFIntegrator reads. */
@WebFault(name = "CreateEventFault")
public class CreateEventFault extends Exception {

	private final ReturnType faultInfo;

	public CreateEventFault(String message, ReturnType faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ReturnType getFaultInfo() {
		return faultInfo;
	}
}
