package com.telbeza.pqclassschedule;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of clubs for the reorder and remove dialogs. Each row shows the club's title, and its id
 * is the club id, so a row keeps its id when rows move.
 */
public class StableArrayAdapter extends ArrayAdapter<StableArrayAdapter.ClubItem> {

    public static class ClubItem {
        final int id;
        final String title;

        ClubItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        // ArrayAdapter shows toString() in the row's TextView.
        @Override
        public String toString() {
            return title;
        }
    }

    public StableArrayAdapter(Context context, int textViewResourceId, List<ClubItem> clubs) {
        super(context, textViewResourceId, clubs);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
