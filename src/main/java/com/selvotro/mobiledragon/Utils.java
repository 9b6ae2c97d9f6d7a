/*
 * Gives native code and the rest of the app one object, bound to a FragmentActivity, for platform
 * services: vibration, memory and heap figures, building RenderText objects, appending Java stack
 * traces to a dump file, pushing the current date into Native, opening URLs and mail clients,
 * picking a device identifier, and saving logcat output to a file. Device facts come from a
 * DeviceInfoContext built once in the constructor, and the getters only hand back its fields. The
 * files and diff directory paths are resolved lazily and cached. getDiffDirectoryFreeSpace reads
 * the cached diff path directly, so it relies on getDiffDirectoryPath having been called first.
 */
package com.selvotro.mobiledragon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.annotations.CalledByNativeCode;
import com.selvotro.mobiledragon.diff.DirectorySelector;
import com.selvotro.utils.ErrorReporter;
import com.selvotro.utils.SafeFile;
import com.selvotro.utils.ids.AndroidId;
import com.selvotro.utils.ids.DeviceId;
import com.selvotro.utils.ids.WifiMac;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

public class Utils {	
    public static final String TAG = "Warspear";

    public static final String LOGCAT_FILE = "/logcat.txt";
    /**
     * Cap in characters for collected logcat text; collectLogcat keeps only the newest characters
     * up to this size.
     */
    public static final int MAX_LOG_MESSAGE_LENGTH = 100000;
    /**
     * Mail bodies of this length or longer are sent as ACTION_SEND extras instead of being encoded
     * into a mailto URI.
     */
    private static final int MAX_URL_SIZE = 1855;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private FragmentActivity mActivity;
    private String mFilesDirectoryPath;
    private String mDiffDirectoryPath;
    /**
     * Name relative to the activity's files directory; saveException appends to it, and
     * SetJavaDumpFile changes it for later calls only.
     */
    private String JAVA_DUMP_FILE = "javadump.txt";

    /**
     * Built in the constructor; every device getter below reads a field of this one instance.
     */
    DeviceInfoContext mDeviceInfoContext = null;
    
    //=================================================================================================
    
    public TestJni newTestJni() {
    	return new TestJni();
    }
    
    public Utils(FragmentActivity activity) {
        mActivity = activity;
        mDeviceInfoContext = new DeviceInfoContext(mActivity);
    }
    
    public void SetJavaDumpFile(String fileName) {
    	JAVA_DUMP_FILE = fileName;
    }
    
    public void vibrate(int ms) 
    {
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if( v != null ) {
        	// API 26 and later need a VibrationEffect; older releases take the duration directly.
        	// With no vibrator service, nothing happens.
        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
                v.vibrate(vibrationEffect);
            } else {
                v.vibrate(ms);
            }
        }
    }    
    
    public long getFreeMemory()
    {
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    	ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
    	activityManager.getMemoryInfo(mi);
    	// availMem is the system-wide available memory in bytes, not this process's share.
    	return mi.availMem;
    }
    
    public Object CreateRenderText(int width, int height,
            int baseTextureUnit,
            boolean rgbFont,
            boolean flipped, boolean noMipMap)
    {
        boolean initialized = false;
        RenderText renderText = null;
        
    	try {
             renderText = new RenderText(width, height, baseTextureUnit, rgbFont, flipped, noMipMap);               
          // A RenderText that reports it is not initialized is dropped, and the method returns
          // null.
          initialized = renderText.isInitialized();
        } catch (Throwable t) {
           saveException(t);
           // If the constructor threw, renderText is still null here; if isInitialized threw, the
           // built object is returned anyway.
           return renderText;
        }
        
        return initialized ? renderText : null;
   }
   
   public void saveException(Throwable ex) 
   {
   		Log.e(TAG, "UncaughtException", ex);
        ex.printStackTrace();
        try { 
            // The true flag opens the file in append mode, so every saved exception is added after
            // the earlier ones; an IOException is swallowed after the log and stderr output above.
            FileWriter fstream = new FileWriter(mActivity.getFilesDir().toString() + "/" + JAVA_DUMP_FILE, true);
            PrintWriter out = new PrintWriter(fstream);       
            ex.printStackTrace(out);
            out.close(); 
        } catch (IOException e2) {     	
        }
    }     
    
    public void getDate()
    {
    	Calendar c = Calendar.getInstance();
    	// Calendar.MONTH is zero-based, so March reads 2 and is sent as 3; HOUR_OF_DAY gives 0 to
    	// 23.
    	Native.mdDateCallback(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }
    
	/**
	 * Returns false only when no activity can handle the VIEW intent; other exceptions reach the
	 * caller.
	 */
	public boolean openURL(final String url) {
    	Log.i(TAG, "openURL "+url);       
        try
        {
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse(url));
	        mActivity.startActivity(i);
	        return true;
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            Log.e(TAG, "Unable to open URL: " + anfe);
            return false;
        }
    }
    
    public void sendEmail(final String email,final String subject,final String text) {
    	openEmailClient(mActivity, email, subject, text);
    }

    public static void openEmailClient(FragmentActivity activity, String email, String subject, String message) {
        Log.i(TAG, "openEmailClient email:"+email+"; subj: "+subject);
        
        try {	
	        // For example, a 2000-character body goes through the chooser with ACTION_SEND, while
	        // a 500-character one is percent-encoded into the mailto URI; only subject and body
	        // are encoded, not the address.
	        if (message.length() >= MAX_URL_SIZE) {  // if something to long
	            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	            emailIntent.setType("message/rfc822");
	            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
	            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
	            activity.startActivity(Intent.createChooser(emailIntent, null));               
	        } else {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        Uri uri = Uri.parse("mailto:" + email + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message));
	            i.setType("message/rfc822");
		        i.setData(uri);
		        activity.startActivity(i);
	        }
        } catch (android.content.ActivityNotFoundException anfe) {
            Log.e(TAG, "Unable to open email client", anfe);
        }
    }
    
    public static String getDeviceID2(FragmentActivity activity)
    {
        String deviceId;
        
        DeviceId deviceIdGetter = new DeviceId(activity.getApplicationContext());
        deviceId = deviceIdGetter.getValue();
        // Sources are tried in order DeviceId, WifiMac, AndroidId, and the first usable value
        // wins; isEmpty is called on each result, so these getters must not return null.
        if (!deviceId.isEmpty() && !deviceId.equals("0") && !deviceId.equals("000000000000000")) {	// 0 and "000000000000000" are invalid values
        	return deviceId;
        }
        
        // fall back to the wifi mac
        WifiMac wifiMacGetter = new WifiMac(activity.getApplicationContext());
        deviceId = wifiMacGetter.getValue();
        if (!deviceId.isEmpty()) {
        	return deviceId;
        }
        
        AndroidId androidIdGetter = new AndroidId(activity.getApplicationContext());
        deviceId = androidIdGetter.getValue();
        if (!deviceId.isEmpty()) {
        	return deviceId;
        }

        // Reached only when all three sources give empty strings.
        return "";
    }

    public void postErrorSaveLogcat() {        
        // Collects unfiltered logcat capped at MAX_LOG_MESSAGE_LENGTH and overwrites the file in
        // the files directory.
        collectLogcatInFile(MAX_LOG_MESSAGE_LENGTH, null, mActivity.getFilesDir().toString() + LOGCAT_FILE);
    }


    public static StringBuilder collectLogcat(int maxLogSize, ArrayList<String> filters) {
        StringBuilder log = new StringBuilder();
        try {
            String line;

            ArrayList<String> params = new ArrayList<String>();
            params.add("logcat");
            // -d makes logcat dump the current buffer and exit, so the read loop below ends
            // instead of blocking.
            params.add("-d");
            if (filters != null) {
                params.addAll(filters);
            }
            Process process = Runtime.getRuntime().exec(params.toArray(new String[] {}));
            // The reader is closed and the process ended (with its streams) on every path.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while ((line = br.readLine()) != null) {
                    log.append(line);
                    log.append(LINE_SEPARATOR);
                }
            } finally {
                process.destroy();
            }

            // Trims from the front so the newest lines survive; for example, 150000 collected
            // characters with a cap of 100000 delete the first 50000.
            int redundantCount = Math.max(log.length() - maxLogSize, 0);
            if (redundantCount > 0) {
                log.delete(0, redundantCount);
            }
        } catch (IOException e) {
            // On failure the text read so far is still returned, which may be empty.
            Log.e(TAG, "logcat failed", e);
        }
        return log;
    }

    public static void collectLogcatInFile(int maxLogSize, ArrayList<String> filters, String outputFile) {
        StringBuilder log = collectLogcat(maxLogSize, filters);
        // An empty result writes nothing and leaves any earlier file untouched.
        if (log.length() == 0) {
            return;
        }

        boolean success = false;
        BufferedWriter br = null;
        try {
            // FileWriter without the append flag replaces the previous file.
            br = new BufferedWriter(new FileWriter(outputFile));
            br.write(log.toString());
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "Can't save logcat file", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }

        if (!success) {
            Log.e(TAG, "Failed save logcat file, delete it");
            // A partly written file is removed so readers never see a truncated log.
            new SafeFile(outputFile).delete();
        }
    }
    
	public boolean is24HourFormat() {
		return mDeviceInfoContext.mIs24HourFormat;
	}

	public String getDeviceName() {
		return mDeviceInfoContext.mDeviceName;
	}

	public final String getDefaultUserAgent() {
		return WebSettings.getDefaultUserAgent(mActivity.getApplicationContext());
	}

        public String getDeviceModel() {
		return mDeviceInfoContext.mDeviceModel;
	}
        
	public String getDeviceLocale() {
		return mDeviceInfoContext.mDeviceLocale;
	}
	
	public int getDeviceAPILevel() {
		return mDeviceInfoContext.mDeviceAPILevel;
	}

	public int getDeviceIdSource() {
		return mDeviceInfoContext.mDeviceIdSource;
	}
	
	public int getDeviceIdVersion() {
		// A constant of the DeviceInfoContext class rather than a per-device value.
		return DeviceInfoContext.DEVICE_ID_VERSION;
	}
	
	public String getDeviceId() {
		return mDeviceInfoContext.mDeviceId;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return mDeviceInfoContext.mDisplayMetrics;
	}

	public String getDeviceABI() {
		return mDeviceInfoContext.mDeviceABI;
	}

	public long getInternalMemorySize() {
		return mDeviceInfoContext.mInternalMemorySize;
	}

	public long getFreeInternalMemorySize() {
		return mDeviceInfoContext.mFreeInternalMemorySize;
	}

        public long getExternalMemorySize() {
		return mDeviceInfoContext.mExternalMemorySize;
	}

        public long getFreeExternalMemorySize() {
                return mDeviceInfoContext.mFreeExternalMemorySize;
        }

        public boolean isWifiConnected() {
		return mDeviceInfoContext.mIsWifiConnected;
	}

	public boolean isMobileConnected() {
		return mDeviceInfoContext.mIsMobileConnected;
	}

	public String getMobileOperatorName() {
		return mDeviceInfoContext.mMobileOperatorName;
	}
	
	public String getActiveNetworkType() {
		return mDeviceInfoContext.mActiveNetworkType;
	}

        public boolean checkEmailSendAbility() {
            // Always reports true, whatever the device can actually do.
            return true;
        }

	//=================================================================================================

	private void initFilesDirectory() {

		Context ctx = mActivity.getApplicationContext();
		// Use path in internal storage
		mFilesDirectoryPath = ctx.getFilesDir().toString();
    }
	
	public String getFilesDirectoryPath() {
		// Resolved on first use and cached afterwards.
		if (mFilesDirectoryPath == null) {
			initFilesDirectory();
		}
		return mFilesDirectoryPath;
	}
	
	private void initDiffDirectory() 
	{
		DirectorySelector directorySelector = new DirectorySelector(mActivity.getApplicationContext());
		mDiffDirectoryPath = directorySelector.find();
			
		 if (null == mDiffDirectoryPath) {
			 // An empty string is cached on failure, so later getDiffDirectoryPath calls return it
			 // without running the selector again.
			 mDiffDirectoryPath = "";
			 Log.e(TAG, "Unable to obtain diff directory.");
		}
    }

	public String getDiffDirectoryPath() {
		if (mDiffDirectoryPath == null) {
			initDiffDirectory();
		}
		return mDiffDirectoryPath;
	}
	
	@CalledByNativeCode
	public long getDiffDirectoryFreeSpace() {
		// Uses the cached field as is; it holds null until getDiffDirectoryPath has run.
		return new SafeFile(mDiffDirectoryPath).getUsableSpace();
	}
		
	@CalledByNativeCode
	public long getNativeHeapSize() {
		return android.os.Debug.getNativeHeapSize();
	}
	
	@CalledByNativeCode
	public long getNativeHeapFreeSize() {
		// Free space is total native heap minus allocated bytes, for example 64 MB minus 40 MB
		// leaves 24 MB.
		return getNativeHeapSize() - getNativeUsedHeapSize();
	}
	
	@CalledByNativeCode
	public long getNativeUsedHeapSize() {
		return android.os.Debug.getNativeHeapAllocatedSize();
	}
	
	//=================================================================================================
	
	@CalledByNativeCode
	public void trackErrorMessage(String msg) {
		ErrorReporter.report(msg);
	}

	//=====================================================================================================
	
	private static <T> T newPluginInstance(String className) {
		try {
				// Needs a public or accessible no-argument constructor; the cast is unchecked, so
				// a wrong T only fails at the caller's use site.
				return (T)Class.forName(className).getDeclaredConstructor().newInstance();		
		} catch (ClassNotFoundException ex) {
				Log.d(TAG, "newPluginInstance fail: Class '"+className+"' not found.");
		} catch (IllegalAccessException | InstantiationException | ExceptionInInitializerError 
				| java.lang.reflect.InvocationTargetException| NoSuchMethodException ex) {
				ex.printStackTrace();
		}
	    // Every caught failure ends here with null, and a missing class is logged only at debug
	    // level.
	    return null;
	}
	
	@CalledByNativeCode
	public static String getHostByName(String url) {
		try {
			// Returns the textual IP of the address the resolver gives back; a name that cannot be
			// resolved yields an empty string.
			return InetAddress.getByName(url).getHostAddress();
		} catch (UnknownHostException ex) {
			Log.w(TAG, "getHostByName: unknown host: " + url);
			return "";
		}
	}
}
