/*
 * Defines the SQLite schema of the local "guardian.db" database, with four tables (user,
 * user_device, notify, device), and the column-name and content-URI constants that go with them.
 * Callers share one helper from getInstance; the platform calls onCreate to build all four tables
 * on a fresh file, or onUpgrade to add columns to an older one. The nested column classes feed
 * both the CREATE and ALTER statements here and the content URIs and MIME type strings under
 * AUTHORITY, so a renamed constant changes the schema and the URIs together.
 */
package com.talmetro.guardian.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

public class GuardianDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "guardian.db";

	/**
	 * Raising this number makes the platform call onUpgrade on existing databases, while fresh
	 * installs only run onCreate, so each new column must appear both in an onUpgrade step and in
	 * the matching create method.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * Spells out the same authority string as AUTHORITY rather than building on it, so the two
	 * must be changed together.
	 */
	public static final Uri PHOTO_URI = Uri.parse("content://com.talmetro.guardian.providers.guardian/photo");

	public static final String AUTHORITY = "com.talmetro.guardian.providers.guardian";

	private Context mContext;

	/**
	 * Shared by every caller in the process and set only inside the synchronized getInstance.
	 */
	private static GuardianDatabaseHelper sSingleton = null;

	public static final int APPLY_BATCH_COUNT = 200;

	/**
	 * Table names, used both by the create methods and by the ALTER statements in onUpgrade.
	 */
	public interface Tables {

		String USER = "user";

		String USER_DEVICE = "user_device";

		String NOTIFY = "notify";

		String DEVICE = "device";

	}

	/**
	 * Returns a singleton helper for the given application or creates one if
	 * one hasn't been created yet.
	 */
	public static synchronized GuardianDatabaseHelper getInstance(Context context) {
		// The first caller's Context builds the helper; later calls ignore their argument and
		// return that same instance.
		if (sSingleton == null) {
			sSingleton = new GuardianDatabaseHelper(context, DATABASE_NAME);
		}
		return sSingleton;
	}

	private GuardianDatabaseHelper(Context context, String databaseName) {
		// A null CursorFactory selects the default cursors; the file is not opened here but on the
		// first getWritableDatabase or getReadableDatabase call, which is also when onCreate or
		// onUpgrade runs.
		super(context, databaseName, null, DATABASE_VERSION);

		mContext = context;
	}

	/**
	 * Gets the database from this helper
	 * 
	 * @param useWritable
	 *            - true if you want writable database, false for readable
	 */
	public SQLiteDatabase getDatabase(boolean useWritable) {
		// getReadableDatabase normally returns the same read-write database and falls back to
		// read-only only when the file cannot be opened for writing.
		if (useWritable) {
			return getWritableDatabase();
		} else {
			return getReadableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the full version-6 schema at once; there are no foreign keys, so the order of the
		// four calls does not matter.
		createUserTable(db);

		createUserDeviceTable(db);
		
		createNotifyTable(db);

		createDeviceTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block advances fromVersion so the next block also runs; for example, oldVersion 3
		// runs the blocks for 3, 4 and 5, adding alarm_sound_type, is_duty and then the three
		// version columns. The version-5 block ends the chain without updating fromVersion.
		int fromVersion = oldVersion;

		if (fromVersion == 1) {
			// ADD COLUMN leaves the new column NULL in every existing row, so readers must handle
			// NULL on upgraded databases where fresh ones were filled by inserts.
			db.execSQL("ALTER TABLE " + Tables.DEVICE + " ADD COLUMN " + Device.ALARM_RSSI + " INTEGER");
			fromVersion = 2;
		}
		
		if (fromVersion == 2) {
			db.execSQL("ALTER TABLE " + Tables.NOTIFY + " ADD COLUMN " + Notify.IS_READ + " INTEGER");
			fromVersion = 3;
		}
		
		if (fromVersion == 3) {
			db.execSQL("ALTER TABLE " + Tables.DEVICE + " ADD COLUMN " + Device.ALARM_SOUND_TYPE + " INTEGER");
			fromVersion = 4;
		}
		
		if (fromVersion == 4) {
			db.execSQL("ALTER TABLE " + Tables.DEVICE + " ADD COLUMN " + Device.IS_DUTY + " INTEGER");
			fromVersion = 5;
		}
		
		if (fromVersion == 5) {
			// Three columns in one step, all added when moving to version 6.
			db.execSQL("ALTER TABLE " + Tables.DEVICE + " ADD COLUMN " + Device.UNIVERSAL_VERSION + " INTEGER");
			db.execSQL("ALTER TABLE " + Tables.DEVICE + " ADD COLUMN " + Device.VENDOR_NUMBER + " INTEGER");
			db.execSQL("ALTER TABLE " + Tables.DEVICE + " ADD COLUMN " + Device.VENDOR_VERSION + " INTEGER");			
		}
	}

	private void createUserTable(SQLiteDatabase db) {
		// Under SQLite type affinity rules, the declared type LONG contains none of the recognised
		// keywords and gets NUMERIC affinity, so whole-number dates are still stored as integers.
		db.execSQL("CREATE TABLE " + Tables.USER + " ("
				+ User._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ User.UUID + " TEXT, "
				+ User.TOKEN + " TEXT, "
				+ User.NAME + " TEXT, "
				+ User.PHOTO_URL + " TEXT, "
				+ User.PHOTO + " BLOB, "
				+ User.PHOTO_THUMBNAIL + " BLOB, "
				+ User.UPDATE_DATE + " LONG, "
				+ User.EMAIL + " TEXT, "
				+ User.PHONE + " TEXT, "
				+ User.IS_ME + " INTEGER"
				+ ");"
		);
	}

	private void createUserDeviceTable(SQLiteDatabase db) {
		// Pairs a user uuid with a device uuid plus a ud_rule value; no unique constraint exists,
		// so the same pair can be inserted more than once.
		db.execSQL("CREATE TABLE " + Tables.USER_DEVICE + " ("
				+ UserDevice._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ UserDevice.USER_UUID + " TEXT, "
				+ UserDevice.DEVICE_UUID + " TEXT, "
				+ UserDevice.UD_RULE + " INTEGER"
				+ ");"
		);
	}
	
	private void createNotifyTable(SQLiteDatabase db) {
		// Columns are grouped by the device, its owner and the requester, each with a URL, a full
		// photo blob and a thumbnail blob; is_read is last, the same column version 3 adds by
		// ALTER.
		db.execSQL("CREATE TABLE " + Tables.NOTIFY + " ("
				+ Notify._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				
				+ Notify.DEVICE_UUID + " TEXT, "
				+ Notify.DEVICE_NAME + " TEXT, "
				
				+ Notify.REQUEST_UUID + " TEXT, "
				
				+ Notify.DEVICE_PHOTO_URL + " TEXT, "
				+ Notify.DEVICE_PHOTO + " BLOB, "
				+ Notify.DEVICE_PHOTO_THUMBNAIL + " BLOB, "
				
				+ Notify.TYPE + " INTEGER, "
				
				+ Notify.DEVICE_OWNER_NAME + " TEXT, "
				+ Notify.DEVICE_OWNER_PHOTO_URL + " TEXT, "
				+ Notify.DEVICE_OWNER_PHOTO + " BLOB, "
				+ Notify.DEVICE_OWNER_PHOTO_THUMBNAIL + " BLOB, "
				
				+ Notify.REQUEST_ACCEPT + " INTEGER, "
				
				+ Notify.REQUEST_NAME + " TEXT, "
				+ Notify.REQUEST_PHOTO_URL + " TEXT, "
				+ Notify.REQUEST_PHOTO + " BLOB, "
				+ Notify.REQUEST_PHOTO_THUMBNAIL + " BLOB, "
				
				+ Notify.UPDATE_TIME + " LONG, "
				
				+ Notify.IS_RESPONDED + " INTEGER, "
				+ Notify.IS_READ + " INTEGER "
				+ ");"
		);
	}

	private void createDeviceTable(SQLiteDatabase db) {
		// Column order here differs from the order ALTER gives upgraded databases, so reads that
		// use positions from SELECT * can differ between fresh and upgraded files; reads by column
		// name do not. FLOAT gets REAL affinity for the GPS columns.
		db.execSQL("CREATE TABLE " + Tables.DEVICE + " ("
				+ Device._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Device.UUID + " TEXT, "
				+ Device.BT_UUID + " TEXT, "
				+ Device.NAME + " TEXT, "
				
				+ Device.PHOTO_URL + " TEXT, "
				+ Device.PHOTO + " BLOB, "
				+ Device.PHOTO_THUMBNAIL + " BLOB, "
				
				+ Device.PIN_CODE + " TEXT, "
				
				+ Device.GPS_LON + " FLOAT, "
				+ Device.GPS_LAT + " FLOAT, "
				
				+ Device.UPDATE_DATE + " LONG, "
				
				+ Device.STATUS + " INTEGER, "
				+ Device.TYPE + " INTEGER, "
				
				+ Device.BATTERY_LEVEL + " INTEGER, "
				
				+ Device.NOTIFY_LEVEL + " INTEGER, "
				
				+ Device.ALARM_RSSI + " INTEGER, "
				
				+ Device.IS_DUTY + " INTEGER, "
				
				+ Device.UNIVERSAL_VERSION + " INTEGER, "
				+ Device.VENDOR_NUMBER + " INTEGER, "
				+ Device.VENDOR_VERSION + " INTEGER, "
				
				+ Device.ALARM_SOUND_TYPE + " INTEGER"

				+ ");"
		);
	}

	/**
	 * BaseColumns supplies _ID as "_id", the primary key used in every create method.
	 */
	public static final class User implements BaseColumns {

		/**
		 * The last path segment matches the table name in Tables.USER.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.user";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.user";

		public static final String UUID = "uuid";

		public static final String TOKEN = "token";

		public static final String NAME = "name";

		public static final String PHOTO_URL = "photo_url";

		public static final String PHOTO = "photo";

		public static final String PHOTO_THUMBNAIL = "photo_thumbnail";

		public static final String UPDATE_DATE = "update_date";

		public static final String EMAIL = "email";

		public static final String PHONE = "phone";

		public static final String IS_ME = "is_me";

	}

	public static final class UserDevice implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user_device");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.user_device";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.user_device";

		public static final String USER_UUID = "user_uuid";

		public static final String DEVICE_UUID = "device_uuid";

		public static final String UD_RULE = "ud_rule";

	}
	
	/**
	 * Column names of the notify table, which holds device, owner and requester details together
	 * in one row.
	 */
	public static final class Notify implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notify");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.notify";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.notify";

		public static final String DEVICE_UUID = "device_uuid";

		public static final String DEVICE_NAME = "device_name";

		public static final String REQUEST_UUID = "request_uuid";

		public static final String DEVICE_PHOTO_URL = "device_photo_url";

		public static final String DEVICE_PHOTO = "device_photo";

		public static final String DEVICE_PHOTO_THUMBNAIL = "device_photo_thumbnail";

		public static final String TYPE = "type";

		public static final String DEVICE_OWNER_NAME = "device_owner_name";

		public static final String DEVICE_OWNER_PHOTO_URL = "device_owner_photo_url";

		public static final String DEVICE_OWNER_PHOTO = "device_owner_photo";

		public static final String DEVICE_OWNER_PHOTO_THUMBNAIL = "device_owner_photo_thumbnail";

		public static final String REQUEST_ACCEPT = "request_accept";

		public static final String REQUEST_NAME = "request_name";

		public static final String REQUEST_PHOTO_URL = "request_photo_url";

		public static final String REQUEST_PHOTO = "request_photo";

		public static final String REQUEST_PHOTO_THUMBNAIL = "request_photo_thumbnail";

		public static final String UPDATE_TIME = "update_time";

		public static final String IS_RESPONDED = "is_responded";
		
		/**
		 * Added by the version-2 to version-3 upgrade.
		 */
		public static final String IS_READ = "is_read";
	}

	/**
	 * Column names of the device table; the last five were added one upgrade step at a time.
	 */
	public static final class Device implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/device");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.talmetro.providers.guardian.device";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.talmetro.providers.guardian.device";

		public static final String UUID = "uuid";

		public static final String BT_UUID = "bt_uuid";

		public static final String NAME = "name";

		public static final String PHOTO_URL = "photo_url";

		public static final String PHOTO = "photo";

		public static final String PHOTO_THUMBNAIL = "photo_thumbnail";

		public static final String PIN_CODE = "pin_code";

		public static final String GPS_LON = "gps_lon";

		public static final String GPS_LAT = "gps_lat";

		public static final String UPDATE_DATE = "update_date";

		public static final String STATUS = "status";

		public static final String TYPE = "type";

		public static final String BATTERY_LEVEL = "battery_level";

		public static final String NOTIFY_LEVEL = "notify_level";
		
		/**
		 * Added by the version-1 to version-2 upgrade.
		 */
		public static final String ALARM_RSSI = "alarm_rssi";
		
		/**
		 * Added by the version-3 to version-4 upgrade.
		 */
		public static final String ALARM_SOUND_TYPE = "alarm_sound_type";

		/**
		 * Added by the version-4 to version-5 upgrade.
		 */
		public static final String IS_DUTY = "is_duty";
		
		/**
		 * This and the next two columns were added together by the version-5 to version-6 upgrade.
		 */
		public static final String UNIVERSAL_VERSION = "universal_version";
		
		public static final String VENDOR_NUMBER = "vendor_number";
		
		public static final String VENDOR_VERSION = "vendor_version";
	}

}
