// Stand-in for the Fyber SDK (not served): the kinds of ads.
package com.fyber.ads;

public enum AdFormat { OFFER_WALL }
