package com.fenrelix.AmharicBible.Database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A helper class to manage database creation and version management.
 * The function of this class is to help copy AmharicBible.sqlite 
 * to the applications database folder
 */

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private final Context mContext;
	private final int mDbVersion;
	private String mAssetPath;
	private String mDatabasePath;
	private SQLiteDatabase mDatabase = null;
	private boolean mIsInitializing = false;

	/**
	 * Create a helper object to create, open, and/or manage a database. The
	 * database is not actually created or opened until one of
	 * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
	 * <p>
	 * 
	 * @param context
	 *            to use to open or create the database
	 * @param version
	 *            assumed progressive bible version
	 */
	DatabaseOpenHelper(Context context, int version) {
		// The superclass gets only the name and version. The overridden getters below open the
		// file themselves, so its own create and upgrade path isn't used by them.
		super(context, getDatabaseFileName(), null, version);

		mContext = context;
		mDbVersion = version;
		mAssetPath = getAssetDirectoryName() + "/" + Constants.DATABASE_ASSET;
		mDatabasePath = context.getApplicationInfo().dataDir + "/databases";
	}

	/**
	 * Create and/or open a database.
	 * 
	 * @return an open SQLiteDatabase handle to the application database
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// A cached handle is reused only if it is writable. A read-only handle left by
		// getReadableDatabase triggers a fresh open.
		if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
			return mDatabase; // The database is already open for business
		}

		// mIsInitializing stays set while opening, so a re-entrant call fails fast instead of
		// copying or opening twice.
		if (mIsInitializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean successBool = false;
		SQLiteDatabase db = null;
		try {
			mIsInitializing = true;
			db = createOrOpenDatabase(false);
			// A file that still fails to open after the copy is reported like a failed copy.
			if (db == null) throw new SQLiteAssetException("Unable to open " + getDatabaseFileName());
			int version = db.getVersion();
			// An older existing database is replaced by a fresh copy from the assets
			if (version != 0 && version < mDbVersion) {
				db.close();
				db = createOrOpenDatabase(true);
				if (db == null) throw new SQLiteAssetException("Unable to open " + getDatabaseFileName());
				db.setVersion(mDbVersion);
				version = db.getVersion();
			}

			if (version != mDbVersion) {
				db.beginTransaction();
				try {
					// Version 0 is an unstamped file, such as a fresh asset copy. onCreate does
					// nothing, so the step below only stamps the version.
					if (version == 0) {
						onCreate(db);
					}
					db.setVersion(mDbVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
			successBool = true;
			return db;
		} finally {
			mIsInitializing = false;
			// On success the new handle replaces the cached one and any previous handle is closed.
			// On failure the partly opened handle is closed and the cache is left alone.
			if (successBool) {
				if (mDatabase != null) {
					try {
						mDatabase.close();
					} catch (Exception e) {
					}
				}
				mDatabase = db;
			} else {
				if (db != null)
					db.close();
			}
		}
	}

	/*
	 * Falls back to opening the database read-only if it cannot be opened
	 * for writing.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase; // The database is already open for business
		}

		if (mIsInitializing) {
			throw new IllegalStateException("getReadableDatabase called recursively");
		}

		// The read-only path is tried only when the writable open throws SQLiteException.
		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
		}

		SQLiteDatabase db = null;
		try {
			mIsInitializing = true;
			String path = mContext.getDatabasePath(getDatabaseFileName()).getPath();
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			// A read-only handle cannot be restamped, so its version must already match.
			if (db.getVersion() != mDbVersion) {
				throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to "
						+ mDbVersion + ": " + path);
			}

			onOpen(db);
			mDatabase = db;
			return mDatabase;
		} finally {
			mIsInitializing = false;
			if (db != null && db != mDatabase)
				db.close();
		}
	}

	/*
	 * Close any open database object.
	 */
	@Override
	public synchronized void close() {
		// Closing while an open is in progress throws instead of closing a half-opened handle.
		if (mIsInitializing)
			throw new IllegalStateException("Closed during initialization");

		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	/**
	 * Called when the database is created for the first time. Nothing to do,
	 * the database is copied from the assets.
	 * 
	 * @param db
	 *            The database.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Called when the database needs to be upgraded. Nothing to do, an older
	 * database is replaced by a fresh copy from the assets.
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Called when the database needs to be downgraded. Downgrades are ignored.
	 *
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Called before the database is opened. No configuration is needed.
	 *
	 * @param db
	 *            The database.
	 */
	@Override
	public final void onConfigure(SQLiteDatabase db) {
	}

	/**
	 * A helper class to handle errors related to the database or asset content.
	 */
	public static class SQLiteAssetException extends SQLiteException {
		public SQLiteAssetException() {
		}

		SQLiteAssetException(String error) {
			super(error);
		}
	}

	/**
	 * An existing file that fails to open is overwritten by a fresh copy, just as a missing file
	 * is. Returns null if the database still can't be opened after copying.
	 */
	private SQLiteDatabase createOrOpenDatabase(boolean forceCopy) throws SQLiteAssetException {
		// Open the existing database file if any. If it is missing, or a fresh
		// copy is requested, copy the file from the assets first.
		SQLiteDatabase db = null;
		File f = new File(mDatabasePath + "/" + getDatabaseFileName());
		if (f.exists()) {
			db = returnDatabase();
		}

		if (db != null) {
			if (forceCopy) {
				db.close();
				copyDatabaseFromAssets();
				db = returnDatabase();
			}

			return db;
		} else {
			copyDatabaseFromAssets();
			db = returnDatabase();
			return db;
		}
	}
	
	/**
	 * Open failures return null rather than throwing, so callers test for null.
	 */
	private SQLiteDatabase returnDatabase() {
		SQLiteDatabase tmpDb = null;
		try {
			tmpDb = SQLiteDatabase.openDatabase(mDatabasePath + "/" + getDatabaseFileName(), null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			tmpDb = null; // Just in case
		}

		return tmpDb;
	}
	
	private static String getDatabaseFileName(){
		return Constants.DATABASE_NAME;
	}
	
	
	private static String getAssetDirectoryName() {
		return Constants.ASSET_DB_PATH;
	}
	
	

	/**
	 * Copies the database file from the assets over the current
	 * internal application database.
	 * */
	private void copyDatabaseFromAssets() throws SQLiteAssetException {

		String dbPath = "";
		InputStream input;

		try {
			input = mContext.getAssets().open(mAssetPath);
		} catch (IOException e) {
			// SQLiteAssetException extends SQLiteException, so BaseDataSource.open() turns a
			// missing asset into a false return.
			SQLiteAssetException slae = new SQLiteAssetException("Missing " + mAssetPath
					+ " file in assets, or target folder not writable");
			slae.setStackTrace(e.getStackTrace());
			throw slae;
		}

		try {

			dbPath = mDatabasePath + "/" + getDatabaseFileName();
			File dir = new File(mDatabasePath + "/");

			if (!dir.exists()) {
				dir.mkdir();
			}

			OutputStream output = new FileOutputStream(dbPath);

			writeExtractedFileToDisk(input, output);
		} catch (IOException e) {
			try {
				input.close();
			} catch (IOException ignored) {
			}
			SQLiteAssetException slae = new SQLiteAssetException("Unable to write " + dbPath + " to data directory");
			slae.setStackTrace(e.getStackTrace());
			throw slae;
		}
	}

	/**
	 * Has a side effect: it creates the databases folder if missing. A null context falls back to
	 * BibleApp.instance. Returns false when there is no application info or the check throws.
	 */
	public static boolean databaseFileExists(Context ctx) {
		boolean success = false;
		if (ctx == null)
			ctx = BibleApp.instance;

		ApplicationInfo appInfo = ctx != null ? ctx.getApplicationInfo() : null;
		// Make sure the application specific database folder exist. If not
		// create it...
		if (appInfo != null && appInfo.dataDir != null) {
			String databasePath = appInfo.dataDir + "/databases";
			String databaseFilePath = databasePath + "/" + getDatabaseFileName();
			try {
				File dir = new File(databasePath + "/");

				if (!dir.exists()) {
					dir.mkdir();
				}
				File file = new File(databaseFilePath);
				success = file.exists();
			} catch (Exception e) {
				success = false;
			}
		}

		return success;
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or less, then closes both streams.
	 */
	private static void writeExtractedFileToDisk(InputStream in, OutputStream outs) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		try {
			while ((length = in.read(buffer)) > 0) {
				outs.write(buffer, 0, length);
			}

			outs.flush();
		} finally {
			outs.close();
			in.close();
		}
	}
}
