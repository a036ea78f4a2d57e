/*
 * Checks how ColumnGridLayoutManager chooses its span count once its RecyclerView has been laid
 * out on screens of different sizes. Each test puts the view in a 1600 by 400 frame and idles the
 * main looper so that layout runs, then reads getSpanCount. The large-screen case also detaches
 * and reattaches the view to see that the count is kept.
 */
package com.syvavio.marshmello_wallpaper_songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);
    private final RecyclerView recyclerView = new RecyclerView(activity);
    /**
     * Three columns are asked for; of the configurations here, only the xlarge landscape one
     * changes that number.
     */
    private final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);

    private void attach() {
        // Idling the main looper lets the pending layout run before the span count is read.
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void aLargeScreenGetsTheClosestSpanCountAndKeepsIt() {
        activity.setContentView(root);
        recyclerView.setLayoutManager(layoutManager);
        attach();
        // On this screen the requested 3 becomes 4.
        assertEquals(4, layoutManager.getSpanCount());

        root.removeView(recyclerView);
        attach();
        // The second layout keeps the count chosen the first time instead of going back to 3.
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void aNormalScreenKeepsTheRequestedCount() {
        activity.setContentView(root);
        recyclerView.setLayoutManager(layoutManager);
        attach();
        assertEquals(3, layoutManager.getSpanCount());
    }
}
