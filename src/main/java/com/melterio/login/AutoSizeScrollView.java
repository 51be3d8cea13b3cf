/*
 * ScrollView that animates changes to its own size over 200 ms. While it is shorter than the
 * tallest height it has reached, it stays scrolled to the bottom; at that full height it returns
 * to the top.
 */
package com.melterio.login;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class AutoSizeScrollView extends ScrollView {
    public int maxHeight;

    public AutoSizeScrollView(Context context) {
        super(context);
        setupTransitions();
    }

    public AutoSizeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTransitions();
    }

    public AutoSizeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTransitions();
    }

    public final void setupTransitions() {
        LayoutTransition transition = getLayoutTransition();

        // CHANGING animates bounds changes of the container itself, not only children being added
        // or removed.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setDuration(LayoutTransition.CHANGING, 200);

        maxHeight = 0;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // maxHeight only grows; with heights 800 then 500, 500 < 800 scrolls to the bottom, and
        // growing back to 800 scrolls to the top.
        if(h > maxHeight)
            maxHeight = h;

        // keep the bottom in view while smaller than the tallest size seen
        scrollTo(0, h < maxHeight ? getBottom() : getTop());

    }
}
