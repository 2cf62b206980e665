/*
 * Checks that ColumnGridLayoutManager, once laid out, sets its span count to how many columns of a
 * third of the display's reference width fit into the RecyclerView. The view is sized to 5/3 of
 * the reference width, so five columns are expected, both at first layout and after the view is
 * detached and attached again.
 */
package com.lantavel.BTSbestsong;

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

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void fitsColumnsToTheReferenceWidthOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Width that the manager's column size is derived from, read the same way the manager is
        // expected to read it.
        int referenceWidth = DisplayUtils.getReferenceWidth(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        // Columns of reference/3 fit exactly five times into 5/3 of the reference width.
        root.addView(recyclerView, new FrameLayout.LayoutParams(referenceWidth * 5 / 3, 400));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(referenceWidth * 5 / 3, recyclerView.getWidth());
        // For a reference width of 1080 the view is 1800 wide and a column is 360, so 1800 / 360 =
        // 5 spans.
        assertEquals(5, manager.getSpanCount());

        // Attached again, it fits from the span count it was made with, not from the fitted one.
        root.removeView(recyclerView);
        // Re-adding the view lays it out again, which makes the manager fit its columns a second
        // time.
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }
}
