package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequest;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private UserDao userDao;

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	@Autowired
	private UtilDao utilDao;
	
	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	private void addDeviceLevelExclusion(String deviceUUID, String userName, int cloudId,
			List<ExcludedFolders> excludedFolders) {
		List<UserDefinedFolders> userDeviceExcludedFoldersList = deviceDao.getAllUserDefinedExclusionFolders(cloudId,
				deviceUUID, userName);
		ExcludedFolders backupFolderElement;
		if (!CollectionUtils.isEmpty(userDeviceExcludedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDeviceExcludedFoldersList) {
				backupFolderElement = new ExcludedFolders();
				backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
				excludedFolders.add(backupFolderElement);
			}
		}
	}

	private void addDeviceLevelInclusion(String deviceUUID, String userName, int cloudId,
			List<BackupFolders> inclusionbackupFolders) {
		List<UserDefinedFolders> userDefinedFoldersList = deviceDao.getAllUserDefinedInclusionFolders(cloudId,
				deviceUUID, userName);
		BackupFolders backupFolderElement;
		if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
				backupFolderElement = new BackupFolders();
				backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
				inclusionbackupFolders.add(backupFolderElement);
			}
		}
	}

	private static boolean checkFileSize(Long fileSize, long allowedSize) {
		boolean isFileTobeSkipped = true;
		if (allowedSize == 0 || allowedSize == -1) {
			if (allowedSize == -1) {
				isFileTobeSkipped = false;
			}
		} else {
			long fileSizeinBytes = (long) fileSize;
			float fileSizeinMb = (float) fileSizeinBytes / (1024 * 1024);
			if (fileSizeinMb <= allowedSize) {
				isFileTobeSkipped = false;
			}
		}
		return isFileTobeSkipped;
	}

	private static String getNormalizedPath(String path) {
		String newPath = path;
		if (!newPath.endsWith("/"))
			newPath = newPath + "/";
		return newPath;
	}

	private boolean checkForBackupFolders(String actualPath, String path, List<BackupFolders> backupFolders,
			boolean inPlaceArchive, Cloud cloud) {
		boolean allow = false;
		if (backupFolders != null && backupFolders.size() > 0) {
			path = updatePath(path);
			String newPath = getNormalizedPath(path);
			actualPath = updatePath(actualPath);
			String newActualPath = getNormalizedPath(actualPath);
			path = newPath.toLowerCase();
			actualPath = newActualPath.toLowerCase();
			if (cloud.getMailRecoverableItemsEnabled() == 1)
				if (actualPath.startsWith("recoverable items") || actualPath.startsWith("purged items")
						|| actualPath.startsWith("Recoverable Items") || actualPath.startsWith("Purged Items")) {
					return true;
				}

			boolean inplaceFoldersConfigured = false;
			boolean inplaceSpecifFolderAdded = false;
			for (BackupFolders folder : backupFolders) {
				if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
					if (folder.getFolderPath().contains("In-Place Archive")) {
						inplaceSpecifFolderAdded = true;
					}
				}
			}
			for (BackupFolders folder : backupFolders) {
				if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
					if (!inplaceSpecifFolderAdded && folder.getFolderPath().equals("/")) {
						allow = true;
						break;
					}
					if (folder.getFolderPath().contains("In-Place Archive")) {
						inplaceFoldersConfigured = true;
					}
					String normalizedPath = getNormalizedPath(folder.getFolderPath());
					normalizedPath = normalizedPath.toLowerCase();
					normalizedPath = updatePath(normalizedPath);
					if (inplaceSpecifFolderAdded && path.contains("in-place archive")
							&& normalizedPath.equalsIgnoreCase("/"))
						continue;
					if (path.startsWith(normalizedPath) || actualPath.equalsIgnoreCase(normalizedPath)
							|| actualPath.startsWith(normalizedPath)) {
						logger.debug(path + "..pathnormalized.." + normalizedPath);
						allow = true;
						break;
					}
				}
			}
			if (inPlaceArchive && !allow && !inplaceFoldersConfigured) {
				allow = true;
			}
		} else {
			allow = true;
		}
		logger.debug(allow + "...Checking fornn3.." + path);
		return allow;
	}

	private boolean checkForOdbBackupFolders(String actualPath, String path, List<BackupFolders> backupFolders) {
		boolean allow = false;
		if (backupFolders != null && backupFolders.size() > 0) {
			path = updatePath(path);
			actualPath = updatePath(actualPath);

			String newPath = getNormalizedPath(path);
			String newActualPath = getNormalizedPath(actualPath);

			path = newPath.toLowerCase();
			actualPath = newActualPath.toLowerCase();
			for (BackupFolders folder : backupFolders) {
				if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
					if (folder.getFolderPath().equals("/")) {
						allow = true;
						break;
					}
					String normalizedPath = getNormalizedPath(folder.getFolderPath());
					normalizedPath = normalizedPath.toLowerCase();
					normalizedPath = updatePath(normalizedPath);
					path = path.replaceAll("//", "/");
					actualPath = actualPath.replaceAll("//", "/");
					if (path.startsWith(normalizedPath) || actualPath.equalsIgnoreCase(normalizedPath)
							|| actualPath.startsWith(normalizedPath)) {
						allow = true;
						break;
					}
				}
			}

		} else {
			allow = true;
		}
		return allow;
	}

	private String updatePath(String path) {
		if (!StringUtils.isEmpty(path)) {
			if (!path.equals("/")) {
				if (!path.startsWith("/")) {
					StringBuilder builder = new StringBuilder(path);
					path = builder.insert(0, "/").toString();
				}
			}
		}
		return path;
	}

	private boolean checkForPathNotExcluded(String actualPath, String path, List<ExcludedFolders> excludedFolders) {
		boolean allow = true;
		if (excludedFolders != null && excludedFolders.size() > 0) {
			path = path.toLowerCase();
			path = getNormalizedPath(path);
			path = updatePath(path);
			for (final ExcludedFolders excludedFolder : excludedFolders) {
				String pathInPolicy = excludedFolder.getFolderPath();
				String normalizedPath = getNormalizedPath(pathInPolicy.toLowerCase());
				normalizedPath = updatePath(normalizedPath);
				path = path.replaceAll("//", "/");
				logger.debug(
						excludedFolder.getFolderPath() + "..excludedpathsva ...." + path + "..." + normalizedPath);
				if (path.startsWith(normalizedPath)) {

					logger.debug("Path (" + path + ") disallowed because of Rule(excludedFolders) "
							+ excludedFolder.getFolderPath());
					allow = false;
					break;
				}
			}
		} else {
			allow = true;
		}
		return allow;
	}

	private boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilterList, String filterType) {
		boolean allow = false;
		if (CollectionUtils.isEmpty(inclusionFilterList)) {
			return true;
		}
		HashSet<String> filterExtensions = new HashSet<String>();
		for (InclusionFilter inclusionFilter : inclusionFilterList) {
			String[] extensions = inclusionFilter.getExtensionName().split(",");
			for (String ext : extensions) {
				ext = ext.toLowerCase();
				filterExtensions.add(ext);
			}
		}
		boolean allowAllextensions = filterExtensions.contains("all");
		if (filterExtensions != null && !allowAllextensions) {
			if (!StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")) {
				if (filterExtensions.size() > 0 && !filterExtensions.contains
						(FilenameUtils.getExtension(fileName.toLowerCase()))) {
					allow = true;
				}
			} else {
				if (filterExtensions.size() > 0
						&& filterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
					allow = true;
				}
			}
		} else {
			allow = true;
		}

		return allow;
	}

	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudId) {
		logger.debug("....getEventsToProcess1..... ");
		return msUtilDao.getStartBackupEventHubList(cloudId);
	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, action);
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return msUtilDao.getEventHubForDeviceUUID(cloudId, deviceUUID);
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {
		return deviceDao.getODDeviceForUserName(cloudId, userName);

	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType) {
		return userDao.getOfficeBackupPolicyForUserName(cloudId, userName, policyType);
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		msUtilDao.updateEventHubOdStatus(cloudId, eventHubId);

	}

	@Override
	public boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName) {
		return msUtilDao.isPrevBkpPaused(actionToDeviceUUID, policyName);
	}

	@Override
	public void updatePauseBkp(String actionToDeviceUUID, String policyName) {
		msUtilDao.updatePauseBkp(actionToDeviceUUID, policyName);
	}

	@Override
	public User getUserInfo(int cloudId, String userName) {
		return userDao.getUserInfoByName(cloudId, "", userName);
	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		return msUtilDao.getThreadSize(cloudId, cloudName);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy oneDriveBackupPolicy) {
		msUtilDao.saveOfficeBackupPolicy(cloudId, oneDriveBackupPolicy);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return msUtilDao.getOfficeBackupPolicyFromLocal(cloudId, policyName);
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
		return msUtilDao.getCurrentBatch(policyName, userName, deviceUUID);
	}

	@Override
	public void processDeltaChangesForUserMail(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			boolean isPolicyModified, boolean isFullBackup, String eventHubId, long batchStartTime, Device device) {
		String userName = userObj.getUserName();
		String emailId = userObj.getEmailId();
		int cloudId = cloud.getCloudId();
		String deviceUUID = device.getDeviceUUID();

		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(eventHubId + ".....backupTargetAssigned is false so return..." + userName);
			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy,
					batchStartTime);
			deleteEventHub(cloudId, new ObjectId(eventHubId));
			deleteEventHubForUser(cloudId, userName, "STARTED");
			return;
		}
		try {
			String deltaToken;
			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
			deltaToken = device.getDeltaToken();
			List<DeltaPath> allDeltaLinkUser = msUtilDao.getAllDeltaLinkUser(userName);
			if (CollectionUtils.isEmpty(allDeltaLinkUser)) {
				isFullBackup = true;
			}
			logger.debug(isFullBackup + ".....policy is modified1........." + allDeltaLinkUser);
			if (isFullBackup) {
				deltaToken = "";
				logger.debug(device.getDeviceUUID() + ".....policy is modified2........." + userName);
			}
			logger.debug(device.getDeviceUUID() + ".....policy is modified3........." + userName);
			List<Message> listItems = new ArrayList<Message>();
			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<Option>();
			// single quotes are doubled so the address stays one OData string literal
			requestOptions.add(new QueryOption("$filter",
					"mail" + " eq " + "'" + StringUtils.replace(emailId, "'", "''") + "'"));
			userFound = getUserFromOffice(emailId, userFound, requestOptions);

			if (userFound == null) {
				logger.error(".... user not found ..." + emailId + "..." + userName);
				createBatchForFailedMailBox(cloudId, deviceUUID, userName, oneDriveBackupPolicy, batchStartTime);
				return;
			}

			com.microsoft.graph.models.User userFoundFianl = userFound;
			UserRequestBuilder users = retryPolicyFactory.executeWithRetry(() ->
				    getGraphClient().users(userFoundFianl.id)
				); 
			MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			try {
				((MailFolderDeltaCollectionRequest) mailFolders.delta().buildRequest()).get();
			} catch (GraphServiceException graphEx) {
				logger.error("...error-trying to get folders..... " + graphEx.getResponseCode());
				if (graphEx.getResponseCode() == 404) {
					BackupBatch batch = msUtilDao.getQueueBatchForFailedMailBox(cloudId, deviceUUID);
					if (batch != null) {
						batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
						batch.setErrorCode("544");
						updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
						BackupAttempt backupAttempt = new BackupAttempt();
						backupAttempt.setBatchId(batch.getId().toString());
						backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
						backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
						backupAttempt.setErrorCode("544");
						utilDao.saveBackupAttempt(cloudId, backupAttempt);
						msUtilDao.updateMsgBatchStatus(batch.getId(), oneDriveBackupPolicy.getPolicyName());
						batch.setNoOfFiles(0l);
						batch.setTotalNoOfFiles("0");
						batch.setBatchEndTimestamp(System.currentTimeMillis());
						logger.debug(
								oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + batch.getId().toString());
						msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
						msUtilDao.updateBkpBatchDetailsEndTime(cloudId, batch);

						deleteEventHub(cloudId, new ObjectId(eventHubId));
						deleteEventHubForUser(cloudId, userName, "STARTED");
						deleteEventHubForUser(cloudId, userName, "PROCESSED");

						return;
					}
					ODBBackupBatch backupBatch = new ODBBackupBatch();
					backupBatch.setDeviceUUID(deviceUUID);
					backupBatch.setUserName(userName);
					backupBatch.setNoOfFiles(0l);
					backupBatch.setTotalNoOfFiles("0");
					backupBatch.setStatus("COMPLETED");
					backupBatch.setBatchStartTimestamp((System.currentTimeMillis()));
					backupBatch.setErrorCode("544");
					msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),
							batchStartTime);
					userDao.updateFailedMailBox(cloudId, userName);
				}
				return;
			}
			
			String destCollection = device.getDestCollection();
			isPolicyModified = false;
			if (isPolicyModified) {
				listItems = new ArrayList<Message>();
				logger.debug(".... policymodified new log .... " + deviceUUID);
				handleModifiedMailItems(deviceUUID, userName, emailId, cloudId, oneDriveBackupPolicy, isFullBackup,
						destCollection, deltaToken, eventHubId, batchStartTime, cloud);
			} else {
				logger.debug(isFullBackup + "... backup token1.... " + deltaToken);
				deltaToken = handleMailItems(listItems, deviceUUID, userName, emailId, cloud, oneDriveBackupPolicy,
						isFullBackup, destCollection, deltaToken, eventHubId, batchStartTime);
			}
			logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
		} catch (Error e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		}
	}

	private void updateQueueOrScanProcessing(int cloudId, String deviceUUID) {
		msUtilDao.updateQueueOrScanProcessing(cloudId, deviceUUID);
	}

	private void deleteEventHubForUser(int cloudId, String userName, String status) {
		msUtilDao.deleteEventHub(cloudId, userName, status);
	}

	private com.microsoft.graph.models.User getUserFromOffice(String emailId,
			com.microsoft.graph.models.User userFound, List<Option> requestOptions) {
		UserCollectionPage userPage = null;
		try {
            userPage = retryPolicyFactory.executeWithRetry(() ->
                getGraphClient().users()
                    .buildRequest(requestOptions)  
                 .top(1)
                    .get()
            );
        for (final com.microsoft.graph.models.User user : userPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(user.mail) && emailId.equalsIgnoreCase(user.userPrincipalName)) {
					userFound = user;
					break;
				}
			}
		} catch (ClassCastException e1) {
			logger.error("...classcast exception .. so wait for 30 sec and retry .... ");
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				// ignore
			}
			try {
				userPage = retryPolicyFactory.executeWithRetry(() ->
							getGraphClient().users().buildRequest()
						.top(1)
						.get()
				);
				for (final com.microsoft.graph.models.User user : userPage.getCurrentPage()) {
					logger.debug("................userfound.........." + user.mail);

				}
			} catch (ClassCastException e2) {
				logger.debug(".....error in retry2..... ");
				userFound = getUserFromOffice(emailId, userFound, requestOptions);
			}
		}
		if (userFound == null) {
			for (final com.microsoft.graph.models.User user : userPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(user.mail)) {
					userFound = user;
					break;
				}
			}
		}
		return userFound;
	}


}
