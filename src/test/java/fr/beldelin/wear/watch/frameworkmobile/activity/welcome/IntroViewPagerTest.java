package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.beldelin.wear.watch.racing.PhoneTestRunner;

import java.time.Duration;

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

    /** A locked slide dragged back, then towards the next page, settles on its own page when the finger lifts. */
    @Test
    public void lockedSlideDraggedBothWaysSettlesOnItsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntroViewPager pager = new IntroViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(1, false);
        pager.canSwipe(false);

        pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 340));
        pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 380));
        pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240));
        pager.onTouchEvent(touch(MotionEvent.ACTION_UP, 240));
        for (int i = 0; i < 100; i++) { // the frames of the settling scroll
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals(pager.getWidth(), pager.getScrollX());
    }

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, 500, 0);
    }
}
