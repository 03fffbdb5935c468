package services.saas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Ivanti (FRS HEAT) web service type ArrayOfLinkEntry, with the members IvantiIntegrator calls. */
public class ArrayOfLinkEntry {

	private List<LinkEntry> linkEntry = new ArrayList<>();

	public List<LinkEntry> getLinkEntry() {
		return linkEntry;
	}
}
