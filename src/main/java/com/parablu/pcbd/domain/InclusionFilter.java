/*
 * Holds a single extension name used as an inclusion entry.
 */
package com.parablu.pcbd.domain;

public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
