package com.parablu.pcbd.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.impl.MSServiceImpl;

/**
 * Batches, policies, event hubs and bookkeeping records of the Office 365 crawl.
 * ODBBackupBatch records are the backup queue ("OdServer") of each policy, BackupBatch records the
 * batches shown to the user; a queued batch and its BackupBatch share one id.
 */
public class MSUtilDao {

	private static Logger logger = LogManager.getLogger(MSUtilDao.class);

	// stored copy of each policy as last crawled, to detect modifications
	private static final String LOCAL_POLICY_COLLECTION = "localOfficeBackupPolicy";
	// BackupBatch.queueStatus while a crawl thread holds the batch
	private static final String QUEUE_PROCESSING = "PROCESSING";
	private static final String DEFERRED = "DEFERRED";
	private static final String PROCESSED = "PROCESSED";
	private static final String JOB_TYPE_BACKUP = "BACKUP";
	private static final long OLD_EVENTHUB_MILLIS = TimeUnit.DAYS.toMillis(1);
	private static final List<String> RUNNING_STATUSES = Arrays.asList(BackupBatch.STATUS.QUEUED.name(),
			BackupBatch.STATUS.SCANNING.name(), BackupBatch.STATUS.STARTED.name(), BackupBatch.STATUS.PAUSED.name());

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	private static Query byId(ObjectId id) {
		return new Query(Criteria.where("id").is(id));
	}

	private static Query queueBatch(ObjectId batchId, String policyName) {
		return new Query(Criteria.where("id").is(batchId).and("policyName").is(policyName));
	}

	private static Query queueBatchesOfDevice(String deviceUUID, String policyName, String status) {
		return new Query(Criteria.where("deviceUUID").is(deviceUUID).and("policyName").is(policyName).and("status")
				.is(status));
	}

	private static Sort latestFirst() {
		return Sort.by(Sort.Direction.DESC, "batchStartTimestamp", "_id");
	}

	// ---- backup queue (ODBBackupBatch) ----

	// queues the batch under the policy; returns its id
	public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
		backupBatch.setPolicyName(policyName);
		backupBatch.setBatchStartTimestamp(batchStartTime);
		mongoTemplate.insert(backupBatch);
		return backupBatch.getId().toString();
	}

	// stores the crawl result (status, counts) of the queued batch
	public void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
		backupBatch.setPolicyName(policyName);
		backupBatch.setBatchStartTimestamp(batchStartTime);
		mongoTemplate.save(backupBatch);
	}

	// latest batch of the device in the policy's queue with the given status
	public ODBBackupBatch getQueuedBatch(String deviceUUID, String policyName, String status) {
		return mongoTemplate.findOne(queueBatchesOfDevice(deviceUUID, policyName, status).with(latestFirst()),
				ODBBackupBatch.class);
	}

	// replaces the device's queued batches in the policy's queue by the given one
	public ODBBackupBatch deleteAndCreateBatch(String deviceUUID, String policyName, ODBBackupBatch backupBatch) {
		mongoTemplate.remove(queueBatchesOfDevice(deviceUUID, policyName, BackupBatch.STATUS.QUEUED.name()),
				ODBBackupBatch.class);
		backupBatch.setPolicyName(policyName);
		mongoTemplate.save(backupBatch);
		return backupBatch;
	}

	public void deleteBatchFromOdServer(ObjectId batchId, String policyName) {
		mongoTemplate.remove(queueBatch(batchId, policyName), ODBBackupBatch.class);
	}

	// the queued batch has been taken by the crawl
	public void updateMsgBatchStatus(ObjectId batchId, String policyName) {
		mongoTemplate.updateFirst(queueBatch(batchId, policyName),
				Update.update("status", BackupBatch.STATUS.STARTED.name()), ODBBackupBatch.class);
	}

	// upload of the crawled batch is deferred (PG overload)
	public void updateDeferedBatchStatusInOdServer(ObjectId batchId, String policyName) {
		mongoTemplate.updateFirst(queueBatch(batchId, policyName), Update.update("status", DEFERRED),
				ODBBackupBatch.class);
	}

	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
		Query query = new Query(Criteria.where("policyName").is(policyName).and("userName").is(userName)
				.and("deviceUUID").is(deviceUUID));
		return mongoTemplate.find(query.with(latestFirst()), ODBBackupBatch.class);
	}

	public boolean isPrevBkpPaused(String deviceUUID, String policyName) {
		return mongoTemplate.exists(queueBatchesOfDevice(deviceUUID, policyName, BackupBatch.STATUS.PAUSED.name()),
				ODBBackupBatch.class);
	}

	// a paused batch goes back to crawled, ready for upload
	public void updatePauseBkp(String deviceUUID, String policyName) {
		mongoTemplate.updateMulti(queueBatchesOfDevice(deviceUUID, policyName, BackupBatch.STATUS.PAUSED.name()),
				Update.update("status", BackupBatch.STATUS.COMPLETED.name()), ODBBackupBatch.class);
	}

	public boolean isPrevBkpDeferred(String deviceUUID, String policyName) {
		return mongoTemplate.exists(queueBatchesOfDevice(deviceUUID, policyName, DEFERRED), ODBBackupBatch.class);
	}

	// a deferred batch goes back to crawled, ready for upload
	public void updateDeferredBkp(String deviceUUID, String policyName) {
		mongoTemplate.updateMulti(queueBatchesOfDevice(deviceUUID, policyName, DEFERRED),
				Update.update("status", BackupBatch.STATUS.COMPLETED.name()), ODBBackupBatch.class);
	}

	// the policy now belongs to another BluKrypt: requeue the batch under the user's new policy and hand the
	// batch and its event hub over to that BluKrypt
	public void saveBatch(int cloudId, String batchId, String orgPolicyName, String policyName, String eventHubId,
			String msAppBluKrypt) {
		ObjectId id = new ObjectId(batchId);
		mongoTemplate.updateFirst(queueBatch(id, orgPolicyName),
				Update.update("policyName", policyName).set("status", BackupBatch.STATUS.QUEUED.name()),
				ODBBackupBatch.class);
		mongoTemplate.updateFirst(byId(id), new Update().unset("queueStatus"), BackupBatch.class);
		mongoTemplate.updateFirst(byId(new ObjectId(eventHubId)), Update.update("msAppBluKrypt", msAppBluKrypt),
				EventHub.class);
	}

	// ---- backup batches (BackupBatch) ----

	public void updateBkpBatchDetails(int cloudId, BackupBatch batch, long batchStartTime) {
		Update update = Update.update("status", batch.getStatus()).set("errorCode", batch.getErrorCode())
				.set("noOfFiles", batch.getNoOfFiles()).set("totalNoOfFiles", batch.getTotalNoOfFiles())
				.set("batchStartTimestamp", batchStartTime);
		mongoTemplate.updateFirst(byId(batch.getId()), update, BackupBatch.class);
	}

	public void updateBkpBatchDetailsEndTime(int cloudId, BackupBatch batch) {
		mongoTemplate.updateFirst(byId(batch.getId()), Update.update("batchEndTimestamp", batch.getBatchEndTimestamp()),
				BackupBatch.class);
	}

	public void updateFullBkpforBatch(int cloudId, String batchId) {
		mongoTemplate.updateFirst(byId(new ObjectId(batchId)), Update.update("fullBackup", true), BackupBatch.class);
	}

	// latest backup (not restore) batch of the device
	public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
		Query query = new Query(Criteria.where("userName").is(userName).and("deviceUUID").is(deviceUUID)
				.and("jobType").is(JOB_TYPE_BACKUP));
		return mongoTemplate.findOne(query.with(latestFirst()), BackupBatch.class);
	}

	// the device's batch still waiting in the queue
	public BackupBatch getQueueBatchForFailedMailBox(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status")
				.is(BackupBatch.STATUS.QUEUED.name()));
		return mongoTemplate.findOne(query.with(latestFirst()), BackupBatch.class);
	}

	private static Criteria incompleteBatches(String deviceType) {
		return Criteria.where("deviceType").is(deviceType).and("status").is(BackupBatch.STATUS.QUEUED.name());
	}

	// queued batches of the device type (crawl not yet done)
	public List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType) {
		return mongoTemplate.find(new Query(incompleteBatches(deviceType)).with(Sort.by("batchStartTimestamp")),
				BackupBatch.class);
	}

	// oldest queued batch of the device type that no crawl thread holds; the caller now holds it
	public BackupBatch getIncompleteBatch(int cloudId, String deviceType) {
		Query query = new Query(incompleteBatches(deviceType).and("queueStatus").ne(QUEUE_PROCESSING))
				.with(Sort.by("batchStartTimestamp", "_id"));
		return mongoTemplate.findAndModify(query, Update.update("queueStatus", QUEUE_PROCESSING),
				FindAndModifyOptions.options().returnNew(true), BackupBatch.class);
	}

	// on a crawl job start: batches held by a crawl that did not finish (queue entry still QUEUED or STARTED)
	// go back to the queue
	public void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType) {
		Query held = new Query(incompleteBatches(deviceType).and("queueStatus").is(QUEUE_PROCESSING));
		for (BackupBatch batch : mongoTemplate.find(held, BackupBatch.class)) {
			Query unfinished = new Query(Criteria.where("id").is(batch.getId()).and("status")
					.in(BackupBatch.STATUS.QUEUED.name(), BackupBatch.STATUS.STARTED.name()));
			if (mongoTemplate.updateFirst(unfinished, Update.update("status", BackupBatch.STATUS.QUEUED.name()),
					ODBBackupBatch.class).getMatchedCount() > 0) {
				mongoTemplate.updateFirst(byId(batch.getId()), new Update().unset("queueStatus"), BackupBatch.class);
			}
		}
	}

	// the crawl of the device failed: its queued or scanning batch is aborted
	public void updateQueueOrScanProcessing(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status")
				.in(BackupBatch.STATUS.QUEUED.name(), BackupBatch.STATUS.SCANNING.name()));
		mongoTemplate.updateMulti(query, Update.update("status", PCHelperConstant.BACKUP_STATUS.ABORTED.name())
				.set("batchEndTimestamp", System.currentTimeMillis()), BackupBatch.class);
	}

	// ---- items recorded for upload (DriveFileInfo) ----

	public long getTotalFilesCountByBatchId(String batchId) {
		return mongoTemplate.count(new Query(Criteria.where("backupBatchId").is(batchId)), DriveFileInfo.class);
	}

	public long getTotalFilesCountByDeviceUUID(String deviceUUID) {
		return mongoTemplate.count(new Query(Criteria.where("deviceUUID").is(deviceUUID)), DriveFileInfo.class);
	}

	// files the device's last finished backup did not upload (uploadedFiles is "uploaded/total")
	public long getTotaFailedlFilesFromPrevBackup(String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("jobType").is(JOB_TYPE_BACKUP)
				.and("status").nin(RUNNING_STATUSES));
		BackupBatch prevBatch = mongoTemplate.findOne(query.with(latestFirst()), BackupBatch.class);
		if (prevBatch == null || StringUtils.isEmpty(prevBatch.getUploadedFiles())) {
			return 0;
		}
		String[] parts = prevBatch.getUploadedFiles().split("/");
		try {
			long failed = Long.parseLong(parts[1].trim()) - Long.parseLong(parts[0].trim());
			return Math.max(failed, 0);
		} catch (Exception e) {
			logger.error("...unparsable uploaded files..." + prevBatch.getUploadedFiles());
			return 0;
		}
	}

	// ---- policies ----

	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		return mongoTemplate.find(new Query(Criteria.where("policyType").is(policyType)), OfficeBackupPolicy.class);
	}

	// policies of the type that this BluKrypt (component name) backs up
	public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType) {
		Query query = new Query(Criteria.where("policyType").is(policyType).and("msAppBluKrypt")
				.regex("^" + Pattern.quote(PCHelperConstant.getComponentName()) + "$", "i"));
		return mongoTemplate.find(query, OfficeBackupPolicy.class);
	}

	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return mongoTemplate.findOne(new Query(Criteria.where("policyName").is(policyName)), OfficeBackupPolicy.class,
				LOCAL_POLICY_COLLECTION);
	}

	// replaces the local copy of the policy
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
		mongoTemplate.remove(new Query(Criteria.where("policyName").is(officeBackupPolicy.getPolicyName())),
				LOCAL_POLICY_COLLECTION);
		mongoTemplate.save(officeBackupPolicy, LOCAL_POLICY_COLLECTION);
	}

	private static Query userPolicy(String userName, String policyType) {
		return new Query(Criteria.where("userName").is(userName).and("policyType").is(policyType));
	}

	public UserPolicy getUserPolicy(String userName, String policyType) {
		return mongoTemplate.findOne(userPolicy(userName, policyType), UserPolicy.class);
	}

	public void saveUserPolicy(UserPolicy userPolicy) {
		mongoTemplate.save(userPolicy);
	}

	public void deleteUserPolicy(String userName, String policyType) {
		mongoTemplate.remove(userPolicy(userName, policyType), UserPolicy.class);
	}

	// ---- event hubs ----

	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		eventHub.setTimestamp(System.currentTimeMillis());
		mongoTemplate.insert(eventHub);
		return eventHub.getId();
	}

	private static Criteria startBackupEventHubs() {
		return Criteria.where("action").is(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString())
				.and("actionStatus").is(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
	}

	private List<String> getDeviceUUIDsOfType(String deviceType) {
		List<String> deviceUUIDs = new ArrayList<>();
		for (Device device : mongoTemplate.find(new Query(Criteria.where("deviceType").is(deviceType)), Device.class)) {
			deviceUUIDs.add(device.getDeviceUUID());
		}
		return deviceUUIDs;
	}

	public List<EventHub> getStartBackupEventHubList(int cloudId) {
		return mongoTemplate.find(new Query(startBackupEventHubs()), EventHub.class);
	}

	public List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType) {
		Query query = new Query(startBackupEventHubs().and("actionToDeviceUUID").in(getDeviceUUIDsOfType(deviceType)));
		return mongoTemplate.find(query, EventHub.class);
	}

	// start backup requests handed to this BluKrypt (component name)
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
		Query query = new Query(startBackupEventHubs().and("msAppBluKrypt")
				.regex("^" + Pattern.quote(PCHelperConstant.getComponentName()) + "$", "i"));
		return mongoTemplate.find(query, EventHub.class);
	}

	// start backups of the device type whose crawl began but was never marked processed
	public List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType) {
		Query query = new Query(Criteria.where("action").is(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString())
				.and("odStatus").is(EventHub.ODSTATUS.STARTED.toString()).and("actionToDeviceUUID")
				.in(getDeviceUUIDsOfType(deviceType)));
		return mongoTemplate.find(query, EventHub.class);
	}

	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.find(new Query(Criteria.where("actionToDeviceUUID").is(deviceUUID)), EventHub.class);
	}

	// the crawl of the event hub is over
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		mongoTemplate.updateFirst(byId(eventHubId), Update.update("odStatus", PROCESSED), EventHub.class);
	}

	// the crawl of the event hub is still alive
	public void updateEventHubTime(int cloudId, String eventHubId) {
		mongoTemplate.updateFirst(byId(new ObjectId(eventHubId)), Update.update("timestamp", System.currentTimeMillis()),
				EventHub.class);
	}

	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		mongoTemplate.remove(byId(eventHubId), EventHub.class);
	}

	// the user's event hubs in the given odStatus
	public void deleteEventHub(int cloudId, String userName, String odStatus) {
		mongoTemplate.remove(new Query(Criteria.where("actionToUserName").is(userName).and("odStatus").is(odStatus)),
				EventHub.class);
	}

	// the device's event hubs for the action
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		mongoTemplate.remove(new Query(Criteria.where("actionToDeviceUUID").is(deviceUUID).and("action").is(action)),
				EventHub.class);
	}

	// event hubs not touched for a day
	public void removeOldEventHub(int cloudId) {
		mongoTemplate.remove(
				new Query(Criteria.where("timestamp").lt(System.currentTimeMillis() - OLD_EVENTHUB_MILLIS)),
				EventHub.class);
	}

	// ---- other bookkeeping ----

	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
		mongoTemplate.save(usersWOBackup);
	}

	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
		mongoTemplate.remove(new Query(Criteria.where("userName").is(usersWOBackup.getUserName())),
				UsersWOBackup.class);
	}

	public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
		mongoTemplate.insert(auditHistory);
	}

	public void updateOverViewStatus(int cloudId, String deviceUUID, int errorCode) {
		mongoTemplate.updateFirst(new Query(Criteria.where("deviceUUID").is(deviceUUID)),
				Update.update("reason", String.valueOf(errorCode)), DeviceBackupOverView.class);
	}

	public void updateOverViewStatusScan(int cloudId, String deviceUUID, String status) {
		mongoTemplate.updateFirst(new Query(Criteria.where("deviceUUID").is(deviceUUID)),
				Update.update("lastBkpStatus", status), DeviceBackupOverView.class);
	}

	// thread size stored for the cloud; 0 when none
	public long getThreadSize(int cloudId, String cloudName) {
		Cloud cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudName").is(cloudName)), Cloud.class);
		return cloud == null ? 0 : cloud.getThreadSize();
	}

	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		return mongoTemplate.findOne(new Query(), EWSAppSetting.class);
	}

	// EWS access token of the app (client credentials), as the service gets it
	public String getEWSToken(int cloudId) {
		EWSAppSetting appSetting = getEwsAppSettingDetail(cloudId);
		if (appSetting == null) {
			logger.error("...no ews app setting...");
			return "";
		}
		return MSServiceImpl.getEWSAccesToken(appSetting);
	}

	private static final String DELETED = PCHelperConstant.REVISION_STATUS.DELETED.toString();

	// newest record of the query in the device collection
	private BackUpImage latestBackupImage(Criteria criteria, String deviceDestCollection) {
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime", "_id"));
		return mongoTemplate.findOne(query, BackUpImage.class, deviceDestCollection);
	}

	// devicePath strictly below the folder path
	private static Criteria devicePathUnder(String path) {
		String prefix = path.endsWith("/") ? path : path + "/";
		return Criteria.where("devicePath").regex("^" + Pattern.quote(prefix) + ".");
	}

	// live (not deleted) backup image of the item
	public BackUpImage getBackupImageForItemId(int cloudId, String itemId, String deviceDestCollection,
			String deviceUUID) {
		return latestBackupImage(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID).and("status")
				.ne(DELETED), deviceDestCollection);
	}

	// live backup image of the item under the given path, with or without a trailing "/"; "//" is stored as "/"
	public BackUpImage getBackupImageForItemId(int cloudId, String itemId, String devicePath,
			String deviceDestCollection, String deviceUUID) {
		String path = StringUtils.removeEnd(devicePath.replaceAll("//", "/"), "/");
		return latestBackupImage(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID)
				.and("devicePath").in(path, path + "/").and("status").ne(DELETED),
				deviceDestCollection);
	}

	// latest backup image of the item whatever its status
	public BackUpImage getBackupImageForItemIdWOStatus(int cloudId, String itemId, String deviceDestCollection,
			String deviceUUID) {
		return latestBackupImage(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID),
				deviceDestCollection);
	}

	public BackUpImage getBackupImageForItemIdAndVersionId(int cloudId, String itemId, String versionId,
			String deviceDestCollection, String deviceUUID) {
		return latestBackupImage(Criteria.where("odItemId").is(itemId).and("versionId").is(versionId).and("deviceUUID")
				.is(deviceUUID).and("status").ne(DELETED), deviceDestCollection);
	}

	public boolean isLastVersionDeletedForItemId(int cloudId, String itemId, String deviceUUID,
			String deviceDestCollection) {
		BackUpImage latest = latestBackupImage(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID),
				deviceDestCollection);
		return latest != null && DELETED.equals(latest.getStatus());
	}

	// the latest record of the path and file when it is a deleted one
	public BackUpImage getDeletedBkpImageforPathandFile(int cloudId, String deviceUUID, String devicePath,
			String fileName, String deviceDestCollection) {
		BackUpImage latest = latestBackupImage(Criteria.where("devicePath").is(devicePath).and("fileName").is(fileName)
				.and("deviceUUID").is(deviceUUID), deviceDestCollection);
		return latest != null && DELETED.equals(latest.getStatus()) ? latest : null;
	}

	// latest record of the folder, deleted ones included (they are not present)
	public BackUpImage getBackupImageFolder(int cloudId, String parentPath, String folderName,
			String deviceDestCollection, String deviceUUID) {
		return latestBackupImage(Criteria.where("devicePath").is(parentPath).and("fileName").is(folderName)
				.and("folder").is(true).and("deviceUUID").is(deviceUUID), deviceDestCollection);
	}

	public BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId,
			String deviceDestCollection) {
		return latestBackupImage(Criteria.where("odItemId").is(itemId).and("folder").is(true).and("status").ne(DELETED),
				deviceDestCollection);
	}

	// live images directly in the folder
	public List<BackUpImage> getChildrenByFolder(int cloudId, String folderPath, String deviceUUID,
			String deviceDestCollection) {
		Query query = new Query(Criteria.where("devicePath").is(folderPath).and("deviceUUID").is(deviceUUID)
				.and("status").ne(DELETED));
		return mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
	}

	// live images in all the sub folders of the folder
	public List<BackUpImage> getALLSubChildrenByFolder(int cloudId, String folderPath, String deviceUUID,
			String deviceDestCollection) {
		Query query = new Query(devicePathUnder(folderPath).and("deviceUUID").is(deviceUUID).and("status").ne(DELETED));
		return mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
	}

	// folder moved or renamed: everything in and below it is no longer present
	public void deleteAllFilesUnderFolder(int cloudId, String folderPath, String deviceUUID,
			String deviceDestCollection) {
		Query query = new Query(new Criteria().orOperator(Criteria.where("devicePath").is(folderPath),
				devicePathUnder(folderPath)).and("deviceUUID").is(deviceUUID));
		mongoTemplate.updateMulti(query, Update.update("present", false), BackUpImage.class, deviceDestCollection);
	}

	// mail folder deleted: its mails become deleted, not present
	public void deleteMailsForPath(int cloudId, String folderPath, String deviceUUID, String deviceDestCollection) {
		Query query = new Query(Criteria.where("devicePath").is(folderPath).and("deviceUUID").is(deviceUUID)
				.and("status").ne(DELETED));
		mongoTemplate.updateMulti(query, Update.update("present", false).set("status", DELETED), BackUpImage.class,
				deviceDestCollection);
	}

	public void saveDeletedBackupImage(int cloudId, BackUpImage deletedBkpImage, String deviceDestCollection) {
		mongoTemplate.insert(deletedBkpImage, deviceDestCollection);
	}

	public void saveDeletedBackupImageForMail(int cloudId, BackUpImage deletedBkpImage, String deviceDestCollection) {
		mongoTemplate.insert(deletedBkpImage, deviceDestCollection);
	}

	// item deleted under a link policy: a deletion done by replacing the file with its link is not
	// recorded, nor one already recorded
	public void checkAndDeleteCPFile(int cloudId, String itemId, String deviceUUID, String productType,
			BackUpImage deletedBkpImage, String deviceDestCollection) {
		BackUpImage latest = latestBackupImage(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID),
				deviceDestCollection);
		if (latest != null && !latest.isLinkGenerated() && !DELETED.equals(latest.getStatus())) {
			mongoTemplate.insert(deletedBkpImage, deviceDestCollection);
		}
	}

	// false when the item is already recorded for the batch
	public boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo) {
		Query query = new Query(Criteria.where("deviceUUID").is(driveFileInfo.getDeviceUUID()).and("backupBatchId")
				.is(driveFileInfo.getBackupBatchId()).and("itemId").is(driveFileInfo.getItemId()).and("versionId")
				.is(driveFileInfo.getVersionId()));
		if (mongoTemplate.exists(query, DriveFileInfo.class)) {
			return false;
		}
		mongoTemplate.insert(driveFileInfo);
		return true;
	}

	// one record per folder path of the device
	public void saveFolderItem(FolderFileInfo folderFileInfo) {
		Query query = new Query(Criteria.where("deviceUUID").is(folderFileInfo.getDeviceUUID()).and("itemPath")
				.is(folderFileInfo.getItemPath()));
		mongoTemplate.upsert(query, Update.update("itemId", folderFileInfo.getItemId()), FolderFileInfo.class);
	}

	// delta link or token of a mail folder, "contacts" or "calendar" of the user
	public String getDeltaLinkForPathAndUser(String path, String userName) {
		DeltaPath deltaPath = mongoTemplate.findOne(
				new Query(Criteria.where("path").is(path).and("userName").is(userName)), DeltaPath.class);
		return deltaPath == null ? null : deltaPath.getDeltaToken();
	}

	public void updateDeltaForPathAndUser(String path, String userName, String deltaToken) {
		mongoTemplate.upsert(new Query(Criteria.where("path").is(path).and("userName").is(userName)),
				Update.update("deltaToken", deltaToken), DeltaPath.class);
	}

	// the same per task list
	public String getDeltaLinkForPathAndUserTasks(String path, String userName, String taskListId) {
		Query query = new Query(
				Criteria.where("path").is(path).and("userName").is(userName).and("taskListId").is(taskListId));
		DeltaPath deltaPath = mongoTemplate.findOne(query, DeltaPath.class);
		return deltaPath == null ? null : deltaPath.getDeltaToken();
	}

	public void updateDeltaForPathAndUserTasks(String path, String taskListId, String userName, String deltaToken) {
		Query query = new Query(
				Criteria.where("path").is(path).and("userName").is(userName).and("taskListId").is(taskListId));
		mongoTemplate.upsert(query, Update.update("deltaToken", deltaToken), DeltaPath.class);
	}

	public List<DeltaPath> getAllDeltaLinkUser(String userName) {
		return mongoTemplate.find(new Query(Criteria.where("userName").is(userName)), DeltaPath.class);
	}

	public void deletedeltPathForUser(String path, String userName) {
		mongoTemplate.remove(new Query(Criteria.where("path").is(path).and("userName").is(userName)), DeltaPath.class);
	}

	public List<SiteDeltaPath> getDeltaTokenForSite(String siteId) {
		return mongoTemplate.find(new Query(Criteria.where("siteId").is(siteId)), SiteDeltaPath.class);
	}

	public SiteDeltaPath getDeltaTokenForSiteAndList(String siteId, String listId) {
		return mongoTemplate.findOne(new Query(Criteria.where("siteId").is(siteId).and("listId").is(listId)),
				SiteDeltaPath.class);
	}

	public void updateDeltaTokenForSiteAndList(String siteId, String listId, String deltaToken, String siteName) {
		mongoTemplate.upsert(new Query(Criteria.where("siteId").is(siteId).and("listId").is(listId)),
				Update.update("deltaToken", deltaToken).set("siteName", siteName), SiteDeltaPath.class);
	}

	public void deleteDeltaTokenForSiteAndList(String siteId, String listId) {
		mongoTemplate.remove(new Query(Criteria.where("siteId").is(siteId).and("listId").is(listId)),
				SiteDeltaPath.class);
	}

	// lists with a stored token; a mutable list, the caller removes those still on the site
	public List<String> getListIdsForSiteId(String siteId) {
		return new ArrayList<>(mongoTemplate.findDistinct(new Query(Criteria.where("siteId").is(siteId)), "listId",
				SiteDeltaPath.class, String.class));
	}
}
