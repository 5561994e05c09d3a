/*
 * Pairs a site and a list (their ids and the site name) with a delta token string under a Mongo
 * ObjectId; accessors only store and return values, with no checks.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class SiteDeltaPath {

	private ObjectId id;
	private String siteId;
	private String listId;
	private String siteName;
	/**
	 * Kept as an opaque string that is null until set; nothing here parses or validates it.
	 */
	private String deltaToken;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}
}
