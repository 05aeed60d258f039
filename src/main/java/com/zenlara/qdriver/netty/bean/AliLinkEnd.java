/*
 * Link-end record whose four string fields, HUID included, start empty and are all shown by
 * toString.
 */
package com.zenlara.qdriver.netty.bean;

public class AliLinkEnd {
	public String End = "";// String 结束

	public String IMEI = "";// String 设备唯一码 手机GSM：IMEI
	public String AppId = "";// 应用唯一码
	public String HUID = "";

	@Override
	public String toString() {
		return "AliLinkEnd [End=" + End + ", IMEI=" + IMEI + ", AppId=" + AppId
				+ ", HUID=" + HUID + "]";
	}

}
