package net.atos.esb.wsdl.esbeventservice;

import javax.xml.ws.WebFault;

import net.atos.esb.schemas.common.ReturnType;

/** Stand-in for the ATF ESB event service fault ResolveEventFault, carrying the ReturnType that ATFIntegrator reads. */
@WebFault(name = "ResolveEventFault")
public class ResolveEventFault extends Exception {

	private final ReturnType faultInfo;

	public ResolveEventFault(String message, ReturnType faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ReturnType getFaultInfo() {
		return faultInfo;
	}
}
