/*
 * Reads and writes backup batches, backup attempts, devices and device overviews through one
 * MongoTemplate, which must be set by setMongoTemplate before any call. On the read side, queries
 * filter on userName and deviceUUID, findBatch picks one document by sort order, and the fields
 * callers need are copied into positional Object arrays. On the write side, whole objects are
 * saved, which inserts or replaces them by id, or only named fields of the first document matching
 * an id are updated.
 */
package com.pg.dao;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.pg.domain.BackupAttempt;

public class UtilDao {

	/**
	 * Status string that the completed filters compare against: the enum constant's name, such as
	 * COMPLETED.
	 */
	private static final String COMPLETED = BackupBatch.STATUS.COMPLETED.name();

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	// first batch of the device in the given order, only completed ones if asked
	private BackupBatch findBatch(String userName, String deviceUUID, boolean completed, Sort.Direction direction,
			String sortField) {
		// A Criteria chain is built in place, so the optional status clause added below joins this
		// same query.
		Criteria criteria = Criteria.where("userName").is(userName).and("deviceUUID").is(deviceUUID);
		if (completed) {
			criteria.and("status").is(COMPLETED);
		}
		// findOne returns the first match after sorting, or null when none matches; with DESC that
		// is the document with the largest sortField.
		return mongoTemplate.findOne(new Query(criteria).with(Sort.by(direction, sortField)), BackupBatch.class);
	}

	/*
	 * [0] end of the last completed batch, [1] start of the first completed batch, [2] status, [3] error
	 * code and [4] start of the last batch, [5] its total files and [6] the files it has left to upload
	 */
	public Object[] getBackupDateHistoryElement(int cloudId, String cloudName, String userName, String deviceUUID) {
		// Slots 5 and 6 start as "0" so callers get zero counts, not null, when the device has no
		// batch; the other slots stay null in that case.
		Object[] arr = new Object[] { null, null, null, null, null, "0", "0" };
		// Three separate queries follow: the latest completed end, the earliest completed start,
		// and the newest batch of any status. They may return different documents.
		BackupBatch batch = findBatch(userName, deviceUUID, true, Sort.Direction.DESC, "batchEndTimestamp");
		if (batch != null) {
			arr[0] = batch.getBatchEndTimestamp();
		}
		batch = findBatch(userName, deviceUUID, true, Sort.Direction.ASC, "batchStartTimestamp");
		if (batch != null) {
			arr[1] = batch.getBatchStartTimestamp();
		}
		batch = findBatch(userName, deviceUUID, false, Sort.Direction.DESC, "batchStartTimestamp");
		if (batch != null) {
			arr[2] = batch.getStatus();
			// defaultString turns a null error code into the empty string.
			arr[3] = StringUtils.defaultString(batch.getErrorCode());
			arr[4] = batch.getBatchStartTimestamp();
			// toLong gives 0 for null or non-numeric text instead of throwing.
			long total = NumberUtils.toLong(batch.getTotalNoOfFiles());
			// uploadedFiles is read as "done/total" and only the part before the slash counts. For
			// example, total "120" with uploaded "45/120" gives arr[5] "120" and arr[6] "75". Text
			// with no slash is parsed whole.
			long uploaded = NumberUtils.toLong(StringUtils.substringBefore(batch.getUploadedFiles(), "/"));
			arr[5] = String.valueOf(total);
			// Clamped at zero, so an uploaded count above the total (130 of 120) reports 0 left,
			// not -10.
			arr[6] = String.valueOf(Math.max(total - uploaded, 0));
		}
		return arr;
	}

	// [0] completed restores, [1] completed backups of the device
	public Object[] getCountForJobType(int cloudId, String deviceUUID, String userName) {
		Object[] arr = new Object[2];
		// The array order fixes the result slots: RESTORE fills [0] and BACKUP fills [1], each a
		// Long from its own count query.
		String[] jobTypes = { "RESTORE", "BACKUP" };
		for (int i = 0; i < jobTypes.length; i++) {
			arr[i] = mongoTemplate.count(new Query(Criteria.where("userName").is(userName).and("deviceUUID")
					.is(deviceUUID).and("jobType").is(jobTypes[i]).and("status").is(COMPLETED)), BackupBatch.class);
		}
		return arr;
	}

	public Device getDeviceInfoByUUID(int cloudId, String deviceUUID) {
		// Filters on deviceUUID only and returns null when no device matches.
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class);
	}

	// end time of the first completed batch, null when none
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		// Picks the earliest-started completed batch but returns its end time, not its start.
		BackupBatch batch = findBatch(userName, deviceUUID, true, Sort.Direction.ASC, "batchStartTimestamp");
		return batch == null ? null : batch.getBatchEndTimestamp();
	}

	// latest attempt of the batch
	public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId) {
		// Sorting by id descending picks the newest ObjectId, which for driver-generated ids
		// follows insertion time; the result is null when the batch has no attempt.
		return mongoTemplate.findOne(new Query(Criteria.where("batchId").is(batchId))
				.with(Sort.by(Sort.Direction.DESC, "id")), BackupAttempt.class);
	}

	public void saveBackupAttempt(int cloudId, BackupAttempt backupAttempt) {
		// save inserts when the id is null and otherwise replaces the whole stored document with
		// this object.
		mongoTemplate.save(backupAttempt);
	}

	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		mongoTemplate.save(backupBatch);
	}

	public void updateAttemptForRestart(int cloudId, ObjectId attemptId, String errorCode) {
		// Only the errorCode of the attempt with this id changes; when no document matches,
		// nothing is updated and no error is raised.
		mongoTemplate.updateFirst(new Query(Criteria.where("id").is(attemptId)), Update.update("errorCode", errorCode),
				BackupAttempt.class);
	}

	public void updateBackBatch(int cloudId, ObjectId batchId, String status, int errorCode) {
		// The int code is stored as its decimal string, so 503 becomes "503", the same string form
		// the history read returns through getErrorCode.
		mongoTemplate.updateFirst(new Query(Criteria.where("id").is(batchId)),
				Update.update("status", status).set("errorCode", String.valueOf(errorCode)), BackupBatch.class);
	}

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		// A full save rather than a field update, so fields left unset on the passed object
		// overwrite what was stored.
		mongoTemplate.save(deviceBackupOverView);
	}
}
