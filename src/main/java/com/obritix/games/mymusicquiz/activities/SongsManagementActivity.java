/*
 * Lets the user set a minimum song length and pick which scanned music folders to leave out, then
 * saves these and rescans the music. On start the activity copies the stored excluded folders into
 * its own set. The folder list's check boxes edit only that copy. The refresh button writes the
 * copy and the typed length back into Parameters.Preferences and persists them, and on success
 * runs TaskRefreshMusic. That task loads music in the background, sends progress to the
 * progressDialog field, then rebuilds the folder list from MusicMaps and shows a result dialog.
 */
package com.obritix.games.mymusicquiz.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.data.MusicLoad;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.utils.DialogUtils;
import com.obritix.games.mymusicquiz.utils.FileUtils;
import com.obritix.games.mymusicquiz.utils.SharedPreferencesUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.HashSet;

public class SongsManagementActivity extends BaseActivity {

	private final String TAG = SongsManagementActivity.class.getCanonicalName();

	protected Button buttonSave;
	protected Button buttonList;
	protected Button buttonBack;

	protected TextView textRefresh;
	protected EditText editMinLength;
	protected ListView listView;

	private String externalPath;
	/**
	 * Working copy of excluded folder paths. Toggling rows changes only this set, and the stored
	 * preferences stay as they were until the refresh button copies it back.
	 */
	private HashSet<String> foldersExcluded;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.songs_management_layout);
		
		setContext(this);
		
		editMinLength = (EditText) findViewById(R.id.edit_mintime);
		listView = (ListView) findViewById(R.id.listview_folders);
		textRefresh = (TextView) findViewById(R.id.textRefresh);

		buttonSave = (Button) findViewById(R.id.butRefresh);
		buttonSave.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// An empty field leaves the previous min_length in place instead of overwriting
				// it.
				if(editMinLength.getText() != null
						&& editMinLength.getText().length() > 0){
					Parameters.Preferences.min_length = Integer.valueOf(editMinLength.getText().toString());
				}
				// The stored set is cleared before refilling, so folders re-included by the user
				// are removed from it as well.
				Parameters.Preferences.folders_excluded.clear();
				for(String path : foldersExcluded){
					Parameters.Preferences.folders_excluded.add(path);
				}
				// The rescan starts only when the save reports success; on failure only the error
				// toast is shown.
				if(SharedPreferencesUtils.savePreferencesData()){
					Toast.makeText(SongsManagementActivity.this, TextUtils.getResString(R.string.pref_saved), Toast.LENGTH_SHORT).show();
					new TaskRefreshMusic().execute();
				}
				else{
					Toast.makeText(SongsManagementActivity.this, TextUtils.getResString(R.string.pref_error), Toast.LENGTH_SHORT).show();
				}
				editMinLength.clearFocus();
				hideKeyboard();
			}
		});
		changeButtonDrawable(buttonSave, R.drawable.ic_refresh);

		buttonList = (Button) findViewById(R.id.butList);
		buttonList.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent (SongsManagementActivity.this, SongsListActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_left);
			}

		});
		changeButtonDrawable(buttonList, R.drawable.ic_list);

		buttonBack = (Button) findViewById(R.id.butBack);
		buttonBack.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				exit();
			}

		});
		// Below KitKat the on-screen back button is collapsed to zero height, and onKeyDown still
		// handles the hardware back key.
		if(BaseActivity.getApiVersion() < Build.VERSION_CODES.KITKAT){
			((android.widget.RelativeLayout.LayoutParams) buttonBack.getLayoutParams()).height = 0;
		}
		else{
			changeButtonDrawable(buttonBack, R.drawable.ic_back);
		}
		
		ViewGroup ll = (ViewGroup) findViewById(R.id.all);
		// Walks every view under the root, giving TextViews tagged "title" the bold face of
		// myTypeface and all other TextViews the regular face.
		BaseActivity.doOnAllChildren(ll, new CallBackAction() {
			
			@Override
			public void doAction(Object... o) {
				View v =(View) o[0];
				if(v instanceof TextView){
					if(v.getTag() != null && v.getTag().equals("title")){
						((TextView)v).setTypeface(myTypeface, Typeface.BOLD);
					}
					else{
						((TextView)v).setTypeface(myTypeface);
					}
				}
			}
		});

		initialize();

	}

	private void initialize(){
		if(Parameters.isDebug()) Log.d(TAG, "Pref min length: " + Parameters.Preferences.min_length);
		editMinLength.setText(String.valueOf(Parameters.Preferences.min_length));
		// Any edit to the length shows the refresh warning, since the current song list no longer
		// matches the setting until a rescan.
		editMinLength.addTextChangedListener(new TextWatcher(){

			@Override
		    public void afterTextChanged(Editable s) {
				textRefresh.setText(getString(R.string.music_warning_refresh));
				if(BaseActivity.getApiVersion() >= Build.VERSION_CODES.KITKAT) postDelayed(decorViewSettings, 200);
		    }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			
		});
		editMinLength.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Done on the soft keyboard hides it and consumes the event; other actions return
	            // false so default handling applies.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	hideKeyboard();
	                return true;
	            }
	            return false;
	        }
	    });

		// Storage prefix that FolderAdapter strips from each path it displays.
		externalPath = FileUtils.getExternalStoragePath();

		if(Parameters.isDebug()) Log.d(TAG, "Folders excluded: " + Parameters.Preferences.folders_excluded.size());
		// The stored preferences are copied rather than used directly, so leaving without saving
		// discards the toggles.
		foldersExcluded = new HashSet<String>();
		for(String folder: Parameters.Preferences.folders_excluded){
			foldersExcluded.add(folder);
		}

		// The count shown here comes from the last load, before any rescan on this screen.
		textRefresh.setText(getString(R.string.songs_found) + " " + MusicMaps.getMusicDataSize());
		listView.setAdapter(new FolderAdapter(MusicMaps.getFoldersArray()));
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		setContext(this);
	}

	private void exit(){
		finish();
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_right);
	}

	/**
	 * One checkable row per folder path: checked means the folder is included, unchecked means it
	 * is in foldersExcluded.
	 */
	public class FolderAdapter extends BaseAdapter{

		protected final LayoutInflater mInflater;

		protected String[] allFolders;

		FolderAdapter(String[] array) {

			allFolders = array;

			// Uses mContext, so the adapter must be built after setContext has run in onCreate.
			mInflater  	    = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}


		public int getCount() {
			return allFolders.length;
		}


		/**
		 * Get the data item associated with the specified position in the data set.
		 */
		public String getItem(int position) {
			return allFolders[position];
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 */
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_folder_layout, null);
			}

			String folder = allFolders[position];

			final CheckedTextView check = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
			check.setTypeface(myTypeface);
			
			// The prefix is cut wherever indexOf finds it. For example, with externalPath
			// "/storage/emulated/0" and folder "/storage/emulated/0/Music/Rock" the row shows
			// "/Music/Rock", while a path that lacks the prefix is shown whole.
			int subPosition = folder.indexOf(externalPath);
			String folderText = null;
			if(subPosition>=0){
				folderText = folder.substring(subPosition + externalPath.length(), folder.length());
			}
			else{
				folderText = folder;
			}
			check.setText(folderText);
			// The checked state is derived from the set on every bind, so a recycled row does not
			// keep the previous row's state.
			boolean exclude = foldersExcluded.contains(folder);
			check.setChecked(!exclude);
			// A new listener is set on each bind so it captures this position's folder and not one
			// from a reused row.
			check.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// The check box and the set are flipped together so the UI and foldersExcluded
					// stay in step; invalidateViews then redraws all rows.
					if(check.isChecked()){
						check.setChecked(false);
						foldersExcluded.add(folder);
					}
					else{
						check.setChecked(true);
						foldersExcluded.remove(folder);
					}
					listView.invalidateViews();
					// Nothing is saved here; the warning asks for a refresh, which applies the
					// change.
					textRefresh.setText(getString(R.string.music_warning_refresh));
					editMinLength.clearFocus();
				}

			});
			
			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean used = false;
		// Back goes through exit() so the screen closes with the right-slide animation; every
		// other key falls through to the superclass.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			exit();
			used = true;
			break;
		}
		if(!used){
			used = super.onKeyDown(keyCode, event);
		}
		return used;		
	}

	/**
	 * Refresh Music from folders choosed async task
	 *
	 */
	public class TaskRefreshMusic extends AsyncTask<Void, Integer, Boolean> implements ProgressableTask{

		/**
		 * Shows a non-cancelable horizontal progress dialog styled with myTypeface and locks the
		 * refresh button before loading starts.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SongsManagementActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(SongsManagementActivity.this.getString(R.string.loading_songs));
			progressDialog.setCancelable(false);
			progressDialog.show();
			BaseActivity.doOnAllChildren(progressDialog.getWindow().getDecorView(), new CallBackAction() {
				
				@Override
				public void doAction(Object... o) {
					if(o[0] instanceof TextView){
						((TextView)o[0]).setTypeface(myTypeface);
					}
				}
			});

			// Disabled so a second scan cannot be started while this one runs; onPostExecute
			// enables it again.
			buttonSave.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The task passes itself as the ProgressableTask, so the loader reports its total
			// through setMax and each step through setProgress.
			return MusicLoad.loadMusic(SongsManagementActivity.this, this);
		}

		@Override
		public void setMax(Integer max) {
			progressDialog.setMax(max);
		}

		@Override
		public void setProgress(Integer i) {
			// publishProgress hands the value to onProgressUpdate, which then updates the dialog
			// on the UI thread.
			publishProgress(i);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
			progressDialog.setProgress(progress[0]);
		}


		@Override
		protected void onPostExecute (Boolean Result){

			// The adapter is rebuilt because the rescan can change the set of folders in
			// MusicMaps.
			listView.setAdapter(new FolderAdapter(MusicMaps.getFoldersArray()));

			progressDialog.dismiss();
			// The field is cleared once the dialog is dismissed.
			progressDialog = null;

			textRefresh.setText(getString(R.string.found) + " " + MusicMaps.getMusicDataSize());

			buttonSave.setEnabled(true);

            // After 100 ms one of two dialogs appears: isMusicDataValid selects the success dialog
            // or the error dialog, and both show the song count.
            postDelayed(new Runnable(){
            	@Override
                public void run() {
            		if(MusicMaps.isMusicDataValid())
            			DialogUtils.createAlertDialog(getString(R.string.music_saved), getString(R.string.songs_found) + " " + MusicMaps.getMusicDataSize(), R.drawable.icon_note, 100).setCancelable(false).show();
            		else
            			DialogUtils.createAlertDialog(getString(R.string.error), getString(R.string.songs_found) + " " + MusicMaps.getMusicDataSize() + "\n" + getString(R.string.error_music), R.drawable.icon_alert, 100).setCancelable(false).show();

            	}
            }, 100);

		}
	}
}
