/*
 * Robolectric tests lay out a RecyclerView that uses a ColumnGridLayoutManager built with 2
 * columns on a 320 by 470 dp mdpi screen, where one dp is one pixel. They check the span count the
 * manager settles on, in portrait and in landscape.
 */
package com.brivimex.bacaanassudaismp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * Puts the list in a 1000 px wide, full-height frame inside a real activity, and idles the
     * main looper so layout has run before the count is read.
     */
    private static ColumnGridLayoutManager showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    public void spanCountMakesCellsAboutSquareOnceTheViewHasAWidth() {
        // 470 px less a 24 px status bar over 2 rows gives 223 px; 1000 px over 5 columns comes closest
        ColumnGridLayoutManager layoutManager = showGrid();
        assertEquals(5, layoutManager.getSpanCount());

        // detached and attached again, as a pager's page is, the grid keeps its columns
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        ViewGroup root = (ViewGroup) recyclerView.getParent();
        root.removeView(recyclerView);
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    /**
     * Landscape swaps the screen's sides, and the count passed to the constructor is expected to
     * stay.
     */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void inLandscapeTheSpanCountIsKept() {
        assertEquals(2, showGrid().getSpanCount());
    }
}
