/*
 * Downloads an image from a URL on a background thread, decodes it to a bitmap and, back on the UI
 * thread, saves it as a PNG in the Resources folder under the device storage path. The file is
 * named from the user id and the requested size. When the task was built with callDelegate set,
 * success or failure is passed to FacebookInterface, which forwards it to native code.
 */
package com.bradaza.lib.android.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bradaza.tools.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
{
    private int mWidth;
    private int mHeight;
    private boolean mCallDelegate;
    private String mUserId;

    public DownloadImageTask(String userId, int width, int height, boolean callDelegate)
    {
        mUserId = userId;
        mWidth = width;
        mHeight = height;
        mCallDelegate = callDelegate;
    }

    /**
     * Reports the outcome only when the creator asked for a callback; with callDelegate false, a
     * failure and a success look the same to the caller.
     */
    private void sendResult(boolean success)
    {
        if(mCallDelegate == true)
        {
            FacebookInterface.facebookProfilePictureDidFinishDownloading(mUserId, success);
        }
    }

    /**
     * Runs off the UI thread and reads only urls[0]. Any exception gives a null bitmap, which
     * onPostExecute reports as a failure.
     */
    protected Bitmap doInBackground(String... urls)
    {
        Bitmap image = null;
        String downloadUrl = urls[0];

        try
        {
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            image = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch(Exception e)
        {
            image = null;
        }

        return image;
    }
    
    /**
     * Runs on the UI thread with the bitmap from doInBackground, and a null result skips the file
     * write. Width and height only build the file name and never resize the image: user 42 at 100
     * by 100 is saved as 42_100x100 whatever size the server sent.
     */
    protected void onPostExecute(Bitmap result)
    {
        if (result == null)
        {
            sendResult(false);
            return;
        }

        String fileName = mUserId +  "_" + Integer.toString(mWidth) + "x" + Integer.toString(mHeight);
        File file = new File(Device.getStoragePath() + "/Resources/" + fileName);
         
        try
        {
            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the encoder ignores the quality value 100.
            result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        }
        catch(Exception e)
        {
            sendResult(false);
            return;
        }

        sendResult(true);
    }
}
