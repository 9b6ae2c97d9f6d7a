/*
 * Holds the app's custom permission names as string constants.
 */
package com.selvotro.warspear;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.selvotro.warspear.permission.C2D_MESSAGE";
		public static final String PAYMENT_BROADCAST_PERMISSION = "com.selvotro.warspear.fortumo.PAYMENT_BROADCAST_PERMISSION";
	}
}
