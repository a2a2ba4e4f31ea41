/*
 * Serves four SQLite tables (user, user_device, notify, device) and a read-only photo cache
 * through the Android content provider interface. Every call first classifies its URI with the
 * shared static sUriMatcher. getTable and getDefaultProjection turn that match code into a table
 * name and an allowed-column map. query, insert, update and delete then run against the database
 * from the helper obtained in onCreate. Collection URIs pass the caller's selection straight
 * through, while item URIs prepend an _id test built from the second path segment. Photo URIs
 * never touch the database: openFile and openAssetFile map a segment to a file in the photo cache
 * and open it read only.
 */
package com.talmetro.guardian.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.talmetro.tools.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class GuardianProvider extends ContentProvider {

    /**
     * TAG is used only by the android Log calls in query; every other method logs through LOG with
     * CLASS.
     */
    private static final String TAG = "GiftHelperProvider";
    private static final Class CLASS = GuardianProvider.class;

    /**
     * Assigned in onCreate, which the platform runs before any other provider call; query, insert,
     * update and delete all open their database through it.
     */
    private GuardianDatabaseHelper mDBHelper;

    private static final UriMatcher sUriMatcher;

    /**
     * Match codes returned by sUriMatcher and switched on by every method below, so each value
     * must stay distinct; each table has a collection code and an item code.
     */
    private static final int USER = 1000;
    private static final int USER_ID = 1001;
    private static final int USER_DEVICE = 2000;
    private static final int USER_DEVICE_ID = 2001;
    private static final int NOTIFY = 3000;
    private static final int NOTIFY_ID = 3001;
    private static final int DEVICE = 4000;
    private static final int DEVICE_ID = 4001;
    private static final int PHOTO = 10000;


    /**
     * Each map sends a column name to itself, so it serves only as the list of columns a query on
     * that table may name; query selects one through getDefaultProjection.
     */
    private static HashMap<String, String> sUserColumns;
    private static HashMap<String, String> sUserDeviceColumns;
    private static HashMap<String, String> sNotifyColumns;
    private static HashMap<String, String> sDeviceColumns;

    private static HashMap<String, String> sProjectionMap;

    /**
     * Creates the UriMatcher and the projection maps.
     */
    static {
        // Any URI not added below makes match() return NO_MATCH, which every switch in this class
        // handles in its default case.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "user", USER);

        // "#" matches only a numeric segment, so user/7 gives USER_ID while user/abc matches
        // nothing and reaches the default branches.
        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "user/#", USER_ID);

        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "user_device", USER_DEVICE);


        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "user_device/#", USER_DEVICE_ID);

        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "notify", NOTIFY);

        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "notify/#", NOTIFY_ID);

        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "device", DEVICE);

        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "device/#", DEVICE_ID);


        // "*" matches any single segment, so photo/abc.jpg gives PHOTO with the file name at path
        // segment index 1, which openAssetFileLocal reads.
        sUriMatcher.addURI("com.talmetro.guardian.providers.guardian", "photo/*", PHOTO);


        sUserColumns = new HashMap<String, String>();
        sUserColumns.put("_id", "_id");
        sUserColumns.put("uuid", "uuid");
        sUserColumns.put("token", "token");
        sUserColumns.put("name", "name");
        sUserColumns.put("photo", "photo");
        sUserColumns.put("photo_thumbnail", "photo_thumbnail");
        sUserColumns.put("photo_url", "photo_url");
        sUserColumns.put("update_date", "update_date");
        sUserColumns.put("email", "email");
        sUserColumns.put("phone", "phone");
        sUserColumns.put("is_me", "is_me");

        sUserDeviceColumns = new HashMap<String, String>();
        sUserDeviceColumns.put("_id", "_id");
        sUserDeviceColumns.put("user_uuid",
                "user_uuid");
        sUserDeviceColumns.put("device_uuid",
                "device_uuid");
        sUserDeviceColumns.put("ud_rule",
                "ud_rule");

        sNotifyColumns = new HashMap<String, String>();
        sNotifyColumns.put("_id", "_id");
        sNotifyColumns.put("device_uuid", "device_uuid");
        sNotifyColumns.put("device_name", "device_name");
        sNotifyColumns.put("request_uuid", "request_uuid");
        sNotifyColumns.put("device_photo", "device_photo");
        sNotifyColumns.put("device_photo_thumbnail", "device_photo_thumbnail");
        sNotifyColumns.put("device_photo_url", "device_photo_url");
        sNotifyColumns.put("request_photo_url", "request_photo_url");
        sNotifyColumns.put("request_name", "request_name");
        sNotifyColumns.put("device_owner_name", "device_owner_name");
        sNotifyColumns.put("device_owner_photo_url", "device_owner_photo_url");
        sNotifyColumns.put("type", "type");
        sNotifyColumns.put("is_read", "is_read");
        sNotifyColumns.put("request_accept", "request_accept");
        sNotifyColumns.put("update_time", "update_time");
        sNotifyColumns.put("is_responded", "is_responded");


        sDeviceColumns = new HashMap<String, String>();
        sDeviceColumns.put("_id", "_id");
        sDeviceColumns.put("alarm_sound_type", "alarm_sound_type");
        sDeviceColumns.put("alarm_rssi", "alarm_rssi");
        sDeviceColumns.put("battery_level", "battery_level");
        sDeviceColumns.put("bt_uuid", "bt_uuid");
        sDeviceColumns.put("gps_lat", "gps_lat");
        sDeviceColumns.put("gps_lon", "gps_lon");
        sDeviceColumns.put("name", "name");
        sDeviceColumns.put("notify_level", "notify_level");
        sDeviceColumns.put("photo_url", "photo_url");
        sDeviceColumns.put("pin_code", "pin_code");
        sDeviceColumns.put("status", "status");
        sDeviceColumns.put("type", "type");
        sDeviceColumns.put("update_date", "update_date");
        sDeviceColumns.put("uuid", "uuid");
        sDeviceColumns.put("is_duty", "is_duty");


        sDeviceColumns.put("universal_version", "universal_version");
        sDeviceColumns.put("vendor_number", "vendor_number");
        sDeviceColumns.put("vendor_version", "vendor_version");

    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; each CRUD method asks the helper for a
        // readable or writable database when it runs.
        mDBHelper = GuardianDatabaseHelper.getInstance(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs,
                        String sortOrder) {
        // The builder is set up before the match is checked, so for PHOTO or unknown URIs getTable
        // and getDefaultProjection yield null; those cases return or throw before the builder runs
        // a query.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTable(uri));
        qb.setProjectionMap(getDefaultProjection(uri));
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor c;

        switch (sUriMatcher.match(uri)) {
        case USER:
            c = qb.query(db, projection, selection, selectionArgs, null,
                    null, sortOrder);
            break;
        case USER_ID:
            // For user/7 with selection "name=?" the where clause becomes _id=7 AND (name=?); the
            // id is written into the SQL text, so selectionArgs still bind only the caller's own
            // placeholders.
            String user_id = uri.getPathSegments().get(1);
            Log.d(TAG, "User id =" + user_id);
            c = qb.query(db, projection, "_id" + "=" + user_id
                    + (!TextUtils .isEmpty(selection) ? " AND (" + selection+ ')' : ""), selectionArgs, null, null, sortOrder);
            break;
        case USER_DEVICE:
            c = qb.query(db, projection, selection, selectionArgs, null,
                    null, sortOrder);
            break;
        case USER_DEVICE_ID:
            String user_device_id = uri.getPathSegments().get(1);
            Log.d(TAG, "User id =" + user_device_id);
            c = qb.query(db, projection, "_id" + "=" + user_device_id
                    + (!TextUtils .isEmpty(selection) ? " AND (" + selection+ ')' : ""), selectionArgs, null, null, sortOrder);
            break;

        case NOTIFY:
            c = qb.query(db, projection, selection, selectionArgs, null,
                    null, sortOrder);
            break;
        case NOTIFY_ID:
            String notify_id = uri.getPathSegments().get(1);
            Log.d(TAG, "User id =" + notify_id);
            c = qb.query(db, projection, "_id" + "=" + notify_id
                    + (!TextUtils .isEmpty(selection) ? " AND (" + selection+ ')' : ""), selectionArgs, null, null, sortOrder);
            break;
        case DEVICE:
            c = qb.query(db, projection, selection, selectionArgs, null,
                    null, sortOrder);
            break;
        case DEVICE_ID:
            String device_id = uri.getPathSegments().get(1);
            Log.d(TAG, "User id =" + device_id);
            c = qb.query(db, projection, "_id" + "=" + device_id
                    + (!TextUtils .isEmpty(selection) ? " AND (" + selection+ ')' : ""), selectionArgs, null, null, sortOrder);
            break;
        case PHOTO:
            // Photo URIs have no rows; their data is served by openFile and openAssetFile, and no
            // notification URI is set here.
            return null;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Registers the cursor on the queried URI so that a later notifyChange from insert, update
        // or delete can tell its holder to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Opens the cached photo file named by the last path segment of the URI, read only.
     *
     * @param uri the URI that contains the photo file name.
     * @param mode the requested mode; the file is always opened read only.
     * @return ParcelFileDescriptor, or null if the URI names no cached photo
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Unlike openAssetFile, this path never checks the match code or the mode: any URI's last
        // segment is taken as the photo name.
        LOG.d(CLASS, "openFile Uri =" + uri.toString());

        String photo_filename;

        photo_filename = uri.getLastPathSegment();

        String filePath = getPhotoFilePath(photo_filename);
        LOG.d(CLASS, "filePath == " + filePath);
        // A null path gives a null descriptor; a path whose file does not exist makes
        // ParcelFileDescriptor.open throw FileNotFoundException instead.
        return (filePath != null ? ParcelFileDescriptor.open(new File(
                filePath), ParcelFileDescriptor.MODE_READ_ONLY) : null);
    }


    /**
     * Opens the cached photo for the given URI; a wrapper for
     * {@link #openAssetFileLocal(Uri, String)}.
     *
     * @param uri the photo URI.
     * @param mode currently supports only "r" for read.
     * @return AssetFileDescriptor
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        LOG.d(CLASS, "openAssetFile Uri =" + uri.toString());

        // For non-photo URIs openAssetFileLocal logs and returns null rather than throwing, so
        // callers may get null here.
        return openAssetFileLocal(uri, mode);
    }

    @Override
    public String getType(Uri uri) {

        String result = null;

        // Unknown URIs produce a null type, not an exception as in query, insert, update and
        // delete.
        int result_id = sUriMatcher.match(uri);

        LOG.d(CLASS, "uri =" + uri.toString() + ", getType =" + result_id);

        switch (result_id) {
            case USER:
                result = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.user";
                break;
            case USER_ID:
                result = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.user";
                break;

            case USER_DEVICE:
                result = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.user_device";
                break;
            case USER_DEVICE_ID:
                result = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.user_device";
                break;

            case NOTIFY:
                result = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.notify";
                break;
            case NOTIFY_ID:
                result = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.notify";
                break;
            case DEVICE:
                result = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.device";
                break;
            case DEVICE_ID:
                result = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.device";
                break;

            case PHOTO:
                // Every photo URI is reported as JPEG whatever the cached file holds.
                result = "image/jpeg";
                break;

            default:
                break;

        }

        return result;
    }

    /**
     * Insert content into the database.
     */

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the four collection URIs accept inserts; the returned URI appends the new row ID to
        // the matching CONTENT_URI from GuardianDatabaseHelper.
        Uri result;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowID;

        switch (sUriMatcher.match(uri)) {
            case USER:
                // SQLiteDatabase.insert returns -1 when the row cannot be stored, and that value
                // is appended unchanged, giving a URI ending in /-1.
                rowID = db.insert(getTable(uri), null, initialValues);

                // return a URI to the newly added row.
                result = Uri.parse(GuardianDatabaseHelper.User.CONTENT_URI.toString() + "/"
                        + rowID);
                break;
            case USER_ID:
            case USER_DEVICE_ID:
            case NOTIFY_ID:
            case DEVICE_ID:
                // Item URIs already name a row, so they are rejected; photo URIs fall to the
                // default branch and are rejected too.
                throw new IllegalArgumentException("Unable insert URI " + uri);

            case USER_DEVICE:
                rowID = db.insert(getTable(uri), null, initialValues);

                // return a URI to the newly added row.
                result = Uri.parse(GuardianDatabaseHelper.UserDevice.CONTENT_URI.toString() + "/"
                        + rowID);
                break;

            case NOTIFY:
                rowID = db.insert(getTable(uri), null, initialValues);

                // return a URI to the newly added row.
                result = Uri.parse(GuardianDatabaseHelper.Notify.CONTENT_URI.toString() + "/"
                        + rowID);
                break;
            case DEVICE:
                rowID = db.insert(getTable(uri), null, initialValues);

                // return a URI to the newly added row.
                result = Uri.parse(GuardianDatabaseHelper.Device.CONTENT_URI.toString() + "/"
                        + rowID);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify any observers of the change in the data set.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Returns the row count from SQLiteDatabase.delete; a null where on a collection URI
        // removes every row of that table.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;

        String rowId = null;

        switch (sUriMatcher.match(uri)) {
        case USER:
        case USER_DEVICE:
        case NOTIFY:
        case DEVICE:
            count = db.delete(getTable(uri), where, whereArgs);
            break;

        case USER_ID:
            rowId = uri.getPathSegments().get(1);
            // Same clause building as query: notify/3 with where "is_read=1" deletes where _id=3
            // AND (is_read=1).
            count = db.delete(getTable(uri), "_id" + "=" + rowId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        case USER_DEVICE_ID:
            rowId = uri.getPathSegments().get(1);
            count = db.delete(getTable(uri), "_id" + "=" + rowId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        case NOTIFY_ID:
            rowId = uri.getPathSegments().get(1);
            count = db.delete(getTable(uri), "_id" + "=" + rowId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case DEVICE_ID:
            rowId = uri.getPathSegments().get(1);
            count = db.delete(getTable(uri), "_id" + "=" + rowId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        default:
            // Photo URIs land here, so files in the cache can't be removed through this method.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify any observers of the change in the data set.
        getContext().getContentResolver().notifyChange(uri, null);
        // Return the number of rows impacted by the delete.
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,String[] whereArgs) {
        // Item URIs combine their _id with the caller's where exactly as delete does; photo and
        // unknown URIs throw.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        String rowId = null;

        switch (sUriMatcher.match(uri)) {
            case USER:
            case USER_DEVICE:
            case NOTIFY:
            case DEVICE:
                // A null where updates every row in the table; the count returned is the number of
                // rows changed.
                count = db.update(getTable(uri), values, where, whereArgs);
                break;

            case USER_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(getTable(uri), values, "_id" + "=" + rowId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')': ""), whereArgs);
                break;
            case DEVICE_ID:
                rowId = uri.getPathSegments().get(1);

                // device/5 with where "status=?" updates rows matching _id=5 AND (status=?), with
                // whereArgs binding only the status placeholder.
                count = db.update(getTable(uri), values,
                        "_id" + "=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""), whereArgs);
                break;
            case USER_DEVICE_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(getTable(uri), values, "_id" + "=" + rowId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')': ""), whereArgs);
                break;

            case NOTIFY_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(getTable(uri), values, "_id" + "=" + rowId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')': ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify any observers of the change in the data set.
        getContext().getContentResolver().notifyChange(uri, null);

        // Return the number of rows impacted by the update.
        return count;
    }


    /**
     * Opens the cached photo named by the second path segment of a photo URI.
     * Other URIs are logged and give null.
     *
     * @param uri the photo URI.
     * @param mode currently supports only "r" for read.
     * @return AssetFileDescriptor
     */
    public AssetFileDescriptor openAssetFileLocal(Uri uri, String mode)
            throws FileNotFoundException {

        // Stays null for every URI other than a photo URI, which the default branch only logs.
        AssetFileDescriptor afd = null;

        int uri_id = sUriMatcher.match(uri);
        switch (uri_id) {
        case PHOTO:
        {
            // The mode check comes first, so a request such as "rw" fails with
            // IllegalArgumentException before any file lookup.
            if (!mode.equals("r")) {
                throw new IllegalArgumentException("Photo retrieved can only be read.");
            }

            String path = uri.getPathSegments().get(1);

            LOG.d(CLASS, "path == " + path);

            afd = openDisplayPhotoForRead(path);
            break;
        }

        default:
            LOG.e(CLASS, "unknown uri = " + uri.toString());
            break;
        }
        return afd;
    }


    /**
     * Turns a photo name into an AssetFileDescriptor: null for a name that maps to no path,
     * FileNotFoundException passed on unchanged when the file is missing.
     */
    private AssetFileDescriptor openDisplayPhotoForRead(String path) throws FileNotFoundException {
        AssetFileDescriptor afd = null;
        try {
            String filePath = getPhotoFilePath(path);
            LOG.d(CLASS, "filePath == " + filePath);
            // ParcelFileDescriptor.open throws FileNotFoundException for a missing file, which the
            // catch below rethrows to the caller.
            afd = (filePath != null ? makeAssetFileDescriptor(ParcelFileDescriptor.open(new File(
                    filePath), ParcelFileDescriptor.MODE_READ_ONLY)) : null);
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        }
        return afd;
    }

    private AssetFileDescriptor makeAssetFileDescriptor(ParcelFileDescriptor fd) {
        // UNKNOWN_LENGTH with the start offset of 0 below makes the descriptor cover the whole
        // file.
        return makeAssetFileDescriptor(fd, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private AssetFileDescriptor makeAssetFileDescriptor(ParcelFileDescriptor fd, long length) {
        // A null descriptor gives a null result instead of wrapping it.
        return (fd != null ? new AssetFileDescriptor(fd, 0, length) : null);
    }

    // Maps a photo URL to its file in the local photo cache; the bare upload folder maps to no file.
    private String getPhotoFilePath(String photo_url) {
        String filePath = null;

        // Only the text after the last "/" is kept: a URL ending in /uploads/abc.jpg gives abc.jpg
        // in the cache directory, and a bare abc.jpg, where lastIndexOf returns -1, is used whole.
        if (photo_url != null
                && ! photo_url.equals("http://api.tracker-service.example/uploads/")) {
            filePath = "/data/data/com.talmetro.guardian/files/photoCache/"
                    + photo_url.substring(photo_url.lastIndexOf("/") + 1);
        }
        return filePath;
    }
    /**
     * Returns the projection map for the given URI.
     */
    private HashMap<String, String> getDefaultProjection(Uri uri) {

        // Stays null for photo and unknown URIs; query only runs for matched table URIs, so those
        // never reach the builder with a null map.
        HashMap<String,String> result = null;


        int result_id = sUriMatcher.match(uri);
        switch (result_id) {
            case USER:
            case USER_ID:
                result = sUserColumns;
                break;

            case USER_DEVICE:
            case USER_DEVICE_ID:
                result = sUserDeviceColumns;
                break;
            case NOTIFY:
            case NOTIFY_ID:
                result = sNotifyColumns;
                break;
            case DEVICE:
            case DEVICE_ID:
                result = sDeviceColumns;
                break;

            default:
                break;

        }

        return result;
    }

    /**
     * The collection and item codes of each pair map to the same table, so item URIs differ from
     * collection URIs only by the _id condition their callers add; other codes give null.
     */
    private String getTable(Uri uri) {

        String result = null;


        int result_id = sUriMatcher.match(uri);
        switch (result_id) {
            case USER:
            case USER_ID:

                result = "user";
                break;

            case USER_DEVICE:
            case USER_DEVICE_ID:
                result = "user_device";
                break;
            case NOTIFY:
            case NOTIFY_ID:
                result = "notify";
                break;

            case DEVICE:
            case DEVICE_ID:
                result = "device";
                break;


            default:
                break;

        }

        return result;
    }
}
