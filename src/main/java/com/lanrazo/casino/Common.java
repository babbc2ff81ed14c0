/*
 * Gives the game's native side static access to device, network, audio and photo-library services
 * through one Context stored by init. init must run first, because every method except getLocale,
 * getHardwareName, getDeviceVersionName and getDeviceName reads m_context or m_audioManager. The
 * volume calls act on the music stream. saveToPhotosAlbum adds an image to the media store and
 * reports success or failure to native code through callNativeSaveToPhotosAlbumFinished, which
 * runs the callback on the GL thread.
 */
package com.lanrazo.casino;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.FileNotFoundException;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Common
{
    static Context      m_context  = null;
    static AudioManager m_audioManager = null;
    
    public static void init(Context context)
    {
    	m_context = context;
    	m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * Joins the language and country codes with an underscore, as in "en_US"; a locale with no
     * country yields "en_".
     */
    public static String getLocale()
    {  
    	String language = Locale.getDefault().getLanguage();
    	String country = Locale.getDefault().getCountry();
    	
        return language + "_" + country;
    }
    
	public static String getHardwareName() 
	{
		return "android";
	}
	
	public static String getDeviceVersionName()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		return manufacturer + " " + model;
	}
	
	/**
	 * Needs the READ_PHONE_STATE permission, and returns whatever TelephonyManager reports as the
	 * device ID.
	 */
	public static String getDeviceIdentifier() 
	{
		TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	/**
	 * Checks only local connectivity, not any server. It returns true when Wi-Fi is connected;
	 * otherwise it returns true only if a mobile network exists and is connected. The null check
	 * covers devices with no mobile network info.
	 */
	public static boolean testServerReachability() 
	{
		ConnectivityManager connManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(!wifi.isConnected())
		{
			NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobile == null || !mobile.isConnected())
			{
				return false;
			}
		}

		return true;
	}
	
	public static void jumpToURL(String url)
	{
		// ACTION_VIEW lets the system pick an app that handles the URL, such as a browser.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		m_context.startActivity(intent);
	}
	
	public static void vibrate()
	{
		Vibrator vibrator = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
				
		// The duration is in milliseconds, and the app needs the VIBRATE permission.
		vibrator.vibrate(500);		
	}
	
	public static int getVolume() 
	{
        // Values run from 0 to getMaxVolume(), which differs between devices, so callers scale
        // against it.
        return m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
	
    public static int getMaxVolume() 
    {
        return m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    
    public static void setVolume(int volume) 
    {
        // Flag 0 changes the level without showing the system volume UI or playing a sound; volume
        // is expected to lie in the range 0 to getMaxVolume().
        m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
    
    public static void setMute(boolean mute)
    {
    	m_audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }
    
    /**
     * Implemented in native code and called here only through the runnable below, so it runs on
     * the GL thread.
     */
    private static native void nativeSaveToPhotosAlbumFinished(boolean result);
    
    public static void callNativeSaveToPhotosAlbumFinished(final boolean flag)
    {
    	// The context given to init must implement Cocos2dxHelperListener, or this cast throws
    	// ClassCastException. Posting the runnable keeps the native callback on the GL thread
    	// instead of the caller's thread.
    	Cocos2dxHelper.Cocos2dxHelperListener listener = (Cocos2dxHelper.Cocos2dxHelperListener) m_context;
    	listener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	nativeSaveToPhotosAlbumFinished(flag);
            }
        });
    }
    
    public static void saveToPhotosAlbum(String path) throws FileNotFoundException
    {
        // insertImage copies the file at path into the media store and returns its content URI
        // string, or null on failure; it throws FileNotFoundException when the path cannot be
        // opened.
        String uriString = MediaStore.Images.Media.insertImage(m_context.getContentResolver(), path, "", "");
        if (uriString == null)
        {
        	callNativeSaveToPhotosAlbumFinished(false);
        }
        else
        {
        	// Resolves the new entry's file path so that a second row can point at the same file
        	// with extra metadata.
        	String picPath = getFilePathByContentResolver(m_context, Uri.parse(uriString));
        	if (picPath == null)
        	{
        		callNativeSaveToPhotosAlbumFinished(false);
        	}
        	else
        	{
                ContentResolver contentResolver = m_context.getContentResolver();
                // Records the capture time, the PNG type, zero rotation and the resolved file
                // path; the URI returned by insert is not kept.
                ContentValues values = new ContentValues(4);
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                values.put("_data", picPath);
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                
                callNativeSaveToPhotosAlbumFinished(true);
            }
        }
    }
    
    /**
     * Returns the DATA column, a file path, of the row at uri. It returns null when uri is null or
     * when the query gives anything other than exactly one row. A null cursor throws
     * IllegalArgumentException, which leaves saveToPhotosAlbum without sending any callback.
     */
    private static String getFilePathByContentResolver(Context context, Uri uri) 
    {  
        String filePath = null;  
        
        if (null == uri) 
        {   
            return filePath;  
        }  
        
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);  
        if (c == null) 
        {  
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");  
        }  
        try 
        {   
            if (c.getCount() == 1 && c.moveToFirst()) 
            {  
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));  
            }  
        } 
        finally 
        {   
            // Closing in finally releases the cursor even when the column lookup throws.
            c.close();
        }   
        
        return filePath;  
    }
    
}
