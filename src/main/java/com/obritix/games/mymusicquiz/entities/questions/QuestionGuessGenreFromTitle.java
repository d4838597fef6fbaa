/*
 * Builds a multiple-choice question that shows a song title and asks for its genre, with one
 * button per candidate genre. prepareQuestion must run first. It stores the motor, fixes the
 * choice count and fills the inherited music array and rightChoice, which getView, submitAnswer
 * and stopTimer read. The right song is drawn at random until it has both a genre and a title.
 * Distractor songs are then drawn until numChoices-1 distinct wrong genres are found. Button
 * clicks go back to the motor, and submitAnswer or stopTimer turn the chosen index, or a timeout,
 * into a Result.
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

/*
 * Indovina il genere musicale di una canzone dal titolo
 */
public class QuestionGuessGenreFromTitle extends AbstractQuestion {
	
	public QuestionGuessGenreFromTitle() {
	}

	protected QuestionGuessGenreFromTitle(Parcel in) {
		super(in);
	}
	
	@Override
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.GUESS;
	}
	
	@Override
	public AbstractView getView() {
		AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		
		final AbstractView choiceView;
		// More than three choices go in a two-column table, where 4, 6 or 8 choices give 2, 3 or 4
		// rows. Three or fewer sit in one horizontal row.
		if (numChoices > 3) {
			choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 13, "choices");
			if (numChoices == 4)
				choiceView.setTableDisposition(2, 2);
			else if (numChoices == 6)
				choiceView.setTableDisposition(3, 2);
			else if (numChoices == 8)
				choiceView.setTableDisposition(4, 2);
		} else
			choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 13, "choices");
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
		
		// Each button gets i as its ID and music[i] as its content, so button positions stay
		// aligned with the music array and with rightChoice.
		for (int i=0; i<numChoices; i++) {
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c"+i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
				@Override
				public void onClick() {
					// The click hands the element itself to the motor, and final lets the
					// anonymous class capture it.
					motor.submitAction(element);
				}
			});
			element.setText(music[i].GENRE);
			element.setEllipsed(2);
			element.setContent(music[i]);
			element.setDimension(ViewsBuilder.getChoiceFilledDimension());
			element.setMargins(ViewsBuilder.getChoiceMargin());
			choiceView.addElement(element);
		}
		
		mainView.addView(choiceView);
		
		return mainView;
	}
	
	@Override
	public String getQuestion() {
		// Randomly picks one of two phrasings, fills in the right song's title and appends the
		// result to the base question text.
		boolean selectIndex = BaseActivity.getRandomBoolean();
		return super.getQuestion().concat(TextUtils.getResString(
				(selectIndex ? R.string.question_guess_genre_from_title_1 : R.string.question_guess_genre_from_title_2),
				getRightMusicData().TITLE));
	}
	
	@Override
	public int getIconResource() {
		return R.drawable.icon_genre;
	}

	@Override
	public boolean isAvailable() {
		return MusicMaps.getSize(MusicMaps.KEYS.GENRE) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 4;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int timeSeconds, boolean albumImage, boolean autoListen, boolean sameArtist)  {
		this.motor = motor;
		// The requested count is passed to getMaxChoices together with the smaller of the genre
		// and title map sizes. Album images are never used here, so false is stored for
		// albumImage.
		numChoices = getMaxChoices(numChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.GENRE), MusicMaps.getSize(MusicMaps.KEYS.TITLE)));
		setParameters(numChoices, timeSeconds, false, autoListen, sameArtist);

		MusicData tempData, rightData;
		ArrayList<MusicData> musicList = new ArrayList<MusicData>();
		
		// Redraws until the right song, after loadGenre, has both a non-empty genre and a
		// non-empty title.
		do {
			rightData = motor.getRandomMusic();
			rightData.loadGenre();
		} while (!TextUtils.isStringNotNullNorEmpty(rightData.GENRE) || !TextUtils.isStringNotNullNorEmpty(rightData.TITLE));
		rightData.loadGenre();
		
		int d=0;
		// Each distractor must have a non-empty genre that differs from the right song's genre and
		// from every genre already collected. This keeps all buttons different and leaves only one
		// correct. Draws that fail these checks are discarded and the loop draws again.
		while (d < numChoices-1) {
			tempData = motor.getRandomMusic();
			tempData.loadGenre();
			if (TextUtils.isStringNotNullNorEmpty(tempData.GENRE) && !BaseActivity.sameObject(tempData.GENRE, rightData.GENRE)) {
				boolean repeat = false;
				for (int i=0; i<d; i++)
					if (BaseActivity.sameObject(musicList.get(i).GENRE, tempData.GENRE)) {
						repeat = true;
						break;
					}
				if (!repeat) {
					musicList.add(tempData);
					d++;
				}
			}
		}
		
		// Inserting at rightChoice shifts later distractors right: with 4 choices and rightChoice
		// 1, [A, B, C] becomes [A, R, B, C]. ArrayList.add needs the index to be at most the
		// distractor count.
		rightChoice = BaseActivity.getRandomCount(numChoices);
		musicList.add(rightChoice, rightData);
		music = musicList.toArray(new MusicData[musicList.size()]);
		
		return this;
	}

	@Override
	public int getDifficulty(int numChoices, int timeSeconds, boolean albumImage, boolean autoListen, boolean sameArtist) {
		float difficulty = 0;
		
		difficulty += calculateDiffFromChoices(numChoices, 2.5f);
		
		difficulty += calculateDiffFromTime(timeSeconds);
		
		return Math.round(difficulty);
	}
	
	@Override
	public int getMinDifficulty() {
		return 2;
	}

	@Override
	public int getMaxDifficulty() {
		return 5;
	}
	

	@Override
	public Result submitAnswer(int answerNum) {
		Result result;
		// A correct answer carries an empty description, while a wrong one names the right genre
		// after the result_was text.
		if (answerNum == rightChoice)
			result = new Result(true, "", rightChoice, answerNum);
		else {
			String desc = TextUtils.getResString(R.string.result_was) +
					TextUtils.getMaxString(music[rightChoice].GENRE);
			result = new Result(false, desc, rightChoice, answerNum);
		}
		return result;
	}

	@Override
	public Result stopTimer() {
		// A timeout always counts as wrong and passes -1 as the answer, since no button was
		// chosen.
		String desc = TextUtils.getResString(R.string.result_was) +
				TextUtils.getMaxString(music[rightChoice].GENRE);
		return new Result(false, desc, rightChoice, -1);
	}

}
