package com.telbeza.pqclassschedule;

import android.provider.BaseColumns;

/*
 * Database contract for maintaining the clubs that the user have interested
 */

public final class ClubContract {

	// An inner class that defines the table contents.  "abstract" means that this class cannot be instantiated.
    public static abstract class ClubEntry implements BaseColumns {
    	/**
    	 * The clubs table; each club is stored once by club id, with its title and its position in
    	 * the list.
    	 */
    	public static final String TABLE_NAME = "table_entry";
    	public static final String COLUMN_NAME_CLUB_ID = "column_clubid";
    	public static final String COLUMN_NAME_TITLE = "column_title";
    	/**
    	 * A smaller value sorts higher; new and promoted clubs get MIN minus one, so values can go
    	 * negative.
    	 */
    	public static final String COLUMN_NAME_ORDER = "column_order";
    }

}
