/*
 * Starts AudioPlayerActivity through its full lifecycle under Robolectric and waits until the
 * track list's adapter reports at least one item. It then prints the activity title and the text
 * of every visible TextView, in view-tree order.
 */
package com.brilaRia.hamidelkasri;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches AudioPlayerActivity under Robolectric, as the host launches it, and prints
 * what its screen shows. Run it with {@code mvn -B test -Dtest=AppLauncher}; the default test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // setupActivity runs the lifecycle up to a resumed activity before the list is looked up.
        AudioPlayerActivity activity = Robolectric.setupActivity(AudioPlayerActivity.class);
        RecyclerView list = activity.findViewById(R.id.track_list);
        new Host().waitFor(() -> list.getAdapter().getItemCount() > 0);
        System.out.println("=== " + activity.getTitle() + " ===");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first: a TextView prints its own text, and a ViewGroup visits its children in index
     * order. Hidden TextViews and any other views print nothing, while buttons, being TextViews,
     * print their labels.
     */
    private static void print(View view) {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
