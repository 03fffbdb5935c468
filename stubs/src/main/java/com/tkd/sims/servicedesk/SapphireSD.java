package com.tkd.sims.servicedesk;

import java.util.List;

import javax.jws.WebService;

/**
 * Stand-in for the Sapphire IMS service desk web service's port SapphireSD: every operation that
 * SapphireIMSIntegrator's wrappers call, with their argument and return types.
 */
@WebService(name = "SapphireSD", targetNamespace = "http://servicedesk.sims.tkd.com/")
public interface SapphireSD {

	String encode(String input);

	RemoteRequest createRequest(RemoteRequest remoteRequest, String authKey, String schema);

	int getAdditionalFieldID(int proId, String strBrand, String authKey, String schema);

	String getAuthKey(String userID, String password, String schemaName);

	int getCategoryID(int projID, String categName, String authKey, String schema);

	List<CategoryDetails> getCategoryList(int projectID, String authKey, String schema);

	String getCustomFieldData(List<CustomFieldData> customFieldValues, String authKey, String schema);

	List<CustomFieldDetails> getCustomFieldsList(int projectId, String authKey, String schema);

	List<CustomFieldDetails> getCustomFieldsListCategory(int projectId, int categoryID, int subCategoryID, int serviceId, String authKey, String schema);

	List<CustomFieldDetails> getCustomFieldsListService(int projectId, int serviceId, String authKey, String schema);

	List<CustomFieldDetails> getCustomFieldsListState(int projectId, int categoryID, int subCategoryID, int serviceId, int stateId, String authKey, String schema);

	int getDepartmentID(String departName, String authKey, String schema);

	List<DepartmentDetails> getDepartmentList(String authKey, String schema);

	int getDerivedField1ID(int projectId, String strBrand, String authKey, String schema);

	List<DerivedFieldDetails> getDerivedField1List(int projectID, String authKey, String schema);

	List<DerivedFieldDetails> getDerivedField1ListSubCategory(int projectID, int subCategoryID, String authKey, String schema);

	int getDerivedField2ID(int projectId, String strBrand, String authKey, String schema);

	List<DerivedFieldDetails> getDerivedField2List(int projectID, String authKey, String schema);

	List<DerivedFieldDetails> getDerivedField2ListSubCategory(int projectID, int categoryID, int subCategoryID, String authKey, String schema);

	int getDerivedField3ID(int projectId, String strBrand, String authKey, String schema);

	List<DerivedFieldDetails> getDerivedField3List(int projectID, String authKey, String schema);

	List<DerivedFieldDetails> getDerivedField3ListSubCategory(int projectID, int categoryID, int subCategoryID, int stateID, String authKey, String schema);

	int getImpactID(int proID, String impactName, String authKey, String schema);

	List<ImpactDetails> getImpactList(int projectID, int priorityID, String authKey, String schema);

	int getLocationID(String locationName, String authKey, String schema);

	List<LocationDetails> getLocationList(String authKey, String schema);

	List<NextStateDetails> getNextState(int projectID, int currentStateID, String authKey, String schema);

	int getPriorityID(int projectId, String priorityName, String authKey, String schema);

	List<PriorityDetails> getPriorityList(int proID, int catID, String authKey, String schema);

	int getProblemID(int projectId, String requestID, String authKey, String schema);

	int getProjectID(String projectName, String authKey, String schema);

	List<ProjectDetails> getProjectList(String authKey, String schema);

	int getRecordTypeID(int projectID, String recordtypeName, String authKey, String schema);

	List<RecordTypeDetails> getRecordTypeList(int projectID, String authKey, String schma);

	List<RequestIDDetails> getRequestIDList(int projectID, String authKey, String schema);

	List<RequestIDDetails> getRequestIDListState(int projectID, int stateID, String authKey, String schema);

	int getServiceID(int proID, String serviceName, String authKey, String schema);

	List<ServiceDetails> getServiceList(int projectID, String authKey, String schema);

	int getSourceID(int projectId, String sourceName, String authKey, String schema);

	List<SourceDetails> getSourceList(int projectID, String authKey, String schema);

	int getStateID(int projectId, String stateName, String authKey, String schema);

	List<StateDetails> getStatesList(int projectID, String authKey, String schema);

	int getSubCategoryID(int projectID, int catID, String SubCategName, String authKey, String schema);

	List<SubCategoryDetails> getSubCategoryList(int projectID, int categoryID, String authKey, String schema);

	int getUrgencyID(int projectId, String urgencyName, String authKey, String schema);

	List<UrgencyDetails> getUrgencyList(int projectID, int impactID, String authKey, String schema);

	List<WorkGroupDetails> getWorkGroupList(int projectID, String authKey, String schema);

	int getWorkGroupID(int projectID, String workGroupName, String authKey, String schema);

	int getUserID(String username, String authKey, String schema);

	int getUserIDByColumn(String columnName, String fieldValue, String authKey, String schema);

	int getUserIDByLoginID(String userName, String authKey, String schemaName);

	List<AssetDetails> getAssetList(String authKey, String schema);

	List<AssetDetails> getAssetListByType(String assetType, String authKey, String schema);

	List<AssetDetails> getAllocatedAssetList(int projectID, String authKey, String schema);

	List<AssetDetails> getAllocatedAssetListByType(int projectID, String assetType, String authKey, String schema);

	int getAssetID(String serialNumber, String authKey, String schema);

	UpdateRequest updateRequestDetails(UpdateRequest updateRequest, String authKey, String schema);

	List<SlaComment> setSLADetails(int serviceId, String state, String authKey, String schema);

	String slaViolationCommentUpdate(List<SlaComment> slaComments, int requestID, int projectId, String authKey, String schema);

	List<SlaComment> getSLAList(int requestID, String authKey, String schema);

	ModifyRequestState modifyState(int requestID, int stateID, String comments, String user, ModifyRequestState modifyRequestState, String authKey, String schema);
}
