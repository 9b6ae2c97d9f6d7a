/*
 * Drives the Fyber offerwall through a request/show cycle. init stores its arguments and starts
 * the SDK on the UI thread; isInitialized becomes true only once that start has returned settings.
 * showOfferwall(userId) updates the user ID, then either launches a cached offer intent or
 * requests one. The callback caches the intent and launches it, or clears the state when no offer
 * is available. mIsRequestingState blocks overlapping requests, and handleActivityResult clears
 * both the intent and that flag when the activity returns with request code 1235.
 */
package com.selvotro.warspear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selvotro.interfaces.SponsorpayInterface;
import com.selvotro.utils.LogEx;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.receivers.InstallReferrerReceiver;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.utils.FyberLogger;

public class SponsorpayImplementation implements SponsorpayInterface {
  private static String TAG = "SponsorpayImpl";

  private Activity   mActivity            = null;

  private Context    mContext             = null;

  private String     mAppId               = null;

  private String     mSecurityToken       = null;

  private Intent     mIntent              = null;

  /**
   * True from a request until its callback or the offerwall result; while it is set,
   * showOfferwall(String) returns early.
   */
  private boolean    mIsRequestingState   = false;

  private Fyber.Settings mFyberSettings   = null;

  /**
   * Every outcome clears the requesting flag so that a later showOfferwall call can request again;
   * only onAdAvailable keeps an intent.
   */
  private RequestCallback mRequestCallback = new RequestCallback()
  {
    @Override
    public void onAdAvailable(Intent intent)
    {
      LogEx.d(TAG, "Offers are available");

      resetRequestingState();

      mIntent = intent;

      showOfferwall();
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat)
    {
      LogEx.d(TAG, "No ad available");

      resetRequestingState();

      resetIntent();
    }

    @Override
    public void onRequestError(RequestError requestError)
    {
      LogEx.d(TAG, "Something went wrong with the request: " + requestError.getDescription());

      resetRequestingState();

      resetIntent();
    }
  };

  private void showOfferwall()
  {
    if (isInitialized() == false) {
      LogEx.e(TAG, "SDK is not fully initialized!");

      return;
    }

    // The launch runs on the UI thread; a RuntimeException from starting the activity is logged,
    // not thrown.
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          // Request code 1235 must match the case in handleActivityResult, which drops the cached
          // intent after the offerwall returns.
          mActivity.startActivityForResult(mIntent, 1235);
        } catch (RuntimeException e) {
          FyberLogger.e(TAG, "SponsorPay/Fyber SDK Exception: ", e);
        }
      }
    });

  }

  private void requestOfferwall()
  {
    OfferWallRequester.create(mRequestCallback)
    .request(mContext);

    mIsRequestingState = true;
  }

  private void resetRequestingState()
  {
    mIsRequestingState = false;
  }

  private void resetIntent()
  {
    mIntent = null;
  }

  private boolean isIntentAvailable()
  {
    return mIntent != null;
  }

  private boolean isRequestingState()
  {
    return mIsRequestingState;
  }

  private boolean isInitialized()
  {
    return mFyberSettings != null;
  }

  @Override
  public void init(
      Activity activity,
      Context context,
      String appId,
      String securityToken,
      boolean logging)
  {
    // A second init is refused, and the first activity and credentials stay in use.
    if (isInitialized()) {
      LogEx.e(TAG, "SDK already initialized!");

      return;
    }

    mActivity = activity;

    mContext = context;

    mAppId = appId;

    mSecurityToken = securityToken;

    if (logging) {
      LogEx.d(TAG, "SponsorPay/Fyber v." + Fyber.RELEASE_VERSION_STRING);
      FyberLogger.enableLogging(true);
    }

    // The settings are assigned later on the UI thread, so calls made right after init can still
    // find the SDK not initialized.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mFyberSettings = Fyber.with(mAppId, mActivity)
            .withSecurityToken(mSecurityToken)
            .start();
      }
    });

  }

  @Override
  public void showOfferwall(String userId)
  {
    if (isInitialized() == false) {
      LogEx.e(TAG, "SDK is not fully initialized!");

      return;
    }

    if (isRequestingState()) {
      LogEx.d(TAG, "Is already in requesting state.");

      return;
    }

    mFyberSettings.updateUserId(userId);

    // A cached intent is launched again without a new request.
    if (isIntentAvailable()) {
      showOfferwall();
    } else {
      requestOfferwall();
    }
  }

  @Override
  public void onReceiveInstall(Context context, Intent intent)
  {
    try {
      InstallReferrerReceiver spInstallReferrerReceiver = new InstallReferrerReceiver();

      spInstallReferrerReceiver.onReceive(context, intent);
    } catch (Exception ex) {
      LogEx.e(TAG, ex, "onReceiveInstall");
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    boolean ret = false;

    // Only request code 1235, the one used to launch the offerwall, is consumed; other codes
    // return false so the caller can handle them.
    switch (requestCode) {
    case 1235:
      resetIntent();

      resetRequestingState();

      ret = true;

      break;
    default :
      break;
    }

    return ret;
  }
}
