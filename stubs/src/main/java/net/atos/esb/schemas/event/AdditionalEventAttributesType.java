package net.atos.esb.schemas.event;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ATF ESB event schema type AdditionalEventAttributesType, with the members ATFIntegrator calls. */
public class AdditionalEventAttributesType {

	private List<AdditionalEventAttributeType> attribute = new ArrayList<>();

	public List<AdditionalEventAttributeType> getAttribute() {
		return attribute;
	}
}
