// Stand-in for the Tapjoy SDK (not served): a listener the project implements.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();
    void onConnectFailure();
}
