/*
 * Drives AppActivity under Robolectric and checks each helper by what it does to shadowed Android
 * services and what it reports back to the game. Each test gets a fresh, resumed activity from
 * startApp, so helpers already hold that activity's services. Photo and purchase tests play both
 * sides of an activity-for-result exchange: they take the next started intent, check its request
 * code, then hand back the result a camera, gallery, crop screen or store would give. The media
 * tests first register the in-memory media store from device.MediaStoreProvider under the media
 * authority.
 */
package com.lanrazo.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import device.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Kept so a test can drive the activity on through its lifecycle, as the purchase test does
     * when it destroys it.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void startApp() {
        // Sends android.util.Log output to stdout so a failing run shows the helpers' messages;
        // ShadowLog still records every entry for logged() either way.
        ShadowLog.stream = System.out;
        // setup() runs create, start, postCreate, resume and visible, so AppActivity.onCreate has
        // set up every helper before a test body runs.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /** The messages logged under a tag, in order; the tag "cocos2dx" is what the game's native side heard. */
    private static List<String> logged(String tag) {
        // Only the message text is kept, so assertions compare whole strings in logging order.
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> gameHeard() {
        return logged("cocos2dx");
    }

    @Test
    public void startSetsUpBillingAndHandsResultsToTakePhoto() {
        // IabHelper answers setup and the inventory query synchronously, so GooglePlayIAB has
        // already logged the query's success by the time setup() returns.
        assertTrue(logged("GooglePlayIAB").contains("Query inventory was successful."));

        TakePhoto.choosePhoto();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // TakePhoto uses request code 2 for the gallery pick; the crop screen that follows uses 3.
        assertEquals(2, pick.requestCode);
        // The cancelled result passes through AppActivity.onActivityResult to TakePhoto, which
        // must tell the game exactly one failure.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeTakePhotoFinished false"), gameHeard());
    }

    @Test
    public void deviceInfoReportsLocaleHardwareVersionNameAndId() {
        // The default locale is process-wide, so it is restored in finally to keep later tests
        // from running in French.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            // Expected in language_country form, the same text Locale.FRANCE.toString() gives.
            assertEquals("fr_FR", Common.getLocale());
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("android", Common.getHardwareName());
        ShadowBuild.setVersionRelease("15");
        assertEquals("15", Common.getDeviceVersionName());
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Jackpot 7");
        // Manufacturer and model are joined by a single space.
        assertEquals("Acme Jackpot 7", Common.getDeviceName());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", Common.getDeviceIdentifier());
    }

    @Test
    public void networkCheckNeedsWifiOrMobileConnected() {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // Wi-Fi connected with mobile down is enough to pass.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertTrue(Common.testServerReachability());
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        // Mobile connected on its own also passes.
        assertTrue(Common.testServerReachability());
        // With both types disconnected the check fails.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertFalse(Common.testServerReachability());
        // A type with no NetworkInfo at all must count as not connected rather than break the
        // check.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(Common.testServerReachability());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The detailed state and the state always agree with connected; the subtype is 0 and the
        // network is marked available in every case.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void jumpToUrlOpensThePage() {
        // The page must open with ACTION_VIEW and the URL passed through unchanged as the intent's
        // data.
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
        // The shadow's fixed maximum for the music stream, so getMaxVolume must read STREAM_MUSIC.
        assertEquals(ShadowAudioManager.MAX_VOLUME_MUSIC_DTMF, Common.getMaxVolume());
        Common.setMute(true);
        assertTrue(activity.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void locateReportsPlaceOrFailureAndStops() {
        // startLocate registers a listener with the activity's LocationManager; the fixes
        // simulated below reach the helper through it.
        LocationUtility.startLocate();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        Address address = new Address(Locale.FRANCE);
        address.setCountryName("France");
        address.setAdminArea("Bretagne");
        // The shadow geocoder answers every reverse lookup with this one address until it is set
        // again.
        shadowOf(LocationUtility.geocoder).setFromLocation(List.of(address));
        shadowOf(manager).simulateLocation(fix(48.85, 2.35));
        // Runs queued main-looper work so the fix has been delivered and handled before the log is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Longitude comes before latitude, then country and admin area: the fix at latitude 48.85,
        // longitude 2.35 is reported as 2.35 48.85.
        assertEquals(List.of("nativeLocateSucc 2.35 48.85 France Bretagne"), gameHeard());

        // With no address found, the next fix must report nativeLocateFailed; only the last
        // message is checked because the earlier success is still logged.
        shadowOf(LocationUtility.geocoder).setFromLocation(new ArrayList<Address>());
        shadowOf(manager).simulateLocation(fix(0, -30));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nativeLocateFailed", gameHeard().get(gameHeard().size() - 1));

        // stopLocate must unregister the listener, leaving the LocationManager with none.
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
        // The gallery answers OK with the chosen image's content uri as data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // A successful pick must be followed by the system crop action on that same uri.
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picture, crop.intent.getData());
        cropReturnsAPicture(crop);

        // A second pick that returns OK but carries no intent counts as failure, logged after the
        // first run's success.
        TakePhoto.choosePhoto();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("nativeTakePhotoFinished true", "nativeTakePhotoFinished false"), gameHeard());
    }

    /**
     * Acts as the crop screen: checks request code 3, leaves a 64-pixel JPEG where the crop output
     * is expected, returns OK, then checks the picture was copied to the app's private file
     * temp_choosed_photo.jpeg.
     */
    private void cropReturnsAPicture(IntentForResult crop) throws IOException {
        assertEquals(3, crop.requestCode);
        writeJpeg(new File(Environment.getExternalStorageDirectory(), "temp_zoomed.jpg"));
        // An empty intent suffices because the cropped image is read from the file, not from the
        // returned data.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Bitmap kept = BitmapFactory.decodeFile(activity.getFileStreamPath("temp_choosed_photo.jpeg").getPath());
        assertEquals(64, kept.getWidth());
    }

    /**
     * Writes a solid red 64 by 64 JPEG at quality 90; callers later check only the decoded width,
     * which JPEG keeps exactly.
     */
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
        // 10001 is the request code GooglePlayIAB passes to launchPurchaseFlow, and IabHelper only
        // takes a result bearing that same code.
        assertEquals(10001, buy.requestCode);
        // Cancelling clears IabHelper's pending listener; without that, the second launch below
        // would throw IabAsyncInProgressException.
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);

        GooglePlayIAB.requestPayforProduct("coins_100", "99");
        buy = shadowOf(activity).getNextStartedActivityForResult();
        // Well-formed purchase JSON with a signature that verifyPurchase rejects, so IabHelper
        // reports verification failed and the game must hear a plain failure.
        Intent signed = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, signed);
        assertEquals(List.of("nativePurchaseFailed", "nativePurchaseFailed"), gameHeard());

        // Once destroyed, GooglePlayIAB.destroy has run, and a new purchase request must start no
        // activity.
        controller.pause().stop().destroy();
        GooglePlayIAB.requestPayforProduct("coins_100", "99");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** One second of a 441 Hz tone at 44100 Hz. */
    private static short[] tone() {
        short[] samples = new short[AudioUtility.SAMPLE_RATE];
        for (int i = 0; i < samples.length; i++) {
            // Amplitude 8000 out of a 32768 full scale; 44100 / 441 = 100, so each cycle is
            // exactly 100 samples and the second holds 441 whole cycles.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 441 * i / AudioUtility.SAMPLE_RATE));
        }
        return samples;
    }

    @Test
    public void voiceRecordingWritesTheMicrophoneSamples() throws Exception {
        final short[] tone = tone();
        final int[] given = {0};
        // Feeds the recorder from tone and counts what it has handed out; once tone is used up
        // every read returns 0 samples, and given is locked because the recorder reads from its
        // own thread.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                synchronized (given) {
                    // The smaller of the request and what is left: asking for 1024 with 300 left
                    // copies 300.
                    int count = Math.min(size, tone.length - given[0]);
                    System.arraycopy(tone, given[0], buffer, offset, count);
                    given[0] += count;
                    return count;
                }
            }
        });
        File file = new File(activity.getCacheDir(), "voice.pcm");
        // startRecord must return true at once and keep reading in the background while the test
        // goes on.
        assertTrue(AudioUtility.startRecord(file.getPath()));
        // Recording is ended only after the whole second has been read, so the file should hold
        // every sample.
        waitFor(() -> { synchronized (given) { return given[0] == tone.length; } });
        AudioUtility.endRecord();
        // Two bytes per 16-bit sample: 44100 samples make an 88200-byte file, and waiting for that
        // length gives the writer time to finish.
        waitFor(() -> file.length() == 2L * tone.length);

        // DataInputStream reads big-endian shorts, so the recording must be written big-endian,
        // sample for sample.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (short sample : tone) {
                assertEquals(sample, in.readShort());
            }
        }
        // Expects the tone's peak relative to full scale, 20 times log10 of 8000/32768, about
        // -12.25 dB, within 0.01.
        assertEquals(20 * Math.log10(8000 / 32768.0), AudioUtility.getLowPassResults(), 0.01);
    }

    /**
     * Polls every 10 ms for at most 500 tries, about five seconds, then asserts once more so a
     * timeout fails instead of passing silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void mp3EncodingGivesFramesAt128Kbps() {
        short[] tone = tone();
        // Sized to LAME's usual worst-case bound of 1.25 bytes per sample plus 7200: 55125 + 7200
        // = 62325 bytes for one second.
        byte[] buffer = new byte[7200 + tone.length * 5 / 4];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        LameUtility.init(AudioUtility.SAMPLE_RATE, AudioUtility.NUM_CHANNELS, AudioUtility.SAMPLE_RATE,
                AudioUtility.BITRATE, AudioUtility.QUALITY);
        // encode and flush each return how many bytes they wrote, and only that many are copied;
        // flush emits the frames still held by the encoder.
        mp3.write(buffer, 0, LameUtility.encode(tone, tone, tone.length, buffer));
        mp3.write(buffer, 0, LameUtility.flush(buffer));
        LameUtility.close();

        byte[] bytes = mp3.toByteArray();
        // An MP3 frame opens with 11 set sync bits: 0xFF, then the top three bits of the next
        // byte.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xE0, bytes[1] & 0xE0);
        // At 128 kbit/s one second is 128000 / 8 = 16000 bytes; the 2000-byte tolerance covers
        // frame padding and flushed frames.
        assertEquals(16000, bytes.length, 2000);
    }

    /**
     * Fails the test when no row has that id, since the media store then returns an empty cursor.
     */
    private ContentValues mediaRow(long id) {
        try (Cursor row = activity.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(row, values);
            return values;
        }
    }

    @Test
    public void pictureIsSavedToThePhotoAlbum() throws IOException {
        // A fresh provider per test, so row ids restart at 1 and the rows below are the ones this
        // save made.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File picture = new File(activity.getCacheDir(), "win.jpg");
        writeJpeg(picture);
        Common.saveToPhotosAlbum(picture.getPath());

        // Row 1 must point at a readable copy of the 64-pixel picture, and row 2 must describe
        // that same file as image/png with orientation 0.
        String stored = mediaRow(1).getAsString(MediaStore.MediaColumns.DATA);
        assertEquals(64, BitmapFactory.decodeFile(stored).getWidth());
        ContentValues marked = mediaRow(2);
        assertEquals("image/png", marked.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("0", marked.getAsString(MediaStore.Images.ImageColumns.ORIENTATION));
        assertEquals(stored, marked.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(List.of("nativeSaveToPhotosAlbumFinished true"), gameHeard());
    }

    @Test
    public void cameraPhotoIsCroppedAndKept() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // takePhoto must first create a media row whose file is TakePhoto's cache path and hand
        // its uri to the camera as EXTRA_OUTPUT.
        TakePhoto.takePhoto();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(TakePhoto.getCacheFilePath(),
                mediaRow(ContentUris.parseId(output)).getAsString(MediaStore.MediaColumns.DATA));
        // Acting as the camera, the test writes the picture to that path and returns OK with no
        // data, so TakePhoto must find it by path.
        writeJpeg(new File(TakePhoto.getCacheFilePath()));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop works on a file uri of the cache path, not the content uri given to the camera.
        assertEquals(Uri.fromFile(new File(TakePhoto.getCacheFilePath())), crop.intent.getData());
        cropReturnsAPicture(crop);

        // A cancelled camera run reports failure after the first run's success.
        TakePhoto.takePhoto();
        camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeTakePhotoFinished true", "nativeTakePhotoFinished false"), gameHeard());
    }
}
