/*
 * Builds and scores a multiple-choice question where the player hears a song and picks its album
 * from a set of buttons. prepareQuestion must run first. It picks the right song and collects
 * numChoices-1 decoy songs whose albums are non-empty, differ from the right album and differ from
 * each other. It then inserts the right song at a random index and stores the array in music, with
 * that index in rightChoice. getView, submitAnswer and stopTimer then read music and rightChoice,
 * and each button's click forwards the pressed element to the stored motor.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.os.Parcel;
import android.view.View;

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
 * Question asking to guess the album of the song being listened to.
 * </p>
 */
public class QuestionGuessAlbumFromListen extends AbstractQuestion {

	/**
	 * The basic class constructor
	 */
	public QuestionGuessAlbumFromListen() {
		super();
	}

	/**
	 * Constructor to recreate the object from parcel
	 * 
	 * @param in
	 */
	protected QuestionGuessAlbumFromListen(Parcel in) {
		super(in);
	}

	@Override
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.GUESS;
	}

	@Override
	public AbstractView getView() {
		// Create main View (LinearLayout vertical)
		AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		// If image, add image to main View
		if (albumImage) {
			// The cover of the right song sits above the choices in its own sub-view, next to a
			// progress bar of the same dimension that starts as GONE, so it takes no layout space
			// until shown.
			AbstractView albumView = new AbstractView(11, "album");
			albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());
			AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
			progressElement.setDimension(ViewsBuilder.getAlbumDimension());
			progressElement.setVisibility(View.GONE);
			albumView.addElement(progressElement);
			AbstractElement albumElement = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album");
			// Reads music[rightChoice], so this branch depends on prepareQuestion having filled
			// both fields.
			albumElement.setContent(music[rightChoice]);
			albumElement.setImageRes(music[rightChoice].coverArt);
			albumElement.setDimension(ViewsBuilder.getAlbumDimension());
			albumView.addElement(albumElement);
			mainView.addView(albumView);
		}
		// View of all choices
		AbstractView choiceView;
		// More than three choices go in a table: 4 gives 2 by 2, 6 gives 3 by 2 and 8 gives 4 by
		// 2, while 5 or 7 get the table disposition with no rows and columns set here; three or
		// fewer go in one horizontal row.
		if (numChoices>3) {
			choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 14, "choices");
			if (numChoices==4) {
				choiceView.setTableDisposition(2, 2);
			} else if (numChoices==6) {
				choiceView.setTableDisposition(3, 2);
			} else if (numChoices==8) {
				choiceView.setTableDisposition(4, 2);
			}
		} else {
			choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 14, "choices");
		}
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
		// Generate choices
		for(int i=0; i<numChoices; i++) {
			// Button id i matches the index of music[i], the same index space as rightChoice, and
			// the element carries that MusicData as its content.
			AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
			// Set action
			element.setOnClickAction(new AbstractElement.ClickAction() {

				@Override
				public void onClick() {
					// Uses the motor field saved by prepareQuestion, read at click time.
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
		// One of two phrasings is picked at random on each call and appended to the base question
		// text, so two calls can return different strings.
		return super.getQuestion().concat(TextUtils.getResString(random ? R.string.question_guess_album_from_listen_1 : R.string.question_guess_album_from_listen_2));
	}

	@Override
	public int getIconResource() {
		return R.drawable.icon_listen;
	}

	@Override
	public boolean isAvailable() {
		return MusicMaps.getSize(MusicMaps.KEYS.ALBUM)>=4;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
		this.motor = motor;
		// Set max choices
		numChoices = getMaxChoices(numChoices, MusicMaps.getSize(MusicMaps.KEYS.ALBUM));
		// With album image: no more than 4 choices
		if (hasAlbumImage && numChoices>4) {
			numChoices = 4;
		}
		// Save params
		setParameters(numChoices, time, hasAlbumImage, true, sameArtist);
		// Get random answer from album
		MusicData rightData;
		// Redraws until the right song has a non-empty album; the loop ends only once the motor
		// returns such a song.
		do {
			rightData = motor.getRandomMusic();
		} while (!TextUtils.isStringNotNullNorEmpty(rightData.ALBUM));
		List<MusicData> musicList =  new ArrayList<MusicData>();
		// Same artist method: retrieve numChoices from the same artist
		if (sameArtist) {
			if (TextUtils.isStringNotNullNorEmpty(rightData.ARTIST)) {
				List<MusicData> artistList = MusicMaps.getDataFromArtist(rightData.ARTIST);
				// The artist needs at least numChoices-1 songs even to try; with numChoices 4, an
				// artist with only 2 songs falls straight back to random decoys.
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
		// Assigned after the fallback so the field records which method actually supplied the
		// decoys, which can differ from the value passed to setParameters.
		this.sameArtist = sameArtist;
		// Normal method: generate musics randomly!
		if (!sameArtist) {
			// Needed after a same-artist scan that fell short: count restarts at 0, so leftover
			// entries would otherwise stay ahead of the new decoys and make the list too long.
			musicList.clear();// make sure empty
			int count = 0;
			// Uses the same filter as the artist scan but draws from the motor; it ends only once
			// numChoices-1 distinct other albums have been drawn.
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
		diff += calculateDiffFromChoices(numChoices, 1.0f);
		// Difficulty for short time!
		diff += calculateDiffFromTime(time);
		// Difficulty for no album image
		if (!hasAlbumImage) {
			// A hidden cover adds 0.5 and a same-artist set adds 1 on top of the choice and time
			// terms; Math.round rounds halves up, so a total of 2.5 scores 3.
			diff += 0.5f;
		}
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
		return 5;
	}

	@Override
	public Result submitAnswer(int clickedChoice) {
		// A correct click gives an empty message; a wrong one builds the result_was text followed
		// by the right album passed through getMaxString.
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
		// A timeout counts as wrong, with the same message, and -1 as the clicked choice, which
		// matches no button id.
		return new Result(false, new StringBuilder(
				String.valueOf(TextUtils.getResString(R.string.result_was)))
				.append(TextUtils.getMaxString(music[rightChoice].ALBUM))
				.toString()
				, rightChoice, -1);
	}
}
