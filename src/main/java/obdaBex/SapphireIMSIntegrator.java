/*
 * Files incidents in a service-desk web service and updates them, turning an alert's parameter
 * array into remote requests. Configuration from a Hashtable fills the connection, credential and
 * naming fields, and the endpoint address is taken from the WSDL address. createTicket and
 * updateTicket each build a fresh service object, get an auth key, and use one-call port wrappers
 * to turn configured names such as project, service, category and urgency into numeric IDs. They
 * then submit a RemoteRequest or an UpdateRequest whose title and description come from templates
 * that getFormattedData fills from the alert. Both entry points, and changeState, which
 * updateTicket calls to resolve tickets whose priority is Normal, are synchronized and share the
 * service field, which each clears when it finishes.
 */
package obdaBex;

import com.tkd.sims.servicedesk.ModifyRequestState;
import com.tkd.sims.servicedesk.RemoteRequest;
import com.tkd.sims.servicedesk.SapphireSD;
import com.tkd.sims.servicedesk.SapphireSD_Service;
import com.tkd.sims.servicedesk.SlaComment;
import com.tkd.sims.servicedesk.UpdateRequest;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

/**
 * logEnabled, sop and replace are not declared in this class, so they come from
 * TTIntegrationWrapper or a class above it. Nearly every log line here is guarded by logEnabled,
 * so with logging off, failures leave no trace beyond the return value.
 */
public class SapphireIMSIntegrator extends TTIntegrationWrapper{
    /**
     * The namespace and local name must match the service element in the WSDL loaded from
     * WSDL_URL. SapphireSD_Service is built with this name in both createTicket and updateTicket,
     * and a mismatch makes that construction fail inside their try blocks.
     */
    private final static QName SAPPHIRESD_QNAME = new QName(
            "http://servicedesk.sims.tkd.com/", "SapphireSD");

    /**
     * Shared by the calls of this instance, which are synchronized. All the port wrappers below
     * read it, so they only work after createTicket or updateTicket has built it and before their
     * finally blocks set it back to null; calling a wrapper outside that window throws
     * NullPointerException.
     */
    public SapphireSD_Service service = null;
    /**
     * Derived from WSDL_URL in setGlobalValues by dropping everything from the first '?'. For
     * example, a WSDL address ending in "?wsdl" gives the same address without that suffix.
     */
    private String ENDPOINT_URL = "";
    /**
     * Read from the "wsdl_url" key. It is used twice: to load the WSDL when the service is built,
     * and, through ENDPOINT_URL, as the address every port call goes to. If the key is missing it
     * becomes null, new URL(null) then throws MalformedURLException, and both ticket methods catch
     * it and return their failure value.
     */
    private String WSDL_URL = "";

    /*Global values set from the init parameters*/
    private String username = "";
    /**
     * Both username and password are sent through the remote encode operation before getAuthKey.
     * username is also sent unencoded to getUserIDByLoginID, so the same login must work in both
     * forms.
     */
    private String password = "";
    /**
     * Sent with the auth key as the last argument of every lookup and submit call, so one wrong
     * schema makes every call in a ticket operation fail together.
     */
    private String schema = "";
    /**
     * Names that the server turns into numeric IDs. projectName is resolved first because most
     * other lookups take its ID, and a project or service that does not resolve stops ticket
     * creation and update.
     */
    private String projectName = "";
    private String serviceName = "";
    private String locationName = "";
    private String category = "";
    private String subCategory = "";
    private String workGroup = "";
    private String departmentName = "";

    /**
     * Overwritten in setGlobalValues by the "TitleFormat" entry, which may be null.
     * getFormattedData only uses this value when it is set.
     */
    private String summaryFormat = "$prior - $ctype / $cname  - $pdesc";
    /**
     * Null or empty makes getFormattedData use DefaultDescFormat instead. Like summaryFormat, it
     * may hold the placeholders $cname, $ctype, $prior, $pdesc, $layer and $starttime.
     */
    private String descriptionFormat = "";

    /*Other variables*/
    private String strAuthKey="";

    /**
     * Holds $prior, $cname, $ctype, $layer and $pdesc but not $starttime, so a description built
     * from this default never shows the alert's start time.
     */
    private String DefaultDescFormat = " Priority :$prior " +
            " Component : $cname " +
            " Component  Type : $ctype " +
            " Layer : $layer " +
            " Problem  Description : $pdesc";


    /**
     * A summary longer than this is cut to its first 251 characters plus "...". For example, a
     * 300-character summary becomes 254 characters.
     */
    private final int MAX_TITLE_SIZE=255;
    /**
     * The same rule applies to descriptions: text over 1024 characters becomes the first 1020
     * characters plus "...", 1023 in all.
     */
    private final int MAX_DESC_SIZE=1024;

    /**
     * Any Throwable from setGlobalValues, such as a null table or a non-String value, is only
     * logged. The object is still built, with whatever fields were assigned before the failure and
     * defaults for the rest.
     */
    public SapphireIMSIntegrator(Hashtable hs){
        try{
            /*Setting global variables from the configuration values*/
            setGlobalValues(hs);
        }catch(Throwable e){
            if(logEnabled)
                sop("ERROR: Got an exception, while setting Global Values in SapphireIMSIntegrator"+e.getMessage());
        }
    }

    @Override
    public void updateInitParams(Hashtable hs) {
        // Unlike the constructor, this lets exceptions from setGlobalValues reach the caller, so a
        // bad table here throws, while the same table passed to the constructor is only logged.
        setGlobalValues(hs);
    }

    /**
     * Overwrites every configured field with the table's value. A missing key leaves that field
     * null rather than keeping its old value or default. ENDPOINT_URL is the one exception: when
     * wsdl_url is missing, it keeps its previous value.
     */
    public void setGlobalValues(Hashtable hs){

        WSDL_URL = (String)hs.get("wsdl_url");

        username = (String)hs.get("user");
        password =(String)hs.get("password");
        schema =(String)hs.get("schema");
        projectName =(String)hs.get("projectName");
        serviceName =(String)hs.get("serviceName");
        category = (String)hs.get("category");
        subCategory = (String)hs.get("subCategory");
        workGroup = (String)hs.get("workGroup");
        departmentName = (String)hs.get("department");
        summaryFormat = (String)hs.get("TitleFormat");
        descriptionFormat = (String)hs.get("DescriptionFormat");
        // If the URL has no '?', it is the endpoint as it is.
        if(WSDL_URL!=null && WSDL_URL.indexOf("?")>-1){
            ENDPOINT_URL = WSDL_URL.substring(0, WSDL_URL.indexOf("?"));
        }else if(WSDL_URL!=null){
            ENDPOINT_URL = WSDL_URL;
        }
    }

    /**
     * Returns the server's request ID as the ticket number, or "" on any failure: rejected
     * credentials, an unknown project or service, a problem ID of 0, a null reply, a request ID of
     * "AUTHENTICATION ERROR", or any exception. All of these are caught and logged here, never
     * thrown.
     */
    @Override
    public synchronized String createTicket(Object[] params) throws IOException {
        String ticketNumber = "";
        String ticketDetails = "";
        try {
            String strTitle = "";
            String strDescription = "";
            String strExceptionID = null;
            String authKey = null;

            // params must hold Strings at index 0 and indices 2 through 9. A short array or a
            // non-String element throws inside the try, so the method returns "". Index 0 is the
            // alert priority, which drives the urgency, impact and priority mappings below.
            String strPriority = (String)params[0];
            String strHost = (String)params[2];
            String strCompType = (String)params[3];
            String strCompName = (String)params[4];
            String strLayer = (String)params[5];
            String strProbDesc = (String)params[6];
            String strStartTime = (String)params[7];
            String strFailedTestName = (String)params[8];
            String strTestDescription = (String)params[9];

            // Assembled before any remote call so that every later failure message, including the
            // ones in the catch blocks, can include the alert's priority, component, layer and
            // problem description.
            StringBuffer ad = new StringBuffer();
            ad.append(" Priority: ");
            ad.append(strPriority);
            ad.append(" Component Type: ");
            ad.append(strCompType);
            ad.append(" Component Name: ");
            ad.append(strCompName);
            ad.append(" Layer: ");
            ad.append(strLayer);
            ad.append(" Problem Description: ");
            ad.append(strProbDesc);

            ticketDetails = ad.toString();

            // This must run before any wrapper call, encode included, because the wrappers
            // dereference the service.
            service = new SapphireSD_Service(new URL(WSDL_URL), SAPPHIRESD_QNAME);
            RemoteRequest remoteRequest = new RemoteRequest();

            //Auth Key
            authKey = getAuthKey(encode(username), encode(password), schema);

            // An empty key, or the text "Authentication failed" in any letter case, means the
            // server rejected the credentials. The method returns before any lookup, so no request
            // is sent.
            if (authKey != null && (authKey.equals("") || authKey.equalsIgnoreCase("Authentication failed"))) {
                if(logEnabled)
                    sop("ERROR: Failed to create Ticket.... Authentication failed :- " +
			"Given credentials(username or password or schema) are invalid.  Ticket Details-> "+ticketDetails);
                return "";
            }

            //User Details
            int submitterID=0;

            // The submitter is the numeric ID of the configured login user. No value from the
            // alert is used here.
            submitterID = getUserIDByLoginID(username, authKey, schema);

            remoteRequest.setSubmitter(submitterID);

            // A key missing from the returned table leaves the title or description null, not
            // empty, because Hashtable.get returns null for an absent key.
            Hashtable imsData = getFormattedData(params);
            if (imsData != null && !imsData.isEmpty()){
                strTitle = (String)imsData.get("summary");
                strDescription = (String)imsData.get("description");
            }
            remoteRequest.setTitle(strTitle);
            remoteRequest.setDescription(strDescription);

            //Project Details
            int projectId = getProjectID(projectName, authKey, schema);
            //Set the project id to remote request
            remoteRequest.setProjectID(projectId);

            // The service lookup is scoped to the project, so it takes the projectId just
            // resolved.
            int serviceID = getServiceID(projectId, serviceName, authKey, schema);
            // These lookups report a name the server did not match as 0. Project is checked before
            // service, so an unknown project is reported as such even when the service ID is also
            // 0.
            if(projectId == 0){
                if(logEnabled)
                    sop("ERROR: Failed to create Ticket... Given project name is invalid ("+projectName+").  Ticket Details-> "+ticketDetails);
                return "";
            }
            if(serviceID == 0){
                if(logEnabled)
                    sop("ERROR: Failed to create Ticket.... Given service name is invalid ("+serviceName+").  Ticket Details-> "+ticketDetails);
                return "";
            }

            //Service Details
            remoteRequest.setServiceID(serviceID);

            //Category Details
            int categID = getCategoryID(projectId, category, authKey, schema);
            // Unlike project and service, category and the IDs after it are not checked for 0.
            // Whatever the server returns is placed in the request.
            remoteRequest.setCategoryID(categID);

            //subcategory details
            int subCategID = getSubCategoryID(projectId, categID, subCategory, authKey, schema);

            // The subcategory lookup is scoped by both the project and the category ID resolved
            // just before, so it must follow the category lookup.
            remoteRequest.setSubCategoryID(subCategID);

            //department details
            int departID = getDepartmentID(departmentName, authKey, schema);

            // Departments are looked up by name and schema alone, without the project ID.
            remoteRequest.setDepartmentID(departID);

            //state details
            int stateID = getStateID(projectId, "New", authKey,schema);

            //Record Type Details
            int recordTypeID = getRecordTypeID(projectId, "Incident", authKey, schema);

            // The record type is the fixed name "Incident", and the source below is the fixed name
            // "Web". Neither comes from configuration.
            remoteRequest.setRecordTypeID(recordTypeID);

            //Urgency
            String urgency="";
            String impact="";
            String priority="";

            // For example, "Critical" gives urgency "High", impact "High" and priority "P1". A
            // priority outside the four known names is looked up under that same name for all
            // three.
            urgency = getMappedUrgency(strPriority);
            impact = getMappedImpact(strPriority);
            priority = getMappedPriority(strPriority);

            int urgencyID = 0;
            int impactID = 0;
            int priorityID = 0;
            // Urgency, impact and priority are each resolved by name within the project, and the
            // three IDs are set independently.
            urgencyID = getUrgencyID(projectId,urgency,authKey,schema);
            remoteRequest.setUrgencyID(urgencyID);

            //impact details
            impactID = getImpactID(projectId, impact, authKey,schema);
            remoteRequest.setImpactID(impactID);

            //priority details
            priorityID = getPriorityID(projectId, priority, authKey,schema);
            remoteRequest.setPriorityID(priorityID);

            int sourceID = getSourceID(projectId, "Web", authKey, schema);
            remoteRequest.setSourceID(sourceID);

            //WorkGroup details
            int workGroupID = getWorkGroupID(projectId, workGroup, authKey, schema);
            // The work group comes from the "workGroup" configuration entry and is resolved within
            // the project like the other per-project names.
            remoteRequest.setWorkGroupID(workGroupID);

            //Create Request for sapphire server.....
            RemoteRequest remReq = null;
            // Sends the fully built request. Every setter above must run before this call, because
            // the request is submitted only once.
            remReq = createRequest(remoteRequest, authKey, schema);

            if (remReq != null) {
                // Success is decided by the reply's problem ID, not its request ID. For example, a
                // reply with problem ID 57 and request ID "REQ-1" returns "REQ-1", and the same
                // reply with problem ID 0 returns "".
                int pId = remReq.getProblemID();
                String requestID = remReq.getRequestID();
                ticketNumber = requestID;
                if (pId == 0){
                        // A problem ID of 0 means the creation failed, so no ticket number is returned.
                        ticketNumber = "";
                        if(logEnabled)
                            sop("INFO: Ticket creation failed with following error message :: "+
			       remReq.getErrorMessage()+" Ticket Details->  "+ticketDetails);
               }else{
                        if(logEnabled)
                            sop("INFO: Ticket has been created successfully... Ticket Details->  Ticket Number: "+requestID+" "+ticketDetails);
                }
            } else {
                if(logEnabled)
                    sop("INFO: Ticket creation got failed... Ticket Details->  "+ticketDetails);
            }
            // A request ID that reads "AUTHENTICATION ERROR", in any letter case, is also turned
            // into "", so it is never passed on as a ticket number.
            if(ticketNumber != null && ticketNumber.equalsIgnoreCase("AUTHENTICATION ERROR"))
                ticketNumber = "";
        } catch (WebServiceException e) {
            // Faults from the remote calls surface as WebServiceException and are logged with
            // their message. The Throwable branch below logs everything else, so no exception
            // leaves this method.
            if (logEnabled)
                sop("ERROR: Ticket creation got failed... " + e.getMessage()+" Ticket Details->  "+ticketDetails);
        } catch (Throwable e) {
            if (logEnabled)
                sop("ERROR: Ticket creation got failed... Exception in createTicket() method "+e.getMessage()+" Ticket Details->  "+ticketDetails);
        }
        finally{
            try {
                // Clears the service; the other calls of this instance wait until this one ends.
                service=null;
            } catch (Throwable e) {
                if (logEnabled)
                    sop("ERROR: Exception in createTicket() method");
            }
        }
        // Reached on every path without an early return. It holds "" unless the server replied
        // with a nonzero problem ID and a request ID other than "AUTHENTICATION ERROR".
        return ticketNumber;
    }

    /**
     * Returns true only when the server accepts the update with a nonzero problem ID. Resolving
     * the ticket afterwards is logged but never changes the result, and exceptions inside the try
     * are logged and give false.
     */
    @Override
    public synchronized boolean updateTicket(String ticketNumber,Object[] params) throws IOException {
        String ticketDetails = "";
        String strTitle = "";
        String strDescription = "";
        boolean updateRequestStatus = false;
        String strExceptionID=null;
        // Unlike in createTicket, these reads sit outside the try. A short params array or a
        // non-String element throws to the caller instead of returning false, and service has not
        // been built yet at that point.
        String strPriority = (String)params[0];
        String strHost = (String)params[2];
        String strCompType = (String)params[3];
        String strCompName = (String)params[4];
        String strLayer = (String)params[5];
        String strProbDesc = (String)params[6];
        String strStartTime = (String)params[7];
        String strFailedTestName = (String)params[8];
        String strTestDescription = (String)params[9];

        try{

            // The same summary text as in createTicket, so creation and update log entries for one
            // alert can be matched.
            StringBuffer ad = new StringBuffer();
            ad.append(" Priority: ");
            ad.append(strPriority);
            ad.append(" Component Type: ");
            ad.append(strCompType);
            ad.append(" Component Name: ");
            ad.append(strCompName);
            ad.append(" Layer: ");
            ad.append(strLayer);
            ad.append(" Problem Description: ");
            ad.append(strProbDesc);

            ticketDetails = ad.toString();

            // Must come before getAuthKey and every other wrapper call, because they all use the
            // service.
            service = new SapphireSD_Service(new URL(WSDL_URL), SAPPHIRESD_QNAME);
            // The title and description are rebuilt from the templates, so the update replaces the
            // ticket's current title and description with text made from this alert.
            Hashtable imsData = getFormattedData(params);
            if (imsData != null && !imsData.isEmpty()){
                strTitle = (String)imsData.get("summary");
                strDescription = (String)imsData.get("description");
            }
            String urgency="";
            String impact="";
            String priority="";

            urgency = getMappedUrgency(strPriority);
            impact = getMappedImpact(strPriority);
            priority = getMappedPriority(strPriority);
            UpdateRequest updateRequest = new UpdateRequest();

            //Auth Key
            String authKey = null;
            // The credentials are encoded by the server before authentication, so encode needs the
            // service built just above. The check below uses the same rejection test as
            // createTicket.
            authKey = getAuthKey(encode(username), encode(password), schema);
            if (authKey != null && (authKey.equals("") || authKey.equalsIgnoreCase("Authentication failed"))) {
                if(logEnabled)
                    sop("ERROR: Failed to update Ticket... Authentication failed :- Given credentials(username or password or schema) are invalid. Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
                return false;
            }

            //User Details
            int submitterID = 0;
	    submitterID =getUserIDByLoginID(username, authKey, schema);

            //Project Details
            int projectId = getProjectID(projectName, authKey, schema);
            //Request Details
            int requestID = getProblemID(projectId, ticketNumber, authKey, schema);

            // getProblemID turns the ticket number, the request ID that createTicket returned,
            // into the numeric problem ID that the update and SLA calls need. It takes projectId,
            // so the project must be resolved first.
            updateRequest.setProblemID(requestID);
            updateRequest.setTitle(strTitle);
            updateRequest.setDescription(strDescription);
            int serviceID=getServiceID(projectId, serviceName, authKey, schema);

             if(projectId == 0)
            {
                sop("ERROR: Failed to update Ticket... Given project name is invalid ("+projectName+"). Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
                return false;
            }
           if(serviceID == 0)
            {
                if(logEnabled)
                    sop("ERROR: Failed to update Ticket... Given service name is invalid ("+serviceName+"). Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
                return false;
            }
                updateRequest.setService(serviceID);

	    int recordTypeID=0;
	    // As in createTicket, the record type is the fixed name "Incident" and the source is
	    // "Web". Urgency, impact and priority come from the same mappings of the alert priority.
	    recordTypeID=getRecordTypeID(projectId,"Incident",authKey,schema);
            updateRequest.setRecordTypeID(recordTypeID);

	    int urgencyID=0;
            urgencyID = getUrgencyID(projectId,urgency,authKey,schema);
            updateRequest.setUrgencyID(urgencyID);

            int impactID = 0;
            impactID = getImpactID(projectId, impact, authKey,schema);
	    updateRequest.setImpactID(impactID);

	    int priorityID = 0;
	    priorityID = getPriorityID(projectId, priority, authKey,schema);
            updateRequest.setPriorityID(priorityID);

	    int sourceID = getSourceID(projectId, "Web", authKey, schema);
	    updateRequest.setSourceID(sourceID);

            //Violation Comment for an SLA
            List<SlaComment> slaComments = new ArrayList<SlaComment>();
            // slaViolated becomes true only if the server lists at least one SLA for the request.
            // Every listed SLA gets a comment with the same fixed text.
            boolean slaViolated = false;

            List<SlaComment>slaList = new ArrayList<SlaComment>();

            // The ArrayList assigned just above is replaced by the server's list. size() is called
            // on it right away, and each entry's SLA ID is copied into a new SlaComment.
            slaList =getSLAList(requestID, authKey, schema);
            for(int i=0;i<slaList.size();i++){
                slaViolated = true;
                SlaComment comment = new SlaComment();
                comment.setNSlaID(slaList.get(i).getNSlaID());
                comment.setStrSlaComment("SLA Violation Comment from eG TTSystem");
                slaComments.add(comment);
            }
            
            //for violation comment updation
            if(slaViolated){
                // The SLA comments are posted before updateRequestDetails runs. With an empty SLA
                // list, this call is skipped.
                slaViolationCommentUpdate(slaComments, requestID, projectId, authKey, schema);
            }

            // The reply follows the creation convention: problem ID 0 means the server refused the
            // update and supplies an error message, and null means no reply.
            UpdateRequest updatedRequest = updateRequestDetails(updateRequest, authKey, schema);

            if (updatedRequest != null) {
                int pId = updatedRequest.getProblemID();
                String requestId = updatedRequest.getRequestID();
                if (pId == 0){
                    if(logEnabled)
                        sop("ERROR: Ticket update failed with following error message :: "+
			       updatedRequest.getErrorMessage()+" Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
                }else{
                    // Only this branch makes the method return true. It also unlocks the resolve
                    // step below.
                    updateRequestStatus=true;
                    if(logEnabled)
                        sop("INFO: Ticket has been updated successfully... Ticket Details->  Ticket Number: "+requestId+" "+ticketDetails);
                }
            } else {
                if(logEnabled)
                    sop("ERROR: Ticket Updation got failed... Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
            }

            //if ticket properly updated ,  resolve the ticket
            if( updateRequestStatus && strPriority!=null && strPriority.equalsIgnoreCase("Normal")){
                // Only an alert whose priority is "Normal", in any letter case, resolves the
                // ticket, and only after a successful update. changeState sets service to null
                // when it finishes, so no wrapper call can follow it here.
                if(changeState(ticketNumber, projectId, authKey, requestID)){
                     if(logEnabled)
                            sop("INFO: Ticket has been resolved successfully... Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
                }else{
                    if(logEnabled)
                            sop("ERROR: Failed to resolve ticket... Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
                }
           }
        } catch (WebServiceException e) {
            if (logEnabled)
                sop("ERROR: Ticket Updation got failed... " +e.getMessage()+ " Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
        } catch (Throwable e) {
            if (logEnabled)
                sop("ERROR: Ticket Updation got failed...Exception in update ticket method. " +e.getMessage()+ " Ticket Details->  Ticket Number: "+ticketNumber+" "+ticketDetails);
        }finally{
            try {
                service=null;
            } catch (Throwable e) {

            }
        }
        // False on every failure path, including early returns and caught exceptions. True only
        // after an accepted update, whatever the resolve step did.
        return updateRequestStatus;
    }
    
    /**
     * Moves the request to the state named "resolve". It relies on the service built by the
     * caller and nulls it in its finally block, so it only works when called from inside
     * updateTicket. Returns true only when the status is "SUCCESS".
     */
    public synchronized boolean changeState(String ticketNumber,int projectId, String authKey,int requestID)
    {
        
        boolean updateRequestStatus = false;
        try{
                ModifyRequestState requestState = new ModifyRequestState();
                int modifyUserId=getUserIDByLoginID(username, authKey, schema);
                // The target state is looked up by the name "resolve" within the project. A reply
                // of 0 is passed on to modifyState without a check.
                int nextStateID = getStateID(projectId, "resolve",authKey, schema);
                // modifyState receives a fresh ModifyRequestState, the fixed comment text and the
                // user value "0", and its reply replaces requestState. The status checks below
                // read only that reply.
                requestState = modifyState(requestID, nextStateID, "State Changed from API Call", "0", requestState, authKey, schema);

                // The status decides one of three outcomes. "SUCCESS" returns true; the SLA-reason
                // message is logged as information and returns false; any other status logs the
                // server's error message. A null status throws NullPointerException, which the
                // Throwable branch logs.
                if(requestState.getModifyStatus()
				.equalsIgnoreCase("Please enter the reason for violation for SLA(s)")){
                    if(logEnabled)
                        sop("INFO: "+requestState.getModifyStatus()+ " Ticket Number: "+ticketNumber);
                }
                if (requestState.getModifyStatus().equalsIgnoreCase("SUCCESS")){
                    updateRequestStatus = true;
                }
                if(!requestState.getModifyStatus().equalsIgnoreCase("SUCCESS")
                        && !requestState.getModifyStatus().equalsIgnoreCase("Please enter the reason for violation for SLA(s)")){
                    if(logEnabled)
                        sop("INFO: Request state change failed with error message:"+ requestState.getErrorMessage()+ " Ticket Number: "+ticketNumber);
                }
           }catch (WebServiceException e) {
                if (logEnabled)
                    sop("ERROR: Request state change failed... " +e.getMessage()+ " Ticket Number: "+ticketNumber);
            }catch (Throwable e) {
                if (logEnabled)
                    sop("ERROR: Request state change failed... Exception in changeState method"+e.getMessage()+ " Ticket Number: "+ticketNumber);
            }finally{
                try {
                    service=null;
                } catch (Throwable e) {

                }
            }
        return updateRequestStatus;
    }
    /**
     * Maps the alert priority to an urgency name, ignoring letter case: Critical to High, Major to
     * Medium, and Minor and Normal to Low. Any other value, including null, comes back unchanged.
     */
    private String getMappedUrgency(String strPriority){
        if(strPriority!=null ){
            if( strPriority.equalsIgnoreCase("Critical")){
                strPriority="High";
            }else if(strPriority.equalsIgnoreCase("Major")){
                strPriority="Medium";
            }else if(strPriority.equalsIgnoreCase("Minor")){
                strPriority="Low";
            }else if(strPriority.equalsIgnoreCase("Normal")){
                strPriority="Low";
            }
        }
        return strPriority;
    }
    /**
     * Uses the same table as getMappedUrgency, so impact always equals urgency for a given alert
     * priority.
     */
    private String getMappedImpact(String strPriority){
        if(strPriority!=null ){
            if( strPriority.equalsIgnoreCase("Critical")){
                strPriority="High";
            }else if(strPriority.equalsIgnoreCase("Major")){
                strPriority="Medium";
            }else if(strPriority.equalsIgnoreCase("Minor")){
                strPriority="Low";
            }else if(strPriority.equalsIgnoreCase("Normal")){
                strPriority="Low";
            }
        }
        return strPriority;
    }
    /**
     * Critical gives P1, Major gives P3, and Minor and Normal both give P5. No alert priority maps
     * to P2 or P4, and unknown values pass through unchanged.
     */
    private String getMappedPriority(String strPriority){
        if(strPriority!=null ){
            if( strPriority.equalsIgnoreCase("Critical")){
                strPriority="P1";
            }else if(strPriority.equalsIgnoreCase("Major")){
                strPriority="P3";
            }else if(strPriority.equalsIgnoreCase("Minor")){
                strPriority="P5";
            }else if(strPriority.equalsIgnoreCase("Normal")){
                strPriority="P5";
            }
        }
        return strPriority;
    }

    /**
     * Builds a table with the keys "summary" and "description" by filling the templates with alert
     * fields. The params reads sit outside the try, so a short array or a non-String element
     * throws to the caller. Inside the try, an exception prints a stack trace and the table is
     * returned as filled so far.
     */
    private Hashtable getFormattedData(Object[] params){
            String strTitle = "";
            Hashtable returntHashtable = null;
            String strPriority = (String)params[0];
            String strProbDesc = (String)params[6];
            String strCompType = (String)params[3];
            String strCompName = (String)params[4];
            String strLayer = (String)params[5];
            String strStartTime = (String)params[7];
            try{

                returntHashtable=new Hashtable();
                // A null or empty description format falls back to DefaultDescFormat, so the
                // description key always gets a non-null template.
                if(descriptionFormat != null && !descriptionFormat.equals("")){
                    returntHashtable.put("description",descriptionFormat);
                }else{
                    returntHashtable.put("description",DefaultDescFormat);
                }
                // With no title format, the raw problem description becomes the summary.
                if(summaryFormat != null && !summaryFormat.equals("")){
                    returntHashtable.put("summary",summaryFormat);
                }else{
                    // Hashtable rejects null values, so a null problem description here throws
                    // NullPointerException. The catch below prints it, and the table comes back
                    // without a summary, which leaves the caller's title null.
                    returntHashtable.put("summary",strProbDesc);
                }

                // Each value is rewritten with put on a key that is already present. That does not
                // change the key set, so the iteration over keySet carries on normally.
                if(returntHashtable!= null && !returntHashtable.isEmpty()){
                    Set keySet = returntHashtable.keySet();
                    String key=null;
                    String val=null;
                    Iterator itr = keySet.iterator();
                    while(itr.hasNext()){
                        key=(String)itr.next();
                        val=(String)returntHashtable.get(key);
                        if(key==null || val==null){
                            continue;
                        }else{
                            //Replacing the component name value into format
                            if(val.indexOf("$cname")>-1)
                                val=replace(val,"$cname",strCompName);
                            //Replacing the component type value into format
                            if(val.indexOf("$ctype")>-1)
                                val=replace(val,"$ctype",strCompType);
                            //Replacing the priority value into format
                            if(val.indexOf("$prior")>-1)
                                val=replace(val,"$prior",strPriority);
                            //Replacing the Description of the problem into format
                            if(val.indexOf("$pdesc")>-1)
                                val=replace(val,"$pdesc",strProbDesc);
                            //Replacing the Layer values into format
                            if(val.indexOf("$layer")>-1)
                                val=replace(val,"$layer",strLayer);
                            //Replacing the start time value into format
                            if(val.indexOf("$starttime")>-1)
                                val=replace(val,"$starttime",strStartTime);
                            // The limits apply to the text after the placeholders are filled, so a
                            // short template can still be cut when the problem description or
                            // component name is long.
                            if(key.equalsIgnoreCase("summary")){
                                if(val.length() > MAX_TITLE_SIZE){
                                    val = val.substring(0,MAX_TITLE_SIZE-4);
                                    val = val+"...";
                                }
                            }else if(key.equalsIgnoreCase("description")){
                                if(val.length() > MAX_DESC_SIZE){
                                    val = val.substring(0,MAX_DESC_SIZE-4);
                                    val = val+"...";
                                }
                            }
                            // The filled and possibly shortened text replaces the template under
                            // the same key. A null key or value skips this step and leaves the
                            // entry as it was.
                            returntHashtable.put(key,val);
                        }
                    }
            }

           }catch(Exception e){
               // An Exception prints a stack trace, and any other Throwable is ignored without a
               // message. Either way, the table as filled so far is returned.
               e.printStackTrace();
            }catch(Throwable e){
            }
        return returntHashtable;
    }

    /**
     * Every wrapper below follows the same pattern. It gets a port from the service and
     * points it at ENDPOINT_URL, overriding the address in the WSDL, and then makes one remote
     * call. A null service throws NullPointerException, and an empty ENDPOINT_URL is still set as
     * the address.
     */
    private java.lang.String encode(java.lang.String input) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Both ticket methods pass the configured username and password through this call before
        // getAuthKey, so the server receives credentials in the form this operation produces.
        return port.encode(input);
    }

    private com.tkd.sims.servicedesk.RemoteRequest createRequest(com.tkd.sims.servicedesk.RemoteRequest remoteRequest, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // createTicket reads getProblemID, getRequestID and getErrorMessage from the returned
        // RemoteRequest. It treats a problem ID of 0 as a failure and a null return as no reply.
        return port.createRequest(remoteRequest, authKey, schema);
    }

    private int getAdditionalFieldID(int proId, java.lang.String strBrand, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getAdditionalFieldID(proId, strBrand, authKey, schema);
    }

    private java.lang.String getAuthKey(java.lang.String userID, java.lang.String password, java.lang.String schemaName) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // The reply is either a key that every later call of the same ticket operation sends, or a
        // rejection that the callers test for: an empty string or "Authentication failed".
        return port.getAuthKey(userID, password, schemaName);
    }

    private int getCategoryID(int projID, java.lang.String categName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // createTicket places the result in the request without checking it, so an unmatched
        // category name is submitted as whatever ID the server returns.
        return port.getCategoryID(projID, categName, authKey, schema);
    }

    private List<com.tkd.sims.servicedesk.CategoryDetails> getCategoryList(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getCategoryList(projectID, authKey, schema);
    }

    private java.lang.String getCustomFieldData(java.util.List<com.tkd.sims.servicedesk.CustomFieldData> customFieldValues, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getCustomFieldData(customFieldValues, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.CustomFieldDetails> getCustomFieldsList(int projectId, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getCustomFieldsList(projectId, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.CustomFieldDetails> getCustomFieldsListCategory(int projectId, int categoryID, int subCategoryID, int serviceId, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getCustomFieldsListCategory(projectId, categoryID, subCategoryID, serviceId, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.CustomFieldDetails> getCustomFieldsListService(int projectId, int serviceId, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getCustomFieldsListService(projectId, serviceId, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.CustomFieldDetails> getCustomFieldsListState(int projectId, int categoryID, int subCategoryID, int serviceId, int stateId, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getCustomFieldsListState(projectId, categoryID, subCategoryID, serviceId, stateId, authKey, schema);
    }

    /**
     * The only ID lookup used by createTicket that takes no project ID. Departments are matched by
     * name alone.
     */
    private int getDepartmentID(java.lang.String departName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDepartmentID(departName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.DepartmentDetails> getDepartmentList(java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDepartmentList(authKey, schema);
    }

    private int getDerivedField1ID(int projectId, java.lang.String strBrand, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField1ID(projectId, strBrand, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.DerivedFieldDetails> getDerivedField1List(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField1List(projectID, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.DerivedFieldDetails> getDerivedField1ListSubCategory(int projectID, int subCategoryID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField1ListSubCategory(projectID, subCategoryID, authKey, schema);
    }

    private int getDerivedField2ID(int projectId, java.lang.String strBrand, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField2ID(projectId, strBrand, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.DerivedFieldDetails> getDerivedField2List(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField2List(projectID, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.DerivedFieldDetails> getDerivedField2ListSubCategory(int projectID, int categoryID, int subCategoryID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField2ListSubCategory(projectID, categoryID, subCategoryID, authKey, schema);
    }

    private int getDerivedField3ID(int projectId, java.lang.String strBrand, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField3ID(projectId, strBrand, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.DerivedFieldDetails> getDerivedField3List(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField3List(projectID, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.DerivedFieldDetails> getDerivedField3ListSubCategory(int projectID, int categoryID, int subCategoryID, int stateID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getDerivedField3ListSubCategory(projectID, categoryID, subCategoryID, stateID, authKey, schema);
    }

    private int getImpactID(int proID, java.lang.String impactName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Called with the impact name from getMappedImpact, so for the four known priorities the
        // name is High, Medium or Low.
        return port.getImpactID(proID, impactName, authKey, schema);
    }

    /**
     * Scoped by a priority ID as well as the project.
     */
    private java.util.List<com.tkd.sims.servicedesk.ImpactDetails> getImpactList(int projectID, int priorityID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getImpactList(projectID, priorityID, authKey, schema);
    }

    private int getLocationID(java.lang.String locationName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getLocationID(locationName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.LocationDetails> getLocationList(java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getLocationList(authKey, schema);
    }

    /**
     * Takes the current state's numeric ID, while getStateID takes a state name.
     */
    private java.util.List<com.tkd.sims.servicedesk.NextStateDetails> getNextState(int projectID, int currentStateID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getNextState(projectID, currentStateID, authKey, schema);
    }

    private int getPriorityID(int projectId, java.lang.String priorityName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Called with the name from getMappedPriority: P1, P3 or P5 for the four known priorities,
        // or the alert priority as it stands.
        return port.getPriorityID(projectId, priorityName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.PriorityDetails> getPriorityList(int proID, int catID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getPriorityList(proID, catID, authKey, schema);
    }

    private int getProblemID(int projectId, java.lang.String requestID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Turns a request ID string into the numeric problem ID. updateTicket uses the result for
        // the update, the SLA list, the SLA comments and the state change.
        return port.getProblemID(projectId, requestID, authKey, schema);
    }

    private int getProjectID(java.lang.String projectName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Both ticket methods treat a reply of 0 as an unknown project name and stop before
        // submitting anything.
        return port.getProjectID(projectName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.ProjectDetails> getProjectList(java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getProjectList(authKey, schema);
    }

    private int getRecordTypeID(int projectID, java.lang.String recordtypeName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getRecordTypeID(projectID, recordtypeName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.RecordTypeDetails> getRecordTypeList(int projectID, java.lang.String authKey, java.lang.String schma) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getRecordTypeList(projectID, authKey, schma);
    }

    private java.util.List<com.tkd.sims.servicedesk.RequestIDDetails> getRequestIDList(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getRequestIDList(projectID, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.RequestIDDetails> getRequestIDListState(int projectID, int stateID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getRequestIDListState(projectID, stateID, authKey, schema);
    }

    private int getServiceID(int proID, java.lang.String serviceName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // A reply of 0 stops both ticket methods. It is checked only after the project check
        // passes.
        return port.getServiceID(proID, serviceName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.ServiceDetails> getServiceList(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getServiceList(projectID, authKey, schema);
    }

    private int getSourceID(int projectId, java.lang.String sourceName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Both ticket methods pass the fixed name "Web".
        return port.getSourceID(projectId, sourceName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.SourceDetails> getSourceList(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getSourceList(projectID, authKey, schema);
    }

    private int getStateID(int projectId, java.lang.String stateName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // createTicket looks up "New" and changeState looks up "resolve", each within the
        // configured project.
        return port.getStateID(projectId, stateName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.StateDetails> getStatesList(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getStatesList(projectID, authKey, schema);
    }

    private int getSubCategoryID(int projectID, int catID, java.lang.String SubCategName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Needs the category ID from getCategoryID, because subcategories are matched within a
        // category.
        return port.getSubCategoryID(projectID, catID, SubCategName, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.SubCategoryDetails> getSubCategoryList(int projectID, int categoryID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getSubCategoryList(projectID, categoryID, authKey, schema);
    }

    private int getUrgencyID(int projectId, java.lang.String urgencyName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Called with the urgency name from getMappedUrgency, so it matches the impact name for
        // every alert priority.
        return port.getUrgencyID(projectId, urgencyName, authKey, schema);
    }

    /**
     * Scoped by an impact ID as well as the project.
     */
    private java.util.List<com.tkd.sims.servicedesk.UrgencyDetails> getUrgencyList(int projectID, int impactID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getUrgencyList(projectID, impactID, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.WorkGroupDetails> getWorkGroupList(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getWorkGroupList(projectID, authKey, schema);
    }

    private int getWorkGroupID(int projectID, java.lang.String workGroupName, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // The work group name comes from the "workGroup" configuration entry.
        return port.getWorkGroupID(projectID, workGroupName, authKey, schema);
    }

    private int getUserID(java.lang.String username, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getUserID(username, authKey, schema);
    }

    private int getUserIDByColumn(java.lang.String columnName, java.lang.String fieldValue, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getUserIDByColumn(columnName, fieldValue, authKey, schema);
    }

    private int getUserIDByLoginID(java.lang.String userName, java.lang.String authKey, java.lang.String schemaName) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Called by createTicket, updateTicket and changeState with the configured username in its
        // plain form, not the encoded one.
        return port.getUserIDByLoginID(userName, authKey, schemaName);
    }

    private java.util.List<com.tkd.sims.servicedesk.AssetDetails> getAssetList(java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getAssetList(authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.AssetDetails> getAssetListByType(java.lang.String assetType, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getAssetListByType(assetType, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.AssetDetails> getAllocatedAssetList(int projectID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getAllocatedAssetList(projectID, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.AssetDetails> getAllocatedAssetListByType(int projectID, java.lang.String assetType, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getAllocatedAssetListByType(projectID, assetType, authKey, schema);
    }

    private int getAssetID(java.lang.String serialNumber, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        return port.getAssetID(serialNumber, authKey, schema);
    }

    private com.tkd.sims.servicedesk.UpdateRequest updateRequestDetails(com.tkd.sims.servicedesk.UpdateRequest updateRequest, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // The returned UpdateRequest uses problem ID 0 to signal a refused update, and its error
        // message explains why. updateTicket reads both fields.
        return port.updateRequestDetails(updateRequest, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.SlaComment> setSLADetails(int serviceId, java.lang.String state, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // Returns a list of SlaComment built from a service ID and a state given by name.
        return port.setSLADetails(serviceId, state, authKey, schema);
    }

    private java.lang.String slaViolationCommentUpdate(java.util.List slaComments, int requestID, int projectId, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // The list parameter is raw. updateTicket passes SlaComment objects, one for each SLA from
        // getSLAList, all carrying the same comment text.
        return port.slaViolationCommentUpdate(slaComments, requestID, projectId, authKey, schema);
    }

    private java.util.List<com.tkd.sims.servicedesk.SlaComment> getSLAList(int requestID, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // updateTicket calls size() on the reply and reads getNSlaID from each entry, so it
        // expects a list here.
        return port.getSLAList(requestID, authKey, schema);
    }

    private com.tkd.sims.servicedesk.ModifyRequestState modifyState(int requestID, int stateID, java.lang.String comments, java.lang.String user, com.tkd.sims.servicedesk.ModifyRequestState modifyRequestState, java.lang.String authKey, java.lang.String schema) {
        SapphireSD port = service.getSapphireSDPort();
        //setting necessary endpoint url to the request service
        ((BindingProvider)port).getRequestContext().put("javax.xml.ws.service.endpoint.address",ENDPOINT_URL);
        // changeState reads getModifyStatus and getErrorMessage from the returned object, not from
        // the one it passed in.
        return port.modifyState(requestID, stateID, comments, user, modifyRequestState, authKey, schema);
    }
}
