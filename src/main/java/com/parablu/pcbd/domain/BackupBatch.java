/*
 * Plain record of one batch that MSUtilDao reads and updates by field name. Status, queueStatus
 * and the timestamps drive the crawl queue, and uploadedFiles feeds the count of files left over
 * from the previous backup.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupBatch {

	/**
	 * The names are stored as strings in status. MSUtilDao treats QUEUED, SCANNING, STARTED and
	 * PAUSED as still running, and QUEUED marks a batch whose crawl is not yet done.
	 */
	public enum STATUS {
		QUEUED, STARTED, PAUSED, SCANNING, COMPLETED
	}

	/**
	 * The queued ODBBackupBatch of this batch has the same id, and MSUtilDao updates that entry by
	 * this id.
	 */
	private ObjectId id;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private String deviceType;
	private String jobType;
	/**
	 * May also hold values outside STATUS, such as ABORTED when a device's crawl fails.
	 */
	private String status;
	private String errorCode;
	private boolean fullBackup;
	/**
	 * Orders the queue oldest first, with id breaking ties, and the latest-batch lookups newest
	 * first.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	private long noOfFiles;
	private String totalNoOfFiles;
	private long totalSizeToUpload;
	/**
	 * Parsed as "uploaded/total", so "7/10" gives 3 files not uploaded. A missing or unparsable
	 * value counts as 0.
	 */
	private String uploadedFiles;
	private String uploadedSize;
	/**
	 * Set to "PROCESSING" by findAndModify when a crawl thread takes the batch, so no two threads
	 * take it. It is unset when the batch is requeued.
	 */
	private String queueStatus;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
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

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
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

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public String getQueueStatus() {
		return queueStatus;
	}

	public void setQueueStatus(String queueStatus) {
		this.queueStatus = queueStatus;
	}
}
