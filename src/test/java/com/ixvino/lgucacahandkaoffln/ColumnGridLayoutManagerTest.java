/*
 * Checks that ColumnGridLayoutManager, created with 2 columns, sets its span count from the
 * RecyclerView's width on a 1080 x 1920 xxhdpi screen: 1920 px gives 4 columns and 1080 px gives
 * 2. attach builds the RecyclerView, lays it out first or not, and puts it in the activity. A view
 * not yet laid out keeps 2 columns until the main looper runs. With use_adaptive_columns false,
 * the count stays at 2.
 */
package com.ixvino.lgucacahandkaoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A 1080 x 1920 screen in portrait. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {
    /**
     * Each test instance gets its own activity, which every attach call fills with its
     * RecyclerView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * When laidOut is set, the view is measured and laid out at the given width and 500 px high
     * before being attached. Otherwise its width is only known after the pending layout runs.
     */
    private ColumnGridLayoutManager attach(Context context, int width, boolean laidOut) {
        RecyclerView recyclerView = new RecyclerView(context);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        if (laidOut) {
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            recyclerView.layout(0, 0, width, 500);
        }
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 500));
        return layoutManager;
    }

    @Test
    public void aLaidOutViewGetsColumnsOfTheReferenceWidth() {
        ColumnGridLayoutManager layoutManager = attach(activity, 1920, true);
        assertEquals(4, layoutManager.getSpanCount());
        // Detaching the manager's own RecyclerView and attaching it again leaves the count at 4.
        RecyclerView recyclerView = layoutManager.recyclerRef.get();
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        assertEquals(4, layoutManager.getSpanCount());
        // A second manager whose view is laid out at 1080 px gets 2 columns.
        assertEquals(2, attach(activity, 1080, true).getSpanCount());
    }

    @Test
    public void aViewNotYetLaidOutGetsItsColumnsAfterLayout() {
        ColumnGridLayoutManager layoutManager = attach(activity, 1920, false);
        assertEquals(2, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout; only then does the count change from 2
        // to 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void withoutAdaptiveColumnsTheCountStays() {
        Resources base = activity.getResources();
        // getBoolean returns false for use_adaptive_columns and defers to the real value
        // otherwise; the ContextWrapper hands these resources to the manager, so even after layout
        // the count stays at 2.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.use_adaptive_columns && super.getBoolean(id);
            }
        };
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        ColumnGridLayoutManager layoutManager = attach(context, 1920, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layoutManager.getSpanCount());
    }
}
