// Stand-in for Android's MediaStore provider (authority "media"), used by the tests and the start.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps video and image rows in an in-memory SQLite database, one table per kind, shared by the
 * volumes "external" and "external_primary". URIs: content://media/VOLUME/(video|images)/media[/ID].
 * Each row's bytes are a file in the app's cache dir, reached through openFile. As on a device,
 * queries leave out rows whose is_pending is not 0, and an insert refuses a MIME type outside its
 * collection's kind (video/ or image/).
 */
public class MediaStoreStub extends ContentProvider {

    private static final String[] KINDS = {"video", "images"};

    private SQLiteDatabase db;
    private File dir;

    /** Registers a new, empty provider for authority "media" with Robolectric. */
    public static MediaStoreStub register() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dir = new File(context.getCacheDir(), "mediastore");
        dir.mkdirs();
        // The database has no name, so it lives only in memory and each registered provider starts
        // empty; its tables hold only these five columns, so values or projections naming other
        // MediaStore columns (such as _size or date_added) throw an SQLException here, where
        // Android's provider has and fills those columns.
        db = new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String kind : KINDS) {
                    d.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " _display_name TEXT, relative_path TEXT, mime_type TEXT,"
                            + " is_pending INTEGER NOT NULL DEFAULT 0)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table of a collection or item URI. */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        // Only the volumes external and external_primary are known; internal and other named
        // volumes, which Android's MediaStore serves, throw IllegalArgumentException here.
        if ((s.size() == 3 || s.size() == 4)
                && (s.get(0).equals(MediaStore.VOLUME_EXTERNAL) || s.get(0).equals(MediaStore.VOLUME_EXTERNAL_PRIMARY))
                && (s.get(1).equals(KINDS[0]) || s.get(1).equals(KINDS[1]))
                && s.get(2).equals("media")) {
            return s.get(1);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The selection, narrowed to the item's _id for an item URI; args(...) gives its values. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    /** The selection's values, behind the item's _id for an item URI. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private static void normalize(ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (path != null && !path.endsWith("/")) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/");
        }
    }

    private File file(String table, long id) {
        return new File(dir, table + "_" + id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String w = where(uri, selection);
        w = w == null ? "is_pending = 0" : "is_pending = 0 AND (" + w + ")";
        Cursor c = db.query(table(uri), projection, w, args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() < 4) {
            return null;
        }
        try (Cursor c = db.query(table(uri), new String[] {"mime_type"}, where(uri, null), args(uri, null), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (uri.getPathSegments().size() != 3) {
            throw new IllegalArgumentException("Insert into an item URI " + uri);
        }
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        if (mime != null && !mime.startsWith(table.equals("video") ? "video/" : "image/")) {
            throw new IllegalArgumentException("MIME type " + mime + " cannot be inserted into " + uri);
        }
        values = new ContentValues(values);
        normalize(values);
        // No notifyChange follows insert, update or delete, so observers that query registered
        // never hear of changes, unlike on a device.
        long id = db.insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        values = new ContentValues(values);
        normalize(values);
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String w = where(uri, selection);
        String[] a = args(uri, selectionArgs);
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[] {"_id"}, w, a, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        for (long id : ids) {
            file(table, id).delete();
        }
        return db.delete(table, w, a);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String table = table(uri);
        if (uri.getPathSegments().size() != 4) {
            throw new FileNotFoundException("Not an item: " + uri);
        }
        long id = ContentUris.parseId(uri);
        try (Cursor c = db.query(table, new String[] {"_id"}, where(uri, null), args(uri, null), null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No row for " + uri);
            }
        }
        return ParcelFileDescriptor.open(file(table, id), ParcelFileDescriptor.parseMode(mode));
    }
}
