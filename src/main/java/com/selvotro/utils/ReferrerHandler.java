/*
 * Processes the install referrer once per installation. The constructor either hands a given
 * intent straight to UtmCampaign or, with a null intent, connects to the Play install referrer
 * service and later wraps the returned referrer string in an intent under the "referrer" extra. A
 * process-wide flag, loaded from a private file on the first construction, records that a referrer
 * was handled, and once it is set both intents and service connections are skipped.
 */
package com.selvotro.utils;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.selvotro.utils.ids.UtmCampaign;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ReferrerHandler implements InstallReferrerStateListener
{
	public static final String INSTALL_REFERRER_KEY = "referrer";
	
	private static final String TAG = "ReferrerHandler";
	private static final String IS_REFERRER_PERFORMED_FILE = "ws_is_referrer_performed";
	
	/**
	 * One-element arrays hold mutable static flags shared by every instance within the process.
	 */
	private static final boolean mIsInitialized[] = {false};
	private static final boolean mIsReferrerPerformed[] = {false};
	
	private static boolean isInitialized() {return mIsInitialized[0];}
	private static boolean isReferrerPerformed() {return mIsReferrerPerformed[0];}
	
	@SuppressWarnings("ThrowablePrintedToSystemOut")
	private static void initIsReferrerPerformed(Context context)
	{
		// A missing file means no referrer was handled yet, so the flag stays false; any other
		// read error is logged and also leaves it false.
		try (FileInputStream fis = context.openFileInput(IS_REFERRER_PERFORMED_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis))
		{
			mIsReferrerPerformed[0] = ois.readBoolean();
		}
		catch(FileNotFoundException ignore) {}
		catch(Exception e) {LogEx.e(TAG, e, "initIsReferrerPerformed()");}
	}
	
	@SuppressWarnings("ThrowablePrintedToSystemOut")
	private static void setIsReferrerPerformed(Context context)
	{
		// Set in memory before writing, so even if the write fails this process will not handle a
		// referrer again, though the next process may.
		mIsReferrerPerformed[0] = true;
		
		try (FileOutputStream fos = context.openFileOutput(IS_REFERRER_PERFORMED_FILE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos))
		{
			oos.writeBoolean(mIsReferrerPerformed[0]);
		}
		catch(Exception e) {LogEx.e(TAG, e, "setIsReferrerPerformed()");}
	}
	
	/**
	 * Reads the persisted flag only on the first construction in a process.
	 */
	private static void init(Context context)
	{
		if(isInitialized())
			return;
		
		initIsReferrerPerformed(context);
		
		mIsInitialized[0] = true;
	}
	
	private final Context mContext;
	private final InstallReferrerClient mReferrerClient;
	
	public ReferrerHandler(Context context, Intent intent)
	{
		init(context);
		this.mContext = context;
		this.mReferrerClient = InstallReferrerClient.newBuilder(context).build();
		
		// Runs last, after both fields are assigned, because it may start a connection that passes
		// this object as the listener.
		performReferrer(intent);
	}
	
	@Override
	public void onInstallReferrerSetupFinished(int responseCode)
	{
		switch(responseCode)
		{
			case InstallReferrerClient.InstallReferrerResponse.OK:
				try
				{
					// The referrer string is wrapped in an Intent so the service path and the
					// direct intent path reach UtmCampaign the same way.
					handleReferrer(new Intent().putExtra(INSTALL_REFERRER_KEY, mReferrerClient.getInstallReferrer().getInstallReferrer()));
				}
				catch(RemoteException e)
				{
					LogEx.e(TAG, e.getMessage() == null ? "Unknown RemoteException message" : e.getMessage());
				}
				// Ends the connection whether the referrer was read or a RemoteException was
				// logged.
				mReferrerClient.endConnection();
				break;
			// These codes are only logged and the flag stays unset, so a later construction tries
			// the service again.
			case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
				LogEx.w(TAG, "Not supported.");
				break;
			case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
				LogEx.w(TAG, "Unable to connect to the service");
				break;
			case InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR:
				LogEx.w(TAG, "The app is not allowed to bind to the Service");
				break;
		}
	}
	
	@Override
	public void onInstallReferrerServiceDisconnected() {performReferrer(null);}
	
	private void handleReferrer(Intent intent)
	{
		// Checked again because this is also reached from the service callback, after
		// performReferrer's own check.
		if(isReferrerPerformed())
			return;
		
		new UtmCampaign(mContext, intent);
		setIsReferrerPerformed(mContext);
	}
	
	private void performReferrer(Intent intent)
	{
		if(isReferrerPerformed())
			return;
		
		// A null intent means there is nothing to handle directly, so the referrer is requested
		// from the service and handled in the callback.
		if(intent != null)
			handleReferrer(intent);
		else
			mReferrerClient.startConnection(this);
	}
}
