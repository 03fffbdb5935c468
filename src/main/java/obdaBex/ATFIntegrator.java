/*
 * Turns monitoring alarms into events on a SOAP event-management service: createTicket sends a new
 * event, updateTicket resolves an existing one once the alarm's priority is Normal, and
 * sendHeartBeatEvent sends a heartbeat event. Configuration arrives as a Hashtable through the
 * constructor or updateInitParams. setGlobalValues copies it into fields that every send method
 * reads, so it must run before any send. Each send builds a fresh client from a local WSDL file
 * and points it at the configured endpoint. It installs a JVM-wide default Authenticator and also
 * puts the credentials in the SOAP header. Alarm text comes from getFormattedData, the config item
 * from searchForCIInfo, and event times from dateToXMLGregorianCalendar.
 */
package obdaBex;

import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import net.atos.esb.schemas.common.AuthenticationType;
import net.atos.esb.schemas.common.HeaderBaseType;
import net.atos.esb.schemas.common.HeaderOptionalDestinationType;
import net.atos.esb.schemas.common.ReturnType;
import net.atos.esb.schemas.event.AdditionalEventAttributeType;
import net.atos.esb.schemas.event.AdditionalEventAttributesType;
import net.atos.esb.schemas.event.ConfigItemIDType;
import net.atos.esb.schemas.event.ConfigItemIDTypeEnumType;
import net.atos.esb.schemas.event.EventClassType;
import net.atos.esb.schemas.event.EventKeyType;
import net.atos.esb.schemas.event.EventResolveType;
import net.atos.esb.schemas.event.EventTimeType;
import net.atos.esb.schemas.event.EventType;
import net.atos.esb.schemas.event.EventTypeEnumType;
import net.atos.esb.schemas.event.StatusNotificationSubscriptionEnumType;
import net.atos.esb.schemas.event.TroubleTicketPriorityEnumType;
import net.atos.esb.schemas.event.TroubleTicketType;
import net.atos.esb.wsdl.esbeventservice.CreateEventFault;
import net.atos.esb.wsdl.esbeventservice.ResolveEventFault;
import net.atos.esb.wsdl.esbeventservice.ServiceEventManagemen;
import net.atos.esb.wsdl.esbeventservice.ServiceEventManagemen_Service;

public class ATFIntegrator extends TTIntegrationWrapper{

	/**
	 * Pattern that alarm[14] must match in createTicket and updateTicket: a three-letter month,
	 * then day, a comma, year and 24-hour time. Both methods share the single df instance and set
	 * its time zone before each parse.
	 */
	private String alarmDateFormat = "MMM dd, yyyy HH:mm:ss";
	SimpleDateFormat df = new SimpleDateFormat(alarmDateFormat);
	
	private EgDateInfo date = new EgDateInfo();
	
	/**
	 * Holds the trimmed "test:measure" names from AvailabilityMeasureList. It stays null when that
	 * key is absent, and then isEventRelatedtoAvailabilityMeasure returns false for every alarm.
	 */
	private HashSet testAndMeasure_hs = null;
	/**
	 * Used only when descriptionFormat is null or empty. Its $-placeholders are filled from alarm
	 * fields in getFormattedData.
	 */
	private String DefaultDescFormat = " Priority :$prior  Component : $cname  Component  Type : $ctype  Layer : $layer  Problem  Description : $pdesc";
	private String WS_EndpointURLLocation = null; 
	private String WS_ServiceName = "";
	private String functionalOrganization = "";
	private String availabilityMeasureStr="";
	
	private String heartbeatEventConfigItemID = "";
	private String heartbeatWorkGroup = "";
	private String heartbeatCategory = "";
	private String heartbeatEventConfigItemIDType =	"";
	private String managerIP = "";
	private String heartbeatMessage = "";
	/**
	 * Set by prepareHeartBeatData and read back by sendHeartBeatEvent for its success log, so the
	 * two must run in that order on the same instance.
	 */
	String tempAlarmID = "";
	
	private String category = "";
	private String descriptionFormat = "";
	private String eventSender = "";
	private String eventSenderType = "";
	private String password="";
	private String priorityForCritical = "";
	private String priorityForMajor = "" ;
	private String priorityForMinor = "";
	private String statusForAbnormal = "Active" ;
	private String statusForNormal = "Resolved";
	private String statusNotificationSubscription = "";
	private String strAuthKey = "";
	/**
	 * setGlobalValues always overwrites this value, with null if ticketTitleFormat is absent;
	 * getFormattedData then uses the problem description as the summary.
	 */
	private String summaryFormat = "$prior - $ctype / $cname  - $pdesc";
	private String targetNamespace = "";
	private String userName = "";
	private String workGroup = "";
	private String timeoutStr="";
	private String isProxy="";
	private String proxyHostName="";
	private String proxyPort="";
	private String proxyUserName="";
	private String proxyPassword="";
	private boolean isProxyEnabled=false;
	private String isProxyAuthenticated="";
	private boolean isProxyAuth=false;
	/**
	 * Starting limits only: setGlobalValues replaces both from titleLength and descriptionLength,
	 * and defaults them to 255 and 4000.
	 */
	private int MAX_DESC_SIZE = 1024;
	private int MAX_TITLE_SIZE = 255;
	
	//default value.
	private int timeout = 60000;
	
	/**
	 * Static, so every instance shares it; the most recent setGlobalValues call on any instance
	 * decides the service name used by all of them.
	 */
	private static QName qName = null;
	
	/**
	 * Static like qName. setGlobalValues assigns WSDL_URL, but the send methods load the WSDL from
	 * a file under the install directory instead.
	 */
	private  static String ENDPOINT_URL = "";
	private  static String WSDL_URL = "";
	
	private String fileSeparator =System.getProperty("file.separator");
	
	/**
	 * Any error while copying the configuration is caught and only logged when logEnabled is set.
	 * The object is then left with whatever fields were assigned before the failure.
	 */
	public ATFIntegrator ( Hashtable cfgParams)
	{ 
		
		try{
			
			setGlobalValues(cfgParams);
		    
		}catch(Throwable t)
		{
			if(logEnabled)
		    sop("ERROR: Got an exception, while setting Global Values in ATF Integrator"+t.getMessage()) ;
		}	
		
	}
	
	/**
	 * Re-applies a new configuration. Unlike the constructor, it lets exceptions from
	 * setGlobalValues reach the caller.
	 */
	public void updateInitParams(Hashtable h){
		setGlobalValues(h);
	}
	
	public void  setGlobalValues(Hashtable cfgParams)
	{
		// Hashtable.get returns null for a missing key, so every field assigned this way becomes
		// null rather than keeping its initial value.
		WSDL_URL = (String) cfgParams.get("wsdl_url");
		
		userName = (String) cfgParams.get("user");
		password = (String) cfgParams.get("password");
		
		eventSender = (String) cfgParams.get("eventSender");
		eventSenderType = (String) cfgParams.get("eventSenderType");
		
		workGroup =  (String) cfgParams.get("workGroup");
		category = (String) cfgParams.get("category");
		
		heartbeatEventConfigItemID = (String) cfgParams.get("heartbeatCIID");
		heartbeatEventConfigItemIDType = (String) cfgParams.get("heartbeatEventCIIDType");
		heartbeatWorkGroup = (String) cfgParams.get("heartbeatWorkGroup");
		heartbeatCategory = (String) cfgParams.get("heartbeatCategory");
		managerIP = (String) cfgParams.get("managerIP");
		heartbeatMessage = (String) cfgParams.get("heartbeatMessage");
		
		summaryFormat = (String) cfgParams.get("ticketTitleFormat");
		descriptionFormat = (String) cfgParams.get("DescriptionFormat");
		
		targetNamespace = (String) cfgParams.get("WSDL_targetNamespace");
		WS_ServiceName = (String) cfgParams.get("WSDL_ServiceName");
		WS_EndpointURLLocation = (String) cfgParams.get("WSDL_EndpointURLLocation");
		availabilityMeasureStr = (String) cfgParams.get("AvailabilityMeasureList");
		statusNotificationSubscription = (String) cfgParams.get("statusNotificationSubscription");
		
		functionalOrganization =(String) cfgParams.get("FunctionalOrganization");
		
		// The timeout comes from timeoutVal, not from cfgParams, and is given in seconds. For
		// example, "30" gives 30000 ms, while null, "" or "null" gives 60000. A non-numeric value
		// keeps the previous timeout and only prints a stack trace.
		timeoutStr= timeoutVal;
		if(timeoutStr==null||timeoutStr.equals("")||timeoutStr.equalsIgnoreCase("null")) timeoutStr="60";
		
		if(timeoutStr!=null&&!timeoutStr.equals(""))
		{
		try{		
			timeout=Integer.parseInt(timeoutStr);
			timeout=timeout*1000;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		}
		
		// Proxy settings go into JVM system properties, so they also affect every other HTTPS
		// connection in the process, not just this integrator.
		isProxy=(String) cfgParams.get("isProxyEnabled");
		if(isProxy!=null&&isProxy.trim().equalsIgnoreCase("yes"))
		{
			// Non proxy-auth setting
			isProxyEnabled=true;
			proxyHostName=(String) cfgParams.get("proxyHostName");
			proxyPort=(String) cfgParams.get("proxyPort");
			
			System.getProperties().put("proxySet","true");
			System.getProperties().put("https.proxyHost",proxyHostName);
			System.getProperties().put("https.proxyPort",proxyPort);
			
			// Clearing these two JDK lists lets the built-in HTTP client use any scheme, Basic
			// included, when it authenticates to a proxy or through an HTTPS tunnel.
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
			
			isProxyAuthenticated=(String) cfgParams.get("isProxyAuthenticated");
			
			// Proxy credentials are only stored here; sendHeartBeatEvent, createTicket and
			// updateTicket use them when they install the default Authenticator.
			if(isProxyAuthenticated!=null&&isProxyAuthenticated.trim().equalsIgnoreCase("yes"))
			{
			
				isProxyAuth=true;
				proxyUserName=(String) cfgParams.get("proxyUserName");
				proxyPassword=(String) cfgParams.get("proxyPassword");
				
			}else
			{
				isProxyAuth=false;
			}
		}else
		{
			isProxyEnabled=false;
		}
		
		// createTicket accepts only ALWAYS, RESOLVE or NEVER. A missing or blank value becomes
		// NEVER here, and any other text becomes NEVER at send time.
		if(statusNotificationSubscription == null  ||  statusNotificationSubscription.trim().length() == 0){
			statusNotificationSubscription = "NEVER";
		}
		
		String tempTitleSize = (String) cfgParams.get("titleLength");
    	String tempDescSize = (String) cfgParams.get("descriptionLength");
    	
    	
    	// A missing value or one that does not parse falls back to the default. For example,
    	// titleLength "abc" gives 255. getFormattedData subtracts 4 from these limits, so values
    	// below 4 make truncation throw there.
    	if(tempTitleSize == null || tempTitleSize.length() == 0) {tempTitleSize = "255";}
    	if(tempDescSize == null || tempDescSize.length() == 0) { tempDescSize = "4000";}
    	
    	try { MAX_TITLE_SIZE = Integer.parseInt(tempTitleSize); } catch (NumberFormatException e) { MAX_TITLE_SIZE = 255;}
    	try { MAX_DESC_SIZE = Integer.parseInt(tempDescSize); } catch (NumberFormatException e) { MAX_DESC_SIZE = 4000;}
		
		// setGlobalValuesForStatus is not called here, so the status fields keep their earlier
		// values.
		setGlobalValuesForPriority(cfgParams);
		
		// The namespace and service name together form the QName passed to the generated service
		// class. Wrong values make client creation fail in each send method.
		if(targetNamespace == null || targetNamespace.length() == 0)
		{ 
			targetNamespace = "http://esb.atos.net/wsdl/ESBEventService";
		}
		if(WS_ServiceName == null || WS_ServiceName.length() == 0)
		{
			WS_ServiceName = "ServiceEventManagemen";
		}
		
		qName = new QName(targetNamespace,WS_ServiceName);
		
		// For example, "Ping:Availability, Http:Availability" yields the two entries
		// "Ping:Availability" and "Http:Availability", because each token is trimmed. The set is
		// rebuilt on each call, but is left unchanged when the key is absent.
		if(availabilityMeasureStr!=null)
		{
			StringTokenizer st = new StringTokenizer(availabilityMeasureStr,",");
			
			testAndMeasure_hs = new HashSet();
			
			while(st.hasMoreTokens())
			{
				String entry = st.nextToken();
				if(entry!=null)
				{
					entry = entry.trim();
					testAndMeasure_hs.add(entry);
				}
			}
		}
	}

	/**
	 * Each mapping is replaced only when cfgParams is non-null. A missing or blank value falls
	 * back to High for Critical and Medium for both Major and Minor.
	 */
	public void setGlobalValuesForPriority(Hashtable cfgParams)
	{ 	
		
		if(cfgParams!=null)
		{ 
			priorityForCritical = (String) cfgParams.get("priorityForCritical");
			priorityForMajor = (String) cfgParams.get("priorityForMajor");
			priorityForMinor = (String) cfgParams.get("priorityForMinor");
		}
		priorityForCritical = (priorityForCritical!=null&&priorityForCritical.trim().length()>0)?priorityForCritical:"High";
		priorityForMajor = (priorityForMajor!=null&&priorityForMajor.trim().length()>0)?priorityForMajor:"Medium";
		priorityForMinor = (priorityForMinor!=null&&priorityForMinor.trim().length()>0)?priorityForMinor:"Medium";
		
	
	}
	
	/**
	 * Same fallback pattern as setGlobalValuesForPriority: Active for an abnormal status and
	 * Resolved for a normal one when the value is missing or blank.
	 */
	public void setGlobalValuesForStatus(Hashtable cfgParams)
	{
		
		
		if(cfgParams!=null)
		{ 
			statusForAbnormal = (String) cfgParams.get("statusForAbnormal");
			statusForNormal = (String) cfgParams.get("statusForNormal");
		}
		statusForAbnormal = (statusForAbnormal!=null&&statusForAbnormal.trim().length()>0)?statusForAbnormal:"Active";
		statusForNormal = (statusForNormal!=null&&statusForNormal.trim().length()>0)?statusForNormal:"Resolved";
		
		
	
	}
	
	
	//Prepare the data for hearbeat event 
	public EventType prepareHeartBeatData()
	{
			// This local formatter hides the df field. It uses a numeric offset pattern so the
			// text can be parsed straight back.
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
			XMLGregorianCalendar xmlCal=null;
			
			String curDate = "";
			try{		
		
			if(date != null)
			{
				// The real date is formatted in the server time zone and parsed back, which drops
				// the milliseconds. It is then converted with onServer true, so the XML time keeps
				// the server's zone.
				Date dt = date.egetRealDate();
				
				if(df != null)
				{
					
				df.setTimeZone(EgDateInfo.getTimeZone());
				String time = df.format(dt);
				curDate = time; 
				Date convDate = df.parse(time);
				xmlCal =  dateToXMLGregorianCalendar(convDate,true);
				}
				
				//For creating tempAlarm Id
				SimpleDateFormat dfx = new SimpleDateFormat( "yyyyMMddHHmmss" ); 
				if(dfx != null)
				{
				Date dtx = date.egetRealDate();
				dfx.setTimeZone(EgDateInfo.getTimeZone());
				curDate = dfx.format(dtx);
				}
				
			}	
			}catch(ParseException pe)
			{
			    sop("[ATFIntegrator class]:: Got an ParseException while date parsing. Date: " + " Error msg: "+pe.getMessage());
			}catch(Exception e)
			{
			   sop("[ATFIntegrator class] Got an Exception : "+" Error msg: "+e.getMessage());
			}	
			
			// For example, managerIP "m1" gives "m1_" followed by the 14-digit stamp, so two
			// heartbeats within the same second share an ID.
			tempAlarmID = managerIP + "_" + curDate;
			
			EventKeyType eventKey = new EventKeyType();
			
			eventKey.setEventID(tempAlarmID);
			eventKey.setEventSender(eventSender);
			
			EventClassType eventClass = new EventClassType();
			
			eventClass.setEventSenderType(eventSenderType);
			eventClass.setEventMessageText(heartbeatMessage);
			eventClass.setEventType(EventTypeEnumType.HEARTBEAT);
			
			ConfigItemIDType configItemId = new ConfigItemIDType();
			
			// valueOf looks up a constant by exact name, so heartbeatEventCIIDType must match it,
			// case included. A null or unknown value throws, and sendHeartBeatEvent's Throwable
			// handler catches it.
			configItemId.setIdType(ConfigItemIDTypeEnumType.valueOf(heartbeatEventConfigItemIDType));
			configItemId.setId(heartbeatEventConfigItemID);
			
			EventTimeType eventTime = new EventTimeType();
			
			eventTime.setTimeOccured(xmlCal);
			eventTime.setTimeSent(xmlCal);
			
			TroubleTicketType troubleTicket = new TroubleTicketType();
			
			// A value of "$unconfigured" or "none" (any case) or blank leaves the field unset and
			// only logs an info line. The workgroup check below follows the same rule.
			if(heartbeatCategory!=null&&!heartbeatCategory.trim().equalsIgnoreCase("$unconfigured")&&
			   !heartbeatCategory.trim().equalsIgnoreCase("none")&&!heartbeatCategory.trim().equals(""))
			{
				troubleTicket.setCategory(heartbeatCategory);
			}
			else
			{
				sop("[ATFIntegrator class] INFO: Heartbeat category is not provided.");
			}
			
			if(heartbeatWorkGroup!=null&&!heartbeatWorkGroup.trim().equalsIgnoreCase("$unconfigured")&&
			   !heartbeatWorkGroup.trim().equalsIgnoreCase("none")&&!heartbeatWorkGroup.trim().equals(""))
			{
				troubleTicket.setWorkgroup(heartbeatWorkGroup);
			}
			else
			{
				sop("[ATFIntegrator class] INFO: Heartbeat Work Group is not provided.");
			}
			
			
			EventType heartBeatEvent = new EventType();
			
			heartBeatEvent.setEventClass(eventClass);
			heartBeatEvent.setEventKey(eventKey);
			heartBeatEvent.setEventTime(eventTime);
			heartBeatEvent.setConfigItemID(configItemId);
			heartBeatEvent.setTroubleTicket(troubleTicket);
			
			return heartBeatEvent;
		
	}
	
	
	/**
	 * Sends one heartbeat event and only logs the outcome: nothing is returned and no exception
	 * escapes. The authenticator, endpoint, timeout and header steps are repeated unchanged in
	 * createTicket and updateTicket, so a change to one usually belongs in all three.
	 */
	public void sendHeartBeatEvent()
	{
		try{ 
			
			// Authenticator.setDefault is process-wide. The most recent call from any method
			// decides which credentials the JDK supplies for every later HTTP challenge.
			if(isProxyAuth&&proxyUserName!=null&&!proxyUserName.equals("")&&
				proxyPassword!=null&&!proxyPassword.equals(""))
			 {
				//For separate proxy user/password
					Authenticator.setDefault (new Authenticator() {
				    // Proxy challenges get the proxy account, and all other challenges get the
				    // service user. The null checks guard against setGlobalValues being called
				    // again with the proxy keys removed.
				    protected PasswordAuthentication getPasswordAuthentication() {
						//proxy
						if (getRequestorType() == RequestorType.PROXY && proxyUserName != null && proxyPassword != null)
				        {
				        	return new PasswordAuthentication(proxyUserName,proxyPassword.toCharArray());
				        }
				    	//server
				    	return new PasswordAuthentication(userName,password.toCharArray());
				    }
				});
			 }
			 else
			 {
				//client
				Authenticator.setDefault (new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName,password.toCharArray());
			      }
			    });
			 }	
			 // For an https endpoint, the default HttpsURLConnection socket factory is replaced
			 // before the client is built.
			 if(WS_EndpointURLLocation != null && WS_EndpointURLLocation.startsWith("https:")) disableCertificateValidation();
			 
			 // The WSDL is read from a fixed path under the install directory:
			 // manager/tomcat/webapps/final/event.wsdl. If that file is missing, client creation
			 // fails and the Throwable handler logs it.
			 File wsdlFile=new File(EgInstallInfo.getInstallDir()+fileSeparator
						+"manager"+fileSeparator+"tomcat"+fileSeparator+"webapps"
						+fileSeparator+"final"+fileSeparator+"event.wsdl");
			 
			 URL wsdl_url=wsdlFile.toURI().toURL();
			
			 ServiceEventManagemen eventSrv = (new ServiceEventManagemen_Service(wsdl_url,qName)).getEndpointSOAP11();
			
			 Map<String,Object> ctxMap = ((BindingProvider)eventSrv).getRequestContext();
	         // The endpoint from configuration overrides any address in the WSDL file.
	         ctxMap.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, WS_EndpointURLLocation);
	         // The same millisecond timeout is stored under several context keys. A JAX-WS runtime
	         // reads only the keys it recognizes and ignores the others.
	         ctxMap.put("com.sun.xml.ws.developer.JAXWSProperties.CONNECT_TIMEOUT",new Integer(timeout));
	         ctxMap.put("com.sun.xml.ws.connect.timeout",new Integer(timeout));
	         ctxMap.put("com.sun.xml.ws.internal.connect.timeout",new Integer(timeout));
	         ctxMap.put("com.sun.xml.ws.request.timeout",new Integer(timeout));
	         ctxMap.put("com.sun.xml.internal.ws.request.timeout",new Integer(timeout));
	         
	         // Credentials travel twice: through the Authenticator at HTTP level, and here inside
	         // the SOAP header object that is sent.
	         AuthenticationType eventAuthType = new AuthenticationType();
	         eventAuthType.setUserName(userName);
	         eventAuthType.setPassword(password);
	         
	   		 HeaderBaseType eventHeader = new HeaderBaseType();
	   		 
	   		 eventHeader.setAuthentication(eventAuthType);
	
	   		 HeaderOptionalDestinationType headerDest = new HeaderOptionalDestinationType();
	   	
	   		 headerDest.setAuthentication(eventAuthType);
	   		 
	   		 Holder<HeaderOptionalDestinationType> header = new Holder();
	   		 header.value = headerDest;
	   		 
	   		 // This local variable hides the configured field, so a heartbeat always asks for no
	   		 // status notifications.
	   		 String statusNotificationSubscription = "NEVER";
	   		 	     
	   		 EventType heartBeatEvent = prepareHeartBeatData(); 
	   		 
	   		 ReturnType response = eventSrv.createEvent(header, StatusNotificationSubscriptionEnumType.fromValue(statusNotificationSubscription.trim()), heartBeatEvent);
	   
	   		 if(response!=null)
	   		 {
	   			 
	   			 String retCode = response.getReturnCode();
	   			 // These three return codes count as success; any other code, or a null code, is
	   			 // logged as a failure.
	   			 if(retCode != null && (retCode.equalsIgnoreCase("SIA-0000") || retCode.equalsIgnoreCase("SIA-0004") || retCode.equalsIgnoreCase("SIA-0006")  ) )
	   			 {
	   				sop("INFO: Heart beat created successfully...  Ticket Details->"+" Ticket Number: "+response.getDetail()+" Event ID: "+tempAlarmID);
	   			 }else
	   			 {
	   				sop("Error: Heartbeat creation got failed with following ReturnCode :: "+retCode+" Details: "+response.getDetail());
	   			 }
	   		 }
			 
		}catch(CreateEventFault e)
		{
			// The service's fault carries the same ReturnType as a normal reply, so its code and
			// detail are logged the same way.
			ReturnType retType =e.getFaultInfo();
			sop("Error: Heartbeat creation got failed with following error message :: ReturnCode: "+retType.getReturnCode()+" Details: "+retType.getDetail());
			
		}catch(Throwable t)
		{
			sop("Error: Heartbeat creation got failed with following error message :: "+t.getMessage());
			t.printStackTrace();
			
		}
	}
	
	/**
	 * Returns the alarm's own ID (alarm[9]) when the service accepts the event, and "" on any
	 * failure. Errors are logged, not thrown, despite the IOException in the signature. The alarm
	 * array must have at least 15 entries, and each entry read must be a String or null.
	 */
	public String createTicket(Object[] alarm)throws IOException{
			
	String eventId = "";
	String tktNumber = "";
	XMLGregorianCalendar xmlCal=null;
	
	try{ 
		 String description = "";
		 String summary = "";
		 String priority = "";
		 String service="";
		 String problemDescription = "";
		 String startTime = "";
		 String layer = "";
		 String componentName = "";
		 String componentType = "";
		 String user = "";
		 String id="";
		 String metricType="";
				
		 // Only these fields are read: 0 priority, 2 service, 3 component type, 4 component name,
		 // 5 layer, 6 problem description, 7 start time, 8 user, 9 ID, 11 metric list, and 14
		 // timestamp.
		 priority = (String) alarm[0];
		 service = (String) alarm[2];
		 componentType = (String) alarm[3];
		 componentName = (String) alarm[4];
		 layer = (String) alarm[5];
		 problemDescription = (String) alarm[6];
		 startTime = (String) alarm[7];
		 user = (String) alarm[8];
		 id =(String) alarm[9];
		 metricType=(String) alarm[11];
		 String threshold=(String) alarm[12];
		 String relatedCIs=(String) alarm[13];
		 String timeStamp=(String) alarm[14];
		 
		 String ciName="";
		 
		 eventId = id;
		 
			String tempDate = timeStamp ;
			
			 try{
					
					// alarm[14] is parsed in the server time zone and converted with onServer
					// false, so the occurred time is sent as the same instant expressed in UTC. If
					// parsing fails, xmlCal stays null and the occurred time is empty.
					if(date != null && df != null)
					{
					
					df.setTimeZone(EgDateInfo.getTimeZone());
					Date convDate = df.parse(tempDate);
					xmlCal =  dateToXMLGregorianCalendar(convDate,false);
				    }
					
				 }catch(ParseException pe)
				{
				    System.out.println("[ATFIntegrator class] Got an ParseException while date parsing. Date: " + " Error msg: "+pe.getMessage());
				}catch(Exception e)
				{
				    System.out.println("[ATFIntegrator class] Got an Exception while date parsing. Date: " + " Error msg: "+e.getMessage());
				}
				
				// Only the part of the component name before ':' is used for the CI lookup
				if(componentName != null)
				 {
				  // For example, "web01:443" looks up "web01", while a name without a colon is
				  // used whole.
				  if(componentName.indexOf(":") > -1)
				  {
					  ciName = componentName.substring(0,componentName.indexOf(":"));
				  }else
				  {
					  ciName = componentName;
				  }
				 }
				 
				 if(WS_EndpointURLLocation != null && WS_EndpointURLLocation.startsWith("https:")) disableCertificateValidation();
				 
				 // Used only in the log lines, not in the event sent.
				 StringBuffer ticketDetails = new StringBuffer();
				 
				 ticketDetails.append(" Priority: ");
				 ticketDetails.append(priority);
				 ticketDetails.append(" Component Type: ");
				 ticketDetails.append(componentType);
				 ticketDetails.append(" Component Name: ");
				 ticketDetails.append(componentName);
				 ticketDetails.append(" Layer: ");
				 ticketDetails.append(layer);
				 ticketDetails.append(" Problem Description: ");
				 ticketDetails.append(problemDescription);
				 
				  String ticketDet = ticketDetails.toString();
				  
				 
				 // Only the description reaches the event, as its message text; the formatted
				 // summary is read but not sent.
				 Hashtable ht = getFormattedData(alarm);
				
				 if(ht != null && !ht.isEmpty())
				 {
					 summary = (String) ht.get("summary");
					 description = (String) ht.get("description");
				 }
				 
				
				// searchForCIInfo returns a map on every path, with id "" and idType CIID when no
				// mapping entry exists.
				HashMap ciHashMap = searchForCIInfo(ciName);
				 
				 String ciId="";
				 String idType="CIID";
				 String configItemSrc="";
				 String ticketCategory=category;
				 
				 if(ciHashMap!=null)
				 {
					 ciId=(String)ciHashMap.get("id");
					 idType=(String) ciHashMap.get("idType");
					 configItemSrc=(String) ciHashMap.get("configItemSource");
					 String catTmp=(String) ciHashMap.get("category");
					 // A category from the mapping file replaces the configured one for this ticket only.
					 if(catTmp != null && !catTmp.equals("")) ticketCategory=catTmp;
				 }
				  
				 getMappedPriority(priority);
				  
				 if(isProxyAuth&&proxyUserName!=null&&!proxyUserName.equals("")&&
			    					proxyPassword!=null&&!proxyPassword.equals(""))
			    {
			    	   //For separate proxy user/password
			  Authenticator.setDefault (new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
			    	  //proxy
			    	  if (getRequestorType() == RequestorType.PROXY && proxyUserName != null && proxyPassword != null)
			    	  {
			    	    	return new PasswordAuthentication(proxyUserName,proxyPassword.toCharArray());
			    	  }
			    	  //server
			    	  return new PasswordAuthentication(userName,password.toCharArray());
			    	    }
					});
			    }
			    else
			    {
			   	    //client
			   	    Authenticator.setDefault (new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
			        	return new PasswordAuthentication(userName,password.toCharArray());
			      		}
			   		});
			     }
				 
				 File wsdlFile=new File(EgInstallInfo.getInstallDir()+fileSeparator
	   					+"manager"+fileSeparator+"tomcat"+fileSeparator+"webapps"
	   					+fileSeparator+"final"+fileSeparator+"event.wsdl");
				 
				 
				 URL wsdl_url=wsdlFile.toURI().toURL();
				
			     ServiceEventManagemen eventSrv = (new ServiceEventManagemen_Service(wsdl_url,qName)).getEndpointSOAP11();
			     
			     Map<String,Object> ctxMap = ((BindingProvider)eventSrv).getRequestContext();
		         ctxMap.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, WS_EndpointURLLocation);
		         ctxMap.put("com.sun.xml.ws.developer.JAXWSProperties.CONNECT_TIMEOUT",new Integer(timeout));
		         ctxMap.put("com.sun.xml.ws.connect.timeout",new Integer(timeout));
		         ctxMap.put("com.sun.xml.ws.internal.connect.timeout",new Integer(timeout));
		         ctxMap.put("com.sun.xml.ws.request.timeout",new Integer(timeout));
		         ctxMap.put("com.sun.xml.internal.ws.request.timeout",new Integer(timeout));
		         
		         AuthenticationType eventAuthType = new AuthenticationType();
		         eventAuthType.setUserName(userName);
		         eventAuthType.setPassword(password);
		         
		   		 HeaderBaseType eventHeader = new HeaderBaseType();
		   		 
		   		 eventHeader.setAuthentication(eventAuthType);
		
		   		 EventKeyType eventKey = new EventKeyType();
		   		 
		   		 eventKey.setEventID(id);
		   		 eventKey.setEventSender(eventSender);
		   		 
		   		 HeaderOptionalDestinationType headerDest = new HeaderOptionalDestinationType();
		   		 headerDest.setAuthentication(eventAuthType);
		   		
		   		 // For example, ID "42", priority "Critical" and component "web01:443" give
		   		 // "42#Critical#web01:443".
		   		 String eventClassName= eventId+"#"+priority+"#"+componentName ;
		   		 
		   		 EventClassType eventClassType = new EventClassType();
		   		 
		   		 eventClassType.setEventClass(eventClassName);
		   		 eventClassType.setEventSenderType(eventSenderType);
		   		 eventClassType.setEventHostname(componentName);
		   		 eventClassType.setEventMessageText(description);
		   		 
		   		 
		   		// Throws on a null alarm[11], and the Throwable handler then turns the whole call
		   		// into a failed creation.
		   		if(isEventRelatedtoAvailabilityMeasure(metricType))
		   		{
		   			eventClassType.setEventType(EventTypeEnumType.AVAILABILITY);
		   		}
		   		else
		   		{
		   			eventClassType.setEventType(EventTypeEnumType.PERFORMANCE);
		   		}
		   		
		   		// Severity carries the raw alarm priority, while the ticket priority below carries
		   		// the mapped one.
		   		eventClassType.setEventSeverity(priority);
		   		
		   		AdditionalEventAttributesType additionalEventAttributesType = null; 
		   		
		   		// The attribute is sent only for a real value: null, empty, "null", "none" and
		   		// "$unconfigured" all leave it out.
		   		if(functionalOrganization != null && functionalOrganization.length()>0 &&
				   !functionalOrganization.equalsIgnoreCase("null") &&
				   !functionalOrganization.equalsIgnoreCase("none") && !functionalOrganization.equalsIgnoreCase("$unconfigured"))
		   		{
		   			AdditionalEventAttributeType additionalEventAttributeTypeFO = new AdditionalEventAttributeType();
		   			additionalEventAttributeTypeFO.setName("FunctionalOrganization");
		   			additionalEventAttributeTypeFO.setValue(functionalOrganization);
		   			
		   			additionalEventAttributesType = new AdditionalEventAttributesType();
		   			additionalEventAttributesType.getAttribute().add(additionalEventAttributeTypeFO);
		   			
		   		}
		   	
		   		ConfigItemIDType configItemId = new ConfigItemIDType();
		   		
		   		// idType comes from the mapping file, so an entry whose type does not name a
		   		// ConfigItemIDTypeEnumType constant exactly makes this throw and the ticket is not
		   		// created.
		   		configItemId.setIdType(ConfigItemIDTypeEnumType.valueOf(idType));
		   		configItemId.setConfigItemSource(configItemSrc);
		   		configItemId.setId(ciId);
		   		
		   		// The sent time is the current instant in UTC, independent of the alarm's own
		   		// timestamp.
		   		XMLGregorianCalendar xmlCalS =  dateToXMLGregorianCalendar(new Date(),false);
		   		
		   		EventTimeType eventTime = new EventTimeType();

		   	    eventTime.setTimeOccured(xmlCal);
		   	    eventTime.setTimeSent(xmlCalS);
		   	    
		   	    
		   	    TroubleTicketType troubleTicket = new TroubleTicketType();
		   	    
		   	    // Follows the same sentinel rule as the heartbeat. ticketCategory is the mapping
		   	    // file's category when it is non-empty, and otherwise the configured category.
		   	    if(ticketCategory!=null&&!ticketCategory.trim().equalsIgnoreCase("$unconfigured")&&
		   	       !ticketCategory.trim().equalsIgnoreCase("none")&&!ticketCategory.trim().equals(""))
				{
		   	    	troubleTicket.setCategory(ticketCategory);
				}
		   	   
		   	    
		   	    if(workGroup!=null&&!workGroup.trim().equalsIgnoreCase("$unconfigured")&&
	   	           !workGroup.trim().equalsIgnoreCase("none")&&!workGroup.trim().equals(""))
				{
		   	    	troubleTicket.setWorkgroup(workGroup);
				}
		   	    
		   	    String destPriority = getMappedPriority(priority);
		   	    
		   	    // With default mappings, Critical gives High and Major or Minor give Medium. Any
		   	    // result other than High or Medium, such as an unmapped raw priority, leaves the
		   	    // ticket priority unset.
		   	    if(destPriority != null && (destPriority.trim().equalsIgnoreCase("High") ||
		   	       destPriority.trim().equalsIgnoreCase("Medium")  ))
		   	    {
		   	    	troubleTicket.setPriority(TroubleTicketPriorityEnumType.fromValue(destPriority.trim()));
		   	    } 
		   	    
		   	    EventType event = new EventType();
		   	    event.setEventClass(eventClassType);
		   	    event.setEventKey(eventKey);
		   	    event.setEventTime(eventTime);
		   	    event.setConfigItemID(configItemId);
		   	    //setting AdditionalEventAttributesType
		   	    if(additionalEventAttributesType != null)
		   	    {
		   	    	event.setAdditionalEventAttributes(additionalEventAttributesType);
		   	    }
		   	    event.setTroubleTicket(troubleTicket);
		   		 
		   		 Holder<HeaderOptionalDestinationType> header = new Holder();
		   		 header.value = headerDest;
		   		 
		   		 String statusNotificationSubscriptionNew = statusNotificationSubscription; 
		   		 
                 // Any configured value other than ALWAYS, RESOLVE or NEVER (the trimmed text must
                 // match exactly, case included) is replaced by NEVER before fromValue is called.
                 if(statusNotificationSubscriptionNew!=null&&!statusNotificationSubscriptionNew.trim().equals("ALWAYS")&&!statusNotificationSubscriptionNew.trim().equals("RESOLVE")&&!statusNotificationSubscriptionNew.trim().equals("NEVER")) statusNotificationSubscriptionNew = "NEVER";
		   		
		   		 ReturnType retType = eventSrv.createEvent(header, StatusNotificationSubscriptionEnumType.fromValue(statusNotificationSubscriptionNew.trim()), event);
		   		 
		   		 if(retType!=null)
		   		 {
		   			 
		   			 String retCode = retType.getReturnCode();
		   			 if(retCode != null && (retCode.equalsIgnoreCase("SIA-0000") || retCode.equalsIgnoreCase("SIA-0004") || retCode.equalsIgnoreCase("SIA-0006")  ) )
		   			 {
		   				 if(logEnabled)
		   				 sop("INFO: Ticket has been created successfully...  Ticket Details->"+" Ticket Number: "+retType.getDetail()+" Event ID: "+eventId+" "+ticketDet);
		   				 
		   				 // The returned ticket number is the alarm ID used as the event key, not
		   				 // the service's detail text. updateTicket must be given this value to
		   				 // resolve the same event.
		   				 tktNumber = eventId;
		   			 }else
		   			 {
		   				 if(logEnabled)
		   				 sop("Error: Ticket creation got failed with following ReturnCode :: "+retCode+" Details: "+retType.getDetail()+" Ticket Details->  "+ticketDet);
		   			 }
		   		 }
				
		}catch(CreateEventFault e)
		{
			ReturnType retType =e.getFaultInfo();
			
			if(logEnabled)
			sop("Error: Ticket creation got failed with following error message :: ReturnCode: "+retType.getReturnCode()+" Details: "+retType.getDetail());
			
		}catch(Throwable t)
		{
			if(logEnabled)
			sop("Error: Ticket creation got failed with following error message :: "+t.getMessage());
			t.printStackTrace();
			
		}
			
		return tktNumber;
	}
	
	/**
	 * Resolves the event whose key is ticketId when alarm[0] is "Normal" (any case). Any other
	 * priority is skipped with an info log and returns false. Returns true only when the resolve
	 * reply carries SIA-0000, and failures are logged rather than thrown.
	 */
	public boolean updateTicket(String ticketId, Object[] alarm)throws IOException{
		
		 String strAlarmId = null;
		 boolean returnValue = false;
		 
		 String description = "";
		 String event = "update";
		 String priority = "";
		 String service = "";
		 String problemDescription = "";
		 String startTime = "";
		 String layer = "";
		 String componentName = "";
		 String componentType = "";
		 String user = "";
		 String ticketDetails = "";
		 
		 XMLGregorianCalendar xmlCal=null;
		 
		 int createAlarmClear = 0;
		 
		 try{
			 priority = (String) alarm[0];
			 service = (String) alarm[2];
			 componentType = (String) alarm[3];
			 componentName = (String) alarm[4];
			 layer = (String) alarm[5];
			 problemDescription = (String) alarm[6];
			 startTime = (String) alarm[7];
			 user = (String) alarm[8];
			 
				// Only the timestamp and the descriptive fields are read here; alarm[9] is not
				// used, and ticketId serves as the event key instead.
				String tempDate = (String) alarm[14] ;
				
				if(WS_EndpointURLLocation != null && WS_EndpointURLLocation.startsWith("https:")) disableCertificateValidation();
				
				StringBuffer details = new StringBuffer();
				
				details.append(" Priority: ");
				details.append(priority);
				details.append(" Component Type: ");
				details.append(componentType);
				details.append(" Component Name: ");
				details.append(componentName);
				details.append(" Layer: ");
				details.append(layer);
				details.append(" Problem Description: ");
				details.append(problemDescription);
				
				ticketDetails = details.toString();
				
				try{
					
					// Same parse as in createTicket: alarm[14] read in the server zone and sent as
					// UTC. A null or malformed value leaves the occurred time empty.
					if(date != null && df != null)
					{
					
					df.setTimeZone(EgDateInfo.getTimeZone());
					Date convDate = df.parse(tempDate);
					xmlCal =  dateToXMLGregorianCalendar(convDate,false);
				    }
					
				 }catch(ParseException pe)
				{
				    System.out.println("[ATFIntegrator class] Got an ParseException while date parsing. Date: " + " Error msg: "+pe.getMessage());
				}catch(Exception e)
				{
				    System.out.println("[ATFIntegrator class] Got an Exception while date parsing. Date: "+" Error msg: "+e.getMessage());
				}
				 
			// Only a Normal priority leads to a service call; all other alarm updates end in the
			// else branch.
			if(priority != null && priority.equalsIgnoreCase("Normal"))
		   	{
		   		// case for clearing alarm
				int createAlarmClearFlag = 1;
			
				String action = "resolve";
				 
				 if(isProxyAuth&&proxyUserName!=null&&!proxyUserName.equals("")&&
							proxyPassword!=null&&!proxyPassword.equals(""))
				    {
				    	   //For separate proxy user/password
				  Authenticator.setDefault (new Authenticator() {
				    protected PasswordAuthentication getPasswordAuthentication() {
				    	  //proxy
				    	  if (getRequestorType() == RequestorType.PROXY && proxyUserName != null && proxyPassword != null)
				    	  {
				    	    	return new PasswordAuthentication(proxyUserName,proxyPassword.toCharArray());
				    	  }
				    	  //server
				    	  return new PasswordAuthentication(userName,password.toCharArray());
				    	    }
						});
				    }
				    else
				   	{
				    		   	//client
				    		   	Authenticator.setDefault (new Authenticator() {
				    		    protected PasswordAuthentication getPasswordAuthentication() {
				    		        	return new PasswordAuthentication(userName,password.toCharArray());
				    		      		}
				    		   		});
				      }
				    
				   
				    File wsdlFile=new File(EgInstallInfo.getInstallDir()+fileSeparator
				   				+"manager"+fileSeparator+"tomcat"+fileSeparator+"webapps"
				   				+fileSeparator+"final"+fileSeparator+"event.wsdl");
				   					 
				   	URL wsdl_url=wsdlFile.toURI().toURL();
				   			        
				    ServiceEventManagemen eventSrv = (new ServiceEventManagemen_Service(wsdl_url,qName)).getEndpointSOAP11();
				    
				    Map<String,Object> ctxMap = ((BindingProvider)eventSrv).getRequestContext();
				    ctxMap.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, WS_EndpointURLLocation);
				    ctxMap.put("com.sun.xml.ws.developer.JAXWSProperties.CONNECT_TIMEOUT",new Integer(timeout));
				    ctxMap.put("com.sun.xml.ws.connect.timeout",new Integer(timeout));
				    ctxMap.put("com.sun.xml.ws.internal.connect.timeout",new Integer(timeout));
				    ctxMap.put("com.sun.xml.ws.request.timeout",new Integer(timeout));
				    ctxMap.put("com.sun.xml.internal.ws.request.timeout",new Integer(timeout));
				    
				    AuthenticationType eventAuthType = new AuthenticationType();
				    eventAuthType.setUserName(userName);
				    eventAuthType.setPassword(password);
				    
				    HeaderBaseType eventHeader = new HeaderBaseType();
				   		 
				    eventHeader.setAuthentication(eventAuthType);
				   		 
				    EventKeyType eventKey = new EventKeyType();
				   		 
				    // The key must match the ID used at creation, which is what createTicket
				    // returns on success.
				    eventKey.setEventID(ticketId);
				    eventKey.setEventSender(eventSender);
				   		 
				    HeaderOptionalDestinationType headerDest = new HeaderOptionalDestinationType();
				    headerDest.setAuthentication(eventAuthType);
				   		 
				    XMLGregorianCalendar xmlCalS =  dateToXMLGregorianCalendar(new Date(),false);
				   		
				    EventTimeType eventTime = new EventTimeType();

				    eventTime.setTimeOccured(xmlCal);
				    eventTime.setTimeSent(xmlCalS);
				    
				    EventResolveType eventResolve = new EventResolveType();
				   	
				   	eventResolve.setEventKey(eventKey);
				   	eventResolve.setEventTime(eventTime);
				   	
				   	
				    Holder<HeaderOptionalDestinationType> header = new Holder();
				    header.value = headerDest;
				  				   	    			   		   		
				    // A resolve sends only the event key and times; no category, priority or
				    // config item is included.
				    ReturnType retType = eventSrv.resolveEvent(header, eventResolve);
				    
				    if(retType!=null)
				   	{
				   		String retCode = retType.getReturnCode();
				   		 
				   		// Unlike creation, only SIA-0000 counts as success here. A null return
				   		// code throws, is caught by the Throwable handler, and returns false.
				   		if(retCode.equalsIgnoreCase("SIA-0000") )
				   		{
				   			if(logEnabled)
				   			sop("INFO: Ticket has been resolved successfully...  Ticket Details->"+" Ticket Number: "+retType.getDetail()+" Event ID: "+ticketId+" "+ticketDetails);
					   		returnValue = true;
					   	}else
					   	{
					   		if(logEnabled)
					   		sop("Error: Failed to resolve the Ticket with following ReturnCode :: "+retCode+" Detail: "+retType.getDetail()+" Ticket Details->  "+ticketDetails);
					   		returnValue = false;
					   	}
				   	}
		   	}else// Do not try to update ticket
		   	{
		   		// Non-Normal updates never reach the service, and the false result tells the
		   		// caller that nothing changed remotely.
		   		if(logEnabled)
		   		sop("INFO: Ticket updation got skipped(since ATF REST API is not supporting update action). Details-> Event ID: "+ticketId+" "+ticketDetails);
		   		returnValue = false; 
		   	}
		    	
		 }catch(ResolveEventFault e)
		 {
			// The fault's ReturnType is logged, and returnValue stays false.
			ReturnType retType =e.getFaultInfo();
			if(logEnabled)
			sop("Error: Failed to resolve ticket. with following error message :: ReturnCode: "+retType.getReturnCode()+" Event ID: "+ticketId+" Details: "+retType.getDetail());
				
		 }catch(Throwable t)
		 {
			if(logEnabled)
			sop("ERROR: Failed to resolve ticket. with following error message :: "+t.getMessage()+" Ticket Details->  Event ID: "+ticketId+" "+ticketDetails);
			t.printStackTrace();
				
		 }
		
		 return returnValue;
		 
	}
	
	/**
	 * Maps Critical, Major and Minor (any case) to the configured target priorities. Any other
	 * value, including Normal, is returned unchanged, and null stays null.
	 */
	private String getMappedPriority(String currentPriority)
	{ 
		if(currentPriority!=null)
		{
		 if(currentPriority.equalsIgnoreCase("Critical")) 
		 {
		  currentPriority = priorityForCritical;
		 }else if(currentPriority.equalsIgnoreCase("Major"))
		 {
		  currentPriority = priorityForMajor;
		 }else if(currentPriority.equalsIgnoreCase("Minor"))
		 {
		  currentPriority = priorityForMinor;
		 }
		}
		return currentPriority;
	}
	
	/**
	 * Builds a table with the keys "summary" and "description", each with placeholders filled from
	 * the alarm and cut to its length limit. On an exception it returns the table as far as it
	 * got, which may still hold unfilled templates or lack a key.
	 */
	private Hashtable getFormattedData(Object[] alarm)
	{ 
		
		String description = "";
		Hashtable ht = null;
		
		 String priority = (String) alarm[0];
		 String service = (String) alarm[2];
		 String componentType = (String) alarm[3];
		 String componentName = (String) alarm[4];
		 String layer = (String) alarm[5];
		 String problemDescription = (String) alarm[6];
		 String startTime = (String) alarm[7];
		 String user = (String) alarm[8];
		try{
			
		 ht = new Hashtable();
		 
		 // An empty descriptionFormat falls back to DefaultDescFormat rather than to the problem
		 // description.
		 if(descriptionFormat != null && !descriptionFormat.equals("") )
		 {
			 ht.put("description",descriptionFormat);	 
		 }
		 else
		 {
			 ht.put("description",DefaultDescFormat);
		 }
		 
		 // If no title format is configured, the raw problem description becomes the summary.
		 if(summaryFormat != null && !summaryFormat.equals("") )
		 {
			 ht.put("summary",summaryFormat);	 
		 }
		 else
		 {
			 // Hashtable rejects null values, so a null problem description here throws, and the
			 // catch returns the table with only its description template.
			 ht.put("summary",problemDescription);
		 }
		 
		 /*
		  *Format Desc : $prior  $ctype  $cname  $layer  $pdesc  $starttime  $Service
		  *$cname : ~cname~
		  */
		 if(ht != null && !ht.isEmpty())	
		 {
			 // Writing new values for existing keys during iteration does not change the key set,
			 // so the iterator stays valid.
			 Set set = ht.keySet();
			 Iterator it = set.iterator();
			 while(it.hasNext())
			 {
				 String key = (String)it.next();
				 String value = (String)ht.get(key); 
				 if(key != null && value != null)
				 {
					 // Placeholders are filled in this fixed order, so text put in by an earlier
					 // one is scanned by later ones. For example, a component name containing
					 // "$layer" would itself have the layer inserted.
					 if(value.indexOf("$cname")>-1)
					 {
						 value = replace(value,"$cname",componentName); 
					 }
					 if(value.indexOf("$ctype")>-1)
					 {
						 value = replace(value,"$ctype",componentType);
					 }
					 if(value.indexOf("$prior")>-1)
					 {
						 value = replace(value,"$prior",priority);
					 }
					 if(value.indexOf("$pdesc")>-1)
					 {
						 value = replace(value,"$pdesc",problemDescription);
					 }
					 if(value.indexOf("$layer")>-1)
					 {
						 value = replace(value,"$layer",layer);
					 }
					 if(value.indexOf("$starttime")>-1)
					 {
						 value = replace(value,"$starttime",startTime);
					 }
					 if(value.indexOf("$Service")>-1)
					 {
						 value = replace(value,"$Service",service);
					 }
					 if(value.indexOf("$user")>-1)
					 {
						 value = replace(value,"$user",user);
					 }
					 
					 
					 if(key.equalsIgnoreCase("summary"))
					 {
						 // The text is cut to the limit minus 4 and "..." is appended, giving
						 // limit minus 1 characters. For example, a 300-character title with limit
						 // 255 becomes 251 characters plus "...", 254 in all.
						 if(value.length() > MAX_TITLE_SIZE){ value = value.substring(0, MAX_TITLE_SIZE-4); value += "...";}
					 }
					 else if(key.equalsIgnoreCase("description"))
					 {
						 if(value.length() > MAX_DESC_SIZE){ value = value.substring(0, MAX_DESC_SIZE-4); value += "...";}
					 }
					
					 ht.put(key,value);
				 }
				 
			 }
			
		 }
			
		}catch(Exception e){
				// A limit below 4 makes substring throw, and so does a null replacement value if
				// the replace result is null. Either way the partly processed table is returned.
				e.printStackTrace();
				return ht;
		}catch(Throwable t)
		{
			return ht;
		}
		
		return ht;
		 
	}
	
	/**
	 * Reads metricTypeList as comma-separated entries of at least four "|"-separated fields. It
	 * returns true on the first entry whose third and fourth fields, joined as "test:measure", are
	 * in testAndMeasure_hs. A null list throws from the StringTokenizer constructor.
	 */
	protected boolean isEventRelatedtoAvailabilityMeasure(String metricTypeList)
	{
		boolean value = false;
		StringTokenizer st = new StringTokenizer(metricTypeList,",");
		
		Hashtable hash = new Hashtable();
		while(st.hasMoreTokens())
		{
			String temp = st.nextToken();
			
			StringTokenizer st1 = new StringTokenizer(temp,"|"); 
			// Entries with fewer than four fields are skipped; fields after the fourth are
			// ignored.
			if(st1.countTokens()<4) continue;
			
			String cgName = st1.nextToken();
			String mgName = st1.nextToken();
			String testName = st1.nextToken();
			String measureName = st1.nextToken();
			
			// For example, "cg|mg|Ping|Availability" gives "Ping:Availability". Unlike the
			// configured list, these parts are not trimmed, so surrounding spaces prevent a match.
			String testMeasureKey = testName + ":"+ measureName;
			
			if (testAndMeasure_hs != null && testAndMeasure_hs.contains(testMeasureKey))
			{
				value = true;
				break;
				
			}
			
		}
		
		return value;
		
		
		
	}
	
	/**
	 * Looks up componentName in the ATF_CI_MAPPING section of manager/config/eg_tt_ci_mapping.ini
	 * under the install directory. It always returns a map holding id, idType, configItemSource
	 * and category. The file is read again on every call, so edits take effect without a restart.
	 */
	public HashMap searchForCIInfo(String componentName)
	{
	       
		String tmpValue = null;
		
		String separator="#";
		
		String sectionName="ATF_CI_MAPPING";
		
		String fileLocation=EgInstallInfo.getInstallDir()+fileSeparator
			+"manager"+fileSeparator+"config"+fileSeparator+"eg_tt_ci_mapping.ini";	
		
		File installDir=new File(fileLocation);
		IniFile ciConfigFile=new IniFile(fileLocation);
		
		// The component name is the INI key. createTicket passes only the part before the first
		// ':'.
		tmpValue=ciConfigFile.getValue(sectionName, componentName);

		HashMap ciMapHashMap=new HashMap();
		
		String ciType="";
		String configItemSource="";
		String category="";
		
		
		if(tmpValue!=null&&!tmpValue.trim().equals("")) 
		{
			// Entries take the form id#idType#source#category. For example, "C1#CIID#SRC#Net"
			// gives id C1, type CIID, source SRC and category Net. "C1#CIID" gives id C1, type
			// CIID and empty source and category.
			if(tmpValue.indexOf(separator)>-1)
			{
				String id=tmpValue.substring(0,tmpValue.indexOf(separator));
				String idType=tmpValue.substring(tmpValue.indexOf(separator) + 1);	
				
				ciMapHashMap.put("id", id);
				
				if(idType!=null&&idType.indexOf(separator)>-1)
				{
					String idTypeNew=idType.substring(0,idType.indexOf(separator));
					
					configItemSource=idType.substring(idType.indexOf(separator) + 1);
					
					// The category keeps everything after the third '#', so a value like "a#b" is
					// taken whole as the category.
					if(configItemSource!=null&&configItemSource.indexOf(separator)>-1)
					{
						category=configItemSource.substring(configItemSource.indexOf(separator) + 1);
						configItemSource=configItemSource.substring(0,configItemSource.indexOf(separator));
					}
					
				idType= idTypeNew;
				}
				ciMapHashMap.put("idType", idType);
				ciMapHashMap.put("configItemSource", configItemSource);
				ciMapHashMap.put("category", category);
			
			}else
			{
				// A bare value is taken as the ID with type CIID and empty source and category.
				ciMapHashMap.put("id",tmpValue);
				ciMapHashMap.put("idType", "CIID");
				ciMapHashMap.put("configItemSource", "");
				ciMapHashMap.put("category", "");
			}
			
		}
		else
		{
			// A missing entry still yields a map, with an empty ID, so the event is sent with no
			// config item identifier.
			System.out.println("[ATFIntegrator class] INFO: CI entry is not found for component name ["+componentName+"] in eg_tt_ci_mapping.ini ");
			ciMapHashMap.put("id","");
			ciMapHashMap.put("idType", "CIID");
			ciMapHashMap.put("configItemSource","");
			ciMapHashMap.put("category", "");
		}
		
		return ciMapHashMap;
	
	}
	

	
	/**
	 * Converts an instant to an XML calendar whose fields are expressed in the server time zone
	 * when onServer is true, or in UTC otherwise. The instant itself is the same either way.
	 * Returns null when DatatypeFactory cannot be created.
	 */
	public static XMLGregorianCalendar dateToXMLGregorianCalendar(
	            Date date, boolean onServer) {
	    
		TimeZone localTZ = null;
		
	        if(onServer) { EgDateInfo egDateInfo=new EgDateInfo();localTZ = EgDateInfo.getTimeZone();}
			else
			{
				localTZ = TimeZone.getTimeZone("UTC");
			}
			
	        XMLGregorianCalendar gc = null;
	        // Setting the zone after the time keeps the instant, and the calendar fields are
	        // recomputed for that zone.
	        GregorianCalendar GregorianCal = new GregorianCalendar();
	        GregorianCal.setTime(date);
	        GregorianCal.setTimeZone(localTZ);
	        
	        try {
				gc = DatatypeFactory.newInstance().newXMLGregorianCalendar(GregorianCal);
			} catch (Exception e) {
				System.out.println("[ATFIntegrator class]Exception in conversion of Date to XMLGregorianCalendar"+e.getMessage());
			}
			
	        return gc;
	  }
	
	
	
	/**
	 * Called before each https send. It replaces the JVM-wide default socket factory for
	 * HttpsURLConnection with one built on a new SSLContext. Any failure is ignored, which leaves
	 * the previous default in place.
	 */
	public void disableCertificateValidation() {
	    // Install the platform's default trust managers; host names are checked by the platform's default verifier
	    try {
	      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	      tmf.init((KeyStore) null);
	      // The "SSL" protocol name asks the provider for a context. The trust managers come from
	      // the factory initialised with the default key store.
	      SSLContext sc = SSLContext.getInstance("SSL");
	      sc.init(null, tmf.getTrustManagers(), new SecureRandom());
	      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {}
	  }
	
}
