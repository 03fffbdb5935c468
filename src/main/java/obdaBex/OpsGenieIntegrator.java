/*
 * Sends problem alerts to the OpsGenie alert REST API and keeps them in step with later changes to
 * the same problem. The constructor loads settings into fields through updateInitParams.
 * createTicket, updateTicket and the private resolveTicket each build their text through
 * getFormattedData, which fills the title and description templates and calls
 * getFormattedDescription to number comma-separated problem text. createTicket returns the alert
 * alias, which callers pass back as the ticket number; later calls address the alert by that alias
 * with identifierType=alias. Each HTTP step gets its own client from createJerseyClient, sends
 * apiKey as the Authorization header, and counts only 200, 201 and 202 as success.
 */
package obdaBex;

import com.egurkha.util.StringUtils;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/**
 * Settings live in instance fields and are reused on every call, so one instance sends all its
 * tickets with the same key, URL, user, source and formats until updateInitParams changes them.
 */
public class OpsGenieIntegrator extends TTIntegrationWrapper {

	
	/**
	 * Sent as the acting user on create, tag and close requests, and cut to at most 98 characters
	 * by updateInitParams.
	 */
	private String user="";
	private String source="";
	/**
	 * Once set through updateInitParams, holds the full Authorization header value including its
	 * "GenieKey " scheme prefix, not the bare key.
	 */
	private String apiKey="";
	/**
	 * Base URL for every request: other endpoints are built by appending "/requests/<id>",
	 * "/<alias>" or "/<alias>/<action>" to it.
	 */
	private String apiUrl="https://api.opsgenie.com/v2/alerts";
	/**
	 * An empty value here, or in descriptionFormat, makes getFormattedData fall back to the
	 * default format below.
	 */
	private String summaryFormat="";
	private String descriptionFormat="";		
	/**
	 * Placeholders $prior, $cname, $ctype, $layer, $starttime and $pdesc are substituted in
	 * getFormattedData, and the same set works in custom formats.
	 */
	private String DefaultDescFormat=" Priority :$prior Component : $cname  Component  Type : $ctype  Layer : $layer  Start Time: $starttime  Description : $pdesc";
	private String DefaultTitleFormat=" $prior - $ctype / $cname - $pdesc" ;		
	private final int MAX_TITLE_SIZE = 130;						// Max size(No of Chars) of ticket Message/Summary is 130
	private final int MAX_DESC_SIZE = 15000;					// Max size(No of Chars) of ticket Description is 15000
	private final int ENTITY_LENGTH = 512;          			// Max size(No of Chars) of entity is 512
	private final int SOURCE_LENGTH = 100;          			// Max size(No of Chars) of source is 100
	private final int USER_LENGTH = 100;            			// Max size(No of Chars) of user is 100
	private final int NOTE_LENGTH = 25000;          			// Max size(No of Chars) of note is  25,000
	/**
	 * Turns on logging of request bodies, endpoints and raw responses, and only has effect when
	 * the inherited logEnabled is also true.
	 */
	private boolean detailedLogEnabled=false;
	 

	/**
	 * Any failure while loading settings is logged and swallowed, so construction always succeeds
	 * and fields not yet set keep their defaults.
	 */
	public OpsGenieIntegrator(Hashtable ht) {
		try
		{
			updateInitParams(ht);
		}
		catch (Throwable t)
		{
			if (logEnabled)sop("Error: Exception in updateInitParams() method ");
			t.printStackTrace();
		}
	}

	@Override
	public void updateInitParams(Hashtable ht) {
		// A null table changes nothing, and a key absent from the table leaves its field as it
		// was, so repeated calls only override the keys they supply.
		if (ht != null)
		{
			if (ht.get("user") != null) 
			{
				user = (String) ht.get("user");
			}
			// This check runs even when the key is absent, so a user kept from earlier is cut as
			// well. For example, 120 characters become the first 95 plus "...", 98 in all. The
			// literal 95 doesn't follow USER_LENGTH, so changing that constant alone doesn't move
			// the cut point.
			if (!StringUtils.isNull(user) && user.length()>USER_LENGTH)
			{
				user = user.substring(0, 95)+ "...";
			}
			if (ht.get("source") != null) 
			{
				source = (String) ht.get("source");
			}
			// Same cut as for user: any source longer than 100 characters ends up as 95 characters
			// plus "...".
			if (!StringUtils.isNull(source) && source.length()>SOURCE_LENGTH)
			{
				source = source.substring(0, 95)+ "...";
			}
			if (ht.get("apiKey") != null) 
			{
				apiKey = (String) ht.get("apiKey");
				// The prefix is added to the raw value taken from the table, so calling this
				// method again with the key present doesn't stack prefixes.
				apiKey = "GenieKey " + apiKey;
			}
			if (ht.get("apiUrl") != null) 
			{
				apiUrl = (String) ht.get("apiUrl");
			}
			if (ht.get("TitleFormat") != null) 
			{
				summaryFormat = (String) ht.get("TitleFormat");
			}
			if (ht.get("DescriptionFormat") != null) 
			{
				descriptionFormat = (String) ht.get("DescriptionFormat");
			}			
			// When the key is present, only "true" in any letter case turns detailed logging on;
			// any other value turns it off, and an absent key keeps the previous setting.
			if (ht.get("enableDetailedLog") != null)
			{
				String detailedLog = (String) ht.get("enableDetailedLog");
				if(!StringUtils.isNull(detailedLog) && detailedLog.equalsIgnoreCase("true"))
				{
					detailedLogEnabled=true;
				}
				else
				{
					detailedLogEnabled=false;
				}
			}
		
		}
	}

	/**
	 * Creates an alert and returns its alias for later updates. Callers get an empty string when
	 * the priority is rejected or when either HTTP step fails, because every failure is caught and
	 * logged here rather than thrown.
	 */
	@Override
	public String createTicket(Object[] ticketParams) throws Exception {
		
		// Positional contract shared with updateTicket, resolveTicket and getFormattedData: 0
		// priority, 3 component type, 4 component name, 5 layer, 6 problem description;
		// getFormattedData also reads 7 as start time.
		String priority = (String) ticketParams[0];
		String cType = (String) ticketParams[3];
		String cName = (String) ticketParams[4];
		String layer = (String) ticketParams[5];
		String pdesc = (String) ticketParams[6];
		String requestId = "";
		String aliasId = "";
		String endPoint ="";
		String responseString="";
		String desc="";
		String title="";
		int responseCode=0;
		Hashtable formattedData=null;
		Client client=null;
		String entity="";

		try
		{
			// Only the three alarm levels open an alert here; any other value, including null or
			// "Normal", goes to the else branch and yields an empty alias.
			if(!StringUtils.isNull(priority) && ( priority.equalsIgnoreCase("Critical") 
					|| priority.equalsIgnoreCase("Major") || priority.equalsIgnoreCase("Minor") ) )
			{
				formattedData=getFormattedData(ticketParams);
				// A null or empty table leaves title and desc as empty strings, which are then
				// sent as they are.
				if(formattedData!=null && !formattedData.isEmpty())
				{
					title=(String)formattedData.get("summary");
					desc=(String)formattedData.get("description");
				}
				
				
				//Create Alert API implementation...
				JSONObject jsonObj=null;
				String priorityCode="";
				try{
									
					endPoint = apiUrl;
					JSONObject createAlertdata= new JSONObject();
					// Maps alarm level to OpsGenie priority: Critical to P1, Major to P2, Minor to
					// P3. updateTicket uses the same mapping and adds Normal as P5.
					if(priority.equalsIgnoreCase("Critical")) {
						priorityCode="P1";
					} else if(priority.equalsIgnoreCase("Major")) {
						priorityCode="P2";
					} else if(priority.equalsIgnoreCase("Minor")) {
						priorityCode="P3";
					}
					// Entity reads like "db01( Oracle )". Anything over 512 characters keeps its
					// first 507 plus "...", giving 510.
					entity=cName + "( " + cType + " )";
					if(entity.length()> ENTITY_LENGTH)
					{
						entity = entity.substring(0, ENTITY_LENGTH-5)+ "...";
					}
					// The note repeats the title and description under headings so they show in
					// the alert's activity log.
					StringBuffer noteBuff=new StringBuffer();
					noteBuff.append("Ticket has been created successfully\n");
					noteBuff.append("MESSAGE : \n");
					noteBuff.append("----------------------------------------------\n");
					noteBuff.append(title + "\n\n");
					noteBuff.append( "Description :\n");
					noteBuff.append("----------------------------------------------\n");
					noteBuff.append(desc);
					// Overlong notes are cut in place: characters from 24995 to the end are
					// replaced by "...", leaving 24998.
					if(noteBuff.length() > NOTE_LENGTH)
					{
						noteBuff=noteBuff.replace(NOTE_LENGTH-5, noteBuff.length(),"...");
					}
					
					createAlertdata.put("message", title);
					createAlertdata.put("description", desc);
					// The single tag is the upper-cased priority, e.g. "CRITICAL"; updateTicket
					// later reads the first tag back and deletes it before adding the new level.
					createAlertdata.put("tags", Arrays.asList(priority.toUpperCase()));
					createAlertdata.put("user", this.user);
					createAlertdata.put("entity", entity);
					createAlertdata.put("note", noteBuff.toString());
					// A source that StringUtils.isNull takes as missing is replaced by a fixed
					// default label, so the request always carries a source.
					if(!StringUtils.isNull(source))
					{
						createAlertdata.put("source", source);
					}
					else
					{
						createAlertdata.put("source","eG Manager");
					}
					createAlertdata.put("priority", priorityCode);
					
					if(logEnabled && detailedLogEnabled)sop("createAlertdata-->"+createAlertdata);
					if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
					
					client = createJerseyClient(true);
					Invocation.Builder reqBuild = client.target(endPoint).request(MediaType.APPLICATION_JSON);
					reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
					reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);
					// The JSON body is sent as a string; the service answers with a request id,
					// which the next step resolves to the alias.
					Response response = reqBuild.post(Entity.<String> entity(createAlertdata.toString(), MediaType.APPLICATION_JSON), Response.class);					
					responseString = response.readEntity(String.class);
					responseCode=response.getStatus();
					
					if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
					if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
					
					// Every status other than 200, 201 and 202 is turned into a RuntimeException,
					// so the catch below logs it and requestId stays empty.
					if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
					{
						if(logEnabled)sop("ERROR: Failed to create Ticket... Details->"+" Priority: "+priority+" Component Type: "+cType +" Component Name: "+cName+
								" Layer: "+layer+" Problem Description: "+pdesc);
						throw new RuntimeException("Failed : HTTP error code from OpsGenie: " + responseCode);
					}
					//parse JSON response
					if (!StringUtils.isNull(responseString)) 
					{
						// The parsed response is cast straight to JSONObject; a body that parses
						// to an array throws ClassCastException, which the Exception branch below
						// catches.
						jsonObj=(JSONObject) JSONSerializer.toJSON(responseString);
						if(jsonObj != null && !jsonObj.isEmpty() && jsonObj.containsKey("requestId"))
						{
							requestId=jsonObj.getString("requestId");
						}
					}
					
					//close connection
					if(client!=null)
						client.close();

				}
				catch (Exception e) {
					// Any Exception here, including the RuntimeException thrown for a bad status,
					// lands in this branch; Errors go to the Throwable branch. Both only log, so
					// control always moves on to the alias lookup.
					if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
				}
				catch (Throwable e) {
					if(logEnabled)sop("ERROR: Failed to create Ticket...Response Message : "+e.getMessage());
				}
				
				//Get alert request info API implementation...
				JSONObject requestInfoJson=null;
				// Looks up the request by the id just returned, to find the alias the alert was
				// given.
				String alertinfoendPoint=apiUrl+"/requests/"+requestId;
				try{
										
					// The client variable is reused for each call: the previous one, left open when
					// its call failed, is closed before it is replaced.
					if(client!=null)
						client.close();
					client = createJerseyClient(true);
					Invocation.Builder reqBuild = client.target(alertinfoendPoint).request(MediaType.APPLICATION_JSON);
					reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
					reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);
					Response response = reqBuild.get(Response.class);	

					responseString = response.readEntity(String.class);
					responseCode = response.getStatus();	
					
					if(logEnabled && detailedLogEnabled)sop("endpoint-->"+alertinfoendPoint);
					if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
					if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
					
					if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
					{
						if(logEnabled)sop("ERROR: Failed to create Ticket... Details->"+" Priority: "+priority+" Component Type: "+cType +" Component Name: "+cName+
								" Layer: "+layer+" Problem Description: "+pdesc);
						throw new RuntimeException("Failed : HTTP error code from OpsGenie: " + responseCode);
					}
					//parse JSON response
					if (!StringUtils.isNull(responseString)) 
					{
						 requestInfoJson = (JSONObject) JSONSerializer.toJSON(responseString);
						 if(requestInfoJson != null && !requestInfoJson.isEmpty() && requestInfoJson.containsKey("data"))
						 {
							 // The alias is read from the "data" object, and only a non-empty
							 // alias counts as a created ticket worth logging as such.
							 JSONObject alertInfo=requestInfoJson.getJSONObject("data");
							if(alertInfo!=null && !alertInfo.isEmpty() && alertInfo.containsKey("alias"))
							{
								aliasId= alertInfo.getString("alias");
							}
							if(!StringUtils.isNull(aliasId))
							{
								if(logEnabled)sop("INFO: Ticket has been created successfully... Details->"
										+" Ticket Number: "+aliasId+" Priority: "+priority+" Component Type: "+cType +" Component Name: "+cName+
										" Layer: "+layer+" Problem Description: "+pdesc);
							}
						 }
					}
					
					//close connection
					if(client!=null)
						client.close();

				}
				catch (Exception e) {
					if(logEnabled)sop("Error: The given url "+alertinfoendPoint+" is not valid please change it and try again or "+e.getMessage());
				}
				catch (Throwable e) {
					if(logEnabled)sop("ERROR: Failed to create Ticket...Response Message : "+e.getMessage());
				}
			}
			else
			{
				try
				{
					// Thrown and caught at once only to produce the log line; nothing leaves the
					// method, and the alias stays empty.
					throw new IllegalArgumentException("Invalid Priority for OpsGenie Alert Incident :"+priority + " priority");
				}
				catch(IllegalArgumentException iae)
				{
					if(logEnabled)sop("ERROR: Exception in createTicket() method :  " + iae.getMessage());
				}
			}
		}
		catch (Throwable e)
		{
			// Outer catch for anything escaping the inner blocks, such as a ClassCastException or
			// an index outside ticketParams; it logs and falls through to return the empty alias.
			if(logEnabled)sop("ERROR: Exception in createTicket() method");
			e.printStackTrace();
		}
		finally
		{
			//close connection
			if(client!=null)
				client.close();
		}
		return aliasId;
	}

	
	/**
	 * Brings an existing alert, addressed by alias, in line with new problem data in seven ordered
	 * steps: read its tags, delete the old level tag, set priority, message and description, then
	 * add the new tag with a note. A "Normal" priority then closes the alert. The method returns
	 * true only when the last step taken succeeded.
	 */
	@Override
	public boolean updateTicket(String ticketNumber, Object[] ticketParams) throws Exception {

		boolean status = false;
		String priority = (String) ticketParams[0];
		String cType = (String) ticketParams[3];
		String cName = (String) ticketParams[4];
		String cLayer = (String) ticketParams[5];
		String pdesc = (String) ticketParams[6];
		String desc="";
		String title="";
		String responseString="";
		String endPoint="";
		int responseCode=0;
		Hashtable formattedData=null;
		Client client=null;

		try
		{
			// Formatting happens before the priority check, so it runs even for the null priority
			// rejected below.
			formattedData=getFormattedData(ticketParams);
			if(formattedData!=null && !formattedData.isEmpty())
			{
				title=(String)formattedData.get("summary");
				desc=(String)formattedData.get("description");
			}

			//Update Alert API implementation...
			String priorityCode="";
			// Only a null priority, as StringUtils.isNull judges it, is rejected. A non-null value
			// outside the four known levels still runs every step, with an empty priorityCode.
			if(!StringUtils.isNull(priority))
			{
				if(priority.equalsIgnoreCase("Critical")) {
					priorityCode="P1";
				} else if(priority.equalsIgnoreCase("Major")) {
					priorityCode="P2";
				} else if(priority.equalsIgnoreCase("Minor")) {
					priorityCode="P3";
				} else if(priority.equalsIgnoreCase("Normal")) {
					priorityCode="P5";
				}
				try{
					endPoint=apiUrl+"/"+ticketNumber;
					
					//get the existing tags of the alert
					List taglist = null;
					try 
					{
						client = createJerseyClient(true);
						// First step: fetch the alert by alias to learn its current tags.
						Invocation.Builder reqBuild = client.target(endPoint).queryParam("identifierType","alias").request(MediaType.APPLICATION_JSON);
						reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
						reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);
						Response response = reqBuild.get(Response.class);

						responseString = response.readEntity(String.class);
						responseCode = response.getStatus();	
						
						if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
						if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
						if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
											
						if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
						{ 
							if(logEnabled)sop("ERROR: Failed to update Ticket... Details->"+" Priority: "+priority +" Component Type: "+cType +" Component Name: "+cName+
									" Layer: "+cLayer +" Problem Description: "+pdesc);						
							throw new RuntimeException("Failed : HTTP error code from OpsGenie: " + responseCode);
						}
						//parse JSON response
						if (!StringUtils.isNull(responseString)) 
						{
							JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(responseString);
							if(jsonObject != null && !jsonObject.isEmpty() && jsonObject.containsKey("data"))
							{
								JSONObject alertInfo=jsonObject.getJSONObject("data");
								if(alertInfo!=null && !alertInfo.isEmpty() && alertInfo.containsKey("tags"))
								{
									// The "tags" array becomes a List; when any part of the path
									// is missing, taglist stays null and the delete below is sent
									// with an empty tag value.
									taglist = (List) JSONArray.toCollection(alertInfo.getJSONArray("tags"));
								}
							}
						}	
						//close connection
						if(client!=null)
							client.close();
					}
					catch (Exception e) {
						if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
					}
					catch (Throwable e) {
						if(logEnabled)sop("ERROR: Failed to update Ticket...Response Message : "+e.getMessage());
					}
					
					
					//remove tags info using tags API
					endPoint = apiUrl+"/"+ticketNumber+"/tags";
					try
					{
						String tagVal="";
						if(taglist!=null){
						 // Takes the first tag as the old level, relying on createTicket and this
						 // method each tagging the alert with only the upper-cased priority. An
						 // empty list makes get(0) throw; the Exception branch below logs that and
						 // skips the delete.
						 tagVal=(String) taglist.get(0);	//get "Normal/Critical/Major/Minor" value from taglist 
						if(tagVal==null){tagVal="";}
						if(logEnabled && detailedLogEnabled)sop("taglist-->"+taglist.toString());
						if(logEnabled && detailedLogEnabled)sop("tagVal-->"+tagVal);
						}
		
						if(client!=null)
							client.close();
						client = createJerseyClient(true);
						// The tag to remove goes in the "tags" query parameter of a DELETE, so the
						// old level tag is gone before the new one is posted.
						Invocation.Builder reqBuild = client.target(endPoint).queryParam("tags", tagVal).queryParam("identifierType","alias").request(MediaType.APPLICATION_JSON);
						reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
						reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);
						Response response = reqBuild.delete(Response.class);					
						responseString = response.readEntity(String.class);
						responseCode=response.getStatus();	
						
						if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
						if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
						if(logEnabled && detailedLogEnabled)sop("response status code -->"+responseCode);
						
						if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
						{ 
							if(logEnabled)sop("ERROR: Failed to update Ticket... Details->"+" Priority: "+priority+" Component Type: "+cType +" Component Name: "+cName+
									" Layer: "+cLayer+" Problem Description: "+pdesc);
							throw new RuntimeException("Failed : HTTP error code from OpsGenie: "+responseCode);
						}
						//close connection
						if(client!=null)
							client.close();
					}
					catch (Exception e) {
						if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
					}
					catch (Throwable e) {
						if(logEnabled)sop("ERROR: Failed to update Ticket...Response Message : "+e.getMessage());
					}
					
					//Data object for priority,summary and description
					JSONObject addPriorityRequest =  new JSONObject();
					addPriorityRequest.put("priority",priorityCode);		

					//add summary
					JSONObject addSummaryRequest=new JSONObject();
					addSummaryRequest.put("message",title);

					// Add description
					JSONObject addDescriptionRequest=new JSONObject();
					addDescriptionRequest.put("description",desc);

					// Set by a failure in the priority, message or description step and read only
					// when the final tag step succeeds. Failures in the tag read or delete don't
					// touch it.
					boolean stepFailed=false;
					//Priority API PUT request
					endPoint=apiUrl+"/"+ticketNumber+"/priority";
					try 
					{
						
						if(client!=null)
							client.close();
						client = createJerseyClient(true);
						Invocation.Builder reqBuild = client.target(endPoint).queryParam("identifierType","alias").request(MediaType.APPLICATION_JSON);
						reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
						reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);
						if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
						if(logEnabled && detailedLogEnabled)sop("addPriorityRequest.toString()-->"+addPriorityRequest.toString());
						
						// Priority is changed with PUT, while message, description, tags and close
						// use POST.
						Response response = reqBuild.put(Entity.<String> entity(addPriorityRequest.toString(), MediaType.APPLICATION_JSON), Response.class);
						responseString = response.readEntity(String.class);
						responseCode = response.getStatus();	
						
						if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
						if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
						
						if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
						{ 
							if(logEnabled)sop("ERROR: Failed to update Priority of Ticket... Details->"+" Priority: "+priority.toUpperCase()+" Component Type: "+cType +" Component Name: "+cName+
									" Layer: "+cLayer+" Problem Description: "+pdesc);
							throw new RuntimeException("Failed : HTTP error code from OpsGenie: " + response.getStatus());
						}
						//close connection
						if(client!=null)
							client.close();
					}
					catch (Exception e) {
						stepFailed=true;
						if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
					}
					catch (Throwable e) {
						stepFailed=true;
						if(logEnabled)sop("ERROR: Failed to update Ticket...Response Message : "+e.getMessage());
					}

					//Message API POST request
					endPoint=apiUrl+"/"+ticketNumber+"/message";
					try 
					{
						
						if(client!=null)
							client.close();
						client = createJerseyClient(true);
						Invocation.Builder reqBuild = client.target(endPoint).queryParam("identifierType","alias").request(MediaType.APPLICATION_JSON);
						reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
						reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);		
						if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
						if(logEnabled && detailedLogEnabled)sop("addSummaryRequest.toString()-->"+addSummaryRequest.toString());
						
						Response response = reqBuild.post(Entity.<String> entity(addSummaryRequest.toString(), MediaType.APPLICATION_JSON), Response.class);				
						responseString = response.readEntity(String.class);
						responseCode = response.getStatus();	
						
						if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
						if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
						
						if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
						{ 
							if(logEnabled)sop("ERROR: Failed to update summary of Ticket... Details->"+" Priority: "+priority.toUpperCase()+" Component Type: "+cType +" Component Name: "+cName+
									" Layer: "+cLayer+" Problem Description: "+pdesc);
							throw new RuntimeException("Failed : HTTP error code from OpsGenie: " + responseCode);
						}
						//close connection
						if(client!=null)
							client.close();
					}
					catch (Exception e) {
						stepFailed=true;
						if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
					}
					catch (Throwable e) {
						stepFailed=true;
						if(logEnabled)sop("ERROR: Failed to update Ticket...Response Message : "+e.getMessage());
					}

					// Description API POST request
					endPoint=apiUrl+"/"+ticketNumber+"/description";
					try 
					{
						
						if(client!=null)
							client.close();
						client = createJerseyClient(true);
						Invocation.Builder reqBuild = client.target(endPoint).queryParam("identifierType","alias").request(MediaType.APPLICATION_JSON);
						reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
						reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);		
						if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
						if(logEnabled && detailedLogEnabled)sop("addDescriptionRequest.toString()-->"+addDescriptionRequest.toString());
						
						Response response = reqBuild.post(Entity.<String> entity(addDescriptionRequest.toString(), MediaType.APPLICATION_JSON), Response.class);
						responseString = response.readEntity(String.class);
						responseCode = response.getStatus();	
						
						if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
						if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
										
						if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
						{ 
							if(logEnabled)sop("ERROR: Failed to update description of Ticket... Details->"+" Priority: "+priority.toUpperCase()+" Component Type: "+cType +" Component Name: "+cName+
									" Layer: "+cLayer+" Problem Description: "+pdesc);
							throw new RuntimeException("Failed : HTTP error code from OpsGenie: " + responseCode);
						}
						//close connection
						if(client!=null)
							client.close();
					}
					catch (Exception e) {
						stepFailed=true;
						if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
					}
					catch (Throwable e) {
						stepFailed=true;
						if(logEnabled)sop("ERROR: Failed to update Ticket...Response Message : "+e.getMessage());
					}
								
					String entity="";
					StringBuffer noteBuff=new StringBuffer();
					noteBuff.append("Ticket has been Updated successfully\n");
					noteBuff.append("MESSAGE : \n");
					noteBuff.append("----------------------------------------------\n");
					noteBuff.append(title + "\n\n");
					noteBuff.append("Description :\n");
					noteBuff.append("----------------------------------------------\n");
					noteBuff.append(desc);
					if(noteBuff.length() > NOTE_LENGTH)
					{
						noteBuff=noteBuff.replace(NOTE_LENGTH-5, noteBuff.length(),"...");
					}
					
					// Same entity and note limits as createTicket: entity capped at 510 characters
					// and note at 24998.
					entity=cName + "( " + cType + " )";
					if(entity.length()> ENTITY_LENGTH)
					{
						entity = entity.substring(0, ENTITY_LENGTH-5)+ "...";
					}

					JSONObject addTagsrequest = new JSONObject();
					// Adds the new level as the only tag, e.g. "MAJOR", so the next update finds
					// it at index 0 again.
					addTagsrequest.put("tags",Arrays.asList(priority.toUpperCase()));
					addTagsrequest.put("user", this.user);
					addTagsrequest.put("entity", entity);
					addTagsrequest.put("note", noteBuff.toString());
					// As in createTicket, a source that StringUtils.isNull takes as missing falls back
					// to "eG Manager".
					if(!StringUtils.isNull(source))
					{
						addTagsrequest.put("source",source);
					}
					else
					{
						addTagsrequest.put("source","eG Manager");
					}

					//Add tag API POST request.
					endPoint =apiUrl+"/"+ticketNumber+"/tags";
					try 
					{
						
						if(client!=null)
							client.close();
						client = createJerseyClient(true);
						Invocation.Builder reqBuild = client.target(endPoint).queryParam("identifierType","alias").request(MediaType.APPLICATION_JSON);
						reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
						reqBuild.header(HttpHeaders.AUTHORIZATION, apiKey);		
						if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
						if(logEnabled && detailedLogEnabled)sop("addTagsrequest.toString()-->"+addTagsrequest.toString());
						
						Response response = reqBuild.post(Entity.<String> entity(addTagsrequest.toString(), MediaType.APPLICATION_JSON), Response.class);				
						responseString = response.readEntity(String.class);
						responseCode = response.getStatus();	
						
						if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
						if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
											
						// Unlike the three steps above, a failure here doesn't set stepFailed;
						// status simply stays false.
						if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
						{ 
							if(logEnabled)sop("ERROR: Failed to update Ticket... Details->"+" Priority: "+priority.toUpperCase()+" Component Type: "+cType +" Component Name: "+cName+
									" Layer: "+cLayer+" Problem Description: "+pdesc);
							throw new RuntimeException("Failed : HTTP error code from OpsGenie: " + responseCode);
						}
						// Set only after the final tag POST succeeds, and false when the priority,
						// message or description step failed.
						status=!stepFailed;
						if(logEnabled)sop("INFO: Ticket has been updated successfully... Details->"+" Ticket Number: "+ticketNumber+" Priority: "+priority.toUpperCase()+
								" Component Type: "+cType +" Component Name: "+cName+" Layer: "+cLayer+" Problem Description: "+pdesc);
						//close connection
						if(client!=null)
							client.close();
					}
					catch (Exception e) {
						if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
					}
					catch (Throwable e) {
						if(logEnabled)sop("ERROR: Failed to update Ticket...Response Message : "+e.getMessage());
					}
				}
				catch (Throwable e) {
					if(logEnabled)sop("ERROR: Failed to update Ticket...Response Message : "+e.getMessage());
				}
				//resolve	
				if(priority.equalsIgnoreCase("normal"))
				{
					status=resolveTicket(ticketNumber, ticketParams);
				}	
				//close connection
				if(client!=null)
					client.close();
			}
			else
			{
				try
				{
					// Reached only for a null priority; thrown and caught at once to log, and
					// status stays false.
					throw new IllegalArgumentException("Invalid Priority for OpsGenie Alert Incident :"+priority + " priority");
				}
				catch(IllegalArgumentException iae)
				{
					if(logEnabled)sop("ERROR: Exception in updateTicket() method :  " + iae.getMessage());
				}
			}

		}
		catch (Throwable e)
		{
			if(logEnabled)sop("Error: Exception in updateTicket() method ");
			e.printStackTrace();
		}
		finally
		{
			//close connection
			if(client!=null)
				client.close();
		}
		// False for a null priority, for any failed step counted in status, and for any error
		// caught above.
		return status;
	}


	/**
	 * Closes the alert addressed by alias and returns true only if the close request answers 200,
	 * 201 or 202; every error is logged and yields false.
	 */
	private boolean resolveTicket(String ticketNumber, Object[] ticketParams)
	{
		String title="";
		String desc="";
		boolean resolveTicketStatus = false;
		Hashtable formattedData=null;
		String responseString="";
		String endPoint="";
		int responseCode=0;
		Client client=null;
		String priority = (String) ticketParams[0];
		String cType = (String) ticketParams[3];
		String cName = (String) ticketParams[4];
		String layer = (String) ticketParams[5];
		String pdesc = (String) ticketParams[6];

		try
		{
			// Title and desc are filled but not used in the close body, so any formatting error is
			// only logged.
			formattedData=getFormattedData(ticketParams);
			if(formattedData!=null && !formattedData.isEmpty())
			{
				title=(String)formattedData.get("summary");
				desc=(String)formattedData.get("description");
			}

			//close alert API implementation...
			
			try{
				// The close endpoint takes the alias path segment plus identifierType=alias, like
				// the update endpoints.
				endPoint =apiUrl+"/"+ticketNumber+"/close";
				JSONObject closeAlertData = new JSONObject();
				closeAlertData.put("user", this.user);
				closeAlertData.put("source", source);
				// Overwrites the source put on the line above. As in createTicket, a source that
				// StringUtils.isNull takes as missing falls back to "eG Manager".
				if(!StringUtils.isNull(source))
				{
					closeAlertData.put("source",source);
				}
				else
				{
					closeAlertData.put("source","eG Manager");
				}
				// The close note is fixed text rather than the formatted title and description.
				closeAlertData.put("note", "Ticket closed");
				
				client = createJerseyClient(true);
				Invocation.Builder reqBuild = client.target(endPoint).queryParam("identifierType","alias").request(MediaType.APPLICATION_JSON);
				reqBuild.accept(new String[] { MediaType.APPLICATION_JSON });
				reqBuild.header(HttpHeaders.AUTHORIZATION,apiKey);
				if(logEnabled && detailedLogEnabled)sop("endpoint-->"+endPoint);
				if(logEnabled && detailedLogEnabled)sop("closeAlertData.toString()-->"+closeAlertData.toString());
				
				Response response = reqBuild.post(Entity.<String> entity(closeAlertData.toString(), MediaType.APPLICATION_JSON), Response.class);
				responseString = response.readEntity(String.class);
				responseCode = response.getStatus();	
				
				if(logEnabled && detailedLogEnabled)sop("responseString-->"+responseString);
				if(logEnabled && detailedLogEnabled)sop("response status code-->"+responseCode);
								
				if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_ACCEPTED) && (responseCode != HttpURLConnection.HTTP_CREATED))
				{ 
					if(logEnabled)sop("Error: Failed to resolve ticket - [ Response Data: "+ responseString+ " ]" 
							+"  Details->"+" Ticket Number: "+ticketNumber+" Priority: "+priority+" Component Type: "+cType +" Component Name: "+cName+
							" Layer: "+layer+" Problem Description: "+pdesc);
					throw new RuntimeException("Failed : HTTP error code From OpsGenie : " + responseCode);
				}
				// Set only after the status check passes, so an exception anywhere above leaves
				// the result false.
				resolveTicketStatus = true;
				if(client!=null)
					client.close();
				if(logEnabled)sop("INFO: Ticket has been resolved successfully.. Details->"+" Ticket Number: "+ticketNumber+" Priority: "
					+priority+" Component Type: "+cType +" Component Name: "+cName+" Layer: "+layer+" Problem Description: "+pdesc);
			}
			catch (Exception e) {
				if(logEnabled)sop("Error: The given url "+endPoint+" is not valid please change it and try again or "+e.getMessage());
			}
			catch (Throwable e) {
				if(logEnabled)sop("ERROR: Failed to resolve Ticket...Response Message : "+e.getMessage());
			}
		}catch(Throwable e){
			if(logEnabled)sop("Error: Exception in resolveTicket() method ");
			e.printStackTrace();
		}
		finally
		{
			//close connection
			if(client!=null)
				client.close();
		}
		return resolveTicketStatus;
	}
	
	
	/**
	 * Returns a table keyed "summary" and "description", filled from the configured templates or
	 * their defaults, with placeholders replaced and the text length-capped. Both keys are always
	 * present unless an exception escapes, which is caught and printed.
	 */
	private Hashtable getFormattedData(Object[] fields)
	{
		String keyEnd ="";
		Hashtable ht=null;
		String priority=(String)fields[0];
		String pdesc=(String)fields[6];						
		String cType=(String)fields[3];
		String cName=(String)fields[4];
		String layer=(String)fields[5];
		// Index 7 is read only here; a shorter array throws ArrayIndexOutOfBoundsException, which
		// this method doesn't catch, so it reaches the caller's outer catch.
		String startTime=(String)fields[7];	
		
		try
		{
			ht=new Hashtable();
			
			if(!StringUtils.isNull(descriptionFormat))
			{
				ht.put("description", descriptionFormat);							
			}
			else
			{
				ht.put("description", DefaultDescFormat );
			}
			
			if(!StringUtils.isNull(summaryFormat))
			{
				ht.put("summary", summaryFormat);
			}
			else
			{
				ht.put("summary", DefaultTitleFormat);
			}

			if(ht!=null && !ht.isEmpty())
			{
				// Putting a new value for an existing key during this loop doesn't change the
				// table's structure, so the key-set iteration carries on.
				for(String keyName : (Set<String>) ht.keySet())
				{
					keyEnd=keyName;
					String val=(String)ht.get(keyEnd);
					if(!StringUtils.isNull(keyEnd) && !StringUtils.isNull(val))
					{  						  
						if(keyEnd.equalsIgnoreCase("description"))
						{
							// The newlines make each value sit on its own line in the description.
							// These locals keep them for any key handled later, so the Hashtable's
							// key order decides whether the summary sees them too.
							priority=priority+" \n";
							cType=cType+" \n";
							cName=cName+" \n";
							layer=layer+"\n";
							startTime=startTime+"\n";
						}
						// Each placeholder is replaced through the inherited replace with the
						// value as it stands, e.g. "$prior - $ctype" with Critical and Oracle
						// gives "Critical - Oracle".
						if(val.indexOf("$cname")>-1)
						{
							val=replace(val,"$cname",cName);
						}
						if(val.indexOf("$ctype")>-1)
						{
							val=replace(val,"$ctype",cType);
						}
						if(val.indexOf("$prior")>-1)
						{
							val=replace(val,"$prior",priority);
						}		
						if(val.indexOf("$pdesc")>-1)
						{
							if(keyEnd.equalsIgnoreCase("description"))
							{
								// In the description only, comma-separated problem text becomes a
								// numbered list, preceded by " \n " so the list starts on its own
								// line; text without commas passes through unchanged. pdesc also
								// stays changed for later keys.
								if(pdesc!=null && pdesc.indexOf(",")>-1)							//Check the Problem Description string has with comma(',')
								{
									pdesc=" \n "+getFormattedDescription(pdesc);
								}
								else
								{
									pdesc=getFormattedDescription(pdesc);
								}
							}
							val=replace(val,"$pdesc",pdesc);
						}
						if(val.indexOf("$layer")>-1)
						{
							val=replace(val,"$layer",layer);
						}
						if(val.indexOf("$starttime")>-1)
						{
							val=replace(val,"$starttime",startTime);
						}
						if(keyEnd.equalsIgnoreCase("summary"))
						{
							// Summary cap: anything over 130 characters keeps its first 126 plus
							// "...", giving 129.
							if(val.length()>MAX_TITLE_SIZE)													
							{
								String tempTitle =	val.substring(0,MAX_TITLE_SIZE-4);
								val = tempTitle + "...";
							} 
						}
						else if(keyEnd.equalsIgnoreCase("description"))
						{
							// Description cap: anything over 15000 characters keeps its first
							// 14996 plus "...", giving 14999.
							if(val.length()>MAX_DESC_SIZE)
							{
								String tempDesc = val.substring(0,MAX_DESC_SIZE-4);
								val = tempDesc + "...";
							}
						}  						
						ht.put(keyEnd,val);	
					}   					
				}  				
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return ht;
	}
		
	/**
	 * Turns comma-separated text into numbered lines and returns any other input, including null,
	 * unchanged.
	 */
	private String getFormattedDescription(String pdesc)
	{
		String tempStr=pdesc;
		StringTokenizer st=null;
		StringBuffer sb=null;
		
		try
		{
			if(!StringUtils.isNull(pdesc) && pdesc.indexOf(",")>-1)
			{
				// StringTokenizer drops empty tokens, so "disk full,,cpu high" gives "1. disk
				// full. \n2. cpu high. \n", numbered from 1 without gaps.
				st=new StringTokenizer(pdesc,",");
				sb=new StringBuffer();
				int i=1;
				if(st!=null)
				{
					while(st.hasMoreTokens())
					{
						String temp=st.nextToken();
						sb.append(i+". "+temp+". \n");
						i++;
					}
					tempStr=sb.toString();
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tempStr;
	}


}
