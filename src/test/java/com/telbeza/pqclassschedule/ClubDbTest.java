/*
 * Calls ClubDb directly under Robolectric and reads the order back after each step by walking the
 * store's own cursor, top first.
 */
package com.telbeza.pqclassschedule;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The club store's calls (shared/JOBS.md, 14) and the ordering rules the other jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubDbTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One ClubDb serves a whole test, since JUnit makes a new instance for each test.
     */
    private final ClubDb db = new ClubDb(app);

    // the cursor walk, top first
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (boolean more = db.moveToFirst(); more; more = db.moveToNext()) {
            // Column 0 is the club id and column 1 the title, joined as "id title".
            titles.add(db.getInt(0) + " " + db.getString(1));
        }
        return titles;
    }

    @Test
    public void updateAddsNewClubsOnTopOnlyOnceAndOnlyWithATitle() {
        // update returns true only for a new id with a title; a repeated id keeps its first title,
        // and a null title stores nothing.
        assertTrue(db.update(1, "One"));
        assertTrue(db.update(2, "Two's"));
        assertFalse(db.update(1, "One again"));
        assertFalse(db.update(3, null));

        // Newer clubs go on top, 2 before 1, so position 1 holds One.
        assertEquals(List.of("2 Two's", "1 One"), titles());
        assertEquals("One", db.getTitle(1));
        assertNull(db.getTitle(3));
        assertEquals("One", db.getTitleAtPosition(1));
    }

    @Test
    public void promoteMovesOneClubToTopAndKeepsTheRestInOrder() {
        for (int id = 1; id <= 4; id++) {
            db.update(id, "C" + id);
        }
        // From 4, 3, 2, 1, promoting 2 gives 2, 4, 3, 1; position 3 then holds 1, which goes to
        // the top, while the unknown id 9 and the club already on top leave the order alone.
        db.promoteClub(2);
        assertEquals(List.of("2 C2", "4 C4", "3 C3", "1 C1"), titles());
        db.promoteClubAtPosition(3);
        db.promoteClub(9);
        db.promoteClub(1);
        assertEquals(List.of("1 C1", "2 C2", "4 C4", "3 C3"), titles());

        assertEquals(4, db.getClubIdAtPosition(2));
        assertEquals(3, db.getClubPositionOfId(3));
        // An id that is not in the store reports position 0.
        assertEquals(0, db.getClubPositionOfId(9));
    }

    @Test
    public void setOrderFollowsArrayIndexAndDeleteRemovesOneClub() {
        db.update(1, "One");
        db.update(2, "Two");
        db.update(3, "Three");
        // Each id's array index becomes its position.
        db.setOrder(new int[] {1, 3, 2});
        assertEquals(List.of("1 One", "3 Three", "2 Two"), titles());

        db.delete(3);
        assertEquals(List.of("1 One", "2 Two"), titles());
        db.delete(1);
        db.delete(2);
        assertEquals(0, db.getCount());
        assertEquals("", db.getTitleAtPosition(0));
    }

    @Test
    public void versionChangeDropsAndRecreatesTheTable() {
        // An older and a newer stored version both count as a change: the table is dropped, so the
        // reopened store is empty but still takes new clubs.
        for (int oldVersion : new int[] {ClubDbHelper.DATABASE_VERSION - 1, ClubDbHelper.DATABASE_VERSION + 1}) {
            new ClubDb(app).update(1, "One");
            SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath(ClubDbHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            old.setVersion(oldVersion);
            old.close();

            ClubDb reopened = new ClubDb(app);
            assertEquals(0, reopened.getCount());
            assertTrue(reopened.update(2, "Two"));
        }
    }
}
