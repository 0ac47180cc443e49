package com.letv.tracker.env;

/**
 * One SIM card. IMEI, IMSI and number are never null ("" when unknown), since callers test them
 * with isEmpty().
 */
public class SimCard {
	private String operator;
	private String networkType;
	private String number = "";
	private String imsi = "";
	private String imei = "";

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number == null ? "" : number;
	}

	public String getIMSI() {
		return imsi;
	}

	public void setIMSI(String imsi) {
		this.imsi = imsi == null ? "" : imsi;
	}

	public String getIMEI() {
		return imei;
	}

	public void setIMEI(String imei) {
		this.imei = imei == null ? "" : imei;
	}
}
