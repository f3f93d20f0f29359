package com.gallenex.quran.ergonomic.player;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

// The sura rows of the sura list: number, Arabic name, English name.
public class QariAdapter extends SimpleCursorAdapter {

	public QariAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to, 0);
	}
}
