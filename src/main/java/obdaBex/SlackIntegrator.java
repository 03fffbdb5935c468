/*
 * Sends monitoring problem alerts to Slack. createTicket and updateTicket turn a positional values
 * array into an incoming-webhook JSON message with one coloured attachment, then POST it with a
 * Jersey client. The attachment's fields carry the ID, time, status, layer, services, users,
 * description and any configured extra fields. Settings loaded by updateInitParams (webhook, title
 * format, channel, token, upload endpoint, extra-field tables) are shared by both calls, so it
 * must run first, as the constructor does. After a confirmed create with graphs enabled,
 * sendGraphToSlack uploads each graph image as a multipart request, serialised across all
 * instances by a static lock.
 */
package obdaBex;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Relies on the base class for logEnabled and sop logging, createJerseyClient, the extra-field
 * tables, the isGraphEnabled switch and the graph URL and image helpers.
 */
public class SlackIntegrator extends TTIntegrationWrapper
{
	/**
	 * Both create and update POST here; an https prefix makes them pass true to
	 * createJerseyClient.
	 */
	private String webhookURL = "";
	/**
	 * Template for the description entry of getFormattedData. This private field is only assigned
	 * here, so the description is the problem text with placeholders filled and then truncated.
	 */
	private String descriptionFormat = "$pdesc";
	private String DefaultDescFormat = "$pdesc";
	/**
	 * Longest title kept; longer text is cut to 251 characters plus "...", 254 in all.
	 */
	private final int MAX_TITLE_SIZE = 255;
	/**
	 * Longest description kept; longer text is cut to 1020 characters plus "...", 1023 in all.
	 */
	private final int MAX_DESC_SIZE = 1024;
	/**
	 * Title template from the TitleFormat setting; when it is null or empty the summary falls back
	 * to the raw problem description.
	 */
	private String summaryFormat = "";
	/**
	 * Null, blank, "none" or "$unconfigured" (ignoring case and outer spaces) keeps the channel
	 * out of the webhook payload, while sendGraphToSlack passes the value as given.
	 */
	private String channel = "";
	/**
	 * Sent as the token form part of each graph upload.
	 */
	private String token = "";
	private String fileUploadURL = "";
	/**
	 * Extra name/value pairs from the base class, each appended as a full-width field after the
	 * fixed ones.
	 */
	private Hashtable additionalFields_ht = null;
	private Hashtable customPayloadFields_ht = null;
	/**
	 * Static lock so graph uploads from every instance run one batch at a time.
	 */
	private static Vector syncVector = new Vector();
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Any error from loading settings is logged and swallowed, so the object is still built with
	 * whatever fields were set before the failure.
	 */
	public SlackIntegrator(Hashtable prop_ht){
		try {
			updateInitParams(prop_ht); 
		} catch (Throwable e) {
			if (logEnabled) sop("Error: Exception in updateInitParams() method -SlackIntegrator.java ");			
			e.printStackTrace();
		}
    }
	
	@Override
	public void updateInitParams(Hashtable hashData) {
		if(hashData!=null)
		{
			webhookURL = (String)hashData.get("webhookURL");
			summaryFormat = (String)hashData.get("TitleFormat");			
			channel = (String)hashData.get("channel");
			token = (String)hashData.get("token");
			fileUploadURL = (String)hashData.getOrDefault("fileUploadURL", "https://slack.com/api/files.upload");
			// Reloaded on each call, so changed extra-field settings apply to the next message.
			additionalFields_ht = getAdditionalFields(true);
			customPayloadFields_ht = getCustomPayloadFields();
		}
	}

	@Override
	public String createTicket(Object[] values) throws Exception
	{
		String ticketNumber = "";
		String serviceName = "";
		String criticity = "";
		String componentType = "";
		String componentName = "";
		String componentLayer = "";
		String problemDesc = "";
		String startTime = "";
		String object_secondary = "";
		String sourceData = "";
		String UID = "";
		String eventid = "";
		String graphStartTime = "";
		String graphEndTime = "";
		String description = "";
		String summary = "";		
		Hashtable hashdata = null;		
		
		Client client = null;
		try{
			
			criticity = ((String)values[0]);
				
			serviceName = ((String)values[2]);
            
            componentType = ((String)values[3]);
            
            componentName = ((String)values[4]);
            
            componentLayer = ((String)values[5]); // layer
            
            problemDesc = ((String)values[6]);
           
            startTime = ((String)values[7]);
            
            object_secondary = ((String)values[8]); // object_secondary
            
            UID = ((String)values[9]); // UID
            
            eventid = ((String)values[11]); // eventid
            
            graphStartTime = ((String)values[12]);
            
            graphEndTime = ((String)values[13]);
            
            // Empty or literal "null" text becomes " -" so the field still shows a placeholder; a
            // null stays null. The service value also maps a lone "-" the same way.
            if(startTime!=null && (startTime.equals("")||startTime.equalsIgnoreCase("null")))startTime = " -";
            
            if(serviceName!=null && (serviceName.equals("")||serviceName.equalsIgnoreCase("null")||serviceName.equalsIgnoreCase("-")))serviceName = " -";
            
            if(componentLayer!=null && (componentLayer.equals("")||componentLayer.equalsIgnoreCase("null")))componentLayer = " -";
            
            if(object_secondary!=null && (object_secondary.equals("")||object_secondary.equalsIgnoreCase("null")))object_secondary = " -";
            
            // Comma lists become numbered lines, e.g. "CPU high,Disk full" gives "1. CPU high.
            // \n2. Disk full. \n".
            sourceData = getFormattedDescription(problemDesc);
            
            // The summary feeds the attachment pretext and fallback; the description is only used
            // in log lines.
            hashdata = getFormattedData(values);
            if(hashdata!=null && !hashdata.isEmpty())
			{
				summary = (String)hashdata.get("summary");
				description = (String)hashdata.get("description");						
			}        
			
			// A null or unknown priority gives an empty colour string.
			String color = getColorCodeForPriority(criticity);
		    
			//Create JSON Payload
		    JSONObject jsonPayload = new JSONObject();
		    JSONObject jsonAttachment = new JSONObject();
		    JSONArray jsonAttachmentAry = new JSONArray();
		    JSONArray jsonField = new JSONArray();
		    JSONObject jsonObjectTitle = new JSONObject();
		    
		    //Setting default values for Payload	    
		    jsonObjectTitle.put("title", "ID");
			jsonObjectTitle.put("value", UID);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);			 

			if((channel!=null) && !(channel.trim().equalsIgnoreCase("none"))
					&& !(channel.trim().equalsIgnoreCase("$unconfigured"))
					&& !(channel.trim().equalsIgnoreCase(""))){
				jsonPayload.put("channel", channel);	
			}	        	        
	        
	        jsonObjectTitle = new JSONObject();
	        jsonObjectTitle.put("title", "Problem Time");
			jsonObjectTitle.put("value", startTime);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);
			
			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Status");
			// A new message always reports New; updateTicket reports Resolved or Updated instead.
			jsonObjectTitle.put("value", "New");
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);  

			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Layer");
			jsonObjectTitle.put("value", componentLayer);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);

			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Service(s)");
			jsonObjectTitle.put("value", serviceName);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);		

			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "User(s)");
			jsonObjectTitle.put("value", object_secondary);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);  

			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Problem Description");
			jsonObjectTitle.put("value", sourceData);
			jsonObjectTitle.put("short", false);
			jsonField.add(jsonObjectTitle);
	        
	        if(additionalFields_ht!=null){
				Set<String> key_set = additionalFields_ht.keySet();
				// Hashtable key order is unspecified, so extra fields can appear in any order.
				for(String key:key_set){
					jsonObjectTitle = new JSONObject();
					jsonObjectTitle.put("title", key);
					jsonObjectTitle.put("value", additionalFields_ht.get(key));
					jsonObjectTitle.put("short", false);									
					jsonField.add(jsonObjectTitle);
				}				
			}
			
			if(customPayloadFields_ht!=null && !customPayloadFields_ht.isEmpty()){
				Set<String> key_set = customPayloadFields_ht.keySet();
				for(String key:key_set){
					jsonObjectTitle = new JSONObject();
					jsonObjectTitle.put("title", key);
					jsonObjectTitle.put("value", customPayloadFields_ht.get(key));
					jsonObjectTitle.put("short", false);									
					jsonField.add(jsonObjectTitle);
				}				
			}
	       
	        // Resulting payload shape: optional channel plus attachments holding one object with
	        // fallback, pretext, color and fields.
	        jsonAttachment.put("fallback",summary);
			jsonAttachment.put("pretext",summary);		
			jsonAttachment.put("color",color);
			jsonAttachment.put("fields",jsonField);
			jsonAttachmentAry.add(jsonAttachment);
			jsonPayload.put("attachments",jsonAttachmentAry);
			        
			String jsonData = jsonPayload.toString();
			
			String target_url = webhookURL;
			boolean isSecureConnection = false;
			// Only the exact lowercase "https:" prefix selects a secure client here.
			if(target_url!=null && target_url.startsWith("https:")){
				isSecureConnection = true;
			}
			client = createJerseyClient(isSecureConnection);
			WebTarget webTarget = client.target(target_url);
			
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
			invocationBuilder.accept(MediaType.APPLICATION_JSON);
			
			// Slack webhooks reply with a plain-text body, so success needs both a 200 or 201 code
			// and the "ok" body checked below.
			Response response = invocationBuilder.post(Entity.entity(jsonData,MediaType.APPLICATION_JSON),Response.class);  
				
			int responseCode = response.getStatus();
			
			if(responseCode==HttpURLConnection.HTTP_CREATED||responseCode==HttpURLConnection.HTTP_OK)
			{
				String strResponse = response.readEntity(String.class);
				if(strResponse!=null && strResponse.equalsIgnoreCase("ok"))
				{
					// This UID is the value returned to the caller; an empty return means the post
					// was not confirmed.
					ticketNumber = UID;
					if(logEnabled)sop("INFO: Ticket/message has been sent successfully...Details-> Ticket Number: "+ticketNumber+" Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);
					// Graphs follow only a confirmed post, so no upload goes out for a message
					// that failed.
					if(isGraphEnabled)
					{
						// Holding the static lock keeps the numbered uploads of one problem
						// together across instances.
						synchronized (syncVector) {
							// One image URL per graph; the nth graph is paired with the nth
							// comma-separated part of the problem text inside sendGraphToSlack.
							Vector urlForPrintFriendlyGraph = getURLForTimelineMeasuresGraph(getAllProblemDetails(eventid),componentType,componentLayer, componentName);
						    Iterator iter = urlForPrintFriendlyGraph.iterator();
						    int graphIndex = 0;
						  
						    while (iter.hasNext()) 
						    {
						            String URLString =(String) iter.next();
						            // sendGraphToSlack deletes the file at this path after its
						            // upload attempt.
						            String imgPath = getMeasuresGraphImagePath(URLString);
						            sendGraphToSlack(token,channel,imgPath,ticketNumber,graphIndex,problemDesc);
						            graphIndex++;
						    }					    
						}
					}
				}
				else
				{
					if (logEnabled) sop("Error: Failed to send Ticket/message...|Webhook URL: "+ target_url + " Details-> Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);
				}
			}
			else if(responseCode==HttpURLConnection.HTTP_NOT_FOUND||responseCode==HttpURLConnection.HTTP_UNAUTHORIZED){
				String errorMsg = response.readEntity(String.class);				
				if (errorMsg != null && errorMsg.equalsIgnoreCase("No team")) {
					errorMsg = "Response Data - "+errorMsg;
				} else if (errorMsg != null && errorMsg.equalsIgnoreCase("channel_not_found")) {
					errorMsg = "channel not found - Given channel name is not found.";
				} else if (errorMsg != null
						&& errorMsg.equalsIgnoreCase("No active hooks")) {
					errorMsg = "No active hooks - Given WebHook URL is disabled/inactive";
				} else if (errorMsg != null
						&& errorMsg.equalsIgnoreCase("No service")) {
					errorMsg = "No service - Given WebHook URL is removed/wrong/not available";
				}else {					
					errorMsg = "Response Data - "+errorMsg;					
				}				
				if (logEnabled) sop("Error: Failed to send Ticket/message...[ "+ errorMsg + " ]| Webhook URL: "+ target_url + " Details-> Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);
			}
			else
			{
				if (logEnabled) sop("Error: Failed to send Ticket/message...|Webhook URL: "+ target_url + " Details-> Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);				
			}
			if(client!=null){
				client.close();					
			}
		}
		catch(Throwable e)
		{
			// Any failure, including bad array contents, is logged and swallowed, so callers see
			// only the empty return value.
			if (logEnabled) sop("ERROR:  Exception in createTicket()  method -SlackIntegrator ");
			e.printStackTrace();
		}
		finally{
			if(client!=null){
				client.close();					
			}
			
		}
		return ticketNumber;
		
	}
	
	@Override
	public boolean updateTicket(String ticketNumber, Object[] values) throws Exception
	{
		boolean updatetTicketStatus = false;
				
		String serviceName = "";
		String criticity = "";
		String componentType = "";
		String componentName = "";
		String componentLayer = "";
		String problemDesc = "";
		String startTime = "";
		String object_secondary = "";
		String sourceData = "";
		String UID = "";
		String description = "";
		String summary = "";
		Hashtable hashdata = null;
		Client client = null;
		
		try{
			
			criticity = ((String)values[0]);
				
			serviceName = ((String)values[2]);
            
            componentType = ((String)values[3]);
            
            componentName = ((String)values[4]);
            
            componentLayer = ((String)values[5]); // layer
            
            problemDesc = ((String)values[6]);
           
            startTime = ((String)values[7]);
            
            object_secondary = ((String)values[8]); // object_secondary
            
            UID = ((String)values[9]); // UID						
            
            if(startTime!=null && (startTime.equals("")||startTime.equalsIgnoreCase("null")))startTime = " -";
            
            if(serviceName!=null && (serviceName.equals("")||serviceName.equalsIgnoreCase("null")||serviceName.equalsIgnoreCase("-")))serviceName = " -";
            
            if(componentLayer!=null && (componentLayer.equals("")||componentLayer.equalsIgnoreCase("null")))componentLayer = " -";
            
            if(object_secondary!=null && (object_secondary.equals("")||object_secondary.equalsIgnoreCase("null")))object_secondary = " -";
            
            sourceData = getFormattedDescription(problemDesc);
            
            hashdata = getFormattedData(values);
            if(hashdata!=null && !hashdata.isEmpty())
			{
				summary = (String)hashdata.get("summary");
				description = (String)hashdata.get("description");						
			}
			
			String color = getColorCodeForPriority(criticity);
			
			//Create JSON Payload
		    JSONObject jsonPayload = new JSONObject();
		    JSONObject jsonAttachment = new JSONObject();
		    JSONArray jsonAttachmentAry = new JSONArray();
		    JSONArray jsonField = new JSONArray();
		    JSONObject jsonObjectTitle = new JSONObject();
		    
		    //Setting default values for Payload	    
		    
		    if ((channel != null) && !(channel.trim().equalsIgnoreCase("none"))
					&& !(channel.trim().equalsIgnoreCase("$unconfigured"))
					&& !(channel.trim().equalsIgnoreCase(""))) {
				jsonPayload.put("channel", channel);
			}
	       
	        jsonObjectTitle.put("title", "ID");
			jsonObjectTitle.put("value", ticketNumber);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);
	        
	        jsonObjectTitle = new JSONObject();
	        jsonObjectTitle.put("title", "Problem Time");
			jsonObjectTitle.put("value", startTime);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);	        	
	        
			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Status");
			String updateMsg = "";
			// Normal priority, in any case, means the problem cleared and shows Resolved; anything
			// else, null included, shows Updated.
			if(criticity!=null && criticity.equalsIgnoreCase("Normal")){
				updateMsg = "Resolved";				
			}
			else{
				updateMsg = "Updated";
			}
			jsonObjectTitle.put("value", updateMsg);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);
			
			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Layer");
			jsonObjectTitle.put("value", componentLayer);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);

			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Service(s)");
			jsonObjectTitle.put("value", serviceName);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);

			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "User(s)");
			jsonObjectTitle.put("value", object_secondary);
			jsonObjectTitle.put("short", true);
			jsonField.add(jsonObjectTitle);

			jsonObjectTitle = new JSONObject();
			jsonObjectTitle.put("title", "Problem Description");
			jsonObjectTitle.put("value", sourceData);
			jsonObjectTitle.put("short", false);
			jsonField.add(jsonObjectTitle);
	        
	        if(additionalFields_ht!=null){
				Set<String> key_set = additionalFields_ht.keySet();
				for(String key:key_set){
					jsonObjectTitle = new JSONObject();
					jsonObjectTitle.put("title", key);
					jsonObjectTitle.put("value", additionalFields_ht.get(key));
					jsonObjectTitle.put("short", false);									
					jsonField.add(jsonObjectTitle);
				}				
			}
			
			if(customPayloadFields_ht!=null && !customPayloadFields_ht.isEmpty()){
				Set<String> key_set = customPayloadFields_ht.keySet();
				for(String key:key_set){
					jsonObjectTitle = new JSONObject();
					jsonObjectTitle.put("title", key);
					jsonObjectTitle.put("value", customPayloadFields_ht.get(key));
					jsonObjectTitle.put("short", false);									
					jsonField.add(jsonObjectTitle);
				}				
			}
	        
	        jsonAttachment.put("fallback",summary);
			jsonAttachment.put("pretext",summary);		
			jsonAttachment.put("color",color);
			jsonAttachment.put("fields",jsonField);
			jsonAttachmentAry.add(jsonAttachment);
			jsonPayload.put("attachments",jsonAttachmentAry);					
			
			String jsonData = jsonPayload.toString();
			
			String target_url = webhookURL;
			boolean isSecureConnection = false;
			// Unlike createTicket, any URL beginning with "https" selects a secure client here.
			if(target_url!=null && target_url.startsWith("https")){
				isSecureConnection = true;
			}
			
			client = createJerseyClient(isSecureConnection);
			
			WebTarget webTarget = client.target(target_url);
			
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
			invocationBuilder.accept(MediaType.APPLICATION_JSON);			
			
			Response response = invocationBuilder.post(Entity.entity(jsonData,MediaType.APPLICATION_JSON),Response.class);
				
			int responseCode = response.getStatus();
			
			if(responseCode==HttpURLConnection.HTTP_CREATED||responseCode==HttpURLConnection.HTTP_OK)
			{
				String strResponse = response.readEntity(String.class);				
				if(strResponse!=null && strResponse.equalsIgnoreCase("ok"))
				{
					updatetTicketStatus = true;
				    if(logEnabled)sop("INFO: Ticket/message has been updated successfully....Details-> Ticket Number: "+ticketNumber+" Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);
				}
				else
				{
					if (logEnabled) sop("Error: Failed to update Ticket/message...|Webhook URL: "+ target_url + " Details-> Ticket Number: "+ticketNumber+" Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);
				}
			}
			else if(responseCode==HttpURLConnection.HTTP_NOT_FOUND||responseCode==HttpURLConnection.HTTP_UNAUTHORIZED){
				String errorMsg = response.readEntity(String.class);
				if (errorMsg != null && errorMsg.equalsIgnoreCase("No team")) {
					errorMsg = "Response Data - "+errorMsg;
				} else if (errorMsg != null && errorMsg.equalsIgnoreCase("channel_not_found")) {
					errorMsg = "channel not found - Given channel name is not found.";
				} else if (errorMsg != null && errorMsg.equalsIgnoreCase("No active hooks")) {
					errorMsg = "No active hooks - Given WebHook URL is disabled/inactive";
				} else if (errorMsg != null && errorMsg.equalsIgnoreCase("No service")) {
					errorMsg = "No service - Given WebHook URL is removed/wrong/not available";
				}else {					
					errorMsg = "Response Data - "+errorMsg;					
				}				
				if (logEnabled) sop("Error: Failed to update Ticket/message...[ "+ errorMsg + " ]| Webhook URL: "+ target_url + " Details-> Ticket Number: "+ticketNumber+" Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);
			}
			else
			{
				if (logEnabled) sop("Error: Failed to update Ticket/message...|Webhook URL: "+ target_url + " Details-> Ticket Number: "+ticketNumber+" Priority: "+criticity+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+componentLayer+" Problem Description: "+description);
			}
			if(client!=null){
				client.close();					
			}
		}
		catch(Throwable e)
		{
			// Errors are logged and swallowed; the method then returns false.
			if (logEnabled) sop("ERROR: Exception in UpdateTicket()  method -SlackIntegrator.java ");			
			e.printStackTrace();
		}
		finally{
			if(client!=null){
				client.close();					
			}			
		}
		return updatetTicketStatus;
	}
	
	/**
	 * Maps Critical, Major, Minor and Normal, ignoring case, to attachment colour codes; null or
	 * any other name returns an empty string.
	 */
	private String getColorCodeForPriority(String priority)
	{
		String color = "";
		if(priority!=null)
		{
			if(priority.equalsIgnoreCase("Critical"))
			{
				color = "#cd0f0f";
			}
			else if(priority.equalsIgnoreCase("Major"))
			{
				color = "#fa9d1c";
			}
			else if(priority.equalsIgnoreCase("Minor"))
			{
				color = "#ccc100";
			}
			else if(priority.equalsIgnoreCase("Normal"))
			{
				color = "#0c9a12";
			}						
		}
		return color;
	}
	
	/**
	 * Turns Critical, Major and Minor into High, Medium and Low, ignoring case; Normal, other
	 * names and null come back unchanged.
	 */
	private String getMappedPriority(String priority)
	{		
		if(priority!=null)
		{
			if(priority.equalsIgnoreCase("Critical"))
			{
				priority = "High";
			}
			else if(priority.equalsIgnoreCase("Major"))
			{
				priority = "Medium";
			}
			else if(priority.equalsIgnoreCase("Minor"))
			{
				priority = "Low";
			}					
		}
		return priority;
	}	
	
	/**
	 * Builds a two-entry table: description from descriptionFormat, and summary from summaryFormat
	 * or the problem text. It then fills placeholders in both and truncates each to its own limit.
	 * Reads indices 0 and 3 to 7 of values.
	 */
	private Hashtable getFormattedData(Object[] values)
	{
		Hashtable hashdata = null;
		
		String priority = (String)values[0];
		String problemDesc = (String)values[6];
		String componentType = (String)values[3];
		String componentName = (String)values[4];
		String componentLayer = (String)values[5];
		String startTime = (String)values[7];
		
		try
		{
			hashdata = new Hashtable();
			if(descriptionFormat != null && !descriptionFormat.equals("")){				
				hashdata.put("description",descriptionFormat);				
			}
			else{				
				hashdata.put("description",DefaultDescFormat);
			}
			
			if(summaryFormat != null && !summaryFormat.equals("")){				
				hashdata.put("summary",summaryFormat);				
			}
			else{				
				// Hashtable refuses null values, so a null problem text throws here. The catch
				// returns a table holding only the description, and callers then read a null
				// summary.
				hashdata.put("summary",problemDesc);
			}
			
			if(hashdata!=null && !hashdata.isEmpty())
			{				
				Set<String> key_set = hashdata.keySet();
				// Putting a new value under an existing key is not a structural change, so this
				// keySet loop stays valid while it writes back.
				for(String key:key_set){
					String key_value = (String) hashdata.get(key);				
					
					String newStr = key_value;
					if(key!=null && key_value!=null){				
						// Each placeholder is checked on the text as already changed by the ones
						// before it, in the order cname, ctype, prior, pdesc, layer, starttime.
						if(newStr.indexOf("$cname")>-1){
							newStr = replace(newStr, "$cname", componentName);						
						}
						if(newStr.indexOf("$ctype")>-1){
							newStr = replace(newStr, "$ctype", componentType);						
						}
						if(newStr.indexOf("$prior")>-1){
							newStr = replace(newStr, "$prior", priority);						
						}
						if(newStr.indexOf("$pdesc")>-1){
							newStr = replace(newStr, "$pdesc", problemDesc);						
						}
						if(newStr.indexOf("$layer")>-1){
							newStr = replace(newStr, "$layer", componentLayer);						
						}
						if (newStr.indexOf("$starttime") > -1) {
							newStr = replace(newStr, "$starttime", startTime);
						}
						
						// Example: a 300-character summary becomes its first 251 characters plus
						// "...", 254 in all.
						if(key.equalsIgnoreCase("summary")){
							int title_size = newStr.length();
							if(title_size > MAX_TITLE_SIZE){
								newStr = newStr.substring(0,MAX_TITLE_SIZE-4)+"...";	
							}
						}else if(key.equalsIgnoreCase("description")){
							int desc_size = newStr.length();
							if(desc_size > MAX_DESC_SIZE){
								newStr = newStr.substring(0,MAX_DESC_SIZE-4)+"...";	
							}
						}
						hashdata.put(key,newStr);
					}				
				}			
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return hashdata;
	}
	
	/**
	 * Splits on commas into numbered lines, each ending in ". " and a newline. StringTokenizer
	 * drops empty parts, so "a,,b" yields two lines numbered 1 and 2. Text without a comma is kept
	 * as is, null returns null, and results over 1024 characters are cut to 1020 plus "...".
	 */
	private String getFormattedDescription(String sDescription){

		StringTokenizer stDescription;
		String desc = sDescription;

		try {

			if(sDescription!=null && sDescription.indexOf(",")>-1){

				int tempNo = 1;

				StringBuffer tempBuffer = new StringBuffer();

				stDescription = new StringTokenizer(sDescription,",");

				while(stDescription.hasMoreTokens()){

					String temp = stDescription.nextToken();
					tempBuffer.append(tempNo+ ". "+temp+". \n");
					tempNo++;
				}

				desc = tempBuffer.toString();

			}

			if (desc!=null && desc.length() > MAX_DESC_SIZE) {
				desc = desc.substring(0, MAX_DESC_SIZE - 4);
				desc = desc + "...";
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return desc;
	}
	
	/**
	 * Uploads one graph image as a multipart form to fileUploadURL. The title is the ticket ID
	 * plus the comma part of problemDesc at position graphNumber. Once the File has been created
	 * it is deleted afterwards, whether or not the upload worked. Failures are only logged, and
	 * nothing is returned.
	 */
	private void sendGraphToSlack(String token,String channels,String filePath,String uid,int graphNumber,String problemDesc)
	{		
		String sDescription = "";
		Vector vProbDesHashData = new Vector();
		String metricValue = "";
		
		sDescription = "ID: "+uid+" Description: ";		
		
		HttpURLConnection con  = null;
		File uploadFile1 = null;
		StringTokenizer desc;
		try
		{		
			
			// A null problemDesc throws here and is logged by the Throwable handler; no upload is
			// attempted.
			desc = new StringTokenizer(problemDesc,",");			
			int tempIndex = 0;			
			
			// the title takes the description part matching this graph's index
			while(desc.hasMoreTokens()){					
				String temp = desc.nextToken();					
				// If graphNumber is past the last part, the title stays "ID: <uid> Description: "
				// with no text; e.g. graph 2 of "CPU,Disk" gets none.
				if(tempIndex==graphNumber){							
					sDescription += temp;
					
					int description_size = sDescription.length();
					if(description_size > MAX_TITLE_SIZE){
						sDescription = sDescription.substring(0,MAX_TITLE_SIZE-4)+"...";	
					}
					break;
				}
				tempIndex++;
			}
			
			MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder.create();
			
			mpEntityBuilder.addTextBody("token", token);			
			
			mpEntityBuilder.addTextBody("channels", channels);
			
			// Empty content, filename, filetype and initial_comment parts go alongside the token,
			// channels and title parts.
			mpEntityBuilder.addTextBody("content", "");
			
			mpEntityBuilder.addTextBody("filename", "");
			
			mpEntityBuilder.addTextBody("filetype", "");
			
			mpEntityBuilder.addTextBody("initial_comment", "");
			
			mpEntityBuilder.addTextBody("title", sDescription); 
						
            uploadFile1 = new File(filePath);
            
            mpEntityBuilder.addBinaryBody("file", uploadFile1);
                        
    		HttpEntity httpEntity = mpEntityBuilder.build();		
    		StringBuilder result = new StringBuilder();
    		
			URL url = new URL(fileUploadURL);
			
			con = (HttpURLConnection) url.openConnection();	
			
			con.setDoOutput(true);
			// The multipart Content-Type, with its boundary, must be copied from the entity or the
			// server cannot split the parts.
			con.addRequestProperty(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
			
			con.addRequestProperty("Content-Length", String.valueOf(httpEntity.getContentLength()));			
			
			OutputStream os = null;
			OutputStream outputStream = con.getOutputStream();
			httpEntity.writeTo(outputStream);
			outputStream.close();
									
			int responseCode = con.getResponseCode();
			String line = "";
			
			// HttpURLConnection throws IOException from getInputStream for 4xx and 5xx codes, so
			// those end in the IOException handler rather than the branches below.
			InputStream in = new BufferedInputStream(con.getInputStream());	

			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			in.close();
			
			if (result != null && (responseCode == HttpURLConnection.HTTP_CREATED ||responseCode == HttpURLConnection.HTTP_OK)){
				JSONObject jsonData = new JSONObject();
				JSONTokener jsonToken = new JSONTokener(result.toString());
				// Keeps the last JSON value in the body; a value that is not an object makes the
				// cast throw, and the Throwable handler logs it.
				while (jsonToken.more()) {
					jsonData = (JSONObject) jsonToken.nextValue();
				}
				if(jsonData!=null && !jsonData.isEmpty()){
					// The "ok" flag decides success; when it is false, known error codes are
					// logged as readable reasons.
					if(result.toString().indexOf("\"ok\":")>-1)
					{
						if((Boolean) (jsonData.get(("ok"))))
						{
							if(logEnabled)sop("INFO: Graph has been sent/uploaded successfully...Details-> "+sDescription);
						}
						else
						{
							if(result.toString().indexOf("\"error\":")>-1)
							{
								String errorMessage = 	(String)jsonData.get("error");
								if(errorMessage!=null)
								{
									if(errorMessage.equalsIgnoreCase("invalid_channel"))
									{
										if(logEnabled)sop("Error: Failed to send/upload the graph. One or more channels supplied are invalid.");
									}
									else if(errorMessage.equalsIgnoreCase("not_authed"))
									{
										if(logEnabled)sop("Error: Failed to send/upload the graph. No authentication token provided.");
									}
									else if(errorMessage.equalsIgnoreCase("invalid_auth"))
									{
										if(logEnabled)sop("Error: Failed to send/upload the graph. Invalid authentication token.");
									}
									else if(errorMessage.equalsIgnoreCase("account_inactive"))
									{
										if(logEnabled)sop("Error: Failed to send/upload the graph. Authentication token is for a deleted user or team.");
									}
									else
									{
										if (logEnabled)sop("Error: Failed to send/upload the graph. Response code: "+responseCode+" Details-> "+sDescription+" Response Data: "+result.toString());
									}
								}							
							}
							else
							{
								if (logEnabled)sop("Error: Failed to send/upload the graph. Response code: "+responseCode+" Details-> "+sDescription+" Response Data: "+result.toString());
							}
						}						
					}
				}
			}
			else if(result!=null &&! (result.toString().equalsIgnoreCase("")))
			{
				if (logEnabled)sop("Error: Failed to send/upload the graph. Response code: "+responseCode+" Details-> "+sDescription+" Response Data "+result.toString());
    		}
			else
			{
				if (logEnabled)sop("Error: Failed to send/upload the graph. Response code: "+responseCode+" Details-> "+sDescription);
			}			
		}
		catch(IOException e)
		{
			if (logEnabled)sop("Error: Failed to send/upload the graph. Details-> "+sDescription);
			e.printStackTrace();
		}
		catch(Throwable e)
		{
			if (logEnabled)sop("Error: Failed to send/upload the graph. Details-> "+sDescription);
			e.printStackTrace();
		}
		finally
		{
	          // Deleting here removes the image whether or not the upload worked, so it cannot be
	          // sent again after this call.
	          if (uploadFile1 != null) {
	              // To delete the file
	              if (uploadFile1.delete()) {
	                  System.out.println(uploadFile1.getName() + " is deleted!");
	              } else {
	            	  System.out.println("Delete operation is failed.");
	              }
	          }
	          if(con!=null){
	        	  try{
	        		  // Errors on disconnect are ignored so that cleanup does not raise.
	        		  con.disconnect();
	        	  }catch(Exception e){	        		  
	        	  }
	          }
		}				
	}
}
