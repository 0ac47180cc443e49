package com.letv.tracker.env;

/**
 * A boot of the device: its id and the boot time in ms (-1 when unknown).
 */
public class Bootup {
	private final String startId;
	private final long time;

	public Bootup(String startId, long time) {
		this.startId = startId;
		this.time = time;
	}

	public long getTime() {
		return time;
	}
}
