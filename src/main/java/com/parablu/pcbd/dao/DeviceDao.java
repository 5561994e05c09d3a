/*
 * Looks up and updates device records and their related per-device documents (backup overviews,
 * user folder lists, restore events) by device UUID or user name. Every device-type lookup goes
 * through one helper that matches the user name plus the enum name of the type. Both folder
 * lookups share one helper, split by the excluded flag. The cloudId, cloudName and siteName
 * parameters enter no query, so matching rests on UUID and user name alone.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;

public class DeviceDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	private Query byDeviceUUID(String deviceUUID) {
		return new Query(Criteria.where("deviceUUID").is(deviceUUID));
	}

	private Device getDeviceForUserName(String userName, Device.TYPE type) {
		// findOne returns only the first match, so a user with several devices of one type yields
		// just one of them, or null when none.
		return mongoTemplate.findOne(
				new Query(Criteria.where("userName").is(userName).and("deviceType").is(type.name())), Device.class);
	}

	public void blockUnblockDevice(int cloudId, String siteName, Device device, boolean blocked) {
		// Only the blocked field of the first device with this UUID changes; the Device object
		// passed in is not updated.
		mongoTemplate.updateFirst(byDeviceUUID(device.getDeviceUUID()), Update.update("blocked", blocked),
				Device.class);
	}

	public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {
		return mongoTemplate.find(new Query(Criteria.where("userName").is(userName)), DeviceBackupOverView.class);
	}

	private List<UserDefinedFolders> getUserDefinedFolders(String deviceUUID, String userName, boolean excluded) {
		return mongoTemplate.find(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("userName").is(userName)
				.and("excluded").is(excluded)), UserDefinedFolders.class);
	}

	// folders the user excluded for the device (excluded == true)
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID,
			String userName) {
		return getUserDefinedFolders(deviceUUID, userName, true);
	}

	// folders the user added for the device (excluded == false)
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID,
			String userName) {
		return getUserDefinedFolders(deviceUUID, userName, false);
	}

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(byDeviceUUID(deviceUUID), DeviceBackupOverView.class);
	}

	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		return mongoTemplate.findOne(byDeviceUUID(deviceUUID), Device.class);
	}

	public Device getMailDeviceForUserName(int cloudId, String userName) {
		// Runs the same OUTLOOK query as getOutlookDeviceForUserName, so both return the same
		// device.
		return getDeviceForUserName(userName, Device.TYPE.OUTLOOK);
	}

	public Device getODDeviceForUserName(int cloudId, String userName) {
		return getDeviceForUserName(userName, Device.TYPE.ONEDRIVE);
	}

	public Device getOutlookDeviceForUserName(int cloudId, String userName) {
		return getDeviceForUserName(userName, Device.TYPE.OUTLOOK);
	}

	// latest restore event of the device
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		// The id property maps to _id, so the ordering follows ObjectId order.
		return mongoTemplate.findOne(byDeviceUUID(deviceUUID).with(Sort.by(Sort.Direction.DESC, "id")),
				RestoreEvents.class);
	}

	public Device getSharePointDeviceForUserName(int cloudId, String userName) {
		return getDeviceForUserName(userName, Device.TYPE.SHAREPOINT);
	}

	public void updateDevice(int cloudId, Device device) {
		// save replaces the whole stored document matched by id, or inserts a new one when the id
		// is null.
		mongoTemplate.save(device);
	}

	// stores the new delta token; the previous one is not kept
	public void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken) {
		// updateFirst without upsert, so an unknown UUID changes nothing.
		mongoTemplate.updateFirst(byDeviceUUID(deviceUUID), Update.update("deltaToken", deltaToken), Device.class);
	}
}
