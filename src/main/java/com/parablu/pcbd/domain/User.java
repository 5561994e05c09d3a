/*
 * Mutable user record with naming strings (userName, userId, emailId), two separate policy names,
 * a siteId with a site flag, and seven more booleans for state and backup switches. Every accessor
 * only reads or writes its own field, and none derives one value from another. As a result, site
 * and siteId, or active and deleted, can disagree unless callers keep them in step. On a new
 * instance, booleans start false and strings null.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class User {

	private ObjectId id;
	private String userName;
	private String userId;
	private String emailId;
	private String policyName;
	/**
	 * Held apart from policyName; neither field falls back to the other here, so either can be
	 * null while the other is set.
	 */
	private String exchangePolicyName;
	private String siteId;
	/**
	 * Set independently of siteId; a true flag with a null siteId, or the reverse, is not
	 * rejected.
	 */
	private boolean site;
	private boolean active;
	/**
	 * Stored alongside active without any rule linking the two, so both can be true at once.
	 */
	private boolean deleted;
	private boolean backupTargetAssigned;
	private boolean onedriveBkpEnabled;
	private boolean exchangeBkpEnabled;
	/**
	 * Like the other flags, simply stored and returned as given.
	 */
	private boolean failedMailBox;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public void setExchangePolicyName(String exchangePolicyName) {
		this.exchangePolicyName = exchangePolicyName;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public boolean isSite() {
		return site;
	}

	public void setSite(boolean site) {
		this.site = site;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public boolean isFailedMailBox() {
		return failedMailBox;
	}

	public void setFailedMailBox(boolean failedMailBox) {
		this.failedMailBox = failedMailBox;
	}
}
