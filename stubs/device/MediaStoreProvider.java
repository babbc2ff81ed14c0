// Stand-in for a device's media store, registered by tests and runs for the authority "media" with
// Robolectric.setupContentProvider (a device has its own, so the manifest names none). Rows live in
// memory; each image row's file is named by its "_data" column.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> mRows = new HashMap<Long, ContentValues>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            pictures.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(pictures, id + ".jpg").getPath());
        }
        row.put(MediaStore.MediaColumns._ID, id);
        mRows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Finds rows only by the id ending the uri and ignores selection, its arguments and sort
     * order, which the real media store applies.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        String[] columns = projection == null ? row.keySet().toArray(new String[0]) : projection;
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = row.get(columns[i]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Drops only the row and leaves its file on disk, whereas the real media store also
        // deletes the file.
        return mRows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    /**
     * Always null here; the real media store reports each row's MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException("No row for " + uri);
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), values));
        return out;
    }
}
