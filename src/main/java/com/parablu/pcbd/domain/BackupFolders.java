/*
 * Holds one backup folder path together with its MongoDB ObjectId, as a plain bean read and
 * written through getters and setters.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupFolders {

	private ObjectId id;
	private String folderPath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
