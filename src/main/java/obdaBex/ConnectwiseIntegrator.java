/*
 * Turns alarm records into tickets on a REST ticketing API and keeps them in step. createTicket
 * POSTs a JSON ticket built by getCreateTicketData and, once the reply carries an id, updateNotes
 * POSTs a note holding the full description plus a drill-down link. updateTicket PATCHes a JSON
 * Patch array that either refreshes status, priority, type and summary or, for a "normal"
 * priority, sets the resolved status. Settings arrive through updateInitParams, which runs
 * extractStatus and extractType on the mapping strings. The zone field is shared state: each
 * create or update call overwrites it from the record, and the formatters read it afterwards.
 */
package obdaBex;

import com.eg.EgInstallInfo;
import com.eg.EgMappingInfo;
import com.eg.EgSSL;
import com.eg.EgSpecsInfo;
import com.eg.EgTablesInfo;
import com.eg.EgURLEncoder;
import com.eg.IniFile;
import com.eg.MyHostnameVerifier;
import com.eg.MyX509TrustManager;
import com.egurkha.ini.IniUI;
import com.egurkha.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Alarm records are Object arrays read by position: 0 priority, 1 zone, 2 service, 3 component
 * type, 4 component name, 5 layer, 6 problem text, 7 start time, 8 the value used for $user, 11
 * comma-separated test entries, 12 host name and 13 the profile sent as the link's layer
 * parameter. getFormattedData, addDrillDown and the request methods all rely on this layout.
 */
public class ConnectwiseIntegrator extends TTIntegrationWrapper {

	/**
	 * Templates for the note description and the ticket summary. getFormattedData replaces $cname,
	 * $ctype, $prior, $pdesc, $layer, $starttime, $service, $zone, $user, $test and $info in them,
	 * and an empty template yields an empty text.
	 */
	private String DescriptionFormat = "";
	private String SummaryFormat = "";
	private String apiUrl = "";
	private String publicKey = "";
	private String privateKey = "";
	private String boardName = "";
	/**
	 * Filled by extractStatus. newStatusName goes into created and updated tickets, and
	 * closedStatusName goes into the resolve patch. An empty value or the literal "$name" means
	 * the status entry is left out.
	 */
	private String closedStatusName = "";
	private String newStatusName = "";
	/**
	 * Type names chosen by record priority, filled by extractType. An empty value or "$name"
	 * leaves the type out of the request.
	 */
	private String criticalTypeName = "";
	private String majorTypeName = "";
	private String minorTypeName = "";
	/**
	 * Priority id and name sent for Critical, Major and Minor records. They come straight from
	 * init params, so an absent key leaves them null.
	 */
	private String criticalPriorityId = "";
	private String majorPriorityId = "";
	private String minorPriorityId = "";
	private String criticalPriorityName = "";
	private String majorPriorityName = "";
	private String minorPriorityName = "";
	/**
	 * Compared case-insensitively with "true". When set and logging is on, request bodies and the
	 * status codes and bodies of failed replies are logged as well.
	 */
	private String enableDetailedLog = "";
	private String mgrUserName = "";
	private String mgrPassword = "";
	/**
	 * Overwritten from record index 1 at the start of createTicket and updateTicket. It is then
	 * read by getFormattedData for $zone and by getCreateTicketData as the company name and
	 * identifier, so it must be set before those run.
	 */
	private String zone = "";
	/**
	 * sout answers isTestExternal for the link builder. tablesFile maps a "test:key" string and
	 * language to the alert text shown in lists.
	 */
	private EgSpecsInfo sout = new EgSpecsInfo("manager");
	private EgTablesInfo tablesFile = new EgTablesInfo("manager");
	private EgMappingInfo mappingFile = null;
	/**
	 * Base address read from eg_db.ini in the constructor and put in front of the drill-down link.
	 */
	private String managerUrl = "";
	private String thisLanguage = "";
	/**
	 * Used for the connection request, connect and socket timeouts. It is 30 seconds unless
	 * timeoutVal overrides it in updateInitParams.
	 */
	private int CONNECTION_TIMEOUT_MS = 30000;
	private Gson gson = null;
	/**
	 * Upper bound on summary length, set from summaryLength. A longer summary is cut to
	 * MAX_DESC_SIZE - 4 characters plus "...", so a bound of 100 gives 99 characters.
	 */
	private int MAX_DESC_SIZE = 100;

	/**
	 * Resets the mapping fields, reads ManagerUrl from the manager's eg_db.ini, takes the default
	 * UI language for the mapping lookups and builds a pretty-printing Gson before applying
	 * initParams. Any Throwable is caught and logged, so a failure partway leaves the remaining
	 * fields at their declared values and the object is still returned.
	 */
	public ConnectwiseIntegrator(Hashtable initParams) {
		try {
			boardName = "";
			closedStatusName = "";
			newStatusName = "";
			criticalTypeName = "";
			majorTypeName = "";
			minorTypeName = "";
			criticalPriorityId = "";
			majorPriorityId = "";
			minorPriorityId = "";
			criticalPriorityName = "";
			majorPriorityName = "";
			minorPriorityName = "";
			// The string "false" keeps the later equalsIgnoreCase checks from dereferencing null
			// when no enableDetailedLog param is given.
			enableDetailedLog = "false";
			mgrUserName = "";
			mgrPassword = "";
			zone = "";
			String strIniFile = EgInstallInfo.getInstallDir() + "/manager/config/";
			IniFile ini1 = new IniFile(strIniFile + "eg_db.ini");
			managerUrl = ini1.getValue("DB_PROPERTIES", "ManagerUrl");
			thisLanguage = IniUI.getInstance().getDefaultLanguage();
			mappingFile = new EgMappingInfo(thisLanguage);
			gson = new GsonBuilder().setPrettyPrinting().create();

			updateInitParams(initParams);
		} catch (Throwable e) {
			if (logEnabled)
				sop("Error: Exception in updateInitParams() method -ConnectwiseIntegrator.java ");
			e.printStackTrace();
		}
	}

	/**
	 * Copies settings from the map, and a null map changes nothing. The two format templates keep
	 * their previous value when their key is absent. On every call, apiUrl, both keys, the
	 * priority ids and names and the manager credentials are replaced by whatever get returns,
	 * null included. The status and type strings are parsed into the status and type name fields.
	 */
	@Override
	public void updateInitParams(Hashtable initParams) {

		if (initParams != null) {
			this.enableDetailedLog = (String) initParams.getOrDefault("enableDetailedLog", enableDetailedLog);
			if (initParams.get("DescriptionFormat") != null) {
				this.DescriptionFormat = (String) initParams.get("DescriptionFormat");
			}
			if (initParams.get("SummaryFormat") != null) {
				this.SummaryFormat = (String) initParams.get("SummaryFormat");
			}
			this.apiUrl = (String) initParams.get("apiUrl");
			this.publicKey = (String) initParams.get("publicKey");

			this.privateKey = (String) initParams.get("privateKey");

			String strSts = (String) initParams.get("status");
			extractStatus(strSts);
			strSts = (String) initParams.get("type");
			extractType(strSts);
			this.criticalPriorityId = (String) initParams.get("criticalPriorityId");
			this.majorPriorityId = (String) initParams.get("majorPriorityId");
			this.minorPriorityId = (String) initParams.get("minorPriorityId");
			this.criticalPriorityName = (String) initParams.get("criticalPriorityName");
			this.majorPriorityName = (String) initParams.get("majorPriorityName");
			this.minorPriorityName = (String) initParams.get("minorPriorityName");
			String strValue = (String) initParams.get("summaryLength");
			// A non-numeric summaryLength is printed and ignored, so "abc" keeps the previous
			// limit, such as 100.
			if (initParams.get("summaryLength") != null) {
				try {
					MAX_DESC_SIZE = Integer.parseInt((String) initParams.get("summaryLength"));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			this.mgrUserName = (String) initParams.get("eGManagerConnectwiseUserName");
			this.mgrPassword = (String) initParams.get("eGManagerConnectwisePassword");

			// timeoutVal, inherited from TTIntegrationWrapper, is read as seconds: "45" becomes
			// 45000 ms. An empty or non-numeric value keeps the current timeout.
			if (timeoutVal != null && !timeoutVal.equals("")) {
				try {
					int timeout = Integer.parseInt(timeoutVal);
					CONNECTION_TIMEOUT_MS = timeout * 1000;
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Parses "Name:NewTicket#Name:ResolvedTicket" into newStatusName and closedStatusName. A
	 * string with no '#' after its first character is rejected whole, so a single entry is not
	 * accepted. The role is matched case-insensitively, other roles are ignored, and a later part
	 * with the same role wins. For example, "Open:NewTicket#Done:ResolvedTicket" sets "Open" and
	 * "Done". A part without ':' past its first character is warned about and skipped, and the
	 * rest are still read.
	 */
	public void extractStatus(String strSts) {
		if (StringUtils.isNull(strSts)) {
			if (logEnabled)
				sop("Error: Ticket Status Configuration is empty");
			return;
		}
		if (strSts.indexOf("#") > 0) {
			StringTokenizer st = new StringTokenizer(strSts, "#");
			String s = "";
			List sList = new ArrayList();
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				if (s.indexOf(":") > 0) {
					StringTokenizer st1 = new StringTokenizer(s, ":");
					List statusUnit = new ArrayList();
					while (st1.hasMoreTokens()) {
						statusUnit.add(st1.nextToken());
					}
					// A part with three tokens, as in "A:B:NewTicket", fails the size check and is
					// dropped without a warning.
					if (!statusUnit.isEmpty() && statusUnit.size() == 2) {
						if (statusUnit.get(1).toString().equalsIgnoreCase("NewTicket")) {
							newStatusName = statusUnit.get(0).toString();
						} else if (statusUnit.get(1).toString().equalsIgnoreCase("ResolvedTicket")) {
							closedStatusName = statusUnit.get(0).toString();
						}
					}
				} else {
					if (logEnabled)
						sop("Warning: Ticket Status Configuration is invalid. It must be in this format(status=$Name:NewTicket#"
								+ "$Name:ResolvedTicket)");
					continue;
				}
			}

		} else {
			if (logEnabled)
				sop("Warning: Ticket Status Configuration is invalid. It must be in this format(status=$Name:NewTicket#"
						+ "$Name:ResolvedTicket)");
			return;
		}
	}

	/**
	 * Uses the same parsing as extractStatus, keyed on critical, major and minor.
	 * "Incident:Critical#Problem:Major#Request:Minor" sets the three type names, which
	 * getCreateTicketData and getUpdateTicketData pick by record priority.
	 */
	public void extractType(String strType) {
		if (StringUtils.isNull(strType)) {
			if (logEnabled)
				sop("Warning: Ticket Type Options Configuration is empty");
			return;
		}
		if (strType.indexOf("#") > 0) {
			StringTokenizer st = new StringTokenizer(strType, "#");
			String s = "";
			List sList = new ArrayList();
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				if (s.indexOf(":") > 0) {
					StringTokenizer st1 = new StringTokenizer(s, ":");
					List statusUnit = new ArrayList();
					while (st1.hasMoreTokens()) {
						statusUnit.add(st1.nextToken());
					}
					if (!statusUnit.isEmpty() && statusUnit.size() == 2) {
						if (statusUnit.get(1).toString().equalsIgnoreCase("critical")) {
							criticalTypeName = statusUnit.get(0).toString();
						} else if (statusUnit.get(1).toString().equalsIgnoreCase("major")) {
							majorTypeName = statusUnit.get(0).toString();
						} else if (statusUnit.get(1).toString().equalsIgnoreCase("minor")) {
							minorTypeName = statusUnit.get(0).toString();
						}
					}
				} else {
					if (logEnabled)
						sop("Warning: Ticket Type Options Configuration is invalid. It must be in this format(type=$Name:Critical#"
								+ "$Name:Major#$Name:Minor)");
					continue;
				}
			}

		} else {
			if (logEnabled)
				sop("Warning: Ticket Type Options Configuration is invalid. It must be in this format(type=$Name:Critical#"
						+ "$Name:Major#$Name:Minor)");
			return;
		}
	}

	/**
	 * function to create a ticket in Connectwise; failures are logged
	 */
	@Override
	public String createTicket(Object[] data) throws Exception {

		// Returns the new ticket id as text, or "" whenever the zone check, the request or the
		// response fails. No exception escapes, because Throwable is caught below.
		String ticketNO = "";
		String apikey = "";
		String password = "";
		String strResponse = "";
		String summaryFormat = "";
		String descriptionFormat = "";
		String chkAlerts = "";
		String uname = mgrUserName;
		JSONObject jObj = new JSONObject();
		String mgrURL = "";
		String mgrUiUrl = "";
		try {
			// Sets the shared zone before getFormattedData below, so $zone and the company in the
			// request body come from this record.
			zone = (String) data[1];
			String componentName = "";
			String serviceName = "";
			String componentType = "";
			String priority = "";
			String problemDesc = "";
			String layer = "";
			priority = (String) data[0];
			componentType = (String) data[3];
			componentName = (String) data[4];
			layer = (String) data[5];
			// An empty or literal "null" layer is shown as " -". This local only feeds log lines,
			// and the record keeps its value.
			if (layer != null && (layer.equals("") || layer.equalsIgnoreCase("null"))) {
				layer = " -";
			}
			serviceName = "";
			// This summary text is used only in log messages, and the request body builds its own
			// copy.
			String strTemp = getFormattedData(data, false);

			// A zone holding a comma, such as "East,West", or an empty zone stops the call before
			// any request and returns "".
			if (!StringUtils.isNull(zone)) {
				if (zone.indexOf(",") > -1) {
					if (logEnabled)
						sop("Error: Multiple Zones associated with component | Details->   Zone: " + zone + "Priority: "
								+ priority + " Component Type: " + componentType + " Component Name: " + componentName
								+ " Layer: " + layer + " Problem Description: " + strTemp);
					return ticketNO;
				}

			} else {
				if (logEnabled)
					sop("Error: Zone not associated with component | Details->   Priority: " + priority
							+ " Component Type: " + componentType + " Component Name: " + componentName + " Layer: "
							+ layer + " Problem Description: " + strTemp);
				return ticketNO;
			}

			String protocol = "https";
			String uri = this.apiUrl;
			if (uri != null && uri.indexOf(":") > 0 && uri.length() > (uri.indexOf(":") + 3)) {
				protocol = uri.substring(0, uri.indexOf(":"));
			}
			if (protocol != null && protocol.equalsIgnoreCase("https")) {
				doTheSSL();
			}
			HttpClient client = HttpClientBuilder.create().build();
			try {
				apikey = publicKey;
				password = privateKey;
				// Basic credentials are the Base64 of "publicKey:privateKey" in US-ASCII. Keys
				// "pub" and "priv" give the header "Basic cHViOnByaXY=".
				byte[] encodedBytes = Base64.encodeBase64((publicKey + ":" + privateKey).getBytes(Charset.forName("US-ASCII")));
				String encodedHeader = "Basic " + new String(encodedBytes);
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS)
						.setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
				HttpPost httpPost = new HttpPost(apiUrl);
				httpPost.setHeader("Authorization", encodedHeader);
				httpPost.setConfig(requestConfig);
				HttpResponse response = null;
				StringEntity params = null;
				String inputJson = null;
				// With detailed logging on, getCreateTicketData runs twice: once for the
				// pretty-printed log copy and once for the body. Both see the same state, so they
				// match.
				if (logEnabled) {
					if (enableDetailedLog.equalsIgnoreCase("true")) {
						sop("JSON Data Sent:\n" + gson.toJson(JSONObject.fromObject(getCreateTicketData(data))));
					}

				}

				params = new StringEntity(getCreateTicketData(data));
				params.setContentType("application/json");
				httpPost.setEntity(params);
				response = client.execute(httpPost);
				int status = response.getStatusLine().getStatusCode();
				strResponse = getResponseData(response);
				// Only 200 and 201 count. The body is parsed only when it starts with '{';
				// otherwise jObj stays empty, has no id, and the failure branch logs it.
				if (status == 201 || status == 200) {
					if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
						jObj = JSONObject.fromObject(strResponse);
					}

					if (jObj.get("id") != null) {
						ticketNO = jObj.get("id").toString();
						// The note is posted on the same client before the finally block shuts it
						// down. Its outcome is logged by updateNotes and does not change the
						// returned ticket number.
						boolean updatenotes = updateNotes(ticketNO, data, client);
						if (logEnabled)
							sop("INFO: Ticket has been created successfully...Details-> Ticket Number: " + ticketNO
									+ " Priority: " + priority + " Component Type: " + componentType
									+ " Component Name: " + componentName + " Layer: " + layer + " Problem Description: "
									+ strTemp);
					} else {
						if (logEnabled)
							sop("Error: Failed to create Ticket...|API URL: " + apiUrl + " Details-> Priority: "
									+ priority + " Component Type: " + componentType + " Component Name: "
									+ componentName + " Layer: " + layer + " Problem Description: " + strTemp);
					}
				} else {
					// An error body that is JSON is reparsed and pretty-printed for the detailed
					// log; otherwise the still-empty jObj is rendered in its place.
					if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
						jObj = JSONObject.fromObject(strResponse);
					}
					if (jObj != null)
						strResponse = gson.toJson(jObj);
					if (logEnabled) {
						sop("Error: Failed to create Ticket...|API URL: " + apiUrl + " Details-> Priority: " + priority
								+ " Component Type: " + componentType + " Component Name: " + componentName + " Layer: "
								+ layer + " Problem Description: " + strTemp);
						if (enableDetailedLog.equalsIgnoreCase("true")) {
							sop("Status Code:" + status + "\n");
							sop("Response:\n" + strResponse);
						}

					}
				}
			} catch (Exception e) {
				if (logEnabled)
					sop("ERROR:  Exception in createTicket()  method : " + e);
			} finally {
				// Shutting the connection manager down releases this call's connections. A new
				// client is built per call, so nothing is reused across tickets.
				client.getConnectionManager().shutdown();
			}

		} catch (Throwable t) {
			if (logEnabled)
				sop("ERROR:  Exception in createTicket()  method -ConnectwiseIntegrator ");
			t.printStackTrace();
		}
		return ticketNO;
	}

	/**
	 * function to update a ticket in Connectwise; a "normal" priority resolves
	 * the ticket, failures are logged
	 */
	@Override
	public boolean updateTicket(String TicketID, Object[] ticketData) throws Exception {

		// Returns true only when the PATCH gets 200 or 201 with an id in the JSON reply. Zone
		// problems, other status codes and exceptions return false.
		boolean ticketUpdated = false;
		String apikey = "";
		String password = "";
		String strResponse = "";
		String summaryFormat = "";
		String descriptionFormat = "";
		String chkAlerts = "";
		String uname = mgrUserName;
		JSONObject jObj = new JSONObject();
		String mgrURL = "";
		String mgrUiUrl = "";
		try {
			// As in createTicket, the shared zone is replaced first, so the summary built by
			// getUpdateTicketData uses this record's zone.
			zone = (String) ticketData[1];
			String componentName = "";
			String serviceName = "";
			String componentType = "";
			String priority = "";
			String problemDesc = "";
			String layer = "";
			priority = (String) ticketData[0];
			layer = (String) ticketData[5];
			if (layer != null && (layer.equals("") || layer.equalsIgnoreCase("null"))) {
				layer = " -";
			}
			componentType = (String) ticketData[3];
			componentName = (String) ticketData[4];
			serviceName = "";
			String strTemp = getFormattedData(ticketData, false);

			if (!StringUtils.isNull(zone)) {

				if (zone.indexOf(",") > -1) {
					if (logEnabled)
						sop("Error: Multiple Zones associated with component | Details->   Zone: " + zone + "Priority: "
								+ priority + " Component Type: " + componentType + " Component Name: " + componentName
								+ " Layer: " + layer + " Problem Description: " + strTemp);
					return ticketUpdated;
				}

			} else {
				if (logEnabled)
					sop("Error: Zone not associated with component | Details->   Priority: " + priority
							+ " Component Type: " + componentType + " Component Name: " + componentName + " Layer: "
							+ layer + " Problem Description: " + strTemp);
				return ticketUpdated;
			}

			// The ticket is addressed as apiUrl + "/" + TicketID, so a base of "base" and an id of
			// "42" give "base/42". The scheme test below runs on this full address.
			String uri = this.apiUrl + "/" + TicketID;
			String protocol = "https";
			HttpResponse httpMResponse = null;
			StringEntity params = null;
			String inputJson = "";
			if (uri != null && uri.indexOf(":") > 0 && uri.length() > (uri.indexOf(":") + 3)) {
				protocol = uri.substring(0, uri.indexOf(":"));
			}
			if (protocol != null && protocol.equalsIgnoreCase("https")) {
				doTheSSL();
			}
			HttpClient client = HttpClientBuilder.create().build();
			try {
				apikey = publicKey;
				password = privateKey;
				byte[] encodedBytes = Base64.encodeBase64((publicKey + ":" + privateKey).getBytes(Charset.forName("US-ASCII")));
				String encodedHeader = "Basic " + new String(encodedBytes);

				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS)
						.setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
				HttpPatch patchReq = new HttpPatch(uri);
				patchReq.setHeader("Authorization", encodedHeader);
				patchReq.setConfig(requestConfig);
				httpMResponse = null;
				params = null;
				inputJson = null;
				// The condition reduces to this: an empty priority, or anything but "normal" in
				// any case, sends the refresh patch, and "normal" sends the resolve patch. "Major"
				// patches status, priority, type and summary. "NORMAL" patches only the status to
				// closedStatusName, or sends "[]" when that name is unset.
				if (StringUtils.isNull(priority)
						|| (!StringUtils.isNull(priority) && !priority.equalsIgnoreCase("normal"))) {
					if (logEnabled) {
						if (enableDetailedLog.equalsIgnoreCase("true")) {
							sop("JSON Data Sent:\n" + getUpdateTicketData(ticketData));
						}

					}
					params = new StringEntity(getUpdateTicketData(ticketData));
				} else {
					if (logEnabled) {
						if (enableDetailedLog.equalsIgnoreCase("true")) {
							sop("JSON Data Sent:\n" + getResolveTicketData());
						}

					}
					params = new StringEntity(getResolveTicketData());
				}
				params.setContentType("application/json");
				patchReq.setEntity(params);
				httpMResponse = client.execute(patchReq);
				int status = httpMResponse.getStatusLine().getStatusCode();
				strResponse = getResponseData(httpMResponse);
				if (status == 201 || status == 200) {

					if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
						jObj = JSONObject.fromObject(strResponse);
					}

					if (jObj.get("id") != null) {
						ticketUpdated = true;
						// The note is added after both kinds of patch, so a resolved ticket also
						// gets the description and link.
						boolean updatenotes = updateNotes(TicketID, ticketData, client);
						if (logEnabled)
							sop("INFO: Ticket has been updated successfully...Details-> Ticket Number: " + TicketID
									+ " Priority: " + priority + " Component Type: " + componentType
									+ " Component Name: " + componentName + " Layer: " + layer + " Problem Description: "
									+ strTemp);
					} else {
						if (logEnabled)
							sop("Error: Failed to update Ticket...|API URL: " + uri + " Details->Ticket Number: "
									+ TicketID + " Priority: " + priority + " Component Type: " + componentType
									+ " Component Name: " + componentName + " Layer: " + layer + " Problem Description: "
									+ strTemp);
					}
				} else {
					if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
						jObj = JSONObject.fromObject(strResponse);
					}
					if (jObj != null)
						strResponse = gson.toJson(jObj);
					if (logEnabled) {
						sop("Error: Failed to update Ticket...|API URL: " + uri + " Details-> Ticket Number: "
								+ TicketID + "  Priority: " + priority + " Component Type: " + componentType
								+ " Component Name: " + componentName + " Layer: " + layer + " Problem Description: "
								+ strTemp);
						if (enableDetailedLog.equalsIgnoreCase("true")) {
							sop("Status Code:" + status + "\n");
							sop("Response:\n" + strResponse);
						}

					}
				}
			} catch (Exception e) {
				if (logEnabled) {
					sop("ERROR: Exception in UpdateTicket()  method: " + e);
				}
			} finally {
				client.getConnectionManager().shutdown();
			}

		} catch (Throwable t) {
			if (logEnabled)
				sop("ERROR: Exception in UpdateTicket()  method -ConnectwiseIntegrator.java ");
			t.printStackTrace();
		}
		return ticketUpdated;
	}

	/**
	 * Reads the body of the response into a single string.
	 */
	private String getResponseData(HttpResponse httpMResponse) {

		// Lines are joined with no separator, so a multi-line body loses its line breaks, and
		// bytes are decoded with the platform default charset. On any exception, including a reply
		// without an entity, the text read so far is returned, possibly "", which callers treat as
		// an empty reply.
		StringBuffer result = new StringBuffer();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(httpMResponse.getEntity().getContent()));
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			rd.close();
		} catch (Exception e) {
			if (logEnabled)
				sop("ERROR: Exception in getResponseData()  method -ConnectwiseIntegrator.java-->" + e);
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * function to add drill down link for the generated incident
	 */
	private String addDrillDown(String addinfo, Object[] Alarmdata) {

		String priority = "";
		String summary = "";
		String description = "";
		String inputline[] = new String[8];
		String startHour = "";
		startHour = (String) Alarmdata[7];

		// Test entries are comma-separated, and each needs at least five '|' fields. The entry
		// "a|b|c|d|e" puts a in slot 3, b in 5, c in 4 and e in 7, skipping d. Every qualifying
		// entry overwrites the same slots, so the link describes the last one, and shorter entries
		// are skipped.
		String testEntries = (String) Alarmdata[11];
		StringTokenizer st3 = new StringTokenizer(testEntries, ",");
		while (st3.hasMoreTokens()) {

			String tokenizerItem = st3.nextToken();
			StringTokenizer st = new StringTokenizer(tokenizerItem, "|");
			if (st.countTokens() < 5)
				continue;
			inputline[3] = st.nextToken();
			inputline[5] = st.nextToken();
			inputline[4] = st.nextToken();
			st.nextToken();
			inputline[7] = st.nextToken();
		}
		// Slots 0, 1, 2 and 6 take the component name, host, layer profile and priority, in the
		// layout getLayerModelURL reads.
		inputline[0] = (String) Alarmdata[4];
		inputline[1] = (String) Alarmdata[12];
		inputline[2] = (String) Alarmdata[13];
		inputline[6] = (String) Alarmdata[0];
		String layermodelurl = getLayerModelURL(inputline);
		// The link is put in front of the description, separated by " \n ".
		return "eG Layer Model URL: " + layermodelurl + " \n " + addinfo;
	}

	/**
	 * function to form the layer model url for the generated incident
	 */
	public String getLayerModelURL(String inputline[]) {

		String priority = "";
		String summary = "";
		String description = "";
		String url = "";
		String startHours = "";
		try {
			String measure = "";
			String msgalert = "";
			String adaptername = "";
			String test = "";
			try {
				// Any Throwable, such as a null priority or a too-short array, is caught, and ""
				// is returned.
				adaptername = inputline[0];
				measure = inputline[3];
				test = inputline[4];
				msgalert = inputline[5];
				String pwd = ""; // the link is stored in the ticket: no password, the manager asks for it
				String hostName = inputline[1];
				String profileName = inputline[2];
				// Priority words are mapped case-insensitively: Critical to HIGH, Major to
				// INTERMEDIATE, minor to LOW and normal to NORMAL. Any other value passes through
				// unchanged.
				priority = inputline[6];
				if (priority.equalsIgnoreCase("Critical"))
					priority = "HIGH";
				if (priority.equalsIgnoreCase("Major"))
					priority = "INTERMEDIATE";
				if (priority.equalsIgnoreCase("minor"))
					priority = "LOW";
				if (priority.equalsIgnoreCase("normal"))
					priority = "NORMAL";
				startHours = inputline[7];
				boolean isExternal = sout.isTestExternal(test);
				// escape characters that would otherwise break the descriptor parameter
				if (msgalert != null && msgalert.indexOf("#") > -1)
				{
					// The replacements run before URLEncoder, so the encoder's own %XX escapes are
					// left alone. "50% & up" becomes "50|pct| |amp| up" before encoding.
					msgalert = StringUtils.replace(msgalert, "#", "|hash|");
				}
				if (msgalert != null && msgalert.indexOf("%") > -1) {
					msgalert = StringUtils.replace(msgalert, "%", "|pct|");
				}
				// a leading '+' is kept as it is
				if (msgalert != null && msgalert.lastIndexOf("+") > 0) {
					// For "+a+b", only the second '+' changes, giving "+a|plus|b". A lone leading
					// '+' fails the lastIndexOf check.
					String temp = StringUtils.replace(msgalert.substring(1), "+", "|plus|");
					msgalert = msgalert.substring(0, 1) + temp;
				}
				if (msgalert != null && msgalert.indexOf("&") > -1)
				{
					msgalert = StringUtils.replace(msgalert, "&", "|amp|");
				}

				// Only test and descriptor are encoded, and the one-argument URLEncoder.encode
				// uses the platform default charset. Host, component, profile, user name and
				// priority go in as given.
				url = managerUrl + "/final/monitor/egQuickLaunch.jsp?user=" + mgrUserName + "&pass=" + pwd
						+ "&access=component&name=" + hostName + ":" + adaptername + "&loginType="
						+ "&layer=" + profileName + "&test=" + EgURLEncoder.encode(test, "UTF-8") + "&descriptor="
						+ URLEncoder.encode(msgalert) + "&fromConnectwise=chrome"
						+ "&tstate=" + priority + "&toDashBoardLayer=true";
				return url;
			} catch (Throwable e) {

				e.printStackTrace();
			}
		} catch (Throwable e) {

		}
		return url;

	}

	/**
	 * function to form the data
	 */
	private String getFormattedData(Object[] data, boolean isDs) {
		String strFormat = "";
		String uname = mgrUserName;
		String measureName = "";
		String testDesc = "";
		String msgalert = "";
		String time = "";
		String serviceName = "";
		String problemDescription = "";
		StringTokenizer st = null;
		StringTokenizer st1 = null;
		String priority = (String) data[0];
		serviceName = (String) data[2];
		String componentName = (String) data[4];
		String componentType = (String) data[3];
		String layer = (String) data[5];
		String strTemp = (String) data[6];
		String termsInAlerts = "";
		StringBuffer txtBuf = new StringBuffer();

		String arr[] = new String[10];
		String devInfoStr = "";
		String linkaddress = "";
		String http = "";
		String agentport = "";
		String cmdbuuid = "";
		int alertsSize = 1;
		int commalerts = 1; // to differentiate single measure and multiple
		// measures in alerts
		int k = 1;
		boolean multipleMeasures = false;
		Hashtable alertsInfo = new Hashtable();

		String startHour = "";

		// When the problem text at index 6 splits into more than one comma part, the numbered
		// alert list built below replaces it as the $pdesc value. A single part is used as it is.
		StringTokenizer st2 = new StringTokenizer(strTemp, ",");
		if (st2.countTokens() > 1) {
			commalerts = st2.countTokens();
		}
		startHour = (String) data[7];

		String strProfileName = (String) data[8];
		String testEntries = (String) data[11];
		// Each test entry is read as five '|' fields. The second, minus its first character, is
		// the descriptor list, and the third is the test name. The fourth completes the
		// "test:fourth" key for the alert text, and the fifth is consumed.
		if (!StringUtils.isNull(testEntries)) {
			StringTokenizer st3 = new StringTokenizer(testEntries, ",");
			String strAlerts = "";
			while (st3.hasMoreTokens()) {

				strAlerts = st3.nextToken();
				if (StringUtils.isNull(strAlerts))
					continue;
				st = new StringTokenizer(strAlerts, "|");
				if (st.countTokens() < 5)
					continue;
				st.nextToken();
				measureName = st.nextToken();
				if (!StringUtils.isNull(measureName) && measureName.length() > 1) {
					measureName = measureName.substring(1);
				}
				String testName = st.nextToken();
				testDesc = mappingFile.getTestDescription(testName);
				String descKey = testName + ":" + st.nextToken();
				msgalert = tablesFile.getMeasureAlert(descKey, thisLanguage);

				if (!StringUtils.isNull(msgalert))
					alertsInfo.put(msgalert, testDesc);
				String status = st.nextToken();
				if (!StringUtils.isNull(measureName)) {

					// An entry with a descriptor adds an item plus sub-items split on ';'. A
					// second field of "Xa;b" yields "k. alert / test", then "Descriptor :", "1. a"
					// and "2. b". An entry without one adds a single item, and k numbers items
					// across all entries.
					strFormat = strFormat + " \n\n " + k + ". " + msgalert + " / " + testDesc;
					strFormat = strFormat + " \n\n Descriptor :";
					k++;
					int ind = 1;
					String strDesc = "";
					st1 = new StringTokenizer(measureName, ";");
					while (st1.hasMoreTokens()) {
						strDesc = st1.nextToken();
						strFormat = strFormat + " \n " + ind + ". " + strDesc;
						ind++;
					}

				} else {
					strFormat = strFormat + " \n " + k + ". " + msgalert + " / " + testDesc;
					k++;
				}

			}
		}
		if (commalerts > 1) {
			strTemp = strFormat;
		}
		// From here strFormat is reset to the chosen template, so the list above reaches the
		// output only through $pdesc. With an empty template, the method returns "".
		try {
			if (isDs) {
				strFormat = DescriptionFormat;
			} else {
				strFormat = SummaryFormat;
			}
			if (!StringUtils.isNull(strFormat)) {
				if (strFormat.indexOf("$cname") > -1) {
					if (!StringUtils.isNull(componentName)) {
						strFormat = replace(strFormat, "$cname", componentName);
					} else {
						strFormat = replace(strFormat, "$cname", "-");
					}
				}

				if (strFormat.indexOf("$ctype") > -1) {
					if (!StringUtils.isNull(componentType)) {
						strFormat = replace(strFormat, "$ctype", componentType);
					} else {
						strFormat = replace(strFormat, "$ctype", "-");
					}
				}
				if (strFormat.indexOf("$prior") > -1) {
					if (!StringUtils.isNull(priority)) {
						strFormat = replace(strFormat, "$prior", priority);
					} else {
						strFormat = replace(strFormat, "$prior", "-");
					}
				}
				if (strFormat.indexOf("$pdesc") > -1) {
					if (!StringUtils.isNull(strTemp)) {
						strFormat = replace(strFormat, "$pdesc", strTemp);
					} else {
						strFormat = replace(strFormat, "$pdesc", "-");
					}
				}
				if (strFormat.indexOf("$layer") > -1) {
					if (!StringUtils.isNull(layer)) {
						strFormat = replace(strFormat, "$layer", layer);
					} else {
						strFormat = replace(strFormat, "$layer", "-");
					}
				}

				if (strFormat.indexOf("$starttime") > -1) {
					if (!StringUtils.isNull(startHour)) {
						strFormat = replace(strFormat, "$starttime", startHour);
					} else {
						strFormat = replace(strFormat, "$starttime", "-");
					}
				}
				if (strFormat.indexOf("$service") > -1) {
					if (!StringUtils.isNull(serviceName)) {
						strFormat = replace(strFormat, "$service", serviceName);
					} else {
						strFormat = replace(strFormat, "$service", "-");
					}
				}

				if (strFormat.indexOf("$zone") > -1) {
					if (!StringUtils.isNull(zone)) {
						strFormat = replace(strFormat, "$zone", zone);
					} else {
						strFormat = replace(strFormat, "$zone", "-");
					}
				}
				if (strFormat.indexOf("$user") > -1) {
					if (!StringUtils.isNull(strProfileName)) {
						strFormat = replace(strFormat, "$user", strProfileName);
					} else {
						strFormat = replace(strFormat, "$user", "-");
					}
				}
				// $test and $info take the values left by the last qualifying entry parsed above,
				// or "-" if there was none.
				if (strFormat.indexOf("$test") > -1) {
					if (!StringUtils.isNull(testDesc)) {
						strFormat = replace(strFormat, "$test", testDesc);
					} else {
						strFormat = replace(strFormat, "$test", "-");
					}
				}

				if (strFormat.indexOf("$info") > -1) {
					if (!StringUtils.isNull(measureName)) {
						strFormat = replace(strFormat, "$info", measureName);
					} else {
						strFormat = replace(strFormat, "$info", "-");
					}
				}

				// Only the summary is cut. With MAX_DESC_SIZE at 100, a 150-character summary
				// keeps its first 96 characters and gains "...", for 99 in all.
				if (!isDs && strFormat.length() > MAX_DESC_SIZE) {
					strFormat = strFormat.substring(0, MAX_DESC_SIZE - 4);
					strFormat = strFormat + "...";
				}
			}

		} catch (Exception e) {
			if (logEnabled)
				sop("ERROR: Exception in getFormattedData method -ConnectwiseIntegrator.java-->" + e);
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return strFormat;
	}

	/**
	 * Builds the note body: the full description with the drill-down link in front, the ticket id
	 * as a number, and the detail, internal and resolution flags all set true. A ticket id that is
	 * not a plain integer is printed and sent as 0.
	 */
	private String getTicketNotesData(String ticketNO, Object[] dataInfo) {
		JSONObject jObj = new JSONObject();
		int ticketIdInt = 0;

		String TicketResponse = "";
		String desc = "";
		String strtemp = "";
		desc = getFormattedData(dataInfo, true);
		strtemp = addDrillDown(desc, dataInfo);
		try {
			ticketIdInt = Integer.parseInt(ticketNO);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		jObj.put("ticketId", ticketIdInt);
		jObj.put("text", strtemp);
		jObj.put("detailDescriptionFlag", new Boolean(true));
		jObj.put("internalAnalysisFlag", new Boolean(true));
		jObj.put("resolutionFlag", new Boolean(true));
		String inputJson = jObj.toString();
		return inputJson;
	}

	/**
	 * Posts the note to apiUrl/ticketID/notes using the caller's client and leaves shutting it
	 * down to the caller. Returns true only for 200 or 201 with an id in the reply, and every
	 * failure is logged and returns false. The description built here appears only in log lines.
	 */
	public boolean updateNotes(String ticketID, Object[] ticketData, HttpClient client) {
		boolean ticketUpdated = false;
		String apikey = "";
		String password = "";
		String strResponse = "";
		String summaryFormat = "";
		String descriptionFormat = "";
		String chkAlerts = "";
		String uname = mgrUserName;
		JSONObject jObj = new JSONObject();
		String mgrURL = "";
		String mgrUiUrl = "";
		try {
			String componentName = "";
			String serviceName = "";
			String componentType = "";
			String priority = "";
			String problemDesc = "";
			String layer = "";
			priority = (String) ticketData[0];

			componentType = (String) ticketData[3];
			componentName = (String) ticketData[4];
			layer = (String) ticketData[5];
			if (layer != null && (layer.equals("") || layer.equalsIgnoreCase("null"))) {
				layer = " -";
			}
			serviceName = "";
			problemDesc = (String) ticketData[6];
			String strTemp = getFormattedData(ticketData, true);

			String uri = this.apiUrl + "/" + ticketID + "/notes";
			String protocol = "https";
			HttpResponse httpMResponse = null;
			StringEntity params = null;
			String inputJson = null;
			if (uri != null && uri.indexOf(":") > 0 && uri.length() > (uri.indexOf(":") + 3)) {
				protocol = uri.substring(0, uri.indexOf(":"));
			}
			if (protocol != null && protocol.equalsIgnoreCase("https")) {
				doTheSSL();
			}

			try {
				apikey = publicKey;
				password = privateKey;
				byte[] encodedBytes = Base64.encodeBase64((publicKey + ":" + privateKey).getBytes(Charset.forName("US-ASCII")));
				String encodedHeader = "Basic " + new String(encodedBytes);
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
						.setConnectTimeout(CONNECTION_TIMEOUT_MS)
						.setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
				HttpPost httpPost = new HttpPost(uri);
				httpPost.setHeader("Authorization", encodedHeader);
				httpPost.setConfig(requestConfig);
				params = new StringEntity(getTicketNotesData(ticketID, ticketData));
				if (logEnabled) {
					if (enableDetailedLog.equalsIgnoreCase("true")) {
						// getTicketNotesData runs again for the detailed log, rebuilding the same
						// text as the body.
						sop("JSON Data Sent:\n" + getTicketNotesData(ticketID, ticketData));
					}

				}
				params.setContentType("application/json");
				httpPost.setEntity(params);
				httpMResponse = client.execute(httpPost);
				int status = httpMResponse.getStatusLine().getStatusCode();
				strResponse = getResponseData(httpMResponse);
				if (status == 201 || status == 200) {

					if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
						jObj = JSONObject.fromObject(strResponse);
					}

					if (jObj.get("id") != null) {
						ticketUpdated = true;
						String TicketResponse = jObj.get("id").toString();
						if (logEnabled)
							sop("INFO: Ticket Notes has been updated successfully...Details-> Ticket Number: " + ticketID
									+ " Ticket Notes ID " + TicketResponse + " Priority: " + priority
									+ " Component Type: " + componentType + " Component Name: " + componentName
									+ " Layer: " + layer + " Problem Description: " + strTemp);
					} else {
						if (logEnabled)
							sop("Error: Failed to update Ticket Notes ...|API URL: " + uri + " Details->Ticket Number: "
									+ ticketID + " Priority: " + priority + " Component Type: " + componentType
									+ " Component Name: " + componentName + " Layer: " + layer + " Problem Description: "
									+ strTemp);
					}
				} else {
					if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
						jObj = JSONObject.fromObject(strResponse);
					}
					if (jObj != null)
						strResponse = gson.toJson(jObj);
					if (logEnabled) {
						sop("Error: Failed to update Ticket Notes...|API URL: " + uri + " Details-> Ticket Number: "
								+ ticketID + "  Priority: " + priority + " Component Type: " + componentType
								+ " Component Name: " + componentName + " Layer: " + layer + " Problem Description: "
								+ strTemp);
						if (enableDetailedLog.equalsIgnoreCase("true")) {
							sop("Status Code:" + status + "\n");
							sop("Response:\n" + strResponse);
						}

					}
				}
			} catch (Exception e) {
				if (logEnabled) {
					sop("ERROR: Exception in UpdateTicketNotes()  method: " + e);
					e.printStackTrace();
				}
			}
		} catch (Throwable t) {
			if (logEnabled)
				sop("ERROR: Exception in UpdateTicketNotes()  method -ConnectwiseIntegrator.java ");
			t.printStackTrace();
		}
		return ticketUpdated;
	}

	/**
	 * Builds an SSL context from MyX509TrustManager and installs it, with MyHostnameVerifier, as
	 * the process-wide default for HttpsURLConnection, so the change reaches every such connection
	 * in the JVM. It runs before each https request here. Errors are logged, and the previous
	 * defaults stay.
	 */
	@Override
	public void doTheSSL() {
		try {
			EgSSL.getInstance();
			EgSSL.enableSSL();
			MyX509TrustManager tm = new MyX509TrustManager();
			KeyManager[] keyManagers = null;
			TrustManager tms[] = new TrustManager[] { tm };
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(keyManagers, tms, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
		} catch (Exception e) {
			if (logEnabled)
				sop("ERROR: Exception in doTheSSL method -ConnectwiseIntegrator.java-->" + e);
			e.printStackTrace();
		}

	}

	/**
	 * Returns a JSON Patch array with one replace of status to closedStatusName, such as
	 * [{"op":"replace","path":"status","value":{"name":"Closed"}}] for "Closed". An empty or
	 * "$name" status gives "[]".
	 */
	private String getResolveTicketData() {
		String output = "";

		JSONArray srObj = new JSONArray();
		JSONObject tObj = new JSONObject();
		JSONObject s1Obj = new JSONObject();
		s1Obj.put("op", "replace");
		s1Obj.put("path", "status");
		JSONObject s2Obj = new JSONObject();

		if (!StringUtils.isNull(closedStatusName) && !closedStatusName.equalsIgnoreCase("$name"))
			s2Obj.put("name", closedStatusName);

		if (s2Obj != null && !s2Obj.isEmpty()) {
			s1Obj.put("value", s2Obj);
			srObj.add(s1Obj);
		}
		output = srObj.toString();
		return output;
	}

	/**
	 * Builds the refresh patch in this order: status to newStatusName when set, priority id and
	 * name, type when set, and the summary from the summary template. The priority and summary
	 * entries are added on every call. A priority other than Critical, Major or Minor sends an
	 * empty id and name and no type.
	 */
	private String getUpdateTicketData(Object[] data) {
		String output = "";
		String boardID = "";
		String statusID = "";
		String statusName = "";
		String typeID = "";
		String typeName = "";
		String priorityID = "";
		String priorityName = "";
		String Impact = "";
		String Urgency = "";
		String groupName = "";

		String priority = (String) data[0];
		String strTemp = getFormattedData(data, false);
		// Matching is case-insensitive, so "critical" and "CRITICAL" both select the critical
		// settings.
		if (!StringUtils.isNull(priority)) {
			if (priority.equalsIgnoreCase("Critical")) {
				priorityID = criticalPriorityId;
				priorityName = criticalPriorityName;
				typeName = criticalTypeName;
			}

			else if (priority.equalsIgnoreCase("Major")) {
				priorityID = majorPriorityId;
				priorityName = majorPriorityName;
				typeName = majorTypeName;
			} else if (priority.equalsIgnoreCase("Minor")) {
				priorityID = minorPriorityId;
				priorityName = minorPriorityName;
				typeName = minorTypeName;
			}

		}

		JSONArray srObj = new JSONArray();
		JSONObject tObj = new JSONObject();

		// Set Status

		JSONObject s1Obj = new JSONObject();
		JSONObject s2Obj = new JSONObject();
		s1Obj.put("op", "replace");
		s1Obj.put("path", "status");

		if (!StringUtils.isNull(newStatusName) && !newStatusName.equalsIgnoreCase("$name"))
			s2Obj.put("name", newStatusName);

		if (s2Obj != null && !s2Obj.isEmpty()) {
			s1Obj.put("value", s2Obj);
			srObj.add(s1Obj);
		}

		// Set Priority

		JSONObject p1Obj = new JSONObject();
		p1Obj.put("op", "replace");
		p1Obj.put("path", "priority");
		JSONObject p2Obj = new JSONObject();
		p2Obj.put("id", priorityID);
		p2Obj.put("name", priorityName);
		p1Obj.put("value", p2Obj);
		srObj.add(p1Obj);

		// Set Type

		JSONObject ty1Obj = new JSONObject();
		ty1Obj.put("op", "replace");
		ty1Obj.put("path", "type");
		JSONObject ty2Obj = new JSONObject();

		if (!StringUtils.isNull(typeName) && !typeName.equalsIgnoreCase("$name"))
			ty2Obj.put("name", typeName);

		if (ty2Obj != null && !ty2Obj.isEmpty()) {
			ty1Obj.put("value", ty2Obj);
			srObj.add(ty1Obj);
		}

		// Update Summary

		JSONObject su1Obj = new JSONObject();
		su1Obj.put("op", "replace");
		su1Obj.put("path", "summary");
		su1Obj.put("value", strTemp);
		srObj.add(su1Obj);

		output = srObj.toString();
		return output;
	}

	/**
	 * Builds the create body as one object: company name and identifier both from zone, status
	 * from newStatusName when set, summary, priority id and name, and type when set. A Critical
	 * record with a configured type carries all five keys. A "normal" record gets empty priority
	 * fields and no type.
	 */
	private String getCreateTicketData(Object[] data) {
		String output = "";
		String boardID = "";
		String statusID = "";
		String statusName = "";
		String typeID = "";
		String typeName = "";
		String subTypeID = "";
		String subTypeName = "";

		String priorityID = "";
		String priorityName = "";
		String Impact = "";
		String Urgency = "";
		String groupName = "";

		String priority = (String) data[0];

		String strTemp = getFormattedData(data, false);

		if (!StringUtils.isNull(priority)) {
			if (priority.equalsIgnoreCase("Critical")) {
				priorityID = criticalPriorityId;
				priorityName = criticalPriorityName;
				typeName = criticalTypeName;
			}

			else if (priority.equalsIgnoreCase("Major")) {
				priorityID = majorPriorityId;
				priorityName = majorPriorityName;
				typeName = majorTypeName;
			} else if (priority.equalsIgnoreCase("Minor")) {
				priorityID = minorPriorityId;
				priorityName = minorPriorityName;
				typeName = minorTypeName;
			}

		}

		JSONObject tObj = new JSONObject();

		JSONObject t1Obj = new JSONObject();
		JSONObject t2Obj = new JSONObject();

		// Company is omitted when zone is empty, a case createTicket has already stopped before
		// this runs.
		if (!StringUtils.isNull(zone)) {
			t1Obj.put("name", zone);
			t1Obj.put("identifier", zone);
		}

		if (t1Obj != null && !t1Obj.isEmpty()) {
			tObj.put("company", t1Obj);
		}

		JSONObject t3Obj = new JSONObject();

		if (!StringUtils.isNull(newStatusName) && !newStatusName.equalsIgnoreCase("$name"))
			t3Obj.put("name", newStatusName);
		if (t3Obj != null && !t3Obj.isEmpty()) {
			tObj.put("status", t3Obj);
		}

		tObj.put("summary", strTemp);

		JSONObject t6Obj = new JSONObject();

		t6Obj.put("id", priorityID);
		t6Obj.put("name", priorityName);

		tObj.put("priority", t6Obj);

		JSONObject t7Obj = new JSONObject();

		if (!StringUtils.isNull(typeName) && !typeName.equalsIgnoreCase("$name"))
			t7Obj.put("name", typeName);

		if (t7Obj != null && !t7Obj.isEmpty()) {
			tObj.put("type", t7Obj);
		}

		output = tObj.toString();
		return output;
	}

	/**
	 * function to add an acknowledgement note to a ticket in Connectwise;
	 * failures are logged
	 */
	@Override
	public boolean updateAcknowledgement(String TicketNumber, String Msg2BUpdate) {

		// Posts Msg2BUpdate as a note to apiUrl/TicketNumber/notes with the same flags as
		// getTicketNotesData but no description or link. A non-numeric ticket number is sent as
		// ticketId 0, while the address still uses the raw text. Returns true only for 200 or 201
		// with an id, and builds and shuts down its own client.
		boolean ticketUpdated = false;
		String apikey = "";
		String password = "";
		String strResponse = "";
		String summaryFormat = "";
		String descriptionFormat = "";
		String chkAlerts = "";
		String uname = mgrUserName;
		JSONObject jObj = new JSONObject();
		JSONObject jObj1 = new JSONObject();
		String mgrURL = "";
		String mgrUiUrl = "";
		int ticketIdInt = 0;
		String TicketResponse = "";
		String inputJson = "";
		JSONObject jObj3 = new JSONObject();
		try {
			ticketIdInt = Integer.parseInt(TicketNumber);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		jObj3.put("ticketId", ticketIdInt);
		jObj3.put("text", Msg2BUpdate);
		jObj3.put("detailDescriptionFlag", new Boolean(true));
		jObj3.put("internalAnalysisFlag", new Boolean(true));
		jObj3.put("resolutionFlag", new Boolean(true));
		inputJson = jObj3.toString();

		String uri = this.apiUrl + "/" + TicketNumber + "/notes";
		String protocol = "https";
		HttpResponse httpMResponse = null;
		StringEntity params = null;
		if (uri != null && uri.indexOf(":") > 0 && uri.length() > (uri.indexOf(":") + 3)) {
			protocol = uri.substring(0, uri.indexOf(":"));
		}
		if (protocol != null && protocol.equalsIgnoreCase("https")) {
			doTheSSL();
		}
		HttpClient client = HttpClientBuilder.create().build();
		try {
			apikey = publicKey;
			password = privateKey;
			byte[] encodedBytes = Base64.encodeBase64((publicKey + ":" + privateKey).getBytes(Charset.forName("US-ASCII")));
			String encodedHeader = "Basic " + new String(encodedBytes);
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS)
					.setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setHeader("Authorization", encodedHeader);
			httpPost.setConfig(requestConfig);
			params = new StringEntity(inputJson);
			if (logEnabled) {
				if (enableDetailedLog.equalsIgnoreCase("true")) {
					sop("JSON Data Sent:\n" + inputJson);
				}

			}
			params.setContentType("application/json");
			httpPost.setEntity(params);
			httpMResponse = client.execute(httpPost);
			int status = httpMResponse.getStatusLine().getStatusCode();
			strResponse = getResponseData(httpMResponse);
			if (status == 201 || status == 200) {

				if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
					jObj1 = JSONObject.fromObject(strResponse);
				}

				if (jObj1.get("id") != null) {
					ticketUpdated = true;
					TicketResponse = jObj1.get("id").toString();
					if (logEnabled)
						sop("INFO: Acknowledgement Ticket Notes has been updated successfully...Details-> Ticket Number: "
								+ TicketNumber + " Ticket Notes ID " + TicketResponse);
				} else {
					if (logEnabled)
						sop("Error: Failed to update Acknowledgement Ticket Notes ...|API URL: " + uri
								+ " Details->Ticket Number: " + TicketNumber);
				}
			} else {
				if (!StringUtils.isNull(strResponse) && strResponse.startsWith("{")) {
					jObj1 = JSONObject.fromObject(strResponse);
				}
				if (jObj1 != null)
					strResponse = gson.toJson(jObj1);
				if (logEnabled) {
					sop("Error: Failed to update Acknowledgement Ticket Notes...|API URL: " + uri
							+ " Details-> Ticket Number: " + TicketNumber);
					if (enableDetailedLog.equalsIgnoreCase("true")) {
						sop("Status Code:" + status + "\n");
						sop("Response:\n" + strResponse);
					}

				}
			}
		} catch (Exception e) {
			if (logEnabled) {
				sop("ERROR: Exception in updateAcknowledgement()  method: " + e);
				e.printStackTrace();
			}
		} finally {

			client.getConnectionManager().shutdown();
		}
		return ticketUpdated;
	}

}
