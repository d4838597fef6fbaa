/*
 * Animates a view's layout width and height in a straight line from their sizes at construction to
 * the targets over the given duration, or 1000 ms by default. The start size is read once in the
 * constructor, so later changes to the layout params are not picked up.
 */
package com.obritix.games.mymusicquiz.customviews;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
	
	private static final long DURATION_DEFAULT = 1000;
	
	View view;
	
	int toWidth, toHeight;
	
	int fromWidth, fromHeight;
	
	public ResizeAnimation(View v, int toWidth, int toHeight, long duration) {
		view = v;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
		fromWidth = v.getLayoutParams().width;
		fromHeight = v.getLayoutParams().height;
		this.setDuration(duration);
	}
	
	public ResizeAnimation(View v, int toWidth, int toHeight) {
		this(v, toWidth, toHeight, DURATION_DEFAULT);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: going from 100 to 300 at interpolatedTime 0.5 gives 200. The int cast below
		// truncates any fraction.
		float width = (toWidth - fromWidth) * interpolatedTime + fromWidth;
		float height = (toHeight - fromHeight) * interpolatedTime + fromHeight;
		ViewGroup.LayoutParams p = view.getLayoutParams();
		p.width = (int) width;
		p.height = (int) height;
		
		// Changing the params alone does not re-measure the view, so a layout pass is requested on
		// every frame.
		view.requestLayout();
	}
	
}
