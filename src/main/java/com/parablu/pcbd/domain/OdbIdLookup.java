/*
 * The lookup record that RetryPolicyDao reads and writes: getOdbIdsForLookup finds these by
 * userName, and getuserNameForOdbFoldernName finds one by folderName and returns its userName.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class OdbIdLookup {

	private ObjectId id;
	private String userName;
	private String folderName;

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

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
}
