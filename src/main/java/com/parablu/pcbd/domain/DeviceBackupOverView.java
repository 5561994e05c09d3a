/*
 * Holds one flat summary row per device. It combines user facts (name, email, policy, active and
 * deleted), device facts (UUID, name, client version, installation date, flags) and backup and
 * restore statistics. Some values come in two forms: the first and last backup start and end times
 * are Strings, while the last successful backup start and end are longs. File counts appear both
 * as Strings (total and remaining) and as long pairs of count and size. Each field is set on its
 * own, so keeping related values consistent rests with whoever fills the object.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {

	/**
	 * MongoDB ObjectId, null until assigned.
	 */
	private ObjectId id;
	private String userName;
	private String emailId;
	private String policyName;
	/**
	 * The user flags default to false, so an unset row reads as an inactive, not-deleted user.
	 */
	private boolean userActive;
	private boolean userDeleted;
	private String deviceUUID;
	private String deviceName;
	private String clientVersion;
	/**
	 * A long that stays 0 until set.
	 */
	private long epaInstallationDate;
	/**
	 * The device flags default to false like the user flags.
	 */
	private boolean deviceBolcked;
	private boolean deviceDeleted;
	/**
	 * These four times are Strings, unlike the long timestamps further down, so they compare and
	 * sort as text, not as numbers.
	 */
	private String firstBkpStartTime;
	private String firstBkpEndTime;
	private String lastBkpStartTime;
	private String lastBkpEndTime;
	/**
	 * Status and reason are free-text Strings set independently of each other.
	 */
	private String lastBkpStatus;
	private String reason;
	/**
	 * A String kept alongside the long start and end times of the last successful backup; no
	 * setter derives one from the other.
	 */
	private String lastSuccessfulBkp;
	/**
	 * Both successful-backup times are longs that read 0 when never set.
	 */
	private long lastSuccessfulBackupStartTime;
	private long lastSuccessfulBackupEndTime;
	/**
	 * Counts held as Strings; arithmetic needs parsing, where Long.parseLong("120") gives 120 and
	 * a null value throws NumberFormatException.
	 */
	private String totalNoOfFiles;
	private String noOfFilesRemaining;
	/**
	 * A long byte total that defaults to 0.
	 */
	private long totalSizeToUpload;
	/**
	 * The backup and restore counters are longs starting at 0; nothing here increments them.
	 */
	private long noOfSuccessfulBackups;
	private long noOfSuccessfulRestores;
	/**
	 * A single long figure, 0 until set.
	 */
	private long storageUtilized;
	/**
	 * The first full backup, the last successful backup and the currently running backup each have
	 * a count-and-size pair of longs, and each pair is set separately.
	 */
	private long firstFullBkpNoOfFiles;
	private long firstFullBkpTotalSizeOfFiles;
	private long lastSucessfulBkpNoOfFiles;
	private long lastSucessfulBkpTotalSizeOfFiles;
	/**
	 * The running-backup pair is overwritten only through its setters; nothing here clears it when
	 * a backup ends.
	 */
	private long currentlyRunningBkpNoOfFiles;
	private long currentlyRunningBkpTotalSizeOfFiles;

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

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isUserActive() {
		return userActive;
	}

	public void setUserActive(boolean userActive) {
		this.userActive = userActive;
	}

	public boolean isUserDeleted() {
		return userDeleted;
	}

	public void setUserDeleted(boolean userDeleted) {
		this.userDeleted = userDeleted;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public long getEpaInstallationDate() {
		return epaInstallationDate;
	}

	public void setEpaInstallationDate(long epaInstallationDate) {
		this.epaInstallationDate = epaInstallationDate;
	}

	public boolean isDeviceBolcked() {
		return deviceBolcked;
	}

	public void setDeviceBolcked(boolean deviceBolcked) {
		this.deviceBolcked = deviceBolcked;
	}

	public boolean isDeviceDeleted() {
		return deviceDeleted;
	}

	public void setDeviceDeleted(boolean deviceDeleted) {
		this.deviceDeleted = deviceDeleted;
	}

	public String getFirstBkpStartTime() {
		return firstBkpStartTime;
	}

	public void setFirstBkpStartTime(String firstBkpStartTime) {
		this.firstBkpStartTime = firstBkpStartTime;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public String getLastBkpStartTime() {
		return lastBkpStartTime;
	}

	public void setLastBkpStartTime(String lastBkpStartTime) {
		this.lastBkpStartTime = lastBkpStartTime;
	}

	public String getLastBkpEndTime() {
		return lastBkpEndTime;
	}

	public void setLastBkpEndTime(String lastBkpEndTime) {
		this.lastBkpEndTime = lastBkpEndTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}

	public long getLastSuccessfulBackupStartTime() {
		return lastSuccessfulBackupStartTime;
	}

	public void setLastSuccessfulBackupStartTime(long lastSuccessfulBackupStartTime) {
		this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
	}

	public long getLastSuccessfulBackupEndTime() {
		return lastSuccessfulBackupEndTime;
	}

	public void setLastSuccessfulBackupEndTime(long lastSuccessfulBackupEndTime) {
		this.lastSuccessfulBackupEndTime = lastSuccessfulBackupEndTime;
	}

	public String getTotalNoOfFiles() {
		// Returns the String as stored, with no conversion to a number.
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getNoOfFilesRemaining() {
		return noOfFilesRemaining;
	}

	public void setNoOfFilesRemaining(String noOfFilesRemaining) {
		this.noOfFilesRemaining = noOfFilesRemaining;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public long getNoOfSuccessfulBackups() {
		return noOfSuccessfulBackups;
	}

	public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
		this.noOfSuccessfulBackups = noOfSuccessfulBackups;
	}

	public long getNoOfSuccessfulRestores() {
		return noOfSuccessfulRestores;
	}

	public void setNoOfSuccessfulRestores(long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public long getFirstFullBkpNoOfFiles() {
		return firstFullBkpNoOfFiles;
	}

	public void setFirstFullBkpNoOfFiles(long firstFullBkpNoOfFiles) {
		this.firstFullBkpNoOfFiles = firstFullBkpNoOfFiles;
	}

	public long getFirstFullBkpTotalSizeOfFiles() {
		return firstFullBkpTotalSizeOfFiles;
	}

	public void setFirstFullBkpTotalSizeOfFiles(long firstFullBkpTotalSizeOfFiles) {
		this.firstFullBkpTotalSizeOfFiles = firstFullBkpTotalSizeOfFiles;
	}

	public long getLastSucessfulBkpNoOfFiles() {
		return lastSucessfulBkpNoOfFiles;
	}

	public void setLastSucessfulBkpNoOfFiles(long lastSucessfulBkpNoOfFiles) {
		this.lastSucessfulBkpNoOfFiles = lastSucessfulBkpNoOfFiles;
	}

	public long getLastSucessfulBkpTotalSizeOfFiles() {
		return lastSucessfulBkpTotalSizeOfFiles;
	}

	public void setLastSucessfulBkpTotalSizeOfFiles(long lastSucessfulBkpTotalSizeOfFiles) {
		this.lastSucessfulBkpTotalSizeOfFiles = lastSucessfulBkpTotalSizeOfFiles;
	}

	public long getCurrentlyRunningBkpNoOfFiles() {
		return currentlyRunningBkpNoOfFiles;
	}

	public void setCurrentlyRunningBkpNoOfFiles(long currentlyRunningBkpNoOfFiles) {
		this.currentlyRunningBkpNoOfFiles = currentlyRunningBkpNoOfFiles;
	}

	public long getCurrentlyRunningBkpTotalSizeOfFiles() {
		return currentlyRunningBkpTotalSizeOfFiles;
	}

	public void setCurrentlyRunningBkpTotalSizeOfFiles(long currentlyRunningBkpTotalSizeOfFiles) {
		this.currentlyRunningBkpTotalSizeOfFiles = currentlyRunningBkpTotalSizeOfFiles;
	}
}
