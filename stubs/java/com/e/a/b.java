/*
 * Stand-in for the RecyclerView divider library that the app uses under the shrunk name com.e.a.b:
 * new b.a(context).a(drawableRes).b() builds an ItemDecoration that draws the drawable under
 * every row of a vertical list.
 */
package com.e.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class b extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    private b(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }

    /**
     * Builder
     */
    public static class a {

        private final Context context;
        private Drawable drawable;

        public a(Context context) {
            this.context = context;
        }

        public a a(int drawableRes) {
            drawable = ContextCompat.getDrawable(context, drawableRes);
            return this;
        }

        public b b() {
            return new b(drawable);
        }
    }
}
