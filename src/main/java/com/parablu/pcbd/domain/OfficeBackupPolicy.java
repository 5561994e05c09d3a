/*
 * Holds the configuration of one backup policy, which UserDao.getOfficeBackupPolicyForUserName
 * finds by matching both policyName and policyType. It bundles schedules, folders to back up and
 * to exclude, a filter type with inclusion filters, a size limit, version settings, Outlook
 * filters, gateways and a group of boolean feature switches. The list and map fields are stored
 * and returned by reference, so callers that change them change this object.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class OfficeBackupPolicy {

	private ObjectId id;
	/**
	 * Together with policyType, this is the pair that UserDao queries on, so changing either one
	 * changes which lookups find this policy.
	 */
	private String policyName;
	private String policyType;
	private String msAppBluKrypt;
	/**
	 * Defaults to false, so a newly built policy reads as inactive until setActive(true) is
	 * called.
	 */
	private boolean active;
	/**
	 * A long that is 0 until set.
	 */
	private long lastModifiedTimestamp;
	/**
	 * The list fields stay null until set, so callers must handle null as well as empty lists.
	 */
	private List<Schedule> schedules;
	private List<BackupFolders> backupFolders;
	private List<ExcludedFolders> excludedFolders;
	private String filterType;
	private List<InclusionFilter> inclusionFilter;
	/**
	 * Held as text rather than a number; this class fixes neither the unit nor the format.
	 */
	private String maxFileSize;
	/**
	 * An int that defaults to 0; this class does not relate it to backupAllVersions.
	 */
	private int crawlVersions;
	private boolean backupAllVersions;
	/**
	 * Keys and values are both Strings; the getter returns this map itself.
	 */
	private Map<String, String> outlookFilters;
	private List<PrivacyGateway> privacyGateways;
	/**
	 * Every feature switch from here down defaults to false, so a freshly built policy has them
	 * all off.
	 */
	private boolean calendarEnabled;
	private boolean contactsEnabled;
	private boolean tasksEnabled;
	private boolean createLinkEnabled;
	private boolean createMailLinkEnabled;
	private boolean inPlaceMailArchiveEnabled;
	private boolean legalHoldEnabled;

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

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}

	public String getMsAppBluKrypt() {
		return msAppBluKrypt;
	}

	public void setMsAppBluKrypt(String msAppBluKrypt) {
		this.msAppBluKrypt = msAppBluKrypt;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<Schedule> schedules) {
		this.schedules = schedules;
	}

	public List<BackupFolders> getBackupFolders() {
		return backupFolders;
	}

	public void setBackupFolders(List<BackupFolders> backupFolders) {
		this.backupFolders = backupFolders;
	}

	public List<ExcludedFolders> getExcludedFolders() {
		return excludedFolders;
	}

	public void setExcludedFolders(List<ExcludedFolders> excludedFolders) {
		this.excludedFolders = excludedFolders;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public List<InclusionFilter> getInclusionFilter() {
		return inclusionFilter;
	}

	public void setInclusionFilter(List<InclusionFilter> inclusionFilter) {
		this.inclusionFilter = inclusionFilter;
	}

	public String getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public int getCrawlVersions() {
		return crawlVersions;
	}

	public void setCrawlVersions(int crawlVersions) {
		this.crawlVersions = crawlVersions;
	}

	public boolean isBackupAllVersions() {
		return backupAllVersions;
	}

	public void setBackupAllVersions(boolean backupAllVersions) {
		this.backupAllVersions = backupAllVersions;
	}

	public Map<String, String> getOutlookFilters() {
		// Returns the stored map, not a copy.
		return outlookFilters;
	}

	public void setOutlookFilters(Map<String, String> outlookFilters) {
		// Keeps the caller's map, so the caller's later edits show up in this policy.
		this.outlookFilters = outlookFilters;
	}

	public List<PrivacyGateway> getPrivacyGateways() {
		return privacyGateways;
	}

	public void setPrivacyGateways(List<PrivacyGateway> privacyGateways) {
		this.privacyGateways = privacyGateways;
	}

	public boolean isCalendarEnabled() {
		return calendarEnabled;
	}

	public void setCalendarEnabled(boolean calendarEnabled) {
		this.calendarEnabled = calendarEnabled;
	}

	public boolean isContactsEnabled() {
		return contactsEnabled;
	}

	public void setContactsEnabled(boolean contactsEnabled) {
		this.contactsEnabled = contactsEnabled;
	}

	public boolean isTasksEnabled() {
		return tasksEnabled;
	}

	public void setTasksEnabled(boolean tasksEnabled) {
		this.tasksEnabled = tasksEnabled;
	}

	public boolean isCreateLinkEnabled() {
		return createLinkEnabled;
	}

	public void setCreateLinkEnabled(boolean createLinkEnabled) {
		this.createLinkEnabled = createLinkEnabled;
	}

	public boolean isCreateMailLinkEnabled() {
		return createMailLinkEnabled;
	}

	public void setCreateMailLinkEnabled(boolean createMailLinkEnabled) {
		this.createMailLinkEnabled = createMailLinkEnabled;
	}

	public boolean isInPlaceMailArchiveEnabled() {
		return inPlaceMailArchiveEnabled;
	}

	public void setInPlaceMailArchiveEnabled(boolean inPlaceMailArchiveEnabled) {
		this.inPlaceMailArchiveEnabled = inPlaceMailArchiveEnabled;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}
}
