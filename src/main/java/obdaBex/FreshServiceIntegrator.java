/*
 * Converts monitoring event arrays into JSON tickets on a help-desk REST API, creating them with
 * POST and changing them with PUT. The constructor calls updateInitParams, which stores the URL,
 * credentials (encoded once into a Basic auth value), the text templates, and two custom-field
 * tables that both createTicket and updateTicket merge into every payload. For each request,
 * getFormattedData fills subject and description from templates, and the getMapped methods turn a
 * priority word into numeric codes. The issueType setting then picks the incidents or problems
 * endpoint and its fields, and the HTTP status decides the return value and the log line. Event
 * arrays are read by position: 0 priority, 3 component type, 4 component name, 5 layer, 6 problem
 * description, 7 start time.
 */
package obdaBex;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.commons.codec.binary.Base64;

/**
 * Members used but not declared here, such as logEnabled, sop, logFileName, getAdditionalFields,
 * getCustomPayloadFields, createJerseyClient and replace, come from TTIntegrationWrapper.
 */
public class FreshServiceIntegrator extends TTIntegrationWrapper{
	private String freshRestUrl = "";
	private String freshUser = "";
	private String freshPassword = "";
    private String issueType = "";
    private String summaryFormat = "";  
    private String requester_email = "";
    private String descriptionFormat = "";
    private String issueTypeTransitionName = "";
    /**
     * Holds the Base64 of user:password, built in updateInitParams and sent as the Basic
     * Authorization value on every request; it stays empty until parameters are supplied.
     */
    private String auth = "";
    /**
     * Used when no DescriptionFormat is configured; each $ token is substituted in
     * getFormattedData, so $prior with priority Critical becomes "Critical ,\n".
     */
    private String DefaultDescFormat = " Priority :$prior "
            + " Component : $cname "
            + " Component  Type : $ctype "
            + " Layer : $layer "
            + " Problem  Description : $pdesc";
    
    /**
     * A longer subject is cut to 251 characters plus "...", 254 in total.
     */
    private final int MAX_TITLE_SIZE  = 255;
    /**
     * A longer description is cut to 3996 characters plus "...", 3999 in total.
     */
    private final int MAX_DESC_SIZE   = 4000;
    private Hashtable additionalFields_ht = null;
    private Hashtable customPayloadFields_ht = null;
    /**
     * sdfin reads the event start time in month/day/year hour:minute form; sdfout writes the
     * due_by value with seconds and no zone.
     */
    private SimpleDateFormat sdfout = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat sdfin = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    
	/**
	 * A failure while reading parameters is logged and printed rather than thrown, so the object
	 * still exists with whatever fields were set before the failure.
	 */
	public FreshServiceIntegrator(Hashtable params){
		try{
			updateInitParams(params);
		}catch(Throwable ex){
			if(logEnabled){
				sop("Error: Exception in updateInitParams() method ");
			}
			ex.printStackTrace();
		}
	}
	@Override
	public void updateInitParams(Hashtable params){
		if(params != null){
			freshRestUrl = (String)params.get("apiUrl");
			freshUser = (String)params.get("user");
			freshPassword = (String)params.get("password");
			summaryFormat = (String)params.get("subjectFormat");
			issueType = (String)params.get("issueType");
			requester_email = (String)params.get("requester_email");
			descriptionFormat = (String)params.get("DescriptionFormat");
			logFileName = "freshService_log";
			
			// User and password are joined with a colon and encoded as US-ASCII Base64, the HTTP
			// Basic scheme; a null part is concatenated as the text null.
			String authStr = freshUser+":"+freshPassword;
			auth = new String(Base64.encodeBase64(authStr.getBytes(Charset.forName("US-ASCII"))));

			// Both tables are fetched once here and reused by every create and update call.
			additionalFields_ht = getAdditionalFields();  	
			customPayloadFields_ht = getCustomPayloadFields();
	  
		}
	}
	
	/**
	 * Creates an incident or problem and returns its id as text, or an empty string when the
	 * request fails, the status is not 200 or 201, or the body is empty. Failures inside the try
	 * are logged, not thrown.
	 */
	@Override
	public String createTicket(Object[] params) throws Exception{
		// ticket params
		String priority = (String)params[0];
		// The array must hold at least eight String entries; these reads run before the try, so a
		// short array or a non-String entry escapes as an exception.
		String compType = (String)params[3];
		String compName = (String)params[4];
		String layer = (String)params[5];
		String problemDesc = (String)params[6];
		String msgInTime = (String)params[7];
		String ticketNumber = "";
		
		// The raw priority word, kept only for log lines.
		String freshPriority = priority;
		
		Object response_obj = null;
		Client client = null;
		// Payload
		String summary = "";
		String description = "";
		
		// Status stays 0 unless the priority maps to 1..3, which happens only for Critical, Major,
		// Minor or Normal in any case.
		int status = 0;
		
		int priorityCode = 0;
		int impactCode   = 0;
		int urgencyCode  = 0; 
		
		try{
			// format and Customize Description and Summary   
			Hashtable formated_ht = getFormattedData(params);
 
			// If formatting yields nothing, subject and description go out as empty strings.
			if(formated_ht != null && !formated_ht.isEmpty()){
				summary = (String)formated_ht.get("summary");
				
				description = (String)formated_ht.get("description");
			}
			// Build Payload for Creating ticket
			JSONObject payload = new JSONObject();
			JSONObject custom_fields = new JSONObject();
			
			//--- get the FreshService priority ,Impact and Urgency field codes
			priorityCode = getMappedPriority(priority);
			
			// Impact and urgency are derived from the same priority word: Critical gives priority
			// 3, impact 3, urgency 2; Minor gives 1, 1, 1.
			impactCode  = getMappedImpact(priority);
			
			urgencyCode = getMappedUrgency(priority);
			
			//----- Payload fields --
			payload.put("subject",summary);
			payload.put("description",description);
			
				// An incident is created with status 2 plus priority, impact, urgency and
				// requester email; an unknown priority word sends all four codes as 0.
				if(issueType.equalsIgnoreCase("Incident")){
					if(priorityCode >=1 && priorityCode <= 3){
						status = 2;
					}
					//--- Adding req fields
					payload.put("status",status);
					payload.put("email",requester_email);
					payload.put("priority",priorityCode);
					payload.put("impact",impactCode);
					payload.put("urgency",urgencyCode);
				}
			
				// A problem is created with status 1, impact and a due date, but no urgency.
				if(issueType.equalsIgnoreCase("Problem")){
					if(priorityCode >=1 && priorityCode <= 3){
						status = 1;
					}
				// A start time not matching MM/dd/yyyy HH:mm throws here and lands in the outer
				// catch, so no ticket is sent. Reformatting adds zero seconds, so 23:30 becomes
				// T23:30:00.
				String startTime  = sdfout.format(sdfin.parse(msgInTime));

		        // due date is two days after the event start time
		        Calendar today = Calendar.getInstance();
		        try{
		            today.setTime(sdfout.parse(startTime));
		        }catch(ParseException e1){
		          e1.printStackTrace();
		        }
		        // Calendar.add rolls over month and year, so a start on the last day of a month
		        // gets a due date early in the next month.
		        today.add(Calendar.DATE, 2);
		        String dueDate = sdfout.format(today.getTime());
		        
				payload.put("email",requester_email);
				payload.put("due_by", dueDate);
				payload.put("impact",impactCode);
				payload.put("status",status);
				payload.put("priority",priorityCode);
			}
			// custom fields 
			if(additionalFields_ht != null && custom_fields != null){
				for (String key : (Set<String>)additionalFields_ht.keySet()){
	            	custom_fields.put(key, additionalFields_ht.get(key));
	            }
			}
			if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty() && custom_fields != null){
			  	for (String key : (Set<String>)customPayloadFields_ht.keySet()){	
			  		custom_fields.put(key, customPayloadFields_ht.get(key));
			  	}
			}
			
			// custom_fields is always sent, as an empty object when both tables are null or empty.
			payload.put("custom_fields", custom_fields);
			
			String payLoadStr = payload.toString();
			
			String url = "";
			
			// Any issueType other than Incident goes to the problems endpoint, but only Problem
			// adds status, priority and due date. A type such as Change sends just subject,
			// description and custom_fields.
			if(issueType.equalsIgnoreCase("Incident")){
				url = freshRestUrl+"/api/v2/tickets";
			}else{
				url = freshRestUrl+"/api/v2/problems";
			}
			boolean isHttps = false;
			
			// The https flag comes from finding "https:" anywhere in the URL and is handed to the
			// inherited client factory.
			if(url != null && url.indexOf("https:") > -1){
				isHttps = true;
			}
			client = createJerseyClient(isHttps);
			WebTarget webTarget = client.target(url);
			Invocation.Builder invoBuilder = webTarget.request("application/json");
			invoBuilder.header("Authorization","Basic "+auth);
			// The body is read once as a String before the status is examined, because the success
			// and 404 paths both parse it.
			Response response = invoBuilder.post(Entity.entity(payLoadStr, "application/json"), Response.class);
			
			int statusCode = response.getStatus();
		
			String resp = response.readEntity(String.class);
			
			// The id is taken from the ticket object for incidents and from the problem object
			// otherwise; a numeric id such as 42 comes back as "42". A body lacking that object or
			// id ends in the outer catch with the id still empty.
			if(statusCode == 201 || statusCode == 200){
				if(resp != null && !resp.equals("")){
					JSONObject jsonObj  = new JSONObject();
					JSONObject ticketObj  = new JSONObject();
					JSONObject json  = (JSONObject) new JSONTokener(resp).nextValue();
					if(json != null && !json.isEmpty()){
						if(issueType.equalsIgnoreCase("Incident")){
							ticketNumber = ((JSONObject)json.get("ticket")).getString("id");
						}else{
							ticketNumber = ((JSONObject)json.get("problem")).getString("id");
						}
						if(ticketNumber != null){
							if(logEnabled){
								sop("INFO: Ticket has been created successfully...Ticket Details:- Ticket Number: "+
										  ticketNumber +" Priority: "+
										  freshPriority+" Component Type: "+
										  compType+" Component Name: "+
										  compName+" Layer: "+
										  layer +" Problem Description: "+
										  problemDesc);
							}
						}
					}
				}
			}else{
				// A 404 body is searched for an errorMessages array and an errors object, and each
				// one present is logged on its own.
				if(statusCode == 404){
					if(resp != null && !resp.equals("")){
						JSONObject jsonObj  = new JSONObject();
						JSONObject json  = (JSONObject) new JSONTokener(resp).nextValue();
						if(json != null && !json.isEmpty()){
							JSONArray errorsMgsArray = (JSONArray)json.get("errorMessages");	
							if(errorsMgsArray != null && !errorsMgsArray.isEmpty()){
								if(logEnabled){
									sop("ERROR: Failed to create Ticket in Fresh Service...[ "+errorsMgsArray.toString()+
											 " ] Ticket Details->  Priority: "+
											 freshPriority+" Component Type: "+
											 compType+" Component Name: "+
											 compName+" Layer: "+
											 layer +" Problem Description: "+
											 problemDesc);
								}
							}
							
							JSONObject errorMgSetObj = (JSONObject)json.get("errors");

							if(errorMgSetObj != null){
								if(logEnabled){
									sop("ERROR: Failed to create Ticket in Fresh Service...[ "+errorMgSetObj.toString()+
											" ] Ticket Details->  Priority: "+
											freshPriority+" Component Type: "+
											compType+" Component Name: "+
											compName+" Layer: "+
											layer +" Problem Description: "+
											problemDesc);
								}
							}
						}
					}
				}else{
					// A 401 is reported as a credentials problem; any other status is reported
					// with the URL and the code.
					if(statusCode == 401){
						if(logEnabled){
							sop("ERROR : Failed while creating ticket..Please enter valid Fresh Service credentials... "+
									"Ticket details: Priority : "+
									freshPriority +" Component Type : "+
									compType +" Component name : "+
									compName +" Layer : "+
									layer+" Problem Description : "+
									problemDesc);	
						}
					}else{
						if(logEnabled){
							sop("ERROR : Failed while creating ticket..Please enter valid Fresh Service URL:"+freshRestUrl+
									" Response Status Code: "+statusCode+
									" Ticket details: Priority : "+
									freshPriority +" Component Type : "+
									compType +" Component name : "+
									compName +" Layer : "+
									layer+" Problem Description : "+
									problemDesc);	
						}
					}
				}
			}
		}catch(Exception ex){
			// This catch covers date parse failures, connection errors and malformed responses,
			// all logged under the same URL message; the method then returns the empty id.
			if(logEnabled){
				sop("ERROR : The given  Fresh Service url is not valid please change it and try again or "+
						ex.getMessage()+
						"  Ticket details: "+
						" Priority : "+freshPriority +
						" Component Type : "+compType +
						" Component name : "+compName +
						" Layer : "+layer+
						" Problem Description : "+problemDesc);	
			}
		}catch(Throwable ex){
			// Errors beyond Exception are also logged and printed, never rethrown.
			if(logEnabled){
				sop("ERROR: Exception in createTicket() method Details: " +
						" Priority: "+freshPriority +
						" Component Type: "+compType +
						" Component Name: "+compName +
						" Layer: "+layer+
						" Problem Description: "+problemDesc
						);
			}
			ex.printStackTrace();
		} finally{
			// The client is closed on every path out of the try.
			if(client != null){
				client.close();
				client=null;
			}
		}

		// An empty string tells the caller that no ticket was confirmed.
		return ticketNumber;
	}
		
    /**
     * Sends a PUT to the incident or problem with the given id and returns true only for status
     * 200, 201 or 204. The priority word Normal stands for the event clearing: incidents get
     * status 5 and problems status 3, and the log calls the ticket closed.
     */
    @Override
    public boolean updateTicket(String ticketId, Object[] eventData) 
            throws Exception{
    	// Stays false on every failure path, including caught exceptions.
    	boolean statusFlag = false;
    	// ticket params
		String priority = (String)eventData[0];
		// Same positional layout as createTicket; these reads also run before the try.
		String compType = (String)eventData[3];
		String compName = (String)eventData[4];
		String layer = (String)eventData[5];
		String problemDesc = (String)eventData[6];
		String msgInTime = (String)eventData[7];
		
		String summary = ""; 
		String description = "";
		String freshPriority = priority;
		Object response_obj = null;

		String transactionId = "";
		String resourceId = "";
		String notes = "";
		
		int status = 0;
		
		int priorityCode = 0;
		int impactCode   = 0;
		int urgencyCode  = 0; 
		
		Client client = null;
		
	try{
      Hashtable formated_ht = getFormattedData(eventData);
      // Get Fresh service impact Codes
      priorityCode = getMappedPriority(priority);
	  // Only priority and impact codes are derived here, and the incident payload below carries
	  // priority and status but no impact or urgency.
	  impactCode  = getMappedImpact(priority);
      		
		if(formated_ht != null && !formated_ht.isEmpty()){
			summary = (String)formated_ht.get("summary");
			description = (String)formated_ht.get("description");
		}
		String url = "";
		JSONObject payload = new JSONObject();
		JSONObject custom_fields = new JSONObject();
		
		// Normal maps to priority 1, which is in range, so an incident gets status 5; Major maps
		// to 2 and gives status 2. Unknown words keep status 0.
		if(issueType.equalsIgnoreCase("Incident")){
			if(priorityCode >=1 && priorityCode <= 3){
				if(freshPriority.equalsIgnoreCase("Normal")){
					status = 5;
				}else{
					status = 2;
				}
			}
			payload.put("priority", priorityCode);
			payload.put("subject", summary);
			payload.put("description", description);
			payload.put("email", requester_email);
			payload.put("status",status);
		}
		// For problems, Normal gives status 3 and other mapped words give 1; the due date is
		// recomputed from the event start as in createTicket.
		if(issueType.equalsIgnoreCase("Problem")){
			if(priorityCode >=1 && priorityCode <= 3){
				if(freshPriority.equalsIgnoreCase("Normal")){
					status = 3;
				}else{
					status = 1;
				}
			}
	
			// A malformed start time throws here and is caught below, so no update is sent.
			String startTime  = sdfout.format(sdfin.parse(msgInTime));
			 // due date is two days after the event start time
			 Calendar today = Calendar.getInstance();
		        try{
		            today.setTime(sdfout.parse(startTime));
		        }catch(ParseException e1){
		          e1.printStackTrace();
		        }
		        today.add(Calendar.DATE, 2);
		        String dueDate = sdfout.format(today.getTime());
		        
			payload.put("priority", priorityCode);
			payload.put("subject", summary);
			payload.put("description", description);
			payload.put("email", requester_email);
			payload.put("impact", impactCode);
			payload.put("status",status);
			payload.put("due_by", dueDate);
		}
		// custom fields if any
		if(additionalFields_ht != null && custom_fields != null){
			for (String key : (Set<String>)additionalFields_ht.keySet()){
            	custom_fields.put(key, additionalFields_ht.get(key));
            }
		}
		if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty() && custom_fields != null){
		  	for (String key : (Set<String>)customPayloadFields_ht.keySet()){	
		  		custom_fields.put(key, customPayloadFields_ht.get(key));
		  	}
		}
		
		payload.put("custom_fields", custom_fields);
		
		String payLoadStr = payload.toString();
		
		if(issueType.equalsIgnoreCase("Incident")){
			// ticketId is appended as given to the endpoint path.
			url = freshRestUrl+"/api/v2/tickets/"+ticketId;
		}else{
			url = freshRestUrl+"/api/v2/problems/"+ticketId;
		}
		boolean isHttps = false;
		
		if(url != null && url.indexOf("https:") > -1){
			isHttps = true;
		}
		
		client = createJerseyClient(isHttps);
		WebTarget webTarget = client.target(url);
		Invocation.Builder invoBuilder = webTarget.request("application/json");
		invoBuilder.header("Authorization","Basic "+auth);
		Response response = invoBuilder.put(Entity.entity(payLoadStr, "application/json"), Response.class);

			int statusCode = response.getStatus();
			
			// 204 is accepted too, since a PUT may answer without a body; the body is only read on
			// a 404.
			if(statusCode == 201 || statusCode == 200 || statusCode == 204){
				statusFlag = true;
				// The success log wording depends only on the priority word, not on which status
				// came back.
				if(freshPriority.equalsIgnoreCase("Normal")){
					if(logEnabled){
						sop("INFO: Ticket has been closed successfully... Ticket Details-> Ticket Number: "+
							  ticketId +" Priority: "+
							  freshPriority+" Component Type: "+
							  compType+" Component Name: "+
							  compName+" Layer: "+
							  layer +" Problem Description: "+
							  problemDesc);
					}
				}else{
					if(logEnabled){
						sop("INFO: Ticket has been updated successfully...Ticket Details-> Ticket Number: "+
								  ticketId +" Priority: "+
								  freshPriority+" Component Type: "+
								  compType+" Component Name: "+
								  compName+" Layer: "+
								  layer +" Problem Description: "+
								  problemDesc);
					}
				}
			}else{
				// The 404 handling matches createTicket: errorMessages and errors are logged
				// separately when present.
				if(statusCode == 404){
					String resp = response.readEntity(String.class);
					if(resp != null && !resp.equals("")){
						JSONObject jsonObj  = new JSONObject();
						JSONObject json  = (JSONObject) new JSONTokener(resp).nextValue();
						if(json != null && !json.isEmpty()){
							JSONArray errorsMgsArray = (JSONArray)json.get("errorMessages");
							if(errorsMgsArray != null && !errorsMgsArray.isEmpty()){
								if(logEnabled){
									sop("Error: Failed to update Ticket in Fresh Service... [ "+errorsMgsArray.toString()+
										" ] Ticket Details-:  "+
										" Ticket Number: "+ticketId+
										" Priority: "+freshPriority+
										" Component Type: "+compType+
										" Component Name: "+compName+
										" Layer: "+layer+
										" Problem Description: "+problemDesc);
								}
							}
					
							JSONObject errorMgSetObj = (JSONObject)json.get("errors");

							if(errorMgSetObj != null){
								if(logEnabled){
									sop("Error: Failed to update Ticket in Fresh Service... "+errorMgSetObj.toString()+
										"  Ticket Number: "+ticketId+
										" Priority: "+freshPriority +
										" Component Type: "+compType+
										" Component Name: "+compName+
										" Layer: "+layer+
										" Problem Description: "+problemDesc);
								}
							}
						}
					}
				}else{
					// A 401 is logged as invalid credentials; any other status is logged with the
					// URL and the code.
					if(statusCode == 401){
						if(logEnabled){
							sop("Error: Failed to update Ticket... Invalid " +
									" Fresh Service credentials." +
									"  Ticket Number: "+ticketId +
									" Priority: "+freshPriority +
									" Component Type: "+compType +
									" Component Name: "+compName +
									" Layer: "+layer+
									" Problem Description: "+problemDesc);
						}
					}else{
						if(logEnabled){
							sop("ERROR: Failed to update Ticket... URL: "+freshRestUrl+
								" Response Status Code: "+statusCode+
								"  Ticket Number: "+ticketId +
								" Priority: "+freshPriority +
								" Component Type: "+compType +
								" Component Name: "+compName +
								" Layer: "+layer+
								" Problem Description: "+problemDesc);
						}
					}
				}
			}
		
        }catch(Exception ex){
              // Parse, connection and response errors are logged here and the method returns
              // false.
              if (logEnabled) {
                    sop("Error: The given Fresh Service url is not valid please change it and try again or "
                        + ex.getMessage() + "Ticket Number: " + ticketId +
                        " Priority: " + freshPriority + " Component Type: " +
                        compType + " Component Name: " + compName + " Layer: " +
                        layer + " Problem Description: " + problemDesc);
                }
        }catch(Throwable th){
       	 if(logEnabled){
       		 sop("Error: Exception in updateTicket() method"+
       				" Ticket Number: "+ticketId +
					" Priority: "+freshPriority +
					" Component Type: "+compType +
					" Component Name: "+compName +
					" Layer: "+layer+
					" Problem Description: "+problemDesc);
       	 }
       	 th.printStackTrace();
        }finally{
         	// The client is closed whether the request succeeded, failed or threw.
         	if(client != null){
        		client.close();
        		client=null;
        	}
        }
		return statusFlag;
    }
 // ------ Formatting Summary and Description ----	
	private Hashtable getFormattedData(Object[] params) {
        
		// Builds a table holding summary and description, each taken from its template, with the
		// tokens $cname, $ctype, $prior, $pdesc, $layer and $starttime replaced and the result
		// truncated. After an exception, whatever the table holds so far is returned.
		String formatedDesc = "";
		Hashtable h = null;
		
		   // Positions match the callers' arrays; a missing position raises an exception here,
		   // before the try.
		   String priority = (String)params[0];
			String prob_desc_long = (String)params[6];
			String compType = (String)params[3];
			String compName = (String)params[4];
			String layer = (String)params[5];
			String msgInTime = (String)params[7];
		
		try {
			h = new Hashtable();
			
			// An empty or null DescriptionFormat falls back to DefaultDescFormat. An empty
			// subjectFormat makes the summary the raw problem text, which is still scanned for
			// tokens and truncated.
			if(descriptionFormat != null && !descriptionFormat.equals("")){
				h.put("description", descriptionFormat);
			}else{
            h.put("description", DefaultDescFormat);
			}
            
			if(summaryFormat != null && !summaryFormat.equals("")){
				h.put("summary", summaryFormat);
			}else{
			 h.put("summary", prob_desc_long);
			}
			if(h != null && !h.isEmpty()){
                // Values are written back under keys already present while iterating keySet;
                // replacing the value of an existing key does not change the key set.
                for(String key : (Set<String>)h.keySet()){
                	String value=(String)h.get(key);
                	if(key != null && value != null){
                		if(key.equalsIgnoreCase("description")){
                			// For the description every substituted value gets " ,\n" appended so
                			// fields appear one per line; the summary uses the raw values. These
                			// locals are reassigned, so if "description" is iterated first the
                			// summary also receives the suffixed values, and Hashtable key order
                			// is not fixed.
                			priority = priority +" ,\n";
                		    compType = compType +" ,\n";
                			compName = compName +" ,\n";
                			layer = layer +" ,\n";
                			msgInTime = msgInTime +" ,\n";
                            }
                            
                            // With template "Component : $cname" and component db01, the
                            // description gets "Component : db01 ,\n" while the summary gets plain
                            // "db01".
                            if(value.indexOf("$cname") > -1){
                            	value = replace(value, "$cname", compName);
                            }	
                            if(value.indexOf("$ctype") > -1){
                            	value = replace(value, "$ctype", compType);
                             }
                            if(value.indexOf("$prior") > -1){
                            	value = replace(value, "$prior", priority);
                             }
                            if(value.indexOf("$pdesc") > -1){
                            	// In the description, $pdesc is first rewritten by
                            	// getFormattedDescription into numbered pieces with a leading
                            	// space. prob_desc_long is reassigned, so a summary handled
                            	// afterwards receives the numbered text too.
                            	if(key.equalsIgnoreCase("description")){
                            		prob_desc_long = " "+getFormattedDescription(prob_desc_long);
                            		}
                            	value=replace(value, "$pdesc", prob_desc_long);
                             }
                            if(value.indexOf("$layer") > -1){
                            	value = replace(value, "$layer", layer);
                             }
                            // $starttime is not in DefaultDescFormat, so only a configured
                            // template uses it.
                            if(value.indexOf("$starttime") > -1){
                            	value = replace(value, "$starttime",msgInTime);
                            	}
                            if(key.equalsIgnoreCase("summary")){
                            	
                            	// A 300-character summary becomes its first 251 characters plus
                            	// "...".
                            	if(value.length() > MAX_TITLE_SIZE){
                              		//restrict summary chars to accept
                                      String formatext = value.substring(0,MAX_TITLE_SIZE-4);
                                           formatext += "...";
                                           value = formatext;
                                       }
                            }else{
                            	if(key.equalsIgnoreCase("description") && value.length() > MAX_DESC_SIZE){
                            		//restrict description chars to accept
                                      String formatext = value.substring(0,MAX_DESC_SIZE-4);
                                           formatext += "...";
                                           value = formatext;
                                       }
                            }
                            // Writing the result back replaces the template with the filled text
                            // for this key.
                            h.put(key, value);
                            }
                           
                        }
                    }
        }catch(Exception ex) {
            // Exceptions are printed and the table is returned as it stands; other Throwables are
            // dropped without output.
            ex.printStackTrace();
        }catch(Throwable th) {
        }
        return h;
    }
	
// Get Mapped Code of given Priority from EGTT to Fresh Service
	private int getMappedPriority(String type){
		// Case-insensitive mapping: Critical 3, Major 2, Minor and Normal 1; null or any other
		// word gives 0, which keeps status at 0 in both callers.
		int priorityCode = 0;
		if(type != null){
			if (type.equalsIgnoreCase("Critical")){
				priorityCode = 3;
			}else if (type.equalsIgnoreCase("Major")){
				priorityCode = 2;
			}else if (type.equalsIgnoreCase("Minor")){
				priorityCode = 1;
			}else if(type.equalsIgnoreCase("Normal")){
				priorityCode = 1;
			}
		}
		return priorityCode;
	}
		
// Get Mapped Code of given Impact	
	private int getMappedImpact(String imp){
		// Uses the same word-to-code mapping as getMappedPriority: 3, 2, 1, 1, else 0.
		int impactCode = 0;
		if(imp != null){
			if (imp.equalsIgnoreCase("Critical")){
				impactCode = 3;		
			}else if (imp.equalsIgnoreCase("Major")){
				impactCode = 2;
			}else if (imp.equalsIgnoreCase("Minor")){
				impactCode = 1;
			}else if(imp.equalsIgnoreCase("Normal")){
				impactCode = 1;
			}
		}
		return impactCode;
	}
	
// Get Mapped Code of given Urgency	
	private int getMappedUrgency(String ugy){
		// Critical and Major both map to 2, Minor and Normal to 1, and anything else to 0.
		int urgencyCode = 0;
		if(ugy != null){
			if (ugy.equalsIgnoreCase("Critical")){
				urgencyCode = 2;		
			}else if (ugy.equalsIgnoreCase("Major")){
				urgencyCode = 2;
			}else if (ugy.equalsIgnoreCase("Minor")){
				urgencyCode = 1;
			}else if(ugy.equalsIgnoreCase("Normal")){
				urgencyCode =  1;
			}
		}
		return urgencyCode;
	}
	
	/**
	 * Splits text on commas into numbered pieces: "disk full, cpu high" becomes "1. disk full. 2.
	 * cpu high. ", because spaces after commas are kept. Text without a comma, or null, is
	 * returned unchanged.
	 */
	private String getFormattedDescription(String prob_desc_long2) {
	    
	    String formateddesc=prob_desc_long2;
	    try{
	        
	        if(prob_desc_long2!=null && prob_desc_long2.indexOf(",")>-1){
	            StringTokenizer tn = new StringTokenizer(prob_desc_long2,",");
	            StringBuffer buf = new StringBuffer();

	            // StringTokenizer skips empty pieces, so "a,,b" is numbered 1 and 2 with no gap.
	            int counter = 1;
	            if(tn!=null){
	                while(tn.hasMoreTokens()){
	                    String temp = tn.nextToken();
	                    // Each piece ends with ". " even when it already ends in a period, so the
	                    // result always ends with a space.
	                    buf.append(counter+". "+temp+". ");
	                    counter++;
	                }
	                formateddesc = buf.toString();
	            }
	        }
	        
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }catch(Throwable th){
	        
	    }
	    
	    return formateddesc;
	}
}
