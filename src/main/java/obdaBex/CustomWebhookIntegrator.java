/*
 * Sends monitoring alerts to a configured webhook as JSON POST requests and reports success from
 * the HTTP status code. The constructor passes its parameter table to updateInitParams, which sets
 * the URL, payload template, length limits, logging flag, event mode and authentication settings
 * that every later call reads. createTicket and updateTicket each expand the payload template
 * through getFormattedData, build a Jersey client for the configured auth type, post once, and
 * close the client. getFormattedData fills $-placeholders from the positional alert array tData,
 * escaping inserted values with jsonText, and calls getFormattedTitle when the template holds
 * $title.
 */
package obdaBex;

import com.eg.EgMappingInfo;
import com.eg.EgSSL;
import com.eg.EgTablesInfo;
import com.eg.MyHostnameVerifier;
import com.eg.MyX509TrustManager;
import com.egurkha.ini.IniUI;
import com.egurkha.util.StringUtils;
import com.google.gson.JsonPrimitive;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.sf.json.JSONObject;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Holds one webhook configuration per instance; the formatting state in mappingInfo and
 * thisLanguage is overwritten on each non-event formatting call.
 */
public class CustomWebhookIntegrator extends TTIntegrationWrapper {

    /**
     * Replaced by the raw parameter value in updateInitParams, so a missing "webhookURL" key
     * leaves it null and makes the protocol check in createTicket and updateTicket throw, which
     * their catch blocks log before returning the failure result.
     */
    private String webhookURL = "";
    private String httpMethod = "POST";
    /**
     * Template whose placeholders such as $prior, $cname, $pdesc, $title and $ticketID are
     * expanded per request by getFormattedData; the expanded text is the request body.
     */
    private String payload = "";
    private String contentType = "";
    /**
     * Compared case-insensitively with "No Auth", "Basic Auth" and "API Key"; any other value
     * sends no request, so the response code stays 0 and the call reports failure.
     */
    private String authType = "";
    private String user = "";
    private String password = "";
    /**
     * Name of the header or query parameter that carries apiKey when authType is "API Key".
     */
    private String key = "";
    private String apiKey = "";
    /**
     * Either "Header" or "Query Params", compared case-insensitively; any other value sends no
     * request under "API Key" auth.
     */
    private String addTo = "";
    private String descriptionFormat = "$pdesc";
    private String DefaultDescFormat = "$pdesc";
    /**
     * Titles longer than this are cut to MAX_TITLE_SIZE - 4 characters plus "...", so with 255 a
     * long title ends up 251 + 3 = 254 characters.
     */
    private int MAX_TITLE_SIZE = 255;
    /**
     * Same cut for descriptions: with 1024 a long description keeps 1020 characters plus "...",
     * 1023 in all.
     */
    private int MAX_DESC_SIZE = 1024;
    /**
     * Used by getFormattedTitle only when titleFormat is null or blank.
     */
    private final String defaultTitleFormat = "$prior - $ctype / $cname  - $pdesc";
    private String summaryFormat = "";
    private String titleFormat = "";
    private Hashtable additionalFields_ht = null;
    private Hashtable customPayloadFields_ht = null;
    /**
     * Rebuilt in the non-event branch of getFormattedData with the current default language, so
     * test and component-type descriptions follow that language at send time.
     */
    private EgMappingInfo mappingInfo = null;
    private String thisLanguage = "";
    /**
     * Created once per integrator and used to look up measure alert text for each test item in the
     * non-event branch.
     */
    private EgTablesInfo tablesInfo= new EgTablesInfo("manager");
    /**
     * Text forms of the limits; updateInitParams restores these defaults when the parameters leave
     * them blank, before parsing them into MAX_TITLE_SIZE and MAX_DESC_SIZE.
     */
    private String maxTitleLengthStr = "255";
    private String maxDescriptionLengthStr = "1024";
    /**
     * True only when "enableDetailedLog" is "yes" or "true" in any letter case; it adds the URL,
     * payload and response body to the log.
     */
    private boolean isDetailedLogEnabled = false;
    /**
     * Chooses which placeholder branch getFormattedData runs: the event branch reads test, measure
     * and info from tData[15..17], the other builds a numbered alert list from tData[11].
     */
    private boolean isEventBasedTroubleTicketingEnabled = false;

    /**
     * Catches any Throwable so construction never fails; fields assigned before the failure keep
     * their new values and the rest keep their defaults.
     */
    public CustomWebhookIntegrator(Hashtable params) {

        try {
            updateInitParams(params);
        } catch (Throwable t) {
            if (logEnabled) {
                sop("Error: Exception in updateInitParams() method -CustomWebhookIntegrator.java ");
            }
            t.printStackTrace();
        }
    }

    @Override
    public void updateInitParams(Hashtable params) {

        if (params != null) {

            // setting custom webhook init params
            webhookURL = (String) params.get("webhookURL");
            httpMethod = (String) params.get("httpMethod");
            contentType = (String) params.get("contentType");
            payload = (String) params.get("payload");
            titleFormat = (String) params.get("titleFormat");
            maxTitleLengthStr = (String) params.get("maxTitleLength");
            maxDescriptionLengthStr = (String) params.get("maxDescriptionLength");

            // Any other value, including an absent key, turns detailed logging off, so each call
            // to this method decides the flag afresh.
            String logStr = (String) params.get("enableDetailedLog");
            if (logStr != null && (logStr.equalsIgnoreCase("yes") || logStr.equalsIgnoreCase("true"))) {
                isDetailedLogEnabled = true;
            } else {
                isDetailedLogEnabled = false;
            }

            // Restoring the default before parsing keeps Integer.parseInt from failing on a blank
            // value.
            if (StringUtils.isNull(maxDescriptionLengthStr)) {
                maxDescriptionLengthStr = "1024";
            }

            if (StringUtils.isNull(maxTitleLengthStr)) {
                maxTitleLengthStr = "255";
            }

            // On a parse failure the limits parsed so far stay: for maxTitleLength "100" and
            // maxDescriptionLength "x", MAX_TITLE_SIZE becomes 100 while MAX_DESC_SIZE keeps its
            // previous value.
            try {
                MAX_TITLE_SIZE = Integer.parseInt(maxTitleLengthStr);
                MAX_DESC_SIZE = Integer.parseInt(maxDescriptionLengthStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The value must be a Boolean; another type or a null value throws here, and the rest
            // of the method, including the auth settings below, is skipped and left to the
            // constructor's catch.
            if (params != null && params.containsKey("isEventBasedTroubleTicketingEnabled")) {
                isEventBasedTroubleTicketingEnabled = (Boolean) params.get("isEventBasedTroubleTicketingEnabled");
            }

            //  Authorization Config details
            authType = (String) params.get("authType");
            user = (String) params.get("user");
            password = (String) params.get("password");
            key = (String) params.get("key");
            apiKey = (String) params.get("apiKey");
            addTo = (String) params.get("addTo");

            // custom payload fields
            customPayloadFields_ht = getCustomPayloadFields();
        }
    }

    @Override
    public String createTicket(Object[] tData) throws Exception {
        String ticketNumber = "";
        String jsonPayload = "";
        Client restClient = null;

        try {
            // Positions follow the alert layout used throughout: 0 is the priority, 3 the
            // component type, 4 the component name, 5 the layer, 6 the problem description, 7 the
            // start time and 9 the id.
            String thisSeverity = (String) tData[0];
            String thisAP = (String) tData[2];
            String thisCType = (String) tData[3];
            String thisCName = (String) tData[4];
            String thisLayer = (String) tData[5];
            String thisPD = (String) tData[6];
            String thisST = (String) tData[7];
            String thisPS = (String) tData[8];
            String thisPID = (String) tData[9];

            // The alert id is passed as the ticket id, so $ticketID in the payload becomes
            // tData[9] on creation.
            jsonPayload = getFormattedData(tData, payload, thisPID);
            String thisURL = webhookURL;

            if (isDetailedLogEnabled) {
                sop("\n CreateTicket Webhook URL is " + thisURL);
                sop("\n CreateTicket Json Payload \n " + jsonPayload);
            }
            //  Identify URL protocol
            int index = thisURL.indexOf(":");
            String protocol = "https";
            if (thisURL != null && index > 0 && thisURL.length() > index + 3) {
                protocol = thisURL.substring(0, index);
            }
            boolean isHTTPS = false;
            if (protocol != null && protocol.equalsIgnoreCase("https")) {
                isHTTPS = true;
            }
            WebTarget webTarget = null;
            Invocation.Builder invocationBuilder = null;
            Response response = null;

            // check auth type and create rest client
            if (authType.equalsIgnoreCase("No Auth")) {   // no auth
                restClient = createJerseyClient(isHTTPS);
                webTarget = restClient.target(thisURL);

                invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                // send post request
                response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);
            } else if (authType.equalsIgnoreCase("Basic Auth")) {    // basic auth
                // Registered on the client, the basic feature attaches the user and password to
                // requests made through it.
                HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(user, password);
                restClient = createJerseyClient(isHTTPS);
                restClient.register(feature);
                webTarget = restClient.target(thisURL);

                invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                // send post request
                response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);
            } else if (authType.equalsIgnoreCase("API Key")) {    // Api key
                // The key name and value go either into a request header or into the URL's query
                // string, as addTo selects.
                if (addTo.equalsIgnoreCase("Header")) {    // Add to Header

                    restClient = createJerseyClient(isHTTPS);
                    webTarget = restClient.target(thisURL);

                    invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                    invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                    invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                    invocationBuilder.header(key, apiKey);
                    // send post request
                    response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);
                } else if (addTo.equalsIgnoreCase("Query Params")) {    // Query Params

                    restClient = createJerseyClient(isHTTPS);
                    webTarget = restClient.target(thisURL);
                    // WebTarget is immutable in JAX-RS, so queryParam returns a new target that
                    // must replace the old one for the parameter to be sent.
                    webTarget = webTarget.queryParam(key, apiKey);

                    invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                    invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                    invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                    // send post request
                    response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);
                }
            }
            // Stays 0 when no branch sent a request, which falls into the generic failure message
            // below.
            int responseCode = 0;
            if (response != null) {
                responseCode = response.getStatus();
                if (isDetailedLogEnabled) {
                    sop("\n Create Ticket Response code " + responseCode);
                    // Reading the entity consumes the response body, so it is read only when
                    // detailed logging asks for it.
                    String message = response.readEntity(String.class);
                    sop("\n Create Ticket Response " + message.toString());
                }
            }

            // Only these four success codes count; any other code, redirects included, leaves the
            // ticket number empty.
            if (responseCode == 200 || responseCode == 201 || responseCode == 202 || responseCode == 204) {
                ticketNumber = thisPID;
                if (logEnabled)
                    sop("INFO: Ticket/message has been sent successfully...Details-> Ticket Number: " + ticketNumber + " Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
            } else {
                // The 401 and 404 cases differ from the default only in the logged text; the
                // returned ticket number is "" in every failure case.
                if (responseCode == 401) {   // unauthorized
                    if (logEnabled) {
                        sop("Error: Failed to send Ticket/message..|Response status code: " + responseCode + " Unauthorized." + " Ticket Details-> Ticket Number: " + ticketNumber + " Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
                    }
                } else if (responseCode == 404) {		// Resource not Found
                    if (logEnabled) {
                        sop("Error: Failed to send Ticket/message..|Response status code: " + responseCode + " Unauthorized." + " Ticket Details-> Ticket Number: " + ticketNumber + " Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
                    }
                } else {
                    if (logEnabled) {
                        sop("Error: Failed to send Ticket/message...|Response status code: " + responseCode + " Webhook URL: " + thisURL + " Ticket Details-> Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
                    }
                }
            }

            // Closing here and in finally is harmless because the variable is nulled after the
            // first close, so the finally block skips a second close.
            if (restClient != null) {
                restClient.close();
                restClient = null;
            }

        } catch (Throwable e) {
            if (logEnabled)
                sop("ERROR: Got an exception while creating Ticket. Message: " + e.getMessage() + " Ticket Data---->" + jsonPayload);
            e.printStackTrace();
        } finally {

            if (restClient != null) {
                restClient.close();
                restClient = null;
            }
        }
        return ticketNumber;
    }


    @Override
    public boolean updateTicket(String ticketNumber, Object[] tData) throws Exception {


        boolean status = false;
        String jsonPayload = "";
        Client restClient = null;

        try {
            String thisSeverity = (String) tData[0];
            String thisAP = (String) tData[2];
            String thisCType = (String) tData[3];
            String thisCName = (String) tData[4];
            String thisLayer = (String) tData[5];
            String thisPD = (String) tData[6];
            String thisST = (String) tData[7];
            String thisPS = (String) tData[8];
            String thisPID = (String) tData[9];
            JSONObject wJson = new JSONObject();

            // The caller's ticketNumber, not tData[9], fills $ticketID here, so an empty number
            // from a failed create yields an empty $ticketID.
            jsonPayload = getFormattedData(tData, payload, ticketNumber);
            String thisURL = webhookURL;

            if (isDetailedLogEnabled) {
                sop(" \n Update Ticket URL is " + thisURL);
                sop(" \n Update Ticket json payload \n " + jsonPayload);
            }
            //  Identify URL protocol
            int index = thisURL.indexOf(":");
            String protocol = "https";
            if (thisURL != null && index > 0 && thisURL.length() > index + 3) {
                protocol = thisURL.substring(0, index);
            }
            boolean isHTTPS = false;
            if (protocol != null && protocol.equalsIgnoreCase("https")) {
                isHTTPS = true;
            }
            WebTarget webTarget = null;
            Invocation.Builder invocationBuilder = null;
            Response response = null;

            // check auth type and create rest client
            if (authType.equalsIgnoreCase("No Auth")) {   // no auth
                restClient = createJerseyClient(isHTTPS);
                webTarget = restClient.target(thisURL);

                invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                // send post request
                response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);

            } else if (authType.equalsIgnoreCase("Basic Auth")) {    // basic auth

                // The basic feature is registered inline on the new client, with the same effect
                // as the create path.
                restClient = createJerseyClient(isHTTPS);
                restClient.register(HttpAuthenticationFeature.basic(user, password));
                webTarget = restClient.target(thisURL);

                invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                // send post request
                response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);

            } else if (authType.equalsIgnoreCase("API Key")) {    // Api key

                // "Header" sends key as a header name; "Query Params" appends it to the URL; other
                // addTo values send nothing.
                if (addTo.equalsIgnoreCase("Header")) {    // Add to Header

                    restClient = createJerseyClient(isHTTPS);
                    webTarget = restClient.target(thisURL);

                    invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                    invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                    invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                    invocationBuilder.header(key, apiKey);
                    // send post request
                    response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);

                } else if (addTo.equalsIgnoreCase("Query Params")) {    // Query Params

                    restClient = createJerseyClient(isHTTPS);
                    webTarget = restClient.target(thisURL);
                    // queryParam yields a new target, so the reassignment is needed for the key to
                    // reach the URL.
                    webTarget = webTarget.queryParam(key, apiKey);

                    invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
                    invocationBuilder.property("jersey.config.client.connectTimeout", 30 * 1000);
                    invocationBuilder.property("jersey.config.client.readTimeout", 30 * 1000);

                    // send post request
                    response = invocationBuilder.post(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON), Response.class);
                }
            }
            // Remains 0 when authType or addTo matched no branch, leaving status false.
            int responseCode = 0;
            if (response != null) {
                responseCode = response.getStatus();
                if (isDetailedLogEnabled) {
                    sop("\n Update Ticket Response code " + responseCode);
                    // Only read under detailed logging, since reading consumes the response body.
                    String message = response.readEntity(String.class);
                    sop("\n Update Ticket Response " + message.toString());
                }
            }

            // These four codes are the only ones that set status to true.
            if (responseCode == 201 || responseCode == 200 || responseCode == 202 || responseCode == 204) {
                status = true;
                if (logEnabled)
                    sop("INFO: Ticket/message has been updated successfully....Details-> Ticket Number: " + ticketNumber + " Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
            } else {
                // 401, 404 and other codes differ only in the logged text; status stays false for
                // each.
                if (responseCode == 401) {   // unauthorized
                    if (logEnabled) {
                        sop("Error: Failed to update Ticket/message..|Response status code: " + responseCode + " Unauthorized." + " Ticket Details-> Ticket Number: " + ticketNumber + " Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
                    }
                } else if (responseCode == 404) {		// Resource not Found
                    if (logEnabled) {
                        sop("Error: Failed to update Ticket/message..|Response status code: " + responseCode + ". Ticket Details-> Ticket Number: " + ticketNumber + " Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
                    }
                } else {
                    if (logEnabled) {
                        sop("Error: Failed to update Ticket/message...|Response status code: " + responseCode + " Webhook URL: " + thisURL + ". Ticket Details-> Priority: " + thisSeverity + " Component Type: " + thisCType + " Component Name: " + thisCName + " Layer: " + thisLayer + " Problem Description: " + thisPD);
                    }
                }
            }
            // Nulling after close lets the finally block skip a second close.
            if (restClient != null) {
                restClient.close();
                restClient = null;
            }
        } catch (Throwable e) {
            if (logEnabled)
                sop("ERROR:Got an exception while updating Ticket. Message: " + e.getMessage() + " Ticket data---->" + jsonPayload);
            e.printStackTrace();
        } finally {

            if (restClient != null) {
                restClient.close();
                restClient = null;
            }
        }
        return status;

    }

    @Override
    public void doTheSSL() {
        try {
            // EgSSL.getInstance runs before enableSSL so the instance exists when enableSSL is
            // called.
            EgSSL.getInstance();
            EgSSL.enableSSL();


            MyX509TrustManager LITrustManager = new MyX509TrustManager();
            KeyManager[] keyManagers = null;
            javax.net.ssl.TrustManager[] LITrustManagerArray = new javax.net.ssl.TrustManager[1];
            LITrustManagerArray[0] = LITrustManager;
            SSLContext LISSLContext = SSLContext.getInstance("SSL");
            LISSLContext.init(keyManagers, LITrustManagerArray, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(LISSLContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
        } catch (Exception e) {
            if (logEnabled)
                sop("ERROR: Exception in doTheSSL method -ZendeslIntegrator.java-->" + e);
            e.printStackTrace();
        }
    }


    /**
     * Numbers a comma-separated description and caps its length: "a,b" becomes "1. a. 2. b. ".
     * Text without a comma is only truncated, null comes back as null, and the value formed so far
     * is returned from finally even if an exception occurs.
     */
    private String getFormattedDescription(String problemDescription) {

        String descriptionFormat = problemDescription;
        String finalDescriptionFormat = descriptionFormat;

        try {
            if (descriptionFormat != null) {

                if (descriptionFormat.indexOf(",") > -1) {
                    StringTokenizer st = new StringTokenizer(descriptionFormat, ",");
                    StringBuffer finalStrBuff = new StringBuffer();
                    int counter = 1;
                    while (st.hasMoreTokens()) {
                        String currentAlert = st.nextToken();
                        finalStrBuff.append(counter + ". " + currentAlert + ". ");
                        counter++;
                    }
                    finalDescriptionFormat = finalStrBuff.toString();
                }

                // Trimming to MAX_DESC_SIZE - 4 and appending "..." keeps the result under the
                // limit: 1020 + 3 = 1023 characters for the default 1024.
                if (finalDescriptionFormat != null && finalDescriptionFormat.length() > MAX_DESC_SIZE) {
                    finalDescriptionFormat = finalDescriptionFormat.substring(0, MAX_DESC_SIZE - 4);
                    finalDescriptionFormat = finalDescriptionFormat + "...";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return finalDescriptionFormat;
        }
    }


    /**
     * Expands the $-placeholders of strFormat in a fixed order and returns the result; tData
     * positions 0 to 9 are always read, 11 and 15 to 21 only when the array is long enough.
     * Inserted values go through jsonText, and whatever text was formed when an exception occurs
     * is returned from finally, so a failure can yield a partly expanded payload.
     */
    private String getFormattedData(Object[] tData, String strFormat, String ticketId) {
        String formattedTitle = strFormat;
        String ThisSeverity = (String) tData[0];
        String ThisPD = (String) tData[6];
        String ThisCType = (String) tData[3];
        String ThisCName = (String) tData[4];
        String ThisLayer = (String) tData[5];
        String ThisST = (String) tData[7];
        String thisService = (String) tData[2];
        String thisZone = (String) tData[1];
        String _testList = "";
        String measureAlert = "";
        String status = "";
        int j = 1;
        int i = 1;
        try {
            if (formattedTitle != null) {
                // Escaping slashes first affects only the template's own "/" characters, since
                // values are inserted after this step: "$ctype / $cname" becomes "$ctype \/
                // $cname".
                if (formattedTitle.indexOf("/") > -1) {
                    formattedTitle = replace(formattedTitle, "/", "\\/");
                }
                if (formattedTitle.indexOf("$cname") > -1) {
                    formattedTitle = replace(formattedTitle, "$cname", jsonText(ThisCName));
                }
                if (formattedTitle.indexOf("$ctype") > -1) {
                    formattedTitle = replace(formattedTitle, "$ctype", jsonText(ThisCType));
                }
                if (formattedTitle.indexOf("$prior") > -1) {
                    formattedTitle = replace(formattedTitle, "$prior", jsonText(ThisSeverity));
                }

                // Event-based alerts carry a single test, measure and info in the array itself
                // instead of a test list.
                if (isEventBasedTroubleTicketingEnabled) {

                    if (tData != null) {
                        // Test, measure, info and $pdesc are filled only for arrays of 19 or more
                        // elements; with shorter arrays those placeholders remain, apart from
                        // $service and $zone, which the shared steps below still fill.
                        if (tData.length >= 19) {
                            String thisTest = (String) tData[15];
                            String thisMeasure = (String) tData[16];
                            String thisInfo = (String) tData[17];

                            if (formattedTitle.indexOf("$test") > -1) {
                                formattedTitle = replace(formattedTitle, "$test", jsonText(thisTest));
                            }
                            // Rewriting "$Service" to "$service" lets either spelling match the
                            // single replacement that follows.
                            if (formattedTitle.indexOf("$Service") > -1) {
                                formattedTitle = replace(formattedTitle, "$Service", "$service");
                            }
                            if (formattedTitle.indexOf("$service") > -1) {
                                formattedTitle = replace(formattedTitle, "$service", jsonText(thisService));
                            }
                            if (formattedTitle.indexOf("$zone") > -1) {
                                formattedTitle = replace(formattedTitle, "$zone", jsonText(thisZone));
                            }
                            // An info of "+" or null is shown as "-".
                            if (formattedTitle.indexOf("$info") > -1) {
                                String thisInfoStr = "-";
                                if (thisInfo != null && !thisInfo.trim().equals("+")) {
                                    thisInfoStr = thisInfo;
                                }
                                formattedTitle = replace(formattedTitle, "$info", jsonText(thisInfoStr));
                            }
                            if (formattedTitle.indexOf("$measure") > -1) {
                                formattedTitle = replace(formattedTitle, "$measure", jsonText(thisMeasure));
                            }
                            if (formattedTitle.indexOf("$pdesc") > -1) {
                                String pd = ThisPD;

                                // The description is capped at MAX_DESC_SIZE before trimming, so
                                // trimming can only shorten it further.
                                if (pd != null && pd.length() > MAX_DESC_SIZE) {
                                    pd = pd.substring(0, (MAX_DESC_SIZE - 4));
                                    pd = pd + "...";
                                }

                                if (pd != null && !pd.equals("")) {
                                    pd = pd.trim();
                                }
                                formattedTitle = replace(formattedTitle, "$pdesc", jsonText(pd));
                            }
                        }

                        // Position 20, when present, fills $DD followed by a space; when absent or
                        // blank, "- " is used instead.
                        String thisDD = "";
                        if (tData != null && tData.length > 20) {
                            thisDD = (String) tData[20];
                        }

                        if (formattedTitle.indexOf("$DD") > -1) {
                            if (!StringUtils.isNull(thisDD)) {
                                formattedTitle = replace(formattedTitle, "$DD", jsonText(thisDD) + " ");
                            } else {
                                formattedTitle = replace(formattedTitle, "$DD", "- ");
                            }
                        }


                        // Position 21 fills $hostname the same way, and "$Hostname" is folded into
                        // it first.
                        String thisHostname = "";
                        if (tData != null && tData.length > 21) {
                            thisHostname = (String) tData[21];
                        }

                        if (formattedTitle.indexOf("$Hostname") > -1) {
                            formattedTitle = replace(formattedTitle, "$Hostname", "$hostname");
                        }
                        if (formattedTitle.indexOf("$hostname") > -1) {
                            if (!StringUtils.isNull(thisHostname)) {
                                formattedTitle = replace(formattedTitle, "$hostname", jsonText(thisHostname) + " ");
                            } else {
                                formattedTitle = replace(formattedTitle, "$hostname", "- ");
                            }
                        }
                    }
                } else {


                    // get Test List and Description from mapping file
                    thisLanguage = IniUI.getInstance().getDefaultLanguage();
                    mappingInfo = new EgMappingInfo(thisLanguage);

                    // Position 11 holds the test list: comma-separated items, each with
                    // "|"-separated fields timestamp, info, test, measure and status.
                    if (tData.length > 11) {
                        _testList = (String) tData[11];
                    }
                    String i_testList = "";
                    // Decides whether $test sits beside $pdesc in the template, so the pair can be
                    // repeated once per test item.
                    int _anchorpoint = formattedTitle.indexOf("$pdesc");
                    if (_anchorpoint > -1) {
                        String str1 = formattedTitle.substring(0, _anchorpoint+"$pdesc".length());
                        String str2 = formattedTitle.substring(_anchorpoint);
                        boolean matchPattern = false;
                        String strForPattern = formattedTitle;

                        // Case 1, $test before $pdesc: if the last "$" before $pdesc starts $test,
                        // no other placeholder lies between them. For "Alert: $test - $pdesc end",
                        // strForPattern becomes "$test - $pdesc".
                        if (str1 != null && str1.indexOf("$test") > -1) {
                            String tempStr1 = str1.substring(0, str1.indexOf("$pdesc"));

                            int lastAnchorPoint = tempStr1.lastIndexOf("$");
                            if (lastAnchorPoint > -1) {
                                String tempStr2 = tempStr1.substring(lastAnchorPoint);
                                if (tempStr2 != null && tempStr2.lastIndexOf("$test") > -1) {
                                    matchPattern = true;

                                    strForPattern = str1.substring(str1.lastIndexOf("$test"));
                                }
                            }
                        }

                        // Case 2, $test after $pdesc: strForPattern runs from $pdesc through the
                        // first $test after it, so "$pdesc on $test" is taken whole as the
                        // repeated pattern.
                        if (!matchPattern && str2 != null && str2.indexOf("$test") > -1) {
                            String tempStr1 = str2.substring(str2.indexOf("$pdesc") + "$pdesc".length());
                            int firstAnchorPoint = tempStr1.indexOf("$");
                            if (firstAnchorPoint > -1) {
                                String tempStr2 = tempStr1.substring(firstAnchorPoint);
                                if (tempStr2 != null && tempStr2.indexOf("$test") > -1) {
                                    matchPattern = true;
                                    strForPattern = str2.substring(str2.indexOf("$pdesc"), str2.indexOf("$test") + "$test".length());

                                }
                            }
                        }
                        if (!StringUtils.isNull(_testList)) {
                            HashSet<String> testList_i = new HashSet<String>();
                            StringBuffer alertText = new StringBuffer();
                            StringTokenizer testTokenizer = new StringTokenizer(_testList, ",");
                            while (testTokenizer.hasMoreTokens()) {
                                String currentTestItem = testTokenizer.nextToken();
                                if (!StringUtils.isNull(currentTestItem)) {
                                    StringTokenizer testRow = new StringTokenizer(currentTestItem, "|");
                                    // Items with fewer than five fields are skipped without
                                    // advancing the item counter i, so the numbering stays
                                    // continuous.
                                    if (testRow.countTokens() < 5) {
                                        // Invalid
                                    } else {
                                        String timestamp = testRow.nextToken();
                                        String info = testRow.nextToken();
                                        // The info field loses its first character and surrounding
                                        // spaces: "+ cpu high" becomes "cpu high".
                                        if (!StringUtils.isNull(info) && info.length() > 1) {
                                            info = info.substring(1).trim();
                                        }
                                        String test = testRow.nextToken();
                                        String testDesc = mappingInfo.getTestDescription(test);

                                        // add current test to i_testList
                                        if (testList_i != null) {
                                            // The HashSet keeps each test description once in
                                            // i_testList, which later fills any remaining $test.
                                            if (!testList_i.contains(testDesc)) {
                                                i_testList = i_testList + "," + testDesc;
                                                testList_i.add(testDesc);
                                            }
                                        }

                                        String thisMeasure = testRow.nextToken();
                                        // Context for the measure alert lookup: the component type
                                        // description, the component name, info without a leading
                                        // "+", the port after the first colon of the component
                                        // name ("google2:80" gives "80"), and appendTag set to
                                        // false.
                                        Hashtable mts_ht = new Hashtable();
                                        mts_ht.put("$componentType", mappingInfo.getComponentTypeDescription(ThisCType));
                                        mts_ht.put("$componentName", ThisCName);

                                        if (info != null && info.trim().length() > 1) {
                                            if (info.startsWith("+")) {
                                                mts_ht.put("$info", info.substring(1));
                                            } else {
                                                mts_ht.put("$info", info);
                                            }
                                        }
                                        String x_port = "NULL";
                                        if (ThisCName != null && ThisCName.indexOf(":") > -1) {
                                            x_port = ThisCName.substring(ThisCName.indexOf(":") + 1);
                                            mts_ht.put("$port", x_port);
                                        }
                                        mts_ht.put("appendTag", new Boolean(false));
                                        measureAlert = tablesInfo.getMeasureAlert(test + ":" + thisMeasure, thisLanguage, mts_ht);

                                        // Only the text before the "~!~" marker is kept, then
                                        // trimmed.
                                        if (measureAlert != null && measureAlert.indexOf("~!~") != -1) {
                                            measureAlert = measureAlert.substring(0, measureAlert.indexOf("~!~"));
                                        }

                                        if (measureAlert != null) {
                                            measureAlert = measureAlert.trim();
                                        }

                                        status = testRow.nextToken();

                                        // With a matched pattern, each item repeats strForPattern
                                        // with $test and $pdesc filled, numbered from 1: " 1. CPU
                                        // - high 2. Disk - full".
                                        if (matchPattern) {
                                            String alertTextTempStr = strForPattern;
                                            if (!StringUtils.isNull(info) && !info.equals("+")) {
                                                j = 1;
                                                String finalInfo = "";

                                                // form alert message
                                                StringBuffer tempBuffer = new StringBuffer();

                                                if (tempBuffer != null) {
                                                    // Info parts split on ";" are joined with no
                                                    // separator, so "a;b" becomes "ab"; a leading comma
                                                    // is then dropped and the result is added in braces
                                                    // after the measure alert.
                                                    StringTokenizer st = new StringTokenizer(info, ";");

                                                    while (st.hasMoreTokens()) {
                                                        String currentAlert = st.nextToken();
                                                        tempBuffer.append(currentAlert);
                                                        j++;
                                                    }
                                                }

                                                if (tempBuffer != null) {
                                                    finalInfo = tempBuffer.toString();
                                                    if (finalInfo != null && finalInfo.indexOf(",") == 0) {
                                                        finalInfo = finalInfo.substring(1);
                                                    }
                                                    measureAlert = measureAlert + " {" + finalInfo + "}";
                                                }

                                                alertTextTempStr = StringUtils.replace(alertTextTempStr, "$test", jsonText(testDesc));
                                                alertTextTempStr = StringUtils.replace(alertTextTempStr, "$pdesc", jsonText(measureAlert));
                                                alertText.append(" " + i + ". " + alertTextTempStr);
                                            } else {
                                                alertTextTempStr = StringUtils.replace(alertTextTempStr, "$test", jsonText(testDesc));
                                                alertTextTempStr = StringUtils.replace(alertTextTempStr, "$pdesc", jsonText(measureAlert));
                                                alertText.append(" " + i + ". " + alertTextTempStr);
                                            }


                                        } else {

                                            // Without a pattern, each item reads " i.
                                            // testDesc/measureAlert", followed by the info in
                                            // braces when present.
                                            if (!StringUtils.isNull(info) && !info.equals("+")) {
                                                alertText.append(" " + i + ". " + testDesc + "/" + measureAlert);


                                                j = 1;
                                                String finalInfo = "";

                                                // form alert message
                                                StringBuffer tempBuffer = new StringBuffer();

                                                if (tempBuffer != null) {
                                                    StringTokenizer st = new StringTokenizer(info, ";");

                                                    while (st.hasMoreTokens()) {
                                                        String currentAlert = st.nextToken();
                                                        tempBuffer.append(currentAlert);
                                                        j++;
                                                    }
                                                }

                                                if (tempBuffer != null) {
                                                    finalInfo = tempBuffer.toString();
                                                    if (finalInfo != null && finalInfo.indexOf(",") == 0) {
                                                        finalInfo = finalInfo.substring(1);
                                                    }
                                                    alertText.append(" {" + finalInfo + "}");
                                                }

                                            } else {
                                                alertText.append(" " + i + ". " + testDesc + "/" + measureAlert);
                                            }
                                        }
                                        i++;

                                    }
                                }
                            }

                            // When the test list is non-empty, the numbered text replaces the
                            // description, even if every item was skipped and it is empty.
                            if (alertText != null) {
                                ThisPD = alertText.toString();
                            }
                        }

                        String finalDescription = ThisPD;
                        // The cap applies to the whole built list, with the same MAX_DESC_SIZE - 4
                        // plus "..." rule.
                        if (finalDescription != null && finalDescription.length() > MAX_DESC_SIZE) {
                            finalDescription = finalDescription.substring(0, (MAX_DESC_SIZE - 4));
                            finalDescription = finalDescription + "...";
                        }

                        // Replacing the whole strForPattern segment drops the template's single
                        // $test and its separator, since each numbered item already holds its own
                        // test description.
                        if (matchPattern) {
                            // the alert texts built above are escaped already, a bare description is not
                            formattedTitle = replace(formattedTitle, strForPattern, StringUtils.isNull(_testList) ? jsonText(finalDescription) : finalDescription);
                        } else {
                            formattedTitle = replace(formattedTitle, "$pdesc", jsonText(finalDescription));
                        }
                    }

                    // Any $test still present receives the deduplicated descriptions, such as
                    // "CPU,Disk", after the leading comma added during collection is removed.
                    if (formattedTitle.indexOf("$test") > -1) {
                        if (i_testList != null && i_testList.indexOf(",") == 0) {
                            i_testList = i_testList.substring(1);
                        }
                        formattedTitle = replace(formattedTitle, "$test", jsonText(i_testList));
                    }
                }

                // These steps run in both modes, filling whatever layer, start time, service, zone
                // and hostname placeholders the branches above left.
                if (formattedTitle.indexOf("$layer") > -1) {
                    formattedTitle = replace(formattedTitle, "$layer", jsonText(ThisLayer));
                }
                if (formattedTitle.indexOf("$starttime") > -1) {
                    formattedTitle = replace(formattedTitle, "$starttime", jsonText(ThisST));
                }
                if (formattedTitle.indexOf("$Service") > -1) {
                    formattedTitle = replace(formattedTitle, "$Service", "$service");
                }
                if (formattedTitle.indexOf("$service") > -1) {
                    formattedTitle = replace(formattedTitle, "$service", jsonText(thisService));
                }
                if (formattedTitle.indexOf("$zone") > -1) {
                    formattedTitle = replace(formattedTitle, "$zone", jsonText(thisZone));
                }

                String thisHostname = "";
                if (tData != null && tData.length > 21) {
                    thisHostname = (String) tData[21];
                }

                if (formattedTitle.indexOf("$Hostname") > -1) {
                    formattedTitle = replace(formattedTitle, "$Hostname", "$hostname");
                }
                if (formattedTitle.indexOf("$hostname") > -1) {
                    if (!StringUtils.isNull(thisHostname)) {
                        formattedTitle = replace(formattedTitle, "$hostname", jsonText(thisHostname) + " ");
                    } else {
                        formattedTitle = replace(formattedTitle, "$hostname", "- ");
                    }
                }

                // The title is formatted from unescaped values, capped at MAX_TITLE_SIZE, and
                // escaped once here when inserted.
                if (formattedTitle.indexOf("$title") > -1) {
                    String title = getFormattedTitle(tData, ticketId);

                    if (title != null && title.length() > MAX_TITLE_SIZE) {
                        title = title.substring(0, (MAX_TITLE_SIZE - 4));
                        title = title + "...";
                    }
                    formattedTitle = replace(formattedTitle, "$title", jsonText(title));
                }
                // $ticketID is replaced last, so it takes the id passed in by createTicket or
                // updateTicket.
                if (formattedTitle.indexOf("$ticketID") > -1) {
                    formattedTitle = replace(formattedTitle, "$ticketID", jsonText(ticketId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return formattedTitle;
        }
    }

    // A value as the text of a JSON string: quotes, backslashes and control characters escaped
    private static String jsonText(String value) {
        // Null passes through as null, so a null field reaches replace unescaped.
        if (value == null) {
            return null;
        }
        // Gson renders the string as a quoted JSON literal; stripping the first and last
        // characters leaves only the escaped body: a"b becomes "a\"b" and then a\"b.
        String quoted = new JsonPrimitive(value).toString();
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds a plain-text title from titleFormat, or defaultTitleFormat when that is null or
     * blank, with no JSON escaping; getFormattedData escapes it. With the default format and
     * Critical, External Web, google2:80 and "slow", the title is "Critical - External Web /
     * google2:80  - slow".
     */
    private String getFormattedTitle(Object[] tData, String ticketId) {
        String formattedTitle = "";
        if (titleFormat != null && !titleFormat.trim().equalsIgnoreCase("")) {
            formattedTitle = titleFormat;
        } else {
            formattedTitle = defaultTitleFormat;
        }

        String ThisSeverity = (String) tData[0];
        String ThisPD = (String) tData[6];
        String ThisCType = (String) tData[3];
        String ThisCName = (String) tData[4];
        String ThisLayer = (String) tData[5];
        String ThisST = (String) tData[7];
        try {

            if (formattedTitle != null) {
                if (formattedTitle.indexOf("$cname") > -1) {
                    formattedTitle = replace(formattedTitle, "$cname", ThisCName);
                }
                if (formattedTitle.indexOf("$ctype") > -1) {
                    formattedTitle = replace(formattedTitle, "$ctype", ThisCType);
                }
                if (formattedTitle.indexOf("$prior") > -1) {
                    formattedTitle = replace(formattedTitle, "$prior", ThisSeverity);
                }
                // A null description throws at length(), and the finally block returns the title
                // formatted up to that point.
                if (formattedTitle.indexOf("$pdesc") > -1) {
                    String descriptionStr = ThisPD;
                    if (descriptionStr.length() > MAX_DESC_SIZE) {
                        descriptionStr = descriptionStr.substring(0, (MAX_DESC_SIZE - 4));
                        descriptionStr = descriptionStr + "...";
                    }
                    formattedTitle = replace(formattedTitle, "$pdesc", descriptionStr);
                }
                if (formattedTitle.indexOf("$layer") > -1) {
                    formattedTitle = replace(formattedTitle, "$layer", ThisLayer);
                }
                if (formattedTitle.indexOf("$starttime") > -1) {
                    formattedTitle = replace(formattedTitle, "$starttime", ThisST);
                }

                // The ticket id passed in fills $ticketID, as in getFormattedData.
                if (formattedTitle.indexOf("$ticketID") > -1) {
                    formattedTitle = replace(formattedTitle, "$ticketID", ticketId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return formattedTitle;
        }
    }


    /**
     * Sends one create followed by three updates that change only the priority, using No Auth, so
     * user, password, key and addTo stay null.
     */
    public static void main(String[] args) throws Exception {

        try {
            System.out.println("Iniside Main");
            String ticketID = "";
            Hashtable params = new Hashtable();
            params.put("httpMethod", "POST");
            params.put("contentType", "application/json");

            params.put("webhookURL", "https://outlook.office.com/webhook/YOUR_WEBHOOK_ID/IncomingWebhook/YOUR_WEBHOOK_KEY");

            // The ten-element tData takes the non-event branch with no test list, so this template
            // expands to {\t"text": "Critical - External Web \/ google2:80  - HTTP access is
            // slow{HomePage},Server response time is high{HomePage} - Testing teams init param no
            // auth"}.
            params.put("payload", "{\t\"text\": \"$prior - $ctype / $cname  - $pdesc - Testing teams init param no auth\"}");
            params.put("authType", "No Auth");

            Object[] tData = new Object[10];
            tData[0] = "Critical";
            tData[1] = "-";
            tData[2] = "-";
            tData[3] = "External Web";
            tData[4] = "google2:80";
            tData[5] = "Web Server";
            tData[6] = "HTTP access is slow{HomePage},Server response time is high{HomePage}";
            tData[7] = "";
            tData[8] = "-";
            tData[9] = "12525259";

            // createTicket returns "12525259" on success and "" otherwise; the updates run either
            // way with that value as their ticket number.
            CustomWebhookIntegrator jt = new CustomWebhookIntegrator(params);
            ticketID = jt.createTicket(tData);
            tData[0] = "Major";
            jt.updateTicket(ticketID, tData);
            tData[0] = "Minor";
            jt.updateTicket(ticketID, tData);
            tData[0] = "Normal";
            jt.updateTicket(ticketID, tData);


        } catch (Exception e) {
            System.out.println("[CustomWebhookIntegrator]::Exception -->" + e);
        }
    }
}
