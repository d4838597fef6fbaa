/*
 * Shows every song from MusicMaps in a list, lets the user narrow it with a text search, plays a
 * sample when a row is tapped and opens a detail screen on a long press. musicMap holds the
 * entries shown and MusicAdapter reads it by position, so a row position is a valueAt index, not a
 * MusicMaps index. A search starts from the keyboard search action or the search icon, runs search
 * off the UI thread in TaskSearchMusic, then swaps musicMap before refreshViews updates the count
 * and the list. currentlyPlaying and lastViewSelected record the last row tapped or long-pressed
 * and drive the playing marker and the cover redraw on resume.
 */
package com.obritix.games.mymusicquiz.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.utils.DialogUtils;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.HashMap;

public class SongsListActivity extends BaseActivity {
	/**
	 * Passed to playSample for each tapped row; 15*1000 gives 15000.
	 */
	private static final long TIME_MUSIC = 15*1000;

	private ListView musiclist;
    private TextView textCount;
    private Button buttonBack;
    private EditText editSearch;
    private ImageView imageSearch;
    
    /**
     * List position of the row that shows the playing marker; -1 matches no position, so no row
     * shows it.
     */
    private int currentlyPlaying = -1;
    /**
     * Compared with the field text so the same search is not started twice in a row.
     */
    private String lastSearch = "";
    /**
     * Entries currently listed, keyed by MusicMaps index; replaced as a whole by each search
     * rather than edited in place.
     */
    private SparseArray<MusicData> musicMap;
    
    private DialogUtils.PopupProgressDialogWindow progressDialog;
    
    /**
     * Row view last tapped or long-pressed; its holder's cover is invalidated in onResume.
     */
    private View lastViewSelected = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.songs_list_layout);
        setContext(this);
        
        editSearch = (EditText) findViewById(R.id.editSearch);
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action is consumed; other actions return false so
                // default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	String text = editSearch.getText().toString();
                	// lastSearch is updated when the task starts, not when it ends, so repeating
                	// the same text while it runs starts nothing new.
                	if (!TextUtils.stringSame(text, lastSearch)) {
                		new TaskSearchMusic(text).execute();
                		lastSearch = text;
                	}
                	
                	hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
	    editSearch.setTypeface(myTypeface);
        imageSearch = (ImageView) findViewById(R.id.imageSearch);
        imageSearch.setClickable(true);
        imageSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	String text = editSearch.getText().toString();
            	// Same rule as the keyboard search action, so both ways of searching share
            	// lastSearch.
            	if (!TextUtils.stringSame(text, lastSearch)) {
            		new TaskSearchMusic(text).execute();
            		lastSearch = text;
            	}
            	
            	editSearch.clearFocus();
            	hideKeyboard();
			}
        });
        
        textCount = (TextView) findViewById(R.id.textCount);
        textCount.setTypeface(myTypeface);
        musiclist = (ListView) findViewById(R.id.listview);
                
        buttonBack = (Button) findViewById(R.id.butBack);
        buttonBack.setTypeface(myTypeface);
        buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
        });
        
        // Below KitKat the back button's height is set to zero, collapsing it; from KitKat on it
        // gets the ic_back drawable instead.
        if (getApiVersion() < Build.VERSION_CODES.KITKAT) { 
        	((RelativeLayout.LayoutParams) buttonBack.getLayoutParams()).height = 0;
        } else {
            changeButtonDrawable(buttonBack, R.drawable.ic_back);
        }
        
        // Runs last because it uses musiclist and textCount, which are looked up above.
        initialization();
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	setContext(this);
    	//Refresh last View
        if (lastViewSelected != null && lastViewSelected.getTag() != null) {
	        // The tag is the ViewHolder set in getView, so the cover lookup works for any row
	        // built by MusicAdapter.
	        ViewHolder holder = (ViewHolder) lastViewSelected.getTag();
	        ImageView iCover = (ImageView) holder.getValue("cover");
	        iCover.invalidate();
        }
    }
    
    @Override
	protected void onDestroy() {
		resetPlayer();
		resetFade();
		super.onDestroy();
    }
    
    private void initialization() {
    	// The first list comes from search(null), which keeps every entry; here it runs on the UI
    	// thread, before the adapter is set.
    	musicMap = search(null);
    	musiclist.setAdapter(new MusicAdapter());

        musiclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       			// position indexes musicMap through valueAt, as getItem does, so the tapped row
       			// and the played entry agree; invalidateViews then redraws rows so only this one
       			// shows the marker.
       			playSample(musicMap.valueAt(position), TIME_MUSIC, 0.1f, 0.9f, false, true);
    			lastViewSelected = view;
    			currentlyPlaying = position;
    			musiclist.invalidateViews();
            	editSearch.clearFocus();
            	hideKeyboard();
			}
        });
        musiclist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    			lastViewSelected = view;
    			currentlyPlaying = position;
    			musiclist.invalidateViews();
    			// Long-pressing also sets the playing marker, but plays nothing; returning true
    			// consumes the event so the tap listener does not also fire.
    			MusicData music = musicMap.valueAt(position);
    			Intent intent = new Intent(SongsListActivity.this, SongDetailActivity.class);
    			intent.putExtra("MUSIC_DATA", music);
    			startActivity(intent);
    			overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_left);
    			return true;
			}
        });
        
    	// Runs after setAdapter, because refreshViews casts the list's adapter to MusicAdapter.
    	refreshViews();
    }
    
    
    /**
     * Builds a new map of the matches on each call, for the caller to set as musicMap on the UI
     * thread. A null or empty text keeps every entry, so an empty search shows the same list as
     * the initial one. Otherwise an entry stays when its title, artist or album contains the text,
     * ignoring case. Keys are MusicMaps indices, and SparseArray keeps keys ascending, so list
     * order follows index order.
     */
    private SparseArray<MusicData> search(final String text) {
    	final SparseArray<MusicData> found = new SparseArray<MusicData>();
    	MusicMaps.iterate(new MusicMaps.MusicDataCallback() {
			@Override
			public void doAction(int index, MusicData data) {
	    		if (text == null || text.length() == 0 || 
	    				TextUtils.stringContainsIgnoreCase(data.TITLE, text) || 
						TextUtils.stringContainsIgnoreCase(data.ARTIST, text) || 
						TextUtils.stringContainsIgnoreCase(data.ALBUM, text)) {
					found.put(index, data);
	    		}
			}
		});
    	return found;
    }
    private void refreshViews() {
    	// Example: with 12 matches the text reads the found string, a space, 12, a line break,
    	// then the music_details string.
    	textCount.setText(new StringBuilder(getString(R.string.found))
    		.append(" ").append(musicMap.size()).append("\n")
    		.append(getString(R.string.music_details)).toString());
    	((MusicAdapter) musiclist.getAdapter()).notifyDataSetChanged();
    }
    
    
    /**
     * Reads musicMap at each call, so replacing musicMap and calling notifyDataSetChanged is
     * enough to show new matches.
     */
    public class MusicAdapter extends BaseAdapter {
	   protected final LayoutInflater mInflater;
	   
	   MusicAdapter() {
		   mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   }
	   
	   @Override
       public int getCount() {
           return musicMap.size();
       }
	   @Override
       public MusicData getItem(int position) {
           return musicMap.valueAt(position);
       }
	   @Override
       public long getItemId(int position) {
           // Ids are positions, so an id does not follow an entry across searches.
           return position;
       }
	   @SuppressLint("InflateParams") 
	   @Override
       public View getView(int position, View convertView, ViewGroup parent) {
		   ViewHolder holder;
           // Rows are recycled: a new row is inflated and its child views stored once in a
           // ViewHolder tag, while a reused row takes them from the tag instead of looking them up
           // again.
           if (convertView == null) {
               convertView = mInflater.inflate(R.layout.item_song_layout, null);
               holder = new ViewHolder();
               holder.putValue("progress", convertView.findViewById(R.id.progress));
               holder.putValue("cover", convertView.findViewById(R.id.cover_image));
               holder.putValue("playing", convertView.findViewById(R.id.play_image));
               holder.putValue("title", convertView.findViewById(R.id.title_text));
               holder.putValue("artist", convertView.findViewById(R.id.artist_text));
               holder.putValue("album", convertView.findViewById(R.id.album_text));

               convertView.setTag(holder);
           } else {
        	   holder = (ViewHolder) convertView.getTag();
           }
           
           ProgressBar progress = (ProgressBar) holder.getValue("progress");
           ImageView iCover = (ImageView) holder.getValue("cover");
           ImageView iPlaying = (ImageView) holder.getValue("playing");
           TextView tTitle = (TextView) holder.getValue("title");
           TextView tArtist = (TextView) holder.getValue("artist");
           TextView tAlbum = (TextView) holder.getValue("album");

           MusicData music = getItem(position);
               
			// A loaded cover is set at once; a cover marked as loading starts no second
			// TaskLoadCover.
			if (music.isCover_loaded()) {
				GraphicUtils.setDrawable(iCover, music.coverArt);
			} else if (!music.cover_loading) {
	        	new TaskLoadCover(progress, iCover, music).execute();
			}
	        // Visibility is set both ways on every bind, since a recycled row may carry the marker
	        // from another position.
	        iPlaying.setVisibility(position == currentlyPlaying ? View.VISIBLE : View.GONE);
	        tTitle.setText(music.TITLE);
	        tTitle.setTypeface(myTypeface);
	        tArtist.setText(music.ARTIST);
	        tArtist.setTypeface(myTypeface);
	        // The year shows only when positive: album X with year 1999 reads X (1999), with year
	        // 0 just X.
	        tAlbum.setText(music.ALBUM + (music.year > 0 ? " (" + music.year + ")" : ""));
	        tAlbum.setTypeface(myTypeface);
        	
	        return convertView;
       }
	}
    
	/****** ASYNCTASK FOR SEARCHING MUSIC ******/
	class TaskSearchMusic extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Fixed at creation; each search needs a new task, since an AsyncTask instance runs only
		 * once.
		 */
		private String text;
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread.
		 */
		private SparseArray<MusicData> found;
		
		public TaskSearchMusic(String text) {
	        this.text = text;
		}
		
        @Override
        protected void onPreExecute() {
        	progressDialog = DialogUtils.createProgressDialog(getString(R.string.searching_songs));
        	// Not cancelable, so the dialog stays until onPostExecute dismisses it.
        	progressDialog.setCancelable(false);
        	progressDialog.show();
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
        	// The list keeps reading musicMap meanwhile, so the result is set in onPostExecute.
        	found = search(text);
        	return true;
        }

        @Override
        protected void onPostExecute(Boolean Result){
        	if (progressDialog != null && progressDialog.isShowing()) {
        		progressDialog.dismiss();
        		// Nulled after dismissal so the check above fails for a dialog already closed.
        		progressDialog = null;
        	}
        	musicMap = found;
        	// Positions change with the matches, so no row keeps the playing marker.
        	currentlyPlaying = -1;
        	refreshViews();
        }
    }
    
    static class ViewHolder {
    	/**
    	 * Child views of one row by key: progress, cover, playing, title, artist and album; an
    	 * unknown key gives null.
    	 */
    	private HashMap<String, View> map;
    	
    	ViewHolder() {
    		map = new HashMap<String, View>();
		}
    	void putValue(String key, View view) {
    		map.put(key, view);
    	}
    	View getValue(String key) {
    		return map.get(key);
    	}
    }

    /*********************************************************************************************
     * KEY HANDLING
     *********************************************************************************************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key goes through exit so closing uses the right-slide animation; other keys get
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	exit();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
	}
	
    private void exit(){
		// The transition is set right after finish so it applies to this activity's closing.
		finish();
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_right);    
    }	
}
