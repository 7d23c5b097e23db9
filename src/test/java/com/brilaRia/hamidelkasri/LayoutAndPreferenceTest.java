/*
 * Checks two small UI classes: the column grid layout manager, which on a large screen changes the
 * span count to suit the laid-out width, and the checkbox preference, which lets its title wrap.
 * Screen size comes from Robolectric qualifiers; at mdpi one dp is one pixel, so w1080dp means a
 * 1080 px screen.
 */
package com.brilaRia.hamidelkasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LayoutAndPreferenceTest {

    /**
     * Lays out a RecyclerView 2160 px wide, twice the 1080 px screen, with two columns asked for,
     * attached to the window as many times as given.
     */
    private static int spanCountAfterLayout(int attachments) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        for (int i = 0; i < attachments; i++) {
            // removeView does nothing on the first pass, while the view is not attached; later
            // passes detach and reattach it.
            root.removeView(view);
            root.addView(view, new FrameLayout.LayoutParams(2160, 400));
            // Idling runs the layout pass that sets the width and then the span count.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking the width first means the span count rests on the intended 2160 px.
        assertEquals(2160, view.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-large-mdpi")
    public void largeScreenGetsTheBestFittingSpanCount() {
        // Ideal column 1080 / 2 = 540 px; 2160 / 4 = 540 fits exactly.
        assertEquals(4, spanCountAfterLayout(1));
        // Attached again, the two columns asked for still set the ideal
        assertEquals(4, spanCountAfterLayout(3));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-normal-mdpi")
    public void normalScreenKeepsTheGivenSpanCount() {
        // A normal screen keeps the two columns asked for, even at 2160 px.
        assertEquals(2, spanCountAfterLayout(1));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        // The row gives its title the platform title id and starts it single-line, so the
        // assertion shows that binding turned wrapping on.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        // createInstanceForTests wraps the row in a view holder without any adapter.
        new CustomCheckboxPreference(activity)
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());
    }
}
