/*
 * Subclasses the library sliding panel so its drag view no longer toggles the panel when clicked.
 */
package com.lansano.kos.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDragView(View dragView) {
        super.setDragView(dragView);

        // Keep the drag view from toggling the panel on click
        if(dragView != null) {
            // setOnClickListener marks a view clickable even for a null listener, so clickability
            // is cleared afterwards.
            dragView.setOnClickListener(null);
            dragView.setClickable(false);
        }
    }
}
