/*
 * Links a Cocos2d-x game to Android's camera, gallery and crop activities, and tells native code
 * whether a square photo was saved. init must run first with the hosting Activity, because every
 * launch and the native callback cast the stored context. takePhoto uses request code 1 and
 * choosePhoto uses 2. The host forwards its activity results to handleActivityResult, which sends
 * either image to the crop (code 3). The cropped file is decoded, re-encoded as JPEG into
 * app-private storage, and reported on the GL thread.
 */
package com.lanrazo.casino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class TakePhoto
{
    static final String IMAGE_UNSPECIFIED = "image/*";  
    /**
     * Shared by all methods and null until init, so any earlier call throws NullPointerException.
     */
    static Context m_context  = null;
    public static void callNativeTakePhotoFinished(final boolean flag)
    {
        // The stored context must implement Cocos2dxHelperListener, or this cast throws
        // ClassCastException.
        Cocos2dxHelper.Cocos2dxHelperListener activity = (Cocos2dxHelper.Cocos2dxHelperListener) m_context;
        // Posting moves the native callback off the UI thread that delivers activity results.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeTakePhotoFinished(flag);      
            }
        });    	
    }    
    
	public static void init(Context context)
	{
		m_context = context;
	}
	
	/**
	 * This is the same file takePhoto gives the camera, so request 1 can read it back.
	 */
	public static String getCacheFilePath()
	{
		Log.d( "mark", Environment.getExternalStorageDirectory() + "/temp.jpg");
		return Environment.getExternalStorageDirectory() + "/temp.jpg"; 
	}
	
	public static void takePhoto()
	{
		Intent intent = new Intent(); 
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// With EXTRA_OUTPUT the camera writes the image to this file, so request 1 never reads the
		// result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "temp.jpg")));
		
		((Activity) m_context).startActivityForResult(intent, 1);
    }
	
	public static void choosePhoto()
	{
        Intent intent = new Intent(Intent.ACTION_PICK, null);  
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);  
        
        ((Activity) m_context).startActivityForResult(intent, 2);
    }
	
	public static void startPhotoZoom(Uri uri)  
    {
		// The crop writes here, and request 3 decodes this same file.
		File zoomedFile = new File(Environment.getExternalStorageDirectory(), "temp_zoomed.jpg");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		
		// aspectX aspectY 不是比例 而是相对大小
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		
		// 生成的截屏 的 大小
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		
		// 文件是 output
		// return-data 是 可选值 Bitmap Data 是小的不适合大文件 即使 可能其速度快
		intent.putExtra("output", Uri.fromFile(zoomedFile));
		// The result arrives only through the output file, never as a Bitmap in the Intent.
		intent.putExtra("return-data", false);
		
		((Activity) m_context).startActivityForResult(intent, 3);
    }
	
	// Take care of photo callback here
	// If it's from the camera or the gallery then start the crop
	// If it's from a finished crop then copy the cropped image into
	// the app's private files and notify the native side
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Unrelated request codes return early, so the host can forward every result here.
        if( requestCode != 1 && requestCode != 2 && requestCode != 3 )
        {
        	return;
        }
        
        // A cancel at any of the three steps reports false and ends the flow.
        if( resultCode != Activity.RESULT_OK)
        {
        	Log.d("mark", "Photo resultCode != -1");
        	callNativeTakePhotoFinished(false);
        	return;
        }
		
		// Take photo and pass it to the crop
		if( requestCode == 1 ) {
			Log.d("mark", "takePhoto.PhotoCamera resultCode == OK");
			File picture = new File(getCacheFilePath());
			Uri uri = Uri.fromFile(picture);
			startPhotoZoom(uri);
		}
		// Choose photo and pass it to the crop
		else if(requestCode == 2) {
			// A gallery pick needs data, because its Uri is the crop input.
			if(data != null) 
			{
				Log.d("mark", "takePhoto.PhotoChoose resultCode == OK");
				startPhotoZoom(data.getData());
			}
			else
			{
				callNativeTakePhotoFinished(false);
				Log.d("mark", "takePhoto.PhotoChoose data == null");
			}
		}
		// Crop result
		else if(requestCode == 3) {
			Log.d("mark", "takePhoto.PhotoZoomResult");
			// The crop result still needs a non-null Intent, even though the pixels come from
			// temp_zoomed.jpg.
			if ( null != data ) {
              BitmapFactory.Options op = new BitmapFactory.Options();  
              op.inPreferredConfig = Bitmap.Config.ARGB_8888; 
              Bitmap bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator
						+ "temp_zoomed.jpg", op);
              // If decoding fails, for example because the file is missing or corrupt, this
              // reports false instead of writing an empty file.
              if (bm == null) {
                  callNativeTakePhotoFinished(false);
                  return;
              }
              ByteArrayOutputStream baos = new ByteArrayOutputStream();  
              bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
              byte[] jpegData = baos.toByteArray();
              // MODE_PRIVATE replaces any earlier copy of this file in the app's files directory.
              try (FileOutputStream fos = m_context.openFileOutput("temp_choosed_photo.jpeg", Context.MODE_PRIVATE)) {
				fos.write(jpegData);
				fos.flush();
				fos.close();
				Log.d("mark", "takePhoto.PhotoZoomResult");
            	// True is sent only after the bytes are written.
            	callNativeTakePhotoFinished(true);
              } catch (FileNotFoundException e) {
					callNativeTakePhotoFinished(false);
					e.printStackTrace();
				} catch (IOException e) {
					callNativeTakePhotoFinished(false);
					e.printStackTrace();
				}  
			}
			else
			{
				callNativeTakePhotoFinished(false);
			}
		}
	}
    
    private static native void nativeTakePhotoFinished(boolean flag);
}
