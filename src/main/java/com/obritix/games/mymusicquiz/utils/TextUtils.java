/*
 * Static text helpers for the quiz screens: reading string and dimension resources through
 * BaseActivity's shared context, null and placeholder checks, case-insensitive comparison,
 * truncation, HTML tag wrapping, and two TextView animations. animateTextChange picks the timing
 * for a count animation and builds a TextIncreaser. That increaser registers itself in a
 * per-view-id map, and a posted runnable then steps the number and text size until the target is
 * reached or stop() is called. Starting a new count on the same view id stops the old one first.
 * The fade animation swaps the text halfway between a fade-out and a fade-in.
 */
package com.obritix.games.mymusicquiz.utils;

import android.util.SparseArray;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.activities.BaseActivity;

import java.util.Locale;

public class TextUtils {

	/**
	 * Holds the running TextIncreaser for each TextView id, so a view has at most one count in
	 * progress; it is created lazily by the first start() and shared by all views, so views with
	 * the same id share one slot.
	 */
	static SparseArray<TextIncreaser> textIncreaserMap;
	
	public static String getResString(int resID) {
		return BaseActivity.getContext().getResources().getString(resID);
	}

	public static String getResString(int resID, Object ... formatArgs) {
		return BaseActivity.getContext().getResources().getString(resID, formatArgs);
	}
	
	/**
	 * Converts the resource's pixel value back to a density-independent number by dividing by
	 * display density; e.g. 24px at density 1.5 gives 16.
	 */
	public static float getTextDimension(int resDimension) {
		return BaseActivity.getContext().getResources().getDimension(resDimension) / BaseActivity.getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Same conversion for a view's current text size; TextIncreaser passes this result back to
	 * setTextSize in sp units.
	 */
	public static float getTextViewSize(TextView textView) {
		return textView.getTextSize() / BaseActivity.getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Any string containing the lowercase word "unknown" counts as empty here, so "unknown artist"
	 * returns false; this is the exact negation of isStringNullOrEmpty.
	 */
	public static boolean isStringNotNullNorEmpty(String string) {
		return (string != null && string.length() > 0 && !string.contains("unknown"));
	}

	public static boolean isStringNullOrEmpty(String string) {
		return (string == null || string.length() == 0 || string.contains("unknown"));
	}

	/**
	 * Returns false for a null or empty string before contains is used; otherwise contains must be
	 * non-null. Both sides are lowercased with the default locale.
	 */
	public static boolean stringContainsIgnoreCase(String string, String contains) {
		return (string != null && string.length() > 0 && string.toLowerCase(Locale.getDefault()).contains(contains.toLowerCase(Locale.getDefault())));
	}

	/**
	 * Null or non-String arguments never match, not even two nulls; Strings match after
	 * stringSimplify, so " Rock " equals "rock".
	 */
	public static boolean stringSame(Object string1, Object string2) {
		boolean isSame = false;
		if (string1 != null && string2 != null && string1 instanceof String && string2 instanceof String) {
			isSame = stringSimplify((String) string1).equals(stringSimplify((String) string2));
		}
		return isSame;
	}
	
	/**
	 * Yields "" for null or non-String input, so callers can always call methods on the result.
	 */
	public static String stringSimplify(Object string) {
		String stringSimplified = "";
		if (string != null && string instanceof String) {
			stringSimplified = ((String) string).trim().toLowerCase(Locale.getDefault());
		}
		return stringSimplified;
	}
	
	public static String getMaxString(String string) {
		return getMaxString(string, Parameters.Constants.MAX_STRING);
	}
	
	/**
	 * string must be non-null, since its length is read first. The dots are added after the cut,
	 * so a result can be maxLength + 3 long; e.g. maxLength 5 turns "Symphony" into "Symph...".
	 */
	public static String getMaxString(String string, int maxLength) {
		int length = string.length();
		if (length > maxLength) {
			return string.substring(0, maxLength).concat("...");
		} else {
			return string;
		}
	}
	
	/**
	 * Picks a step size and tick delay so that counting from start to stop takes roughly time ms,
	 * then starts a TextIncreaser and returns it. It returns null when start equals stop, after
	 * setting the final text at once.
	 */
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop, final int time,  final boolean monotonic, final String suffix, final BaseActivity.CallBackAction action) {
		TextIncreaser textIncreaser = null;
		// Candidate step sizes; the first one that makes each tick at least 10 ms long is used.
		int[] intervals = new int[]{1, 2, 3, 5, 10, 20, 50, 100};
		if (stop == start) {
    		t.setText(String.valueOf(stop) + (suffix == null ? "" : suffix));
		} else {
			int tot;
			if (stop > start) {
				tot = stop - start;
			} else {
				tot = start - stop;
			}
			// This is one tick per unit, e.g. time 1500 over tot 1000 gives delay 1; the cast
			// truncates toward zero.
			int delay =(int) ((float) time / (float) tot);
			int index = 0;
			if (delay < 10) {
				// With 1.5 ms per unit, steps 2, 3 and 5 give 3, 4 and 7 ms, and step 10 gives 15
				// ms, so the count runs in steps of 10 every 15 ms.
				for (int i = 1; i < intervals.length; i++) {
					delay =(int) ((float) time / (float) tot * (float) intervals[i]);
					if (delay >= 10) {
						index = i;
						break;
					}
				}
				// No step reached 10 ms: fall back to steps of 100, keeping the delay the loop
				// last computed for that step.
				if (index == 0) {
					index = intervals.length-1;
				}
			} else if (delay > 50) {
				delay = 50;
			}
			textIncreaser = new TextIncreaser(t, start, stop, monotonic, intervals[index], delay, suffix, action);
			textIncreaser.start();
		}
		return textIncreaser;
	}
	
	public static TextIncreaser animateTextChange(TextView t, int start, int stop, int time,  boolean monotonic, String suffix) {
		return animateTextChange(t, start, stop, time, monotonic, suffix, null);
	}
	
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop,  final boolean monotonic, final String suffix, final BaseActivity.CallBackAction action) {
		return animateTextChange(t, start, stop, 1500, monotonic, suffix, action);
	}
		
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop,  final boolean monotonic, final String suffix) {
		return animateTextChange(t, start, stop, 1500, monotonic, suffix, null);
	}
		
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop,  final String suffix) {
		return animateTextChange(t, start, stop, 1500, false, suffix, null);
	}
	
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop, int time,  final String suffix) {
		return animateTextChange(t, start, stop, time, false, suffix, null);
	}
		
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop, final boolean monotonic) {
		return animateTextChange(t, start, stop, 1500, monotonic, null, null);
	}
	
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop, int time, final boolean monotonic) {
		return animateTextChange(t, start, stop, time, monotonic, null, null);
	}
	
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop, int time,  final boolean monotonic, final BaseActivity.CallBackAction action) {
		return animateTextChange(t, start, stop, time, monotonic, null, action);
	}		
	
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop, final BaseActivity.CallBackAction action) {
		return animateTextChange(t, start, stop, 1500, false, null, action);
	}		
	
	public static TextIncreaser animateTextChange(final TextView t, final int start, final int stop) {
		return animateTextChange(t, start, stop, 1500, false, null, null);
	}		
	
    /**
     * Splits time into a fade-out and a fade-in of half each; the text change and the callback
     * happen between them, when the fade-out has reached alpha 0.
     */
    static public void animateTextFade(final TextView t, final CharSequence text, final int time, final BaseActivity.CallBackAction action) {
		final long halfDuration = (long) (time/2F);
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(halfDuration);
		fadeOut.setAnimationListener(new Animation.AnimationListener() { 
		    public void onAnimationEnd(Animation animation) {
		    	// A null text keeps the current text, so the call can also just run action at the
		    	// midpoint of a blink.
		    	if (text != null) {
		    		t.setText(text);
		    	}
		    	if (action != null) {
		    		action.doAction(t);
		    	}
				Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration(halfDuration);
				t.setAnimation(fadeIn);
		    }
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		t.setAnimation(fadeOut);
    }
    
    static public void animateTextFade(final TextView t, final CharSequence text, final int time) {
    	animateTextFade(t, text, time, null);
    }
	
	/**
	 * State of one count animation: actual is the value shown, count is the distance covered so
	 * far, and indexSize is the eighth of the range whose crossing triggers the next size change.
	 */
	public static class TextIncreaser {
		TextView textView;
		int count;
		int interval;
		int delay;
		int start;
		int stop;
		boolean monotonic;
		float startSize;
		float endSize;
		int indexSize;
		
		boolean increase;
		int tot;			
		int actual;
		String suffix;
		/**
		 * Set by stop() so that an already queued tick does nothing.
		 */
		boolean cancel = false;
		
		TextIncreaseRunnable runnable;
		
		BaseActivity.CallBackAction action;
		
		public TextIncreaser(TextView textView, int start, int stop, boolean monotonic, int interval, int delay, String suffix, BaseActivity.CallBackAction action) {
			this.textView = textView;
			count = 0;
			this.interval = interval;
			this.delay = delay;
			this.start = start;
			actual = start;
			this.stop = stop;
			this.monotonic = monotonic;
			if (start < stop) {
				increase = true;
				tot = stop - start;
			} else {
				increase = false;
				tot = start - stop;
			}
			this.suffix = suffix;
			this.action = action;
		}
		
		/**
		 * Stops any increaser already on this view id, which jumps it to its final value. Its
		 * startSize is reused so that the base size is not read from a view it has already
		 * enlarged.
		 */
		public void start() {
			int id = textView.getId();
			if (textIncreaserMap != null) {
				TextIncreaser existingTextIncreaser = textIncreaserMap.get(id);
				if (existingTextIncreaser != null) {
					existingTextIncreaser.stop();
					startSize = existingTextIncreaser.startSize;
				}
			} else {
				textIncreaserMap = new SparseArray<TextUtils.TextIncreaser>();
			}
			if (startSize == 0) {
				startSize = getTextViewSize(textView);
			}
			// Non-monotonic counts end at the base size; monotonic ones grow to three times it
			// when counting up, or shrink to 0 when counting down.
			if (!monotonic) {
				endSize = startSize;
			} else if (increase) {
				endSize = startSize*3F;
			} else {
				endSize = 0;
			}
			indexSize = 1;
			// Starts 20% larger, the same size the pulsing run alternates to.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, startSize*1.2F);
			runnable = new TextIncreaseRunnable();
			textIncreaserMap.put(id, this);
			BaseActivity.post(runnable);
		}
		
		/**
		 * Ends the animation at once: cancels the queued tick, drops the map entry, shows stop
		 * plus the suffix at endSize and runs the callback, so the callback also fires when
		 * start() replaces this increaser.
		 */
		public void stop() {
			cancel = true;
			if (runnable != null) {
				BaseActivity.removeCallbacks(runnable);
			}
			if (textIncreaserMap != null) {
				textIncreaserMap.remove(textView.getId());
			}
			textView.setText(String.valueOf(stop)+(suffix != null ? suffix : ""));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, endSize);
			if (action != null) {
				action.doAction(textView);
			}
		}
		
		/**
		 * Each tick advances count by interval and clamps actual to stop, so a step of 10 over a
		 * range of 25 shows 10, 20, 25.
		 */
		class TextIncreaseRunnable implements Runnable {
			@Override
			public void run() {
				if (!cancel) {
					count = count+interval;
					if (increase) {
						actual = start + count;
						if (actual > stop){
							actual = stop;
						}
					} else {
						actual = start - count;
						if (actual < stop){
							actual = stop;
						}
					}
					String tmp = String.valueOf(actual);
					if (suffix != null && suffix.length() > 0) {
						tmp = tmp.concat(suffix);
					}
					textView.setText(tmp);
					// Size changes once per eighth of the range, at counts 125, 250 and so on when
					// tot is 1000; at most one eighth is handled per tick.
					if (count >= (tot*indexSize)/8) {
						if (!monotonic) {
							// Non-monotonic runs pulse, alternating between base size and 120%.
							if (indexSize%2 == 1) {
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, startSize);
							} else {
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, startSize*1.2F);
							}
						} else if (increase) {
							// Grows linearly from 1x at count 0 to 3x when count reaches tot.
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, startSize * ((2 * ((float) count / tot)) + 1));
						} else {
							// Shrinks linearly toward 0 as count reaches tot.
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, startSize*(1-(float) count/tot));
						}
						indexSize = indexSize + 1;
					}
					// Clamping makes actual land exactly on stop, which ends the ticks.
					if (actual == stop) {
						BaseActivity.removeCallbacks(this);
						textIncreaserMap.remove(textView.getId());
						// Monotonic runs keep the size set at their last eighth step.
						if (!monotonic) {
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, endSize);
						}
						if (action != null) {
							action.doAction(textView);
						}
					} else {
						BaseActivity.postDelayed(this,delay);
					}
				}
			}
		}
	}
	
	/**
	 * Bold is the inner tag, so "x" becomes "<u><b>x</b></u>"; the input is inserted as-is, so any
	 * markup in it stays markup.
	 */
	public static final String wrapHTMLBoldAndUnderline(String string) {
		return wrapHTMLUnderlined(wrapHTMLBold(string));
	}
	
	public static final String wrapHTMLBoldAndBig(String string) {
		return wrapHTMLBig(wrapHTMLBold(string));
	}
	
	public static final String wrapHTMLBold(String string) {
		return "<b>" + string + "</b>";
	}
	
	public static final String wrapHTMLUnderlined(String string) {
		return "<u>" + string + "</u>";
	}
	
	public static final String wrapHTMLBig(String string) {
		return "<big>" + string + "</big>";
	}

	public static final String wrapHTMLStruck(String string) {
		return "<s>" + string + "</s>";
	}

}
