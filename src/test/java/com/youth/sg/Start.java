package com.youth.sg;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.youth.sgfunnyquotes.ProjectActivity;

import gallery.GalleryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: serves the images of -Dimages (default: the app's own
 * drawables) with the gallery server stand-in, launches ProjectActivity as the launcher does, waits
 * for the first grid, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        File images = new File(System.getProperty("images", "src/main/res/drawable"));
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_json)).getPort();
        GalleryServer server = new GalleryServer(images, port);
        try {
            ProjectActivity act = Robolectric.buildActivity(ProjectActivity.class).setup().get();
            ActionBar bar = act.getActionBar();
            GridView grid = (GridView) act.getSupportFragmentManager().getFragments().get(bar.getSelectedNavigationIndex())
                    .getView().findViewById(R.id.gridview);
            // the list, then two seconds for the images
            long end = System.currentTimeMillis() + 10000;
            for (; grid.getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            View screen = act.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            System.out.print("Tabs:");
            for (int i = 0; i < bar.getTabCount(); i++) {
                System.out.print(i == bar.getSelectedNavigationIndex() ? " [" + bar.getTabAt(i).getText() + "]" : " " + bar.getTabAt(i).getText());
            }
            System.out.println();
            System.out.println("Grid of " + grid.getCount() + " images, " + grid.getChildCount() + " on screen:");
            if (grid.getCount() > 0) {
                // a tap hands the pager the grid's list, which names each image's URL
                grid.performItemClick(grid.getChildAt(0), 0, 0);
                List<LibImg.cImg> shown = LibImg.ImgFromJson(shadowOf(act).getNextStartedActivity().getStringExtra("jsonImg"));
                for (int i = 0; i < grid.getChildCount(); i++) {
                    System.out.println("  " + shown.get(i).url + "  " + ((TextView) grid.getChildAt(i).findViewById(R.id.tv_rating)).getText());
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png");
        } finally {
            server.stop();
        }
    }
}
