/*
 * Carries one retry policy: a cloudId and a policyName, a backoffType string, and the numbers a
 * backoff may need. These are whole seconds in ints, a double exponentialFactor and a maxRetries
 * count. No field is checked or tied to another here. Keeping the minimum at or below the maximum,
 * the delays non-negative and backoffType known is left to whoever fills or reads the object.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class RetryPolicyTable {

	private ObjectId id;
	/**
	 * An unset int reads as 0, so a policy whose cloud id was never set can't be told apart from
	 * cloud 0 by this field alone.
	 */
	private int cloudId;
	private String policyName;
	/**
	 * Free text; nothing here limits it to a known set of backoff names.
	 */
	private String backoffType;
	private int delayInSecs;
	/**
	 * Stored apart from randomMaxValInSecs with no check that min is at or below max.
	 */
	private int randomMinValInSecs;
	private int randomMaxValInSecs;
	private int exponentialMaxSleepInSecs;
	/**
	 * A double, unlike the other numbers, so a fractional factor such as 1.5 can be kept; the int
	 * fields cannot hold fractions of a second.
	 */
	private double exponentialFactor;
	private int maxDurationInSecs;
	/**
	 * Like every int field here, it reads as 0 until set.
	 */
	private int maxRetries;
	private int jitterInSecs;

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

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getBackoffType() {
		return backoffType;
	}

	public void setBackoffType(String backoffType) {
		this.backoffType = backoffType;
	}

	public int getDelayInSecs() {
		return delayInSecs;
	}

	public void setDelayInSecs(int delayInSecs) {
		this.delayInSecs = delayInSecs;
	}

	public int getRandomMinValInSecs() {
		return randomMinValInSecs;
	}

	public void setRandomMinValInSecs(int randomMinValInSecs) {
		this.randomMinValInSecs = randomMinValInSecs;
	}

	public int getRandomMaxValInSecs() {
		return randomMaxValInSecs;
	}

	public void setRandomMaxValInSecs(int randomMaxValInSecs) {
		this.randomMaxValInSecs = randomMaxValInSecs;
	}

	public int getExponentialMaxSleepInSecs() {
		return exponentialMaxSleepInSecs;
	}

	public void setExponentialMaxSleepInSecs(int exponentialMaxSleepInSecs) {
		this.exponentialMaxSleepInSecs = exponentialMaxSleepInSecs;
	}

	public double getExponentialFactor() {
		return exponentialFactor;
	}

	public void setExponentialFactor(double exponentialFactor) {
		this.exponentialFactor = exponentialFactor;
	}

	public int getMaxDurationInSecs() {
		return maxDurationInSecs;
	}

	public void setMaxDurationInSecs(int maxDurationInSecs) {
		this.maxDurationInSecs = maxDurationInSecs;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public int getJitterInSecs() {
		return jitterInSecs;
	}

	public void setJitterInSecs(int jitterInSecs) {
		this.jitterInSecs = jitterInSecs;
	}
}
