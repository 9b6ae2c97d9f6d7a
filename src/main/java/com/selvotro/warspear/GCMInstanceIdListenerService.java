package com.selvotro.warspear;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIdListenerService extends InstanceIDListenerService {

	private static final String TAG = "GCMInstanceIdListener";

	/**
	 * A refreshed token is fetched again by the registration service and handed to native code
	 * from there.
	 */
	@Override
	public void onTokenRefresh() {
		// Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
		Intent intent = new Intent(this, GCMRegistrationService.class);
		startService(intent);
	}

}
