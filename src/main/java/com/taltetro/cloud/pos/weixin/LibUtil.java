package com.taltetro.cloud.pos.weixin;

import com.taltetro.cloud.pos.util.CloudUtil;

/**
 * 支付请求数据加密，由本地库完成
 */
public class LibUtil {

	public LibUtil() {
	}

	/**
	 * RSA-encrypts the request text through the native library (CloudUtil.AlipayEncrypt), which
	 * holds the key; no key file or temporary file is named here.
	 */
	public String RsaAlipayEncrypt(String strData) {
		return new CloudUtil().AlipayEncrypt(strData, "", "");
	}
}
