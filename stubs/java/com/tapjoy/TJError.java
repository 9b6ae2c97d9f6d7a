// Stand-in for the Tapjoy SDK (not served): an error with its message.
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
