/*
 * Use-app record where AppId and IMEI start null while Factory, HU and Models start empty;
 * toString shows all five.
 */
package com.zenlara.qdriver.netty.bean;

public class AliUseApp {
	public String AppId;// 应用唯一码
	public String IMEI;// String 设备唯一码 手机GSM：IMEI
	public String Factory = "";//车机生产厂家
	public String HU = "";	//车机品牌
	public String Models = "";	//车机型号
	
	@Override
	public String toString() {
		return "AliUseApp [AppId=" + AppId + ", IMEI=" + IMEI + ", Factory="
				+ Factory + ", HU=" + HU + ", Models=" + Models + "]";
	}
	

}
