/*
 * Rescales an image stored in the app's external files directory and writes the result back there
 * as PNG. Both paths are relative to that directory. Failures are printed and swallowed, so the
 * caller gets no signal.
 */
package com.bradaza.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renroto.goosebumps.GameApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ResourcesUtils 
{
	public static void resizeImageOnDeviceStorage(String a_input, String a_output, float a_scale)
	{
		Log.w("Garfield JAVA", "resize image on device storage : (" + a_input + ") -> (" + a_output + ") || scale = " + a_scale);
		
		try {
			File inputFile = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), a_input);
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(inputFile));			
			// decodeStream returns null for data it cannot decode; the getWidth call below then
			// throws into the outer catch.
			Bitmap curBitmap=BitmapFactory.decodeStream(is);            
			is.close();
			// Each side is multiplied by a_scale and truncated, so 201x100 at 0.5 becomes 100x50.
			// Filtering is off, which gives nearest-neighbour sampling.
			Bitmap outbitmap = Bitmap.createScaledBitmap(curBitmap, (int)(curBitmap.getWidth() * a_scale), (int)(curBitmap.getHeight() * a_scale), false);
			
			if ( outbitmap == null )
			{
				Log.e("Garfield JAVA", "[ResourcesUtils.resizeImageOnDeviceStorage] Resized bitmap is NULL");
			}
			
			final File file = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), a_output);

			// Write into the resized image file
			FileOutputStream fOut;
			try {
				fOut = new FileOutputStream(file);
			    // PNG is lossless, so the quality value 90 has no effect.
			    outbitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
			    fOut.close();
			} catch (Exception e) {
			        e.printStackTrace();
			}
			
		} catch (Exception e) {
		        e.printStackTrace();
		}		
	}
}
