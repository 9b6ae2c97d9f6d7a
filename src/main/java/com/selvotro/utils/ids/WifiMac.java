/*
 * Finds a hardware MAC address once per process and caches it as colon-separated uppercase hex in
 * static storage shared by all instances. The constructor tries the WifiManager connection info
 * first, then the network interfaces, and stores "" when neither yields an address that passes
 * IsAddressValid. getValue returns null until some instance has been constructed.
 */
package com.selvotro.utils.ids;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.selvotro.utils.LogEx;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class WifiMac {
    private final static String TAG = "WifiMac";

    private static final String[] value = new String[] { null };

    public WifiMac(final Context context) {
        synchronized (WifiMac.value) {
            if (WifiMac.value[0] != null) {
                return;
            }
            if (setValueLegacy(context)) {
                return;
            }
            if (setValueAndroid6()) {
                return;
            }
            WifiMac.value[0] = "";
        }
    }

    public String getValue() {
        synchronized (WifiMac.value) {
            return WifiMac.value[0];
        }
    }

    /**
     * Called only from the constructor's path, which already holds the WifiMac.value monitor.
     */
    private void setValue(final byte[] hwAddress) {
        WifiMac.value[0] = AddressToString(hwAddress);
    }

    private boolean setValueLegacy(final Context context) {
        try {
            WifiManager wiFi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wiFi != null) {
                // A null MAC string becomes a null address and fails validation; a null connection
                // info throws and is caught below.
                final byte[] hwAddress = StringToAddress(wiFi.getConnectionInfo().getMacAddress());
                if (IsAddressValid(hwAddress)) {
                    setValue(hwAddress);
                    return true;
                }
            }
        } catch (Exception e) {
            LogEx.w(TAG, e, "setValueLegacy");
        }
        return false;
    }

    private boolean setValueAndroid6() {
        // Prefer an ethernet/wlan interface, otherwise keep the last valid address found.
        byte[] hwAddress = null;
        try {
            List<NetworkInterface> networks = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface netItf : networks) {
                if (netItf == null) {
                    continue;
                }
                byte[] itfAddress = netItf.getHardwareAddress();
                if (WifiMac.IsAddressValid(itfAddress)) {
                    hwAddress = itfAddress;
                    String ifName = netItf.getName();
                    // Matches names such as eth0, wlan0 or ens33; the first valid match ends the
                    // search, otherwise the last valid address in enumeration order is kept.
                    if ((ifName != null) && Pattern.matches("^(eth|wlan|en\\w*)\\d+", ifName)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogEx.w(TAG, e, "setValueAndroid6");
        }
        if (hwAddress == null) {
            return false;
        }
        setValue(hwAddress);
        return true;
    }

    /**
     * Rejects null, lengths other than 6 or 8, set multicast (0x1) or locally administered (0x2)
     * bits in the first byte, and addresses ending in four or more zero bytes.
     */
    private static boolean IsAddressValid(byte[] address) {
        if ((address == null) || ((address.length != 6) && (address.length != 8))) {
            return false;
        }
        if ((address[0] & 0x1) != 0) {
            return false;
        }
        if ((address[0] & 0x2) != 0) {
            return false;
        }
        // Only the trailing run survives, since any nonzero byte resets the count; e.g.
        // 00:1A:2B:00:00:00 ends with 3 zeros and passes, while 00:1A:00:00:00:00 ends with 4 and
        // fails.
        int sequentialNulls = 0;
        for (byte b: address) {
            if (b != 0) {
                sequentialNulls = 0;
            } else {
                ++sequentialNulls;
            }
        }
        if (sequentialNulls >= 4) {
            return false;
        }
        return true;
    }

    private static byte[] StringToAddress(String hwAddress) {
        if (hwAddress == null) {
            return  null;
        }
        // Keeps only hex digits, e.g. "AA:BB:cc" becomes "aabbcc" and then 3 bytes; an odd digit
        // count drops the last digit.
        hwAddress = hwAddress.toLowerCase().replaceAll("[^a-f0-9]", "");
        byte[] outAddress = new byte[hwAddress.length() / 2];
        for (int hexPos = 0, binPos = 0; binPos < outAddress.length; hexPos += 2, ++binPos) {
            try {
                outAddress[binPos] = (byte)Integer.parseInt(hwAddress.substring(hexPos, hexPos + 2), 16);
            } catch (NumberFormatException ignore) {
                return null;
            }
        }
        return outAddress;
    }

    private static String AddressToString(final byte[] hwAddress) {
        StringBuilder strBuilder = new StringBuilder();
        for (byte b : hwAddress) {
            if (strBuilder.length() > 0) {
                strBuilder.append(':');
            }
            // %X on a Byte formats its unsigned value, so (byte) 0xAB prints as "AB", not a
            // negative number.
            strBuilder.append(String.format("%02X", b));
        }
        return strBuilder.toString();
    }
}
