/*
 * Creates the Club.db SQLite file and the club table whose names come from ClubContract, and
 * handles version changes. Android calls onCreate on first open, and onUpgrade or onDowngrade when
 * DATABASE_VERSION differs from the stored version. Both version paths drop and rebuild the table,
 * so stored clubs are lost.
 */
package com.telbeza.pqclassschedule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * My Club database
 */

public class ClubDbHelper extends SQLiteOpenHelper {

	// If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "Club.db";

    public ClubDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	log("ClubDbHelper()");
    }
    
    public void onCreate(SQLiteDatabase db) {
    	log("onCreate()");
        // _ID is the integer primary key; the club id column has no uniqueness rule, so ClubDb
        // looks a club up before inserting it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + 
                   ClubContract.ClubEntry.TABLE_NAME + " (" + ClubContract.ClubEntry._ID + " INTEGER PRIMARY KEY, " + 
                   ClubContract.ClubEntry.COLUMN_NAME_CLUB_ID + " INTEGER, " + ClubContract.ClubEntry.COLUMN_NAME_TITLE + " TEXT, " + ClubContract.ClubEntry.COLUMN_NAME_ORDER + " INTEGER )");
        log("Database created freshly");
    }
    
    public void onOpen(SQLiteDatabase db) {
    	log("onOpen()");
    	// Passes control on to the base helper after logging.
    	super.onOpen(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	log("onUpgrade()");
        log("DROP TABLE IF EXISTS " + ClubContract.ClubEntry.TABLE_NAME);
        // The old table is dropped first so that onCreate builds it again with the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + ClubContract.ClubEntry.TABLE_NAME);
        onCreate(db);
    }
    
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	log("onDowngrade()");
        // A downgrade goes through the same drop-and-recreate path.
        onUpgrade(db, oldVersion, newVersion);
    }
    
	private static void log(String message) {
		ClassScheduleActivity.log("ClubDBHelper: " + message);
	}
	
	private static void error(String message) {
		ClassScheduleActivity.error("ClubDBHelper: " + message);
	}

}
