package com.youth.sg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.youth.sgfunnyquotes.ProjectActivity;

import gallery.GalleryServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, started as a user starts it, against the gallery server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Application app = RuntimeEnvironment.getApplication();
    GalleryServer server;
    String rating = app.getString(R.string.url_rating);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "user1");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        ImageLoader.getInstance().destroy();
    }

    /** Serves count images made here; the server numbers them 1 to count. */
    void serve(int count) throws Exception {
        File dir = tmp.newFolder();
        for (int i = 1; i <= count; i++) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, String.format("%03d.png", i)));
        }
        server = new GalleryServer(dir, android.net.Uri.parse(app.getString(R.string.url_json)).getPort());
    }

    /** Starts the launcher activity as the launcher does, after ProjectApp. */
    static ProjectActivity launch() {
        return Robolectric.buildActivity(ProjectActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static void layout(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, height);
    }

    static FrgMain frg(ProjectActivity act, int tab) {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("tabnum") == tab && f.getView() != null) return (FrgMain) f;
        }
        throw new AssertionError("no grid for tab " + tab);
    }

    static GridView grid(ProjectActivity act, int tab) throws InterruptedException {
        FrgMain f = frg(act, tab);
        GridView grid = (GridView) f.getView().findViewById(R.id.gridview);
        waitFor(() -> f.getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        layout(grid, 480);
        return grid;
    }

    static String rating(GridView grid, int pos) {
        return ((TextView) grid.getChildAt(pos).findViewById(R.id.tv_rating)).getText().toString();
    }

    /** Taps image pos of the grid and starts the pager with the intent that the tap sent. */
    static ActivityController<ActPager> open(ProjectActivity act, GridView grid, int pos) {
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(ActPager.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActPager.class, intent).setup();
    }

    static ViewPager pager(Activity act) {
        return (ViewPager) act.findViewById(R.id.pager);
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static View menuItem(Activity act, String title) {
        act.findViewById(R.id.buttonMenu).performClick();
        LinearLayout items = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().equals(title)) return items.getChildAt(i);
        }
        return null;
    }

    @Test
    public void launchOpensTheTabChosenLastTime() {
        LibPrefs.setSelectedTab(app, 2);
        ProjectActivity act = launch();
        ActionBar bar = act.getActionBar();
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(4, bar.getTabCount());
        assertEquals("Hot New Top Fav", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " "
                + bar.getTabAt(2).getText() + " " + bar.getTabAt(3).getText());
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertEquals(2, pager(act).getCurrentItem());
    }

    @Test
    public void tabTapAndSwipeStayInStepAndAreStored() {
        ProjectActivity act = launch();
        act.getActionBar().selectTab(act.getActionBar().getTabAt(3));
        assertEquals(3, pager(act).getCurrentItem());
        assertEquals(3, LibPrefs.getSelectedTab(app));
        pager(act).setCurrentItem(1);
        assertEquals(1, act.getActionBar().getSelectedNavigationIndex());
        assertEquals(1, LibPrefs.getSelectedTab(app));
    }

    @Test
    public void gridShowsTheTabsOrderWithRatings() throws Exception {
        serve(3);
        LibJson.readJSON(rating + "?ImgId=3&UserCode=a&RatingValue=1");
        LibJson.readJSON(rating + "?ImgId=3&UserCode=user1&RatingValue=1");
        LibJson.readJSON(rating + "?ImgId=2&UserCode=b&RatingValue=-1");
        ProjectActivity act = launch();
        GridView hot = grid(act, 0);
        assertEquals(3, hot.getCount());
        assertEquals("+2 -1 +0", rating(hot, 0) + " " + rating(hot, 1) + " " + rating(hot, 2));
        // Fav is sent the device id as usercode: user1 liked image 3 alone
        act.getActionBar().selectTab(act.getActionBar().getTabAt(3));
        GridView fav = grid(act, 3);
        assertEquals(1, fav.getCount());
        assertEquals("+2", rating(fav, 0));
    }

    @Test
    public void gridWithNoServerSaysItFailed() throws Exception {
        ProjectActivity act = launch();
        assertEquals(0, grid(act, 0).getCount());
        assertEquals("Failed to update gallery.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingNearTheEndAppendsEachPageOnce() throws Exception {
        serve(70);
        ProjectActivity act = launch();
        GridView grid = grid(act, 0);
        assertEquals(30, grid.getCount());
        for (int expected : new int[] {60, 70, 70}) {
            grid.setSelection(grid.getCount() - 1);
            layout(grid, 480);
            grid = grid(act, 0);
            assertEquals(expected, grid.getCount());
        }
        // the grid's own refresh tells the grid that it emptied the list, and paging starts again
        frg(act, 0).onClickRefresh(null);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 100 : 400, 0));
        }
        grid = grid(act, 0);
        assertEquals(30, grid.getCount());
        grid.setSelection(29);
        layout(grid, 480);
        assertEquals(60, grid(act, 0).getCount());
    }

    @Test
    public void tapOpensThePagerAtThatImage() throws Exception {
        serve(3);
        LibJson.readJSON(rating + "?ImgId=2&UserCode=a&RatingValue=1");
        ProjectActivity act = launch();
        act.getActionBar().selectTab(act.getActionBar().getTabAt(1));
        ActPager pager = open(act, grid(act, 1), 1).get();
        Intent intent = pager.getIntent();
        assertEquals(1, intent.getIntExtra("tabnum", -1));
        // all three show at once, so the grid has asked for page 1 too
        assertEquals(1, intent.getIntExtra("page", -1));
        assertEquals(3, LibImg.ImgFromJson(intent.getStringExtra("jsonImg")).size());
        assertEquals(1, pager(pager).getCurrentItem());
        assertEquals("+1", text(pager, R.id.textRating));
    }

    @Test
    public void pagerStepsAndLoadsTheNextPageNearTheEnd() throws Exception {
        serve(40);
        LibJson.readJSON(rating + "?ImgId=39&UserCode=a&RatingValue=-1");
        ProjectActivity act = launch();
        act.getActionBar().selectTab(act.getActionBar().getTabAt(1));
        ActPager pager = open(act, grid(act, 1), 0).get();
        assertEquals("0", text(pager, R.id.textRating));
        pager.onClickRight(null);
        assertEquals(1, pager(pager).getCurrentItem());
        assertEquals("-1", text(pager, R.id.textRating));
        pager.onClickLeft(null);
        assertEquals(0, pager(pager).getCurrentItem());
        pager(pager).setCurrentItem(26);
        waitFor(() -> pager(pager).getAdapter().getCount() == 40);
        assertEquals("List Updated.", ShadowToast.getTextOfLatestToast());
        LinearLayout layout = (LinearLayout) pager.findViewById(R.id.LayoutPager);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        // started without extras the pager is empty, and neither its rating, Like nor Save reads an image
        ActPager empty = Robolectric.buildActivity(ActPager.class).setup().get();
        empty.onClickLike(null);
        menuItem(empty, "Save to SD Card").performClick();
        assertEquals(0, pager(empty).getAdapter().getCount());
    }

    @Test
    public void likeAndDislikeSendTheRatingAndShowTheReply() throws Exception {
        serve(2);
        ProjectActivity act = launch();
        ActPager pager = open(act, grid(act, 0), 1).get();
        pager.onClickLike(null);
        waitFor(() -> "Thanks! Image 2 is now rated 1.".equals(ShadowToast.getTextOfLatestToast()));
        pager.onClickDislike(null);
        waitFor(() -> "Thanks! Image 2 is now rated -1.".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        server = null;
        pager.onClickLike(null);
        waitFor(() -> "Failed to submit rating, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuSavesAndSharesTheCachedImage() throws Exception {
        serve(1);
        ProjectActivity act = launch();
        ActPager pager = open(act, grid(act, 0), 0).get();
        String url = LibImg.ImgFromJson(pager.getIntent().getStringExtra("jsonImg")).get(0).url;
        waitFor(() -> DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null);
        assertNull(menuItem(pager, "Rate This App"));

        menuItem(pager, "Save to SD Card").performClick();
        assertEquals("Image Saved.", ShadowToast.getTextOfLatestToast());
        File saved = new File(shadowOf(app).getBroadcastIntents().get(0).getData().getPath());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg"));
        assertArrayEquals(Files.readAllBytes(DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()).toPath()),
                Files.readAllBytes(saved.toPath()));

        menuItem(pager, "Share").performClick();
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
        // the interstitial shows when the share returns, and its time is stored
        shadowOf(pager).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(LibPrefs.canShowInterstitial(app, 1));

        ImageLoader.getInstance().clearDiskCache();
        menuItem(pager, "Save to SD Card").performClick();
        assertEquals("Error! Cache not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateThisAppIsListedWhenTheRaterAllowsAndOpensTheMarket() throws Exception {
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 10)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 86400000L).commit();
        serve(1);
        ProjectActivity act = launch();
        ActPager pager = open(act, grid(act, 0), 0).get();
        menuItem(pager, "Rate This App").performClick();
        assertEquals("market://details?id=com.youth.sgfunnyquotes", shadowOf(pager).getNextStartedActivity().getDataString());
        assertTrue(app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));
    }

    @Test
    public void mainMenuRatesAndRefreshes() throws Exception {
        serve(2);
        ProjectActivity act = launch();
        GridView before = grid(act, 0);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_rating));
        assertEquals("market://details?id=com.youth.sgfunnyquotes", shadowOf(act).getNextStartedActivity().getDataString());
        assertTrue(app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));
        shadowOf(app).checkActivities(true);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_rating));
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());

        // an entry that no grid loads again, so the check doesn't race the grids' own images
        ImageLoader.getInstance().getDiskCache().save("cached", new ByteArrayInputStream(new byte[1]), null);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_refresh));
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());
        assertNull(ImageLoader.getInstance().getDiskCache().get("cached"));
        GridView after = grid(act, 0);
        assertNotSame(before, after);
        assertEquals(2, after.getCount());
    }

    @Test
    public void backOnTheMainScreenFinishes() {
        ProjectActivity act = launch();
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void recreatingThePagerKeepsTheLoadedList() throws Exception {
        serve(70);
        ProjectActivity act = launch();
        ActivityController<ActPager> controller = open(act, grid(act, 0), 0);
        pager(controller.get()).setCurrentItem(29);
        waitFor(() -> pager(controller.get()).getAdapter().getCount() == 60);
        controller.recreate();
        assertEquals(60, pager(controller.get()).getAdapter().getCount());
        assertEquals(29, pager(controller.get()).getCurrentItem());
        // the next page after a recreate is page 2, not page 1 again
        pager(controller.get()).setCurrentItem(59);
        waitFor(() -> pager(controller.get()).getAdapter().getCount() > 60);
        assertEquals(70, pager(controller.get()).getAdapter().getCount());
    }
}
