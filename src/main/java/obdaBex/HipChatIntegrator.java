/*
 * Posts incident notifications as HTML chat messages to a HipChat room webhook and reports whether
 * each post succeeded. The constructor reads the webhook URL, title pattern and notify flag from
 * init parameters, and loads extra and custom payload fields through inherited methods.
 * createTicket and updateTicket read the same positional data array and replace blank values with
 * " -". They fill the title pattern in getFormattedData, number the description in
 * getFormattedDescription and lay out the HTML in getFormattedMessage. They then wrap the message
 * in JSON with a priority colour and POST it, treating status 200 or 204 as success.
 */
package obdaBex;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.json.JSONObject;

/**
 * The fields are shared by both send paths and are set once through updateInitParams; createTicket
 * and updateTicket only read them.
 */
public class HipChatIntegrator extends TTIntegrationWrapper{
	
	/**
	 * Every POST goes to this URL, and whether it contains "https" decides if the client is built
	 * for SSL.
	 */
	private String webhookURL = "";
	private String enableNotification = "";
	private String summaryFormat = ""; 
	/**
	 * getFormattedData is the only place that reads this pattern, and no shown code assigns it, so
	 * descriptions keep the bare "$pdesc" form.
	 */
	private String descriptionFormat  = "$pdesc"; 
	private final String DefaultDescFormat = "$pdesc";
	/**
	 * This title pattern is used when TitleFormat is missing or empty; each $-token is swapped for
	 * a value from the data array.
	 */
	private final String defaultSummaryFormat = "$prior - $ctype / $cname  - $pdesc";
	/**
	 * A title longer than this is cut to 251 characters plus "...", 254 in all; a description
	 * longer than MAX_DESC_SIZE is cut to 1020 plus "...", 1023 in all.
	 */
	private final int MAX_TITLE_SIZE = 255;
	private final int MAX_DESC_SIZE = 1024;
	/**
	 * Sent as the JSON "notify" value; it starts false and only a case-insensitive "yes" sets it
	 * true.
	 */
	private boolean isEnabledNotification = false;
	//Additional fields hashtable
	private Hashtable additionalFields_ht = null;
	/**
	 * Each entry is appended to the message after the additional fields, as a bold key heading
	 * followed by its value.
	 */
	private Hashtable customPayloadFields_ht = null;
	
	/**
	 * Any Throwable from reading the parameters is logged and swallowed, so construction always
	 * completes, and fields not reached keep their defaults.
	 */
	public HipChatIntegrator(Hashtable initParams)
	{
		try{
			//call an internal method to update hipchat init params
			updateInitParams(initParams);
		}catch(Throwable t){
			if(logEnabled)
				sop("Error: Exception in updateInitParams() method -HipChatIntegrator.java ");
			t.printStackTrace();
		}
	}

	/**
	 * A null table changes nothing. Missing keys leave webhookURL, summaryFormat or
	 * enableNotification null, and the later steps handle those nulls.
	 */
	public void updateInitParams(Hashtable initParams){
		if(initParams != null){
			
			//HipChat web hook URL
			webhookURL = (String)initParams.get("webhookURL");
			
			// A null or empty TitleFormat makes getFormattedData fall back to
			// defaultSummaryFormat.
			summaryFormat = (String)initParams.get("TitleFormat");
			
			//HipChat room notification
			enableNotification = (String)initParams.get("enableNotification");
			if (enableNotification != null && enableNotification.equalsIgnoreCase("yes")){
				isEnabledNotification = true;
			}
			//get the additional information to send to hipchat as extra fields
			additionalFields_ht = getAdditionalFields(true);
			//get custom payload parameters from init xml file
			customPayloadFields_ht = getCustomPayloadFields();
			
		}
	}

	/**
	 * The data array needs at least ten entries: 0 priority, 2 services, 3 component type, 4
	 * component name, 5 layer, 6 description, 7 problem time, 8 impacted users, 9 incident id.
	 * Index 1 is not read. On success it returns the incident id; on a non-2xx status or any
	 * Throwable, such as a short array or bad cast, it returns "".
	 */
	public String createTicket(Object[] data) throws Exception{
		String ticketNumber = "";
		String priority = "";
		String circuitList = "";
		String componentType = "";
		String componentName = "";
		String problemDescription = "";
		String summary = "";
		String messageFormat = "";
		Object log_type = null;
		Client client = null;
		try {
			//Get the parameters for HipChat 
			priority = (String) data[0];
			circuitList = (String) data[2];
			componentType = (String) data[3];
			componentName = (String) data[4];
			String layer = (String) data[5];
			problemDescription = (String) data[6];
			String problemTime = (String) data[7];
			String impactedUsersList = (String)data[8];
			String incidentId = (String) data[9];
			
			// Empty or "null" strings become " -" so the message shows a dash. A real null is left
			// as is, and StringBuffer then writes it as "null".
			if(problemTime != null && ((problemTime.equals("")) || problemTime.equalsIgnoreCase("null")))
				problemTime = " -";
			
			if(circuitList != null && ((circuitList.equals("") || circuitList.equalsIgnoreCase("null") || circuitList.equalsIgnoreCase("-"))))
				circuitList = " -";
			
			if(layer  != null && ((layer.equals("") || layer.equalsIgnoreCase("null"))))
				layer = " -";
			
			if(impactedUsersList  != null && ((impactedUsersList.equals("") || impactedUsersList.equalsIgnoreCase("null"))))
				impactedUsersList = " -";
			
			// The numbered description is built from the raw text before problemDescription is
			// overwritten below. The overwritten value is only used in the log lines.
			String formattedDesc = getFormattedDescription(problemDescription);
			
			// The returned table holds the filled "summary" and "description". If it were null or
			// empty, summary would stay "" and the message would start with the ID line.
			Hashtable formattedData = getFormattedData(data);
			if(formattedData != null && !formattedData.isEmpty()){
				summary = (String)formattedData.get("summary");
				problemDescription = (String)formattedData.get("description");
			}
			//Gets the priority specific attributes like color code 
			String colorCode = getColorCodeForPriority(priority);
			
			//Gets the formatted message to post to hipchat room
			messageFormat = getFormattedMessage(summary,incidentId, problemTime,"New", circuitList, layer, impactedUsersList, formattedDesc);
			// The body has four keys: the colour from the priority, the HTML message, the notify
			// flag, and message_format set to html so HipChat renders the tags.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("color",colorCode);
			jsonObj.put("message",messageFormat);
			jsonObj.put("notify",isEnabledNotification);
			jsonObj.put("message_format","html");
			String request = jsonObj.toString();
			String url = webhookURL;

			boolean ssl=false;
			// The scheme is found by substring search anywhere in the URL, not by parsing it.
			if(url != null && url.indexOf("https:") > -1 ){
				ssl=true;
			}
			client = createJerseyClient(ssl);
			//Gets the response code
			int responseCode = (client.target(url)
										 .request("application/json")
										 .post(Entity.entity(request, "application/json"),
											Response.class)).getStatus();
			
			//Check for response
			if((responseCode == 200) || (responseCode == 204)){
				// HipChat issues no ticket number of its own, so the incident id passed in data[9]
				// is returned as the ticket number.
				ticketNumber = incidentId;
				if(logEnabled)
					sop("INFO: Ticket/message has been sent successfully...Ticket Details--> Ticket Number: "+ticketNumber+
						" Priority: "+priority+"  Component Type: "+componentType+"  Component Name: "
						+componentName+" Layer: "+layer+"  Problem Description: "+problemDescription); 
				
			}else if(responseCode == 401 || responseCode == 404){
				if(logEnabled)
					sop("Error: Failed to send Ticket/message...Unauthorized- Invalid OAuth session |Ticket Details--> Priority: "+priority+"  Component Type: "+
					componentType+"  Component Name: "+componentName+" Layer: "+layer+"  Problem Description: "+problemDescription+" |Webhook URL: "+
					url+"  Response Status Code: "+responseCode); 	
			}else{
				if(logEnabled)
					sop("Error: Failed to send Ticket/message...Unauthorized- Invalid OAuth session |Ticket Details--> Priority: "+priority+"  Component Type: "+
							componentType+"  Component Name: "+componentName+" Layer: "+layer+"  Problem Description: "+problemDescription+" |Webhook URL: "+
							url+"   Response Status Code: "+responseCode); 
			}
			
			//close the jersey client.
			if(client != null){
				// Setting client to null after closing it stops the finally block from closing it
				// a second time.
				client.close();
				client = null;
			}			
		
		}catch (Throwable t){
			if(logEnabled)
				sop("ERROR:  Exception in createTicket()  method -HipChatIntegrator ");
			t.printStackTrace();
		}finally{
			// This close runs when an exception skipped the close inside the try.
			if(client != null){
				client.close();
				client = null;
			}			
		}
		return ticketNumber;
	 }
	 
	 	/**
		 * Updates an existing HipChat chat
		 */
	public  boolean updateTicket(String incidentId, Object[] data) throws Exception{
			boolean closed=false;
			String priority = "";
			String circuitList = "";
			String componentType = "";
			String componentName = "";
			String problemDescription = "";
			String summary = "";
			Object log_type = null;
			String incidentStatus = "Updated";
			String messageFormat = "";
			Client client = null;
			try{
				
				//Get the parameters for HipChat 
				priority = (String) data[0];
				circuitList = (String) data[2];
				componentType = (String) data[3];
				componentName = (String) data[4];
				String layer = (String) data[5];
				problemDescription = (String) data[6];
				String problemTime = (String) data[7];
				String impactedUsersList = (String)data[8];
				String ticketNumber = (String) data[9];
			
				if(problemTime != null && ((problemTime.equals("")) || problemTime.equalsIgnoreCase("null")))
					problemTime = " -";
				
				if(circuitList != null && ((circuitList.equals("") || circuitList.equalsIgnoreCase("null") || circuitList.equalsIgnoreCase("-"))))
					circuitList = " -";
				
				if(layer  != null && ((layer.equals("") || layer.equalsIgnoreCase("null"))))
					layer = " -";
				
				if(impactedUsersList  != null && ((impactedUsersList.equals("") || impactedUsersList.equalsIgnoreCase("null"))))
					impactedUsersList = " -";
				
				String formattedDesc = getFormattedDescription(problemDescription);
				
				Hashtable formattedData = getFormattedData(data);
				if(formattedData != null && !formattedData.isEmpty()){
					summary = (String)formattedData.get("summary");
					problemDescription = (String)formattedData.get("description");
				}
			//Gets the priority specific attributes like color code 
				String colorCode = getColorCodeForPriority(priority);
				
				// A "Normal" priority is shown as a resolved incident; every other priority is
				// shown as "Updated".
				if(priority != null && priority.equalsIgnoreCase("Normal")){
					incidentStatus = "Resolved";
				}
			//Gets the formatted message to post to hipchat room
				messageFormat = getFormattedMessage(summary,incidentId, problemTime,incidentStatus, circuitList, layer, impactedUsersList, formattedDesc);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("color",colorCode);
				jsonObj.put("message",messageFormat);
				jsonObj.put("notify",isEnabledNotification);
				jsonObj.put("message_format","html");
				String request = jsonObj.toString();
				String url = webhookURL;
				
				boolean ssl=false;
				if(url != null && url.indexOf("https") > -1){
					ssl=true;
				}
				client = createJerseyClient(ssl);
			//Gets the response code
				int responseCode = (client.target(url)
											 .request("application/json")
											 .post(Entity.entity(request, "application/json"),
												Response.class)).getStatus();
				
				//Checks for the response
				if((responseCode == 200) || (responseCode == 204)){
					// A true result means only that the webhook accepted the post.
					closed = true;
					if(logEnabled)
						sop("INFO: Ticket/message has been updated successfully....Ticket Details--> Ticket Number: "+incidentId+
								"  Priority: "+priority+"  Component Type: "+componentType+"  Component Name: "+componentName+" Layer: "+
								layer+"  Problem Description: "+problemDescription);
				}else if(responseCode == 404 || responseCode == 401){
					if(logEnabled)
						sop("Error: Failed to update Ticket/message....Unauthorized- Invalid OAuth session |Ticket Details--> Ticket Number: "+incidentId+
							"  Priority: "+priority+"  Component Type: "+componentType+"  Component Name: "+componentName+" Layer: "+
							layer+"  Problem Description: "+problemDescription+"|Webhook URL: "+url+"  Response Status Code: "+responseCode);
				}else{
					if(logEnabled)
						sop("Error: Failed to update Ticket/message....Ticket Details--> Ticket Number: "+incidentId+
								"  Priority: "+priority+"  Component Type: "+componentType+"  Component Name: "+componentName+" Layer: "+
								layer+"  Problem Description: "+problemDescription+"|Webhook URL: "+url+"  Response Status Code: "+responseCode);
				}
			
				if(client != null){
					client.close();
					client = null;
				}
			}catch (Throwable t) {
				if(logEnabled)
					sop("ERROR: Exception in UpdateTicket()  method -HipChatIntegrator.java ");
				t.printStackTrace();
			}finally{
				if(client != null){
					client.close();
					client = null;
				}			
			}
			return closed;
		}
		
		/**
		 * Matching is case-insensitive: Critical is red, Major yellow, Minor purple and Normal
		 * green. Null or any other value gives "", which is still sent as the colour.
		 */
		private String getColorCodeForPriority(String priority){
			String colorCode = "";
			if(priority != null ){
				if(priority.equalsIgnoreCase("Critical")){
					colorCode = "red";
				}else if(priority.equalsIgnoreCase("Major")){
					colorCode = "yellow";
				}else if(priority.equalsIgnoreCase("Minor")){
					colorCode = "purple";
				}else if(priority.equalsIgnoreCase("Normal")){
					colorCode = "green";
				}
			}
			return colorCode;
		}
			
		
			
		/**
		 * The casts run outside the try, so a non-String element throws to the caller's catch.
		 * Each pattern token is filled in: with the default title, priority "Major", type
		 * "Router", name "R1" and description "Link down" give "Major - Router / R1  - Link down".
		 */
		private Hashtable getFormattedData(Object[] data){
			
			String colorCode = "";
			Hashtable ht = null;
			
			String priority = (String) data[0];
			String problemDescription = (String) data[6];
			String componentType = (String) data[3];
			String componentName = (String) data[4];
			String layer = (String) data[5];
			String problemTime = (String) data[7];
			
			try{
			
				//Gets the formatted data like summary, description etc by replacing the patterns
				ht = new Hashtable();
				// Both keys are always put, so the table is non-empty unless an exception occurs.
				if(descriptionFormat != null && !descriptionFormat.equals("")){
			 		ht.put("description",descriptionFormat);
				}else{
					ht.put("description","$pdesc");	
				}
				//Add the summary format of the Title
				if(summaryFormat != null && !summaryFormat.equals("")){
					ht.put("summary",summaryFormat);
				}else{
					ht.put("summary",defaultSummaryFormat);	
				}
				//Iterate Title hashtable
				if(ht != null && !ht.isEmpty()){
					Set set = ht.keySet();
					Iterator setIt = set.iterator();
					while(setIt.hasNext()){
						// Writing a new value for a key that already exists leaves the key set
						// unchanged, so the put below does not disturb this iteration.
						String key = (String)setIt.next();  //Key is either Title or Description
						String value = (String)ht.get(key); //Value is pattern
						if(key != null && value != null ){
							if(value.indexOf("$cname") > -1) {
								value = replace(value , "$cname", componentName);
							}

							if( value.indexOf("$ctype") > -1){
								value = replace(value , "$ctype", componentType);
							}

							if(value.indexOf("$prior") > -1){
			    				value = replace(value , "$prior", priority);
							}

							if(value.indexOf("$pdesc") > -1){
								value = replace(value , "$pdesc", problemDescription);
							}
							
							if(value.indexOf("$layer") > -1){
								value = replace(value , "$layer", layer);
							}
							
							if(value.indexOf("$starttime") > -1 ){
								value = replace(value , "$starttime", problemTime);
							}
							
							// For example, a 300-character title keeps its first 251 characters
							// and gains "...".
							if(key.equalsIgnoreCase("summary")){
								if(value.length() > MAX_TITLE_SIZE){
									String temp = value.substring(0,251);
									value = temp+"...";
								}
							}else if(key.equalsIgnoreCase("description")) {
								if(value.length() > MAX_DESC_SIZE){
									String temp = value.substring(0,MAX_DESC_SIZE-4);
									value = temp+"...";
								}
							}
							// The filled value replaces the pattern under the same key.
							ht.put(key,value);
						}//end of if'
					}
				}//end of if
			}catch(Exception e){
				e.printStackTrace();	
			}
			return ht;
		}
		
		/**
		 * Returns the input unchanged when it is null or has no comma and fits within
		 * MAX_DESC_SIZE.
		 */
		private String getFormattedDescription(String problemDescription){
			String desc = problemDescription;
			try{
				if(desc  != null && desc.indexOf(",") > -1){
					// Each comma-separated part becomes a numbered line: "a,b" gives "1. a.
					// </br>2. b. </br>". StringTokenizer skips empty parts, so "a,,b" also gives
					// two lines.
					StringTokenizer strToken = new StringTokenizer(desc,",");
					StringBuffer strBuffer = new StringBuffer();
					int i = 1;
					while(strToken.hasMoreTokens()){
						String  tok = strToken.nextToken();
						strBuffer.append(i+". "+tok+". "+"</br>");
						i++;
					}
					desc = strBuffer.toString();
				}
				
				// Text over 1024 characters keeps its first 1020 and gains "...", 1023 in all.
				if(desc != null && desc.length() > MAX_DESC_SIZE){
					int beginIndex = 0;
					int endIndex = 1020;
					desc = desc.substring(beginIndex,endIndex);
					desc = desc+"...";
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Returning from finally means any exception above yields the text as it stood at
				// that point.
				return desc;
			}
		}
		
		//Forms a message format which will be posted to HipChat room
		
		private String getFormattedMessage(String summary, String incidentId,String problemTime, String status,String circuitList, String layer, String impactedUsersList, String formattedDesc){
			// The fields always appear in this order: summary, ID, status, problem time, layer,
			// services, users, then the numbered description. Values are appended as given, so any
			// HTML in them reaches the room as markup.
			String formattedMsg = "";
			StringBuffer sb = new StringBuffer();
			try{
				// sb is assigned just above, so this check always passes.
				if(sb != null ){
					sb.append(summary);
					sb.append("</br><b>ID:&nbsp;</b>");
					sb.append(incidentId);
					sb.append("</br><b>Status:&nbsp;</b>");
					sb.append(status);
					sb.append("</br><b>Problem Time:&nbsp;</b>");
					sb.append(problemTime);
					sb.append("</br><b>Layer:&nbsp;</b>");
					sb.append(layer);
					sb.append("</br><b>Service(s):&nbsp;</b> ");
					sb.append(circuitList);
					sb.append("</br><b>User(s):&nbsp;</b> ");
					sb.append(impactedUsersList);
					sb.append("</br><b>Problem Description:&nbsp;</b></br>");
					sb.append(formattedDesc);
					
					//Adding extra information to send to HipChat as an additional field
					if(additionalFields_ht != null && sb != null){
						// Hashtable key order is not defined, so the order of these extra fields
						// can differ between runs.
						for (Iterator iterator = (additionalFields_ht.keySet()).iterator(); iterator.hasNext();){
							String tag = (String)iterator.next();
							sb.append("</br><b>");
							sb.append(tag);
							sb.append(":&nbsp;</b></br>");
							sb.append(additionalFields_ht.get(tag));
						}
					}
					
					if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty() && sb != null){
						for (Iterator iterator = (customPayloadFields_ht.keySet()).iterator(); iterator.hasNext();){
							String tag = (String)iterator.next();
							sb.append("</br><b>");
							sb.append(tag);
							sb.append(":&nbsp;</b></br>");
							sb.append(customPayloadFields_ht.get(tag));
						}
					}  
					// If an exception occurs before this line, the method returns "" and the post
					// carries an empty message.
					formattedMsg  		= sb.toString();
				}
			}catch(Exception e){
					e.printStackTrace();
			}finally{
				return formattedMsg;
			}
		}

}
