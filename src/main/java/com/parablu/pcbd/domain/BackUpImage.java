/*
 * Holds one backed-up item in a single mutable type whose fields cover files and folders, mail
 * messages, tasks and contacts. Which fields carry values depends on how the object was filled.
 * The class has only getters and setters with no validation, so unset booleans read false, unset
 * longs read 0, and unset Strings and lists read null. The list getters return the stored list
 * itself, so changes made by callers alter this object.
 */
package com.parablu.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class BackUpImage {

	/**
	 * MongoDB ObjectId, null until assigned.
	 */
	private ObjectId id;
	/**
	 * A plain String with the same name and type as Device.deviceUUID; this class does not check
	 * it against any device.
	 */
	private String deviceUUID;
	private String userName;
	private String fileName;
	private String devicePath;
	private String fSPath;
	/**
	 * The folder and present flags default to false, so an item whose flags were never set reads
	 * as neither a folder nor present.
	 */
	private boolean folder;
	private boolean present;
	private String status;
	/**
	 * A long that stays 0 until set, so an item of size 0 cannot be told apart from an unset one.
	 */
	private long size;
	/**
	 * Stored as text in whatever form the caller supplies; nothing here computes or verifies it.
	 */
	private String md5Checksum;
	/**
	 * The client and server times are two independent longs; neither setter updates the other.
	 */
	private long lastClientModifiedTime;
	private long lastServerModifiedTime;
	/**
	 * Defaults to false like the other flags, and is set only by setBaseBackup.
	 */
	private boolean baseBackup;
	private String odItemId;
	private String versionId;
	private String gatewayName;
	private boolean linkGenerated;
	/**
	 * A list of names that stays null until set; nothing here guarantees an empty list.
	 */
	private List<String> chunkFiles;
	/**
	 * Mail items use this flag together with the subject, sender, body and recipient fields below;
	 * for non-mail items those fields are typically left null.
	 */
	private boolean mail;
	private String ewsId;
	private boolean mailLinkGenerated;
	private String subject;
	private String from;
	private String bodyContent;
	/**
	 * The to, cc and bcc recipient lists are three separate lists, each null until set.
	 */
	private List<String> toRecipients;
	private List<String> ccRecipients;
	private List<String> bccRecipients;
	/**
	 * Held independently of any attachment data; nothing in this class keeps the flag in step with
	 * real attachments.
	 */
	private boolean hasAttachments;
	private String taskSubject;
	/**
	 * The task dates are longs that default to 0, so 0 is what an unset date reads as.
	 */
	private long taskStartDate;
	private long taskReminderTime;
	private long taskDueDate;
	/**
	 * The contact fields are separate Strings with no combined address; each can be null on its
	 * own.
	 */
	private String contactMobile;
	private String contactAddrStreet;
	private String contactAddrCity;
	private String contactAddrState;
	private String contactAddrCountry;
	private String contactAddrPostalCode;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	/**
	 * The accessors for fSPath are spelled getfSPath and setfSPath, and callers must use that
	 * exact spelling.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public boolean isLinkGenerated() {
		return linkGenerated;
	}

	public void setLinkGenerated(boolean linkGenerated) {
		this.linkGenerated = linkGenerated;
	}

	public List<String> getChunkFiles() {
		// Returns the stored reference; adding to the returned list changes this object's chunk
		// list.
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		// Keeps the caller's list, not a copy, so later edits by the caller show up here.
		this.chunkFiles = chunkFiles;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public boolean isMailLinkGenerated() {
		return mailLinkGenerated;
	}

	public void setMailLinkGenerated(boolean mailLinkGenerated) {
		this.mailLinkGenerated = mailLinkGenerated;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public List<String> getToRecipients() {
		// The recipient getters return the stored lists directly, just like getChunkFiles.
		return toRecipients;
	}

	public void setToRecipients(List<String> toRecipients) {
		this.toRecipients = toRecipients;
	}

	public List<String> getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(List<String> ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public List<String> getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(List<String> bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public long getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(long taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public long getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(long taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public long getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(long taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

	/**
	 * These accessors for versionId sit apart from the others, but they behave the same: plain get
	 * and set.
	 */
	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}
}
