/*
 * Stand-in for the DragSortListView library (com.mobeta, not served by any registry): starts and
 * drives drags on a DragSortListView. Set it as the list's OnTouchListener and float view manager.
 *
 * Rules:
 * - A touch-down inside the shown view with id dragHandleId of an adapter row starts dragging that
 *   row (the only drag start there is: dragInitMode must be 0). Other touches are left to the list.
 * - Each move asks onDragFloatView where the float view goes; release drops, cancel does not.
 * - Drag-to-remove is not offered: b(false) (remove off) is the only setting, so removeMode is
 *   unused.
 */
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener {

    private final DragSortListView listView;
    private final int dragHandleId;

    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode) {
        if (dragInitMode != 0) {
            throw new IllegalArgumentException("only dragInitMode 0 (drag on touch-down on the handle) is supported");
        }
        this.listView = listView;
        this.dragHandleId = dragHandleId;
    }

    /** Turns drag-to-remove on or off; only off is supported. */
    public void b(boolean removeEnabled) {
        if (removeEnabled) {
            throw new UnsupportedOperationException("drag-to-remove is not supported");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = handlePosition(ev.getX(), ev.getY());
                return position >= 0 && listView.startDrag(position, ev.getX(), ev.getY());
            case MotionEvent.ACTION_MOVE:
                if (listView.isDragging()) {
                    listView.dragTo(ev.getX(), ev.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listView.isDragging()) {
                    listView.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                return false;
            default:
                return listView.isDragging();
        }
    }

    /** The float view for the row at adapter position {@code position}: by default a snapshot of it. */
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView view = new ImageView(listView.getContext());
        view.setImageBitmap(bitmap);
        return view;
    }

    /**
     * Called on each move. {@code position} is the float view's top-left in list coordinates,
     * {@code touch} the finger; change {@code position} to move the float view elsewhere.
     */
    public void onDragFloatView(View floatView, Point position, Point touch) {
    }

    public void onDestroyFloatView(View floatView) {
    }

    /** Adapter position of the row whose drag handle is at list point (x, y), or -1. */
    int handlePosition(float x, float y) {
        int listPosition = listView.pointToPosition((int) x, (int) y);
        int position = listPosition - listView.getHeaderViewsCount();
        int adapterCount = listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
        if (listPosition == DragSortListView.INVALID_POSITION || position < 0 || position >= adapterCount) {
            return -1;
        }
        View row = listView.getChildAt(listPosition - listView.getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        if (handle == null || !handle.isShown()) {
            return -1;
        }
        Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        listView.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains((int) x, (int) y) ? position : -1;
    }
}
