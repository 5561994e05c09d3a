/*
 * Bean holding a single cloud id, read and written through its getter and setter.
 */
package com.parablu.paracloud.element;

public class CloudPropertyElement {

	private int cloudId;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}
}
