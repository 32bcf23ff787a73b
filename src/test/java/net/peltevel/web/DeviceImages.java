/*
 * Serves MediaStore.AUTHORITY from an in-memory SQLite table of images, so the app's image queries
 * and file opens reach the pictures a test adds. install registers the provider and must run
 * before add, because add inserts through the content resolver, which reaches insert here. A query
 * whose URI ends in an id returns that one row; other queries pass their selection and sort order
 * straight to SQLite. openFile looks up the row's _data path and opens that file read-only, so
 * readers get the real JPEG bytes.
 */
package net.peltevel.web;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The device's media store ("media" provider) as a test fills it: image rows kept in a database,
 * each image opened from the file its _data names (thumbnails are decoded from it).
 */
public class DeviceImages extends ContentProvider {
    /**
     * Set in onCreate; the database lives in memory only, for the provider's lifetime.
     */
    private SQLiteDatabase db;

    /** Registers the media store of the test's device. */
    public static DeviceImages install() {
        return Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
    }

    /** Writes a JPEG picture of that colour into dir and adds it to the media store as the newest. */
    public static Uri add(android.content.Context context, File dir, String name, int color, long dateAdded) throws Exception {
        // A 64 × 48 px image in one colour, saved as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // Tests pass increasing dateAdded values and expect the picker to list higher values
        // first.
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The returned URI ends with the new row id, which query and openFile parse back.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table images(_id integer primary key autoincrement, _data text, date_added integer, mime_type text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Item URIs ignore the caller's selection and sort order and match on _id alone.
        if (isItem(uri)) {
            return db.query("images", projection, "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        }
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id SQLite assigns is appended to the collection URI, giving the item's URI.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports image/jpeg, the only type add writes.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("images", new String[]{"_data"}, "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            // An id with no row is reported as FileNotFoundException, the exception openFile
            // declares for a missing file.
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, selection, args);
    }

    private static boolean isItem(Uri uri) {
        // parseId throws NumberFormatException when the last path segment is not a number, as in
        // the media collection URI, so such URIs are treated as collections.
        try {
            ContentUris.parseId(uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
