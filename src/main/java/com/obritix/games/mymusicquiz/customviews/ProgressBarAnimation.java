/*
 * Animates a ProgressBar by recomputing its progress on every frame from the interpolated time, on
 * a straight line from the start value to the end value. The caller sets the duration and starts
 * it on a view, and the framework then calls applyTransformation.
 */
package com.obritix.games.mymusicquiz.customviews;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves the progress of a bar from one value to another. Nothing is drawn by the animation
 * itself: each frame only sets the progress, so the bar keeps the final value once it ends.
 * Duration and interpolator are left to the caller.
 */
public class ProgressBarAnimation extends Animation {
	
	ProgressBar progressBar;
	
	float from, to;
	
	public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
		this.progressBar = progressBar;
		this.from = from;
		this.to = to;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// From 0 to 80 at interpolatedTime 0.5, this gives 40. Values beyond the bar's max are
		// clamped by the bar.
		float value = from + (to - from) * interpolatedTime;
		// The cast truncates, so 39.9 shows as 39.
		progressBar.setProgress((int) value);
	}
	
}
