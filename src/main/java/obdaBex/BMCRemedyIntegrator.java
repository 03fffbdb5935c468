/*
 * Opens, updates and resolves incidents on a ticketing server through its REST API, using AR-JWT
 * authentication and alarm detail arrays as input. The constructor fixes the endpoint paths, reads
 * settings through updateInitParams, and then calls loadUserTemplateMapping to resolve each user's
 * template name to an instance id, writing newly found ids back to eg_services.ini. createTicket
 * builds a create body with getTicketData and posts it. updateTicket posts a work-log note, or
 * hands off to resolveTicket when the priority is Normal; resolveTicket looks up the incident's
 * Request ID and PUTs a resolved status. Before each ticket request the code calls getAccessToken,
 * which reuses a token for an hour, and then connect; each method's finally block shuts down and
 * nulls the shared client, so every request runs on a new client.
 */
package obdaBex;

import com.eg.EgConfigFilesSync;
import com.eg.EgInstallInfo;
import com.eg.EgTablesInfo;
import com.eg.EgURLEncoder;
import com.eg.IniFile;
import com.egurkha.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The class BMCRemedyIntegrator handles BmcRemedy ticketing activities like creating ticket , updating ticket etc.,
 */
public class BMCRemedyIntegrator extends TTIntegrationWrapper
{
	//initialize all variable.
	private String apiUrl = "";
	/**
	 * Sent as the username and password form fields to the token endpoint; userName also becomes
	 * the default submitter when none is configured.
	 */
	private String userName ="";
	private String pwd ="";
	private String egUserName = "";
	/**
	 * Overwritten with createTokenApiUrl every time a token is fetched, so this initial path is
	 * not what is actually called.
	 */
	private String accessTokenApiUrl = "/api/jwt/login";
	/**
	 * Paths that are appended to rfInstanceURL; the constructor sets them before updateInitParams
	 * copies them in.
	 */
	private String  createTokenApiUrl = "";
	private String  createTicketApiUrl ="";
	private String  updateTicketApiUrl ="";
	private String  addNotesToTicketApiUrl ="";
	/**
	 * Base URL of the ticketing server. The scheme before its first colon decides in connect
	 * whether the client is built with an SSL connection manager.
	 */
	private String rfInstanceURL = "";
	/**
	 * Cache from template name to template instance id, read from the REMEDY_INSTANCEID_MAPPING
	 * section and extended by REST lookups in loadUserTemplateMapping.
	 */
	private Hashtable templateInstanceIDMap = new Hashtable();
	/**
	 * Maps a user (params[8] in the detail arrays) to the template instance id that createTicket
	 * sends as TemplateID.
	 */
	public Hashtable usrInstanceIDMap = new Hashtable();
	/**
	 * Maps a user to the Login_ID taken from the part before '#' in that user's
	 * REMEDY_TEMPLATE_MAPPING value; users without a '#' have no entry.
	 */
	public Hashtable usrLoginIDMap = new Hashtable();
    private EgTablesInfo tablesInfo= new EgTablesInfo("manager");
	private Gson gson = null;
	/**
	 * Token text returned by the login endpoint, sent as "AR-JWT <token>"; it stays empty or stale
	 * when a fetch fails.
	 */
	private String accessToken = "";
	/**
	 * Starts at construction time, so the first getAccessToken call finds it passed and fetches a
	 * token; after a successful fetch it is set one hour ahead.
	 */
	private Date accessTokenExpiryTime = new Date();
	/**
	 * Null between requests. connect creates it on demand and every request method's finally shuts
	 * it down, so it never outlives a single request.
	 */
	private DefaultHttpClient client = null;
	private String firstName = "";
	private String lastName = "";
	/**
	 * Impact and urgency values sent on create for Critical, Major and Minor priorities;
	 * updateInitParams fills in defaults when they are empty.
	 */
	private String impactForCriticalState = "";
	private String impactForMajorState = "";
	private String impactForMinorState = "";
	private String urgencyForCriticalState = "";
	private String urgencyForMajorState = "";
	private String urgencyForMinorState = "";
	private String enableDetailedLog = "";
	/**
	 * Templates with $-placeholders that getTicketData expands into the detailed description and
	 * the short description.
	 */
	private String detailedDescriptionFormat = "";
	private String descriptionFormat = "";
	/**
	 * Gates the verbose request, URL and response logging; it is only ever switched on, from
	 * enableDetailedLog being "true" in any letter case.
	 */
	private boolean detailedLogEnabled = false;
	/**
	 * Work-log and ticket attributes copied into request bodies as given; their values come only
	 * from the init parameters.
	 */
	private String work_log_Submitter = "";
	private String work_log_Type = "";
	private String reported_Source = "";
	private String service_Type = "";
	private String status = "";
	private String view_Access = "";
	private String submitter = "";
	private String assignee = "";
	private String assignee_Login_ID = "";
	/**
	 * Maximum lengths for the short and detailed descriptions; longer texts are cut in
	 * getTicketData.
	 */
	int descriptionLength = 100;
	int detailedDescriptionLength = 5000;
	/**
	 * Timeout in milliseconds, used for connect, socket and pool-wait limits on every request.
	 */
	int  CONNECTION_TIMEOUT_MS = 30000;

	/**
	 * Sets the REST API paths, applies the given parameters and loads the user template mapping.
	 * @param remedyParams
	 */
	public BMCRemedyIntegrator(Hashtable remedyParams) 
	{
		try
		{
			// Clears the paths and credentials so that only values supplied by updateInitParams
			// below take effect.
			createTokenApiUrl = "";
			createTicketApiUrl = "";
			updateTicketApiUrl = "";
			rfInstanceURL = "";
			userName ="";         
			pwd ="";
			egUserName = "";
			// Pretty printing is used only to format request bodies in the detailed log.
			gson = new GsonBuilder().setPrettyPrinting().create();
			// These puts write into the caller's table and replace any values passed under these
			// keys, so the paths are always the fixed ones.
			remedyParams.put("createTokenApiUrl","/api/jwt/login");
		    remedyParams.put("TemplateInstanceID","/api/arsys/v1/entry/HPD:Template");
		    remedyParams.put("createTicketApiUrl","/api/arsys/v1/entry/HPD:IncidentInterface_Create");
		    remedyParams.put("updateTicketApiUrl","/api/arsys/v1/entry/HPD:IncidentInterface");
		    remedyParams.put("addNotesToTicketApiUrl","/api/arsys/v1/entry/HPD:WorkLog");
			// Must run before loadUserTemplateMapping, which needs rfInstanceURL and the
			// credentials to query templates.
			updateInitParams(remedyParams);
			// Forces the first request to fetch a new token.
			accessTokenExpiryTime = new Date();
			accessToken	= "";
			// Makes REST calls, so with an unreachable server construction still finishes, but the
			// user maps stay empty.
			loadUserTemplateMapping();
		}
		catch(Throwable t)
		{
			// A failure anywhere in setup, including a non-numeric length, ends up here, and the
			// fields keep whatever was set before the failure.
			if (logEnabled)
				sop("Error: Exception in constructor() of -BMCRemedyIntegrator.java ");
			t.printStackTrace();
		}
	}

	/**
	 *  updateInitParams() sets the members from the given parameters, using defaults for missing values.
	 * @param initParams
	 */
	@Override
	public void updateInitParams(Hashtable initParams)
	{
		// A null table changes nothing, including the defaults below.
		if(initParams!=null)
		{
			// Each key overwrites its field only when present, so absent keys keep earlier values
			// and repeated calls merge settings.
			if(initParams.get("createTokenApiUrl")!=null)
			{
				createTokenApiUrl = (String)initParams.get("createTokenApiUrl");
			}
			if(initParams.get("createTicketApiUrl")!=null)
			{
				createTicketApiUrl = (String)initParams.get("createTicketApiUrl");
			}
			if(initParams.get("updateTicketApiUrl")!=null)
			{
				updateTicketApiUrl = (String)initParams.get("updateTicketApiUrl");
			}

			if(initParams.get("addNotesToTicketApiUrl")!=null)
			{
				addNotesToTicketApiUrl = (String)initParams.get("addNotesToTicketApiUrl");
			}
			if(initParams.get("url")!=null){
				rfInstanceURL = (String)initParams.get("url");
			}
			if(initParams.get("user")!=null){
				userName = (String)initParams.get("user");
			}
			if(initParams.get("password")!=null){
				pwd = (String)initParams.get("password");
			}

			if(initParams.get("First_Name")!=null){
				firstName = (String)initParams.get("First_Name");
			}
			
			if(initParams.get("Last_Name")!=null){
				lastName = (String)initParams.get("Last_Name");
			}
			
			if(initParams.get("Detailed_Description")!=null){
				detailedDescriptionFormat = (String)initParams.get("Detailed_Description");
			}
			
			if(initParams.get("Description")!=null){
				descriptionFormat = (String)initParams.get("Description");
			}
			// An empty value falls back to 100. A non-numeric value throws NumberFormatException
			// out of this method.
			if(initParams.get("descriptionLength")!=null){
				String descriptionLengthVal = (String)initParams.get("descriptionLength");
				if(StringUtils.isNull(descriptionLengthVal)){
					descriptionLengthVal = "100";
				}
			   descriptionLength = Integer.parseInt(descriptionLengthVal);
			}
			// Same rule as above with a fallback of 5000.
			if(initParams.get("detailedDescriptionLength")!=null){
				String detailedDescriptionLengthVal = (String)initParams.get("detailedDescriptionLength");
				if(StringUtils.isNull(detailedDescriptionLengthVal)){
					detailedDescriptionLengthVal = "5000";
				}
			     detailedDescriptionLength = Integer.parseInt(detailedDescriptionLengthVal);
			}
			if(initParams.get("impactForCriticalState")!=null){
				impactForCriticalState = (String)initParams.get("impactForCriticalState");
			}
			if(initParams.get("impactForMajorState")!=null){
				impactForMajorState = (String)initParams.get("impactForMajorState");
			}
			if(initParams.get("impactForMinorState")!=null){
				impactForMinorState = (String)initParams.get("impactForMinorState");
			}
			if(initParams.get("urgencyForCriticalState")!=null){
				urgencyForCriticalState = (String)initParams.get("urgencyForCriticalState");
			}
			if(initParams.get("urgencyForMajorState")!=null){
				urgencyForMajorState = (String)initParams.get("urgencyForMajorState");
			}
			if(initParams.get("urgencyForMinorState")!=null){
				urgencyForMinorState = (String)initParams.get("urgencyForMinorState");
			}
			if(initParams.get("enableDetailedLog")!=null){
				enableDetailedLog = (String)initParams.get("enableDetailedLog");
			}

			if(initParams.get("submitter")!=null){
				submitter = (String)initParams.get("submitter");
			}
			
			if(initParams.get("work_log_Submitter")!=null){
				work_log_Submitter = (String)initParams.get("work_log_Submitter");
			}
			
			if(initParams.get("work_log_Type")!=null){
				work_log_Type = (String)initParams.get("work_log_Type");
			}
			if(initParams.get("Reported_Source")!=null){
				reported_Source = (String)initParams.get("Reported_Source");
			}
			
			if(initParams.get("Service_Type")!=null){
				service_Type = (String)initParams.get("Service_Type");
			}
			
			if(initParams.get("status")!=null){
				status = (String)initParams.get("status");
			}
			
			if(initParams.get("view_Access")!=null){
				view_Access = (String)initParams.get("view_Access");
			}
			if(initParams.get("Assignee")!=null){
				assignee = (String)initParams.get("Assignee");
			}
			if(initParams.get("Assignee_Login_ID")!=null){
				assignee_Login_ID = (String)initParams.get("Assignee_Login_ID");
			}
			// Defaults are applied after reading, so both missing keys and empty strings get them.
			if(StringUtils.isNull(assignee)){
				assignee = "eG Monitor";
			}
			if(StringUtils.isNull(assignee_Login_ID)){
				assignee_Login_ID = "egmonitor";
			}
			// userName is read earlier in this same call, so a user given together with no
			// submitter becomes the submitter.
			if(StringUtils.isNull(submitter)){
				submitter = userName;
				
			}
			// Never resets the flag to false, so once enabled it stays on across later calls.
			if(!StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true")){
				detailedLogEnabled = true;
			}
			// Defaults for the impact and urgency pairs that getTicketData selects by priority.
			if(StringUtils.isNull(impactForCriticalState)){
				impactForCriticalState = "1-Extensive/Widespread";
			}
			if(StringUtils.isNull(impactForMajorState)){
				impactForMajorState = "2-Significant/Large";
			}
			if(StringUtils.isNull(impactForMinorState)){
				impactForMinorState = "3-Moderate/Limited";
			}
			if(StringUtils.isNull(urgencyForCriticalState)){
				urgencyForCriticalState = "1-Critical";
			}
			if(StringUtils.isNull(urgencyForMajorState)){
				urgencyForMajorState = "2-High";
			}
			if(StringUtils.isNull(urgencyForMinorState)){
				urgencyForMinorState = "3-Medium";
			}
			// Default templates used when none are configured; a template that is set replaces its
			// default entirely.
			if(StringUtils.isNull(descriptionFormat)){
				descriptionFormat = "$ctype - $cname - $pdesc";
			}
			if(StringUtils.isNull(detailedDescriptionFormat)){
				detailedDescriptionFormat ="$AlarmId - $ctype - $cname - $pdesc - $layer - $starttime - $service";
			}
			// Timeout is in seconds. An empty value falls back to the inherited timeoutVal, which
			// itself defaults to "30".
			String timeout = "30";
			if(initParams.get("timeout")!=null){
				timeout = (String)initParams.get("timeout");
			}
			if(StringUtils.isNull(timeout)){
				if(StringUtils.isNull(timeoutVal)){
					timeoutVal = "30";
				}
				timeout = timeoutVal;
			}
			if(timeout!=null && !timeout.equals("")){
				try {
					// Converts seconds to milliseconds; for example "45" gives 45000. A
					// non-numeric value only prints a stack trace and leaves the previous timeout
					// in place.
					CONNECTION_TIMEOUT_MS = Integer.parseInt(timeout)*1000;
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * The method createTicket() will create the ticket 
	 * @param incidentDetails
	 * @return incidentId
	 * @throws Exception
	 */
	@Override
	public String createTicket(Object[] incidentDetails) throws Exception 
	{
		// Stays empty unless a 200 or 201 response carries an Incident Number, so callers get ""
		// for every failure.
		String incidentId = "";
		String ps = "", serviceDesc = "", cn = "", ct = "", layer = "", desc = "", sid = ""; 
		// Index 0 is the priority, 2 the service, 3 the component type, 4 the component name, 5
		// the layer, 6 the description and 8 the user; these copies are used only for logging.
		if (incidentDetails != null && incidentDetails.length >= 9) 
		{
			ps = (String) incidentDetails[0];//priority
			serviceDesc = (String) incidentDetails[2];
			ct = (String) incidentDetails[3];
			cn = (String) incidentDetails[4];
			layer = (String) incidentDetails[5];
			desc = (String) incidentDetails[6];
			sid = (String) incidentDetails[8];//userName
		}

		try {
			// Builds the body under "values"; the create fields are filled only when the priority
			// is non-empty.
			JSONObject reqJson = getTicketData(incidentDetails, "create");		
			
			String ticketData = "";
			if(reqJson!=null && !reqJson.isEmpty()){

				ticketData = reqJson.toString();
				// Looks up the user's template instance id, which loadUserTemplateMapping filled
				// at construction.
				String instanceID = (String)usrInstanceIDMap.get(sid);
				if(logEnabled && detailedLogEnabled)
					sop("INFO: Create Ticket - templateInstanceID : "+instanceID);

				JSONObject valuesObj = (JSONObject) reqJson.get("values");
				if(valuesObj!=null){

					// A per-user login id is sent only when the mapping defined one; otherwise the
					// field is left out.
					String loginId = (String)usrLoginIDMap.get(sid);
					if(!StringUtils.isNull(loginId)){
						valuesObj.put("Login_ID", loginId);
					}
					// Replaces the empty TemplateID that getTicketData put in with the user's
					// instance id.
					valuesObj.put("TemplateID",instanceID);
					reqJson.put("values",valuesObj);
					ticketData = reqJson.toString();
				}

				if(logEnabled && detailedLogEnabled)
					sop("INFO: Create Ticket - Request Json : "+gson.toJson(reqJson ));

				// Per-request limits, all from the configured timeout in milliseconds.
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS) 
						.setSocketTimeout(CONNECTION_TIMEOUT_MS)
						.build();
				List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
				// Asks the server to return these three fields, so the response holds the Incident
				// Number read below.
				valuePairs.add(new BasicNameValuePair("fields",
						"values(Request ID,Incident Number,SRID)"));
				URIBuilder builder = new URIBuilder(rfInstanceURL + createTicketApiUrl);
				builder.addParameters(valuePairs);
				HttpPost createTicketMethod = new HttpPost(builder.build());
				if(logEnabled && detailedLogEnabled)
					sop("INFO: Create Ticket - Request Url : "+rfInstanceURL + createTicketApiUrl);

				createTicketMethod.setHeader("Content-Type", "application/json");
				// The token is fetched before connect because getAccessToken shuts down and nulls
				// the client in its finally block; in the reverse order client would be null at
				// execute.
				getAccessToken();
				createTicketMethod.setHeader("Authorization", "AR-JWT "+accessToken);
				createTicketMethod.setEntity(new StringEntity(ticketData,"UTF-8"));
				createTicketMethod.setConfig(requestConfig);
				connect();
				HttpResponse createTicketResponse = client.execute(createTicketMethod);
				int responseCode = createTicketResponse.getStatusLine().getStatusCode();
				// The body is read for every status, so failures can log the server's message.
				BufferedReader br = new BufferedReader(new InputStreamReader((createTicketResponse.getEntity().getContent())));
				String output = "";
				StringBuffer result = new StringBuffer();
				while ((output = br.readLine()) != null) 
				{
					result.append(output);
				}
				// Only 200 and 201 count as created; any other status only logs and leaves
				// incidentId empty.
				if (responseCode == 201 || responseCode == 200) 
				{
					if (result != null) 
					{
						JSONObject jsonObject = new JSONObject();
						JSONTokener tokener = new JSONTokener(result.toString());
						// Keeps the last top-level JSON value in the body. A non-object value
						// fails the cast and is handled by the Throwable catch.
						while (tokener.more())
						{
							jsonObject = (JSONObject)tokener.nextValue();
						}
						if(jsonObject!=null && !jsonObject.isEmpty())
						{
							JSONObject resObj = (JSONObject) jsonObject.get("values");
							if (resObj!=null && !resObj.isEmpty())
							{
								// The Incident Number is what callers pass back to updateTicket
								// and resolveTicket.
								if(resObj.containsKey("Incident Number")){
									incidentId =resObj.get("Incident Number").toString();
									if (logEnabled) { //Log the Incident Id generated
										sop("INFO : Ticket has been created successfully. Ticket details: Incident Number : " + incidentId + "  Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
									}
								}
								else if(resObj!=null )
								{ 
									if (logEnabled) { //Log the error
										sop("INFO: Create Ticket - Response status: " + responseCode + " Response Data: " + resObj.toString()+" Ticket details: Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
									}
								} 
							}
							else if(result!=null){
								if (logEnabled) { //Log the error
									sop("INFO: Create Ticket - Response status: " + responseCode + " Response Data: " + result.toString()+" Ticket details: Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
								}
							}
							else {
								if (logEnabled) { //Log the error
									sop("INFO: Create Ticket - Response status: " + responseCode+" Ticket details: Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
								}
							}
						}
					}
				}
				else if (responseCode == 401) //If response status equals 401
				{
					if (logEnabled) { //Log the error
						sop("ERROR : Failed while creating ticket..Please enter valid BMC Remedy login credentials. Ticket details: Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
					}
				}
				else if (responseCode == 407) //If response status equals 407
				{
					if (logEnabled) { //Log the error
						sop("ERROR : Failed while creating ticket..Please enter valid proxy credentials. Ticket details: Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
					}
				}
				else 
				{
					if (logEnabled) { //Log the error
						sop("ERROR : Failed while creating ticket.." + result.toString() + " Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
					}
				}
			}else {
				if (logEnabled) { //Log the error
					sop("ERROR : Failed to creating ticket as data not available Details.. Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
				}
			}
		} catch (HttpHostConnectException e) { //If the host is not reachable
			e.printStackTrace();
			if (logEnabled) { //Log the error
				sop("ERROR : Failed while creating ticket... Error Message : " + e.getMessage() + " Ticket details: Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
			}
		} catch (Throwable e) 
		{
			if (logEnabled) { //Log the error
				sop("ERROR : Failed while creating ticket... Error Message : " + e.getMessage() + " Ticket details: Priority : " + ps + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + serviceDesc + " User name : " + sid);
			}
			e.printStackTrace();
		} finally 
		{
			// Runs on success and failure alike so that the next request starts with a new client.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			client = null;
		}
		return incidentId;
	}

	/**
	 * The method updateTicket() adds a work log note to the ticket, or resolves it when the priority is Normal
	 * @param incidentId
	 * @param params
	 * @return boolean
	 * @throws Exception
	 */
	@Override
	public boolean updateTicket(String incidentId, Object[] params) throws Exception
	{
		// True only for a 200, 201 or 204 reply, either from the note post below or from
		// resolveTicket.
		boolean ticketUpdated = false;
		String service = "", priority = "", ct = "", cn = "", layer = "", desc = "", sid = "";
		// Same index layout as createTicket; these copies serve the Normal check and logging.
		if (params != null && params.length >= 9) 
		{
			priority = (String) params[0];
			service = (String) params[2];
			ct = (String) params[3];
			cn = (String) params[4];
			layer = (String) params[5];
			desc = (String) params[6];
			sid = (String) params[8];
		}
		try {
			// Normal priority resolves the ticket instead of adding notes
			if(priority!=null && priority.equalsIgnoreCase("Normal")){
				// Returning here still runs the finally below, which finds client already nulled
				// by resolveTicket.
				ticketUpdated = resolveTicket(incidentId, params);
				return ticketUpdated;
			}
			String ticketData = "";
			// The addNotes body carries the detailed description plus the configured submitter and
			// work-log fields.
			JSONObject reqJson = getTicketData(params, "addNotes");

			if(reqJson!=null && !reqJson.isEmpty()){

				ticketData = reqJson.toString();
				JSONObject valuesObj = (JSONObject) reqJson.get("values");
				// Ties the note to the incident; with an empty incidentId the note is posted
				// without an Incident Number.
				if(valuesObj!=null && !StringUtils.isNull(incidentId)){
					valuesObj.put("Incident Number", incidentId);
					reqJson.put("values",valuesObj);
					ticketData = reqJson.toString();
				}
				if(logEnabled && detailedLogEnabled)
					sop("INFO: Add Notes to the Existing Ticket : "+gson.toJson(reqJson));

				// Notes go to the work-log form rather than the incident form.
				String url = rfInstanceURL + addNotesToTicketApiUrl;
				if(logEnabled && detailedLogEnabled)
					sop("INFO : Ticket Notes End point URL---->"+url);

				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS) 
						.setSocketTimeout(CONNECTION_TIMEOUT_MS)
						.build();

				HttpPost postRequest = new HttpPost(url);
				postRequest.addHeader("Content-Type","application/json");


				postRequest.setEntity(new StringEntity(ticketData,"UTF-8"));
				postRequest.setConfig(requestConfig);
				// Token first, connect second, for the same client-lifetime reason as in
				// createTicket.
				getAccessToken();
				postRequest.setHeader("Authorization", "AR-JWT "+accessToken);
				connect();
				HttpResponse response = client.execute(postRequest);
				int responseCode = response.getStatusLine().getStatusCode();
				if(logEnabled && detailedLogEnabled)
					sop("INFO: Ticket Notes - status code : "+responseCode );

				StringBuffer result = new StringBuffer();
				// The body is read only for error statuses, where it is logged and shown in the
				// failure message.
				if(responseCode>=400){
					BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
					String output = "";
					while ((output = br.readLine()) != null)
					{
						result.append(output);
					}
					if(logEnabled && detailedLogEnabled)
						sop("INFO: Ticket Notes - Response Json : "+result.toString() );
				}

				// 204, 201 and 200 all count as success because the server may reply with no
				// content.
				if (responseCode == 204 || responseCode == 201 ||	responseCode == 200) 
				{
					ticketUpdated = true;
					if (logEnabled) { // Log the Update Success
						sop("INFO : Ticket note has been updated successfully. Ticket details: Incident Number " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				} 
				else if (responseCode == 401) 
				{
					if (logEnabled) { // Log the Unauthorized Error
						sop("ERROR : Failed to update Ticket... Please enter valid BMC Remedy login credentials. Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				}
				else if (responseCode == 407)
				{
					if (logEnabled) { // Log the Proxy Un-authorized Error
						sop("ERROR : Failed to update Ticket... Please enter valid proxy credentials. Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				} 
				else 
				{
					if (logEnabled && result != null) // Log the error
					{
						sop("ERROR : Failed to update Ticket.. Details-> Response : " + result.toString() + " Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				}
			}

			else {
				if (logEnabled) { //Log the error
					sop("ERROR : Failed to update ticket as data not available Details. Ticket Details : Incident Number : " +incidentId + "  Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
				}
			}
		} catch (HttpHostConnectException e) { //If the host is not reachable
			if (logEnabled) { // Log the Host Connect Error
				sop("ERROR : Failed to update Ticket.. Error Message : " + e.getMessage() + " Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
			}
		} catch (Throwable e) 
		{
			if (logEnabled) { // Log the Update Error
				sop("ERROR : Failed to update Ticket.. Error Message : " + e.getMessage() + " Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
			}
			e.printStackTrace();
		} finally 
		{
			// Closes the client opened for this note so the next request starts a new one.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			client = null;
		}

		return ticketUpdated;
	}

	/**
	 * The method resolveTicket() will resolve the ticket.
	 * @param incidentId
	 * @param params
	 * @return boolean
	 * @throws Exception
	 */

	public boolean resolveTicket(String incidentId, Object[] params) throws Exception
	{
		// True only when the PUT returns 200, 201 or 204.
		boolean ticketUpdated = false;
		String service = "", priority = "", ct = "", cn = "", layer = "", desc = "", sid = "";
		if (params != null && params.length >= 9) 
		{
			priority = (String) params[0];
			service = (String) params[2];
			ct = (String) params[3];
			cn = (String) params[4];
			layer = (String) params[5];
			desc = (String) params[6];
			sid = (String) params[8];
		}

		try 
		{
			// The resolve body sets Status to Resolved with a fixed reason, resolution text and
			// MODIFY action.
			JSONObject reqJson = getTicketData(params, "resolve");

			String ticketData = "";
			if(reqJson!=null && !reqJson.isEmpty()){

				String requestId = "";

				if(logEnabled && detailedLogEnabled)
					sop("INFO: Resolve Ticket - Request : "+gson.toJson(reqJson ));
				ticketData = reqJson.toString();

				// Queries the incident form for the Incident Number; the quoted expression is
				// URL-encoded so that its quotes and spaces survive in the query string.
				String restEndpointURL = rfInstanceURL + "/api/arsys/v1/entry/HPD:IncidentInterface?q="+EgURLEncoder.encode("'Incident Number'=\""+incidentId+"\"", "UTF-8");
				// This lookup fetches its own token and closes its client, so a new one is opened
				// below for the PUT.
				String restResponse = getResponseForRESTEndpointURL(restEndpointURL,"");

				if(!StringUtils.isNull(restResponse)){
					JSONObject jsonObject = new JSONObject();
					JSONTokener tokener = new JSONTokener(restResponse);
					// Keeps the last top-level value; a non-object body fails the cast and is
					// handled by the Throwable catch.
					while (tokener.more())
					{
						jsonObject = (JSONObject)tokener.nextValue();
					}
					if(jsonObject!=null && !jsonObject.isEmpty()){
						JSONArray jsonArray = (JSONArray) jsonObject.get("entries");
						if(jsonArray!=null && !jsonArray.isEmpty()){

							// Only the first matching entry is used for the Request ID and the
							// Assignee.
							JSONObject obj = (JSONObject) jsonArray.get(0);
							if(obj!=null && obj.containsKey("values")){

								JSONObject valuesObj = (JSONObject) obj.get("values");
								if(valuesObj!=null && valuesObj.containsKey("Request ID")){
									// The Request ID, not the Incident Number, identifies the
									// entry in the update URL.
									requestId = (String)valuesObj.get("Request ID");
								}
								if(valuesObj!=null && valuesObj.containsKey("Assignee")){
									String assigneeStr = "";
									// Assignee may come back as a string or as a JSON object, so
									// both forms are turned into a string for the emptiness test.
									Object assigneeObj = valuesObj.get("Assignee");
									if(assigneeObj instanceof String){
										assigneeStr = (String)valuesObj.get("Assignee");
									}else if(assigneeObj instanceof JSONObject){
										JSONObject assigneeJsonObj = (JSONObject) valuesObj.get("Assignee"); 
										if(assigneeJsonObj!=null){
											assigneeStr = assigneeJsonObj.toString();
										}
									}
									// An empty string or "{}" counts as unassigned; the configured
									// assignee and login id are then added to the resolve body.
									if(assigneeStr!=null && (StringUtils.isNull(assigneeStr) || assigneeStr.equalsIgnoreCase("{}"))){
										valuesObj = (JSONObject) reqJson.get("values");
										if(valuesObj!=null){
											valuesObj.put("Assignee", assignee);
											valuesObj.put("Assignee Login ID", assignee_Login_ID);
											reqJson.put("values",valuesObj);
											ticketData = reqJson.toString();
										}
									}
								}
							}
						}

					}
				}
				if(logEnabled && detailedLogEnabled)
					sop("INFO: Resolve Ticket - Request : "+gson.toJson(reqJson ));

				// When the lookup found nothing, requestId stays "" and the PUT targets the form
				// path followed by a bare slash.
				String url = rfInstanceURL + updateTicketApiUrl+"/"+EgURLEncoder.encode(requestId, "UTF-8");

				if(logEnabled && detailedLogEnabled)
					sop("INFO : Resolve Ticket URL---->"+url);

				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS) 
						.setSocketTimeout(CONNECTION_TIMEOUT_MS)
						.build();
				// PUT updates the existing entry with the resolve body in place.
				HttpPut putRequest = new HttpPut(url);
				putRequest.addHeader("Content-Type","application/json");

				putRequest.setEntity(new StringEntity(ticketData,"UTF-8"));
				putRequest.setConfig(requestConfig);
				// Token before connect, since the token call closes the client it used.
				getAccessToken();
				putRequest.setHeader("Authorization", "AR-JWT "+accessToken);
				connect();
				HttpResponse response = client.execute(putRequest);
				int responseCode = response.getStatusLine().getStatusCode();
				if(logEnabled && detailedLogEnabled)
					sop("INFO: Resolve Ticket - status code : "+responseCode );
				StringBuffer result = new StringBuffer();
				// Error bodies are kept for the failure log; success bodies are not read.
				if(responseCode>=400){
					BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
					String output = "";
					while ((output = br.readLine()) != null)
					{
						result.append(output);
					}
					if(logEnabled && detailedLogEnabled)
						sop("INFO: Resolve Ticket - Response Json : "+result.toString() );
				}
				if (responseCode == 204 || responseCode == 201 || responseCode == 200) {
					ticketUpdated = true;
					if (logEnabled) { // Log the Resolve Success
						sop("INFO : Ticket has been resolved successfully. Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				} 
				else if (responseCode == 401)
				{
					if (logEnabled) { // Log the Unauthorized Error
						sop("ERROR : Failed to update Ticket... Please enter valid BMC Remedy login credentials. Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				}
				else if (responseCode == 407) 
				{
					if (logEnabled) { // Log the Proxy Un-authorized Error
						sop("ERROR : Failed to update Ticket... Please enter valid proxy credentials. Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				} else {
					if (logEnabled && result != null) { // Log the error
						sop("ERROR : Failed to update Ticket.. Details-> Response : " + result.toString() + " Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
					}
				}
			}
			else {
				if (logEnabled) { //Log the error
					sop("ERROR : Failed to update ticket as data not available Details. Incident Number : " +incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
				}
			}
		} catch (HttpHostConnectException e) { //If the host is not reachable
			if (logEnabled) { // Log the Host Connect Error
				sop("ERROR : Failed to update Ticket.. Error Message : " + e.getMessage() + " Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
			}
		} catch (Throwable e) 
		{
			if (logEnabled) { // Log the Update Error
				sop("ERROR : Failed to update Ticket.. Error Message : " + e.getMessage() + " Ticket details: Incident Number : " + incidentId + " Priority : " + priority + " Component Type : " + ct + " Component name : " + cn + " Layer : " + layer + " Problem Description : " + desc + " service : " + service + " User name : " + sid);
			}
			e.printStackTrace();
		} finally 
		{
			// Shuts down the PUT's client; updateTicket's own finally then finds it null.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			client = null;
		}

		return ticketUpdated;
	}

	/**
	 * The method getAccessToken() fetches a new access token when the current one has expired;
	 * a token is treated as valid for 3600 seconds
     */
	private void getAccessToken(){
		
		// Reuses the cached token until its expiry; on the first call the expiry equals
		// construction time, so a fetch happens.
		if(new Date().getTime() < accessTokenExpiryTime.getTime()){
			return ;
		}
		String errorMsg = "";
		try {

			// Credentials go form-encoded in the body, matching the content-type header set below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", userName));
			nameValuePairs.add(new BasicNameValuePair("password", pwd));
			// The token path comes from createTokenApiUrl, which the constructor sets.
			accessTokenApiUrl = createTokenApiUrl;

			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS)
					.setSocketTimeout(CONNECTION_TIMEOUT_MS) 
					.build();
			HttpPost httppost = new HttpPost(rfInstanceURL + accessTokenApiUrl);

			if(logEnabled && detailedLogEnabled)
				sop("INFO : Access Token URL---->"+rfInstanceURL + accessTokenApiUrl);

			httppost.setHeader("content-type", "application/x-www-form-urlencoded");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httppost.setConfig(requestConfig);
			// Opens a client for this call alone; the finally below closes it.
			connect();
			HttpResponse response = client.execute( httppost );
			int responseCode = response.getStatusLine().getStatusCode();
			if(logEnabled && detailedLogEnabled)
				sop("INFO: Access Token API - status : "+responseCode );
			// The lines of the body are joined without separators, which for a single-line token
			// gives the token unchanged.
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String output = "";
			StringBuffer result = new StringBuffer();
			while ((output = br.readLine()) != null) 
			{
				result.append(output);
			}
			// a successful response body is the token itself, so only failures are logged
			if(logEnabled && detailedLogEnabled && responseCode != 201 && responseCode != 200)
				sop("INFO: getAccessToken - Response Json : "+result.toString() );
			if (responseCode == 201 || responseCode == 200) 
			{
				if (result != null) 
				{
					// The whole body becomes the token; an empty body leaves both the token and
					// the expiry unchanged, so the next call retries.
					String token = result.toString();
					if (token != null && !token.equals("")) 
					{
						accessToken = token;
						// A fixed lifetime of 3600 seconds; a token fetched at time T (ms) expires
						// at T + 3,600,000.
						Integer expiresIn = new Integer(3600);
						long expiryMillis = System.currentTimeMillis() + (Long.parseLong(expiresIn.toString())*1000);
						accessTokenExpiryTime = new Date(expiryMillis);
						if(logEnabled && detailedLogEnabled)
							sop("INFO: Access token expires in ---->"+accessTokenExpiryTime );
					}
				}
			}
			else if (responseCode == 401)
			{
				// On any non-success status the old token and expiry stay in place, so the caller
				// sends whatever token it had and the next call tries again.
				if (logEnabled) { // Log the Unauthorized Error
					sop("ERROR : Failed to get access token . Response status---->" + responseCode);
				}
			}
			else if (responseCode == 407) 
			{
				if (logEnabled) { // Log the Proxy Un-authorized Error
					sop("ERROR : Failed to get access token . Response status---->" + responseCode);
				}
			} else {
				if (logEnabled) { // Log the error
					sop("ERROR : Failed to get access token . Response status---->" + responseCode);
				}
			}
		} catch (HttpHostConnectException e) {
			// Network errors are only logged; the caller goes on with the old token.
			errorMsg = "ERROR : Failed to get access token . " + e.getMessage();
			if(logEnabled)
				sop(errorMsg);
			return ;

		} catch (Throwable e) {
			errorMsg = "ERROR : Failed to get access token . " + e.getMessage() ;
			if(logEnabled)
				sop(errorMsg);
			e.printStackTrace();
			return ;

		} finally {
			// The caller must call connect after this method, because the client is nulled here.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			client = null;
		}

	}
	
	/**
	 * method connect() creates the HTTP client for the Tool Host if none exists
	 */
	private void connect()  {
		try{
			// Creates a client only when none exists; the callers' finally blocks null it after
			// every request.
			if(client==null){
				
				DefaultHttpClient httpClient = null;
				String protocal ="https";
				String url = rfInstanceURL;
				if(url!=null &&  url.indexOf(":")>0 &&  url.length() > url.indexOf(":")+3 ){
					protocal = url.substring(0,url.indexOf(":"));
					url = url.substring(url.indexOf(":")+3);
				}
				// The scheme comparison ignores case, so "HTTPS" also gets the SSL connection
				// manager.
				if(protocal!=null && protocal.equalsIgnoreCase("https")){
					ClientConnectionManager ccm  = doTheSsl();
					if(ccm!=null){
						 httpClient=new DefaultHttpClient(ccm);
					}else{
						 // If the SSL manager could not be built, a default client is used
						 // instead.
						 httpClient= new DefaultHttpClient();
					}
					
				}else{
					httpClient= new DefaultHttpClient();
				}
				
				// Connection and socket timeouts are set on the client parameters as well as on
				// each request's configuration.
				client = httpClient;
				HttpParams httpParameters = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,CONNECTION_TIMEOUT_MS );
				HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
			}
		}catch (Throwable t){
			t.printStackTrace();
			if (logEnabled) {
				sop("ERROR: Exception in connect method -BMCRemedyIntegrator.java-->" + t);
			}
		}
	}
	
	/**
	 * Used to create ssl connection by providing connection manager
	 * @return ClientConnectionManager.
	 */
	private ClientConnectionManager doTheSsl() {
		ClientConnectionManager mgr = null;
		try {
			// Uses the library's default SSL socket factory with its standard certificate and host
			// checks.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			
			// Registers both https on 443 and http on 80, so the manager can serve either scheme.
			Scheme httpsScheme = new Scheme("https", 443, sf);
			SchemeRegistry schemeReg = new SchemeRegistry();
			schemeReg.register(httpsScheme);
			schemeReg.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			// SingleClientConnManager holds one connection, which fits the one-request-per-client
			// pattern used here.
			mgr = new SingleClientConnManager(schemeReg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mgr;
	}


	/**
	 * Runs a create, a note update and a resolve against the configured server with an empty
	 * parameter table, so only file-based mappings and defaults apply.
	 */
	public static void main(String args[]) {
		try {
			Hashtable df = new Hashtable();
			BMCRemedyIntegrator ob = new BMCRemedyIntegrator(df);

			// The 20-element array meets getTicketData's minimum of 18 entries: index 8 is the
			// user and 15 to 17 are the service, severity and event name.
			String incidentId = ob.createTicket(new Object[]{"Major","apac","eGWebsite",

					"Apache Web","eg:9783","Network","Network Down",
					"12/04/2014 17:03","admin","123234323245466",
					"123234323245466","Network Down","Apache Web",
					"Network","12/04/2014 17:03","Network","Availability", "", "eg","100"});
			// Pauses between steps so that the server has the incident before the next call refers
			// to it.
			Thread.sleep(2000);
			ob.updateTicket(incidentId, new Object[]{"Critical","apac","eGWebsite",
					
					"Apache Web","eg:9783","Network","Network Down",
					"12/04/2014 17:03","admin","123234323245466",
					"123234323245466","Network Down","Apache Web",
					"Network","12/04/2014 17:03","Network","Availability","", "eg", "100"});            
			Thread.sleep(2000);
			// Calls resolveTicket directly; a Normal priority passed to updateTicket would take
			// the same path.
			ob.resolveTicket(incidentId, new Object[]{"Normal","apac","eGWebsite",
					
					"Apache Web","eg:9783","Network","Network Down",
					"12/04/2014 17:03","admin","123234323245466",
					"123234323245466","Network Down","Apache Web",
					"Network","12/04/2014 17:03","Network","Availability","", "eg", "100"});
			
			
		}
		catch(Exception e) {
		}
	}

	/**
	 * Turns the variables of the named ini section into a {"values":{...}} object; on any read
	 * error it returns an empty values object.
	 */
	public JSONObject getJSON(String type) {
		JSONObject jsonObjectData = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		
		try 
		{ 
			// Opened by a bare file name, so the file is looked up relative to the working
			// directory, unlike the install-dir path used in loadUserTemplateMapping.
			IniFile configFile=new IniFile("eg_services.ini");
			String[] sections=configFile.getVariables(type);
			if(sections!=null && sections.length>0){
				for(int i=0;i<sections.length;i++){
					String key = sections[i];
					String value = configFile.getValue(type, key);
					jsonObject.put(key, value);
				}
			}
		} 
		catch (Exception e ) 
		{
			e.printStackTrace();
		}
		jsonObjectData.put("values", jsonObject);
		return jsonObjectData;
	}

	/**
	 * method getResponseForRESTEndpointURL() requests rest endpoint url and return the response
	 * @param restEndpointURL
	 * @param requestId
	 * @return responseStr
	 * @throws Exception
	 */
	public String getResponseForRESTEndpointURL(String restEndpointURL,String requestId) throws Exception {
		// Returns the response body whatever the status, or "" when the request throws, so callers
		// must check the content itself.
		String responseStr = "";
		try 
		{
			String urlString ="";
			HttpGet httpGetRequestObj = null;
			// A non-empty requestId is appended as a path segment; an empty one uses the URL as
			// given.
			if(!StringUtils.isNull(requestId)){
				urlString = restEndpointURL+"/"+requestId;
				httpGetRequestObj = new HttpGet(urlString);
				if(logEnabled && detailedLogEnabled)
					sop("INFO : Rest EndPoint URL---->"+urlString);
			}else{
				if(logEnabled && detailedLogEnabled)
					sop("INFO : Rest EndPoint URL---->"+restEndpointURL);
				httpGetRequestObj = new HttpGet(restEndpointURL);

			}
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS) 
					.setSocketTimeout(CONNECTION_TIMEOUT_MS)
					.build();

			httpGetRequestObj.addHeader("Content-Type","application/json");
			httpGetRequestObj.setConfig(requestConfig);
			// Token before connect; getAccessToken closes the client it used, and connect then
			// opens a new one.
			getAccessToken();
			httpGetRequestObj.setHeader("Authorization", "AR-JWT "+accessToken);
			connect();
			
			HttpResponse response = client.execute(httpGetRequestObj);
			int responseCode = response.getStatusLine().getStatusCode();
			if(logEnabled && detailedLogEnabled)
				sop("INFO : Rest EndPoint URL "+restEndpointURL+"----> status code : "+responseCode );
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
			String output = "";
			StringBuffer result = new StringBuffer();
			while ((output = br.readLine()) != null) 
			{
				result.append(output);

			}
			// The body is returned even for error statuses, which is why callers check its JSON
			// shape before reading it.
			responseStr = result.toString();
			if(logEnabled && detailedLogEnabled)
				sop("INFO: Rest EndPoint URL - Response Json : "+result.toString()+" "+responseCode );
			if (responseCode != 200 && responseCode != 201 && responseCode != 204) 
			{
				if (responseCode == 401) //If response status equals 401
				{
					if (logEnabled) { //Log the error
						sop("ERROR : Failed to get response. " + restEndpointURL );
					}
				}
				else if (responseCode == 407) //If response status equals 407
				{
					if (logEnabled) { //Log the error
						sop("ERROR : Failed to get response. " + restEndpointURL);
					}
				}
				else 
				{
					if (logEnabled) { //Log the error
						sop("ERROR : Failed to get response. "  + restEndpointURL);
					}
				}
			}

		} catch (HttpHostConnectException e) { //If the host is not reachable
			// These catch blocks log even when logEnabled is off.
			sop("ERROR : Failed to get response.  " + restEndpointURL+" error message : " + e.getMessage());


		} catch (Throwable e) 
		{
			sop("ERROR : Failed to get response.  " + restEndpointURL+" error message : " + e.getMessage());
			e.printStackTrace();
		} finally 
		{
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			// Every call ends with no client, so the caller must connect again for its next
			// request.
			client = null;
		}
		return responseStr;
	}

	/**
	 * method loadUserTemplateMapping() will read user and mapping information from eg_services.ini file to load eg_user_template_mapping_information
	 */
	public void loadUserTemplateMapping(){
		try{
			String str = System.getProperty("file.separator");
			// Builds the full install path to manager/config/eg_services.ini using the platform
			// file separator.
			String filePath = EgInstallInfo.getInstallDir() +str+"manager"+str+"config"+str+"eg_services.ini";
			IniFile configFile=new IniFile(filePath);

			// REMEDY_TEMPLATE_MAPPING maps users to template names; REMEDY_INSTANCEID_MAPPING
			// caches template names to instance ids found earlier.
			String[] userMapKeys=configFile.getVariables("REMEDY_TEMPLATE_MAPPING");
			String[] templateMapKeys=configFile.getVariables("REMEDY_INSTANCEID_MAPPING");
			// The cache is loaded first so that templates already resolved need no REST call.
			if(templateMapKeys!=null && templateMapKeys.length>0){
				for(int i=0;i<templateMapKeys.length;i++){
					String key = templateMapKeys[i];
					String value = configFile.getValue("REMEDY_INSTANCEID_MAPPING", key);
					templateInstanceIDMap.put(key, value);
				}
			}
			if(userMapKeys!=null && userMapKeys.length>0){
				Vector keys = new Vector();
				Vector values = new Vector();
				for(int i=0;i<userMapKeys.length;i++){
					String key = userMapKeys[i];
					String value = configFile.getValue("REMEDY_TEMPLATE_MAPPING", key);
					String loginId = "";
					// Splits "loginId#template" at the first '#'; "ops01#Net Tmpl" gives login id
					// "ops01" and template "Net Tmpl". A value without '#' is taken entirely as
					// the template name.
					if(value!=null && value.indexOf("#")>-1){
						loginId = value.substring(0, value.indexOf("#")) ;
						value = value.substring(value.indexOf("#") +1) ;
					}
					if(!StringUtils.isNull(loginId))
						usrLoginIDMap.put(key, loginId);

					// A template already in the cache, from the file or from an earlier user in
					// this loop, skips the lookup, so each template is fetched at most once.
					String instanceId = (String)templateInstanceIDMap.get(value);
					if(StringUtils.isNull(instanceId)){
						// Any '+' produced by the encoder is changed to %20 for use in a path; if
						// spaces come out as '+', "Net Tmpl" is sent as "Net%20Tmpl".
						String restEndpointURL = rfInstanceURL + "/api/arsys/v1/entry/HPD:Template/"+EgURLEncoder.encode(value, "UTF-8").replace("+", "%20");
						String response = getResponseForRESTEndpointURL(restEndpointURL,"");
						if(!StringUtils.isNull(response)){
							JSONObject jsonObject = new JSONObject();
							JSONTokener tokener = new JSONTokener(response);
							while (tokener.more())
							{
								Object nextValue = tokener.nextValue(); // an error body is a JSON array
								jsonObject = nextValue instanceof JSONObject ? (JSONObject)nextValue : null;
							}
							// Takes InstanceId from the values object of the template entry.
							if(jsonObject!=null && !jsonObject.isEmpty()){
								JSONObject valuesObj = (JSONObject) jsonObject.get("values");
								if(valuesObj!=null && valuesObj.containsKey("InstanceId")){
									instanceId = (String)valuesObj.get("InstanceId");
								}
							}
						}	
						// Only a found id is stored for the template and queued to be written to
						// the file; a failed lookup is tried again at the next start.
						if(!StringUtils.isNull(instanceId)){
							templateInstanceIDMap.put(value, instanceId);
							keys.add(value);
							values.add(instanceId);
						}
					}
					// Users whose template could not be resolved get no instance id, and
					// createTicket then sends no usable TemplateID for them.
					if(!StringUtils.isNull(instanceId))
						usrInstanceIDMap.put(key,instanceId);

				}
				// Only ids found in this run are written back; names that were already cached are
				// not written again.
				if(keys!=null && !keys.isEmpty() && values!=null && !values.isEmpty() ){
					// Goes through the shared config-file sync so that the write is coordinated
					// with other users of the same file.
					IniFile file = EgConfigFilesSync.getInstance(EgInstallInfo.getInstallDir()+"/manager/config/eg_services.ini");

					try{
						file.setValues("REMEDY_INSTANCEID_MAPPING",keys,values,false);
					}catch (Throwable e) {
						e.printStackTrace();
					}finally{
						// Saving and releasing happen even if setValues fails, so the instance is
						// always handed back.
						file.saveFile(true);	
						EgConfigFilesSync.releaseInstance(file);
					}
				}
			}

		}catch (Throwable e) {
			e.printStackTrace();
		}

		if(logEnabled && detailedLogEnabled)
			sop("INFO : User Template Map Details---->"+usrInstanceIDMap);
		// Publishes the map to the inherited field only when at least one user resolved; otherwise
		// the inherited value is left as it was.
		if(usrInstanceIDMap!=null && !usrInstanceIDMap.isEmpty())
			bmcRemedyUserInstanceIDMap = usrInstanceIDMap;

	}

	/**
	 * method getTicketData() return JSONObject with ticket data from the variables
	 * @param params
	 * @param action
	 * @return reqJson
	 */
	private JSONObject getTicketData(Object params[],String action){
		// Unset fields stay "" and are shown as "- " in the descriptions.
		String service = "", priority = "", ct = "", cn = "", layer = "", desc = "", st = "", alarmId = "";
		String srName = "", severity = "", eventName = "", sid = "";
		String zone="";
		// Fields are read only from arrays of 18 or more entries; shorter arrays leave every field
		// empty, which for create also leaves the create body empty.
		if (params.length >= 18) 
		{
			priority = (String) params[0];
			zone = (String) params[1];
			service = (String) params[2];
			ct = (String) params[3];
			cn = (String) params[4];
			layer = (String) params[5];
			desc = (String) params[6];
			st = (String) params[7];
			sid = (String) params[8];
			alarmId = (String) params[9];
			srName = (String) params[15];
			severity = (String) params[16];
			eventName = (String) params[17];
		}
		// Each placeholder found is replaced by its value followed by a space, or by "- " when the
		// value is empty; for example $ctype with "Apache Web" becomes "Apache Web ".
		String customDetailedDescription = detailedDescriptionFormat;
		if(!StringUtils.isNull(customDetailedDescription)){
			if(customDetailedDescription.indexOf("$AlarmId")>-1){
				if(!StringUtils.isNull(alarmId))
					customDetailedDescription = replace(customDetailedDescription, "$AlarmId", alarmId+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$AlarmId", "- ");
			}

			if(customDetailedDescription.indexOf("$cname")>-1){
				if(!StringUtils.isNull(cn))
					customDetailedDescription = replace(customDetailedDescription, "$cname", cn+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$cname", "- ");
			}
			if(customDetailedDescription.indexOf("$ctype")>-1){
				if(!StringUtils.isNull(ct))
					customDetailedDescription = replace(customDetailedDescription, "$ctype", ct+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$ctype", "- ");
			}

			if(customDetailedDescription.indexOf("$prior")>-1){
				if(!StringUtils.isNull(priority))
					customDetailedDescription = replace(customDetailedDescription, "$prior", priority+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$prior", "- ");
			}

			if(customDetailedDescription.indexOf("$pdesc")>-1){
				if(!StringUtils.isNull(desc))
					customDetailedDescription = replace(customDetailedDescription, "$pdesc", desc+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$pdesc", "- ");
			}
			if(customDetailedDescription.indexOf("$layer")>-1){
				if(!StringUtils.isNull(layer))
					customDetailedDescription = replace(customDetailedDescription, "$layer", layer+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$layer", "- ");
			}
			if(customDetailedDescription.indexOf("$starttime")>-1){
				if(!StringUtils.isNull(st))
					customDetailedDescription = replace(customDetailedDescription, "$starttime", st+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$starttime", "- ");
			} 
			if(customDetailedDescription.indexOf("$service")>-1){
				if(!StringUtils.isNull(service))
					customDetailedDescription = replace(customDetailedDescription, "$service", service+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$service", "- ");
			}
			if(customDetailedDescription.indexOf("$zone")>-1){
				if(!StringUtils.isNull(zone))
					customDetailedDescription = replace(customDetailedDescription, "$zone", zone+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$zone", "- ");
			}
			if(customDetailedDescription.indexOf("$user")>-1){
				if(!StringUtils.isNull(sid))
					customDetailedDescription = replace(customDetailedDescription, "$user", sid+" ");
				else
					customDetailedDescription = replace(customDetailedDescription, "$user", "- ");
			}
		}
		// The action picks one of four body shapes; any other action yields {"values":{}}.
		JSONObject resultJson = new JSONObject();
		if(action!=null && action.equalsIgnoreCase("create")){

			String impact = "";
			String urgency = "";

			// Create fields are filled only for a non-empty priority; an empty one leaves the
			// values object empty.
			if(!StringUtils.isNull(priority)){
				// Only Critical, Major and Minor, in any letter case, map to impact and urgency;
				// other priorities send both as empty strings.
				if(priority.equalsIgnoreCase("Critical")){
					impact = impactForCriticalState;
					urgency = urgencyForCriticalState;
				}else if(priority.equalsIgnoreCase("Major")){
					impact = impactForMajorState;
					urgency = urgencyForMajorState;
				}else if(priority.equalsIgnoreCase("Minor")){
					impact = impactForMinorState;
					urgency = urgencyForMinorState;
				}
				
				// The short description takes the same placeholders as the detailed one but uses
				// its own template.
				String customDescription = descriptionFormat;
				if(!StringUtils.isNull(customDescription)){
					if(customDescription.indexOf("$AlarmId")>-1){
						if(!StringUtils.isNull(alarmId))
							customDescription = replace(customDescription, "$AlarmId", alarmId+" ");
						else
							customDescription = replace(customDescription, "$AlarmId", "- ");
					}
					
					if(customDescription.indexOf("$cname")>-1){
						if(!StringUtils.isNull(cn))
							customDescription = replace(customDescription, "$cname", cn+" ");
						else
							customDescription = replace(customDescription, "$cname", "- ");
					}
					if(customDescription.indexOf("$ctype")>-1){
						if(!StringUtils.isNull(ct))
							customDescription = replace(customDescription, "$ctype", ct+" ");
						else
							customDescription = replace(customDescription, "$ctype", "- ");
					}
					
					if(customDescription.indexOf("$prior")>-1){
						if(!StringUtils.isNull(priority))
							customDescription = replace(customDescription, "$prior", priority+" ");
						else
							customDescription = replace(customDescription, "$prior", "- ");
					}
					
					if(customDescription.indexOf("$pdesc")>-1){
						if(!StringUtils.isNull(desc))
							customDescription = replace(customDescription, "$pdesc", desc+" ");
						else
							customDescription = replace(customDescription, "$pdesc", "- ");
					}
					if(customDescription.indexOf("$layer")>-1){
						if(!StringUtils.isNull(layer))
							customDescription = replace(customDescription, "$layer", layer+" ");
						else
							customDescription = replace(customDescription, "$layer", "- ");
					}
					if(customDescription.indexOf("$starttime")>-1){
						if(!StringUtils.isNull(st))
							customDescription = replace(customDescription, "$starttime", st+" ");
						else
							customDescription = replace(customDescription, "$starttime", "- ");
					} 
					if(customDescription.indexOf("$service")>-1){
						if(!StringUtils.isNull(service))
							customDescription = replace(customDescription, "$service", service+" ");
						else
							customDescription = replace(customDescription, "$service", "- ");
					}
					if(customDescription.indexOf("$zone")>-1){
						if(!StringUtils.isNull(zone))
							customDescription = replace(customDescription, "$zone", zone+" ");
						else
							customDescription = replace(customDescription, "$zone", "- ");
					}
					if(customDescription.indexOf("$user")>-1){
						if(!StringUtils.isNull(sid))
							customDescription = replace(customDescription, "$user", sid+" ");
						else
							customDescription = replace(customDescription, "$user", "- ");
					}
				}
				// Texts over the limit keep limit minus one characters; with the default 100, a
				// 120-character description is cut to 99. A limit of 0 makes substring throw, and
				// the exception reaches the caller's catch.
				if(customDescription!=null && customDescription.length()>descriptionLength){
					customDescription = customDescription.substring(0,descriptionLength - 1);
				}
				if(customDetailedDescription!=null && customDetailedDescription.length()>detailedDescriptionLength){
					customDetailedDescription = customDetailedDescription.substring(0,detailedDescriptionLength - 1);
				}
				// The key names differ in spelling and separators from field to field, and the
				// server matches them exactly, so they must not be normalised.
				resultJson.put("Description",customDescription);
				resultJson.put("Detailed_Decription", customDetailedDescription);
				resultJson.put("Impact", impact);
				resultJson.put("Urgency", urgency);
				resultJson.put("z1D_Action", "CREATE");
				// createTicket replaces this empty TemplateID with the user's instance id.
				resultJson.put("TemplateID", "");
				resultJson.put("Status_Reason", "Automated Resolution Reported");
				resultJson.put("Resolution", "EG auto-detected an event");
				resultJson.put("Reported Source", reported_Source);
				resultJson.put("Service_Type", service_Type);
				resultJson.put("Status", status);
				resultJson.put("Submitter", submitter);

			}
		}else if(action!=null && action.equalsIgnoreCase("update")){
			// The update shape sends the detailed description with a MODIFY action.
			resultJson.put("TemplateID", "");
			resultJson.put("Detailed_Decription", customDetailedDescription);
			resultJson.put("z1D Action", "MODIFY");
		}else if(action!=null && action.equalsIgnoreCase("addNotes")){
			// Used by updateTicket, which adds the Incident Number to these work-log fields.
			resultJson.put("Detailed Description", customDetailedDescription);
			resultJson.put("Submitter", submitter);
			resultJson.put("Work Log Submitter", work_log_Submitter);
			resultJson.put("View Access", view_Access);
			resultJson.put("Work Log Type", work_log_Type);
		}else if(action!=null && action.equalsIgnoreCase("resolve")){
			// The resolve body has fixed values; resolveTicket may add Assignee fields to it when
			// the incident is unassigned.
			resultJson.put("Status", "Resolved");
			resultJson.put("Status_Reason", "Automated Resolution Reported");
			resultJson.put("Resolution", "EG auto detected resumed normal");
			resultJson.put("z1D Action", "MODIFY");
		}

		// The fields are always wrapped under "values", so the object returned is never empty,
		// even when the values object is.
		JSONObject reqJson = new JSONObject();
		reqJson.put("values",resultJson);
		return reqJson;
	}


}
