/*
 * A blank view that takes over every gesture starting on it by returning true for the down event.
 * Reset and measuring add nothing to the base behaviour.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class EmptyTouchView extends View implements DisplayView {

    public EmptyTouchView(Context context) {
        super(context);

        setOnTouchListener(new OnTouchListener() {

            // Only ACTION_DOWN is consumed. Every later event of the gesture returns false.
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                // event is consumed when action is down
                return event.getActionMasked() == MotionEvent.ACTION_DOWN ? true:false;
            }
        });
    }

    @Override
    public void onReset() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
