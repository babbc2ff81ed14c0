// Stand-in for the Play store's billing service interface: GooglePlayIAB only declares a field of it.
package com.android.vending.billing;

/**
 * Declares none of the real billing service's methods.
 */
public interface IInAppBillingService {
}
