/*
 * Builds a multiple-choice question in which the player picks which title belongs to a given year.
 * prepareQuestion must run first. It picks an answer track with a title and a positive year, and
 * fills the inherited music array with distractors that differ from it in both title and year. It
 * also stores the answer slot in rightChoice. getView shows title buttons only, getQuestion puts
 * the year into the prompt, and submitAnswer and stopTimer compare against rightChoice.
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

public class QuestionGuessTitleFromYear extends AbstractQuestion
{
	public QuestionGuessTitleFromYear()
	{
		super();
	}
	
	protected QuestionGuessTitleFromYear(Parcel in)
	{
		super(in);
	}
	
	@Override
	public QUESTION_TYPE getType()
	{
		return QUESTION_TYPE.GUESS;
	}

	@Override
	public AbstractView getView()
	{
		// No cover is drawn here, so the choices container takes id 13 instead of 14.
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

		// ChoicesView
		{
			final AbstractView choiceView;
			// Layout follows the same rule as the other questions: a table for more than three
			// choices, sized only for 4, 6 or 8, otherwise one horizontal row.
			if (numChoices > 3)
			{
				choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 13, "choices");
				if (numChoices == 4)
					choiceView.setTableDisposition(2, 2);
				else if (numChoices == 6)
					choiceView.setTableDisposition(3, 2);
				else if (numChoices == 8)
					choiceView.setTableDisposition(4, 2);
			}
			else
				choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 13, "choices");

			choiceView.setFilled(true, false);
			choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);

			for (int i=0; i<numChoices; i++)
			{
				// The button id is its index i, matching its position in music and the index held
				// in rightChoice.
				final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
				element.setOnClickAction(new AbstractElement.ClickAction()
				{
					@Override
					public void onClick()
					{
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
		}
		return mainView;
	}

	@Override
	public String getQuestion()
	{
		boolean useFirstText = BaseActivity.getRandomBoolean();
		// The right answer's year fills the format argument of whichever of the two prompts is
		// picked at random.
		return super.getQuestion().concat(TextUtils.getResString(useFirstText ? R.string.question_guess_title_from_year_1 : R.string.question_guess_title_from_year_2, getRightMusicData().year));
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_year;
	}

	@Override
	public boolean isAvailable()
	{
		// enough distinct titles and years
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 2;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int givenNumChoices, int time, boolean albumImage, boolean listen, boolean sameArtist)
	{
		this.motor = motor;
		// The bound given to getMaxChoices is the smaller of the distinct title and year counts;
		// for example, 10 titles and 3 years give a bound of 3.
		int maxChoices = Math.min(MusicMaps.getSize(MusicMaps.KEYS.TITLE), MusicMaps.getSize(MusicMaps.KEYS.YEAR));
		maxChoices = getMaxChoices(givenNumChoices, maxChoices);
		// albumImage is stored as false whatever was requested, which matches a view that draws no
		// cover.
		setParameters(maxChoices, time, false, listen, sameArtist);

		MusicData rightData;
		List<MusicData> musicList = new ArrayList<>();

		do
		{
			// Redraws until the answer has both a title and a positive year, since the prompt
			// shows the year and the buttons show titles.
			rightData = motor.getRandomMusic();
		}
		while (!TextUtils.isStringNotNullNorEmpty(rightData.TITLE) || rightData.year <= 0);

		if (sameArtist)
		{
			if (TextUtils.isStringNotNullNorEmpty(rightData.ARTIST))
			{
				List<MusicData> listMusic = MusicMaps.getDataFromArtist(rightData.ARTIST);
				if (listMusic.size() >= maxChoices - 1)
				{
					Collections.shuffle(listMusic);
					int i = 0, j = 0;
					while (i < maxChoices - 1  && j < listMusic.size())
					{
						MusicData data = listMusic.get(j++);
						// A distractor needs a title and a positive year, must differ from the
						// answer in both, and must have a title not yet picked. Years may repeat
						// among distractors.
						if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && !BaseActivity.sameObject(data.TITLE, rightData.TITLE) && data.year > 0 && !BaseActivity.sameObject(data.year, rightData.year))
						{
							boolean found = false;
							for (int k=0; k<i; k++)
								if (BaseActivity.sameObject(musicList.get(k).TITLE, data.TITLE))
								{
									found = true;
									break;
								}
							if (!found)
							{
								musicList.add(data);
								i++;
							}
						}
					}
					// If filtering left fewer than maxChoices - 1 distractors, the same-artist
					// mode is abandoned.
					if (musicList.size() < maxChoices - 1)
						sameArtist = false;
				}
				else
					sameArtist = false;
			}
			else
				sameArtist = false;
		}
		// Records whether same-artist selection actually succeeded.
		this.sameArtist = sameArtist;

		if (!sameArtist)
		{
			// Partial same-artist picks are dropped before random drawing starts.
			musicList.clear();
			int i=0;
			while (i<maxChoices-1)
			{
				MusicData data = motor.getRandomMusic();
				// Random candidates pass the same title and year filters as the same-artist
				// branch.
				if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && !BaseActivity.sameObject(data.TITLE, rightData.TITLE) && data.year > 0 && !BaseActivity.sameObject(data.year, rightData.year))
				{
					boolean found = false;
					for (int j=0; j<i; j++)
						if (BaseActivity.sameObject(musicList.get(j).TITLE, data.TITLE))
						{
							found = true;
							break;
						}
					if (!found)
					{
						musicList.add(data);
						i++;
					}
				}
			}
		}

		// Inserting at rightChoice shifts later entries right. With maxChoices 3, distractors [A,
		// B] and rightChoice 0, music becomes [R, A, B].
		rightChoice = BaseActivity.getRandomCount(maxChoices);
		musicList.add(rightChoice, rightData);

		music = musicList.toArray(new MusicData[musicList.size()]);

		return this;
	}

	@Override
	public int getDifficulty(int givenNumChoices, int time, boolean albumImage, boolean listen, boolean sameArtist)
	{
		float difficulty = 0;
		difficulty += calculateDiffFromChoices(givenNumChoices, 2.0f);
		difficulty += calculateDiffFromTime(time);
		// The same-artist point applies only while the sum is at most 4. For example, 3.6 becomes
		// 4.6 and rounds to 5, while 4.2 gets nothing and rounds to 4.
		if (difficulty <= 4 && sameArtist) difficulty += 1.0f;
		return Math.round(difficulty);
	}

	@Override
	public int getMinDifficulty() { return 2; }
	@Override
	public int getMaxDifficulty() { return 5; }

	@Override
	public Result submitAnswer(int numChoice)
	{
		if (numChoice == rightChoice)
			return new Result(true, "", rightChoice, numChoice);
		// A wrong pick reports the correct title, passed through getMaxString, after the result
		// prefix.
		return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].TITLE), rightChoice, numChoice);

	}

	@Override
	public Result stopTimer()
	{
		// A timeout is reported as a wrong answer with -1 as the chosen index.
		return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].TITLE), rightChoice, -1);
	}
}
