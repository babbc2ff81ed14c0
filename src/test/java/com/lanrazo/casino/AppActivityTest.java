package com.lanrazo.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void startApp() {
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /** What the game's native side heard, in order. */
    private static List<String> gameHeard() {
        List<String> heard = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dx")) {
            heard.add(item.msg);
        }
        return heard;
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void startSetsUpBillingAndHandsResultsToTakePhoto() {
        assertTrue(logged("GooglePlayIAB", "Query inventory was successful."));

        TakePhoto.choosePhoto();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeTakePhotoFinished false"), gameHeard());
    }
    @Test
    public void deviceInfoReportsLocaleHardwareVersionNameAndId() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr_FR", Common.getLocale());
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("android", Common.getHardwareName());
        ShadowBuild.setVersionRelease("15");
        assertEquals("15", Common.getDeviceVersionName());
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Jackpot 7");
        assertEquals("Acme Jackpot 7", Common.getDeviceName());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", Common.getDeviceIdentifier());
    }

    @Test
    public void networkCheckNeedsWifiOrMobileConnected() {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertTrue(Common.testServerReachability());
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(Common.testServerReachability());
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertFalse(Common.testServerReachability());
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void jumpToUrlOpensThePage() {
        Common.jumpToURL("https://example.com/promo");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/promo"), view.getData());
    }

    @Test
    public void vibrateRunsHalfASecond() {
        Common.vibrate();
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void musicVolumeIsSetReadAndMuted() {
        Common.setVolume(7);
        assertEquals(7, Common.getVolume());
        assertEquals(ShadowAudioManager.MAX_VOLUME_MUSIC_DTMF, Common.getMaxVolume());
        Common.setMute(true);
        assertTrue(activity.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void locateReportsPlaceOrFailureAndStops() {
        LocationUtility.startLocate();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        Address address = new Address(Locale.FRANCE);
        address.setCountryName("France");
        address.setAdminArea("Bretagne");
        shadowOf(LocationUtility.geocoder).setFromLocation(List.of(address));
        shadowOf(manager).simulateLocation(fix(48.85, 2.35));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("nativeLocateSucc 2.35 48.85 France Bretagne"), gameHeard());

        shadowOf(LocationUtility.geocoder).setFromLocation(new ArrayList<Address>());
        shadowOf(manager).simulateLocation(fix(0, -30));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nativeLocateFailed", gameHeard().get(gameHeard().size() - 1));

        LocationUtility.stopLocate();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void galleryPhotoIsCroppedAndKept() throws IOException {
        TakePhoto.choosePhoto();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Uri picture = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picture, crop.intent.getData());
        cropReturnsAPicture(crop);

        TakePhoto.choosePhoto();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("nativeTakePhotoFinished true", "nativeTakePhotoFinished false"), gameHeard());
    }

    private void cropReturnsAPicture(IntentForResult crop) throws IOException {
        assertEquals(3, crop.requestCode);
        writeJpeg(new File(Environment.getExternalStorageDirectory(), "temp_zoomed.jpg"));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Bitmap kept = BitmapFactory.decodeFile(activity.getFileStreamPath("temp_choosed_photo.jpeg").getPath());
        assertEquals(64, kept.getWidth());
    }

    private static void writeJpeg(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void purchaseThatIsCancelledOrNotVerifiedFails() {
        GooglePlayIAB.requestPayforProduct("coins_100", "99");
        IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, buy.requestCode);
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);

        GooglePlayIAB.requestPayforProduct("coins_100", "99");
        buy = shadowOf(activity).getNextStartedActivityForResult();
        Intent signed = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, signed);
        assertEquals(List.of("nativePurchaseFailed", "nativePurchaseFailed"), gameHeard());

        controller.pause().stop().destroy();
        GooglePlayIAB.requestPayforProduct("coins_100", "99");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
