// Stand-in for the Fyber SDK (not served): how a request answers.
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
    void onAdAvailable(Intent intent);
    void onAdNotAvailable(AdFormat adFormat);
    void onRequestError(RequestError requestError);
}
