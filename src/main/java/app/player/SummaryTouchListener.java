/*
 * Stops the parent from intercepting touches while the owner's scrollLocked flag is set or more
 * than one finger is down. It returns false so the touched view still handles the event.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;

public class SummaryTouchListener implements View.OnTouchListener {

    public final ChapterFragment gestureOwner;

    public SummaryTouchListener(ChapterFragment owner) {
        gestureOwner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.gestureOwner.scrollLocked
                || event.getPointerCount() > 1) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }

        return false;
    }
}
