/*
 * Raises and updates Zendesk tickets for monitoring alarms through Zendesk's REST API, using HTTP
 * Basic authentication built from the configured user and password. The constructor reads the
 * settings and loads Zendesk organizations and users. It then joins them with the
 * ZENDESK_ZONE_MAPPING section of eg_services.ini into a map from zone to organization and user
 * IDs, and also builds a list of custom ticket field values. createTicket POSTs to the configured
 * URL, and updateTicket PUTs to a per-ticket URL derived from it; both take the same alarm array,
 * format subject and comment through getFormattedData and build the JSON body through
 * getTicketData. The zone field is shared state: each call stores the alarm's zone there before
 * formatting, and the $zone placeholder reads it back.
 */
package obdaBex;

import com.eg.EgInstallInfo;
import com.eg.EgMappingInfo;
import com.eg.EgSSL;
import com.eg.EgTablesInfo;
import com.eg.IniFile;
import com.eg.MyHostnameVerifier;
import com.eg.MyX509TrustManager;
import com.egurkha.ini.IniUI;
import com.egurkha.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Relies on TTIntegrationWrapper for logEnabled, sop, replace, initLog and timeoutVal, which are
 * used here without being declared; the lookup maps are built in the constructor and are not
 * refreshed by createTicket or updateTicket.
 */
public class ZendeskIntegrator extends TTIntegrationWrapper {

	/**
	 * Templates for the ticket subject and comment, filled by getFormattedData; they are read from
	 * the TitleFormat and DescriptionFormat settings.
	 */
	private String subjectFormat = "";
	private String commentFormat = "";
	private String apiUrl = "";
	private String username = "";
	private String password = "";
	private String zone = "";
	/**
	 * Zendesk priority names for each alarm level, set by extractPriority; an empty value means no
	 * priority is sent for that level.
	 */
	private String criticalPriorityName = "";
	private String majorPriorityName = "";
	private String minorPriorityName = "";
	private String normalPriorityName = "";
	/**
	 * Zendesk status names set by extractStatus; getTicketData sends closedStatusName for Normal
	 * alarms and newStatusName for Critical, Major and Minor ones.
	 */
	private String closedStatusName = "";
	private String newStatusName = "";
	/**
	 * Ticket type, put into every payload even when it is empty.
	 */
	private String type = "";
	/**
	 * Log switches held as the strings "true" or "false"; the constructor defaults them to
	 * "false", and the user, organization and ticket field switches only take effect together with
	 * enableDetailedLog.
	 */
	private String enableDetailedLog = "";
	private String enableUserLog = "";
	private String enableOrganizationLog = "";
	private String enableticketfieldsLog = "";
	/**
	 * Maps a zone name (an INI key) to "organizationId#userId"; only zones whose organization and
	 * user both resolved are present, and createTicket and updateTicket log and skip any other
	 * zone.
	 */
	private Hashtable zendeskZonelist = new Hashtable();
	/**
	 * Maps organization name to ID as loaded by getOrganizationMap; it is read while building the
	 * zone list.
	 */
	private Hashtable organizationMap = new Hashtable();
	/**
	 * Maps user keys, both "organizationId#name" and the bare name, to the user ID, as loaded by
	 * getUserMap.
	 */
	private Hashtable userMap = new Hashtable();
	private Hashtable userIdMap = new Hashtable();
	/**
	 * User names taken from the zone mappings; getUserMap removes each name it finds, so
	 * afterwards the list holds the names not found on the pages it read.
	 */
	private ArrayList configuredUsers = new ArrayList();
	/**
	 * Supplies the alert text for each test in getFormattedData.
	 */
	private EgTablesInfo tablesInfo = new EgTablesInfo("manager");
	private Gson gson = null;
	/**
	 * Resolves test and component type descriptions in the default UI language; it must exist
	 * before any formatting.
	 */
	private EgMappingInfo mappingInfo = null;
	private String thisLanguage = "";
	/**
	 * eg_services.ini under the install's manager/config directory, which holds
	 * ZENDESK_ZONE_MAPPING.
	 */
	private IniFile servicesIni = null;
	public String fileSeparator = System.getProperty("file.separator");	
	private String servicesFile = "";
	/**
	 * Comma-separated "field title:option name" pairs that getCustomFieldList resolves into custom
	 * field values.
	 */
	private String customPayload = "";
	/**
	 * Entries of the form "fieldId#optionValue", copied into custom_fields of every ticket
	 * payload.
	 */
	private ArrayList customFieldList = new ArrayList();	
	/**
	 * Timeout in milliseconds used for connection request, connect and socket reads; it stays at
	 * 30 seconds unless timeoutVal overrides it.
	 */
	private int CONNECTION_TIMEOUT_MS = 30*1000;

	/**
	 * Sets defaults, applies the settings, then loads the lookups in dependency order. Credentials
	 * and apiUrl come first because every remote call uses them, configuredUsers must precede
	 * getUserMap, and both maps must exist before getZendeskZoneList joins them. A failure at any
	 * step is printed, and the fields after that step keep their initial values.
	 */
	public ZendeskIntegrator(Hashtable additionalInfo){

		try{
			this.subjectFormat = "";
			this.commentFormat = "";
			this.apiUrl = "";
			this.username = "";
			this.password = "";
			this.zone = "";
			this.type = "";
			this.criticalPriorityName = "";
			this.majorPriorityName = "";
			this.minorPriorityName = "";
			this.normalPriorityName = "";
			this.closedStatusName = "";
			this.newStatusName = "";
			this.enableDetailedLog = "false";
			this.enableUserLog = "false";
			this.enableOrganizationLog = "false";
			this.enableticketfieldsLog = "false"; 
			this.zendeskZonelist.clear();
			// Pretty printing makes the logged request and error JSON readable.
			this.gson = new GsonBuilder().setPrettyPrinting().create();
			this.updateInitParams(additionalInfo);
			this.thisLanguage = IniUI.getInstance().getDefaultLanguage();
			this.mappingInfo = new EgMappingInfo(thisLanguage);
			// For example, on a system using "/" this gives
			// <installDir>/manager/config/eg_services.ini.
			this.servicesFile = EgInstallInfo.getInstallDir() + (fileSeparator) + ("manager") + (fileSeparator) + ("config") + (fileSeparator) + ("eg_services.ini");
			this.servicesIni = new IniFile(servicesFile);
			this.organizationMap = this.getOrganizationMap();
			this.configuredUsers = this.getConfiguredUsers();
			this.userMap = this.getUserMap();
			this.zendeskZonelist = this.getZendeskZoneList();
			this.customFieldList = this.getCustomFieldList();
		}catch(Throwable e){
			System.out.println("Error: Exception in updateInitParams() method -ConnectwiseIntegrator.java ");
			e.printStackTrace();
		}

	}


	/**
	 * Copies each key present in the table into its field and leaves fields for absent keys
	 * untouched, so a later call only overrides what the new table carries. The priority and
	 * status strings go through their parsers. A null table changes nothing.
	 */
	public void updateInitParams(Hashtable initParams){
		if(initParams!= null){
			if(initParams.get("enableDetailedLog")!=null){
				this.enableDetailedLog = (String)initParams.get("enableDetailedLog");
			}
			if(initParams.get("enableUserLog")!=null){
				this.enableUserLog = (String)initParams.get("enableUserLog");
			}
			if(initParams.get("enableOrganizationLog")!=null){
				this.enableOrganizationLog = (String)initParams.get("enableOrganizationLog");
			}
			if(initParams.get("enableticketfieldsLog")!=null){
				this.enableticketfieldsLog = (String)initParams.get("enableticketfieldsLog");
			}
			if(initParams.get("TitleFormat")!=null){
				this.subjectFormat=(String)initParams.get("TitleFormat");
			}        
			if(initParams.get("DescriptionFormat")!=null){
				this.commentFormat=(String)initParams.get("DescriptionFormat");
			}
			if(initParams.get("priority")!=null){
				extractPriority((String)initParams.get("priority"));
			}
			if(initParams.get("status")!=null){
				extractStatus((String)initParams.get("status"));
			}
			if(initParams.get("type")!=null){
				this.type=(String)initParams.get("type");
			}
			if(initParams.get("apiUrl")!=null){
				this.apiUrl=(String)initParams.get("apiUrl");
			}
			if(initParams.get("user")!=null){
				this.username=(String)initParams.get("user");
			}
			if(initParams.get("password")!=null){
				this.password=(String)initParams.get("password");
			}
			if(initParams.get("customPayload")!=null){
				this.customPayload=(String)initParams.get("customPayload");
			}
			// File logging to ZENDESK.log is switched on only when detailed logging is "true" and
			// enableLogging is "yes"; the logEnabled check keeps a second call from initialising
			// the log again.
			if((logEnabled == false) && (this.enableDetailedLog != null) && this.enableDetailedLog.equalsIgnoreCase("true")){
				if(initParams.get("enableLogging")!=null){
					String logging_enabled = (String)initParams.get("enableLogging");
					if((logging_enabled != null) && logging_enabled.equalsIgnoreCase("yes")) {
						logEnabled = true;          
						logMaxFiles = (String) initParams.get("logMaxFiles");
						logMaxSize = (String) initParams.get("LogFileMaxSize");
						logFileName = "ZENDESK.log";
						initLog();
					}
				}
			}
			// timeoutVal is in seconds, so "45" gives 45000 ms; a non-numeric value is printed and
			// the previous timeout is kept.
			if(timeoutVal != null && !timeoutVal.equals("")){

				try {
					this.CONNECTION_TIMEOUT_MS = Integer.parseInt(timeoutVal)*1000;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Parses "zendeskName:level#zendeskName:level...", where level is Critical, Major, Minor or
	 * Normal in any case. For "urgent:Critical#high:Major" it sets criticalPriorityName to
	 * "urgent" and majorPriorityName to "high" and leaves the other two as they were. A value with
	 * no "#" after its first character is rejected whole, so a single pair needs a "#" after it,
	 * as in "urgent:Critical#".
	 */
	public void extractPriority(String priority){

		if(!StringUtils.isNull(priority)){
			if(priority.indexOf("#") > 0){

				StringTokenizer tokens = new StringTokenizer(priority,"#");
				List priorityList = new ArrayList();

				while(tokens.hasMoreTokens()){
					String token = tokens.nextToken();
					// A token whose colon is missing or at position 0 gets a warning and is
					// skipped; the loop continues with the remaining tokens.
					if(!StringUtils.isNull(token) && token.indexOf(":") > 0 ){
						StringTokenizer subTokens = new StringTokenizer(token,":");
						List tempList = new ArrayList();
						while(subTokens.hasMoreTokens()){
							tempList.add(subTokens.nextToken());
						}
						// Pairs that split into other than two parts, such as "a:b:Critical", are
						// dropped without a warning, and so are unknown levels.
						if( !tempList.isEmpty() && tempList.size() == 2 ){
							// The Zendesk name comes first and the alarm level second.
							String eGPiroirity = tempList.get(1).toString();
							String ZendeskPriority = tempList.get(0).toString();
							if(eGPiroirity.equalsIgnoreCase("critical")){
								criticalPriorityName = ZendeskPriority;
							}else if(eGPiroirity.equalsIgnoreCase("major")){
								majorPriorityName = ZendeskPriority;
							}else if(eGPiroirity.equalsIgnoreCase("minor")){
								minorPriorityName = ZendeskPriority;
							}else if(eGPiroirity.equalsIgnoreCase("normal")){
								normalPriorityName = ZendeskPriority;
							}
						}
					}else{
						sop("Warning: Ticket Priority Configuration is invalid. It must be in this format(priority=$Name:Critical#$Name:Major#$Name:Minor#$Name:Normal)");
					}
				}

			}else{
				sop("Warning: Ticket Priority Configuration is invalid. It must be in this format(priority=$Name:Critical#$Name:Major#$Name:Minor#$Name:Normal)");
			}
		}else{
			sop("Warning: Ticket Priority Configuration is empty");
		}
	}

	/**
	 * Uses the same format as extractPriority, pairing Zendesk status names with OpenTicket or
	 * ResolvedTicket: "open:OpenTicket#solved:ResolvedTicket" sets newStatusName to "open" and
	 * closedStatusName to "solved".
	 */
	public void extractStatus(String status){

		if(!StringUtils.isNull(status)){
			if(status.indexOf("#") > 0){

				StringTokenizer tokens = new StringTokenizer(status,"#");
				List priorityList = new ArrayList();

				while(tokens.hasMoreTokens()){
					String token = tokens.nextToken();
					if(!StringUtils.isNull(token) && token.indexOf(":") > 0 ){
						StringTokenizer subTokens = new StringTokenizer(token,":");
						List tempList = new ArrayList();
						while(subTokens.hasMoreTokens()){
							tempList.add(subTokens.nextToken());
						}
						if( !tempList.isEmpty() && tempList.size() == 2 ){
							String eGStatus = tempList.get(1).toString();
							String ZendeskStatus = tempList.get(0).toString();
							if(eGStatus.equalsIgnoreCase("OpenTicket")){
								newStatusName = ZendeskStatus;
							}else if(eGStatus.equalsIgnoreCase("ResolvedTicket")){
								closedStatusName = ZendeskStatus;
							}
						}
					}else{
						sop("Warning: Ticket Status Configuration is invalid. It must be in this format(status=$Name:NewTicket#$Name:ResolvedTicket)");
					}
				}

			}else{
				sop("Warning: Ticket Status Configuration is invalid. It must be in this format(status=$Name:NewTicket#$Name:ResolvedTicket)");
			}
		}else{
			// Unlike the other messages, this one goes to standard output rather than through sop.
			System.out.println("Error: Ticket Status Configuration is empty");
		}
	}

	/**
	 * Builds a new ticket from the alarm array ev and POSTs it. The array holds the priority at 0,
	 * zone at 1, component type at 3, component name at 4 and layer at 5, plus the entries read by
	 * getFormattedData. Returns the ID from the reply's ticket.id, or an empty string when the
	 * zone is missing, multiple or unmapped, the status is not 200 or 201, the reply lacks a
	 * ticket, or anything throws, since every error is caught and logged.
	 */
	public String createTicket(Object[] ev) throws Exception {

		String ticketId = "";
		String jsonPayload="";
		JSONObject jsonResponse = new JSONObject();
		JSONObject errResponse = new JSONObject();
		try {

			// Stored in the field before getFormattedData runs, because $zone substitution reads
			// this.zone.
			zone = (String) ev[1];
			String priority= (String) ev[0];
			String componentType = (String) ev[3];
			String componentName = (String) ev[4];
			String layer = (String) ev[5];
			Hashtable ht = getFormattedData(ev);
			String subject = ht.get("subject").toString();
			String comment = ht.get("comment").toString();
			String titleStr = subject.replace("\n","");
			String descStr = comment.replace("\n","");
			if(!StringUtils.isNull(zone)){
				// A comma means the component lists several zones; no ticket is raised, because
				// the zone list is keyed by single zone names.
				if(zone.indexOf(",") > -1){
					if(this.logEnabled) this.sop("ERROR:  Multiple Zones associated with the component..." + "Details-> "+
							"Priority: " + priority + " Component Type: " + componentType + " Component Name: " + componentName +
							" Layer: " + layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);  
				}else{
					String zendeskDetails = "";
					if(zendeskZonelist!=null && zendeskZonelist.containsKey(zone)){
						zendeskDetails=zendeskZonelist.get(zone).toString();

						String scheme = "https";
						String url = apiUrl;
						int indexStart = url.indexOf(":");
						if(url!=null && indexStart>0 && url.length()>indexStart+3){
							scheme = url.substring(0, indexStart);
						}
						// Here doTheSSL runs only when the scheme is https.
						if((scheme!=null)&&scheme.equalsIgnoreCase("https"))
							doTheSSL();

						// A new client is created for each call and shut down in the finally
						// block.
						HttpClient httpclient = HttpClientBuilder.create().build();

						try {

							String auth = username + ":" + password;
							// HTTP Basic authentication: base64 of "user:password" encoded as
							// UTF-8.
							byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("UTF-8")));
							String authHeader = "Basic " + new String(encodedAuth);

							// One timeout, from CONNECTION_TIMEOUT_MS, covers the pool lease, the
							// connect and socket reads.
							RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
									.setConnectTimeout(CONNECTION_TIMEOUT_MS)
									.setSocketTimeout(CONNECTION_TIMEOUT_MS)
									.build();

							HttpPost httpPost = new HttpPost(apiUrl); 
							httpPost.setHeader("Authorization", authHeader);
							httpPost.setConfig(requestConfig);

							// With detailed logging on, the payload is built twice, once for the
							// log and once for the request, so getFormattedData runs again for the
							// same alarm.
							if(this.logEnabled && this.enableDetailedLog.equalsIgnoreCase("true")){
								sop("JSON Data Sent for create ticket:\n"+gson.toJson(JSONObject.fromObject(getTicketData(ev,zendeskDetails,false))));
							}								
							// false selects the create payload, which adds the submitter,
							// requester and organization IDs taken from zendeskDetails.
							StringEntity params = new StringEntity(getTicketData(ev,zendeskDetails,false));
							params.setContentType("application/json");
							httpPost.setEntity(params);							
							HttpResponse response = httpclient.execute(httpPost);
							int statusline = response.getStatusLine().getStatusCode();
							String responseStr = getResponseData(response);
							// Any status other than 200 or 201 counts as a failure. responseStr is
							// then replaced by Gson's serialisation of errResponse, which stays an
							// empty object when the body is not JSON.
							if(statusline!=201 && statusline!=200){
								if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
									errResponse = JSONObject.fromObject(responseStr);
								}
								if(errResponse!=null){
									responseStr = gson.toJson(errResponse);
								}
								if(this.logEnabled){
									sop("Error: Failed to create Ticket..."+ "|" + "API URL: "+apiUrl+
											" Details-> " + "Priority: " + priority + " Component Type: " +componentType + " Component Name: "+
											componentName + " Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);
									if(this.enableDetailedLog.equalsIgnoreCase("true")){
										sop("Status Code:"+statusline+"\n");
										sop("Response:\n"+responseStr);  
									}
								}
							}else{
								if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
									jsonResponse = JSONObject.fromObject(responseStr);
								}
								// Success needs a ticket object in the reply; its id becomes the
								// return value.
								if(jsonResponse!=null && jsonResponse.get("ticket")!=null){
									ticketId = ((JSONObject) jsonResponse.get("ticket")).get("id").toString();									
									if(this.logEnabled) this.sop("INFO: Ticket has been created successfully..." + "Details-> "+
											"Ticket Number: "+ticketId+" Priority: " + priority + " Component Type: " +componentType + 
											" Component Name: "+componentName +" Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);
								}else{
									if(this.logEnabled) this.sop("Error: Failed to create Ticket..." + "|" + "API URL: "+apiUrl+" Details-> "+
											"Priority: " + priority + " Component Type: " +componentType + " Component Name: "+componentName+
											" Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);
								}
							}

						} catch (Exception ex) {
							if(this.logEnabled){
								sop("Error ->  Failed to send :" +url+" Reason :"+ex.toString());
							}
						} finally {
							// Releases the client's connections whether the request succeeded or
							// threw.
							httpclient.getConnectionManager().shutdown();
						}
					}else{
						if(this.logEnabled){
							sop("ERROR:  Organization mapping in INI is incorrect..."+ "Details-> "+
									"Priority: " + priority + " Component Type: " +componentType + " Component Name: "+
									componentName + " Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);  
						}
					}


				}
			}else{
				if(this.logEnabled){
					sop("ERROR:  Zone not associated with the alarm..."+ "Details-> "+
							"Priority: " + priority + " Component Type: " +componentType + " Component Name: "+
							componentName + " Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);  
				}
			}

		} catch (Throwable e) {
			if(this.logEnabled){
				sop("ERROR:  Exception in createTicket()  method -ZendeskIntegrator ");
			}
			e.printStackTrace();
		}
		return ticketId;  
	}

	/**
	 * Sends the update payload as a PUT to the ticket's own URL and returns true only when the
	 * reply carries ticket.id. Zone checks, logging and error capture follow the same steps as
	 * createTicket.
	 */
	public boolean updateTicket(String ticketId,Object[] ev ) throws Exception {	

		String tktNum = "";
		boolean updated = false; 
		String jsonPayload="";
		JSONObject jsonResponse = new JSONObject();
		JSONObject errResponse = new JSONObject();
		try {
			// Set before formatting for the same $zone reason as in createTicket; the zone must
			// still be mapped, even though the update payload leaves out the organization and user
			// IDs.
			zone = (String) ev[1];
			String priority= (String) ev[0];
			String componentType = (String) ev[3];
			String componentName = (String) ev[4];
			String layer = (String) ev[5];
			Hashtable ht = getFormattedData(ev);
			String subject = ht.get("subject").toString();
			String comment = ht.get("comment").toString();
			String titleStr = subject.replace("\n","");
			String descStr = comment.replace("\n","");
			String zendeskDetails = "";
			if(!StringUtils.isNull(zone)){
				if(zone.indexOf(",") > -1){
					if(this.logEnabled) this.sop("ERROR:  Multiple Zones associated with the component..." + "Details-> "+
							"Priority: " + priority + " Component Type: " + componentType + " Component Name: " + componentName +
							" Layer: " + layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);  
				}else{
					if(zendeskZonelist!=null && zendeskZonelist.containsKey(zone)){
						zendeskDetails=zendeskZonelist.get(zone).toString();
						String url = apiUrl;
						int indexEnd = url.indexOf("tickets") ;
						String updatedURL = url.substring(0, indexEnd+7); 
						updatedURL = updatedURL +"/"+ticketId +".json";

						String scheme = "https";
						indexEnd = updatedURL.indexOf(":");
						if(updatedURL!=null && indexEnd>0 && updatedURL.length()>indexEnd+3){
							scheme = updatedURL.substring(0, indexEnd);
						}
						if((scheme!=null)&&scheme.equalsIgnoreCase("https"))
							doTheSSL();

						HttpClient httpclient = HttpClientBuilder.create().build();
						try {

							String auth = username + ":" + password;
							byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("UTF-8")));
							String authHeader = "Basic " + new String(encodedAuth);

							RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
									.setConnectTimeout(CONNECTION_TIMEOUT_MS)
									.setSocketTimeout(CONNECTION_TIMEOUT_MS)
									.build();

							HttpPut httpUpdate = new HttpPut(updatedURL); 
							httpUpdate.setHeader("Authorization", authHeader);
							httpUpdate.setConfig(requestConfig);

							if(this.logEnabled && this.enableDetailedLog.equalsIgnoreCase("true")){
								sop("JSON Data Sent for update ticket:\n"+gson.toJson(JSONObject.fromObject(getTicketData(ev,zendeskDetails,true))));
							}
							// true leaves out submitter, requester and organization, so an update
							// sends only the subject, comment, priority, status, type and custom
							// fields.
							StringEntity params = new StringEntity(getTicketData(ev,zendeskDetails,true));
							params.setContentType("application/json");
							httpUpdate.setEntity(params);							
							HttpResponse response = httpclient.execute(httpUpdate);
							int statusline = response.getStatusLine().getStatusCode();
							String responseStr = getResponseData(response);
							if(statusline!=201 && statusline!=200){	
								if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
									errResponse = JSONObject.fromObject(responseStr);
								}
								if(errResponse!=null){
									responseStr = gson.toJson(errResponse);
								}
								if(this.logEnabled){
									sop("Error: Failed to update Ticket..."+ "|" + "API URL: "+updatedURL+
											" Details-> " + "Priority: " + priority + " Component Type: " +componentType + " Component Name: "+
											componentName + " Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);
									if(this.enableDetailedLog.equalsIgnoreCase("true")){
										sop("Status Code:"+statusline+"\n");
										sop("Response:\n"+responseStr);  
									}

								}
							}else{	
								if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
									jsonResponse = JSONObject.fromObject(responseStr);
								}
								// jsonResponse starts as an empty object, so a reply that is not
								// JSON reaches the else branch instead of failing here.
								if(jsonResponse.get("ticket")!=null){
									JSONObject ticketObj = (JSONObject) jsonResponse.get("ticket");
									if(ticketObj.get("id")!=null){
										// The update counts only if the returned ticket has an id;
										// a ticket without one is still logged as updated, but the
										// method returns false.
										updated = true;
										tktNum = ticketObj.get("id").toString();
									}
									if(this.logEnabled) this.sop("INFO: Ticket has been updated successfully..." + "Details-> "+
											"Ticket Number: "+tktNum+" Priority: " + priority + " Component Type: " +componentType + 
											" Component Name: "+componentName +" Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);
								}else{
									if(this.logEnabled) this.sop("Error: Failed to update Ticket..." + "|" + "API URL: "+updatedURL+" Details-> "+
											"Priority: " + priority + " Component Type: " +componentType + " Component Name: "+componentName+
											" Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);
								}
							}

						} catch (Exception ex) {
							if(this.logEnabled){
								sop("Error ->  Failed to send :" +updatedURL+" Reason :"+ex.toString());
							}
						} finally {

							httpclient.getConnectionManager().shutdown();
						}
					}else{
						if(this.logEnabled){
							sop("ERROR:  Organization mapping in INI is incorrect..."+ "Details-> "+
									"Priority: " + priority + " Component Type: " +componentType + " Component Name: "+
									componentName + " Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);  
						}
					}

				}
			}else{
				if(this.logEnabled){
					sop("ERROR:  Zone not associated with the alarm..."+ "Details-> "+
							"Priority: " + priority + " Component Type: " +componentType + " Component Name: "+
							componentName + " Layer: "+ layer + " Zone: " + zone + " Comment: "+descStr+" Subject: "+titleStr);  
				}
			}

		} catch (Throwable e) {
			if(this.logEnabled){
				sop("ERROR: Exception in UpdateTicket()  method -ZendeskIntegrator.java ");
			}
			e.printStackTrace();
		}

		return updated;  

	}

	/**
	 * Builds the subject and comment from the alarm array. ev[11] holds comma-separated entries,
	 * each split on "|" into at least five tokens: an ignored token, descriptor info, test ID, dnd
	 * and another ignored token. From these it builds a description for each entry, then
	 * substitutes placeholders into subjectFormat and commentFormat. Returns a table with
	 * "subject" and "comment"; both keys are filled unless an exception stops the loop.
	 */
	private Hashtable getFormattedData(Object[] ev){
		String info = "",testDesc = "";
		String measureAlert="";
		String commentDesc = "";
		String priority = (String) ev[0];
		String serviceName = (String) ev[2];
		String com_type = (String) ev[3];
		String com_name = (String) ev[4];
		String layer = (String) ev[5];
		int descCount= 1;
		Hashtable fields = new Hashtable();
		Hashtable hm = new Hashtable();
		// ev[7] and ev[8] are inserted as given into $starttime and $user.
		String stDate = (String) ev[7];
		String user = (String) ev[8];
		String data = (String) ev[11];
		if(!StringUtils.isNull(data)){
			// StringTokenizer skips empty tokens, so ",," or a trailing comma adds nothing.
			StringTokenizer rawMain = new StringTokenizer(data,",");
			while(rawMain.hasMoreTokens()){
				String rawInput = rawMain.nextToken();
				if(!StringUtils.isNull(rawInput)){
					StringTokenizer rawData = new StringTokenizer(rawInput,"|");
					// Entries with fewer than five pipe tokens are ignored and do not advance the
					// numbering.
					if(rawData.countTokens()>=5){
						rawData.nextToken();
						info = rawData.nextToken();
						// Drops the first character of info and trims the rest, so "_C;D " becomes
						// "C;D"; a one-character info is kept as is, which is how a lone "+"
						// reaches the check below.
						if(!StringUtils.isNull(info) && info.length()>1){
							info = info.substring(1).trim();
						}
						String testId = rawData.nextToken();
						testDesc = mappingInfo.getTestDescription(testId);
						String dnd = rawData.nextToken();
						// Takes the text after the first colon of the component name: "web01:8080"
						// gives "8080", and with no colon indexOf is -1, so the whole name is
						// used.
						String portVal = com_name.substring(com_name.indexOf(":")+1);
						hm.put("$componentType", mappingInfo.getComponentTypeDescription(com_type));
						hm.put("$componentName", com_name);
						hm.put("$info", info);
						hm.put("$port", portVal);
						hm.put("appendTag", new Boolean(false));
						// The alert text is looked up by "testId:dnd" in this instance's language,
						// with hm supplying the named values.
						measureAlert = this.tablesInfo.getMeasureAlert(testId+":"+dnd,this.thisLanguage, hm);
						// Everything from the first "~!~" on is cut off.
						if(measureAlert!=null && measureAlert.indexOf("~!~")!=-1){
							measureAlert = measureAlert.substring(0, measureAlert.indexOf("~!~"));
						}
						// The fifth token is read and discarded.
						rawData.nextToken();
						// An entry with descriptor info adds a "* alert / test" bullet; one
						// without info adds a numbered "n. alert / test" line using descCount.
						if(!StringUtils.isNull(info)){
							commentDesc = commentDesc +"\n\n* "+measureAlert+ " / "+testDesc;
							// A "+" info adds the bullet without a descriptor list.
							if(info.equalsIgnoreCase("+")){
								commentDesc = commentDesc + " \n ";
								// a "+" descriptor does not advance the numbering
								continue;
							}else{
								commentDesc = commentDesc + " \n\n Descriptor :";
								int count=1;
								String descriptorInfo = "";
								// Semicolons separate descriptors, which are numbered from 1
								// within each entry, so "C;D" adds "1. C" and "2. D".
								StringTokenizer infoTokens = new StringTokenizer(info,";");
								while(infoTokens.hasMoreTokens()){
									descriptorInfo = infoTokens.nextToken();
									commentDesc = commentDesc + " \n "+count+". "+descriptorInfo;
									count=count+1;
								}
							}
						}else{
							commentDesc = commentDesc + " \n "+descCount+". "+measureAlert+ " / "+testDesc;
						}
						// Numbered and descriptor entries advance descCount, so two entries
						// without info read "1." and "2.".
						descCount = descCount+1;
					}
				}
			}
		}
		// info and testDesc keep the last entry's values, and these are what $info and $test
		// insert below.
		String shortDescription = commentDesc; 

		try {
			// Pass 0 fills subjectFormat and pass 1 commentFormat, with the same placeholders.
			// Each placeholder found becomes its value followed by " \n", or "- \n" when the value
			// is empty, so "Alarm on $cname" yields "Alarm on web01 \n". An empty template yields
			// an empty string. The newlines stay in the payload; the callers strip them only for
			// their log lines.
			for(int i=0;i<2;i++){
				String givenStr = "";
				if(i==0){
					givenStr = subjectFormat;
				}else{
					givenStr = commentFormat;
				}	
				if(!StringUtils.isNull(givenStr)){
					if(givenStr.indexOf("$cname")>-1){
						if(!StringUtils.isNull(com_name)){
							givenStr = replace(givenStr,"$cname",com_name+" \n");
						}else{
							givenStr = replace(givenStr,"$cname","- \n");
						}
					}
					if(givenStr.indexOf("$ctype")>-1){
						if(!StringUtils.isNull(com_type)){
							givenStr = replace(givenStr,"$ctype",com_type+" \n");
						}else{
							givenStr = replace(givenStr,"$ctype","- \n");
						}
					} 
					if(givenStr.indexOf("$prior")>-1){
						if(!StringUtils.isNull(priority)){
							givenStr = replace(givenStr,"$prior",priority+" \n");
						}else{
							givenStr = replace(givenStr,"$prior","- \n");
						}
					}
					if(givenStr.indexOf("$pdesc")>-1){
						if(!StringUtils.isNull(shortDescription)){
							givenStr = replace(givenStr,"$pdesc",shortDescription+" \n");
						}else{
							givenStr = replace(givenStr,"$pdesc","- \n");
						}
					}
					if(givenStr.indexOf("$layer")>-1){
						if(!StringUtils.isNull(layer)){
							givenStr = replace(givenStr,"$layer",layer+" \n");
						}else{
							givenStr = replace(givenStr,"$layer","- \n");
						}
					}
					if(givenStr.indexOf("$starttime")>-1){
						if(!StringUtils.isNull(stDate)){
							givenStr = replace(givenStr,"$starttime",stDate+" \n");
						}else{
							givenStr = replace(givenStr,"$starttime","- \n");
						}
					}
					if(givenStr.indexOf("$service")>-1){
						if(!StringUtils.isNull(serviceName)){
							givenStr = replace(givenStr,"$service",serviceName+" \n");
						}else{
							givenStr = replace(givenStr,"$service","- \n");
						}
					}
					// $zone reads the field set by the caller, not ev[1].
					if(givenStr.indexOf("$zone")>-1){
						if(!StringUtils.isNull(zone)){
							givenStr = replace(givenStr,"$zone",zone+" \n");
						}else{
							givenStr = replace(givenStr,"$zone","- \n");
						}
					}
					if(givenStr.indexOf("$user")>-1){
						if(!StringUtils.isNull(user)){
							givenStr = replace(givenStr,"$user",user+" \n");
						}else{
							givenStr = replace(givenStr,"$user","- \n");
						}
					}
					if(givenStr.indexOf("$test")>-1){								
						if(!StringUtils.isNull(testDesc)){
							givenStr = replace(givenStr,"$test",testDesc+" \n");
						}else{
							givenStr = replace(givenStr,"$test","- \n");
						}
					}
					if(givenStr.indexOf("$info")>-1){
						if(!StringUtils.isNull(info)){
							givenStr = replace(givenStr,"$info",info+" \n");
						}else{
							givenStr = replace(givenStr,"$info","- \n");
						}
					}
				}
				if(i==0){
					fields.put("subject",givenStr);
				}else{
					fields.put("comment",givenStr);
				}
			}

			return fields;

		}catch (Exception e) {
			if(this.logEnabled) sop("ERROR: Exception in getFormattedData method -ConnectwiseIntegrator.java-->"+e);
			e.printStackTrace();
		}
		return fields;
	}


	/**
	 * Reads the whole body with the platform default charset and joins the lines without
	 * separators, so multi-line JSON arrives as one line. On a read error it returns what was read
	 * so far.
	 */
	private String getResponseData(HttpResponse response){

		StringBuffer result = new StringBuffer();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			rd.close();
		} catch (Exception e) {
			if(this.logEnabled) sop("ERROR: Exception in getResponseData()  method -ConnectwiseIntegrator.java-->"+e);
			e.printStackTrace();
		}

		return result.toString();

	}

	/**
	 * Enables SSL through EgSSL, then installs a TLSv1.2 context built on MyX509TrustManager,
	 * together with MyHostnameVerifier, as the process-wide defaults for HttpsURLConnection. These
	 * defaults apply to every HttpsURLConnection in the JVM. Failures are printed and the method
	 * returns normally.
	 */
	public void doTheSSL(){
		try {
			EgSSL sslInstance = EgSSL.getInstance();
			sslInstance.enableSSL();
			MyX509TrustManager x509 = new MyX509TrustManager();
			KeyManager[] keyManager = null;
			TrustManager[] m = { x509 };
			SSLContext ctx=SSLContext.getInstance("TLSv1.2");
			ctx.init(keyManager, m, new SecureRandom());		
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
		} catch (Exception e) {
			System.out.println("ERROR: Exception in doTheSSL method -ZendeslIntegrator.java-->"+e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the JSON body {"ticket": {...}} for the alarm. zendeskDetails is the zone's
	 * "organizationId#userId" value, and check is true for updates, which leave out the identity
	 * fields.
	 */
	private String getTicketData(Object[] ev,String zendeskDetails,boolean check){

		String eGPiroirity = (String) ev[0];
		String zendeskPriority = "";
		String zendeskStatus="";
		String organizationId = "";
		String userId = "";
		String fieldId = "";
		String fieldValue = "";
		String jsonData = "";
		Hashtable ht = getFormattedData(ev);
		String subject = ht.get("subject").toString();
		String comment = ht.get("comment").toString();		

		// For example, "42#7" gives organization 42 and user 7; a value with no "#" after its
		// first character leaves both empty.
		if(!StringUtils.isNull(zendeskDetails) && zendeskDetails.indexOf("#") > 0){
			StringTokenizer zendeskZone = new StringTokenizer(zendeskDetails,"#");
			if(zendeskZone.hasMoreTokens()){
				organizationId = zendeskZone.nextToken().trim();
			}
			if(zendeskZone.hasMoreTokens()){
				userId = zendeskZone.nextToken().trim();
			}
		}

		// Critical, Major and Minor map to their priority names with the new status; Normal maps
		// to the normal priority with the status configured for ResolvedTicket. Any other level
		// sends neither a priority nor a status.
		if(!StringUtils.isNull(eGPiroirity)){
			if(eGPiroirity.equalsIgnoreCase("Critical")){
				zendeskPriority = criticalPriorityName;
				zendeskStatus=newStatusName;
			}else if(eGPiroirity.equalsIgnoreCase("Major")){
				zendeskPriority = majorPriorityName;
				zendeskStatus=newStatusName;
			}else if(eGPiroirity.equalsIgnoreCase("Minor")){
				zendeskPriority = minorPriorityName;
				zendeskStatus=newStatusName;
			}else if(eGPiroirity.equalsIgnoreCase("Normal")){
				zendeskPriority = normalPriorityName;
				zendeskStatus=closedStatusName;
			}
		}


		JSONObject ticketMain = new JSONObject();
		JSONObject ticket = new JSONObject();
		JSONObject commentJSON = new JSONObject();

		JSONArray customFieldsArray= new JSONArray();


		commentJSON.put("body", comment);
		ticket.put("subject", subject);
		ticket.put("comment", commentJSON);
		// Empty values and a literal "$name" left over from the configuration format are left out
		// of the payload.
		if(!StringUtils.isNull(zendeskPriority) && !zendeskPriority.equalsIgnoreCase("$name")){
			ticket.put("priority", zendeskPriority);
		}
		if(!StringUtils.isNull(zendeskStatus) && !zendeskStatus.equalsIgnoreCase("$name")){
			ticket.put("status", zendeskStatus);
		}
		ticket.put("type", type);

		// custom_fields is added only when getCustomFieldList found at least one option; each
		// "id#value" entry becomes an object with "id" and "value".
		if(customFieldList.size()>0){
			for (int i=0; i<customFieldList.size(); i++){
				JSONObject customFieldsJSON = new JSONObject();
				String temp_id = customFieldList.get(i).toString().trim();
				if(!StringUtils.isNull(temp_id) && temp_id.indexOf("#")>0){
					StringTokenizer id_Token = new StringTokenizer(temp_id,"#");
					if(id_Token.hasMoreTokens()){
						fieldId = id_Token.nextToken().trim();
					}
					if(id_Token.hasMoreTokens()){
						fieldValue = id_Token.nextToken().trim();
					}
				}

				if(!StringUtils.isNull(fieldId) && !StringUtils.isNull(fieldValue)){
					customFieldsJSON.put("id", fieldId);
					customFieldsJSON.put("value", fieldValue);
					customFieldsArray.add(customFieldsJSON);
				}
			}
			ticket.put("custom_fields", customFieldsArray);
		}

		// On creation, submitter and requester are both set to the mapped user, and the
		// organization is set too.
		if(!check){
			ticket.put("submitter_id", userId);
			ticket.put("organization_id", organizationId);
			ticket.put("requester_id", userId);
		}
		ticketMain.put("ticket", ticket);
		jsonData = ticketMain.toString();
		return jsonData;
	}

	/**
	 * Collects the user-name part (after the first "#") of every ZENDESK_ZONE_MAPPING value,
	 * without duplicates; getUserMap uses this list to stop paging early. A value without "#"
	 * contributes an empty string, once.
	 */
	private ArrayList getConfiguredUsers(){

		ArrayList arr = new ArrayList();
		String section = "ZENDESK_ZONE_MAPPING";
		String keys[] = null;
		keys = this.servicesIni.getVariables(section);
		if(keys.length > 0){
			for (int i = 0; i < keys.length; i++) {
				String username = "";
				String mapping = this.servicesIni.getValue(section,keys[i]);
				if(mapping.indexOf("#")>0){
					username = mapping.substring(mapping.indexOf("#")+1).trim();
				}
				if(!arr.contains(username)){
					arr.add(username);
				}
			}
		}
		return arr;
	}

	/**
	 * Pages through the users endpoint and maps each user that has an organization to its user ID
	 * under two keys, "organizationId#name" and the bare name. A later user with the same name
	 * overwrites the bare-name key, which is why getZendeskZoneList tries the organization key
	 * first. Errors are printed, and the map keeps whatever was loaded before them.
	 */
	public Hashtable getUserMap(){

		Hashtable usersMap = new Hashtable();
		JSONObject jsonResponse2 = new JSONObject();
		JSONArray jsonResponse = new JSONArray();
		JSONObject errResponse = new JSONObject();
		String uri = "";
		boolean isContinue = false;
		HttpClient httpclient1 = HttpClientBuilder.create().build();
		try {

			String auth = username + ":" + password;
			byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("UTF-8")));
			String authHeader = "Basic " + new String(encodedAuth);

			String scheme = "https";
			String url = apiUrl;
			int indexStart = url.indexOf(":");
			// The users endpoint is apiUrl with "tickets" replaced, so ".../tickets.json" becomes
			// ".../users.json"; later pages append "?page=n" to that base.
			uri = url.replace("tickets", "users");
			if(uri!=null && indexStart>0 && uri.length()>indexStart+3){
				scheme = uri.substring(0, indexStart);
			}
			if((scheme!=null)&&scheme.equalsIgnoreCase("https"))
				doTheSSL();
			// userList is the configuredUsers field itself, not a copy, so found names are removed
			// from the field.
			ArrayList userList = this.configuredUsers;
			String uriMain = uri;
			int page_count = 1;
			// Fetches page after page while configured users remain. It stops after the last page,
			// on a non-2xx status, on a reply without "users", or on an exception.
			do{
				HttpGet getMethod = new HttpGet(uri);
				getMethod.setHeader("Authorization", authHeader);
				HttpResponse response = httpclient1.execute(getMethod);
				int statusline = response.getStatusLine().getStatusCode();
				if(enableDetailedLog.equalsIgnoreCase("true") && enableUserLog.equalsIgnoreCase("true")){
					sop("Zendesk Users..."+ "|" + "API URL: "+uri );
					if(page_count>1) sop("Loading Zendesk users from page "+page_count);
				}
				String responseStr = this.getResponseData(response);
				if(statusline!=201 && statusline!=200){
					isContinue = false;
					if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
						errResponse = JSONObject.fromObject(responseStr);
					}
					if(errResponse!=null){
						responseStr = gson.toJson(errResponse);
					}
					sop("Error: Failed to get Zendesk users ..."+ "|" + "API URL: "+uri+
							" Details-> " + responseStr);
					if(enableDetailedLog.equalsIgnoreCase("true") && enableUserLog.equalsIgnoreCase("true")){
						sop("Status Code:"+statusline+"\n");
						sop("Response:\n"+responseStr);  
					}

				}else{
					if(enableDetailedLog.equalsIgnoreCase("true") && enableUserLog.equalsIgnoreCase("true")){
						sop("JSON Data received for creating User Map:\n"+responseStr);
					}
					if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
						jsonResponse2 = JSONObject.fromObject(responseStr);
					}
					// A 200 or 201 reply without "users" leaves isContinue false and ends the
					// loop.
					if(jsonResponse2.get("users")!=null){
						jsonResponse = (JSONArray) jsonResponse2.get("users");
						for(int i = 0;i<jsonResponse.size();i++){
							JSONObject userJSON = (JSONObject) jsonResponse.get(i);
							// Names are compared after trimming and are case-sensitive, since
							// ArrayList.contains uses equals.
							if(userList.contains(userJSON.get("name").toString().trim())){
								userList.remove(userJSON.get("name").toString().trim());
							}
							// Users whose organization_id is absent or JSON null are not mapped,
							// so they cannot become a zone's requester.
							if(userJSON.get("organization_id")!=null && 
									!userJSON.get("organization_id").toString().trim().equalsIgnoreCase("null")){
								usersMap.put(userJSON.get("organization_id").toString().trim()+"#"+userJSON.get("name").toString().trim(), userJSON.get("id").toString());
								usersMap.put(userJSON.get("name").toString().trim(), userJSON.get("id").toString());

							}
						}

						// keep paging until every configured user has been found or next_page is empty
						if(userList.size()>0 && jsonResponse2.has("next_page") && !StringUtils.isNull(jsonResponse2.getString("next_page"))){
							isContinue = true;
							page_count = page_count+1;
							uri = uriMain+"?page="+page_count;
						}else{
							isContinue = false;
						}
					}
				}
			}while(isContinue);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Shuts the client down on every path, including after an exception in the middle of
			// paging.
			httpclient1.getConnectionManager().shutdown();
		}
		if(enableDetailedLog.equalsIgnoreCase("true")){
			sop("User Map send for referring:\n"+usersMap);
		}
		return usersMap;
	}

	/**
	 * Pages through the organizations endpoint (apiUrl with "tickets" replaced by "organizations")
	 * and maps each trimmed organization name to its ID. It follows next_page until that is empty
	 * or a request fails, with no early stop; a repeated name keeps the last ID seen.
	 */
	public Hashtable getOrganizationMap(){

		Hashtable organizationMap = new Hashtable();
		JSONObject jsonResponse2 = new JSONObject();
		JSONArray jsonResponse = new JSONArray();
		JSONObject errResponse = new JSONObject();
		String uri = "";
		boolean isContinue = false;
		HttpClient httpclient = HttpClientBuilder.create().build();
		try {

			String auth = username + ":" + password;
			byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("UTF-8")));
			String authHeader = "Basic " + new String(encodedAuth);

			String scheme = "https";
			String url = apiUrl;
			int indexStart = url.indexOf(":");
			uri = url.replace("tickets", "organizations");
			if(uri!=null && indexStart>0 && uri.length()>indexStart+3){
				scheme = uri.substring(0, indexStart);
			}
			if((scheme!=null)&&scheme.equalsIgnoreCase("https"))
				doTheSSL();
			RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS)
					.setSocketTimeout(CONNECTION_TIMEOUT_MS)
					.build();


			String uriMain = uri;
			int page_count = 1;
			do{ HttpGet getMethod = new HttpGet(uri);
			getMethod.setHeader("Authorization", authHeader);
			getMethod.setConfig(requestConfig);
			HttpResponse response = httpclient.execute(getMethod);
			int statusline = response.getStatusLine().getStatusCode();

			String responseStr = this.getResponseData(response);
			if(enableDetailedLog.equalsIgnoreCase("true") && enableOrganizationLog.equalsIgnoreCase("true")){
				sop("Zendesk organizations ..."+ "|" + "API URL: "+uri);
				if(page_count>1) sop("Loading Zendesk organizations "+" from "+organizationMap.size()+"th record and page is "+ page_count) ;
			}


			if(statusline!=201 && statusline!=200){
				isContinue = false;
				if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
					errResponse = JSONObject.fromObject(responseStr);
				}
				if(errResponse!=null){
					responseStr = gson.toJson(errResponse);
				}
				sop("Error: Failed to get Zendesk organizations ..."+ "|" + "API URL: "+uri+
						" Details-> " + responseStr);
				if(enableDetailedLog.equalsIgnoreCase("true") && enableOrganizationLog.equalsIgnoreCase("true")){
					sop("Status Code:"+statusline+"\n");
					sop("Response:\n"+responseStr);  
				}
			}else{
				if(enableDetailedLog.equalsIgnoreCase("true") && enableOrganizationLog.equalsIgnoreCase("true")){
					sop("JSON Data received for creating Organization Map:\n"+responseStr);
				}
				if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
					jsonResponse2 = JSONObject.fromObject(responseStr);
				}
				if(jsonResponse2.get("organizations")!=null){
					jsonResponse = (JSONArray) jsonResponse2.get("organizations");
					for(int i = 0;i<jsonResponse.size();i++){
						JSONObject organization = (JSONObject) jsonResponse.get(i);
						// Entries missing a name or an id are skipped.
						if(organization.get("name")!=null && organization.get("id")!=null ){
							organizationMap.put(organization.get("name").toString().trim(), organization.get("id").toString().trim());
						}
					}
				}
				if(jsonResponse2.has("next_page") && !StringUtils.isNull(jsonResponse2.getString("next_page"))){
					isContinue = true;
					page_count = page_count+1;
					uri = uriMain+"?page="+page_count;
				}else{
					isContinue = false;
				}


			} }while(isContinue);

		} catch (Exception ex) { 
			ex.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		if(enableDetailedLog.equalsIgnoreCase("true")){
			sop("Organization Map send for referring:\n"+organizationMap +"  size "+organizationMap.size() ); 
		}


		return organizationMap;
	}



	/**
	 * Joins the INI mapping with the two maps. For each ZENDESK_ZONE_MAPPING key, which is a zone
	 * name, whose value is "organization name#user name", it stores "organizationId#userId". With
	 * Sales mapped to 42 and "42#agent1" mapped to 7, the value "Sales#agent1" yields "42#7".
	 * organizationMap and userMap must already be loaded.
	 */
	public Hashtable getZendeskZoneList(){

		Hashtable mapList = new Hashtable();
		String section = "ZENDESK_ZONE_MAPPING";
		String keys[] = null;
		keys = this.servicesIni.getVariables(section);
		String organizationName = "";
		String organizationId = "";
		String mappingDetails = "";
		String userName = "";
		String userId = "";
		if(keys.length > 0){
			for (int i = 0; i < keys.length; i++) {
				organizationName = "";
				organizationId = "";
				userName = "";
				userId = "";
				mappingDetails = this.servicesIni.getValue(section,keys[i]);
				// each mapping is "organization name#user name"
				if(!StringUtils.isNull(mappingDetails) && mappingDetails.indexOf("#")>0){
					StringTokenizer mappingDet = new StringTokenizer(mappingDetails,"#");
					if(mappingDet.hasMoreTokens()){
						organizationName = mappingDet.nextToken().trim();
					}
					if(mappingDet.hasMoreTokens()){
						userName = mappingDet.nextToken().trim();
					}
					// An unknown organization leaves organizationId empty, so the zone is dropped
					// below.
					if(organizationMap.get(organizationName)!=null) organizationId = organizationMap.get(organizationName).toString().trim();
					// The user is looked up within the organization first and then by name alone,
					// so a same-named user from another organization can be chosen when the
					// organization key is absent.
					if(userMap.get(organizationId+"#"+userName)!=null){
						userId = userMap.get(organizationId+"#"+userName).toString().trim();
					}else if(userMap.get(userName)!=null){
						userId = userMap.get(userName).toString().trim();
					}
				}
				// Zones with an unresolved organization or user are left out; later they show up
				// as the "Organization mapping in INI is incorrect" message in createTicket and
				// updateTicket.
				if(!StringUtils.isNull(organizationId) && !StringUtils.isNull(userId)){
					String key = organizationId+"#"+userId;
					mapList.put(keys[i], key.trim());
				}
			}
			if(this.enableDetailedLog.equalsIgnoreCase("true")){
				sop("Zendesk Details Map for each Zone:\n" + mapList);
			}
		}
		return mapList;
	}

	/**
	 * Reads the ticket_fields endpoint in a single request. For each "title:option" pair in
	 * customPayload it finds a "tagger" field with that title and an option with that name, both
	 * compared case-insensitively, and collects "fieldId#optionValue". With the payload
	 * "Region:East" and a tagger field titled Region, ID 99, whose option East has the value
	 * east_region, the list gets "99#east_region". Pairs with no match add nothing.
	 */
	public ArrayList getCustomFieldList(){

		ArrayList arr = new ArrayList();
		JSONArray customFieldList = new JSONArray();
		JSONObject jsonData = new JSONObject();
		JSONObject jsonData2 = new JSONObject();
		String field = "";
		String customOptions = "";
		HttpClient client = HttpClientBuilder.create().build();
		try {

			String auth = username + ":" + password;
			byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("UTF-8")));
			String authHeader = "Basic " + new String(encodedAuth);

			String scheme = "https";
			String url = apiUrl;
			int indexStart = url.indexOf(":");
			// ".../tickets.json" becomes ".../ticket_fields.json"; the scheme comes from the colon
			// position in the original URL, which the replacement does not move.
			url = url.replace("tickets", "ticket_fields");

			if(url!=null && indexStart>0 && url.length()>indexStart+3){
				scheme = url.substring(0, indexStart);
			}
			if((scheme!=null)&&scheme.equalsIgnoreCase("https"))
				doTheSSL();

			RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS)
					.setSocketTimeout(CONNECTION_TIMEOUT_MS)
					.build();

			HttpGet getMethod = new HttpGet(url);
			getMethod.setHeader("Authorization", authHeader);
			getMethod.setConfig(requestConfig);
			HttpResponse response = client.execute(getMethod);
			int statusline = response.getStatusLine().getStatusCode();
			String responseStr = this.getResponseData(response);
			if(statusline!=201 && statusline!=200){
				if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
					jsonData2 = JSONObject.fromObject(responseStr);
				}
				if(jsonData2!=null){
					responseStr = gson.toJson(jsonData2);
				}
				sop("Error: Failed to get Custom Field List ..."+ "|" + "API URL: "+url+
						" Details-> " + responseStr);
				if(enableDetailedLog.equalsIgnoreCase("true") && enableticketfieldsLog.equalsIgnoreCase("true") ){
					sop("Status Code:"+statusline+"\n");
					sop("Response:\n"+responseStr);  
				}
			}else{
				if(enableDetailedLog.equalsIgnoreCase("true") && enableticketfieldsLog.equalsIgnoreCase("true") ){
					sop("getCustomFieldList ReqURL : "+url);
					sop("JSON Data received for Custom Field List:\n"+responseStr);
				}
				if(!StringUtils.isNull(responseStr) && responseStr.startsWith("{")){
					jsonData2 = JSONObject.fromObject(responseStr);
				}
				if(jsonData2.get("ticket_fields")!=null){

					customFieldList = (JSONArray) jsonData2.get("ticket_fields");

					if(!StringUtils.isNull(customPayload)){
						String customEntry = "";
						String customkey = "";
						String customValue = "";

						// customPayload is a comma separated list of "field title:option name"
						StringTokenizer customInfo = new StringTokenizer(customPayload,",");
						while(customInfo.hasMoreTokens()){
							customEntry = customInfo.nextToken().trim();
							customkey = "";
							customValue = "";
							// An entry with no colon after its first character keeps an empty key
							// and value.
							if(customEntry.indexOf(":")>0){
								StringTokenizer customEntries = new StringTokenizer(customEntry,":");
								if(customEntries.hasMoreTokens()){
									customkey = customEntries.nextToken().trim();
								}
								if(customEntries.hasMoreTokens()){							
									customValue = customEntries.nextToken().trim();
								}
							}
							for(int i = 0;i<customFieldList.size();i++){
								JSONObject fieldJSON = (JSONObject) customFieldList.get(i);
								// Fields without a title, options or type, and fields whose type
								// is not "tagger", are skipped.
								if(fieldJSON!=null && fieldJSON.get("title")!=null &&
										fieldJSON.get("custom_field_options")!=null && fieldJSON.get("type")!=null){
									String fldType = fieldJSON.get("type").toString().trim();
									if(!StringUtils.isNull(fldType) && fldType.equalsIgnoreCase("tagger")){
										String title = fieldJSON.get("title").toString().trim();
										if(!StringUtils.isNull(title) && title.equalsIgnoreCase(customkey.trim())){
											String fieldID = fieldJSON.get("id").toString().trim();
											JSONArray fieldOptions = (JSONArray) fieldJSON.get("custom_field_options");
											for(int j = 0;j<fieldOptions.size();j++){
												JSONObject fieldJSON2 = (JSONObject) fieldOptions.get(j);
												if(fieldJSON2!=null ){
													String name = fieldJSON2.get("name").toString().trim();
													if(!StringUtils.isNull(name) && name.equalsIgnoreCase(customValue.trim())){
														String value = fieldJSON2.get("value").toString().trim();
														if(!StringUtils.isNull(fieldID) && !StringUtils.isNull(value)){
															arr.add(fieldID+"#"+value);
														}
														// Only the first matching option is taken for a
														// field; other fields with the same title are still
														// checked.
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

			} } catch (Exception ex) { 
				ex.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			if(this.enableDetailedLog.equalsIgnoreCase("true")){
				sop("Custom Field List send for referring:\n"+arr);

			}

			// Returned even when empty, in which case getTicketData sends no custom_fields.
			return arr;
	}



}
