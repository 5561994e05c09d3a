/*
 * Records one attempt at a backup batch, with its status, error code, start and end times and file
 * counts. It refers to the batch by the String batchId rather than by an ObjectId.
 */
package com.pg.domain;

import org.bson.types.ObjectId;

public class BackupAttempt {

	private ObjectId id;
	/**
	 * A String, unlike the ObjectId id, so matching it against a batch's id needs a string form of
	 * that id.
	 */
	private String batchId;
	private String status;
	private String errorCode;
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	/**
	 * noOfFiles and totalNoOfFiles are longs, while uploadedFiles and uploadedSize below are
	 * Strings and must be parsed before any arithmetic.
	 */
	private long noOfFiles;
	private long totalNoOfFiles;
	private String uploadedFiles;
	private String uploadedSize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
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

	public long getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(long totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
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
}
