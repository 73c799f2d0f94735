/*
 * Gets the new market country when a fetch finds a change.
 */
package net.zalvovan.m.billing.raven.listener;

public interface OnStoreCountryChangeListener {
    void onChanged(String storeCountry);
}
