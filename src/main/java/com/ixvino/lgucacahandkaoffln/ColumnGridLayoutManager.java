package com.ixvino.lgucacahandkaoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * This mirrors the last value passed to setSpanCount.
	 */
	protected int spanCount;
	/**
	 * The span count given to the constructor, from which every recompute starts.
	 */
	protected final int referenceSpanCount;
	protected WeakReference<RecyclerView> recyclerRef;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		referenceSpanCount = spanCount;
		recyclerRef = new WeakReference<RecyclerView>(null);
	}
			
    //
    // Internal stuff
    //
    
	/*
	 * Picks the span count (from the given one up to eight more) whose column width
	 * comes closest to the reference width divided by the given span count.
	 */
	protected final int computeSpanCount(int spanCount) {
		int optimalSpanCount = spanCount;
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return spanCount;
		}
		// A width of 0 means the view has not been laid out yet. The listener recomputes the count
		// after layout.
		if (recyclerView.getWidth() == 0) {
			GlobalLayoutListener onGlobalLayoutListener = new GlobalLayoutListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
			return spanCount;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.useAdaptiveColumns(context)) {
			int recyclerWidth = recyclerView.getWidth();
			int optimalColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
			int minimumError = Integer.MAX_VALUE;
			int previousError = Integer.MAX_VALUE;
			// The search stops as soon as the error grows. Example: reference width 1080 and span
			// 2 give a target of 540. At a width of 1920, the errors are 420, 100, 60 and 156 for
			// 2 to 5 columns, so the result is 4. The count never drops below the given one.
			for (int spanCountAdd = 0; spanCountAdd < 9; ++spanCountAdd) {
				int currentSpanCount = spanCount + spanCountAdd;
				int currentError = Math.abs(recyclerWidth / currentSpanCount - optimalColumnWidth);
				if (currentError < minimumError) {
					optimalSpanCount = currentSpanCount;
					minimumError = currentError;
				} else if (currentError > previousError) {
					return optimalSpanCount;
				}
				previousError = currentError;
			}
		} else {
			return spanCount;
		}
		return optimalSpanCount;
	}
	
    //
    // Class overrides
    //
    
    /*
     * Keeps a reference to the recyclerView and adjusts the span count.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
    	super.onAttachedToWindow(recyclerView);
    	recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(referenceSpanCount));
    }
    
    /*
     * Releases the reference to the recyclerView that was kept by onAttachedToWindow.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    	super.onDetachedFromWindow(recyclerView, recycler);
    	recyclerRef = new WeakReference<RecyclerView>(null);
    }
    
	/*
	 * Remembers the span count that was set.
	 */
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	/*
	 * Recomputes the span count once the recyclerView has been laid out.
	 */
	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		
		private RecyclerView recyclerView;
		
		public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
		}

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Remove our listener so we don't get called again
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Below API 16 only the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The recompute starts from the given count, so repeated layouts keep the same result.
            layoutManager.setSpanCount(computeSpanCount(referenceSpanCount));            
        }
        
    }
	
}
