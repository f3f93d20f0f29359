/*
 * Wraps SuraDatabaseHelper so a caller can make sure the bundled database file exists with
 * initialize, open a readable handle with open, run raw SQL with queryData and then close. The
 * calls are meant in that order: queryData uses the handle that open stores, and initialize must
 * place the file before open reads it.
 */
package com.gallenex.quran.ergonomic.player.qurantext;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

public class DataAdapter {

	private Context context;
	private SQLiteDatabase database; 
	private SuraDatabaseHelper helper;
		
	public DataAdapter (Context context)
	{
		this.context = context;
    	helper = new SuraDatabaseHelper(this.context);
	}
					
	public DataAdapter initialize() 
	{
		try {
			helper.createDatabase();
		} catch (IOException e) {
			Log.e("DataAdapter", e.toString() +"  UnableToCreateDatabase");
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}
	
	public DataAdapter open() 
	{
		try {
			helper.openDatabase();
			helper.close();
			// The handle kept for queries comes from the helper's own getReadableDatabase, opened
			// after the direct handle from openDatabase has been closed.
			database = helper.getReadableDatabase();

		} catch (SQLException mSQLException) 
		{
			Log.e("DataAdapter", "open >>"+ mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}
	
	public void close () 
	{
		helper.close();
	}
	
	public Cursor queryData (String query)
	{
		try 
		{
			
			if (query == "")
				query = "select * from tbl_001_alfatiha";
				
			Cursor cursor = database.rawQuery(query, null);
			
			if (cursor!= null)
			{
				// Moves onto the first row so a caller can read columns at once; on an empty
				// result the cursor ends up after the last row.
				cursor.moveToNext();
			}
			return cursor;
			
		} catch (SQLException mSQLException) 
		{
			Log.e("DataAdapter", "getTestData >>"+ mSQLException.toString());
			throw mSQLException;
		}
	}	
}
