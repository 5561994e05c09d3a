/*
 * Ties a folder path to a device UUID and a user name, with an excluded flag, as one Mongo record
 * under an ObjectId. Accessors only store and return values, and the path is kept exactly as
 * given, with no normalisation or check.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class UserDefinedFolders {

	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String folderPath;
	/**
	 * False on a new instance until a caller sets it.
	 */
	private boolean excluded;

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

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}
}
