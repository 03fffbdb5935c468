/*
 * Turns monitoring alarms into incident records on a REST ticketing instance and keeps those
 * records current. createTicket posts a JSON payload and returns the new record's sys_id,
 * updateTicket sends a PUT with a fresh payload to that id, and SendGraphAsAttachment uploads a
 * file against it. setGlobalValues runs from the constructor and from updateInitParams, and fills
 * the settings, field-name mapping, limits and auth data that the payload builders read. Each
 * request gets its HTTP client from connect(), optionally through a proxy, and shuts it down in
 * its finally block, so a client never lasts beyond one call. Under OAuth 2.0, getAccessToken
 * refreshes a cached bearer token when it has expired, and it has to run before connect() because
 * it discards the client it used.
 */
package obdaBex;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.egurkha.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Settings live in instance fields that setGlobalValues overwrites. The request methods read those
 * fields and share the single client field, which each request creates and then clears.
 */
public class ServiceNowIntegrator extends TTIntegrationWrapper {
    /**
     * Base address including its scheme. Request URLs are built by appending paths to it, and
     * connect() splits it into scheme and host for the credential scope and the proxy target.
     */
    private String serviceNowInstanceUrl=null;
    /**
     * Port used for the basic-auth credential scope and the proxy target host. When it is empty or
     * not numeric, connect() keeps 443.
     */
    private String serviceNowInstancePort=null;
    private String title_Format="";
    private String descriptionFormat = "";
    /**
     * Built lazily by connect() only while null, and set back to null in the finally block of
     * every request method, so each call starts with a new client.
     */
    private DefaultHttpClient client = null;
    private String serviceNowUser = "";
    private String serviceNowPassword = "";
    /**
     * Assigned in setGlobalValues. SendGraphAsAttachment takes a parameter of the same name, so
     * inside that method the value passed by the caller is the one sent.
     */
    private String encodedAuth = "";
   
    /**
     * Filled by setGlobalValuesForImpactAndUrgency, which replaces blank settings with numeric
     * defaults.
     */
    private String impactValueForCritical = "";
    private String impactValueForMajor = "";
    private String impactValueForMinor = "";
    
    private String urgencyValueForCritical = "";
    private String urgencyValueForMajor = "";
    private String urgencyValueForMinor = "";
    
    /**
     * These literals hold only until setGlobalValues assigns the settings, which may be null. The
     * payload builders restore "7" or "1" whenever they find the value blank.
     */
    private String stateForNormal = "7";
    private String stateForAbnormal = "1";
    
    /**
     * Entries become extra payload fields on every create and update, after placeholder
     * substitution; they are loaded through getAdditionalFields.
     */
    private Hashtable additionalFields_ht = null;
    /**
     * Like the additional fields, but applied last and with the extra $priority placeholder, so
     * its keys override any earlier field of the same name.
     */
    private Hashtable customPayloadFields_ht = null;
    /**
     * Maps logical names such as "state" or "number" to the column names the instance uses; built
     * by getServiceNowFieldMapping.
     */
    private Hashtable fieldMapping_ht = null;
    /**
     * Keyed by the exact strings "Critical", "Major", "Minor" and "Normal". Entries are only ever
     * added, so a value stays until a later settings load supplies the same key.
     */
    private Hashtable priorityValueMap = new Hashtable();
    
    private String isProxy = "";
    private String proxyHostName = "";
    private String proxyPort = "";
    private String proxyUserName = "";
    private String proxyPassword = "";  
    private String authType = "basic"; 
    private String accessToken = "";
    private String token_type = "";
    private String expires_in = "";
    /**
     * getAccessToken compares this with the current time and fetches a new token only once that
     * time has passed.
     */
    private Date accessTokenExpiryTime = new Date();
    private boolean isProxyEnabled = false;
    private String isProxyAuthenticated = "";
    private boolean isProxyAuth = false;
    private boolean isSSLProxy = false;
    /**
     * Set by connect() only when the proxy is enabled. The proxied execute calls pass it as the
     * explicit target so that the request is routed through the configured proxy.
     */
    HttpHost targetHost = null;
    
    private static Vector syncVector = new Vector();
    /**
     * Table path appended to the instance URL for creates; updates also append "/" and the
     * record's sys_id.
     */
    private String serviceURL = "/api/now/table/incident";
    private String Header_WantSessionDebugMessages = "";
    private String WantSessionDebugMessages = "false";
    
    String client_id = "";
    String client_secret = "";
    String grant_type = "";
    
    /**
     * Title and description caps include the three-character "..." suffix that truncation adds.
     */
    private int MAX_TITLE_LENGTH = 160;
    private int MAX_DESC_LENGTH= 4000;
    /**
     * Applied as connection-request, connect and socket timeout on every request; setGlobalValues
     * converts the setting from seconds.
     */
    private int CONNECTION_TIMEOUT_MS = 30000;
    private boolean enableDetailedLog = false;
    
    /**
     * Filled from the "key:value" closure list and sent only when an update carries priority
     * "normal".
     */
    Hashtable additionalFieldsForTicketClosure_ht = new Hashtable();
    
        

    public ServiceNowIntegrator(Hashtable settings) {
        try {
        	// Backdating the expiry by 180000 ms makes the first getAccessToken call see an
        	// expired token and fetch one.
        	accessTokenExpiryTime = new Date(new Date().getTime() - (1000 * 60 * 3));
            setGlobalValues(settings);            
        } catch (Throwable t) {
            // A failure while loading settings is printed and swallowed, leaving only the fields
            // that were assigned before it.
            t.printStackTrace();
        }
    }
    @Override
    public void updateInitParams(Hashtable settings){
    	// Re-runs the full settings load on the existing object. priorityValueMap and the
    	// closure-field table are added to rather than rebuilt, so keys missing from the new
    	// settings keep their old values.
    	setGlobalValues(settings);
    }

    /**
     * Loads every setting from the table into fields. settings.get is called before any null
     * check, so a null table throws at the first line. Several later steps depend on the order
     * here: the impact and urgency defaults, the field mapping, and the token fetch all read
     * fields set just above them.
     */
    public void setGlobalValues(Hashtable settings) {
        serviceNowInstanceUrl=(String)settings.get("url");
        serviceNowInstancePort=(String)settings.get("port");
        // Period strings per priority, passed unchanged to calculateDueDateTime when a payload's
        // due date is built.
        criticalDueDate_Period = (String)settings.get("criticalDueDatePeriod");
        majorDueDate_Period = (String)settings.get("majorDueDatePeriod");
        minorDueDate_Period = (String)settings.get("minorDueDatePeriod");
        title_Format=(String)settings.get("ticketTitleFormat");
        descriptionFormat = (String)settings.get("DescriptionFormat");
        logFileName = "ServiceNow_log";
        logMaxSize=(String)settings.get("logMaxSize");
        logMaxFiles=(String)settings.get("logMaxFiles");
        serviceNowUser = (String)settings.get("user");
        serviceNowPassword = (String)settings.get("password");
        // These values substitute the $priority placeholder in custom payload fields; a priority
        // with no entry substitutes an empty string.
        if(settings!=null && settings.containsKey("customPriorityValueForCritical")){
            String customPriorityVal = (String)settings.get("customPriorityValueForCritical");
            priorityValueMap.put("Critical",customPriorityVal);
        }
        if(settings!=null && settings.containsKey("customPriorityValueForMajor")){
            String customPriorityVal  = (String)settings.get("customPriorityValueForMajor");
            priorityValueMap.put("Major",customPriorityVal);
        }
        if(settings!=null && settings.containsKey("customPriorityValueForMinor")){
            String customPriorityVal  = (String)settings.get("customPriorityValueForMinor");
            priorityValueMap.put("Minor",customPriorityVal);
        }
        if(settings!=null && settings.containsKey("customPriorityValueForNormal")){
            String customPriorityVal  = (String)settings.get("customPriorityValueForNormal");
            priorityValueMap.put("Normal",customPriorityVal);
        }
        if(settings!=null && settings.containsKey("enableDetailedLog")){
        	String detailedLogOpted  = (String)settings.get("enableDetailedLog");
        	// A blank value counts as "No", so only a case-insensitive "yes" turns detailed
        	// payload logging on. Other values leave the flag as it was.
        	detailedLogOpted = StringUtils.isNull(detailedLogOpted) ? "No" : detailedLogOpted; 
        	if(detailedLogOpted !=null && detailedLogOpted.equalsIgnoreCase("yes")){
        		enableDetailedLog = true;    
        	}
        }
        setGlobalValuesForImpactAndUrgency(settings);
        
        // Comma-separated "key:value" pairs, with "none" or blank meaning no closure fields.
        String str=(String)settings.get("additionalFieldsForTicketClosure");    
        if(!StringUtils.isNull(str) && !str.equalsIgnoreCase("none")){
        	StringTokenizer sttoken = new StringTokenizer(str, ",");
        	while (sttoken.hasMoreTokens()) {
        		String keyValuePair = sttoken.nextToken();
        		if(keyValuePair!=null){
        			// The split happens at the first colon only. For example, "notes:a:b" gives
        			// key "notes" and value "a:b", and a token with no colon is dropped. Because
        			// tokens are split on commas, values cannot contain commas.
        			int index=keyValuePair.indexOf(":");  
        			if (index >-1) {  
        				String key=keyValuePair.substring(0, index);  
        				String value=keyValuePair.substring(index+1);
        				additionalFieldsForTicketClosure_ht.put(key, value);
        			}
        		}
        	}   
        	
        }
        additionalFields_ht = getAdditionalFields();
        customPayloadFields_ht  = getCustomPayloadFields();
        serviceURL=(String)settings.get("ServiceURL");
        Header_WantSessionDebugMessages=(String)settings.get("X-WantSessionDebugMessages");
        // May assign null here; the create and update paths fall back to "7" and "1" when they
        // find these blank.
        stateForNormal = (String)settings.get("stateForNormal");
        stateForAbnormal = (String)settings.get("stateForAbnormal");
        // A missing or blank service path falls back to the incident table endpoint.
        if(serviceURL==null || serviceURL.trim().length()==0){
        	serviceURL = "/api/now/table/incident";
        }
        // The debug header is sent on every request as the string "true" or "false"; only a
        // trimmed, case-insensitive "true" selects "true".
        if(Header_WantSessionDebugMessages!=null && Header_WantSessionDebugMessages.trim().equalsIgnoreCase("true")){
        WantSessionDebugMessages="true";	
        }else{
        	WantSessionDebugMessages="false";
        }
        authType = (String)settings.get("authType");
        // A blank auth type means basic. The value is later compared, ignoring case, with "basic"
        // and "oauth2.0"; any other value leads to neither a credentials provider nor a bearer
        // header.
        if(StringUtils.isNull(authType)){
        	authType = "basic"; 
        }
        if(authType!= null && authType.equalsIgnoreCase("oauth2.0")){
        	client_id = (String)settings.get("client_id"); 
        	client_secret = (String)settings.get("client_secret");
        	grant_type = (String)settings.get("grant_type");   
        	// The token is fetched at this point, before the proxy flags and the timeout below are
        	// read. The request therefore uses the proxy and timeout values the object already
        	// held, which on first construction are no proxy and 30000 ms.
        	getAccessToken();
        }
        isProxy = (String)settings.get("isProxyEnabled");
        // Proxy settings are read only for a trimmed, case-insensitive "yes". Otherwise
        // isProxyEnabled is cleared, but the old host and port strings are kept.
        if(isProxy!= null && isProxy.trim().equalsIgnoreCase("yes")){
        	isProxyEnabled = true;
        	proxyHostName = (String)settings.get("proxyHostName"); 
        	proxyPort = (String)settings.get("proxyPort");
        	isProxyAuthenticated = (String)settings.get("isProxyAuthenticated");
        	// Proxy credentials are loaded only when authentication is also "yes"; connect()
        	// registers them only while isProxyAuth is true.
        	if(isProxyAuthenticated!= null && isProxyAuthenticated.trim().equalsIgnoreCase("yes")){
        		isProxyAuth = true;
        		proxyUserName = (String)settings.get("proxyUserName");   
            	proxyPassword = (String)settings.get("proxyPassword");     
        	}else{
        		isProxyAuth = false;
        	}
        }else{
        	isProxyEnabled = false; 
        }
        // The pre-encoded "user:password" value, Base64 of its UTF-8 bytes, is the form a Basic
        // Authorization header expects.
        String encoding = serviceNowUser + ":" + serviceNowPassword;
        encodedAuth = new String(Base64.encodeBase64(encoding.getBytes(Charset.forName("UTF-8"))));
        
        
        // Re-reads the ini file on every settings load, so mapping edits take effect on the next
        // updateInitParams.
        fieldMapping_ht = getServiceNowFieldMapping();
       
        String maxTitleLength = (String)settings.get("titleLength");
        String maxDescLength= (String)settings.get("descriptionLength");
        // Empty strings fall back to the defaults before parsing; text that fails to parse falls
        // back to them too. For example, "abc" gives 160 and 4000.
        if(maxTitleLength==null || maxTitleLength.length()==0)
            maxTitleLength="160";
        if(maxDescLength==null || maxDescLength.length()==0)
        	maxDescLength= "4000";
        try{        	
            MAX_TITLE_LENGTH = Integer.parseInt(maxTitleLength );
        }catch(NumberFormatException e){
        	MAX_TITLE_LENGTH = 160;
        }
        try{        	
            MAX_DESC_LENGTH = Integer.parseInt(maxDescLength);
        }catch(NumberFormatException e){
        	MAX_DESC_LENGTH = 4000;
        }
        // timeoutVal is in seconds, so "45" becomes 45000 ms. A parse failure leaves the earlier
        // value, which starts at 30000.
        if(timeoutVal!= null && !timeoutVal.equals("")){
	         try{
	        	 CONNECTION_TIMEOUT_MS=Integer.parseInt(timeoutVal)*1000;
	         }catch(Throwable t) {
	            t.printStackTrace();
	         }
         }
    }
    
    /**
     * Reads the six impact and urgency settings when a table is given, then replaces every null or
     * blank one with a default. With a null table, the current field values are checked against
     * the same defaults.
     */
    public void setGlobalValuesForImpactAndUrgency(Hashtable settings){
        if (settings != null) { 
            impactValueForCritical = (String) settings.get("impactValueForCritical");
            impactValueForMajor = (String) settings.get("impactValueForMajor");
            impactValueForMinor = (String) settings.get("impactValueForMinor");
            urgencyValueForCritical = (String) settings.get("urgencyValueForCritical");
            urgencyValueForMajor = (String) settings.get("urgencyValueForMajor");
            urgencyValueForMinor = (String) settings.get("urgencyValueForMinor");
           
        }
        // Defaults: Critical gets impact 1 and urgency 1, Major gets impact 1 and urgency 2, Minor
        // gets impact 2 and urgency 3.
        impactValueForCritical=  (impactValueForCritical!=null && (impactValueForCritical.trim().length()>0))?impactValueForCritical:"1";
        impactValueForMajor=  (impactValueForMajor!=null && (impactValueForMajor.trim().length()>0))?impactValueForMajor:"1";
        impactValueForMinor=  (impactValueForMinor!=null && (impactValueForMinor.trim().length()>0))?impactValueForMinor:"2";
        
        urgencyValueForCritical =  (urgencyValueForCritical!=null && (urgencyValueForCritical.trim().length()>0))?urgencyValueForCritical:"1";
        urgencyValueForMajor =  (urgencyValueForMajor!=null && (urgencyValueForMajor.trim().length()>0))?urgencyValueForMajor:"2";
        urgencyValueForMinor = (urgencyValueForMinor!=null && (urgencyValueForMinor.trim().length()>0))?urgencyValueForMinor:"3";               
        
    }
    @Override
    public String createTicket(Object[] obj) throws IOException {
    	String sysId = "";
    	HttpResponse rp = null;
        try {
            String Title_format = title_Format;
            
            String priority =(String) obj[0];
            String zone = (String)obj[1];
            String service_Name = (String)obj[2];
            String componentType= (String)obj[3];
            String component_Name = (String)obj[4];
            String problemLayer = (String)obj[5];
            String problemDesc = (String)obj[6];
            String fetchAll = (String)obj[11];
            String otherKeys = (String)obj[12];
            String keysInfo = (String)obj[13];
            // Column names stay "" unless the field mapping is present; getServiceNowFieldMapping
            // fills every one of them with a non-blank default.
            String Title = "", state_Field = "", short_description_Field = "",description_Field="", due_date_Field="", impact_Field="", urgency_Field="", number_Field = "";
            // Blank, "none" and "$unconfigured" all mean no title format, so the title falls back
            // to "type/name - problem".
            if (Title_format != null && !Title_format.trim().equals("") && !Title_format.trim().equalsIgnoreCase("none") && !Title_format.trim().equalsIgnoreCase("$unconfigured")) {
                Title = getformattedData(Title_format, obj, this.MAX_TITLE_LENGTH);
            } else {
                Title = componentType + "/" + component_Name + " - " + problemDesc;
            }
            // Truncation keeps room for the suffix. With the default cap of 160, a 200-character
            // title becomes its first 157 characters plus "...", exactly 160.
            if (Title != null && Title.length() > this.MAX_TITLE_LENGTH) {
                Title = Title.substring(0, this.MAX_TITLE_LENGTH-3);
                Title = Title + "...";
            }

            JSONObject jobj = new JSONObject();
            if(fieldMapping_ht!= null){
            	state_Field = (String) fieldMapping_ht.get("state");
                short_description_Field = (String)fieldMapping_ht.get("short_description");
                description_Field = (String)fieldMapping_ht.get("description");
                due_date_Field = (String)fieldMapping_ht.get("due_date");
                impact_Field = (String)fieldMapping_ht.get("impact");
                urgency_Field = (String)fieldMapping_ht.get("urgency");
                number_Field = (String)fieldMapping_ht.get("number");
            }
            jobj.put(short_description_Field, Title);
            
            // Priority "normal", in any case, selects the normal state; every other priority,
            // including null, selects the abnormal state.
            if (priority != null && priority.equalsIgnoreCase("normal")) {
            	
            	if (stateForNormal != null && !stateForNormal.trim().equals("")) {
            		jobj.put(state_Field, stateForNormal);
                } else {
                	// The default is written back into the field, so later calls find "7" already
                	// set.
                	stateForNormal = "7";
                	jobj.put(state_Field, stateForNormal);
                }

            } else {
            	
            	if (stateForAbnormal != null && !stateForAbnormal.trim().equals("")) {
            		jobj.put(state_Field, stateForAbnormal);
                } else {
                	stateForAbnormal = "1";
                	jobj.put(state_Field, stateForAbnormal);
                }

            }
            
            
            String Desc = "";
            // Same sentinels as the title format. Without a format, the raw problem text is used
            // and cut to 3997 characters plus "..." when it is over the 4000 default.
            if (descriptionFormat != null && !descriptionFormat.trim().equals("") && !descriptionFormat.trim().equalsIgnoreCase("none") && !descriptionFormat.trim().equalsIgnoreCase("$unconfigured")) {
                Desc = getformattedData(descriptionFormat, obj, this.MAX_DESC_LENGTH);
                jobj.put(description_Field, Desc);
            } else {
                Desc = problemDesc;
                if (Desc != null && Desc.length() > this.MAX_DESC_LENGTH) {
                    Desc = problemDesc.substring(0, this.MAX_DESC_LENGTH - 3);
                    Desc = Desc + "...";
                }
                jobj.put(description_Field, Desc);
            }
            
            // Only Critical, Major and Minor pick impact, urgency and a due-date period. "normal"
            // gets a due date from period "0" and empty impact and urgency, and any other priority
            // gets no due date at all.
            String impactVal = "";
            String urgencyVal = "";
            if (priority != null && priority.equalsIgnoreCase("Critical")) {
            	urgencyVal = this.urgencyValueForCritical;
            	impactVal = this.impactValueForCritical;
            	jobj.put(due_date_Field, calculateDueDateTime(criticalDueDate_Period));
            } else if (priority != null && priority.equalsIgnoreCase("Major")) {
            	urgencyVal = this.urgencyValueForMajor;
            	impactVal = this.impactValueForMajor;
            	jobj.put(due_date_Field, calculateDueDateTime(majorDueDate_Period));
            } else if (priority != null && priority.equalsIgnoreCase("Minor")) {
            	urgencyVal = this.urgencyValueForMinor;
            	impactVal = this.impactValueForMinor;
            	jobj.put(due_date_Field, calculateDueDateTime(minorDueDate_Period));
            } else if(priority != null && priority.equalsIgnoreCase("normal")){
            	jobj.put(due_date_Field, calculateDueDateTime("0"));         
            }
            
            
            // These are written even when empty, so a normal or unrecognised priority sends "" for
            // both columns.
            jobj.put(impact_Field,impactVal);
        	jobj.put(urgency_Field,urgencyVal);
          
            
            // Configured extra fields are applied after the standard ones, so a key equal to a
            // mapped column name replaces the value set above.
            if (additionalFields_ht != null && jobj != null) {
            	Set keys = additionalFields_ht.keySet();
            	String value = "";
            	Iterator itr = keys.iterator();
            	while (itr.hasNext()) {
            		String key = (String)itr.next();
            		value = (String)additionalFields_ht.get(key);
            		if (!StringUtils.isNull(value)) {
            			// Placeholders are replaced with the alarm's own values: $cname, $ctype,
            			// $service, $prior, $layer, $pdesc and $zone.
            			if (value.indexOf("$cname")>-1) {
            				value = replace(value, "$cname", component_Name);
            			}
            			if (value.indexOf("$ctype")>-1) {
            				value = replace(value, "$ctype", componentType);
            			}
            			if (value.indexOf("$service")>-1) {
            				value = replace(value, "$service", service_Name);
            			}
            			if (value.indexOf("$prior")>-1) {
            				value = replace(value, "$prior", priority);
            			}
            			if (value.indexOf("$layer")>-1) {
            				value = replace(value, "$layer", problemLayer);
            			}
            			if (value.indexOf("$pdesc")>-1) {
            				value = replace(value, "$pdesc", problemDesc);
            			}
            			if (value.indexOf("$zone")>-1) {
            				value = replace(value, "$zone", zone);
            			}
            		}
            		// The put sits outside the blank check, so blank values are written under
            		// their keys as they are.
            		jobj.put(key, value);
            	}
            }
            
            // Custom fields are applied last, so they override both the standard and the
            // additional fields; blank values are skipped entirely.
            if (customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty() && jobj != null) {
            	String value = "";
            	Set keys = this.customPayloadFields_ht.keySet();
            	for (Iterator itr = keys.iterator(); itr.hasNext();) {
            		String key = (String)itr.next();
            		value = (String)this.customPayloadFields_ht.get(key);
            		if (!StringUtils.isNull(value)) {
            			if (value.indexOf("$cname")>-1) {
            				value = replace(value, "$cname", component_Name);
            			}
            			if (value.indexOf("$ctype")>-1) {
            				value = replace(value, "$ctype", componentType);
            			}
            			if (value.indexOf("$service")>-1) {
            				value = replace(value, "$service", service_Name);
            			}
            			// $priority has to be handled before $prior, because "$prior" is a prefix
            			// of it. Reversing the order would turn "$priority" with priority "Major"
            			// into "Majority".
            			if (value.indexOf("$priority")>-1) {
            				value = replace(value, "$priority", getValueForPriority(priority));
            			}
            			if (value.indexOf("$prior")>-1) {
            				value = replace(value, "$prior", priority);
            			}
            			if (value.indexOf("$layer")>-1) {
            				value = replace(value, "$layer", problemLayer);
            			}
            			if (value.indexOf("$pdesc")>-1) {
            				value = replace(value, "$pdesc", problemDesc);
            			}
            			if (value.indexOf("$zone")>-1) {
            				value = replace(value, "$zone", zone);
            			}
            			jobj.put(key, value);
            		}
            	}
            }
            final String payload = jobj.toString();
            // The full payload is logged only with detailed logging on, because it can contain
            // every field value sent.
            if(enableDetailedLog){
            	sop("INFO : Create Ticket Payload ---->"+payload);
            }
           
            // The same timeout applies to getting a pooled connection, to connecting, and to
            // waiting for data.
            RequestConfig postReqConfig = RequestConfig.custom()
            	    .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS )
            	    .setConnectTimeout(CONNECTION_TIMEOUT_MS )
            	    .setSocketTimeout(CONNECTION_TIMEOUT_MS )
            	    .build(); 
            HttpPost postRequest = new HttpPost(serviceNowInstanceUrl+serviceURL);
            postRequest.setHeader("Accept", "application/json");
            postRequest.setHeader("Content-Type", "application/json");
            postRequest.setConfig(postReqConfig);
            if(authType != null && authType.equalsIgnoreCase("oauth2.0")){
            	// The token refresh must come before connect(): getAccessToken shuts down and
            	// nulls the client in its own finally block.
            	getAccessToken();
            	postRequest.setHeader("Authorization", "Bearer " + accessToken);
            }
            postRequest.setHeader("X-WantSessionDebugMessages",WantSessionDebugMessages);
            postRequest.setEntity(new StringEntity( payload, "UTF-8"));
            // Builds the client and, with a proxy, targetHost. Basic credentials are answered
            // through the client's credentials provider, not through a header set here.
            connect();
            if(isProxyEnabled){
            	rp = client.execute(targetHost, postRequest);
            	 
            }else{
            	rp = client.execute(postRequest);
            }
            // The status is kept as text, so all comparisons below are string matches on codes
            // such as "201".
            String statusCode = ""+rp.getStatusLine().getStatusCode();
            // The body is read to the end with its lines joined without separators; JSON parsing
            // does not need the line breaks.
            BufferedReader reader = new BufferedReader(new InputStreamReader((rp.getEntity().getContent()), Charset.forName("UTF-8")));
            String temp = "";
            StringBuffer respBuffer = new StringBuffer();
            while ((((temp = reader.readLine()) != null))) {

            	respBuffer.append(temp);
            }
            if(statusCode.equalsIgnoreCase("201") || statusCode.equalsIgnoreCase("200")){
            	if(respBuffer!= null){
            		JSONObject respJsonObj=new JSONObject();
                    JSONTokener tokener = new JSONTokener(respBuffer.toString());
                    // Parses each top-level value in turn and keeps the last one as the response
                    // object.
                    while (tokener.more()) {
                            Object nextValue = tokener.nextValue();
                            respJsonObj = (JSONObject) nextValue;
                    }
                    if(respJsonObj !=null && !respJsonObj.isEmpty()){
                    	// The created record sits under "result"; sys_id is read directly, and the
                    	// ticket number under the mapped column name.
                    	JSONObject respResult = (JSONObject) respJsonObj.get("result");
                    	if(respResult !=null && !respResult.isEmpty()){
                    		sysId = (String)respResult.get("sys_id");
                    		String ticketNum = (String)respResult.get(number_Field);
                    		if(logEnabled){
                    		sop("INFO : Ticket has been created successfully. Details-> "
                                      + "Ticket Number : "+ticketNum+" sys_id : "+ sysId + " Priority : " + priority + " Component Type : " + componentType + " Component name : " + component_Name + " Layer : " + problemLayer + " Problem Description : " + problemDesc);
                    		}
                    	}else if(respBuffer!= null){
                    	if(logEnabled){
                    	sop("INFO: Create Ticket - " + "Response status: " + statusCode + " " + "Response Data: "+respBuffer.toString());
                    	}
                    	}else{
                    		sop("INFO: Create Ticket - " + "Response status: " + statusCode);
                    	}
                    }
            	}
            }else{
              	// 401 and 407 get dedicated credential messages; every other status logs the raw
              	// response body.
              	if(statusCode.equalsIgnoreCase("401")){
        			if(logEnabled){
        				sop("ERROR : " + "Failed while creating ticket..Please enter valid ServiceNow credentials. Ticket details: Priority : " + priority + " Component Type : " + componentType + " Component name : " + component_Name + " Layer : " + problemLayer + " Problem Description : " + problemDesc );
        			}
        		}else if(statusCode.equalsIgnoreCase("407")){
        			if(logEnabled){
        				sop("ERROR : " + "Failed while creating ticket..Please enter valid proxy credentials. Ticket details: Priority : " + priority + " Component Type : " + componentType + " Component name : " + component_Name + " Layer : " + problemLayer + " Problem Description : " + problemDesc );
        			}
        		}else {
    	    		if(logEnabled){
                        sop("ERROR : "+"Failed while creating ticket.."+respBuffer.toString() + " Priority : " + priority + " Component Type : " + componentType + " Component name : " + component_Name + " Layer : " + problemLayer + " Problem Description : " + problemDesc);
                    }
        		 }
                
            }
            
        } catch(HttpHostConnectException e){
            // A refused connection logs just the message, with no stack trace, and the method
            // returns "".
            if(logEnabled){
                sop("ERROR : "+"Failed while creating ticket... "+e.getMessage());
            }
        } catch (Throwable t) {
        	if(logEnabled){
                sop("ERROR : "+"Failed while creating ticket... "+t.getMessage());
            }
            t.printStackTrace();
        } finally {
            // The connection manager is always shut down and the field cleared, so the next
            // request builds a new client through connect().
            rp = null;
            if(client!= null){
                client.getConnectionManager().shutdown();
            }
            client = null;
        }

        return  sysId;
    }

    @Override
    public boolean updateTicket(String ticketId, Object[] object) throws IOException {
    	HttpResponse rp = null;
    	boolean isSuccess = false;
        try {
            String priority =(String) object[0];
            String Title_format =  title_Format;
            String zone =(String) object[1];
            String ctype = (String) object[3];
            String cname = (String) object[4];
            String sname = (String) object[2];
            String layer = (String) object[5];
            String prob_desc = (String) object[6];
            
            // Besides the create columns, the closure columns and their default values are taken
            // from the mapping here.
            String state_Field = "", short_description_Field = "",description_Field="",due_date_Field="";
            String impact_Field="", urgency_Field="", number_Field="", close_Code_Field="", close_Notes_Field="";
            String close_Code_Val = "", close_Notes_Val="";
            if(fieldMapping_ht!= null){
            	state_Field = (String) fieldMapping_ht.get("state");
                short_description_Field = (String)fieldMapping_ht.get("short_description");
                description_Field = (String)fieldMapping_ht.get("description");
                due_date_Field = (String)fieldMapping_ht.get("due_date");
                impact_Field = (String)fieldMapping_ht.get("impact");
                urgency_Field = (String)fieldMapping_ht.get("urgency");
                number_Field = (String)fieldMapping_ht.get("number");
                close_Code_Field = (String)fieldMapping_ht.get("close_code");
                close_Notes_Field = (String)fieldMapping_ht.get("close_notes");
                close_Code_Val = (String)fieldMapping_ht.get("close_code_val");
                close_Notes_Val = (String)fieldMapping_ht.get("close_notes_val");
            }
            String Title = "";
            // Title and description are rebuilt with the same format, sentinels and truncation as
            // createTicket, so an update rewrites them from the current alarm.
            if (Title_format != null && !Title_format.trim().equals("") && !Title_format.trim().equalsIgnoreCase("none") && !Title_format.trim().equalsIgnoreCase("$unconfigured")) {
                Title = getformattedData(Title_format, object, this.MAX_TITLE_LENGTH);
            } else {
                Title = ctype + "/" + cname + " - " + prob_desc;
            }
            if (Title != null && Title.length() > this.MAX_TITLE_LENGTH) {
                Title = Title.substring(0, this.MAX_TITLE_LENGTH-3);
                Title = Title + "...";
            }

            JSONObject jobj = new JSONObject();
            jobj.put(short_description_Field, Title);

            if (priority != null && priority.equalsIgnoreCase("normal")) {
            	if (stateForNormal != null && !stateForNormal.trim().equals("")) {
            		jobj.put(state_Field, stateForNormal);
                } else {
                	stateForNormal = "7";
                	jobj.put(state_Field, stateForNormal);
                }

            } else {
            	if (stateForAbnormal != null && !stateForAbnormal.trim().equals("")) {
            		jobj.put(state_Field, stateForAbnormal);
                } else {
                	stateForAbnormal = "1";
                	jobj.put(state_Field, stateForAbnormal);
                }
            }
           
            
            String Desc = "";
            if (descriptionFormat != null && !descriptionFormat.trim().equals("") && !descriptionFormat.trim().equalsIgnoreCase("none") && !descriptionFormat.trim().equalsIgnoreCase("$unconfigured")) {
                Desc = getformattedData(descriptionFormat, object, this.MAX_DESC_LENGTH);
                jobj.put(description_Field, Desc);
            } else {
                Desc = prob_desc;
                if (Desc != null && Desc.length() > this.MAX_DESC_LENGTH) {
                    Desc = prob_desc.substring(0, this.MAX_DESC_LENGTH - 3);
                    Desc = Desc + "...";
                }
                jobj.put(description_Field, Desc);
            }
            

            String impactVal  ="";
            String urgencyVal  ="";
            if (priority != null && priority.equalsIgnoreCase("Critical")) {
            	urgencyVal =  this.urgencyValueForCritical;
            	impactVal = this.impactValueForCritical;               
            	jobj.put(due_date_Field, calculateDueDateTime(criticalDueDate_Period));
            } else if (priority != null && priority.equalsIgnoreCase("Major")) {
            	urgencyVal = this.urgencyValueForMajor;
            	impactVal = this.impactValueForMajor;           
            	jobj.put(due_date_Field, calculateDueDateTime(majorDueDate_Period));
            } else if (priority != null && priority.equalsIgnoreCase("Minor")) {
            	impactVal = this.impactValueForMinor;
            	urgencyVal = this.urgencyValueForMinor;						
            	jobj.put(due_date_Field, calculateDueDateTime(minorDueDate_Period));
            }else if(priority != null && priority.equalsIgnoreCase("normal")){             
                // Set the close code on ticket Normal priority
                jobj.put(due_date_Field, calculateDueDateTime("0"));
                jobj.put(close_Code_Field, close_Code_Val);
                jobj.put(close_Notes_Field, close_Notes_Val);             
                if (additionalFieldsForTicketClosure_ht != null && jobj != null) {
                	Set keys = additionalFieldsForTicketClosure_ht.keySet();
                	String value = "";
                	Iterator itr = keys.iterator();
                	while (itr.hasNext()) {
                		String key = (String)itr.next();
                		value = (String)additionalFieldsForTicketClosure_ht.get(key);
                		// Closure values use the same placeholder set as the additional fields;
                		// blank values are still written under their keys.
                		if (!StringUtils.isNull(value)) {
                			if (value.indexOf("$cname")>-1) {
                				value = replace(value, "$cname", cname);
                			}
                			if (value.indexOf("$ctype")>-1) {
                				value = replace(value, "$ctype", ctype);
                			}
                			if (value.indexOf("$service")>-1) {
                				value = replace(value, "$service", sname);
                			}
                			if (value.indexOf("$prior")>-1) {
                				value = replace(value, "$prior", priority);
                			}
                			if (value.indexOf("$layer")>-1) {
                				value = replace(value, "$layer", layer);
                			}
                			if (value.indexOf("$pdesc")>-1) {
                				value = replace(value, "$pdesc", prob_desc);
                			}
                			if (value.indexOf("$zone")>-1) {
                				value = replace(value, "$zone", zone);
                			}
                		}
                		jobj.put(key, value);
                	}
                }               
            }
            // Unlike createTicket, impact and urgency are sent only for non-normal priorities and
            // only when non-blank, so a close does not overwrite them.
            if(priority != null && !priority.equalsIgnoreCase("normal")){
	            if(!StringUtils.isNull(impactVal))
	            jobj.put(impact_Field,impactVal);
	            if(!StringUtils.isNull(urgencyVal))
	            jobj.put(urgency_Field,urgencyVal);
            }
            // Additional and then custom fields are applied after the closure fields, so either
            // can override a closure column of the same name.
            if (additionalFields_ht != null && jobj != null) {
            	Set keys = additionalFields_ht.keySet();
            	String value = "";
            	Iterator itr = keys.iterator();
            	while (itr.hasNext()) {
            		String key = (String)itr.next();
            		value = (String)additionalFields_ht.get(key);
            		if (!StringUtils.isNull(value)) {
            			if (value.indexOf("$cname")>-1) {
            				value = replace(value, "$cname", cname);
            			}
            			if (value.indexOf("$ctype")>-1) {
            				value = replace(value, "$ctype", ctype);
            			}
            			if (value.indexOf("$service")>-1) {
            				value = replace(value, "$service", sname);
            			}
            			if (value.indexOf("$prior")>-1) {
            				value = replace(value, "$prior", priority);
            			}
            			if (value.indexOf("$layer")>-1) {
            				value = replace(value, "$layer", layer);
            			}
            			if (value.indexOf("$pdesc")>-1) {
            				value = replace(value, "$pdesc", prob_desc);
            			}
            			if (value.indexOf("$zone")>-1) {
            				value = replace(value, "$zone", zone);
            			}
            		}
            		jobj.put(key, value);
            	}
            }
            if (customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty() && jobj != null) {
            	String value = "";
            	Set keys = this.customPayloadFields_ht.keySet();
            	for (Iterator itr = keys.iterator(); itr.hasNext();) {
            		String key = (String)itr.next();
            		value = (String)this.customPayloadFields_ht.get(key);
            		if (!StringUtils.isNull(value)) {
            			if (value.indexOf("$cname")>-1) {
            				value = replace(value, "$cname", cname);
            			}
            			if (value.indexOf("$ctype")>-1) {
            				value = replace(value, "$ctype", ctype);
            			}
            			if (value.indexOf("$service")>-1) {
            				value = replace(value, "$service", sname);
            			}
            			if (value.indexOf("$priority")>-1) {
            				value = replace(value, "$priority", getValueForPriority(priority));
            			}
            			if (value.indexOf("$prior")>-1) {
            				value = replace(value, "$prior", priority);
            			}
            			if (value.indexOf("$layer")>-1) {
            				value = replace(value, "$layer", layer);
            			}
            			if (value.indexOf("$pdesc")>-1) {
            				value = replace(value, "$pdesc", prob_desc);
            			}
            			if (value.indexOf("$zone")>-1) {
            				value = replace(value, "$zone", zone);
            			}
            			jobj.put(key, value);
            		}
            	}
            }            
            final String payload = jobj.toString();  
            if(enableDetailedLog){
            	sop("INFO : Update Ticket Payload ---->"+payload);
            }
            // The record is addressed by its sys_id, which is the value createTicket returns.
            String urlPath = serviceNowInstanceUrl+serviceURL+"/"+ticketId;
            
            
            RequestConfig putReqConfig = RequestConfig.custom()
            	    .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS )
            	    .setConnectTimeout(CONNECTION_TIMEOUT_MS )
            	    .setSocketTimeout(CONNECTION_TIMEOUT_MS )
            	    .build();
            HttpPut putRequest = new HttpPut(urlPath);
            putRequest.addHeader("Accept", "application/json");
            putRequest.addHeader("Content-Type", "application/json");
            putRequest.addHeader("X-WantSessionDebugMessages",WantSessionDebugMessages);
            putRequest.setEntity(new StringEntity(payload, "UTF-8"));
            putRequest.setConfig(putReqConfig);
            // Same ordering as createTicket: refresh the token first, because getAccessToken
            // clears the client.
            if(authType != null && authType.equalsIgnoreCase("oauth2.0")){
            	getAccessToken();
            	putRequest.setHeader("Authorization", "Bearer " + accessToken);
            }
            connect();
            if(isProxyEnabled){
            	rp = client.execute(targetHost, putRequest);
            }else{
            	rp = client.execute(putRequest);
            }
            String statusCode = ""+rp.getStatusLine().getStatusCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader((rp.getEntity().getContent()), Charset.forName("UTF-8")));
            String temp = "";
            StringBuffer respBuffer = new StringBuffer();
           
            while ((((temp = reader.readLine()) != null))) { 
            	respBuffer.append(temp);            	
            }
            // Accepting the status alone does not set success; isSuccess becomes true only once a
            // non-empty result object is found below.
            if(statusCode.equalsIgnoreCase("200") || statusCode.equalsIgnoreCase("201") || statusCode.equalsIgnoreCase("204")){
            	if(respBuffer != null){
            		JSONObject respJsonObj=new JSONObject();
                    JSONTokener tokener = new JSONTokener(respBuffer.toString());
                    while (tokener.more()) {
                            Object nextValue = tokener.nextValue();
                            respJsonObj = (JSONObject) nextValue;
                    }
                    if(respJsonObj !=null && !respJsonObj.isEmpty()){
                    	JSONObject respResult = (JSONObject) respJsonObj.get("result");
                    	if(respResult !=null && !respResult.isEmpty()){
                    		String sysId = (String)respResult.get("sys_id");
                    		String ticketNum = (String)respResult.get(number_Field);
                    		
                    		isSuccess = true;
                    		if(logEnabled){
                    		sop("INFO : Ticket has been updated successfully. Details-> "
                                    + "Ticket Number : "+ticketNum+" SYS ID : "+ sysId + " Priority : " + priority + " Component Type : " + ctype + " Component name : " + cname + " Layer : " + layer + " Problem Description : " + prob_desc);
                    		}
                    	}else if(respBuffer!= null){
                    	if(logEnabled){
                    	sop("INFO : " + "update Ticket- " + "Response status: " + statusCode + " " + "Response Data: "+respBuffer.toString());
                    	}
                    	}else{
                    		sop("INFO : " + "update Ticket - " + "Response status: " + statusCode);
                    	}
                    }
            	}           	
            }else{               	
            		// Error handling mirrors createTicket, with the sys_id added to the generic
            		// failure message.
            		if(statusCode.equalsIgnoreCase("401")){
            			if(logEnabled){
            				sop("ERROR : " + "Failed to update Ticket... Please enter valid ServiceNow credentials. Ticket details: Priority : " + priority + " Component Type : " + ctype + " Component name : " + cname + " Layer : " + layer + " Problem Description : " + prob_desc );
            			}
            		}else if(statusCode.equalsIgnoreCase("407")){
            			if(logEnabled){
            				sop("ERROR : " + "Failed to update Ticket... Please enter valid proxy credentials. Ticket details: Priority : " + priority + " Component Type : " + ctype + " Component name : " + cname + " Layer : " + layer + " Problem Description : " + prob_desc );
            			}
            		}else {
	            		if(logEnabled){
	                        sop("ERROR : "+"Failed to update Ticket.."+respBuffer.toString() +" Details-> SYS ID : "+ticketId + " Priority : " + priority + " Component Type : " + ctype + " Component name : " + cname + " Layer : " + layer + " Problem Description : " + prob_desc );
	                   }
            		 }
                
            }
            
            
           
        } catch(HttpHostConnectException e){
            if(logEnabled){
                sop("ERROR : "+"Failed to update Ticket..  "+e.getMessage());
            }
        } catch (Throwable t) {
        	if(logEnabled){
                sop("ERROR : "+"Failed to update Ticket..  "+t.getMessage());
            }
            t.printStackTrace();
        } finally {
            rp = null;
            if(client!= null){
                client.getConnectionManager().shutdown();
            }
            client = null;
        }
        return isSuccess;
    }
    
    
    public  static void main(String []args) {
        // Runs one create and then three updates five seconds apart against the returned id. The
        // settings table is empty, so every setting takes its default or stays null.
        try {
             ServiceNowIntegrator sv =  new ServiceNowIntegrator(new Hashtable());		 
        	 Object [] data  = new Object[]{"Major","eGWebsite" , "8" , "Apache Web" , "eg:9783", "Network", "Network Down", new HashSet(), "12/04/2014 17:03"};
        	 System.out.println( "Calling create Ticket and ID is ----> ");
        	String d= sv.createTicket(data);
        	
        	Thread.sleep(5000); 
        	sv.updateTicket(d,new Object[]{"Critical","eGWebsite" , "8" , "Apache" , "eg:9783", "Network", "Network Down", new HashSet(), "12/04/2014 17:13"});
        	
        	Thread.sleep(5000);
        	sv.updateTicket(d,new Object[]{"minor","eGWebsite" , "8" , "Apache" , "eg:9783", "Network", "Network Down", new HashSet(), "12/04/2014 17:23"});
        	
        	 Thread.sleep(5000);
         	sv.updateTicket(d,new Object[]{"minor","eGWebsite" , "8" , "Apache" , "eg:9783", "Network", "Network Down", new HashSet(), "12/04/2014 17:33"});
         	 

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Builds the HTTP client only when none exists, configures HTTPS or plain HTTP from the
     * instance URL's scheme, and registers basic-auth and proxy credentials. Failures are printed
     * and swallowed; client can then stay null, and the caller's execute throws into its own
     * catch.
     */
    private void connect() {
        try {            
                if (client == null) {
                    UsernamePasswordCredentials defaultcreds = null;
                    // Credentials are created only for basic auth; under OAuth the bearer header
                    // set by the callers does the authenticating.
                    if(authType != null && authType.equalsIgnoreCase("basic")){
                    	defaultcreds = new UsernamePasswordCredentials(serviceNowUser,serviceNowPassword);
                    }
                    String scheme = "https";
                    String host = serviceNowInstanceUrl;
                    // Used only for the credential scope and the proxy target; the request URL
                    // itself carries whatever port the instance URL has.
                    int port = 443;
                    if(serviceNowInstancePort != null && !serviceNowInstancePort.equals("")){
                        try{
                            port=Integer.parseInt(serviceNowInstancePort);
                        }catch(NumberFormatException nfe){
                        	if(logEnabled){
                                sop("Error: serviceNow Instance Port should be Number. Given serviceNow Instance Port is "+serviceNowInstancePort);
                        	}
                        }
                    
                    }
                    
                    
                    
                    if(host != null && host.indexOf(":")> 0 && host.length() > (host.indexOf(":")+3)){
                       scheme = host.substring(0,host.indexOf(":") ); 
                       host = host.substring(host.indexOf(":")+3 );
                    }
                    if(scheme != null && scheme.equalsIgnoreCase("https")){
                        // A null manager from doTheSsl falls back to a default client, so HTTPS
                        // still works, only without the custom scheme registry.
                        ClientConnectionManager scm = doTheSsl();
                        if(scm != null){
                    		client = new DefaultHttpClient(scm);
                        }
                    	else{
                    		client = new DefaultHttpClient();
                    	}
                    }else{
        				client = new DefaultHttpClient();
        			}
                    if(authType != null && authType.equalsIgnoreCase("basic")){
                    // The scope is the host and port parsed above, so the credentials are offered
                    // only to that endpoint.
                    client.getCredentialsProvider().setCredentials(
                            new AuthScope(host,
                                    port), defaultcreds);
                    }
                    if(isProxyEnabled){
                        HttpHost proxy=null;
                    	// With a proxy, the parsed target travels as a separate HttpHost, which
                    	// the callers pass to execute together with the request.
                    	targetHost = new HttpHost(host, port, scheme);
                        int proxyPortValue = 0;
                    	// A missing or non-numeric proxy port leaves 0 in the proxy HttpHost.
                    	if(proxyPort != null && !proxyPort.equals("")){
                            try{
                            	proxyPortValue=Integer.parseInt(proxyPort);
                            }catch(NumberFormatException nfe){
                            	if(logEnabled){
                                    sop("Error: Proxy port should be number. Given proxy port is "+proxyPort);
                            	}
                            }
                        }
                    	if(proxyHostName != null && proxyHostName.indexOf(":")> 0 && proxyHostName.length() > (proxyHostName.indexOf(":")+3)){
                    		proxyHostName = proxyHostName.substring(proxyHostName.indexOf(":")+3 );
                        } 
                    	proxy = new HttpHost(proxyHostName, proxyPortValue);
                        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                        if(isProxyAuth){
                        	 // Proxy credentials are scoped to the proxy host and port, so they
                        	 // are offered only to the proxy, kept apart from the instance
                        	 // credentials.
                        	 UsernamePasswordCredentials proxy_defaultcreds = new UsernamePasswordCredentials(proxyUserName,proxyPassword);
                             client
                             .getCredentialsProvider()
                             .setCredentials(new AuthScope(proxyHostName,
                                     proxyPortValue), proxy_defaultcreds);
                        }
                    }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    // Connection manager with HTTPS on 443 and plain HTTP on 80
    private ClientConnectionManager doTheSsl() {
        SSLContext ctx = null;
        SingleClientConnManager mgr = null;
        try {
        	// Passing null key and trust managers makes the context use the JVM's default managers
        	// and trust store.
        	ctx = SSLContext.getInstance("SSL");            
            ctx.init(null, null, new SecureRandom());
            SSLSocketFactory ssf = new SSLSocketFactory(ctx);
            Scheme sch = new Scheme("https", 443, ssf);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(sch);
            schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            // This manager holds one connection at a time, which matches the one-request lifetime
            // of each client.
            mgr = new SingleClientConnManager(schemeRegistry);
        } catch(Exception ex) {
            // Any setup failure returns null, and connect() then falls back to a default client.
            ex.printStackTrace();
        }
        return mgr;
    }
    
   
   
    /**
     * Uploads the file at graphPath as an attachment to the record with the given sys_id, using
     * basic auth with the caller's encoded value, and then deletes the file whatever the outcome.
     * Uses plain HttpURLConnection, independent of the shared client, proxy and OAuth settings.
     */
    public void SendGraphAsAttachment(String instance,String sys_id,String alarmName,String encodedAuth , String graphPath, int retryCount) {
    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    	File file   = null;
    	HttpURLConnection con = null; 
    	try {
    		// The upload endpoint reads the target table and record from these form fields; the
    		// file goes in the "file" part.
    		builder.addTextBody("table_sys_id", sys_id);  
    	    builder.addTextBody("table_name","incident");
    	    file = new File(graphPath);
    	    builder.addBinaryBody("file",file);
    	    HttpEntity multiPartbody = builder.build();
            URL url = new URL( instance+"/api/now/attachment/upload" );
    	   con = (HttpURLConnection) url.openConnection();
    	    // Enabling output makes HttpURLConnection send a POST when the body is written.
    	    con.setDoOutput(true);
    	    con.setDoInput(true);
    	    // Copies the entity's content type, including its multipart boundary, onto the
    	    // connection so the server can split the parts.
    	    con.addRequestProperty(multiPartbody.getContentType().getName(), multiPartbody.getContentType().getValue()); 
    	    con.addRequestProperty("Authorization", "Basic " + encodedAuth);
    	    con.addRequestProperty("Content-Length", String.valueOf(multiPartbody.getContentLength()));
    	    OutputStream os = null;

    	    os = con.getOutputStream();
         	multiPartbody.writeTo(os); 
         	os.close(); 
         	int responseCode = con.getResponseCode();              
            // Statuses of 400 and above come back on the error stream, because getInputStream
            // would throw for them.
            InputStream ins = new BufferedInputStream(responseCode >= 400 ? con.getErrorStream() : con.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(ins, Charset.forName("UTF-8")));

            String inputLine;

            StringBuilder sb = new StringBuilder();

            while ((inputLine = br.readLine()) != null)
            {
                sb.append(inputLine);
            }

            ins.close();
         	 // Success is logged only when the returned table_sys_id matches the requested sys_id,
         	 // ignoring case.
         	 if(responseCode == 201 || responseCode == 200){ 
         		if(sb != null){
              		JSONObject respJsonObj=new JSONObject();
                      JSONTokener tokener = new JSONTokener(sb.toString());
                      while (tokener.more()) {
                              Object nextValue = tokener.nextValue();
                              respJsonObj = (JSONObject) nextValue;
                      }
                      if(respJsonObj !=null && !respJsonObj.isEmpty()){
                      	JSONObject respResult = (JSONObject) respJsonObj.get("result");
                      	if(respResult !=null && !respResult.isEmpty() && respResult.containsKey("table_sys_id")){
                      		String table_sys_id = (String)respResult.get("table_sys_id");                      		
                      		if(sys_id != null && table_sys_id != null && (sys_id.equalsIgnoreCase(table_sys_id))){
                      			if(logEnabled){
                      			sop("INFO : Graph has been uploaded successfully. Details-> "
                                        + "Ticket Number : "+alarmName +" sys id:  "+sys_id);
                      			}
                      		}
                      	} 
                      }
         		}         		
              } else{
            	  if(responseCode == 401){
            		  if(logEnabled){
            			  sop("ERROR : Failed to upload the graph. Please enter valid ServiceNow credentials. Details-> "
                                  + "Ticket Number: "+ alarmName + " sys id:  "+sys_id);
            		  }
            	  }else{            	 
            		  if(logEnabled){
                          sop("ERROR : Failed to upload the graph. Details-> "
                                  + "Ticket Number : "+alarmName+" sys id:  "+sys_id);
            		  }
            	  }
              }         	 
        } catch (IOException e) {
			if(logEnabled){
	              sop("ERROR : Failed to upload the graph. Details-> "
	                      + "Ticket Number : "+alarmName+" sys id:  "+sys_id);	                 
			}
			e.printStackTrace();
		}catch (Throwable t) {
            if(logEnabled){
                sop("ERROR : Failed to upload the graph. Details-> "
                        + "Ticket Number : "+alarmName+" sys id: "+sys_id);
            }
            t.printStackTrace();
        } finally {
        	if(file != null){
				// The file is deleted on every path, including failures, so the caller hands over
				// ownership of the file with the call.
				if(file.delete()){
					System.out.println(file.getName() + " is deleted!!!");
				}else{
					System.out.println("Delete operation is failed.");
				}
        	}
			if(con !=null){
				try{
					// A failing disconnect is ignored, so cleanup cannot replace the outcome
					// already logged.
					con.disconnect();
				}catch(Exception e){					
				}
			}  
        }
    }
    
    
    /**
     * Returns the configured value for a priority, or "" when none exists. The lookup is
     * case-sensitive, so "critical" does not find the "Critical" entry.
     */
    public  String getValueForPriority(String alarmPriority){
        String val = (String)priorityValueMap.get(alarmPriority);
        if(val==null || val.equals("")){
            val = "";
        }
        return val;
    }
    /**
     * Reads the column-name mapping from the "Field_Mapping_SERVICE NOW" section of
     * eg_services.ini under the install's manager/config folder. Any blank entry falls back to the
     * logical name itself, and the close code and notes to fixed texts. Every value is trimmed.
     */
    public Hashtable getServiceNowFieldMapping(){
    	Hashtable ht = new Hashtable();
    	String sep = System.getProperty("file.separator");    	
		String egFile = EgInstallInfo.getInstallDir() + sep	+ "manager" + sep + "config" + sep + "eg_services.ini";
		File eg_services_file = new File(egFile);
		IniFile iniFile_obj = new IniFile(egFile);
		String short_description = iniFile_obj.getValue("Field_Mapping_SERVICE NOW", "short_description");
		String state = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","state");
		String description = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","description");
		String due_date = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","due_date");
		String impact = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","impact");
		String urgency = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","urgency");
		String number = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","number");
		String close_code = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","close_code");
		String close_notes = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","close_notes");    
		String close_code_val = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","close_code_val");
		String close_notes_val = iniFile_obj.getValue("Field_Mapping_SERVICE NOW","close_notes_val");
		
		if(short_description ==null || short_description.trim().equals(""))
			short_description="short_description";
		if(state ==null || state.trim().equals(""))
			state = "state";
		if(description ==null || description.trim().equals(""))
			description="description";
		if(due_date ==null || due_date.trim().equals(""))
			due_date="due_date";
		if(impact ==null || impact.trim().equals(""))
			impact="impact";
		if(urgency ==null || urgency.trim().equals(""))
			urgency="urgency";
		if(number ==null || number.trim().equals(""))
			number="number";
		if(close_code ==null || close_code.trim().equals(""))
			close_code="close_code";
		if(close_notes ==null || close_notes.trim().equals(""))
			close_notes="close_notes";
		if(close_code_val ==null || close_code_val.trim().equals(""))
			close_code_val="Closed/Resolved by Caller";
		if(close_notes_val ==null || close_notes_val.trim().equals(""))
			close_notes_val="Ticket has been closed";
		// Keys are always the logical names the payload builders ask for, so each lookup in
		// createTicket and updateTicket finds an entry.
		ht.put("short_description",short_description.trim());
		ht.put("state",state.trim());
		ht.put("description",description.trim());
		ht.put("due_date",due_date.trim());
		ht.put("impact",impact.trim());
		ht.put("urgency",urgency.trim());
		ht.put("number",number.trim());
		ht.put("close_code",close_code.trim());
		ht.put("close_notes",close_notes.trim());
		ht.put("close_code_val",close_code_val.trim());
		ht.put("close_notes_val",close_notes_val.trim());
		
    	return ht;    	
    }
    
    /**
     * Fetches a bearer token from the instance's oauth_token.do endpoint unless the cached one is
     * still valid. On success it stores the token and an absolute expiry time. It uses and then
     * destroys its own client, so callers must call connect() afterwards.
     */
    public void getAccessToken(){
    	// A cached token is reused until its expiry time; the constructor backdates that time so
    	// the first call always fetches.
    	if((new Date().getTime()) < accessTokenExpiryTime.getTime()){
    		return;
    	}
    	 
    	 HttpResponse rp = null;
    	 try {
	         RequestConfig postReqConfig = RequestConfig.custom()
	         	    .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS )
	         	    .setConnectTimeout(CONNECTION_TIMEOUT_MS )
	         	    .setSocketTimeout(CONNECTION_TIMEOUT_MS )
	         	    .build(); 
	         
	          // Username and password are sent alongside the client credentials whatever
	          // grant_type holds; the endpoint decides which ones it uses.
	          List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			  urlParameters.add(new BasicNameValuePair("client_id", client_id));
			  urlParameters.add(new BasicNameValuePair("client_secret", client_secret));
			  urlParameters.add(new BasicNameValuePair("grant_type", grant_type)); 
			  urlParameters.add(new BasicNameValuePair("username", serviceNowUser)); 
			  urlParameters.add(new BasicNameValuePair("password", serviceNowPassword)); 
			  
			  HttpPost postRequest = new HttpPost(serviceNowInstanceUrl+"/oauth_token.do");
	          postRequest.setHeader("Accept", "application/json");
			  postRequest.setConfig(postReqConfig);
			  // The token endpoint takes form-encoded parameters, unlike the JSON table calls.
			  postRequest.setEntity(new UrlEncodedFormEntity(urlParameters));
	         
			  connect();
	          if(isProxyEnabled){
	          	rp = client.execute(targetHost, postRequest);
	          	 
	          }else{
	          	rp = client.execute(postRequest);
	          }
	         String statusCode = ""+rp.getStatusLine().getStatusCode();
	         BufferedReader reader = new BufferedReader(new InputStreamReader((rp.getEntity().getContent()), Charset.forName("UTF-8")));
	         String temp = "";
	         StringBuffer respBuffer = new StringBuffer();
	         while ((((temp = reader.readLine()) != null))) {
	         	respBuffer.append(temp);
	         }
	         
	         if(statusCode.equalsIgnoreCase("201") || statusCode.equalsIgnoreCase("200")){
	         	if(respBuffer!= null){
	         		JSONObject respJsonObj = new JSONObject();
	                 JSONTokener tokener = new JSONTokener(respBuffer.toString());
	                 while (tokener.more()) {
	                         Object nextValue = tokener.nextValue();
	                         respJsonObj = (JSONObject) nextValue;
	                 }
	                 if(respJsonObj !=null && !respJsonObj.isEmpty()){
	                	 // The token response is read from the top level, not from a "result"
	                	 // wrapper as in the table calls.
	                	 JSONObject respResult = respJsonObj;
	                	 if(respResult !=null && !respResult.isEmpty()){
	                		 accessToken = (String)respResult.get("access_token");
	                		 token_type = (String)respResult.get("token_type");
	                		 // expires_in arrives as an integer number of seconds. With 1800, the
	                		 // expiry becomes the current time plus 1800000 ms.
	                		 Integer temp_expires_in = ((Integer)respResult.get("expires_in"));
	                		 long expiryTime = System.currentTimeMillis() + (Long.parseLong(temp_expires_in.toString())*1000);
	                		 accessTokenExpiryTime = new Date(expiryTime);
	                		 // Logged without checking logEnabled, so every token refresh appears
	                		 // in the log.
	                		 sop("Access Token received, expires in ---->"+accessTokenExpiryTime); 
	                	 }
	                 }
	         	}
	         }else{
	             if(statusCode.equalsIgnoreCase("401")){
	     			if(logEnabled){
	     				sop("ERROR : " + "Failed to get access token . " + " Response status---->"+statusCode);
	     			}
	     		}else if(statusCode.equalsIgnoreCase("407")){
	     			if(logEnabled){
	     				sop("ERROR : " + "Failed to get access token . "+ " Response status---->"+statusCode);
	     			}
	     		}else {
	         		if(logEnabled){
	                     sop("ERROR : "+"Failed to get access token . "+" Response status---->"+statusCode);
	                }
	     		 }
	         } 
		} catch(HttpHostConnectException e){
	        if(logEnabled){
	            sop("ERROR : "+"Failed to get access token . " +e.getMessage());
	        }
	    } catch (Throwable t) {
	    	if(logEnabled){
	            sop("ERROR : "+"Failed to get access token . " +t.getMessage());
	        }
	    	// Failures also go to standard output, and the old token and expiry stay unchanged, so
	    	// the next call tries again.
	    	System.out.println("Failed to get access token . " +t.getMessage());
	        t.printStackTrace();
	    } finally {
	        rp = null;
	        // Shutting down here is why callers fetch the token before connect(); a client built
	        // earlier would already be closed.
	        if(client!= null){
	            client.getConnectionManager().shutdown();
	        }
	        client = null;
	    }
        
    }
    
}
