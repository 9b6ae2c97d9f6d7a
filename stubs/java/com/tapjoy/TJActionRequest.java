// Stand-in for the Tapjoy SDK (not served): a request the offer wall hands to the game.
package com.tapjoy;

public interface TJActionRequest {
}
