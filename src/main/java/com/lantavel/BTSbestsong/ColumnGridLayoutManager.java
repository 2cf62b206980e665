/*
 * A GridLayoutManager that, when attached to a RecyclerView, replaces the requested span count
 * with the one whose column width comes closest to a reference column width from DisplayUtils. If
 * the view has no width yet, it registers a one-time global layout listener and repeats the
 * calculation once layout has happened.
 */
package com.lantavel.BTSbestsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Keeps its own copy of the span count through setSpanCount. computeSpanCount always starts from
 * the span count it was made with, so a fitted count does not fit again on each attach.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference so the manager does not keep a detached view alive. While it is empty,
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    private final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
        
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries spanCount up to spanCount+8 and stops when the width gap grows. On a tie it keeps the
     * smaller count. Example: reference 1000 and spanCount 2 give a desired width of 500. A view
     * width of 1800 gives gaps of 400, 100, 50 and then 140, which ends the search, so the result
     * is 4.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        int newSpanCount = spanCount;

        // The width is not known yet, so the count is returned unchanged and the real fit happens
        // later in LayoutListener.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();

            vto.addOnGlobalLayoutListener(
                    new LayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();

            if (DisplayUtils.isColumnFittingEnabled(context)) {
                int best = spanCount;
                int current = Integer.MAX_VALUE;
                int delta = Integer.MAX_VALUE;
                int bestDelta = Integer.MAX_VALUE;

                int recyclerViewWidth = recyclerView.getWidth();
                int desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
                int deltaSpans = 9;

                // Pick the span count whose column width is closest to the
                // desired column width, stopping once the difference grows:
                for (int i = 0; i < deltaSpans; i ++) {
                    current = recyclerViewWidth / (spanCount + i);

                    delta = Math.abs(current - desiredColumnWidth);

                    if (delta < bestDelta) {
                        bestDelta = delta;
                        best = spanCount + i;
                    } else if (delta > bestDelta) {
                        break;
                    } else {
                        continue;
                    }
                }

                newSpanCount = best;
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from requestedSpanCount so that a count fitted on one attach is not fitted again
        // from its own result.
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the value so subclasses can read the applied span count.
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation") @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int newSpanCount = computeSpanCount(requestedSpanCount);
            ((GridLayoutManager)recyclerView.getLayoutManager()).
                    setSpanCount(newSpanCount);
        }
    }
}
