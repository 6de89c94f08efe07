/*
 * A ViewPager that can lock swiping forward while still allowing a swipe back, and that tells a
 * listener when the user tries a blocked swipe. Both touch handlers record the x position of
 * ACTION_DOWN and always pass that event to ViewPager. Later events reach ViewPager only while
 * canSwipe(true) is set, or, in onTouchEvent, when the finger has moved right. Otherwise
 * checkRequestedNextPageBlocked measures the travel from the recorded x and sends the callback at
 * most once per second.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import fr.beldelin.wear.watch.framework.utils.Logger;

public class IntroViewPager extends ViewPager {

    private static final String TAG = "IntroViewPager";
    /**
     * Swiping starts enabled; canSwipe(false) locks it.
     */
    private boolean mCanSwipe = true;
    private float currentTouchDownX;
    /**
     * Starts at 0, so the first blocked swipe always sends a notification.
     */
    private long lastRequestedNextPageBlocked = 0L;
    private OnNextPageRequestedListener nextPageRequestedListener;

    public IntroViewPager(Context context) {
        super(context);
    }

    public IntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // catches the IllegalArgumentException that ViewPager may throw on some touch sequences
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // remember where the touch started
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                currentTouchDownX = ev.getX();
                // The down event always reaches ViewPager, even while locked, so that ViewPager
                // can follow a gesture it may later be allowed to handle, such as a swipe back.
                return super.onInterceptTouchEvent(ev);
            }

            if (mCanSwipe) {
                return super.onInterceptTouchEvent(ev);
            }

            // if unable to swipe, we check if user was trying to
            checkRequestedNextPageBlocked(ev);
            // While locked, returning false leaves the gesture to the child views whatever its
            // direction; only a travel towards the next page past the threshold notifies.
            return false;
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "onInterceptTouchEvent: Something went wrong");
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // remember where the touch started
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                currentTouchDownX = ev.getX();
                return super.onTouchEvent(ev);
            }

            // swiping back to the previous page is always allowed, and the gesture's end always reaches ViewPager
            if (mCanSwipe || isSwipeToRight(ev)
                    || ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
                return super.onTouchEvent(ev);

            // if unable to swipe, we check if user was trying to
            checkRequestedNextPageBlocked(ev);
            return false;
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "onTouchEvent: Something went wrong");
            return false;
        }
    }

    /**
     * A non-negative change in x since the down event counts as rightward, for example from x=100
     * to x=180. onTouchEvent passes such moves on even while locked, which moves toward the
     * previous page.
     */
    private boolean isSwipeToRight(MotionEvent ev) {
        return ev.getX() - currentTouchDownX >= 0;
    }

    private void checkRequestedNextPageBlocked(MotionEvent ev) {
        // Only leftward moves (towards the next page) count. With a down at x=300, a move to
        // x=270 travels 30 pixels, passes the 25 threshold and can notify; a move to x=290
        // travels only 10 and a move to x=330 goes back: both are ignored.
        if (ev.getAction() != MotionEvent.ACTION_MOVE) return;
        if (currentTouchDownX - ev.getX() >= 25) {
            // notify at most once per second
            if (System.currentTimeMillis() - lastRequestedNextPageBlocked >= 1000) {
                lastRequestedNextPageBlocked = System.currentTimeMillis();
                if (nextPageRequestedListener != null) nextPageRequestedListener.onRequestedNextPageBlocked();
            }
        }
    }

    public void canSwipe(boolean canSwipe) {
        this.mCanSwipe = canSwipe;
    }

    public void setOnNextPageRequestedListener(OnNextPageRequestedListener onNextPageRequestedListener) {
        this.nextPageRequestedListener = onNextPageRequestedListener;
    }

    public interface OnNextPageRequestedListener {
        void onRequestedNextPageBlocked();
    }

}
