/*
 * Takes a one-time snapshot of device facts into public fields when constructed from an activity:
 * display metrics, storage sizes, network state, a device identifier, and build and locale
 * details. The constructor stores the activity and then runs each init step once, in a fixed
 * order. Nothing here refreshes the fields afterwards. A value that a step cannot read keeps its
 * field default, such as zero, false or an empty string.
 */
package com.selvotro.mobiledragon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.utils.SafeFile;
import com.selvotro.utils.ids.AndroidId;
import com.selvotro.utils.ids.DeviceId;
import com.selvotro.utils.ids.DeviceIdSource;
import com.selvotro.utils.ids.WifiMac;

import java.util.Locale;

public class DeviceInfoContext
{
    //defines
    public static final String TAG = "DeviceInfo";
    public static final int DEVICE_ID_VERSION = 3;

    //fields
    public final DisplayMetrics mDisplayMetrics = new DisplayMetrics(); //Density, Height, Width

    /**
     * Joins the primary and secondary ABI with a comma, for example "arm64-v8a,armeabi-v7a". If
     * the secondary ABI is empty, the result ends with a bare comma.
     */
    public final String mDeviceABI = android.os.Build.CPU_ABI + "," + android.os.Build.CPU_ABI2;

    //Memory, in bytes
    public long mInternalMemorySize = 0;
    public long mFreeInternalMemorySize = 0;
    /**
     * The external values stay 0 unless external storage is mounted when the snapshot is taken.
     */
    public long mExternalMemorySize = 0;
    public long mFreeExternalMemorySize = 0;

    //Connection
    public boolean mIsWifiConnected = false;
    public boolean mIsMobileConnected = false;
    public String mMobileOperatorName = "";
    public String mActiveNetworkType = "";

    //DeviceID
    public String mDeviceId = "";
    /**
     * Holds a DeviceIdSource as an int. It ends as UNAVAILABLE when no source yields a non-empty
     * id.
     */
    public int mDeviceIdSource = DeviceIdSource.UNAVAILABLE.toInt();

    //Misc
    public String mDeviceName = "";
    public String mDeviceModel = "";
    public String mDeviceLocale = "en";
    public int mDeviceAPILevel = 0;
    public boolean mIs24HourFormat = false;
    
    //fields
    private FragmentActivity mActivity = null;

    public DeviceInfoContext(FragmentActivity activity)
    {
        // The activity must be stored first, because the display, connection, id and miscellaneous
        // steps all read it.
        mActivity = activity;

        initDisplayContext();
        initInternalStorageContext();
        initExternalStorageContext();
        initConnectionContext();
        initDeviceId();
        initMiscellaneous();
    }
    private void initDisplayContext()
    {
        // Fills mDisplayMetrics in place from the default display. This is why the field can be
        // final yet hold real values.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    private void initInternalStorageContext()
    {
        SafeFile data_dir = new SafeFile(Environment.getDataDirectory());
        mInternalMemorySize = data_dir.getTotalSpace();
        mFreeInternalMemorySize = data_dir.getUsableSpace();
    }

    private void initExternalStorageContext()
    {
        String state = Environment.getExternalStorageState();
        // Only mounted external storage is measured. In any other state, both external fields
        // remain 0.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            SafeFile path = new SafeFile(Environment.getExternalStorageDirectory());
            mExternalMemorySize = path.getTotalSpace();
            mFreeExternalMemorySize = path.getUsableSpace();
        }
    }

    private void initConnectionContext()
    {
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each service and network lookup is null-checked. A missing service or network type just
        // leaves its fields at false or the empty string.
        if (manager != null)
        {
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null)
            {
                mIsWifiConnected = wifi.isConnected();
            }

            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null)
            {
                mIsMobileConnected = mobile.isConnected();
            }

            NetworkInfo active = manager.getActiveNetworkInfo();
            if(active != null)
            {
                mActiveNetworkType = active.getTypeName();
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            mMobileOperatorName = telephonyManager.getNetworkOperatorName();
        }
    }

    /**
     * Picks the first usable id in priority order: the device id, then the Wi-Fi MAC, then the
     * Android ID. The device id is rejected when it is empty, "0" or fifteen zeros. The MAC is
     * taken only if it is non-empty. The Android ID is taken whatever its value. All three sources
     * are queried even after an earlier one has won. For example, a device id of "0" and an empty
     * MAC fall through to the Android ID; if that is empty too, the final check resets the source
     * to UNAVAILABLE.
     */
    private void initDeviceId()
    {
        String deviceIdTemp = "";

        deviceIdTemp = new DeviceId(mActivity.getApplicationContext()).getValue();
        if(!deviceIdTemp.isEmpty() && !"0".equals(deviceIdTemp) && !"000000000000000".equals(deviceIdTemp) && mDeviceId.isEmpty())
        {
            mDeviceId = deviceIdTemp;
            mDeviceIdSource = DeviceIdSource.DEVICE_ID.toInt();
        }

        deviceIdTemp = new WifiMac(mActivity.getApplicationContext()).getValue();
        if (mDeviceId.isEmpty() && !deviceIdTemp.isEmpty())
        {
            mDeviceId = deviceIdTemp;
            mDeviceIdSource = DeviceIdSource.MAC.toInt();
        }

        deviceIdTemp = new AndroidId(mActivity.getApplicationContext()).getValue();
        if (mDeviceId.isEmpty())
        {
            mDeviceId = deviceIdTemp;
            mDeviceIdSource = DeviceIdSource.ANDROID_ID.toInt();
        }

        if (mDeviceId.isEmpty())
        {
            mDeviceIdSource = DeviceIdSource.UNAVAILABLE.toInt();
        }
    }
    private void initMiscellaneous()
    {
        // Builds a descriptive string such as "Android 14 MODEL=X PRODUCT=Y DEVICE=Z" from build
        // properties.
        mDeviceName = "Android " + android.os.Build.VERSION.RELEASE + " MODEL=" + android.os.Build.MODEL +
                          " PRODUCT=" + android.os.Build.PRODUCT + " DEVICE=" + android.os.Build.DEVICE;

        mDeviceModel = Build.MODEL;
        // Keeps only the language part of the locale string, so "en_US" becomes "en". A locale
        // without a country, such as "fr", passes through unchanged.
        mDeviceLocale = Locale.getDefault().toString().split("_")[0];
        mDeviceAPILevel = android.os.Build.VERSION.SDK_INT;
        // Reflects the user's 12/24-hour clock setting as seen through the activity context.
        mIs24HourFormat = android.text.format.DateFormat.is24HourFormat(mActivity);
    }

}
