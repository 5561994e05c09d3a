/*
 * Holds one cloud's settings as a MongoDB document, with the int cloudId kept apart from the
 * ObjectId. The tests build cloud 1 by setting a fresh list of CloudCustomisableDetails and then
 * adding to the list the getter returns. That works because the getter hands back the stored list
 * itself.
 */
package com.parablu.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class Cloud {

	private ObjectId id;
	/**
	 * Numeric cloud key that the DAO calls receive as their first argument, such as 1 in the
	 * tests; it is separate from id.
	 */
	private int cloudId;
	private String cloudName;
	private String statusCode;
	private long validityPeriod;
	private int mailRecoverableItemsEnabled;
	/**
	 * Stays null until it is set, so a caller that adds entries through the getter must set a list
	 * first.
	 */
	private List<CloudCustomisableDetails> cloudCustomisableDetails;
	private long threadSize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public int getMailRecoverableItemsEnabled() {
		return mailRecoverableItemsEnabled;
	}

	public void setMailRecoverableItemsEnabled(int mailRecoverableItemsEnabled) {
		this.mailRecoverableItemsEnabled = mailRecoverableItemsEnabled;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

	public long getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(long threadSize) {
		this.threadSize = threadSize;
	}
}
