/*
 * A ScrollView that sums each touch gesture's horizontal and vertical travel and intercepts only
 * gestures at least as vertical as horizontal, leaving mostly horizontal ones to its children.
 */
package com.lansano.kos.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class RapScrollView extends ScrollView {
  public float totalDx;
  public float totalDy;

  public float lastX;
  public float lastY;

  public RapScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Each new gesture resets both totals and the last point.
        totalDx = totalDy = 0;
        lastX = ev.getX();
        lastY = ev.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        float currentX = ev.getX();
        float currentY = ev.getY();

        totalDx += Math.abs(currentX - lastX);
        totalDy += Math.abs(currentY - lastY);

        lastX = currentX;
        lastY = currentY;
        break;
    }
    // Only intercept mostly vertical gestures.
    return totalDx <= totalDy && super.onInterceptTouchEvent(ev);
  }
}
