/*
 * Holds one storage volume's path, capacity and used size as strings in KB; Storage keeps the
 * inner volume and a list of these.
 */
package com.letv.tracker.env;

/**
 * A storage volume; sizes are in KB.
 */
public class ExternalStorage {
	private String path;
	private String capacity;
	private String totalUsed;

	public void setPath(String path) {
		this.path = path;
	}

	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	public String getTotalUsed() {
		return totalUsed;
	}

	public void setTotalUsed(String totalUsed) {
		this.totalUsed = totalUsed;
	}
}
