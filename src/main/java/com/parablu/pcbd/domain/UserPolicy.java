/*
 * Links a user name to a policy name and a policyType string, each settable on its own. The type
 * is free text, and nothing here checks the pair against other records.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class UserPolicy {

	private ObjectId id;
	private String userName;
	private String policyName;
	private String policyType;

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

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}
}
