/*
 * Single-method callback that hands one string value to whatever implements it.
 */
package com.valvilix.tpdialer;

public interface ValueCallback {

    void onValue(String value);
}
