/*
 * Link-start record whose public string fields have no initialiser, so each stays null until set
 * and toString prints null for it.
 */
package com.zenlara.qdriver.netty.bean;

public class AliLinkStart {
	public String IMEI;// String 设备唯一码 手机GSM：IMEI
	public String Factory;	//车机生产厂家
	public String HU;		//车机品牌
	public String Models;	//车机型号

	public String HUID;// String车机唯一码
	public String Version;// String 车联版本
	public String AppId;// 应用唯一码

	@Override
	public String toString() {
		return "AliLinkStart [IMEI=" + IMEI + ", Factory=" + Factory + ", HU="
				+ HU + ", Models=" + Models + ", HUID=" + HUID + ", Version="
				+ Version + ", AppId=" + AppId + "]";
	}

}
