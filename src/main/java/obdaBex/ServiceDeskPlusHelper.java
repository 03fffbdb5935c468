/*
 * Bridges alarm data to a help-desk REST API over Apache HttpClient. A parameter table supplies
 * the URL, credentials, technician key and an XML template; the constructor parses the URL into
 * scheme, host and port, and init builds a client that sends BASIC credentials up front.
 * getFormattedOutput fills the template's $ placeholders from a positional alarm array, and the
 * ticket methods post that XML as INPUT_DATA under /sdpapi/request/. Each call judges success by a
 * reply line containing <status>Success. The client and context built by init are shared by every
 * request, and release shuts their connection manager down.
 */
package obdaBex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

public class ServiceDeskPlusHelper extends TTIntegrationWrapper{
	String sdHost 		 	= null;
	/**
	 * Stays -1 when the URL has no port, which HttpHost reads as the scheme's default port.
	 */
	int sdPort;
	String sdProtocol 	 	= "http";
	String sdApiKey 	 	= "";	
	String outputFormat		= "";
		
	/**
	 * Built once by init and reused by createTicket and doRequest, so these fields must be set
	 * before any ticket call.
	 */
	HttpClient httpclient  = null;
	HttpHost targetHost    = null;
	String user 	       = null;
	String password        = null;
	String domain 		   = null;
	AuthCache authCache    = null;
	BasicScheme basicAuth  = null;
	BasicHttpContext localcontext = null;
	
	public ServiceDeskPlusHelper(Hashtable tt_params)
	{
			String url 			 = (String)tt_params.get("url");
			String usr 			 = (String)tt_params.get("user");
			String pwd 			 = (String)tt_params.get("password");
			String api_key    	 = (String)tt_params.get("apiKey");
			String outputFormat  = (String)tt_params.get("outputFormat");
			
			String protocol 	= url.substring(0, url.indexOf(":"));
			// The host ends at the last colon only if that colon comes after the scheme's colon;
			// otherwise it runs to the end of the URL.
			String host			= url.substring(url.indexOf(":")+3, url.lastIndexOf(":") > url.indexOf(":") ? url.lastIndexOf(":") : url.length());
			String port			= url.lastIndexOf(":") > url.indexOf(":") ? url.substring(url.lastIndexOf(":")+1, url.length()) : "-1";
			
			this.sdHost 		= host;
			// Throws NumberFormatException if the text after the last colon is not an integer, for
			// instance when the URL ends with a path. Without a port, -1 makes HttpHost use the
			// scheme's default port.
			this.sdPort 		= Integer.parseInt(port);
			this.sdProtocol 	= protocol;
			this.sdApiKey 		= api_key;
			this.outputFormat   = outputFormat;
			
			String user 	= usr;
			this.password   = pwd;
			String domain 	= "internal";
			this.domain     = domain;
		
			// The login is always qualified with the fixed domain, so user "ops" becomes
			// "ops@internal".
			this.user 		= user + "@" + domain;
	
		init();
	}
	public void init()
	{
		try{
			    targetHost = new HttpHost(sdHost, sdPort, sdProtocol);
			    httpclient = new DefaultHttpClient();
			       
			    // Register the credentials for the target host
			    ((DefaultHttpClient) httpclient).getCredentialsProvider().setCredentials(
			    		new AuthScope(targetHost.getHostName(), targetHost.getPort()),
			    		new UsernamePasswordCredentials(user, password));			    
			    
			    // Putting a BasicScheme in the auth cache makes the client send the Authorization
			    // header on the first request rather than waiting for a 401 challenge.
			    authCache = new BasicAuthCache();		   
			   
			    // Generate BASIC scheme object and add it to the local auth cache
			    basicAuth = new BasicScheme();
			    authCache.put(targetHost, basicAuth);
			    
			    // This context carries the auth cache, so it has to be passed to every execute
			    // call for the preemptive BASIC header to be sent.
			    localcontext = new BasicHttpContext();
			    localcontext.setAttribute(ClientContext.AUTH_CACHE, authCache);
			}catch(Exception e)
			{
				
			}
	}
	/**
	 * Reparses the same keys as the constructor into the fields but does not call init, so the
	 * client, target host and credentials built earlier keep their old values.
	 */
	@Override
	public void updateInitParams(Hashtable tt_params)
	{
			String url 			 = (String)tt_params.get("url");
			String usr 			 = (String)tt_params.get("user");
			String pwd 			 = (String)tt_params.get("password");
			String api_key    	 = (String)tt_params.get("apiKey");
			String outputFormat  = (String)tt_params.get("outputFormat");
			
			String protocol 	= url.substring(0, url.indexOf(":"));
			String host			= url.substring(url.indexOf(":")+3, url.lastIndexOf(":") > url.indexOf(":") ? url.lastIndexOf(":") : url.length());
			String port			= url.lastIndexOf(":") > url.indexOf(":") ? url.substring(url.lastIndexOf(":")+1, url.length()) : "-1";
			
			this.sdHost 		= host;
			this.sdPort 		= Integer.parseInt(port);
			this.sdProtocol 	= protocol;
			this.sdApiKey 		= api_key;
			this.outputFormat   = outputFormat;
			
			String user 	= usr;
			this.password   = pwd;
			String domain 	= "internal";
			this.domain     = domain;

			this.user 		= user + "@" + domain;
	}

	
	//critical=High,major=Medium,minor=Low,normal=Closed
	public  String getFormattedOutput(Object[] params)
	{
		// Starts from the raw template, so if a step throws, the text returned holds only the
		// replacements made before the failure.
		String problem_data = outputFormat;
		try
		{
		try
		{
				// Indexes 1 and 7 are never read; an array shorter than ten elements throws here,
				// before any replacement, so the template comes back unchanged.
				String severity 			= (String)params[0];
				String node 				= (String)params[2];
				String componentType 		= (String)params[3];
				String componentName 		= (String)params[4];
				String layer 				= (String)params[5];
				String summary 				= (String)params[6];
				String user                 = (String)params[8];
				String alarmid              = (String)params[9];
				String priority		= "";
				String status = "Open"; //Open by default
				
				// Maps critical, major and minor to High, Medium and Low; normal gives priority
				// Normal and status Closed; any other severity, null included, is passed through
				// as the priority.
				if ((severity != null) && (severity.equalsIgnoreCase("critical"))) {
					priority = "High";
				}else if ((severity != null) && (severity.equalsIgnoreCase("major"))) {
					priority = "Medium";
				}else if ((severity != null) && (severity.equalsIgnoreCase("minor"))) {
					priority = "Low";
				}else if ((severity != null) && (severity.equalsIgnoreCase("normal"))) {
					priority = "Normal";					
					status = "Closed";
				} else {
					priority = severity;
				}
	
				// A null or empty user becomes "NONE".
				if(user == null || user.equals("")){
					user = "NONE";
				}
				
				problem_data = replace(problem_data,"$user",xml(user));
				// The status is one of two fixed words, so it is inserted without escaping, while
				// every other value goes through xml.
				problem_data = replace(problem_data,"$status",status);
				
				problem_data = replace(problem_data,"$cname",xml(componentName));
				problem_data = replace(problem_data,"$ctype",xml(componentType));
				problem_data = replace(problem_data,"$prior",xml(priority));
				problem_data = replace(problem_data,"$pdesc",xml(summary));
				problem_data = replace(problem_data,"$layer",xml(layer));
				problem_data = replace(problem_data,"$alarmid",xml(alarmid));
				problem_data = replace(problem_data,"$Service",xml(node));
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
			
		}
		catch(Throwable e)
		{
			  
		}
		return problem_data;
	}

	// Escapes a value for the INPUT_DATA XML; null stays null.
	private static String xml(String value) {
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public String createTicket(Object[] params) throws Exception
    {
	    // Stays null when params is null, when the reply lacks a success line or when the request
	    // throws.
	    String ticketNumber = null;
		if(params != null)
        {
			String problem_data = getFormattedOutput(params);
			
		    try
		    {
		    	// Only the path is given here; scheme, host and port come from targetHost passed
		    	// to execute.
		    	HttpPost method = new HttpPost("/sdpapi/request/");
		    	//add parts as name-value pairs
		        BasicNameValuePair[] parameters = {
                        new BasicNameValuePair("OPERATION_NAME","ADD_REQUEST"),
                        new BasicNameValuePair("TECHNICIAN_KEY",this.sdApiKey),
                        new BasicNameValuePair("INPUT_DATA",problem_data)
		        };
		        
		        method.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,**/*//*;q=0.8");
		        method.setHeader("Accept-Language", "en-us,en;q=0.8");
		        method.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		        
		        // The XML template travels form-encoded as the INPUT_DATA field, encoded in UTF-8
		        // alongside the operation name and technician key.
		        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(parameters), "UTF-8");
		        entity.setContentEncoding("UTF-8");
		        method.setEntity(entity);
		        HttpResponse response = httpclient.execute(this.targetHost, method, localcontext);
		        InputStream is = response.getEntity().getContent();
		    	
		        boolean isSuccess = false;
		        if(is != null)
		        {
		        	BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
		        	String s;
		        	// The reply is scanned line by line, and a work order id is taken only after a
		        	// success line has been seen.
		        	while((s=buffer.readLine())!=null){
		        		if(s.indexOf("<status>Success")>=0){
		        			isSuccess = true;
		        		}else if(isSuccess && s.trim().startsWith("<workorderid>")){
		        			// For the line "  <workorderid>42</workorderid>", s1 becomes
		        			// "42</workorderid>" and the ticket number becomes "42".
		        			String s1 = s.substring(s.indexOf(">")+1);
		        			ticketNumber = s1.substring(0,s1.indexOf("<"));
		        		}
			        }
		        	buffer.close();
		        }
		        // logEnabled and sop are inherited from TTIntegrationWrapper; nothing is logged
		        // when the ticket was not created.
		        if(isSuccess && logEnabled)
		        {
			        	// severity=0,node=2,componentType=3,componentName=4,layer=5,summary=6
			        	String severity 			= (String)params[0];
			            String node 				= (String)params[2];
			            String componentType 		= (String)params[3];
			            String componentName 		= (String)params[4];
			            String layer 				= (String)params[5];
			            String summary 				= (String)params[6];
			            
		        		sop("INFO : Ticket has been created." +
		        			"Ticket Details-> " +
		        			"Ticket Number : " + ticketNumber +
		        			" Priority : " + severity +
		        			" Component Type : " + componentType + 
		        			" Component name : " + componentName + 
		        			" Layer : " + layer + 
		        			" Problem Description : " + summary);
		        } 
		     	 
	        }catch(Exception e){e.printStackTrace();}
        }
        return ticketNumber;
    }
	
	//close ticket
	public boolean closeTicket(String ticketId,Object[] params) throws Exception{
		// With null params the request still goes out, with a null INPUT_DATA value.
		String inputData = null;
		if(params!=null){  			
			inputData = getFormattedOutput(params);
		} 
		return doRequest("CLOSE_REQUEST",ticketId,inputData);
	}
	
	@Override
	public boolean updateTicket(String ticketId,Object[] params) throws Exception{
		String inputData = null;
		if(params!=null){  			
			inputData = getFormattedOutput(params); 
		} 
		// As in closeTicket, null params send no INPUT_DATA; "normal" closes the ticket instead
		// of editing it.
		String severity    = params == null ? null : (String)params[0];
		int count=0;
		boolean isSuccess = false;
		if("normal".equalsIgnoreCase(severity))
		{
			isSuccess = doRequest("CLOSE_REQUEST",ticketId,inputData);
		}else
		{
			isSuccess = doRequest("EDIT_REQUEST",ticketId,inputData);			
		}
		// The params check keeps the logging block from indexing a null array after a successful
		// request.
		if(isSuccess && logEnabled && params != null)
		{
				// severity=0,node=2,componentType=3,componentName=4,layer=5,summary=6
	        	String severity1 			= (String)params[0];
	            String node 				= (String)params[2];
	            String componentType 		= (String)params[3];
	            String componentName 		= (String)params[4];
	            String layer 				= (String)params[5];
	            String summary 				= (String)params[6];
	            
	            sop("INFO : Ticket has been updated." +
	        			"Ticket Details-> " +
	        			"Ticket Number : " + ticketId +
	        			" Priority : " + severity1 +
	        			" Component Type : " + componentType + 
	        			" Component name : " + componentName + 
	        			" Layer : " + layer + 
	        			" Problem Description : " + summary);
		}
		return isSuccess;
	}
	
	/**
	 * Posts to /sdpapi/request/ followed by the ticket id, with the same headers and form encoding
	 * as createTicket; unlike createTicket, any exception reaches the caller.
	 */
	private boolean doRequest(String operationName,String ticketId,String inputData) throws Exception{
		String baseURL = "/sdpapi/request/"+ticketId;
		HttpPost method = new HttpPost(baseURL);
    	//add parts as name-value pairs
        BasicNameValuePair[] parameters = {
                new BasicNameValuePair("OPERATION_NAME",operationName),
                new BasicNameValuePair("TECHNICIAN_KEY",this.sdApiKey),
                new BasicNameValuePair("INPUT_DATA",inputData)
        };
        
        method.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,**/*//*;q=0.8");
        method.setHeader("Accept-Language", "en-us,en;q=0.8");
        method.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
        
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(parameters), "UTF-8");
        entity.setContentEncoding("UTF-8");
        method.setEntity(entity);				    							        
        HttpResponse response = httpclient.execute(this.targetHost, method, localcontext);
        InputStream is = response.getEntity().getContent();
    	
        boolean isSuccess = false;
        if(is != null)
        {
        	BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
        	String s;
        	// Success means any reply line contains "<status>Success"; the rest of the reply is
        	// ignored.
        	while((s=buffer.readLine())!=null){
        		if(s.indexOf("<status>Success")>=0){
        			isSuccess = true;
        		}
	        }
        	buffer.close();
        }       
        
        return isSuccess;
	}
	/**
	 * Shuts down the connection manager shared by all requests; init must run again before the
	 * helper can send another request.
	 */
	public void release() throws Exception
	{
		httpclient.getConnectionManager().shutdown();
	}
    public static void main(String[] args) {
    }
}
