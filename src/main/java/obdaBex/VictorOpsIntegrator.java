/*
 * Sends alert notifications as JSON POSTs to a configured REST endpoint, either opening a new
 * incident or updating an existing one. The constructor reads the endpoint, the title and
 * description templates, and two extra-field tables from the inherited configuration getters.
 * createTicket and updateTicket share one path: getFormattedData fills the `$` placeholders of
 * both templates from inputParams, the two field tables are merged into the JSON, and the body is
 * posted. A response other than HTTP 200 counts as failure. Errors are logged through sop when
 * logEnabled is set and then swallowed, and each method returns its result from a finally block.
 */
package obdaBex;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class VictorOpsIntegrator extends TTIntegrationWrapper {
	
	private String rest_url = "";
	private String summaryFormat = "";
	private String descriptionFormat = "";
	/**
	 * Used when no DescriptionFormat is configured; each `$` token is replaced in getFormattedData
	 * from a fixed slot of inputParams: `$prior` from 0, `$ctype` from 3, `$cname` from 4,
	 * `$layer` from 5, `$pdesc` from 6 and `$starttime` from 7.
	 */
	private String DefaultDescFormat = " Priority :$prior Component : $cname "
			+ " Component  Type : $ctype " + " Layer : $layer "
			+ " Start Time: $starttime " + " Description : $pdesc";
	private String DefaultTitleFormat = " $prior - $ctype / $cname - $pdesc";
	
	/**
	 * Filled once in updateInitParams from inherited getters; both tables are copied into every
	 * outgoing JSON body.
	 */
	private Hashtable additionalFields_ht = null;
	private Hashtable customPayloadFields_ht = null;
	
	/**
	 * Any failure while reading the configuration is logged and its stack trace printed, so the
	 * object is still built and keeps the empty or default values.
	 */
	public VictorOpsIntegrator(Hashtable ht) {
		super();
		try {
			updateInitParams(ht);
		} catch (Throwable t) {
			if (logEnabled)
				sop("Error: Exception in updateInitParams() method ");
			t.printStackTrace();
		}
	}

	public void updateInitParams(Hashtable ht) {
		if(ht != null) {
			// A missing key leaves the field null; getFormattedData treats null and empty
			// templates alike and falls back to the defaults.
			rest_url = (String) ht.get("rest_url");
			summaryFormat = (String) ht.get("TitleFormat");
			descriptionFormat = (String) ht.get("DescriptionFormat");
			additionalFields_ht = getAdditionalFields();
			customPayloadFields_ht = getCustomPayloadFields();
		}
	}

	/**
	 * Reads slots 0 and 3 to 6 before any try block, so an array shorter than seven elements or a
	 * non-String entry throws to the caller. Every later failure is swallowed, and the method then
	 * returns the empty string.
	 */
	public String createTicket(Object[] inputParams) throws Exception {
		String ticketNo = "";
		String priority = (String) inputParams[0];
		String problemType = (String) inputParams[3];
		String problemComponent = (String) inputParams[4];
		String problemLayer = (String) inputParams[5];
		String problemDesc = (String) inputParams[6];
		String message = "";
		String title = "";
		Object page = null;
		String url = "";
		Client client = null;
		Hashtable formatData_ht = null;
		try {
	
			// Only these three priorities open an incident; any other value, null included, is
			// logged as invalid and yields an empty ticket number.
			if(priority != null && (priority.equalsIgnoreCase("Critical") || priority.equalsIgnoreCase("Major") 
					|| priority.equalsIgnoreCase("Minor"))) { 
				
				formatData_ht = getFormattedData(inputParams);
				if(formatData_ht != null && !formatData_ht.isEmpty()){
					title = (String)formatData_ht.get("summary");
					message = (String)formatData_ht.get("description");
				}

				try {
					url = rest_url;
					JSONObject params_json = new JSONObject();
					params_json.put("entity_display_name", title);
					params_json.put("state_message", message);
					params_json.put("monitoring_tool", "eG Alerts");
					// Critical maps to CRITICAL and both Major and Minor map to WARNING, so the
					// service cannot tell those two apart.
					if(priority != null && priority.equalsIgnoreCase("Critical")) {
						params_json.put("message_type", "CRITICAL");
					}else {
						// Setting WARNING for both MAJOR and MINOR Severity Issue.
						params_json.put("message_type", "WARNING");
					}
					

					// Merged after the fixed keys, so a configured field with the same name
					// overwrites them; the custom payload fields are merged next and overwrite
					// both.
					if(additionalFields_ht != null) {
						if(params_json != null) {
							for(String key : (Set<String>) additionalFields_ht.keySet()) {
								params_json.put(key, additionalFields_ht.get(key));
							}
						}
					}
					
					if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()) {
						if(params_json != null) {
							for(String key : (Set<String>) customPayloadFields_ht.keySet()) {
								params_json.put(key, customPayloadFields_ht.get(key));
							}
						}
					}

					boolean disableSecurity = false;

					client = createJerseyClient(disableSecurity);
					WebTarget target = client.target(url);
					Invocation.Builder webBuilder = target.request(MediaType.APPLICATION_JSON);
					webBuilder.accept(MediaType.APPLICATION_JSON);
					Response response = webBuilder.post(Entity.entity(
							params_json.toString(), MediaType.APPLICATION_JSON),
							Response.class);

					// Only exactly 200 counts as success, so other 2xx codes are treated as
					// failures. The thrown exception is caught by the catch (Exception) below and
					// logged with the invalid-url message.
					if (response.getStatus() != 200) {
						if (logEnabled) {
							sop("ERROR: Failed to create Ticket... Details->  Priority: " + priority
										+ " Component Type: " + problemType + " Component Name: "
										+ problemComponent + " Layer: " + problemLayer
										+ " Problem Description: " + problemDesc);
						}
						throw new RuntimeException(
								"Failed : HTTP error code from VictorOps: "
										+ response.getStatus());
					} else {
						String output = response.readEntity(String.class);
						if(client != null)
							client.close();
						if (output != null && !output.equals("")) {

							// Assumes the body parses to a JSON object; a non-object body fails
							// the cast, and that failure is caught and logged below.
							JSONObject json = (JSONObject) JSONSerializer
									.toJSON(output);
							if(json != null && !json.isEmpty()) {
								if(json.containsKey("entity_id"))
									ticketNo = json.getString("entity_id");
							}
							// ticketNo stays empty when the response has no entity_id, so callers
							// receive an empty string even after HTTP 200.
							if (ticketNo != null && !ticketNo.equals("")) {
							
								if (logEnabled) {
									sop("INFO: Ticket has been created successfully... Details->"
											+ " Ticket Number: "
											+ ticketNo
											+ " Priority: "
											+ priority
											+ " Component Type: "
											+ problemType
											+ " Component Name: "
											+ problemComponent
											+ " Layer: "
											+ problemLayer
											+ " Problem Description: "
											+ problemDesc);
								}
							}
						}
					}
				} catch (Exception e) {

					if (logEnabled) {
						sop("Error: The given url " + url
								+ " is not valid please change it and try again or "
								+ e.getMessage());
					}
				} catch (Throwable allEx) {
					if (logEnabled){
						sop("ERROR: Failed to Create Ticket...Response Message : "
								+ allEx.getMessage());
					}
				}
			}else {
				try{
					throw new IllegalArgumentException("Invalid Priority for VictorOps Alert Incident :" + priority + " priority");
				}catch(IllegalArgumentException iae){
					if(logEnabled)
						sop("ERROR: Exception in createTicket() method :  "+iae.getMessage());
				}
			}			
		} catch (Throwable t) {
			if (logEnabled)
				sop("ERROR: Exception in createTicket() method");
			t.printStackTrace();
		} finally {
			if(client != null)
				client.close();
			client = null;
			// Returning from finally discards any pending exception, so nothing thrown inside the
			// try ever reaches the caller.
			return ticketNo;
		}
	}

	/**
	 * The incident is addressed by passing ticketNo as entity_id. Unlike createTicket, any
	 * non-empty priority is accepted here.
	 */
	public boolean updateTicket(String ticketNo, Object inputParams[])
			throws Exception {
		boolean result = false;
		Client client = null;
		String priority = (String) inputParams[0];
		String problemType = (String) inputParams[3];
		String problemComponent = (String) inputParams[4];
		String problemLayer = (String) inputParams[5];
		String problemDesc = (String) inputParams[6];
		String message = "";
		String title = "";
		Hashtable formatData_ht = null;

		try {
			formatData_ht = getFormattedData(inputParams);
			if(formatData_ht != null && !formatData_ht.isEmpty()){
				title = (String)formatData_ht.get("summary");
				message = (String)formatData_ht.get("description");
			}
			Object page = null;
			String url = "";

			if (priority != null && !priority.equals("")) {
				try {

					url = rest_url;
					JSONObject params_json = new JSONObject();
					params_json.put("entity_display_name", title);
					params_json.put("state_message", message);
					// Set before the extra fields are merged, so a configured field named
					// entity_id would replace the ticket number.
					params_json.put("entity_id", ticketNo);
					params_json.put("monitoring_tool", "eG Alerts");
					// A normal priority posts RECOVERY, Critical posts CRITICAL, and every other
					// value, Major and Minor included, posts WARNING.
					if(priority != null && priority.equalsIgnoreCase("normal")) {
						params_json.put("message_type", "RECOVERY");
					} else if(priority != null && priority.equalsIgnoreCase("Critical")) {
						params_json.put("message_type", "CRITICAL");
					} else {
						params_json.put("message_type", "WARNING");
					}
					

					if(additionalFields_ht != null) {
						if(params_json != null) {
							for(String key : (Set<String>) additionalFields_ht.keySet()) {
								params_json.put(key, additionalFields_ht.get(key));
							}
						}
					}

					if(customPayloadFields_ht != null && !customPayloadFields_ht.isEmpty()) {
						if(params_json != null) {
							for(String key : (Set<String>) customPayloadFields_ht.keySet()) {
								params_json.put(key, customPayloadFields_ht.get(key));
							}
						}
					}

					boolean disableSecurity = false;

					client = createJerseyClient(disableSecurity);
					WebTarget target = client.target(url);
					Invocation.Builder webBuilder = target.request(MediaType.APPLICATION_JSON);
					webBuilder.accept(MediaType.APPLICATION_JSON);
					Response response = webBuilder.post(Entity.entity(
							params_json.toString(), MediaType.APPLICATION_JSON),
							Response.class);

					if (response.getStatus() != 200) {
						if (logEnabled) {
							sop("ERROR: Failed to update Ticket... Details->  Priority: " + priority
										+ " Component Type: " + problemType + " Component Name: "
										+ problemComponent + " Layer: " + problemLayer
										+ " Problem Description: " + problemDesc);
						}
						throw new RuntimeException(
								"Failed : HTTP error code from VictorOps: "
										+ response.getStatus());
					} else {
						String output = response.readEntity(String.class);
						
						// result becomes true only when the 200 response also carries a non-empty
						// body.
						if (output != null && !output.equals("")) {
							if (logEnabled) {
								sop("INFO: Ticket has been updated successfully... Details->"
										+ " Ticket Number: "
										+ ticketNo
										+ " Priority: "
										+ priority
										+ " Component Type: "
										+ problemType
										+ " Component Name: "
										+ problemComponent
										+ " Layer: "
										+ problemLayer
										+ " Problem Description: "
										+ problemDesc);
							}
							result = true;
						}
						if(client != null)
							client.close();
						
					}
				} catch (Exception e) {
					if (logEnabled) {
						sop("Error: The given url " + url
								+ " is not valid please change it and try again or "
								+ e.getMessage());
					}
				} catch (Throwable allEx) {
					if (logEnabled)
						sop("ERROR: Failed to Update Ticket...Response Message : "
								+ allEx.getMessage());
				}

			}
		}catch (Throwable t) {
			if (logEnabled)
				sop("Error: Exception in updateTicket() method ");
			t.printStackTrace();
		} finally {
			if(client != null)
				client.close();
			client = null;
			// As in createTicket, the return in finally means only the parameter reads above the
			// try can throw; all other failures end as false.
			return result;
		}
	}

	/**
	 * Returns a table with a summary key and a description key holding the finished title and
	 * message. It reads inputParams slot 7, so the array needs at least eight elements.
	 */
	private Hashtable getFormattedData(Object inputParams[]) {
		String messageBody = "";
		Hashtable formatData_ht = null;
		String priorityCode = (String) inputParams[0];
		String problemDesc = (String) inputParams[6];
		String problemType = (String) inputParams[3];
		String problemComponent = (String) inputParams[4];
		String problemLayer = (String) inputParams[5];
		String problemDate = (String) inputParams[7];
		try {
			formatData_ht = new Hashtable();
			if (descriptionFormat != null && !descriptionFormat.equals("")) {
				formatData_ht.put("description", descriptionFormat);
			} else {
				formatData_ht.put("description", DefaultDescFormat);
			}
			if (summaryFormat != null && !summaryFormat.equals("")) {
				formatData_ht.put("summary", summaryFormat);
			} else {
				formatData_ht.put("summary", DefaultTitleFormat);
			}
			if (formatData_ht != null && !formatData_ht.isEmpty()) {
				Enumeration keys = formatData_ht.keys();
				// Hashtable enumeration order is not fixed. The newline suffixes added for
				// description stay in these local variables, so they also appear in the summary
				// when description happens to be enumerated first.
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String value = (String) formatData_ht.get(key);
					if (key != null && value != null) {
						if (key.equalsIgnoreCase("description")) {
							// String concatenation turns a null slot into the text "null" followed
							// by a newline, so a missing value never fails the replace calls.
							priorityCode = priorityCode + "\n";
							problemType = problemType + "\n";
							problemComponent = problemComponent + "\n";
							problemLayer = problemLayer + "\n";
							problemDate = problemDate + "\n";
						}
						
						if (value.indexOf("$cname") > -1)
							value = replace(value, "$cname", problemComponent);
						if (value.indexOf("$ctype") > -1)
							value = replace(value, "$ctype", problemType);
						if (value.indexOf("$prior") > -1)
							value = replace(value, "$prior", priorityCode);
						if (value.indexOf("$pdesc") > -1) {
							if (key.equalsIgnoreCase("description")) {
								// A comma-separated description becomes a bullet list that starts
								// on its own line; for example "CPU high,Disk full" becomes "\n -
								// CPU high.\n- Disk full.\n".
								if (problemDesc != null
										&& problemDesc.indexOf(",") > -1) {
									problemDesc = "\n "
											+ getFormattedDescription(problemDesc);
								} else {
									problemDesc = getFormattedDescription(problemDesc);
								}
							}
							value = replace(value, "$pdesc", problemDesc);
						}
						if (value.indexOf("$layer") > -1)
							value = replace(value, "$layer", problemLayer);
						if (value.indexOf("$starttime") > -1)
							value = replace(value, "$starttime", problemDate);
						// Overwrites the value for a key that is already present, so no entry is
						// added while the enumeration runs.
						formatData_ht.put(key, value);

					}

				}
			}
			
		} catch (Exception e) {
			// On failure the partly filled table is still returned, and the callers then use
			// whatever keys it holds.
			e.printStackTrace();
		} finally {
			return formatData_ht;
		}
	}
	
	/**
	 * Returns null unchanged and returns text without commas as it is. Otherwise each
	 * comma-separated token becomes one "- token." line.
	 */
	private String getFormattedDescription(String desc) {
		String value = desc;
		try {
			if (desc != null && desc.indexOf(",") > -1) {
				// StringTokenizer skips empty tokens, so "a,,b" yields only two lines.
				StringTokenizer st = new StringTokenizer(desc, ",");
				StringBuffer sb = new StringBuffer();
				int i = 1;
				if (st != null) {
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						sb.append("- " + token + ".\n");
						i++;
					}
					value = sb.toString();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return value;
		}

	}
}
