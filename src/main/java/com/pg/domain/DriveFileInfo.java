/*
 * Describes one item as a flat mutable record. It records where the item came from (user, mail id,
 * Graph user id, device, batch, site and list ids) and what it is (item id, name, path, parent,
 * version, size, modified time). A set of independent boolean flags gives its kind and state.
 * There is no logic: every getter returns its field and every setter overwrites it. Any rule tying
 * the flags together, such as folder against mail, has to be kept by callers.
 */
package com.pg.domain;

import org.bson.types.ObjectId;

public class DriveFileInfo {

	private ObjectId id;
	/**
	 * A String, not an ObjectId like id, so a batch's ObjectId must be turned into text before it
	 * is stored here.
	 */
	private String backupBatchId;
	private String deviceUUID;
	private String userName;
	private String userMailId;
	private String graphUserId;
	private String itemId;
	private String itemName;
	private String itemPath;
	private String parentItemId;
	private String versionId;
	/**
	 * Free text; no fixed set of operation values is enforced here.
	 */
	private String operation;
	/**
	 * A boxed Long, as is the modified time below, so null can mean unknown; the primitive flags
	 * cannot, since they start false.
	 */
	private Long size;
	private Long o365LastModifiedTime;
	/**
	 * Each boolean starts false and is set on its own; no setter clears another, so several kind
	 * flags, say mail and calendar, can be true together.
	 */
	private boolean folder;
	private boolean filePresent;
	private boolean fullBackup;
	private boolean mail;
	private boolean calendar;
	private boolean contact;
	private boolean tasks;
	private boolean inPlaceArchive;
	private boolean sharePoint;
	/**
	 * siteId and listId are plain strings kept beside the sharePoint flag but not checked against
	 * it.
	 */
	private String siteId;
	private String listId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBackupBatchId() {
		return backupBatchId;
	}

	public void setBackupBatchId(String backupBatchId) {
		this.backupBatchId = backupBatchId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserMailId() {
		return userMailId;
	}

	public void setUserMailId(String userMailId) {
		this.userMailId = userMailId;
	}

	public String getGraphUserId() {
		return graphUserId;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(Long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isFilePresent() {
		return filePresent;
	}

	public void setFilePresent(boolean filePresent) {
		this.filePresent = filePresent;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isCalendar() {
		return calendar;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public boolean isTasks() {
		return tasks;
	}

	public void setTasks(boolean tasks) {
		this.tasks = tasks;
	}

	public boolean isInPlaceArchive() {
		return inPlaceArchive;
	}

	public void setInPlaceArchive(boolean inPlaceArchive) {
		this.inPlaceArchive = inPlaceArchive;
	}

	public boolean isSharePoint() {
		return sharePoint;
	}

	public void setSharePoint(boolean sharePoint) {
		this.sharePoint = sharePoint;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}
}
