// Stand-in for the Tapjoy SDK (not served): a listener the project implements.
package com.tapjoy;

public interface TJVideoListener {
    void onVideoStart();
    void onVideoError(int statusCode);
    void onVideoComplete();
}
