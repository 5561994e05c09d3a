/*
 * Reads backup batches and totals how many bytes a user has stored for a device, all through one
 * MongoTemplate that must be set before any call. Batch lookups query the BackupBatch mapping
 * directly. The size total first loads the Device to learn which collection holds its file
 * records, then sums sizes in that collection.
 */
package com.parablu.pcbd.dao;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.pg.helper.constant.PCHelperConstant;

public class BackUpImageDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		// Only the batch id selects the record; a string that is not a valid ObjectId makes the
		// constructor throw.
		return mongoTemplate.findById(new ObjectId(batchId), BackupBatch.class);
	}

	// latest batch of the device
	public BackupBatch getBackupBatchByDeviceUUID(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp", "_id"));
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	// sum of the sizes of the user's backed up files in the device's collection; deleted markers not counted
	public long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId) {
		Device device = mongoTemplate.findById(deviceId, Device.class);
		if (device == null || device.getDestCollection() == null) {
			return 0;
		}
		Aggregation aggregation = Aggregation.newAggregation(
				Aggregation.match(Criteria.where("userName").is(userName).and("deviceUUID").is(device.getDeviceUUID())
						.and("status").ne(PCHelperConstant.REVISION_STATUS.DELETED.toString())),
				Aggregation.group().sum("size").as("total"));
		Document result = mongoTemplate.aggregate(aggregation, device.getDestCollection(), Document.class)
				.getUniqueMappedResult();
		// When no records match, the group stage emits no document, so the result is null and the
		// total is 0. The cast accepts whatever numeric type the sum comes back as.
		return result == null ? 0 : ((Number) result.get("total")).longValue();
	}
}
