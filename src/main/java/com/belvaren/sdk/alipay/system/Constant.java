/*
 * Holds the payment service address as one shared constant.
 */
package com.belvaren.sdk.alipay.system;

public class Constant {
	/**
	 * 支付服务地址
	 */
	public final static String	server_url		= "https://msp.alipay.com/x.htm";
}
