// Part of the billing helper stand-in (see IabHelper): the purchases that the store reports owned.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the real getPurchase, hasPurchase and getSkuDetails.
 */
public class Inventory {
    // The stand-in store owns no purchase.
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }
}
