/*
 * Holds one screen's width and height in pixels as strings; Hardware keeps one of these for each
 * screen added.
 */
package com.letv.tracker.env;

public class Screen {
	private String widthPixel;
	private String heightPixel;

	public String getWidthPixel() {
		return widthPixel;
	}

	public void setWidthPixel(String widthPixel) {
		this.widthPixel = widthPixel;
	}

	public String getHeightPixel() {
		return heightPixel;
	}

	public void setHeightPixel(String heightPixel) {
		this.heightPixel = heightPixel;
	}
}
