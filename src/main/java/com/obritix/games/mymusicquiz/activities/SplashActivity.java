/*
 * Shows an animated loading image and a progress dialog while music is loaded in the background at
 * launch, then opens MenuActivity and closes itself. TaskLoadMusic records its start time, and
 * when loading finishes the hand-off runs at once if at least MIN_TIME has passed; otherwise it is
 * delayed for the rest of that time.
 */
package com.obritix.games.mymusicquiz.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.data.MusicLoad;
import com.obritix.games.mymusicquiz.utils.SharedPreferencesUtils;
import com.obritix.gifanimation.decoder.GifDecoder;
import com.obritix.gifanimation.views.GifDecoderView;

public class SplashActivity extends BaseActivity {

	/**
	 * Minimum time in milliseconds the splash stays on screen.
	 */
	private final static long MIN_TIME = 1000;

	private ViewGroup layoutLoading;
	private GifDecoderView progressImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContext(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		int screenWidth = getScreenWidth();
		
		// The image is 2/5 of the screen width with a 3:2 ratio. For example, a 1080 px screen
		// gives 432 px wide and 288 px high.
		int width = (int) (screenWidth / 2.5f);
		int height = (int) (width * 2 / 3f);

		layoutLoading = (ViewGroup) findViewById(R.id.loading);
		
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, height);
		
		progressImage = getGifImage();
		GifDecoder.setLoopCount(0);
		layoutLoading.addView(progressImage, ll);
		
		// Stores FIRST_CONNECT as true on each launch.
		SharedPreferencesUtils.savePreference("FIRST_CONNECT", true);
		
		initialize();
	}
	
	private void initialize(){
		// The dialog is only configured here; TaskLoadMusic shows it in onPreExecute.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.loading_songs));
		progressDialog.setCancelable(false);

		new TaskLoadMusic().execute();	
	}
	
	
	@Override
	protected void onResume(){
		super.onResume();
		setContext(this);
	}
	
	protected class TaskLoadMusic extends AsyncTask<Void, Integer, Boolean> implements ProgressableTask{

        long startTime;
		
		@Override
		protected void onPreExecute() {
			
			// Start time for the MIN_TIME check in onPostExecute.
			startTime = System.currentTimeMillis();
			
			progressDialog.show();
			BaseActivity.doOnAllChildren(progressDialog.getWindow().getDecorView(), new CallBackAction() {
				
				@Override
				public void doAction(Object... o) {
					if(o[0] instanceof TextView){
						((TextView)o[0]).setTypeface(myTypeface);
					}
				}
			});
			progressImage.startRendering();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return MusicLoad.loadMusic(SplashActivity.this, this);
		}

		@Override
		public void setMax(Integer max) {
			progressDialog.setMax(max);
		}

		@Override
		public void setProgress(Integer i) {
			publishProgress(i);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute (Boolean Result){

			CallBackAction action = new CallBackAction() {
				@Override
				public void doAction(Object... o) {

					// The dialog is dismissed only if it is still set and showing.
					if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
					
			        Intent intent=new Intent(SplashActivity.this, MenuActivity.class);
			        startActivity(intent);
			        // The splash finishes itself so it is not left behind the menu, and its
			        // animation stops with it.
			        progressImage.stopRendering();
			        finish();

				}
			};

			// For example, a load of 400 ms schedules the hand-off after 600 ms, while a load of
			// 1500 ms runs it immediately.
			long elapsedTime = System.currentTimeMillis() - startTime;
	        if(elapsedTime >= MIN_TIME){
				action.doAction(0);
			}
	        else{
	        	startGenericRunner(action, MIN_TIME - elapsedTime);
	        }
		}
	}
}
