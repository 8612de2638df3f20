package com.telbeza.pqclassschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The club list of the reorder and remove dialogs (R.id.listView). A long press on a row starts
 * dragging it; moving the finger over another row moves the dragged club there in the list given
 * to setArrayList(), and lifting the finger ends the drag.
 */
public class DynamicListView extends ListView {

    private ArrayList<StableArrayAdapter.ClubItem> clubList = null;
    private boolean ignoreItemLongClick = false;
    // the list position of the row being dragged, or INVALID_POSITION when nothing is dragged
    private int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false lets the long press go on as a plain touch.
                if (ignoreItemLongClick) {
                    return false;
                }
                log("Drag started at " + position);
                dragPosition = position;
                return true;
            }
        });
    }

    public void setArrayList(ArrayList<StableArrayAdapter.ClubItem> clubList) {
        this.clubList = clubList;
    }

    public void setIgnoreItemLongClick(boolean ignore) {
        ignoreItemLongClick = ignore;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition != INVALID_POSITION) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    final int position = pointToPosition((int) event.getX(), (int) event.getY());
                    if (position != INVALID_POSITION && position != dragPosition) {
                        log("Move " + dragPosition + " to " + position);
                        clubList.add(position, clubList.remove(dragPosition));
                        dragPosition = position;
                        ((ArrayAdapter<?>) getAdapter()).notifyDataSetChanged();
                    }
                    // The list does not scroll while a row is dragged.
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    log("Drag ended at " + dragPosition);
                    dragPosition = INVALID_POSITION;
                    // ListView still gets the lift to clear its pressed state; after a long
                    // press it does not count as a click.
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private static void log(String message) {
        ClassScheduleActivity.log("DynamicListView: " + message);
    }
}
