/*
 * Stand-in for the SwipeMenuListView library (com.baoyz, not served by any registry): a ListView
 * whose rows slide left under the finger to reveal a menu of buttons built by a SwipeMenuCreator.
 *
 * The adapter is not wrapped: rows stay the adapter's own views (their tags, ids and item clicks
 * are untouched). The open row is moved with translationX and the list draws the menu in the
 * space it leaves on the right, and hit-tests it itself.
 *
 * Rules:
 * - A swipe starts when the finger moves left more than the touch slop, further than it moves
 *   vertically, on an adapter row whose menu (built by the creator for that gesture) is wider
 *   than 0, and, if the adapter implements ICanSwipeController, whose canSwipe(position) is true.
 *   A move that is first vertical is left to the list: it scrolls. A left swipe on a row that
 *   may not swipe does nothing (in particular, no item click).
 * - On release the menu opens if more than half of its width is showing, else it closes.
 * - One menu is open at most. While it is open, a touch on one of its buttons is a button tap;
 *   any other touch (on the list or the open row) closes the menu and is consumed up to its
 *   release: it neither clicks nor scrolls.
 * - A button tap (down and up on the same button) calls the listener with the row's adapter
 *   position (list position minus header views), the menu and the button's index. If the listener
 *   returns false, the list closes the menu; if it returns true, the menu is left as the listener
 *   left it (callers close it themselves with smoothCloseMenu()).
 * - A change of the adapter's data closes the menu at once.
 * - Touches with no menu open and no swipe are plain ListView touches (item clicks, scrolling).
 */
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** @return true to leave the menu as it is, false to have the list close it */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int NONE = 0, SCROLL = 1, SWIPE = 2, PRESS_ITEM = 3, CONSUME = 4;
    private static final int ANIMATION_MS = 200;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private ListAdapter adapter;
    private final int touchSlop;
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            closeMenuNow();
        }

        @Override
        public void onInvalidated() {
            closeMenuNow();
        }
    };

    // The row being swiped or open: its view, list position and menu; offset is how far (px) it
    // has slid left.
    private View row;
    private int rowPosition;
    private SwipeMenu menu;
    private int offset;
    private boolean open;
    private ValueAnimator animator;

    // The current gesture.
    private int mode = NONE;
    private float downX, downY;
    private int pressedIndex = -1;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        closeMenuNow();
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // The caller's adapter is passed on unchanged, so getAdapter() returns it here; the
        // library's list instead hands ListView its own wrapping adapter, and getAdapter() returns
        // that wrapper.
        super.setAdapter(adapter);
    }

    /** Slides the open menu shut. Does nothing when no menu is open. */
    public void smoothCloseMenu() {
        if (row != null) {
            if (mode == SWIPE) {
                mode = CONSUME; // the finger no longer moves the row
            }
            animateTo(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dropStaleRow();
                downX = x;
                downY = y;
                mode = NONE;
                if (open) {
                    pressedIndex = menuItemAt(x, y);
                    if (pressedIndex >= 0) {
                        mode = PRESS_ITEM;
                    } else {
                        mode = CONSUME;
                        smoothCloseMenu();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == PRESS_ITEM || mode == CONSUME) {
                    return true;
                }
                if (mode == SWIPE) {
                    if (row != null) {
                        setOffset(clamp(Math.round(downX - x)));
                    }
                    return true;
                }
                if (mode == NONE) {
                    float dx = x - downX;
                    float dy = y - downY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        mode = SCROLL;
                    } else if (dx < -touchSlop && -dx > Math.abs(dy)) {
                        // A left swipe is never a click: the list and its rows lose the gesture.
                        mode = startSwipe() ? SWIPE : CONSUME;
                        downX = x;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        ViewParent parent = getParent();
                        if (parent != null && mode == SWIPE) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int gesture = mode;
                mode = NONE;
                if (gesture == PRESS_ITEM) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && menuItemAt(x, y) == pressedIndex) {
                        clickMenuItem(pressedIndex);
                    }
                    return true;
                }
                if (gesture == CONSUME) {
                    return true;
                }
                if (gesture == SWIPE && row != null) {
                    int width = menu.width();
                    animateTo(offset * 2 > width ? width : 0);
                    return true;
                }
                if (gesture == SWIPE) {
                    return true;
                }
                break;
            default:
                if (mode == SWIPE || mode == PRESS_ITEM || mode == CONSUME) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Picks the row under the down point and builds its menu; false when it may not swipe. */
    private boolean startSwipe() {
        if (menuCreator == null || adapter == null) {
            return false;
        }
        int position = pointToPosition((int) downX, (int) downY);
        int adapterPosition = position - getHeaderViewsCount();
        if (position == INVALID_POSITION || adapterPosition < 0 || adapterPosition >= adapter.getCount()) {
            return false;
        }
        if (adapter instanceof ICanSwipeController
                && !((ICanSwipeController) adapter).canSwipe(adapterPosition)) {
            return false;
        }
        SwipeMenu built = new SwipeMenu(getContext());
        // Here the creator runs each time a swipe starts; the library's list instead builds a menu
        // when its adapter makes a new row view, and keeps it with that view.
        menuCreator.create(built);
        if (built.width() <= 0) {
            return false;
        }
        closeMenuNow();
        row = getChildAt(position - getFirstVisiblePosition());
        rowPosition = position;
        menu = built;
        return true;
    }

    private void clickMenuItem(int index) {
        boolean keep = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(rowPosition - getHeaderViewsCount(), menu, index);
        if (!keep) {
            smoothCloseMenu();
        }
    }

    /** Index of the menu button under (x, y) in list coordinates, or -1. */
    private int menuItemAt(float x, float y) {
        if (row == null || y < row.getTop() || y >= row.getBottom()) {
            return -1;
        }
        float left = row.getRight() - offset;
        for (int i = 0; i < menu.items.size(); i++) {
            int width = Math.max(0, menu.items.get(i).width);
            if (x >= left && x < left + width && x < row.getRight()) {
                return i;
            }
            left += width;
        }
        return -1;
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(menu.width(), value));
    }

    private void setOffset(int value) {
        offset = value;
        row.setTranslationX(-value);
        invalidate();
    }

    private void animateTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        open = target > 0;
        final View animatedRow = row;
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> {
            if (row == animatedRow) {
                setOffset((Integer) a.getAnimatedValue());
                if (!open && offset == 0) {
                    closeMenuNow();
                }
            }
        });
        animator.start();
    }

    /** Closes the menu without animation and forgets the row. */
    private void closeMenuNow() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        if (row != null) {
            row.setTranslationX(0);
        }
        row = null;
        menu = null;
        offset = 0;
        open = false;
        invalidate();
    }

    /** The row view may have been recycled for another position (scroll, layout): forget it. */
    private void dropStaleRow() {
        if (row != null && mode != SWIPE
                && (row.getParent() != this || getPositionForView(row) != rowPosition)) {
            closeMenuNow();
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        dropStaleRow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (row == null || offset <= 0 || row.getParent() != this) {
            return;
        }
        int top = row.getTop();
        int bottom = row.getBottom();
        int right = row.getRight();
        int left = right - offset;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (SwipeMenuItem item : menu.items) {
            int width = Math.max(0, item.width);
            drawItem(canvas, item, left, top, left + width, bottom);
            left += width;
        }
        canvas.restore();
    }

    private void drawItem(Canvas canvas, SwipeMenuItem item, int left, int top, int right, int bottom) {
        Drawable background = item.background();
        if (background != null) {
            background.setBounds(left, top, right, bottom);
            background.draw(canvas);
        }
        Drawable icon = item.icon();
        boolean hasTitle = item.title != null && !item.title.isEmpty();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                item.titleSize > 0 ? item.titleSize : 15, getResources().getDisplayMetrics());
        titlePaint.setTextSize(textSize);
        titlePaint.setColor(item.titleColor);
        Paint.FontMetrics fm = titlePaint.getFontMetrics();
        int iconHeight = icon == null ? 0 : icon.getIntrinsicHeight();
        int textHeight = hasTitle ? Math.round(fm.descent - fm.ascent) : 0;
        int gap = icon != null && hasTitle ? Math.round(textSize / 4) : 0;
        int y = top + (bottom - top - iconHeight - gap - textHeight) / 2;
        int centerX = (left + right) / 2;
        if (icon != null) {
            int iconWidth = icon.getIntrinsicWidth();
            icon.setBounds(centerX - iconWidth / 2, y, centerX - iconWidth / 2 + iconWidth, y + iconHeight);
            icon.draw(canvas);
            y += iconHeight + gap;
        }
        if (hasTitle) {
            canvas.drawText(item.title, centerX, y - fm.ascent, titlePaint);
        }
    }
}
