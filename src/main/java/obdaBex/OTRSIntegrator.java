/*
 * Creates tickets on a REST ticketing server from monitoring alert details, and updates those
 * tickets later. The constructor loads settings through updateInitParams, which also parses the
 * priority and status mapping templates. It then loads a service-to-queue map from
 * eg_services.ini. createTicket and updateTicket each build their JSON through getTicketData,
 * which picks the queue, priority and state and calls getFormattedData to fill the title, subject
 * and body templates; an empty result means no request is sent. Each request first calls
 * getAccessToken, which reuses a cached bearer token until it expires, and then connect, which
 * lazily builds the shared HTTP client that every request path shuts down and nulls in its finally
 * block.
 */
package obdaBex;

import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;
import com.eg.EgMappingInfo;
import com.eg.EgTablesInfo;
import com.eg.IniFile;
import com.egurkha.ini.IniUI;
import com.egurkha.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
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

/**
 * Settings, the cached token, the queue map and the HTTP client all live in instance fields shared
 * by the public methods. One instance therefore carries one server configuration and one current
 * token.
 */
public class OTRSIntegrator extends TTIntegrationWrapper {

	/**
	 * Only the text "true", in any case, turns on detailed request and response logging. It also
	 * controls the queue-map dump in getOtrsQueueList.
	 */
	private String enableDetailedLog 	= "";	
	/**
	 * Templates containing $-placeholders, filled by getFormattedData. An empty template leaves
	 * its key out of the formatted table, so the matching JSON field is sent empty.
	 */
	private String titleFormat 			= "";
	private String subjectFormat 		= "";
	private String bodyFormat 			= "";
	
	/**
	 * Maximum lengths, kept as text and parsed on every formatting pass. A value that is not an
	 * integer falls back to 244, 244 or 75000.
	 */
	private String titleFormatLength 	= "";
	private String subjectFormatLength  = "";
	private String bodyFormatLength  	= "";
	
	private String apiUrl = "";
	/**
	 * Sent as the form fields client_id and client_secret to the token endpoint.
	 */
	private String client_id= "";
	private String client_secret= "";
	/**
	 * Paths appended to otrsInstanceUrl. For updates, "/" and the ticket id are added after
	 * updateTicketApiUrl.
	 */
	private String createTokenApiUrl = "";
	private String createTicketApiUrl = "";
	private String updateTicketApiUrl = "";
	/**
	 * Base URL. Its scheme, the text before the first colon, decides in connect between the SSL
	 * connection manager and a plain client.
	 */
	private String otrsInstanceUrl = "";
	/**
	 * getTicketData writes this from ticketFields[1] before it calls getFormattedData, which reads
	 * it for $zone. An empty zone is rewritten to "-" and keeps that value until the next call
	 * with enough fields.
	 */
	private String zone = "";
	
	/**
	 * Filled by extractPriority from a single '#'-separated template. getTicketData picks the
	 * triple that matches the alert priority; a level missing from the template leaves its triple
	 * empty.
	 */
	private String criticalPriorityId = "";
	private String criticalPriorityName = "";
	private String criticalSeverityName = "";
	private String majorPriorityId = "";
	private String majorPriorityName = "";
	private String majorSeverityName = "";
	private String minorPriorityId = "";
	private String minorPriorityName = "";
	private String minorSeverityName = "";
	private String normalPriorityId = "";
	private String normalPriorityName = "";
	private String normalSeverityName = "";
	
	/**
	 * Filled by extractStatus. Create requests use the create pair; updates use the resolved pair
	 * for Normal alerts and the update pair otherwise.
	 */
	private String resolvedStatusName = "";
	private String resolvedStatusId = "";
	private String updateStatusName = "";
	private String updateStatusId = "";
	private String createStatusName = "";
	private String createStatusId = "";
    
	// OTRS ticket parameters
	private String type = "";
	/**
	 * Copied unchanged into the Ticket object of every request.
	 */
	private String typeId = "";	
	private String customerId = "";
	private String customerUser = "";	
	/**
	 * SimpleDateFormat pattern used for the AlertStartTime and AlertUpdateTime dynamic fields.
	 */
	private String dateFormat = "";
	
	/**
	 * getFormattedData queries this with "test:measure" keys, and its result becomes the text of
	 * each numbered alert line.
	 */
	private EgTablesInfo tablesInfo = new EgTablesInfo("manager");
	
	/**
	 * Used only to pretty-print request JSON in the detailed logs.
	 */
	private Gson gson = null;	
	
	/**
	 * Built for the default UI language. getFormattedData uses it for the test, measure and
	 * component-type lookups.
	 */
	private EgMappingInfo mappingInfo = null;
	private String thisLanguage = "";

	/**
	 * Bearer token shared by all requests, paired with its expiry below. getAccessToken leaves
	 * both unchanged on any failure, so the next request tries again and meanwhile sends the
	 * previous token.
	 */
	private String accessToken = "";
	private String defaultService = "";
	private Date accessTokenExpiryTime = new Date();
	/**
	 * Created lazily by connect. The finally block of every request method shuts it down and sets
	 * it to null, so each HTTP exchange runs on a freshly built client.
	 */
	private DefaultHttpClient client = null;	
	
	/**
	 * Source of the service-to-queue section read by getOtrsQueueList; assigned in the constructor
	 * before that call.
	 */
	private IniFile servicesIni = null;
	private String fileSeparator = System.getProperty("file.separator");
	private String servicesFile = "";
	
	// service name -> queue mapping
	private Hashtable otrsQueuelist = new Hashtable();
	/**
	 * Applied to the connection-request, connect and socket timeouts of every request.
	 * updateInitParams converts the configured seconds into this millisecond value.
	 */
	private int CONNECTION_TIMEOUT_MS = 30000;
	
	/**
	 * Resets every setting to its default before updateInitParams overrides them, so a key absent
	 * from initParams keeps the value set here. Any error is caught and printed, and the remaining
	 * steps are skipped. A failure in updateInitParams therefore leaves servicesIni null and the
	 * queue map empty, and the object is still returned.
	 */
	public OTRSIntegrator(Hashtable initParams) {
		try {
			
			titleFormat 			= "";
			subjectFormat 			= "";
			bodyFormat 				= "";
			
			titleFormatLength 		= "244";
			subjectFormatLength 	= "244";
			bodyFormatLength 		= "75000";
			
			createTokenApiUrl				= "";
			createTicketApiUrl = "";
			updateTicketApiUrl = "";
			otrsInstanceUrl				= "";
			client_id			= "";
			client_secret			= "";			
			zone = "";
			
			type = "";
			typeId = "";
			customerId = "";
			customerUser = "";
			dateFormat = "yyyy-MM-dd HH:mm:ss";
			
			criticalPriorityId 	= "";
			criticalPriorityName 	= "";
			criticalSeverityName = "";
			majorPriorityId 		= "";
			majorPriorityName 	= "";
			majorSeverityName 	= "";
			minorPriorityId 		= "";
			minorPriorityName	= "";
			minorSeverityName = "";
			normalPriorityId 		= "";
			normalPriorityName = "";
			normalSeverityName = "";
			
			resolvedStatusName	= "";
			resolvedStatusId	= "";
			updateStatusName		= "";
			updateStatusId		= "";
			createStatusName	= "";
			createStatusId		= "";
			
			enableDetailedLog = "false";		// by default false			
			
			// The constructor replaces this map at its end with the one read from the INI file.
			otrsQueuelist.clear();
			
			gson = new GsonBuilder().setPrettyPrinting().create();
			
			// Must run before getOtrsQueueList, because that method's logging depends on
			// enableDetailedLog, which is read here.
			updateInitParams(initParams);
			
			thisLanguage = IniUI.getInstance().getDefaultLanguage();
			mappingInfo = new EgMappingInfo(thisLanguage);	
			
			// The empty token expires now, so the first call fetches one.
			accessTokenExpiryTime = new Date();
			accessToken = "";
			
			// Builds the path install directory / manager / config / eg_services.ini, using the
			// platform's file separator.
			servicesFile = EgInstallInfo.getInstallDir()+fileSeparator+"manager"+fileSeparator+"config"+fileSeparator+"eg_services.ini";
			servicesIni = new IniFile(servicesFile);
			
			// A missing or empty mapping section yields an empty map. Every later ticket request
			// is then skipped for lack of a queue.
			otrsQueuelist = getOtrsQueueList();			
			
		}catch (Throwable t) {
			System.out.println("Error: Exception in updateInitParams() method -OTRSIntegrator.java ");			
			t.printStackTrace();
		}
	}
	
	
	
	/**
	 * Copies each recognised key into its field only when the key is present. Calling it again
	 * with a partial table therefore changes only the settings given. Several keys differ from
	 * their field names: otrsTitle feeds titleFormat, otrsType feeds type, customer feeds
	 * customerUser and url feeds otrsInstanceUrl. Values are cast to String, so a value of another
	 * type throws ClassCastException to the caller.
	 */
	@Override
	public void updateInitParams(Hashtable params) {

		if (params != null) {
			if (params.get("enableDetailedLog") != null) {
				enableDetailedLog = (String) params.get("enableDetailedLog");
			}
			
			if (params.get("otrsTitle") != null)
				titleFormat = (String) params.get("otrsTitle");
			
			if (params.get("otrsTitleLength") != null)
				titleFormatLength = (String) params.get("otrsTitleLength");
			
			if (params.get("subjectFormat") != null)
				subjectFormat = (String) params.get("subjectFormat");
			
			if (params.get("subjectFormatLength") != null)
				subjectFormatLength = (String) params.get("subjectFormatLength");
			
			if (params.get("bodyFormat") != null)
				bodyFormat = (String) params.get("bodyFormat");
			
			if (params.get("bodyFormatLength") != null)
				bodyFormatLength = (String) params.get("bodyFormatLength");
			
			// Parsed at once into the priority fields; a later call with a new template overwrites
			// only the levels it names.
			if (params.get("priority") != null)
				extractPriority((String) params.get("priority")); 			
			
			if (params.get("otrsStatus") != null)
				extractStatus((String) params.get("otrsStatus")); 			
			
			// The value is in seconds: "45" gives 45000 ms. A value that is not an integer keeps
			// the previous timeout, which is 30000 ms unless an earlier call changed it.
			if(params != null && params.containsKey("Timeout")){		
				String timeout = (String)params.get("Timeout");	
				try {
					CONNECTION_TIMEOUT_MS = Integer.parseInt(timeout)* 1000; // sec to millisec conversion
				}catch (Throwable t) {
					t.printStackTrace();
				}								
			}
			
			if (params.get("otrsType") != null)
				type = (String) params.get("otrsType");
			
			if (params.get("typeId") != null)
				typeId = (String) params.get("typeId");
			
			if (params.get("customerId") != null)
				customerId = (String) params.get("customerId");
			
			if (params.get("customer") != null)
				customerUser = (String) params.get("customer");
			
			if (params.get("createTokenApiUrl") != null)
				createTokenApiUrl = (String) params.get("createTokenApiUrl");			
			
			if (params.get("createTicketApiUrl") != null)
				createTicketApiUrl = (String) params.get("createTicketApiUrl");			
			
			if (params.get("updateTicketApiUrl") != null)
				updateTicketApiUrl = (String) params.get("updateTicketApiUrl");
						
			if (params.get("url") != null)
				otrsInstanceUrl = (String) params.get("url");
						
			if (params.get("client_id") != null)
				client_id = (String) params.get("client_id");
			
			if (params.get("client_secret") != null)
				client_secret = (String) params.get("client_secret");
		
			if (params.get("defaultService") != null)
				defaultService = (String) params.get("defaultService");
			
			if (params.get("dateFormat") != null)
				dateFormat = (String) params.get("dateFormat");
		}
		
	}

	/**
	 * Splits the template on '#' into entries and each entry on ':' into priority name, severity
	 * name, priority id and level. Only entries with exactly four parts and a level of critical,
	 * major, minor or normal (any case) are kept, and a later entry for the same level overwrites
	 * an earlier one. Example: "P1:Sev1:5:Critical#P3:Sev3:3:Minor" sets criticalPriorityName
	 * "P1", criticalSeverityName "Sev1" and criticalPriorityId "5", plus the minor triple, and
	 * leaves major and normal untouched.
	 */
	public void extractPriority(String priorityTemplate) {
		if (!StringUtils.isNull(priorityTemplate)) {
			// The template must contain a '#' after its first character. A single entry without
			// '#' is therefore rejected as a whole, with a warning.
			if (priorityTemplate.indexOf("#") > 0) {
				StringTokenizer priority = new StringTokenizer(priorityTemplate, "#");
				List priorityList = new ArrayList();
				
				String priorityStr = "";
				String priorityId = "";
				String priorityName = "";
				String severityName = "";
				String priorityVal = "";				
				
				Hashtable tempPriority = null;
				
				while (priority.hasMoreTokens()) {
					priorityStr = priority.nextToken();
					
					if (!StringUtils.isNull(priorityStr) && priorityStr.indexOf(":") > 0) {
						// StringTokenizer drops empty tokens, so "P1::5:Critical" yields three
						// parts. Such an entry is skipped silently because the size check below
						// fails.
						StringTokenizer priorityData = new StringTokenizer(priorityStr, ":");
						List tempList = new ArrayList();
						while (priorityData.hasMoreTokens()) {
							tempList.add(priorityData.nextToken());
						}
						
						// An entry with four parts but an unknown level is ignored without a
						// warning.
						if (!tempList.isEmpty() && tempList.size() == 4) {
							priorityVal = tempList.get(3).toString(); 
							priorityId = tempList.get(2).toString();
							severityName = tempList.get(1).toString();
							priorityName = tempList.get(0).toString();

							if (priorityVal.equalsIgnoreCase("critical")) {
								criticalPriorityId = priorityId;
								criticalPriorityName = priorityName;
								criticalSeverityName = severityName;
							} else if (priorityVal.equalsIgnoreCase("major")) {
								majorPriorityId = priorityId;
								majorPriorityName = priorityName;
								majorSeverityName = severityName;
							} else if (priorityVal.equalsIgnoreCase("minor")) {
								minorPriorityId = priorityId;
								minorPriorityName = priorityName;
								minorSeverityName = severityName;
							} else if (priorityVal.equalsIgnoreCase("normal")) {
								normalPriorityId = priorityId;
								normalPriorityName = priorityName;
								normalSeverityName = severityName;
							} 
						}
					} else {
						System.out.println("Warning: Ticket Priority Configuration is invalid. It must be in this format($criticalPriorityName:$criticalSeverityName:criticalPriorityId:Critical#majorPriorityName:majorSeverityName:majorPriorityId:Major#minorPriorityName:minorSeverityName:minorPriorityId:Minor#normalPriorityName:normalSeverityName:normalPriorityId:Normal)");
					}
				}
			} else
				System.out.println("Warning: Ticket Priority Configuration is invalid. It must be in this format($criticalPriorityName:$criticalSeverityName:criticalPriorityId:Critical#majorPriorityName:majorSeverityName:majorPriorityId:Major#minorPriorityName:minorSeverityName:minorPriorityId:Minor#normalPriorityName:normalSeverityName:normalPriorityId:Normal)");
		} else {
			System.out.println("Warning: Ticket Priority Configuration is empty");
		}
	}
	
	/**
	 * Same scheme as extractPriority, with three parts per entry: status name, status id and
	 * state. The state must be resolve, update or create, in any case. Example:
	 * "Closed:2:resolve#Open:4:update#New:1:create" sets resolvedStatusName "Closed" with
	 * resolvedStatusId "2", and fills the update and create pairs the same way.
	 */
	public void extractStatus(String statusTemplate) {
		if (!StringUtils.isNull(statusTemplate)) {
			// As with priorities, a template without a '#' after its first character is rejected
			// whole.
			if (statusTemplate.indexOf("#") > 0) {
				StringTokenizer statusdata = new StringTokenizer(statusTemplate, "#");
				Object labelName = null;
				List tempList = new ArrayList();
				
				String statusStr = "";
				String stateStr = "";
				String state = "";
				String statusId = "";
				String statusName = "";
				
				
				while (statusdata.hasMoreTokens()) {
					statusStr = statusdata.nextToken();
					
					if (!StringUtils.isNull(statusStr) && statusStr.indexOf(":") > 0) {
						StringTokenizer stateData = new StringTokenizer(statusStr, ":");
						tempList = new ArrayList();
						
						while (stateData.hasMoreTokens()) {
							tempList.add(stateData.nextToken());
						}
						
						// Entries with other part counts, or with an unrecognised state, are
						// skipped without a warning.
						if (!tempList.isEmpty() && tempList.size() == 3) {
							state = tempList.get(2).toString();
							statusId = tempList.get(1).toString();
							statusName = tempList.get(0).toString();
														
							if (state.equalsIgnoreCase("resolve")) {
								resolvedStatusId = statusId;
								resolvedStatusName = statusName;
							} else if (state.equalsIgnoreCase("update")) {
								updateStatusId = statusId;
								updateStatusName = statusName;
							} else if (state.equalsIgnoreCase("create")) {
								createStatusId = statusId;
								createStatusName = statusName;
							}
						}
					} else {
						System.out.println("Warning: Ticket Priority Configuration is invalid. It must be in this format($resolvedStatusName:$resolvedStatusId:resolved#$updateStatusName:$updateStatusId:update#$$createStatusName:$createStatusId:create)");
					}
				}
			} else
				System.out.println("Warning: Ticket Priority Configuration is invalid. It must be in this format($resolvedStatusName:$resolvedStatusId:resolved#$updateStatusName:$updateStatusId:update#$$createStatusName:$createStatusId:create)");
		} else {
			System.out.println("Warning: Ticket Priority Configuration is empty");
		}
	}

	/*
	 * probDetails[ Order is important
	 * 0 priority 
	 * 1 zone 
	 * 2 service
	 * 3 Component Type 
	 * 4 Component Name 
	 * 5 Layer 
	 * 6 problem description 
	 * 7 incident creation time 
	 * 8 UserName
	 * 9 refncode 
	 * 11 reportData
	 * 15 host ip address
	 * 16 agentip
	 * 17 subService
	 * 
	 */
	@Override
	public String createTicket(Object[] probDetails) throws Exception {
		// Returns the server's TicketID as text. It returns an empty string when the data is
		// missing, the request fails, the status is neither 200 nor 201, or the reply lacks
		// Data.TicketID. Every exception is caught and logged here, so the caller learns of
		// failure only through the empty id. The locals below feed log messages only and need
		// seven fields; building the JSON needs eighteen, see getTicketData.
		String ticketId = "";
		String service = "";
		String priority = "";
		String componentType = "";
		String componentName = "";
		String layer = "";
		String problemDesc = "";
		if(probDetails.length >= 7){	
			priority = (String) probDetails[0];
			service = (String) probDetails[2];
			componentType = (String) probDetails[3];
			componentName = (String) probDetails[4];
			layer = (String) probDetails[5];
			problemDesc = (String) probDetails[6];
		}
		try {
			// to include data in message body as json format
			String jsonData = getTicketData(probDetails,false);
			if(!StringUtils.isNull(jsonData)){	
					
				if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true")){
					for(int d=0;d<probDetails.length;d++) {
						sop("probDetails["+d+"] :: "+probDetails[d]);
					}																	

					sop("INFO: Create Ticket - Request Json : "+ gson.toJson(JSONObject.fromObject(jsonData)));
				}
							
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS)
						.setSocketTimeout(CONNECTION_TIMEOUT_MS)
						.build();
				
				HttpPost httpPost = new HttpPost(otrsInstanceUrl+createTicketApiUrl);
				httpPost.setConfig(requestConfig);				
				if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))
					sop("INFO: Create Ticket - Request Url : "+otrsInstanceUrl+createTicketApiUrl);
				
				httpPost.setHeader("Content-Type", "application/json");
				
				// getAccessToken must run before connect, because its finally block shuts down and
				// nulls the shared client; connect then builds a new one for this request.
				getAccessToken();
				httpPost.setHeader("Authorization", "Bearer "+accessToken);				
								
				// The body is encoded as UTF-8, so alert text outside ASCII reaches the server
				// intact.
				StringEntity inputprob = new StringEntity(jsonData,"UTF-8");
				httpPost.setEntity(inputprob);
				connect();
				HttpResponse response = client.execute(httpPost);

				// Stays 0 when there is no response object, which leads into the generic failure
				// branch below.
				int responseStatus = 0;
				StringBuffer buffer = new StringBuffer();
				if(response!= null){
					responseStatus = response.getStatusLine().getStatusCode();
					
					if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))
						sop("INFO: Create Ticket - response status code : "+responseStatus);					
					
					// Reads the whole reply into one string with line breaks removed, before the
					// status is judged, so failures can log the server's text.
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line = "";
					while ((line = rd.readLine()) != null) {
						buffer.append(line);
					}
					
					if(rd != null){
						rd.close();
						rd = null;
					}
					if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true") && buffer != null)
						sop("INFO: Create Ticket - Response Json : "+buffer.toString());						
				}
				
							
				// 200 and 201 count as success. 401 and 407 get their own credential messages, and
				// any other status logs the raw reply.
				if(responseStatus != 201 && responseStatus != 200){
					if(responseStatus == 401){
						if(logEnabled) { 
							sop("ERROR : Failed while creating ticket..Please enter valid otrs credentials. Ticket details: " +
									"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
									+ " service : "+service);									
							}
					} else if(responseStatus == 407){
						if(logEnabled) {
							sop("ERROR : Failed while creating ticket..Please enter valid proxy credentials. Ticket details: " +
									"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
									+ " service : "+service);									
						}						
					} else {
						if(logEnabled) {								
							sop("ERROR : Failed while creating ticket.."+ buffer.toString() +" Priority : "+ priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
									+ " service : "+service);								
						}						
					}
				} else{

					// read the ticket id from the response data
					if (buffer != null) {											
						JSONObject jsonObject = new JSONObject();
						// The loop keeps only the last JSON value in the reply. A value that is
						// not an object throws ClassCastException, which the Throwable handler
						// below catches, leaving the id empty.
						JSONTokener jsonTokener = new JSONTokener(buffer.toString());
						while (jsonTokener.more()) {
							jsonObject = (JSONObject) jsonTokener.nextValue();
						}
						
						if (jsonObject != null && !jsonObject.isEmpty()) {
							// The id is read from the nested Data object:
							// {"Data":{"TicketID":123}} gives "123". A reply without Data or
							// TicketID is logged as information and returns an empty id.
							JSONObject dataObject = (JSONObject) jsonObject.get("Data");
							if (dataObject != null && !dataObject.isEmpty()) {
								
								if(dataObject.containsKey("TicketID")) {	
									ticketId = dataObject.get("TicketID").toString();
									
									if(logEnabled) {
										sop("INFO : Ticket has been created successfully. Ticket details: Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
												+ " service : "+service);
									}
								} else{	
									if(dataObject != null && logEnabled) {
										sop("INFO: Create Ticket - Response status: " + responseStatus+" Response Data: "+dataObject.toString()+
												" Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
												+ " service : "+service);
									}									
								}
							} else {							
								if(buffer != null) {
									if(logEnabled) {
										sop("INFO: Create Ticket - Response status: " + responseStatus+" Response Data: "+buffer.toString()+
												" Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
												+ " service : "+service);
									}									
								}
								else {
									if(logEnabled)
										sop("INFO: Create Ticket - Response status: " + responseStatus+
												" Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
												+ " service : "+service);										
								}								
							}
						}
					} 
				}
			} else {
				if(logEnabled) {
					sop("ERROR : Failed to creating ticket as data not available Details.. Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
						+ " service : "+service);
				} 				
			}		
		} catch (HttpHostConnectException connectException) {
			// Reached when the TCP connection to the server cannot be opened; logged like other
			// failures, and the empty id is returned.
			connectException.printStackTrace();
			if(logEnabled) {
				sop("ERROR : Failed while creating ticket... "+connectException.getMessage()+" Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
						+ " service : "+service);
			}
			
		} catch (Throwable t) {			
			if(logEnabled) {
				sop("ERROR : Failed while creating ticket... "+t.getMessage()+" Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
						+ " service : "+service);
			}
			t.printStackTrace();
		} finally {
			// Runs on every path, so the next connect always starts with a null client and builds
			// a new one.
			if(client != null) {
				client.getConnectionManager().shutdown();
			}	
			client = null;	
		}
		
		return ticketId;
		
	}
	
	/*
	 * ticketFields[ Order is important
	 * 0 priority 
	 * 1 zone
	 * 2 service
	 * 3 Component Type 
	 * 4 Component Name 
	 * 5 Layer 
	 * 6 problem description 
	 * 7 incident creation time 
	 * 8 UserName
	 * 9 refncode 
	 * 11 reportData
	 * 15 host ip address
	 * 16 agentip
	 * 17 subService
	 * 
	 */
	@Override
	public boolean updateTicket(String ticketId, Object[] ticketFields) throws Exception {
		
		// Sends a PATCH to base URL + update path + "/" + ticketId, for example ".../42" for id
		// 42. Returns true only for status 200, 201 or 204. Failures, including exceptions, are
		// logged and return false. getTicketData runs in update mode here, which sends the
		// resolved state for Normal alerts and an AlertUpdateTime field instead of AlertStartTime.
		boolean isUpdated = false;
		
		String priority = "";
		String service = "";
		String componentType = "";
		String componentName = "";
		String layer = "";
		String problemDesc = "";
		if(ticketFields.length >= 7){	
			priority = (String) ticketFields[0];
			service = (String) ticketFields[2];			
			componentType = (String) ticketFields[3];
			componentName = (String) ticketFields[4];
			layer = (String) ticketFields[5];
			problemDesc = (String) ticketFields[6];
		}		
			
		try {
			// to include data in message body as json format
			String jsonData = getTicketData(ticketFields,true);
			if(!StringUtils.isNull(jsonData)){
				
				if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))
					sop("INFO: Update Ticket - Request : "+gson.toJson(JSONObject.fromObject(jsonData)));
				
				// ticketId is appended as given, so it must already be a valid path segment.
				String url = otrsInstanceUrl+updateTicketApiUrl+"/"+ticketId;
				
				if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))
					sop("updateMethodUrl---->"+url);
				
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS)
						.setSocketTimeout(CONNECTION_TIMEOUT_MS)
						.build();
				
				HttpPatch patch = new HttpPatch(url);
				patch.setConfig(requestConfig);
				patch.addHeader("Content-Type","application/json");				
				StringEntity inputprob = new StringEntity(jsonData,"UTF-8");
				patch.setEntity(inputprob);
				// The token is fetched before connect, because getAccessToken leaves the shared
				// client null when it finishes.
				getAccessToken();
				patch.setHeader("Authorization", "Bearer "+accessToken);												

				connect();
				HttpResponse response = client.execute(patch);				

				int responseStatus = 0;
				StringBuffer responseData = new StringBuffer();
				if(response!= null){
					responseStatus = response.getStatusLine().getStatusCode();
					
					if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))
						sop("INFO: Update Ticket - status code : "+responseStatus);
					
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line = "";
					while ((line = rd.readLine()) != null) {
						responseData.append(line);
					}

					if(rd != null){
						rd.close();
						rd = null;
					}
					
					if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true") && responseData != null)
						sop("INFO: Update Ticket - Response Json : "+responseData.toString());					
				}
				
				// 204 is accepted here in addition to the create statuses, since an update reply
				// may have no body.
				if(responseStatus != 200 && responseStatus != 201 && responseStatus != 204){
					if(responseStatus == 401){
						if(logEnabled) {
							sop("ERROR : Failed to update Ticket... Please enter valid otrs credentials. Ticket details: " +
									"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
									+ " service : "+service);									
						}						
					} else if(responseStatus == 407){
						if(logEnabled) {
							sop("ERROR : Failed to update Ticket... Please enter valid proxy credentials. Ticket details: " +
									"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
									+ " service : "+service);									
						}						
					} else {
						if(logEnabled && responseData != null) {	
							sop("ERROR : Failed to update Ticket.. Details-> Response : "+responseData.toString()+" SYS ID : "+ticketId+ " Priority : "+ priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
									+ " service : "+service);	
						}						
					}
				} else {
					isUpdated = true;
					
					if(logEnabled)	{	
						sop("INFO : Ticket has been updated successfully. Ticket details: Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
								+ " service : "+service);							
					}
				}				
			} else {
				if(logEnabled) {
				sop("ERROR : Failed to update ticket as data not available Details.. Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
						+ " service : "+service);
				}				
			}	
			
		} catch (HttpHostConnectException connectException) {
			if(logEnabled) {
				sop("ERROR : Failed to update Ticket..  "+connectException.getMessage()+" Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
						+ " service : "+service);
			}
			
		} catch (Throwable t) {
			if(logEnabled) {
				sop("ERROR : Failed to update Ticket..  "+t.getMessage()+" Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
						+ " service : "+service);
			}
			t.printStackTrace();
		} finally {
			// Closes this request's client on every path, as in createTicket.
			if(client != null) {
				client.getConnectionManager().shutdown();
			}		
			client = null;	
		}	
		
		return isUpdated; 
		
	}
	
	// fetches a new access token once the current one has expired
		private void getAccessToken() {
			
			// Returns at once while the cached token is still valid. The constructor sets the
			// expiry to its own construction time, so the first request always fetches a token. On
			// success the token is kept for 300 seconds from receipt; this lifetime is fixed here
			// and not read from the reply.
			Date currentTime = new Date();
			if (currentTime.getTime() < accessTokenExpiryTime.getTime()) {
				return;
			}

			try{
				
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS)
						.setSocketTimeout(CONNECTION_TIMEOUT_MS)
						.build();

				// Credentials are sent as the form fields client_id and client_secret in an
				// x-www-form-urlencoded body.
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("client_id", client_id));
				nvps.add(new BasicNameValuePair("client_secret", client_secret));
				
				HttpPost httpPost = new HttpPost(otrsInstanceUrl+createTokenApiUrl);
				httpPost.setConfig(requestConfig);
				
				if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))
					sop("getAccessTokenUrl---->"+otrsInstanceUrl+createTokenApiUrl);
				
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				httpPost.setEntity(new UrlEncodedFormEntity(nvps)); // parameters sent as x-www-form-urlencoded value
				// Uses the shared client field, which this method's finally block shuts down and
				// nulls once the token exchange ends.
				connect();
				HttpResponse response = client.execute(httpPost);

				// The response is used without a null check; a null response throws
				// NullPointerException, which is caught and logged below.
				int responseStatus = response.getStatusLine().getStatusCode();
				String line = "";
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer buffer = new StringBuffer();

				while ((line = rd.readLine()) != null) {
					buffer.append(line);
				} 

				if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))
					sop("INFO: getAccessToken - Response status : "+responseStatus);					
				
				// Any status other than 200 or 201 leaves the token and expiry unchanged, so the
				// next request retries. All three branches log the same text.
				if(responseStatus != 201 && responseStatus != 200) {
					if(responseStatus == 401){
						if(logEnabled)
							sop("ERROR : Failed to get access token . Response status---->"+responseStatus);
					} else if(responseStatus == 407){
						if(logEnabled)
							sop("ERROR : Failed to get access token . Response status---->"+responseStatus);
					} else {
						if(logEnabled)
							sop("ERROR : Failed to get access token . Response status---->"+responseStatus);
					}
				} else{
					
					if (buffer != null) {										
						JSONObject jsonObject = new JSONObject();
						JSONTokener jsonTokener = new JSONTokener(buffer.toString());
						while (jsonTokener.more()) {
							// As in createTicket, only the last JSON value in the reply is kept,
							// and it must be an object.
							jsonObject = (JSONObject) jsonTokener.nextValue();
						}
						
						if (jsonObject != null && !jsonObject.isEmpty()) {
							
							if (jsonObject != null && !jsonObject.isEmpty()) {								
								// The token is stored as it appears under access_token; nothing
								// here checks its form.
								accessToken = (String)jsonObject.get("access_token");
								
								// Expiry = current time + 300 × 1000 ms. A fetch at time t ms
								// makes the token reusable until t + 300000 ms.
								Integer validTill = new Integer(300); // 5 mins
								long tempTime = System.currentTimeMillis() + (Long.parseLong(validTill.toString())*1000);
								accessTokenExpiryTime = new Date(tempTime); 
								
								if(logEnabled && !StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true"))								
									sop("Access token expires in ---->"+accessTokenExpiryTime);								
							}
						}
					}
				}
			
			} catch (HttpHostConnectException connectException) {			
				if(logEnabled)
					sop("ERROR : Failed to get access token . "+connectException.getMessage());				
				
			} catch (Throwable t) {	
				if(logEnabled)
					sop("ERROR : Failed to get access token . "+t.getMessage());	
				
				t.printStackTrace();
			} finally {
				// Clearing the client here is why callers run connect only after this method
				// returns.
				if(client != null) {
					client.getConnectionManager().shutdown();
				}	
				client = null;
			}			
		}

		// builds the title, subject and body from the configured formats
		private Hashtable getFormattedData(Object[] ticketFields) {
			
			// Returns a table with up to three keys, title, subject and body; each is present only
			// when its template is non-empty. An exception during formatting is logged, and the
			// table is returned with whatever keys were set before it. The alert lists come from
			// ticketFields[11] and need twelve fields; with fewer, every value is empty and each
			// placeholder becomes the "-" filler.
			String tktType = "";
			String typeOfTestDesc = "";
			String statusDetailedData = "";
			String finalDesc =  "";
			String priority = "";
			String service = "";			
			String componentType = "";
			String componentName = "";
			String layer = "";
			String startTime = "";
			String usrName = "";
			String reportData = "";
			String measureDesc = "";
			String threshold = "";
			
			String titleAlerts = "";
			String bodyAlerts = "";
			
			String testDescforKey = "";
			String measureDescforKey = "";
			String thresholdforKey = "";
			String priorityforKey = "";
			String periodforKey = "";
			
			String reportDataStr = "";
			String testNameKey = "";
			String measureNameKey = "";
			// Numbers only the accepted report entries, starting at 1; entries skipped for having
			// too few parts take no number.
			int alertCount = 1;
			int i = 1;

			int titleRemaininglength = 0;
			int subjectRemaininglength = 0;
			int bodyRemaininglength = 0;
			
			Hashtable formatinfo = new Hashtable();
			Hashtable replacementVarsFormatHt = new Hashtable();
			
			if(ticketFields.length >= 12){

				priority = (String) ticketFields[0];
				service = (String) ticketFields[2];			
				componentType = (String) ticketFields[3];
				componentName = (String) ticketFields[4];
				layer = (String) ticketFields[5];
				startTime = (String) ticketFields[7];								
				usrName = (String) ticketFields[8];
				reportDataStr = (String) ticketFields[11];
			}									
			
							
			// reportData is a comma-separated list of entries. Each entry splits on '|' into at
			// least five parts: a severity (ignored), the threshold text, the test name, the
			// measure name and a fifth part that is read and discarded. Entries with fewer than
			// five parts are skipped.
			if (!StringUtils.isNull(reportDataStr)) {
				
				StringTokenizer str = new StringTokenizer(reportDataStr, ",");
				while (str.hasMoreTokens()) {
					statusDetailedData = str.nextToken();
					if (!StringUtils.isNull(statusDetailedData)) {						
						StringTokenizer strMsg = new StringTokenizer(statusDetailedData,"|");						
						if(strMsg.countTokens() < 5){
							continue;
						}
						
						strMsg.nextToken(); // ignoring sev
						threshold = strMsg.nextToken();
						
						// Drops the first character of the threshold and trims the rest: "x90 "
						// becomes "90". A threshold of one character is kept as it is.
						if(!StringUtils.isNull(threshold) && threshold.length() > 1)
							threshold = threshold.substring(1).trim();
						
						testNameKey = strMsg.nextToken(); // testName
						typeOfTestDesc = mappingInfo.getTestDescription(testNameKey);
						measureNameKey = strMsg.nextToken(); // measure name						
						
						// Takes the text after the first ':' of the component name, or the whole
						// name when there is no ':' (indexOf gives -1, and -1 + 1 = 0). Example:
						// "web:8080" gives "8080".
						String tempStr = componentName.substring(componentName.indexOf(":")+1);
						measureDesc = mappingInfo.getMeasureDescription(testNameKey, measureNameKey); // testName, measureName	
						
						// One replacement table is reused for every entry; each entry overwrites
						// all of its keys before the lookup.
						replacementVarsFormatHt.put("$componentType", mappingInfo.getComponentTypeDescription(componentType)); // change the component type to componentTypeDescription
						replacementVarsFormatHt.put("$componentName", componentName);
						replacementVarsFormatHt.put("$info", threshold);
						replacementVarsFormatHt.put("$desktop", threshold);
						replacementVarsFormatHt.put("$port", tempStr);
						replacementVarsFormatHt.put("appendTag", new Boolean(false));
						
						// The lookup key is test name and measure name joined by ':'.
						String finalThreshold = tablesInfo.getMeasureAlert(testNameKey+":"+measureNameKey, thisLanguage, replacementVarsFormatHt);
						// Consumes the fifth part so that the part count check above holds.
						strMsg.nextToken();
						// With a threshold, the entry adds a numbered line to both lists, then one
						// numbered descriptor line per ';'-separated part, in the body only.
						// Example: threshold "a;b" with alertCount 1 adds "1.<alert> / <test>" to
						// both lists, then " Descriptor :", " 1.a" and " 2.b" to the body.
						if(!StringUtils.isNull(threshold)) {
							titleAlerts = titleAlerts+"\n\n "+alertCount+"."+finalThreshold +" / "+typeOfTestDesc;   //title
							bodyAlerts = bodyAlerts+"\n\n "+alertCount+"."+finalThreshold +" / "+typeOfTestDesc;    
							bodyAlerts = bodyAlerts+" \n\n Descriptor :";
							int count = 1;
							String logOption = "";
							StringTokenizer statusDetailedTokenizer = new StringTokenizer(threshold, ";");
							while (statusDetailedTokenizer.hasMoreTokens()) {
									logOption = statusDetailedTokenizer.nextToken();
									bodyAlerts = bodyAlerts+" \n "+count+"."+logOption;
									count = count + 1;
							}
						} else {
							// Without a threshold, both lists get a line preceded by a single
							// newline and no descriptor block.
							bodyAlerts = bodyAlerts+" \n "+alertCount+"."+finalThreshold +" / "+typeOfTestDesc;       		
							titleAlerts = titleAlerts+" \n "+alertCount+"."+finalThreshold +" / "+typeOfTestDesc;     
						}
						alertCount = alertCount + 1;
					}
				}					
			}
			
			try {				
				// An unset length leaves its limit at 0. A value that is not a number falls back
				// to the default given in its catch.
				if (!StringUtils.isNull(titleFormatLength)) {
			        try{
			        	titleRemaininglength = Integer.parseInt(titleFormatLength);
			        }catch(Exception t) {
			        	titleRemaininglength = 244; // default length
			        }
			    }
				if (!StringUtils.isNull(subjectFormatLength)) {
			        try{
			        	subjectRemaininglength = Integer.parseInt(subjectFormatLength);
			        }catch(Exception t) {
			        	subjectRemaininglength = 244; // default length
			        }
			    }
				if (!StringUtils.isNull(bodyFormatLength)) {
			        try{
			        	bodyRemaininglength = Integer.parseInt(bodyFormatLength);
			        }catch(Exception t) {
			        	bodyRemaininglength = 75000; // default length
			        }
			    }
				
				// Pass 0 fills the title from titleAlerts, pass 1 the body from bodyAlerts and
				// pass 2 the subject from titleAlerts. Title and subject therefore share one alert
				// list, and only the body carries the descriptor lines.
				for(int count=0;count<3;count++) {					
					String userTemplateFormat = ""; 					
					String infoDetailed = "";
					
					if(count == 0) {
						userTemplateFormat = titleFormat;
						infoDetailed = titleAlerts;
					} else if(count == 1) {
						userTemplateFormat = bodyFormat;
						infoDetailed = bodyAlerts;
					} else {
						userTemplateFormat = subjectFormat;
						infoDetailed = titleAlerts;
					}
					
					if (!StringUtils.isNull(userTemplateFormat)) {
												
						// Each placeholder present is replaced by its value plus " \n", or by "-
						// \n" when the value is empty. The newline survives only in the body,
						// because title and subject strip every "\n" below.
						if(userTemplateFormat.indexOf("$cname") > -1) {    
							if(!StringUtils.isNull(componentName)) {
								userTemplateFormat = replace(userTemplateFormat, "$cname", componentName+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$cname", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$ctype") > -1) {    
							if(!StringUtils.isNull(componentType)) {
								userTemplateFormat = replace(userTemplateFormat, "$ctype", componentType+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$ctype", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$prior") > -1) {    
							if(!StringUtils.isNull(priority)) {
								userTemplateFormat = replace(userTemplateFormat, "$prior", priority+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$prior", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$pdesc") > -1) {    
							if(!StringUtils.isNull(infoDetailed)) {
									userTemplateFormat = replace(userTemplateFormat, "$pdesc", infoDetailed+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$pdesc", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$layer") > -1) {    
							if(!StringUtils.isNull(layer)) {
								userTemplateFormat = replace(userTemplateFormat, "$layer", layer+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$layer", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$starttime") > -1) {    
							if(!StringUtils.isNull(startTime)) {
								userTemplateFormat = replace(userTemplateFormat, "$starttime", startTime+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$starttime", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$service") > -1) {    
							if(!StringUtils.isNull(service)) {
								userTemplateFormat = replace(userTemplateFormat, "$service", service+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$service", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$zone") > -1) {    
							if(!StringUtils.isNull(zone)) {
								userTemplateFormat = replace(userTemplateFormat, "$zone", zone+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$zone", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$user") > -1) {    
							if(!StringUtils.isNull(usrName)) {
								userTemplateFormat = replace(userTemplateFormat, "$user", usrName+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$user", "- \n");
							}
						}
						
						// $test, $info and $measure take their values from the last report entry
						// parsed above, not from every entry.
						if(userTemplateFormat.indexOf("$test") > -1) {    
							if(!StringUtils.isNull(typeOfTestDesc)) {
								userTemplateFormat = replace(userTemplateFormat, "$test", typeOfTestDesc+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$test", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$info") > -1) {    
							if(!StringUtils.isNull(threshold)) {
								userTemplateFormat = replace(userTemplateFormat, "$info", threshold+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$info", "- \n");
							}
						}
						
						if(userTemplateFormat.indexOf("$measure") > -1) {    
							if(!StringUtils.isNull(threshold)) {
								userTemplateFormat = replace(userTemplateFormat, "$measure", measureDesc+" \n");
							} else {
								userTemplateFormat = replace(userTemplateFormat, "$measure", "- \n");
							}
						}
						
						// strip markers and trim to the configured lengths
						if(count == 0) {
							// Flattens the title to one line before measuring its length, so the
							// stripped newlines do not count against the limit.
							userTemplateFormat = replace(userTemplateFormat, "\n", "");
							userTemplateFormat = replace(userTemplateFormat, "~!~true", "");
							userTemplateFormat = replace(userTemplateFormat, "~!~false", "");
							
							// Truncation keeps limit − 5 characters and appends "...". With a
							// limit of 244, an over-long title comes out 239 + 3 = 242 characters
							// long; a text exactly at the limit is kept whole.
							if(userTemplateFormat.length() > titleRemaininglength) {
								String temp = userTemplateFormat.substring(0, titleRemaininglength-5);
								temp = temp + "...";
								userTemplateFormat = temp;								
							}
							formatinfo.put("title", userTemplateFormat);							
						} else if(count == 1) {
							// The body keeps its newlines; only the markers are removed before the
							// length check against bodyRemaininglength.
							userTemplateFormat = replace(userTemplateFormat, "~!~true", "");
							userTemplateFormat = replace(userTemplateFormat, "~!~false", "");
							
							if(userTemplateFormat.length() > bodyRemaininglength) {
								String temp = userTemplateFormat.substring(0, bodyRemaininglength-5);
								temp = temp + "...";
								userTemplateFormat = temp;								
							}							
							formatinfo.put("body", userTemplateFormat);
						} else {
							// The subject gets the same one-line flattening and truncation as the
							// title, against its own limit.
							userTemplateFormat = replace(userTemplateFormat, "\n", "");
							userTemplateFormat = replace(userTemplateFormat, "~!~true", "");
							userTemplateFormat = replace(userTemplateFormat, "~!~false", "");
							
							if(userTemplateFormat.length() > subjectRemaininglength) {
								String temp = userTemplateFormat.substring(0, subjectRemaininglength-5);
								temp = temp + "...";
								userTemplateFormat = temp;								
							}							
							formatinfo.put("subject", userTemplateFormat);							
						}									
					}
				}			
			} catch (Exception e) {
				// Keys already stored survive an exception, so a failure in the body pass still
				// returns the title.
				if(logEnabled)
                    sop("ERROR: Exception in getFormattedData method -OTRSIntegrator.java-->" + e);
			}catch (Throwable t) {
			}		
			return formatinfo;
		}
		
		 // SSL and non_ssl support
		private void connect(){
			try{
				
				if(client == null){
					ClientConnectionManager ccMgr = null;
				    String protocol = "https";				    
				    
				    String url = otrsInstanceUrl;				    
					
					if(url != null && url.indexOf(":") > 0 && url.length() > (url.indexOf(":")+3)){
				    	protocol = url.substring(0, url.indexOf(":"));
				    	url = url.substring(url.indexOf(":")+3);
				    }
					
					if(protocol != null && protocol.equalsIgnoreCase("https")){	
						ccMgr = doTheSsl();
						if(ccMgr != null){
							client = new DefaultHttpClient(ccMgr);
						}else{
							client = new DefaultHttpClient();
					 	}
					}else{
						client = new DefaultHttpClient();
					}
				}	
			}catch (Throwable t) {		
				// A failure here leaves client null, so the following execute call throws and the
				// calling method logs the error.
				t.printStackTrace();
				if(logEnabled)
					sop("ERROR: Exception in connect method -OTRSIntegrator.java-->" + t);
			}
		}
		
		/**
		 * Builds a single-connection manager whose registry maps https to port 443 through an SSL
		 * socket factory, and http to port 80 with plain sockets. The SSL context uses the JVM's
		 * default key and trust managers, because init receives null for both. The ports apply
		 * only when the URL names none. Returns null if context setup fails, and connect then
		 * falls back to a default client.
		 */
		private ClientConnectionManager doTheSsl(){
		    String protocol = "https";
		    int port = 443;
		    SingleClientConnManager mgr = null;

		    try{
		    	SSLContext ctx = SSLContext.getInstance("SSL");
		        ctx.init(null, null, new SecureRandom()); // default trust managers

		        SSLSocketFactory ssf = new SSLSocketFactory(ctx);
		        Scheme sch = new Scheme(protocol, port, ssf);
		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(sch);
		        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		        mgr = new SingleClientConnManager(registry);
		        
		    }catch(Exception ex){		    
		    	ex.printStackTrace();
		    	if(logEnabled) 
		    		sop("ERROR: Exception in doTheSSL method -OTRSIntegrator.java-->" + ex);
		    }
		    return mgr;
		}
		
		/**
		 * Returns the JSON request text, or an empty string when the service has no queue mapping.
		 * It needs eighteen fields; with fewer, every local stays empty, and the zone field keeps
		 * its previous value. The isUpdate flag selects the state pair and whether the second
		 * dynamic field is AlertStartTime or AlertUpdateTime.
		 */
		private String getTicketData(Object[] ticketFields,boolean isUpdate) {
			String requestData = "";
			String priorityId = "";
			String priorityName = "";
			String severityName = "";
			String stateName = "";
			String stateId = "";
			String title = "";
			String subject = "";
			String body = "";
			String priority = "";
			String service = "";			
			String componentType = "";
			String componentName = "";
			String layer = "";
			String problemDesc = "";
			String startTime = "";
			String refncode = "";
			String hostIp = "";
			String agentIp = "";
			String subService = "";
			String queueName = "";
			String queueId = "";
			
			if(ticketFields.length >= 18){
				priority = (String) ticketFields[0];
				// Writes the shared zone field rather than a local, because getFormattedData reads
				// that field for $zone.
				zone = (String) ticketFields[1];
				service = (String) ticketFields[2];			
				componentType = (String) ticketFields[3];
				componentName = (String) ticketFields[4];
				layer = (String) ticketFields[5];
				problemDesc = (String) ticketFields[6];
				startTime = (String) ticketFields[7];				
				refncode = (String) ticketFields[9];
				hostIp = (String) ticketFields[15];
				agentIp = (String) ticketFields[16];
				subService = (String) ticketFields[17];
			}
			
			// A service of "-" is replaced by defaultService, when one is configured, before the
			// queue lookup, so such alerts reach that service's queue.
			if(!StringUtils.isNull(service) && (service.equalsIgnoreCase("-")) && !StringUtils.isNull(defaultService))
				service = defaultService;
			
			String tempQueue = "";
			// The lookup uses the exact service name as the key, matched case-sensitively against
			// the variable names in the INI section.
			if(otrsQueuelist != null && otrsQueuelist.get(service) != null) {
				tempQueue = otrsQueuelist.get(service).toString();
			}
			
			/*
			 * key has to be same as the key in eg_services.ini
			 * value format: queueName#queueId
			 */
			if(!StringUtils.isNull(tempQueue)) {
				int pos = -1;
				// The value has the form queueName#queueId and is split at the first '#':
				// "Support#7" gives name "Support" and id "7". A value without '#', or starting
				// with it, leaves both empty, yet the ticket is still built.
				if(tempQueue.indexOf("#") > 0) {
					pos = tempQueue.indexOf("#");		
					queueName = tempQueue.substring(0, pos);
					queueId = tempQueue.substring(pos+1);				
				}
				
				// get formatted details
				Hashtable formatData = getFormattedData(ticketFields);				
				if(formatData != null) {
					if(formatData.get("title") != null) 
						title = formatData.get("title").toString();
					if(formatData.get("subject") != null) 
						subject = formatData.get("subject").toString();
					if(formatData.get("body") != null) 
						body = formatData.get("body").toString();
				}
				
				// setting severity and status based on the alert priority
				if(!StringUtils.isNull(priority)) {
					if(priority.equalsIgnoreCase("Critical")) {
						priorityId = criticalPriorityId;
						priorityName = criticalPriorityName;
						severityName = criticalSeverityName;			
					} else if(priority.equalsIgnoreCase("Major")) {
						priorityId = majorPriorityId;
						priorityName = majorPriorityName;
						severityName = majorSeverityName;
					} else if(priority.equalsIgnoreCase("Minor")) {
						priorityId = minorPriorityId;
						priorityName = minorPriorityName;
						severityName = minorSeverityName;
					} else if(priority.equalsIgnoreCase("Normal")) {
						priorityId = normalPriorityId;
						priorityName = normalPriorityName;
						severityName = normalSeverityName;
					}
					
					// Status
					if(isUpdate) { // update: resolved state for Normal, otherwise update state
						// Example: an update for a Normal alert carries the resolved pair, while
						// an update for a Critical alert carries the update pair.
						if(priority.equalsIgnoreCase("Normal")) {
							stateId = resolvedStatusId;
							stateName = resolvedStatusName;
						} else {
							stateId = updateStatusId;
							stateName = updateStatusName;
						}
					} else {
						stateId = createStatusId;
						stateName = createStatusName;
					}				
				}
				
				// Request shape: {"Ticket":{...}, "Article":{"Subject","Body","ContentType"},
				// "DynamicField":[{"Name","Value"}, ...]}, with ten dynamic fields in a fixed
				// order.
				JSONObject ticketBody = new JSONObject();				
				
				JSONObject data = new JSONObject();			
				data.put("title", title);
				data.put("TypeID", typeId);	
				data.put("Type", type);		
				data.put("QueueID", queueId);	// get from INI	based on service
				data.put("Queue", queueName); // get from INI based on service
				data.put("PriorityID", priorityId);
				data.put("Priority", priorityName);
				data.put("Service", service); 
				data.put("CustomerID",customerId); 
				data.put("CustomerUser", customerUser); // customer details
				data.put("State", stateName);
				data.put("StateID", stateId); 
				
				
				JSONObject articledata = new JSONObject();
				articledata.put("Subject", subject);
				articledata.put("Body", body);
				
				articledata.put("ContentType", "text/plain; charset=utf8");
				
				JSONArray dynamicFieldList = new JSONArray();
				
				JSONObject dyn1 = new JSONObject();
				dyn1.put("Name", "Severity");
				// Every dynamic field value falls back to "-" when empty, so the server never
				// receives an empty Value.
				if(StringUtils.isNull(severityName))
					severityName = "-";
				
				dyn1.put("Value", severityName);				
				dynamicFieldList.add(dyn1);
				
				JSONObject dyn2 = new JSONObject();
				// Create requests carry AlertStartTime and updates carry AlertUpdateTime, both in
				// the second slot of the list.
				if(!isUpdate) {				
					dyn2.put("Name", "AlertStartTime");					
					if(StringUtils.isNull(startTime))
						startTime = "-";
					
					if(!startTime.equalsIgnoreCase("-")) {
						try {
							// The start time is read as month/day/year hours:minutes and rewritten
							// in dateFormat. On a parse failure the original text is sent
							// unchanged.
							Date dte = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(startTime);
							startTime = new SimpleDateFormat(dateFormat).format(dte);
						} catch (Exception e) {
							if(logEnabled)
								sop("ERROR: Exception in getTicketData method -OTRSIntegrator.java-->" + e);
						}
					}
					
					dyn2.put("Value", startTime);
				} else {
					dyn2.put("Name", "AlertUpdateTime");					
					try {
						// The current date text from EgDateInfo is parsed as day/month/year with
						// seconds. On failure the value sent is ticketFields[7] as given, which
						// may be empty, since this branch applies no "-" fallback.
						EgDateInfo dti = new EgDateInfo();						
						Date dte = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(dti.egetDate(false));
						startTime = new SimpleDateFormat(dateFormat).format(dte);
					} catch (Exception e) {
						if(logEnabled)
							sop("ERROR: Exception in getTicketData method -OTRSIntegrator.java-->" + e);
					}
					dyn2.put("Value", startTime);
				}
				
				dynamicFieldList.add(dyn2);
				
				JSONObject dyn3 = new JSONObject();
				dyn3.put("Name", "eGCompoType");
				if(StringUtils.isNull(componentType))
					componentType = "-";
				
				dyn3.put("Value", componentType);
				dynamicFieldList.add(dyn3);
				
				JSONObject dyn4 = new JSONObject();
				dyn4.put("Name", "eGCompoName");
				if(StringUtils.isNull(componentName))
					componentName = "-";
				
				dyn4.put("Value", componentName);
				dynamicFieldList.add(dyn4);
				
				JSONObject dyn5 = new JSONObject();
				dyn5.put("Name", "eGLayer");				
				if(StringUtils.isNull(layer))
					layer = "-";
				
				dyn5.put("Value", layer);
				dynamicFieldList.add(dyn5);
				
				JSONObject dyn6 = new JSONObject();
				dyn6.put("Name", "SubService");				
				if(StringUtils.isNull(subService))
					subService = "-";
				
				dyn6.put("Value", subService);
				dynamicFieldList.add(dyn6);
				
				JSONObject dyn7 = new JSONObject();
				dyn7.put("Name", "eGZone");				
				// This writes "-" into the shared zone field as well, not just into the request.
				if(StringUtils.isNull(zone))
					zone = "-";
				
				dyn7.put("Value", zone);
				dynamicFieldList.add(dyn7);
				
				JSONObject dyn8 = new JSONObject();
				dyn8.put("Name", "HostIP");				
				if(StringUtils.isNull(hostIp))
					hostIp = "-";
				
				dyn8.put("Value", hostIp);
				dynamicFieldList.add(dyn8);
				
				JSONObject dyn9 = new JSONObject();
				dyn9.put("Name", "AgentIP");				
				if(StringUtils.isNull(agentIp))
					agentIp = "-";
				
				dyn9.put("Value", agentIp);
				dynamicFieldList.add(dyn9);				
				
				JSONObject dyn10 = new JSONObject();
				dyn10.put("Name", "eGRefnCode");				
				if(StringUtils.isNull(refncode))
					refncode = "-";
				
				dyn10.put("Value", refncode);
				dynamicFieldList.add(dyn10);
				
				ticketBody.put("Ticket", data);				
				ticketBody.put("Article", articledata);
				ticketBody.put("DynamicField", dynamicFieldList);				
				
				requestData = ticketBody.toString();
			}
			else {
				// Logged only when no mapping was found for the service; the empty requestData
				// stops the caller before any HTTP call.
				if(logEnabled) { 
					sop("ERROR : Service-Queue Mapping is not available in INI. Please configure the queue details for the service in OTRS and update the Service-Queue mapping in INI. "+ " Ticket details: " +"Priority : "+priority+ " Component Type : "+componentType+ " Component name : "+componentName+ " Layer : "+layer+ " Problem Description : "+problemDesc
							+ " service : "+service);										
				}
			}			
			
			return requestData;
		}
		
		// reads the service-to-queue mapping from eg_services.ini
		public Hashtable getOtrsQueueList() {

			// Reads every variable of the EG_Service_Queue_Mapping section of servicesIni. Each
			// variable name is a service name, and its non-empty value, expected as
			// queueName#queueId, is stored without being parsed. A missing or empty section gives
			// an empty map. servicesIni must already be set, as the constructor ensures.
			Hashtable otrsQueueListHt = new Hashtable();
			String sectionName = "EG_Service_Queue_Mapping"; 
			String queueValue = "";
			String[] mappingObj = servicesIni.getVariables(sectionName);
			if (mappingObj != null && mappingObj.length > 0) {
				for (int j = 0; j < mappingObj.length; j++) {
					String serviceName = mappingObj[j];											
					String otrsqueueNames = servicesIni.getValue(sectionName, serviceName);				
					
					if(!StringUtils.isNull(otrsqueueNames)) {
						otrsQueueListHt.put(serviceName, otrsqueueNames);
					} 
				}
				
				// This dump depends only on enableDetailedLog and prints straight to standard
				// output, not through sop.
				if(!StringUtils.isNull(enableDetailedLog) && enableDetailedLog.equalsIgnoreCase("true")) {
					System.out.println("OTRS Details Map for each Service:\n"+ otrsQueueListHt);  
				}
			}
			
			return otrsQueueListHt;
		}

	}
