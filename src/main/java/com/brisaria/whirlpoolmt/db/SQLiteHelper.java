package com.brisaria.whirlpoolmt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one SQLite database. Tables are not made here: Database.createNewTables makes
 * them from SQLiteTableSchema at start, and the page makes its own through JAVADB.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ApplicateDB";
	private static final int DATABASE_VERSION = 1;

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
