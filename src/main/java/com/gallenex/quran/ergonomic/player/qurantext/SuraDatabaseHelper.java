/*
 * Ships a prebuilt SQLite file named suras.db from the app's assets into the app's databases
 * folder on first use and opens it from there. createDatabase checks for the file and, if it is
 * absent, lets SQLiteOpenHelper create an empty database at that spot, then overwrites it with the
 * asset bytes. openDatabase opens the same path directly, and close shuts both that handle and the
 * helper's own.
 */
package com.gallenex.quran.ergonomic.player.qurantext;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SuraDatabaseHelper extends SQLiteOpenHelper {
	private static String LOG_TAG = "DataBaseHelper";
	/**
	 * Static, so it holds the value set by the latest constructor and is shared by every instance.
	 */
	private static String databasePath = "";
	private static String databaseName = "suras.db";
	private final Context context;

	private SQLiteDatabase database;

	public SuraDatabaseHelper(Context context) {
		super(context, databaseName, null, 1);
		// API 17 and later take the data directory from ApplicationInfo; older levels build it
		// from the package name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			databasePath = context.getApplicationInfo().dataDir
					+ "/databases/";
		} else {
			databasePath = "/data/data/" + context.getPackageName()
					+ "/databases/";
		}
		this.context = context;
	}

	/**
	 * Empty: the tables come from the copied asset file rather than being created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private boolean databaseExists() {
		File dbFile = new File(databasePath + databaseName);
		return dbFile.exists();
	}

	private void copyDatabase() throws IOException {
		InputStream myInput = context.getAssets().open(databaseName);
		String outFileName = databasePath + databaseName;
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks; the loop ends once read returns 0 or -1 at end of stream.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void createDatabase() throws IOException {
		boolean dbExist = databaseExists();
		if (dbExist)
		{
			//do nothing - database already exist
		}
		else{

			//By calling this method and empty database will be created into the default system path
			//of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();
			this.close();
			try
			{
				copyDatabase();
				Log.e(LOG_TAG, "createDatabase database created");
			}
			catch (IOException mIOException)
			{
				throw new Error("ErrorCopyingDataBase");
			}

		}
	}

	public boolean openDatabase()
	{   
		String myPath = databasePath + databaseName;
		database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		return database != null;
	}

	@Override
	public synchronized void close() 
	{                 
		if(database != null)
			database.close();
		super.close();

	}
}
