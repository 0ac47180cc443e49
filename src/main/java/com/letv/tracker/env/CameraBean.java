package com.letv.tracker.env;

/**
 * A camera: where it sits ("Back", "Front", "Other") and its pixels in units of 10,000.
 */
public class CameraBean {
	private String cameraLoc;
	private String pixel;

	public String getCameraLoc() {
		return cameraLoc;
	}

	public void setCameraLoc(String cameraLoc) {
		this.cameraLoc = cameraLoc;
	}

	public String getPixel() {
		return pixel;
	}

	public void setPixel(String pixel) {
		this.pixel = pixel;
	}
}
