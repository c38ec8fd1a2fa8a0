/*
 * Custom view that draws the upper half of a circle and, under its center, the target amount
 * formatted as money. setTargetValue stores the amount, copies it into the content description and
 * requests a redraw. onDraw recomputes the arc from the current width and height every time.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melvaren.app.catering.R;
import com.melvaren.app.util.MoneyFormatter;

/**
 * 描述：仪表盘: 一段圆弧, 中间写目标值(今日收款)
 */
public class DashBoardView extends View {

    /**
     * 仪表盘上的事件交给宿主
     */
    public interface DashBoardListener {
        void notifyHostActivity();
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float targetValue;

    public DashBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width and text size are given in dp and scaled by density; for example, 8 dp is
        // 16 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(getResources().getColor(R.color.primary));
        textPaint.setColor(getResources().getColor(R.color.font_main));
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTargetValue(float value) {
        targetValue = value;
        setContentDescription(MoneyFormatter.formatMoney(value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = arcPaint.getStrokeWidth();
        // The circle must fit the width and, because only its top half shows, twice the height,
        // minus one stroke on each side. For a 400x150 view with stroke 8: min(400, 300) - 16 =
        // 284, left = 58, and the rect spans 58..342 by 8..292, so the circle's center sits at y =
        // 150, the bottom edge.
        float size = Math.min(getWidth(), getHeight() * 2) - stroke * 2;
        float left = (getWidth() - size) / 2;
        arcRect.set(left, stroke, left + size, stroke + size);
        // Starting at 180 degrees and sweeping 180 clockwise draws only the top half, as an open
        // stroke.
        canvas.drawArc(arcRect, 180, 180, false, arcPaint);
        // The text is centered horizontally, with its baseline one stroke width above the bottom
        // edge.
        canvas.drawText("￥" + MoneyFormatter.formatMoney(targetValue), getWidth() / 2f, getHeight() - stroke, textPaint);
    }
}
