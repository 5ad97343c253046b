/*
 * Content provider that maps every URI to the single file newImage.jpg in this app's files
 * directory. Whoever is handed CONTENT_URI can open a descriptor to that file and write to it. It
 * has no table, so query, insert, delete and update do nothing.
 */
package jp.co.lorrivia.cocol.app.writemessage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets a camera app write its photo to newImage.jpg in this app's files dir, where
 * WriteMessageActivity reads it.
 */
public class ImageFileContentProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.lorrivia.cocol.app.imagefile";
    public static final String FILE_NAME = "newImage.jpg";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + FILE_NAME);

    @Override
    public boolean onCreate() {
        // Nothing needs to be set up, so the provider reports itself ready.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode arguments are ignored, so every open reaches the same file.
        File file = new File(getContext().getFilesDir(), FILE_NAME);
        // Whatever mode is requested, each open creates the file if it is missing and truncates it
        // to zero length, opening it for both reading and writing.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG, matching the file name.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows exist behind this provider, so every query returns null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
