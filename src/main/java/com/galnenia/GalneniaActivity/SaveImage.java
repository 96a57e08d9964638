/*
 * Copies a PNG from the app cache into the shared Images collection through MediaStore, then
 * reports the outcome to Unity. SetData() must come before run() so the new entry gets its display
 * name. run() reads images/SaveImage.png under the cache directory, inserts a pending entry,
 * writes the bytes into it and then clears the pending flag. Each handled failure sends FAILED,
 * and a completed save sends SUCCESS to CallbackSaveImage on the "Main Camera" object.
 */
package com.galnenia.GalneniaActivity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveImage implements Runnable
{
    /**
     * This is used only as the entry's display name; the source file in the cache is always
     * SaveImage.png.
     */
    String _fileName;
    byte[] _data;

    public void SetData(String fileName)
    {
        this._fileName = fileName;
    }

    /**
     * The receiving Unity method tells the outcomes apart only by the literal strings SUCCESS and
     * FAILED.
     */
    public void ReturnResult(boolean success)
    {
        if (success)
        {
            UnityPlayer.UnitySendMessage("Main Camera", "CallbackSaveImage", "SUCCESS");
        }
        else
        {
            UnityPlayer.UnitySendMessage("Main Camera", "CallbackSaveImage", "FAILED");
        }
    }

    @Override
    public void run()
    {
        File file = new File(GalneniaUnityPlayerNativeActivity.GetContext().getCacheDir() + "/images",  "SaveImage.png");

        // The buffer is sized from the file length; a missing or unreadable file returns FAILED
        // before anything is inserted.
        _data = new byte[(int) file.length()];
        try {
            try (FileInputStream fis  = new FileInputStream(file)) {
                fis.read(_data, 0, _data.length);
            } catch (Exception e) {
                // Rethrows so that the outer handler does the logging and the FAILED reply for
                // every read error.
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEBUG", e.getClass().getName() + " " + e.getMessage());
            ReturnResult(false);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, _fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // A pending entry stays hidden from other apps while its bytes are written; the flag is
        // cleared only after the write succeeds.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = GalneniaUnityPlayerNativeActivity.GetContext().getContentResolver();

        Uri uriSavedImage = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uriSavedImage == null) {
            ReturnResult(false);
            return;
        }

        // Both the descriptor and the stream opened on the new entry are closed by
        // try-with-resources, even when the write fails.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uriSavedImage, "w", null);
             FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
            fos.write(_data);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("DEBUG", e.getClass().getName() + " " + e.getMessage());
            ReturnResult(false);
            return;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Setting IS_PENDING back to 0 publishes the finished image.
        resolver.update(uriSavedImage, values, null, null);

        ReturnResult(true);
    }
}
