/*
 * Grid layout manager that, on large screens, raises the span count so that item width stays close
 * to the display width divided by the requested column count. It keeps a weak reference to the
 * attached RecyclerView and recomputes spans on attach. If the view has no width yet, it waits for
 * one global layout pass and tries again. Detaching clears the reference, after which the
 * requested count is used unchanged.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * The count the caller asked for. Every computeSpanCount() starts from it.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(
            context,
            columnCount
        );

        this.columnCount = columnCount;
        recyclerRef = new WeakReference<RecyclerView>(
            null
        );
    }

    /**
     * Example: display 1200, columnCount 3, so the ideal width is 400; a 2000-wide view gives
     * differences of 266, 100 and 0 for spans 3 to 5, then 67 at span 6 rises above 0, so the loop
     * stops and 5 is returned. Only spans from columnCount to columnCount + 8 are tried, so the
     * result never drops below the request.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerRef.get();

        if (null == recyclerView) {
            return columnCount;
        }

        // A zero width means the view is not laid out yet; a listener retries once layout
        // finishes, and the requested count is used in the meantime.
        if (0 == recyclerView.getWidth()) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanUpdateListener(recyclerView)
            );

            return columnCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int displayWidth = DisplayUtils.getDisplayWidth(context);

            int testSpanCount = columnCount;
            int testVal;
            int prevTestVal = Integer.MAX_VALUE;
            int bestSpanCount = testSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            final int idealItemWidth = displayWidth / columnCount;
            final int numSpansToTest = 9;

            for (int i = 0; i < numSpansToTest; ++i) {
                testSpanCount = columnCount + i;
                testVal = Math.abs(
                    (recyclerViewWidth / testSpanCount) - idealItemWidth
                );

                // if the span count increases and the difference between
                // the actual item width and the ideal width decreases, we
                // are closing the gap.
                if (testVal < bestDiff) {
                    bestDiff = testVal;
                    bestSpanCount = testSpanCount;
                }
                // but when the difference begins to increase again
                // we know we have found the best fit.
                else if (testVal > prevTestVal) {
                    break;
                }

                prevTestVal = testVal;
            }

            columnCount = bestSpanCount;
        }

        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerRef = new WeakReference<RecyclerView>(
            recyclerView
        );

        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerRef = new WeakReference<RecyclerView>(
            null
        );
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // we only want this to execute once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recomputes from the field columnCount, the original request, rather than from the
            // current span count.
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

            layoutManager.setSpanCount(
                computeSpanCount(
                    columnCount
                )
            );
        }
    }
}
