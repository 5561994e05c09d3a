/*
 * Holds one audit entry: the action text, who performed it, a numeric action type and a timestamp,
 * with a MongoDB ObjectId as its id.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class AuditHistory {

	private ObjectId id;
	private String action;
	private String actionByUserName;
	/**
	 * An int code set by callers; no constants or checks for it appear here.
	 */
	private int actionType;
	/**
	 * Stored as a raw long and defaults to 0 until it is set.
	 */
	private long timestamp;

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

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
