/*
 * Request codes for activity results; Google Play and Yandex Store share one value, while Fortumo
 * and Fyber differ from each other by one.
 */
package com.selvotro.interfaces;

public class RequestCodes {
    public static final int GOOGLE_PLAY = 0x2711;// 10001
    public static final int YANDEX_STORE = 0x2711;// 10001
    public static final int FORTUMO = 0x4D2;// 1234
    public static final int FYBER = 0x4D3;// 1235
}
