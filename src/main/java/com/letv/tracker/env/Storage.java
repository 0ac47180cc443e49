/*
 * Groups the memory capacity, the inner storage volume and a list of external volumes. Memory and
 * inner storage exist from construction and are filled in place; external volumes start empty and
 * are appended with addExternalStorage.
 */
package com.letv.tracker.env;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory, inner storage and the external volumes; sizes are in KB.
 */
public class Storage {
	private Memory memory = new Memory();
	private ExternalStorage innerStorage = new ExternalStorage();
	private List<ExternalStorage> externalStorage = new ArrayList<ExternalStorage>();

	public static class Memory {
		private String capacity;

		public String getCapacity() {
			return capacity;
		}

		public void setCapacity(String capacity) {
			this.capacity = capacity;
		}
	}

	public Memory getMemory() {
		return memory;
	}

	public ExternalStorage getInnerStorage() {
		return innerStorage;
	}

	public void addExternalStorage(ExternalStorage es) {
		externalStorage.add(es);
	}

	/**
	 * Returns the backing list, not a copy.
	 */
	public List<ExternalStorage> getExternalStorage() {
		return externalStorage;
	}
}
