/*
 * Carrier operators, each with a stats host and a home region held in static tables that buildUrls
 * fills. getUrl and getArea read those tables, so buildUrls must be called first or they throw
 * NullPointerException.
 */
package com.letv.tracker2.enums;

import java.util.EnumMap;
import java.util.HashMap;

public enum CrOpr 
{
	GuoGuang("GuoGuang");

	private String oprId;

	private static EnumMap<CrOpr, String> murl;
	
	private static HashMap<String, Area> marea;

	private CrOpr(String oprId) 
	{
		this.oprId = oprId;
	}

	public String getOprId() 
	{
		return oprId;
	}

	public String getArea() 
	{
		// marea is keyed by the oprId string rather than the constant; GuoGuang maps to Area.CN,
		// so getArea returns "CN".
		Area area = marea.get(oprId);
		return area.getAreaId();
	}

	public static boolean isExsited(String id) 
	{
		boolean bres = false;
		for (CrOpr opr : CrOpr.values()) 
		{
			if (opr.getOprId().equals(id)) 
			{
				bres = true;
				break;
			}
		}
		return bres;
	}

	public static void buildUrls() 
	{
		murl = new EnumMap<>(CrOpr.class);
		murl.put(GuoGuang, "stats.partner.example");
		marea = new HashMap<>();
		marea.put(GuoGuang.getOprId(), Area.CN);
	}

	public static String getUrl(CrOpr opr) 
	{
		return murl.get(opr);
	}	

}
