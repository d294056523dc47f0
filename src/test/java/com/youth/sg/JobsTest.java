package com.youth.sg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.youth.sgfunnyquotes.ProjectActivity;

import gallery.GalleryServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    GalleryServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "user1");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        ImageLoader.getInstance().destroy();
    }

    void serve(int count) throws Exception {
        File dir = Files.createTempDirectory("gallery").toFile();
        for (int i = 1; i <= count; i++) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, i);
            ImageIO.write(img, "png", new File(dir, String.format("%03d.png", i)));
        }
        int port = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_json)).getPort();
        server = new GalleryServer(dir, port);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    static GridView grid(ProjectActivity act, int tab) {
        return (GridView) ((android.support.v4.app.FragmentActivity) act).getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.gridview);
    }

    @Test
    public void launchShowsTabsAndGrid() throws Exception {
        serve(5);
        ProjectActivity act = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        ActionBar bar = act.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("Hot", bar.getTabAt(0).getText());
        GridView grid = (GridView) act.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 5);
        grid.measure(0, 0);
        grid.layout(0, 0, 720, 1280);
        TextView tv = (TextView) grid.getChildAt(0).findViewById(R.id.tv_rating);
        assertEquals("+0", tv.getText().toString());
    }
}
