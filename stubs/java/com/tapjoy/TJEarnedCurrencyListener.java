// Stand-in for the Tapjoy SDK (not served): a listener the project implements.
package com.tapjoy;

public interface TJEarnedCurrencyListener {
    void onEarnedCurrency(String currencyName, int amount);
}
