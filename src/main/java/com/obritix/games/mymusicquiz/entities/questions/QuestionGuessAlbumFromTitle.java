/*
 * Builds and scores a multiple-choice question that shows a song title and asks for its album.
 * prepareQuestion draws a right song with both album and title set. It then gathers numChoices-1
 * decoys whose albums are distinct and differ from the right one, taking them from the same artist
 * when asked and possible. The right song goes in at a random index stored in rightChoice.
 * getView, getQuestion, submitAnswer and stopTimer all read the resulting music array, so
 * prepareQuestion must be called first.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.os.Parcel;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Question asking to guess the album of a given song title.
 * </p>
 */
public class QuestionGuessAlbumFromTitle extends AbstractQuestion {

	/**
	 * The basic class constructor
	 */
	public QuestionGuessAlbumFromTitle() {
		super();
	}

	/**
	 * Constructor to recreate the object from parcel
	 * 
	 * @param in
	 */
	protected QuestionGuessAlbumFromTitle(Parcel in) {
		super(in);
	}

	@Override
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.GUESS;
	}

	@Override
	public AbstractView getView() {
		// Create main View
		AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		// View of all choices
		AbstractView choiceView;
		// Without a cover, the choices alone fill the view: above three they form a table (4, 6
		// and 8 give 2, 3 and 4 rows of 2), otherwise a single row.
		if (numChoices>3) {
			choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 13, "choices");
			if (numChoices==4) {
				choiceView.setTableDisposition(2, 2);
			} else if (numChoices==6) {
				choiceView.setTableDisposition(3, 2);
			} else if (numChoices==8) {
				choiceView.setTableDisposition(4, 2);
			}
		} else {
			choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 13, "choices");
		}
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
		// Generate choices
		for(int i=0; i<numChoices; i++) {
			// Button id i matches the index of music[i], which is the index space rightChoice
			// uses.
			AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
			// Set action
			element.setOnClickAction(new AbstractElement.ClickAction() {

				@Override
				public void onClick() {
					// Calls the motor stored by prepareQuestion at the moment of the click.
					motor.submitAction(element);
				}
			});
			element.setText(music[i].ALBUM);
			element.setEllipsed(2);
			element.setContent(music[i]);
			element.setDimension(ViewsBuilder.getChoiceFilledDimension());
			element.setMargins(ViewsBuilder.getChoiceMargin());
			choiceView.addElement(element);
		}
		mainView.addView(choiceView);
		// Send main View to create
		return mainView;
	}

	@Override
	public String getQuestion() {
		boolean random = BaseActivity.getRandomBoolean();
		// Fills the randomly chosen phrasing with the right song's title, obtained through
		// getRightMusicData.
		return super.getQuestion().concat(TextUtils.getResString(random ? R.string.question_guess_album_from_title_1 : R.string.question_guess_album_from_title_2, getRightMusicData().TITLE));
	}

	@Override
	public int getIconResource() {
		return R.drawable.icon_title;
	}

	@Override
	public boolean isAvailable() {
		// Needs at least four entries in both the album map and the title map.
		return MusicMaps.getSize(MusicMaps.KEYS.ALBUM)>=4 && MusicMaps.getSize(MusicMaps.KEYS.TITLE)>=4;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
		this.motor = motor;
		// Set max choices
		numChoices = getMaxChoices(numChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.ALBUM), MusicMaps.getSize(MusicMaps.KEYS.TITLE)));
		// Save params
		setParameters(numChoices, time, false, listen, sameArtist);
		// Get random answer from album
		MusicData rightData;
		// Loops until a song has both a non-empty album and title, because the question shows the
		// title and the answer is the album.
		do {
			rightData = motor.getRandomMusic();
		} while (!TextUtils.isStringNotNullNorEmpty(rightData.ALBUM) || !TextUtils.isStringNotNullNorEmpty(rightData.TITLE));
		List<MusicData> musicList =  new ArrayList<MusicData>();
		// Same artist method: retrieve numChoices from the same artist
		if (sameArtist) {
			if (TextUtils.isStringNotNullNorEmpty(rightData.ARTIST)) {
				List<MusicData> artistList = MusicMaps.getDataFromArtist(rightData.ARTIST);
				// The artist must have at least numChoices-1 songs before the scan is attempted;
				// otherwise the random method is used.
				if (artistList.size()>=numChoices-1) {
					// Random!
					Collections.shuffle(artistList);
					int count = 0, i = 0;
					// Get random musics from artist
					while (count<numChoices-1 && i<artistList.size()) {
						MusicData data = artistList.get(i++);
						boolean valid = TextUtils.isStringNotNullNorEmpty(data.ALBUM) && !BaseActivity.sameObject(data.ALBUM, rightData.ALBUM);
						if (valid) {
							boolean found = false;
							for(int j=0; j<count; j++) {
								if (BaseActivity.sameObject(musicList.get(j).ALBUM, data.ALBUM)) {
									found = true;
									break;
								}
							}
							if (!found) {
								musicList.add(data);
								count++;
							}
						}
					}
					// Enough random musics?
					sameArtist = musicList.size()>=numChoices-1;
				} else {
					sameArtist = false;
				}
			} else {
				sameArtist = false;
			}
		}
		this.sameArtist = sameArtist;
		// Normal method: generate musics randomly!
		if (!sameArtist) {
			// count restarts at 0 below, so clearing keeps partial same-artist picks from staying
			// in the list.
			musicList.clear();// make sure empty
			int count = 0;
			// Decoys are filtered on album only, so a decoy may have an empty title; the loop ends
			// only once numChoices-1 distinct other albums have been drawn.
			while (count<numChoices-1) {
				MusicData data = motor.getRandomMusic();
				boolean valid = TextUtils.isStringNotNullNorEmpty(data.ALBUM) && !BaseActivity.sameObject(data.ALBUM, rightData.ALBUM);
				if (valid) {
					boolean found = false;
					for(int j=0; j<count; j++) {
						if (BaseActivity.sameObject(musicList.get(j).ALBUM, data.ALBUM)) {
							found = true;
							break;
						}
					}
					if (!found) {
						musicList.add(data);
						count++;
					}
				}
			}
		}
		// Add correct answer at a random position in the list of random musics
		rightChoice = BaseActivity.getRandomCount(numChoices);
		musicList.add(rightChoice, rightData);
		music = musicList.toArray(new MusicData[musicList.size()]);
		return this;
	}

	@Override
	public int getDifficulty(int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
		float diff = 0;
		// Difficulty for more choices
		diff += calculateDiffFromChoices(numChoices, 0.5f);
		// Difficulty for short time!
		diff += calculateDiffFromTime(time);
		// Difficulty for same artist
		if (sameArtist) {
			diff += 1;
		}
		return Math.round(diff);
	}

	@Override
	public int getMinDifficulty() {
		return 1;
	}

	@Override
	public int getMaxDifficulty() {
		return 4;
	}

	@Override
	public Result submitAnswer(int clickedChoice) {
		// A wrong click reports result_was followed by the right album shortened through
		// getMaxString.
		return clickedChoice==rightChoice
		? new Result(true, "", rightChoice, clickedChoice) 
		: new Result(false, new StringBuilder(
				String.valueOf(TextUtils.getResString(R.string.result_was)))
				.append(TextUtils.getMaxString(music[rightChoice].ALBUM))
				.toString()
				, rightChoice, clickedChoice);
	}

	@Override
	public Result stopTimer() {
		// A timeout is scored as wrong, with -1 standing for no button pressed.
		return new Result(false, new StringBuilder(
				String.valueOf(TextUtils.getResString(R.string.result_was)))
				.append(TextUtils.getMaxString(music[rightChoice].ALBUM))
				.toString()
				, rightChoice, -1);
	}
}
