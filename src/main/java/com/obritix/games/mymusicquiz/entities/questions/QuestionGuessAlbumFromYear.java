/*
 * Builds and scores a multiple-choice question that gives a release year and asks which album came
 * out then. prepareQuestion draws a right song with a non-empty album and a positive year. It then
 * draws random decoys whose year differs from that year and whose albums are distinct from one
 * another. The right song is inserted at a random index kept in rightChoice. Same-artist selection
 * is never used, and getView, getQuestion and the answer methods read the music array afterwards.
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

/**
 * <p>
 * Question asking to guess the album released in a given year.
 * </p>
 */
public class QuestionGuessAlbumFromYear extends AbstractQuestion {

	/**
	 * The basic class constructor
	 */
	public QuestionGuessAlbumFromYear() {
		super();
	}

	/**
	 * Constructor to recreate the object from parcel
	 * 
	 * @param in
	 */
	protected QuestionGuessAlbumFromYear(Parcel in) {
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
		// Above three choices a table is used, with 2, 3 or 4 rows of 2 for 4, 6 or 8 choices;
		// otherwise the buttons share one row.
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
			// Button id i matches the index of music[i], the index space of rightChoice.
			AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
			// Set action
			element.setOnClickAction(new AbstractElement.ClickAction() {

				@Override
				public void onClick() {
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
		// The chosen phrasing is filled with the year of the right song from getRightMusicData.
		return super.getQuestion().concat(TextUtils.getResString(random ? R.string.question_guess_album_from_year_1 : R.string.question_guess_album_from_year_2, getRightMusicData().year));
	}

	@Override
	public int getIconResource() {
		return R.drawable.icon_year;
	}

	@Override
	public boolean isAvailable() {
		// Requires at least four album entries and at least two year entries, since each decoy
		// must carry a year other than the right one.
		return MusicMaps.getSize(MusicMaps.KEYS.ALBUM)>=4 && MusicMaps.getSize(MusicMaps.KEYS.YEAR)>=2;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
		this.motor = motor;
		// Set max choices
		numChoices = getMaxChoices(numChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.ALBUM), MusicMaps.getSize(MusicMaps.KEYS.YEAR)));
		// Save params
		setParameters(numChoices, time, false, listen, false);
		// Get random answer from album
		MusicData rightData;
		// Loops until a song has a non-empty album and a year above 0.
		do {
			rightData = motor.getRandomMusic();
		} while (!TextUtils.isStringNotNullNorEmpty(rightData.ALBUM) || rightData.year<=0);
		ArrayList<MusicData> musicList =  new ArrayList<MusicData>();
		// Normal method: generate musics randomly!
		int count = 0;
		// Filters on year: a decoy needs a non-empty album, a positive year different from the
		// right one and an album not yet kept. E.g. with right year 1999, a 2001 song is kept but
		// another 1999 song is skipped even if its album differs. The loop ends only once
		// numChoices-1 such albums are found.
		while (count<numChoices-1) {// Enough random musics?
			MusicData data = motor.getRandomMusic();
			boolean valid = TextUtils.isStringNotNullNorEmpty(data.ALBUM) && data.year>0 && !BaseActivity.sameObject(data.year, rightData.year);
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
		diff += calculateDiffFromChoices(numChoices, 1.5f);
		// Difficulty for short time!
		diff += calculateDiffFromTime(time);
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
		// A wrong click reports result_was followed by the right album passed through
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
		// A timeout is scored as wrong, with -1 meaning no button was pressed.
		return new Result(false, new StringBuilder(
				String.valueOf(TextUtils.getResString(R.string.result_was)))
				.append(TextUtils.getMaxString(music[rightChoice].ALBUM))
				.toString()
				, rightChoice, -1);
	}
}
