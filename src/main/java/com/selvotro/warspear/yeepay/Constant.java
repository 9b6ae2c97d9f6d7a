/*
 * Holds the merchant number, its encryption key and the payment request code 200 as shared
 * constants.
 */
package com.selvotro.warspear.yeepay;

/**
 * 
 * App常量
 * 
 */
public class Constant
{
	/*
	 * 商户编号
	 * 加密用密钥
	 */
	public final static String YP_CUSTOMER_NUMBER = "YOUR_CUSTOMER_NUMBER";
	public final static String YP_CUSTOMER_KEY    = "YOUR_CUSTOMER_KEY";
	
	//yeepay 支付请求码
	public final static int YP_REQUEST_CODE = 200;
}
