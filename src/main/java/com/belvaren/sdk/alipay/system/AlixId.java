/*
 * Request message ids for pay and install check, each offset from a zero base.
 */
package com.belvaren.sdk.alipay.system;

/***
 * 请求消息Id
 * 
 */
public final class AlixId {
	public static final int	BASE_ID				= 0;
	public static final int	RQF_PAY				= BASE_ID + 1;

	public static final int	RQF_INSTALL_CHECK	= BASE_ID + 2;

}
