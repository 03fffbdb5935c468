package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema type AdditionalEventAttributeType, with the members ATFIntegrator calls. */
public class AdditionalEventAttributeType {

	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
