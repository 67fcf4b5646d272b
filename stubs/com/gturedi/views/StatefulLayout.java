/*
 * Shows either all its other children or an error panel with a retry button; unlike the library's
 * StatefulLayout, it offers no loading or empty state.
 */
package com.gturedi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for StatefulLayout (com.gturedi.views is served by no registry here): a layout around its
 * content that shows either that content or an error message with a retry button.
 */
public class StatefulLayout extends FrameLayout {

    private final LinearLayout error;
    private final TextView message;
    private final Button retry;

    public StatefulLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        message = new TextView(context);
        retry = new Button(context);
        retry.setText("重试");
        error = new LinearLayout(context);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        error.addView(message);
        error.addView(retry);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(error, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showContent();
    }

    public void showContent() {
        show(false);
    }

    public void showError(String text, View.OnClickListener listener) {
        message.setText(text);
        retry.setOnClickListener(listener);
        show(true);
    }

    private void show(boolean failed) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility((child == error) == failed ? VISIBLE : GONE);
        }
    }
}
