/*
 * Raises, refreshes and resolves incidents on PagerDuty by POSTing JSON events to the
 * create_event.json endpoint beside the configured service URL. The constructor and
 * updateInitParams load the key, templates and client fields that later calls read. createTicket
 * sends a trigger and returns the incident key from the reply, and updateTicket sends a later
 * trigger or a resolve for that key. The event description comes from formatedData filling
 * $-placeholders in a template, and the details object comes from formatedDetailsData. Network and
 * parse failures are logged through sop and not rethrown, and the shared isInit flag makes the
 * first call of either kind log one connection message.
 */
package obdaBex;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

public class PagerDutyIntegrator extends TTIntegrationWrapper {
	private URL serviceURL;
	private String serviceKey = "";
	private String titleFormat = "";
	private String descriptionFormat = "";
	private String client = "";
	private String clientURL = "";
	/**
	 * Template used only in failure logs, filled by formatedData from the same alert fields as the
	 * event.
	 */
	private String failureCaseFormat = " Priority :$prior "
			+ " Component : $cname "
			+ " Component  Type : $ctype "
			+ " Layer : $layer  Problem  Description : $pdesc";   
	/**
	 * Upper bound on the event description; longer text is cut in both createTicket and
	 * updateTicket.
	 */
	private final int MAX_DESC_SIZE=1024;
	
	//for logging purposes - show connection details in log when integration usage begins
	boolean isInit=true;
	
	/**
	 * Filled in updateInitParams and merged into every details object, after the alert fields.
	 */
	private Hashtable additionalFields_ht = null;
	private Hashtable customPayloadFields_ht = null;

	public PagerDutyIntegrator(Hashtable ht) {
		updateInitParams(ht);
	}

	@Override
	public void updateInitParams(Hashtable ht) {
		// Missing keys leave the matching field null, not the empty string it started as.
		serviceKey = (String) ht.get("ServiceKey");
	    titleFormat = (String) ht.get("TitleFormat");
	    descriptionFormat = (String) ht.get("DescriptionFormat");
	    client = (String) ht.get("Client");
	    clientURL = (String) ht.get("ClientURL"); 
	    additionalFields_ht = getAdditionalFields(true); 
	    customPayloadFields_ht = getCustomPayloadFields();
		try {
			serviceURL = new URL((String) ht.get("ServiceURL"));
		} catch (MalformedURLException e) {
			// Wrapped as unchecked so a bad URL fails construction instead of being found at the
			// first event.
			throw new RuntimeException("Bad PagerDuty API URL", e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public String createTicket(Object[] ticketFormat) throws Exception {
		DataOutputStream dataOut=null;
		String incidentKey=null;
		try {
			PrintWriter out = null;
			HttpURLConnection connection = (HttpURLConnection) ( new URL(
					serviceURL, "create_event.json" ) ).openConnection();
			connection.setRequestMethod( "POST" );
			connection.setRequestProperty( "Content-Type",
					"application/json;charset=UTF-8" );
			connection.setDoOutput( true );
			dataOut = new DataOutputStream(connection.getOutputStream());
			out =new PrintWriter( new OutputStreamWriter(dataOut,"UTF-8" ));

			JSONObject obj = new JSONObject();
			obj.put( "service_key", serviceKey );
			obj.put( "event_type", "trigger" );
		    // The event description is built from the title template, not descriptionFormat, which
		    // only chooses which fields go into details.
		    String description = formatedData(titleFormat,ticketFormat);
		    if (description.length() > MAX_DESC_SIZE) {
		    	// A text over MAX_DESC_SIZE becomes 1019 characters plus "...", 1022 in all.
		    	description = description.substring(0, MAX_DESC_SIZE - 5) + "...";
		    }
			obj.put( "description",description);
			obj.put( "client", client);
			obj.put( "client_url", clientURL);
			obj.put( "details", formatedDetailsData(descriptionFormat,ticketFormat));
			
			out.write( obj.toString() );
			out.close();

			InputStreamReader isr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(isr);
			String inputLine;
			StringBuffer stringBuffer = new StringBuffer();
			// Each reply line is parsed as its own JSON object, so with several lines the last
			// incident_key wins; a line that is not an object throws a ClassCastException and goes
			// to the catch.
			while ((inputLine = in.readLine()) != null) {         
				obj =  (JSONObject) new JSONTokener(inputLine).nextValue();         
				incidentKey = (String) obj.get("incident_key");
			}
			in.close();
			if(isInit)
			{
			 // The service key is masked so it never reaches the log.
			 sop("INFO :  Connected to Pager Duty instance "+" service key->  "+"****"+"  service url-> "+serviceURL);
			 isInit=false;
			}
			sop("INFO :  Incident has been created successfully "+"Details  : Incident ID : "+incidentKey+" "+formatedData(titleFormat,ticketFormat));
			return incidentKey;
		}
		catch(Throwable th)
		{
			// a failure while logging must not escape
			try {
				if(isInit)
				{
				 sop("ERROR : Failed to connect to Pager Duty instance" +"   Reason : "+th.toString());
				 isInit=false;
				}
				
				sop("ERROR : Incident creation has failed"+"   Reason : "+th.toString() +"  Details  : "+ formatedData(failureCaseFormat,ticketFormat));
			} catch (Throwable logFailure) {
			}
			return incidentKey;
			
		}
	}

	@SuppressWarnings("unused")
	@Override
	public boolean updateTicket(String ticketId, Object[] ticketFormat) throws Exception {
		String status = "";
		String updatedMesg="";
		String attribute = "";
		boolean statebool = false;
		DataOutputStream dataOut=null;
		try {
			PrintWriter out = null;

			HttpURLConnection connection = (HttpURLConnection) ( new URL(
					serviceURL, "create_event.json" ) ).openConnection();
			connection.setRequestMethod( "POST" );
			connection.setRequestProperty( "Content-Type",
					"application/json;charset=UTF-8" );
			connection.setDoOutput( true ); 		
			connection.getOutputStream();
			dataOut = new DataOutputStream(connection.getOutputStream());
			out = new PrintWriter(new OutputStreamWriter(dataOut,"UTF-8"));
			
			JSONObject obj = new JSONObject();
			obj.put( "service_key", serviceKey );
			obj.put( "incident_key", ticketId );		
			// Element 0 is the same priority value that formatedData puts in $prior; the value
			// "normal" in any case means the alert has cleared.
			attribute = (String) ticketFormat[0];
			String temp = "";
			if(attribute != null && attribute.equalsIgnoreCase("normal")){
				updatedMesg = "INFO :  Incident has been resolved successfully "+ " Details  : Incident ID : "+ticketId+" "+formatedData(titleFormat,ticketFormat);
				// A resolve event carries only the key and incident_key, so no description or
				// details are built.
				obj.put( "event_type", "resolve");
			}
			else{
				updatedMesg = "INFO :  Incident has been updated successfully "+" "+ " Details  : Incident ID : "+ticketId+" "+formatedData(titleFormat,ticketFormat);
				// Triggering again with an existing incident_key sends fresh text for the same
				// incident.
				obj.put( "event_type", "trigger" );
				String description = formatedData(titleFormat,ticketFormat);
				if (description.length() > MAX_DESC_SIZE) {
					description = description.substring(0, MAX_DESC_SIZE - 5) + "...";
		    	}
				obj.put( "description",description);
				obj.put( "client", client );
				obj.put( "client_url", clientURL );
				obj.put( "details", formatedDetailsData(descriptionFormat,ticketFormat));
			}
			out.write( obj.toString() );			
			out.close();			
			InputStreamReader isr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(isr);
			String inputLine;
			StringBuffer stringBuffer = new StringBuffer();
			// As in createTicket, only the last reply line's status counts.
			while ((inputLine = in.readLine()) != null) {         
				obj =  (JSONObject) new JSONTokener(inputLine).nextValue();         
				status = (String) obj.get("status");
			}
			in.close();
			// With an empty reply status stays "" and the update reports false without logging.
			if(status.equalsIgnoreCase("success")){
				if(isInit)
				{
				 sop("INFO :  Connected to Pager Duty instance "+" service key->  "+"****"+"  service url-> "+serviceURL);
				 isInit=false;
				}
				sop(updatedMesg);			
				statebool = true;
			} 
			else {
				statebool = false;
			}		
		} catch (Throwable th) {
			// a failure while logging must not escape
			try {
				if(isInit)
				{
				 sop("ERROR : Failed to connect to Pager Duty instance" +"   Reason : "+th.toString());
				 isInit=false;
				}
				// The failure log names resolve or update by the same "normal" test used to pick
				// the event type.
				if(attribute != null && attribute.equalsIgnoreCase("normal")){
					sop("ERROR : Incident resolve has failed"+"   Reason : "+th.toString() +"  Details  : "+ formatedData(failureCaseFormat,ticketFormat));
				}
				else{
					sop("ERROR : Incident update has failed"+"   Reason : "+th.toString() +"  Details  : "+ formatedData(failureCaseFormat,ticketFormat));
				}
			} catch (Throwable logFailure) {
			}
		}
		
		return statebool;
	}

	/**
	 * Needs at least eight elements holding Strings at indexes 0 and 3 to 7; a short array or a
	 * non-String stops the replacing part way and returns the text as it stood, after a stack
	 * trace.
	 */
	public String formatedData(String componentTicketFormat, Object[] inputobj) {
		String formatedData = componentTicketFormat;
		try {
			String priority = (String) inputobj[0];
			String pdesc = (String) inputobj[6];
			String ctype = (String) inputobj[3];
			String cname = (String) inputobj[4];
			String layer = (String) inputobj[5];
			String starttime = (String) inputobj[7];

			// Placeholders are filled in this order, so text put in by an earlier step is still
			// searched by the later ones.
			if (formatedData.indexOf("$cname") > -1) {
				formatedData = replace(formatedData, "$cname", cname);
			}

			if (formatedData.indexOf("$ctype") > -1) {
				formatedData = replace(formatedData, "$ctype", ctype);
			}

			if (formatedData.indexOf("$prior") > -1) {
				formatedData = replace(formatedData, "$prior", priority);
			}

			if (formatedData.indexOf("$pdesc") > -1) {
				formatedData = replace(formatedData, "$pdesc", pdesc);
			}

			if (formatedData.indexOf("$layer") > -1) {
				formatedData = replace(formatedData, "$layer", layer);
			}

			if (formatedData.indexOf("$starttime") > -1) {
				formatedData = replace(formatedData, "$starttime", starttime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formatedData;
	}

	/**
	 * The template is only scanned for placeholders; each one found adds its alert field under a
	 * fixed label, and the text around it is ignored.
	 */
	public JSONObject formatedDetailsData(String formatedData, Object[] inputobj) {

		JSONObject dataObj = new JSONObject();

		JSONObject obj = new JSONObject();
		try {
			String priority = (String) inputobj[0];
			String pdesc = (String) inputobj[6];
			String ctype = (String) inputobj[3];
			String cname = (String) inputobj[4];
			String layer = (String) inputobj[5];
			String starttime = (String) inputobj[7];
			
			JSONArray jsonArr = new JSONArray();

			if (formatedData.indexOf("$prior") > -1) {
				dataObj.put("Priority", priority);
			}
			if (formatedData.indexOf("$starttime") > -1) {
				dataObj.put("Start Time", starttime);
			}

			if (formatedData.indexOf("$cname") > -1) {
				dataObj.put("Component", cname);
			}

			if (formatedData.indexOf("$ctype") > -1) {
				dataObj.put("Component Type", ctype);
			}

			if (formatedData.indexOf("$layer") > -1) {
				dataObj.put("Layer", layer);
			}

			// Splits the problem text on commas into numbered lines, e.g. "cpu high,disk{/a;/b}"
			// gives "1.cpu high", "2.disk{/a}" and "3.disk{/b}".
			StringTokenizer strtk = new StringTokenizer(pdesc, ",");
			int count = 1;
			List descriptions = new ArrayList();
			StringBuffer sb = new StringBuffer();
			while (strtk.hasMoreTokens()) {
				String sToken = strtk.nextToken();
				// A token with both braces whose inner text has ';' is expanded into one line per
				// part, each with the text before '{'; anything after '}' is dropped in that case.
				if (sToken.indexOf("{") > -1 && sToken.indexOf("}") > -1) {
					String prefix = sToken.substring(0, sToken.indexOf("{"));
					// If '}' comes before '{', substring throws and the caught exception ends the
					// build with the fields added so far.
					String tobereplaced = sToken.substring(sToken
							.indexOf("{") + 1, sToken.indexOf("}"))
							.trim();

					if (tobereplaced.indexOf(";") > -1) {
						StringTokenizer strtk2 = new StringTokenizer(
								tobereplaced, ";");
						while (strtk2.hasMoreTokens()) {
							String tempToken = strtk2.nextToken();
							sb.append(count + "." + prefix + "{" + tempToken
									+ "}");
							sb.append(System.getProperty("line.separator"));

							// count runs across all tokens, so expanded parts keep the numbering
							// going instead of restarting.
							count++;
						}
					} else {
						sb.append(count + "." + sToken);
						sb.append(System.getProperty("line.separator"));

						count++;
					}
				} else {
					sb.append(count + "." + sToken);
					sb.append(System.getProperty("line.separator"));

					count++;
				}
			}
			if (formatedData.indexOf("$pdesc") > -1) {
				// The key keeps its trailing space, so anything reading the details must match it
				// exactly.
				dataObj.put("Problem descriptions ", sb.toString());
			}
			
			// Added after the alert fields, so a configured key with the same label replaces the
			// alert value.
			if (additionalFields_ht != null) {
                java.util.Set<String> keys = additionalFields_ht.keySet();
                for(String key: keys){
                	if(dataObj != null){
                	  dataObj.put(key, additionalFields_ht.get(key));
                	}
                }
            }
			// Custom payload fields go last and so replace both alert fields and additional fields
			// with the same key.
			if (customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()) {
                java.util.Set<String> keys = customPayloadFields_ht.keySet();
                for(String key: keys){
                	if(dataObj != null){
                	  dataObj.put(key, customPayloadFields_ht.get(key));
                	}
                }
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

}
