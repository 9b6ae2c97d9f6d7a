package com.belvaren.sdk.alipay.system;

/**
 * 
 * 该类用来存放一些构造常量
 * 
 */
public class PartnerConfig {
	/**
	 * 合作者身份ID
	 */
	public final static String	ALP_PARTNER			= "YOUR_PARTNER_ID";

	/**
	 * 卖家账号,和partner一致
	 */
	public final static String	ALP_SELLER			= "YOUR_PARTNER_ID";

	/**
	 * 商户私钥
	 */
	public final static String	ALP_RSA_PRIVATE		= "YOUR_RSA_PRIVATE_KEY";

	/**
	 * 阿里爸爸公钥
	 */
	public final static String	ALP_RSA_PUBLIC		= "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCucfz6Av8/1WkvMPMiFBxZlhG5bZCZWeOdGSMMoTx2Yf98pgde2UrufVWIVOTKIQHtjEHoriYYPxIaljCM98jLIbe1WiGbitiaxmUp2s9IUAO0sG5Au4izxbkHQLlpE1iF4tyamgYyqcuF62yAnbNNOF1isgFf2ENC0EhvC/TxlwIDAQAB";

	/**
	 * 插件名称
	 */
	public final static String	ALP_PLUGIN_NAME		= "alipay_plugin_20130307msp.apk";
}
