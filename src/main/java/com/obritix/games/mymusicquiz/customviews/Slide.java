/*
 * A compound RelativeLayout that inflates its own layout: three background views on the left,
 * center and right, each with its own loaded animation, behind a TextView. The text setters
 * forward to that TextView, and setBackgroundColor tints the three backgrounds. In edit mode
 * nothing is inflated and every field stays null, so the other methods depend on running outside
 * the layout preview.
 */
package com.obritix.games.mymusicquiz.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;

/**
 * 
 * Componente personalizzato che mostra un testo con un'animazione di sfondo
 *
 */
public class Slide extends RelativeLayout {
	
	private View mView, vLeft, vCenter, vRight;
	
	private TextView tv;
	
	private Animation animCenter, animLeft, animRight;
	
	// Flag che indica se l'animazione è in corso o meno
	private boolean isAnimating;
	
	public Slide(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		if (!isInEditMode()) {
			
			final LayoutInflater inflater = LayoutInflater.from(context);
			
			// Otteniamo il layout
			mView = inflater.inflate(R.layout.slide, this);
			
			// Otteniamo le views
			vLeft = mView.findViewById(R.id.left);
			vCenter = mView.findViewById(R.id.center);
			vRight = mView.findViewById(R.id.right);
			
			// Otteniamo le animazioni
			animCenter = AnimationUtils.loadAnimation(context, R.anim.move);
			animLeft = AnimationUtils.loadAnimation(context, R.anim.move_left);
			animRight = AnimationUtils.loadAnimation(context, R.anim.move_right);
			
			tv = (TextView) mView.findViewById(R.id.tv);
			
			isAnimating = false;
			
		}
		
	}
	
	public void startAnimation() {
		
		// The three animations are started together and stopped together, so the background panels
		// stay in step.
		vCenter.startAnimation(animCenter);
		vLeft.startAnimation(animLeft);
		vRight.startAnimation(animRight);
		
		isAnimating = true;
	}
	
	public void stopAnimation() {
		
		vCenter.clearAnimation();
		vLeft.clearAnimation();
		vRight.clearAnimation();
		
		isAnimating = false;
	}
	
	public boolean isAnimating() {
		return isAnimating;
	}
	
	public void setText(String text) {
		tv.setText(text);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setBackgroundColor(String strColor) {
		
		// Expects a six-digit hex colour with or without '#'. For example, "#FF0000" becomes
		// "#66FF0000", which is 0x66 alpha, about 40%. An eight-digit input would make a ten-digit
		// string, and Color.parseColor throws IllegalArgumentException on it.
		final String color = strColor.replace("#", "");
		
		vLeft.setBackgroundColor(Color.parseColor("#66" + color));
		vRight.setBackgroundColor(Color.parseColor("#66" + color));
		
		// Same hue across the centre, with the 0x66 alpha at both edges fading to fully
		// transparent in the middle.
		final int[] clrs = new int[] {Color.parseColor("#66" + color), Color.parseColor("#00" + color), Color.parseColor("#66" + color)};
		
		final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, clrs);
		
		// View.setBackground only exists from API 16, so older devices use the deprecated setter.
		// This is why the method carries the annotations above.
		if (BaseActivity.getApiVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
			
			vCenter.setBackground(grad);
			
		} else {
			
			vCenter.setBackgroundDrawable(grad);
			
		}
		
	}
	
	/**
	 * unity is a TypedValue unit constant. The single-argument overload below uses the TextView
	 * default unit, scaled pixels.
	 */
	public void setTextSize(int unity, float size) {
		tv.setTextSize(unity, size);
	}
	
	public void setTextSize(int size) {
		tv.setTextSize(size);
	}
	
	public void setTextColor(int color) {
		tv.setTextColor(color);
	}
	
	public void setTypeface(Typeface typeface, int textStyle) {
		tv.setTypeface(typeface, textStyle);
	}
	
	public void setTypeface(Typeface typeFace) {
		tv.setTypeface(typeFace);
	}
}
