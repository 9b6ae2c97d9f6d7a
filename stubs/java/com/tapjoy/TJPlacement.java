// Stand-in for the Tapjoy SDK (not served): one placement of offers. Requesting content gets the
// (empty) offer wall ready; showing it shows and dismisses it through the listener.
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() { return name; }
    public boolean isContentAvailable() { return contentReady; }
    public boolean isContentReady() { return contentReady; }

    /**
     * Fires both callbacks at once, inside this call; the real SDK fetches content and answers
     * later.
     */
    public void requestContent() {
        contentReady = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public void showContent() {
        listener.onContentShow(this);
        contentReady = false;
        listener.onContentDismiss(this);
    }
}
