/*
 * Carries an app-start record as public mutable string fields, each initialised to an empty
 * string, so a reader sees null only if a caller assigns one.
 */
package com.zenlara.qdriver.netty.bean;

public class AliAppStart {
	public String Brand = "";// 手机品牌
	public String OS = "";// 操作系统
	public String OSVer = "";// 操作系统版本
	public String Operators = "";// 运营商
	public String BTMac = "";// 蓝牙MAC
	public String WMac = "";// WiFi MAC
	public String IMEI = "";// 手机GSM：IMEI
	public String Start = "";// 开始
	public String AppId = "";// 应用唯一码
	public String AppVer = "";// 应用版本号
	public String UserId = "";// 用户ID
	public String UserName = "";// 用户名
	public String UserAddr = "";// 用户地址
	
	public String Factory = "";//车机生产厂家
	public String HU = "";//车机品牌
	public String Models = "";//车机型号

	@Override
	public String toString() {
		// Prints every field in declaration order, so Factory, HU and Models come after the user
		// fields; a new field must be added here to show up.
		return "AliAppStart [Brand=" + Brand + ", OS=" + OS + ", OSVer="
				+ OSVer + ", Operators=" + Operators + ", BTMac=" + BTMac
				+ ", WMac=" + WMac + ", IMEI=" + IMEI + ", Start=" + Start
				+ ", AppId=" + AppId + ", AppVer=" + AppVer + ", UserId="
				+ UserId + ", UserName=" + UserName + ", UserAddr=" + UserAddr
				+ ", Factory=" + Factory + ", HU=" + HU + ", Models=" + Models
				+ "]";
	}

}
