/*
 * Region codes for tracking, each carrying its code as a string, plus a region-to-host table.
 * buildUrls must run before getUrl: murl stays null until then, so getUrl would throw
 * NullPointerException.
 */
package com.letv.tracker2.enums;

import java.util.EnumMap;

public enum Area {
	CN("CN"), HK("HK"), US("US"), TH("TH"), IN("IN"),
	RU("RU"), SG("SG"), MO("MO"), ID("ID"), NONE("NONE");

	private String areaId;

	private static EnumMap<Area, String> murl;

	private Area(String s) {
		areaId = s;
	}

	public String getAreaId() {
		return areaId;
	}
	
	/**
	 * Exact, case-sensitive match against each code; a null argument returns false because
	 * equals(null) is false.
	 */
	public static boolean isExsited(String s) {
		boolean bres = false;
		for(Area ar : values()) {
			  if(ar.getAreaId().equals(s) ) {
			    bres = true;
			    break;
			  }
			}
		return bres;
	}
	
	public static void buildUrls()
	{
		murl = new EnumMap<Area, String>(Area.class);
		murl.put(CN, "stats.example");
		murl.put(HK, "hk.stats.example");
		murl.put(US, "us.stats.example");
		murl.put(TH, "th.stats.example");
		murl.put(IN, "in.stats.example");
		murl.put(RU, "ru.stats.example");
		murl.put(SG, "sg.stats.example");
		murl.put(MO, "mo.stats.example");
		murl.put(ID, "id.stats.example");
		// NONE reuses the US host, so unknown regions report there.
		murl.put(NONE, "us.stats.example");
	}
	
	public static String getUrl(Area pa)
	{
		return murl.get(pa);
	}	
	
}
