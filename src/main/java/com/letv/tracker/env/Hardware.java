/*
 * Collects the device's hardware description: type, model, vendor, version, CPU, screens, cameras,
 * storage and battery. The nested objects are created with the instance and have no setters, so
 * callers fill the objects the getters return in place. Screens and cameras go through the add
 * methods into lists that start empty.
 */
package com.letv.tracker.env;

import com.letv.tracker.msg.bean.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's hardware. Every part exists from the start, since the request builder reads them
 * all without checks.
 */
public class Hardware {
	public enum Type {
		Phone
	}

	public static class Vendor {
		private String name;
		/**
		 * Created up front, so getVersion never returns null and can be filled directly.
		 */
		private Version version = new Version();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Version getVersion() {
			return version;
		}
	}

	public static class Cpu {
		private String archit;
		private int coreNum;
		private String maxfreq;

		public String getArchit() {
			return archit;
		}

		public void setArchit(String archit) {
			this.archit = archit;
		}

		public int getCoreNum() {
			return coreNum;
		}

		public void setCoreNum(int coreNum) {
			this.coreNum = coreNum;
		}

		/**
		 * In kHz.
		 */
		public String getMaxfreq() {
			return maxfreq;
		}

		public void setMaxfreq(String maxfreq) {
			this.maxfreq = maxfreq;
		}
	}

	private Type type;
	private String model;
	/**
	 * These references stay the same objects for the instance's whole life, since only getters
	 * expose them.
	 */
	private Vendor vendor = new Vendor();
	private Version version = new Version();
	private Cpu cpu = new Cpu();
	private List<Screen> screenList = new ArrayList<Screen>();
	private List<CameraBean> cameraList = new ArrayList<CameraBean>();
	private Storage storage = new Storage();
	private Battery battery = new Battery();

	public void setType(Type type) {
		this.type = type;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Vendor getVendor() {
		return vendor;
	}

	public Version getVersion() {
		return version;
	}

	public Cpu getCpu() {
		return cpu;
	}

	public void addScreenList(Screen screen) {
		screenList.add(screen);
	}

	/**
	 * Returns the backing list itself, so later additions show up in it.
	 */
	public List<Screen> getScreenList() {
		return screenList;
	}

	public void addCamera(CameraBean camera) {
		cameraList.add(camera);
	}

	public List<CameraBean> getCameraList() {
		return cameraList;
	}

	public Storage getStorage() {
		return storage;
	}

	public Battery getBattery() {
		return battery;
	}
}
