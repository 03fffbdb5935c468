/*
 * Turns monitoring alerts into support cases on a remote REST service and keeps those cases up to
 * date. The constructor reads settings from a Hashtable into instance fields. createTicket and
 * updateTicket each build a JSON body from alert values in a fixed slot layout: 0 priority, 3
 * component type, 4 component name, 5 layer, 6 description, 7 start time. getFormattedData fills
 * the subject and description templates from those values. Each request first calls
 * getAccessToken, which fetches an OAuth token only when the cached one has aged past
 * tokenExpiryPeriod; the token is sent as a Bearer header.
 */
package obdaBex;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.util.JSONTokener;

/**
 * Failures in the public methods are logged and swallowed. Callers see an empty ticket id or false
 * rather than an exception, even though the signatures declare throws Exception.
 */
public class SFIntegrator extends TTIntegrationWrapper {
	private String rest_url = "";
	private String summaryFormat = "";
	private String descriptionFormat = "";
	/**
	 * Fallback templates, used when the configured format is null or empty. Each $token is
	 * replaced in getFormattedData; text that is not a known token stays as written.
	 */
	private String DefaultDescFormat = " Priority :$prior Component : $cname "+
		" Component  Type : $ctype "+
		" Layer : $layer "+
		" Start Time: $starttime "+
		" Description : $pdesc";
	private String DefaultTitleFormat = " $prior - $ctype / $cname - $pdesc";
	/**
	 * Built once per updateInitParams by inherited helpers. Their entries are copied verbatim into
	 * every create and update body, after the standard fields.
	 */
	private Hashtable additionalFields_ht = null;
	private Hashtable customPayloadFields_ht = null;
	private String grant_type = "password";
	private String sf_username = "";
	private String sf_password = "";
	private String consumer_key = "";
	private String consumer_secret = "";
	private String Origin = "Web";
	private String accessToken = "";
	private String token_type = "";
	private String expires_in = "";
	private java.util.Date accessTokenExpiryTime = new Date();
	/**
	 * Milliseconds a token is reused. The default 890000 is about 14.8 minutes.
	 */
	private long tokenExpiryPeriod = 890000;
	/**
	 * Epoch millis of the last successful token fetch. Starting at 0 makes the first
	 * getAccessToken call always request a token, because now minus 0 far exceeds any realistic
	 * period.
	 */
	private long lastAccessTokenReceivedTime = 0;
	private boolean isDetailedLoggingEnabled = false;

	/**
	 * updateInitParams is wrapped so that a bad configuration still yields an instance, left with
	 * whatever fields were set before the failure.
	 */
	public SFIntegrator(Hashtable params) {
		try{
			updateInitParams(params);
		}catch (Throwable t){
			if(logEnabled){
				sop("Error: Exception in updateInitParams() method ");
			}
			t.printStackTrace();
		}
	}// end of constructor
	
	// take inparams and update the instance variables of the wrapper
	@Override
	public void updateInitParams (Hashtable params){
		// A null table leaves every field at its initializer. A missing key sets the field to
		// null, so an absent Origin replaces the default "Web" with null.
		if (params != null){
			// get other parameters
			rest_url = (String) params.get("url");
			summaryFormat = (String) params.get("TitleFormat");
			descriptionFormat = (String) params.get("DescriptionFormat");
			sf_username = (String) params.get("user");
			sf_password = (String) params.get("password");
			consumer_key = (String) params.get("consumer_key");
			consumer_secret = (String) params.get("consumer_secret");
			
			Origin = (String) params.get("Origin");
			String expiryPeriod = (String) params.get("tokenExpiryPeriod");
			String detailedLog = (String) params.get("enableDetailedLog");

            // Only a case-insensitive "yes" turns detailed logging on. A later call without it
            // does not turn it back off.
            if(detailedLog !=null && detailedLog.equalsIgnoreCase("yes")){
            	isDetailedLoggingEnabled = true;
            }
            
			// The literal string "null" counts as unset, so configuration that stores unset values
			// as text still gets the default.
			if(expiryPeriod == null || expiryPeriod.length() == 0 || expiryPeriod.equalsIgnoreCase("null")){
				expiryPeriod = "890000";
			}

			try{
				tokenExpiryPeriod = Long.parseLong(expiryPeriod);
				// Periods under 15 minutes are cut by 10 s so that a token is refreshed before the
				// server expires it. For example, 890000 becomes 880000, while 1800000 is kept as
				// is.
				if(tokenExpiryPeriod < 900000){
					//shorten expiry periods below 15 minutes by 10 seconds...
					tokenExpiryPeriod = tokenExpiryPeriod - 10000;
				}
			}catch(Exception e){
				expiryPeriod = "890000";
				e.printStackTrace();
			}
			
			// Construct hashtables for additionalFields and customPayloadFields
			additionalFields_ht = getAdditionalFields();
			
			customPayloadFields_ht = getCustomPayloadFields();
		}// end of if (params != null)
	}//end of updateInitParams
	
	@Override
	public String createTicket (Object[] objects) throws Exception{
		// The objects array must have at least eight slots. Slot 7 is read inside
		// getFormattedData, and a shorter array throws an exception that the outer catch logs,
		// leaving an empty id.
		String Priority = (String)objects[0];
		String Component_Type = (String)objects[3];
		String Component_Name = (String)objects[4];
		String Layer_Type = (String)objects[5];
		String Problem_description = (String)objects[6];
		String singleTicketId ="";
		String message = "";
		String subject = "";
		String url ="";
		Client client = null;
		try{
			// Only the three alert levels open a case; any other value, including null, is logged
			// as invalid and "" is returned. Matching ignores case, so "critical" and "CRITICAL"
			// both map to HIGH below.
			if(Priority != null && (Priority.equalsIgnoreCase("Critical") || 
					Priority.equalsIgnoreCase("Major") || 
					Priority.equalsIgnoreCase("Minor"))){
				Hashtable formattedHt = getFormattedData(objects);
				if(formattedHt != null && !formattedHt.isEmpty()){
					subject = (String) formattedHt.get("summary");
					message = (String) formattedHt.get("description");
				}
				JSONObject jSONObject = null;

					try {
						// Cases are created by POSTing to the Case collection under rest_url.
						// rest_url is expected to have no trailing slash.
						url = rest_url + "/services/data/v50.0/sobjects/Case";
						jSONObject = new JSONObject();
						jSONObject.put("Subject", subject);
						jSONObject.put("Description", message);
						jSONObject.put("Status", "New");
						jSONObject.put("Origin", Origin);

						if(Priority != null && Priority.equalsIgnoreCase("Critical")){
							jSONObject.put("Priority", "HIGH");
						}else if(Priority != null && Priority.equalsIgnoreCase("Major")){
							jSONObject.put("Priority", "MEDIUM");
						}else if(Priority != null && Priority.equalsIgnoreCase("Minor")){
							jSONObject.put("Priority", "LOW");
						}		

						//put additional fields into ticket
						if(additionalFields_ht != null && jSONObject != null){
							// Keys are put after Subject, Description, Status, Origin and
							// Priority, so a configured field with the same name overrides the
							// computed value. Custom payload fields are applied last and override
							// both.
							Set additionalFieldsKeySet = additionalFields_ht.keySet();
							String additionalFieldsKey = null;
							Iterator iterator = additionalFieldsKeySet.iterator();
							while(iterator.hasNext()){
								additionalFieldsKey = (String)iterator.next();
								jSONObject.put(additionalFieldsKey, additionalFields_ht.get(additionalFieldsKey));
							}
						}
						
						//put custom payloads' fields into ticket
						if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()){
							if(jSONObject != null){
								Set customFieldsKeySet = customPayloadFields_ht.keySet();
								String customFieldsKey = null;
								Iterator iterator = customFieldsKeySet.iterator();
								while(iterator.hasNext()){
									customFieldsKey = (String)iterator.next();
									jSONObject.put(customFieldsKey, customPayloadFields_ht.get(customFieldsKey));
								}
							}
						}

						// Called only after the body is built, so the cached-token check runs just
						// before sending. If the fetch fails, accessToken keeps its previous
						// value, possibly empty, and the server's rejection surfaces as a non-201
						// status.
						getAccessToken();
						
						if(isDetailedLoggingEnabled){
							sop("INFO: Access Token---->"+"<hidden>");
							sop("INFO: Ticket Request Data---->"+jSONObject);
						}

						// The scheme decides which kind of client createJerseyClient builds,
						// presumably with HTTPS-specific setup.
						boolean isHttps = false;	
						if(url != null && url.startsWith("https:")){
							isHttps = true;
						}
						client = createJerseyClient(isHttps); 
						
						Invocation.Builder builder =  client
								.target(url)
								.request(MediaType.APPLICATION_JSON);
						
						builder.accept(MediaType.APPLICATION_JSON);
						builder.header("Authorization", "Bearer " + accessToken);  

						Response response = builder.post(Entity.entity(jSONObject.toString(), MediaType.APPLICATION_JSON), Response.class);

						// Only 201 Created counts as success. Any other status is logged with the
						// alert details and thrown, then caught by the inner catch below.
						if (response.getStatus() != 201) {
							if(logEnabled){
								sop("ERROR: Failed to create Ticket... Details->  Priority: "+ Priority+" Component Type: "+Component_Type+" Component Name: "+Component_Name+" Layer: "+Layer_Type+" Problem Description: "+Problem_description);
							}
							throw new RuntimeException("Failed : HTTP error code from Sales Force: "+ response.getStatus());
						}
						
						String output = response.readEntity(String.class);
						
						// The client is closed and nulled as soon as the body is read, so the
						// finally block does not close it a second time.
						if (client != null) {
							client.close();
							client = null;
						}
						
						// The new case id is taken from the "id" property of the response JSON. If
						// the property is absent, "" is returned even though the POST succeeded.
						if(output != null && !output.equals("")){
							JSONObject jsonObject = (JSONObject)JSONSerializer.toJSON(output);
							if(jsonObject != null && !jsonObject.isEmpty() && jsonObject.containsKey("id")){
								singleTicketId = jsonObject.getString("id");
							}
							if(singleTicketId != null && !singleTicketId.equals("")){
								if(logEnabled){
									sop("INFO: Ticket has been created successfully... Details-> Ticket Number: "+ singleTicketId +" Priority: "+ Priority+" Component Type: "+Component_Type+" Component Name: "+Component_Name +" Layer: "+Layer_Type+" Problem Description: "+Problem_description);
								}
							}
						}
					} catch(Exception e){
						if(logEnabled){
							sop("Error: The given url "+url+" is not valid please change it and try again or "+e.getMessage());
						}
					}catch(Throwable e){
						if(logEnabled){
							sop("ERROR: Failed to Create Ticket...Response Message : "+e.getMessage());
						}
					} 
				}else{
					// The exception is thrown and caught on the spot only to log the message;
					// nothing propagates to the caller.
					try{
						throw new IllegalArgumentException ("Invalid Priority for Sales Force Alert Incident :"+Priority+" priority");
					}catch(IllegalArgumentException e) {
						if (logEnabled){
							sop("ERROR: Exception in createTicket() method :  "+e.getMessage());
						}				
				
					}
				}
		}catch(Throwable t){
			if(logEnabled){
				sop("ERROR: Exception in createTicket() method");
			}
			t.printStackTrace();
		}finally{
			// Covers every path that left the client open, such as a non-201 status or a failure
			// while reading the response.
			if(client != null){
				client.close();
			}
		}
		// The id is empty on any failure, so callers should treat "" as "not created".
		return singleTicketId;
	}

	@Override
	public boolean updateTicket (String ticketID, Object[] objects) throws Exception{
		boolean isUpdated =false;
		// Slots are read as in createTicket. Unlike create, this method accepts any non-empty
		// priority.
		String Priority = (String)objects[0];
		String Component_Type = (String)objects[3];
		String Component_Name = (String)objects[4];
		String Layer_Type = (String)objects[5];
		String Problem_description = (String)objects[6];
		String message = "";
		String subject = "";
		String url = "";
		Client client = null;
		try{
			Hashtable formattedHt = getFormattedData(objects);
			if(formattedHt != null && !formattedHt.isEmpty()){
				subject = (String) formattedHt.get("summary");
				message= (String) formattedHt.get("description");
			}
			JSONObject jSONObject = null;
			// A null or empty priority sends nothing and returns false.
			if(Priority != null && !Priority.equals("")){
				try {
					// The ticket id is appended as a path segment, so it must be the id that
					// createTicket returned.
					url = rest_url + "/services/data/v50.0/sobjects/Case/"+ticketID;
					jSONObject = new JSONObject();
					jSONObject.put("Subject", subject);
					jSONObject.put("Description", message);

					// "Normal" closes the case by setting Status to Closed instead of changing its
					// priority. Any other unrecognized value sends only the subject, the
					// description and the configured fields.
					if(Priority != null && Priority.equalsIgnoreCase("Critical")){
						jSONObject.put("Priority", "HIGH");
					}else if(Priority != null && Priority.equalsIgnoreCase("Major")){
						jSONObject.put("Priority", "MEDIUM");
					}else if(Priority != null && Priority.equalsIgnoreCase("Minor")){
						jSONObject.put("Priority", "LOW");
					}else if(Priority != null && Priority.equalsIgnoreCase("Normal")){
						jSONObject.put("Status", "Closed");
					}

					//put additional fields into ticket
					if(additionalFields_ht != null && jSONObject != null){
						Set additionalFieldsKeySet = additionalFields_ht.keySet();
						String additionalFieldsKey = null;
						Iterator iterator = additionalFieldsKeySet.iterator();
						while(iterator.hasNext()){
							additionalFieldsKey = (String)iterator.next();
							jSONObject.put(additionalFieldsKey, additionalFields_ht.get(additionalFieldsKey));
						}
					}
					
					//put custom payloads' fields into ticket
					if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()){
						if(jSONObject != null){
							Set customFieldsKeySet = customPayloadFields_ht.keySet();
							String customFieldsKey = null;
							Iterator iterator = customFieldsKeySet.iterator();
							while(iterator.hasNext()){
								customFieldsKey = (String)iterator.next();
								jSONObject.put(customFieldsKey, customPayloadFields_ht.get(customFieldsKey));
							}
						}
					}

					getAccessToken();
					
					if(isDetailedLoggingEnabled){
						sop("INFO: Access Token---->"+"<hidden>");
						sop("INFO: Ticket Request Data---->"+jSONObject);
					}

					boolean isHttps = false;
					if(url != null && url.startsWith("https:")){
						isHttps = true;
					}
					
					client = createJerseyClient(isHttps);

					//HttpURLConnection doesn't support the PATCH method by default, so enable Jersey's workaround
					WebTarget target = client.target(url);
					target.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
					Invocation.Builder builder =  target
							.request(MediaType.APPLICATION_JSON);
	
					builder.accept(MediaType.APPLICATION_JSON);
					builder.header("Authorization", "Bearer " + accessToken); 

					Response response = builder.method("PATCH", Entity.entity(jSONObject.toString(), MediaType.APPLICATION_JSON), Response.class);

					// A successful PATCH returns 204 No Content, so any other status, even 200, is
					// treated as failure.
					if (response.getStatus() != 204) {
						if(logEnabled){
							sop("ERROR: Failed to update Ticket... Details->  Priority: "+ Priority+" Component Type: "+Component_Type+" Component Name: "+Component_Name+" Layer: "+Layer_Type+" Problem Description: "+Problem_description);
						}
						throw new RuntimeException("Failed : HTTP error code from Sales Force: "+ response.getStatus());
					}
					// With 204 the body is empty; it is read only to consume the response.
					String output = response.readEntity(String.class);
					if (response.getStatus() == 204) {
						if(logEnabled){
							sop("INFO: Ticket has been updated successfully... Details-> Ticket Number: "+ ticketID +" Priority: "+ Priority+" Component Type: "+Component_Type+" Component Name: "+Component_Name +" Layer: "+Layer_Type+" Problem Description: "+Problem_description);
						}
						isUpdated = true;
					}
					if (client != null) {
						client.close();
					}
				} catch(Exception e){
				if(logEnabled){
					sop("Error: The given url "+url+" is not valid please change it and try again or "+e.getMessage());
				}
			}catch(Throwable e){
				if(logEnabled){
					sop("ERROR: Failed to Update Ticket...Response Message : "+e.getMessage());
				}
			}
		}
		}catch(Throwable t){
			if(logEnabled){
				sop("Error: Exception in updateTicket() method ");
			}
			t.printStackTrace();
		}finally{
			if(client != null){
				client.close();
			}
		}
		// True only when the server answered 204; every failure, including an empty priority,
		// yields false.
		return isUpdated;
	}
	
	/**
	 * Returns a table with "summary" and "description" holding the filled templates. A caught
	 * error returns whatever partial table was built, possibly with unreplaced tokens.
	 */
	private Hashtable getFormattedData(Object[] objects){
		String formattedData ="";
		Hashtable formattedHt = null;
		String priority = (String)objects[0];
		String problemDescription = (String)objects[6];
		String compType = (String)objects[3];
		String compName = (String)objects[4];
		String layer = (String)objects[5];
		String startTime = (String)objects[7];
		try{
			// Both keys are always seeded, either from configuration or from the defaults, so
			// callers get a non-empty table unless an exception occurs.
			formattedHt = new Hashtable();
			if(descriptionFormat != null && !descriptionFormat.equals("")){
				formattedHt.put("description", descriptionFormat);
			}else{
				formattedHt.put("description", DefaultDescFormat);
			}
			if(summaryFormat != null && !summaryFormat.equals("")){
				formattedHt.put("summary", summaryFormat);
			}else{
				formattedHt.put("summary", DefaultTitleFormat);
			}
			if(formattedHt != null && !formattedHt.isEmpty()){
				Set formatSet = formattedHt.keySet();
				Iterator formatIterator = formatSet.iterator();
				String formatTag = null;
				String formatData = null;
				while(formatIterator.hasNext()){
					formatTag = (String)formatIterator.next();
					formatData = (String)formattedHt.get(formatTag);
					if(formatTag != null && formatData != null){
						// Description values get a trailing newline so that each field lands on
						// its own line; for example, a priority of "Major" becomes "Major\n".
						if(formatTag.equalsIgnoreCase("description")){
							priority = priority+"\n";
							compType = compType+"\n";
							compName = compName+"\n";
							layer = layer+"\n";
							startTime = startTime+"\n";
						}
						if((formatData.indexOf("$cname")) > -1){
							formatData = replace(formatData,"$cname",compName);
						}
						if((formatData.indexOf("$ctype")) > -1){
							formatData = replace(formatData,"$ctype",compType);
						}
						if((formatData.indexOf("$prior")) > -1){
							formatData = replace(formatData,"$prior",priority);
						}
						// replace receives problemDescription even when it is null. What then
						// appears in the text depends on replace, an inherited helper.
						if((formatData.indexOf("$pdesc")) > -1){
							if(formatTag.equalsIgnoreCase("description")){
								// A comma-separated description becomes a bulleted list that
								// starts on a new line, but only in the description. The summary
								// keeps the raw text.
								if(problemDescription != null && problemDescription.indexOf(",") > -1){
									problemDescription = "\n "+getFormattedDescription(problemDescription);
								}else{
									problemDescription = getFormattedDescription(problemDescription);
								}
							}
							formatData = replace(formatData,"$pdesc",problemDescription);
						}
						if((formatData.indexOf("$layer")) > -1){
							formatData = replace(formatData,"$layer",layer);
						}
						if((formatData.indexOf("$starttime")) > -1){
							formatData = replace(formatData,"$starttime",startTime);
						}						
						// Writing to an existing key while iterating does not add a key, so the
						// iteration over the two seeded keys continues normally.
						formattedHt.put(formatTag, formatData);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch(Throwable t){
			
		}
		return formattedHt;
	}

	/**
	 * Splits on commas into lines of the form "- text.". For example, "disk full,cpu high" gives
	 * "- disk full.\n- cpu high.\n". Empty pieces are skipped, so "a,,b" gives two lines. Input
	 * without a comma, or null, is returned unchanged.
	 */
	private String getFormattedDescription(String problemDescription){
		String problemDescMails = problemDescription;
		try{
			if(problemDescription != null && problemDescription.indexOf(",") > -1){
					StringTokenizer problemDescTokens = new StringTokenizer (problemDescription,",");
					StringBuffer buffer = new StringBuffer();
					String tokenData = null;
					int i=1;
					if(problemDescTokens != null){
						while(problemDescTokens.hasMoreTokens()){
							tokenData = problemDescTokens.nextToken();
							buffer.append("- "+tokenData+".\n");
							i++;
						}
						// The trailing newline from the last bullet is kept.
						problemDescMails = buffer.toString(); 
					}
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch(Throwable t){
			
		}
		return problemDescMails;
	}//end of getFormattedDescription
	
	/*
	 *This method requests an OAuth access token from Sales Force using the password grant and keeps it for later requests.
	 * */
	public void getAccessToken() {
		
		/** If the stored access token and it's expiry date is not elapsed then need not request for new one **/
		if(new Date().getTime() - lastAccessTokenReceivedTime < tokenExpiryPeriod){
			// Reuse path: the check measures the age of the token, not its presence, so an empty
			// token from a failed fetch is also reused until the period elapses.
			if(isDetailedLoggingEnabled){
				sop("INFO : Going return existing access token is ---->"+"<hidden>"+" token_type---->"+token_type+" last access Token issued at---->"+ lastAccessTokenReceivedTime);
			}
			
			// Returning early skips creating a network client for the cached case.
			return;
		}
		/** If the stored access token and it's expiry date is elapsed then request a new access token **/
		Client client = null;
		Form form = null;
		try {
			
			// Form fields are sent URL-encoded, as the token endpoint expects for this grant. A
			// null username or password from configuration is passed to the form as is.
			form = new Form();
			form.param("client_id", consumer_key);
			form.param("client_secret", consumer_secret);
			form.param("grant_type", grant_type);
			form.param("username", sf_username);
			form.param("password", sf_password);
			
			boolean isHttps = false;
			// The token endpoint shares its base with the case endpoints, so one rest_url serves
			// both.
			String oAuthUrl = rest_url + "/services/oauth2/token";
			
			if(oAuthUrl != null && oAuthUrl.startsWith("https:")){
				isHttps = true;
			}
			client = createJerseyClient(isHttps);
			
			Invocation.Builder builder =  client
					.target(oAuthUrl)
					.request(MediaType.APPLICATION_JSON);
			
			builder.accept(MediaType.APPLICATION_JSON);
			
			Response response = builder.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE), Response.class);
			int serviceRespstatus = response.getStatus();
			// Any status other than 200 is thrown here and logged by the catch below, leaving the
			// cached token and timestamp untouched.
			if (serviceRespstatus != 200) {
				if(logEnabled){
					sop("ERROR: Failed to get access token Ticket ");
				}
				throw new RuntimeException("Failed : HTTP error code from Sales Force: "+ serviceRespstatus);
			}

			String output = "";
			JSONObject jSONObject = new JSONObject();
			output = response.readEntity(String.class);

			if (serviceRespstatus == 201 || serviceRespstatus == 200) {
				// Reads JSON values from the tokener until none remain; the last value read
				// becomes the parsed object.
				JSONTokener tokener = new JSONTokener(output);
				while (tokener.more()) {
					jSONObject = (JSONObject) tokener.nextValue();
				}
				if (jSONObject != null && !jSONObject.isEmpty()) {
					accessToken = (String) jSONObject.get("access_token");
					token_type = (String) jSONObject.get("token_type");
					// The timestamp is set only after a token has been parsed. A failed fetch
					// therefore does not extend the old token's life, and the next call tries
					// again.
					lastAccessTokenReceivedTime = new Date().getTime();
					
					if(isDetailedLoggingEnabled){
						sop("INFO : New Access token is ---->"+"<hidden>"+" token_type---->"+token_type+" New Access Token issued at---->"+ lastAccessTokenReceivedTime);
					}
				}
				
			} else if (serviceRespstatus == 401) {// un-authorized access..
				if(logEnabled){
					sop("ERROR : Failed to get access token . Response status---->"+serviceRespstatus);
				}
			} else if (serviceRespstatus == 407) {// proxy authentication//
													// required
				if(logEnabled){
					sop("ERROR : Failed to get access token . Response status---->"+serviceRespstatus);
				}
			} else {
				if(logEnabled){
					sop("ERROR : Failed to get access token . Response status---->"+serviceRespstatus);
				}
			}
		 } catch(Exception e){
			e.printStackTrace();
			if(logEnabled){
				sop("ERROR : Failed to get access token. "+e.getMessage());
			}
		 }catch(Throwable e){
			if(logEnabled){
				sop("ERROR : Failed to get access token . "+e.getMessage());
			}
			e.printStackTrace();
		}finally{
			// Closed in finally so that the connection is released even when the fetch throws.
			if(client != null){
				client.close();
			}
			form = null;
		}
	}// end of getAccessToken()
}
