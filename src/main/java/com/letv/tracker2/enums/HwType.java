/*
 * Hardware types whose index places them in 16-wide families: 0–15 phone, 16–31 TV, 32–47 car,
 * 48–63 VR. The family checks test only the index range, so a new constant's index alone decides
 * its family. isLeTV_Phone and isLeTV_TV match only the exact indexes 0 and 16.
 */
package com.letv.tracker2.enums;

public enum HwType 
{
	/**
	 * PHONE_COOLPAD has the same hwname as PHONE_COMMON, so gethwname cannot tell them apart; its
	 * index 3 still makes isPhone true.
	 */
	PHONE_LETV("phone_letv", 0), PHONE_COMMON("phone_common",1),PHONE_COOLPAD("phone_common",3),
	TV_LETV("tv_letv", 16), TV_COMMON("common_letv", 17),
	CAR_LETV("car_letv", 32),
	VR_LETV("vr_letv", 48);

	private String hwname;
	private int index;

	private HwType(String s, int i) 
	{
		this.hwname = s;
		this.index = i;
	}

	public String gethwname() 
	{
		return hwname;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public boolean isPhone()
	{
		boolean blnres = false;
		// An index outside 0–63 makes all four family checks return false.
		if(index >= 0 && index <= 15)
		{
			blnres = true;			
		}
		return blnres;
	}

	public boolean isTV()
	{
		boolean blnres = false;
		if(index >= 16 && index <= 31)
		{
			blnres = true;			
		}
		return blnres;
	}

	public boolean isCar()
	{
		boolean blnres = false;
		if(index >= 32 && index <= 47)
		{
			blnres = true;			
		}
		return blnres;
	}
	
	public boolean isVR()
	{
		boolean blnres = false;
		if(index >= 48 && index <= 63)
		{
			blnres = true;			
		}
		return blnres;
	}
	
	public boolean isLeTV_Phone()
	{
		boolean blnres = false;
		if(index == 0)
		{
			blnres = true;			
		}
		return blnres;
	}

	public boolean isLeTV_TV()
	{
		boolean blnres = false;
		if(index == 16)
		{
			blnres = true;			
		}
		return blnres;
	}

}
