/*
 * Describes the operating system: type, version, release branch, baseband version, root flag, and
 * kernel and UI versions. The main version exists from construction and is filled in place.
 */
package com.letv.tracker.env;

import com.letv.tracker.msg.bean.Version;

public class OS {
	public enum Type {
		Android
	}

	private Type type;
	/**
	 * Created eagerly, so callers can fill it without a null check.
	 */
	private Version version = new Version();
	private String releaseBranch;
	private String baseBandVersion;
	private boolean isRoot;
	private Version kernelVersion;
	private Version uiVersion;

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * The type's name as sent, or null when not set.
	 */
	public String getType() {
		// name() gives the constant's declared name, so Android is sent as "Android".
		return type == null ? null : type.name();
	}

	public Version getVersion() {
		return version;
	}

	public String getReleaseBranch() {
		return releaseBranch;
	}

	public void setReleaseBranch(String releaseBranch) {
		this.releaseBranch = releaseBranch;
	}

	public String getBaseBandVersion() {
		return baseBandVersion;
	}

	public void setBaseBandVersion(String baseBandVersion) {
		this.baseBandVersion = baseBandVersion;
	}

	public boolean getIsRoot() {
		return isRoot;
	}

	public void setIsRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	/**
	 * Null while unknown.
	 */
	public Version getKernelVersion() {
		return kernelVersion;
	}

	/**
	 * Null while unknown.
	 */
	public Version getUIVersion() {
		return uiVersion;
	}
}
