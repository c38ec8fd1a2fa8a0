/*
 * Dims a touched view to half opacity while it is pressed and restores full opacity on release or
 * cancel.
 */
package com.melvaren.app.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * 描述：按钮按下时变暗, 松开恢复
 */
public class ButtonTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
