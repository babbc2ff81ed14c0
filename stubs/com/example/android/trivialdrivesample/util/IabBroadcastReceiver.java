// Stand-in for the billing helper's broadcast receiver: GooglePlayIAB only declares a field of it.
package com.example.android.trivialdrivesample.util;

/**
 * Unlike the real class, not a BroadcastReceiver.
 */
public class IabBroadcastReceiver {
}
