package obdaBex;

import com.eg.EgDateInfo;
import com.eg.EgDbInfo;
import com.eg.EgInstallInfo;
import com.eg.EgSSL;
import com.eg.EgURLEncoder;
import com.eg.IniFile;
import com.eg.MyHostnameVerifier;
import com.eg.MyX509TrustManager;

import egurkha.reporter.ErUtils;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * Base for trouble-ticket integrations. Subclasses supply createTicket, updateTicket and
 * updateInitParams. Shared here: file logging with rollover, eg_services.ini field reading, graph
 * URL and image helpers, and HTTP client setup.
 */
public abstract class TTIntegrationWrapper
{
	boolean closeUnAllowedAlarms = false;
	/**
	 * Size in MB before the log rolls over; blank means 2.
	 */
	public String logMaxSize = "";
	public boolean isGraphEnabled = false;
	public boolean isAppendLog = true; 
	PrintWriter pw = null;
	public boolean logEnabled = false;
    /**
     * Number of rolled files kept; blank, 0 or invalid turns rolling off.
     */
    public String logMaxFiles = "";
	String criticalDueDate_Period=null;
	String majorDueDate_Period=null;
	String minorDueDate_Period=null;
	public String logFileName = "TTIntegration";	
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Seconds, as text; createJerseyClient multiplies it by 1000.
	 */
	public String timeoutVal = "30";
	public abstract String createTicket(Object[] alarmDetails) throws Exception;
    public abstract boolean updateTicket(String ticketId, Object[] alarmDetails) throws Exception;
	public abstract void updateInitParams(Hashtable initParams);	
	public Hashtable bmcRemedyUserInstanceIDMap = new Hashtable();
	
    public void sendHeartBeatEvent() {
        System.out.println("Method to send heartbeat invoked in TTIntegrationWrapper");
    }
	
	public Hashtable getBMCRemedyUserInstanceIDMap() {
		return bmcRemedyUserInstanceIDMap;
	}
	
	// Replaces every occurrence of target in source with replacement
	public String replace(String source, String target, String replacement) {
		StringBuffer result = new StringBuffer();
		// Callers must pass a non-empty target, since indexOf("") is 0 on every pass and source
		// never shrinks. For example "a$xb$x" with "$x" and "-" gives "a-b-". A null replacement
		// is appended as the text "null".
		while (source.indexOf(target) > -1) {
			result.append(source.substring(0, source.indexOf(target)) + replacement);
			source = source.substring(source.indexOf(target) + target.length(), source.length());
		}
		if (source.length() > 0) {
			result.append(source);
		}
		return result.toString();
	}
	
	// Period is "<amount>" (hours) or "<amount> <hours|days|weeks|months>"
	public String calculateDueDateTime(String period) {
		String dueDateTime = null;
		try {
			EgDateInfo dateInfo = new EgDateInfo();
			long hourMillis = 3600000L;
			int spaceIndex = period.indexOf(" ");
			int amount = 0;
			String unit = "h";
			if (spaceIndex > 0) {				
				amount = Integer.parseInt(period.substring(0, spaceIndex));
				unit = period.substring(spaceIndex + 1).toLowerCase();
			} else {
				amount = Integer.parseInt(period);
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date(dateInfo.egetRealDate().getTime());
			Date dueDate = new Date();
			// "2 days" gives 2 * 24 * 3600000 = 172800000 ms, and a bare "4" means 4 hours. A unit
			// such as "minutes" matches no branch and leaves dueDate at the system time from new
			// Date(). A non-numeric amount is logged and null is returned.
			if (unit.startsWith("h")) {
				dueDate.setTime(now.getTime() + hourMillis * amount);
			} else if (unit.startsWith("d")) {
				dueDate.setTime(now.getTime() + amount * 24 * hourMillis);
			} else if (unit.startsWith("w")) {
				dueDate.setTime(now.getTime() + amount * 7 * 24 * hourMillis);
			} else if (unit.startsWith("mo")) {
				int days = ErUtils.getTotalDays(dateFormat.format(dateInfo.egetRealDate()), amount);
				dueDate.setTime(now.getTime() + days * 24 * hourMillis);
			}
			dueDateTime = dateFormat.format(dueDate);
		} catch (Exception exception) {
			sop("ERROR : Exception in calculateTime() in ServiceNowIntegrator" + exception);
			exception.printStackTrace();
		}
		return dueDateTime;
	}
	
	public void initLog() {		
		try {
			// Opens only once. isAppendLog decides between appending and truncating, and autoflush
			// is on. A failure leaves pw null, so later sop calls write nothing.
			if ((logEnabled) && (pw == null)) {
				pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(EgInstallInfo.getInstallDir() + "/manager/logs/" + logFileName, isAppendLog), "UTF-8"), true);
			}
		} catch (Exception ignored) {}
	}
	
	public void stopLog() {
		try {
			if (pw != null) {
				pw.flush();
			}
			pw.close();
			pw = null;
		} catch (Exception ignored) {}
	}

    public void sop(String message) {
    	// Messages are dropped unless initLog opened the writer, which needs logEnabled and a
    	// successful open.
    	if (pw != null)
		{    		
			// Runs on every logged message and checks the file size each time.
			checkRollLog();
        	String timestamp = new Date().toString();
        	pw.println(timestamp + " -> "+message);
			pw.flush();
		}
    }
    
    // Rolls the log over to numbered backup files once it reaches the configured size
    public void checkRollLog()
	{		
	    String maxSize = this.logMaxSize;
	    if(maxSize == null || maxSize.length() == 0)
		{
	    	maxSize = "2";
		}
	    double maxBytes = 0;
	    try
		{
			// logMaxSize is in MB: "2" gives 2 * 1024 * 1024 = 2097152 bytes. A blank or invalid
			// value falls back to that.
			maxBytes = Double.parseDouble(maxSize) * 1024 * 1024; 
		}
	    catch(NumberFormatException numberformatexception)
		{			
			System.out.println("Invalid LogMaxRollSize entry in service file. continue with maximum size 2 MB  ");
			maxBytes = 2 * 1024 * 1024;
		}
	    File file = new File(EgInstallInfo.getInstallDir() + "/manager/logs/" + logFileName);	  
	    if(file.exists() && file.length() >= maxBytes) 
		{				
	    	String maxFiles = logMaxFiles;
	    	if(maxFiles == null || maxFiles.trim().length() == 0)
	    	{
	    		maxFiles = "0";
		    }
	    	int maxFileCount = 0;
	    	try
			{
	    		maxFileCount = Integer.parseInt(maxFiles);
			}
	    	catch(NumberFormatException numberformatexception)
			{
	    		System.out.println("Invalid entry in services file " + logFileName + "_MAX_FILES Entry ... Continuing with Max file entry to 10");
		        maxFileCount = 0;             
			}

	    	// A blank, 0 or unparsable max-files value turns rolling off, and the log keeps
	    	// growing past maxBytes.
	    	if( maxFileCount == 0) 
			{
	    		return;
			}

			int lastFileNumber = findLastFileNumber();  
			int startNumber = lastFileNumber >= maxFileCount ? maxFileCount - 1 : lastFileNumber;
			int fileNumber = startNumber;
			// Renames from the highest number down, so each file moves into a slot already freed.
			// With 3 files kept and .5 present, start is 2: .2 becomes .3, .1 becomes .2, then the
			// live log becomes .1.
			for (fileNumber = startNumber ; fileNumber > 0; fileNumber--) 
			{
				EgInstallInfo.fileRename(EgInstallInfo.getInstallDir() + "/manager/logs/" + logFileName + "." + fileNumber, EgInstallInfo.getInstallDir() + "/manager/logs/" + logFileName + "." + (fileNumber+1));
			}
			if(fileNumber == 0)
			{
				EgInstallInfo.fileRename((EgInstallInfo.getInstallDir()  + "/manager/logs/" + logFileName + ""), (EgInstallInfo.getInstallDir()  + "/manager/logs/" + logFileName + "."  + 1));
			}
			// The writer must be closed and nulled before the old file is removed, since initLog
			// only opens a new one while pw is null.
			stopLog(); 
			if(file.exists()) 
			{
				createEmptyFile(file.getAbsolutePath());
				file.delete();
			}							
			initLog();
		} 
	}

	// Highest numeric suffix among the rolled log files
	private int findLastFileNumber()
	{
		int lastNumber = 0;
		try
		{	        
			File logDir = new File(EgInstallInfo.getInstallDir() + "/manager/logs");			
		       
		    if(logDir == null || !logDir.exists())
		    {		    	
				return 0;
		    }

		    File files[] = logDir.listFiles();
	        if(files == null || files.length <= 0)
	        {	        	
	        	return 0;
	        }
	      
	        for(int index = 0; index < files.length; index++)
			{	        	
	            if(files[index].isDirectory())
				{
	            	continue;
				}
	            String name = files[index].getName();
		    	// Only names that start with logFileName and end in a numeric suffix count:
		    	// "TTIntegration.5" gives 5, while "TTIntegration.log" is skipped. Returns 0 when
		    	// there are none or the folder cannot be listed.
		    	if(name.startsWith(logFileName) && name.lastIndexOf(".") >= 0)
				{
		    		String suffix = name.substring(name.lastIndexOf(".") + 1);
			    	int number = 0;
			    	try
					{
			    		number = Integer.parseInt(suffix);
										
					}
			    	catch(Exception exception)
					{
			    		files[index] = null;
			    		continue;
					}
			    	
			    	if(lastNumber < number)
					{
			    		lastNumber = number;
					}
			    	files[index] = null;
				}
			}
		}
		catch(Exception exception)
		{			
			exception.printStackTrace();
		}
		
		return lastNumber;
	}	
   
    private void createEmptyFile(String path) {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(path));
		} catch (Exception exception) {
			System.err.println("Cannot open log file ");
			return;
		}
		writer.close();
	}
	
	public Hashtable getAdditionalFields() {		
		return getAdditionalFields(false);
	}
	
	public Hashtable getAdditionalFields(boolean useTextMapping) {
		Vector authenticationFieldList = null;
		Vector internalTicketFieldList = null;
		Hashtable fields = new Hashtable();
		String separator = System.getProperty("file.separator");
		String servicesIni = EgInstallInfo.getInstallDir() + separator + "manager" + separator + "config" + separator + "eg_services.ini";
		IniFile iniFile = new IniFile(servicesIni);		
		String integrationEnabled = iniFile.getValue("TT_INTEGRATION", "ENABLE_TT_INTEGRATION");
		String enabledSystem = iniFile.getValue("TT_INTEGRATION", "TT_INTEGRATION_ENABLED_SYSTEM");
		String systemFields = iniFile.getValue("TT_INTERGRATION_SYSTEM_FIELDS", enabledSystem);
		String authenticationFields = iniFile.getValue("TT_INTEGRATION_" + enabledSystem, "AUTHENTICATION_FIELDS");
		String internalTicketFields = iniFile.getValue("TT_INTEGRATION_" + enabledSystem, "INTERNAL_TICKET__FIELDS");
		if (authenticationFields != null) {
			StringTokenizer tokenizer = new StringTokenizer(authenticationFields, ",");
			authenticationFieldList = new Vector();
			while (tokenizer.hasMoreTokens()) {
				authenticationFieldList.add(tokenizer.nextToken());
			}
		}
		if (internalTicketFields != null) {
			StringTokenizer tokenizer = new StringTokenizer(internalTicketFields, ",");
			internalTicketFieldList = new Vector();
			while (tokenizer.hasMoreTokens()) {
				internalTicketFieldList.add(tokenizer.nextToken());
			}
		}
		if (systemFields != null) {
			StringTokenizer tokenizer = new StringTokenizer(systemFields, ",");
			while (tokenizer.hasMoreTokens()) {
				String fieldName = tokenizer.nextToken();
				// A system field is kept only when both AUTHENTICATION_FIELDS and
				// INTERNAL_TICKET__FIELDS are present and the name is in neither. If either entry
				// is missing, no field is returned.
				if ((fieldName != null) && (authenticationFieldList != null) && (!authenticationFieldList.contains(fieldName)) && (internalTicketFieldList != null) && (!internalTicketFieldList.contains(fieldName)) && (!fieldName.equalsIgnoreCase("ttIntegratorClass"))) {
					String fieldValue = iniFile.getValue("TT_INTEGRATION_" + enabledSystem, fieldName);
					// With text mapping, a non-blank mapping becomes the key and a blank one keeps
					// fieldName. A field with no mapping entry is dropped. Values none,
					// $unconfigured or blank are dropped in every mode.
					if (useTextMapping) {
						String textMapping = iniFile.getValue("TT_INTEGRATION_TEXT_MAPPING", fieldName);
						if ((textMapping != null) && (fieldValue != null) && (!fieldValue.trim().equalsIgnoreCase("none")) && (!fieldValue.trim().equalsIgnoreCase("$unconfigured")) && (!fieldValue.trim().equalsIgnoreCase("")) && (!textMapping.trim().equals(""))) {
							fields.put(textMapping, fieldValue);
						} else if ((textMapping != null) && (fieldValue != null) && (!fieldValue.trim().equalsIgnoreCase("none")) && (!fieldValue.trim().equalsIgnoreCase("$unconfigured")) && (!fieldValue.trim().equalsIgnoreCase("")) && (textMapping.trim().equals(""))) {
							fields.put(fieldName, fieldValue);
						}
					} else if ((fieldValue != null) && (!fieldValue.trim().equalsIgnoreCase("none")) && (!fieldValue.trim().equalsIgnoreCase("$unconfigured")) && (!fieldValue.trim().equalsIgnoreCase("")) && (!fieldName.trim().equals(""))) {
						fields.put(fieldName, fieldValue);
					}
				}
			}
		}
		return fields;
	}
	
	// Parses the "key:value,key:value" customPayload entry of the enabled system
	public Hashtable getCustomPayloadFields() {		
		Hashtable payloadFields = null;
		String delimiter = ",";
		String separator = System.getProperty("file.separator");
		String servicesIni = EgInstallInfo.getInstallDir() + separator + "manager" + separator + "config" + separator + "eg_services.ini";
		IniFile iniFile = new IniFile(servicesIni);		
		String integrationEnabled = iniFile.getValue("TT_INTEGRATION", "ENABLE_TT_INTEGRATION");
		String enabledSystem = iniFile.getValue("TT_INTEGRATION", "TT_INTEGRATION_ENABLED_SYSTEM");
		String systemFields = iniFile.getValue("TT_INTERGRATION_SYSTEM_FIELDS", enabledSystem);
		String customPayload = iniFile.getValue("TT_INTEGRATION_" + enabledSystem, "customPayload");
		// Returns null, not an empty table, when the entry is unset or still a placeholder.
		if ((customPayload != null) && (!customPayload.trim().equalsIgnoreCase("$unconfigured")) && (!customPayload.trim().equalsIgnoreCase("none")) && (!customPayload.trim().equalsIgnoreCase("")) && (!customPayload.trim().equalsIgnoreCase("$key:$value"))) {
			StringTokenizer tokenizer = new StringTokenizer(customPayload, delimiter);
			payloadFields = new Hashtable();
			while (tokenizer.hasMoreTokens()) {
				String entry = tokenizer.nextToken();
				if ((entry != null) && (entry.indexOf(":") > -1)) {
					// Splits at the first colon only: "k:v:w" gives key k and value "v:w".
					// "a:1,b:,c" gives {a=1, b=none}; c has no colon and is skipped. Values cannot
					// contain commas.
					String key = entry.substring(0, entry.indexOf(":"));
					String value = entry.substring(entry.indexOf(":") + 1);
					if (((value != null) && (value.trim().equalsIgnoreCase(""))) || (value.trim().length() == 0)) {
						value = "none";
					}
					if ((key != null) && (!key.trim().equalsIgnoreCase(""))) {
						payloadFields.put(key, value);
					}
				}
			}
		}
		return payloadFields;
	}
	
	public String getManagerURL() {
		String configDir = EgInstallInfo.getInstallDir() + "/manager/config/";
		IniFile iniFile = new IniFile(configDir + "/eg_db.ini");
		String managerUrl = iniFile.getValue("DB_PROPERTIES", "ManagerUrl");
		return managerUrl;
	}
	
	// Substitutes the alarm placeholders in template and truncates it to maxLength when positive
	public String getformattedData(String template, Object[] alarmDetails, int maxLength) {
		String formatted = template;
		try {
			// alarmDetails needs at least 9 String entries, or the catch returns the template
			// unchanged. Index 1 is not read.
			String priority = (String) alarmDetails[0];
			String componentType = (String) alarmDetails[3];
			String componentName = (String) alarmDetails[4];
			String layer = (String) alarmDetails[5];
			String problemDesc = (String) alarmDetails[6];
			String startTime = (String) alarmDetails[7];
			String user = (String) alarmDetails[8];
			String service = (String) alarmDetails[2];
			if (formatted != null) {
				if (formatted.indexOf("$cname") > -1) {
					formatted = replace(formatted, "$cname", componentName);
				}
				if (formatted.indexOf("$ctype") > -1) {
					formatted = replace(formatted, "$ctype", componentType);
				}
				if (formatted.indexOf("$prior") > -1) {
					formatted = replace(formatted, "$prior", priority);
				}
				if (formatted.indexOf("$pdesc") > -1) {
					formatted = replace(formatted, "$pdesc", problemDesc);
				}
				if (formatted.indexOf("$layer") > -1) {
					formatted = replace(formatted, "$layer", layer);
				}
				if (formatted.indexOf("$starttime") > -1) {
					formatted = replace(formatted, "$starttime", startTime);
				}
				if (formatted.indexOf("$Service") > -1) {
					formatted = replace(formatted, "$Service", service);
				}
				if (formatted.indexOf("$user") > -1) {
					formatted = replace(formatted, "$user", user);
				}
				if ((maxLength > 0) && (formatted.length() > maxLength)) {
					// This cuts to maxLength - 4 and adds three dots, so the result is one
					// character under the limit: maxLength 10 on a 12-char text gives 6 chars plus
					// "..." = 9. With maxLength 1 to 3 substring throws, and the catch returns the
					// substituted, untruncated text.
					formatted = formatted.substring(0, maxLength - 4);
					formatted = formatted + "...";
				}
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return formatted;
	}
	
	// Entries are "site|info|test|measure|host", separated by commas; only the first is used
	protected Hashtable getInitialProblemDetails(String problemDetails) {
		StringTokenizer tokenizer = new StringTokenizer(problemDetails, ",");
		Hashtable details = new Hashtable();
		int count = 0;
		while ((tokenizer.hasMoreTokens()) && (count < 1)) {
			String entry = tokenizer.nextToken();
			StringTokenizer fieldTokenizer = new StringTokenizer(entry, "|");
			// StringTokenizer skips empty fields, so "a||c|d|e|f" still counts five and shifts
			// every field left. A malformed entry is skipped without counting, so the first
			// well-formed entry wins.
			if (fieldTokenizer.countTokens() < 5) {				
				continue;
			}
			String site = fieldTokenizer.nextToken();
			String info = fieldTokenizer.nextToken();
			String test = fieldTokenizer.nextToken();
			String measure = fieldTokenizer.nextToken();
			String host = fieldTokenizer.nextToken();			
			details.put("site", site);
			details.put("info", info);
			details.put("test", test);
			details.put("measure", measure);
			details.put("host", host);
			count++;
		}
		return details;
	}
	
	// Groups the infos of all entries by "site|test|measure|host", joined with ';'
	protected Hashtable getAllProblemDetails(String problemDetails) {
		StringTokenizer tokenizer = new StringTokenizer(problemDetails, ",");
		Hashtable details = new Hashtable();
		while (tokenizer.hasMoreTokens()) {
			String entry = tokenizer.nextToken();
			StringTokenizer fieldTokenizer = new StringTokenizer(entry, "|");
			if (fieldTokenizer.countTokens() < 5) {	
				continue;
			}
			String site = fieldTokenizer.nextToken();
			String info = fieldTokenizer.nextToken();
			String test = fieldTokenizer.nextToken();
			String measure = fieldTokenizer.nextToken();
			String host = fieldTokenizer.nextToken();
			// info is left out of the key, so entries differing only in info merge:
			// "s|i1|t|m|h,s|i2|t|m|h" gives {"s|t|m|h" = "i1;i2"}.
			String key = site + "|" + test + "|" + measure + "|" + host;
			if ((details != null) && (details.containsKey(key))) {
				String existing = (String) details.get(key);
				details.put(key, existing + ";" + info);
			} else {
				details.put(key, info);
			}
		}
		return details;
	}
	
	// Builds manager graph URLs covering the last hour for each grouped problem
	protected Vector getURLForTimelineMeasuresGraph(Hashtable problemDetails, String componentType, String layer, String component) throws UnsupportedEncodingException {
		Vector urls = new Vector();
		try {
			EgDbInfo dbInfo = new EgDbInfo("manager");
			String managerUrl = getManagerURL();
			String port = "NULL";
			String sid = "";
			String isVM = "no";
			String componentName = component;
			int maxInfoCount = 5;
			EgDateInfo dateInfo = new EgDateInfo();
			String timeline = "1 hour";
			String startDateTime = "";
			String endDateTime = "";
			String startHour = "";
			String endHour = "";
			String startDate = "";
			String endDate = "";
			// timeline is fixed to "1 hour", so the range is the 3600 seconds before now.
			if (timeline != null && !timeline.equals("Any")) {
				int spaceIndex = timeline.indexOf(" ");
				if (spaceIndex > 0) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					Date now = dateInfo.egetRealDate();
					endDateTime = dateFormat.format(now);
					int amount = Integer.parseInt(timeline.substring(0, spaceIndex));
					String unit = timeline.substring(spaceIndex + 1).toLowerCase();
					long seconds = 0L;
					if (unit.startsWith("h")) {
						seconds = amount * 3600L;
					} else if (unit.startsWith("d")) {
						seconds = amount * 86400L;
					} else if (unit.startsWith("w")) {
						seconds = amount * 604800L;
					} else if (unit.startsWith("mo")) {
						seconds = (long) amount * (ErUtils.getMaxDaysInMonth() * 24 * 3600);
					}
					Date start = dateInfo.egetRealDate();
					start.setTime(now.getTime() - seconds * 1000);
					startDateTime = dateFormat.format(start);
				}
				if (startDateTime != null && endDateTime != null) {
					int startHr = Integer.parseInt(startDateTime.substring(startDateTime.indexOf(" ") + 1, startDateTime.indexOf(":")));
					int startMin = Integer.parseInt(startDateTime.substring(startDateTime.indexOf(":") + 1));
					int endHr = Integer.parseInt(endDateTime.substring(endDateTime.indexOf(" ") + 1, endDateTime.indexOf(":")));
					int endMin = Integer.parseInt(endDateTime.substring(endDateTime.indexOf(":") + 1));
					endDate = endDateTime.substring(0, endDateTime.indexOf(" "));
					startDate = startDateTime.substring(0, startDateTime.indexOf(" "));
					// Only the hour of each end is passed, unpadded, such as "9"; the minutes are
					// not sent.
					startHour = String.valueOf(startHr);
					endHour = String.valueOf(endHr);
				}
			}
			// One URL per grouped key, and keys without four pipe-separated parts are skipped. On
			// failure the URLs built so far are returned.
			Iterator iterator = problemDetails.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String infoValue = (String) problemDetails.get(key);
				if ((key == null) || (key.indexOf("|") == -1)) {					
					continue;
				}
				StringTokenizer tokenizer = new StringTokenizer(key, "|");				
				if (tokenizer.countTokens() < 4) {					
					continue;
				}
				String site = tokenizer.nextToken();
				String test = tokenizer.nextToken();
				String measure = tokenizer.nextToken();
				String measureHost = tokenizer.nextToken();
				String info;
				if (infoValue != null && infoValue.equalsIgnoreCase("+")) {
					info = infoValue;
				} else {
					if (infoValue != null && infoValue.indexOf(";") > -1) {						
						// At most maxInfoCount infos are passed, comma separated
						StringTokenizer infoTokenizer = new StringTokenizer(infoValue, ";");
						int count = 1;
						String joined = "";
						// "a;b;c;d;e;f" becomes "a,b,c,d,e".
						while (infoTokenizer.hasMoreTokens()) {
							String token = infoTokenizer.nextToken();
							if (count == 1) {
								joined = token;
							} else {
								joined = joined + "," + token;
							}
							if (maxInfoCount == count) {								
								break;
							}
							count++;
						}
						info = joined;
					} else {
						info = infoValue;
					}
				}
				String measureColumn = dbInfo.getColumnForMeasure(test, measure);
				// A "+" info is sent as "*".
				if ((info != null) && (info.equals("+"))) {
					info = "*";
				}
				// component may be "host:port:sid"
				if ((component != null) && (component.indexOf(":") > -1)) {
					// component is overwritten with its host part inside the loop, so only the
					// first key splits "h:p:s" into host h, port p and sid s. Later keys reuse
					// that host, port and sid.
					port = component.substring(component.indexOf(":") + 1);
					component = component.substring(0, component.indexOf(":"));
					if ((port != null) && (port.indexOf(":") > -1)) {
						sid = port.substring(port.indexOf(":") + 1);
						port = port.substring(0, port.indexOf(":"));
					}
				}
				// port stays "NULL" and sid stays empty when component has no colon.
				StringBuffer url = new StringBuffer();
				url.append(managerUrl);
				url.append("/final/rest/timelineMeasuresGraph?site=");
				url.append(site);
				url.append("&comptype=");
				url.append(EgURLEncoder.encode(componentType, "UTF-8"));
				url.append("&msmt_host=");
				url.append(EgURLEncoder.encode(measureHost, "UTF-8"));
				url.append("&host=");
				url.append(EgURLEncoder.encode(component, "UTF-8"));
				url.append("&comp=");
				url.append(EgURLEncoder.encode(componentName, "UTF-8"));
				url.append("&port=");
				url.append(port);
				url.append("&sid=");
				url.append(sid);
				url.append("&isVM=");
				url.append(isVM);
				url.append("&layer=");
				url.append(EgURLEncoder.encode(layer, "UTF-8"));
				url.append("&test=");
				url.append(test);
				url.append("&info=");
				url.append(EgURLEncoder.encode(info, "UTF-8"));
				url.append("&measure=");
				url.append(measureColumn);
				url.append("&gtype=0");
				url.append("&showRange=Range");
				url.append("&gformat=graph");
				url.append("&username=admin");
				url.append("&isVM=");
				url.append("&fromRest=yes");
				url.append("&starttime=");
				url.append(EgURLEncoder.encode(startDate, "UTF-8"));
				url.append("&endtime=");
				url.append(EgURLEncoder.encode(endDate, "UTF-8"));
				url.append("&starthr=");
				url.append(startHour);
				url.append("&endhr=");
				url.append(endHour);
				url.append("&isInfoReleventGraph=false&fullView=false&from=MonitorDashboard&newWindow=true&legends=false&fromDashboard=true&title=true");
				urls.add(url.toString());
			}
		} catch (Throwable throwable) {
			System.out.println("Got an exception in getURLForTimelineMeasuresGraph method in TTIntegrationWrapper class ");
			throwable.printStackTrace();
		}
		return urls;
	}
	
	// Downloads the graph image into the web tmp folder and returns its local path
	protected String getMeasuresGraphImagePath(String graphUrl) {
		// An https URL installs the JVM-wide SSL defaults from doTheSSL before connecting.
		if (graphUrl != null && graphUrl.startsWith("https:")) {
			doTheSSL();
		}
		String imageUrl = "";
		String fileName = "";
		String imagePath = "";
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		HttpURLConnection connection = null;
		if (graphUrl != null) {
			imageUrl = graphUrl;
		}
		try {			
			URL url = new URL(imageUrl.trim());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				String disposition = connection.getHeaderField("Content-Disposition");
				String contentType = connection.getContentType();
				int contentLength = connection.getContentLength();
				int index = -1;
				if (disposition != null) {
					index = disposition.indexOf("filename=");
					if (index > 0) {
						// Skips the 10 chars of filename=" and drops the last char, the closing
						// quote: attachment; filename="g.png" yields g.png. If "filename=" is
						// absent, or sits at index 0, fileName stays empty.
						fileName = disposition.substring(index + 10, disposition.length() - 1);
					}
				} else {
					// Without Content-Disposition the file is named after the last URL path
					// segment, query string included.
					fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length());
				}
				String tmpDir = EgInstallInfo.getInstallDir() + "//manager//tomcat//webapps//final//tmp//";
				String tmpDirPath = new File(tmpDir).getCanonicalPath();
				// Rejects any name whose canonical path is not below tmp, such as one containing
				// "../". An empty name resolves to tmp itself and is rejected too, so "" is
				// returned.
				if (!new File(tmpDir, fileName).getCanonicalPath().startsWith(tmpDirPath + File.separator)) {
					System.out.println("Invalid file name in server reply: " + fileName);
					return imagePath;
				}
				imagePath = tmpDir + fileName;
				inputStream = connection.getInputStream();
				outputStream = new FileOutputStream(imagePath);
				index = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((index = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, index);
				}
				outputStream.close();
				inputStream.close();
				System.out.println("File downloaded");

			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			try {
				if (outputStream != null) outputStream.close();
				if (inputStream != null) inputStream.close();
			} catch (Exception ignored) {
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ignored) {
				}
			}
			inputStream = null;
		}
		// Empty on any non-200 reply, rejected name or error.
		return imagePath;
	}
	
	public void doTheSSL() {
		EgSSL egSSL = EgSSL.getInstance();
		EgSSL.enableSSL();
		try {
			MyX509TrustManager mytrustmanager = new MyX509TrustManager();
			KeyManager keyManagers[] = null;
			TrustManager trustManagers[] =
			{
				mytrustmanager
			};
			SSLContext sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(keyManagers, trustManagers, new SecureRandom());
			// These defaults are JVM-wide and apply to every HttpsURLConnection opened afterwards.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public boolean updateAcknowledgement(String ticketNumber, String acknowledgement) {
		// Always false here; subclasses may override it.
		return false;
	}
	
    public Client createJerseyClient(boolean isSSL) {
       return createJerseyClient(isSSL, null);          
    }
    	    
    public Client createJerseyClient(boolean isSSL, ClientConfig clientConfig) {
        Client client = null;
    		           
        try {
        	if (clientConfig == null) {
                client = ClientBuilder.newClient();
        	} else {
                client = ClientBuilder.newClient(clientConfig);
        	}
            
        	// timeoutVal is in seconds, Jersey expects milliseconds
        	String timeout = "30000";
            // timeoutVal "45" becomes "45000". A non-numeric value falls back to 30000 ms.
            if (timeoutVal != null && !timeoutVal.equals("")) {	            	
            	try {
                    int timeoutInt = (Integer.parseInt(timeoutVal)) * 1000;
                    timeout = timeoutInt + "";    		            		
            	} catch (Throwable e) {
            		timeout = "30000";
            		e.printStackTrace();
            	}   
            }
            System.out.println("Time out value---->"+timeout);
            client.property(ClientProperties.CONNECT_TIMEOUT, timeout);
            client.property(ClientProperties.READ_TIMEOUT, timeout);    

            if (isSSL) {
         	   MyX509TrustManager mytrustmanager = new MyX509TrustManager();
         	   KeyManager keyManagers[] = null;
         	   TrustManager trustManagers[] =
         	   {
         	       mytrustmanager
         	   };
         	   SSLContext sslcontext = SSLContext.getInstance("SSL");
         	   sslcontext.init(keyManagers, trustManagers, new SecureRandom());
         	   // These defaults are JVM-wide and apply to every later HttpsURLConnection, not only
         	   // to this client.
         	   HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
         	   HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
                
                // The SSL client is built anew, so the caller's clientConfig and the client made
                // above are not used on this path. The timeouts are set again for that reason.
                client = 
                   ClientBuilder.newBuilder().sslContext(sslcontext).hostnameVerifier(new MyHostnameVerifier()).build();
                client.property(ClientProperties.CONNECT_TIMEOUT, timeout);
                client.property(ClientProperties.READ_TIMEOUT, timeout);
             }
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        // null if building the client throws.
        return client;    
    }
}
