/*
 * Builds a multiple-choice question that names an artist and asks which song title is theirs.
 * prepareQuestion must run first. It stores the motor and the settings and fills the inherited
 * music array and rightChoice, which getView, submitAnswer and stopTimer read. The right song
 * needs a title and an artist. Each distractor needs a title unlike the right one and unlike every
 * earlier pick, plus an artist other than the right one, so only one button fits. Clicks go to the
 * motor, and the result methods turn the chosen index or a timeout into a Result.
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
 * Indovina il titolo di una canzone dall'artista
 */
public class QuestionGuessTitleFromArtist extends AbstractQuestion {

	public QuestionGuessTitleFromArtist() {
	}

	protected QuestionGuessTitleFromArtist(Parcel in) {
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
		
		// Each button shows the title of music[i], and its ID i matches that position, so
		// rightChoice identifies the correct button.
		for (int i=0; i<numChoices; i++) {
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c"+i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
				@Override
				public void onClick() {
					motor.submitAction(element);
				}
			});
			element.setText(music[i].TITLE);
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
		// Randomly picks one of two phrasings and fills in the right song's artist.
		boolean selectIndex = BaseActivity.getRandomBoolean();
		return super.getQuestion().concat(TextUtils.getResString(
				(selectIndex ? R.string.question_guess_title_from_artist_1 : R.string.question_guess_title_from_artist_2),
				getRightMusicData().ARTIST));
	}

	@Override
	public int getIconResource() {
		return R.drawable.icon_artist;
	}
	
	@Override
	public boolean isAvailable() {
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 2;
	}
	
	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int timeSeconds, boolean albumImage, boolean autoListen, boolean sameArtist)  {
		this.motor = motor;
		numChoices = getMaxChoices(numChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.TITLE), MusicMaps.getSize(MusicMaps.KEYS.ARTIST)));
		// albumImage and sameArtist are always stored as false, so this question shows no cover
		// and draws distractors only at random.
		setParameters(numChoices, timeSeconds, false, autoListen, false);

		MusicData tempData, rightData;
		ArrayList<MusicData> musicList = new ArrayList<MusicData>();
		
		// Redraws until the right song has both a title and an artist.
		do {
			rightData = motor.getRandomMusic();
		} while (!TextUtils.isStringNotNullNorEmpty(rightData.TITLE) || !TextUtils.isStringNotNullNorEmpty(rightData.ARTIST));
		
		int d=0;
		// Draws that fail any check are discarded and the loop draws again, so it ends only once
		// numChoices-1 songs have passed.
		while (d < numChoices-1) {
			tempData = motor.getRandomMusic();

			if (TextUtils.isStringNotNullNorEmpty(tempData.TITLE) && !BaseActivity.sameObject(tempData.TITLE, rightData.TITLE)
				&& TextUtils.isStringNotNullNorEmpty(tempData.ARTIST) && !BaseActivity.sameObject(tempData.ARTIST, rightData.ARTIST)) {
				
				boolean repeat = false;
				for (int i=0; i<d; i++)
					if (BaseActivity.sameObject(musicList.get(i).TITLE, tempData.TITLE)) {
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
		// 0, [A, B, C] becomes [R, A, B, C].
		rightChoice = BaseActivity.getRandomCount(numChoices);
		musicList.add(rightChoice, rightData);
		music = musicList.toArray(new MusicData[musicList.size()]);
		
		return this;
	}
	
	@Override
	public int getDifficulty(int numChoices, int timeSeconds, boolean albumImage, boolean autoListen, boolean sameArtist) {
		float difficulty = 0;
		
		// Choices weigh only 0.5 here, and a missing autoListen adds a full point. For example,
		// choice and time parts summing to 1.4 become 2.4, which rounds to 2.
		difficulty += calculateDiffFromChoices(numChoices, 0.5f);

		difficulty += calculateDiffFromTime(timeSeconds);
		
		if (!autoListen)
			difficulty += 1f;
		
		return Math.round(difficulty);
	}
	
	@Override
	public int getMinDifficulty() {
		return 0;
	}
	
	@Override
	public int getMaxDifficulty() {
		return 4;
	}
	

	@Override
	public Result submitAnswer(int answerNum) {
		Result result;
		// A correct answer carries an empty description, while a wrong one names the right title
		// after the result_was text.
		if (answerNum == rightChoice)
			result = new Result(true, "", rightChoice, answerNum);
		else {
			String desc = TextUtils.getResString(R.string.result_was) +
					TextUtils.getMaxString(music[rightChoice].TITLE);
			result = new Result(false, desc, rightChoice, answerNum);
		}
		return result;
	}

	@Override
	public Result stopTimer() {
		// A timeout always counts as wrong and passes -1 as the answer, since no button was
		// chosen.
		String desc = TextUtils.getResString(R.string.result_was) +
				TextUtils.getMaxString(music[rightChoice].TITLE);
		return new Result(false, desc, rightChoice, -1);
	}
	
}
