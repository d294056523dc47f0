package com.youth.sg;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: LibPrefs' timers and counters, and endless-scroll paging. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    Application app = RuntimeEnvironment.getApplication();

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void appRaterNeedsMoreLaunchesAndDaysAndNoOptOut() {
        for (int launch = 1; launch <= 10; launch++) {
            assertFalse(LibPrefs.canShowAppRater(app, 1, 10));
        }
        // the eleventh launch passes the count, but the first launch was today
        assertFalse(LibPrefs.canShowAppRater(app, 1, 10));
        prefs("apprater").edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY - HOUR).commit();
        assertTrue(LibPrefs.canShowAppRater(app, 1, 10));
        assertFalse(LibPrefs.canShowAppRater(app, 2, 10));
        LibPrefs.disableRater(app);
        assertFalse(LibPrefs.canShowAppRater(app, 1, 10));
    }

    @Test
    public void interstitialWaitsWholeHoursAfterTheLastOne() {
        assertTrue(LibPrefs.canShowInterstitial(app, 1));
        assertTrue(LibPrefs.canShowInterstitial(app, 1));
        LibPrefs.setLastInterstitial(app);
        assertFalse(LibPrefs.canShowInterstitial(app, 1));
        prefs("ad").edit().putLong("last_interstitial_show", System.currentTimeMillis() - 90 * 60000L).commit();
        assertTrue(LibPrefs.canShowInterstitial(app, 1));
        assertFalse(LibPrefs.canShowInterstitial(app, 2));
    }

    @Test
    public void refreshAndClearMemoryComeOncePerIntervalEachUnderItsOwnKey() {
        assertFalse(LibPrefs.needRefresh(app, 2));
        assertFalse(LibPrefs.needClearMemory(app, 2));
        prefs("profile").edit().putLong("date_last_refresh", System.currentTimeMillis() - 3 * DAY).commit();
        assertFalse(LibPrefs.needClearMemory(app, 2));
        assertTrue(LibPrefs.needRefresh(app, 2));
        assertFalse(LibPrefs.needRefresh(app, 2));
        prefs("profile").edit().putLong("date_last_cleared", System.currentTimeMillis() - 3 * DAY).commit();
        assertFalse(LibPrefs.needClearMemory(app, 3));
        assertTrue(LibPrefs.needClearMemory(app, 2));
        assertFalse(LibPrefs.needClearMemory(app, 2));
    }

    @Test
    public void randomBooleanOfOneInOneIsAlwaysTrue() {
        for (int i = 0; i < 20; i++) {
            assertTrue(LibPrefs.getRandomBoolean(1));
        }
    }

    @Test
    public void endlessScrollAsksForEachPageOnceAfterThePreviousArrived() {
        final List<Integer> pages = new ArrayList<Integer>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };
        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 0, 12, 30);
        assertEquals(List.of(), pages);
        listener.onScroll(null, 15, 12, 30);
        listener.onScroll(null, 18, 12, 30);
        assertEquals(List.of(1), pages);
        listener.onScroll(null, 18, 12, 60);
        assertEquals(List.of(1), pages);
        listener.onScroll(null, 45, 12, 60);
        assertEquals(List.of(1, 2), pages);
        // an empty page adds nothing, so no page is asked for again
        listener.onScroll(null, 48, 12, 60);
        assertEquals(List.of(1, 2), pages);
    }
}
