package com.letv.tracker.msg.bean;

import java.util.Map;

/**
 * An application action ("run", "exit", "login"...), stamped when created.
 */
public class Action {
	private final String action;
	private final long time = System.currentTimeMillis();
	private String des;
	private Map<String, String> props;

	public Action(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public long getTime() {
		return time;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getDes() {
		return des;
	}

	/**
	 * The action's own properties; null when it has none.
	 */
	public Map<String, String> getProps() {
		return props;
	}
}
