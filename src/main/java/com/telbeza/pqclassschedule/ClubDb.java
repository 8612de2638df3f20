/*
 * Keeps an ordered list of clubs in a SQLite table, where a lower column_order means nearer the
 * top. A new or promoted club gets one less than the current minimum order, so it sorts first. One
 * shared cursor holds (club id, title) rows sorted by order, and every method that changes the
 * table rebuilds it through updateCursor so that position lookups see the new order. The
 * constructor opens the database through ClubDbHelper and prepares the cursor; close releases
 * both.
 */
package com.telbeza.pqclassschedule;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class ClubDb {
	
    private SQLiteDatabase db = null;
    /**
     * Rows of (club id, title) in ascending column_order, so position 0 is the top club; the
     * navigation and position methods all move this same cursor.
     */
    private Cursor cursor = null;
    private Context context = null;
    
    public ClubDb(Context context) {

    	this.context = context;
    	
    	ClubDbHelper dbHelper = new ClubDbHelper(context);
    	
    	try {
    		db = dbHelper.getWritableDatabase();
    		log("Database obtained");
    	}
    	catch(SQLException ex) {
    		error("SQLException: " + ex.getMessage());
    	}

    	// prepare a cursor
        updateCursor();

    }
	
	public String getTitle(int clubId) {
        String clubTitle = null;
        // Returns null when no row has this id; if several rows share the id, the first row's
        // title is used.
        Cursor localCursor = db.rawQuery("SELECT column_title FROM table_entry WHERE column_clubid=" + clubId, null);
        if (localCursor.moveToNext()) {
            clubTitle = localCursor.getString(0);
        }
        localCursor.close();

        return clubTitle;
	}

	public String getTitleAtPosition(int order) {
		// An empty list gives "" without touching the cursor; otherwise the position is turned
		// into an id, then the title is queried again.
		return cursor.getCount() == 0 ? "" : getTitle(getClubIdAtPosition(order));
	}

	public int getClubIdAtPosition(int order) {
		// A failed move is only logged; column 0 is still read at wherever the cursor now stands.
		if (!cursor.moveToPosition(order)) {
			error("Couldn't move the cursor to the order: " + order);
		}
		return cursor.getInt(0);
	}

    // return the order (0 = top, 1 = second, etc.); 0 when the club is not found
    public int getClubPositionOfId(int clubId) {
    	int position = 0;
        // The scan moves the shared cursor, leaving it on the matching row or the last row
        // checked.
        for (position = 0; position < cursor.getCount(); position++) {
            cursor.moveToPosition(position);
            if (cursor.getInt(0) == clubId) {
            	return position;
            }
        }
    	return 0;
    }
	
	public void setOrder(int[] clubIds) {
		for (int order = 0; order < clubIds.length; order++) {
			// The array index becomes the order, so {7, 3} gives club 7 order 0 and club 3 order
			// 1; clubs left out keep their old values.
			db.execSQL("UPDATE table_entry SET column_order = " + order + " WHERE column_clubid = " + clubIds[order]);
		}
		updateCursor();   // order has changed so update the cursor
	}

	// register the club only if the table doesn't have the entry for the club id.
	// register the new club at the top of the list.  Returns true when the club is
	// newly registered; false otherwise
    public boolean update(int clubId, String clubTitle) {
    	boolean newClub = false;
    	
        // The smallest order marks the current top club, and the new club is placed one below it.
        Cursor localCursor = db.rawQuery("SELECT MIN(column_order) FROM table_entry", null);
        localCursor.moveToFirst();
        int order = localCursor.getInt(0);
        log("min order = " + order);
        localCursor.close();
 
        localCursor = db.rawQuery("SELECT column_clubid, column_title, column_order FROM table_entry WHERE column_clubid=" + clubId, null);
        if (localCursor.moveToNext()) {
        	log("The club exists: clubId=" + localCursor.getInt(0) + " clubTitle=\"" + localCursor.getString(1) + "\" order=" + localCursor.getInt(2));
        }
        else if (clubTitle != null) {
        	log("The club doesn't exists: clubId=" + clubId + " clubTitle=\"" + clubTitle + "\"");
        	// sqlEscapeString quotes the title for SQL; with a minimum order of -2 the club is
        	// stored with -3 and becomes the first row.
        	db.execSQL("INSERT INTO table_entry (column_clubid, column_title, column_order) VALUES (" + clubId + ", " + DatabaseUtils.sqlEscapeString(clubTitle) + ", " + (order - 1) + ")");
        	newClub = true;
        }
        else {
        	log("We cannot register a club with no title.  Something is awfully wrong.");
        }
        localCursor.close();
        
        // Runs even when nothing was inserted, so any earlier cursor position is lost.
        updateCursor();   // club order has changed so update the cursor
        
        return newClub;
    }

	/**
	 * Moves an existing club to the top, or inserts it at the top when a title is given;
	 * promoteClub, its only caller, passes null.
	 */
	private void updateClub(int clubId, String clubTitle) {
    	log("updateClubInfo(clubId: " + clubId + ", clubTitle: \"" + clubTitle + "\")");
    	
        Cursor localCursor = db.rawQuery("SELECT MIN(column_order) FROM table_entry", null);
        localCursor.moveToNext();
        int order = localCursor.getInt(0);
        log("min order = " + order);
        localCursor.close();

        // when a club is iterated, we pop the iterated entry to the top of the stack
        localCursor = db.rawQuery("SELECT column_clubid, column_title, column_order FROM table_entry WHERE column_clubid=" + clubId, null);
        if (localCursor.moveToNext()) {
        	log("The club exists: clubId=" + localCursor.getInt(0) + " clubTitle=\"" + localCursor.getString(1) + "\" order=" + localCursor.getInt(2));
        	// Equal to the minimum means the club already sorts first, so no write is needed.
        	if (localCursor.getInt(2) == order) { // already at the top
        		log("The club is already at the top of the list so do nothing");
        	}
        	else {
        		log("Move \"" + clubTitle + "\" to the top");
        		// With orders 0, 1 and 2, promoting the club at 2 sets it to -1, ahead of all
        		// others.
        		db.execSQL("UPDATE table_entry SET column_order = " + (order-1) + " WHERE column_clubid = " + clubId);
        	}
        }
        // if the club cannot be found, register the club only if clubTitle is not null
        else if (clubTitle != null) {
        	log("The club doesn't exists: clubId=" + clubId + " clubTitle=\"" + clubTitle + "\"");
        	db.execSQL("INSERT INTO table_entry (column_clubid, column_title, column_order) VALUES (" + clubId + ", " + DatabaseUtils.sqlEscapeString(clubTitle) + ", " + (order - 1) + ")");
        }
        else {
        	log("We cannot register a club with no title.  Something is awfully wrong.");
        }
        localCursor.close();

        updateCursor();   // club order has changed so update the cursor
	}

	public void promoteClub(int clubId) {
		log("promoteClub(" + clubId + ")");
		updateClub(clubId, null);
	}

	public void promoteClubAtPosition(int position) {
		log("promoteClubAtPosition(" + position + ")");
		// The position is read from the shared cursor, which is then rebuilt after the promotion.
		promoteClub(getClubIdAtPosition(position));
	}

    private void updateCursor() {
        // The old cursor is closed before it is replaced; callers must move the new cursor again
        // before reading.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Column 0 is the club id and column 1 the title, as read by getInt, getString and
        // getClubIdAtPosition.
        cursor = db.rawQuery("SELECT column_clubid, column_title FROM table_entry ORDER BY column_order", null);
    }
    
    public void delete(int clubId) {
        db.execSQL("DELETE FROM table_entry WHERE column_clubid = " + clubId);
        updateCursor();   // club order has changed so update the cursor
    }
    
    public void close() {
        cursor.close();
        db.close();
    }

    /**
     * These wrappers let callers walk the clubs from the top with getInt(0) and getString(1); any
     * change to the table swaps in a new cursor.
     */
    public boolean moveToFirst() {
    	return cursor.moveToFirst();
    }
    
    public boolean moveToNext() {
    	return cursor.moveToNext();
    }

    public boolean moveToPosition(int pos) {
    	return cursor.moveToPosition(pos);
    }
    
    public int getInt(int index) {
    	return cursor.getInt(index);
    }
    
    public String getString(int index) {
    	return cursor.getString(index);
    }
   
    public int getCount() {
    	return cursor.getCount();
    }
    
	private static void log(String message) {
		// Prefixes each message so ClubDb lines can be told apart in the shared log.
		ClassScheduleActivity.log("ClubDb: " + message);
	}
	
	private static void error(String message) {
		ClassScheduleActivity.error("ClubDb: " + message);
	}

}
