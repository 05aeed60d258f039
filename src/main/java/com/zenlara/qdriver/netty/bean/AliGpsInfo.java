/*
 * Holds one GPS report as public string fields, so coordinates, speed and the other values stay as
 * text. Fields start null, and clear() puts them back to null so one instance can be reused
 * between reports.
 */
package com.zenlara.qdriver.netty.bean;

public class AliGpsInfo {
	public String IMEI;
    public String Bearing;
    public String Longitude;
    public String Latitude;
    public String Speed;
    public String Altitude;
    /**
     * GPS时间
     */
    public String time;
    
	/**
	 * 省
	 */
    public String province; 
	/**
	 * 城市
	 */
    public String city;   
	/**
	 * 地区
	 */
    public String district; 
    
    /**
     * remainT and remainD have no default and are printed and cleared with the rest.
     */
    public String remainT;
    public String remainD;
    
    @Override
    public String toString() {
        return "AliGpsInfo{" +
                "IMEI='" + IMEI + '\'' +
                ", Bearing='" + Bearing + '\'' +
                ", Longitude='" + Longitude + '\'' +
                ", Latitude='" + Latitude + '\'' +
                ", Speed='" + Speed + '\'' +
                ", Altitude='" + Altitude + '\'' +
                ", time='" + time + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", remainT='" + remainT + '\'' +
                ", remainD='" + remainD + '\'' +
                '}';
    }

    /**
     * Resets every field, the location and remain fields included, to null; a field added to the
     * class must be listed here or its old value survives reuse.
     */
    public void clear() {
        IMEI = null;
        Bearing = null;
        Longitude = null;
        Latitude = null;
        Speed = null;
        Altitude = null;
        time = null;
        province = null;
        city = null;
        district = null;
        remainT = null;
        remainD = null;
    }
}
