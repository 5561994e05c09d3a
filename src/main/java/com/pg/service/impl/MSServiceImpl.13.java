package com.pg.service.impl;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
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

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	@Autowired
	private UtilDao utilDao;

	private BackUpImageDao backUpImageDao;
	

	

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;
	
	

	public MailFolderRequestBuilder getMailFolders(int cloudId, final String userName, String folderName) {

		// query user based on mail address
		com.microsoft.graph.models.User userFound = null;

		List<Option> requestOptions = new ArrayList<Option>();
		// single quotes are doubled so the user name stays a literal inside the OData filter
		requestOptions.add(new QueryOption("$filter", "mail eq '" + userName.replace("'", "''") + "'"));

		// Run request that gets user collection page based on filters

		UserCollectionPage iUserCollectionPage = retryPolicyFactory
				.executeWithRetry(() -> getGraphClient().users().buildRequest(requestOptions).top(1).get());

		// With whole collection page, user list is contained in a current page
		for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
			if (userName.equalsIgnoreCase(user.mail) && userName.equalsIgnoreCase(user.userPrincipalName)) {
				userFound = user;
				break;
			}
		}
		if (userFound == null) {
			for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
				if (userName.equalsIgnoreCase(user.mail)) {
					userFound = user;
					break;
				}
			}
		}
		String userPrincId = userFound.id;
		UserRequestBuilder users = retryPolicyFactory
				.executeWithRetry(() -> getGraphClient().users(userPrincId));

		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
		return mailFolders.byId(folderName);

	}

	public static synchronized String getEWSAccesToken(EWSAppSetting ewsAppSetting) {
		logger.debug("getEWSAccesToken....");
		String accessToken = "";
		AuthenticationResult result = null;
		try {

			long currentTimeMillis = System.currentTimeMillis();
			final ExecutorService es = Executors.newFixedThreadPool(2);

			final AuthenticationContext context = new AuthenticationContext(
					"https://login.microsoftonline.com/" + ewsAppSetting.getTenantId(), false, es);

			AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
				@Override
				public void onSuccess(AuthenticationResult result) {
					logger.debug("received token");
				}

				public void onFailure(Throwable exc) {
					throw new RuntimeException(exc);
				}
			};
			logger.debug("requesting token.....");

			Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",
					new ClientCredential(ewsAppSetting.getClientId(), ewsAppSetting.getClientSecretKey()), callback);

			result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
			logger.debug("requesting token last.....");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return accessToken;
	}

	public static ExchangeService getAuthenticatedService(String token, String senderAddr) {
		ExchangeService service = null;
		try {
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
			service.setUrl(new URI("https://outlook.office365.com/EWS/Exchange.asmx"));
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));
		} catch (Exception e) {
			logger.error("....error trying ....." + e.getMessage());
		}
		return service;
	}

	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		return msUtilDao.saveEventHubAction(cloudId, eventHub);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
		msUtilDao.saveStatisticToDatabase(cloudId, auditHistory);

	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
		return deviceDao.getAllUserDefinedInclusionFolders(cloudId, deviceUUID, userName);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
		return deviceDao.getAllUserDefinedExclusionFolders(cloudId, deviceUUID, userName);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudId, String userName) {
		return deviceDao.getMailDeviceForUserName(cloudId, userName);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		return deviceDao.getRestoreEventsByUUID(cloudId, deviceUUID);
	}

	@Override
	public boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName) {
		return msUtilDao.isPrevBkpDeferred(actionToDeviceUUID, policyName);
	}

	@Override
	public void updateDeferredBkp(String actionToDeviceUUID, String policyName) {
		msUtilDao.updateDeferredBkp(actionToDeviceUUID, policyName);
	}

	@Override
	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID) {

		return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
	}

	@Override
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
		return msUtilDao.getStartBackupEventHubListForBlukrypt(cloudId);
	}

	@Override
	public void removeOldEventHub(int cloudId) {
		msUtilDao.removeOldEventHub(cloudId);
	}

	@Override
	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		msUtilDao.deleteEventHub(cloudId, eventHubId);
	}

	public static String getKeyFromValue(Map<String, String> hm, Object value) {
		for (String o : hm.keySet()) {
			if (hm.get(o).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private DriveRequestBuilder getDrive(int cloudId, String deviceUUID) {
		DriveRequestBuilder drives = null;
		try {
			
			drives = retryPolicyFactory
					.executeWithRetry(() -> getGraphClient().drives(deviceUUID));
		} catch (GraphServiceException ee) {
			logger.error(ee.getMessage() + "... error in getting drives ...." + deviceUUID + "...error code..."
					+ ee.getResponseCode());

		} catch (Error ee) {
			logger.error(ee.getMessage() + "... error in getting drives ...." + deviceUUID);

		}

		return drives;

	}

	@Override
	public Device getSharePointDeviceForUserName(int cloudId, String userName) {
		return deviceDao.getSharePointDeviceForUserName(cloudId, userName);
	}

	@Override
	public void processDeltaChangesForSite(User userObj, int cloudId, OfficeBackupPolicy spPolicy,
			boolean isPolicyModified, boolean isFullBkp, String eventHubId, long batchStartTime, String siteId) {
		boolean isFullBackup;
		String userName = userObj.getUserName();
		Device device = deviceDao.getSharePointDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		}
		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}
		Cloud cloud = getCloud(cloudId);

		isFullBackup = isFullBkpStarted(cloud, device, userName);
		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);
			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, spPolicy, batchStartTime);
			deleteEventHub(cloudId, new ObjectId(eventHubId));
			deleteEventHubForUser(cloudId, userName, "STARTED");

			return;

		}
		String deviceUUID = device.getDeviceUUID();
		String productType = device.getDeviceType();
		String batchId = "";

		try {


			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
			String deltaToken = device.getDeltaToken();
			if (StringUtils.isEmpty(deltaToken)) {
				isFullBackup = true;
			}
			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;

			}
			String retryToken = deltaToken;
			List<DriveItem> listItems = new ArrayList<DriveItem>();

			String prevDeviceToken = deltaToken;
			boolean siteActive = true;
			try {
				Site site = retryPolicyFactory
						.executeWithRetry(() -> getGraphClient().sites(siteId).buildRequest().get());
			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error("..error..." + e.getMessage());

				logger.debug("..site not availabe latest ...." + e.getResponseCode());
				if (e.getResponseCode() == 404) {
					AuditHistory audit = new AuditHistory();
					audit.setAction(
							" blocked the SharePoint Online site " + userName + "  - unable to find the SharePoint site ");
					audit.setActionByUserName("AUTO");
					audit.setTimestamp(System.currentTimeMillis());
					audit.setActionType(14);
					saveStatisticToDatabase(cloudId, audit);
					deviceDao.blockUnblockDevice(cloudId, "", device, true);
					createBatchForFailedSP(cloudId, deviceUUID, userName, spPolicy);
					siteActive = false;

				}

			}
			if (!siteActive) {
				return;
			}
			ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, spPolicy.getPolicyName(),
					BackupBatch.STATUS.QUEUED.name());

			batchId = backupBatch.getId().toString();
			BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

			if (batch == null) {

				logger.debug("....user1...." + userName);
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
				batchId = batch.getId().toString();
				logger.debug(batchId + "....user2 delete batch...." + userName + "...." + batch.getStatus());
				ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
				BeanUtils.copyProperties(backupBatch, odbBackupBatch);

				odbBackupBatch.setId(new ObjectId(batchId));
				backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, spPolicy.getPolicyName(), odbBackupBatch);
			}

			if (batch != null
					&& PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
				backupBatch.setStatus("STARTED");
				logger.debug(utilDao + "....batchId....." + batchId);
				logger.debug(backupBatch.getId().toString() + "....batchId1....." + backupBatch);
				BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
				backupAttempt.setBatchId(batchId);
				backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
				utilDao.saveBackupAttempt(cloudId, backupAttempt);

				msUtilDao.updateMsgBatchStatus(backupBatch.getId(), spPolicy.getPolicyName());
				device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
				if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
					addScanningAttempt(cloudId, batchId, backupBatch);
				}
				backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);// for set bkp status

			}
			batchId = backupBatch.getId().toString();
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

			if (isFullBackup) {
				msUtilDao.updateFullBkpforBatch(cloudId, batchId);
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

			}
			if (batch == null) {
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
				batchId = batch.getId().toString();

			}

			if (isBkpStopped(cloudId, batchId)) {
				return;

			}

			if (isPolicyModified) {

				logger.debug("... backup token.... " + deltaToken);

				deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId, productType,
						cloud);

				if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
					logger.debug("....diff blukrypt....");
					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					return;
				}

				long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
				if (totalNoOfFiles == 0) {

					logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
					Thread.sleep(5000);
					logger.debug("...retrt one more time after 5 sec because it is 0 files...");

					deltaToken = retryToken;
					deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId, productType,
							cloud);

					totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);

				}

				

				long totalSizeToUpload = 0l;

				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);

				logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

				backupBatch.setId(new ObjectId(batchId));
				backupBatch.setStatus("COMPLETED");
				backupBatch.setTotalSizeToUpload(totalSizeToUpload);

				long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());

				long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);

				totalFilesCount = totalFilesCount + totalFailedCount;
				backupBatch.setNoOfFiles(totalFilesCount);

				batch.setNoOfFiles(0l);
				batch.setTotalNoOfFiles("" + totalFilesCount);

				backupBatch.setTotalNoOfFiles("" + totalFilesCount);
				batch.setStatus(BackupBatch.STATUS.SCANNING.toString());
				logger.debug(spPolicy.getPolicyName() + "...update batch for completion..."
						+ backupBatch.getId().toString());

				msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
				updateInterruptedStatusForPgOverLoadLimit(cloudId, spPolicy, backupBatch, batch);
				return;

			}

			logger.debug("... backup token.... " + deltaToken);

			logger.debug("....BACKUPSTART...");

			deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
					device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId, productType, cloud);

			if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
				logger.debug("....diff blukrypt....");
				msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());
				msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
				return;

			}

			long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
			if (totalNoOfFiles == 0) {
				logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
				Thread.sleep(5000);
				logger.debug("...retrt one more time after 5 sec because it is 0 files...");

				deltaToken = retryToken;
				deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId, productType,
						cloud);

				totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);

			}

			

			long totalSizeToUpload = 0l;

			logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			backupBatch.setTotalSizeToUpload(totalSizeToUpload);

			long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());

			long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);

			totalFilesCount = totalFilesCount + totalFailedCount;
			backupBatch.setNoOfFiles(totalFilesCount);

			batch.setNoOfFiles(0l);
			batch.setTotalNoOfFiles("" + totalFilesCount);

			backupBatch.setTotalNoOfFiles("" + totalFilesCount);
			logger.debug(
					spPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());

			msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
			updateInterruptedStatusForPgOverLoadLimit(cloudId, spPolicy, backupBatch, batch);

			logger.debug(
					listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
			deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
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

	// marks the batch interrupted when no PG overload capacity is left
	private void updateInterruptedStatusForPgOverLoadLimit(int cloudId, OfficeBackupPolicy spPolicy,
			ODBBackupBatch backupBatch, BackupBatch batch) {
		long threadSize = PCHelperConstant.getPGOverloadLimit();
		logger.debug(" ...updateInterruptedStatusForPgOverLoadLimit... " + threadSize);
		if (threadSize <= 0) {
			msUtilDao.updateDeferedBatchStatusInOdServer(backupBatch.getId(), spPolicy.getPolicyName());
			updateBatchAndOverview(cloudId, backupBatch.getId(), "INTERRUPTED", backupBatch.getDeviceUUID(),
					1996);
			updateBatchAttempt(cloudId, batch, false, false, true, false);
		}

	}

	

}
