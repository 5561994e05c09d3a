/*
 * Holds only an ObjectId and a user name, both null until set, behind plain accessors.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class UsersWOBackup {

	private ObjectId id;
	private String userName;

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
}
