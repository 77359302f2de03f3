/*
 * Gives each row of a RecyclerView a strip of space below it and paints the theme's list divider
 * into that strip; with no divider in the theme it reserves nothing and draws nothing.
 */
package com.galnonor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below each row of a vertical RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

	private Drawable mDivider;

	/**
	 * @param orientation
	 *            LinearLayoutManager.VERTICAL, the only one the lists use
	 */
	public DividerItemDecoration(Context context, int orientation) {
		// Resolves android:listDivider against the context's theme; recycle returns the TypedArray
		// once the drawable is read.
		TypedArray a = context.obtainStyledAttributes(ATTRS);
		mDivider = a.getDrawable(0);
		a.recycle();
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (mDivider == null) {
			return;
		}
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			// Example: parent 1080 wide with 16 padding each side, child bottom 200, margin 0 and
			// divider height 2 give bounds 16, 200, 1064, 202.
			int top = child.getBottom() + params.bottomMargin;
			mDivider.setBounds(left, top, right, top + dividerHeight());
			mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		// Reserves the divider height below every item so the strip drawn in onDraw does not
		// overlap the next row.
		outRect.set(0, 0, 0, mDivider == null ? 0 : dividerHeight());
	}

	/* Intrinsic height is -1 for a plain colour */
	private int dividerHeight() {
		return Math.max(0, mDivider.getIntrinsicHeight());
	}
}
