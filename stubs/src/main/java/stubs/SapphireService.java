package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tkd.sims.servicedesk.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

/**
 * Stand-in for the Sapphire IMS service desk web service (SapphireSD) under /sapphire: encode and
 * getAuthKey check the seed account of sapphire.json and issue an auth key; the id look-ups answer
 * from the seed directory (0 for an unknown name or key); createRequest stores a request under a
 * new RequestID with a ProblemID from a counter, in state New with the seed SLAs; getProblemID,
 * updateRequestDetails, getSLAList, slaViolationCommentUpdate and modifyState read and change it.
 * SapphireSD declares every operation the integrator's wrappers call; those the integrator's jobs
 * do not invoke answer a fault.
 */
@WebService(serviceName = "SapphireSD", portName = "SapphireSDPort", targetNamespace = "http://servicedesk.sims.tkd.com/",
		endpointInterface = "com.tkd.sims.servicedesk.SapphireSD")
public class SapphireService implements SapphireSD {

	private final JsonObject seed = StubServer.seed("sapphire.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Set<String> authKeys = Collections.synchronizedSet(new HashSet<>());
	private final Map<String, Object> requests = StubServer.records("sapphire");

	public String encode(String input) {
		return Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
	}

	public RemoteRequest createRequest(RemoteRequest remoteRequest, String authKey, String schema) {
		JsonObject request = Soap.tree(remoteRequest);
		if (!authKeys.contains(authKey)) {
			request.addProperty("requestID", "AUTHENTICATION ERROR");
			return Soap.make(RemoteRequest.class, request);
		}
		request.addProperty("problemID", counter.incrementAndGet());
		request.addProperty("requestID", "IM" + request.get("problemID"));
		request.addProperty("state", "New");
		request.add("slaIDs", seed.get("slaIDs"));
		requests.put(request.get("requestID").getAsString(), request);
		return Soap.make(RemoteRequest.class, request);
	}

	public String getAuthKey(String userID, String password, String schemaName) {
		if (!encode(seed.get("user").getAsString()).equals(userID) || !encode(seed.get("password").getAsString()).equals(password) || !seed.get("schema").getAsString().equals(schemaName)) {
			return "Authentication failed";
		}
		String authKey = UUID.randomUUID().toString();
		authKeys.add(authKey);
		return authKey;
	}

	public int getCategoryID(int projID, String categName, String authKey, String schema) {
		return id("categories", categName, authKey);
	}

	public int getDepartmentID(String departName, String authKey, String schema) {
		return id("departments", departName, authKey);
	}

	public int getImpactID(int proID, String impactName, String authKey, String schema) {
		return id("impacts", impactName, authKey);
	}

	public int getPriorityID(int projectId, String priorityName, String authKey, String schema) {
		return id("priorities", priorityName, authKey);
	}

	public int getProblemID(int projectId, String requestID, String authKey, String schema) {
		JsonObject request = authKeys.contains(authKey) ? (JsonObject) requests.get(requestID) : null;
		return request == null ? 0 : request.get("problemID").getAsInt();
	}

	public int getProjectID(String projectName, String authKey, String schema) {
		return id("projects", projectName, authKey);
	}

	public int getRecordTypeID(int projectID, String recordtypeName, String authKey, String schema) {
		return id("recordTypes", recordtypeName, authKey);
	}

	public int getServiceID(int proID, String serviceName, String authKey, String schema) {
		return id("services", serviceName, authKey);
	}

	public int getSourceID(int projectId, String sourceName, String authKey, String schema) {
		return id("sources", sourceName, authKey);
	}

	public int getStateID(int projectId, String stateName, String authKey, String schema) {
		return id("states", stateName, authKey);
	}

	public int getSubCategoryID(int projectID, int catID, String SubCategName, String authKey, String schema) {
		return id("subCategories", SubCategName, authKey);
	}

	public int getUrgencyID(int projectId, String urgencyName, String authKey, String schema) {
		return id("urgencies", urgencyName, authKey);
	}

	public int getWorkGroupID(int projectID, String workGroupName, String authKey, String schema) {
		return id("workGroups", workGroupName, authKey);
	}

	public int getUserIDByLoginID(String userName, String authKey, String schemaName) {
		return id("users", userName, authKey);
	}

	public UpdateRequest updateRequestDetails(UpdateRequest updateRequest, String authKey, String schema) {
		JsonObject update = Soap.tree(updateRequest);
		JsonObject request = find(updateRequest.getProblemID(), authKey);
		if (request == null) {
			update.addProperty("problemID", 0);
			update.addProperty("errorMessage", "No request with problem ID " + updateRequest.getProblemID());
			return Soap.make(UpdateRequest.class, update);
		}
		for (Map.Entry<String, JsonElement> field : update.entrySet()) {
			request.add(field.getKey().equals("service") ? "serviceID" : field.getKey(), field.getValue());
		}
		update.add("requestID", request.get("requestID"));
		return Soap.make(UpdateRequest.class, update);
	}

	public String slaViolationCommentUpdate(List<SlaComment> slaComments, int requestID, int projectId, String authKey, String schema) {
		JsonObject request = find(requestID, authKey);
		if (request == null) {
			return "No request with problem ID " + requestID;
		}
		JsonArray comments = new JsonArray();
		for (SlaComment comment : slaComments) {
			comments.add(Soap.tree(comment));
		}
		request.add("slaComments", comments);
		return "SUCCESS";
	}

	public List<SlaComment> getSLAList(int requestID, String authKey, String schema) {
		List<SlaComment> slas = new ArrayList<>();
		JsonObject request = find(requestID, authKey);
		for (JsonElement slaID : request == null ? new JsonArray() : request.getAsJsonArray("slaIDs")) {
			slas.add(Soap.make(SlaComment.class, "nSlaID", slaID));
		}
		return slas;
	}

	public ModifyRequestState modifyState(int requestID, int stateID, String comments, String user, ModifyRequestState modifyRequestState, String authKey, String schema) {
		JsonObject request = find(requestID, authKey);
		for (Map.Entry<String, JsonElement> state : seed.getAsJsonObject("states").entrySet()) {
			if (request != null && state.getValue().getAsInt() == stateID) {
				request.addProperty("state", state.getKey());
				request.addProperty("stateComment", comments);
				return Soap.make(ModifyRequestState.class, "modifyStatus", "SUCCESS");
			}
		}
		return Soap.make(ModifyRequestState.class, "modifyStatus", "FAILED", "errorMessage", "No request with problem ID " + requestID + " or no state " + stateID);
	}

	private int id(String directory, String name, String authKey) {
		JsonElement id = authKeys.contains(authKey) && name != null ? seed.getAsJsonObject(directory).get(name) : null;
		return id == null ? 0 : id.getAsInt();
	}

	/** The stored request with this problem ID, when the auth key is valid. */
	private JsonObject find(int problemID, String authKey) {
		synchronized (requests) {
			for (Object request : requests.values()) {
				if (authKeys.contains(authKey) && ((JsonObject) request).get("problemID").getAsInt() == problemID) {
					return (JsonObject) request;
				}
			}
		}
		return null;
	}

	private static WebServiceException unserved() {
		return new WebServiceException("Not served by the Sapphire stand-in");
	}

	public int getAdditionalFieldID(int proId, String strBrand, String authKey, String schema) {
		throw unserved();
	}

	public List<CategoryDetails> getCategoryList(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public String getCustomFieldData(List<CustomFieldData> customFieldValues, String authKey, String schema) {
		throw unserved();
	}

	public List<CustomFieldDetails> getCustomFieldsList(int projectId, String authKey, String schema) {
		throw unserved();
	}

	public List<CustomFieldDetails> getCustomFieldsListCategory(int projectId, int categoryID, int subCategoryID, int serviceId, String authKey, String schema) {
		throw unserved();
	}

	public List<CustomFieldDetails> getCustomFieldsListService(int projectId, int serviceId, String authKey, String schema) {
		throw unserved();
	}

	public List<CustomFieldDetails> getCustomFieldsListState(int projectId, int categoryID, int subCategoryID, int serviceId, int stateId, String authKey, String schema) {
		throw unserved();
	}

	public List<DepartmentDetails> getDepartmentList(String authKey, String schema) {
		throw unserved();
	}

	public int getDerivedField1ID(int projectId, String strBrand, String authKey, String schema) {
		throw unserved();
	}

	public List<DerivedFieldDetails> getDerivedField1List(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<DerivedFieldDetails> getDerivedField1ListSubCategory(int projectID, int subCategoryID, String authKey, String schema) {
		throw unserved();
	}

	public int getDerivedField2ID(int projectId, String strBrand, String authKey, String schema) {
		throw unserved();
	}

	public List<DerivedFieldDetails> getDerivedField2List(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<DerivedFieldDetails> getDerivedField2ListSubCategory(int projectID, int categoryID, int subCategoryID, String authKey, String schema) {
		throw unserved();
	}

	public int getDerivedField3ID(int projectId, String strBrand, String authKey, String schema) {
		throw unserved();
	}

	public List<DerivedFieldDetails> getDerivedField3List(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<DerivedFieldDetails> getDerivedField3ListSubCategory(int projectID, int categoryID, int subCategoryID, int stateID, String authKey, String schema) {
		throw unserved();
	}

	public List<ImpactDetails> getImpactList(int projectID, int priorityID, String authKey, String schema) {
		throw unserved();
	}

	public int getLocationID(String locationName, String authKey, String schema) {
		throw unserved();
	}

	public List<LocationDetails> getLocationList(String authKey, String schema) {
		throw unserved();
	}

	public List<NextStateDetails> getNextState(int projectID, int currentStateID, String authKey, String schema) {
		throw unserved();
	}

	public List<PriorityDetails> getPriorityList(int proID, int catID, String authKey, String schema) {
		throw unserved();
	}

	public List<ProjectDetails> getProjectList(String authKey, String schema) {
		throw unserved();
	}

	public List<RecordTypeDetails> getRecordTypeList(int projectID, String authKey, String schma) {
		throw unserved();
	}

	public List<RequestIDDetails> getRequestIDList(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<RequestIDDetails> getRequestIDListState(int projectID, int stateID, String authKey, String schema) {
		throw unserved();
	}

	public List<ServiceDetails> getServiceList(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<SourceDetails> getSourceList(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<StateDetails> getStatesList(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<SubCategoryDetails> getSubCategoryList(int projectID, int categoryID, String authKey, String schema) {
		throw unserved();
	}

	public List<UrgencyDetails> getUrgencyList(int projectID, int impactID, String authKey, String schema) {
		throw unserved();
	}

	public List<WorkGroupDetails> getWorkGroupList(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public int getUserID(String username, String authKey, String schema) {
		throw unserved();
	}

	public int getUserIDByColumn(String columnName, String fieldValue, String authKey, String schema) {
		throw unserved();
	}

	public List<AssetDetails> getAssetList(String authKey, String schema) {
		throw unserved();
	}

	public List<AssetDetails> getAssetListByType(String assetType, String authKey, String schema) {
		throw unserved();
	}

	public List<AssetDetails> getAllocatedAssetList(int projectID, String authKey, String schema) {
		throw unserved();
	}

	public List<AssetDetails> getAllocatedAssetListByType(int projectID, String assetType, String authKey, String schema) {
		throw unserved();
	}

	public int getAssetID(String serialNumber, String authKey, String schema) {
		throw unserved();
	}

	public List<SlaComment> setSLADetails(int serviceId, String state, String authKey, String schema) {
		throw unserved();
	}
}
