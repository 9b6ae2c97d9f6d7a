/*
 * Returns the same constant platform code string from every instance.
 */
package com.selvotro.utils.ids;

public final class PlatformId {

    public String getValue() {
        return "5";
    }
}
