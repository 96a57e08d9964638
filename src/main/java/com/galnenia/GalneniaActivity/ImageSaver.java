/*
 * Copies a cached PNG into the shared image collection and reports the outcome to Unity. run reads
 * images/SaveImage.png from the app cache directory into memory, inserts a MediaStore entry marked
 * pending under the name given to setFileName, writes the bytes through a file descriptor, then
 * clears the pending flag. Each failure path sends FAILED to the Main Camera object's
 * CallbackSaveImage method and stops; SUCCESS is sent only after the final update. setFileName
 * must be called before run, since the display name is taken from it.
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
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageSaver implements Runnable{
    String fileName;
    byte[] imageBytes;
    public void sendResultToUnity(boolean isSuccess) {
        UnityPlayer.UnitySendMessage("Main Camera", "CallbackSaveImage",
                isSuccess ? "SUCCESS" : "FAILED");
    }
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    public void run()
    {
        //読み込み用byte[]の大きさ確認

        File file = new File(GalneniaUnityPlayerNativeActivity.GetContext().getCacheDir() + "/images", "SaveImage.png");

        // The buffer size comes from the file length. A missing or unreadable file sends FAILED,
        // and nothing is written to MediaStore.
        imageBytes = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            //byte[]読み込み
            fis.read(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEBUG", e.getClass().getName() + " " + e.getMessage());
            sendResultToUnity(false);
            return;
        }

        //ContentProviderに必要な情報を保存
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // IS_PENDING 1 keeps the entry hidden from other apps until the write finishes and the
        // flag is cleared below.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        //ファイル作成・書き込み＋uriの取得
        Uri uri;
        ContentResolver resolver = GalneniaUnityPlayerNativeActivity.GetContext().getContentResolver();
        // A null uri means no row was created, so there is nothing to delete before reporting
        // failure.
        uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            sendResultToUnity(false);
            return;
        }
        boolean isWritten = true;
        // Mode "w" opens the new entry for writing; the descriptor and the stream are both closed
        // by try-with-resources before the pending flag changes.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null)) {
            FileDescriptor fd;
            fd = pfd.getFileDescriptor();

            try (FileOutputStream fos = new FileOutputStream(fd)) {
                fos.write(imageBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("DEBUG", e.getClass().getName() + " " + e.getMessage());
            isWritten = false;
            // The unfinished entry is removed, not published.
            resolver.delete(uri, null, null);
            sendResultToUnity(false);
        }

        //書き込み中フラグを解除
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Skipped after a failed write, because that row is already deleted and FAILED already
        // sent.
        if (isWritten) {
            resolver.update(uri, values, null, null);
            sendResultToUnity(true);
        }
    }
}
