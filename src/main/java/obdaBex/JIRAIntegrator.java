/*
 * Creates, updates and resolves issues on a remote issue tracker over its REST API, using alarm
 * data passed in as Object arrays. updateInitParams stores the connection settings, builds the
 * Basic authorization value once and loads two extra-field tables. Each request method fills a
 * JSON "fields" body through getFormattedData (placeholder substitution and truncation) and
 * getMappedPriority, opens its own client, sends the request with that authorization and reads the
 * status code, then closes the client. updateTicket calls getTransitionIDForTicket and then
 * resolveTicket when the local priority is "normal". Failures are logged through sop when
 * logEnabled is set and are not rethrown, so callers get "" or false.
 */
package obdaBex;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.commons.codec.binary.Base64;

/**
 * logEnabled, sop, replace, createJerseyClient, getAdditionalFields and getCustomPayloadFields are
 * not declared here, so they are inherited from TTIntegrationWrapper. All instance state is
 * written by updateInitParams and only read by the request methods.
 */
public class JIRAIntegrator extends TTIntegrationWrapper {
	
	/**
	 * Base address of the tracker; every endpoint path starting with "/rest/api/latest" is
	 * appended to it directly.
	 */
	private String url = "";
	private String user = "";
	private String password = "";
	private String projectKey = "";
	private String issueType = "";
	private String summaryFormat = "";
	private String descriptionFormat = ""; 
	/**
	 * Name of the workflow transition used to resolve issues, chosen from issueType in
	 * updateInitParams and compared case-insensitively with the names the server lists; it stays
	 * "" if the type matches none of the three known kinds.
	 */
	private String issueTypeTransitionName = "";
	/**
	 * Base64 of "user:password", sent with the "Basic " prefix as the Authorization header on
	 * every request.
	 */
	private String auth = "";	

	/**
	 * Template used when no DescriptionFormat is configured; its $ placeholders are filled in by
	 * getFormattedData.
	 */
	private String DefaultDescFormat =" Priority :$prior  Component : $cname  Component  Type : $ctype  Layer : $layer  Problem  Description : $pdesc";
	/**
	 * Longer summaries and descriptions are cut to the limit minus four characters and then given
	 * "...".
	 */
	private final int MAX_TITLE_SIZE = 255;	
	private final int MAX_DESC_SIZE = 1024;
	/**
	 * Extra issue fields copied into every create and update body after the standard fields, with
	 * customPayloadFields_ht applied last.
	 */
	private Hashtable additionalFields_ht = null;
	private Hashtable customPayloadFields_ht = null;
	
	/**
	 * Any failure while reading the parameters is logged and swallowed, so the object is always
	 * built, possibly with only some settings assigned.
	 */
	public JIRAIntegrator(Hashtable init_params){
		try{
			updateInitParams(init_params);
		}catch(Throwable e){
			if(logEnabled)
				sop("Error: Exception in updateInitParams() method ");
			e.printStackTrace();
		}
	}
 
	@Override
	public void updateInitParams(Hashtable params){
		 
		String credentialsString = "";
		// A null table leaves every setting at its previous value, so an instance built with null
		// keeps empty strings and an empty auth value.
		if(params!=null){
			url = (String)params.get("url");
			user = (String)params.get("user");
			password = (String)params.get("password");
			projectKey = (String)params.get("projectKey");
			issueType = (String)params.get("issueType");
			summaryFormat = (String)params.get("TitleFormat");
			descriptionFormat = (String)params.get("DescriptionFormat");
			
			// Parentheses are rewritten to square brackets, so a configured type such as "(System)
			// Incident" compares equal to "[System] Incident"; the rewritten form is also what
			// createTicket sends as the issue type name.
			if(issueType!=null){					
				issueType = replace(issueType, "(","[");
				issueType = replace(issueType, ")","]");
				
				if(issueType.equalsIgnoreCase("[System] Incident"))
					issueTypeTransitionName = (String)params.get("Incident_Transition");
				else if(issueType.equalsIgnoreCase("[System] Problem"))
					issueTypeTransitionName = (String)params.get("Problem_Transition");
				else if(issueType.equalsIgnoreCase("[System] Service request"))
					issueTypeTransitionName = (String)params.get("Service request_Transition");
			}
			
			// A null user or password is concatenated as the text "null". The value is encoded
			// once here so the request methods reuse it.
			credentialsString = user + ":" + password;
			auth = new String(Base64.encodeBase64(
					credentialsString.getBytes(Charset.forName("UTF-8"))));
			// Both tables are reloaded on every call, replacing the ones from the previous call.
			additionalFields_ht = getAdditionalFields();
			customPayloadFields_ht = getCustomPayloadFields();
			
		}		
	}
	
	/**
	 * data must hold Strings at indices 0 and 3 to 7: priority, component type, component name,
	 * layer, problem description and start time. Fewer than seven entries throws before the try
	 * block; with exactly seven the failure happens inside getFormattedData and is caught and
	 * logged. Returns the new issue key, or "" on any handled failure.
	 */
	@Override
	public String createTicket(Object[] data)throws Exception{
		
		String problemDescription = (String)data[6];				
		String componentName = (String)data[4];
		String componentType = (String)data[3];
		String priority = (String)data[0];
		String priority_local = priority;
		String layer = (String)data[5];
		String tktNumber = "";
		String tktKey = "";
		String strTransitionName = "";
		String UrlStr = "";
		String description = "";
		String summary = "";
		Hashtable formattedData_ht = null;	
		Invocation.Builder invbuilder = null;
		Client client = null;
		try{
			
			// If formatting yields nothing, summary and description are sent as "".
			formattedData_ht = getFormattedData(data);
			if(formattedData_ht!=null && (!formattedData_ht.isEmpty())){
				summary = (String)formattedData_ht.get("summary");
				description = (String)formattedData_ht.get("description");
			}
				
			JSONObject main_obj = new JSONObject();
				
			JSONObject fields_obj = new JSONObject();
			
			// The priority is translated to the tracker's name, while the original is kept in
			// priority_local for the log lines.
			String priority_remote = getMappedPriority(priority);
				
			JSONObject projectobj = new JSONObject();
			projectobj.put("key",projectKey);					
			
			JSONObject typeObj = new JSONObject();
			typeObj.put("name",issueType);
				
			JSONObject priorobj = new JSONObject();
			priorobj.put("name",priority_remote);
				
			fields_obj.put("project", projectobj);
			fields_obj.put("priority", priorobj);
			fields_obj.put("issuetype", typeObj);
			fields_obj.put("summary", summary);
			fields_obj.put("description", description);
			
			// Extra fields are put after the standard ones and custom payload fields after those,
			// so for a duplicate key the custom payload value wins, and either table can overwrite
			// project, summary or the other standard fields.
			if(additionalFields_ht!=null && fields_obj!=null){
				
				for(String FieldName:(Set<String>)additionalFields_ht.keySet() ){
					fields_obj.put(FieldName, additionalFields_ht.get(FieldName));
				}
			}
			
			if(customPayloadFields_ht!=null && (!customPayloadFields_ht.isEmpty()) &&
					fields_obj!=null){
				
				for(String FieldName:(Set<String>)customPayloadFields_ht.keySet() ){
					fields_obj.put(FieldName, customPayloadFields_ht.get(FieldName));
				}
			}
				
			main_obj.put("fields", fields_obj);

			String requestBody = main_obj.toString();
							
			UrlStr = url + "/rest/api/latest/issue";	
			
			// The secure client is chosen whenever "https:" appears anywhere in the URL.
			boolean useSSL = false;
			if(UrlStr!=null && UrlStr.indexOf("https:")>-1)
				useSSL = true;
			
			client = createJerseyClient(useSSL);
			invbuilder = client.target(UrlStr).request(MediaType.APPLICATION_JSON);
			invbuilder.header(HttpHeaders.AUTHORIZATION,
					"Basic " + auth);			
		       				
			Response response = invbuilder.post(Entity.entity(requestBody,MediaType.APPLICATION_JSON),Response.class);
			
			int statusCode = response.getStatus();
			// The body is read once before branching because both the success branch and the 404
			// branch parse it.
			String responseBody = response.readEntity(String.class);	
				
				if(statusCode==201 || statusCode==200){													
					if(responseBody!=null && !responseBody.equals("")){

						JSONObject temp_json_obj = new JSONObject();
						// The loop keeps only the last top-level value; a body that is not a JSON
						// object throws ClassCastException, which is caught by the Exception
						// handler and leaves tktNumber as "".
						JSONTokener token = new JSONTokener(responseBody);
						while (token.more()) {
							temp_json_obj = (JSONObject) token.nextValue();
						}

						if(temp_json_obj!=null&&(!temp_json_obj.isEmpty())){
							// The returned "key" becomes the ticket number that the caller later
							// passes to updateTicket.
							tktNumber = (String)temp_json_obj.get("key");		
							if(tktNumber!= null && !tktNumber.equals("") && logEnabled)
								sop("INFO: Ticket has been created successfully... Details-> "+"Ticket Number: "+tktNumber+" Priority: "+priority_local+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDescription);
						}
					}										
				}else if(statusCode==404){						
					// A 404 body can carry an errorMessages array and an errors object, and each
					// one is logged if present.
					if(responseBody!=null && !responseBody.equals("")){
						JSONArray jsonarray = null;
						JSONObject errors_obj = null;	
						JSONObject temp_json_obj = new JSONObject();
						JSONTokener token = new JSONTokener(responseBody);
						while (token.more()) {
							temp_json_obj = (JSONObject) token.nextValue();
						}

						if(temp_json_obj!=null&&(!temp_json_obj.isEmpty())){
							jsonarray = (JSONArray)temp_json_obj.get("errorMessages");
							if(jsonarray!=null && (!jsonarray.isEmpty())){
								if(logEnabled)
									sop("ERROR: Failed to create Ticket...[ "+jsonarray.toString()+" ] Details->  Priority: "+priority_local+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDescription);
							}

							errors_obj = (JSONObject)temp_json_obj.get("errors");
							if(errors_obj!=null){
								if(logEnabled)
									sop("Error: Failed to create Ticket... "+errors_obj.toString());
							}
						}	
					}						
				}else if(statusCode==401){
					if(logEnabled){
						sop("Error: Failed to create Ticket... Invalid Username or Password");
					}
				}else{ 
					if(logEnabled){
						sop("ERROR: Failed to create Ticket... URL: "+url+" Response Status Code: "+statusCode);
					}
				}										
			
			// Setting client to null after closing keeps the finally block from closing it a
			// second time.
			if(client!=null){
				client.close();
				client = null;
			}		
			
		}catch(Exception no){
			if(logEnabled)
				sop("Error: The given url is not valid please change it and try again or "+no.getMessage());
		}catch(Throwable no){
			if(logEnabled)
				sop("Error: Exception in createTicket() method");
			no.printStackTrace();
		}finally{
			
			if(client!=null){
				client.close();
				client = null;
			}
		}	  

		return tktNumber;
	}
	
	/**
	 * Sends a PUT with priority, summary, description and the extra fields to the issue named by
	 * tktNumber; 200, 201 and 204 count as success. Handled failures return false, and the same
	 * index rules for data apply as in createTicket.
	 */
	@Override
	public boolean updateTicket(String tktNumber, Object[] data) throws Exception{
	
		boolean isSuccess = false;		
		String strTransitionID = "";
		String strTransitionName = "";	
		
		String problemDescription = (String)data[6];				
		String componentName = (String)data[4];
		String componentType = (String)data[3];
		String priority = (String)data[0];
		String strUrl = "";
		String layer = (String)data[5];
		String description = "";
		String summary = "";
		String priority_remote = "";
		
		String priority_local = priority;
		Hashtable formattedData_ht = null;	
		Invocation.Builder invbuilder= null;
		Client client = null;

		try{			
			
			formattedData_ht = getFormattedData(data);
			priority_remote = getMappedPriority(priority);
				
			if(formattedData_ht!=null && (!formattedData_ht.isEmpty())){
				summary = (String)formattedData_ht.get("summary");
				description = (String)formattedData_ht.get("description");
			}
				
			JSONObject main_obj = new JSONObject();
			JSONObject fields_obj = new JSONObject();
				
			JSONObject priorobj = new JSONObject();
			priorobj.put("name", priority_remote);
				
			fields_obj.put("priority", priorobj);
			fields_obj.put("summary", summary);
			fields_obj.put("description", description);
			
			if(additionalFields_ht!=null && fields_obj!=null){
				
				for(String FieldName:(Set<String>)additionalFields_ht.keySet() ){
					fields_obj.put(FieldName, additionalFields_ht.get(FieldName));
				}
			}
			
			if(customPayloadFields_ht!=null && (!customPayloadFields_ht.isEmpty()) &&
					fields_obj!=null){
				
				for(String FieldName:(Set<String>)customPayloadFields_ht.keySet() ){
					fields_obj.put(FieldName, customPayloadFields_ht.get(FieldName));
				}
			}
			main_obj.put("fields", fields_obj);
			
			String requestBody = main_obj.toString();					
				
			// tktNumber is inserted into the path as given.
			strUrl = url + "/rest/api/latest/issue/"+tktNumber;	
			
			boolean useSSL = false;
			if(strUrl!=null && strUrl.indexOf("https:")>-1)
				useSSL = true;
			
			client = createJerseyClient(useSSL);
			invbuilder = client.target(strUrl).request(MediaType.APPLICATION_JSON);
			invbuilder.header(HttpHeaders.AUTHORIZATION,
					"Basic " + auth);
				    				
			Response response = invbuilder.put(Entity.entity(requestBody,MediaType.APPLICATION_JSON),Response.class);
			int statusCode = response.getStatus();					
			// Only the 404 branch reads the body; a 204 response carries none.
			if(statusCode==201 || statusCode==200 ||
						statusCode ==204){
				isSuccess = true;
				if(logEnabled)
					sop("INFO: Ticket has been updated successfully... Details-> "+"Ticket Number: "+tktNumber+" Priority: "+priority_local+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDescription);
			}else if(statusCode==404){
				String responseBody = response.readEntity(String.class);
				if(responseBody!=null && !responseBody.equals("")){
					JSONArray jsonarray = null;
					JSONObject errors_obj = null;
					JSONObject temp_json_obj = new JSONObject();
					JSONTokener token = new JSONTokener(responseBody);
					while (token.more()) {
						temp_json_obj = (JSONObject) token.nextValue();
					}

					if(temp_json_obj!=null&&(!temp_json_obj.isEmpty())){
						jsonarray = (JSONArray)temp_json_obj.get("errorMessages");
						if(jsonarray!=null && (!jsonarray.isEmpty())){
							if(logEnabled)
								sop("Error: Failed to update Ticket... [ "+ jsonarray.toString()+" ] "+"Details-> "+"Ticket Number: "+tktNumber+" Priority: "+priority_local+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+problemDescription);
						}

						errors_obj = (JSONObject)temp_json_obj.get("errors");
						if(errors_obj!=null){
							if(logEnabled)
								sop("Error: Failed to update Ticket... "+errors_obj.toString());
						}
					}
				}
			}else if(statusCode==401){
				if(logEnabled)
					sop("Error: Failed to update Ticket... Invalid Username or Password");
			}else{
				if(logEnabled)
					sop("ERROR: Failed to update Ticket... URL: "+url+" Response Status Code: "+statusCode);
			}
				
			// When the local priority is "normal" the issue is moved through the configured
			// transition, and the return value becomes the result of that step, replacing the
			// update result. For example, a PUT answered with 204 followed by a transition POST
			// answered with 400 returns false.
			if(priority_local!=null&&priority_local.equalsIgnoreCase("normal")){	
				JSONObject transitionobj = getTransitionIDForTicket(tktNumber);
				
				if(transitionobj!=null){
					strTransitionID = (String)transitionobj.get("id");
					strTransitionName = (String)transitionobj.get("name");
				}
				
				// Resolving needs the server to offer a transition whose name matches
				// issueTypeTransitionName and whose id is non-empty; otherwise an error is logged
				// and isSuccess keeps the update result.
				if((strTransitionName != null && issueTypeTransitionName != null) && 
					(strTransitionName.equalsIgnoreCase(issueTypeTransitionName) && 
							strTransitionID != null &&	(!strTransitionID.equals("")))){
					isSuccess = resolveTicket(strTransitionID, tktNumber, data);					
				}else{
					if(logEnabled)
						sop("Error: Failed to resolve ticket: "+tktNumber+". Already, ticket is resolved or Please check the project workflow. Transition Name: "+issueTypeTransitionName);
				}
				 
			}
			
			if(client!=null){
				client.close();
				client = null;
			}			
			 
		}catch(Exception no){
			if(logEnabled)
				sop("Error: The given url is not valid please change it and try again or "+no.getMessage());
		}catch(Throwable no){
			if(logEnabled)
				sop("Error: Exception in updateTicket() method ");
			no.printStackTrace();
		}finally{
			
			if(client!=null){
				client.close();
				client = null;
			}
		}
		 
		return isSuccess;
	}
	
	/**
	 * POSTs the transition id together with the resolution name "Done" to the issue's transitions
	 * endpoint. Only 204 counts as success; any other status except 401 has its response body
	 * logged.
	 */
	private boolean resolveTicket(String transitionID, String tktNumber, Object[] data){	
		
		String responseData = "";
		String url = "";		
		String responseBody = "";
		String strstarttime = "";
		String strproblemdesc = "";
		String name = "";
		boolean isSuccess = false;
		JSONObject resolutionobj = null;
		JSONObject fieldsobj = null;
		JSONObject transionobj = null;
		JSONObject jsonobj = null;		
		Invocation.Builder invbuilder = null;
		Client client = null;

		String priority = (String)data[0];
		String componentType = (String)data[3];
		String componetName = (String)data[4];
		String layer = (String)data[5];
		String problemDescription = (String)data[6];
		
		try{	
			
			Hashtable formattedData_ht = getFormattedData(data);	
										
			if(formattedData_ht!=null && (!formattedData_ht.isEmpty())){
					name = (String)formattedData_ht.get("summary");
					strproblemdesc = (String)formattedData_ht.get("description");
			}
			
			// The local url shadows the field, so this.url is needed to get the base address.
			url = this.url + "/rest/api/latest/issue/"+tktNumber+"/transitions";	
			jsonobj = new JSONObject();
			resolutionobj = new JSONObject();
			resolutionobj.put("name", "Done");
			fieldsobj = new JSONObject();
			fieldsobj.put("resolution", resolutionobj);				
			transionobj = new JSONObject();
			transionobj.put("id", transitionID);
			jsonobj.put("transition", transionobj);
			jsonobj.put("fields", fieldsobj);

			String requestBody = jsonobj.toString();
				
			boolean useSSL = false;
			if(url!=null && url.indexOf("https:")>-1)
				useSSL = true;
			
			client = createJerseyClient(useSSL);
			invbuilder = client.target(url).request(MediaType.APPLICATION_JSON);
			invbuilder.header(HttpHeaders.AUTHORIZATION,
					"Basic " + auth);
							    							
			Response response = invbuilder.post(Entity.entity(requestBody,MediaType.APPLICATION_JSON),Response.class);
			int statusCode = response.getStatus();
			
			// 401 is handled apart from other failures because it only reports bad credentials.
			if(statusCode!=401){
				if(statusCode==204){
					isSuccess = true;
					if(logEnabled)
						sop("INFO: Ticket has been resolved successfully.. Details-> "+"Ticket Number: "+tktNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componetName+" Layer: "+layer+" Problem Description: "+problemDescription);
				}else{
					responseBody = response.readEntity(String.class);
					if(logEnabled)
						sop("Error: Failed to resolve ticket - [ Response Data: "+responseBody+" ]  Details-> "+"Ticket Number: "+tktNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componetName+" Layer: "+layer+" Problem Description: "+problemDescription);
				}
			}else if(logEnabled)
				sop("Error: Invalid Username or Password");
			
			if(client!=null){
				client.close();
				client = null;
			}
				
		}catch(Exception no){
			if(logEnabled)
				sop("Error: The given url is not valid please change it and try again or "+no.getMessage());
		}catch(Throwable no){
			if(logEnabled)
				sop("Error: Exception in resolveTicket() method ");
			no.printStackTrace();			
		}finally{
			
			if(client!=null){
				client.close();
				client = null;
			}
		}

		return isSuccess;
	}
	
	/**
	 * GETs the transitions the server currently offers for the issue and returns a new object
	 * holding the id and name of the first one whose name equals issueTypeTransitionName, ignoring
	 * case. Returns null on no match, on a status other than 200 or 201, or on any handled
	 * exception.
	 */
	private JSONObject getTransitionIDForTicket(String ticketName){
								
		String transitionId = "";
		String name = "";
		String url = "";
		JSONArray transitionsArray = null;
		JSONObject jsonobject = null;		
		Invocation.Builder invbuilder = null;
		JSONObject transitionobj = null;
		Client client = null;
		
		try{		
			url = this.url + "/rest/api/latest/issue/"+ticketName+"/transitions";
									
			boolean useSSL = false;
			if(url!=null && url.indexOf("https:")>-1)
				useSSL = true;
			
			client = createJerseyClient(useSSL);
			invbuilder = client.target(url).request(MediaType.APPLICATION_JSON);
			invbuilder.accept(MediaType.APPLICATION_JSON);			
			invbuilder.header(HttpHeaders.AUTHORIZATION,
					"Basic " + auth);			
			
			Response response = invbuilder.get(Response.class);
			
			int statusCode = response.getStatus();
			if(statusCode==201 || statusCode==200){					
				String data = response.readEntity(String.class);
				if(data!=null && !data.equals("")){
					JSONObject temp_json_obj = new JSONObject();
					JSONTokener token = new JSONTokener(data);
					while (token.more()) {
						temp_json_obj = (JSONObject) token.nextValue();
					}
					
					if(temp_json_obj!=null&&(!temp_json_obj.isEmpty())){
						transitionsArray = (JSONArray)temp_json_obj.get("transitions");						
						
						// The break stops at the first match, so if several transitions share the
						// configured name, the earliest listed one is used.
						for(int i = 0; transitionsArray.size()>i; i++){
							jsonobject = transitionsArray.getJSONObject(i);
							String transitionName = (String)jsonobject.get("name");
							
							if(transitionName != null && issueTypeTransitionName != null && 
								transitionName.equalsIgnoreCase(issueTypeTransitionName)){								
								if(jsonobject!=null)
									transitionId = (String)jsonobject.get("id");
								name = (String)jsonobject.get("name");								
								
								transitionobj = new JSONObject();
								transitionobj.put("id", transitionId);
								transitionobj.put("name", name);								
								break;
							}
							
						}
					}	
					
				}
						
			}
			
			if(client!=null){
				client.close();
				client = null;
			}			
			
			// Only 401 is logged; other unsuccessful statuses return null without a message.
			if(statusCode==401){
				if(logEnabled)
					sop("Error: Invalid Username or Password");
			}
			
		}catch(Exception no){
			if(logEnabled)
				sop("Error: The given url is not valid please change it and try again or "+no.getMessage());
		}catch(Throwable no){			
			if(logEnabled)
				sop("Error: Exception..in getTransitionIDForTicket() method..");
			no.printStackTrace();
		}finally{
			
			if(client!=null){
				client.close();
				client = null;
			}
		}	
		
		return transitionobj;
		
	}	
	
	/**
	 * POSTs only a transition id, with no resolution field, to the transitions endpoint of the
	 * issue named by name. It logs the request body and the status code, treats 200, 201 and 204
	 * as success and, on 400, logs the errorMessages and errors from the body.
	 */
	private boolean changeIssueStatus(String transitionID, String name){
		
		String responseData = "";
		String url = "";
		boolean isSuccess = false;
		JSONObject jsonobj = null;
		JSONObject transionobj = null;		
		Invocation.Builder invbuilder = null;
		Client client = null;
		try{
			url = this.url + "/rest/api/latest/issue/"+name+"/transitions";				
			jsonobj = new JSONObject();
			transionobj = new JSONObject();
			transionobj.put("id", transitionID);
			jsonobj.put("transition", transionobj);
				
			String requestBody = jsonobj.toString();
			
			if(logEnabled)	    	   
				sop("INFO: data- request Data: "+requestBody);
			boolean useSSL = false;
			if(url!=null && url.indexOf("https:")>-1)
				useSSL = true;
			
			client = createJerseyClient(useSSL);
			invbuilder = client.target(url).request(MediaType.APPLICATION_JSON);
			invbuilder.accept(MediaType.APPLICATION_JSON);			
			invbuilder.header(HttpHeaders.AUTHORIZATION,
					"Basic " + auth);							   
			
			Response response = invbuilder.post(Entity.entity(requestBody,MediaType.APPLICATION_JSON),Response.class);
			
			int statusCode = response.getStatus();
			if(logEnabled)	    	   
				sop("INFO: changeIssueStatus() statusCode: "+statusCode);
			if(statusCode==201 || statusCode==200 ||
							statusCode==204){
				isSuccess = true;
				if(logEnabled)
					sop("INFO: Successfully changed Issue Status");
			}
						
			if(statusCode==400){					
				String data =  response.readEntity(String.class);
				if(data!=null && !data.equals("")){
					JSONObject temp_json_obj = new JSONObject();
					JSONTokener token = new JSONTokener(data);
					while (token.more()) {
						temp_json_obj = (JSONObject) token.nextValue();
					}

					if(temp_json_obj!=null&&(!temp_json_obj.isEmpty())){
						JSONArray jsonarray = (JSONArray)temp_json_obj.get("errorMessages");
						if(jsonarray!=null && (!jsonarray.isEmpty())){
							if(logEnabled)
								sop("ERROR: Failed to Change Issue Status: "+jsonarray.toString());
						}

						JSONObject errors_obj = (JSONObject)temp_json_obj.get("errors");
						if(errors_obj!=null){
							if(logEnabled)
								sop("Error: "+errors_obj.toString());
						}
					}
				}
			}
			
			
			if(statusCode==401){
				if(logEnabled)
					sop("Error: Invalid Username or Password");
			}
			
			if(client!=null){
				client.close();
				client = null;
			}			
			
		}catch(Exception no){
			// Unlike the other request methods, this handler leaves the exception message out of
			// the log line and prints the stack trace instead.
			if(logEnabled)
				sop("Error: The given url is not valid please change it and try again");
			no.printStackTrace();
		}catch(Throwable no){
			if(logEnabled)
				sop("Error: Exception..in changeIssueStatus() method: "+no.getMessage());
			no.printStackTrace();
		}finally{
			
			if(client!=null){
				client.close();
				client = null;
			}
		}
		return isSuccess;
	}
	
	/**
	 * Returns a table with "summary" and "description" built from the configured formats or
	 * fallbacks, with placeholders filled in and each result truncated. It reads index 7, so data
	 * needs eight entries; those reads come before the try block, so a short array throws to the
	 * caller.
	 */
	private Hashtable getFormattedData(Object[] input_data){
		
		String truncatedString = "";
		Hashtable formattedData_ht = null;
		
		String priority = (String)input_data[0];				
		String problemDescription = (String)input_data[6];				
		String componetType = (String)input_data[3];
		String componetName = (String)input_data[4];
		String layer = (String)input_data[5];				
		String startTime = (String)input_data[7];
		
		try{			
			
			formattedData_ht = new Hashtable();
			
			// A missing or empty DescriptionFormat falls back to DefaultDescFormat. A missing or
			// empty TitleFormat uses the raw problem description as the summary, which still goes
			// through substitution and truncation.
			if(descriptionFormat!=null&&(!descriptionFormat.equals("")))
				formattedData_ht.put("description",this.descriptionFormat);
			else
				formattedData_ht.put("description",this.DefaultDescFormat);
			
			if(summaryFormat!=null&&(!summaryFormat.equals("")))
				formattedData_ht.put("summary",this.summaryFormat);
			else
				formattedData_ht.put("summary",problemDescription);
			
			if(formattedData_ht!=null && (!formattedData_ht.isEmpty())){
				
				// Each put writes back to a key that already exists, so the table keeps exactly
				// these two entries during the loop.
				for(String sh:(Set<String>)formattedData_ht.keySet()){
					
					String formattedData = (String)formattedData_ht.get(sh);
										
					if(sh != null && formattedData != null){
						
						// For the description key, each value gets a trailing space and two
						// backslash characters appended before it is substituted.
						if(sh.equalsIgnoreCase("description")){
							priority = priority + " \\\\";
							componetType = componetType + " \\\\";
							componetName = componetName + " \\\\";							
							layer = layer + " \\\\";							
							startTime = startTime + " \\\\";
						}
				 		   	   
						// Placeholders are replaced in a fixed order, so a value that itself
						// contains placeholder text, such as a component name containing "$layer",
						// is rewritten again by a later step.
						if(formattedData.indexOf("$cname")>-1)
							formattedData = replace(formattedData, "$cname", componetName);
						if(formattedData.indexOf("$ctype")>-1)
							formattedData = replace(formattedData, "$ctype", componetType);
						if(formattedData.indexOf("$prior")>-1)
							formattedData = replace(formattedData, "$prior", priority);
						// In the description, a comma-separated problem description is expanded
						// into numbered items and prefixed with a space, two backslashes and a
						// space.
						if(formattedData.indexOf("$pdesc")>-1){
							if(sh.equalsIgnoreCase("description"))
								problemDescription = " \\\\ "+getFormattedDescription(problemDescription);
							formattedData = replace(formattedData, "$pdesc", problemDescription);
						}
						if(formattedData.indexOf("$layer")>-1)
							formattedData = replace(formattedData, "$layer", layer);						
						if(formattedData.indexOf("$starttime")>-1)
							formattedData = replace(formattedData, "$starttime",startTime);
					 
						// For example, a 300-character summary becomes its first 251 characters
						// plus "..." for 254 in total, and a 1500-character description becomes
						// 1020 plus "..." for 1023.
						if(sh.equalsIgnoreCase("summary")){
							if(formattedData.length() > MAX_TITLE_SIZE){
								truncatedString = formattedData.substring(0, (MAX_TITLE_SIZE-4));
								formattedData = truncatedString + "...";
							}
						}else if(sh.equalsIgnoreCase("description")){
							if(formattedData.length() > MAX_DESC_SIZE){
								truncatedString = formattedData.substring(0, (MAX_DESC_SIZE-4));
								formattedData = truncatedString + "...";
							}
						}
					 
						formattedData_ht.put(sh, formattedData);
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();	
		}catch(Throwable te){
			
		}
		
		return formattedData_ht;	
	}	
	
	/**
	 * Maps Critical to High, Major to Medium, Minor to Low and Normal to Lowest, ignoring case;
	 * any other value, including null or a name such as "High", is returned unchanged.
	 */
	private String getMappedPriority(String incidentPriority){
		
		if(incidentPriority != null){

			if(incidentPriority.equalsIgnoreCase("Critical"))				
				incidentPriority = "High";
			else if(incidentPriority.equalsIgnoreCase("Major"))				
				incidentPriority = "Medium";
			else if(incidentPriority.equalsIgnoreCase("Minor"))				
				incidentPriority = "Low";
			else if(incidentPriority.equalsIgnoreCase("Normal"))				
				incidentPriority = "Lowest";
		}
		
		return incidentPriority;
	}	
	
	/**
	 * Turns "disk full,cpu high" into "1. disk full. " and "2. cpu high. " with two backslash
	 * characters after each item. Text without a comma, or null, is returned unchanged.
	 */
	private String getFormattedDescription(String alarmDescription) {
				 
		StringTokenizer tokens = null;
		String tempAlarmDescription = alarmDescription;
		
		try {
			
			if(alarmDescription!=null && alarmDescription.indexOf(",")>-1){
				
			 // StringTokenizer skips empty tokens, so "a,,b" yields two items, and spaces around
			 // each item are kept.
			 tokens = new StringTokenizer(alarmDescription , ",");
			 StringBuffer sBuf = new StringBuffer();
			 int i = 1;
			 String tempAlarm = "";
			 
			 if(tokens!= null){ 
				 
				 while(tokens.hasMoreTokens()){
					 tempAlarm = tokens.nextToken();
					 sBuf.append(i+". "+tempAlarm+". \\\\");
					 i++;
				 }
				 // The separator is also appended after the last item.
				 tempAlarmDescription = sBuf.toString();
			 }			 
			}
		 } catch (Exception e) {
			 e.printStackTrace();
		 }catch(Throwable tt){

		 }	
		 
		 return tempAlarmDescription;
	}

	
	
}
