/*
 * Stand-in for the DragSortListView library (com.mobeta, not served by any registry): a ListView
 * whose rows can be dragged to a new place. The drag is started and driven by a
 * DragSortController (set as both the float view manager and the list's OnTouchListener); this
 * class shows the float view and reports the drop.
 *
 * Rules:
 * - While a row is dragged, the list draws the float view (from the controller's
 *   onCreateFloatView) at the point the controller's onDragFloatView leaves, and leaves the
 *   dragged row's own place empty. The other rows do not move until the drop.
 * - When the float view's centre comes within a sixth of the list's height of its top or bottom
 *   edge, the list scrolls that way (8dp a frame) as long as it can.
 * - On release the target is the adapter row under the float view's centre (the row above a
 *   divider; rows above or below the visible ones give the first or last visible row; headers and
 *   footers clamp to the first or last adapter row). DropListener.drop(from, to) is called with
 *   adapter positions only when they differ; then onDestroyFloatView. A cancelled gesture only
 *   destroys the float view.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        /** Both are adapter positions (list position minus header views). */
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private DragSortController controller;

    // The drag in progress: adapter position, float view, its top-left and the finger's offset
    // from that top.
    private View floatView;
    private int dragFrom = -1;
    private int floatLeft, floatTop, grabOffsetY;
    private final int autoScrollStep;
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (floatView == null) {
                return;
            }
            int direction = autoScrollDirection();
            if (direction != 0) {
                scrollListBy(direction * autoScrollStep);
                postOnAnimation(this);
            }
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        autoScrollStep = Math.max(1, Math.round(8 * context.getResources().getDisplayMetrics().density));
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setFloatViewManager(DragSortController controller) {
        this.controller = controller;
    }

    /** A touch-down on a drag handle is taken from the rows, so the controller sees it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && controller != null
                && controller.handlePosition(ev.getX(), ev.getY()) >= 0) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    boolean isDragging() {
        return floatView != null;
    }

    /** Starts dragging the row at adapter position {@code position}, touched at (x, y). */
    boolean startDrag(int position, float x, float y) {
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (row == null || controller == null || floatView != null) {
            return false;
        }
        View view = controller.onCreateFloatView(position);
        if (view == null) {
            return false;
        }
        view.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        view.layout(0, 0, row.getWidth(), row.getHeight());
        smoothScrollBy(0, 0); // stops a fling
        floatView = view;
        dragFrom = position;
        floatLeft = row.getLeft();
        floatTop = row.getTop();
        grabOffsetY = Math.round(y) - row.getTop();
        invalidate();
        return true;
    }

    void dragTo(float x, float y) {
        if (floatView == null) {
            return;
        }
        Point position = new Point(floatLeft, Math.round(y) - grabOffsetY);
        controller.onDragFloatView(floatView, position, new Point(Math.round(x), Math.round(y)));
        floatLeft = position.x;
        floatTop = position.y;
        removeCallbacks(autoScroll);
        if (autoScrollDirection() != 0) {
            postOnAnimation(autoScroll);
        }
        invalidate();
    }

    /** Ends the drag; with {@code drop} the DropListener hears of the move. */
    void stopDrag(boolean drop) {
        if (floatView == null) {
            return;
        }
        View view = floatView;
        int from = dragFrom;
        int to = positionAt(floatTop + view.getHeight() / 2);
        floatView = null;
        dragFrom = -1;
        removeCallbacks(autoScroll);
        invalidate();
        if (drop && to >= 0 && to != from && dropListener != null) {
            dropListener.drop(from, to);
        }
        controller.onDestroyFloatView(view);
    }

    /** Adapter position of the row at list y, clamped to the adapter rows; -1 with no rows. */
    private int positionAt(int y) {
        int adapterCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        int childCount = getChildCount();
        if (adapterCount <= 0 || childCount == 0) {
            return -1;
        }
        int index = childCount - 1;
        for (int i = 0; i < childCount; i++) {
            if (y < getChildAt(i).getBottom() + getDividerHeight()) {
                index = i;
                break;
            }
        }
        int position = getFirstVisiblePosition() + index - getHeaderViewsCount();
        return Math.max(0, Math.min(adapterCount - 1, position));
    }

    private int autoScrollDirection() {
        int centre = floatTop + floatView.getHeight() / 2;
        int edge = getHeight() / 6;
        if (centre < edge && canScrollList(-1)) {
            return -1;
        }
        if (centre > getHeight() - edge && canScrollList(1)) {
            return 1;
        }
        return 0;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (floatView != null
                && getFirstVisiblePosition() + indexOfChild(child) == dragFrom + getHeaderViewsCount()) {
            return false; // the dragged row's place stays empty
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatLeft, floatTop);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
