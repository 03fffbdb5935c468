package com.sforce.soap.BMCRF_EG_WebService;

/** Stand-in for the reply of the Apex web service BMCRF_EG_WebService's CreateIncident. */
public class CreateIncidentResponse extends IncidentResponse {
}
