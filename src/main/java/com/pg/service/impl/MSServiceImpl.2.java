package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import okhttp3.Request;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	
	private DeviceDao deviceDao;
	
	private MSUtilDao msUtilDao;
	
	@Autowired
	private UtilDao utilDao;
	
	private BackUpImageDao backUpImageDao;
	
	@Autowired
	private RetryPolicyFactory retryPolicyFactory;
	
	private void createBatchForFailedMailBox(int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {

		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());

		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString()
				.equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("544");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("544");
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
	}
	
	private void createBatchForFailedSP(int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy) {

		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());

		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString()
				.equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("545");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("545");
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batch.getBatchStartTimestamp());
	}
	
	private void createBatchForFailedOneDrive(int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy) {

		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());

		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString()
				.equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("546");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("546");
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		batch.setBatchEndTimestamp(System.currentTimeMillis());
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batch.getBatchStartTimestamp());
		msUtilDao.updateBkpBatchDetailsEndTime(cloudId, batch);
		deleteEventHubForUser(cloudId, userName, "STARTED");
		deleteEventHubForUser(cloudId, userName, "PROCESSED");
	}

	// Returns the items of newDriveItems whose id does not occur in prevDriveItems.
	private static List<DriveItem> getDiffItems(List<DriveItem> newDriveItems, List<DriveItem> prevDriveItems) {

		Predicate<DriveItem> somePre = newItem -> prevDriveItems.stream()
				.noneMatch(prevItem -> newItem.id.compareTo(prevItem.id) == 0);
		List<DriveItem> newItemsToBeAdded = newDriveItems.stream().parallel().filter(somePre)
				.collect(Collectors.toList());

		logger.debug("..itemnewlogic.. " + newItemsToBeAdded.size());
		return newItemsToBeAdded;
	}

	private GraphServiceClient<Request> getGraphClient() {
		return Graph.getInstance().getGraphClient();
	}

	private String getDriveIdForUser(Cloud cloud, String emailId) {

		Drive drive = null;
		try {
			List<Option> requestOptions = new ArrayList<>();
			// single quotes are doubled so the value stays one OData string literal
			Option option = new QueryOption("$filter",
					"mail eq '" + String.valueOf(emailId).replace("'", "''") + "'");
			requestOptions.add(option);
			UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(
					() -> getGraphClient().users().buildRequest(requestOptions).top(1).get());
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);
			drive = getDrive(getGraphClient(), userId);
			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive.id;
			}
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
		}

		return null;
	}
	
	private Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {

		Drive drive = retryPolicyFactory.executeWithRetry(() -> graphClient.users(userId).drive()
				.buildRequest()
				.get());
		return drive;
	}

	private String findFiles(String deviceUUID, String deltaToken, List<DriveItem> listItems, String userName,
			String emailId, Cloud cloud) {

		String deltaLink = "";
		DriveItemDeltaCollectionPage deltaPage = null;
		logger.debug("... before drive..." + deviceUUID);
		int cloudId = cloud.getCloudId();
		String driveId = getDriveIdForUser(cloud, emailId);
		DriveRequestBuilder drives = getDrive(cloudId, driveId);
		logger.debug(driveId + "... after drive...");

		try {
			if (!StringUtils.isEmpty(deltaToken)) {
				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
				driveItemDeltaParameterSet.token = deltaToken;

				deltaPage = retryPolicyFactory.executeWithRetry(() -> drives.root().delta(
						DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build())
						.buildRequest()
						.get());
			} else {
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> drives.root().delta().buildRequest()
								.get());
			}
		} catch (Error e) {
			logger.error(driveId + " ... unable to get drive so pause for 1 min ... " + userName);
		} catch (Exception e) {
			logger.error(
					e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
		}

		logger.debug("... after deltapage..." + deltaPage);
		List<DriveItem> currentPage = null;
		DriveItemDeltaCollectionRequestBuilder nextPage;
		int i = 0;
		do {
			currentPage = deltaPage.getCurrentPage();
			logger.debug("... after currentpage...");
			listItems.addAll(currentPage);
			logger.debug(i + "... itempage size... " + currentPage.size());

				deltaLink = deltaPage.deltaLink();
				 nextPage = deltaPage.getNextPage();
				if (deltaLink == null) {
					// without a delta link the token is taken from the next page URL
					logger.error("... delta link is null... " + nextPage.getRequestUrl());
					String serviceRoot = " https://graph.microsoft.com";
					deltaLink = deltaPage.getNextPage().getRequestUrl()
							.replaceFirst(serviceRoot, "");
				}
				deltaToken = getDeltaToken(deltaLink);
				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
				driveItemDeltaParameterSet.token = deltaToken;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> drives.root().delta(DriveItemDeltaParameterSet
						.newBuilder().withToken(driveItemDeltaParameterSet.token).build())
						.buildRequest().get());
				logger.debug("... after currentpage deltaToken...");
				i++;
		} while (currentPage.size() > 0 && nextPage != null);
		return deltaToken;
	}
	
	private String findOdFiles(String deviceUUID, String deltaToken,
			String userName, OfficeBackupPolicy oneDriveBackupPolicy, 
			 boolean isFullBackup, String deviceDestCollection,
			boolean isMail, ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId,
			Cloud cloud, boolean firstCrawl, String productType) {

		logger.debug("... before drive..." + deviceUUID);
		try {
			deltaToken = getODFiles(deviceUUID, deltaToken,
					userName, oneDriveBackupPolicy, 
					 isFullBackup, deviceDestCollection,
					backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl , productType);
		} catch (GraphServiceException ee) {
			logger.error("...response code ....wait 2 mins.."+ee.getResponseCode());
			try {
				Thread.sleep(2*60*1000);
			} catch (InterruptedException e) {
			}
			logger.debug(" graph service exception found so retry ..... ");
			deltaToken = getODFiles(deviceUUID, deltaToken,
					userName, oneDriveBackupPolicy, 
					 isFullBackup, deviceDestCollection,
					backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		} catch (Exception ee) {
			logger.debug(" od files exception found so retry ..... ");
			deltaToken = getODFiles(deviceUUID, deltaToken,
					userName, oneDriveBackupPolicy, 
					 isFullBackup, deviceDestCollection,
					backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		}

		return deltaToken;
	}

}
