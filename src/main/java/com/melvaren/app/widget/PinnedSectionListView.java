/*
 * ListView that, after drawing its rows, paints a copy of the current section's header over its
 * top edge. Headers are found by asking a PinnedSectionListAdapter about each row's view type;
 * with any other adapter nothing is pinned. The copy is a separate view kept in pinnedView and
 * pinnedPosition, which is measured and drawn by hand rather than added as a child.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 描述：分组标题固定在顶部的列表. 适配器的isSectionHeader收到的是行的视图类型
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {

        boolean isSectionHeader(int viewType);
    }

    private View pinnedView;
    /**
     * -1 means no header copy has been built yet.
     */
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isHeader(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isSectionHeader(adapter.getItemViewType(position));
    }

    /**
     * 第一个可见行所属的分组标题画在顶部, 下一个标题到来时把它推上去
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        // Nothing is pinned without an adapter or visible rows, or when the first position is
        // outside the adapter's range.
        if (adapter == null || getChildCount() == 0 || first >= adapter.getCount()) {
            return;
        }
        int header = first;
        // Walks up from the first visible row to the nearest header at or above it; for example,
        // with rows 5 to 9 on screen and a header at 3, row 3 is pinned.
        while (header >= 0 && !isHeader(adapter, header)) {
            header--;
        }
        // Nothing is drawn when no header lies above, or when the header is itself the first row
        // and still fully shown, since the real row already shows.
        if (header < 0 || (header == first && getChildAt(0).getTop() >= 0)) {
            return;
        }
        if (header != pinnedPosition || pinnedView == null) {
            // A new header view is built only when the pinned position changes or no copy exists
            // yet.
            pinnedView = adapter.getView(header, header == pinnedPosition ? pinnedView : null, this);
            pinnedPosition = header;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width is fixed to the list's inner width, and the height is left free so the header
        // takes its natural height.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        int offset = 0;
        if (getChildCount() > 1 && first + 1 < adapter.getCount() && isHeader(adapter, first + 1)) {
            // When the next row is a header, the pinned copy slides up with it: a pinned height of
            // 40 with the next header's top at 25 gives an offset of -15, and a top of 40 or more
            // gives 0.
            offset = Math.min(0, getChildAt(1).getTop() - pinnedView.getMeasuredHeight());
        }
        canvas.save();
        // The padding shift matches where the rows sit, and save and restore keep the translation
        // from affecting later drawing.
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
