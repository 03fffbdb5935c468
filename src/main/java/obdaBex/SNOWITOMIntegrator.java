/*
 * Turns monitoring alerts into event records and posts them as JSON to a ServiceNow event
 * endpoint, with either basic authentication or an OAuth 2.0 bearer token. setGlobalValues reads
 * the settings table into fields that every later call uses, and may fetch a first token.
 * createTicket and updateTicket build the same single-record payload through getTicketData,
 * refresh the token if needed, then call connect to build the HTTP client. Each request shuts down
 * and discards the client in its finally block, so every call to connect starts a fresh client.
 * The token and its expiry time persist across calls.
 */
package obdaBex;

import com.eg.EgDateInfo;
import com.egurkha.util.StringUtils;
import com.egurkha.util.TimeZoneUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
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
 * Both create and update post to the same event URL. The endpoint tells records apart by the
 * message_key that getTicketData builds, not by the ticket id.
 */
public class SNOWITOMIntegrator extends TTIntegrationWrapper{

	private String serviceNowInstanceUrl = null;
	private String serviceNowInstancePort = null;
	private String title_Format = "";
	private String descriptionFormat = "";
	
	/**
	 * Built lazily by connect and set back to null after every request, getAccessToken included,
	 * so it never outlives one HTTP exchange.
	 */
	private DefaultHttpClient client=null;
	private String serviceNowUser="";
	private String serviceNowPassword="";
	private String encodedAuth = "";
	
	//ServiceNow ITOM related details
	private String eventSource = "";
	private String eventClass = "";

	private String criticalPriorityValue="";
	private String normalPriorityValue="";
	private String majorPriorityValue="";
	private String minorPriorityValue="";
	private Hashtable additionalFields_ht = null;
	private Hashtable customPayloadFields_ht=null;
	private Hashtable fieldMapping_ht=null;
	private String isProxy = "";
	private String proxyHostName = "";
	private String proxyPort = "";
	private String proxyUserName = "";
	private String proxyPassword = "";
	private String typeParamVal = "";
	
	
	private boolean isProxyEnabled = false;
	private String isProxyAuthenticated = "";
	private boolean isProxyAuth = false;
	private boolean isSSLProxy = false;
	private boolean isEnableDetailedLog=false;
	private boolean showCompNickOnlyInNodeField=false;
	/**
	 * Set only when a proxy is enabled. Requests then execute against this target so that the
	 * client's default proxy route is applied.
	 */
	HttpHost targetHost = null;

	/**
	 * Shared by every instance because it is static.
	 */
	private static Vector syncVector = new Vector();	
	
	private String serviceURL = "/api/global/em/jsonv2";
	private String Header_WantSessionDebugMessages = "";
	/**
	 * Holds only "true" or "false". It is sent as the X-WantSessionDebugMessages header on create
	 * and update requests.
	 */
	private String WantSessionDebugMessages = "false";
	
	/**
	 * sdfin parses the converted creation time and sdfout re-renders it. Both are instance fields,
	 * so each integrator has its own non-thread-safe formatter pair.
	 */
	private SimpleDateFormat sdfout = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdfin = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	private Gson gson = null;
	
	private int MAX_TITLE_LENGTH = 160;
	private int MAX_DESC_LENGTH = 4000;
	private TimeZoneUtil timeZoneUtil = new TimeZoneUtil();
	private TimeZone timezone = null;
	private String mgrTimeZone = "";
	private String snowEventAPITimezone = "";
	private String authType = "basic";
	private String accessToken = "";
	private String token_type = "";
	private String expires_in = "";
	/**
	 * Milliseconds-based deadline for the cached token. getAccessToken reuses the token only while
	 * the current time is strictly before this value.
	 */
	private Date accessTokenExpiryTime = new Date();
	String client_id = "";
	String client_secret = "";
	String grant_type = "";
	/**
	 * Applied three ways: connection-request, connect and socket timeouts on each request, and
	 * connection and socket timeouts on the client. setGlobalValues overwrites it in seconds times
	 * 1000.
	 */
	int CONNECTION_TIMEOUT_MS = 30000; // by default 30 seconds
	
	/**
	 * Catches every Throwable, so construction never fails and a bad settings table only leaves
	 * fields at their defaults.
	 */
	public SNOWITOMIntegrator(Hashtable settings) {
		try {
			// Starting the expiry three minutes in the past makes the first getAccessToken call
			// fetch a token instead of returning early.
			this.accessTokenExpiryTime = new Date(new Date().getTime() - 3 * 60  * 1000); // 3 minutes before current time
			this.gson = new GsonBuilder().setPrettyPrinting().create();
			setGlobalValues(settings);
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public void updateInitParams(Hashtable settings) {
		// Re-reads the whole settings table. Any key now absent falls back to the same defaults as
		// on first load, and is not kept from before.
		setGlobalValues(settings);
	}
	
	/**
	 * Reads every setting in one pass. Order matters in two places. The timeout is computed before
	 * getAccessToken runs, so the token request uses the configured timeout. The token fetch
	 * happens before the proxy keys are read, so that fetch sees the proxy flags as they stood
	 * before this call.
	 */
	public void setGlobalValues(Hashtable settings) {
		serviceNowInstanceUrl = (String) settings.get("url");
		serviceNowInstancePort = (String) settings.get("port");
		title_Format = (String) settings.get("ticketTitleFormat");
		descriptionFormat = (String) settings.get("DescriptionFormat");
		logFileName = "SNOWITOM_log";
		logMaxSize = (String) settings.get("logMaxSize");//Optional
		logMaxFiles = (String) settings.get("logMaxFiles");//Optional
		serviceNowUser = (String) settings.get("user");
		serviceNowPassword = (String) settings.get("password");
		eventSource = (String) settings.get("eventSource");
		eventClass = (String) settings.get("eventClass");
		typeParamVal = (String)settings.get("typeParamVal");
		String enableDetailedLogtext = (String)settings.get("enableDetailedLog");
		
		String eG_TimeOut = (String)settings.get("timeout");
		
		String nickFlagTxt="no";
		// showComponentNickNameInNodeField defaults to "no" when the key is missing. Only a
		// case-insensitive "yes" turns it on below.
		if(settings !=null && settings.containsKey("showComponentNickNameInNodeField")) {
			nickFlagTxt = (String) settings.get("showComponentNickNameInNodeField");
		}
		
		//Network Timeout configuration values
		if(StringUtils.isNull(eG_TimeOut)) {
			// Falls back first to the inherited timeoutVal, then to "30". So an empty "timeout"
			// key with no inherited value gives 30 × 1000 = 30000 ms.
			if(StringUtils.isNull(timeoutVal)) {//default value 30sec
				timeoutVal = "30";
			}
			eG_TimeOut = timeoutVal;			
		}
		
		//Connection timeout
		if (eG_TimeOut != null && !eG_TimeOut.equals("")) {
			// For "20" this gives 20000 ms. A non-numeric value is caught and leaves
			// CONNECTION_TIMEOUT_MS at whatever it held before.
			try {
				CONNECTION_TIMEOUT_MS = Integer.parseInt(eG_TimeOut) * 1000;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		//ServiceNow event API timezone
		snowEventAPITimezone = (String)settings.get("Timezone");
		// The event API timezone defaults to GMT. getTicketData converts alert times from the
		// manager zone into this zone.
		if(StringUtils.isNull(snowEventAPITimezone)) {
			snowEventAPITimezone = "GMT";
		}
		
		//detailed log flag
		if(enableDetailedLogtext!=null && enableDetailedLogtext.equalsIgnoreCase("yes")) {
			this.isEnableDetailedLog = true;
		}else {
			this.isEnableDetailedLog = false;
		}
		
		if(nickFlagTxt!=null && nickFlagTxt.equalsIgnoreCase("yes")) {
			showCompNickOnlyInNodeField = true;
		}else {
			showCompNickOnlyInNodeField = false;
		}
		this.customPayloadFields_ht=getCustomPayloadFields();
		
		// A missing or blank ServiceURL reverts to the default JSON v2 event path. It is appended
		// directly to the instance URL when requests are built.
		this.serviceURL = (String)settings.get("ServiceURL");
		this.Header_WantSessionDebugMessages = (String)settings.get("X-WantSessionDebugMessages");
		
		if(serviceURL == null || serviceURL.trim().length() == 0){
			serviceURL = "/api/global/em/jsonv2";
		}
		
		if(Header_WantSessionDebugMessages != null && Header_WantSessionDebugMessages.trim().equalsIgnoreCase("true")){
			WantSessionDebugMessages = "true";
		}else{
			WantSessionDebugMessages = "false";
		}
		
		//oAuth2.0
		this.authType = (String)settings.get("authType");
		// Any value other than a case-insensitive "oauth2.0" is treated as basic, and connect then
		// attaches username/password credentials.
		if(StringUtils.isNull(authType)) {
			authType = "basic";
		}
		
	    if(this.authType != null && this.authType.equalsIgnoreCase("oauth2.0")) {
	    	client_id = (String)settings.get("client_id");
			client_secret = (String)settings.get("client_secret");
			grant_type = (String)settings.get("grant_type");
			
			// Runs at configuration time, but getAccessToken returns early while a previously
			// fetched token has not expired.
			getAccessToken();
	    }
	    
		
		isProxy = (String) settings.get("isProxyEnabled");
		// When the proxy is off, the old proxy host, port and credentials stay in their fields but
		// are ignored because isProxyEnabled is false.
		if (isProxy != null && isProxy.trim().equalsIgnoreCase("yes")) {
			isProxyEnabled = true;
			proxyHostName = (String) settings.get("proxyHostName");
			proxyPort = (String) settings.get("proxyPort");
			isProxyAuthenticated = (String) settings.get("isProxyAuthenticated");
			if (isProxyAuthenticated != null && isProxyAuthenticated.trim().equalsIgnoreCase("yes")) {
				isProxyAuth = true;
				proxyUserName = (String) settings.get("proxyUserName");
				proxyPassword = (String) settings.get("proxyPassword");
			}else{
				isProxyAuth = false;
			}
		}else{
        	isProxyEnabled = false;
        }
		
		String origString = serviceNowUser + ":" + serviceNowPassword;
		// The basic-auth header value is the Base64 of "user:password" encoded as UTF-8.
		encodedAuth = new String( Base64.encodeBase64(origString.getBytes(Charset.forName("UTF-8"))) );
		
		//Event serverity values
		this.normalPriorityValue = (String)settings.get("impactValueForNormal");
		this.criticalPriorityValue = (String)settings.get("impactValueForCritical");
		this.majorPriorityValue = (String)settings.get("impactValueForMajor");
		this.minorPriorityValue = (String)settings.get("impactValueForMinor");
		
		String titleLength = (String)settings.get("titleLength");
		String descriptionLength = (String)settings.get("descriptionLength");
		// Empty or missing lengths default to 160 and 4000. A non-numeric value is caught below
		// and falls back to the same numbers.
		if(titleLength == null || titleLength.length() == 0){
			titleLength = "160";
		}
		if(descriptionLength == null || descriptionLength.length() == 0){
			descriptionLength = "4000";
		}
		
		try {
			this.MAX_TITLE_LENGTH = Integer.parseInt(titleLength);
		}catch(NumberFormatException e) {
			this.MAX_TITLE_LENGTH = 160;
		}
		try {
			this.MAX_DESC_LENGTH = Integer.parseInt(descriptionLength);	
		}catch(NumberFormatException e) {
			this.MAX_DESC_LENGTH = 4000;
		}
		
		try {
			EgDateInfo	egDateInfo=new EgDateInfo();                                       
			timezone = egDateInfo.getRealTimeZone();  
			boolean isJava7 = false;
			// Class.forName throws when the class is absent, so isJava7 is true whenever it loads.
			// Otherwise the catch below skips the rest of the block, and mgrTimeZone keeps its
			// earlier value.
			Class javaZoneInfo = Class.forName("sun.util.calendar.ZoneInfo");
			if(javaZoneInfo != null)
				isJava7 = true;
			
			if(isJava7) {
				SimpleTimeZone timezoneInfo = null;
				// Rebuilds the zone as a SimpleTimeZone with only the raw offset and ID. The
				// replacement carries no daylight-saving rules.
				timezoneInfo = new SimpleTimeZone(timezone.getRawOffset(), timezone.getID());
				timezone = timezoneInfo;
			}
			
			// This ID is the source zone that getTicketData passes to convertTimeZone.
			mgrTimeZone = timezone.getID();
			
		} catch (Throwable e) {
			
			System.out.println("Error: Exception in setGlobalValues() method -SNOWITOMIntegrator.java ");
			e.printStackTrace();
		}
		
		
		
		
	}
	
	/**
	 * Sends the problem details to ServiceNow as an event.
	 */
	@Override
	public String createTicket(Object[] ticketFields) throws IOException {
		String ticketId = "";
		
		// Fixed positions in ticketFields: 0 priority, 2 service, 3 component type, 4 component
		// name, 5 layer, 6 description, 9 the id returned on success, 15 test, 16 measure, 17
		// info, 19 last measured value. The array must have at least 20 entries.
		String priority = (String)ticketFields[0];
		String service = (String)ticketFields[2];
		String compType = (String)ticketFields[3];
		String compName = (String)ticketFields[4];
		String layerName = (String)ticketFields[5];
		String pblemDesc =(String)ticketFields[6];
		String companyId = (String)ticketFields[9];
		String testName=(String)ticketFields[15];
		String metricName=(String)ticketFields[16];
		String infoVal=(String)ticketFields[17];
		String lstMsrValue=(String)ticketFields[19];
		
		HttpPost httpPost = null;
		UsernamePasswordCredentials credentials = null;
		try{
			
			JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            // The endpoint takes a "records" array. Each call sends exactly one record, built by
            // getTicketData.
            array.add(getTicketData(ticketFields));
            
            json.put("records", array);
            
            String myJson = json.toString();
			
            if(logEnabled && isEnableDetailedLog) {
            	for(int i=0; i<ticketFields.length; i++){
            		sop("probDetails["+i+"] :: "+ticketFields[i]);               
            	}
            	
            	// The compact payload is re-parsed only so Gson can pretty-print it for the log.
            	sop("INFO: Create Ticket - Request Json : " + gson.toJson(JSONObject.fromObject(myJson)));
            	sop("INFO: Create Ticket - Request Url : "+ serviceNowInstanceUrl+serviceURL);
            	sop("INFO: Create Ticket - CONNECTION_TIMEOUT_MS : "+ CONNECTION_TIMEOUT_MS);
            }
           
            RequestConfig rb = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS).setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
            //Send Post
            HttpPost post = new HttpPost(serviceNowInstanceUrl + serviceURL);

            post.setConfig(rb);

            post.setHeader("Accept","application/json");
            post.setHeader("Content-Type","application/json");
            
            // Asks for session debug messages in the response JSON
            post.setHeader("X-WantSessionDebugMessages",WantSessionDebugMessages);
              
            
            
            // The token is refreshed before connect. getAccessToken builds and shuts down its own
            // client, so connect must come after it to get a usable client.
            if(this.authType != null && this.authType.equalsIgnoreCase("oauth2.0")) {
            	getAccessToken();
                post.setHeader("Authorization", "Bearer " + accessToken);
            }
            
            StringEntity params = new StringEntity(myJson,"UTF-8");

            post.setEntity(params);
            connect();
            HttpResponse respProb = null;
            // In proxy mode connect has set targetHost and the default proxy. Otherwise the
            // absolute URL in the request decides the host.
            if(isProxyEnabled){
				respProb = client.execute(targetHost, post);
			}else{
				respProb = client.execute(post);
			}
			int status = respProb.getStatusLine().getStatusCode();
			// The whole body is read line by line and joined without line breaks, which is enough
			// for the JSON parser.
			BufferedReader reader = new BufferedReader(new InputStreamReader( respProb.getEntity().getContent(), Charset.forName("UTF-8")));
			String inputLine = "";
			StringBuffer response = new StringBuffer();

			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine);
			}
			if(reader != null)
				reader.close();
			if(logEnabled && isEnableDetailedLog) {
				sop("INFO: Create Ticket - response status code : "+status);
				
				if (response != null){
					sop("INFO: Create Ticket - Response Json : "+response.toString());
		        }
			}
			
			// Only 200 or 201 is treated as accepted. A ticket id is returned only if the parsed
			// "result" object also contains the "Default Bulk Endpoint" key.
			if(status == HttpStatus.SC_CREATED || status == HttpStatus.SC_OK){
				
				if(response!=null) {
					JSONObject respJson = new JSONObject();
					JSONTokener jt = new JSONTokener(response.toString());
					// Keeps the last top-level value in the body. If that value is not a JSON
					// object, the cast throws and the Throwable handler below logs it, leaving
					// ticketId empty.
					while (jt.more()) {
			            respJson = (JSONObject) jt.nextValue();
			        }
					if(respJson != null && !respJson.isEmpty()) {
						JSONObject jsonObj = (JSONObject)respJson.get("result");
						if(jsonObj != null && !jsonObj.isEmpty()) {
							if(jsonObj.containsKey("Default Bulk Endpoint")) {
								// The id handed back is the value at index 9 of ticketFields, not
								// anything taken from the response.
								ticketId = companyId;
								if(logEnabled) {
		                            sop("INFO : Ticket has been created successfully. Ticket details: Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
		                        }
								
							}else {
								if(jsonObj != null && logEnabled) {
		                            sop("INFO: Create Ticket - Response status: "+ status+" Response Data: "+jsonObj.toString());
		                        }
							}
						}else {
							if(response != null) {
								if(logEnabled) {
		                            sop("INFO: Create Ticket - Response status: "+ status+ " Response Data: "+response.toString());
		                        }
								
							}else {
								sop("INFO: Create Ticket - Response status: "+ status);
							}
							
						}
					}
				}
				
			}
			else if(status == HttpStatus.SC_UNAUTHORIZED){
				if(logEnabled) {
					sop("ERROR : Failed while creating ticket..Please enter valid ServiceNow credentials. Ticket details: Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
				}
				
			}else if(status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED){
				if(logEnabled) {
					sop("ERROR : Failed while creating ticket..Please enter valid proxy credentials. Ticket details: Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
				}
			}else {
				if(logEnabled) {
					sop("ERROR : Failed while creating ticket.."+(response!=null?response.toString():"")+ " Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
		        }
				
			}
			
		} catch (HttpHostConnectException em) {
			em.printStackTrace();
			if(logEnabled) {
				sop("ERROR : Failed while creating ticket... "+em.getMessage());
			}
			
		} catch (Throwable t) {
			if(logEnabled) {
				sop("ERROR : Failed while creating ticket... Error Message : "+t.getMessage()+" Exception Details : "+getStackTraceAsString(t));
			}
			t.printStackTrace();
		} finally {
			httpPost = null;
			credentials = null;
			if(client != null) {
				client.getConnectionManager().shutdown();
			}	
	    	client = null;
	    }
		// An empty string means the event was not confirmed: a failed status, a missing "Default
		// Bulk Endpoint" key, or an exception.
		return ticketId;
	}

	
	/**
	 * Sends updated problem details to ServiceNow as an event.
	 */
	@Override
	public boolean updateTicket(String ticketId, Object[] ticketFields) throws IOException {
		// Returns true only on the same confirmation rule as createTicket. Status 204 is also
		// accepted here, but with an empty body no "result" is parsed, so it still yields false.
		boolean returnValue = false;
		HttpPost httpPost = null;
		UsernamePasswordCredentials credentials = null;
		String priority = (String)ticketFields[0];
		String service = (String)ticketFields[2];
		String compType = (String)ticketFields[3];
		String compName = (String)ticketFields[4];
		String layerName = (String)ticketFields[5];
		String pblemDesc =(String)ticketFields[6];
		String companyId = (String)ticketFields[9];

		String testName=(String)ticketFields[15];
		String metricName=(String)ticketFields[16];
		String infoVal=(String)ticketFields[17];
		String lstMsrValue=(String)ticketFields[19];
		try{
			JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            array.add(getTicketData(ticketFields));
            json.put("records", array);
            
            String myJson = json.toString();
            
            // Posts to the same endpoint as createTicket. The ticketId argument shows up only in
            // the generic failure log.
            String updateMethodUrl = serviceNowInstanceUrl+serviceURL;
            if(logEnabled && isEnableDetailedLog) {
            	sop("INFO: Update Ticket - Request : " + gson.toJson(JSONObject.fromObject(myJson)));
            	sop("updateMethodUrl---->" +updateMethodUrl);
            	sop("CONNECTION_TIMEOUT_MS---->" +CONNECTION_TIMEOUT_MS);
            }
           
            RequestConfig rb1 = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS).setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS).build();

			HttpPost post = new HttpPost( updateMethodUrl );            
			post.setConfig(rb1);
            
			post.addHeader("Accept","application/json");
            post.addHeader("Content-Type","application/json");
            
            post.addHeader("X-WantSessionDebugMessages",WantSessionDebugMessages);
            
            StringEntity params = new StringEntity(myJson,"UTF-8");

            post.setEntity(params);
            
            
            // Set after the entity but still before connect, for the same reason as in
            // createTicket: the token fetch discards its own client.
            if(this.authType != null && this.authType.equalsIgnoreCase("oauth2.0")) {
            	getAccessToken();
                post.setHeader("Authorization", "Bearer " + accessToken);
            }
                   
            connect();
            HttpResponse respProb = null;
            if(isProxyEnabled){
				respProb = client.execute(targetHost, post);
			}else{
				respProb = client.execute(post);
			}
			int status = respProb.getStatusLine().getStatusCode();
			BufferedReader reader = new BufferedReader(new InputStreamReader( respProb.getEntity().getContent(), Charset.forName("UTF-8")));
			String inputLine = "";
			StringBuffer response = new StringBuffer();

			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine);
			}
			if(reader != null)
				reader.close();
			
			if(logEnabled && isEnableDetailedLog) {
				sop("INFO: Update Ticket - status code : "+status);
				if (response != null){
					sop("INFO: Update Ticket - Response Json : "+response.toString());
		        }
			}
			
			if(status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED || status == HttpStatus.SC_NO_CONTENT){
	           
				if(response!=null) {
					JSONObject respJson = new JSONObject();
					JSONTokener jt = new JSONTokener(response.toString());
					while (jt.more()) {
			            respJson = (JSONObject) jt.nextValue();
			        }
					if(respJson != null && !respJson.isEmpty()) {
						JSONObject jsonObj = (JSONObject)respJson.get("result");
						if(jsonObj != null && !jsonObj.isEmpty()) {
							if(jsonObj.containsKey("Default Bulk Endpoint")) {
								// Assigns only the local parameter, so the caller's id does not
								// change.
								ticketId = companyId;
								returnValue = true;
								if(logEnabled) {
		                            sop("INFO : Ticket has been updated successfully. Ticket details: Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
		                        }
								
							}else {
								if(response != null && logEnabled) {
		                            sop("INFO : update Ticket- Response status: "+ status+ " Response Data: "+response.toString());
		                        }
							}
						}else {
							if(response != null) {
								if(logEnabled) {
		                            sop("INFO : update Ticket- Response status: "+ status+ " Response Data: "+response.toString());
		                        }
								
							}else {
								sop("INFO : update Ticket - Response status: "+ status);
							}
							
						}
					}
				}
				
				
	        }
			else if(status == HttpStatus.SC_UNAUTHORIZED){
				if(logEnabled) {
					sop("ERROR : Failed to update Ticket... Please enter valid ServiceNow credentials. Ticket details: Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
				}
			}else if(status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED){
				if(logEnabled) {
					sop("ERROR : Failed to update Ticket... Please enter valid proxy credentials. Ticket details: Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
				}
			}else {
				if(logEnabled) {
					// Unlike the create path, this message includes the ticket id that was passed
					// in.
					sop("ERROR : Failed to update Ticket.. Error Message: "+response.toString()+" Details-> SYS ID : "+ticketId+" Priority : "+priority +" Component Type : "+compType+" Component name : "+compName +" Layer : "+layerName+" Problem Description : "+pblemDesc+" Last Measure Value : "+lstMsrValue);
				}
			}
			
		} catch (HttpHostConnectException em) {
			if(logEnabled) {
				sop("ERROR : Failed to update Ticket..  "+em.getMessage());
			}
		} catch (Throwable t) {
			if(logEnabled) {
				sop("ERROR : Failed to update Ticket..  Error Message : "+t.getMessage()+" Exception Details : "+getStackTraceAsString(t));
			}
			t.printStackTrace();
		} finally {
			httpPost = null;
			credentials = null;
			if(client != null) {
				client.getConnectionManager().shutdown();
			}
			client = null;
			
	    }
		return returnValue;
	}

	/**
	 * Manual driver: one create, then three updates five seconds apart, using an empty settings
	 * table so every setting takes its default.
	 */
	public static void main(String[] args) {
		// create ticket
		try{
			Hashtable settings =new Hashtable();
			SNOWITOMIntegrator sni = new SNOWITOMIntegrator(settings);
			
			String tid = sni.createTicket(new Object[]{"Major","eGWebsite","8","Apache Web", "eg:9783", "Network","Network Down",new HashSet(),"12/04/2014 17:03"});
			
			// update ticket
		
			Thread.sleep(5000);
			sni.updateTicket(tid, new Object[]{"Critical","eGWebsite","8","Apache", "eg:9783", "Network","Network Down",new HashSet(),"12/04/2014 17:13"});
			
			Thread.sleep(5000);
			sni.updateTicket(tid, new Object[]{"minor","eGWebsite","8","Apache", "eg:9783", "Network","Network Down",new HashSet(),"12/04/2014 17:23"});
			Thread.sleep(5000);
			sni.updateTicket(tid, new Object[]{"minor","eGWebsite","8","Apache", "eg:9783", "Network","Network Down",new HashSet(),"12/04/2014 17:33"});
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Builds the client only when none exists. It splits the configured URL into scheme and host,
	 * picks the SSL connection manager for https, scopes basic credentials to host and port, and
	 * adds proxy routing and timeouts. Failures are printed and leave client as it was, possibly
	 * null.
	 */
	private void connect() {
		try{	
			if (client == null) {
				
				
				UsernamePasswordCredentials loginCredentials = null;
				if(authType != null && authType.equalsIgnoreCase("basic")) {	
					 loginCredentials = new UsernamePasswordCredentials(serviceNowUser, serviceNowPassword);
				}
			
				String scheme = "https";
				String host = this.serviceNowInstanceUrl;
				int port = 443;
				// The port defaults to 443 whatever the scheme. A non-numeric port is logged and
				// the default is kept.
				if (serviceNowInstancePort != null && !serviceNowInstancePort.equals("")) {
					try {
						port = Integer.parseInt(serviceNowInstancePort);
					} catch (NumberFormatException e) {
						if (logEnabled) {
							sop("Error: serviceNow Instance Port should be Number. Given serviceNow Instance Port is "+ serviceNowInstancePort);
						}
					}
				}

				if (host != null && host.indexOf(":") > 0 && host.length() > host.indexOf(":") + 3) {
						scheme = host.substring(0, host.indexOf(":"));
						host = host.substring(host.indexOf(":") + 3);

				}
				
				if (scheme != null && scheme.equalsIgnoreCase("https")) {
					ClientConnectionManager cm = doTheSsl();
					// If the SSL setup failed and returned null, a default client is used instead.
					if (cm != null) {
						client = new DefaultHttpClient(cm);
					} else {
						client = new DefaultHttpClient();
					}
				} else {
					client = new DefaultHttpClient();
				}
				
				
				if(authType != null && authType.equalsIgnoreCase("basic")) {	
					// Credentials are scoped to the parsed host and port, so they are offered only
					// to that target, not to the proxy.
					client.getCredentialsProvider().setCredentials(new AuthScope(host, port), loginCredentials);
				}
				
			
				if (isProxyEnabled) {
					
					UsernamePasswordCredentials credentials  = null;
					
					// Only the proxy path sets targetHost. The execute calls use it whenever
					// isProxyEnabled is true.
					targetHost = new HttpHost(host, port, scheme);
					// Stays 0 when proxyPort is empty or not a number.
					int proxPort = 0;
					
					if (proxyPort != null && !proxyPort.equals("")) {
						try {
							proxPort = Integer.parseInt(proxyPort);
						} catch (NumberFormatException e) {
							if (logEnabled) {
								sop("Error: Proxy port should be number. Given proxy port is "+ proxyPort);
							}
						}
					}
					
					if (proxyHostName != null && proxyHostName.indexOf(":") > 0 && proxyHostName.length() > proxyHostName.indexOf(":") + 3) {
						proxyHostName = proxyHostName.substring(proxyHostName.indexOf(":") + 3);

					}
					
					HttpHost proxy =  new HttpHost(proxyHostName, proxPort);
					 client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					
					 if(isProxyAuth){
							credentials = new UsernamePasswordCredentials(proxyUserName, proxyPassword);
							client.getCredentialsProvider().setCredentials(
									new AuthScope(proxyHostName, proxPort),
									credentials);
						}
				}
				// Connection and socket timeouts for the client
				
				HttpParams params = client.getParams();
				HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
				HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_MS);

				
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Returns a single-connection manager with https on 443 through an SSL socket factory and
	 * plain http on 80. On any setup exception it returns null, and connect then falls back to a
	 * default client.
	 */
	private ClientConnectionManager doTheSsl() {
		SingleClientConnManager cm = null;
		try {
			SSLContext ctx = SSLContext.getInstance("SSL");

			// Default trust managers, so the server certificate is verified
			ctx.init(null, null, new SecureRandom());

			SSLSocketFactory sf = new SSLSocketFactory(ctx);
			Scheme httpsScheme = new Scheme("https", 443, sf);
			SchemeRegistry sr = new SchemeRegistry();
			sr.register(httpsScheme);

			Scheme httpScheme = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
			sr.register(httpScheme);

			cm = new SingleClientConnManager(sr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cm;

	}
	
	/**
	 * Maps one alert's fields to one event record. The priority name picks the configured
	 * severity, the creation time is converted between zones and reformatted, the type template is
	 * expanded, and the extra fields are packed into a quoted JSON string in additional_info.
	 */
	private JSONObject getTicketData(Object[] ticketFields){
		String priority = (String)ticketFields[0];
		// Index 1 is the zone and index 7 the creation time in "MM/dd/yyyy HH:mm". Index 18 is the
		// message key suffix, and index 20 is read only when present.
		String zone = (String)ticketFields[1];
		String service = (String)ticketFields[2];
		String compType = (String)ticketFields[3];
		String compName = (String)ticketFields[4];
		String layerName = (String)ticketFields[5];
		String pblemDesc =(String)ticketFields[6];
		String creationTime = (String)ticketFields[7];
		String testName=(String)ticketFields[15];
		String metricName=(String)ticketFields[16];
		String infoVal=(String)ticketFields[17];
		String messageKey=(String)ticketFields[18];
		String lstMsrValue=(String)ticketFields[19];
		if(StringUtils.isNull(lstMsrValue)) {
			lstMsrValue = "-";
		}
		String informationVal ="";
		String severity = "";
		String state ="New";
		// Critical, Major and Minor map to their configured severities with state "New". Normal
		// maps to its severity with state "Closing". Any other or empty priority sends an empty
		// severity with state "New".
		if(!StringUtils.isNull(priority)) {
			if(priority.equalsIgnoreCase("Critical")){
				severity = criticalPriorityValue;
			}else if(priority.equalsIgnoreCase("Major")){
				severity = majorPriorityValue;
			}else if(priority.equalsIgnoreCase("Minor")){
				severity = minorPriorityValue;
			}else if(priority.equalsIgnoreCase("Normal")){
				severity = normalPriorityValue;
				state ="Closing";
				
			}
		}
		
		JSONObject resourceData= new JSONObject();
		JSONObject obj = new JSONObject();
		
		// Zone and Service are left out when empty or "-". The other additional_info keys are
		// always written, even when their value is null.
		if(!StringUtils.isNull(zone) && !zone.equals("-")) {
			obj.put("Zone", zone);
		}
		
		if(!StringUtils.isNull(service) && !service.equals("-")) {
			obj.put("Service", service);
		}
		obj.put("Component_Type", compType);
		if(showCompNickOnlyInNodeField) {
			obj.put("Component_Name", compName);
		}
		obj.put("Layer", layerName);
		obj.put("Last_Measure", lstMsrValue);
		
		
		// Detailed diagnosis value, when supplied
		String ddValue="";
		if(ticketFields!=null && ticketFields.length>20 ){
			ddValue=(String)ticketFields[20];
		}
		if(!StringUtils.isNull(ddValue))
			obj.put("DD",ddValue);
		if(infoVal!=null)	
		{
			// A bare "+" becomes "-". Otherwise everything up to and including the first "+" is
			// dropped, so "a+b" becomes "b". This cleaned value feeds resource, type and
			// message_key.
			if(infoVal.equals("+"))
				infoVal="-";
			else {
				int index=infoVal.indexOf("+");
				if(index>-1) {
					infoVal=infoVal.substring(index+1);
				}
			}
		}
		try {
			// Converts from the manager zone to the API zone in the input pattern, then reformats
			// to "yyyy-MM-dd HH:mm:ss". If either step throws, creationTime is sent exactly as it
			// arrived.
			String convertedTime = timeZoneUtil.convertTimeZone(creationTime, "MM/dd/yyyy HH:mm", this.mgrTimeZone, this.snowEventAPITimezone);
			creationTime = sdfout.format(sdfin.parse(convertedTime));
			
		}catch(Exception e) {
			if(logEnabled) {
				sop("ERROR: Exception in getTicketData method -SNOW ITOMIntegrator.java-->" + e);
			}
			e.printStackTrace();
		}
		
		String type = this.typeParamVal;
		// Each $ placeholder is replaced only when present in the template. With no template
		// configured, the test name becomes the type.
		if(!StringUtils.isNull(type)) {
			if(type.indexOf("$cname") > -1) {
				type = replace(type, "$cname", compName);
			}
			if(type.indexOf("$ctype") > -1) {
				type = replace(type, "$ctype", compType);
			}
			if(type.indexOf("$service") > -1) {
				type = replace(type, "$service", service);
			}
			if(type.indexOf("$prior") > -1) {
				type = replace(type, "$prior", priority);
			}
			if(type.indexOf("$layer") > -1) {
				type = replace(type, "$layer", layerName);
			}
			if(type.indexOf("$test") > -1) {
				type = replace(type, "$test", testName);
			}
			if(type.indexOf("$info") > -1) {
				// After the cleanup above, infoVal can no longer be "+", so the "-" fallback here
				// applies only when infoVal is null.
				String infoVal_temp = "-";
				if( infoVal != null && !(infoVal.trim().equals("+"))) {
					infoVal_temp = infoVal;
				}
				type = replace(type, "$info", infoVal_temp);
			}
			if(type.indexOf("$measure") > -1) {
				type = replace(type, "$measure", metricName);
			}
			if(type.indexOf("$pdesc") > -1) {
				type = replace(type, "$pdesc", pblemDesc);
			}
		}else {
			type = testName;
		}
		
		String newCompname = compName;
		// With the nickname flag on, node keeps only the text before the first colon, so "eg:9783"
		// becomes "eg". Otherwise the full name is sent.
		if(showCompNickOnlyInNodeField && compName!=null)
		{
			int i=newCompname.indexOf(":");
			if(i>-1)
				newCompname=newCompname.substring(0,i);
		}
		
		resourceData.put("source", this.eventSource);
		resourceData.put("event_class", this.eventClass);
		resourceData.put("resource", infoVal);
		resourceData.put("node", newCompname);
		resourceData.put("metric_name", metricName);
		resourceData.put("type", type);
		resourceData.put("severity", severity);
		resourceData.put("time_of_event", creationTime);
		resourceData.put("description", pblemDesc);
		// Joins source, full component name, test, info, measure and index-18 key with colons.
		// Alerts that share all six values produce the same key.
		resourceData.put("message_key", this.eventSource+":"+compName+":"+testName+":"+infoVal+":"+metricName+":"+messageKey);
		// The JSON object is wrapped in literal double quotes, so the value sent is a quoted
		// string rather than a nested object.
		resourceData.put("additional_info", "\""+obj.toString()+"\"");
		resourceData.put("resolution_state", state);
		
		 
		return resourceData;
	}
	
	/**
	 * Returns at once while the cached token is still valid. Otherwise it posts the client and
	 * user credentials as a form to "/oauth_token.do". On 200 or 201 it stores the token and an
	 * expiry of now plus expires_in seconds. On any failure the fields are left unchanged, so the
	 * next call tries again.
	 */
	public void getAccessToken() {
		Date currentDate = new Date();
		
		// Use current access token if valid
		if(currentDate.getTime()<accessTokenExpiryTime.getTime()) {			
			return;
		}
		
		HttpPost httpPost = null;
		UsernamePasswordCredentials credentials = null;
		try {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("client_id", client_id));
			params.add(new BasicNameValuePair("client_secret", client_secret));
			params.add(new BasicNameValuePair("grant_type", grant_type));
			// The user and password settings are sent alongside the client id and secret, whatever
			// grant_type is configured.
			params.add(new BasicNameValuePair("username", serviceNowUser));
			params.add(new BasicNameValuePair("password", serviceNowPassword));
			
			RequestConfig rb = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS).setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
			HttpPost post = new HttpPost(serviceNowInstanceUrl + "/oauth_token.do"); 
			post.setHeader("Accept","application/json");
			post.setConfig(rb);
			UrlEncodedFormEntity entity = new  UrlEncodedFormEntity(params);
	
			post.setEntity(entity);
			connect();
			HttpResponse respProb = null;
			if(isProxyEnabled){
				respProb = client.execute(targetHost, post);
			}else{
				respProb = client.execute(post);
			}			
			
			int status = respProb.getStatusLine().getStatusCode();
			BufferedReader reader = new BufferedReader(new InputStreamReader( respProb.getEntity().getContent(), Charset.forName("UTF-8")));
			String inputLine = "";
			StringBuffer response = new StringBuffer();

			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine);
			}
			
			
			if(status == HttpStatus.SC_CREATED || status == HttpStatus.SC_OK){
				if(response != null){
					JSONObject jsonObj = new JSONObject();
					JSONTokener jt = new JSONTokener(response.toString());
					while (jt.more()) {
			            jsonObj = (JSONObject) jt.nextValue();
			        }
					if(jsonObj != null && !jsonObj.isEmpty()){
						if(jsonObj != null && !jsonObj.isEmpty()){
							this.accessToken = (String) (jsonObj.get("access_token"));
							this.token_type = (String) (jsonObj.get("token_type"));
							
							// The parser is expected to return expires_in as an Integer. For 1800
							// the expiry becomes now plus 1,800,000 ms. A non-integer value throws
							// and is logged by the Throwable handler.
							Integer expiresInSecs = (Integer)(jsonObj.get("expires_in"));
							
							long updatedTime = System.currentTimeMillis() + Long.parseLong(expiresInSecs.toString())*1000;
							this.accessTokenExpiryTime = new Date(updatedTime);
							
							// Logged through sop without the logEnabled check used elsewhere.
							sop("Access token expires in ---->"+this.accessTokenExpiryTime);
							
						}
					}
				}
				
				
			}else if(status == HttpStatus.SC_UNAUTHORIZED){
				if(logEnabled) {
					sop("ERROR : Failed to get access token . Response status---->"+status);
				}			
				
			}else if(status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED){
				if(logEnabled) {
					sop("ERROR : Failed to get access token . Response status---->"+status);
				}			
			}else {
				if(logEnabled) {
					sop("ERROR : Failed to get access token . Response status---->"+status);
				}			
			} 
			
		}catch (HttpHostConnectException em) {
			if(logEnabled) {
				sop("ERROR : Failed to get access token . "+em.getMessage());
			}			
		} catch (Throwable t) {
			if(logEnabled) {
				sop("ERROR : Failed to get access token . Error Message : "+t.getMessage()+" Exception Details : "+getStackTraceAsString(t));
			}			
			System.out.println("Failed to get access token . "+t.getMessage());
			t.printStackTrace();
		}
		finally {
			httpPost = null;
			credentials = null;
			// The client is torn down here as well. That is why callers run this method before
			// their own connect.
			if(client != null) {
				client.getConnectionManager().shutdown();
			}
			
			
			client = null;
	    }
		
		
		
	}
	
	/**
	 * Joins each stack frame's text with "; ", with no separator before the first frame. An empty
	 * trace gives "", and any failure falls back to the throwable's own toString.
	 */
	public String getStackTraceAsString(Throwable t){
		String stackTraceAsString = "";
		try{
		    StackTraceElement[] stTraceElArr =   t.getStackTrace(); 
		    for(int count=0; count< stTraceElArr.length; count++){
		    	if(count != 0){
		    		stackTraceAsString += "; " + stTraceElArr[count].toString();
		    	}else{
		    		stackTraceAsString += stTraceElArr[count].toString();
		    	}
		    }
		}catch(Exception e){
			stackTraceAsString = t.toString();
		}
		
		return stackTraceAsString;
		
	}
}
