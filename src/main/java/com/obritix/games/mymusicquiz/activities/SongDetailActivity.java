/*
 * Shows one song's details and lets the user replay a timed sample of it. onCreate reads the
 * MusicData from the launching intent, fills the views through showDetail, then starts playback
 * 1.5 seconds later. showDetail also sets imagePlay, which playMusicData needs, so the delayed
 * first play runs only after that field exists. Cover art and genre are loaded by background tasks
 * when they are neither loaded nor already loading. A pending reset of the play icon is cancelled
 * on each replay and on destroy.
 */
package com.obritix.games.mymusicquiz.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;

public class SongDetailActivity extends BaseActivity {

	/**
	 * Sample length in milliseconds; the same value also times the reset of the play icon.
	 */
	private static final long TIME_MUSIC = 20000L;

	private MusicData data;
	private Button buttonBack;
	private ImageView imagePlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.song_detail_layout);
		setContext(this);

		Intent intent = getIntent();
		// getExtras() is dereferenced directly, so the activity has to be started with the
		// MUSIC_DATA extra set.
		data = intent.getExtras().getParcelable(Parameters.Extras.MUSIC_DATA);
		
		buttonBack = (Button) findViewById(R.id.butBack);
		buttonBack.setTypeface(myTypeface);
        buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		// Below KitKat the back button is collapsed to zero height instead of receiving the back
		// icon.
		if (getApiVersion() < Build.VERSION_CODES.KITKAT) ((RelativeLayout.LayoutParams)buttonBack.getLayoutParams()).height = 0;
		else changeButtonDrawable(buttonBack, R.drawable.ic_back);

		showDetail(data);
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				playMusicData(data);
			}
		}, 1500L);
	}
	
	private void playMusicData(MusicData d) {
		// The icon shows icon_resume at once and icon_note after 200 ms, then the delayed reset
		// restores icon_resume after 20500 ms (TIME_MUSIC plus 500).
		playSample(data, TIME_MUSIC, 0.1f, 0.9f, false, true);
		imagePlay.setImageResource(R.drawable.icon_resume);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				imagePlay.setImageResource(R.drawable.icon_note);
			}
		}, 200L);
		// Removing the earlier reset first makes a tap during playback restart the 20.5 s
		// countdown, instead of an older reset firing in the middle of the new sample.
		removeCallbacks(runnableResetImagePlay);
		postDelayed(runnableResetImagePlay, TIME_MUSIC+500L);
	}
	
	private void showDetail(MusicData d) {
		ImageView image = (ImageView) findViewById(R.id.cover_image);
		ProgressBar prg = (ProgressBar) findViewById(R.id.progress);
		// A loaded cover is shown now; a cover still loading from an earlier task is left alone,
		// so no second task starts.
		if (d.isCover_loaded()) {
			GraphicUtils.setDrawable(image, d.coverArt);
		} else if (!d.cover_loading) {
			new TaskLoadCover(prg, image, d).execute();
		}

        imagePlay = (ImageView) findViewById(R.id.play_image);
        imagePlay.setVisibility(View.VISIBLE);
        
        findViewById(R.id.play_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playMusicData(data);
			}
		});
        
        TextView text = (TextView) findViewById(R.id.play_text);
        text.setVisibility(View.VISIBLE);
        text.setTypeface(myTypeface);
		
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(d.TITLE);
		title.setTypeface(myTypeface);
		TextView artist = (TextView) findViewById(R.id.artist_text);
		artist.setText(d.ARTIST);
		artist.setTypeface(myTypeface);
		TextView album = (TextView) findViewById(R.id.album_text);
		album.setText(d.ALBUM);
		album.setTypeface(myTypeface);
		TextView year = (TextView) findViewById(R.id.year_text);
		// A year of 0 or less is shown as unknown.
		year.setText(d.year > 0 ? String.valueOf(d.year) : getString(R.string.unknown));
		year.setTypeface(myTypeface);
		TextView genre = (TextView) findViewById(R.id.genre_text);
		if (d.isGenre_loaded()) {
			genre.setText(d.GENRE);
		} else if (!d.genre_loading) {
			new TaskLoadGenre(genre, d).execute();
		}
		genre.setTypeface(myTypeface);
		TextView duration = (TextView) findViewById(R.id.duration_text);
		duration.setText(getString(R.string.duration)+": "+d.durationString);
		duration.setTypeface(myTypeface);
		TextView file = (TextView) findViewById(R.id.file_text);
		String s = "";
		s += d.DISPLAY_NAME;
		s += "\n"+getString(R.string.size)+": "+df.format(d.size)+"Mb";
		file.setText(s);
		file.setTypeface(myTypeface);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the setContext call from onCreate each time the activity comes back to the
		// foreground.
		setContext(this);
	}

	private final Runnable runnableResetImagePlay = new Runnable() {
        @Override
        public void run() {
            if (imagePlay != null) imagePlay.setImageResource(R.drawable.icon_resume);
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels a pending icon reset so it cannot touch imagePlay after the activity is
        // destroyed.
        removeCallbacks(runnableResetImagePlay);
        super.onDestroy();
    }

	private void exit() {
        finish();
        overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_right);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
	    // Back goes through exit so the slide-out animation plays and the key counts as handled;
	    // every other key falls through to the default handling.
	    switch (keyCode){
	        case KeyEvent.KEYCODE_BACK:
	        	exit();
	        	ret = true;
	        	break;
	    }

	    if (!ret) ret = super.onKeyDown(keyCode, event);
	    return ret;
	}
}
