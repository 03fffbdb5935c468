package net.atos.esb.schemas.common;

/** Stand-in for the ATF ESB common schema type ReturnType, with the members ATFIntegrator calls. */
public class ReturnType {

	private String returnCode;
	private String detail;

	public String getReturnCode() {
		return returnCode;
	}

	public String getDetail() {
		return detail;
	}
}
