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
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.graph.helper.Graph;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import okhttp3.Request;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.requests.ContactDeltaCollectionPage;
import com.microsoft.graph.requests.ContactDeltaCollectionRequestBuilder;
import com.parablu.pcbd.domain.BackUpImage;
import com.google.gson.JsonElement;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.models.TodoTask;
import com.microsoft.graph.models.TodoTaskList;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.TodoTaskListCollectionPage;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.pg.domain.DriveFileInfo;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import java.util.LinkedList;
import microsoft.exchange.webservices.data.core.ExchangeService;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.EventDeltaCollectionPage;
import com.microsoft.graph.requests.EventDeltaCollectionRequestBuilder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import com.parablu.pcbd.domain.DeltaPath;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.UserDefinedFolders;
import org.apache.commons.io.FilenameUtils;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.models.Site;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.RestoreEvents;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.microsoft.graph.requests.ListItemVersionCollectionPage;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import java.util.Iterator;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import org.json.JSONObject;
import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.CloudProperties;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.parablu.pcbd.domain.Schedule;
import com.pg.graph.helper.ScheduleTO;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.NavigableSet;
import java.util.TreeSet;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	private static final String BASE_FOLDER = "Files";
	public static final String INTERRUPTED_STATUS = "INTERRUPTED";
	public static final int STATUS_LICENSE_ACTIVE = 1500;
	public static final int STATUS_LICENSE_EXPIRED = 1501;
	
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String SERVICE_ROOT = PCHelperConstant.getServiceRoot();
	private static final int[] EXPONENTIAL = { 1, 3, 5, 8, 10 };
	private static final String AUTHORITY = PCHelperConstant.getAuthority();
	private static final String EWS_URL = PCHelperConstant.getEwsUrl();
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
		return cloudDao.getAllClouds().stream().findFirst().orElse(null);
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
				for (com.microsoft.graph.models.User graphUser : iUserCollectionPage.getCurrentPage()) {
					logger.debug(graphUser.userPrincipalName + "... vals..." + graphUser.givenName);
					userId = graphUser.id;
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

		Predicate<DriveItem> notInPrevItems = newItem -> prevDriveItems.stream()
				.noneMatch(prevItem -> newItem.id.compareTo(prevItem.id) == 0);
		List<DriveItem> newItemsToBeAdded = newDriveItems.stream().parallel().filter(notInPrevItems)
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

		return retryPolicyFactory.executeWithRetry(() -> graphClient.users(userId).drive()
				.buildRequest()
				.get());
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
    
    private String getODFiles(String deviceUUID, String deltaToken, String userName,
            OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
            ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
            boolean firstCrawl, String productType) {


        String deltaLink = "";

        DriveItemDeltaCollectionPage deltaPage = null;

        String driveId = getDriveIdForUser(cloud, emailId);
        if (StringUtils.isEmpty(driveId)
                || (!StringUtils.isEmpty(driveId) && "404".equals(driveId))) {
            updateOverViewStatus(cloud.getCloudId(), deviceUUID, 2003);
            return deltaToken;
        } else {
            int cloudId = cloud.getCloudId();


            try {
                if (!StringUtils.isEmpty(deltaToken)) {

                    /** Delta token will be available */

                    logger.debug("...inside delta...." + deltaToken);

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage =  retryPolicyFactory.executeWithRetry(() ->  getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                    
                } else {

                    logger.debug("...empty delta...." + deltaToken);

                    deltaPage =  retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root() .delta() .buildRequest().get());


                    logger.debug("...after empty delta...." + deltaToken);
                }
            } catch (Error e) {


                // Retry after pause
                logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... "  + userName + "..." + driveId);
                try {
                    Thread.sleep(60000); //1000 milliseconds is one second.
                } catch (InterruptedException ex) {
                }

                logger.debug("... retry for drive...");

                if (!StringUtils.isEmpty(deltaToken)) {

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage =  retryPolicyFactory.executeWithRetry(() ->  getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                } else {

                    deltaPage =  retryPolicyFactory.executeWithRetry(() ->  getGraphClient().drives(driveId).root() .delta()
                            .buildRequest().get());
                    
                }


            } catch (GraphServiceException e) {

                logger.debug("...graph response code...." + e.getResponseCode());

                if (e.getResponseCode() == 401) {

                    logger.error(" ...inside GraphServiceException and 401 case... ");

                } else if (e.getResponseCode() == 429) {

                    logger.error(" ...inside GraphServiceException and 429 case... ");

                    try {
                        Thread.sleep(60000); //1000 milliseconds is one second.
                    } catch (InterruptedException ex) {
                    }

                    boolean success = true;
                    do {

                        try {


                            if (!StringUtils.isEmpty(deltaToken)) {

                                DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                                driveItemDeltaParameterSet.token = deltaToken;

                                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                        .delta(DriveItemDeltaParameterSet.newBuilder()
                                                .withToken(driveItemDeltaParameterSet.token).build())
                                        .buildRequest()
                                        .get());
                                
                            } else {

                                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                        .delta()
                                        .buildRequest()
                                        .get());
                                
                            }

                            success = false;

                        } catch (GraphServiceException ew) {

                            if (e.getResponseCode() == 429) {
                                success = true;
                            }
                        }

                    } while (success);

                } else {

                    logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName + "...devuuid.." + deviceUUID);

                    if(e.getResponseCode() == 403) {

                        logger.debug("403...check for permisiion for user ..." + userName);

                        return deltaToken;

                    } else if(e.getResponseCode() == 410) {
                        logger.debug("...token is out of sync .. so empty delta....");
                        deltaToken = "";
                        isFullBackup = true;
                    }
                }

                // Retry after pause
                logger.debug(driveId + "... retry for drive...");

                if (!StringUtils.isEmpty(deltaToken)) {

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                } else {

                    deltaPage =  retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root().delta()
                            .buildRequest().get());
                    
                }

            } catch (Exception e) {


                // Retry after pause
                logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
                try {
                    Thread.sleep(60000); //1000 milliseconds is one second.
                } catch (InterruptedException ex) {
                }


                logger.debug("... retry for drive...");

                if (!StringUtils.isEmpty(deltaToken)) {

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                } else {

                    deltaPage =  retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root().delta()
                            .buildRequest().get());
                    
                }

            }

            logger.debug("... after deltapage..." + deltaPage);

            boolean isNextPageExists = false;
            List<DriveItem> currentPage = null;
            int i = 0;
            int totalFiles = 0;
            boolean firstTimeCheckForFolders = true;
            String prevDeviceToken = "";
            do {

                if(isBkpStopped(cloudId, batchId)) return "";

                currentPage = deltaPage.getCurrentPage();

                logger.debug("... after currentpage..." + totalFiles);

                List<DriveItem> newList = new ArrayList<>();

                newList.addAll(currentPage);

                int noOfFiles = 0;

                /*
                 * Reload the user's backup policy before handling the page
                 */
                oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName, oneDriveBackupPolicy.getPolicyType());

                if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
                    logger.error( PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
                    return "DIFF-BLUKRYPT";
                }

                noOfFiles = handleItemsForOd(newList, deviceUUID, userName, cloudId,
                        oneDriveBackupPolicy, isFullBackup, deviceDestCollection, false,
                        backupBatch, batchId, eventHubId, driveId, deltaToken, firstTimeCheckForFolders, firstCrawl, productType, cloud);
                
                
                firstTimeCheckForFolders = false;

                totalFiles = totalFiles + noOfFiles;

                logger.debug(noOfFiles + "...total files processedd...." + totalFiles);

                deltaLink = deltaPage.deltaLink();

                DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();

                if (deltaLink == null) {
                    logger.error("... delta link is null... " + nextPage.getRequestUrl());
                    final String serviceRoot = " https://graph.microsoft.com";

                    deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
                }

                deltaToken = getDeltaToken(deltaLink);

                logger.debug("...token...val..." + deltaToken);

                try {
                    if (!StringUtils.isEmpty(deltaToken)) {

                        DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                        driveItemDeltaParameterSet.token = deltaToken;

                        deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                .delta(DriveItemDeltaParameterSet.newBuilder()
                                        .withToken(driveItemDeltaParameterSet.token).build())
                                .buildRequest()
                                .get());
                        
                    }
                } catch (GraphServiceException e) {

                    logger.debug("...graph response code...." + e.getResponseCode());

                    logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName + "...devuuid.." + deviceUUID);

                    if (e.getResponseCode() == 429) {
                        boolean success = true;
                        do {

                            try {


                                if (!StringUtils.isEmpty(deltaToken)) {

                                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                                    driveItemDeltaParameterSet.token = deltaToken;

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                                    .withToken(driveItemDeltaParameterSet.token).build())
                                            .buildRequest()
                                            .get());
                                    
                                } else {

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                            .delta()
                                            .buildRequest().get());
                                    
                                }

                                success = false;

                            } catch (GraphServiceException ew) {

                                if (e.getResponseCode() == 429) {
                                    success = true;
                                }
                            }


                        } while (success);

                    } else if(e.getResponseCode() == 410){
                        logger.debug("...token is out of sync .. so empty delta....");
                        deltaToken = "";
                        isFullBackup = true;


                        if (!StringUtils.isEmpty(deltaToken)) {

                            DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                            driveItemDeltaParameterSet.token = deltaToken;

                            deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                    .delta(DriveItemDeltaParameterSet.newBuilder()
                                            .withToken(driveItemDeltaParameterSet.token).build())
                                    .buildRequest()
                                    .get());
                            
                        } else {

                            deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root().delta()
                                    .buildRequest().get());
                            
                        }


                    }

                } catch (ClientException ee) {
                    // Retry after pause
                    try {
                        int count = 0;
                        int maxTries = 5;
                        do {
                            try {
                                logger.debug(count + "...retry iteration...." + userName);
                                Thread.sleep(EXPONENTIAL[count] * 60000);
                                if (!StringUtils.isEmpty(deltaToken)) {

                                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                                    driveItemDeltaParameterSet.token = deltaToken;

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                                    .withToken(driveItemDeltaParameterSet.token).build())
                                            .buildRequest()
                                            .get());
                                    
                                } else {

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                            .delta()
                                            .buildRequest().get());
                                    
                                }

                            } catch (GraphServiceException e) {

                            } catch (ClientException e) {

                            } catch (Exception e) {

                            }

                        } while (++count != maxTries && deltaPage == null);
                    } catch (GraphServiceException e) {
                    }

                }

                logger.debug(totalFiles + "... after currentpage deltaToken..." + noOfFiles + "....current..." + currentPage.size());



                i++;

                if(currentPage.size() > 0 && nextPage != null) {
                    isNextPageExists = true;

                    /*
                     * Save last delta token.
                     */
                    deviceDao.updateDeviceDeltaToken(cloudId, deviceUUID, deltaToken, prevDeviceToken);

                    prevDeviceToken = deltaToken;
                } else isNextPageExists = false;
            } while (isNextPageExists);

            return deltaToken;
        }
    }
    
    
/*
 * Contacts Flow
 */

private List<String> crawlGraphContacts(int cloudId, String userId,String userName,  boolean isFullBackup, String deviceDestCollection, String deviceUUID) {
        
        List<String> list = new ArrayList<>();
        
        String deltaToken = "";

        logger.debug(isFullBackup+"......contacts for...."+userName);

        if (!isFullBackup) {

            deltaToken = msUtilDao.getDeltaLinkForPathAndUser("contacts", userName);

        }

        if(StringUtils.isEmpty(deltaToken)) deltaToken = "";

        logger.debug(deltaToken+"......contacts for1...."+userName);

        boolean isNextPageExists = false;

        try {

            ContactDeltaCollectionPage deltaPage;

            do {
                List<Option> requestOptions = new ArrayList<>();
                if (!StringUtils.isEmpty(deltaToken)) {
                    QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
                    requestOptions.add(queryOption);
                }

                deltaPage = getGraphClient().users(userId)
                        .contacts()
                        .delta()
                        .buildRequest(requestOptions)
                        .get();



                for (Contact contact : deltaPage.getCurrentPage()) {
                    list.add(contact.id);
                }

                while (deltaPage.getNextPage() != null) {
                    deltaPage = deltaPage.getNextPage().buildRequest().get();

                    for (Contact contact : deltaPage.getCurrentPage()) {
                    	
                        if (contact.additionalDataManager().containsKey("@removed")) {
                            logger.debug("....deletedstatus....");
                            try {
                                BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, contact.id, deviceDestCollection, deviceUUID);

                                if (backUpImageold != null) {
                                    logger.debug("....handle deleted files case......" + contact.id);
                                    BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                                    msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                                }
                            } catch (Exception e) {
                                logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
                            }

                        } else {
                            list.add(contact.id);
                        }
                    }
                }



                String nextDeltaLink = deltaPage.getNextPage() != null ? deltaPage.getNextPage().getRequestUrl() : "";
                deltaToken = deltaPage.deltaLink;

                deltaToken = getDeltaToken(deltaToken);

                logger.debug(deltaToken+"....Next Delta Link: "+nextDeltaLink);
                logger.debug("....getdeltatoken...."+deltaToken);

                ContactDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();

                msUtilDao.updateDeltaForPathAndUser("contacts", userName, deltaToken);


                if(nextPage != null) isNextPageExists = true;
                else  break;

            } while (isNextPageExists);

        } catch (GraphServiceException e) {
            e.printStackTrace();
            logger.error("....unable to get contacts......"+e.getMessage());
        }

        logger.debug("...total contacts ... "+list.size());


        return list;
    }
	private List<String> crawlGraphTasks(int cloudId, String userId, String userName, boolean isFullBackup,
			String deviceDestCollection, String deviceUUID) {
	    List<String> list = new ArrayList<>();
	    String deltaToken = "";
	    logger.debug(isFullBackup +"......tasks for...."+ userName);
	    if (StringUtils.isEmpty(deltaToken)) {
	        deltaToken = "";
	    }
	    logger.debug(deltaToken +"......tasks for1...."+ userName);
	    boolean isNextPageExists = false;

	    try {
	        // Retrieve task lists using the graph client
	    	  TodoTaskListCollectionPage taskListsPage = getGraphClient()
	                  .users(userId)
	                  .todo()
	                  .lists()
	                  .buildRequest()
	                  .get();

	            List<TodoTaskList> taskLists = taskListsPage.getCurrentPage();

	            if (taskLists != null && !taskLists.isEmpty()) { // Check if there are task lists
	                
	            	for(TodoTaskList todoTaskList : taskLists) {
	            		logger.debug("Task List: " + todoTaskList.displayName);
	                  	 deltaToken = "";
	                  	if(!isFullBackup) {
	                  		deltaToken = msUtilDao.getDeltaLinkForPathAndUserTasks("tasks", userName, todoTaskList.id);
	                  	}
	                      
	                      List<Option> requestOptions = new ArrayList<>();
	                      logger.debug("Task Lis1t: " + todoTaskList.displayName);
	                      
	                      TodoTaskDeltaCollectionPage deltaPage = null;
	                      List<TodoTask> tasksList = new ArrayList<TodoTask>();
	                      do {
	                    	  if (!StringUtils.isEmpty(deltaToken)) {
	                              QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
	                              requestOptions.add(queryOption);
	                              requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));

	                                    deltaPage = getGraphClient()
	                                  		  .users(userId)
	                                            .todo()
	                                            .lists(todoTaskList.id)
	                                            .tasks()
	                                            .delta()
	                                            .buildRequest(requestOptions)
	                                            .select("id,createdDateTime")
	                                            .get();

	                          } else {
	                        	  requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
	                        	  deltaPage = getGraphClient()
	                                    .users(userId)
	                                    .todo()
	                                    .lists(todoTaskList.id)
	                                    .tasks()
	                                    .delta()
	                                    .buildRequest(requestOptions)
	                                    .select("id,createdDateTime")
	                                    .get();
	                    	  }
	                      
	                      logger.debug("Task List2: " + todoTaskList.displayName);

	                      for (TodoTask task : deltaPage.getCurrentPage()) {  
	                    	  logger.debug(todoTaskList.displayName+".....status....."+task.additionalDataManager());
		                     	 
	                    	 AdditionalDataManager  additionalData = task.additionalDataManager();
	                    	    boolean isDeleted = false;
	                    	    for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
	                    	        String key = entry.getKey();
	                    	        JsonElement value = entry.getValue();
	                    	        logger.debug("Key: " + key + ", Value: " + value.toString());
	                    	        if(key.equals("@removed") && value.toString().contains("deleted")) {
	                    	        	isDeleted = true;
	                    	        }
	                    	    }
	                    	    logger.debug(isDeleted +"....additional data manager... " + task.additionalDataManager().containsKey("removed"));
	                    	   
	                    	    if(isDeleted) {
	                    	    	
	                    	    	  logger.debug("The task has been deleted.  "+task.id);
	                                 try {
	                                	   BackUpImage backUpImageold =  msUtilDao.getBackupImageForItemId(cloudId, task.id, deviceDestCollection,
	            									deviceUUID);
	            						if(backUpImageold != null) {
	            							logger.debug("....handle deleted files case......"+task.id);
	            							BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
	            							msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
	            						}
									} catch (Exception e) {
										logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
									}
	                    	    		continue;
	                    	    } 
	                    	    
	                            tasksList.add(task);
	                    	  
	                      }
	              
	                      while (deltaPage.getNextPage() != null) {
	                          deltaPage = deltaPage.getNextPage().buildRequest().get();
	                          
	                          for (TodoTask  task : deltaPage.getCurrentPage()) {
		                    	  
		                    	    AdditionalDataManager  additionalData = task.additionalDataManager();
		                    	    boolean isDeleted = false;
		                    	    for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
		                    	        String key = entry.getKey();
		                    	        JsonElement value = entry.getValue();
		                    	        logger.debug("Key: " + key + ", Value: " + value.toString());
		                    	        if(key.equals("@removed") && value.toString().contains("deleted")) {
		                    	        	isDeleted = true;
		                    	        }
		                    	    }
		                    	    if(isDeleted) {
		                    	    	logger.debug("....deletedstatus....");
		                                 try {
		                                	   BackUpImage backUpImageold =  msUtilDao.getBackupImageForItemId(cloudId, task.id, deviceDestCollection,
		            									deviceUUID);
		            						if(backUpImageold != null) {
		            							logger.debug("....handle deleted files case......"+task.id);
		            							BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
		            							msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
		            						}
										} catch (Exception e) {
											logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
										}
		                    	    		continue;
		                    	    } 
		                    	  
		                            tasksList.add(task);
		                      }
	                      }
	                      String nextDeltaLink = deltaPage.getNextPage() != null ? deltaPage.getNextPage().getRequestUrl() : "";
	                   	    deltaToken = deltaPage.deltaLink;
	                   	    
	                   	    deltaToken = getDeltaToken(deltaToken);

	                   	    logger.debug(deltaToken+"....Next Delta Link: " + nextDeltaLink);
	                   	    logger.debug("....getdeltatoken...."+deltaToken);
	              	    
	              	    TodoTaskDeltaCollectionRequestBuilder  nextPage=  deltaPage.getNextPage() ;
	              	  msUtilDao.updateDeltaForPathAndUserTasks("tasks", todoTaskList.id, userName, deltaToken);
							if (nextPage != null && deltaToken != null) {
								isNextPageExists = true;
							} else {
								break;
							}
						} while (isNextPageExists);
	            		
	            		 tasksList.sort((task1, task2) -> {
	                         OffsetDateTime date1 = task1.createdDateTime;
	                         OffsetDateTime date2 = task2.createdDateTime;

	                         // Handle null values if necessary
	                         if (date1 == null && date2 == null) {
	                             return 0;
	                         }
	                         if (date1 == null) {
	                             return 1; // Treat nulls as "greater" to place them at the end
	                         }
	                         if (date2 == null) {
	                             return -1; // Treat nulls as "greater" to place them at the end
	                         }

	                         return date2.compareTo(date1); // Sort in descending order
	                     });
	                     for (TodoTask task : tasksList) {
	                         list.add(todoTaskList.id + "-##-" + task.id);
	                     }

	            	}

	        } else {
	            logger.debug("No task lists found.");
	        }

	    } catch (GraphServiceException ex) {
	        System.err.println("Error occurred: " + ex.getMessage());
	    }
	    logger.debug("...total tasks ... "+ list.size());
	    return list;
	}

	private static String getDeltaToken(String deltaLink) {
		if(StringUtils.isEmpty(deltaLink)) {
			return deltaLink;
		}
        deltaLink = deltaLink.substring(deltaLink.lastIndexOf('=') + 1);
        deltaLink = deltaLink.replace("'", "");
        deltaLink = deltaLink.replace(")", "");
        return deltaLink;
    }

 private int handleItemsForOd(List<DriveItem> currentPage, String deviceUUID, String userName, int cloudId,
         OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
         ODBBackupBatch backupBatch, String batchId, String eventHubId, String driveID, String deltaToken, boolean firstTimeCheckForFolders,
         boolean firstCrawl, String productType, Cloud cloud) {

	    int file = 0;
	    int folder = 0;
	    int noOfFiles = 0;
	    int totalSizeToUpload = 0;
	    boolean allow = true;
	    List<DriveItem> folders = new ArrayList<DriveItem>();
	    Map<String, String> folderMap = new HashMap<>();
	    // Handle FOLDERS first
	    for (DriveItem driveItem : currentPage) {
	        // Skip deleted items
	        Deleted deleted = driveItem.deleted;
	        if (deleted != null) {
	            continue;
	        }
	        if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
	            logger.debug("...rooot vaal so skip...");
	            continue;
	        }
	        if (driveItem.folder != null) {
	            String basePath = "";
	            String itemName = driveItem.name;
	            if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
	                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
	                basePath = parentPath;
	                String newPath = parentPath + "/" + driveItem.name;
	                String folderPathVal = BASE_FOLDER + newPath;
	                folder++;
	                folderMap.put(folderPathVal, driveItem.id);
	            }

	            if (!isFullBackup) {
	                allow = handleFolderElement(basePath, basePath, oneDriveBackupPolicy, deviceUUID, userName, cloudId,
	                        cloud);
	                allow = false;
	                BackUpImage backUpImage = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
	                        deviceDestCollection, deviceUUID);
	                if (backUpImage != null && backUpImage.getDevicePath().equalsIgnoreCase(basePath)) {
	                    logger.debug("...already folder exists ..." + backUpImage.getFileName());
	                    logger.debug("......existsval-...." + backUpImage.getDevicePath() + "******" + basePath);
	                    logger.debug("......exists...." + backUpImage.getDevicePath().equalsIgnoreCase(basePath));
	                    allow = false;
	                } else {
	                    logger.debug("...folder not exists so add ..." + driveItem.id);
	                }
	                if (allow) {
	                    logger.debug("... folder allowed.... " + basePath + "..." + allow);
	                }
	            }

	        }
	    }

	    int i = 0;
	    logger.debug("......folders.... " + folders.size()); // Handle NON-FORDER items now
	    if (firstTimeCheckForFolders) {
	        List<DriveItem> listItems = getModifiedFolderFiles(cloudId, deviceDestCollection, folders, deviceUUID,
	                driveID, deltaToken);
	        currentPage.addAll(listItems);
	    }
	    logger.debug("... files to process... " + currentPage.size());
	    i = 0;
	    boolean isLinkPolicyEnabled = false;
	    if(oneDriveBackupPolicy != null && oneDriveBackupPolicy.isCreateLinkEnabled()) {
            isLinkPolicyEnabled = true;
        }
	    for (DriveItem driveItem : currentPage) {
	        i++;
	        boolean isFolder = false;
	        if (driveItem.folder != null) {
	            isFolder = true;
	        }
	        String basePath = "";
	        boolean isPresent = true;
	        String itemName = driveItem.name;
	        logger.debug(".....driveitemname......"+ itemName);
	        oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
	        if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				 logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
				 continue;
			 }
	        logger.debug(driveItem.name+"..filetoProcess..."+driveItem.id);
	           
	        // If the item is deleted
	        Deleted deleted = driveItem.deleted;
	        if (deleted != null) {
	        	logger.debug(productType+"....deletedstatus...."+deleted);
	            try {
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id, deviceDestCollection,
							deviceUUID);
					if (backUpImageold != null && !isLinkPolicyEnabled) {
						logger.debug("....handle deleted files case......" + driveItem.id);
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
					}
					if (backUpImageold != null && isLinkPolicyEnabled) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.checkAndDeleteCPFile(cloudId, driveItem.id, deviceUUID, productType, deletedBkpImage,
								deviceDestCollection);
					}
				} catch (Exception e) {
					logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
				}

				continue;
            }
	        
	        if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
	            logger.debug("...rooot vaal so skip...");
	            continue;
	        }
	        
	        if (driveItem.folder != null) {
	            // Only to display stats
	            String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
	            if (StringUtils.isEmpty(parentPath)) {
	                parentPath = BASE_FOLDER;
	            } else {
	                parentPath = BASE_FOLDER + parentPath;
	            }
	            String newPath = parentPath + "/" + driveItem.name;
	           
	            logger.debug(parentPath + "..... folder to be added 1.... " + driveItem.name);
	            BackUpImage backUpImage = msUtilDao.getBackupImageFolder(cloudId,
	                        parentPath, driveItem.name, deviceDestCollection, deviceUUID);
	           
	            if (backUpImage != null) {
	                logger.debug("...folder exists..." +backUpImage.getDevicePath());
	            } else {
	            	logger.debug("...folder does not exists ..."  + newPath);
	             }
			  }

	        if (driveItem.folder != null) {
	            continue;
	        }

	        if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
	                && !driveItem.name.equalsIgnoreCase("root")) {
	            logger.debug(".." + "folder" + ".." + driveItem.name + "...." + driveItem.folder.childCount);
	            String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
	            basePath = parentPath;
	            String newPath = parentPath + "/" + driveItem.name;

	            logger.debug(parentPath + "..... folder to be added .... " + newPath);
	            folder++;
	        } else if (driveItem.file != null) {
	            // Only to display stats.
	            file++;
	            String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
	            basePath = parentPath;
	        }

	        if (StringUtils.isEmpty(basePath)) {
	            basePath = "";
	        }
	        if (StringUtils.isEmpty(itemName)) {
	            continue;
	        }
	        boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy, deviceUUID, userName, cloudId,
	                isMail);
	        // skip .url shortcuts last modified by this application
	        if(itemName.endsWith(".url") && driveItem.lastModifiedBy != null) {
	        	if(driveItem.lastModifiedBy.application != null && driveItem.lastModifiedBy.application.displayName != null && driveItem.lastModifiedBy.application.displayName.contains("Parablu Inc")) {
		        continue;
	        	}
	        }
	        if (!isFileAllowed) {
	            logger.debug("...file cannot be allowed... " +itemName);
	            continue;
	        }

	        boolean backupAllVersions = oneDriveBackupPolicy.isBackupAllVersions();

	        oneDriveBackupPolicy.setBackupAllVersions(false);
	        // Now add versions also appropriately.
	        if (backupAllVersions) {
	            int maxVersions = oneDriveBackupPolicy.getCrawlVersions();
	            if (maxVersions > 25 || maxVersions == -1) {
	                maxVersions = 25;
	            }
	            DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().drives(driveID).items(driveItem.id).versions()
	                    .buildRequest(Arrays.asList(new QueryOption("$top", maxVersions))).get();
	            if (driveItemVersionCollectionPage != null) {
	                List<DriveItemVersion> currentVersionsPage = driveItemVersionCollectionPage.getCurrentPage();
	                List<String> versionIdList = new ArrayList<String>();
	                for (DriveItemVersion driveItemVersion : currentVersionsPage) {
	                    BackUpImage backUpImageold = msUtilDao.getBackupImageForItemIdAndVersionId(cloudId, driveItem.id, driveItemVersion.id, deviceDestCollection, deviceUUID);
	                    if (backUpImageold != null) {
	                        break;
	                    }
	                    versionIdList.add(driveItemVersion.id);
	                }

	                versionIdList.sort((v1, v2) -> {
	                    String[] version1 = v1.split("\\.");
	                    String[] version2 = v2.split("\\.");

	                    // Compare the major parts
	                    int majorCompare = Integer.compare(Integer.parseInt(version1[0]), Integer.parseInt(version2[0]));
	                    if (majorCompare != 0) {
	                        return majorCompare;
	                    }

	                    // Compare the minor parts (if they exist)
	                    int minor1 = version1.length > 1 ? Integer.parseInt(version1[1]) : 0;
	                    int minor2 = version2.length > 1 ? Integer.parseInt(version2[1]) : 0;
	                    return Integer.compare(minor1, minor2);
	                });
	                for (String versionId : versionIdList) {
	                    DriveFileInfo driveFileInfo = createDriveFileInfo(deviceUUID, userName, isFullBackup, batchId,
	                            folderMap, driveItem, isFolder, basePath, isPresent, itemName, versionId);
	                    totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
	                    boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
	                    msUtilDao.updateEventHubTime(cloudId, eventHubId);
	                    if (itemSaved) {
	                        noOfFiles += 1;

	                    }
	                }
	            }

	        } else {
	            DriveFileInfo driveFileInfo = createDriveFileInfo(deviceUUID, userName, isFullBackup, batchId, folderMap,
	                    driveItem, isFolder, basePath, isPresent, itemName, "");
	            totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
		     // save the drive item
	            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
	            msUtilDao.updateEventHubTime(cloudId, eventHubId);
	            if (itemSaved) {
	                noOfFiles += 1;

	            }
	        }
	    }
	    folderMap.forEach((path, itemId) -> {
	        FolderFileInfo folderFileInfo = new FolderFileInfo();
	        folderFileInfo.setItemId(itemId);
	        folderFileInfo.setItemPath(path);
	        folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
	        msUtilDao.saveFolderItem(folderFileInfo);
	    });
	    logger.debug(".....nooffiles....." + noOfFiles);
	    return noOfFiles;

	}

	private DriveFileInfo createDriveFileInfo(String deviceUUID, String userName, boolean isFullBackup,
            String batchId, Map<String, String> folderMap, DriveItem driveItem, boolean isFolder, String basePath,
            boolean isPresent, String itemName, String versionId) {
        DriveFileInfo driveFileInfo = new DriveFileInfo();
        driveFileInfo.setDeviceUUID(deviceUUID);
        String folderPath = BASE_FOLDER + basePath;
        driveFileInfo.setItemPath(folderPath);
        driveFileInfo.setItemName(itemName);
        driveFileInfo.setItemId(driveItem.id);
        driveFileInfo.setFolder(isFolder);
        driveFileInfo.setFilePresent(isPresent);
        driveFileInfo.setOperation("FILE");
        if(!StringUtils.isEmpty(versionId)) {
            driveFileInfo.setVersionId(versionId);
        }
        driveFileInfo.setBackupBatchId(batchId);
        driveFileInfo.setFullBackup(isFullBackup);
        if (driveItem.lastModifiedDateTime != null) {
            driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
        } else {
            driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
        }
        String folderItemId = "";
        if (folderMap.get(folderPath) != null) {
            folderItemId = folderMap.get(folderPath);
        }
        driveFileInfo.setParentItemId(folderItemId);
        driveFileInfo.setUserName(userName);
        driveFileInfo.setSize(driveItem.size);

        return driveFileInfo;
    }

  private void addChildFolders(String userPrincId, List<MailFolder> sublistItems,
      Map<String, String> folderPathMap, MailFolder fol) {

    MailFolderCollectionPage folderPage =
        retryPolicyFactory.executeWithRetry(() -> getGraphClient()
            .users(userPrincId).mailFolders().byId(fol.id).childFolders()
            .buildRequest().get());

    boolean isNextPageExists = false;
    List<MailFolder> mailcurrentPage = null;
    List<MailFolder> listFolderItems = new ArrayList<>();
    do {
      mailcurrentPage = folderPage.getCurrentPage();
      listFolderItems.addAll(mailcurrentPage);
      if (folderPage.getNextPage() == null) {
        break;
      }
      folderPage =
          folderPage.getNextPage()
              .buildRequest().get();
      if (listFolderItems.size() <= 0) {
        break;
      }
      isNextPageExists = true;
    } while (isNextPageExists);

    String existingPath = folderPathMap.get(fol.id);
    if (StringUtils.isEmpty(existingPath)) {
      String pathva = fol.displayName;
      if (!StringUtils.isEmpty(existingPath)) {
        pathva = existingPath + "/" + fol.displayName;
      }
      folderPathMap.put(fol.id, pathva);
    }
    listFolderItems.forEach(chfol -> {
      String parentPath = folderPathMap.get(chfol.parentFolderId);
      String path = getPath(fol, chfol, parentPath);
      folderPathMap.put(chfol.id, path);
      if (chfol.childFolderCount.intValue() > 0) {
        addChildFolders(userPrincId, sublistItems, folderPathMap, chfol);
        sublistItems.addAll(listFolderItems);
      }
    });
    sublistItems.addAll(listFolderItems);
  }

  private void addChildFoldersList(String userPrincId, List<MailFolder> sublistItems,
      Map<String, String> folderPathMap, MailFolder fol) {
    MailFolderCollectionPage folderPage =
        retryPolicyFactory.executeWithRetry(() -> getGraphClient()
            .users(userPrincId).mailFolders().byId(fol.id).childFolders()
            .buildRequest().get());
    boolean isNextPageExists = false;
    List<MailFolder> mailcurrentPage = null;
    List<MailFolder> listFolderItems = new ArrayList<>();
    do {
      mailcurrentPage = folderPage.getCurrentPage();
      listFolderItems.addAll(mailcurrentPage);
      if (folderPage.getNextPage() == null) {
        break;
      }
      folderPage =
          folderPage.getNextPage()
              .buildRequest().get();
      if (listFolderItems.size() <= 0) {
        break;
      }
      isNextPageExists = true;
    } while (isNextPageExists);

    String existingPath = folderPathMap.get(fol.id);
    if (StringUtils.isEmpty(existingPath)) {
      String pathva = fol.displayName;
      if (!StringUtils.isEmpty(existingPath)) {
        pathva = existingPath + "/" + fol.displayName;
      }
      folderPathMap.put(fol.id, pathva);
    }
    listFolderItems.forEach(chfol -> {
      String parentPath = folderPathMap.get(chfol.parentFolderId);
      String path = getPath(fol, chfol, parentPath);
      folderPathMap.put(chfol.id, path);
      if (chfol.childFolderCount.intValue() > 0) {
        addChildFoldersList(userPrincId, sublistItems, folderPathMap, chfol);
        sublistItems.addAll(listFolderItems);
      }
    });
    sublistItems.addAll(listFolderItems);
  }

  private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
    String path = fol.displayName + "/" + chfol.displayName;
    if (!StringUtils.isEmpty(parentPath)) {
      path = parentPath + "/" + chfol.displayName;
    }
    return path;
  }

  private static boolean isContainExactWord(String fullString, String partWord) {
    String pattern = "\\b" + Pattern.quote(partWord) + "\\b";
    Pattern p = Pattern.compile(pattern);
    Matcher m = p.matcher(fullString);
    return m.find();
  }

  private void removeDeletedFolderFiles(int cloudId, String userName, String deviceUUID,
      Map<String, String> folderPathMap, String deviceDestCollection, String userPrincId,
      Map<String, String> inplaceFolderPathMap) {
    Set<String> deletedFolders = getDeletedFolderList(userName, folderPathMap);
    logger.debug("..folder delete size..." + deletedFolders.size());
    Map<String, String> deleteFolderPathMap = new HashMap<>();
    Set<String> foldersToDelete = new HashSet<>();

    for (String deleteFolder : deletedFolders) {
      if ("Deletions".equalsIgnoreCase(deleteFolder)) {
        continue;
      }
      logger.debug("...folder to delete...." + deleteFolder);
      String key = getKeyFromValue(folderPathMap, deleteFolder);
      logger.debug(deleteFolder + ".......folderdelete...." + key);
      if (!StringUtils.isEmpty(key)) {
        MailFolder mailFolderVal = retryPolicyFactory.executeWithRetry(
            () -> getGraphClient().users(userPrincId).mailFolders()
                .byId(key).buildRequest().get());
        if (mailFolderVal != null) {
          JsonElement jsonElement = mailFolderVal.additionalDataManager().get("@removed");
          boolean isDeleted = false;
          if (jsonElement != null) {
            isDeleted = true;
          }
          logger.debug(deleteFolder + "..is folder deleted..." + isDeleted);
          if (isDeleted) {
            deleteFolderPathMap.put(key, deleteFolder);
            foldersToDelete.add(deleteFolder);
          }
        }

        logger.debug("......valdelete...." + mailFolderVal);
      } else {
        logger.debug("....else dleete folder ..." + deleteFolder);
        // folders known from the in-place archive map are not treated as deleted
        if (inplaceFolderPathMap != null && inplaceFolderPathMap.size() > 0) {
          List<String> list = new ArrayList<>(inplaceFolderPathMap.keySet());
          if (!list.contains(deleteFolder)) {
            logger.debug(deleteFolder + "..is folder deleted key null...");
            deleteFolderPathMap.put(key, deleteFolder);
            foldersToDelete.add(deleteFolder);
          }
        } else {
          logger.debug(deleteFolder + "..is folder deleted key null...");
          deleteFolderPathMap.put(key, deleteFolder);
          foldersToDelete.add(deleteFolder);
        }
      }
    }



    if (!CollectionUtils.isEmpty(foldersToDelete)) {
      for (String newPathVal : foldersToDelete) {
        if (StringUtils.isEmpty(newPathVal)) {
          continue;
        }
        String parentpath = newPathVal;
        String child = "";
        try {
          parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
          child = newPathVal.substring(newPathVal.lastIndexOf('/'));
          child = child.replaceFirst("/", "");
        } catch (Exception e) {
          logger.error("...try checking path..." + parentpath);
        }

        logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
        if(!StringUtils.isEmpty(newPathVal) && (newPathVal.startsWith("In-Place Archive") || (!StringUtils.isEmpty(parentpath) && parentpath.startsWith("recoverableitemsdeletions")))) {
           continue;
        }
         BackUpImage deletedBkpImage = msUtilDao.getBackupImageFolder(cloudId, parentpath, child,
                deviceDestCollection, deviceUUID);
        if(deletedBkpImage!=null && deletedBkpImage.isFolder() && !deletedBkpImage.isPresent()) {
            continue;
        }
        
        logger.debug("...start of delete files for path..." + newPathVal + "....devicuuid..."
            + deviceUUID);

        msUtilDao.deleteMailsForPath(cloudId, newPathVal, deviceUUID, deviceDestCollection);

        logger.debug("...end of delete files for path..." + newPathVal + "....devicuuid..."
            + deviceUUID);
        try {
          try {
            parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
            child = newPathVal.substring(newPathVal.lastIndexOf('/'));
            child = child.replaceFirst("/", "");

          } catch (Exception e) {
            logger.error("...try checking path..." + parentpath);
          }

          logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);


          if (deletedBkpImage != null && deletedBkpImage.isFolder()) {
            BackUpImage deletedBkpImageFold =
                convertToBkpImage(deletedBkpImage.getDeviceUUID(), deletedBkpImage);
            msUtilDao.saveDeletedBackupImageForMail(cloudId, deletedBkpImageFold,
                deviceDestCollection);
            msUtilDao.deletedeltPathForUser(deletedBkpImageFold.getDevicePath() + "/"
                + deletedBkpImageFold.getFileName(), userName);
          }

        } catch (Exception e) {
          e.printStackTrace();
          logger.debug("...unable to delete folder..." + newPathVal);
        }
      }
    }
  }

    private String handleMailItems(List<Message> currentPage, String deviceUUID,
			String userName, String emailId, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			boolean isFullBackup, String deviceDestCollection, String deltaToken, String eventHubId, long batchStartTime) {
		int folder = 0;
		int noOfFiles = 0; 
		int cloudId = cloud.getCloudId();
		
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID,
				oneDriveBackupPolicy.getPolicyName(), BackupBatch.STATUS.QUEUED.name());
		String orgPolicyName = oneDriveBackupPolicy.getPolicyName();
		String batchId = backupBatch.getId().toString();
		logger.debug(userName + "... files to process user... " + batchId );
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId,batchId);
		logger.debug(batchId + "....user...." + userName);
		if(batch == null) {
			logger.debug("....user1...." +userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." +userName + "...." + batch.getStatus());
			logger.debug(batchId + "....user2 delete batch...." +userName + "...." + batch.getStatus());
			ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
			BeanUtils.copyProperties(backupBatch, odbBackupBatch);
			odbBackupBatch.setId(new ObjectId(batchId));
			backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), odbBackupBatch);
		}
		
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
		
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug(".....not in scanning...." + batch.getStatus());
			backupBatch.setStatus("STARTED");
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			
			if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
				this.addScanningAttempt(cloudId, batchId, backupBatch);
			}

			backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			this.updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
		batch = backUpImageDao.getBackupBatchById(cloudId,batchId);
		
		List<Message> folders = new ArrayList<>();
		Map<String, String> folderMap = new HashMap<>();
		int i = 0;
		logger.debug(userName + "......folders.... " + folders.size() );
		logger.debug("... files to process... " + currentPage.size());
		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
		boolean isNewDevice = false;
		if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			isNewDevice = true;
		}
    		com.microsoft.graph.models.User userFound = null;
    		
		 // single quotes are doubled so the address stays a literal inside the OData filter
		 String escapedEmailId = StringUtils.replace(emailId, "'", "''");
		 UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users().buildRequest().filter("mail eq " + "'"+escapedEmailId+"'").top(1).get());
		 for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			 	logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
			 	if(emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {
					 userFound = userObj;
					 break;
				 }
		 }
		
		 if(userFound == null) {
			 for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			 	 if(emailId.equalsIgnoreCase(userObj.mail)) {
				 userFound = userObj;
				 break;
				 }
			 }
		 }
		 
		 if(userFound == null) {
			 logger.error(".... user not found ..." + userName);
			 return "";
		 }
		 
		String userPrincId = userFound.id;
		 UserRequestBuilder users = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId));
		 MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			
		 logger.debug(mailFolders + ".. mail-folders..." + userName);
			
		 String deltaLink = "";
		 MailFolderDeltaCollectionPage deltaPage = null;
		 if(isFullBackup) {
		 deltaToken = "";
		 }
			

	     try {
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().delta().buildRequest().get());
		} catch(GraphServiceException graphException) {
			logger.error("...error trying to get folders..... " + graphException.getResponseCode());
			return "ACCESS_DENIED";
		}
		   
		    boolean isNextPageExists = false;
		    List<MailFolder> mailcurrentPage = null;
			List<MailFolder> listFolderItems = new ArrayList<>();
			List<microsoft.exchange.webservices.data.core.service.folder.Folder> archivelistFolderItems = new ArrayList<>();
	    	       do {
	    	    	   		if(this.isBkpStopped(cloudId, batchId)) {
								return "";
							}
	    	    	   		mailcurrentPage = deltaPage.getCurrentPage();
						 	listFolderItems.addAll(mailcurrentPage);
	    	    	   	   deltaLink = deltaPage.deltaLink();
	    	    	   	    if (deltaLink == null) {
	    	    	   	     deltaLink = deltaPage.getNextPage()
								.getRequestUrl().replaceFirst("https://graph.microsoft.com", "");
	    	    	   	   }
	    	    	   
	    	    	   deltaToken = getDeltaToken(deltaLink);
	    	    	   
	    	    	   if(deltaPage.getNextPage() == null) {
	    	    		   break;
	    	    	   }
	               // We have a new page to process 
	    	    	 deltaPage = deltaPage.getNextPage().buildRequest().get();
	    	    	       i++;
	    	    	           if (!(mailcurrentPage.size() > 0)) {
	    	    	               break;
	    	    	           }
	    	    	           
	    	    	           isNextPageExists = true;
	    	    	       } while(isNextPageExists);
			
		logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());
		
		List<MailFolder> sublistItems = new ArrayList<>();
		Map<String, String> folderPathMap = new HashMap<>();
		String rootId = getRootFolderId(userPrincId);
		
		listFolderItems.forEach(fol1 -> {
			
    			MailFolder folderval = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().byId(fol1.parentFolderId).buildRequest().get());
    			if(folderval.id.equalsIgnoreCase(rootId)) {
    				folderPathMap.put(fol1.id, fol1.displayName);
    			}
    	if (fol1.childFolderCount > 0) {
				this.addChildFoldersList(userPrincId, sublistItems, folderPathMap, fol1);
					}
		});
		
		deltaToken = "";
		if(cloud.getMailRecoverableItemsEnabled()==1) {
			MailFolder mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders("recoverableitemsdeletions").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Recoverable Items");
			
			mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders("RecoverableItemsPurges").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Purged Items");
		}
		
		Map<String, String> inplaceFolderPathMap = new HashMap<>();
		
		if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
			EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
			logger.debug(".....ewsapppp......" + appSetting.getClientId());
			String token = this.getEWSAccesToken(appSetting.getClientId(),appSetting.getClientSecretKey(),appSetting.getTenantId());
			ExchangeService service = this.getAuthenticatedService(token,emailId);
			 inplaceFolderPathMap = this.getInPlaceArchiveFolders(service,emailId);
		}
		
		Map<String, String> deltaMap = new HashMap<>();
		boolean allTokenDeleted = true;
		
		if(oneDriveBackupPolicy.isContactsEnabled()) {
			folderPathMap.put("contacts", "contacts");
		}
		
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			if(!isFullBackup) {
				deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);
			}
			logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);
			if(!StringUtils.isEmpty(deltaToken)) {
				allTokenDeleted = false;
			}
			deltaMap.put(entry.getValue(), deltaToken);
		}
		
		if(oneDriveBackupPolicy.isContactsEnabled()) {
			folderPathMap.remove("contacts");
		}
		
		if(allTokenDeleted) {
			isFullBackup = true;
			msUtilDao.updateFullBkpforBatch(cloudId, batchId);
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		}
		
		removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId, inplaceFolderPathMap);
		
		boolean diffBlukrypt = false;
		
		if(!batch.isFullBackup()) {
		}
		
		int totalCount = 0;
		
		int totalFolderCount = folderPathMap.size();
		int folderProcessed = 0;
		diffBlukrypt = false;
		 for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			 folderProcessed++;
			 String folderId = entry.getKey();
			 MailFolder fol = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().byId(folderId).buildRequest().get());
			 String parentPath = entry.getValue();
			 String actualPath = parentPath;
			 if(entry.getValue().contains("/")) {
				 String[] parentPatharr = entry.getValue().split("/");
				 parentPath = parentPatharr[0];
			 }
			 boolean isFileAllowed = this.handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID, userName, cloudId, false, cloud);
			 if(!isFileAllowed) {
				 continue;
			 }
			 folderMap.put(fol.displayName, fol.id);
			 totalCount += fol.totalItemCount;
			 String messagesDelta = "";
				MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
				if(deltaMap.get(entry.getValue()) != null) {
					messagesDelta = deltaMap.get(entry.getValue());
					messagesDelta = getDeltaToken(messagesDelta);
				}
				if(isFullBackup) {
					messagesDelta = "";
				}
			 
				int j = 0;
				List<Option> requestOptionsPagination = new LinkedList<>();
				requestOptionsPagination.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
				
				try {
					final String messageDeltaFinal = messagesDelta;
					if (StringUtils.isEmpty(messagesDelta)) {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
										.select("id,from,toRecipients,body,subject").get());
							} else {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).deltaToken(messageDeltaFinal)
										.select("id,from,toRecipients,body,subject").get());
							logger.debug("... old delta... ..." + messagesDelta);
					}
				} catch(ClientException ee) {
					logger.debug(folderId + "...fol retry..." + fol.displayName + "..." + fol.id);
					if(!StringUtils.isEmpty(ee.getMessage()) && (ee.getMessage().contains("SyncStateNotFound") | ee.getMessage().contains("SyncStateInvalid"))) {
						messagesDelta = "";
						logger.debug("..invalid state found for folder and user..." + userName + "...." + entry.getValue());
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messagesDelta);
						continue;
					}
					boolean crawlCompleted = false;
					do{
						try {
							if(this.isBkpStopped(cloudId, batchId)) {
								return "";
							}
							
							logger.error(userPrincId + "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..." + ee.getMessage());
							logger.error(folderProcessed + "/" + totalFolderCount + "...foldersprocessed ..." + ee.getMessage());
							try {
								Thread.sleep(10 * 6000);
							} catch (InterruptedException e2) {}
							if (StringUtils.isEmpty(messagesDelta)) {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
								crawlCompleted = true;
							} else {
								final String messageDeltaFinal = messagesDelta;
								logger.debug("... old delta... ..." + messagesDelta);
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest().deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
								crawlCompleted = true;
							}
						}catch (ClientException eee) {
							crawlCompleted = false;
						}
						
					} while(crawlCompleted != true);
					
				}
				logger.debug("....deltapage..." + iMessageDeltaCollectionPage);
				if(iMessageDeltaCollectionPage == null) {
					continue;
				}
				boolean isNextPageExistsv = false;
				 String messDeltaLink = "";
				 String nextRequestUrl = "";
				 String prevRequestUrl = "";
				 List<Message> currentPage2 = null;
				do {
				try {
					if(this.isBkpStopped(cloudId, batchId)) {
					    return "";
					}
					oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
					if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
						logger.error(PCHelperConstant.getComponentName() +  ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
						diffBlukrypt = true;
						break;
					}
			
					 currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
					 
					 String path = fol.displayName;
					 if(!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
						 path = folderPathMap.get(fol.id);
					 }
					 
					 Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();
					 Set<String> messageSet = new HashSet();
					 Set<String> deletedMessageSet = new HashSet();
					 for (Message message : currentPage2) {
						 boolean isFromAllowed = true;
						 boolean isToAllowed = true;
						 boolean isSubjectAllowed = true;
						 String fromVal = "";
						 String toVal = "";
						 String subject = "";
						 if(mailFilterMap != null && mailFilterMap.size() > 0) {
							 for (Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()) {
								if("from".equalsIgnoreCase(filterEntry.getKey())) {
									fromVal = filterEntry.getValue();
								}
								if("to".equalsIgnoreCase(filterEntry.getKey())) {
									toVal = filterEntry.getValue();
								}
								if("subject".equalsIgnoreCase(filterEntry.getKey())) {
									subject = filterEntry.getValue();
								}
								
							 }
							 if(!StringUtils.isEmpty(fromVal)) {
								 isFromAllowed = fromFilterCheck(message, fromVal);
							 }
							 if(!StringUtils.isEmpty(toVal)) {
								 isToAllowed = toFilterCheck(message, toVal);
							 }

							 if(!StringUtils.isEmpty(subject)) {
								 String[] subjectArr = subject.split(",");
								 List<String> subjList = Arrays.asList(subjectArr);
								 if(!CollectionUtils.isEmpty(subjList)) {
									 for (String subj : subjList) {
										 if(!StringUtils.isEmpty(message.subject) && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
											 isSubjectAllowed = false;
										 	}
										 }
								 }
							 }
						 }
						 boolean isMailAllowed = true;
							if(!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {
								if(!isFromAllowed) {
									isMailAllowed  = false;
								}
							}
							if(!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
								if(!isToAllowed) {
									isMailAllowed  = false;
								}
							}
							if(!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
								if(!isSubjectAllowed) {
									isMailAllowed  = false;
								}
							}
							if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
								if(!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true; 
								}
							}
							
							if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
								if(!isSubjectAllowed && !isToAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true;
								}
							}
							
							if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
								if(!isSubjectAllowed && !isFromAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true;
								}
							}
							
							if(!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
								logger.debug(message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
								if(!isToAllowed && !isFromAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true;
								}
							}
							
							if (!isMailAllowed) {
								continue;
							}
								
							boolean mailAllow = true;
							 if(!isFullBackup) {
								 BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,deviceDestCollection,deviceUUID);
								 if(backUpImageold != null) {
									 BackUpImage imageDeletedold = msUtilDao.getBackupImageForItemIdWOStatus(cloudId, message.id,deviceDestCollection,deviceUUID);
									 logger.debug(imageDeletedold + "....--message-to-track backUpImageold....." + backUpImageold.getSubject());
									 logger.debug(path + "....message-to-track path....." + backUpImageold.getDevicePath());
									 
									 if(imageDeletedold == null || !path.equalsIgnoreCase(backUpImageold.getDevicePath()) || (oneDriveBackupPolicy.isCreateMailLinkEnabled() && !backUpImageold.isMailLinkGenerated())) {
										 mailAllow = true;
									 } else {
										 mailAllow = false;
									 }
								 } else {
									mailAllow = true; 
								 }
							 }
							 // delta responses mark removed messages with "@removed"
							 boolean isDeleted = false;
							 JsonElement jsonElement = message.additionalDataManager().get("@removed");
							 if(jsonElement != null) {
								 isDeleted = true;
							 }
							if(!mailAllow && !isDeleted) {
								continue;
							}
							
							 if(isDeleted) {
								 deletedMessageSet.add(message.id);
							 } else {
								 messageSet.add(message.id);
							 }
					 }
				
					 logger.debug("....after iteraion..." + messageSet.size());
					 int currentFiles = processMessageList(messageSet, deletedMessageSet, deviceUUID, userName, cloudId, oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path,userFound.id, deviceDestCollection, eventHubId, isNewDevice);
					 noOfFiles += currentFiles;
					 
					 if(iMessageDeltaCollectionPage != null && iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
						 msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
					 }
					 
			    	   			if(iMessageDeltaCollectionPage.getNextPage() == null) {
			    	   				messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
			    	   				msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
			    	   				break;
			    	   			}
			    	   			messDeltaLink = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
			    	   			nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
			    	   			String deltaTokenval = getDeltaToken(nextRequestUrl);
			    	   			logger.debug(folderProcessed + "/" + totalFolderCount + "....before calling next page ..." + noOfFiles + "..noofiles...." + deltaTokenval);
			    	   			if(StringUtils.isEmpty(deltaTokenval)) {
			    	   				logger.debug(".....NODELTA...." + messDeltaLink);
			    	   				logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............" + userName + "............ " + j +"..."+ noOfFiles + "/"+totalCount);
			    	   				break;
			    	   			}
			    	   			try {
			    	   				iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
			    	   						.deltaToken(deltaTokenval)
			    	   						.select("id,from,toRecipients,body,subject")
			    	    	   				.get());
			    	   			} catch(ClientException ee) {
			    	   				ee.printStackTrace();
			    	   				boolean crawlCompleted = false;
			    	   				do{
			    	   					try {
			    	   					logger.error(userPrincId + "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..." + ee.getMessage());
			    	   					logger.error(folderProcessed + "/" + totalFolderCount + "...foldersprocessed stacktrace ..." + noOfFiles + "......" + ee.getMessage());
			    	   					try {
											Thread.sleep(10 * 6000);
			    	   					} catch (InterruptedException e2) {}
			    	   					if (StringUtils.isEmpty(messagesDelta)) {
			    	   						
												iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
			    									.select("id,from,toRecipients,body,subject").get());
												crawlCompleted = true;
			    								} else {
			    									final String messageDeltaFinal = messagesDelta;
			    									logger.debug("... old delta... ..." + messagesDelta);
												iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
			    										.deltaToken(messageDeltaFinal)
			    										.select("id,from,toRecipients,body,subject").get());
			    									crawlCompleted = true;
			    								}
			    	   				  } catch(GraphServiceException eee) {
			    	   					 logger.error("...graph exception retry..." + eee.getResponseCode());
			    	 	     		    crawlCompleted = false;
			    	 	     	   }catch(ClientException eee) {
			    	 	     		  logger.error("...Client  exception retry..." + eee.getMessage());
			    	 	     		 crawlCompleted = false;
			    	 	     	  }
			    	   				 } while(crawlCompleted != true);
			    	   				
			    	   				}
			    	   			logger.debug("....end of calling next page ...");
			    			if(iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
			    				nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
			    			}
			    				if(!StringUtils.isEmpty(nextRequestUrl)) {
			    					prevRequestUrl = nextRequestUrl;
			    				}
			    				j++;
			    	     	   if (currentPage2.size() <= 0) {
			    	     		   if(messDeltaLink == null) {
			    	     			   messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
			    	     		   }
			    	     		  msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
			    	     		   break;
			    	     	   }
			    	     	  
			    	     	   isNextPageExistsv = true;
			    	      logger.debug(backupBatch.getId().toString() + "... "+fol.displayName + "...................$$CRAWLSTATUS$$............" + userName + "............ " + j +"..."+ noOfFiles + "/"+totalCount);
			    	  } catch(GraphServiceException e) {
			    		  if (e.getResponseCode() == 401) {
								try {
								Thread.sleep(60 * 2000);
								} catch (InterruptedException e1) {}
			    		  }
			    		  
			    		  logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);
			    		  if(StringUtils.isEmpty(nextRequestUrl)) {
			    			  nextRequestUrl = prevRequestUrl;
			    		  }
			    		  
			    		  logger.debug("....trying after 401...." + emailId +"..." + userName + "...." + folderId);
			    		  if(StringUtils.isEmpty(nextRequestUrl)) {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
									.select("id,from,toRecipients,body,subject").get());
			    		  } else {
			    			  logger.debug("... old delta1... ..." + nextRequestUrl);
			    			  String deltaTokenval = getDeltaToken(nextRequestUrl);
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
			    					.buildRequest(requestOptionsPagination)
								.deltaToken(deltaTokenval)
			    					.select("id,from,toRecipients,body,subject")
			    					.get());

			    		  }
			    		  logger.debug("...token waited11 ..." + nextRequestUrl);
			    	  } catch(ClientException ee) {
			    		  ee.printStackTrace();

			    		  boolean isDeltaquerySucess = false;
			    		  do{
			    			  logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
			    			  logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
			    			  logger.debug("....messDeltaLink... " + messDeltaLink);
			    			  try {
									Thread.sleep(5 * 1000);
									if(StringUtils.isEmpty(nextRequestUrl)) {
										nextRequestUrl = prevRequestUrl;
									}

									if(StringUtils.isEmpty(nextRequestUrl)) {
										logger.debug("...no nextRequestUrl....");
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
												.buildRequest(requestOptionsPagination)
												.select("id,from,toRecipients,body,subject").get());
									} else {
										logger.debug("... old delta1..new. ...");
										String deltaTokenval = getDeltaToken(nextRequestUrl);
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
												.buildRequest(requestOptionsPagination)
												.deltaToken(deltaTokenval)
												.select("id,from,toRecipients,body,subject")
												.get());
									}
									isDeltaquerySucess = true;
								} catch (Exception e) {
									isDeltaquerySucess = false;
								}
			    		  }while(isDeltaquerySucess != true);
			    		  logger.debug("...token waited11 ..." + nextRequestUrl);
			    	  } catch(Exception eee) {
			    		  eee.printStackTrace();
			    		  logger.error("..broken.... " + eee.getMessage());
			    		  isNextPageExistsv = false;
			    	  }
				} while(isNextPageExistsv);
		 }
		 
		 folderMap.forEach((path,itemId)->{
			    logger.debug("path  : " + path + " itemId : " +itemId);
			    FolderFileInfo folderFileInfo = new FolderFileInfo();
			    folderFileInfo.setItemId(itemId);
			    folderFileInfo.setItemPath(path);
			    folderFileInfo.setDeviceUUID(deviceUUID);
			    
			    msUtilDao.saveFolderItem(folderFileInfo);
			});
		
		try {
			logger.debug(".....is contacts enabled in office policy .... " + oneDriveBackupPolicy.isContactsEnabled());
			if(!diffBlukrypt && oneDriveBackupPolicy.isContactsEnabled()) {
			noOfFiles = this.findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
			}
			logger.debug(".....is tasks enabled in office policy .... " + oneDriveBackupPolicy.isTasksEnabled());
			if(!diffBlukrypt && oneDriveBackupPolicy.isTasksEnabled()) {
				noOfFiles = this.findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
			}
			
			logger.debug(userName + "...userNameval....inplacearchive flag.... " + oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
			if(!diffBlukrypt && oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
				noOfFiles = this.handleEWSInPlaceMailArchive(userName, emailId, cloudId, archivelistFolderItems, noOfFiles, deviceUUID, batchId, userFound.id, eventHubId, deviceDestCollection, oneDriveBackupPolicy, isFullBackup, cloud);
			}
			
			if(!diffBlukrypt && oneDriveBackupPolicy.isCalendarEnabled()) {
				logger.debug("...start of calendars....");
				noOfFiles = this.findCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
				logger.debug("...end of calendars....");
			}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("... error trying to crawl contacts and tasks ...." + e.getMessage());
			}
				
		
		if(diffBlukrypt) {
			logger.debug("....diff blukrypt....");
			oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
			msUtilDao.saveBatch(cloudId, batchId, orgPolicyName, oneDriveBackupPolicy.getPolicyName(), eventHubId, oneDriveBackupPolicy.getMsAppBluKrypt());
		} else {
			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
		
			long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
			
			totalFilesCount = totalFilesCount + totalFailedCount;
			backupBatch.setNoOfFiles(totalFilesCount);
			batch.setNoOfFiles(0L);
			batch.setTotalNoOfFiles(""+totalFilesCount);
			backupBatch.setTotalNoOfFiles(""+totalFilesCount);
			
			batch.setStatus(BackupBatch.STATUS.SCANNING.toString());
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
			msUtilDao.updateBatchDetails(cloudId,backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion11..." + backupBatch.getId().toString());
			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion22..." + backupBatch.getId().toString());
			
			this.updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);
			
			logger.debug(folder  + "." + "....folder + file......." + totalFilesCount);
			logger.debug(".....nooffiles....." + totalFilesCount);
		}
		 return deltaToken;
	}

	private void handleDeletedMailsFirst(Map<String, String> folderPathMap, String userPrincId,
			OfficeBackupPolicy oneDriveBackupPolicy, Cloud cloud, Device device, Map<String, String> deltaMap,
			String batchId) {
		String userName = "";
		String deviceUUID = device.getDeviceUUID();
		userName = device.getUserName();
		int deletedTotalCount = 0;
		int deletedfolderProcessed = 0;
		int cloudId = cloud.getCloudId();
		int deletedtotalFolderCount = folderPathMap.size();
		MailFolder fol = null;
		boolean diffBlukrypt = false;
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			deletedfolderProcessed++;
			String folderId = entry.getKey();

			fol = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().byId(folderId).buildRequest().get());

			String parentPath = entry.getValue();
			String actualPath = parentPath;

			if (entry.getValue().contains("/")) {
				String[] parentPatharr = entry.getValue().split("/");
				parentPath = parentPatharr[0];
			}

			boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID, userName,
					cloudId, false, cloud);
			if (!isFileAllowed) {
				continue;
			}

			deletedTotalCount += fol.totalItemCount;
			String nextRequestUrl = "";
			String prevRequestUrl = "";
			String messagesDelta = "";
			MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
			if (deltaMap.get(entry.getValue()) != null) {
				messagesDelta = deltaMap.get(entry.getValue());
				messagesDelta = getDeltaToken(messagesDelta);
			}

			int j = 0;
			List<Option> requestOptionsPagination = new LinkedList<>();
			requestOptionsPagination.add(new HeaderOption("Prefer", "odata.maxpagesize=" + "20"));
			try {
				String messageDeltaFinal = messagesDelta;
				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
							.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
							.select("id,from,toRecipients,body,subject").get());
				} else {
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
							.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
							.deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
					logger.debug("... old delta... ..." + messagesDelta);
				}
			} catch (ClientException ee) {
				logger.debug(folderId + "...fol retry..." + fol.displayName + "..." + fol.id);
				if (!StringUtils.isEmpty(ee.getMessage())
						&& ee.getMessage().contains("SyncStateNotFound") |  ee.getMessage().contains("SyncStateInvalid") ) {
					messagesDelta = "";
				}
				boolean crawlCompleted = false;
				do {
					try {
						if (isBkpStopped(cloudId, batchId)) {
							return;
						}
						logger.error(userPrincId
								+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
								+ ee.getMessage());
						
						logger.error(deletedfolderProcessed+"/"+deletedtotalFolderCount+"...foldersprocessed ..."+ee.getMessage());
						try {
							Thread.sleep(60 * 1000);
						} catch (InterruptedException e1) {
						}
						if (StringUtils.isEmpty(messagesDelta)) {
							iMessageDeltaCollectionPage = retryPolicyFactory
									.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages()
											.delta().buildRequest(requestOptionsPagination)
											.select("id,from,toRecipients,body,subject").get());
							crawlCompleted = true;
						} else {
							String messageDeltaFinal1 = messagesDelta;
							logger.debug("... old delta... ..." + messagesDelta);
							iMessageDeltaCollectionPage = retryPolicyFactory
									.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages()
											.delta().buildRequest().deltaToken(messageDeltaFinal1)
											.select("id,from,toRecipients,body,subject").get());
							crawlCompleted = true;
						}
					} catch (ClientException eee) {
						crawlCompleted = false;
					}
				} while (!crawlCompleted);
			}
			logger.debug("....deltapage..." + iMessageDeltaCollectionPage);

			if (iMessageDeltaCollectionPage == null) {
				continue;
			}

			boolean isNextPageExistsv = false;
			String messDeltaLink = "";
			do {

				try {
					if (isBkpStopped(cloudId, batchId)) {
						return;
					}

					oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
							oneDriveBackupPolicy.getPolicyType());
					if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
						logger.error(PCHelperConstant.getComponentName() +".....wrong agent for backup..." +oneDriveBackupPolicy.getMsAppBluKrypt());
						diffBlukrypt = true;
						break ;
					}
					List<Message> currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();

					String path = fol.displayName;

					if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
						path = folderPathMap.get(fol.id);
					}

					Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

					Set<String> deletedMessageSet = new HashSet<>();
					Set<String> messagesStateMap = new HashSet<>();
					for (Message message : currentPage2) {
						boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;
						String fromVal = "";
						String toVal = "";
						String subject = "";
						if (mailFilterMap != null && mailFilterMap.size() > 0) {
							for (Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()) {
								if ("from".equalsIgnoreCase(filterEntry.getKey())) {
									fromVal = filterEntry.getValue();
								}
								if ("to".equalsIgnoreCase(filterEntry.getKey())) {
									toVal = filterEntry.getValue();
								}
								if ("subject".equalsIgnoreCase(filterEntry.getKey())) {
									subject = filterEntry.getValue();
								}
							}
							if (!StringUtils.isEmpty(fromVal)) {
								isFromAllowed = fromFilterCheck(message, fromVal);
							}
							if (!StringUtils.isEmpty(toVal)) {
								isToAllowed = toFilterCheck(message, toVal);
							}
							if (!StringUtils.isEmpty(subject)) {
								String[] subjectArr = subject.split(",");
								List<String> subjList = Arrays.asList(subjectArr);
								if (!CollectionUtils.isEmpty(subjList)) {
									for (String subj : subjList) {
										if (!StringUtils.isEmpty(message.subject)
												&& isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
											isSubjectAllowed = false;
										}
									}
								}
							}
						}
						boolean isMailAllowed = true;
						if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)
								&& !isFromAllowed) {
							isMailAllowed = false;
						}
						if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)
								&& !isToAllowed) {
							isMailAllowed = false;
						}
						if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)
								&& !isSubjectAllowed) {
							isMailAllowed = false;
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& !StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						// subject and to case
						if ((!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal))) {
							if (!isSubjectAllowed && !isToAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						// subject and from case
						if ((!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal))) {
							if (!isSubjectAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						// to and from condition
						if ((!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject))) {
							logger.debug(message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
							if (!isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}

						if (!isMailAllowed) {
							continue;
						}
						boolean isDeleted = false;
						JsonElement jsonElement = message.additionalDataManager().get("@removed");
						if (jsonElement!=null) {
							isDeleted = true;
						}
						if (isDeleted) {
							deletedMessageSet.add(message.id);
						}
						
					}
					logger.debug("....after iteraion..." + deletedMessageSet.size());
					for (String msgId : deletedMessageSet) {
						logger.debug("..deleted message list .... " + msgId);

						BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, device.getDestCollection(),
								deviceUUID);

						if (backUpImageold != null) {
							logger.debug(backUpImageold.getSubject() + "..deleted message list1 .... " + msgId);
							BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
							msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, device.getDestCollection());
						}
					}
					if (iMessageDeltaCollectionPage.getNextPage() == null) {
						messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						break;
					} else {
						messDeltaLink = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						String deltaTokenval = getDeltaToken(nextRequestUrl);
						logger.debug(deletedfolderProcessed+"/"+deletedtotalFolderCount+"....before calling next page .....noofiles...." + deltaTokenval);
						if (StringUtils.isEmpty(deltaTokenval)) {
							logger.debug(".....NODELTA...." + messDeltaLink);
							logger.debug(fol.displayName
									+ "...................$$CRAWLSTATUS$$" + "............" + userName + "............ " + j
									+ "..." + deletedTotalCount);
							break;
						}
						try {
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
									.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
									.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
						} catch (ClientException ee) {
							ee.printStackTrace();
							boolean crawlCompleted = false;
							do {
								try {
									logger.error(userPrincId
											+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
											+ ee.getMessage());

									try {
										Thread.sleep(60 * 1000);
									} catch (InterruptedException e1) {
									}
									if (StringUtils.isEmpty(messagesDelta)) {
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
												.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
												.select("id,from,toRecipients,body,subject").get());
										crawlCompleted = true;
									} else {
										String messageDeltaFinal1 = messagesDelta;
										logger.debug("... old delta... ..." + messagesDelta);
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
												.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
												.deltaToken(messageDeltaFinal1).select("id,from,toRecipients,body,subject").get());
										crawlCompleted = true;
									}
								} catch (GraphServiceException eee) {
									logger.error("...graph exception retry..." + eee.getResponseCode());
									crawlCompleted = false;
								} catch (ClientException eee) {
									logger.error("...Client  exception retry..." + eee.getMessage());
									crawlCompleted = false;
								}
							} while (!crawlCompleted);
						}

						logger.debug("....end of calling next page ...");
						if(iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {

							nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						}
						if (!StringUtils.isEmpty(nextRequestUrl)) {
							prevRequestUrl = nextRequestUrl;
						}
						j++;

						if (currentPage2.size() > 0) {
							isNextPageExistsv = true;
							logger.debug("... " + fol.displayName
									+ "...................$$CRAWLSTATUS$$" + "............" + userName + "............ " + j
									+ "..." + deletedTotalCount);

						} else {
							if (messDeltaLink == null) {
								messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
							}
							break;
						}
					}

				} catch (GraphServiceException e) {
					if (e.getResponseCode() == 401) {

						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}
					logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);
					if (StringUtils.isEmpty(nextRequestUrl)) {
						nextRequestUrl = prevRequestUrl;
					}
					if (StringUtils.isEmpty(nextRequestUrl)) {
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
								.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
								.select("id,from,toRecipients,body,subject").get());
					} else {
						logger.debug("... old delta1... ..." + nextRequestUrl);
						String deltaTokenval = getDeltaToken(nextRequestUrl);
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
								.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
								.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
					}
					logger.debug("...token waited11 ..." + nextRequestUrl);
					continue;
				}catch(ClientException ee) {
					ee.printStackTrace();
					boolean isDeltaquerySucess = false;
					do {
						logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
						logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
						logger.debug("....messDeltaLink... " + messDeltaLink);
						try {
							Thread.sleep(5000);
							if (StringUtils.isEmpty(nextRequestUrl)) {
								nextRequestUrl = prevRequestUrl;
							}
							if (StringUtils.isEmpty(nextRequestUrl)) {
								logger.debug("...no nextRequestUrl....");
								iMessageDeltaCollectionPage = retryPolicyFactory
										.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
												.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
							} else {
								logger.debug("... old delta1..new. ...");
								String deltaTokenval = getDeltaToken(nextRequestUrl);
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
										.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
										.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
							}
							isDeltaquerySucess = true;

						} catch (Exception e) {
							isDeltaquerySucess = false;
						}
					} while (!isDeltaquerySucess);
					logger.debug("...token waited11 ..." + nextRequestUrl);
				} catch (Exception eee) {
					eee.printStackTrace();
					logger.error("..broken.... " + eee.getMessage());
					isNextPageExistsv = false;
				}
			} while (isNextPageExistsv);
		}
	}
	
	private int findCalendar(String deviceUUID, String userName, int cloudId, boolean isFullBackup,
			int noOfFiles, String batchId, com.microsoft.graph.models.User userFound,
			String deviceDestCollection, String eventHubId) {
		String graphUserId = userFound.id;
		return crawlGraphCalendar(cloudId, graphUserId, userName, isFullBackup, noOfFiles, deviceUUID,
				batchId, eventHubId, deviceDestCollection);
	}
	
	private int crawlGraphCalendar(int cloudId, String userId, String userName, boolean isFullBackup, int noOfFiles, String deviceUUID, String batchId, String eventHubId, String deviceDestCollection) {
		String deltaToken = "";
		logger.debug(isFullBackup + "......calendar for...." + userName);
		if(!isFullBackup)
			deltaToken = msUtilDao.getDeltaLinkForPathAndUser("calendar", userName);
		if(StringUtils.isEmpty(deltaToken)) {
			deltaToken="";
		}
		logger.debug(deltaToken + "......calendar for1...." + userId);
		boolean isNextPageExists = false;
		try {
			OffsetDateTime startDateTime = OffsetDateTime.parse("1990-09-23T00:00:00Z");
			OffsetDateTime now = OffsetDateTime.now();
			OffsetDateTime endDateTime = now.withYear(now.getYear() + 15);
			EventDeltaCollectionPage deltaPage = null;
			do {
			    List<Option> requestOptions = new ArrayList<>();

			    if (!StringUtils.isEmpty(deltaToken)) {
			        QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
			        requestOptions.add(queryOption);

			        // Include the Prefer header
			        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));

			        // Add startDateTime and endDateTime to the request options
			        requestOptions.add(new QueryOption("startDateTime", startDateTime.toString()));
			        requestOptions.add(new QueryOption("endDateTime", endDateTime.toString()));

			        deltaPage = getGraphClient().users(userId).calendarView().delta().buildRequest(requestOptions).get();
			    } else {
			        deltaPage =
			            getGraphClient().users(userId)
			                .calendarView()
			                .delta()
			                .buildRequest(
			                    Arrays.asList(
			                        new QueryOption("startDateTime", startDateTime.toString()),
			                        new QueryOption("endDateTime", endDateTime.toString()),
			                        new HeaderOption("Prefer", "odata.maxpagesize=10")
			                    )
			                )
			                .get();
			    }
				for (Event event : deltaPage.getCurrentPage()) {
					AdditionalDataManager additionalData = event.additionalDataManager();
					boolean eventDeleted = false;
					if (additionalData.containsKey("@removed")) {
						logger.debug(".....event deleted...." + eventDeleted);
						eventDeleted = true;
					}
					// Access and print each key-value pair
					for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
						String key = entry.getKey();
						JsonElement value = entry.getValue();
						logger.debug("Key: " + key + ", Value: " + value.toString());
						if (key.equals("@removed") && value.toString().contains("deleted")) {
							eventDeleted = true;
						}
					}
					if(eventDeleted) {
						logger.debug("....deletedstatus....");
						try {
							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, event.id, deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								logger.debug("....handle deleted calendar case......"+event.id);
								BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
							}
						} catch (Exception e) {
							logger.error(".. error trying to save deleted bkp image...."+e.getMessage());

							continue;

						}
						continue;
					}
					logger.debug(".....event deleted1...." + eventDeleted);
					LocalDateTime localDateTime = LocalDateTime.parse(event.start.dateTime); 
					logger.debug(event.start.dateTime+"....datetime event....."+ event.start.timeZone);
					ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, ZoneId.of(event.start.timeZone));
					DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
					DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM");
					DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");

					String year = zonedDateTime.format(yearFormatter);
					String month = zonedDateTime.format(monthFormatter);
					String day = zonedDateTime.format(dayFormatter);		
					OffsetDateTime offsetDateTime = event.createdDateTime;

				    if(offsetDateTime == null) {
				        continue;
				    }
					DriveFileInfo driveFileInfo = new DriveFileInfo();
					driveFileInfo.setDeviceUUID(deviceUUID);
					driveFileInfo.setBackupBatchId(batchId);
					driveFileInfo.setItemPath("Calendar/"+year+"/"+month+"/"+day);
					driveFileInfo.setItemId(event.id);
					driveFileInfo.setUserName(userName);
					driveFileInfo.setCalendar(true);
					driveFileInfo.setOperation("FILE");
					driveFileInfo.setGraphUserId(userId);
					boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
					if(itemSaved)
					noOfFiles++;

						   
				}
				while (deltaPage.getNextPage() != null) {
					deltaPage = deltaPage.getNextPage().buildRequest().get();
					for (Event event : deltaPage.getCurrentPage()) {
						AdditionalDataManager additionalData = event.additionalDataManager();
						boolean eventDeleted = false;
						if (additionalData.containsKey("@removed")) {
							logger.debug(".....event deleted...." + eventDeleted);
							eventDeleted = true;
						}
						// Access and print each key-value pair
						for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
							String key = entry.getKey();
							JsonElement value = entry.getValue();
							logger.debug("Key: " + key + ", Value: " + value.toString());
							if (key.equals("@removed") && value.toString().contains("deleted")) {
								eventDeleted = true;
							}
						}
						logger.debug(".....event deleted...." + eventDeleted);
						if(eventDeleted) {
							logger.debug("....deletedstatus....");
							try {
								BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, event.id, deviceDestCollection, deviceUUID);
								if (backUpImageold != null) {
									logger.debug("....handle deleted calendar case......"+event.id);
									BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
									msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
								}
							} catch (Exception e) {
								logger.error(".. error trying to save deleted bkp image...."+e.getMessage());

								continue;

							}
							continue;
						}
						OffsetDateTime offsetDateTime = event.createdDateTime;

					    if(offsetDateTime == null) {
					        continue;
					    }
						LocalDateTime localDateTime = LocalDateTime.parse(event.start.dateTime); 
						logger.debug(event.start.dateTime+"....datetime event....."+ event.start.timeZone);
						ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, ZoneId.of(event.start.timeZone));

						DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
						DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM");
						DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");

						String year = zonedDateTime.format(yearFormatter);
						String month = zonedDateTime.format(monthFormatter);
						String day = zonedDateTime.format(dayFormatter);	
						
						DriveFileInfo driveFileInfo = new DriveFileInfo();
						driveFileInfo.setDeviceUUID(deviceUUID);
						driveFileInfo.setBackupBatchId(batchId);
						driveFileInfo.setItemPath("Calendar/"+year+"/"+month+"/"+day);
						driveFileInfo.setItemId(event.id);
						driveFileInfo.setUserName(userName);
						driveFileInfo.setCalendar(true);
						driveFileInfo.setOperation("FILE");
						driveFileInfo.setGraphUserId(userId);
						boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
						if(itemSaved)
						noOfFiles++;

					}
				}
				String nextDeltaLink =  deltaPage.getNextPage() != null ? deltaPage.getNextPage().getRequestUrl() : "";
				deltaToken = deltaPage.deltaLink;
				deltaToken = getDeltaToken(deltaToken);
			    logger.debug(deltaToken + ".calendar...Next Delta Link: " + nextDeltaLink);
				logger.debug("..calendar..getdeltatoken...."+deltaToken);
				EventDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
				msUtilDao.updateDeltaForPathAndUser("calendar", userName, deltaToken);
				if (nextPage == null || deltaToken == null) {
					break;
				}
				if(nextPage != null)
					isNextPageExists = true;
			} while (isNextPageExists);
		} catch (GraphServiceException e) {
		    e.printStackTrace();
		    logger.error("Error occurred: " + e.getMessage());
		}		
		logger.debug("...total calendar... " + noOfFiles);
		msUtilDao.updateEventHubTime(cloudId, eventHubId);	
		return noOfFiles;

	}
	
	private boolean toFilterCheck(Message message, String toVal) {
		boolean isToAllowed = true;
		List<String> toList = new ArrayList<>();
		List<Recipient> toRecipients = message.toRecipients;	
		if(!CollectionUtils.isEmpty(toRecipients)) {
			String[] torecArr = toVal.split(",");
			if (torecArr != null) {
				toList = Arrays.asList(torecArr);
			}
			for (Recipient torec : toRecipients) {
				if (!CollectionUtils.isEmpty(toList)) {
					for (String to : toList) {
						to = to.replace("*", "");
						try {
							if (torec.emailAddress.address.contains(to))
								isToAllowed = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return isToAllowed;
	}
	
	private boolean fromFilterCheck(Message message, String fromVal) {
		boolean isFromAllowed = true;
		
		String[] fromValArr = fromVal.split(",");
		List<String> fromList = new ArrayList<>();
		if (fromValArr != null) {
			fromList = Arrays.asList(fromValArr);
			if (!CollectionUtils.isEmpty(fromList)) {
				for (String from : fromList) {
					from = from.replace("*", "");
					try {
						if (message.from.emailAddress.address.contains(from))
							isFromAllowed = false;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}
		return isFromAllowed;
	}

	/**
	 * Walks the user's mail folders by delta query, applies the policy's mail
	 * filters, hands changed and removed messages on for backup and then
	 * completes the batch.
	 */
	private String handleModifiedMailItems(String deviceUUID, String userName, String emailId, int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, String deltaToken,
			String eventHubId, long batchStartTime, Cloud cloud) {
		Device device = this.deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

		int folder = 0;
		int noOfFiles = 0;

		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String orgPolicyName = oneDriveBackupPolicy.getPolicyName();
		
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug(".....not in scanning...." + batch.getStatus());
			backupBatch.setStatus("STARTED");
			BackupAttempt backupAttempt = this.utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			this.utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

			if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
				addScanningAttempt(cloudId, batchId, backupBatch);
			} 
			backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
		batchId = backupBatch.getId().toString();
		batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

		List<Message> folders = new ArrayList<>();
		Map<String, String> folderMap = new HashMap<>();
		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);

		boolean isNewDevice = false;
		if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			isNewDevice = true;
		}

		int i = 0;

		logger.debug(userName + "......folders.... " + folders.size());
		i = 0;

		String userPrincId = this.getAzureUserId(emailId);
		if (StringUtils.isEmpty(userPrincId)) {
			logger.error(".... user not found ..." + userName);
			return "";
		}
		MailFolderCollectionRequestBuilder mailFolders = retryPolicyFactory
				.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders());
		logger.debug(".. mail folders..." + userName);

		String deltaLink = "";

		MailFolderDeltaCollectionPage deltaPage = null;
		if (isFullBackup) {
			deltaToken = "";
		}

		deltaPage = mailFolders.delta().buildRequest().get();

		boolean isNextPageExists = false;
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<>();
		List<Folder> archivelistFolderItems = new ArrayList<>();

		do {

			mailcurrentPage = deltaPage.getCurrentPage();
			listFolderItems.addAll(mailcurrentPage);
			

			deltaLink = deltaPage.deltaLink();
			if(deltaLink ==  null) {
				deltaLink=deltaPage.getNextPage().getRequestUrl().replaceFirst("https://graph.microsoft.com", "");
			}
		
			deltaToken = getDeltaToken(deltaLink);

			if (deltaPage.getNextPage() != null) {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
			} else {
				break;
			}

			if (mailcurrentPage.size() > 0) {
				isNextPageExists = true;
			} else {
				break;
			}

		} while (isNextPageExists);

		logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());
		logger.debug(userName + "...userNameval....inplacearchive flag.... " + oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());

		if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
		noOfFiles = handleEWSInPlaceMailArchive(userName, emailId, cloudId, archivelistFolderItems, noOfFiles,
				deviceUUID, batchId, userPrincId, eventHubId, deviceDestCollection, oneDriveBackupPolicy, isFullBackup, cloud);
		}
		if (isBkpStopped(cloudId, batchId)) {
			return "";
		}

		List<MailFolder> sublistItems = new ArrayList<>();
		Map<String, String> folderPathMap = new HashMap<>();
		String rootId = getRootFolderId(userPrincId);
		listFolderItems.forEach(fol -> {

			MailFolder folderval = retryPolicyFactory.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
					.mailFolders().byId(fol.parentFolderId).buildRequest().get());
			if (folderval.id.equalsIgnoreCase(rootId)) {
				folderPathMap.put(fol.id, fol.displayName);
			}
			if (fol.childFolderCount > 0) {
				addChildFolders(userPrincId, sublistItems, folderPathMap, fol);
			}

		});
		if (cloud.getMailRecoverableItemsEnabled() == 1) {

			MailFolder mailFolder = retryPolicyFactory.executeWithRetry(() -> this.getGraphClient()
					.users(userPrincId).mailFolders("recoverableitemsdeletions").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Recoverable Items");

			mailFolder = retryPolicyFactory
					.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
							.mailFolders("RecoverableItemsPurges").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Purged Items");

		}

		deltaToken = "";
		Map<String, String> inplaceFolderPathMap = new HashMap<>();
		if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
		String token = this.getEWSToken(cloudId);
		ExchangeService service = this.getAuthenticatedService(token, emailId);		
		inplaceFolderPathMap = this.getInPlaceArchiveFolders(service, emailId);
		}
		removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId, inplaceFolderPathMap);
		Map<String, String> deltaMap = new HashMap<>();

		boolean allTokenDeleted = true;
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {

			logger.debug(isFullBackup + "..." + entry.getValue() + "...all delta paths....." + entry.getValue());
			if (!isFullBackup) {

				deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);

			}

			logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);
			deltaMap.put(entry.getValue(), deltaToken);
			if (!StringUtils.isEmpty(deltaToken)) {
				allTokenDeleted = false;
			}

		}

		if (allTokenDeleted) {
			isFullBackup = true;
			msUtilDao.updateFullBkpforBatch(cloudId, batchId);
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		}
		int totalCount = 0;

		boolean diffBlukrypt = false;

		if (!batch.isFullBackup()) {
		}

		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			oneDriveBackupPolicy = this.userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
					oneDriveBackupPolicy.getPolicyType());
			if (!PCHelperConstant.getComponentName()
					.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
				diffBlukrypt = true;
				continue;
			}

			if (isBkpStopped(cloudId, batchId)) {

				continue;
			}

			logger.debug(entry.getValue() + "..allowedpaths check.. ");
			MailFolder fol = mailFolders.byId(entry.getKey()).buildRequest().get();

			String parentPath = entry.getValue();
			String actualPath = parentPath;
			if (entry.getValue().contains("/")) {
				String[] parentPatharr = entry.getValue().split("/");
				parentPath = parentPatharr[0];
			}
			boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID, userName,
					cloudId, false, cloud);
			logger.debug(entry.getValue() + "..." + isFileAllowed);
			if (!isFileAllowed) {

				logger.debug("...path cannot be allowed... " + fol.displayName);
				continue;
			}

			folderMap.put(fol.displayName, fol.id);
			logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);
			totalCount += fol.totalItemCount;

			logger.debug(".. fol id .. " + entry.getKey());
			MailFolderRequestBuilder byId = null;
			String messagesDelta = "";
			MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
			if (deltaMap.get(entry.getValue()) != null) {
				messagesDelta = deltaMap.get(entry.getValue());
				if (!StringUtils.isEmpty(messagesDelta)
						&& messagesDelta.startsWith("https://graph.microsoft.com")) {
					String serviceRoot = " https://graph.microsoft.com";
					messagesDelta = messagesDelta.replaceFirst(serviceRoot, "");
				}
				messagesDelta = getDeltaToken(messagesDelta);
			}
			LinkedList<Option> requestOptions = new LinkedList<Option>();
			requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));

			try {
				byId = mailFolders.byId(entry.getKey());
								
				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions)
									.select("id,from,toRecipients,body,subject").get());
					
				} else {
					byId = null;
					logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
					String messageDeltaFinal = messagesDelta;
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions).deltaToken(messageDeltaFinal)
									.select("id,from,toRecipients,body,subject").get());
				}
			} catch (GraphServiceException ee) {
				if (ee.getResponseCode() == 401) {
					try {
						Thread.sleep(120000);
					} catch (InterruptedException e) {
					}

					if (StringUtils.isEmpty(messagesDelta)) {
						iMessageDeltaCollectionPage = retryPolicyFactory
								.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
										.mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions)
										.select("id,from,toRecipients,body,subject").get());
					} else {
						byId = null;
						logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
						String messageDeltaFinal = messagesDelta;
						iMessageDeltaCollectionPage = retryPolicyFactory
								.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
										.mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions)
										.deltaToken(messageDeltaFinal)
										.select("id,from,toRecipients,body,subject").get());
					}

				}
				logger.error("...response code ..." + ee.getResponseCode());
			} catch (ClientException ee) {
				logger.error(byId + "...com.microsoft.graph.core.ClientException wait for 20 sec and retry byid ..." + ee.getMessage());
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
				}

				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions)
									.select("id,from,toRecipients,body,subject").get());
				} else {
					byId = null;
					logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
					String messageDeltaFinal = messagesDelta;
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions).deltaToken(messageDeltaFinal)
									.select("id,from,toRecipients,body,subject").get());
				}

			}
			Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

			boolean isNextPageExistsv = false;
			int j = 0;
			String messDeltaLink = "";
			String nextRequestUrl = "";
			List<Message> currentPage2 = null;
			do {
				try {

					if (!PCHelperConstant.getComponentName()
							.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
						logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
						diffBlukrypt = true;
						isNextPageExistsv = false;
						break;
					}

					if (isBkpStopped(cloudId, batchId)) {
						break;
					}
					currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
					if (currentPage2 != null) {
						logger.debug("....files for current page ..." + currentPage2.size());
					} else {
						logger.debug("....files for current page ..nuull...");
					}
					String path = fol.displayName;
					if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
						path = folderPathMap.get(fol.id);
					}
                    Set<String> messageSet = new HashSet<>();
                    Set<String> deletedMessageSet = new HashSet<>();
                    for(Message message:currentPage2) {
                    	boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;
						logger.debug(message.subject + "......message from.21....." );

						String fromVal = "";
						String toVal = "";
						String subject = "";
						if (mailFilterMap != null && mailFilterMap.size() > 0) {
							for (Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()) {
								if ("from".equalsIgnoreCase(filterEntry.getKey())) {
									fromVal = filterEntry.getValue();
								}
								if ("to".equalsIgnoreCase(filterEntry.getKey())) {
									toVal = filterEntry.getValue();
								}
								if ("subject".equalsIgnoreCase(filterEntry.getKey())) {
									subject = filterEntry.getValue();
								}
								
							}
							logger.debug(fromVal + "......mailfilter..latest........." + toVal + "...." + subject);
							if (!StringUtils.isEmpty(fromVal)) {
								isFromAllowed = this.fromFilterCheck(message, fromVal);
							}
							if (!StringUtils.isEmpty(toVal)) {
								isToAllowed = this.toFilterCheck(message, toVal);
							}
							if (!StringUtils.isEmpty(subject)) {
								String[] subjectArr = subject.split(",");
								List<String> subjList = Arrays.asList(subjectArr);
								if (!CollectionUtils.isEmpty(subjList)) {
									for (String subj : subjList) {
										
										logger.debug(message.subject + "....sub..." + subj);
										if (!StringUtils.isEmpty(message.subject)
												&& isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase()))
										{
											isSubjectAllowed = false;
										} 
									}								
								}
							}

						}
						boolean isMailAllowed = true;
						if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)
								&& !isFromAllowed) {
							isMailAllowed = false;
						}
						
						if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)
								&& !isToAllowed) {
							isMailAllowed = false;
						}
						
						
						if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)
								&& !isSubjectAllowed) {
							isMailAllowed = false;
						}
						
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
							if (!isSubjectAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
							logger.debug(message.subject+"...fromto condition...."+ isToAllowed + ".." + isFromAllowed);
							if (!isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}

						}

						if (!isMailAllowed) {
							logger.debug(isFromAllowed + ".." + isToAllowed + ".." + isSubjectAllowed + "...subject.." + message.subject);
							continue;
						}
						boolean mailAllow = true;
						if (!isFullBackup) {
							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,
									deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								if (oneDriveBackupPolicy.isCreateMailLinkEnabled()
										&& !backUpImageold.isMailLinkGenerated()) {
									mailAllow = true;

								} else {
									mailAllow = false;
								}

							} else {
								mailAllow = true;
							}

						}
						boolean isDeleted = false;
						JsonElement jsonElement = message.additionalDataManager().get("@removed");
						if (jsonElement != null) {
							isDeleted = true;
						} 
		
						
						if (mailAllow || isDeleted) {
							if (isDeleted) {
								deletedMessageSet.add(message.id);
							} else {
								messageSet.add(message.id);
							}

						} else {
							continue;
						}  
                    }
					
					
					int currentFiles = processMessageList(messageSet,deletedMessageSet, deviceUUID,  userName,
							 cloudId,  oneDriveBackupPolicy,  isFullBackup,  batchId,
							 folderMap,  i,  path,  userPrincId,  deviceDestCollection,  eventHubId,  isNewDevice);
                    noOfFiles += currentFiles;
					messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
					if(iMessageDeltaCollectionPage!=null && iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
					}
					
					if (iMessageDeltaCollectionPage.getNextPage() == null) {

						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
						break;

					} else {
						iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage()
								.buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
						if(iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
							nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						}

						j++;
					}
					if (currentPage2.size() > 0) {
						isNextPageExistsv = true;
					} else {
						if(messDeltaLink == null) {
							messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						}
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
						break;
					}
					logger.debug(fol.displayName + ".... " + j + "..." + noOfFiles + "/" + totalCount);
				} catch (GraphServiceException e) {
					if (e.getResponseCode() == 401) {
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}
					logger.debug("...token waited ..." + nextRequestUrl);
					byId = this.getMailFolders(cloudId, userName, entry.getKey());
					if (StringUtils.isEmpty(nextRequestUrl)) {
						MailFolderRequestBuilder byIdFinal = byId;
						iMessageDeltaCollectionPage = retryPolicyFactory
								.executeWithRetry(() -> byIdFinal.messages().delta().buildRequest(requestOptions)
										.select("id,from,toRecipients,body,subject").get());
					} else {
						byId = null;
						logger.debug("... old delta1... ..." + messDeltaLink);
					}
					logger.debug("...token waited11 ..." + nextRequestUrl);
				}catch(Exception eee) {
					logger.error("..broken.... " + eee.getMessage());
				}

			} while (isNextPageExistsv);

		}

		if (cloud.getMailRecoverableItemsEnabled() == 1) {

			MailFolder delfolder = retryPolicyFactory
					.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
							.mailFolders("recoverableitemsdeletions").buildRequest().get());

			handleDeletedMails(deviceUUID, userName, emailId, cloudId, deviceDestCollection, mailFolders, delfolder);
		}

		com.microsoft.graph.models.User userFound = null;
		List<Option> requestOptions = new ArrayList<>();

		requestOptions.add(new QueryOption("$filter", "mail eq '" + emailId + "'"));
		UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(
				() -> this.getGraphClient().users().buildRequest(requestOptions).top(1).get());

		for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
			if (emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {

				userFound = userObj;
				break;

			}
		}

		if (userFound == null) {
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(userObj.mail)) {

					userFound = userObj;
					break;

				}
			}
		}
		if (userFound == null) {
			logger.error(".... user not found ..." + userName);
			return "";
		}

		logger.debug(".....is contacts enabled in office policy .... " + oneDriveBackupPolicy.isContactsEnabled());
		if (oneDriveBackupPolicy.isContactsEnabled()) {

			noOfFiles = findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);

		}

		logger.debug(".....is tasks enabled in office policy .... " + oneDriveBackupPolicy.isTasksEnabled());
		if (oneDriveBackupPolicy.isTasksEnabled()) {

			noOfFiles = findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);

		}

		if (oneDriveBackupPolicy.isCalendarEnabled()) {
            logger.debug("...start of calendars....");
			noOfFiles = findCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
			logger.debug("...end of calendars....");
		}

		folderMap.forEach((path1, itemId) -> {
			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path1);
			folderFileInfo.setDeviceUUID(deviceUUID);
			msUtilDao.saveFolderItem(folderFileInfo);
		});

		if (isBkpStopped(cloudId, batchId)) {
			return "";
		}
		if (diffBlukrypt) {
			logger.debug("....diff blukrypt...."+eventHubId);
			oneDriveBackupPolicy = this.userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
					oneDriveBackupPolicy.getPolicyType());
			logger.debug(oneDriveBackupPolicy.getMsAppBluKrypt()+"....diff blukrypt...."+eventHubId);

			msUtilDao.saveBatch(cloudId, batchId, orgPolicyName, oneDriveBackupPolicy.getPolicyName(), eventHubId,
					oneDriveBackupPolicy.getMsAppBluKrypt());
		} else {
			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			backupBatch.setBatchStartTimestamp(batchStartTime);
			long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
			long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
			totalFilesCount += totalFailedCount;
			backupBatch.setNoOfFiles(totalFilesCount);
			batch.setNoOfFiles(0L);
			batch.setTotalNoOfFiles(totalFilesCount + "");
			backupBatch.setTotalNoOfFiles(totalFilesCount + "");
			batch.setStatus(BackupBatch.STATUS.SCANNING.toString());
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
			msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),
					batchStartTime);
			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
			updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

		}

		logger.debug(folder + ".....folder + file......." + noOfFiles);

		logger.debug(".....nooffiles....." + noOfFiles);
		return deltaToken;
	} 
    
   
    private Set<String> getDeletedFolderList(String userName, Map<String, String> folderPathMap) {
        Set<String> deletedFolders = new HashSet<>();
        List<DeltaPath> list = msUtilDao.getAllDeltaLinkUser(userName);
        Set<String> currentFolders = new HashSet<>();
        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
            currentFolders.add(entry.getKey());
        }
        if (!CollectionUtils.isEmpty(list)) {
            for (DeltaPath deltaPath : list) {
                if (!currentFolders.contains(deltaPath.getPath())) {
                    deletedFolders.add(deltaPath.getPath());
                }
            }
        }
        return deletedFolders;
    }
  
   
    private int findContacts(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles, String batchId,

            com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
       
        List<String> contactsList = crawlGraphContacts(cloudId, userFound.id, userName, isFullBackup,deviceDestCollection,deviceUUID);
        for (String contact : contactsList) {
            logger.debug("... contact details ... " + contact);
            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setItemPath("Contacts");
            driveFileInfo.setItemId(contact);
            driveFileInfo.setUserName(userName);
            driveFileInfo.setContact(true);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setGraphUserId(userFound.id);

            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
            if (itemSaved) {
                noOfFiles++;
            }
        }
        msUtilDao.updateEventHubTime(cloudId,eventHubId);
        return noOfFiles;
    }

    
    private int findTasks(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles, String batchId,
            com.microsoft.graph.models.User userFound,  String deviceDestCollection, String eventHubId) {
        List<String> tasksList = crawlGraphTasks(cloudId, userFound.id, userName, isFullBackup,deviceDestCollection,deviceUUID);
        List<String> existingIds = new ArrayList<>();
        Set<String> existingIdsSet = new HashSet<>();
        for (String task : tasksList) {
            logger.debug("... task details1 ... " + task);
            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setItemPath("Tasks");
            driveFileInfo.setItemId(task);
            driveFileInfo.setUserName(userName);
            driveFileInfo.setTasks(true);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setGraphUserId(userFound.id);
            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
            if (itemSaved) {
                noOfFiles++;
            }
        }
        logger.debug(existingIdsSet.size() + "..sss.." + existingIds.size() + "....existingids....");
        msUtilDao.updateEventHubTime(cloudId, eventHubId);
        return noOfFiles;
    }

   
    private void handleDeletedMails(String deviceUUID, String userName, String emailId, int cloudId, String deviceDestCollection, MailFolderCollectionRequestBuilder mailFolders, MailFolder fol) {
        logger.debug("...handle deleted mails...");
        logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);
        MailFolderRequestBuilder byId = null;
        String messagesDelta = msUtilDao.getDeltaLinkForPathAndUser(fol.displayName, userName);
        messagesDelta = getDeltaToken(messagesDelta);
        MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
        LinkedList<Option> requestOptions = new LinkedList<Option>();
        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));

        try {
            byId = mailFolders.byId(fol.id);


            if (StringUtils.isEmpty(messagesDelta)) {
                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

            } else {

                logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
            }

        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 401) {
                // wait for the access token to be renewed before retrying
                try {
                    Thread.sleep(2 * 60 * 1000);
                } catch (InterruptedException e) {

                 }

                if (StringUtils.isEmpty(messagesDelta)) {
                    iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

                } else {

                    logger.debug("... old delta... ..." + messagesDelta);
                    iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
                }

            }
            logger.error("...response code ..." + ee.getResponseCode());

        }
        boolean isNextPageExistsv = false;
        int j = 0;
        String messDeltaLink = "";
        String nextRequestUrl = "";
        List<Message> currentPage2 = null;
        do {

            if (iMessageDeltaCollectionPage != null) {
                try {
                    currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
                    if (currentPage2 != null) {
                        logger.debug("....files for current page delete ..." + currentPage2.size());
                    } else {
                        logger.debug("....files for current page ..nuull...");
                    }
                    for (Message deletedMessage : currentPage2) {
                        try {
                            logger.debug(".....delete file...." + deletedMessage.id);
                            BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedMessage.id, deviceDestCollection, deviceUUID);
                            if (backUpImageold != null) {
                                BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                                msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                            }
                        } catch (Exception e) {
                            logger.error(".... unable to delete..... " + e.getMessage());
                        }

                    }

                    messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

                    if (iMessageDeltaCollectionPage.getNextPage() == null) {
                        msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);

                        break;
                    }
                    iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
                    if (iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
                        nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
                    }

                    j++;
                    if (currentPage2.size() <= 0) {
                        if (messDeltaLink == null) {
                            messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                        }

                        msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
                        break;
                    }
                    isNextPageExistsv = true;

                } catch (GraphServiceException e) {
                    if (e.getResponseCode() == 401) {
                        try {
                            Thread.sleep(2 * 60 * 1000);
                        } catch (InterruptedException e1) {

                        }
                    }
                    logger.debug("...token waited ..." + nextRequestUrl);
                    byId = getMailFolders(cloudId, userName, fol.id);
                    final MailFolderRequestBuilder byIdFinal = byId;
                    if (StringUtils.isEmpty(nextRequestUrl)) {
                    	iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> byIdFinal.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get());
                    } else {

                        logger.debug("... old delta1... ..." + messDeltaLink);
                        final String messageDeltaFinal=messagesDelta;
                        iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> byIdFinal.messages().delta().buildRequest(requestOptions).deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
                    }
                    logger.debug("...token waited11 ..." + nextRequestUrl);
                } catch (Exception eee) {
                    eee.printStackTrace();
                    logger.error("..broken.... " + eee.getMessage());
                }

            }
        } while (isNextPageExistsv);
    }


   
    private int processMessageList(Set<String> messageSet, Set<String> deletedMessageSet, String deviceUUID, String userName, int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String batchId, Map<String, String> folderMap, int i, String mailPath, String graphUserId, String deviceDestCollection, String eventHubId, boolean isNewDevice) {
        List<DriveFileInfo> driveList = new ArrayList<>();
        int noOfFiles = 0;
        for (String msgId : deletedMessageSet) {
            logger.debug("..deleted message list .... " + msgId);
            BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection, deviceUUID);
            if (backUpImageold != null && !isFullBackup) {
                logger.debug(backUpImageold.getSubject() + "..deleted message list1 .... " + msgId);
                BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
            }

        }
        for (String msgId : messageSet) {
            i++;
            String basePath = "";
            boolean isPresent = true;
            BackUpImage backUpImageold = null;
            if (isNewDevice) {
                backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection, deviceUUID);
            }
            if (backUpImageold != null && !isFullBackup) {
                logger.debug(backUpImageold.getSubject() + "..deleted message list2 .... " + msgId);
                BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);

            } else {
                DriveFileInfo driveFileInfo = new DriveFileInfo();
                driveFileInfo.setDeviceUUID(deviceUUID);
                String folderPath = BASE_FOLDER + basePath;
                driveFileInfo.setItemPath(mailPath);

                driveFileInfo.setItemId(msgId);
                driveFileInfo.setFolder(false);
                driveFileInfo.setFilePresent(isPresent);
                driveFileInfo.setOperation("FILE");
                driveFileInfo.setBackupBatchId(batchId);
                driveFileInfo.setMail(true);
                driveFileInfo.setFullBackup(isFullBackup);
                driveFileInfo.setGraphUserId(graphUserId);
                String folderItemId = "";
                if (folderMap.get(folderPath) != null) {
                    folderItemId = folderMap.get(folderPath);
                }
                driveFileInfo.setParentItemId(folderItemId);
                driveFileInfo.setUserName(userName);
                boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                if (itemSaved) {
                    noOfFiles++;
                }

            }
        }
        logger.debug(noOfFiles + ".... before bulk save ...." + driveList.size());
        msUtilDao.updateEventHubTime(cloudId, eventHubId);
        logger.debug(".... after bulk save ....");

        return noOfFiles;
    }

    
    
    private String handleModifiedPolicyItems(List<DriveItem> newItems, List<DriveItem> deletedItems, String deviceUUID,
                                         String userName, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, String eventHubId, long batchStartTime, boolean isFullBackup, boolean emptyToken) {

        int file = 0;
        int folder = 0;
        int noOfFiles = 0;
        int totalSizeToUpload = 0;
        int cloudId = cloud.getCloudId();
        Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
        ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), BackupBatch.STATUS.QUEUED.name());
        String batchId = backupBatch.getId().toString();

        BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
        if (batch == null) {
            logger.debug("....user1...." + userName);
            //instead of queued batch get latest one
            batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
            batchId = batch.getId().toString();
            logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());

            logger.debug(batchId + "....user2 delete batch...." + userName + "...." + batch.getStatus());

            ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
            BeanUtils.copyProperties(backupBatch, odbBackupBatch);
            odbBackupBatch.setId(new ObjectId(batchId));
            backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), odbBackupBatch);
        }
        backupBatch.setStatus("STARTED");
        BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
        if (emptyToken) {
            msUtilDao.updateFullBkpforBatch(cloudId, batchId);
            batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

        }
        if (backupAttempt != null && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {
            backupAttempt.setBatchId(batchId);
            backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
 
            //existing queued batch is already taken now we change it to "SCANNING"
            utilDao.saveBackupAttempt(cloudId, backupAttempt);
            msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
            device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
            if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {

                addScanningAttempt(cloudId, batchId,backupBatch);

            }
            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,0);

        }

        batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
        if (isBkpStopped(cloudId, batchId)) {
            return "";

        }
        for (DriveItem deletedItem : deletedItems) {
            try {
                BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItem.id, deviceDestCollection, deviceUUID);
                if (backUpImageold != null) {
                    BackUpImage latestBkpImage = msUtilDao.getDeletedBkpImageforPathandFile(cloudId, deviceUUID, backUpImageold.getDevicePath(), backUpImageold.getFileName(), deviceDestCollection);

                    if (latestBkpImage == null) {
                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                        msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                    }



                }

            } catch (Exception e) {
                logger.error(".... unable to delete..... " + e.getMessage());
            }

        }

        for (DriveItem driveItem : newItems) {
            logger.debug("...ssitems.val.. " + driveItem);
            boolean isFolder = false;
            if (driveItem.folder != null) {
                isFolder = true;
            }
            String basePath = "";
            boolean isPresent = true;
            String itemName = driveItem.name;
            if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("...rooot vaal so skip...");
                //skip and don't save this as this is root dummy folder
                continue;
            }
            if (driveItem.folder != null) {
                continue;
            }
            if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = parentPath;
                String newPath = parentPath + "/" + driveItem.name;
                logger.debug(parentPath + "..... folder to be added .... " + newPath);
                folder++;
            } else if (driveItem.file != null) {
                file++;
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = parentPath;
            }

            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            driveFileInfo.setItemPath(BASE_FOLDER + basePath);
            driveFileInfo.setItemName(itemName);
            driveFileInfo.setItemId(driveItem.id);
            driveFileInfo.setFolder(isFolder);
            driveFileInfo.setFilePresent(isPresent);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setFullBackup(false);
            if (driveItem.lastModifiedDateTime != null) {
                driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
            } else {
                driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
            }
            logger.debug(itemName+".....filetime..."+driveFileInfo.getO365LastModifiedTime());
            if (driveItem.parentReference != null) {
                driveFileInfo.setParentItemId(driveItem.parentReference.id);
            }

            driveFileInfo.setUserName(userName);
            driveFileInfo.setSize(driveItem.size);
            totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);

            msUtilDao.updateEventHubTime(cloudId, eventHubId);
            if (itemSaved) {
                noOfFiles++;
            }

        }
        backupBatch.setId(new ObjectId(batchId));
        backupBatch.setStatus("COMPLETED");
        backupBatch.setNoOfFiles(noOfFiles);
        backupBatch.setTotalSizeToUpload(totalSizeToUpload);
        long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
        long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
        totalFilesCount = totalFilesCount + totalFailedCount;
        backupBatch.setNoOfFiles(totalFilesCount);
        batch.setNoOfFiles(0L);
        batch.setTotalNoOfFiles("" + totalFilesCount);
        backupBatch.setTotalNoOfFiles("" + totalFilesCount);
        
        logger.debug(oneDriveBackupPolicy.getPolicyName()+"...update batch for completion..."+backupBatch.getId().toString());
        msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
        msUtilDao.updateBkpBatchDetails(cloudId,batch,batchStartTime);
        updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

        logger.debug(folder + ".....folder + file......." + file);
        logger.debug(".....nooffiles....." + noOfFiles);

        return batchId;

    }

	private List<DriveItem> getAllFilesForPolicy(List<DriveItem> currentPage, String deviceUUID, String userName,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, boolean isMail) {
		List<DriveItem> list = new ArrayList<DriveItem>();
		int i = 0;
		for (DriveItem driveItem : currentPage) {
			boolean isFileAllowed = false;
			String basePath = "";
			String itemName = driveItem.name;
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}

			if (driveItem.folder != null) {
				continue;
			} else if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
					&& !driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
				String newPath = parentPath + "/" + driveItem.name;
				logger.debug(parentPath + "..... folder to be added .... " + newPath);
			} else if (driveItem.file != null) {

				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
			}
			if (StringUtils.isEmpty(basePath)) {
				basePath = "";
			}

			isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy, deviceUUID,
					userName, cloudId, isMail);
			i++;
			logger.debug("..processed files......" + i + "/" + currentPage.size());

			if (isFileAllowed) {
				list.add(driveItem);

			} else {
				continue;
			}
		}
		return list;
	}

	private List<DriveItem> getModifiedFolderFiles(int cloudId, String deviceDestCollection, List<DriveItem> folders,
			String deviceUUID, String driveId, String deltaToken) {
		List<DriveItem> listItems = new ArrayList<DriveItem>();
		logger.debug("....iterating getModifiedFolderFiles......");
		for (DriveItem folderItem : folders) {
			try {
				// check whether this is a new or an existing folder based on its item id
				BackUpImage backUpImageold = msUtilDao.getBackupImageFolderForItemIdForModified(cloudId,
						folderItem.id, deviceDestCollection);
				logger.debug(folderItem.name + ".... folder idbaa ss .... " + folderItem.id + "....." + backUpImageold);
				if (backUpImageold != null) {
					String backedUpPath = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
					logger.debug(".... bkp image latest.... " + backUpImageold.getFileName() + "..."
							+ backUpImageold.getDevicePath());
					String parentPath = StringUtils.substringAfterLast(folderItem.parentReference.path, "root:");
					logger.debug("... parentpath ... " + parentPath);
					if (StringUtils.isEmpty(parentPath)) {
						parentPath = "Files/";
					} else {
						parentPath = BASE_FOLDER + parentPath + "/";
					}
					String newPath = parentPath + folderItem.name;

					boolean isPathChanged = !backedUpPath.equals(newPath);
					logger.debug(isPathChanged + "...." + backedUpPath + ".... isPathChanged..." + newPath + "....."
							+ folderItem.name);
					if (isPathChanged) {// it may RENAME, MOVE
										// no need for DELETE as DELTA state also notified that folder is
										// deleted
										// tricky part, if deleted getting from Delta and sended as NEW folder
										// so skipping this folder completly
										// for all the changed folder, iterating all files/folder under and
										// setting PRESENTT to FALSE
										// upload shud happen

						boolean isNextPageExists = false;
						DriveItemRequestBuilder items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(folderItem.id));
						List<Option> requestOptions = new ArrayList<Option>();
						requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
						if (!StringUtils.isEmpty(deltaToken)) {
							requestOptions.add(new QueryOption("token", deltaToken));
						}
						DriveItemCollectionPage iDriveItemCollectionPage = items
								.children().buildRequest(requestOptions).get();

						do {
							logger.debug(folderItem.name + "... before getting items...." + listItems.size());

							List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
							listItems.addAll(currentPage);

							logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
									+ listItems.size());

							DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
							if (currentPage.size() > 0 && nextPage != null) {
								isNextPageExists = true;
								iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
										.buildRequest(requestOptions).get();

							} else {
								// no more page exists
								break;
							}
						} while (isNextPageExists);


						logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());

						// FOR EACH FOLDER, GET LIST OF FILES
						List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
						foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);
						if (!CollectionUtils.isEmpty(foldlistItems)) {
							for (DriveItem driItem : foldlistItems) {
								isNextPageExists = false;
								items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(driItem.id));
								iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();

								do {
									logger.debug("... before getting subfolder items...." + listItems.size());

									List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
									listItems.addAll(currentPage);

									logger.debug(listItems.size() + "... after getting subdfolder items1...." + driItem.id + "..."
											+ driItem.name);

									DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
									if (currentPage.size() > 0 && nextPage != null) {
										isNextPageExists = true;
										iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
												.buildRequest(requestOptions).get();

									} else {
										// no more page exists
										break;
									}
								} while (isNextPageExists);

							}

						}
						
						
						logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());

						// mark all backupimages and under folder preset to FALSE.
						msUtilDao.deleteAllFilesUnderFolder(cloudId, backedUpPath, deviceUUID, deviceDestCollection);
							
					} else {
						logger.debug("... no children foor path");
					}

				} else {

					// new one , folder renamed in source so recived as NEW ITEM for NEW PATH
					// so now again backing up data
					logger.debug(".... no images...." + folderItem.name);

					boolean isNextPageExists = false;
					DriveItemRequestBuilder items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(folderItem.id));
					List<Option> requestOptions = new ArrayList<Option>();
					requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
					if (!StringUtils.isEmpty(deltaToken)) {
						requestOptions.add(new QueryOption("token", deltaToken));
					}
					DriveItemCollectionPage iDriveItemCollectionPage = items
							.children().buildRequest(requestOptions).get();

					do {
						logger.debug(folderItem.name + "... before getting items...." + listItems.size());

						List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
						listItems.addAll(currentPage);

						logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
								+ listItems.size());

						DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
						if (currentPage.size() > 0 && nextPage != null) {
							isNextPageExists = true;
							iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
									.buildRequest(requestOptions).get();

						} else {
							// no more page exists
							break;
						}
					} while (isNextPageExists);

					
					logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());

					// FOR EACH FOLDER, GET LIST OF FILES
					List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
					foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);
					if (!CollectionUtils.isEmpty(foldlistItems)) {
						for (DriveItem driItem : foldlistItems) {
							isNextPageExists = false;
							items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(driItem.id));
							iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();

							do {
								logger.debug("... before getting subfolder items...." + listItems.size());

								List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
								listItems.addAll(currentPage);

								logger.debug(listItems.size() + "... after getting subdfolder items1...." + driItem.id + "..."
										+ driItem.name);

								DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
								if (currentPage.size() > 0 && nextPage != null) {
									isNextPageExists = true;
									iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
											.buildRequest(requestOptions).get();
								} else {
									// no more page exists
									break;
								}
							} while (isNextPageExists);

						}

					}
					logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());
				}

			} catch (Error e) {
				logger.error("... ERRORR...... " + e.getMessage());
			} catch (ClientException gg) {
				logger.error("... ERRORR...... " + gg.getMessage());
			} catch (RuntimeException gg) {
				logger.error("... ERRORR...... " + gg.getMessage());
			} catch (Exception ee) {
				logger.error("... ERRORR...... " + ee.getMessage());
			}
		}
		return listItems;
	}

	private List<DriveItem> getSubfolderItems(int cloudId, String driveId, DriveItem folderItem,
			List<DriveItem> foldlistItems, String deltaToken) {
		boolean isNextPageExists = false;
		DriveItemRequestBuilder items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(folderItem.id));
		List<Option> requestOptions = new ArrayList<Option>();
		requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
		if (!StringUtils.isEmpty(deltaToken)) {
			requestOptions.add(new QueryOption("token", deltaToken));
		}
		DriveItemCollectionPage foldertemCollectionPage = items
				.children().buildRequest(requestOptions).filter("Folder ne null").get();
		if (foldertemCollectionPage != null) {
			do {
				logger.debug(folderItem.name + "... before getting folders...." + foldlistItems.size());

				List<DriveItem> currentPage = foldertemCollectionPage.getCurrentPage();
				foldlistItems.addAll(currentPage);

				if (!CollectionUtils.isEmpty(currentPage)) {

					for (DriveItem driveItem : currentPage) {
						foldlistItems = getSubfolderItems(cloudId, driveId, driveItem, foldlistItems, deltaToken);
					}
				}

				logger.debug(foldlistItems.size() + "... after getting folders...." + folderItem.id + "..."
						+ folderItem.name);

				DriveItemCollectionRequestBuilder nextPage = foldertemCollectionPage.getNextPage();
				if (currentPage.size() > 0 && nextPage != null) {
					isNextPageExists = true;
					foldertemCollectionPage = foldertemCollectionPage.getNextPage().buildRequest(requestOptions)
							.get();
				} else {
					// no more page exists
					isNextPageExists = false;
				}
			} while (isNextPageExists);
		}
		return foldlistItems;
	}

	private BackUpImage convertToBkpImage(String deviceUUID, BackUpImage backUpImageold) {
		BackUpImage backUpImageDeleted = new BackUpImage();
		BeanUtils.copyProperties(backUpImageold, backUpImageDeleted);
		backUpImageDeleted.setId(null);
		long timeMilliSec = System.currentTimeMillis();
		backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());
		backUpImageDeleted.setFileName(backUpImageold.getFileName());
		backUpImageDeleted.setDeviceUUID(deviceUUID);
		backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
		backUpImageDeleted.setFolder(backUpImageold.isFolder());
		backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
		backUpImageDeleted.setPresent(false);
		backUpImageDeleted.setfSPath(backUpImageold.getfSPath());
		backUpImageDeleted.setUserName(backUpImageold.getUserName());
		backUpImageDeleted.setStatus(PCHelperConstant.REVISION_STATUS.DELETED.toString());
		backUpImageDeleted.setLastClientModifiedTime(backUpImageold.getLastClientModifiedTime());
		backUpImageDeleted.setBaseBackup(false);
		backUpImageDeleted.setSize(backUpImageold.getSize());
		backUpImageDeleted.setOdItemId(backUpImageold.getOdItemId());
		backUpImageDeleted.setGatewayName(backUpImageold.getGatewayName());

		backUpImageDeleted.setSubject(backUpImageold.getSubject());
		backUpImageDeleted.setFrom(backUpImageold.getFrom());
		backUpImageDeleted.setBodyContent(backUpImageold.getBodyContent());
		backUpImageDeleted.setBccRecipients(backUpImageold.getBccRecipients());
		backUpImageDeleted.setCcRecipients(backUpImageold.getCcRecipients());
		backUpImageDeleted.setToRecipients(backUpImageold.getToRecipients());
		backUpImageDeleted.setHasAttachments(backUpImageold.isHasAttachments());

		backUpImageDeleted.setTaskSubject(backUpImageold.getTaskSubject());
		backUpImageDeleted.setTaskStartDate(backUpImageold.getTaskStartDate());
		backUpImageDeleted.setTaskReminderTime(backUpImageold.getTaskReminderTime());
		backUpImageDeleted.setTaskDueDate(backUpImageold.getTaskDueDate());

		backUpImageDeleted.setContactMobile(backUpImageold.getContactMobile());
		backUpImageDeleted.setContactAddrStreet(backUpImageold.getContactAddrStreet());
		backUpImageDeleted.setContactAddrCity(backUpImageold.getContactAddrCity());
		backUpImageDeleted.setContactAddrState(backUpImageold.getContactAddrState());
		backUpImageDeleted.setContactAddrCountry(backUpImageold.getContactAddrCountry());
		backUpImageDeleted.setContactAddrPostalCode(backUpImageold.getContactAddrPostalCode());
		backUpImageDeleted.setChunkFiles(backUpImageold.getChunkFiles());

		boolean isMail = false;
		if (backUpImageold.isMail()) {
			isMail = true;
			backUpImageDeleted.setEwsId(backUpImageold.getEwsId());
		}
		backUpImageDeleted.setMail(isMail);
		return backUpImageDeleted;
	}

	public boolean handleElement(String path, String fileName, Long fileSize,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId,
			boolean isMail) {

		boolean allow = false;
		path = path.toLowerCase();
		fileName = fileName.toLowerCase();

		if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
			logger.debug("...allow all .. becoz legal hold enabled ...");
			return true;
		}
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<>();
		}
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);
		if (!allow) {
			return allow;
		}
		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

		allow = checkForPathNotExcluded(path, path, excludedFolders);
		if (!allow) {
			logger.error("... file not under excluded path..." + path);
			return allow;
		}

		// check for inclusion filter
		allow = checkForExtensions(fileName, oneDriveBackupPolicy.getInclusionFilter(),
				oneDriveBackupPolicy.getFilterType());
		if (!allow) {
			logger.error("... file not allowed becoz of extension..." + fileName);
			return allow;

		}

		// chk for size, not to upload larger files
		if (!isMail) {
			boolean skipFileBasedonSize = checkFileSize(fileSize,
					Long.parseLong(oneDriveBackupPolicy.getMaxFileSize()));
			if (skipFileBasedonSize) {
				logger.error(".. file size is bigger for onedrive..." + fileSize + "....."
						+ oneDriveBackupPolicy.getMaxFileSize());
				return false;

			}
		}

		return allow;
	}

	public boolean handleMailElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId,
			boolean inplaceArchive, Cloud cloud) {

		boolean allow = false;
		path = path.toLowerCase();
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<>();
		}
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, inplaceArchive, cloud);
		if (!allow) {
			return allow;
		}
		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

		allow = checkForPathNotExcluded(actualPath, actualPath, excludedFolders);
		if (!allow) {
			return allow;
		}
		return allow;
	}

	public boolean handleFolderElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId, Cloud cloud) {

		boolean allow = false;
		path = path.toLowerCase();

		if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
			logger.debug("...allow all .. becoz legal hold enabled ...");
			return true;
		}
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<>();
		}
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, false, cloud);
		if (!allow) {
			return allow;
		}
		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

		allow = checkForPathNotExcluded(actualPath, path, excludedFolders);
		if (!allow) {
			return allow;
		}
		return allow;
	}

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
			long fileSizeinBytes = fileSize;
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
				// actualPath starts with "/" here (updatePath)
				if (actualPath.startsWith("/recoverable items") || actualPath.startsWith("/purged items")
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
				mailFolders.delta().buildRequest().get();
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
	
	

	public MailFolderRequestBuilder getMailFolders(int cloudId, final String userName, String folderId) {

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
		return mailFolders.byId(folderId);

	}

	public static synchronized String getEWSAccesToken(EWSAppSetting ewsAppSetting) {
		logger.debug("getEWSAccesToken....");
		String accessToken = "";
		AuthenticationResult result = null;
		try {

			long currentTimeMillis = System.currentTimeMillis();
			final ExecutorService es = Executors.newFixedThreadPool(2);

			final AuthenticationContext context = new AuthenticationContext(
					AUTHORITY + ewsAppSetting.getTenantId(), false, es);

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

			Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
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
			service.setUrl(new URI(EWS_URL));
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

	private DriveRequestBuilder getDrive(int cloudId, String driveId) {
		DriveRequestBuilder drives = null;
		try {
			
			drives = retryPolicyFactory
					.executeWithRetry(() -> getGraphClient().drives(driveId));
		} catch (GraphServiceException ee) {
			logger.error(ee.getMessage() + "... error in getting drives ...." + driveId + "...error code..."
					+ ee.getResponseCode());

		} catch (Error ee) {
			logger.error(ee.getMessage() + "... error in getting drives ...." + driveId);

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
	private void updateInterruptedStatusForPgOverLoadLimit(int cloudId, OfficeBackupPolicy policy,
			ODBBackupBatch backupBatch, BackupBatch batch) {
		long pgOverloadLimit = PCHelperConstant.getPGOverloadLimit();
		logger.debug(" ...updateInterruptedStatusForPgOverLoadLimit... " + pgOverloadLimit);
		if (pgOverloadLimit <= 0) {
			msUtilDao.updateDeferedBatchStatusInOdServer(backupBatch.getId(), policy.getPolicyName());
			updateBatchAndOverview(cloudId, backupBatch.getId(), INTERRUPTED_STATUS, backupBatch.getDeviceUUID(),
					1996);
			updateBatchAttempt(cloudId, batch, false, false, true, false);
		}

	}

	private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID,
			int errorCode) {
		// Update the batch
		utilDao.updateBackBatch(cloudId, backupBatchId, status, errorCode);

		Device device = utilDao.getDeviceInfoByUUID(cloudId, deviceUUID);

		BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, backupBatchId.toString());

		updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, backupBatch,
				errorCode);
	}

	private void updateBatchAttempt(int cloudId, BackupBatch batch, boolean isFirstAttempt, boolean startOp,
			boolean overLoad, boolean licenseExpired) {
		try {

			BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, batch.getId().toString());

			if (backupBatch != null) {

				logger.debug(
						isFirstAttempt + "........updateBatchAttempt.status........" + backupBatch.getStatus());

				if (isFirstAttempt) {
					BackupAttempt attempt = new BackupAttempt();
					BeanUtils.copyProperties(backupBatch, attempt);
					attempt.setBatchId(backupBatch.getId().toString());
					attempt.setId(null);
					attempt.setErrorCode(0 + "");
					utilDao.saveBackupAttempt(cloudId, attempt);
				} else {

					if (!overLoad && !licenseExpired) {

						if (!backupBatch.getStatus().equals("STARTED")) {

							BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId,
									backupBatch.getId().toString());

							logger.debug(backupBatch.getErrorCode() + ".........attempt vla........" + bkpAttempt);

							if (bkpAttempt != null) {

								if (bkpAttempt.getStatus().equalsIgnoreCase("SCANNING")) {

									bkpAttempt.setErrorCode("0");
								} else {
									bkpAttempt.setErrorCode(backupBatch.getErrorCode());
								}
								bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
								bkpAttempt.setStatus(backupBatch.getStatus());
								bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
								bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
								bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
								utilDao.saveBackupAttempt(cloudId, bkpAttempt);
							}

							if (bkpAttempt != null && startOp
									&& bkpAttempt.getStatus().equalsIgnoreCase("STARTED")) {

								logger.debug("...update code ..." + backupBatch.getErrorCode());
								utilDao.updateAttemptForRestart(cloudId, bkpAttempt.getId(), backupBatch.getErrorCode());
							}
						} else {

							BackupAttempt attempt = utilDao.getLastBackupAttemptById(cloudId,
									backupBatch.getId().toString());
							logger.debug(startOp + "..." + (attempt != null ? attempt.getStatus() : null)
									+ ".........attempt..new logic......" + attempt);
							if (attempt != null) {

								BackupAttempt lastBkpAttempt = new BackupAttempt();
								BeanUtils.copyProperties(backupBatch, lastBkpAttempt);
								lastBkpAttempt.setBatchStartTimestamp(System.currentTimeMillis());
								lastBkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
								lastBkpAttempt.setNoOfFiles(0l);
								lastBkpAttempt.setTotalNoOfFiles(0l);
								lastBkpAttempt.setBatchId(backupBatch.getId().toString());
								lastBkpAttempt.setId(null);
								String currentUploadedFilesStatus = "";
								int uploadedFiles = 0;
								int updatedUploadedFiles = 0;

								if (StringUtils.isEmpty(lastBkpAttempt.getUploadedFiles())) {

									currentUploadedFilesStatus = uploadedFiles + "/" + lastBkpAttempt.getTotalNoOfFiles();
								} else {
									String[] parts = backupBatch.getUploadedFiles().split("/");
									try {
										Integer prevBkpFiles = Integer.parseInt(parts[0]);
										if (prevBkpFiles != null) {
											updatedUploadedFiles = uploadedFiles + prevBkpFiles;
										}
										currentUploadedFilesStatus = updatedUploadedFiles + "/"
												+ lastBkpAttempt.getTotalNoOfFiles();
									} catch (Exception e) {
										logger.trace("Exception  :" + e);
										logger.error("Exception  :" + e.getMessage());
									}

								}
								logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
								logger.debug(lastBkpAttempt.getId()  + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
								lastBkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
								lastBkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
								lastBkpAttempt.setStatus(backupBatch.getStatus());
								utilDao.saveBackupAttempt(cloudId, lastBkpAttempt);

							}

							if (attempt != null && startOp
									&& attempt.getStatus().equalsIgnoreCase("STARTED")) {
								
								utilDao.updateAttemptForRestart(cloudId, attempt.getId(), backupBatch.getErrorCode());
							}
						}

					} else {
						BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId,
								backupBatch.getId().toString());
						logger.debug(backupBatch.getErrorCode() + "........overLoad........" + bkpAttempt);

						if (bkpAttempt != null && (("SCANNING").equalsIgnoreCase(bkpAttempt.getStatus())
								|| INTERRUPTED_STATUS.equalsIgnoreCase(bkpAttempt.getStatus()))) {
							logger.debug("....stats Type..." + bkpAttempt.getStatus());
							bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
							BackupAttempt attempt = new BackupAttempt();
							BeanUtils.copyProperties(backupBatch, attempt);
							attempt.setBatchId(backupBatch.getId().toString());
							attempt.setId(null);
							attempt.setBatchStartTimestamp(System.currentTimeMillis());
							attempt.setErrorCode("1996");
							attempt.setStatus(INTERRUPTED_STATUS);
							attempt.setBatchEndTimestamp(System.currentTimeMillis());
							attempt.setNoOfFiles(0l);
							attempt.setTotalNoOfFiles(0l);
							String currentUploadedFilesStatus = "";
							int uploadedFiles = 0;
							int updatedUploadedFiles = 0;

							if (StringUtils.isEmpty(attempt.getUploadedFiles())) {

								currentUploadedFilesStatus = uploadedFiles + "/" + attempt.getTotalNoOfFiles();
							} else {
								String[] parts = backupBatch.getUploadedFiles().split("/");
								try {
									Integer prevBkpFiles = Integer.parseInt(parts[0]);
									if (prevBkpFiles != null) {
										updatedUploadedFiles = uploadedFiles + prevBkpFiles;
									}
									currentUploadedFilesStatus = updatedUploadedFiles + "/" + attempt.getTotalNoOfFiles();
								} catch (Exception e) {
									logger.trace("Exception  :" + e);
									logger.error("Exception  :" + e.getMessage());
								}

							}
							logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
							logger.debug(attempt.getId()  + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
							attempt.setUploadedFiles(backupBatch.getUploadedFiles());
							attempt.setUploadedSize(backupBatch.getUploadedSize());
							attempt.setStatus(backupBatch.getStatus());
							utilDao.saveBackupAttempt(cloudId, attempt);
							logger.debug("....SCANNING Type completed...");

						} else if (bkpAttempt != null) {

							logger.debug(backupBatch.getUploadedFiles() + "........overLoad.attempt......." + bkpAttempt.getUploadedSize());

							if (licenseExpired) {
								bkpAttempt.setErrorCode("1501");
							} else {
								if ("PAUSED".equalsIgnoreCase(backupBatch.getStatus())) {
									bkpAttempt.setErrorCode(backupBatch.getErrorCode());
								} else {
									bkpAttempt.setErrorCode("1996");
								}
							}
							bkpAttempt.setUploadedSize(bkpAttempt.getUploadedSize());
							bkpAttempt.setStatus(INTERRUPTED_STATUS);
							bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
							bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
							utilDao.saveBackupAttempt(cloudId, bkpAttempt);
						}
					}

				}

			} else {
				logger.debug("...else attempt..... ");
			}
		} catch (Exception e) {
			logger.trace("Error failed to save BackupAttempt ..." + e);
			logger.error("Error failed to save BackupAttempt ..." + e);
		}
	}
	

	private String findSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String siteId, String productType,
			Cloud cloud) {

		logger.debug(siteId + "... before drive..." + deviceUUID);

		List<String> listIds = new ArrayList<String>();
		String siteName = "";

		List<String> existListId = new ArrayList<String>();
		Map<String, String> listMap = new HashMap<String, String>();
		try {

			Site site = null;

			try {
				
				site = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).buildRequest().get());
			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error("..error..." + e.getMessage());
				logger.debug("..site not availabe latest ...." + e.getResponseCode());

				if (e.getResponseCode() == 404) {
					AuditHistory audit = new AuditHistory();

					audit.setAction(" blocked the SharePoint Online site " + userName
							+ "  - unable to find the SharePoint site ");
					audit.setActionByUserName("AUTO");
					audit.setTimestamp(System.currentTimeMillis());
					audit.setActionType(14);
					saveStatisticToDatabase(cloudId, audit);

					Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
					deviceDao.blockUnblockDevice(cloudId, siteName, device, true);

					createBatchForFailedSP(cloudId, deviceUUID, userName, spPolicy);
				}
			} catch (Exception e) {

				logger.error("..error..." + e.getMessage());
				logger.debug("..site not availabe ....");

			}

			if (isBkpStopped(cloudId, batchId)) {
				return "";
			}
			siteName = site.displayName;

			logger.debug(site.displayName + "... before site..." + site.name);
			existListId = msUtilDao.getListIdsForSiteId(siteId);
			ListCollectionPage listCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists().buildRequest().get());

			List<com.microsoft.graph.models.List> currentListPageVal = null;
			ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();

			do {

				currentListPageVal = listCollectionPage.getCurrentPage();

				for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

					if ("documentLibrary".equals(list.list.template)) {

						listIds.add(list.id);
						listMap.put(list.id, list.name);

						logger.debug(list.name + "....list.." + list.displayName + ".." + list.id);
						existListId.remove(list.id);
					}
				}

				nextListPage = listCollectionPage.getNextPage();

				if (nextListPage != null) {

					listCollectionPage = nextListPage.buildRequest().get();
				}
			} while (StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0 && nextListPage != null
					&& listCollectionPage != null && nextListPage != null);

		} catch (Exception e) {
			logger.error("..error..." + e.getMessage());
		}

		listIds.addAll(existListId);

		List<SiteDeltaPath> siteDpLists = msUtilDao.getDeltaTokenForSite(siteId);

		if (CollectionUtils.isEmpty(siteDpLists)) {
			isFullBackup = true;

			if (isFullBackup) {
				msUtilDao.updateFullBkpforBatch(cloudId, batchId);
			}
		}
		for (String listId : listIds) {

			if (isBkpStopped(cloudId, batchId)) {
				return "";
			}
			String siteListName = siteName + "/" + listMap.get(listId);

			siteListName = listMap.get(listId);

			SiteDeltaPath deltaPath = msUtilDao.getDeltaTokenForSiteAndList(siteId, listId);
			deltaToken = "";
			if (!isFullBackup) {

				if (deltaPath != null) {
					logger.debug("...delta tokennnnnn...." + deltaPath.getDeltaToken());
					deltaToken = deltaPath.getDeltaToken();
					
					if(StringUtils.isEmpty(siteListName))
					{
						siteListName = deltaPath.getSiteName();
					}
				}

			} else {
				deltaToken = "";
			}

			try {

				logger.debug(siteListName + "....." + siteId + "...listtoken..." + listId + "...." + deltaToken);
				logger.debug(
						isFullBackup + "....." + siteListName + "...listitera..." + listId + "...." + deltaToken);
				deltaToken = getSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName,
						productType, cloud);

			} catch (GraphServiceException ee) {

				logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
				try {
					Thread.sleep(120000L);
				} catch (InterruptedException e) {
				}
				logger.debug(" graph service exception found so retry ..... ");
				deltaToken = getSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName,
						productType, cloud);
			} catch (Exception ee) {
				logger.debug(" od files exception found so retry ..... ");
				deltaToken = getSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName,
						productType, cloud);

			}

			msUtilDao.updateDeltaTokenForSiteAndList(siteId, listId, deltaToken, siteListName);

		}
		return deltaToken;

	}

	/**
	 * Reads the SharePoint list drive through delta pages, hands each page to
	 * handleItemsForSP and stores the delta token after every page.
	 *
	 * @return the last delta token, "" when the list is gone or the backup was
	 *         stopped, or "DIFF-BLUKRYPT" when another agent owns the policy
	 */
	private String getSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, ODBBackupBatch backupBatch,
			String batchId, String eventHubId, String siteId, String listId, String siteName, String productType, Cloud cloud) {

		LinkedList<Option> requestOptions = null;
		String deltaLink = "";
		DriveItemDeltaCollectionPage deltaPage = null;

		logger.debug("... getSPFiles..." + userName);
		
		try {

			if (!StringUtils.isEmpty(deltaToken)) {
				logger.debug("...inside delta...." + deltaToken);

				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

				driveItemDeltaParameterSet.token = deltaToken;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root()
						.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build()).buildRequest()
						.get());
			} else {
				logger.debug("...empty delta...." + deltaToken);
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest()
						.get());
				logger.debug("...after empty delta...." + deltaToken);
			}
		} catch (Error e) {
			logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..."+siteName);
		} catch (GraphServiceException e) {
			logger.debug("...graph response code...." + e.getResponseCode());
			logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... "
					+ userName + "...devuuid.." + siteName + "...list..."+listId);
			if(e.getResponseCode()==404) {
				// the list no longer exists: move its backup records and all children to the deleted collection
				logger.debug("....unable to get list... we have to delete..." + listId);
				logger.debug("...graph response code...." + siteName + "..." + deviceUUID + "...."
						+ deviceDestCollection);
				try {
					BackUpImage backUpImageold = msUtilDao.getBackupImageFolder(cloudId, siteName, "",
							deviceDestCollection, deviceUUID);
					if (backUpImageold != null) {
						logger.debug("..deleted lst...." + backUpImageold.getId().toString());
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
						String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
						if (StringUtils.isEmpty(backUpImageold.getDevicePath())) {
							newPathVal = backUpImageold.getFileName();
						}
						String newDevPath = newPathVal;
						logger.debug("..deleted lst child path...." + newPathVal);
						List<BackUpImage> children = msUtilDao.getChildrenByFolder(cloudId, newPathVal,
								backUpImageold.getDeviceUUID(), deviceDestCollection);
						if (!CollectionUtils.isEmpty(children)) {
							children.forEach(image -> {
								logger.debug("..... deleting child images.... " + image.getDevicePath() + ".."
										+ image.getFileName());
								BackUpImage deletedBkpImageChild = convertToBkpImage(image.getDeviceUUID(), image);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImageChild, deviceDestCollection);
								if (image.isFolder()) {
									List<BackUpImage> subChildreFolders = msUtilDao.getALLSubChildrenByFolder(cloudId,
											newDevPath, backUpImageold.getDeviceUUID(), deviceDestCollection);
									if (!CollectionUtils.isEmpty(subChildreFolders)) {
										subChildreFolders.forEach(subimage -> {
											logger.debug("..... deleting child images sub.... "
													+ subimage.getDevicePath() + ".." + subimage.getFileName());
											BackUpImage deletedSubBkpImageChild = convertToBkpImage(subimage.getDeviceUUID(),
													subimage);
											msUtilDao.saveDeletedBackupImage(cloudId, deletedSubBkpImageChild,
													deviceDestCollection);
										});
									}
								}
							});
						}
					}
				} catch (Exception e1) {
					logger.error(".. error trying to save deleted bkp image...." + e1.getMessage());
				}
				msUtilDao.deleteDeltaTokenForSiteAndList(siteId,listId);
				logger.debug(siteId + "...deleted site.. so return..." + listId);
				return "";
			}
			if(e.getResponseCode()==403) {
				logger.debug("403...check for permisiion for user ..."+userName);
				return deltaToken;
			}
			if (e.getResponseCode() == 410) {
				logger.debug("...token is out of sync .. so empty delta....");
				deltaToken = "";
				isFullBackup = true;
			}
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e1) {
			}
			logger.debug(deviceUUID + "... retry for site ...");
			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions).get());
			} else {
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest().get());
			}
		} catch (Exception e) {
			logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {
			}
			logger.debug("... retry for site...");
			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions).get());
			} else {
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest().get());
			}
		}
		logger.debug("... after deltapage..." + deltaPage);

		boolean isNextPageExists = false;
		List<DriveItem> currentPage = null;
		int i = 0;
		int totalFiles=0;
		do {
			if(isBkpStopped(cloudId, batchId)) {
				return "";
			}
			spPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, spPolicy.getPolicyType());
			if (!PCHelperConstant.getComponentName().equalsIgnoreCase(spPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + spPolicy.getMsAppBluKrypt());
				return "DIFF-BLUKRYPT";
			}

			currentPage = deltaPage.getCurrentPage();
			logger.debug("... after currentpage...");

			List<DriveItem> newList = new ArrayList<DriveItem>();
			newList.addAll(currentPage);
			int  noOfFiles = handleItemsForSP(newList, deviceUUID, userName, cloudId, spPolicy, isFullBackup,
					deviceDestCollection, false, backupBatch, batchId,eventHubId,siteId,listId,siteName,productType, cloud);
			logger.debug(i + "... itempage size... " + currentPage.size());
			totalFiles=totalFiles + noOfFiles;
			logger.debug(noOfFiles+"...total files processedd...."+totalFiles);
			deltaLink = deltaPage.deltaLink();
			DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage
					.getNextPage();
			logger.debug("....before deltalink.... " + deltaLink);

			if (deltaLink == null) {
				logger.error("... delta link is null... " + nextPage.getRequestUrl());
				String serviceRoot = " https://graph.microsoft.com";
				deltaLink = deltaPage.getNextPage().getRequestUrl()
						.replaceFirst(serviceRoot, "");
			}
			logger.debug("....after deltalink.... " + deltaLink);

			deltaToken = getDeltaToken(deltaLink);
			logger.debug("...token...val..." + deltaToken);
			DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

			driveItemDeltaParameterSet.token = deltaToken;
			deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root()
					.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build()).buildRequest()
					.get());
			logger.debug("... after currentpage deltaToken...");
			i++;

			if (currentPage.size() > 0 && nextPage != null) {
				isNextPageExists = true;
				msUtilDao.updateDeltaTokenForSiteAndList(siteId,listId,deltaToken,siteName);
			} else {
				isNextPageExists = false;
				break;
			}
		} while (isNextPageExists);

		return deltaToken;
	}

    private int handleItemsForSP(List<DriveItem> currentPage, String deviceUUID, String userName,
                                        int cloudId, OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
                                        ODBBackupBatch backupBatch, String batchId, String eventHubId, String siteId, String listId, String siteName, String productType, Cloud cloud) {
        int file = 0;
        int folder = 0;
        int noOfFiles = 0;
        int totalSizeToUpload = 0;
        List<DriveItem> folders = new ArrayList<>();
        Map<String, String> folderMap = new HashMap<>();
        for (DriveItem driveItem : currentPage) {
            Deleted deleted = driveItem.deleted;
            if (deleted != null) {
                continue;
            }
            if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("...rooot vaal so skip...");
                continue;
            }
            if (driveItem.folder != null) {
                String basePath = "";
                String itemName = driveItem.name;
                if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
                    String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                    basePath = parentPath;
                    String newPath = parentPath + "/" + driveItem.name;
                    String folderPathVal = siteName + newPath;
                    folder++;
                    folderMap.put(folderPathVal, driveItem.id);
                }
                if (!isFullBackup) {
                    boolean allow = handleSPFolderElement(basePath, basePath, spPolicy, deviceUUID, userName, cloudId, cloud);
                    if (allow) {
                        logger.debug("... folder allowed.... " + basePath + "..." + allow);
                        folders.add(driveItem);
                    }
                }
            }
        }
        int i = 0;
        logger.debug("......folders.... " + folders.size());
        logger.debug("... files to process... " + currentPage.size());
        boolean isLinkPolicyEnabled = false;
        if (spPolicy != null && spPolicy.isCreateLinkEnabled()) {
            isLinkPolicyEnabled = true;
        }
        i = 0;
        for (DriveItem driveItem : currentPage) {
            i++;
            logger.debug(i + "/" + currentPage.size() + "...items... " + driveItem.id);
            boolean isFolder = false;
            if (driveItem.folder != null) {
                isFolder = true;
            }
            String basePath = "";
            boolean isPresent = true;
            String itemName = driveItem.name;
            Deleted deleted = driveItem.deleted;
            if (deleted != null) {
                logger.debug(isLinkPolicyEnabled + "....handle deleted files case......" + driveItem.id);
                try {
                    String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                    basePath = siteName + "/" + parentPath;
                    BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id, basePath,
                            deviceDestCollection, deviceUUID);
                    logger.debug(backUpImageold + "...deleted file...."
                            + (backUpImageold != null && backUpImageold.isLinkGenerated()));
                    if (backUpImageold != null && !backUpImageold.isLinkGenerated()) {
                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                        msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                    }
                    if (backUpImageold != null && isLinkPolicyEnabled) {
                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                        msUtilDao.checkAndDeleteCPFile(cloudId, driveItem.id, deviceUUID, productType, deletedBkpImage,
                                deviceDestCollection);
                    }
                } catch (Exception e) {
                    logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
                }
                continue;
            }
            if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("...rooot vaal so skip...");
                continue;
            }
            if (driveItem.folder != null) {
                continue;
            }
            if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
                    && !driveItem.name.equalsIgnoreCase("root")) {
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = parentPath;
                String newPath = parentPath + "/" + driveItem.name;
                folder++;
            } else if (driveItem.file != null) {
                file++;
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = siteName + "/" + parentPath;
            }
            if (StringUtils.isEmpty(basePath)) {
                basePath = "";
            }
            boolean isFileAllowed = handleSPElement(basePath, itemName, driveItem.size, spPolicy, deviceUUID, userName,
                    cloudId, isMail);
            // link files created by the backup application itself are skipped
            if (!itemName.endsWith(".url") || driveItem.lastModifiedBy == null
                    || driveItem.lastModifiedBy.application == null
                    || driveItem.lastModifiedBy.application.displayName == null
                    || !driveItem.lastModifiedBy.application.displayName.contains("Parablu Inc")) {
                if (!isFileAllowed) {
                    logger.debug("...file cannot be allowed... " + itemName);
                } else {
                    boolean backupAllVersions = spPolicy.isBackupAllVersions();
                    int driveItemSize = driveItem.size.intValue();
                    if (backupAllVersions) {
                        int maxVersions = spPolicy.getCrawlVersions();
                        logger.debug(maxVersions + "..crawlversions....." + driveItem.name + "......" + driveItem.id + "..."
                                + driveItem.deleted + "...site and list....." + siteId + "..." + listId);
                        DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().sites(siteId)
                                .lists(listId).drive().items(driveItem.id).versions()
                                .buildRequest(Arrays.asList(new QueryOption[] {
                                        new QueryOption("$top", maxVersions) }))
                                .get();
                        ListItemVersionCollectionPage listItemVersionCollectionPage = getGraphClient().sites(siteId)
                                .lists(listId).drive().items(driveItem.id).listItem().versions()
                                .buildRequest(Arrays.asList(new QueryOption[] {
                                        new QueryOption("$top", maxVersions) }))
                                .get();
                        List<String> versionIdList = new ArrayList<>();
                        Map<String, Long> versionDateMap = new HashMap<>();
                        Map<String, Long> versionSizeMap = new HashMap<>();
                        Set<String> itemDeleted = new HashSet<>();
                        if (driveItemVersionCollectionPage != null) {
                            List<DriveItemVersion> currentVersionsPage = driveItemVersionCollectionPage.getCurrentPage();
                            for (DriveItemVersion driveItemVersion : currentVersionsPage) {
                                BackUpImage backUpImageold = msUtilDao.getBackupImageForItemIdAndVersionId(cloudId,
                                        driveItem.id, driveItemVersion.id, deviceDestCollection, deviceUUID);

                                basePath = basePath.replaceAll("//", "/");
                                if (basePath.endsWith("/")) {
                                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                                }
                                if (backUpImageold != null && (!basePath.equalsIgnoreCase(backUpImageold.getDevicePath())
                                        || !driveItem.name.equalsIgnoreCase(backUpImageold.getFileName()))) {
                                    basePath = basePath.replaceAll("//", "/");
                                    logger.debug(
                                            basePath + "......file already exists but moved......" + backUpImageold.getDevicePath());
                                    if (itemDeleted.contains(driveItem.id)) {
                                        continue;
                                    }
                                    if (backUpImageold != null && !backUpImageold.isLinkGenerated()) {
                                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                                        msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                                        itemDeleted.add(driveItem.id);
                                    }
                                    backUpImageold = null;
                                }

                                if (backUpImageold != null) {
                                    boolean checkLastVersionIsDeleted = msUtilDao.isLastVersionDeletedForItemId(cloudId,
                                            driveItem.id, deviceUUID, deviceDestCollection);
                                    if (checkLastVersionIsDeleted) {
                                        logger.debug("....last version deleted so backup again ...." + driveItem.name);
                                        backUpImageold = null;
                                    }
                                }
                                if (backUpImageold != null) {
                                    break;
                                }
                                logger.debug(".....driveitem and version....." + driveItem.name + "...." + driveItemVersion.id);
                                versionIdList.add(driveItemVersion.id);
                                if (driveItemVersion.lastModifiedDateTime != null) {
                                    versionDateMap.put(driveItemVersion.id,
                                            driveItemVersion.lastModifiedDateTime.toInstant().toEpochMilli());
                                }
                                versionSizeMap.put(driveItemVersion.id, driveItemVersion.size);
                            }
                            // order version ids such as "3.0" numerically by major, then minor part
                            versionIdList.sort((v1, v2) -> {
                                String[] version1 = v1.split("\\.");
                                String[] version2 = v2.split("\\.");

                                int majorCompare = Integer.compare(Integer.parseInt(version1[0]), Integer.parseInt(version2[0]));
                                if (majorCompare != 0) {
                                    return majorCompare;
                                }

                                int minor1 = version1.length > 1 ? Integer.parseInt(version1[1]) : 0;
                                int minor2 = version2.length > 1 ? Integer.parseInt(version2[1]) : 0;
                                return Integer.compare(minor1, minor2);
                            });
                            for (String driveItemVersion : versionIdList) {
                                DriveFileInfo driveFileInfo = createDriveFileInforOd(deviceUUID, userName, isFullBackup,
                                        batchId, siteId, listId, folderMap, driveItem, isFolder, basePath, isPresent, itemName,
                                        driveItemVersion);
                                if (versionDateMap.get(driveItemVersion) != null) {
                                    driveFileInfo.setO365LastModifiedTime(versionDateMap.get(driveItemVersion));
                                }
                                if (versionSizeMap.get(driveItemVersion) != null) {
                                    driveItemSize = versionSizeMap.get(driveItemVersion).intValue();
                                }
                                totalSizeToUpload += driveItemSize;
                                boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                                msUtilDao.updateEventHubTime(cloudId, eventHubId);
                                if (itemSaved) {
                                    noOfFiles++;
                                }
                            }
                        }
                    } else {
                        DriveFileInfo driveFileInfo = createDriveFileInforOd(deviceUUID, userName, isFullBackup, batchId, siteId,
                                listId, folderMap, driveItem, isFolder, basePath, isPresent, itemName, "");
                        totalSizeToUpload += driveItemSize;
                        boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                        msUtilDao.updateEventHubTime(cloudId, eventHubId);
                        if (itemSaved) {
                            noOfFiles++;
                        }
                    }
                }
            }
        }

        folderMap.forEach((path, itemId) -> {
            FolderFileInfo folderFileInfo = new FolderFileInfo();
            folderFileInfo.setItemId(itemId);
            folderFileInfo.setItemPath(path);
            folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
            msUtilDao.saveFolderItem(folderFileInfo);
        });
        logger.debug(folder + ".....folder + file......." + file);
        logger.debug(".....nooffiles....." + noOfFiles);
        return noOfFiles;
    }

    private DriveFileInfo createDriveFileInforOd(String deviceUUID, String userName, boolean isFullBackup,
                                                        String batchId, String siteId, String listId, Map<String, String> folderMap, DriveItem driveItem, boolean isFolder,
                                                        String basePath, boolean isPresent, String itemName, String versionId) {
        DriveFileInfo driveFileInfo = new DriveFileInfo();
        driveFileInfo.setDeviceUUID(deviceUUID);
        String folderPath = basePath;
        folderPath = folderPath.replaceAll("//", "/");
        driveFileInfo.setItemPath(folderPath);
        driveFileInfo.setItemName(itemName);
        driveFileInfo.setItemId(driveItem.id);
        driveFileInfo.setSharePoint(true);
        driveFileInfo.setSiteId(siteId);
        driveFileInfo.setListId(listId);
        if (!StringUtils.isEmpty(versionId)) {
            driveFileInfo.setVersionId(versionId);
        }
        driveFileInfo.setFolder(isFolder);
        driveFileInfo.setFilePresent(isPresent);
        driveFileInfo.setOperation("FILE");
        driveFileInfo.setBackupBatchId(batchId);
        driveFileInfo.setFullBackup(isFullBackup);
        String folderItemId = "";
        if (folderMap.get(folderPath) != null) {
            folderItemId = folderMap.get(folderPath);
        }
        if (driveItem.lastModifiedDateTime != null) {
            driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
        } else {
            driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
        }
        driveFileInfo.setParentItemId(folderItemId);
        driveFileInfo.setUserName(userName);
        driveFileInfo.setSize(driveItem.size);
        return driveFileInfo;
    }

    public boolean handleSPElement(String path, String fileName, Long fileSize, OfficeBackupPolicy spPolicy,
                                          String deviceUUID, String userName, int cloudId, boolean isMail) {
        boolean allow = false;
        path = path.toLowerCase();
        fileName = fileName.toLowerCase();
        if (spPolicy.isLegalHoldEnabled()) {
            logger.debug("...allow all .. becoz legal hold enabled ...");
            return true;
        }

        List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
        if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
            inclusionbackupFolders = new ArrayList<>();
        }
        addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
        allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);

        if (!allow) {
            return allow;
        }
        List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();
        if (CollectionUtils.isEmpty(excludedFolders)) {
            excludedFolders = new ArrayList<>();
        }
        addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
        allow = checkForPathNotExcluded(path, path, excludedFolders);

        if (!allow) {
            logger.error("... file not under excluded path..." + path);
            return allow;
        }
        allow = checkForExtensions(fileName, spPolicy.getInclusionFilter(), spPolicy.getFilterType());
        if (!allow) {
            logger.error("... file not allowed becoz of extension..." + fileName);
            return allow;
        }
        if (!isMail) {
            boolean skipFileBasedonSize = checkFileSize(fileSize, Long.parseLong(spPolicy.getMaxFileSize()));
            if (skipFileBasedonSize) {
                logger.error(".. file size is bigger for onedrive..." + fileSize + "....." + spPolicy.getMaxFileSize());
                return false;
            }
        }

        return allow;
    }

    public boolean handleSPFolderElement(String actualPath, String path, OfficeBackupPolicy spPolicy,
                                                String deviceUUID, String userName, int cloudId, Cloud cloud) {
        boolean allow = false;
        path = path.toLowerCase();
        if (spPolicy.isLegalHoldEnabled()) {
            logger.debug("...allow all .. becoz legal hold enabled ...");
            return true;
        }
        List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
        if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
            inclusionbackupFolders = new ArrayList<>();
        }
        addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
        allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, false, cloud);

        if (!allow) {
            return allow;
        }
        List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();
        if (CollectionUtils.isEmpty(excludedFolders)) {
            excludedFolders = new ArrayList<>();
        }
        addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
        allow = checkForPathNotExcluded(actualPath, path, excludedFolders);

        if (!allow) {
            return allow;
        }

        return allow;
    }

    @Override
    public List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName) {
        return userDao.getAllSitesForOfficeBackupPolicy(cloudId, policyName);
    }

    private static List<Folder> findAllSubFolders(
            ExchangeService service, FolderId parentFolderId, String parentPath,
            List<Folder> archivelistFolderItems,
            Map<String, String> folderPathMap) {
        try {
            FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

            for (Folder subFolder : foundFolders) {
                String path = IN_PLACE_ARCHIVE + parentPath + "/" + subFolder.getDisplayName();
                logger.debug("...before replacepath..." + path);
                path = path.replaceAll(IN_PLACE_ARCHIVE, "");
                for (int i = 0; i < 15; i++) {
                    if (path.startsWith("/")) {
                        path = path.replaceFirst("/", "");
                    }
                }
                logger.debug("...after replacepath..." + path);
                path = IN_PLACE_ARCHIVE + path;
                logger.debug(path + ".....folder...." + subFolder.getDisplayName());
                archivelistFolderItems.add(subFolder);
                folderPathMap.put(subFolder.getId().getUniqueId(), path);
                findAllSubFolders(service, subFolder.getId(), path, archivelistFolderItems, folderPathMap);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return archivelistFolderItems;
    }

    private int handleEWSInPlaceMailArchive(String userName, String emailId, int cloudId,
            List<Folder> archivelistFolderItems, int noOfFiles, String deviceUUID, String batchId,
            String userFoundId, String eventHubId, String deviceDestCollection,
            OfficeBackupPolicy officeBackupPolicy, boolean isFullBkp,Cloud cloud) {
        logger.debug("....handleEWSInPlaceMailArchive....." + emailId);

        List<DriveFileInfo> driveList = new ArrayList<>();

        String token = getEWSToken(cloudId);
        ExchangeService service = getAuthenticatedService(token, emailId);

        Mailbox userMailbox = new Mailbox(emailId);
        logger.debug(userName + "...user maillate ...." + userMailbox);
        // Set the well known folder id of the inplace archive folder
        FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

        FindFoldersResults inPlaceFolders = null;
        Map<String, String> folderPathMap = new HashMap<>();
        try {
            logger.debug("....before service findfolders....." + userMailbox);
            boolean isInPlaceEnabled = true;
            try {
                inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
            } catch (ServiceResponseException exception) {
                Thread.sleep(15000);
                token = getEWSToken(cloudId);
                service = getAuthenticatedService(token, emailId);
                inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
                isInPlaceEnabled = false;
            }

            if (!isInPlaceEnabled) {
                logger.error(".....inplace archive disabled ");
                return 0;
            }

            logger.debug(".....parent archive ... " + folderId.getUniqueId());
            LinkedList<String> inputIdsList = new LinkedList<>();
            for (Folder folder : inPlaceFolders.getFolders()) {
                if (!StringUtils.isEmpty(folder.getDisplayName())
                        && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
                        && !"Tasks".equalsIgnoreCase(folder.getDisplayName())
                        && !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
                    inputIdsList.add(folder.getId().getUniqueId());
                    archivelistFolderItems.add(folder);
                    folderPathMap.put(folder.getId().getUniqueId(),
                            IN_PLACE_ARCHIVE + folder.getDisplayName());
                    findAllSubFolders(service, folder.getId(), folder.getDisplayName(),
                            archivelistFolderItems, folderPathMap);
                }
            }

            logger.debug("......inplace after ... " + archivelistFolderItems.size());
            int allowedFolderCount = 0;
            Set<String> idSet = new HashSet<String>();
            for (Folder folder : archivelistFolderItems) {
                String folPath = folderPathMap.get(folder.getId().getUniqueId());
                logger.debug("...iteratingfoldpathlatest..." + allowedFolderCount + "..." + folPath);
                String parentPath = folPath;

                String actualPath = parentPath;
                if(folPath.contains("/")) {
                    String[] parentPatharr = folPath.split("/");
                    parentPath = "/" + parentPatharr[0];
                }
                logger.debug(actualPath + "..trying path...." + parentPath);
                boolean isFileAllowed = handleMailElement(actualPath, parentPath,
                        officeBackupPolicy, deviceUUID, userName, cloudId, true,cloud);
                logger.debug(folPath + "..." + isFileAllowed);
                if (!isFileAllowed) {
                    logger.debug("...path cannot be allowed... " + folPath);
                    continue;
                }

                allowedFolderCount++;
                idSet.add(folder.getId().getUniqueId());
            }

            int ifol = 0;
            int ifolderFiles = 0;

            for (String folderUniqueId : idSet) {
                ifol++;
                ifolderFiles = 0;
                boolean hasMoreItems = false;
                String folPath = folderPathMap.get(folderUniqueId);
                logger.debug(ifol + "/" + archivelistFolderItems.size() + ".... startfolder .... " + folPath);

                String syncState = "";
                if (!isFullBkp) {
                    syncState = msUtilDao.getDeltaLinkForPathAndUser(folPath, userName);
                }
                Iterator<ItemChange> iterator = null;
                logger.debug(folPath + ".....delta-token....." + syncState);

                do {
                    token = getEWSToken(cloudId);
                    service = getAuthenticatedService(token, emailId);

                    ChangeCollection<ItemChange> syncFolderItems = null;
                    try {
                        syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
                                PropertySet.FirstClassProperties, null, 400,
                                SyncFolderItemsScope.NormalItems, syncState);
                    } catch (ServiceResponseException ee) {
                        if (ee.getMessage().contains(
                                "Synchronization state data is corrupt or otherwise invalid")) {
                            syncFolderItems = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error(
                                "...error parsing token for folder retry after 15 sec  " + folPath);
                        try {
                            Thread.sleep(45000);
                            token = getEWSToken(cloudId);
                            service = getAuthenticatedService(token, emailId);
                            syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
                                    PropertySet.FirstClassProperties, null, 510,
                                    SyncFolderItemsScope.NormalItems, syncState);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    if (syncFolderItems == null) {
                        int i = 0;
                        do {
                            try {
                                token = getEWSToken(cloudId);
                                service = getAuthenticatedService(token, emailId);
                                syncFolderItems = service.syncFolderItems(
                                        new FolderId(folderUniqueId),
                                        PropertySet.FirstClassProperties, null, 510,
                                        SyncFolderItemsScope.NormalItems, syncState);
                            } catch (ServiceResponseException ee) {
                                if (ee.getMessage().contains(
                                        "Synchronization state data is corrupt or otherwise invalid")) {
                                    syncFolderItems = null;
                                    i = 5;
                                    msUtilDao.updateDeltaForPathAndUser(folPath, userName, "");
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                                logger.debug(i + "...wait for 20 sec...." + emailId);
                                Thread.sleep(20000);
                            }
                            i++;

                        } while (syncFolderItems == null && i < 5);

                    }

                    if (syncFolderItems != null) {
                        syncState = syncFolderItems.getSyncState();
                        logger.debug(folPath + "......inplace after ... " + noOfFiles);
                        iterator = syncFolderItems.iterator();
                        hasMoreItems = iterator.hasNext();

                        int i = 0;
                        officeBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId,
                                userName, officeBackupPolicy.getPolicyType());
                        if (!PCHelperConstant.getComponentName()
                                .equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
                            logger.error(PCHelperConstant.getComponentName()
                                    + ".....wrong agent for backup..."
                                    + officeBackupPolicy.getMsAppBluKrypt());
                        } else if (!isBkpStopped(cloudId, batchId)) {
                            while (iterator.hasNext()) {

                                ItemChange next = iterator.next();
                                Item item = next.getItem();
                                if (item == null) {
                                    String deletedItemId = next.getItemId().getUniqueId();
                                    logger.error("...item is deleted....." + deletedItemId);
                                    // mark item id as deleted
                                    BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(
                                            cloudId, deletedItemId, deviceDestCollection,
                                            deviceUUID);
                                    if (backUpImageold != null) {
                                        BackUpImage deletedBkpImage =
                                                convertToBkpImage(deviceUUID, backUpImageold);
                                        msUtilDao.saveDeletedBackupImage(cloudId,
                                                deletedBkpImage, deviceDestCollection);
                                    }
                                    continue;
                                }

                                logger.debug(item.getSubject() + "....item state...." + ifol + "/"
                                        + archivelistFolderItems.size());

                                DriveFileInfo driveFileInfo = new DriveFileInfo();
                                driveFileInfo.setDeviceUUID(deviceUUID);
                                driveFileInfo.setBackupBatchId(batchId);
                                driveFileInfo.setItemPath(folPath);
                                driveFileInfo.setItemId(item.getId().getUniqueId());
                                driveFileInfo.setUserName(userName);
                                driveFileInfo.setUserMailId(emailId);
                                driveFileInfo.setInPlaceArchive(true);
                                driveFileInfo.setOperation("FILE");

                                driveFileInfo.setGraphUserId(userFoundId);
                                
                                boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                                ifolderFiles++;
                                if (itemSaved) {
                                    noOfFiles++;
                                }
                                i++;
                            }

                            
                            logger.debug(noOfFiles + "....files processed...." + i);
                            if (service != null) {
                                service.close();
                            }

                           
                            if (!isBkpStopped(cloudId, batchId)) {
                                officeBackupPolicy =
                                        userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
                                                officeBackupPolicy.getPolicyType());
                                if (!PCHelperConstant.getComponentName().equalsIgnoreCase(
                                        officeBackupPolicy.getMsAppBluKrypt())) {
                                    logger.error(PCHelperConstant.getComponentName()
                                            + ".....wrong agent for backup..."
                                            + officeBackupPolicy.getMsAppBluKrypt());
                                } else {
                                    msUtilDao.updateDeltaForPathAndUser(folPath, userName, syncState);
                                    logger.debug(".... before bulk save ...." + noOfFiles);
                                    msUtilDao.updateEventHubTime(cloudId, eventHubId);
                                    logger.debug(folPath + ".... after bulk save ...." + ifolderFiles);
                                    driveList = new ArrayList<>();
                                }
                            }

                            
                        }
                    }
                } while (hasMoreItems);
                logger.debug(folPath + "........folderfilesews...." + ifolderFiles);

            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("....error trying to get inplace archive folders ...." + e.getMessage());
        }

        return noOfFiles;
    }

    public String getEWSToken(int cloudId) {
        return msUtilDao.getEWSToken(cloudId);
    }


    // Recursively search and add subfolder on Perticular Folder
    private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId,
            String parentPath, Map<String, String> folderPathMap) {
        try {

            FindFoldersResults foundFolders =
                    service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
            for (Folder subFolder : foundFolders) {
                String path = parentPath + "/" + subFolder.getDisplayName();
                logger.debug(path + ".....folder...." + subFolder.getDisplayName());

                folderPathMap.put(path, subFolder.getId().getUniqueId());
                findAllSubFolders(service, subFolder.getId(), path, folderPathMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Find all folders on EWS API for In-PlaceArchive only
    private static Map<String, String> getInPlaceArchiveFolders(ExchangeService service,
            String emailId) {
        Map<String, String> folderPathMapLatest = new HashMap<>();
        logger.debug("...user..." + emailId);
        List<String> inplaceFolderPaths = new ArrayList<>();
        try {

            Mailbox userMailbox = new Mailbox(emailId);
            // Set the well known folder id of the inplace archive folder
            FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

            Map<String, String> folderPathMap = new HashMap<>();

            FindFoldersResults inPlaceFolders = null;
            inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
            LinkedList<String> inputIdsList = new LinkedList<>();
            for (Folder folder : inPlaceFolders.getFolders()) {
                if (!StringUtils.isEmpty(folder.getDisplayName())
                        && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
                        && !"Tasks".equalsIgnoreCase(folder.getDisplayName())
                        && !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
                    inputIdsList.add(folder.getId().getUniqueId());
                    folderPathMap.put(folder.getDisplayName(), folder.getId().getUniqueId());
                    logger.debug("foldersunderInplace..." + folder.getDisplayName());

                    findAllSubFolders(service, folder.getId(), folder.getDisplayName(),
                            folderPathMap);
                }
            }

            for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
                String path = IN_PLACE_ARCHIVE + entry.getKey();

                folderPathMapLatest.put(path, entry.getValue());
                inplaceFolderPaths.add(path);
                logger.debug("......" + path + "...." + entry.getValue());
            }

        } catch (Exception e) {
            logger.debug("....error trying to get inplace archive folders ...." + e.getMessage());
        }
        return folderPathMapLatest;
    }

    public static synchronized String getEWSAccesToken(String clientId, String secret,
            String tenantId) {
        String accessToken = "";

        try {

            ExecutorService es = Executors.newFixedThreadPool(2);
            AuthenticationContext context = new AuthenticationContext(
                    AUTHORITY + tenantId, false,
                    es);

            AuthenticationCallback callback = new AuthenticationCallback() {
                public void onSuccess(Object result) {
                    logger.debug("received token");
                }

                public void onFailure(Throwable exc) {
                    throw new RuntimeException(exc);
                }
            };

            logger.debug(tenantId + ".... requesting token ...." + clientId);

            // acquire the token with client credential
            Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
                    new ClientCredential(clientId, secret), callback);

            // wait for getting the token
            AuthenticationResult result = future.get(30, TimeUnit.SECONDS);

            accessToken = result.getAccessToken();
            logger.debug("...ews access token received ....");

        } catch (Exception e) {
            logger.error("...error trying ...." + e.getMessage());
        }

        return accessToken;

    }

    @Override
    public void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode) {
        msUtilDao.updateOverViewStatus(cloudId, actionToDeviceUUID, errorCode);
    }

    public void updateOverViewStatusScan(int cloudId, String actionToDeviceUUID, String status) {
        msUtilDao.updateOverViewStatusScan(cloudId, actionToDeviceUUID, status);
    }

    @Override
    public List<User> getAllUsers(int cloudId) {
        return userDao.getAllUsers(cloudId, "");
    }

    @Override
    public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {

        return deviceDao.getAllOfficeOverViews(cloudId, userName);
    }

    @Override
    public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
        return msUtilDao.getLastBackupOnly(cloudId, userName, deviceUUID);
    }

    @Override
    public UserPolicy getUserPolicy(String userName, String type) {
        return msUtilDao.getUserPolicy(userName, type);
    }

    @Override
    public void saveUserPolicy(UserPolicy userPolicy) {
        msUtilDao.saveUserPolicy(userPolicy);
    }

    @Override
    public void deleteUserPolicy(String userName, String policyType) {
        msUtilDao.deleteUserPolicy(userName, policyType);
    }

    @Override
    public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
        msUtilDao.deleteUserAfterBackup(usersWOBackup);

    }

    @Override
    public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
        msUtilDao.saveUserBeforeBackup(usersWOBackup);

    }

    public String getRootFolderId(String userId) {
        String rootFolderId = "";
        String siteUrl = SERVICE_ROOT + "/v1.0/users/" + userId + "/mailFolders/" + "msgfolderroot";

        logger.debug("...siteurl...." + siteUrl);
        try {
            Request request1 = new Request.Builder().url(siteUrl).build();

            OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
            Call call1 = okHttpClient.newCall(request1);

            Response response1 = call1.execute();

            int responseCode1 = response1.code();
            logger.debug("...response code..." + responseCode1);

            String bodyStr = response1.body().string();
            logger.debug("...." + bodyStr);

            JSONObject jsonObject = new JSONObject(bodyStr);

            rootFolderId = (String) jsonObject.get("id");
        } catch (GraphServiceException e) {
            if (e.getResponseCode() == 429) {
                logger.error(" ...inside GraphServiceException and 429 case... ");
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e1) {
                }
                boolean success = true;
                do {
                    try {

                        Request request1 =
                                new Request.Builder().url(siteUrl).build();

                        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
                        Call call1 = okHttpClient.newCall(request1);

                        Response response1 = call1.execute();

                        int responseCode1 = response1.code();
                        logger.debug("...response code..." + responseCode1);

                        String bodyStr = response1.body().string();
                        logger.debug("...." + bodyStr);

                        JSONObject jsonObject = new JSONObject(bodyStr);

                        rootFolderId = (String) jsonObject.get("id");

                        success = false;
                    } catch (GraphServiceException ew) {
                        if (ew.getResponseCode() == 429) {// 429 - too many requests
                            success = true;
                            try {
                                Thread.sleep(120000);
                            } catch (InterruptedException e1) {
                            }
                        }
                    } catch (Exception eee) {
                        logger.error("...error trying to get ee..." + eee.getMessage());
                    }
                } while (success == true);

                logger.error("GraphServiceException....", e);
            }
        } catch (Exception e) {
            logger.error("graph exception to delete:", e.getMessage());
        }
        return rootFolderId;
    }

    private String getAzureUserId(String emailId) {
        String userId = "";
        try {
            // single quotes are doubled so the value stays a literal inside the OData filter
            UserCollectionPage iUserCollectionPage =
                    retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                            .buildRequest().filter("mail eq '" + StringUtils.replace(emailId, "'", "''") + "'").top(1).get());;
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            if(StringUtils.isEmpty(userId)) {
                iUserCollectionPage = retryPolicyFactory.executeWithRetry(
                        () -> getGraphClient().users().buildRequest()
                                .filter("userPrincipalName eq '" + StringUtils.replace(emailId, "'", "''") + "'").top(1).get());
                for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                        .getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }
            }
            if(StringUtils.isEmpty(userId)) {
                User user = userDao.getUserDetailsForEmail(1, emailId);
                if(user!=null) {
                    iUserCollectionPage =
                            retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                                    .buildRequest().filter("userPrincipalName eq '" + StringUtils.replace(user.getUserName(), "'", "''") + "'").top(1)
                                    .get());
                    for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                        logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                        userId = userObj.id;
                    }
                }
            }
            
        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 429) {// 429 - too many requests
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e1) {
                }
                userId = getAzureUserId(emailId);
            }
        } 
        return userId;

    }

  @Override
  public CloudPropertyElement getCloudPropertyElement(int cloudId) {
    CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
    CloudPropertyElement cloudPropertyElement = null;
    if (cloudProperties != null) {
      cloudPropertyElement = new CloudPropertyElement();
      BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
    }
    return cloudPropertyElement;
  }

  public BackupBatch startQueuedBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles,
      long totalFiles, int errorCode, long batchStartTimestamp, boolean fullBackup) {
    logger.debug("calling start backup Batch ..." + uploadedFiles);
    BackupBatch backupBatch = new BackupBatch();
    try {
      int cloudId = cloud.getCloudId();
      String jobType = "BACKUP";
      String totalNoOfFiles = backupBatchOdb.getNoOfFiles() + "";
      String deviceUUID = backupBatchOdb.getDeviceUUID();
      logger.debug(" ************ " + backupBatchOdb.getErrorCode());
      Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
      if (!StringUtils.isEmpty(totalNoOfFiles)) {
        int tot = Integer.parseInt(totalNoOfFiles);
        if (tot < totalFiles) {
          totalNoOfFiles = totalFiles + "";
        }
      }
      DeviceBackupOverView deviceBackupOverView =
          deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
      if (deviceBackupOverView == null) {
        fullBackup = true;
      } else if (!fullBackup) {
        if (StringUtils.isEmpty(deviceBackupOverView.getFirstBkpStartTime())) {
          fullBackup = true;
        }
      } 
      backupBatch.setId(backupBatchOdb.getId());
      backupBatch.setUserName(backupBatchOdb.getUserName());
      backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
      backupBatch.setDeviceUUID(deviceUUID);
      backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
      backupBatch.setJobType(jobType);
      backupBatch.setBatchStartTimestamp(batchStartTimestamp);
      backupBatch.setDeviceName(device.getDeviceName());
      backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
      backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
      backupBatch.setFullBackup(fullBackup);
      backupBatch.setDeviceType(device.getDeviceType());
      utilDao.saveBackupBatch(cloudId, backupBatch);
      BackupAttempt attempt = new BackupAttempt();
      BeanUtils.copyProperties(backupBatch, attempt);
      attempt.setBatchId(backupBatch.getId().toString());
      attempt.setId(null);
      attempt.setErrorCode("0");
      attempt.setBatchStartTimestamp(batchStartTimestamp);
      attempt.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
      utilDao.saveBackupAttempt(cloudId, attempt);

      updateBackupOverview(cloudId, "BACKUP", deviceUUID, device,backupBatch,errorCode);
      logger.debug(" after updateoverview..");
    } catch (Exception e) {
      logger.trace("Error failed to save backupBatch ..." + e);
      logger.error("Error failed to save backupBatch ..." + e.getMessage());
    }
    logger.debug("end of calling method backup Batch ...");
    return backupBatch;
  }
  
  public BackupBatch startScanningBackupBatch(BackupBatch backupBatchOdb, Cloud cloud,
      int uploadedFiles, long totalFiles, int errorCode, long batchStartTimestamp,
      boolean fullBackup) {
    logger.debug("calling start backup Batch ..." + uploadedFiles);
    BackupBatch backupBatch = new BackupBatch();
    try {
      int cloudId = cloud.getCloudId();
      String jobType = "BACKUP";
      String totalNoOfFiles = backupBatchOdb.getNoOfFiles() + "";
      String deviceUUID = backupBatchOdb.getDeviceUUID();
      logger.debug(" ************ " + backupBatchOdb.getErrorCode());
      Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
      if (!StringUtils.isEmpty(totalNoOfFiles)) {
        int tot = Integer.parseInt(totalNoOfFiles);
        if (tot < totalFiles) {
          totalNoOfFiles = totalFiles + "";
        }
      }
      
      backupBatch.setId(backupBatchOdb.getId());
      backupBatch.setUserName(backupBatchOdb.getUserName());
      backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
      backupBatch.setDeviceUUID(deviceUUID);
      backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
      backupBatch.setJobType(jobType);
      backupBatch.setBatchStartTimestamp(batchStartTimestamp);
      backupBatch.setDeviceName(device.getDeviceName());
      backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
      backupBatch.setFullBackup(fullBackup);
      utilDao.saveBackupBatch(cloudId, backupBatch);
      BackupAttempt attempt = new BackupAttempt();
      BeanUtils.copyProperties(backupBatch, attempt);
      attempt.setBatchId(backupBatch.getId().toString());
      attempt.setId(null);
      attempt.setErrorCode("0");
      attempt.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
      utilDao.saveBackupAttempt(cloudId, attempt);

      updateBackupOverview(cloudId, "BACKUP", deviceUUID, device,backupBatch,errorCode);
      updateOverViewStatusScan(cloudId, deviceUUID, PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
      logger.debug(" after updateoverview..");
    } catch (Exception e) {
      logger.trace("Error failed to save backupBatch ..." + e);
      logger.error("Error failed to save backupBatch ..." + e.getMessage());
    }
    logger.debug("end of calling method backup Batch ...");
    return backupBatch;
  }
  

  private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device,BackupBatch backupBatch,int error) {
    DeviceBackupOverView overView =
        deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,deviceUUID);
    if (overView == null) {
      logger.debug(" No device backup ....");
      saveDeviceBackupOverView(cloudId, device);
    } else {
      logger.debug(backupBatch + " update device backup ...." + backupBatch.getBatchStartTimestamp());
        if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
          String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
          overView.setFirstBkpStartTime(firstBkpStartTime);
        }
        String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
        overView.setLastBkpStartTime(lastBkpStartTime);
        if (backupBatch.getBatchEndTimestamp() > 0) {
          overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
        } else {
          overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
        }
        overView.setLastBkpStatus(backupBatch.getStatus());
        overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
        logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : "
            + backupBatch.getUploadedFiles());
        overView.setNoOfFilesRemaining(getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(),
            backupBatch.getUploadedFiles()));
        logger.debug(
            overView.getNoOfSuccessfulBackups() + "Backup/Restore Status*" + backupBatch.getStatus() + "**");
        logger.debug(error + "...noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
        if (BackupBatch.STATUS.COMPLETED.toString().equalsIgnoreCase(backupBatch.getStatus())) {
          String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
          overView.setLastSuccessfulBkp(lastSuccessfulBkp);
          overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
          overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());  
          logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());
          logger.debug("...totalfilllll....." + backupBatch.getUploadedFiles() + "..." + backupBatch.getTotalNoOfFiles());

          long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
          overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);
          if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
            logger.debug(" ..firstbkp empty....");
            Long firstBkpEndTime = utilDao.getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
            logger.debug(" ..firstbkp empty...." + firstBkpEndTime);
            if (firstBkpEndTime != null) {
              String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
              overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
            } else {
              overView.setFirstBkpEndTime(lastSuccessfulBkp);
            }
            if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
              overView.setFirstFullBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
            } else {
              overView.setFirstFullBkpTotalSizeOfFiles(0L);
            }
            overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
          }
          if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
            overView.setLastSucessfulBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
          } else {
            overView.setLastSucessfulBkpTotalSizeOfFiles(0L);
          }
          overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
          overView.setCurrentlyRunningBkpNoOfFiles(0l);
          overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
        }

        overView.setReason(backupBatch.getErrorCode());
        if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
          overView.setCurrentlyRunningBkpNoOfFiles(0l);
          overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
        }
        overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload()); 

        logger.debug(backupBatch.getStatus() + "...end-noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
        overView.setLastBkpStatus(backupBatch.getStatus());
      utilDao.updateDeviceBackupOverView(cloudId, overView);
    }

  }

  long getActualUploadedFiles(String uploadedFiles) {
    if (StringUtils.isEmpty(uploadedFiles)) {
      uploadedFiles = "0/0";
    }
    String[] parts = uploadedFiles.split("/");
    return Long.parseLong(parts[0]);
  }

  private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatch) {
    Integer actualNoOfFiles;
    Integer noOfFilesBackedup;
    Integer noOfFilesRemaining = 0;
    logger.debug(" Files ********************** " + uploadedFilesBatch);
    if (StringUtils.isEmpty(uploadedFilesBatch)) {
      uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
    }
    String[] parts = uploadedFilesBatch.split("/");
    try {
      actualNoOfFiles = Integer.parseInt(parts[1]);
      noOfFilesBackedup = Integer.parseInt(parts[0]);
      noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
    } catch (Exception e) {
      // unparsable counts leave the remaining count at zero
    }
    return noOfFilesRemaining.toString();
  }


 
  public void saveDeviceBackupOverView(int cloudId, Device device) {
    DeviceBackupOverView backupOverView = new DeviceBackupOverView();
    User user = userDao.getUserByName(cloudId, device.getUserName());
    ObjectId deviceId = device.getId();
    Object[] arr =
        utilDao.getBackupDateHistoryElement(cloudId, "", device.getUserName(), device.getDeviceUUID());
    if (arr[0] != null) {
      String lastSuccessfulBkp = getDateInFormat((Long) arr[0]);
      backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
    }
    if (arr[1] != null) {
      String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
      backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
    }
    if (arr[2] != null) {
      backupOverView.setLastBkpStatus(arr[2].toString());
      backupOverView.setReason(arr[3].toString());
      backupOverView.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
    }
    backupOverView.setTotalNoOfFiles(arr[5].toString());
    backupOverView.setNoOfFilesRemaining(arr[6].toString());

    String userName = user.getUserName();
    long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);
    backupOverView.setStorageUtilized(storageUsed);
    Object[] countArr = utilDao.getCountForJobType(cloudId, device.getDeviceUUID(), device.getUserName());
    if (countArr[1] != null) {
      Long noOfSuccessfulBackups = (Long) countArr[1];
      logger.debug(" ############### ....  ..... " + noOfSuccessfulBackups);
      backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
    }

    if (countArr[0] != null) {
      Long noOfSuccessfulRestores = (Long) countArr[0];
      logger.debug(" #####@@@@@@######### ....  ..... " + noOfSuccessfulRestores);
      backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
    }
    device.setUserId(user.getUserId());
    device.setUserName(user.getUserName());
    backupOverView.setUserName(user.getUserName());
    backupOverView.setEmailId(user.getEmailId());
    backupOverView.setUserActive(user.isActive());
    backupOverView.setUserDeleted(user.isDeleted());
    backupOverView.setPolicyName(user.getPolicyName());
    backupOverView.setDeviceBolcked(device.isBlocked());
    backupOverView.setDeviceUUID(device.getDeviceUUID());
    backupOverView.setClientVersion(device.getClientVersion());
    backupOverView.setEpaInstallationDate(device.getDeviceCreatedDate());
    backupOverView.setDeviceName(device.getDeviceName());
    backupOverView.setDeviceDeleted(device.isDeleted());
    backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
    deviceDao.updateDevice(cloudId, device);
  }
  private String getDateInFormat(Long timestamp) {
    SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    Date dateD = new Date(timestamp.longValue());
    return df2.format(dateD);
  }


  @Override
  public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName,
      long batchStartTime) {
    return msUtilDao.saveBatchDetails(cloudId,backupBatch, policyName, batchStartTime);
  }

  @Override
  public void createQueuedBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
      long batchStartTime, User user, boolean isFullBackup, Device device) {

    String userName = user.getUserName();
    BackupBatch lastBkpBatch = this.getLastBackupOnly(cloud.getCloudId(), userName,device.getDeviceUUID());
    if (lastBkpBatch != null
        && (lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
            || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
            || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
            || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString()))) {
      logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..."
          + userName + "...." + device.getDeviceType());
    } else {
      ODBBackupBatch backupBatch = new ODBBackupBatch();
      backupBatch.setDeviceUUID(device.getDeviceUUID());
      backupBatch.setUserName(userName);
      backupBatch.setNoOfFiles(0L);
      backupBatch.setBatchStartTimestamp(batchStartTime);
      backupBatch.setStatus("QUEUED");
      String batchId = this.saveBatchDetails(cloud.getCloudId(), backupBatch,
          officeBackupPolicy.getPolicyName(), batchStartTime);
      BackupBatch backupBatchOrg = new BackupBatch();
      BeanUtils.copyProperties(backupBatch, backupBatchOrg);
      backupBatchOrg.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());
      backupBatchOrg.setId(new ObjectId(batchId));
      startQueuedBackupBatch(backupBatchOrg, cloud, cloud.getCloudId(), 0L, 0, batchStartTime,
          isFullBackup);
    }
  }
  
  @Override
  public Device getOutlookDeviceForUserName(int cloudId, String userName) {
    return deviceDao.getOutlookDeviceForUserName(cloudId, userName);
  }

  @Override
  public boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {
   boolean fullBkpStarted = false;
   List<EventHub> list = msUtilDao.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
   if (!CollectionUtils.isEmpty(list)) {
     Iterator<EventHub> iterator = list.iterator();
     while (iterator.hasNext()) {
       EventHub eventHub = iterator.next();
       if(eventHub != null && "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())){
         fullBkpStarted = true;
         break;
       }
     }
   }
   return fullBkpStarted;
 }

  @Override
  public List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType) {
  return msUtilDao.getStartBackupEventHubList(cloudId, deviceType);
  }

  @Override
  public boolean isBkpStopped( int cloudId, String batchId) {
    BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
    boolean batchStopped = false;
    if(batch != null && !StringUtils.isEmpty(batch.getErrorCode())){
      if("1209".equalsIgnoreCase(batch.getErrorCode()) || 
      "1310".equalsIgnoreCase(batch.getErrorCode()) ||
      "1311".equalsIgnoreCase(batch.getErrorCode())){
      batchStopped = true;
      }
    }
    
    return  batchStopped;
  }

  @Override
  public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType) {
   return msUtilDao.getAllOfficeBackupPoliciesForBluKrypt(cloudId, policyType);
  }


  @Override
  public boolean isBkpAllowed(int cloudId, Device device, String userName, String policyName) {
    boolean alreadyBkpStarted = false;
    DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, device.getDeviceUUID());
    logger.debug("....user backupallaowed..." + deviceBackupOverView);
    if (deviceBackupOverView != null) {
      logger.debug(userName + "....user backupallaowed..." + deviceBackupOverView.getLastBkpStatus() + "..."
          + deviceBackupOverView.getReason());
      if (INTERRUPTED_STATUS.equals(deviceBackupOverView.getLastBkpStatus())
          && ("1996").equals(deviceBackupOverView.getReason())) {
        logger.error(".....overload limit reached and deferred so wait..");
        return true;
      }
    }

    BackupBatch lastBkpBatch = getLastBackupOnly(cloudId, userName, device.getDeviceUUID());
    if (lastBkpBatch != null) {

      if ((lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
          || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString()))) {

        logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..." + userName + "...."
            + device.getDeviceType());

        return true;
      }
    }
    return alreadyBkpStarted;
  }

  @Override
  public List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType) {
    return msUtilDao.getFailedStartEventHubList(cloudId, deviceType);
  }

  @Override
  public List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType) {
    return msUtilDao.getAllIncompleteBatch(cloudId, deviceType);
  }

  @Override
  public void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType) {
    msUtilDao.updateAllIncompleteBatchQueueStatus(cloudId, deviceType);
  }

  @Override
  public BackupBatch getIncompleteBatch(int cloudId, String deviceType) {
    return msUtilDao.getIncompleteBatch(cloudId, deviceType);
  }

  @Override
  public long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {

    logger.debug(oneDriveBackupPolicy.getPolicyName() + "inside NEXT SCHEDULE TIME IN MINUTES:");

    List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getSchedules());

    if (list != null && !list.isEmpty()) {

      NavigableSet<Date> dates = new TreeSet<>();
      getAppropriateDatesForSchedules(list, dates, 0);

      Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());
      NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<>();
      getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);

      Date currentDate = Calendar.getInstance().getTime();
      currentDate.setSeconds(0);
      Date nextScheduleDate;

      if (highestDateUpUntilNow == null) {
        nextScheduleDate = Collections.min(dates);
      } else {
        nextScheduleDate = highestDateUpUntilNow;
      }

      Calendar currentTime = Calendar.getInstance();
      currentTime.set(Calendar.SECOND, 0);
      long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();

      logger.debug(oneDriveBackupPolicy.getPolicyName() + ".." + currentTime.getTime().getTime()
          + "...currenttime and scheduel time.." + nextScheduleDate.getTime() + "..diff..." + timeDiff);

      long nextScheduleMinute;
      if (timeDiff <= 0) {
        logger.debug(oneDriveBackupPolicy.getPolicyName() + "...timeDiff <= 0.." + timeDiff);
        nextScheduleMinute = 24 * 60 - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));

      } else {
        logger.debug(oneDriveBackupPolicy.getPolicyName() + "...timeDiff > 0.." + timeDiff);
        nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
      }

      if (nextScheduleMinute == 0) {
        logger.debug(oneDriveBackupPolicy.getPolicyName() + "Next schedule minute is zero");
        nextScheduleMinute = getNextScheduledMinute(oneDriveBackupPolicy);
      }

      logger.debug(oneDriveBackupPolicy.getPolicyName() + "..NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);
      return nextScheduleMinute;
    } else {
      logger.debug(oneDriveBackupPolicy.getPolicyName() + "..Schedule List is null or empty after retry"
          + " so set default 12 mins");
      return 12;
    }
  }

  private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
    List<ScheduleTO> list = new ArrayList<>();
    if (!CollectionUtils.isEmpty(schedulesList)) {
      for (Schedule schedule : schedulesList) {
        ScheduleTO scheduleTO = new ScheduleTO();
        scheduleTO.setScheduleName(schedule.getScheduleName());
        scheduleTO.setStartTime(schedule.getTime());
        scheduleTO.setDayArray(schedule.getDayArray());
        scheduleTO.setBackupType(schedule.getBackupType());
        scheduleTO.setContainerName("");
        list.add(scheduleTO);
      }
    }

    return list;
  }

  // checkPrevSchedule 0 collects the coming occurrence of each scheduled day, 1 the past one
  private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
      int checkPrevSchedule) {

    for (ScheduleTO scheduleTO : list) {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
      Date date1;
      try {
        date1 = sdf.parse(scheduleTO.getStartTime());
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
          for (Integer i : scheduleTO.getDayArray()) {
            Calendar calendar1 = Calendar.getInstance();
            int currentSeconds = Calendar.getInstance().getTime().getSeconds();
            if (i > dayOfWeek) {
              if (checkPrevSchedule == 0) {
                calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              } else if (checkPrevSchedule == 1) {
                calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek - 7);
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              }
            } else if (i < dayOfWeek) {
              if (checkPrevSchedule == 0) {
                calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - i));
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              } else if (checkPrevSchedule == 1) {
                calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              }
            } else if (i.intValue() == dayOfWeek) {
              calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
              calendar1.set(Calendar.MINUTE, date1.getMinutes());
              calendar1.set(Calendar.SECOND, currentSeconds);
              if (checkPrevSchedule == 0
                  && Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime()) {
                // today's time has already passed, so take next week's schedule
                calendar1.add(Calendar.DAY_OF_MONTH, 7);
              } else if (checkPrevSchedule == 1
                      && Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime()) {
                calendar1.add(Calendar.DAY_OF_MONTH, -7);
              }
              dates.add(calendar1.getTime());
            }
          }
        }
      } catch (ParseException e) {
        logger.trace("" + e);
        logger.error("Exception getting schedules " + e.getMessage());
      }
    }
  }

  public RetryPolicyFactory getRetryPolicyFactory() {
    return retryPolicyFactory;
  }

  public void setRetryPolicyFactory(RetryPolicyFactory retryPolicyFactory) {
    this.retryPolicyFactory = retryPolicyFactory;
  }

}
