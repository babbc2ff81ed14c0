/*
 * Bridges Google Play in-app billing to the native game code through one shared static IabHelper.
 * startListen creates the helper and sets it up asynchronously; on success it marks billing as
 * ready and queries owned purchases, which are consumed and reported. requestPayforProduct then
 * starts a purchase. Its result reaches mPurchaseFinishedListener only when the activity result is
 * forwarded through onActivityResult or handleActivityResult. That listener reports success or
 * failure to native code on the GL thread, consumes the item and records an AppsFlyer purchase
 * event. init must run first with an Activity that also implements Cocos2dxHelperListener, because
 * the callbacks cast m_context to both.
 */
package com.lanrazo.casino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GooglePlayIAB {
    static Context m_context = null;
    private static IInAppBillingService billingservice;
    /**
     * Set to true only after setup succeeds; until then requestPayforProduct ignores every
     * request.
     */
    private static boolean iap_is_ok = false;
    /**
     * Passes the raw purchase JSON, its signature and the order id to native code. The call is
     * posted with runOnGLThread so that native code runs on the game's GL thread, not on the
     * billing callback thread.
     */
    public static void callNativePurchaseSucc(final  String receipt,final String sign, final String orderid){
        Cocos2dxHelper.Cocos2dxHelperListener listener = (Cocos2dxHelper.Cocos2dxHelperListener) m_context;
        listener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativePurchaseSucc(receipt,sign,orderid);
            }
        });
    }
    private static native void nativePurchaseSucc(String receipt,String sign,String orderid);
    public static void  callNativePurchaseFailed(){
        Cocos2dxHelper.Cocos2dxHelperListener listener = (Cocos2dxHelper.Cocos2dxHelperListener) m_context;
        listener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativePurchaseFailed();
            }
        });
    }
    private static native void nativePurchaseFailed();

    public static void  callNativePurchaseCancelled(){
        Cocos2dxHelper.Cocos2dxHelperListener listener = (Cocos2dxHelper.Cocos2dxHelperListener) m_context;
        listener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativePurchaseCancelled();
            }
        });
    }
    private static native void nativePurchaseCancelled();
    static final String TAG = "GooglePlayIAB";

    // The helper object
    private static IabHelper mHelper;

    static IabBroadcastReceiver mBroadcastReceiver;

    public static void init(Context c){m_context = c;}

    public static void startListen(){
        Log.d(TAG, "-------------------------------------------!!!!!!!22222----");
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(m_context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The in-progress exception is swallowed, so iap_is_ok is still set even if the
                // inventory query never started.
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
                iap_is_ok = true;
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    public static void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }
    /**
     * After this runs, requestPayforProduct and onActivityResult return early, and startListen
     * must be called again to resume billing. Calling destroy before startListen, or twice, throws
     * a NullPointerException on mHelper.
     */
    public static void destroy(){
        mHelper.dispose();
        mHelper = null;
    }

    /**
     * Takes the current epoch time, shifts it back by the calendar zone's offset plus its DST
     * offset, and returns whole seconds. For example, offsets that total 28,800,000 ms give a
     * value 28,800 seconds below the current epoch seconds.
     */
    public static long getUTCTime() {
        //取得系統時間。
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC+08:00"));
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        return cal.getTimeInMillis() / 1000;
    }
    static String mOrderId ;
    static String mPrice;
    static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static void requestPayforProduct(String productId,String price) {
        if (mHelper == null || iap_is_ok == false)
        {
            return;
        }

        Log.d(TAG, "requestPayforProduct "+productId);

        // The price arrives in hundredths and is formatted to two decimals, so "1999" becomes
        // "19.99". A non-numeric price throws NumberFormatException out of this method, because
        // this line is outside the try.
        mPrice = String.format("%.2f", Double.valueOf(price)/100.0);
        mOrderId = "" + getUTCTime();
        try {
            // Any exception raised here, including a failed Activity cast, is only logged, and no
            // native callback follows.
            mHelper.launchPurchaseFlow((Activity) m_context,productId, 10001, mPurchaseFinishedListener);
        } catch (Exception e) {
            Log.d(TAG, "pay occure a error! e="+e.toString());
        }
    }
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Every failed result, whatever its code, goes to the failed callback.
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				callNativePurchaseFailed();
				return;
			}
			else {
				Log.d(TAG, "Purchase successful." + purchase.getSku());
				Log.d(TAG, "-----------------------------------------------" );
				Log.d(TAG, "-----------getOriginalJson:" + purchase.getOriginalJson() );
				Log.d(TAG, "-----------getOrderId:" + purchase.getOrderId() );
				Log.d(TAG, "-----------getPackageName:" + purchase.getPackageName() );
				Log.d(TAG, "-----------getPurchaseState:" + purchase.getPurchaseState() );
				Log.d(TAG, "-----------getDeveloperPayload:" + purchase.getDeveloperPayload() );
				Log.d(TAG, "-----------getPurchaseTime:" + purchase.getPurchaseTime() );
				Log.d(TAG, "-----------getSku:" + purchase.getSku() );
				Log.d(TAG, "-----------getToken:" + purchase.getToken() );
				Log.d(TAG, "-----------getOriginalJson:" + purchase.getOriginalJson() );
				Log.d(TAG, "-----------getSignature:" + purchase.getSignature() );

				{
					// Native code is told of success before consumption starts, so the report
					// neither waits for nor depends on the consume result. A failed consume is
					// only logged by mConsumeFinishedListener.
					callNativePurchaseSucc(purchase.getOriginalJson(),purchase.getSignature(),purchase.getOrderId());

					try {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} catch (Exception e) {
						Log.d("Error", "buy only once item, then consume it, but error ocurred. e="+e.toString());
					}
				}

				// Revenue is mPrice from the most recent requestPayforProduct, a string such as
				// "19.99", and the currency is always USD.
				Map<String, Object> eventValue = new HashMap<>();
				eventValue.put("af_revenue", mPrice);
				eventValue.put("af_content_type", "category_a");
				eventValue.put("af_currency", "USD");

				AppsFlyerLib.getInstance().trackEvent(m_context, "af_purchase", eventValue );
			}
		}
	};
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result)
				{

					Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

					if (!result.isSuccess()) {
						complain("Error while consuming: " + result);
					}
				}
			};

	/**
	 * Runs once after setup succeeds. Each purchase still owned is consumed and then sent down the
	 * same native success path and AppsFlyer event as a new purchase.
	 */
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener
			= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Consume every owned purchase and report it to the game
			for (final Purchase p : inventory.getAllPurchases())
			{
				Log.d(TAG, "Restore purchase." + p.getSku());
				Log.d(TAG, "-----------------------------------------------" );
				Log.d(TAG, "-----------getOriginalJson:" + p.getOriginalJson() );
				Log.d(TAG, "-----------getOrderId:" + p.getOrderId() );
				Log.d(TAG, "-----------getPackageName:" + p.getPackageName() );
				Log.d(TAG, "-----------getPurchaseState:" + p.getPurchaseState() );
				Log.d(TAG, "-----------getDeveloperPayload:" + p.getDeveloperPayload() );
				Log.d(TAG, "-----------getPurchaseTime:" + p.getPurchaseTime() );
				Log.d(TAG, "-----------getSku:" + p.getSku() );
				Log.d(TAG, "-----------getToken:" + p.getToken() );
				Log.d(TAG, "-----------getOriginalJson:" + p.getOriginalJson() );
				Log.d(TAG, "-----------getSignature:" + p.getSignature() );
				{
					try {
						mHelper.consumeAsync(p, mConsumeFinishedListener);
					} catch (Exception e) {
						Log.d("Error", "buy only once item, then consume it, but error ocurred. e="+e.toString());
					}
					// Here consumption is started before the report, but because consumeAsync only
					// starts the work, the report does not wait for it to finish.
					callNativePurchaseSucc(p.getOriginalJson(),p.getSignature(),p.getOrderId());
				}

				Map<String, Object> eventValue = new HashMap<>();
				eventValue.put("af_revenue", mPrice);
				eventValue.put("af_content_type", "category_a");
				eventValue.put("af_currency", "USD");

				AppsFlyerLib.getInstance().trackEvent(m_context, "af_purchase", eventValue );
			}
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

    /**
     * Returns quietly when no helper exists, that is, before startListen or after destroy.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) {
            return;
        }
        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Does the same forwarding without the null check, so call it only while mHelper exists,
     * between startListen and destroy.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
