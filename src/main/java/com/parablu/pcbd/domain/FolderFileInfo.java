/*
 * Pairs an item id with an item path for one device, stored under a MongoDB ObjectId, with
 * accessors only.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class FolderFileInfo {

	private ObjectId id;
	private String deviceUUID;
	/**
	 * The item id and path are set independently; nothing here keeps them consistent.
	 */
	private String itemId;
	private String itemPath;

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

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}
}
