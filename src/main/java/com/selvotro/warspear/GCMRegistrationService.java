/*
 * Gets a GCM registration token in a background IntentService and passes it to native code on the
 * render thread. start() stores the activity in a static field and launches the service;
 * onHandleIntent fetches the token into static mToken and calls flushToken, which posts it to
 * NativeOnGCMTokenReceived. The fields are static so that the service instance the system creates
 * sees what start() set, and flushToken can send the last token again later.
 */
package com.selvotro.warspear;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.ICloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class GCMRegistrationService extends IntentService implements ICloudMessaging {

    private static final String TAG = "GCMRegistrationService";
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static String mToken;
    private static IActivityWithRenderThread mActivity;

    /**
     * Runnable that carries the token to the native callback on the render thread.
     */
    private class TokenReceivedEvent implements Runnable {
        private String mToken;
        public TokenReceivedEvent(String token) { mToken = token;}
        @Override
        public void run() { NativeOnGCMTokenReceived(mToken); }
    }

    public GCMRegistrationService() {
        super("GCMRegistrationService");
    }

    @Override
    public void start(IActivityWithRenderThread activity)
    {
        GCMRegistrationService.mActivity = activity;
        Intent intent = new Intent((Activity)mActivity , getClass());
        ((Activity)mActivity).startService(intent);
    }

    @Override
    public void flushToken(){
        // Does nothing until a token has been received.
        if (mToken != null) { mActivity.runOnRenderThread(new TokenReceivedEvent(mToken)); }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            mToken = instanceID.getToken(GCM_SENDER_ID,
                    "GCM", null);

            Log.d(TAG, "GCM Registration Token received");
            // Now token is ready we need to notify the native side
            flushToken();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static native void NativeOnGCMTokenReceived(String token);
}
