/*
 * Logs in to Salesforce through the partner API, then puts that session on a SOAP incident web
 * service to create, update and resolve tickets for monitoring alarms. setInitParams fills the
 * configuration fields from a Hashtable. login opens the PartnerConnection, and printUserInfo
 * records the session ID and the time it was obtained; login then sets that session as the
 * SoapConnection header. Each ticket method calls validateSessionID, builds its text with
 * getFormattedOutput from a template and the alarm array, and calls the service. On an
 * INVALID_SESSION_ID error it logs in again and retries once, and failures are logged through sop
 * and returned as a null ID or false.
 */
package obdaBex;

import com.sforce.soap.BMCRF_EG_WebService.Connector;
import com.sforce.soap.BMCRF_EG_WebService.CreateIncidentResponse;
import com.sforce.soap.BMCRF_EG_WebService.ResolveIncidentResponse;
import com.sforce.soap.BMCRF_EG_WebService.SoapConnection;
import com.sforce.soap.BMCRF_EG_WebService.UpdateIncidentResponse;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public class SalesForceIntegrator extends TTIntegrationWrapper 
{
	/**
	 * Partner connection, replaced on every login; printUserInfo and logout read it.
	 */
	PartnerConnection connection;
	/**
	 * Created on the first successful login and then kept; later logins only swap its session
	 * header.
	 */
	SoapConnection EGConnection;
	String url="";
	String authEndPoint="";
	String sessionID="";
	String serviceEndPoint ="";
	String username="";
	String password="";
	String criticalCustomLabel="";
	String majorCustomLabel="";
	String minorCustomLabel="";
	String hostName = "";
	String outputXML="";
	String createIncidentFormat="";
	String updateIncidentFormat="";
	String closeIncidentFormat="";
	String sessionTimeOutStr="";
	String proxyHost="";
	String proxyUser="";
	String proxyPassword="";
	/**
	 * Stays 0 unless a numeric proxyPort is configured, and login applies no proxy while it is 0.
	 */
	int proxyPort = 0;
	/**
	 * Milliseconds after setInitParams converts the configured minutes. While it is 0,
	 * validateSessionID logs in again as soon as any time has passed since the last login.
	 */
	long sessionTimeOut = 0;
	/**
	 * Starts at construction time and is reset by printUserInfo after each successful partner
	 * login.
	 */
	long lastTimeSessionID = new Date().getTime();
	/**
	 * No connection is opened here; because sessionID starts empty, the first ticket call triggers
	 * login through validateSessionID.
	 */
	public SalesForceIntegrator(Hashtable initParams)
	{
		setInitParams(initParams);
	}

	/**
	 * Returns true when the partner login and the user-info lookup succeed. A failure while
	 * building the SoapConnection is only logged and does not change the result.
	 */
	public boolean login()
	{
		ConnectorConfig config1,config2;
		boolean canceled=false;
		// config2 is used for the eG web service connection, which reuses the partner session
		config2 = new ConnectorConfig();  
		config2.setUsername("");  
		config2.setPassword("");  
		// The service endpoint is the configured url; this config has no credentials of its own,
		// so the session header is its only authentication.
		config2.setServiceEndpoint(url);

		try
		{
			config1 = new ConnectorConfig();
			config1.setUsername(username);
			config1.setPassword(password);
			// Both configs get the proxy only when the host is non-empty, is not "none" and the
			// port is non-zero.
			if(proxyHost!=null && proxyHost.length()>0 && !proxyHost.equalsIgnoreCase("none")  && proxyPort!=0 ) {
				config1.setProxy(proxyHost, proxyPort);
				config2.setProxy(proxyHost, proxyPort);
			}
			// Proxy credentials are set only when both user and password are non-empty and neither
			// is "none".
			if(proxyUser!=null && proxyUser.length()>0  && proxyPassword!=null && proxyPassword.length()>0 && !proxyUser.equalsIgnoreCase("none")  && !proxyPassword.equalsIgnoreCase("none")) {
				config1.setProxyUsername(proxyUser);
				config1.setProxyPassword(proxyPassword);
				config2.setProxyUsername(proxyUser);
				config2.setProxyPassword(proxyPassword);
			}
			config1.setAuthEndpoint(authEndPoint);
			connection = new PartnerConnection(config1);
			// Fills sessionID from config1. If it throws, canceled becomes true and the session
			// header is not set again below.
			printUserInfo(config1);

		}
		catch(Throwable cfoe)
		{
			// Marks the login as failed so the SOAP step skips setting a header and login returns
			// false.
			canceled = true;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cfoe.printStackTrace(pw);
			sop("Unable to login in SalesForce Remedy account ---->"+cfoe.toString());
		}
		try
		{
			// Old headers are cleared before reuse so the previous session is dropped; when the
			// partner login failed, they stay cleared.
			if(EGConnection != null)
			{
				EGConnection.clearSessionHeader();
				EGConnection.clearExtraHeaders();
			}
			if(!canceled)
			{
				if(EGConnection == null) {
				EGConnection = Connector.newConnection(config2);
				}
				EGConnection.setSessionHeader(sessionID);
			}
		}
		catch(Throwable cfoe)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cfoe.printStackTrace(pw);
			sop("Unable to make SoapConnection with eG web service ---->"+cfoe.toString());
		}

		return !canceled;			
	}
	@Override
	public void updateInitParams(Hashtable initParams){
		setInitParams(initParams);
	}
	/**
	 * Every string field is overwritten with the table's value, so a missing key leaves it null.
	 * proxyPort and sessionTimeOut keep their earlier values when their keys are missing or blank.
	 */
	public void setInitParams(Hashtable initParams){
		url=(String)initParams.get("url");
		authEndPoint=(String)initParams.get("partnerurl");
		username=(String)initParams.get("user");
		password=(String)initParams.get("password");
		criticalCustomLabel=(String)initParams.get("criticalCustomLabel");
		majorCustomLabel=(String)initParams.get("majorCustomLabel");
		minorCustomLabel=(String)initParams.get("minorCustomLabel");
		hostName = (String)initParams.get("hostName");
		outputXML=(String)initParams.get("outputXML");
		createIncidentFormat=(String)initParams.get("createIncidentFormat");
		updateIncidentFormat=(String)initParams.get("updateIncidentFormat");
		closeIncidentFormat=(String)initParams.get("closeIncidentFormat");
		sessionTimeOutStr=(String)initParams.get("sessionTimeOut");
		proxyHost=(String)initParams.get("proxyHost");
		String port=(String)initParams.get("proxyPort");
		// Integer.parseInt throws NumberFormatException for any other non-numeric text, and that
		// exception reaches the caller.
		if(port!=null && !port.equals("") && !port.equalsIgnoreCase("none"))
			proxyPort=Integer.parseInt(port);
		proxyUser=(String)initParams.get("proxyUser");
		proxyPassword=(String)initParams.get("proxyPassword");
		// the timeout is configured in minutes
		if(sessionTimeOutStr!=null && !sessionTimeOutStr.equals(""))
			sessionTimeOut=Long.parseLong(sessionTimeOutStr)*60*1000;
	}

	/**
	 * Fills placeholders in the template with alarm fields, reading the array at positions 0, 2–6,
	 * 8 and 9. If reading the array throws, for example because it is shorter than ten entries,
	 * the template is returned unchanged after a stack trace.
	 */
	public String getFormattedOutput(String outputFormat,Object[] args){
		String retVal=outputFormat;
		try
		{
			String priority = (String) args[0];
			String service = (String) args[2];
			String componentType = (String) args[3];
			String componentName = (String) args[4];
			String internalClass = (String) args[5];
			String perfResult = (String) args[6];
			String time = (String) args[8];
			String alarmId = (String)args[9];
			String modifiedPri_text = "";
			// The comparison ignores case, so "Critical" maps to criticalCustomLabel. Any other
			// priority, or null, leaves the label empty.
			if(priority != null && priority.equalsIgnoreCase("critical"))
			{
				modifiedPri_text = criticalCustomLabel;
			}
			else if(priority != null && priority.equalsIgnoreCase("major"))
			{
				modifiedPri_text = majorCustomLabel;
			}
			else if(priority != null && priority.equalsIgnoreCase("minor"))
			{
				modifiedPri_text = minorCustomLabel;
			}
			else if(priority != null && priority.equalsIgnoreCase("normal"))
			{
				modifiedPri_text = "Normal";
			}
			
			// An absent or empty time is written as "NONE".
			if(time==null || time.equals(""))
			{
				time = "NONE";
			}
			// The $user placeholder receives the alarm time at index 8, not a user name.
			retVal=replace(retVal,"$user",time);
			retVal=replace(retVal,"$cname",componentName);
			retVal=replace(retVal,"$ctype",componentType);
			retVal=replace(retVal,"$prior",modifiedPri_text);
			retVal=replace(retVal,"$pdesc",perfResult);
			retVal=replace(retVal,"$layer",internalClass);
			retVal=replace(retVal,"$alarmid",alarmId);
			retVal=replace(retVal,"$Service",service);
		}
		catch(Throwable e)
		{	
			e.printStackTrace();
		}

		return retVal;
	}
	/**
	 * Logs in again when the session is older than sessionTimeOut or no session exists. For
	 * example, with a timeout of 300000 ms and a login 301000 ms ago, login runs. The boolean from
	 * login is ignored, so a failed login shows up only when the service call fails.
	 */
	public void validateSessionID(){
		if(new Date().getTime()-lastTimeSessionID>sessionTimeOut || sessionID == null || sessionID.equals(""))
			login();
	}

	/**
	 * Returns the incident ID from the service response, or null when args is null, the priority
	 * is "Normal" or the call fails. A null priority throws inside the try and also yields null.
	 */
	@Override
	public String createTicket(Object[] args) throws Exception 
	{
		String ticketID=null;
		try
		{
			if(args != null)
			{
				validateSessionID();
				
				String priority = (String) args[0];
				String alarmID = (String)args[9];
				// A "Normal" alarm never opens a ticket.
				if(!priority.equalsIgnoreCase("Normal"))
				{
					boolean reEstablishConn=false;
					String outputStr=getFormattedOutput(createIncidentFormat,args);
					String errorMessage="";
					String success="";
					try
					{
						// Passes the formatted text, the raw priority, the constant "EG" and an
						// empty string.
						CreateIncidentResponse response=EGConnection.CreateIncident(outputStr,priority,"EG","");
						ticketID=response.getIncidentId();
						errorMessage= response.getErrorMessage();
						success=response.getSuccess();
					}
					catch(Exception e){
						// Any other exception is dropped here, leaving success empty, so the
						// attempt is logged as a failure below.
						if(e.toString().indexOf("INVALID_SESSION_ID")>-1)
							reEstablishConn=true;
					}
					// the session has expired: log in again and retry once
					if(reEstablishConn)
					{
						// The retry has no inner catch, so an exception from it ends in the outer
						// catch with ticketID still null.
						login();
						CreateIncidentResponse response=EGConnection.CreateIncident(outputStr,priority,"EG","");
						// The ID is taken whatever the success flag says, so a failed response can
						// still return an ID.
						ticketID=response.getIncidentId();
						errorMessage= response.getErrorMessage();
						success=response.getSuccess();
					}
					String service = (String) args[2];
					String componentType = (String) args[3];
					String componentName = (String) args[4];
					String layer = (String) args[5];
					String perfResult = (String) args[6];
					// Success is judged only by the response's success text being "true", ignoring
					// case.
					if(success != null && success.equalsIgnoreCase("true"))
					{
						sop("INFO : Ticket has been created.Ticket Details-> Ticket Number : "+ticketID+" Priority : "+priority+" Component Type : "+componentType+" Component name : "+componentName+" Layer : "+layer+" Description : "+outputStr);
					}
					else {
						sop("Unable to create Ticket---->"+errorMessage);
						sop("The Failed to create Ticket.The Details are Priority : "+priority+" Component Type : "+componentType+" Component name : "+componentName+" Layer : "+layer+" Description : "+outputStr);
						
					}

				}		
			}
		}
	catch(Throwable cfoe)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		cfoe.printStackTrace(pw);
		sop("Unable to connect eG Web Service when creating ticket ---->"+cfoe.toString());
	}
	return ticketID;
	}

/**
 * Resolves the incident and returns true only when the response's success text is "true".
 * updateTicket also uses it for alarms that return to normal.
 */
public boolean closeTicket(String ticketID,Object[] args) throws Exception 
{
	boolean closeSuccess=false;
	try 
		{
			if(args != null)
			{
				String priority = (String) args[0];
				String service = (String) args[2];
				String componentType = (String) args[3];
				String componentName = (String) args[4];
				String internalClass = (String) args[5];
				String perfResult = (String) args[6];
				String alarmID = (String)args[9];
				// The session check runs before formatting so a stale session is renewed before
				// the call.
				validateSessionID();
			
				boolean reEstablishConn=false;
				
				String recommendation=getFormattedOutput(closeIncidentFormat,args);

				String errorMessage="";
				String success="";
				try
				{
					 // The argument order differs from CreateIncident: ticket ID, resolution text,
					 // an empty string, then "EG".
					 ResolveIncidentResponse response= EGConnection.ResolveIncident(ticketID, recommendation,"","EG");
					 System.out.println("Incident Closed with Id: "+response.getIncidentId());
					 System.out.println("Incident Closed with errorMessage: "+response.getErrorMessage());
					 System.out.println("Incident Closed with success: "+response.getSuccess());
					 errorMessage=response.getErrorMessage();
					 success=response.getSuccess();

				}
				catch(Exception e){
					// Only a session error leads to a retry; other exceptions leave success empty
					// and the close is reported as failed.
					if(e.toString().indexOf("INVALID_SESSION_ID")>-1)
						reEstablishConn=true;
				}
				// the session has expired: log in again and retry once
				if(reEstablishConn)
				{
					login();
					ResolveIncidentResponse response= EGConnection.ResolveIncident(ticketID, recommendation,"","EG");
					System.out.println("Incident Closed with Id: "+response.getIncidentId());
					System.out.println("Incident Closed with errorMessage: "+response.getErrorMessage());
					System.out.println("Incident Closed with success: "+response.getSuccess());
					errorMessage=response.getErrorMessage();
					success=response.getSuccess();
				}
				
				if(success != null && success.equalsIgnoreCase("true"))
				{
					closeSuccess =  true;
					sop("INFO : Ticket has been Closed.Ticket Details-> Ticket Number : "+ticketID+" Priority : "+priority+" Component Type : "+componentType+" Component name : "+componentName+" Layer : "+internalClass+" Description : "+recommendation);
				}
				else
				{
					sop("Unable to close the Ticket---->"+errorMessage);
					sop("The Failed Closed Ticket Details are Ticket Number : "+ticketID+" Priority : "+priority+" Component Type : "+componentType+" Component name : "+componentName+" Layer : "+internalClass+" Description : "+recommendation);
					closeSuccess = false;
				}
				
			}
		
		} catch (Throwable cfoe) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cfoe.printStackTrace(pw);
			sop("Unable to connect eG Web Service when closing Ticket ---->" + cfoe.toString());
		}
		
	
		return closeSuccess;
}

/**
 * Sends a new priority and text for an existing incident. An alarm back at "normal" resolves the
 * incident through closeTicket instead, and the result of that call is returned.
 */
@Override
public boolean updateTicket(String ticketID,Object[] args) throws Exception 
{
						
			boolean updateSuccess = false;
		try
		{
			if(args != null)
			{
				String service = (String) args[2];
				String componentType = (String) args[3];
				String componentName = (String) args[4];
				String internalClass = (String) args[5];
				String perfResult = (String) args[6];
				String alarmID = (String)args[9];
				validateSessionID();
				boolean reEstablishConn=false;
				// This text uses the update template; on the normal path closeTicket builds its
				// own from closeIncidentFormat, so this value goes unused there.
				String recommendation=getFormattedOutput(updateIncidentFormat,args);
				String priority = (String) args[0];
				if(priority != null && priority.equalsIgnoreCase("normal"))
				{
					 updateSuccess =  closeTicket(ticketID,args);
				}
				else
				{
					String errorMessage="";
					String success="";
					
					
					try
					{
						
						// Passes the raw priority string from index 0.
						UpdateIncidentResponse response=	EGConnection.UpdateIncident(ticketID, priority, recommendation);
						 System.out.println("Incident Update with Id: "+response.getIncidentId());
						 System.out.println("Incident Update with errorMessage: "+response.getErrorMessage());
						 System.out.println("Incident Update with success: "+response.getSuccess());
						 errorMessage=response.getErrorMessage();
						 success=response.getSuccess();

					}
					catch(Exception e){
						if(e.toString().indexOf("INVALID_SESSION_ID")>-1)
							reEstablishConn=true;
					}
					// the session has expired: log in again and retry once
					if(reEstablishConn)
					{
						login();
						// Unlike the first attempt, the retry writes nothing to standard output.
						UpdateIncidentResponse response=	EGConnection.UpdateIncident(ticketID, priority, recommendation);
						errorMessage=response.getErrorMessage();
						success=response.getSuccess();
					}
					
					if(success != null && success.equalsIgnoreCase("true"))
					{
						updateSuccess =  true;
						sop("INFO : Ticket has been updated.Ticket Details-> Ticket Number : "+ticketID+" Priority : "+priority+" Component Type : "+componentType+" Component name : "+componentName+" Layer : "+internalClass+" Description : "+recommendation);
					}
					else
					{
						sop("Unable to update the Ticket---->"+errorMessage);
						sop("The Failed Update Ticket Details are Ticket Number : "+ticketID+" Priority : "+priority+" Component Type : "+componentType+" Component name : "+componentName+" Layer : "+internalClass+" Description : "+recommendation);
						updateSuccess = false;
					}
					
				}
			}
		}
		catch(Throwable cfoe)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cfoe.printStackTrace(pw);
			sop("Unable to connect eG Web Service when Updating ticket ---->"+cfoe.toString());
		}
		
		return updateSuccess;
}	


/**
 * Runs a ticket lifecycle with an empty parameter table, so every string setting is null,
 * proxyPort is 0 and sessionTimeOut is 0.
 */
public static void main(String args[])
{
	try
	{
		SalesForceIntegrator sfi = new SalesForceIntegrator(new Hashtable<>());
		// Positions follow what the ticket methods read: 0 priority, 2 service, 3 component type,
		// 4 component name, 5 layer, 6 description, 8 time, 9 alarm ID.
		Object[] oargs=new Object[]{"Major","eGWebsite","8","Apache Web","eg:9783","Network","Network Down",new HashSet<>(),"12/04/2014 17:03","sSFDsAF" };
		System.out.println("Calling create Ticket and ID is ----> ");
		String ticketID=sfi.createTicket(oargs);
		Thread.sleep(5000);
		// Raises the same ticket to critical and then lowers it to minor twice, 5 seconds apart.
		sfi.updateTicket(ticketID,new Object[]{"Critical","eGWebsite","8","Apache","eg:9783","Network","Network Down",new HashSet<>(),"12/04/2014 17:13","sSFDsAF" });
		Thread.sleep(5000);
		sfi.updateTicket(ticketID,new Object[]{"minor","eGWebsite","8","Apache","eg:9783","Network","Network Down",new HashSet<>(),"12/04/2014 17:23","sSFDsAF" });
		Thread.sleep(5000);
		sfi.updateTicket(ticketID,new Object[]{"minor","eGWebsite","8","Apache","eg:9783","Network","Network Down",new HashSet<>(),"12/04/2014 17:33","sSFDsAF" });
		// A "normal" priority makes updateTicket resolve the ticket.
		sfi.updateTicket(ticketID,new Object[]{"normal","eGWebsite","8","Apache","eg:9783","Network","Network Down",new HashSet<>(),"12/04/2014 17:33","sSFDsAF" });
		// A fresh critical alarm opens a second ticket after the first is resolved.
		String ticketID1=sfi.createTicket(new Object[]{"critical","eGWebsite","8","Apache","eg:9783","Network","Network Down",new HashSet<>(),"12/04/2014 17:33","sSFDsAF" });
		System.out.println("TicketID is ----> "+ticketID1);
	}
	 catch(Exception e1)
		{
			e1.printStackTrace();
		}
}
	
	/**
	 * Reads the session ID and service endpoint from config after getUserInfo succeeds, which
	 * relies on the PartnerConnection having logged in and written them into the config.
	 * Rethrowing makes login treat the attempt as failed.
	 */
	private void printUserInfo(ConnectorConfig config) throws ConnectionException
	{
		try
		{
			GetUserInfoResult userInfo = connection.getUserInfo();
			sop("\nLogging in ...\n");
			sop("UserID: "+userInfo.getUserId());
			sop("User Full Name: "+userInfo.getUserFullName());
			sop("User Email: "+userInfo.getUserEmail());
			sop("Auth End Point: "+config.getAuthEndpoint());
			sop("Service End Point: "+config.getServiceEndpoint());
			sessionID=config.getSessionId();
			serviceEndPoint=config.getServiceEndpoint();
			// Resetting this time restarts the timeout window checked by validateSessionID.
			lastTimeSessionID=new Date().getTime();
		}
		catch(ConnectionException ce)
		{
			ce.printStackTrace();
			throw ce;
		}		
	}
	/**
	 * Ends the partner session; a ConnectionException is printed and not rethrown.
	 */
	private void logout()
	{
		try
		{
			connection.logout();
			sop("Logged out.");
		}
	catch(ConnectionException ce)
	{
		ce.printStackTrace();
	}
		}

}
