/*
 * Sends alarm notifications as JSON message cards to one configured webhook URL, with one POST per
 * createTicket or updateTicket call. Both methods read the same positional inputData array and
 * turn blank values into dashes. They build a title through getFormattedData and a numbered
 * description through getFormattedDescription, then add fixed facts followed by the additional and
 * custom payload pairs loaded in updateInitParams. Before posting to an https URL, doTheSSL
 * replaces the JVM-wide default HTTPS socket factory. A send succeeds only when the status is 200
 * or 201 and the body from getResponseData equals "1"; failures are logged and reported as an
 * empty ticket number or false.
 */
package obdaBex;

import com.eg.EgSSL;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Fields are assigned only in updateInitParams, so createTicket and updateTicket build each
 * message entirely in local variables and reuse the configuration loaded there.
 */
public class TeamsIntegrator extends TTIntegrationWrapper {
	
	/**
	 * Stays empty until updateInitParams runs with a non-null table; a table without the
	 * webhookURL key sets it to null.
	 */
	private String webhookURL = "";
	/**
	 * Template for the description entry built by getFormattedData; DefaultDescFormat is used
	 * instead only when this is null or empty.
	 */
	private String descriptionFormat = "$pdesc"; // pdesc means problem description will be used
	private String DefaultDescFormat = "$pdesc";
    /**
     * A summary longer than 255 characters is cut to its first 251 plus "...", giving 254
     * characters.
     */
    private final int MAX_TITLE_SIZE=255;
    /**
     * A description longer than 1024 characters is cut to its first 1020 plus "...", giving 1023;
     * the limit is applied in getFormattedDescription and to the expanded description template.
     */
    private final int MAX_DESC_SIZE=1024;
	/**
	 * Title template from the TitleFormat init parameter; when it is null or empty, the raw
	 * problem description becomes the title.
	 */
	private String summaryFormat="";
	/**
	 * Name-value pairs appended to every card after the fixed facts; filled only by
	 * updateInitParams, so every message reuses the same pairs until it is called again.
	 */
	private Hashtable additionalFields_ht =  null;
	/**
	 * Pairs appended after the additional fields, in the same name and value shape, only when the
	 * table is non-empty.
	 */
	private Hashtable customPayloadFields_ht =  null;
	private static Vector syncVector = new Vector();
	private static final int BUFFER_SIZE = 4096;


	/**
	 * Any Throwable from updateInitParams is logged and swallowed, so construction does not fail;
	 * fields assigned before the failure keep their new values and the rest keep their defaults.
	 */
	public TeamsIntegrator(Hashtable initParams) {
		   	try{
		   		updateInitParams(initParams);
		    } catch (Throwable e) {   
		  	    if(logEnabled)sop("Error: Exception in updateInitParams() method -TeamsIntegrator.java ");
		  	    e.printStackTrace();
			}
	}
	
	// This could be treated as reinitialiing all init params at one shot.
	public void updateInitParams(Hashtable initParams) {
		// A null table leaves every field untouched; otherwise all four fields are replaced, and
		// webhookURL or summaryFormat become null when their keys are absent.
		if (initParams != null) {
			webhookURL = (String) initParams.get("webhookURL");
			summaryFormat = (String) initParams.get("TitleFormat");
			additionalFields_ht = getAdditionalFields(true);
			customPayloadFields_ht = getCustomPayloadFields();
		}
	} 
	 
	// If ticket number cannot be determined, return an empty string.
	public String createTicket(Object[] inputData)
			throws Exception {
		
		String priority = "";
		String componentName = "";
		String componentType = "";
		String layer = "";
		String description = "";
		String startTime = "";  // problem time
		String node = ""; // user node
	    String ticketNumber = "";
	    String service="";
	    String incidentName="";
	    String severity="";
	    String OriginalDesc = "";
	    String problemDesc = "";
	    String summary = "";
	    Hashtable formattedData_ht = null;
	    String webhookURL="";
	    String payload = "";
	    String colorCode = "";
	    HttpURLConnection conn = null;
	    try{
	    	// Layout of inputData: 0 priority, 2 service, 3 component type, 4 component name, 5
	    	// layer, 6 description, 7 start time, 8 user node, 9 ticket number; indexes 11 to 13
	    	// are also read, so an array shorter than 14 elements throws into the outer catch and
	    	// yields an empty string.
	    	priority = (String) inputData[0];
	    	service = (String) inputData[2];
	    	componentType = (String) inputData[3];
	    	componentName = (String) inputData[4];
	    	layer = (String) inputData[5];
	    	description = (String) inputData[6];
	    	startTime = (String) inputData[7];
	    	node = (String) inputData[8];
	    	ticketNumber = (String) inputData[9];
	    	incidentName =  (String)inputData[11];
	    	severity =  (String)inputData[12];
	    	OriginalDesc =  (String) inputData[13];
	    	// Empty or literal "null" values become " -" so the card shows a dash; a real null is
	    	// left as is, because each check requires a non-null value. For service, a lone "-" is
	    	// rewritten the same way.
	    	if(startTime != null && (startTime.equals("") || startTime.equalsIgnoreCase("null"))){
	    		startTime = " -";
	    	}
	    	if(service != null && (service.equals("") || (service.equalsIgnoreCase("null") || service.equalsIgnoreCase("-")))){
	    		service = " -";
	    	}
	    	if(layer != null && (layer.equals("") || layer.equalsIgnoreCase("null"))){
	    		layer = " -";
	    	}
	    	if(node != null && (node.equals("") || node.equalsIgnoreCase("null"))){
	    		node = " -";
	    	}
	    	// This numbered form fills the Problem Description fact; problemDesc, built from the
	    	// description template, appears only in the log lines.
	    	description = getFormattedDescription(description);
	    	// get the data from summary and description formats provided 
	    	formattedData_ht = getFormattedData(inputData);
	    	if(formattedData_ht != null && !formattedData_ht.isEmpty()){
	    		summary = (String) formattedData_ht.get("summary");
	    		problemDesc = (String) formattedData_ht.get("description");
	    	}
	    	// An unrecognized or null priority gives an empty themeColor.
	    	colorCode = getColorCodeForPriority(priority);
	    	JSONObject msg = new JSONObject();
	    	JSONArray sections = new JSONArray();
	    	JSONArray facts = new JSONArray();
	    	// Fixed facts come first, in this order: ID, Problem Time, Status, Layer, Service(s),
	    	// User(s), Problem Description; Status is always New for a created ticket.
	    	JSONObject item = new JSONObject();
	    	item.put("name", "ID");
	    	// The ID is the caller's number from inputData[9], the same value this method returns
	    	// on success.
	    	item.put("value", ticketNumber);
	    	facts.add(item);
	    	item = new JSONObject();
	    	item.put("name", "Problem Time");
	    	item.put("value", startTime);
	    	facts.add(item);
	    	item = new JSONObject();
	    	item.put("name", "Status");
	    	item.put("value", "New");
	    	facts.add(item);
	    	item = new JSONObject();
	    	item.put("name", "Layer");
	    	item.put("value", layer);
	    	facts.add(item);
	    	item = new JSONObject();
	    	item.put("name", "Service(s)");
	    	item.put("value", service);
	    	facts.add(item);
	    	item = new JSONObject();
	    	item.put("name", "User(s)");
	    	item.put("value", node);
	    	facts.add(item);
	    	item = new JSONObject();
	    	item.put("name", "Problem Description");
	    	item.put("value", description);
	    	facts.add(item);
	    	// custom properties/fields 
	    	if(additionalFields_ht != null){
	    		Set pfset = additionalFields_ht.keySet();
	    		Iterator itr = pfset.iterator();
	    		while(itr.hasNext()){
	    			String key = (String) itr.next();
	    			item = new JSONObject();
	    			item.put("name", key);		    	
	    			item.put("value", additionalFields_ht.get(key));
	    			facts.add(item);
	    		}
	    	}
	    	// payloads
	    	if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()){
	    		Set pfset = customPayloadFields_ht.keySet();
	    		Iterator itr = pfset.iterator();
	    		while(itr.hasNext()){
	    			String key = (String) itr.next();
	    			item = new JSONObject();
	    			item.put("name", key);		    	
	    			item.put("value", customPayloadFields_ht.get(key));
	    			facts.add(item);
	    		}
	    	}// end of any available custom payloads
	    	// One section carries the formatted title and all facts, and the top-level summary
	    	// reuses the same title.
	    	JSONObject section = new JSONObject();
	    	section.put("activityTitle", summary);
	    	section.put("facts", facts);
	    	sections.add(section);
	    	msg.put("themeColor", colorCode);
	    	msg.put("summary", summary);
	    	msg.put("sections", sections);		    	
	    	webhookURL = this.webhookURL;
			payload = msg.toString();
	    	String protocol = "https";	    	
	    	if(webhookURL != null && webhookURL.indexOf(":") > 0 && webhookURL.length()>(webhookURL.indexOf(":")+3)){
	    		protocol = webhookURL.substring(0, webhookURL.indexOf(":"));
	    	}
	    	if(protocol != null && protocol.equalsIgnoreCase("https")){
	    		// do SSL connection
	                doTheSSL();
			}
			// Errors while opening or writing are only logged and execution continues to the
			// status check; if conn was never assigned, that check throws into the outer catch.
			try {
				URL url = new URL(webhookURL);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				// getOutputStream requires doOutput to be true; the body is the card JSON encoded
				// as UTF-8.
				conn.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write(payload.getBytes("UTF-8"));
				wr.flush();
				wr.close();
			} catch (Exception e) { if(logEnabled)sop("Error: Failed to send Ticket/message...|Webhook URL: "+webhookURL+" Reason: "+e); }
			int responseCode = conn.getResponseCode();
			// An HTTP success status alone is not enough: the body must also equal "1", ignoring
			// case, or the method returns an empty string.
			if(responseCode == 201 || responseCode == 200){
		        String result = getResponseData(conn);
		        if(result != null && result.equalsIgnoreCase("1")){
		    		if(logEnabled)sop("INFO: Ticket/message has been created successfully...Details-> Ticket Number: "+ticketNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
		    		// Assigns the same caller value already read from inputData[9].
		    		ticketNumber = (String) inputData[9];
		        }else{
		        	//failed to send team message
					if(logEnabled)sop("Error: Failed to send Ticket/message...|Webhook URL: "+webhookURL+" Details-> Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
					ticketNumber = "";
		        }
			}else if(responseCode == 404 ||  responseCode == 401){
		        // 401 and 404 responses carry their body on the error stream, which getResponseData
		        // reads; without a body the generic "Response Data" message is logged.
		        String responseData = getResponseData(conn);
		        String errMsg = "";
		        // The three recognized bodies must match exactly, apart from case; any other body,
		        // including an empty one, gets the generic message.
		        if(responseData != null && responseData.equalsIgnoreCase("No team")){
		        	// No Team found
		        	errMsg = "Response Data - "+responseData;
		        }else if(responseData != null && responseData.equalsIgnoreCase("No active hooks")){
		        	//No active hooks
		        	errMsg = "No active hooks - Given WebHook URL is disabled/inactive";
		        }else if(responseData != null && responseData.equalsIgnoreCase("No service")){
		        	//No service
		        	errMsg = "No service - Given WebHook URL is removed/wrong/not available";
		        }else{
		        	errMsg = "Response Data - "+responseData;
		        }
		        if(logEnabled)sop("Error: Failed to send Ticket/message...["+" "+errMsg +" ]| Webhook URL: "+webhookURL+" Details-> Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
		        ticketNumber = "";
			}else {
				//failed to send team message
				if(logEnabled)sop("Error: Failed to send Ticket/message...|Webhook URL: "+webhookURL+" Details-> Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
				ticketNumber = "";
			}
	    }   catch (Throwable e) {
			if(logEnabled)sop("ERROR:  Exception in createTicket()  method -TeamsIntegrator ");
			e.printStackTrace();
			ticketNumber = "";
		}
	    return ticketNumber;
	}
	
	
	 /**
	  * Posts the same card layout as createTicket, except that Status depends on priority. Returns
	  * true only when the status is 200 or 201 and the body equals "1"; every other outcome is
	  * logged and returns false.
	  */
	 public boolean updateTicket(String ticketNumber, Object[] inputData) throws Exception {
			
		    String priority = ""; // clear severity clear/major/minor/critical
		    String componentName = "";  // cname entity name
		    String componentType = ""; // ctype enity type
		    String layer = "";	// layer as fault/SLO
			String description = "";	// pdesc problem description
			String startTime = ""; // stime start time
			String node = ""; // node for picking up influnced entites
			String ticketGroup = ""; // tgrp ticket group
			String service="";
			String problemDesc = "";
		    String summary = "";
		    Hashtable formattedData_ht = null;
		    String webhookURL="";
		    String payload = "";
		    String colorCode = "";
		    boolean tktUpdated = false;
		    String applicationName="";
		    HttpURLConnection conn = null;

		    try{
		    	// Reads indexes 0 and 2 to 9 only, so inputData needs at least 10 elements.
		    	priority = (String) inputData[0];
		    	service = (String) inputData[2];
		    	componentType = (String) inputData[3];
		    	componentName = (String) inputData[4];
		    	layer = (String) inputData[5];
		    	description = (String) inputData[6];
		    	startTime = (String) inputData[7];
		    	node = (String) inputData[8];
		    	String inputTicketNumber = (String) inputData[9];
		    	//if service is null or "" or empty or "-"
		    	if(startTime != null && (startTime.equals("") || startTime.equalsIgnoreCase("null"))){
		    		startTime = " -";
		    	}
		    	if(service != null && (service.equals("") || (service.equalsIgnoreCase("null") || service.equalsIgnoreCase("-")))){
		    		service = " -";
		    	}
		    	if(layer != null && (layer.equals("") || layer.equalsIgnoreCase("null"))){
		    		layer = " -";
		    	}
		    	if(node != null && (node.equals("") || node.equalsIgnoreCase("null"))){
		    		node = " -";
		    	}
		    	description = getFormattedDescription(description);
		    	// get the data from summary and description formats provided 
		    	formattedData_ht = getFormattedData(inputData);
		    	if(formattedData_ht != null && !formattedData_ht.isEmpty()){
		    		summary = (String) formattedData_ht.get("summary");
		    		problemDesc = (String) formattedData_ht.get("description");
		    	}
		    	colorCode = getColorCodeForPriority(priority);
		    	JSONObject msg = new JSONObject();
		    	JSONArray sections = new JSONArray();
		    	JSONArray facts = new JSONArray();
		    	JSONObject item = new JSONObject();
		    	item.put("name", "ID");
		    	// The ID fact comes from the ticketNumber argument, not from inputData[9], so the
		    	// card names the ticket the caller passes in.
		    	item.put("value", ticketNumber);
		    	facts.add(item);
		    	item = new JSONObject();
		    	item.put("name", "Problem Time");
		    	item.put("value", startTime);
		    	facts.add(item);
		    	item = new JSONObject();
		    	item.put("name", "Status");
		    	// A Normal priority is shown as Resolved and gets the green theme colour from
		    	// getColorCodeForPriority; every other priority, including null, is shown as
		    	// Updated.
		    	if(priority != null && priority.equalsIgnoreCase("Normal")){
		    		item.put("value", "Resolved");
		    	}else{
		    		item.put("value", "Updated");
		    	}
		    	facts.add(item);
		    	item = new JSONObject();
		    	item.put("name", "Layer");
		    	item.put("value", layer);
		    	facts.add(item);
		    	item = new JSONObject();
		    	item.put("name", "Service(s)");
		    	item.put("value", service);
		    	facts.add(item);
		    	item = new JSONObject();
		    	item.put("name", "User(s)");
		    	item.put("value", node);
		    	facts.add(item);
		    	item = new JSONObject();
		    	item.put("name", "Problem Description");
		    	item.put("value", description);
		    	facts.add(item);
		    	// custom properties/fields 
		    	if(additionalFields_ht != null){
		    		Set pfset = additionalFields_ht.keySet();
		    		Iterator itr = pfset.iterator();
		    		while(itr.hasNext()){
		    			String key = (String) itr.next();
		    			item = new JSONObject();
		    			item.put("name", key);
		    			item.put("value", additionalFields_ht.get(key));
		    			facts.add(item);
		    		}
		    	}
		    	// payload fields
		    	if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()){
		    		Set pfset = customPayloadFields_ht.keySet();
		    		Iterator itr = pfset.iterator();
		    		while(itr.hasNext()){
		    			String key = (String) itr.next();
		    			item = new JSONObject();
		    			item.put("name", key);
		    			item.put("value", customPayloadFields_ht.get(key));
		    			facts.add(item);
		    		}// end of while loop
		    	}// end of custom payloads
		    	JSONObject section = new JSONObject();
		    	section.put("activityTitle", summary);
		    	section.put("facts", facts);
		    	sections.add(section);
		    	msg.put("themeColor", colorCode);
		    	msg.put("summary", summary);
		    	msg.put("sections", sections);		    	
		    	webhookURL = this.webhookURL;
		    	
				payload = msg.toString();
		    	String protocol = "https";
		    	// Same scheme test as in createTicket; only an explicit scheme other than https
		    	// skips doTheSSL.
		    	if(webhookURL != null && webhookURL.indexOf(":") > 0 && webhookURL.length()>(webhookURL.indexOf(":")+3)){
		    		protocol = webhookURL.substring(0, webhookURL.indexOf(":"));
		    	}
		    	if(protocol != null && protocol.equalsIgnoreCase("https")){
		    		// do SSL connection
		                doTheSSL();
				}
				// As in createTicket, send errors are only logged, and the status read below
				// decides the result.
				try {
					URL url = new URL(webhookURL);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.write(payload.getBytes("UTF-8"));
					wr.flush();
					wr.close();
				} catch (Exception e) { if(logEnabled)sop("Error: Failed to update Ticket/message...|Webhook URL: "+webhookURL+" Reason: "+e); }
				int responseCode = conn.getResponseCode();
				// tktUpdated becomes true only on this branch, when the body is also "1"; all
				// other branches leave it false.
				if(responseCode == 201 || responseCode == 200){
			        String result = getResponseData(conn);
			        if(result != null && result.equalsIgnoreCase("1")){
			    		tktUpdated = true;
			    		if(logEnabled)sop("INFO: Ticket/message has been updated successfully....Details-> Ticket Number: "+ticketNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
			        }else{
			        	//failed to send team message
						if(logEnabled)sop("Error: Failed to update Ticket/message...|Webhook URL: "+webhookURL+" Details-> Ticket Number: "+ticketNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
			        }
				}else if(responseCode == 404 ||  responseCode == 401){
			        String responseData = getResponseData(conn);
			        String errMsg = "";
			        if(responseData != null && responseData.equalsIgnoreCase("No team")){
			        	// No Team found
			        	errMsg = "Response Data - "+responseData;
			        }else if(responseData != null && responseData.equalsIgnoreCase("No active hooks")){
			        	//No active hooks
			        	errMsg = "No active hooks - Given WebHook URL is disabled/inactive";
			        }else if(responseData != null && responseData.equalsIgnoreCase("No service")){
			        	//No service
			        	errMsg = "No service - Given WebHook URL is removed/wrong/not available";
			        }else{
			        	errMsg = "Response Data - "+responseData;
			        }
			        if(logEnabled)sop("Error: Failed to update Ticket/message...["+" "+errMsg +" ]| Webhook URL: "+webhookURL+" Details-> Ticket Number: "+ticketNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
				}else {
					//failed to send team message
					if(logEnabled)sop("Error: Failed to update Ticket/message...|Webhook URL: "+webhookURL+" Details-> Ticket Number: "+ticketNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDesc);
				}
		    } catch (Throwable e) {
				if(logEnabled)sop("ERROR: Exception in UpdateTicket()  method -TeamsIntegrator.java ");
				e.printStackTrace();
			}
		    return tktUpdated;
	}
	 
	/**
	 * Reads the whole response body (of an error status, its error stream); on error returns what
	 * was read so far.
	 */
	private String getResponseData(HttpURLConnection conn){
		StringBuffer responseData = new StringBuffer();
		BufferedReader in = null;
		try{			
			in = new BufferedReader(new InputStreamReader(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()));
			String inputLine;
			// Lines are appended without separators, so a multi-line body reaches the callers
			// joined: "a" and "b" on two lines become "ab".
			while ((inputLine = in.readLine()) != null) {
				responseData.append(inputLine);
			}
			in.close();			
		}catch(Exception e){
			// A failure while closing is ignored, so the text read so far is still returned.
			try{ if(in != null) in.close(); }catch(Exception closeFailure){}
		}			
		return responseData.toString();		
	}

	/**
	 * Maps a priority to the theme colour of the message card.
	 */
	private String getColorCodeForPriority(String priority) {
		// Matching ignores case; any other value or null leaves the colour empty.
		String color = "";
		if(priority != null){
			if(priority.equalsIgnoreCase("Critical")){
				color = "#cd0f0f"; // red color	- danger
			}else if(priority.equalsIgnoreCase("Major")){
				color = "#fa9d1c"; // orange color	- warning
			}else if(priority.equalsIgnoreCase("Minor")){
				color = "#ccc100"; // yellow color
			}else if(priority.equalsIgnoreCase("Normal")){
				color = "#0c9a12"; // green color - success
			}
		}
		return color;
	}
	    
	/**
	 * Maps a priority to High/Medium/Low; other values are returned unchanged.
	 */
	private String getMappedPriority(String priority){
		// For example, "major" becomes "Medium", while "Normal" or any unknown value is returned
		// as given.
		if(priority != null){
			if(priority.equalsIgnoreCase("Critical")){
				priority = "High";
			}else if(priority.equalsIgnoreCase("Major")){
				priority = "Medium";
			}else if(priority.equalsIgnoreCase("Minor")){
				priority = "Low";
			}
		}
		
		return priority;
	}
	
	/**
	 * Builds the summary and description from their formats by replacing the placeholders.
	 */
	private Hashtable getFormattedData(Object inputData[]){
		
		String priority = "";
		String componentName = "";
		String componentType = "";
		String layer = "";
		String description = "";
		String startTime = "";  // problem time
		
		Hashtable formattedData_ht = null;
		// These reads sit outside the try, so a short array throws straight to the caller and is
		// handled by its catch.
		priority = (String) inputData[0];
		description = (String) inputData[6];
		componentType = (String) inputData[3];
		componentName = (String) inputData[4];
		layer = (String) inputData[5];
		startTime = (String) inputData[7];	
			
		try{
			formattedData_ht = new Hashtable();
			// The entry first holds the template and is overwritten with the expanded text in the
			// loop below.
			if(descriptionFormat != null && !descriptionFormat.equals("")){
				formattedData_ht.put("description", descriptionFormat);
			}else{
				formattedData_ht.put("description", DefaultDescFormat);				
			}
			// case summary not provided
			if(summaryFormat != null && !summaryFormat.equals("")){
				formattedData_ht.put("summary", summaryFormat);				
			}else{
				// Without a title template, the raw inputData[6] text, not the numbered form,
				// becomes the summary; it still goes through placeholder replacement and the
				// 255-character limit.
				formattedData_ht.put("summary", description);
			}			
			// iterate through Hastable and set values				
			if(formattedData_ht != null && !formattedData_ht.isEmpty()){
				Set set = formattedData_ht.keySet();
				Iterator itr = set.iterator();
					// Putting a new value under a key that is already present is not a structural
					// change to a Hashtable, so overwriting entries while iterating its key set
					// keeps the iterator valid.
					while(itr.hasNext()){
						String key = (String) itr.next();
						String val = (String) formattedData_ht.get(key);
						
						if(key != null && val != null){
							// replace all the occurrence of $cname
							if(val.indexOf("$cname") > -1 ){
								val = replace(val, "$cname", componentName); 
							}
							// replace all the occurrence of $ctype
							if(val.indexOf("$ctype") > -1 ){
								val = replace(val, "$ctype", componentType);
							}
							// replace all the occurrence of $prior
							if(val.indexOf("$prior") > -1 ){
								val = replace(val, "$prior", priority);
							}
							// replace all the occurrence of $pdesc
							if(val.indexOf("$pdesc") > -1 ){
								val = replace(val, "$pdesc", description);
							}
							// replace all the occurrence of $layer
							if(val.indexOf("$layer") > -1 ){
								val = replace(val, "$layer", layer);
							}
							// replace all the occurrence of $starttime
							if(val.indexOf("$starttime") > -1 ){
								val = replace(val, "$starttime", startTime);
							}
							
							// The limits apply after expansion, so substituted text counts toward
							// them; a 300-character summary keeps its first 251 characters plus
							// "...".
							if(key.equalsIgnoreCase("summary")){
								if(val.length() > MAX_TITLE_SIZE){
									String tmpval = val.substring(0,(MAX_TITLE_SIZE-4));
									val = tmpval+"...";
								}								
							}else if(key.equalsIgnoreCase("description")){
								if(val.length() > MAX_DESC_SIZE){
									String tmpval = val.substring(0,(MAX_DESC_SIZE-4));
									val = tmpval+"...";
								}	
							}
							formattedData_ht.put(key, val);
						}// end of if 
					}// end of while loop
			}//  end of if							
		} catch (Throwable e) { 
			// An exception mid-loop is only printed, and the table is returned with any entries
			// not yet processed still holding their unexpanded templates.
			e.printStackTrace();}
		
		return formattedData_ht;		
	}

	/**
	 * Turns a comma separated description into a numbered list, truncated to MAX_DESC_SIZE.
	 */
	private String getFormattedDescription(String description){
		String formattedDesc = description;
		
		try{
			// Only a description that contains a comma is numbered; "disk full,cpu high" becomes
			// "1. disk full. \n2. cpu high. \n".
			if (description != null && description.indexOf(",") > -1) {
					// StringTokenizer skips empty tokens, so "a,,b" gives two items; spaces around
					// each item are kept.
					StringTokenizer strToken = new StringTokenizer(
							description, ",");
					StringBuffer formattedDescription = new StringBuffer();
					int count = 1;
					while (strToken.hasMoreTokens()) {
						String token = strToken.nextToken();
						formattedDescription.append(count + ". "	+ token	+ ". \n");
						count++;
					}// end of while loop
					formattedDesc = formattedDescription.toString();
				}
			
			// Truncation applies to both numbered and unchanged descriptions; a null description
			// is returned as null.
			if(formattedDesc != null && formattedDesc.length() > MAX_DESC_SIZE){
				String tempDesc = formattedDesc.substring(0,(MAX_DESC_SIZE-4));
				formattedDesc = tempDesc+"...";
			}		 			
		} catch (Throwable e) { 
			e.printStackTrace();}
		
		return formattedDesc;
	}
	
	
	/**
	 * Installs the default SSL socket factory, backed by the platform's trust store, for HTTPS connections.
	 */
	public void doTheSSL() {
        // Any exception is printed, and since the factory is set last, an earlier failure leaves
        // the previous default factory in place.
        try{
        	EgSSL eglucid = EgSSL.getInstance();
        	eglucid.enableSSL();
	
            KeyManager[]    kma = null;
            // Null key managers provide no client certificate, and null trust managers make init
            // use the JVM's default trust managers; the factory set below becomes the default for
            // every HttpsURLConnection opened afterwards in the process, not only for this class.
            SSLContext sc = SSLContext.getInstance("SSL");
		    sc.init(kma, null, new SecureRandom());
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }catch(Exception e){e.printStackTrace();}
    }

}
