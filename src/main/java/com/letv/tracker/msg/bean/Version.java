package com.letv.tracker.msg.bean;

/**
 * A version, either as one string or as major, minor and patch numbers with an optional build.
 */
public class Version {
	private String version;
	private int major;
	private int minor;
	private int patch;
	private String build;

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	public String getBuild() {
		return build;
	}

	/**
	 * False until a version has been given, so an empty version is not sent.
	 */
	public boolean hasRequiredFields() {
		return version != null || major != 0 || minor != 0 || patch != 0;
	}
}
