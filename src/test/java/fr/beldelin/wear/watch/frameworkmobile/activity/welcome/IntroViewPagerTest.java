package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import fr.beldelin.wear.watch.racing.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
public class IntroViewPagerTest {

    /** A locked slide asks for the next page only on a swipe towards it (left), not on a swipe back. */
    @Test
    public void lockedSlideAsksForNextPageOnlyOnSwipeTowardsIt() {
        IntroViewPager pager = new IntroViewPager(RuntimeEnvironment.getApplication());
        int[] requests = {0};
        pager.setOnNextPageRequestedListener(() -> requests[0]++);
        pager.canSwipe(false);

        pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 360));
        assertEquals("swipe back", 0, requests[0]);

        pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 240));
        assertEquals("swipe to the next page", 1, requests[0]);
    }

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, 500, 0);
    }
}
