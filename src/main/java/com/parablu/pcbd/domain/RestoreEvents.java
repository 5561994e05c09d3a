/*
 * Mutable record of a device UUID, a Mongo ObjectId and a suspendBackup flag, with plain accessors
 * that neither check nor derive anything; a new instance starts with nulls and false.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreEvents {

	private ObjectId id;
	private String deviceUUID;
	private boolean suspendBackup;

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

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}
}
