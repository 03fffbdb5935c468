/*
 * Creates and updates incidents in a service-desk REST API from alert rows, after resolving
 * configured names (priorities, statuses, categories, call and entry types, impacts, urgencies,
 * branches, persons, operators) to the IDs the API expects. The constructor loads the language,
 * mapping info and services ini, then updateInitParams reads the settings and runs lookup GETs
 * whose results are cached in fields. createTicket and updateTicket turn a row into summary and
 * description text through getFormattedData. connect then sends a POST or PUT whose JSON body
 * getTicketData builds from the cached IDs. url, user and password must be set before any lookup
 * runs, since lookups and ticket requests are built from them.
 */
package obdaBex;

import com.eg.EgInstallInfo;
import com.eg.EgMappingInfo;
import com.eg.EgSSL;
import com.eg.EgTablesInfo;
import com.eg.IniFile;
import com.eg.MyHostnameVerifier;
import com.eg.MyX509TrustManager;
import com.egurkha.ini.IniUI;
import com.egurkha.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * This class helps to create, update,resolve ticket in TOPdesk
 */
public class TOPdeskIntegrator extends TTIntegrationWrapper
{
	/**
	 * Summary template with $-placeholders; when empty, getFormattedData falls back to
	 * DefaultTitleFormat.
	 */
	private String TitleFormat = "";
	/**
	 * Description template with $-placeholders; when empty, getFormattedData falls back to
	 * DefaultDescFormat.
	 */
	private String DescriptionFormat = "";
	/**
	 * Base address of the service desk; each request appends a /tas/api/... path directly to it,
	 * so it is expected without a trailing slash.
	 */
	private String url = "";
	private String username = ""; 
	/**
	 * Sent with username as HTTP Basic credentials; if either is empty, connect sends nothing and
	 * returns an empty table.
	 */
	private String applicationPassword = "";
	/**
	 * Priority IDs stored by extractPriority for the four alert levels; getTicketData picks one by
	 * the row's priority, and an empty ID leaves priority out of the body.
	 */
	private String criticalPriorityId = ""; 
	private String majorPriorityId = "";
	private String minorPriorityId = "";
	private String normalPriorityId = "";
	/**
	 * Processing-status IDs from extractStatus: Critical, Major and Minor alerts send
	 * openTicketStatusId, Normal alerts send resolvedTicketStatusId.
	 */
	private String resolvedTicketStatusId = "";
	private String openTicketStatusId = "";
	/**
	 * ID of the person found by the personSurname lookup; createTicket and updateTicket send no
	 * request while it is empty.
	 */
	private String callerId = "";
	/**
	 * Operator ID from the operatorSurname lookup, sent only when a ticket is created.
	 */
	private String operatorId = "";
	private String categoryId = "";
	private String subCategoryId = "";
	private String callTypeId = "";
	private String entryTypeId = "";
	/**
	 * Holds the operator group's ID, not its name, once looked up.
	 */
	private String operatorGroup = "";
	/**
	 * enableDetailedLog gates progress output; enableResponseJsonLog adds pretty-printed response
	 * bodies, and for lookups it only takes effect when enableDetailedLog is also on.
	 */
	private boolean enableDetailedLog = false;
	private boolean enableResponseJsonLog = false;
	/**
	 * Used by getFormattedData to fetch each alert's text by "testId:measureCode" in the current
	 * language.
	 */
	private EgTablesInfo tablesInfo = new EgTablesInfo("manager");
	
	/* To convert the Java object to JSON equivalent and vice versa */
	private Gson gson = null;
	/**
	 * Built in the constructor for the default language; getFormattedData uses it for test and
	 * component-type descriptions.
	 */
	private EgMappingInfo mappingInfo = null;
	private String thisLanguage = "";
	
	/**
	 * Parsed services ini under <install>/manager/config; supplies the length limits and the
	 * zone-to-branch mapping.
	 */
	private IniFile servicesIni = null;
	public String fileSeparator = System.getProperty("file.separator");
	private String servicesFile = "";
	/**
	 * The placeholders $prior, $ctype, $cname, $layer, $pdesc, $starttime and $service are
	 * replaced in getFormattedData, and the <br> separators stay in the body sent to the API.
	 */
	private String DefaultDescFormat = "Priority :$prior<br>Component Type : $ctype<br>Component Name : $cname<br>Layer : $layer<br>Problem description : $pdesc<br>Problem Start Time : $starttime<br>Service : $service";

	/**
	 * Default summary template; getFormattedData strips its <br> tags after substitution, so the
	 * summary is a single line.
	 */
	private String DefaultTitleFormat = "$prior - $ctype / $cname - $pdesc";

	/**
	 * Defaults used until updateInitParams reads the ini and timeoutVal; the two sizes cap summary
	 * and description, and CONNECTION_TIMEOUT_MS is applied to the pool, connect and socket
	 * timeouts.
	 */
	private int MAX_TITLE_SIZE = 80, CONNECTION_TIMEOUT_MS = 30000, MAX_DESC_SIZE = 1024;
	/**
	 * Section and key names read from the services ini for the summary and description length
	 * limits.
	 */
	private String commonSettingsSection = "TT_COMMON_SETTINGS";
	private String summaryMaxCharLength = "summaryMaxCharLength";
	private String problemDescriptionMaxCharLength = "problemDescriptionMaxCharLength";
	/**
	 * Zone name to caller-branch ID, filled by getCallerBranchIdMap and read by getTicketData with
	 * the row's zone; entries are only added, never cleared.
	 */
	private Hashtable callBranchIdMap = new Hashtable(); 
	/**
	 * Comma-separated names of the fields to fill; it is split into topDeskFieldsList, which
	 * decides which lookups updateInitParams runs.
	 */
	private String fieldsRequiredForTopdesk = "";
	private ArrayList topDeskFieldsList = null;
	/**
	 * Impact names configured per alert level; getTicketData resolves them to IDs through
	 * impactTypeList.
	 */
	private String  impactValueForCritical= "",impactValueForMajor= "",impactValueForMinor= "";
	/**
	 * Urgency names configured per alert level; getTicketData resolves them to IDs through
	 * urgencyList.
	 */
	private String  urgencyValueForCritical= "",urgencyValueForMajor= "",urgencyValueForMinor= "";
	/**
	 * Set when callerBranch is listed; getTicketData then attaches a branch on create.
	 */
	private boolean isCallerBranchRequired = false;
	/**
	 * Raw value sent as the body's status field, set only when ticketStatus is listed.
	 */
	private String ticketStatus = "";
	/**
	 * Name-to-ID maps loaded once when impact or urgency is listed; getTicketData reads them only
	 * when the matching flag below is set.
	 */
	private Hashtable impactTypeList = null;
	private Hashtable urgencyList = null;
	boolean isImpactRequired = false;
	boolean isUrgencyRequired = false;


	/**
	 * Resets the IDs, formats and log flags to empty, then prepares the language, mapping info,
	 * services ini and JSON printer, and only then calls updateInitParams, which needs
	 * servicesIni. Any failure is printed and the object is still created with whatever was set
	 * before it.
	 */
	public TOPdeskIntegrator(Hashtable initParams)
	{
		super();
		try
		{
			TitleFormat = "";
			DescriptionFormat = "";
			url = "";
			username = ""; 
			applicationPassword = "";
			criticalPriorityId = ""; 
			majorPriorityId = "";
			minorPriorityId = "";
			normalPriorityId = "";
			resolvedTicketStatusId = "";
			openTicketStatusId = "";
			callerId = "";
			operatorId = "";
			categoryId = "";
			subCategoryId = "";
			callTypeId = "";
			entryTypeId = "";
			ticketStatus = "";
			enableDetailedLog = false;
			enableResponseJsonLog = false;

			// Language passed to the mapping info and to the alert-text lookups in
			// getFormattedData.
			this.thisLanguage = IniUI.getInstance().getDefaultLanguage();
			mappingInfo = new EgMappingInfo(thisLanguage);
			// Path of the services ini built with the platform file separator under the install
			// directory.
			this.servicesFile = EgInstallInfo.getInstallDir()
			+ fileSeparator + "manager" + fileSeparator + "config"
			+ fileSeparator + "eg_services.ini";
			this.servicesIni = new IniFile(this.servicesFile);
			// Pretty printing is used only to make logged JSON readable; request bodies are built
			// with JSONObject.toString.
			gson = new GsonBuilder().setPrettyPrinting().create();	
			// Must come last: it reads servicesIni and calls the API through the fields set above.
			updateInitParams(initParams);	

		}catch(Throwable th)
		{
			System.out.println("Error: Exception in updateInitParams() method -TOPdeskIntegrator.java"+"|Details::"+th);
			th.printStackTrace();
		}
	}

	/**
	 * Method help to update the initial parameters like authorization details,
	 * statusID, priorityID types etc.
	 */
	@Override
	public void updateInitParams(Hashtable initParams)
	{
		// A null table leaves every setting unchanged. Settings apply in order: log flags,
		// timeout, length limits, field list, credentials, then the API lookups, which need url
		// and credentials already set.
		if (initParams != null)
		{
			// Any value other than "true" (ignoring case) turns the flag off; a missing key keeps
			// the current value.
			if (initParams.get("enableDetailedLog") != null)
			{
				if (((String) initParams.get("enableDetailedLog")).equalsIgnoreCase("true"))
					enableDetailedLog = true;
				else
					enableDetailedLog = false;
			}
			if (initParams.get("enableResponseJsonLog") != null)
			{
				if (((String) initParams.get("enableResponseJsonLog")).equalsIgnoreCase("true"))
					enableResponseJsonLog = true;
				else
					enableResponseJsonLog = false;
			}
			// timeoutVal is read as seconds: "45" gives 45000 ms; a non-numeric value prints the
			// error and keeps the previous timeout.
			if (timeoutVal != null && !timeoutVal.equals(""))
				try
			{
				CONNECTION_TIMEOUT_MS = Integer.parseInt(timeoutVal) * 1000;
			}
			catch (Throwable th)
			{
				th.printStackTrace();
			}
			// Missing or empty limits fall back to 80 and 1024 characters, and a non-numeric value
			// falls back to the same numbers.
			String summaryLength = servicesIni.getValue(commonSettingsSection,summaryMaxCharLength);
			String descriptionLength = servicesIni.getValue(commonSettingsSection,problemDescriptionMaxCharLength);
			if(summaryLength == null || summaryLength.length() == 0)
				summaryLength = "80";
			if(descriptionLength == null || descriptionLength.length() == 0)
				descriptionLength = "1024";
			try
			{
				this.MAX_TITLE_SIZE = Integer.parseInt(summaryLength);
			}catch(NumberFormatException nfe)
			{
				this.MAX_TITLE_SIZE = 80;
			}
			try
			{
				this.MAX_DESC_SIZE = Integer.parseInt(descriptionLength);
			}catch(NumberFormatException nfe)
			{
				this.MAX_DESC_SIZE = 1024;
			}
			
			// Only overwritten when supplied, so an earlier value survives a later call that omits
			// the key.
			if (initParams.get("fieldsRequiredForTopdesk") != null)
				fieldsRequiredForTopdesk = (String) initParams.get("fieldsRequiredForTopdesk");
			
			// Rebuilt on each call so the list reflects only the current configuration.
			topDeskFieldsList = new ArrayList();
			
			// The default list leaves out impact, urgency, operatorGroup and ticketStatus, so
			// those stay off unless listed explicitly.
			if(StringUtils.isNull(fieldsRequiredForTopdesk))
				fieldsRequiredForTopdesk  ="personSurname,operatorSurname,priority,status,category,subCategory,call_type,entry_type,callerBranch";
			
			// Tokens are kept exactly as written, so "priority, status" yields " status" with a
			// leading space, which none of the contains checks below match.
			StringTokenizer st = new StringTokenizer(fieldsRequiredForTopdesk,",");	
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				topDeskFieldsList.add(token);
				
			}
			
			// These must be assigned before the lookups below, which build their URLs and Basic
			// credentials from them.
			if (initParams.get("url") != null)
				url = (String) initParams.get("url");
			if (initParams.get("user") != null)
				username = (String) initParams.get("user");
			if (initParams.get("password") != null)
				applicationPassword = (String) initParams.get("password");
			// Each lookup runs only when its name is listed and a value is supplied. A failed
			// person lookup sets callerId to empty, which later blocks ticket creation.
			if(topDeskFieldsList != null && topDeskFieldsList.contains("personSurname") && initParams.get("personSurname") != null)
				callerId = getUserId((String) initParams.get("personSurname"),"person");
			if(topDeskFieldsList != null && topDeskFieldsList.contains("operatorSurname") && initParams.get("operatorSurname") != null)
				operatorId = getUserId((String) initParams.get("operatorSurname"),"operator");
			if (initParams.get("TitleFormat") != null)
				TitleFormat = (String) initParams.get("TitleFormat");
			if (initParams.get("DescriptionFormat") != null)
				DescriptionFormat = (String) initParams.get("DescriptionFormat");
			// The extract methods each fetch their list from the API and keep the previous ID when
			// the configured name is not found.
			if(topDeskFieldsList != null && topDeskFieldsList.contains("priority") && initParams.get("priority") != null)
				extractPriority((String) initParams.get("priority"));
			if(topDeskFieldsList != null && topDeskFieldsList.contains("status") && initParams.get("status") != null)
				extractStatus((String) initParams.get("status"));
			if(topDeskFieldsList != null && topDeskFieldsList.contains("category") && initParams.get("category") != null)
				extractCategory((String) initParams.get("category"));
			if(topDeskFieldsList != null && topDeskFieldsList.contains("subCategory") && initParams.get("subCategory") != null)
				extractSubCategory((String) initParams.get("subCategory"));
			if(topDeskFieldsList != null && topDeskFieldsList.contains("call_type") && initParams.get("call_type") != null)
				extractCallType((String) initParams.get("call_type"));
			if(topDeskFieldsList != null && topDeskFieldsList.contains("entry_type") && initParams.get("entry_type") != null)
				extractEntryType((String) initParams.get("entry_type"));
			// The branch lookup runs whether or not a value is supplied, because the
			// zone-to-branch names come from the services ini, not from initParams.
			if(topDeskFieldsList != null && topDeskFieldsList.contains("callerBranch"))
			{	
				isCallerBranchRequired = true;
				getCallerBranchIdMap();
			}	
			// The impact list is fetched once here; the per-level names read below are resolved
			// only when a ticket body is built.
			if(topDeskFieldsList != null && topDeskFieldsList.contains("impact"))
			{
				isImpactRequired = true;
				getIdForAllImpacts();
				if (initParams != null)
				{
					impactValueForCritical = (String) initParams.get("impactValueForCritical");
					impactValueForMajor = (String) initParams.get("impactValueForMajor");
					impactValueForMinor = (String) initParams.get("impactValueForMinor");
				}	
			
			}	
			// The urgency list is fetched once here; the per-level names read below are resolved
			// only when a ticket body is built.
			if(topDeskFieldsList != null && topDeskFieldsList.contains("urgency"))
			{
				isUrgencyRequired = true;
				getIdForAllUrgency();
				if (initParams != null)
				{
					urgencyValueForCritical = (String) initParams.get("urgencyValueForCritical");
					urgencyValueForMajor = (String) initParams.get("urgencyValueForMajor");
					urgencyValueForMinor = (String) initParams.get("urgencyValueForMinor");
				}	
		
			}	
			// The group is resolved by a name lookup through getUserId, so operatorGroup holds the
			// first matching group's ID.
			if(topDeskFieldsList != null && topDeskFieldsList.contains("operatorGroup"))
				operatorGroup = getUserId((String) initParams.get("operatorGroup"),"operatorgroups");	
			if(topDeskFieldsList != null && topDeskFieldsList.contains("ticketStatus"))
				ticketStatus =(String) initParams.get("ticketStatus");
		}
	}
	
	/**
	 * Method help to get categoryId from category name
	 */
	public void extractCategory(String category)
	{
		// Empty names are ignored. Matching ignores case because getList also stores each name
		// lowercased; an unknown name keeps the previous categoryId.
		if(!StringUtils.isNull(category))
		{
			Hashtable categoryIdList = getList("category");
			String categoryToFind = category.toLowerCase();
			if(categoryIdList != null && categoryIdList.get(categoryToFind) != null)
			{
				categoryId = categoryIdList.get(categoryToFind).toString();
				if(enableDetailedLog)
					System.out.println("INFO: categoryId :: "+categoryId);
			}	
		}
	}	
	
	/**
	 * Method help to get subCategoryId from subcategory name
	 */
	public void extractSubCategory(String subCategory)
	{
		// Same lookup as extractCategory against the subcategories list; an unknown name keeps the
		// previous subCategoryId.
		if(!StringUtils.isNull(subCategory))
		{
			Hashtable subCategoryIdList = getList("subCategory");
			String categoryName = subCategory.toLowerCase();
			if(subCategoryIdList != null && subCategoryIdList.get(categoryName) != null)
			{
				subCategoryId = subCategoryIdList.get(categoryName).toString();
				if(enableDetailedLog)
					System.out.println("INFO: subCategoryId :: "+subCategoryId);
			}	
		}
	}
	
	/**
	 * Method help to get callTypeId from call type name
	 */
	public void extractCallType(String callType)
	{
		// Same lookup against the call-types list; an unknown name keeps the previous callTypeId.
		if(!StringUtils.isNull(callType))
		{
			Hashtable calltypeIdList = getList("call_types");
			String catg = callType.toLowerCase();
			if(calltypeIdList != null && calltypeIdList.get(catg) != null)
			{
				callTypeId = calltypeIdList.get(catg).toString();
				if(enableDetailedLog)
					System.out.println("INFO: callTypeId :: "+callTypeId);
			}	
	}
	}
	
	/**
	 * Method help to get entryTypeId from entry type name
	 */
	public void extractEntryType(String entryType)
	{
		// Same lookup against the entry-types list; an unknown name keeps the previous
		// entryTypeId.
		if(!StringUtils.isNull(entryType))
		{
			Hashtable entryTypeList = getList("entry_types");
			String catg = entryType.toLowerCase();
			if(entryTypeList != null && entryTypeList.get(catg) != null)
			{
				entryTypeId = entryTypeList.get(catg).toString();
				if(enableDetailedLog)
					System.out.println("INFO: entryTypeId :: "+entryTypeId);
			}	
	}
	}
	
	/**
	 * Replaces impactTypeList with a fresh name-to-ID map; a failed request yields an empty map,
	 * not null.
	 */
	public void getIdForAllImpacts()
	{	
			impactTypeList = getList("impact");
			
		if(enableDetailedLog)
		System.out.println("INFO: impactTypeList :: "+impactTypeList);	
			
	}
	
	/**
	 * Replaces urgencyList with a fresh name-to-ID map; a failed request yields an empty map, not
	 * null.
	 */
	public void getIdForAllUrgency()
	{	
	
			urgencyList = getList("urgency");
			
		
		if(enableDetailedLog)
		System.out.println("INFO: urgencyList :: "+urgencyList);	
		

	}
	
	/**
	 * Resolves a group name through getList and stores the matching ID in operatorGroup; an empty
	 * name or a missing match leaves the field unchanged.
	 */
	public void extractOperatorGroup(String operatorGroupName)
	{
		if(!StringUtils.isNull(operatorGroupName))
		{	
			Hashtable list = getList("operatorGroup");
			String catg = operatorGroupName.toLowerCase();
			if(list != null && list.get(catg) != null)	
			{
				operatorGroup = list.get(catg).toString();
				
				if(enableDetailedLog)
					System.out.println("INFO: operatorGroup :: "+catg);
			}	

		}
	}	
	
	
	/**
	 * Each variable in the zone-mapping section maps a zone name (key) to a branch name (value).
	 * The branch's ID is looked up ignoring case and stored under the zone name. For example,
	 * Zone1=Head Office, with a branch "Head Office" whose id is b7, puts Zone1 → b7. Zones with
	 * empty values or unknown branches are left out.
	 */
	public void getCallerBranchIdMap()
	{
		try
		{	
			String[] zoneNames = this.servicesIni.getVariables("TOPDESK_ZONE_MAPPING");

			Hashtable callBranchMap = new Hashtable();
			// The branch list is fetched only when the section has entries, so an empty section
			// costs no request.
			if ((zoneNames != null) && (zoneNames.length > 0))
			{
				int zoneCount = zoneNames.length;
	
				callBranchMap = getList("callerBranch");
				System.out.println("callBranchMap---->"+callBranchMap);
				for (int i = 0; i < zoneCount; i++)
				{
					String keyZoneName = zoneNames[i];
					String valueZoneName = servicesIni.getValue("TOPDESK_ZONE_MAPPING", keyZoneName);
					if (!StringUtils.isNull(valueZoneName))	
					{
						// getList keys are lowercased names, so the configured branch name is
						// lowercased to match.
						String id = (String)callBranchMap.get(valueZoneName.toLowerCase());
						if (!StringUtils.isNull(id))
							callBranchIdMap.put(keyZoneName,id);
					}
				}
			}
		}catch(Throwable th)
		{
			th.printStackTrace();
		}	
	}

	/**
	 * Parses name:Level pairs joined by '#', for example
	 * "P1:Critical#P2:Major#P3:Minor#P4:Normal". The pair "P1:Critical" splits into
	 * ["P1","Critical"], "p1" is looked up in the priorities list, and its ID is stored in
	 * criticalPriorityId. Levels match ignoring case; other level words are dropped without a
	 * warning.
	 */
	public void extractPriority(String priority)
	{
		if(!StringUtils.isNull(priority))
		{
			Hashtable priorityIdList = getList("priority");	
			
			// A '#' must appear after the first character, so a single pair without '#' is
			// rejected with the warning and no priority ID is set.
			if(priority.indexOf("#") > 0)
			{
				StringTokenizer st = new StringTokenizer(priority,"#");
				StringTokenizer st1 = null;
				ArrayList list = null;
				String key = "", value ="";
			
				String entity;
				while(st.hasMoreTokens())
				{
					entity = st.nextToken();
					// Pairs that are empty or start with ':' only print the warning; the other
					// pairs are still processed.
					if(!StringUtils.isNull(entity) && entity.indexOf(":") > 0)
					{	
						st1 = new StringTokenizer(entity,":");
						list = new ArrayList();
						while(st1.hasMoreTokens()){
							list.add(st1.nextToken());
						}
					
						// A pair with more or fewer than two ':'-separated parts, such as
						// "a:b:Critical", is skipped without a warning.
						if(!list.isEmpty() && list.size() == 2)
						{
							key = list.get(1).toString();
							// The name side is lowercased to match the lowercase keys that getList
							// stores.
							value = list.get(0).toString().toLowerCase();
							if(key.equalsIgnoreCase("critical"))
							{
								if(priorityIdList != null && priorityIdList.get(value) != null)
								{	
									criticalPriorityId = priorityIdList.get(value).toString();
									if(enableDetailedLog)
										System.out.println("INFO: criticalPriorityId :: "+criticalPriorityId);
								}	
							}	
							else if(key.equalsIgnoreCase("major"))
							{
								if(priorityIdList != null && priorityIdList.get(value) != null)
								{
									majorPriorityId =priorityIdList.get(value).toString();
									if(enableDetailedLog)
										System.out.println("INFO: majorPriorityId :: "+majorPriorityId);
								}	
							}	
							else if(key.equalsIgnoreCase("minor"))
							{
								if(priorityIdList != null && priorityIdList.get(value) != null)
								{
									minorPriorityId = priorityIdList.get(value).toString();
									if(enableDetailedLog)
										System.out.println("INFO: minorPriorityId :: "+minorPriorityId);
								}	
							}	
							else if(key.equalsIgnoreCase("normal"))
							{
								if(priorityIdList != null && priorityIdList.get(value) != null)
								{	
									normalPriorityId = priorityIdList.get(value).toString();
									if(enableDetailedLog)
										System.out.println("INFO: normalPriorityId :: "+normalPriorityId);
								}	
							}
						
						}
					}
					else
					{
					   System.out.println("Warning: Ticket Priority Configuration is invalid. It must be in this format(priority=$Name:Critical#$Name:Major#$Name:Minor#$Name:Normal)");
					}
					
				}	
			}	
			else
			{
				System.out.println("Warning: Ticket Priority Configuration is invalid. It must be in this format(priority=$Name:Critical#$Name:Major#$Name:Minor#$Name:Normal)");
			}
		}
		else
		{
			System.out.println("Warning: Ticket Priority Configuration is empty");	
		}	
	}	
	
	/**
	 * Method help to get list of All available call types, entry types, impact types etc in TOPdesk portal 
	 */
	public Hashtable getList(String paramName)
	{
		Hashtable hashtable = new Hashtable();
		Object [] includes = new Object[5];
		JSONArray array = new JSONArray();
		JSONObject fileData = new JSONObject();
		String resData = "";
		String requestUrl = url;
		
		 // Names are matched ignoring case; an unrecognised name leaves requestUrl as the bare
		 // base address.
		 if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("priority"))
			requestUrl = requestUrl +"/tas/api/incidents/priorities";
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("status"))
			requestUrl = requestUrl +"/tas/api/incidents/statuses"; 
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("category"))
			requestUrl = requestUrl +"/tas/api/incidents/categories"; 
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("subCategory"))
			requestUrl = requestUrl +"/tas/api/incidents/subcategories"; 
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("call_types"))
			requestUrl = requestUrl +"/tas/api/incidents/call_types";   
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("entry_types"))
			requestUrl = requestUrl +"/tas/api/incidents/entry_types"; 
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("callerBranch"))
			requestUrl = requestUrl +"/tas/api/branches";  
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("impact"))
			requestUrl = requestUrl +"/tas/api/incidents/impacts";  
		 else if(!StringUtils.isNull(paramName) && paramName.equalsIgnoreCase("urgency"))
			requestUrl = requestUrl +"/tas/api/incidents/urgencies";
		
			
		if(enableDetailedLog)
			 System.out.println("Request Url for retriving "+paramName+" available in TOPdesk : "+requestUrl);
		
		// connect returns an empty table when credentials are missing or the request fails, which
		// leaves statusCode at 0 below.
		Hashtable hsh = connect(requestUrl,"get",includes);
		int statusCode = 0;
		try{
			if(hsh != null && hsh.get("statusCode") != null)
				statusCode = Integer.parseInt(hsh.get("statusCode").toString());
		}catch(Exception exception)
		{
			System.out.println("Status code is empty |Exception: "+exception);
		}
		if(hsh != null && hsh.get("resData") != null)
			resData = hsh.get("resData").toString();
		
		if(enableDetailedLog)
		{
			System.out.println("Status Code of the response:"+statusCode);
			// Only an array body is logged here, because the lists arrive as JSON arrays.
			if(!StringUtils.isNull(resData) && resData.startsWith("["))
			{
				if(enableResponseJsonLog)	
					System.out.println("Response JSON Data Received for retriving "+paramName+" available in TOPdesk :\n"+gson.toJson(JSONArray.fromObject(resData)));
			}
		}

		// Both 200 and 201 count as success; any other status returns the empty table.
		if((statusCode == 201 || statusCode == 200) &&  !StringUtils.isNull(resData))
		{
		
			// Only a body starting with '[' is parsed; any other body leaves the empty array, so
			// the loop adds nothing.
			if(resData.startsWith("["))
				array =	JSONArray.fromObject(resData);
			
			if(array != null)
			{
				int count = array.size();
				String key = "",value = "";
				try
				{	
					for(int i=0;i < count;i++)	
					{
						JSONObject json = array.getJSONObject(i);
						key = (String)json.get("name");
						// The name is trimmed and stored as returned, then lowercased for the key
						// stored next; e.g. " High " with id 3 gives "High" → 3 and "high" → 3.
						String priorityName = new String(key.getBytes("UTF-8"),StandardCharsets.UTF_8);
						if(priorityName != null)
						{
							priorityName = priorityName.trim();
							hashtable.put(priorityName,json.get("id").toString());
							key = priorityName.toLowerCase();
						}	
						value = json.get("id").toString();
						hashtable.put(key,value);
					}
				}
				catch(Throwable th)
				{
				    th.printStackTrace();
				}
				
				if(enableDetailedLog)
					System.out.println("INFO: "+paramName+" available in TOPdesk is successfully retrieved...");
			}
			else
			{
				if(enableDetailedLog)
					System.out.println("Error: Failed to retrieve "+paramName+" available in TOPdesk| URL: "+requestUrl);
				
			}
		}	
		return hashtable;
	}
	
	/**
	 * Method help to get status id from status name
	 */
	public void extractStatus(String callStatus)
	{	
		// The list is fetched before the input is checked, so an empty setting still costs one
		// request.
		Hashtable statusIdList = getList("status");

		if(!StringUtils.isNull(callStatus))
		{
			// Same pair format as extractPriority, with the levels OpenTicket and ResolvedTicket.
			// For example, "In progress:OpenTicket#Closed:ResolvedTicket" stores the ID of "in
			// progress" as openTicketStatusId and the ID of "closed" as resolvedTicketStatusId.
			if(callStatus.indexOf("#") > 0)
			{
				StringTokenizer st = new StringTokenizer(callStatus,"#");
				StringTokenizer st1 = null;
				String entity;
				ArrayList list = null;
				String key = "", value ="";
			
				while(st.hasMoreTokens())
				{
					entity = st.nextToken();
					if(!StringUtils.isNull(entity) && entity.indexOf(":") > 0)
					{
						st1 = new StringTokenizer(entity,":");
						list = new ArrayList();
						while(st1.hasMoreTokens())
							list.add(st1.nextToken());
						
					
					// Pairs that do not split into exactly two parts are skipped without a
					// warning.
					if(!list.isEmpty() && list.size() == 2)
					{
						key = list.get(1).toString();
						value = list.get(0).toString().toLowerCase();
						if(key.equalsIgnoreCase("OpenTicket"))
						{
							if(statusIdList != null && statusIdList.get(value) != null)
							{
								openTicketStatusId = statusIdList.get(value).toString();
								if(enableDetailedLog)
									System.out.println("INFO: openTicketStatusId :: "+openTicketStatusId);
							}	
						}	
						else if(key.equalsIgnoreCase("ResolvedTicket"))
						{
							if(statusIdList != null && statusIdList.get(value) != null)
							{
								resolvedTicketStatusId = statusIdList.get(value).toString();
								if(enableDetailedLog)
									System.out.println("INFO: resolvedTicketStatusId :: "+resolvedTicketStatusId);
							}	
						}	
					}	
					}
					else
					{
					   System.out.println("Warning: Ticket Status Configuration is invalid. It must be in this format(status=$Name:NewTicket#$Name:ResolvedTicket)");
					}
					
				}	
			}	
			else
			{
				System.out.println("Warning: Ticket Status Configuration is invalid. It must be in this format(status=$Name:NewTicket#$Name:ResolvedTicket)");
			}
		}
		else
		{
			System.out.println("Error: Ticket Status Configuration is empty");
		}
	}	

	/**
	 * Method help to get ID of the Person Surname/Operator
	 */
	public String getUserId(String userName,String type)
	{
		// Returns the ID of the first result of a name lookup for a person, operator or operator
		// group, or an empty string when the request fails, the body is not a JSON object, or
		// there are no results.
		String id = "";
		String responseJSONData = "";
		Object [] includes = new Object[5];
		JSONObject cObj = new JSONObject();
		JSONArray emplArray ;
		JSONObject emplObject;
	
		String requestUrl = url;
		
		// The name is appended unencoded; connect later splits off this single name= parameter and
		// adds it again through URIBuilder, which encodes it.
		if(!StringUtils.isNull(type) && type.equalsIgnoreCase("person"))
			requestUrl = requestUrl +"/tas/api/persons/lookup?name="+userName;
		else if(!StringUtils.isNull(type) && type.equalsIgnoreCase("operator"))
			requestUrl = requestUrl +"/tas/api/operators/lookup?name="+userName; 
		else if(!StringUtils.isNull(type) && type.equalsIgnoreCase("operatorgroups"))
			requestUrl = requestUrl +"/tas/api/operatorgroups/lookup?name="+userName; 
			
		
		if(enableDetailedLog)	
			System.out.println("Request Url to get ID  of "+type+": "+requestUrl);
		// A GET request carries no body.
		Hashtable hsh = connect(requestUrl,"get",includes);
		int statusCode = 0;
		try{
			if(hsh != null && hsh.get("statusCode") != null)
				statusCode = Integer.parseInt(hsh.get("statusCode").toString());
		}catch(Exception exception)
		{
			System.out.println("Status code is empty |Exception: "+exception);
		}
	
		if(hsh != null && hsh.get("resData") != null)
			responseJSONData = hsh.get("resData").toString();

		if(enableDetailedLog)
		{
			System.out.println("Status Code of the response:"+statusCode);
			if(!StringUtils.isNull(responseJSONData) && responseJSONData.startsWith("{"))
			{	
				if(enableResponseJsonLog)
					System.out.println("Response JSON Data Received for retriving id of "+type+":\n"+gson.toJson(JSONObject.fromObject(responseJSONData)));
			}
		}

		// 200 and 201 count as success; any other status returns the empty ID.
		if((statusCode == 201 || statusCode == 200) &&  !StringUtils.isNull(responseJSONData)){	
			if(responseJSONData.startsWith("{"))
				cObj =	JSONObject.fromObject(responseJSONData);
			if(cObj != null && cObj.get("results") != null)
			{
				emplArray = (JSONArray)cObj.get("results");
				// Only the first of the matches is used, so two persons with the same surname
				// yield the first one's id.
				if(emplArray != null && emplArray.size() > 0 && emplArray.get(0) != null)
				{
					emplObject	= (JSONObject)emplArray.get(0);
					id = emplObject.get("id").toString();
					if(enableDetailedLog)
						System.out.println("INFO: ID of "+type+" is successfully retrieved...Details-> ID: "+id);
				}
			}	
			else
			{
				if(enableDetailedLog)
					System.out.println("Error: Failed to retrieve ID of "+type+"...| Details-> Surname of "+type+": "+userName+"| URL: "+requestUrl);	
			}
		}	
		
		return id;
	}

	/* Method help to establish connection between API and REST URL */
	public Hashtable connect(String requestUrl, String type, Object [] includes)
	{	
		// Sends one request of the given type (get, post or put) and returns a table holding
		// statusCode (an Integer) and resData (the body text). The table stays empty when
		// credentials are missing or anything throws.
		Hashtable hsh = new Hashtable();
		HttpResponse response = null;
		int colonPos = requestUrl.indexOf(":");
		String protocol = "https";
		if(requestUrl != null && colonPos > 0 && requestUrl.length() > colonPos+3)
			protocol =requestUrl.substring(0,colonPos);
		if(protocol != null && protocol.equalsIgnoreCase("https"))
			doTheSSL();

		// A new client is built for each call and shut down in finally, so no connection is reused
		// between requests.
		HttpClient client = HttpClientBuilder.create().build();
		try
		{
			if(!StringUtils.isNull(username) && !StringUtils.isNull(applicationPassword))
			{
				String auth = username + ":" + applicationPassword;
				// Basic auth header: the base64 of "user:password" encoded as UTF-8.
				byte[] encode = Base64.encodeBase64(auth.getBytes(Charset.forName("UTF-8")));
				String basicAuth = "Basic " + new String(encode);
				// The same timeout covers waiting for a pooled connection, connecting, and reading
				// the socket.
				RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
				.setConnectTimeout(CONNECTION_TIMEOUT_MS)
				.setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
				URI myUri1 = null;
				URIBuilder ub1 = null;
				HttpGet getRequest = null;
				if(!StringUtils.isNull(type) && type.equalsIgnoreCase("get"))
				{
					String key = "";
					String value ="";
					// Only one query parameter is supported: the key runs from '?' to the first
					// '=', and the value is everything after it. For example,
					// ".../persons/lookup?name=Ann Lee" becomes the base ".../persons/lookup", key
					// "name" and value "Ann Lee", which setParameter encodes.
					if(!StringUtils.isNull(requestUrl) && requestUrl.indexOf("?") != -1)
					{
						int questIndx = requestUrl.indexOf("?");
						int equalIndx = requestUrl.indexOf("=");
						String oldurl = requestUrl;
						requestUrl = requestUrl.substring(0,questIndx);
						key = oldurl.substring(questIndx+1,equalIndx);	
						value = oldurl.substring(equalIndx+1);
					}
					ub1 = new URIBuilder(requestUrl);
					if(!StringUtils.isNull(key) && !StringUtils.isNull(value))
						ub1.setParameter(key,value);
					getRequest = new HttpGet(ub1.build());
					getRequest.setHeader("Authorization", basicAuth);
					getRequest.setConfig(requestConfig);
					response = client.execute(getRequest);		
				}
				else if(!StringUtils.isNull(type) && type.equalsIgnoreCase("post"))
				{
					HttpPost postRequest = new HttpPost(requestUrl);
					postRequest.setHeader("Authorization", basicAuth);
					postRequest.setConfig(requestConfig);
					if(logEnabled && enableDetailedLog)
					{
						// When logging is on, getTicketData runs once more here, so the row is
						// formatted again just for the log.
						sop("JSON Data Sent for create ticket:\n"+gson.toJson(JSONObject.fromObject(getTicketData(includes,false))));
					}	
					// The POST body is the full create payload, built with isUpdate false.
					StringEntity stringEntity = new StringEntity(getTicketData(includes,false));
					stringEntity.setContentType("application/json");
					postRequest.setEntity(stringEntity);
					postRequest.setConfig(requestConfig);
					response = client.execute(postRequest);
				}
				else if(!StringUtils.isNull(type) && type.equalsIgnoreCase("put"))
				{
					// Spaces are escaped first because new URI rejects a raw space, for example in
					// a ticket number.
					requestUrl = replace(requestUrl," ","%20");
					myUri1 = new URI(requestUrl);   
					ub1 = new URIBuilder(myUri1);
					HttpPut putRequest = new HttpPut(ub1.build());
					putRequest.setHeader("Authorization", basicAuth);
					putRequest.setConfig(requestConfig);
					StringEntity jsonData = null;
					if(logEnabled && enableDetailedLog)
					{
						sop("JSON Data Sent for update ticket:\n"+gson.toJson(JSONObject.fromObject(getTicketData(includes,true))));
					}	
					// The update payload, built with isUpdate true, leaves out operator, group,
					// category, subcategory, call type, entry type and branch.
					jsonData = new StringEntity(getTicketData(includes,true));
					jsonData.setContentType("application/json");
					putRequest.setEntity(jsonData);
					response = client.execute(putRequest);
				}
				// An unrecognised type leaves response null; reading its status then throws into
				// the catch below, which returns the empty table.
				int statusCode = response.getStatusLine().getStatusCode();
				String resData = getResponseData(response);
				hsh.put("statusCode",statusCode);
				hsh.put("resData",resData);	
			}	
			else
			{
				System.out.println("Error ->  Username/application password is not provided");
			}		
		}
		catch(Exception e){
			// Exceptions, including timeouts and URI errors, are printed and the empty table is
			// returned, so callers see statusCode 0.
			System.out.println("Error ->  Failed to send :"+requestUrl+" Reason :"+e.toString());
		}
		catch(Throwable th)
		{
			// any other failure is printed and yields the (possibly empty) result collected so far
			System.out.println("Error ->  Failed to send :"+requestUrl+" Reason :"+th.toString());
		}
		finally
		{
			// Releases this client's connections whatever the outcome of the request.
			client.getConnectionManager().shutdown();
		}	
		return hsh;
	}

	/**
	 * Method to create new ticket in Topdesk portal
	 */
	@Override
	public String createTicket( Object[] tableRow) throws Exception
	{	
		// Returns the new ticket's number from the response's number field, or an empty string on
		// any failure. An empty callerId stops the request before it is sent.
		String ticketNumber ="";
		String zoneToTest = "";
		JSONObject cObj = new JSONObject();
		try{
			// The row layout used here and in getFormattedData is: 0 priority, 1 zone, 2 service,
			// 3 component type, 4 component name, 5 layer, 7 start time, 8 user, 11 alert list.
			zoneToTest = (String)tableRow[1];
			if(StringUtils.isNull(zoneToTest))
				zoneToTest = "-";
			if(!StringUtils.isNull(callerId))		
			{
				String priority = (String) tableRow[0];
				String componentType =(String) tableRow[3];
				String componentName =(String) tableRow[4];
				String layer =(String) tableRow[5];
				
				// Formatted only for the log lines; connect formats the row again through
				// getTicketData to build the body.
				Hashtable hsh =	getFormattedData(tableRow);
				String summary = "",description = "";
				if(hsh != null && hsh.get("summary") != null)
					summary =  hsh.get("summary").toString();
				// <br> becomes a space only for readable logs; the body sent keeps the <br>
				// markup.
				if(hsh != null && hsh.get("description") != null)
					description =  hsh.get("description").toString().replace("<br>"," ");
				String requestURL =  url+"/tas/api/incidents";

				try
				{
					// The row is passed as connect's includes so the POST body can be built from
					// it.
					Hashtable hsh1 = connect(requestURL,"post",tableRow);
					int statusCode = 0;
					try{
						if(hsh1 != null && hsh1.get("statusCode") != null)
							statusCode = Integer.parseInt(hsh1.get("statusCode").toString());
					}catch(Exception exception)
					{
						System.out.println("Status code is empty |Exception: "+exception);
					}
					String resData = "";
					if(hsh1 != null && hsh1.get("resData") != null)
						resData = hsh1.get("resData").toString();
					if(logEnabled && enableDetailedLog)
					{
						sop("Status Code of the response:"+statusCode);
						if(!StringUtils.isNull(resData) && resData.startsWith("{"))
						{	
							if(enableResponseJsonLog)
								sop("Response JSON Data Received for create Ticket request:\n"+gson.toJson(JSONObject.fromObject(resData)));
						}
					}

					// A failing status is not thrown; it is only logged, and the empty number is
					// returned.
					if(statusCode != 201 && statusCode != 200)
					{
						if(logEnabled)
						{
							sop("Error: Failed to create Ticket...|API URL: "+requestURL+" Details-> Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Zone name :"+zoneToTest+" Summary: "+summary+" Description: "+description);
							if(!StringUtils.isNull(resData) && resData.startsWith("{"))
								sop("Response JSON Data Received for update Ticket request:\n"+gson.toJson(JSONObject.fromObject(resData)));
						}
					}
					else
					{
						// cObj starts as an empty object, so a non-JSON body gives no number and
						// is logged as a failure.
						if(!StringUtils.isNull(resData) && resData.startsWith("{"))
							cObj =	JSONObject.fromObject(resData);
						if(cObj != null && cObj.get("number") != null)
						{
							ticketNumber = cObj.get("number").toString();
							if(logEnabled)
								sop("INFO: Ticket has been created successfully...Details-> Ticket Number: "+ticketNumber+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Zone name :"+zoneToTest+" Summary: "+summary+" Description: "+description);
						}	
						else
						{	if(logEnabled)
							{
								sop("Error: Failed to create Ticket...|API URL: "+requestURL+" Details-> Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Zone name :"+zoneToTest+" Summary: "+summary+" Description: "+description);
								if(!StringUtils.isNull(resData) && resData.startsWith("{"))
									sop("Response JSON Data Received for create Ticket request:\n"+gson.toJson(JSONObject.fromObject(resData)));
							}							
					   	}	
					}
				}catch(Exception exc)
				{
					if(logEnabled)
						sop("Error ->  Failed to send :"+requestURL+" Reason :"+exc.toString());
				}
			}	
			else
			{
				if(logEnabled)
					sop("Error: Failed to create Ticket...| Reason: Surname of the Person provided is invalid");
			}
		}catch(Throwable th)
		{	
			if(logEnabled)  							
				sop("ERROR:  Exception in createTicket()  method -TOPdeskIntegrator ");
			th.printStackTrace();	
		}
		return ticketNumber;
	}
	
	/**
	 * Method to update ticket in TOPdesk portal
	 */
	@Override
	public boolean updateTicket(String ticketId, Object[] tableRow)throws Exception
	{	
		// Returns true only when a 200 or 201 reply carries a number field; every other outcome,
		// including an empty callerId, returns false.
		String componentName ="";
		String zoneToTest = "";
		boolean ticketUpdate = false;
		JSONObject cObj = new JSONObject();
		try{
			zoneToTest = (String)tableRow[1];
			if(StringUtils.isNull(zoneToTest))
				zoneToTest = "-";
			if(!StringUtils.isNull(callerId))		
			{
				String priority = (String) tableRow[0];
				String componentType =(String) tableRow[3];
				componentName =(String) tableRow[4];
				String layer =(String) tableRow[5];
				Hashtable hsh =	getFormattedData(tableRow);
				String summary = "",description = "";
				if(hsh != null && hsh.get("summary") != null)
					summary =  hsh.get("summary").toString();
				if(hsh != null && hsh.get("description") != null)
					description =  hsh.get("description").toString().replace("<br>"," ");
				// ticketId is the ticket number and is addressed through the number path; connect
				// escapes any spaces in it.
				String requestURL =  url+"/tas/api/incidents/number/"+ticketId;
				try
				{
					Hashtable hsh1 = connect(requestURL,"put",tableRow);
					int statusCode = 0;
					try{
						if(hsh1 != null && hsh1.get("statusCode") != null)
							statusCode = Integer.parseInt(hsh1.get("statusCode").toString());
					}catch(Exception exception)
					{
						System.out.println("Status code is empty |Exception: "+exception);
					}
					String resData = "";
					if(hsh1 != null && hsh1.get("resData") != null)
						resData = hsh1.get("resData").toString();
					if(logEnabled && enableDetailedLog)
					{
						sop("Status Code of the response:"+statusCode);
						if(!StringUtils.isNull(resData) && resData.startsWith("{"))
						{	
							if(enableResponseJsonLog)
								sop("Response JSON Data Received for update Ticket request:\n"+gson.toJson(JSONObject.fromObject(resData)));
						}
					}

					if(statusCode != 201 && statusCode != 200)
					{
						if(logEnabled)
						{
							sop("Error: Failed to update Ticket...|API URL: "+requestURL+" Details-> Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Zone name :"+zoneToTest+" Summary: "+summary+" Description: "+description);
							if(!StringUtils.isNull(resData) && resData.startsWith("{"))
								sop("Response JSON Data Received for update Ticket request:\n"+gson.toJson(JSONObject.fromObject(resData)));
						}
					}
					else
					{
                       if(!StringUtils.isNull(resData) && resData.startsWith("{"))
							cObj =	JSONObject.fromObject(resData);
						// cObj starts as an empty object, so a non-JSON success body yields no
						// number and false.
						if(cObj.get("number") != null)
						{
							ticketUpdate = true;	
							String number = cObj.get("number").toString();
							if(logEnabled)
								sop("INFO: Ticket has been updated successfully...Details-> Ticket Number: "+number+" Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Zone name :"+zoneToTest+" Summary: "+summary+" Description: "+description);
						}	
						else
						{
							if(logEnabled)
							{
								sop("Error: Failed to update Ticket...|API URL: "+requestURL+" Details-> Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+" Zone name :"+zoneToTest+" Summary: "+summary+" Description: "+description);
								if(!StringUtils.isNull(resData) && resData.startsWith("{"))
									sop("Response JSON Data Received for update Ticket request:\n"+gson.toJson(JSONObject.fromObject(resData)));
                            }                        
						}	
					}
				}catch(Exception exc){
					if(logEnabled)
						sop("Error ->  Failed to send :"+requestURL+" Reason :"+exc.toString());
				}
			}
			else
			{
				if(logEnabled)
					sop("Error: Failed to update Ticket...| Reason: Surname of the Person provided is invalid");
			}
		}catch(Throwable th)
		{	
			if(logEnabled)								
				sop("ERROR: Exception in UpdateTicket()  method -TOPdeskIntegrator.java ");
			th.printStackTrace();	
		}
		return ticketUpdate;
	}
	
	/**
	 * Method to build the formatted summary and description of the ticket
	 */
	private Hashtable getFormattedData(Object [] tableRow)
	{
		// Builds the summary and description from the row and the templates. The alerts in
		// tableRow[11] are a comma-separated list whose items each hold at least five
		// '|'-separated fields: a test name, info, test ID, measure code and a fifth field. Items
		// with fewer fields are skipped.
		String title = "";
		String pname = "";
		String value = "";
		String testDescription = "";
		String info = "";
		String pdesc = "";

		String priority = (String) tableRow[0];
		String ctype = (String) tableRow[3];
		String cname = (String) tableRow[4];
		String layer = (String) tableRow[5];
		String service = (String) tableRow[2];

		String pconf = "";
		String LineFeed = "<br>";
		String csvGMcount = "";
		int counter = 1;
		String[] columnNames = null;
		Hashtable hsh = new Hashtable();
		String componentType = ctype;
		String componentName = cname;
		Hashtable subFormatValMap = new Hashtable();


		String startTime = (String) tableRow[7];
		String user = (String) tableRow[8];
		String alertList = (String) tableRow[11];

		if (!StringUtils.isNull(alertList)) {
			StringTokenizer stringTokenizer = new StringTokenizer(alertList,
			",");
			String token = null;
			StringTokenizer stringTokenizer1 = null;
			String alert = "";
			String msgKey = "";
			String testId = "";
			String measureCode = "";
			String port = "";
			String useStartTime = "";
			String descriptor = "";
			String timeToRaise = "";
			int descNum = 1;
			while (stringTokenizer.hasMoreTokens()) {
				int tokenCount = 0;
				csvGMcount = "";
				token = stringTokenizer.nextToken();

				// Empty items are skipped without advancing counter.
				if (!StringUtils.isNull(token)) {
					stringTokenizer1 = new StringTokenizer(token, "|");
					tokenCount = stringTokenizer1.countTokens();

					if (tokenCount < 5)
						continue;
					else {
						String relTestName = stringTokenizer1.nextToken();
						info = stringTokenizer1.nextToken();
						// info loses its first character when longer than one character, so "Xa;b"
						// becomes "a;b"; an info of length one is kept as is.
						if (!StringUtils.isNull(info) && info.length() > 1)
							info = info.substring(1).trim();
						testId = stringTokenizer1.nextToken();
						// pname keeps the last processed item's test description, which $test uses
						// below.
						pname = mappingInfo.getTestDescription(testId);
						measureCode = stringTokenizer1.nextToken();
						// port is the part of the component name after its first ':', or the whole
						// name when there is no ':'.
						port = componentName.substring(componentName.indexOf(":") + 1);
						subFormatValMap.put("$componentType", mappingInfo
						.getComponentTypeDescription(componentType));
						subFormatValMap.put("$componentName", componentName);
						subFormatValMap.put("$info", info);
						subFormatValMap.put("$port", port);
						// The values above are passed to the alert-text lookup for substitution.
						subFormatValMap.put("appendTag", new Boolean(false));

						alert = tablesInfo.getMeasureAlert(testId + ":" + measureCode, thisLanguage,subFormatValMap);
						useStartTime = stringTokenizer1.nextToken();

						// With info, each alert adds "* alert / test" and then the numbered
						// descriptors split on ';'. For example, info "a;b" adds "Descriptor :",
						// "1. a" and "2. b". An info of exactly "+" adds only the first line and
						// skips counter++.
						if (!StringUtils.isNull(info)) {
							pdesc = pdesc + LineFeed + "* "+ alert + " / "+ pname;
							if (info.equalsIgnoreCase("+"))
								continue;

							pdesc = pdesc + " " + LineFeed
							+ "Descriptor :";
							int descNo = 1;
							StringTokenizer to = new StringTokenizer(info, ";");
							while (to.hasMoreTokens()) {
								String topValue = to.nextToken();
								pdesc = pdesc + LineFeed + descNo + ". "
								+ topValue;
								descNo++;
							}
						} else {
							// Without info the line is "counter. alert / test", for example "2.
							// <alert> / <test>" for the second full item.
							pdesc = pdesc + LineFeed + counter + ". "
							+ alert + " / "+ pname;
						}

					}
					// counter advances for every full item, including those with info, so the
					// numbers follow item positions in the list.
					counter++;
				}
			}
		}
		String pdescInNewFormat = pdesc;
		String subject = null;
		String format = null;
		String finalVal = null;
		String key = null;
		try {
			// The templates go in first and are replaced in place by their formatted text in the
			// loop below.
			hsh = new Hashtable();
			// For description
			if (!StringUtils.isNull(DescriptionFormat))
				hsh.put("description", DescriptionFormat);
			else
				hsh.put("description", DefaultDescFormat);
			// For Title
			if (!StringUtils.isNull(TitleFormat))
				hsh.put("summary", TitleFormat);
			else
				hsh.put("summary", DefaultTitleFormat);


			if (hsh != null && !hsh.isEmpty()) {
				Iterator it = hsh.keySet().iterator();
				String currentLine = "";

				while (it.hasNext()) {
					key = (String) it.next();
					format = (String) hsh.get(key);
					if (StringUtils.isNull(key) || StringUtils.isNull(format))
						continue;

					// Each placeholder is replaced by its value plus <br>, or by "-" plus <br>
					// when the value is empty; $test and $info use the last alert item's values.
					if (format.indexOf("$cname") > -1) {
						if (!StringUtils.isNull(cname))
							format = replace(format, "$cname",
							cname + LineFeed);
						else
							format = replace(format, "$cname",
							"-" + LineFeed);
					}
					if (format.indexOf("$ctype") > -1) {
						if (!StringUtils.isNull(ctype))
							format = replace(format, "$ctype",
							ctype + LineFeed);
						else
							format = replace(format, "$ctype", "-"
							+ LineFeed);
					}
					if (format.indexOf("$prior") > -1) {
						if (!StringUtils.isNull(priority))
							format = replace(format, "$prior",
							priority + LineFeed);
						else
							format = replace(format, "$prior", "-"
							+ LineFeed);
					}
					if (format.indexOf("$pdesc") > -1) {
						if (!StringUtils.isNull(pdescInNewFormat))
							format = replace(format, "$pdesc",
							pdescInNewFormat + LineFeed);
						else
							format = replace(format, "$pdesc", "-"
							+ LineFeed);
					}
					if (format.indexOf("$layer") > -1) {
						if (!StringUtils.isNull(layer))
							format = replace(format, "$layer", layer
							+ LineFeed);
						else
							format = replace(format, "$layer", "-"
							+ LineFeed);
					}
					if (format.indexOf("$starttime") > -1) {
						if (!StringUtils.isNull(startTime))
							format = replace(format, "$starttime",
							startTime + LineFeed);
						else
							format = replace(format, "$starttime", "-"
							+ LineFeed);
					}
					if (format.indexOf("$service") > -1) {
						if (!StringUtils.isNull(service))
							format = replace(format, "$service", service
							+ LineFeed);
						else
							format = replace(format, "$service", "-"
							+ LineFeed);
					}
					if (format.indexOf("$user") > -1) {
						if (!StringUtils.isNull(user))
							format = replace(format, "$user", user
							+ LineFeed);
						else
							format = replace(format, "$user", "-"
							+ LineFeed);
					}
					if (format.indexOf("$test") > -1) {
						if (!StringUtils.isNull(pname))
							format = replace(format, "$test", pname
							+ LineFeed);
						else
							format = replace(format, "$test", "-"
							+ LineFeed);
					}
					if (format.indexOf("$info") > -1) {
						if (!StringUtils.isNull(info))
							format = replace(format, "$info", info
							+ LineFeed);
						else
							format = replace(format, "$info", "-"
							+ LineFeed);
					}

					// The ~!~false and ~!~true markers are removed from both texts.
					format = replace(replace(format,"~!~false", ""),"~!~true", "");
					// The summary loses all <br> tags before its length check. With MAX_TITLE_SIZE
					// 80, a 95-character summary keeps 76 characters plus "...", 79 in all.
					if (key.equalsIgnoreCase("summary")) {
						format = replace(format, "<br>", "");
						if (format.length() > MAX_TITLE_SIZE) {
							String temp = format.substring(0,MAX_TITLE_SIZE-4);
							format = temp+"...";
						}
					}
					if (key.equalsIgnoreCase("description")) {
						// The description keeps its <br> tags and is cut the same way, to
						// MAX_DESC_SIZE-4 characters plus "...".
						if (format.length() > MAX_DESC_SIZE) {
							String temp = format.substring(0,MAX_DESC_SIZE-4);
							format = temp+"...";
						}
					}
					// Replacing the value of an existing key does not change the key set being
					// iterated.
					hsh.put(key, format);

				}

			}
		} catch (Exception e) {
			if (logEnabled)
				sop("ERROR: Exception in getFormattedData method -TOPdeskIntegrator.java-->"
				+ e);
			e.printStackTrace();
		} catch (Throwable th) {
			// any other failure returns what has been formatted so far
		}
		return hsh;
	}

	/** Method to read the response data */ 
	private String getResponseData(HttpResponse response)
	{
		// Reads the body line by line and joins the lines with no separator, using the platform
		// default charset. On error it returns whatever was read, which may be an empty string.
		BufferedReader resReader = null;
		String temp = null;
		StringBuffer buffer = new StringBuffer();
		try
		{	
			resReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			while ((temp = resReader.readLine()) != null)
				buffer.append(temp);
			resReader.close();
		}catch(Exception e)
		{
			System.out.println("ERROR: Exception in getResponseData()  method -TOPdeskIntegrator.java-->"+e);
			e.printStackTrace();	
		}	
		return buffer.toString();
	}

	/** Method help to enable SSL connection */ 
	@Override
	public void doTheSSL()
	{
		try
		{
			// Runs before each https request and sets JVM-wide defaults for HttpsURLConnection: a
			// socket factory from an SSL context with no key managers and MyX509TrustManager, plus
			// MyHostnameVerifier.
			EgSSL.getInstance();
			EgSSL.enableSSL();
			TrustManager tm = new MyX509TrustManager();
			KeyManager [] km = null;
			TrustManager [] aTmgr = {tm};
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(km, aTmgr, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(
			context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());

		}catch(Exception e)
		{
			// Failures are printed and the request in connect still goes ahead.
			if(logEnabled)
				sop("ERROR: Exception in doTheSSL method -TopdeskIntegrator.java-->"+e);
			e.printStackTrace();
		}
	}

	/** Method to build the ticket JSON data including priority related details */ 
	private String getTicketData(Object[] tableRow, boolean isUpdate)
	{
		// Builds the JSON body for create (isUpdate false) or update (true). Priority sets both
		// the priority and the processing status: Critical, Major and Minor use the open status,
		// Normal uses the resolved status, and any other value sends neither.
		String priority = (String) tableRow[0];
		String callStatus = "";
		String priorityId = "";
		String statusId = "";
		// Unlike the log text in createTicket, this description keeps its <br> tags.
		Hashtable hsh =	getFormattedData(tableRow);
		String summary = "",description = "";
		if(hsh != null && hsh.get("summary") != null)
			summary =  hsh.get("summary").toString();
		if(hsh != null && hsh.get("description") != null)
			description =  hsh.get("description").toString();
		if(!StringUtils.isNull(priority))
		{
			if(priority.equalsIgnoreCase("Critical"))
			{
				priorityId = criticalPriorityId;
				statusId = openTicketStatusId;
			}
			else if(priority.equalsIgnoreCase("Major"))
			{
				priorityId = majorPriorityId;
				statusId = openTicketStatusId;
			}		
			else if(priority.equalsIgnoreCase("Minor"))
			{
				priorityId = minorPriorityId;
				statusId = openTicketStatusId;
			}		
			else if(priority.equalsIgnoreCase("Normal"))
			{
				priorityId = normalPriorityId;
				statusId = resolvedTicketStatusId;
			}		
		}		
		
	JSONObject addObj = new JSONObject();
	JSONObject fObj =null;
            
	
	// Each field is added only when non-empty, so an unresolved ID leaves the field out rather
	// than sending an empty id.
	if(!StringUtils.isNull(description))
		addObj.put("request",description);
	if(!StringUtils.isNull(summary))
		addObj.put("briefDescription",summary);
	if(!StringUtils.isNull(priorityId))
	{	
		fObj = new JSONObject();
		fObj.put("id",priorityId);
		addObj.put("priority",fObj);
	}	
	// ticketStatus is sent as a plain string, not as an {id} object.
	if(!StringUtils.isNull(ticketStatus))
	{	
		addObj.put("status",ticketStatus);
	}	
	if(!StringUtils.isNull(statusId))	
	{
		fObj = new JSONObject();
		fObj.put("id",statusId);
		addObj.put("processingStatus",fObj);
	}	
	
	if(!StringUtils.isNull(callerId))	
	{
	
		fObj = new JSONObject();
		fObj.put("id",callerId);
		addObj.put("caller",fObj);
	}	
	//Impact and urgency are considered based on priority..
	String urgencyVal = "",impactVal = "";
	// A Normal or unknown priority selects no impact or urgency name, so neither field is sent.
	if(isImpactRequired || isUrgencyRequired)
	{
		if(priority !=null && priority.equalsIgnoreCase("Critical"))
		{
			urgencyVal = urgencyValueForCritical;
			impactVal = impactValueForCritical;
		}
		else if(priority !=null && priority.equalsIgnoreCase("Major"))
		{
			urgencyVal = urgencyValueForMajor;
			impactVal = impactValueForMajor;
		}	
		else if(priority !=null && priority.equalsIgnoreCase("Minor"))
		{
			urgencyVal = urgencyValueForMinor;
			impactVal = impactValueForMinor;
		}	
		// The lowercased name is tried first, then the name as written; getList stores both key
		// forms for each entry.
		if(isImpactRequired && !StringUtils.isNull(impactVal))
		{
			String impValue  = impactVal;
			String impValue1 = impactVal.toLowerCase();
			String impId = (String)impactTypeList.get(impValue1);
			if(StringUtils.isNull(impId))
				impId =(String)impactTypeList.get(impValue);
			
			fObj = new JSONObject();
			fObj.put("id",impId);
			addObj.put("impact",fObj);
		}	
		if(isUrgencyRequired && !StringUtils.isNull(urgencyVal))
		{
			String urgValue  = urgencyVal;
			String urgValue1 = urgencyVal.toLowerCase();
			String id = (String)urgencyList.get(urgValue1);
			if(StringUtils.isNull(id))
				id = (String)urgencyList.get(urgValue);
			fObj = new JSONObject();
			fObj.put("id",id);
			addObj.put("urgency",fObj);
		}
	}	
	// The fields below are sent only on create, so an update body carries no operator, group,
	// category, subcategory, types or branch.
	if(!isUpdate)
	{	
		if(!StringUtils.isNull(operatorId))	
		{
			fObj = new JSONObject();
			fObj.put("id",operatorId);
			addObj.put("operator",fObj);
		}	
		if(!StringUtils.isNull(operatorGroup))	
		{
			fObj = new JSONObject();
			fObj.put("id",operatorGroup);
			addObj.put("operatorGroup",fObj);
		}	
		if(!StringUtils.isNull(categoryId))	
		{
			fObj = new JSONObject();
			fObj.put("id",categoryId);
			addObj.put("category",fObj);
		}
		if(!StringUtils.isNull(subCategoryId))	
		{
			fObj = new JSONObject();
			fObj.put("id",subCategoryId);
			addObj.put("subcategory",fObj);
		}
		if(!StringUtils.isNull(callTypeId))	
		{
			fObj = new JSONObject();
			fObj.put("id",callTypeId);
			addObj.put("callType",fObj);
		}
		if(!StringUtils.isNull(entryTypeId))	
		{
			fObj = new JSONObject();
			fObj.put("id",entryTypeId);
			addObj.put("entryType",fObj);
		}
		if(isCallerBranchRequired)
		{
			// The row's zone picks the branch through callBranchIdMap. A zone without a mapped
			// branch only logs an error, and the body is built without callerBranch.
			String zoneToTest = (String)tableRow[1];

			if(!StringUtils.isNull(zoneToTest))
			{
				String id = (String)callBranchIdMap.get(zoneToTest);
				if(!StringUtils.isNull(id))
				{	
					fObj = new JSONObject();
					fObj.put("id",id);
					addObj.put("callerBranch",fObj);
				}	
				else	
					sop("Error: Failed to create Ticket...|Caller branch is not configured for the Zone : "+zoneToTest);
			}	
			else	
				sop("Error: Failed to create Ticket...|component belongs to the alert is not associated with any zone and Caller branch is not configured for the Zone ");
		}	

	}
		// Returned as compact JSON text, which connect wraps in a StringEntity typed
		// application/json.
		return addObj.toString();	
	}	
}
