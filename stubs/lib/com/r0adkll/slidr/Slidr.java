// Stand-in for the Slidr library (not served): swipe-back for an activity. attach() moves the
// window's content into a frame that follows a drag starting at the left edge to the right, and
// finishes the activity when it is let go past a third of the width or flung; lock() turns it off.
package com.r0adkll.slidr;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Slidr {

    /** What attach() hands back: turns the swipe-back on and off. */
    public interface SlidrInterface {
        void lock();

        void unlock();
    }

    public static SlidrInterface attach(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        // No dimming scrim is drawn behind the sliding content in this stub, unlike Slidr, which
        // draws one by default.
        SlideLayout layout = new SlideLayout(activity, content);
        decor.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    private static class SlideLayout extends FrameLayout implements SlidrInterface {
        private final Activity activity;
        private final View content;
        private final int touchSlop;
        private final float edgeSize;
        private final float flingVelocity;
        private VelocityTracker tracker;
        private boolean locked;
        private boolean fromEdge;
        private boolean dragging;
        private float downX;
        private float downY;

        SlideLayout(Activity activity, View content) {
            super(activity);
            this.activity = activity;
            this.content = content;
            addView(content);
            float density = activity.getResources().getDisplayMetrics().density;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            edgeSize = 32 * density;
            flingVelocity = 1000 * density;
        }

        @Override
        public void lock() {
            locked = true;
        }

        @Override
        public void unlock() {
            locked = false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (tracker != null) {
                    tracker.recycle();
                }
                tracker = VelocityTracker.obtain();
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Only a touch that starts within 32dp of the left edge can start a slide, whereas
                // Slidr's default configuration lets a slide start anywhere on the screen.
                fromEdge = !locked && downX <= edgeSize;
            }
            if (tracker != null) {
                tracker.addMovement(ev);
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (fromEdge && !locked && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = ev.getX() - downX;
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!fromEdge || locked) {
                return super.onTouchEvent(ev);
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                        dragging = true;
                    }
                    if (dragging) {
                        content.setTranslationX(Math.max(0f, dx));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        tracker.computeCurrentVelocity(1000);
                        boolean fling = ev.getActionMasked() == MotionEvent.ACTION_UP
                                && tracker.getXVelocity() > flingVelocity;
                        settle(fling || content.getTranslationX() > getWidth() / 3f);
                    }
                    dragging = false;
                    fromEdge = false;
                    break;
                default:
                    break;
            }
            return true;
        }

        private void settle(boolean close) {
            if (close) {
                content.animate().translationX(getWidth()).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }).start();
            } else {
                content.animate().translationX(0f).setDuration(150).start();
            }
        }
    }
}
