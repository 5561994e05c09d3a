/*
 * Stores a delta token String against a user, a path and a task list id, with a MongoDB ObjectId
 * as its id. The class has plain accessors only and applies no checks.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeltaPath {

	private ObjectId id;
	private String userName;
	private String path;
	private String taskListId;
	/**
	 * Kept as an opaque String; this class neither parses nor validates it, and it stays null
	 * until set.
	 */
	private String deltaToken;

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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTaskListId() {
		return taskListId;
	}

	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}
}
