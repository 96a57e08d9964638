/*
 * Tests SaveImageMediaStore, which copies images/SaveImage.png from the cache directory into the
 * media store and reports to Unity with a Main Camera.CallbackSaveImage message. Gallery stands in
 * for the media provider: it records each insert and update and backs each entry with a cache
 * file. Its subclasses fail either when the file is opened or at insert. The @Before step writes
 * the image and launches the activity; each test then registers a gallery under the media
 * authority, starts a save and waits for the callback.
 */
package com.galnenia.GalneniaActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.galnenia.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /** Plays the gallery: keeps each insert and update, and the bytes written to each entry. */
    public static class Gallery extends ContentProvider {
        /**
         * Copies of the values from each insert and update, kept in call order, so the tests can
         * see the pending flag go from 1 to 0.
         */
        final List<ContentValues> changes = new ArrayList<>();

        File entry(Uri uri) {
            return new File(getContext().getCacheDir(), "gallery-" + uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            changes.add(new ContentValues(values));
            // Ids count inserts from 1, so the first insert returns the given URI with 1 appended.
            return ContentUris.withAppendedId(uri, changes.size());
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            changes.add(new ContentValues(values));
            // Reports one row changed whatever the selection.
            return 1;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the caller's mode string into flags, so a write mode such as "w"
            // creates the file.
            return ParcelFileDescriptor.open(entry(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** A gallery that cannot take the image, as when storage is full. */
    public static class FullGallery extends Gallery {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("no space left");
        }
    }

    /** A gallery that gives no entry, as when storage is unavailable. */
    public static class AbsentGallery extends Gallery {
        /**
         * A null from insert leaves the saver with no entry to write to.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    }

    @Before
    public void imageInCache() throws IOException {
        File images = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        // Creates the directory the saver reads from; mkdirs does nothing if the directory already
        // exists.
        images.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(images, "SaveImage.png"))) {
            out.write(PNG);
        }
        Launch.activity(null);
    }

    private static void awaitResult() throws InterruptedException {
        // The callback arrives after the call returns, so this pumps the main looper until any
        // Main Camera message shows up. After five seconds it returns anyway and leaves the next
        // assertion to fail.
        Launch.await(() -> Launch.sentToUnity().stream().anyMatch(m -> m.startsWith("Main Camera.")));
    }

    @Test
    public void saveImageCopiesTheCachedImageIntoTheGallery() throws Exception {
        // Registers the recording gallery under the media authority, so the saver's resolver calls
        // reach it.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        // Returns true once the save has started, and a failure later on still returns true, as
        // the next test shows; the result itself comes only through the Unity message.
        assertTrue(GalneniaUnityPlayerNativeActivity.SaveImageMediaStore("name.png"));
        awaitResult();

        assertTrue(Launch.sentToUnity().contains("Main Camera.CallbackSaveImage(SUCCESS)"));
        assertEquals("name.png", gallery.changes.get(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The first change is the insert, marked pending while the bytes are written; the second
        // is the update that clears that mark.
        assertEquals(1, (int) gallery.changes.get(0).getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(0, (int) gallery.changes.get(1).getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // The entry's file must hold exactly the cached bytes.
        assertArrayEquals(PNG, Files.readAllBytes(gallery.entry(Uri.parse("content://media/1")).toPath()));
    }

    @Test
    public void saveImageThatTheGalleryRefusesFails() throws InterruptedException {
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        assertTrue(GalneniaUnityPlayerNativeActivity.SaveImageMediaStore("name.png"));
        awaitResult();
        assertTrue(Launch.sentToUnity().contains("Main Camera.CallbackSaveImage(FAILED)"));
    }

    @Test
    public void saveImageWithoutTheCachedImageFails() throws InterruptedException {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // With the cached image deleted, the save fails before touching the gallery, which the
        // empty change list confirms.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/SaveImage.png").delete();
        GalneniaUnityPlayerNativeActivity.SaveImageMediaStore("name.png");
        awaitResult();
        assertTrue(Launch.sentToUnity().contains("Main Camera.CallbackSaveImage(FAILED)"));
        assertTrue(gallery.changes.isEmpty());
    }

    @Test
    public void saveImageWithoutAGalleryEntryFails() throws InterruptedException {
        Robolectric.setupContentProvider(AbsentGallery.class, MediaStore.AUTHORITY);
        GalneniaUnityPlayerNativeActivity.SaveImageMediaStore("name.png");
        awaitResult();
        assertTrue(Launch.sentToUnity().contains("Main Camera.CallbackSaveImage(FAILED)"));
    }
}
