package com.sforce.soap.BMCRF_EG_WebService;

/** Stand-in for the reply of the Apex web service BMCRF_EG_WebService's UpdateIncident. */
public class UpdateIncidentResponse extends IncidentResponse {
}
