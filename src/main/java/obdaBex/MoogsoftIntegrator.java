/*
 * Sends monitoring alerts as JSON events by HTTP POST to a configured endpoint, reading each
 * alert's fields from a positional Object array. setGlobalValues loads the endpoint, key,
 * description template, length limits and timeout into fields. createTicket and updateTicket build
 * the same payload: time, source, service, check, description, severity and tags. The description
 * comes from getFormattedData and the check from getMeasureName. Both methods then call connect,
 * which lazily creates the shared client field, and both shut that client down and clear it in
 * their finally blocks, so each post builds a new connection.
 */
package obdaBex;

import com.eg.EgMappingInfo;
import com.egurkha.ini.IniUI;
import com.egurkha.util.DateUtil;
import com.egurkha.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;

public class MoogsoftIntegrator extends TTIntegrationWrapper{

	/**
	 * Target of every POST; connect also reads the scheme prefix of this URL to choose between an
	 * SSL-aware and a plain client.
	 */
	private String apiUrl = null;
	/**
	 * Template with $ placeholders for the description; when null or empty, getFormattedData uses
	 * DefaultDescFormat instead.
	 */
	private String descriptionFormat = null;
	private String apiKey = null;
	private boolean isProxyEnabled = false;
	/**
	 * Each key/value pair here is copied into the "tags" object of every payload.
	 */
	private Hashtable customPayloadFields_ht = null;
	/**
	 * Built for the default language on each config load; getMeasureName uses it to turn test and
	 * measure names into descriptions.
	 */
	private EgMappingInfo mappingInfo = null;
	private String thisLanguage = "";
	/**
	 * Sent as the "source" of every event.
	 */
	private String managerURL = "";
	/**
	 * Fallback description template; it has $prior, $cname, $ctype, $layer and $pdesc but no
	 * $starttime.
	 */
	private String DefaultDescFormat = " Priority :$prior "+" Component : $cname "+" Component "+
	" Type : $ctype "+" Layer : $layer " +" Problem "+ " Description : $pdesc";
	private int MAX_TITLE_LENGTH = 160;
	/**
	 * Descriptions longer than this are cut in getFormattedData; defaults to 4000 and is replaced
	 * by the configured descriptionLength.
	 */
	private int MAX_DESC_LENGTH  = 4000;
	private Hashtable additionalFields_ht = null;
	/**
	 * Created by connect and shut down and set to null at the end of every post.
	 */
	private DefaultHttpClient client = null;
	/**
	 * Defaults to 30 seconds; a configured timeout is given in seconds and multiplied by 1000, so
	 * "45" gives 45000.
	 */
	private int CONNECTION_TIMEOUT_MS = (30 * 1000);

	/**
	 * Any Throwable from loading the config is only printed, so the object can be left with some
	 * fields at their defaults.
	 */
	public MoogsoftIntegrator(Hashtable hashData){
		try{
			setGlobalValues(hashData);
		}catch(Throwable th){
			th.printStackTrace();
		}
	}
	
	/**
	 * Reloads the config; unlike the constructor, exceptions from setGlobalValues reach the caller
	 * here.
	 */
	public void updateInitParams(Hashtable hashData){
		setGlobalValues(hashData);
	}
	
	/** This method is used set global values.
	 * @param hashData
	 */
	public void setGlobalValues(Hashtable hashData) {
		// The language is read first because the mapping object built on the next line depends on
		// it.
		thisLanguage = IniUI.getInstance().getDefaultLanguage();
		mappingInfo = new EgMappingInfo(thisLanguage);
		managerURL = getManagerURL();
		apiUrl = (String)hashData.get("apiUrl");
		descriptionFormat = (String)hashData.get("DescriptionFormat");
		// The log name is fixed; only the log size and file count come from the table.
		logFileName = "Moogsoft_log";
		logMaxSize = (String)hashData.get("logMaxSize");
		logMaxFiles = (String)hashData.get("logMaxFiles");
		apiKey = (String)hashData.get("apiKey");
		customPayloadFields_ht = getCustomPayloadFields();
		additionalFields_ht = getAdditionalFields();
       	String sTitleLength = (String)hashData.get("titleLength");
       	String sDescLength     = (String)hashData.get("descriptionLength");
       	// A missing or empty length falls back to its default here; a non-numeric value falls back
       	// in the catch blocks below.
       	if(sTitleLength == null || sTitleLength.length() == 0)
       		sTitleLength = "160";
       	if(sDescLength == null || sDescLength.length() == 0)
       		sDescLength = "4000";
		try{
			MAX_TITLE_LENGTH = Integer.parseInt(sTitleLength);
		}catch(NumberFormatException e){
			MAX_TITLE_LENGTH = 160;
		}
		try{
			MAX_DESC_LENGTH = Integer.parseInt(sDescLength);
		}catch(NumberFormatException e){
			MAX_DESC_LENGTH = 4000;
		}		
		// timeoutVal is an inherited field and is not taken from hashData here; if it does not
		// parse, the previous timeout is kept.
		if (timeoutVal != null && !timeoutVal.equals("")){
			try {
				CONNECTION_TIMEOUT_MS = 1000*Integer.parseInt(timeoutVal);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/** Method to create ticket in Moogsoft.
	 * @param Object[]
	 * @return String the ticket id passed in the data, or "" when the event was not accepted
	 * @throws Exception
	 */
	public String createTicket(Object[] dataObject)throws Exception {
		// The returned id is the one passed in at index 9; the HTTP failure path and every
		// exception path return "" instead.
		String ticketId = "";
		String strServerKey = "";
		BufferedReader reader = null;
		try{
			JSONObject jsonobj = new JSONObject();
			JSONObject tags = new JSONObject();
			long numdate = 0;
			String strOutMessage = "", strDescription = "";
			// Indexes 0 and 2 to 13 are read and 1 and 10 are not; an array shorter than 14
			// elements fails with an exception, which the catch below turns into "".
			String priority = (String)dataObject[0];
			String componentName = (String)dataObject[2];
			String componentType = (String)dataObject[3];
			String subComponentName = (String)dataObject[4];
			String layer = (String)dataObject[5];
			String problemDesc 	 = (String)dataObject[6];
			String problemDate 	 = (String)dataObject[7];
			String problemTime 	 = (String)dataObject[8];
			ticketId 	 = (String)dataObject[9];
			String measureKey    = (String)dataObject[11];
			@SuppressWarnings("unused")
			String evt_msg 	 	 = (String)dataObject[12];
			@SuppressWarnings("unused")
			String tktGrp 	 	 = (String)dataObject[13];
			// The description is the template filled in by getFormattedData; if that table is null
			// or empty, an empty description is sent.
			Hashtable hashData = getFormattedData(dataObject);
			if(hashData != null && !hashData.isEmpty())
				strDescription =(String)hashData.get("description");
		    // The time is sent only when the date matches the pattern; it is parsed in the JVM's
		    // default time zone into epoch milliseconds.
		    if(DateUtil.validDate(problemDate, "MM/dd/yyyy HH:mm")) {
		    	SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				Date date = formatter.parse(problemDate);
				numdate = date.getTime();
				if(numdate > 0){
					jsonobj.put("time", numdate);
				}
		    }

			// Only a component name that is exactly "-" goes through replace to strip the dash;
			// other names are sent unchanged.
			if (!StringUtils.isNull(componentName) && componentName.equalsIgnoreCase("-")) {
				componentName = replace(componentName, "-", "");
			}
							
			String measureDesc = getMeasureName(measureKey);
			jsonobj.put("source", managerURL);
			jsonobj.put("service", componentName);
			jsonobj.put("check", measureDesc);
			jsonobj.put("description", strDescription);
			// Severity mapping, ignoring case: Critical 5, Major 4, Minor 3, normal 0; any other
			// value, including null, gives 1.
			if(priority != null && priority.equalsIgnoreCase("Critical"))
				jsonobj.put("severity", 5);
			else if(priority != null && priority.equalsIgnoreCase("Major"))
				jsonobj.put("severity", 4);
			else if(priority != null && priority.equalsIgnoreCase("Minor"))
				jsonobj.put("severity", 3);								
			else if(priority != null && priority.equalsIgnoreCase("normal"))
				jsonobj.put("severity", 0);
			else
				jsonobj.put("severity", 1);
			if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()) {
				if(tags != null) {
					Set keys = customPayloadFields_ht.keySet();
					for(Iterator it = keys.iterator(); it.hasNext();){
						String key = (String)it.next();
						tags.put(key, customPayloadFields_ht.get(key));
					}
				}
			}
			// "tags" is always present and is an empty object when no custom fields are
			// configured.
			jsonobj.put("tags", tags);

			String payload = jsonobj.toString();

			// Timeouts are set on the request here, and connect sets the same values on the
			// client's params.
			RequestConfig requestConfig = RequestConfig.
				       custom().
				       setConnectionRequestTimeout( CONNECTION_TIMEOUT_MS ).
				       setConnectTimeout( CONNECTION_TIMEOUT_MS ).
				       setSocketTimeout( CONNECTION_TIMEOUT_MS ).
				       build();
			HttpPost request = new HttpPost(apiUrl);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-Type", "application/json");
			// The key goes in a header named "apiKey".
			request.setHeader("apiKey", apiKey);
			request.setConfig(requestConfig);
			request.setEntity(new StringEntity(payload, "UTF-8"));
			// connect must run before execute, because the previous call's finally block left
			// client null.
			connect();
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The whole body is read before the status check so that error logs can include it;
			// lines are joined without separators.
			reader = new BufferedReader(
			        new InputStreamReader(response.getEntity().getContent()));
			String line = "";
	        StringBuffer buff = new StringBuffer();
			while ((line = reader.readLine()) != null) {
	            buff.append(line);
	        }
			// Only 200, 201 and 202 count as accepted; 401 and 407 get their own log messages, and
			// other statuses log the response body.
			if (status != 201 && status != 200 && status != 202){
				if(status == 401){
					if(logEnabled)
						sop("ERROR : Failed while creating ticket.."+"Please enter valid Moogsoft credentials."+" Ticket details:"+" Priority : "+priority+" Component Type : "+componentType+
							" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
				}else if(status == 407){
					if(logEnabled)
						sop("ERROR : Failed while creating ticket.."+"Please enter valid proxy credentials."+" Ticket details:"+" Priority : "+priority+" Component Type : "+componentType+
								" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
				}else{
					if(logEnabled)
						sop("ERROR : Failed while creating ticket.."+buff.toString()+" Priority : "+priority+" Component Type : "+componentType+
								" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
				}
				// A failed post opens no alert, so no ticket id is returned.
				return "";
			}
			// buff is never null here, so the body is always parsed; only the last JSON value in
			// it is kept, and a value that is not an object fails the cast and ends in the catch.
			if(buff != null){
				JSONObject jsonData = new JSONObject();
				JSONTokener tokener = new JSONTokener(buff.toString());
				while(tokener.more()){
					jsonData = (JSONObject)tokener.nextValue();
				}
				// An empty body leaves jsonData empty, so nothing is logged and the passed-in id
				// is still returned.
				if(jsonData != null && !jsonData.isEmpty()) {
					String status_resp  = (String)jsonData.get("status");
					// A "status" other than success is only logged; the id is still returned.
					if(status_resp.equalsIgnoreCase("success")){
						if(logEnabled)
							sop("INFO : Ticket has been created successfully. Details-"+"> "+" Priority : "+priority+" Component Type : "+componentType+
									" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
					} else {
						if(buff != null) {
							if(logEnabled)
								sop("INFO: Create Ticket - Response status: " + status +" Response Data: " + buff.toString());
						} else sop("INFO: Create Ticket - Response status: " + status);
					}
				}
			}
		}catch(Throwable th){
			// Any failure, including network errors and parse errors, makes the method return "".
			ticketId = "";
			if(logEnabled)
				sop("ERROR : Failed while creating ticket... "+th.getMessage());
			th.printStackTrace();
		}finally{
			// Shutting down the connection manager here frees the connection even after an error
			// and makes connect build a new client on the next call.
			reader = null;
			if(client!=null){
				client.getConnectionManager().shutdown();
			}
			client = null;
		}
		return ticketId;
	}
	
	/** Method to update ticket in Moogsoft.
	 * @param String
	 * @param Object[]
	 * @return boolean
	 * @throws Exception
	 */
	public boolean updateTicket(String ticketId, Object[] dataObject)throws Exception {
		// True only when the HTTP status is accepted and the body's "status" is "success"; an
		// empty body returns false, unlike createTicket.
		boolean success = false;
		BufferedReader reader = null;
		String strDescription = "";
		try{
			// The payload is built exactly as in createTicket and posted to the same apiUrl.
			JSONObject jsonobj = new JSONObject();
			JSONObject tags = new JSONObject();
			long numdate = 0;
			String strCompState = "";
			String priority = (String)dataObject[0];
			String componentName = (String)dataObject[2];
			String componentType = (String)dataObject[3];
			String subComponentName = (String)dataObject[4];
			String layer = (String)dataObject[5];
			String problemDesc 	 = (String)dataObject[6];
			String problemDate 	 = (String)dataObject[7];
			String problemTime 	 = (String)dataObject[8];
			String newstatus 	 = (String)dataObject[9];
			String measureKey    = (String)dataObject[11];
			@SuppressWarnings("unused")
			String evt_msg 		 = (String)dataObject[12];
			@SuppressWarnings("unused")
			String tktGrp 		 = (String)dataObject[13];
			Hashtable hashData = getFormattedData(dataObject);
			if(hashData != null && !hashData.isEmpty())
				strDescription =(String)hashData.get("description");
		    if(DateUtil.validDate(problemDate, "MM/dd/yyyy HH:mm")) {
		    	SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				Date date = formatter.parse(problemDate);
				numdate = date.getTime();
				if(numdate > 0){
					jsonobj.put("time", numdate);
				}
		    }

			if (!StringUtils.isNull(componentName) && componentName.equalsIgnoreCase("-")) {
				componentName = replace(componentName, "-", "");
			}
							
			String measureDesc = getMeasureName(measureKey);
			jsonobj.put("source", managerURL);
			jsonobj.put("service", componentName);
			jsonobj.put("check", measureDesc);
			jsonobj.put("description", strDescription);
			if(priority != null && priority.equalsIgnoreCase("Critical"))
				jsonobj.put("severity", 5);
			else if(priority != null && priority.equalsIgnoreCase("Major"))
				jsonobj.put("severity", 4);
			else if(priority != null && priority.equalsIgnoreCase("Minor"))
				jsonobj.put("severity", 3);								
			else if(priority != null && priority.equalsIgnoreCase("normal"))
				jsonobj.put("severity", 0);
			else
				jsonobj.put("severity", 1);
			if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()) {
				if(jsonobj != null) {
					Set keys = customPayloadFields_ht.keySet();
					for(Iterator it = keys.iterator(); it.hasNext();){
						String key = (String)it.next();
						tags.put(key, customPayloadFields_ht.get(key));
					}
				}
			}
			jsonobj.put("tags", tags);
			
			String payload = jsonobj.toString();
			
			HttpPost request = new HttpPost(apiUrl);
			RequestConfig requestConfig = RequestConfig.
				       custom().
				       setConnectionRequestTimeout( CONNECTION_TIMEOUT_MS ).
				       setConnectTimeout( CONNECTION_TIMEOUT_MS ).
				       setSocketTimeout( CONNECTION_TIMEOUT_MS ).
				       build();
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-Type", "application/json");
			request.setHeader("apiKey", apiKey);
			request.setConfig(requestConfig);
			request.setEntity(new StringEntity(payload, "UTF-8"));
			connect();
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			reader = new BufferedReader(
			        new InputStreamReader(response.getEntity().getContent()));
			String line = "";
	        StringBuffer buff = new StringBuffer();
			while ((line = reader.readLine()) != null) {
	            buff.append(line);
	        }
			// Non-accepted statuses are logged and return false; the finally block still releases
			// the client.
			if (status != 201 && status != 200 && status != 202) {
				if(status == 401){
					if(logEnabled)
						sop("ERROR : Failed while updating ticket.."+"Please enter valid Moogsoft credentials."+" Ticket details:"+" Priority : "+priority+" Component Type : "+componentType+
							" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
				} else if(status == 407){
					if(logEnabled)
						sop("ERROR : Failed while updating ticket.."+"Please enter valid proxy credentials."+" Ticket details:"+" Priority : "+priority+" Component Type : "+componentType+
								" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
				} else {
					if(logEnabled)
						sop("ERROR : Failed while updating ticket.."+buff.toString()+" Priority : "+priority+" Component Type : "+componentType+
								" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
				}
				return false;
			}
			if(buff != null){
				JSONObject jsonData = new JSONObject();
				JSONTokener tokener = new JSONTokener(buff.toString());
				while(tokener.more()){
					jsonData = (JSONObject)tokener.nextValue();
				}
				if(jsonData != null && !jsonData.isEmpty()) {
					String status_resp  = (String)jsonData.get("status");
					if(status_resp.equalsIgnoreCase("success")){
						success = true;
						if(logEnabled)
							sop("INFO : Ticket has been updated successfully. Details-"+"> "+" Priority : "+priority+" Component Type : "+componentType+
									" Component name : "+subComponentName+" Layer : "+layer+" Problem Description : "+problemDesc);
					} else {
						if(buff != null) {
							if(logEnabled)
								sop("INFO: Update Ticket - Response status: " + status +" Response Data: " + buff.toString());
						} else sop("INFO: Update Ticket - Response status: " + status);
					}
				}
			}
		}catch(Throwable th){
			// Any exception leaves success false.
			if(logEnabled)
				sop("ERROR : Failed while updating ticket... "+th.getMessage());
			th.printStackTrace();
		}finally{
			reader = null;
			if(client!=null){
				client.getConnectionManager().shutdown();
			}
			client = null;
		}
		return success;
	}
	
	/**
	 * Creates the HTTP client if none exists. For HTTPS URLs the connection manager from doTheSsl() is used.
	 * This client ignores a request's RequestConfig, so its connect and read timeouts are set on its params.
	 */
	private void connect() {
		try {
			if (client == null) {
				ClientConnectionManager ccm = null;
				String strProtocol = "https";
				String strApiUrl = apiUrl;
				if (strApiUrl != null && strApiUrl.indexOf(":") > 0 && strApiUrl.length() > strApiUrl.indexOf(":") + 3) {
					strProtocol = strApiUrl.substring(0, strApiUrl.indexOf(":"));
					strApiUrl = strApiUrl.substring(strApiUrl.indexOf(":") + 3);
				}
				if (strProtocol != null && strProtocol.equalsIgnoreCase("https")) {
					ccm = doTheSsl();
					// If the SSL manager could not be built, a default client is used instead.
					if (ccm != null) {
						client = new DefaultHttpClient(ccm);
					}else{
						client = new DefaultHttpClient();
					}
				} else {
					client = new DefaultHttpClient();
				}
				HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT_MS);
				HttpConnectionParams.setSoTimeout(client.getParams(), CONNECTION_TIMEOUT_MS);
			}
		} catch (Throwable e) {
			// A failure here leaves client null, so the caller's execute throws and the caller's
			// catch handles it.
			e.printStackTrace();
		}
	}

	/**
	 * Builds a connection manager whose HTTPS scheme verifies server certificates against the platform's default trust store.
	 * @return the connection manager, or null if it could not be built
	 */
	private ClientConnectionManager doTheSsl(){
		SingleClientConnManager ccm = null;
		try {
			SSLContext ctx = SSLContext.getInstance(("SSL"));
			// Null key and trust managers make the context use the platform's default ones.
			ctx.init(null, null, new SecureRandom());
			SSLSocketFactory ssf = new SSLSocketFactory(ctx);
			// Both https on 443 and http on 80 are registered, and the single-connection manager
			// serves one connection at a time.
			Scheme sch = new Scheme("https", 443, ssf);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(sch);
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			ccm = new SingleClientConnManager(registry);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ccm;
	}
	
	
	/** Method to get formatted data.
	 * @param Object[]
	 * @return Hashtable
	 */
	private Hashtable getFormattedData(Object[] dataObject){
		// The table holds one key, "description", whose template is filled in place by the loop
		// below.
		Hashtable fields_conf = null;
		String strDescription = "";
		String priority = (String)dataObject[0];
		String problemDesc 	 = (String)dataObject[6];
		String componentType = (String)dataObject[3];
		String subComponentName = (String)dataObject[4];
		String layer = (String)dataObject[5];
		String problemDate 	 = (String)dataObject[7];
		try{		
			fields_conf = new Hashtable();
			
			if(descriptionFormat != null && !descriptionFormat.equals(""))
				fields_conf.put("description", descriptionFormat);
			else fields_conf.put("description", DefaultDescFormat);

			// The loop sees only the "description" key, so the line-break suffixes below apply
			// every time and each substituted value ends with " \n".
			if(fields_conf != null && !fields_conf.isEmpty()) {
				Set keys = fields_conf.keySet();
				for(Iterator it = keys.iterator(); it.hasNext();){
					String key = (String)it.next();
					String val = (String)fields_conf.get(key);
					if(key != null && val != null) {
						if(key.equalsIgnoreCase("description")) {
							priority = priority + " \n";
							componentType = componentType + " \n";
							subComponentName = subComponentName + " \n";
							layer = layer + " \n";
							problemDate = problemDate + " \n";
						}
						// $cname takes the sub-component name at index 4, not the component name
						// at index 2.
						if(val.indexOf("$cname") > -1)
							val = replace(val, "$cname", subComponentName);

						if(val.indexOf("$ctype") > -1)
							val = replace(val, "$ctype", componentType);

						if(val.indexOf("$prior") > -1)
							val = replace(val, "$prior", priority);

						// For the description, a comma-separated problem text becomes a numbered
						// list before it is substituted.
						if(val.indexOf("$pdesc") > -1){
							if(key.equalsIgnoreCase("description"))
								problemDesc = " \n "+getFormattedDescription(problemDesc);
							val = replace(val, "$pdesc", problemDesc);
						}
						if(val.indexOf("$layer") > -1)
							val = replace(val, "$layer", layer);

						// $starttime takes the date string from index 7.
						if(val.indexOf("$starttime") > -1)
							val = replace(val, "$starttime", problemDate);
						if (key.equalsIgnoreCase("description")) {
							// With a limit of 4000, a 4100-character value keeps its first 3996
							// characters plus "...", giving 3999; a limit below 4 throws when a
							// value is over it.
							if (val.length() > MAX_DESC_LENGTH) {
								String newVal = val.substring(0,(MAX_DESC_LENGTH - 4));
								val = newVal+"...";
							} 
						}
						fields_conf.put(key, val);
					}
				}
			}
		}catch (Exception e) {
			// After an exception, the table may still hold the template with its placeholders
			// unreplaced.
			e.printStackTrace();
		}
		return fields_conf;
	}
	
	
	/** Method to get description format.
	 * @param String
	 * @return String
	 */
	private String getFormattedDescription(String strDescription){
		String strNotes = strDescription;
		try{
			// "cpu high,disk full" becomes "1. cpu high. \n2. disk full. \n"; text without a
			// comma, or null, is returned unchanged.
			if(strDescription != null && strDescription.indexOf(",") > -1) {
				// StringTokenizer skips empty tokens, so "a,,b" yields two items, not three.
				StringTokenizer st = new StringTokenizer(strDescription, ",");
				StringBuffer noteBuff = new StringBuffer();
				String token = "";
				int i = 1;
				if (st != null) {
					while (st.hasMoreTokens()) {
						token = st.nextToken();						
						noteBuff.append(i+ ". " +token+ ". \n");
						i++;
					}
					strNotes = noteBuff.toString();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return strNotes;
	}
	
	/** Method to get Measure Name.
	*  @param String
	*  @return String
	*/
	public String getMeasureName(String measureKey) {
        String _testName = "";
        String _measName = "";
        String _childNum = "";
        String _prop_num = "";
        String _prop_clsName = "";
        String _measDesc = "";
        String _testDesc = "";
        String _desc 	= "";
        try{
	        if(!StringUtils.isNull(measureKey)){
	    		// The key is a comma-separated list of entries, each split on "|"; the description
	    		// of the last valid entry wins, and "" is returned when none is valid.
	    		StringTokenizer tokenizer = new StringTokenizer(measureKey, ",");
	    		while (tokenizer.hasMoreTokens()) {
	    			String keyTokens		= tokenizer.nextToken();
	    			String pnm_no			= "";
	    			String propertyNumber 	= "";
	    			String tmpmeasurename  	= "";
	    			String measurename		= "";
	    			String segment_no 		= "";
		        	if(!StringUtils.isNull(keyTokens)){
         				// An entry needs at least five fields; empty fields between pipes are
         				// skipped by StringTokenizer, so "a||b|c|d" counts four and is skipped.
         				StringTokenizer tok1 = new StringTokenizer(keyTokens, "|");
         				if(tok1.countTokens() <5)
         					continue;         				
         				segment_no 			= tok1.nextToken();
         				pnm_no				= tok1.nextToken();
        				propertyNumber 		= pnm_no;
         				if(!StringUtils.isNull(pnm_no)){
		        			// The second field loses its first character and is trimmed, so "P7"
		        			// becomes "7".
		        			if (pnm_no.length() > 1) {
								pnm_no = pnm_no.substring(1).trim();
							}
		        			pnm_no 		= pnm_no.trim();
         				}
		        		// The third field is the test name and the fourth the measure name; the
		        		// fifth and later fields are not read.
		        		tmpmeasurename		= tok1.nextToken();
		        		measurename			= tmpmeasurename;	        			
		        		_testName			= measurename;
		        		_prop_num			= pnm_no; 
		        		_testDesc 			= mappingInfo.getTestDescription(measurename);
		        		measurename 		= tok1.nextToken();
		        		_measName 			= measurename; 
		        		_measDesc 			= mappingInfo.getMeasureDescription(_testName, _measName);
		        		_desc 				= _measDesc;
	        		}	        		
	    		}
	        }
        }catch(Exception e){
        	// On an exception, the description already found from an earlier entry, or "", is
        	// returned.
        	if(logEnabled)
        		sop("ERROR: Exception in getMeasureName method -MoogsoftIntegrator.java-->"+e);
        }
    	return _desc;
    }

	
}
