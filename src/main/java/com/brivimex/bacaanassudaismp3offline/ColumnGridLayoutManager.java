package com.brivimex.bacaanassudaismp3offline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks a column count so cells come out roughly square. It recomputes
 * once the RecyclerView has a width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep a detached RecyclerView alive. It is cleared in
	 * onDetachedFromWindow.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * The count asked for, by the constructor or setSpanCount. Computed counts go to the superclass
	 * only, so each computation starts from this one and not from the last result.
	 */
	protected int spanCount;

	/**
	 * Constructor that accepts a fixed span count
	 *
	 * @param context   Current context, will be used to access resources.
	 * @param spanCount The total number of spans in the grid
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}


	/**
	 * Returns the input unchanged when no view is attached or the grid is not adjustable.
	 * currentSpanCount must be positive because it is a divisor.
	 */
	protected final int computeSpanCount(int currentSpanCount) {
		int result = currentSpanCount;

		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			// Width 0 means no layout has happened yet. The listener recomputes later.
			if (recyclerView.getWidth() == 0) {
				// Install a layout listener and recompute the layout after
				// the recyclerView is installed and we know its dimensions.
				recyclerView.getViewTreeObserver()
						.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			}
			else {
				// get the context from the recycler view
				Context context = recyclerView.getContext();

				if (ScreenUtils.isGridAdjustable(context)) {
					// look at the free vertical space and try to divide it
					// into chunks the same size as the free horizontal space.
					int width = recyclerView.getWidth();
					int height = ScreenUtils.getAvailableHeight(context);

					// target is the difference we're looking for - this is how
					// much height each element would have if they were squares.
					int target = height / currentSpanCount;

					// set the initial diff as high as possible
					int lowestDiff = Integer.MAX_VALUE;
					// difference found in the previous step
					int secondDiff = Integer.MAX_VALUE;
					// set the initial span count to the current one
					int numColumns = currentSpanCount;
					int newColumns;
					int newDiff;
					// Tries at most 9 counts, from currentSpanCount to currentSpanCount+8. The
					// result is never below the current count.
					for (int i = 0; i < 9; i++) {
						newColumns = currentSpanCount + i;
						newDiff = Math.abs(width / newColumns - target);
						if (newDiff < lowestDiff) {
							secondDiff = newDiff;
							lowestDiff = newDiff;
							numColumns = newColumns;
						} else if (newDiff > secondDiff) {
							break;
						} else {
							secondDiff = newDiff;
						}
					}
					result = numColumns;
				}
			}
		}

		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// remove the onGlobalLayoutListener from the recycler view
			// Removes itself first so it runs once per install. The deprecated method is used
			// before API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// compute the span count for the layout manager and set it.
			// If the width is still 0 here, computeSpanCount installs another listener.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
