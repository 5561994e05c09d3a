/*
 * Holds a single gateway name behind a plain getter and setter.
 */
package com.parablu.pcbd.domain;

public class PrivacyGateway {

	private String gatewayName;

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}
}
