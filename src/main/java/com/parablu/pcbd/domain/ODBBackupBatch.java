/*
 * Holds one queue entry for a backup batch of a user's device under a policy, as a MongoDB
 * document. The DAO's saveBatchDetails stamps policyName and batchStartTimestamp onto it.
 * getQueuedBatch finds the latest entry by device, policy and status, and deleteAndCreateBatch
 * replaces the entries for a device and policy with a new one.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class ODBBackupBatch {

	/**
	 * Set to the id of the device's BackupBatch, so the queue entry and the batch can be matched
	 * one to one.
	 */
	private ObjectId id;
	private String policyName;
	private String userName;
	private String deviceUUID;
	/**
	 * Free-form string compared as QUEUED or STARTED by the tests, with no enum behind it.
	 */
	private String status;
	private String errorCode;
	private long batchStartTimestamp;
	private long noOfFiles;
	/**
	 * Stored as a String while noOfFiles is a long, so sums or comparisons need a parse first.
	 */
	private String totalNoOfFiles;
	private long totalSizeToUpload;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}
}
