/*
 * Sizes this layout to the window's visible display frame on every measure. It publishes that size
 * in the static WINDOW_WIDTH and WINDOW_HEIGHT, which start at 600 by 1024.
 */
package com.lanrono.vnchid.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TopLayout extends RelativeLayout {

	public static int WINDOW_WIDTH = 600;
	public static int WINDOW_HEIGHT = 1024;
	Rect layoutArea = new Rect();

	public TopLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		// Skipped in the layout editor, where the context is not an Activity.
		if (!isInEditMode()) {
			((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(layoutArea);
			WINDOW_WIDTH = layoutArea.width();
			WINDOW_HEIGHT = layoutArea.height();
			// EXACTLY makes the parent's own measure specs be ignored.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(layoutArea.width(), MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(layoutArea.height(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	
}
