/*
 * Runs a looping demo of the game screen: the life icons fade out one at a time and then come back
 * together, the bonus image steps through empty, 2, 4 and 8, the answer buttons step through
 * default, correct and wrong backgrounds, and ten equalizer bars jitter around a level that sinks
 * with a countdown. onCreate stores the views in static fields that two static runnables read,
 * then posts both runnables after 1500 ms. onDestroy removes the runnables and drops the view
 * references. The static counters are never reset in onCreate, so reopening the screen continues
 * from where the last one stopped. The back key and the back button both leave through exit().
 */
package com.obritix.games.mymusicquiz.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.utils.AnimationUtils;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;

public class TutorialActivity extends BaseActivity {
	
	/*
	 * View used for the life
	 */
	private static ImageView[] lives = new ImageView[3];
	
	/*
	 * View used for the bonus
	 */
	private static ImageView bonus;
	
	/*
	 * Drawables used for the bonus.
	 */
	private static Drawable dbonus2, dbonus4, dbonus8, dempty;
	
	/*
	 * View used for equalizer
	 */
	private static ImageView[] eqImgs;
	
	private static Button buttonLeft, buttonRight;
	
	/**
	 * Eleven levels, 0 to 10, so a bar index must be clamped to 0..10.
	 */
	private static final int[] eqDrawables = new int[] {R.drawable.eq_0, R.drawable.eq_1, R.drawable.eq_2, R.drawable.eq_3, R.drawable.eq_4, R.drawable.eq_5, R.drawable.eq_6, R.drawable.eq_7, R.drawable.eq_8, R.drawable.eq_9, R.drawable.eq_10};
	
	/**
	 * Number of visible life icons, from 3 down to 0.
	 */
	static int actualLife = 3;
	
	/**
	 * Bonus stage, 0 to 3. Each stage picks one transition, so four ticks make one full cycle.
	 */
	static int actualBonus = 0;
	
	/**
	 * Button state, 0 to 2, so three ticks make one full cycle.
	 */
	static int actualAnswer = 0;
	
	static Runnable tutorialRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// When no icons are left, this tick fades all three back in quickly instead of hiding
			// one. Counts go 3, 2, 1, 0 and then refill on the fourth tick.
			if (actualLife == 0) {
				
				actualLife = 3;
				
				for (int i = 0; i < lives.length; i++) {
					AnimationUtils.fadeInView(lives[i], 100);
				}
				
			} else {
				
				// The pre-decrement turns the count into an index. With 3 lives this fades
				// lives[2] and leaves 2.
				final View life = lives[--actualLife];
				
				AnimationUtils.fadeOutView(life, 1000);
				
			}
			
			// Each case fades from the image shown now to the next one, so the sequence is
			// empty→2→4→8→empty.
			switch (actualBonus) {
			case 0 : AnimationUtils.transitionDrawable(bonus, dempty, dbonus2, 1000); break;
			case 1 : AnimationUtils.transitionDrawable(bonus, dbonus2, dbonus4, 1000); break;
			case 2 : AnimationUtils.transitionDrawable(bonus, dbonus4, dbonus8, 1000); break;
			case 3 : AnimationUtils.transitionDrawable(bonus, dbonus8, dempty, 1000); break;
			default : break;
			}
			
			actualBonus = actualBonus == 3 ? 0 : actualBonus + 1;
			
			// Case 1 only changes the left button, so the right one keeps its default from case 0.
			// Case 2 resets the left button and marks the right one wrong.
			switch (actualAnswer) {
			case 0 : 
				buttonLeft.setBackgroundResource(R.drawable.borders_button_default);
				buttonRight.setBackgroundResource(R.drawable.borders_button_default);
				break;
			case 1 : buttonLeft.setBackgroundResource(R.drawable.borders_answer_correct); break;
			case 2 : 
				buttonLeft.setBackgroundResource(R.drawable.borders_button_default);
				buttonRight.setBackgroundResource(R.drawable.borders_answer_wrong);
				break;
			default : break;
			}
			
			actualAnswer = actualAnswer == 2 ? 0 : actualAnswer + 1;
			
			// Reposts itself every 1200 ms, so the loop keeps going until onDestroy removes it.
			postDelayed(this, 1200);
			
		}
	};
	
	/**
	 * Counts down by 0.1 every 100 ms tick, so one cycle lasts about totTime seconds.
	 */
	static float timer = 10.0f;
	
	static float totTime = 10.0f;
	
	static Runnable timerRunner = new Runnable() {
		
		@Override
		public void run() {
			
			// Maps the remaining time onto the 0..10 bar levels. For example, timer 5 of 10 gives
			// pivot 5. Adding a getGaussian() offset of 6.3 gives 11, which is clamped to 10.
			final double pivot = timer * 10.0 / totTime;
			
			for (int i = 0; i < eqImgs.length; i++) {
				
				int random = (int) Math.round(getGaussian() + pivot);
				random = Math.max(random, 0);
				random = Math.min(random, eqDrawables.length - 1);
				
				eqImgs[i].setImageResource(eqDrawables[random]);
				
			}
			
			timer -= 0.1f;
			
			// Uses <= rather than == because repeated 0.1f steps may never land exactly on zero.
			if (timer <= 0) {
				timer = totTime;
			}
			
			postDelayed(this, 100);
			
		}
	};
	
	/**
	 * Only switches the mute icon in this class.
	 */
	private boolean isMute = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);
		
		setContext(this);
		
		// Otteniamo i life
		lives[0] = (ImageView) findViewById(R.id.life_1);
		// These static fields must be set before the runnables are posted below, because the
		// runnables dereference them.
		lives[1] = (ImageView) findViewById(R.id.life_2);
		lives[2] = (ImageView) findViewById(R.id.life_3);
		
		// Otteniamo il bonus
		bonus = (ImageView) findViewById(R.id.bonus);
		
		// Carichiamo i drawable del bonus
		dbonus2 = GraphicUtils.getDrawableFromResource(R.drawable.bonus_2);
		dbonus4 = GraphicUtils.getDrawableFromResource(R.drawable.bonus_4);
		dbonus8 = GraphicUtils.getDrawableFromResource(R.drawable.bonus_8);
		dempty = GraphicUtils.getDrawableFromResource(R.drawable.empty);
		
		// Otteniamo l'equalizer
		eqImgs = new ImageView[10];
		eqImgs[0] = (ImageView) findViewById(R.id.eq_1);
		eqImgs[1] = (ImageView) findViewById(R.id.eq_2);
		eqImgs[2] = (ImageView) findViewById(R.id.eq_3);
		eqImgs[3] = (ImageView) findViewById(R.id.eq_4);
		eqImgs[4] = (ImageView) findViewById(R.id.eq_5);
		eqImgs[5] = (ImageView) findViewById(R.id.eq_6);
		eqImgs[6] = (ImageView) findViewById(R.id.eq_7);
		eqImgs[7] = (ImageView) findViewById(R.id.eq_8);
		eqImgs[8] = (ImageView) findViewById(R.id.eq_9);
		eqImgs[9] = (ImageView) findViewById(R.id.eq_10);
		
		// Otteniamo i button
		buttonLeft = (Button) findViewById(R.id.buttonLeft);
		changeButtonDrawable(buttonLeft, R.drawable.empty);
		buttonRight = (Button) findViewById(R.id.buttonRight);
		changeButtonDrawable(buttonRight, R.drawable.empty);
		
		//Gestiamo la presenza del menu
		final onMenuClickListener listener = new onMenuClickListener();
		findViewById(R.id.mute).setOnClickListener(listener);
		findViewById(R.id.pause).setOnClickListener(listener);
		findViewById(R.id.back).setOnClickListener(listener);
		
		final ViewGroup allLayout = (ViewGroup) findViewById(R.id.all);
			
		// Sets myTypeface on any visited view that is a TextView. This includes the Buttons, since
		// Button extends TextView.
		doOnAllChildren(allLayout, new CallBackAction() {
			
			@Override
			public void doAction(Object... params) {
				
				if (params[0] instanceof TextView) {
					
					((TextView) params[0]).setTypeface(myTypeface);
					
				}
				
			}
		});
		
		// Both loops start 1.5 s after creation.
		postDelayed(tutorialRunnable, 1500);
		postDelayed(timerRunner, 1500);

	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Setta il context in controller
		setContext(this);

	}
	
	@Override
	protected void onDestroy() {
		
		// The callbacks are removed before the fields are cleared, so a pending run cannot reach
		// the null eqImgs or buttons.
		removeCallbacks(tutorialRunnable);
		removeCallbacks(timerRunner);
		// The static fields let go of this activity's views, so the closed screen can be freed.
		lives = new ImageView[3];
		bonus = null;
		eqImgs = null;
		buttonLeft = buttonRight = null;
		
		super.onDestroy();
	}
	
	private void exit() {
		
		// Se la CallingActivity è il MenuActivity allora settiamo che siamo tornati all'activity
		if (getCallingActivity() != null && getCallingActivity().getClassName().equals(MenuActivity.class.getName())) {
			setResult(Activity.RESULT_OK);
		}
		
		finish();
		// Called right after finish() so that the closing uses these slide animations.
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			
			exit();
			
			// Returning true consumes the back key, so only exit() handles it.
			return true;
			
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 
	 * Listener che si occupa di gestire il tasto Menu
	 * 
	 */
	protected class onMenuClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.mute:
				
				isMute = !isMute;
				
				// Settiamo il corretto drawable per il tasto mute
				final int drawable = !isMute ? R.drawable.icon_audio_on : R.drawable.icon_audio_off;
				((ImageView) v).setImageResource(drawable);
				
				break;
				
			case R.id.back:
				
				exit();
				
				break;
				
			default:
				break;
			}
			
		}
	}
}
