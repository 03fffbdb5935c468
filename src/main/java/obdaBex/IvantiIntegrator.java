/*
 * Turns monitoring alarms into incident records in an Ivanti service desk through its SOAP
 * integration service, and later updates or resolves those records. setGlobalValues copies a
 * Hashtable of settings into instance fields and fills in defaults, and the ticket methods read
 * those fields on every call. Each ticket call builds a new SOAP port and connects with the stored
 * credentials to get a session key. It then fills the subject and symptom through
 * getFormattedData, maps the alarm priority to impact, urgency and status values, and sends one
 * create or update command. createTicket also looks up the customer and CI record ids through
 * getReclIDForField, which uses the port field that createTicket has just assigned.
 */
package obdaBex;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import services.saas.ArrayOfFieldClass;
import services.saas.ArrayOfLinkEntry;
import services.saas.ArrayOfObjectCommandDataFieldValue;
import services.saas.ArrayOfRuleClass;
import services.saas.ArrayOfWebServiceBusinessObject;
import services.saas.FRSHEATIntegration;
import services.saas.FRSHEATIntegrationConnectionResponse;
import services.saas.FRSHEATIntegrationCreateBOResponse;
import services.saas.FRSHEATIntegrationSearchResponse;
import services.saas.FRSHEATIntegrationSoap;
import services.saas.FRSHEATIntegrationUpdateBOResponse;
import services.saas.FieldClass;
import services.saas.FromClass;
import services.saas.LinkEntry;
import services.saas.ObjectCommandData;
import services.saas.ObjectCommandDataFieldValue;
import services.saas.ObjectQueryDefinition;
import services.saas.RuleClass;
import services.saas.SelectClass;
import services.saas.WebServiceBusinessObject;
import services.saas.WebServiceFieldValue;

/**
 * Most fields hold settings copied from the configuration table. A later updateInitParams call
 * overwrites them in place. The only per-call state kept on the object is the port field.
 */
public class IvantiIntegrator extends TTIntegrationWrapper {

	private static QName ivantiQName = null; 
	/**
	 * Derived from the WSDL URL in setGlobalValues. When that URL has no '?', this keeps its
	 * previous value, which starts out empty, and that value is still written as the endpoint
	 * address on every call.
	 */
	private String ENDPOINT_URL = "";
    private String WSDL_URL = "";
	private String userName = "";
	private String password = "";
	private String role = "";
	private String tenantId = "";	
	private String serviceFieldValue = "";
	private String customer = "";
	private String category = "";
	private String team = "";
	private String workGroup = "";
	private String departmentName = "";
	/**
	 * setGlobalValues replaces this with whatever TitleFormat holds, which is null when the key is
	 * absent. A null or empty format makes the summary the plain problem description.
	 */
	private String summaryFormat = "$prior - $ctype / $cname  - $pdesc";
	private String descriptionFormat = "";
	private String strAuthKey = "";
	/**
	 * Used as the description template whenever DescriptionFormat is null or empty. Its $
	 * placeholders are filled in getFormattedData like any configured template.
	 */
	private String DefaultDescFormat = " Priority :$prior  Component : $cname  Component  Type : $ctype" + 
		"  Layer : $layer  Problem  Description : $pdesc";
	/**
	 * These are upper bounds on the formatted title and description lengths. After configuration
	 * the description limit defaults to 4000, not the 1024 shown here.
	 */
	private int MAX_TITLE_SIZE = 255;
	private int MAX_DESC_SIZE = 1024;
	private String owner = "";
	private String source = "";
	private String incidentTableName = "";
	private String customerTableName = "";
	private String targetNamespace = "";
	private String WS_ServiceName = "";
	private String resolution = "";
	private String causeCode = "";
	
	private String impactValueForCritical = "";
	private String impactValueForMajor = "";
	private String impactValueForMinor = "";
	private String urgencyValueForCritical = "";
	private String urgencyValueForMajor = "";
	private String urgencyValueForMinor = "";
	/**
	 * Normal alarms map to statusForNormal; Critical, Major and Minor alarms map to
	 * statusForAbnormal.
	 */
	private String statusForNormal = "Resolved";
	private String statusForAbnormal = "Active";
	
	/**
	 * Assigned by createTicket and then read by getReclIDForField, so a lookup only has a port to
	 * call after createTicket has set it. updateTicket uses its own local port and leaves this
	 * field untouched.
	 */
	FRSHEATIntegrationSoap port = null;
	
	/**
	 * Any failure while reading settings, including a null table, is logged and swallowed. The
	 * object is then left with whatever fields were set before the failure.
	 */
	public IvantiIntegrator(Hashtable inputParams)
	{
		try {
			setGlobalValues(inputParams);
		} catch (Throwable e) {
			if(logEnabled)
				sop("ERROR: Got an exception, while setting Global Values in Ivanti Integrator" + e.getMessage());
		
		}		
	}

	/**
	 * Unlike the constructor, this does not catch anything, so an exception from setGlobalValues
	 * reaches the caller.
	 */
	@Override
	public void updateInitParams(Hashtable inputParam) {
		setGlobalValues(inputParam);
	}
	
	/**
	 * Absent keys leave their fields null. Defaults are applied only to the incident table, the
	 * two length limits, the namespace, the service name, impact, urgency and status. The customer
	 * table gets its default later, in createTicket.
	 */
	public void setGlobalValues(Hashtable inputParams)
	{
		WSDL_URL = (String)inputParams.get("wsdl_url");
		userName = (String)inputParams.get("user");
		password = (String)inputParams.get("password");
		role = (String)inputParams.get("role");
		tenantId = (String)inputParams.get("tenantId");
		customer = (String)inputParams.get("customer");
		category = (String)inputParams.get("category");
		team = (String)inputParams.get("team");
		serviceFieldValue = (String)inputParams.get("service");
		owner = (String)inputParams.get("owner");
		source = (String)inputParams.get("source");
		incidentTableName = (String)inputParams.get("WS_IncidentTableName");
		// A blank or whitespace-only table name counts as missing.
		if(incidentTableName == null || incidentTableName.trim().length() == 0){
			incidentTableName = "Incident#";
		}
		customerTableName = (String)inputParams.get("WS_CustomerTableName");
		summaryFormat = (String)inputParams.get("TitleFormat");
		descriptionFormat = (String)inputParams.get("DescriptionFormat");
		targetNamespace = (String)inputParams.get("WSDL_targetNamespace");
		WS_ServiceName = (String)inputParams.get("WSDL_ServiceName");
		resolution = (String) inputParams.get("resolution");
		causeCode = (String) inputParams.get("causeCode");
		
		String titleLength = (String) inputParams.get("titleLength");
		String descriptionLength = (String) inputParams.get("descriptionLength");
		
		// Only an absent or empty string takes the default here. A non-numeric string such as
		// "abc" is caught below and also ends at 255.
		if (titleLength == null || titleLength.length() == 0) {
			titleLength = "255";
		}
		if (descriptionLength == null || descriptionLength.length() == 0) {
			descriptionLength = "4000";
		}
		try
		{
			MAX_TITLE_SIZE = Integer.parseInt(titleLength);
		} catch (NumberFormatException exception) {
			MAX_TITLE_SIZE = 255;
		}
		try
		{
			MAX_DESC_SIZE  = Integer.parseInt(descriptionLength);
		} catch (NumberFormatException exception) {
			MAX_DESC_SIZE = 4000;
		}	
		
		// Impact, urgency and status are defaulted value by value, so one blank setting falls back
		// without affecting the others.
		setGlobalValuesForImpactAndUrgency(inputParams);
	    setGlobalValuesForStatus(inputParams);
	    
		// Only null takes the default. An empty string is kept and goes into the QName unchanged.
		if (targetNamespace == null ) {
			targetNamespace = "SaaS.Services";
		}
		if (WS_ServiceName == null ) {
			WS_ServiceName = "FRSHEATIntegration";
		}
		
		// The endpoint is the WSDL URL without its query part
		if(WSDL_URL!=null && WSDL_URL.indexOf("?")>-1)
		{
			// For a URL ending in "service.asmx?wsdl", the endpoint becomes "service.asmx". The
			// query is dropped and the port then posts to that address.
			ENDPOINT_URL = WSDL_URL.substring(0 , WSDL_URL.indexOf("?"));
		}
		else
		{
			if(logEnabled)
				sop("ERROR: Invalid WSDL URL: "+WSDL_URL);
		}
		// The QName is static, so the last instance to be configured sets it for every instance.
		ivantiQName = new QName(targetNamespace ,WS_ServiceName);
	}
	/**
	 * With a null table the current field values are kept and are still checked. Any null or blank
	 * value becomes High for critical, Medium for major or Low for minor.
	 */
	public void setGlobalValuesForImpactAndUrgency(Hashtable inputParams){
		if(inputParams != null){
			impactValueForCritical = (String)inputParams.get("impactValueForCritical");
			impactValueForMajor = (String)inputParams.get("impactValueForMajor");
			impactValueForMinor = (String)inputParams.get("impactValueForMinor");	
			urgencyValueForCritical = (String)inputParams.get("urgencyValueForCritical");
			urgencyValueForMajor = (String)inputParams.get("urgencyValueForMajor");
			urgencyValueForMinor = (String)inputParams.get("urgencyValueForMinor");
		}
		impactValueForCritical = (impactValueForCritical != null && impactValueForCritical.trim().length() > 0) ? impactValueForCritical : "High";
		impactValueForMajor = (impactValueForMajor != null && impactValueForMajor.trim().length() > 0) ? impactValueForMajor : "Medium";
		impactValueForMinor = (impactValueForMinor != null && impactValueForMinor.trim().length() > 0) ? impactValueForMinor : "Low";
		urgencyValueForCritical = (urgencyValueForCritical != null && urgencyValueForCritical.trim().length() > 0) ? urgencyValueForCritical : "High";
		urgencyValueForMajor = (urgencyValueForMajor != null && urgencyValueForMajor.trim().length() > 0) ? urgencyValueForMajor : "Medium";
		urgencyValueForMinor = (urgencyValueForMinor != null && urgencyValueForMinor.trim().length() > 0) ? urgencyValueForMinor : "Low";
		
	}

	/**
	 * The same rule applies here: a null table keeps the current values, and blanks become Active
	 * or Resolved.
	 */
	public void setGlobalValuesForStatus(Hashtable inputParams){
		if(inputParams != null){
			statusForAbnormal = (String)inputParams.get("statusForAbnormal");
			statusForNormal = (String)inputParams.get("statusForNormal");
		}
		statusForAbnormal = (statusForAbnormal != null && statusForAbnormal.trim().length() > 0) ? statusForAbnormal : "Active";
		statusForNormal = (statusForNormal != null && statusForNormal.trim().length() > 0) ? statusForNormal : "Resolved";
	}
	/**
	 * Returns the new record's RecId when creation succeeds, and an empty string otherwise.
	 * Failures are logged, not thrown, because every step runs inside try blocks that catch
	 * Throwable.
	 */
	@Override
	public String createTicket(Object[] args)  throws IOException
	{
		String ticketNumber = "";
		String ticketID="";
		String ticketDetails = "";
		try
		{
	    
		String description = "";
	    String smartLabel  =  "";
	    String fileName= null;
	    // Index 1 is never read. An array shorter than ten entries throws here, inside the outer
	    // try, so the call ends with an empty result.
	    String priority    =  (String)args[0];
		String service     =  (String)args[2];
	    String ctype       =  (String)args[3];
	    String cName       =  (String)args[4];
	    String layer       =  (String)args[5];
	    String pDesc       =  (String)args[6];
	    String startTime   =  (String)args[7];
	    String user        =  (String)args[8];
	    String status      =  (String)args[9];
	    
	    String hostName    =  "";
		
	    // Only the part before the first colon names the host, so "web01:8080" gives "web01". The
	    // host name is later matched against CI names.
	    if (cName != null && cName.indexOf(":") > -1) {
			hostName = cName.substring(0, cName.indexOf(":"));
		} else if (cName != null) {
			hostName = cName;
		}
        // ticketDetails only appears in log messages. The fields sent to the server come from
        // getFormattedData and the mappings below.
        StringBuffer buffer = new StringBuffer();
		buffer.append(" Priority").append(": ").append(priority);
        buffer.append(" Component Type").append(": ").append(ctype);
        buffer.append(" Component Name").append(": ").append(cName);
        buffer.append(" Layer").append(": ").append(layer);
        buffer.append(" Problem Description").append(": ").append(pDesc);
        ticketDetails = buffer.toString();
        String summary = "";
		
		// If formatting fails and returns null or an empty table, summary and description stay as
		// empty strings.
		Hashtable ttfields = getFormattedData(args);
		if (ttfields != null && !ttfields.isEmpty()) {
			summary = (String)ttfields.get("summary");
			description = (String)ttfields.get("description");
		}
		String changedStatus = null;
		// A "Critical" priority gives urgency and impact from the critical settings (High by
		// default) and status Active. An unknown priority passes through unchanged for urgency and
		// impact, and gives an empty status.
		String urgencyValue = getMappedUrgency(priority);
		String impactValue =  getMappedImpact(priority) ; 
		String mappedStatus = getMappedStatus(priority);
		
		//Connect to WebService
		
		try {
		
		 // This must be assigned to the field, not a local, because getReclIDForField calls search
		 // on this same port.
		 port = new FRSHEATIntegration(new URL(WSDL_URL),ivantiQName).getFRSHEATIntegrationSoap();
			((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address", ENDPOINT_URL);
			
			FRSHEATIntegrationConnectionResponse connRes;
			try{
				// A successful connect carries the session key that every later call in this
				// method passes along with the tenant id.
				connRes = port.connect(userName, password, tenantId, role);
			}catch(SOAPFaultException soapFaultExcp){
				SOAPFault soapFault = soapFaultExcp.getFault();
				if(soapFault != null){
					if(soapFault.getFaultCode().equalsIgnoreCase("AccessDenied")){
						if(logEnabled)
							sop("ERROR: [AccessDenied] Ticket creation got failed with following error message: AccessDenied-Ensure that the credentials are specified properly(Either the specified user name does not exist in the tenant, or the password provided is invalid for the user name). Ticket Details: "+ticketDetails);
						ticketID = "";
					}
					else if(soapFault.getFaultCode().equalsIgnoreCase("TenantNotFound")){
						if(logEnabled)
							sop("ERROR: [TenantNotFound] Ticket creation got failed with following error message: AccessDenied- Ensure that the tenant URL is correct for accessing the tenant. If it is, contact Ivanti regarding the status of the given tenant. Ticket Details: "+ticketDetails);
						ticketID = "";
					}
					else if(soapFault.getFaultCode().equalsIgnoreCase("InvalidRole")){
						if(logEnabled)
							sop("ERROR: [InvalidRole] Ticket creation got failed with following error message: InvalidRole- Confirm that the role exists in the tenant and that the user belongs to the given role. Ticket Details: "+ticketDetails);
						ticketID = "";
					}else{
						if(logEnabled)
							sop("ERROR: ["+soapFault.getFaultCode()+"] Ticket creation got failed(either during the authentication or authorization phases). Ticket Details: "+ticketDetails);
						ticketID = "";
					}
				}else{
					if(logEnabled)
						sop("ERROR: Ticket creation got failed(either during the authentication or authorization phases). Ticket Details: "+ticketDetails);
					ticketID = "";
				}
				return ticketID;
			}catch(Throwable exception){
				if(logEnabled)
					sop("ERROR: Ticket creation got failed(either during the authentication or authorization phases).Given details(UserName/Password/TenantId/Role) are invalid. Ticket Details-> "+ticketDetails);
				ticketID = "";
				return ticketID;
			}
			// Only a status equal to "Success", in any letter case, continues. Other responses
			// fall to the branches that log the exception reason or a generic message.
			if(connRes != null && connRes.getConnectionStatus().equalsIgnoreCase("Success")){
				String SessionKey = connRes.getSessionKey();
				// The default is written back into the field, so later calls use it too.
				if(customerTableName == null || customerTableName.trim().length() == 0){
					customerTableName = "Frs_CompositeContract_Contact#";
				}
				//Creating object for creating business Object like Ticket.
				ObjectCommandData objCmdData = new ObjectCommandData();
				objCmdData.setObjectType(incidentTableName);
				//Setting Fields
				ArrayOfObjectCommandDataFieldValue arrayOfObjCmdDataFldVal = new ArrayOfObjectCommandDataFieldValue();
				// Each field value is added to this list and the whole array is attached to the
				// command by setFields before createObject is called.
				List<ObjectCommandDataFieldValue> listOfObjCmdDataFldVal = arrayOfObjCmdDataFldVal.getObjectCommandDataFieldValue();
				
				ObjectCommandDataFieldValue objCmdDataFldVal_subject = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_subject.setName("Subject");
				objCmdDataFldVal_subject.setValue(summary);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_subject);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Symptom = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Symptom.setName("Symptom");
				objCmdDataFldVal_Symptom.setValue(description);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Symptom);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Impact = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Impact.setName("Impact");
				objCmdDataFldVal_Impact.setValue(impactValue);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Impact);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Urgency = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Urgency.setName("Urgency");
				objCmdDataFldVal_Urgency.setValue(urgencyValue);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Urgency);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Service = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Service.setName("Service");
				objCmdDataFldVal_Service.setValue(serviceFieldValue);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Service);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Category = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Category.setName("Category");
				objCmdDataFldVal_Category.setValue(category);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Category);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Owner = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Owner.setName("Owner");
				objCmdDataFldVal_Owner.setValue(owner);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Owner);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Status = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Status.setName("Status");
				objCmdDataFldVal_Status.setValue(mappedStatus);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Status);
				
				//The configured team is set as the owner team
				ObjectCommandDataFieldValue objCmdDataFldVal_Team = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Team.setName("OwnerTeam");
				objCmdDataFldVal_Team.setValue(team);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Team);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Source = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Source.setName("Source");
				objCmdDataFldVal_Source.setValue(source);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_Source);
				
				// Finds the customer's RecId by an exact DisplayName match in the customer table.
				// The result is an empty string when there is no match or the search fails.
				String customerRecId = getReclIDForField(customerTableName, "=", "DisplayName", customer, SessionKey);
				// The warning is logged only for a non-null blank id. The blank id is still sent
				// as ProfileLink below.
				if(customerRecId != null && customerRecId.trim().equals("") && logEnabled)
				{
					sop("Error: Customer name (" + customer + ") Configured in eG console not matched with customer names list in Ivanti. ");
				}
				
				String ciName = hostName;

				// Looks for a configuration item whose Name equals the host name. A match adds a
				// link entry; otherwise the record is created without one.
				String ciRecId = getReclIDForField("CI#", "=", "Name", ciName, SessionKey);

				if(ciRecId == null || ciRecId.trim().length()<=0)
				{
					if(logEnabled)
					{
						sop("Warning: CI link Mapping is Skipped. The Server name (" + hostName + ")configured in eG not matched with CI name in Ivanti.");
					}
				}
				else
				{
				    // linkToExistent
					ArrayOfLinkEntry arrayOfLinkEntry = new ArrayOfLinkEntry();
					List<LinkEntry> listLinkEntries = arrayOfLinkEntry.getLinkEntry();    
					
					// The link entry attaches the new incident to the existing CI record by its
					// RecId. The relation name is left empty.
					LinkEntry linkEntry = new LinkEntry();
					linkEntry.setAction("Link");
					linkEntry.setRelatedObjectId(ciRecId);
					linkEntry.setRelatedObjectType("CI#");
					linkEntry.setRelation("");
					listLinkEntries.add(linkEntry);
					objCmdData.setLinkToExistent(arrayOfLinkEntry);	    		
				}	    		
				
				
				// ProfileLink carries the customer's RecId, which ties the incident to that
				// customer record.
				ObjectCommandDataFieldValue objCmdDataFldVal_ProfileLink = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_ProfileLink.setName("ProfileLink");
				objCmdDataFldVal_ProfileLink.setValue(customerRecId);
				listOfObjCmdDataFldVal.add(objCmdDataFldVal_ProfileLink);
			
				objCmdData.setFields(arrayOfObjCmdDataFldVal);
				

				//Creating incident object
				FRSHEATIntegrationCreateBOResponse createBO_Res = port.createObject(SessionKey, tenantId, objCmdData);
				
				
				if (createBO_Res != null && createBO_Res.getStatus().equalsIgnoreCase("Success")){
	                WebServiceBusinessObject wObj_ = createBO_Res.getObj();
	                List<WebServiceFieldValue> listArrayOfWebServiceFldVal = wObj_.getFieldValues().getWebServiceFieldValue();
	                Number incNum = 0;
	                // Entries that are null are skipped. If several are named IncidentNumber, the
	                // last one wins. Its value is cast to Number and used only in the log text.
	                for (WebServiceFieldValue webServiceFieldValue : listArrayOfWebServiceFldVal) {
	                	if (webServiceFieldValue != null && webServiceFieldValue.getName().equalsIgnoreCase("IncidentNumber")){
	                		incNum = (Number) webServiceFieldValue.getValue();
	                	}
					}
	                // The caller gets the record's RecId, not the incident number. updateTicket
	                // later expects that RecId as its ticketId.
	                ticketID = createBO_Res.getRecId();
	                System.out.println("Ticket is created successfully...TicketID(ReclId):  "+ticketID);
	                if(logEnabled)
						sop("INFO: Ticket has been created successfully...  Ticket Details-> Ticket Number: "+incNum+ " "+ ticketDetails);
				} else if (createBO_Res != null && createBO_Res.getExceptionReason() != null) {
					if(logEnabled)
						sop("Error: Ticket creation got failed with following error message :: "+ createBO_Res.getExceptionReason()+" Ticket Details->  "+ ticketDetails);
				} else {
					if(logEnabled)
						sop("Error: Ticket creation got failed. Ticket Details->  "+ ticketDetails);					

				}
			}
		else if(connRes != null && connRes.getExceptionReason() != null)
		{
			if(logEnabled)
				sop("ERROR: Failed to create Ticket. Unable to connect Ivanti(Given details are invalid). ExceptionReason: "+connRes.getExceptionReason()+ "Ticket Details-> "+ ticketDetails);
		}
		else{
			if(logEnabled)
				sop("ERROR: Failed to create Ticket. Unable to connect Ivanti(Given details are invalid). Ticket Details-> "+ ticketDetails);
		}
		
		} 
		catch (Throwable e) {
			if(logEnabled)
				sop("Error: Ticket creation got failed with following error message :: "+ e.getMessage());
			e.printStackTrace();
		}

	}catch (Throwable e) {		
		if(logEnabled)
			sop("Error: Ticket creation got failed with following error message :: "+ e.getMessage());
		e.printStackTrace();
		
	}		
		
		
		
		return ticketID;
	}
	
	/**
	 * Updates the incident whose RecId is ticketId, and resolves it when the priority is Normal.
	 * Returns true only when the server reports success for the update; every failure is logged
	 * and returns false.
	 */
	@Override
	public boolean updateTicket(String ticketId, Object[] args) throws IOException
	{
		String description = "";
		String smartLabel  =  "";
		String fileName= null;
		// These casts run before any try block, so a short or mistyped args array throws out of
		// this method instead of returning false.
		String priority    =  (String)args[0];
		String service     =  (String)args[2];
		String ctype       =  (String)args[3];
		String cName       =  (String)args[4];
		String layer       =  (String)args[5];
		String pDesc       =  (String)args[6];
		String startTime   =  (String)args[7];
		String user        =  (String)args[8];
		String status      =  (String)args[9];
		String summary = "";
		boolean resolveFlag = false;
		String actionStatus = "update";
		
		String urgencyValue = getMappedUrgency(priority);
		String impactValue = getMappedImpact(priority);
		String mappedStatus = getMappedStatus(priority);
		
		// A Normal priority means the alarm has cleared. The log wording switches to "resolve" and
		// the update also carries resolution fields.
		if(priority != null && priority.equalsIgnoreCase("Normal")){
			resolveFlag = true;
			actionStatus = "resolve";
		}
		
        StringBuffer buffer = new StringBuffer();
		buffer.append(" Priority").append(": ").append(priority);
        buffer.append(" Component Type").append(": ").append(ctype);
        buffer.append(" Component Name").append(": ").append(cName);
        buffer.append(" Layer").append(": ").append(layer);
        buffer.append(" Problem Description").append(": ").append(pDesc);
        String ticketDetails = buffer.toString();
		boolean updatedFlag = false;
		
		FRSHEATIntegration connector=null;
		
try{
		
		try {
			// This port is local, so the port field used by getReclIDForField is not changed by
			// updates.
			FRSHEATIntegrationSoap port = new FRSHEATIntegration(new URL(WSDL_URL),ivantiQName).getFRSHEATIntegrationSoap();
			((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address", ENDPOINT_URL);
			
			FRSHEATIntegrationConnectionResponse connRes;
			try{
				connRes = port.connect(userName, password, tenantId, role);
			}catch(SOAPFaultException soapFaultExcp){
				SOAPFault soapFault = soapFaultExcp.getFault();
				if(soapFault != null){
					if(soapFault.getFaultCode().equalsIgnoreCase("AccessDenied")){
						if(logEnabled)
							sop("ERROR: [AccessDenied] Failed to "+actionStatus+" Ticket with following error message: AccessDenied-Ensure that the credentials are specified properly(Either the specified user name does not exist in the tenant, or the password provided is invalid for the user name). Ticket Details: "+ticketDetails);
						updatedFlag = false;
					}
					else if(soapFault.getFaultCode().equalsIgnoreCase("TenantNotFound")){
						if(logEnabled)
							sop("ERROR: [TenantNotFound] Failed to "+actionStatus+" Ticket with following error message: AccessDenied- Ensure that the tenant URL is correct for accessing the tenant. If it is, contact Ivanti regarding the status of the given tenant. Ticket Details: "+ticketDetails);
						updatedFlag = false;
					}
					else if(soapFault.getFaultCode().equalsIgnoreCase("InvalidRole")){
						if(logEnabled)
							sop("ERROR: [InvalidRole] Failed to "+actionStatus+" Ticket with following error message: InvalidRole- Confirm that the role exists in the tenant and that the user belongs to the given role. Ticket Details: "+ticketDetails);
						updatedFlag = false;
					}else{
						if(logEnabled)
							sop("ERROR: ["+soapFault.getFaultCode()+"] Failed to "+actionStatus+" Ticket(either during the authentication or authorization phases). Ticket Details: "+ticketDetails);
						updatedFlag = false;
					}
				}else{
					if(logEnabled)
						sop("ERROR: Failed to "+actionStatus+" Ticket(either during the authentication or authorization phases). Ticket Details: "+ticketDetails);
					updatedFlag = false;
				}
				return updatedFlag;
			}catch(Throwable exception){
				if(logEnabled)
					sop("ERROR: Failed to "+actionStatus+" Ticket(either during the authentication or authorization phases).Given details(UserName/Password/TenantId/Role) are invalid. Ticket Details-> Ticket Number(ReclId): "+ticketId+ " "+ticketDetails);
				exception.printStackTrace();
				updatedFlag = false;
				return updatedFlag;
			}
			// The formatted text is built only after a successful connect, using the same
			// templates and length limits as creation.
			if(connRes != null && connRes.getConnectionStatus().equalsIgnoreCase("Success")){
				String SessionKey = connRes.getSessionKey();			
				String formattedSummary = "";
				String formattedDescription = "";
				Hashtable ttfields = getFormattedData(args);
				if (ttfields != null && !ttfields.isEmpty()) {
					formattedSummary = (String)ttfields.get("summary");
					formattedDescription = (String)ttfields.get("description");
				}
				
				ObjectCommandData objUpdCmdData = new ObjectCommandData();
				objUpdCmdData.setObjectType(incidentTableName);
				// The object id selects the existing record. It must be the RecId that
				// createTicket returned, not the incident number.
				objUpdCmdData.setObjectId(ticketId);
				
				ArrayOfObjectCommandDataFieldValue arrayOfObjUpdCmdDataFldVal = new ArrayOfObjectCommandDataFieldValue();
				List<ObjectCommandDataFieldValue> listOfUpdObjCmdDatafldVal = arrayOfObjUpdCmdDataFldVal.getObjectCommandDataFieldValue();
				
				ObjectCommandDataFieldValue objCmdDataFldVal_subject = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_subject.setName("Subject");
				objCmdDataFldVal_subject.setValue(formattedSummary);
				listOfUpdObjCmdDatafldVal.add(objCmdDataFldVal_subject);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Symptom = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Symptom.setName("Symptom");
				objCmdDataFldVal_Symptom.setValue(formattedDescription);
				listOfUpdObjCmdDatafldVal.add(objCmdDataFldVal_Symptom);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Impact = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Impact.setName("Impact");
				objCmdDataFldVal_Impact.setValue(impactValue);
				listOfUpdObjCmdDatafldVal.add(objCmdDataFldVal_Impact);

				ObjectCommandDataFieldValue objCmdDataFldVal_Urgency = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Urgency.setName("Urgency");
				objCmdDataFldVal_Urgency.setValue(urgencyValue);
				listOfUpdObjCmdDatafldVal.add(objCmdDataFldVal_Urgency);
				
				ObjectCommandDataFieldValue objCmdDataFldVal_Status = new ObjectCommandDataFieldValue();
				objCmdDataFldVal_Status.setName("Status");
				objCmdDataFldVal_Status.setValue(mappedStatus);
				listOfUpdObjCmdDatafldVal.add(objCmdDataFldVal_Status);

				// For a Normal alarm the mapped status is the normal status (Resolved by default).
				// The configured resolution text and cause code are added alongside it.
				if (priority != null && priority.equalsIgnoreCase("Normal")){
					resolveFlag = true;
					ObjectCommandDataFieldValue objCmdDataFldVal_Resolution = new ObjectCommandDataFieldValue();
					objCmdDataFldVal_Resolution.setName("Resolution");
					objCmdDataFldVal_Resolution.setValue(resolution);
					listOfUpdObjCmdDatafldVal.add(objCmdDataFldVal_Resolution);

					ObjectCommandDataFieldValue objCmdDataFldVal_CauseCode = new ObjectCommandDataFieldValue();
					objCmdDataFldVal_CauseCode.setName("CauseCode");
					objCmdDataFldVal_CauseCode.setValue(causeCode);
					listOfUpdObjCmdDatafldVal.add(objCmdDataFldVal_CauseCode);
				}
				
				objUpdCmdData.setFields(arrayOfObjUpdCmdDataFldVal);
				FRSHEATIntegrationUpdateBOResponse updateFRSBO_Res = port.updateObject(SessionKey, tenantId, objUpdCmdData);
				
				
				// A status of "Success", in any letter case, is the only path that sets the result
				// to true.
				if (updateFRSBO_Res != null && updateFRSBO_Res.getStatus().equalsIgnoreCase("Success")){
					WebServiceBusinessObject wObj_ = updateFRSBO_Res.getObj();
					List<WebServiceFieldValue> listArrayOfWebServiceFldVal = wObj_.getFieldValues().getWebServiceFieldValue();
					Number incNum = 0;
					for (WebServiceFieldValue webServiceFieldValue : listArrayOfWebServiceFldVal) {
						// The last field named IncidentNumber gives the number that is written to
						// the log. It does not affect the result.
						if (webServiceFieldValue.getName().equalsIgnoreCase("IncidentNumber")){
							incNum = (Number) webServiceFieldValue.getValue();
						}
					}
					updatedFlag = true;
					if(resolveFlag){
						if(logEnabled)
							sop("INFO: Ticket has been resolved successfully... Ticket Details-> Ticket Number: "+incNum+" "+ ticketDetails);
					}else{
						if(logEnabled)
							sop("INFO: Ticket has been updated successfully... Ticket Details-> Ticket Number: "+incNum+" "+ ticketDetails);
					}
				}else if(updateFRSBO_Res != null && updateFRSBO_Res.getExceptionReason() != null){
					if(logEnabled)
						sop("ERROR: Failed to "+actionStatus+" ticket with following error message :: "+ updateFRSBO_Res.getExceptionReason() +" Ticket Details-> Ticket Number(ReclId): "+ticketId+ " "+ticketDetails);
				}else{
					if(logEnabled)
						sop("ERROR: Failed to "+actionStatus+" ticket. Ticket Details-> Ticket Number(ReclId): "+ticketId+ " "+ticketDetails);
				}
			}
			else if(connRes != null && connRes.getExceptionReason() != null)
			{
				if(logEnabled)
					sop("ERROR: Failed to "+actionStatus+" Ticket(either during the authentication or authorization phases).Given details(UserName/Password/TenantId/Role) are invalid. ExceptionReason: "+connRes.getExceptionReason()+"Ticket Details-> Ticket Number(ReclId): "+ticketId+" "+ticketDetails);
				updatedFlag = false;
			}
			else
			{
				if(logEnabled)
					sop("ERROR: Failed to "+actionStatus+" Ticket. (either during the authentication or authorization phases).Given details(UserName/Password/TenantId/Role) are invalid.Ticket Details-> Ticket Number(ReclId): "+ticketId+" "+ticketDetails);
				updatedFlag = false;
			}
		} 
		catch (Throwable exception) {	
			if(logEnabled)
				sop("ERROR:Failed to "+actionStatus+" ticket. with following error message :: "+ exception.getMessage() +" Ticket Details->  Ticket Number(ReclId): "+ticketId+ " "+ticketDetails);
			exception.printStackTrace();
			
		}
}
catch (Throwable e) {
	 try {
			connector = null;
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	
	}
	
		return updatedFlag;
	}
	
	/**
	 * Maps an alarm priority name to the configured urgency, ignoring letter case. Normal shares
	 * the minor value, so "Normal" gives Low by default. Null or unrecognised names are returned
	 * unchanged.
	 */
	private String getMappedUrgency(String input){

		if(input != null){
			if(input.equalsIgnoreCase("Critical"))
				input = urgencyValueForCritical;
			else if(input.equalsIgnoreCase("Major"))
				input = urgencyValueForMajor;
			else if(input.equalsIgnoreCase("Minor"))
				input = urgencyValueForMinor;
			else if(input.equalsIgnoreCase("Normal"))
				input = urgencyValueForMinor;
		}
		return input;
	}
	
	/**
	 * Mirrors getMappedUrgency with the impact settings. For example, "major" gives
	 * impactValueForMajor, which is Medium by default.
	 */
	private String getMappedImpact(String input){
		if(input != null){
			if(input.equalsIgnoreCase("Critical"))
				input = impactValueForCritical;
			else if(input.equalsIgnoreCase("Major"))
				input = impactValueForMajor;
			else if(input.equalsIgnoreCase("Minor"))
				input = impactValueForMinor;
			else if(input.equalsIgnoreCase("Normal"))
				input = impactValueForMinor;
		}
		return input;
	}

	/**
	 * Unlike the other two mappings, an unrecognised or null priority gives an empty status, not
	 * the input.
	 */
	private String getMappedStatus(String input){
		String return_status="";
		if(input != null){
			if(input.equalsIgnoreCase("Critical"))
				return_status = statusForAbnormal;
			else if(input.equalsIgnoreCase("Major"))
				return_status = statusForAbnormal;
			else if(input.equalsIgnoreCase("Minor"))
				return_status = statusForAbnormal;
			else if(input.equalsIgnoreCase("Normal"))
				return_status = statusForNormal;
		}
		return return_status;
	}
	/**
	 * Returns a table with "summary" and "description" entries after placeholder substitution and
	 * truncation. On an exception the table may hold only part of the work, and the callers use
	 * whatever is there.
	 */
	private Hashtable getFormattedData(Object[] args){

		String ticketnumber = "";
		Hashtable ttfields = null;

		String priority =  (String)args[0];
		String service  =  (String)args[2];
		String ctype    =  (String)args[3];
		String cName    =  (String)args[4];
		String layer     =  (String)args[5];
		String pDesc     =  (String)args[6];
		String startTime =  (String)args[7];
		String user      =  (String)args[8];
		
		try
		{
			// The description is always seeded, from the configured format or DefaultDescFormat.
			// The summary is seeded from the title format or the raw problem description.
			ttfields = new Hashtable();         
			// get description
			if (descriptionFormat != null && !descriptionFormat.equals("")) {
				ttfields.put("description", descriptionFormat);
			} else {
				ttfields.put("description", DefaultDescFormat);
			}

			// The summary template is used only when a title format is configured; otherwise the
			// summary is the raw problem description.
			if (summaryFormat != null && !summaryFormat.equals("")) 
			{
				ttfields.put("summary", summaryFormat);
			} else {
				ttfields.put("summary", pDesc);
			}

			// Search the variables 
			// replace them with the value
			if(ttfields != null)
			{
				// Writing a new value under a key that already exists does not change the key set,
				// so the loop can update entries while iterating over them.
				java.util.Set keys = ttfields.keySet();
				java.util.Iterator itr = keys.iterator();
				String key = null;
				String value = null;
				while (itr.hasNext()) {
					key = (String)itr.next();
					value = (String) ttfields.get(key);

					if(key != null && value != null)
					{       
						// Placeholder matching is case-sensitive, so only the exact spellings are
						// replaced: "$Service" needs a capital S while the others are lower case.
						// A summary taken from the raw problem description is scanned too.
						if(value.indexOf("$cname") > -1)
							value = replace(value,"$cname", cName);
						if(value.indexOf("$ctype") > -1)			      
							value = replace(value,"$ctype", ctype);
						if(value.indexOf("$prior") > -1)					       
							value = replace(value,"$prior", priority);
						if(value.indexOf("$pdesc") > -1)
							value = replace(value,"$pdesc", pDesc);
						if(value.indexOf("$layer") > -1)
							value = replace(value,"$layer", layer);
						if(value.indexOf("$starttime") > -1)
							value = replace(value,"$starttime", startTime);   
						if(value.indexOf("$Service") > -1)
							value = replace(value,"$Service", service);
						if(value.indexOf("$user") > -1)
							value = replace(value,"$user", user);	

						// Values over the limit are cut to limit minus 4 characters and then get
						// "...". With a limit of 255, a 300-character title becomes 251 characters
						// plus the dots, 254 in all.
						if(key.equalsIgnoreCase("summary")){						
							if(value.length() > MAX_TITLE_SIZE)
							{
								value = value.substring(0, MAX_TITLE_SIZE-4);
								value = value+"...";
							}
						} else if (key.equalsIgnoreCase("description")) {
							if(value.length() > MAX_DESC_SIZE)
							{
								value = value.substring(0, MAX_DESC_SIZE-4);
								value = value+"...";
							}
						}          
						// The finished value replaces the template under the same key, which is
						// where the ticket methods read it.
						ttfields.put(key,value);
					}
				}
			}
		}catch(Exception exception){
			exception.printStackTrace();
		}catch(Throwable throwable){
			
		}
		
		return ttfields;
	}
	
	/**
	 * Returns the RecId of the first record in ObjectType where FieldName meets SelectRule against
	 * FieldValue. Returns an empty string when nothing is found, the search fails, or an exception
	 * occurs. It calls search on the port field, so createTicket must have assigned it first.
	 */
	public String getReclIDForField(String ObjectType, String SelectRule, String FieldName, String FieldValue, String SessionValue){

		String recId = "";
		try
		{
		// Creating Object for ObjectQueryDefinition Class
		ObjectQueryDefinition objqueryDef = new ObjectQueryDefinition();
		ArrayOfFieldClass arrayOfFieldClass = new ArrayOfFieldClass();
		List<FieldClass> listOfField = arrayOfFieldClass.getField();
		FieldClass fieldClass = new FieldClass();
		fieldClass.setName("RecId");
		fieldClass.setType("Text");
		listOfField.add(fieldClass);		
		SelectClass selectClass = new SelectClass();
		selectClass.setFields(arrayOfFieldClass);
		objqueryDef.setSelect(selectClass);
		
		FromClass fromClass = new FromClass();
		fromClass.setObject(ObjectType);
		objqueryDef.setFrom(fromClass);
		
		ArrayOfRuleClass arrayOfRuleCls = new ArrayOfRuleClass();
		List<RuleClass> listOfRuleCls = arrayOfRuleCls.getRule();
		RuleClass ruleCls = new RuleClass();
		ruleCls.setCondition(SelectRule);
		ruleCls.setField(FieldName);
		ruleCls.setValue(FieldValue);
		listOfRuleCls.add(ruleCls);
		objqueryDef.setWhere(arrayOfRuleCls);
		//calling search operation.
		FRSHEATIntegrationSearchResponse frsSrchRes = port.search(SessionValue, tenantId, objqueryDef);
		
		// On success the first object of the first result list is taken. Other matches are
		// ignored, and an empty list throws into the catch below, which leaves the id empty.
		if (frsSrchRes != null && frsSrchRes.getStatus().equalsIgnoreCase("Success")){
             
              List<ArrayOfWebServiceBusinessObject> listOfobjlist = frsSrchRes.getObjList().getArrayOfWebServiceBusinessObject();
              ArrayOfWebServiceBusinessObject arrayOfWebServiceBuzzObj = listOfobjlist.get(0);
              WebServiceBusinessObject wServiceBusObj = arrayOfWebServiceBuzzObj.getWebServiceBusinessObject().get(0);
              recId = wServiceBusObj.getRecID();
			
		} 
		else if(frsSrchRes != null && frsSrchRes.getStatus().equalsIgnoreCase("Error")){
			recId = "";
		}	
		else if(frsSrchRes != null && frsSrchRes.getStatus().equalsIgnoreCase("NotFound"))
		{
			recId = "";
		}
	}catch (Throwable e) {
		e.printStackTrace();
	}
		
         return recId;
		
	}

}
