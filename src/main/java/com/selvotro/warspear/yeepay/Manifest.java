/*
 * Holds two permission name strings in a nested permission class, both scoped to the app's
 * package.
 */
package com.selvotro.warspear.yeepay;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.selvotro.warspear.permission.C2D_MESSAGE";
        public static final String PAYMENT_BROADCAST_PERMISSION="com.selvotro.warspear.PAYMENT_BROADCAST_PERMISSION";
    }
}
