package com.brilaRia.hamidelkasri;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v7.widget.GridLayoutManager} which automatically
 * computes the number of spans for the RecyclerView it is bound to.
 */
@SuppressWarnings("unused")
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds a weak reference to the RecyclerView this is attached to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    /**
     * The span of columns to display in the grid, used to compute the ideal
     * width of a column.
     */
    protected int spanCount;

    /**
     * @param context   the context
     * @param spanCount the span of columns to display in the grid, used to
     *                  compute the ideal width of a column.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // The superclass constructor calls the overridden setSpanCount(), which records spanCount.
        // The field has no initializer, so that value is kept.
        super(context, spanCount);
    }

    /**
     * Re-determines the number of columns every time the RecyclerView is
     * attached.
     *
     * @param view the recyclerview which this layout manager manages
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The stored count is passed as the minimum; the result is not stored, so each attach
        // starts again from the count asked for.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView
            .Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once detached, calculateSpanCount() returns its argument unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Store the spanCount for later use in computing the spanCount.
        this.spanCount = spanCount;
    }

    /**
     * Computes the span count such that if child views were assigned to this
     * span count, they would result in the minimum difference between
     * (actual view width) - (ideal view width)
     *
     * @param minSpanCount the minimum span count.
     * @return the calculated span count.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        // On large screens minSpanCount must be positive, since it divides the screen width. On
        // other screens it is returned unchanged.
        RecyclerView view = recyclerViewRef.get();
        int count = minSpanCount;
        int minDifference = Integer.MAX_VALUE;
        int prevDifference = Integer.MAX_VALUE;
        if (view == null) {
            // No view given. Return unmodified spanCount
            return minSpanCount;
        } else if (view.getWidth() == 0) {
            // No view width yet. Return unmodified spanCount and recompute
            // once the view has been laid out.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener
                    (view));
            return minSpanCount;
        }
        Context context = view.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            // Try up to 9 span counts, starting at minSpanCount
            for (int i = 0; i < 9; i++) {
                // Tries counts from minSpanCount to minSpanCount + 8. The ideal child width is the
                // screen width / minSpanCount.
                int currentCount = minSpanCount + i;
                int childWidth = view.getWidth() / currentCount;
                int difference = Math.abs(childWidth - (DisplayUtils
                        .getScreenWidth(context) / minSpanCount));
                if (difference < minDifference) {
                    minDifference = difference;
                    count = currentCount;
                }
                // The difference has started growing again, so the best
                // count has been found.
                else if (difference > prevDifference) {
                    // Example: screen 1080, view 2160, minSpanCount 2, ideal 540. Count 2 gives
                    // 1080 (diff 540), 3 gives 720 (180), 4 gives 540 (0) and 5 gives 432 (108 >
                    // 0), so 4 is returned.
                    return count;
                }
                prevDifference = difference;
            }
        }
        return count;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class LayoutListener implements ViewTreeObserver
            .OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener
                        (this);
            }
            // The count is computed from this manager's recyclerViewRef and spanCount, and set
            // without storing it as the minimum.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
