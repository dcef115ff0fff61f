/*
 * Holds a four-part bus address of domain, hub, robot and probe, built either by parsing a
 * "/"-separated string or from separate parts. The robot, controller and hub addresses share the
 * "/domain/hub/robot" prefix and differ only in the final segment.
 */
package com.brivedex.install.probe;

import java.util.StringTokenizer;

public class NimBusAddress {
	private final String domain;
	private final String hub;
	private final String robot;
	private final String probe;

	public NimBusAddress(String address) {
		// StringTokenizer skips empty tokens, so a leading "/" is fine; fewer than four parts
		// throws NoSuchElementException and extra parts are ignored.
		StringTokenizer tokenizer = new StringTokenizer(address, NimBusConstants.ADDRESS_SEPARATOR);
		this.domain = tokenizer.nextToken();
		this.hub = tokenizer.nextToken();
		this.robot = tokenizer.nextToken();
		this.probe = tokenizer.nextToken();
	}

	public NimBusAddress(String domain, String hub, String robot, String probe) {
		if (domain == null || hub == null || robot == null || probe == null) {
			throw new IllegalArgumentException("Cannot create a NimBusAddress with a null domain, hub, robot, or probe component.");
		}
		this.domain = domain;
		this.hub = hub;
		this.robot = robot;
		this.probe = probe;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getRobotAddress() {
		return addressBuilder().toString();
	}

	public String getControllerAddress() {
		StringBuilder sb = addressBuilder();
		sb.append(NimBusConstants.ADDRESS_SEPARATOR).append(NimBusConstants.CONTROLLER);
		return sb.toString();
	}

	public String getHubAddress() {
		StringBuilder sb = addressBuilder();
		sb.append(NimBusConstants.ADDRESS_SEPARATOR).append(NimBusConstants.HUB);
		return sb.toString();
	}

	/**
	 * The probe is left out of the hash; equal objects still hash alike because equals compares
	 * all four parts.
	 */
	@Override
	public int hashCode() {
		return domain.hashCode() + hub.hashCode() + robot.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NimBusAddress)) {
			return false;
		}
		NimBusAddress o = (NimBusAddress) obj;
		return domain.equals(o.domain) && hub.equals(o.hub) && robot.equals(o.robot) && probe.equals(o.probe);
	}

	/**
	 * Yields e.g. "/d/h/r/p", which the parsing constructor reads back into an equal address.
	 */
	@Override
	public String toString() {
		StringBuilder sb = addressBuilder();
		sb.append(NimBusConstants.ADDRESS_SEPARATOR).append(this.probe);
		return sb.toString();
	}

	private StringBuilder addressBuilder() {
		StringBuilder sb = new StringBuilder();
		sb.append(NimBusConstants.ADDRESS_SEPARATOR).append(this.domain);
		sb.append(NimBusConstants.ADDRESS_SEPARATOR).append(this.hub);
		sb.append(NimBusConstants.ADDRESS_SEPARATOR).append(this.robot);
		return sb;
	}
}
