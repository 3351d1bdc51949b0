package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extends {@link android.support.v7.widget.GridLayoutManager} to adjust the number of columns
 * to the width of the RecyclerView once measurements are taken
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Holds the last value passed to setSpanCount and is used as the base for recalculation.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}

	/**
	 * Determines the number of columns we should actually show
	 * based on width of the RecyclerView
	 *
	 * @param baseSpanCount Base span count
	 */
	protected final int computeSpanCount(int baseSpanCount) {
		// A weak reference, so a detached RecyclerView is not kept alive. A null value means
		// detached, and the base count is returned.
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return baseSpanCount;
		}

		// Avoid unnecessary calculations if the width for some reason is 0
		if (recyclerView.getWidth() == 0) {
			// Queue a recalculation for later on
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));
			return baseSpanCount;
		}

		Context context = recyclerView.getContext();
		boolean tablet = ScreenUtils.isTablet(context);

		// Resize the spans
		if (tablet) {

			int viewWidth = recyclerView.getWidth();
			// The target column width is the screen width divided by the base count. baseSpanCount
			// must be positive.
			int spanWidth = ScreenUtils.getScreenWidth(context) / baseSpanCount;

			// Determine how many columns should be displayed
			int bestSpanCount = baseSpanCount;
			int bestDiff = Integer.MAX_VALUE;
			int prevDiff = Integer.MAX_VALUE;

			// Tries base to base+8 columns and never fewer than base. The search stops once the
			// difference rises. Example: screen 1200 and base 4 give a target of 300. In a
			// 1500-wide view, 4 columns give 375 (diff 75), 5 give 300 (diff 0), and 6 give 250
			// (diff 50, rising), so the result is 5.
			for (int testSpanCount = 0; testSpanCount < 9; testSpanCount++) {
				int resultSpanCount = baseSpanCount + testSpanCount;
				int actualSpanWidth = viewWidth / resultSpanCount;
				int diff = Math.abs(actualSpanWidth - spanWidth);

				if (diff < bestDiff) {
					bestDiff = diff;
					bestSpanCount = resultSpanCount;
				} else if (diff > prevDiff) {
					return bestSpanCount;
				}
				prevDiff = diff;
			}
			return bestSpanCount;
		} else {
			return baseSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		// Set on GridLayoutManager itself, so spanCount keeps the base its caller gave
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutSpanListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16 on. The listener removes
			// itself, so each queued recalculation runs once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

}
