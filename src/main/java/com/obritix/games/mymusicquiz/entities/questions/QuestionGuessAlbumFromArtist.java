/*
 * Builds a multiple-choice question naming an artist and asking which album is theirs.
 * prepareQuestion must run first. It draws the right track, draws distractor tracks by other
 * artists whose albums do not repeat among the distractors, and inserts the right track at a
 * random index stored in rightChoice. getView arranges one album button per entry in music, and
 * getQuestion puts the right track's artist into one of two phrasings. submitAnswer and stopTimer
 * report the right album on a miss. Only superclass state goes through the Parcel.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.os.Parcel;
import android.view.ViewGroup.LayoutParams;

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

public class QuestionGuessAlbumFromArtist extends AbstractQuestion {

	public QuestionGuessAlbumFromArtist() {
		super();
	}

	protected QuestionGuessAlbumFromArtist(Parcel in) {
		super(in);
	}

	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.GUESS;
	}

	@Override
	public AbstractView getView() {
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		mainView.setDimension(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		final AbstractView choiceView;

		// Above three choices a table is used: 4 gives (2, 2), 6 gives (3, 2) and 8 gives (4, 2).
		// Any other count above three gets no table disposition here. Three or fewer go in one
		// horizontal row.
		if (numChoices > 3) {
			choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 13, "choices");
			if (numChoices == 4) {
				choiceView.setTableDisposition(2, 2);
			} else if (numChoices == 6) {
				choiceView.setTableDisposition(3, 2);
			} else if (numChoices == 8) {
				choiceView.setTableDisposition(4, 2);
			}
		} else {
			choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 13, "choices");
		}
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);

		// Button i shows music[i].ALBUM, so its index matches the slot rightChoice points to.
		for (int i = 0; i < numChoices; ++i) {
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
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

		return mainView;
	}

	public String getQuestion() {
		final boolean b = BaseActivity.getRandomBoolean();
		// getRightMusicData supplies the artist inserted into the chosen phrasing.
		return super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_guess_album_from_artist_1 : R.string.question_guess_album_from_artist_2, getRightMusicData().ARTIST));
	}

	public int getIconResource() {
		return R.drawable.icon_artist;
	}

	public boolean isAvailable() {
		// Requires at least four albums and two artists, since distractors must come from another
		// artist and have differing albums.
		return MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 2;
	}

	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int nbChoices, int time, boolean albumImage, boolean listenMusic, boolean sameArtist) {
		this.motor = motor;
		// The requested count is bounded through getMaxChoices by the smaller of the album and
		// artist counts. For example, 10 albums and 3 artists give a bound of 3.
		nbChoices = getMaxChoices(nbChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.ALBUM), MusicMaps.getSize(MusicMaps.KEYS.ARTIST)));
		// Covers are always off for this question, whatever albumImage is passed.
		setParameters(nbChoices, time, false, listenMusic, false);

		ArrayList<MusicData> musicList = new ArrayList<MusicData>();

		MusicData rightChoiceMusicData, data;
		ArrayList<String> albumList = new ArrayList<String>();
		boolean isOkay; // pour ne pas avoir 2 noms d'album identiques
		
		// Redraws until the right track has both a non-empty album and a non-empty artist.
		do {
            rightChoiceMusicData = motor.getRandomMusic();
         } while (!TextUtils.isStringNotNullNorEmpty(rightChoiceMusicData.ALBUM) || !TextUtils.isStringNotNullNorEmpty(rightChoiceMusicData.ARTIST));

		// Collects nbChoices - 1 distractors, stepping i back to retry whenever a draw is
		// rejected. A draw is rejected if it lacks an album or artist, shares the right track's
		// artist, or repeats a distractor album; the right track's album is not checked here.
		for (int i = 0; i < nbChoices - 1; ++i) {
			data = motor.getRandomMusic();
			if (TextUtils.isStringNotNullNorEmpty(data.ALBUM) && TextUtils.isStringNotNullNorEmpty(data.ARTIST) && !BaseActivity.sameObject(data.ARTIST, rightChoiceMusicData.ARTIST)) {
				isOkay = true; // init booléen
				for (String alb : albumList) {
					if (BaseActivity.sameObject(alb, data.ALBUM)) { // album déjà sélectionné dans les mauvais choix
						isOkay = false;
						break;
					}
				}
				if (isOkay) {
					albumList.add(data.ALBUM);
					musicList.add(data);
				} else {
					--i;
				}
			} else {
				--i;
			}
		} //end for
		
		// ArrayList.add at an index accepts 0 up to the list size, here nbChoices - 1. The insert
		// shifts the distractor at that index and those after it one place right, so
		// music[rightChoice] is the right track.
		rightChoice = BaseActivity.getRandomCount(nbChoices);
		musicList.add(rightChoice, rightChoiceMusicData);

		music = musicList.toArray(new MusicData[musicList.size()]);

		return this;
	}
	
	public int getDifficulty(int nbChoices, int time, boolean albumImage, boolean listenMusic, boolean sameArtist) {
		// Choice count and time set the base, and 0.5 is added when music is not played, then the
		// sum is rounded.
		float diff = 0.0F + calculateDiffFromChoices(nbChoices, 0.0F);
		diff += calculateDiffFromTime(time);
		if (!listenMusic) { diff += 0.5F; }
		return Math.round(diff);
	}
	public int getMinDifficulty() {
		return 0;
	}
	public int getMaxDifficulty() {
		return 3;
	}

	public Result submitAnswer(int answerId) {
		// On a miss, the message names the correct album, shortened by getMaxString.
		return answerId == rightChoice ? new Result(true, "", rightChoice, answerId) : new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].ALBUM), rightChoice, answerId);
	}

	public Result stopTimer() {
		// A timeout is scored as wrong with answer id -1.
		return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].ALBUM), rightChoice, -1);
	}

}
