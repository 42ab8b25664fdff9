/*
 * Tests, on the main looper, how ConvenientBanner turns its pages on a timer. setUp gives each
 * test a new banner showing three plain pages. Each test then moves the main looper's clock
 * forward with idleMainLooper and reads getCurrentItem.
 */
package lib.viewpager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


import lib.viewpager.banner.ConvenientBanner;

/**
 * The banner over three pages: auto-turning, and looping back to the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvenientBannerTest {
    private ConvenientBanner banner;

    @Before
    public void setUp() {
        // Attached to a window, as in the app: a detached view runs no posted task.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new ConvenientBanner(activity);
        activity.setContentView(banner);
        banner.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Three pages give positions 0 to 2, so position 2 is the last page in the looping
                // tests.
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                // The page view is also the key that instantiateItem returns, so isViewFromObject
                // can match by identity.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    @Test
    public void startTurningAdvancesOnePageEachInterval() {
        banner.startTurning(5000L);
        // 4999 ms is one short of the interval, so no turn may have run yet.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertEquals(0, banner.getCurrentItem());
        // The one extra millisecond reaches exactly 5000 ms, the first turn.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, banner.getCurrentItem());
        // At 10000 ms the second turn lands on position 2.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(2, banner.getCurrentItem());
    }

    @Test
    public void loopingPastTheLastPageReturnsToTheFirst() {
        banner.setCanLoop(true);
        banner.setCurrentItem(2);
        banner.startTurning(1000L);
        // One interval from the last page, with looping on, wraps to position 0.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(0, banner.getCurrentItem());
    }

    @Test
    public void withoutLoopingTurningStopsAtTheLastPage() {
        banner.setCanLoop(false);
        banner.setCurrentItem(2);
        banner.startTurning(1000L);
        // 3000 ms gives three intervals of 1000 ms, yet without looping the banner stays on
        // position 2.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(2, banner.getCurrentItem());
    }
}
