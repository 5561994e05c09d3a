/*
 * Holds a MongoDB ObjectId and an int cloudId; cloudId defaults to 0 until set.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class CloudProperties {

	private ObjectId id;
	private int cloudId;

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
}
