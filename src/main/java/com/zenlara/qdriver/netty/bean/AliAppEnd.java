/*
 * Public string fields of an app-end record, all defaulting to empty, printed by toString.
 */
package com.zenlara.qdriver.netty.bean;

public class AliAppEnd {
	public String End = "";// String 结束

	public String IMEI = "";// String 设备唯一码 手机GSM：IMEI
	public String AppId = "";// 应用唯一码

	@Override
	public String toString() {
		return "AliAppEnd [End=" + End + ", IMEI=" + IMEI + ", AppId=" + AppId
				+ "]";
	}

}
