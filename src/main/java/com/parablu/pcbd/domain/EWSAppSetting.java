/*
 * Holds a tenant id, a client id and a client secret key as Strings, with a MongoDB ObjectId and
 * plain accessors.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EWSAppSetting {

	private ObjectId id;
	private String tenantId;
	private String clientId;
	/**
	 * Kept as a plain String and returned unchanged by its getter; this class neither transforms
	 * nor checks it.
	 */
	private String clientSecretKey;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}
}
