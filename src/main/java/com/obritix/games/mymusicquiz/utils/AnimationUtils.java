/*
 * Static helpers that start view animations (translate, fade, scale, resize and combined sets) and
 * cross-fade a view's background through a series of drawables. Each animation method builds an
 * animation, keeps its last frame with fill-after, picks the interpolator passed in or else the
 * shared default, and on end calls the optional callback with the view. Only the moveView family
 * also writes the end position into the layout margins. Shorter overloads pass null for the
 * interpolator or callback and delegate to the fullest form. The drawable loops repost themselves
 * through BaseActivity.postDelayed, one step per duration.
 */
package com.obritix.games.mymusicquiz.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.customviews.ResizeAnimation;

public class AnimationUtils {

	/**
	 * Shared default for every call that passes a null interpolator, used by move, scale and
	 * resize, but not by alphaView or the alpha parts of the combined sets; while it is null those
	 * animations keep the Animation default.
	 */
	private static Interpolator animInterpolator;
	
	/**
	 * Loads the animation with the context that BaseActivity.getContext returns.
	 */
	public static Animation loadAnimation(int id) {
		return loadAnimation(BaseActivity.getContext(), id);
	}
	
	public static Animation loadAnimation(Context context, int id) {
		return android.view.animation.AnimationUtils.loadAnimation(context, id);
	}
	
	/**
	 * Returns window coordinates as {x, y}; these need not equal the margins that setViewPosition
	 * writes and moveView reads.
	 */
	public static int[] getViewPosition(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location;
	}
	
	/**
	 * Puts the view's top-left at (left, top) by margins, then sets right and bottom margins so
	 * that margins plus view size fill the screen. For example, screen 1080 by 1920, left 100, top
	 * 680, width 200 and height 300 give right 1080 - 100 - 200 = 780 and bottom 1920 - 680 - 300
	 * = 940.
	 */
	public static void setViewPosition(View view, int left, int top) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int[] size = BaseActivity.getScreenDimension();
		int[] margins = new int[] {left, top, 0, 0};
		margins[2] = size[0] - left - lp.width;
		margins[3] = size[1] - top - lp.height;
		// Only linear and relative layout params take margins here; for any other params type the
		// method returns with the view unchanged.
		if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) lp).setMargins(margins[0], margins[1], margins[2], margins[3]);
		}
		else if (lp instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) lp).setMargins(margins[0], margins[1], margins[2], margins[3]);
		}
		else return;
		// Reassigning the params makes the view lay out again with the new margins.
		view.setLayoutParams(lp);
	}
	
	public static void setAnimInterpolator(Interpolator interpolator) {
		animInterpolator = interpolator;
	}
	
	/**
	 * startPos is used only to compute the offset; the TranslateAnimation runs from the view's
	 * current layout spot, 0, to that offset. The real layout change happens in the end listener.
	 */
	public static void moveView(View view, int[] startPos, int[] endPos, long duration, Interpolator interpolator, final BaseActivity.CallBackAction action) {
		TranslateAnimation animation;
		// For example, startPos {100, 680} and endPos {300, 200} give deltaX 200 and deltaY -480.
		final int deltaX = endPos[0] - startPos[0];
		final int deltaY = endPos[1] - startPos[1];
		animation = new TranslateAnimation(0, deltaX, 0, deltaY);
		animation.setDuration(duration);
		// Fill-after keeps the view drawn at the offset between the last frame and the listener
		// moving it for real, so it does not flash back.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		if (interpolator != null) {
			animation.setInterpolator(interpolator);
		}
		else if (animInterpolator != null) {
			animation.setInterpolator(animInterpolator);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				// Dropping fill-after before the margins change keeps the final translation from
				// being added on top of the new position, which would move the view by the offset
				// twice.
				animation.setFillAfter(false);
				setViewPosition(view, endPos[0], endPos[1]);
				if (action != null) {
					action.doAction(view);
				}
			}
		});
		view.startAnimation(animation);
	}

	public static void moveView(View view, int[] startPos, int[] endPos, long duration, final BaseActivity.CallBackAction action) {
		moveView(view, startPos, endPos, duration, null, action);
	}
	
	public static void moveView(View view, int[] startPos, int[] endPos, long duration, Interpolator interpolator) {
		moveView(view, startPos, endPos, duration, interpolator, null);
	}
	
	public static void moveView(View view, int[] startPos, int[] endPos, long duration) {
		moveView(view, startPos, endPos, duration, null, null);
	}
	
	/**
	 * The start position is where setViewPosition put the view: its left and top margins. Layout
	 * params of any other type start from 0,0. Only endPos minus startPos is animated. For
	 * example, margins 100 and 680 give startPos[0] = 100.
	 */
	public static void moveView(View view, int[] endPos, long duration, Interpolator interpolator, final BaseActivity.CallBackAction action) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int[] startPos = new int[2];
		if (lp instanceof LinearLayout.LayoutParams) {
			startPos[0] = ((LinearLayout.LayoutParams) lp).leftMargin;
			startPos[1] = ((LinearLayout.LayoutParams) lp).topMargin;
		}
		else if (lp instanceof RelativeLayout.LayoutParams) {
			startPos[0] = ((RelativeLayout.LayoutParams) lp).leftMargin;
			startPos[1] = ((RelativeLayout.LayoutParams) lp).topMargin;
		}
		else {
			startPos[0] = 0;
			startPos[1] = 0;
		}
		moveView(view, startPos, endPos, duration, interpolator, action);
	}
	
	public static void moveView(View view, int[] endPos, long duration, final BaseActivity.CallBackAction action) {
		moveView(view, endPos, duration, null, action);
	}
	
	public static void moveView(View view, int[] endPos, long duration, Interpolator interpolator) {
		moveView(view, endPos, duration, interpolator, null);
	}
	
	/**
	 * Unlike move, scale and resize, no interpolator is applied, not even the shared default. Only
	 * the drawn alpha changes, so the view keeps its visibility and layout after fading to 0.
	 */
	public static void alphaView(final View view, float startAlpha, float endAlpha, long duration, final BaseActivity.CallBackAction action) {
		AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		
		// The listener is attached only when there is a callback, so without one nothing runs at
		// the end.
		if (action != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					action.doAction(view);
				}
			});
		}
		view.startAnimation(animation);
	}
	
	public static void alphaView(final View view, float startAlpha, float endAlpha, long duration) {
		alphaView(view, startAlpha, endAlpha, duration, null);
	}
	
	public static void fadeInView(final View view, long duration) {
		fadeInView(view, duration, null);
	}
	
	public static void fadeInView(final View view, long duration, final BaseActivity.CallBackAction action) {
		// The wrapper forwards the same parameters, the view, to the caller's callback, so the
		// outcome matches passing action straight through.
		alphaView(view, 0, 1, duration, (action != null) ? new BaseActivity.CallBackAction() {
			public void doAction(Object... params) {
				action.doAction(params);
			}
		} : null);
	}
	
	public static void fadeOutView(final View view, long duration) {
		fadeOutView(view, duration, null);
	}
	
	public static void fadeOutView(final View view, long duration, final BaseActivity.CallBackAction action) {
		alphaView(view, 1, 0, duration, (action != null) ? new BaseActivity.CallBackAction() {
			public void doAction(Object... params) {
				action.doAction(params);
			}
		} : null);
	}
	
	/**
	 * startScale and endScale hold {x, y} factors, and the pivot is the view's top-left corner.
	 * Unlike moveView, nothing changes in the layout at the end; only the drawn frame is scaled.
	 */
	public static void scaleView(View view, float[] startScale, float[] endScale, long duration, Interpolator interpolator, final BaseActivity.CallBackAction action) {
		ScaleAnimation animation = new ScaleAnimation(startScale[0], endScale[0], startScale[1], endScale[1]);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		if (interpolator != null) {
			animation.setInterpolator(interpolator);
		}
		else if (animInterpolator != null) {
			animation.setInterpolator(animInterpolator);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setFillAfter(false);
				if (action != null) {
					action.doAction(view);
				}
			}
		});
		view.startAnimation(animation);
	}
	
	public static void scaleView(View view, float[] startScale, float[] endScale, long duration, final BaseActivity.CallBackAction action) {
		scaleView(view, startScale, endScale, duration, null, action);
	}
	
	public static void scaleView(View view, float[] startScale, float[] endScale, long duration, Interpolator interpolator) {
		scaleView(view, startScale, endScale, duration, interpolator, null);
	}
	
	public static void scaleView(View view, float[] startScale, float[] endScale, long duration) {
		scaleView(view, startScale, endScale, duration, null, null);
	}
	
	/**
	 * AnimationSet(false) lets each child keep its own interpolator: the scale part takes the
	 * passed or default one, and the alpha part has none set. Both get the same duration.
	 */
	public static void scaleAndAlphaView(View view, float[] startScale, float[] endScale, float startAlpha, float endAlpha, long duration, Interpolator interpolator, final BaseActivity.CallBackAction action) {
		AnimationSet animationSet = new AnimationSet(false);
		ScaleAnimation scaleAnim = new ScaleAnimation(startScale[0], endScale[0], startScale[1], endScale[1]);
		scaleAnim.setDuration(duration);
		scaleAnim.setFillAfter(true);
		scaleAnim.setFillEnabled(true);
		if (interpolator != null) {
			scaleAnim.setInterpolator(interpolator);
		}
		else if (animInterpolator != null) {
			scaleAnim.setInterpolator(animInterpolator);
		}
		animationSet.addAnimation(scaleAnim);
		AlphaAnimation alphaAnim = new AlphaAnimation(startAlpha, endAlpha);
		alphaAnim.setDuration(duration);
		alphaAnim.setFillAfter(true);
		alphaAnim.setFillEnabled(true);
		animationSet.addAnimation(alphaAnim);
		// The end listener sits on the scale child, not on the set; the two children share a
		// duration, so the callback comes once the scale part ends.
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setFillAfter(false);
				if (action != null) {
					action.doAction(view);
				}
			}
		});
		view.startAnimation(animationSet);
	}
	
	/**
	 * Turns single factors into uniform scales; for example 0.5 and 1 become {0.5, 0.5} and {1,
	 * 1}.
	 */
	public static void scaleAndAlphaView(View view, float startScale, float endScale, float startAlpha, float endAlpha, long duration, Interpolator interpolator, final BaseActivity.CallBackAction action) {
		scaleAndAlphaView(view, new float[] {startScale, startScale}, new float[] {endScale, endScale}, startAlpha, endAlpha, duration, interpolator, action);
	}
	
	public static void scaleAndAlphaView(View view, float startScale, float endScale, float startAlpha, float endAlpha, long duration, final BaseActivity.CallBackAction action) {
		scaleAndAlphaView(view, new float[] {startScale, startScale}, new float[] {endScale, endScale}, startAlpha, endAlpha, duration, null, action);
	}
	
	public static void scaleAndAlphaView(View view, float startScale, float endScale, float startAlpha, float endAlpha, long duration, Interpolator interpolator) {
		scaleAndAlphaView(view, new float[] {startScale, startScale}, new float[] {endScale, endScale}, startAlpha, endAlpha, duration, interpolator, null);
	}
	
	public static void scaleAndAlphaView(View view, float startScale, float endScale, float startAlpha, float endAlpha, long duration) {
		scaleAndAlphaView(view, new float[] {startScale, startScale}, new float[] {endScale, endScale}, startAlpha, endAlpha, duration, null, null);
	}
	
	/**
	 * The duration goes both to the ResizeAnimation constructor and to setDuration. The callback
	 * runs at the end the same way as in scaleView.
	 */
	public static void resizeView(View view, int newWidth, int newHeight, long duration, Interpolator interpolator, final BaseActivity.CallBackAction action) {
		ResizeAnimation anim = new ResizeAnimation(view, newWidth, newHeight, duration);
		anim.setDuration(duration);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		if (interpolator != null) {
			anim.setInterpolator(interpolator);
		}
		else if (animInterpolator != null) {
			anim.setInterpolator(animInterpolator);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setFillAfter(false);
				if (action != null) {
					action.doAction(view);
				}
			}
		});
		view.startAnimation(anim);
	}
	
	public static void resizeView(View view, int newWidth, int newHeight, long duration, final BaseActivity.CallBackAction action) {
		resizeView(view, newWidth, newHeight, duration, null, action);
	}
	
	public static void resizeView(View view, int newWidth, int newHeight, long duration, Interpolator interpolator) {
		resizeView(view, newWidth, newHeight, duration, interpolator, null);
	}
	
	public static void resizeView(View view, int newWidth, int newHeight, long duration) {
		resizeView(view, newWidth, newHeight, duration, null, null);
	}
	
	/**
	 * The callback hangs on the resize child; the alpha child runs for the same duration with no
	 * interpolator set.
	 */
	public static void resizeAndAlphaView(View view, int newWidth, int newHeight, float startAlpha, float endAlpha, long duration, Interpolator interpolator, final BaseActivity.CallBackAction action) {
		AnimationSet animationSet = new AnimationSet(false);
		ResizeAnimation anim = new ResizeAnimation(view, newWidth, newHeight, duration);
		anim.setDuration(duration);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		if (interpolator != null) {
			anim.setInterpolator(interpolator);
		}
		else if (animInterpolator != null) {
			anim.setInterpolator(animInterpolator);
		}
		animationSet.addAnimation(anim);
		AlphaAnimation alphaAnim = new AlphaAnimation(startAlpha, endAlpha);
		alphaAnim.setDuration(duration);
		alphaAnim.setFillAfter(true);
		alphaAnim.setFillEnabled(true);
		animationSet.addAnimation(alphaAnim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setFillAfter(false);
				if (action != null) {
					action.doAction(view);
				}
			}
		});
		view.startAnimation(animationSet);
	}
	
	public static void resizeAndAlphaView(View view, int newWidth, int newHeight, float startAlpha, float endAlpha, long duration, final BaseActivity.CallBackAction action) {
		resizeAndAlphaView(view, newWidth, newHeight, startAlpha, endAlpha, duration, null, action);
	}
	
	public static void resizeAndAlphaView(View view, int newWidth, int newHeight, float startAlpha, float endAlpha, long duration, Interpolator interpolator) {
		resizeAndAlphaView(view, newWidth, newHeight, startAlpha, endAlpha, duration, interpolator, null);
	}
	
	public static void resizeAndAlphaView(View view, int newWidth, int newHeight, float startAlpha, float endAlpha, long duration) {
		resizeAndAlphaView(view, newWidth, newHeight, startAlpha, endAlpha, duration, null, null);
	}
	
	/**
	 * Cross-fade makes the start drawable fade out while the end fades in, rather than the end
	 * simply being drawn over it. The duration is cast to int milliseconds.
	 */
	public static void transitionDrawable(View view, Drawable startDrawable, Drawable endDrawable, long duration) {
		TransitionDrawable trans = new TransitionDrawable(new Drawable[] { startDrawable, endDrawable });
		trans.setCrossFadeEnabled(true);
		trans.startTransition((int) duration);
		GraphicUtils.setBackgroundDrawable(view, trans);
	}
	
	/**
	 * Plays pairwise transitions in array order, one each duration. A null array or fewer than two
	 * drawables does nothing. The array is read at each step, not copied.
	 */
	public static void transitionDrawable(final View view, final Drawable[] drawables, final long duration, final boolean loop) {
		if (drawables != null && drawables.length > 1) {
			// Two drawables without looping need one transition and no scheduling.
			if (drawables.length == 2 && !loop) transitionDrawable(view, drawables[0], drawables[1], duration);
			else {
				final int count = drawables.length;
				transitionDrawable(view, drawables[0], drawables[1], duration);
				class LoopRunnable implements Runnable {
					int index;
					public LoopRunnable(int index) {
						this.index = index;
					}
					@Override
					public void run() {
						// For example, with three drawables, 0→1 runs at once, then 1→2. With loop
						// on, the next step resets to 0 and plays 0→1 again, so the background
						// jumps from the last drawable to the first with no transition.
						if (index == count - 1 && loop) index = 0;
						transitionDrawable(view, drawables[index], drawables[index + 1], duration);
						index++;
						// Without loop the chain stops after the last pair; with loop each run
						// posts a new LoopRunnable, so it never ends on its own.
						if (index < count - 1 || loop) BaseActivity.postDelayed(new LoopRunnable(index), duration);
					}
				}
				BaseActivity.postDelayed(new LoopRunnable(1), duration);
			}
		}
	}
	
	/**
	 * Same scheduling as transitionDrawable, but when looping it plays the drawables forward and
	 * then backward.
	 */
	public static Runnable transitionRandomDrawable(final View view, final Drawable[] drawables, final long duration, final boolean loop) {
		Runnable loopRunnable = null;
		if (drawables != null && drawables.length > 1) {
			if (drawables.length == 2 && !loop) transitionDrawable(view, drawables[0], drawables[1], duration);
			else {
				final int count = drawables.length;
				transitionDrawable(view, drawables[0], drawables[1], duration);
				loopRunnable = new Runnable() {
					int index = 1;
					// Walks the drawables forward, then backward, alternating on each wrap-around
					boolean forward = true;
					@Override
					public void run() {
						// Reaching the last pair when looping resets the step count and flips
						// direction; without loop this branch never runs.
						if (index == count - 1 && loop) {
							index = 0;
							forward = (forward) ? false : true;
						}
						// Going backward mirrors the forward indices. With three drawables, the
						// steps run 0→1, 1→2, then backward 2→1 and 1→0, then forward 0→1 again.
						int from = (forward) ? index : count - index - 1;
						int to = (forward) ? index + 1 : count - index - 2;
						transitionDrawable(view, drawables[from], drawables[to], duration);
						index++;
						// The same runnable reposts itself, so the object returned is the one
						// still queued.
						if (index < count - 1 || loop) BaseActivity.postDelayed(this, duration);
					}
				};
				BaseActivity.postDelayed(loopRunnable, duration);
			}
		}
		// Null when no runnable was scheduled: with a null array, fewer than two drawables, or two
		// without looping.
		return loopRunnable;
	}
	
}
