package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import com.pg.service.RetryService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	private static final String BASE_FOLDER = "Files";
	public static final String INTERRUPTED_STATUS = "INTERRUPTED";
	public static final int STATUS_LICENSE_ACTIVE = 1500;
	public static final int STATUS_LICENSE_EXPIRED = 1501;
	
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String SERVICE_ROOT = "https://graph.microsoft.com";
	private static final int[] EXPONENTIAL = { 1, 3, 5, 8, 10 };
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	private UserDao userDao;
	private DeviceDao deviceDao;
	private CloudDao cloudDao;
	private MSUtilDao msUtilDao;
	@Autowired
	private UtilDao utilDao;
	private BackUpImageDao backUpImageDao;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	public BackupOverViewDao getBackupOverViewDao() {
		return backupOverViewDao;
	}

	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	public UtilDao getUtilDao() {
		return utilDao;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	@Autowired
	private RetryService<?> retryService;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	public RetryService<?> getRetryService() {
		return retryService;
	}

	public void setRetryService(RetryService<?> retryService) {
		this.retryService = retryService;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setMsUtilDao(MSUtilDao msUtilDao) {
		this.msUtilDao = msUtilDao;
	}

	public BackUpImageDao getBackUpImageDao() {
		return backUpImageDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	@Override
	public Cloud getCloud(int cloudId) {
		Cloud cloud = cloudDao.getAllClouds().stream().findFirst().orElse(null);
		return cloud;
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		return msUtilDao.getAllOfficeBackupPolicies(cloudId, policyType);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		return userDao.getAllUsersForOfficeBackupPolicy(cloudId, policyName, productType);
	}

	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;

		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	@Override
	public void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, String eventHubId,
			long batchStartTime) {
		String userName = userObj.getUserName();
		int cloudId = cloud.getCloudId();
		Device device = deviceDao.getODDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		}

		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);

		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null
				&& !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);
			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy,
					batchStartTime);

			deleteEventHub(cloudId, new ObjectId(eventHubId));

			deleteEventHubForUser(cloudId, userName, "STARTED");
			return;
		}

		String deviceUUID = device.getDeviceUUID();
		String productType = device.getDeviceType();
		String batchId = "";
		boolean emptyToken = false;
		try {
			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
			String deltaToken = device.getDeltaToken();
			if (StringUtils.isEmpty(device.getDeltaToken())) {
				isFullBackup = true;
				emptyToken = true;
			}

			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;
			}

			List<DriveItem> listItems = new ArrayList<DriveItem>();
			String prevDeviceToken = deltaToken;
			String emailId = userObj.getEmailId();
			Drive drive = null;
			try {
				List<Option> requestOptions = new ArrayList<Option>();
				// single quotes are doubled to keep the OData string literal intact
				requestOptions.add(new QueryOption("$filter",
						"mail eq '" + StringUtils.replace(emailId, "'", "''") + "'"));

				UserCollectionPage iUserCollectionPage = retryPolicyFactory
						.executeWithRetry(() -> getGraphClient().users()
								.buildRequest(requestOptions).top(1).get());
				String userId = "";
				for (com.microsoft.graph.models.User userObj1 : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj1.userPrincipalName + "... vals..." + userObj1.givenName);
					userId = userObj1.id;
				}

				logger.debug(userId + ".. get drive1 for user given name.... " + emailId);

				drive = getDrive(getGraphClient(), userId);
			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error("..error..." + e.getMessage());
				logger.debug("..od not availabe latest ...." + e.getResponseCode());
				if (e.getResponseCode() == 404) {
					this.createBatchForFailedOneDrive(cloudId, deviceUUID, userName, oneDriveBackupPolicy);
					return;
				}
			} catch (Exception e) {
				if (e.getMessage().contains("Request_ResourceNotFound")) {
					this.createBatchForFailedOneDrive(cloudId, deviceUUID, userName, oneDriveBackupPolicy);
					return;
				}
			}

			if (isPolicyModified) {
				listItems = new ArrayList<DriveItem>();
				logger.debug(".... policymodified new log .... " + deviceUUID);
				deltaToken = findFiles(deviceUUID, "", listItems, userName, userObj.getEmailId(), cloud);

				List<DriveItem> currentPolicyItems = getAllFilesForPolicy(listItems, deviceUUID, userName, cloudId,
						oneDriveBackupPolicy, device.getDestCollection(), false);

				List<DriveItem> prevPolicyItems = getAllFilesForPolicy(listItems, deviceUUID, userName, cloudId,
						oldBackupPolicy, device.getDestCollection(), false);

				List<DriveItem> newItems = new ArrayList<DriveItem>(currentPolicyItems);
				List<DriveItem> itemsToBeDeleted = new ArrayList<DriveItem>(prevPolicyItems);
				List<DriveItem> finalNewITems = getDiffItems(newItems, prevPolicyItems);
				List<DriveItem> finalDeleteITems = getDiffItems(itemsToBeDeleted, currentPolicyItems);

				// No new items: also compare against the files changed since the previous token
				if (finalNewITems.size() == 0) {
					List<DriveItem> listItems1 = new ArrayList<DriveItem>();
					findFiles(deviceUUID, prevDeviceToken, listItems1, userName, userObj.getEmailId(), cloud);

					List<DriveItem> finalprevDiffNewITems2 = getDiffItems(prevPolicyItems, listItems1);
					List<DriveItem> finalNewITemsprev = getDiffItems(newItems, finalprevDiffNewITems2);

					finalNewITems.addAll(finalNewITemsprev);
				}

				if (CollectionUtils.isEmpty(finalDeleteITems) && CollectionUtils.isEmpty(finalNewITems)) {
					logger.debug(prevDeviceToken + "....checkingzero files case ... " + deltaToken);

					deltaToken = findFiles(deviceUUID, prevDeviceToken, finalNewITems, userName, userObj.getEmailId(),
							cloud);
				}

				batchId = handleModifiedPolicyItems(finalNewITems, finalDeleteITems, deviceUUID, userName, cloud,
						oneDriveBackupPolicy, device.getDestCollection(), eventHubId, batchStartTime, isFullBackup,
						emptyToken);

				return;
			} else {
				
				logger.debug("... backup token.... " + deltaToken);
			}

			ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
					BackupBatch.STATUS.QUEUED.name());
			batchId = backupBatch.getId().toString();

			// get the backup batch by id
			BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			logger.debug(batchId + "....user...." + userName);
			if (batch == null) {
				logger.debug("....user1...." + userName);
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
				batchId = (batch.getId()).toString();
				logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
				logger.debug(batchId + "....user2 delete batch...." + userName + "...." + batch.getStatus());
				
				ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
				BeanUtils.copyProperties(backupBatch, odbBackupBatch);
				odbBackupBatch.setId(new ObjectId(batchId));
				
				backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
						odbBackupBatch);
			}

			backupBatch.setStatus("STARTED");
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
			if (backupAttempt != null && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {
				backupAttempt.setBatchId(batchId);
				backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
				utilDao.saveBackupAttempt(cloudId, backupAttempt);
				logger.debug("......firstattempt.....");
			
			
				Thread.sleep(TimeUnit.SECONDS.toMillis(15));
				msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
				
				device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

				if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
					addScanningAttempt(cloudId, batchId, backupBatch);
				}
				
				logger.debug("......secondtattempt.....");
				Thread.sleep(TimeUnit.SECONDS.toMillis(15));
				backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				updateBackupOverview(cloudId,"BACKUP", deviceUUID, device, batch, 0);
			}
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
				if(emptyToken){
					msUtilDao.updateFullBkpforBatch(cloudId,batchId);
					batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
				}
				

			if (batch == null) {
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
				batchId = (batch.getId()).toString();
			}

			if (!isBkpStopped(cloudId, batchId)) {
				String retryToken = deltaToken;
				boolean firstCrawl = true;
			
				
				deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
						device.getDestCollection(), false, backupBatch, batchId, eventHubId, userObj.getEmailId(), cloud,
						firstCrawl, productType);
				firstCrawl = false;
					if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
						logger.debug("....diff blukrypt....");
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), oneDriveBackupPolicy.getPolicyName());
						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
								"START_BACKUP");

						return;
					}
				

				long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
				if (totalNoOfFiles == 0) {
					// Retry the complete scan one more time if 0 files
					// Found
					logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
					Thread.sleep(5000);

					logger.debug("...retrt one more time after 5 sec because it is 0 files...");
					deltaToken = retryToken;
					deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, userObj.getEmailId(),
							cloud, firstCrawl, productType);
					
					totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
				}
				long totalSizeToUpload = 0;

				logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);
				backupBatch.setId(new ObjectId(batchId));
				backupBatch.setStatus("COMPLETED");
				backupBatch.setTotalSizeToUpload(totalSizeToUpload);
				long totalFilesCount = msUtilDao
						.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
				long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
				totalFilesCount = totalFilesCount + totalFailedCount;
				backupBatch.setNoOfFiles(totalFilesCount);
				batch.setNoOfFiles(0);
				batch.setTotalNoOfFiles(totalFilesCount+"");
				backupBatch.setTotalNoOfFiles(totalFilesCount+"");

				logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
						+ backupBatch.getId().toString());

				msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
				
				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
				
				updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

				logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);

				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
			}
		} catch (Error e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...error trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(batchId + " ...exception trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		}
	}

	

	

	private void addScanningAttempt(int cloudId, String batchId, ODBBackupBatch backupBatch) {
		BackupAttempt attempt = new BackupAttempt();
		BeanUtils.copyProperties(backupBatch, attempt);
		attempt.setId(null);
		attempt.setErrorCode("0");
		attempt.setBatchId(batchId);
		attempt.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
		attempt.setBatchStartTimestamp(System.currentTimeMillis());
		utilDao.saveBackupAttempt(cloudId, attempt);
	}

	private void createBatchForTargetUnAssignedUser(int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());

		String batchId = (backupBatch.getId()).toString();

		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());

			batchId = (batch.getId()).toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}

		// checking queued status and updating backup overview
		if (batch != null  && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId,
					backupBatch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("543");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("543");
			updateBackupOverview(cloudId,"BACKUP", deviceUUID, device, batch, 0);
		}
		
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			batch.setNoOfFiles(0);
			batch.setTotalNoOfFiles("0");
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
					+ backupBatch.getId().toString());

			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
	}
	
}
