/*
 * Holds one device entry: its identity (deviceUUID, name, type and owning user), client version,
 * creation time, a delta token, a destination collection name and two status flags. The nested
 * TYPE enum lists three kinds, while the stored type is a plain String. Only accessors are
 * present; nothing enforces a relation between fields.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class Device {

	/**
	 * Nothing ties deviceType to this enum. A value written as TYPE.OUTLOOK.name() reads back as
	 * "OUTLOOK", and nothing here stops other strings from being stored.
	 */
	public enum TYPE {
		ONEDRIVE, OUTLOOK, SHAREPOINT
	}

	private ObjectId id;
	private String deviceUUID;
	private String deviceName;
	/**
	 * Free text; TYPE.valueOf on a value outside the three constants throws
	 * IllegalArgumentException.
	 */
	private String deviceType;
	private String userName;
	private String userId;
	private String clientVersion;
	/**
	 * A long that is 0 until set.
	 */
	private long deviceCreatedDate;
	private String deltaToken;
	/**
	 * A collection name kept as text; nothing here checks that it exists.
	 */
	private String destCollection;
	/**
	 * Both flags default to false, so a newly built Device reads as neither blocked nor deleted.
	 */
	private boolean blocked;
	private boolean deleted;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public long getDeviceCreatedDate() {
		return deviceCreatedDate;
	}

	public void setDeviceCreatedDate(long deviceCreatedDate) {
		this.deviceCreatedDate = deviceCreatedDate;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
