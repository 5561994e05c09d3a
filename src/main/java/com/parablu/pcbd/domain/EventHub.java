/*
 * Holds one queued action for a device or user as a MongoDB document. Callers save it through the
 * DAO, which stamps timestamp and returns the new id. They then list the start-backup entries,
 * mark an entry PROCESSED and delete it by id.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EventHub {

	/**
	 * Lists only STARTED. odStatus is a plain String, so other values still fit, such as the
	 * PROCESSED that the DAO writes.
	 */
	public enum ODSTATUS {
		STARTED
	}

	private ObjectId id;
	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToUserName;
	/**
	 * Device key that the DAO's type-filtered listing matches against a Device document; an entry
	 * whose device has no Device document is left out of that list.
	 */
	private String actionToDeviceUUID;
	private String odStatus;
	/**
	 * Left at 0 by callers and filled in by the DAO's save, which the tests check by requiring a
	 * value above 0.
	 */
	private long timestamp;
	private String msAppBluKrypt;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMsAppBluKrypt() {
		return msAppBluKrypt;
	}

	public void setMsAppBluKrypt(String msAppBluKrypt) {
		this.msAppBluKrypt = msAppBluKrypt;
	}
}
