/*
 * Builds a multiple-choice question in which the player picks the title of the track being heard.
 * prepareQuestion must run before getView, submitAnswer or stopTimer. It fills the inherited music
 * array with tracks whose titles all differ, and it stores the correct slot in rightChoice; the
 * other methods read both. getView then turns the array into optional cover art plus a row or grid
 * of title buttons. Each button passes itself back to the motor saved by prepareQuestion.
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

public class QuestionGuessTitleFromListen extends AbstractQuestion
{
	public QuestionGuessTitleFromListen()
	{
		super();
	}
	
	protected QuestionGuessTitleFromListen(Parcel in)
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
		// The containers use fixed ids 10 to 14, while the choice buttons below take ids equal to
		// their index.
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

		// AlbumView
		if (albumImage)
		{
			final AbstractView albumView = new AbstractView(11, "album");
			albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());

			final AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
			progressElement.setDimension(ViewsBuilder.getAlbumDimension());
			// The progress bar gets the same size as the cover but starts hidden.
			progressElement.setVisibility(View.GONE);
			albumView.addElement(progressElement);

			final AbstractElement albumElement = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album");
			albumElement.setContent(music[rightChoice]);
			albumElement.setImageRes(music[rightChoice].coverArt);
			albumElement.setDimension(ViewsBuilder.getAlbumDimension());
			albumView.addElement(albumElement);

			mainView.addView(albumView);
		}

		// ChoicesView
		{
			final AbstractView choiceView;
			// More than three choices go into a table: 4 uses setTableDisposition(2, 2), 6 uses
			// (3, 2) and 8 uses (4, 2), while 5 or 7 get a table with no disposition set. Three or
			// fewer sit in one horizontal row.
			if (numChoices > 3)
			{
				choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 14, "choices");
				if (numChoices == 4)
					choiceView.setTableDisposition(2, 2);
				else if (numChoices == 6)
					choiceView.setTableDisposition(3, 2);
				else if (numChoices == 8)
					choiceView.setTableDisposition(4, 2);
			}
			else
				choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 14, "choices");

			choiceView.setFilled(true, false);
			choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
			
			for (int i=0; i<numChoices; i++)
			{
				// The button id is its index i, the same position used in music and held in
				// rightChoice. The element is final so the click handler can pass this exact
				// element to the motor.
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
		// One of two phrasings is picked at random each call and appended to the base question
		// text.
		boolean useFirstText = BaseActivity.getRandomBoolean();
		return super.getQuestion().concat(TextUtils.getResString(useFirstText ? R.string.question_guess_title_from_listen_1 : R.string.question_guess_title_from_listen_2));
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_listen;
	}

	@Override
	public boolean isAvailable()
	{
		// enough distinct titles
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 4;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int givenNumChoices, int time, boolean albumImage, boolean listen, boolean sameArtist)
	{
		this.motor = motor;

		// The choice count is bounded by the title map size, the same size isAvailable checks for
		// titles. When the album cover is shown, at most 4 choices are kept.
		int maxChoices = getMaxChoices(givenNumChoices, MusicMaps.getSize(MusicMaps.KEYS.TITLE));
		if (albumImage && maxChoices > 4)
			maxChoices = 4;
		// listen is stored as true whatever the listen argument was.
		setParameters(maxChoices, time, albumImage, true, sameArtist);

		MusicData rightData;
		List<MusicData> musicList = new ArrayList<>();

		do
		{
			// Redraws until the answer has a non-empty title, since that title becomes a button
			// label and the result text.
			rightData = motor.getRandomMusic();
		}
		while (!TextUtils.isStringNotNullNorEmpty(rightData.TITLE));

		if (sameArtist)
		{
			if (TextUtils.isStringNotNullNorEmpty(rightData.ARTIST))
			{
				List<MusicData> listMusic = MusicMaps.getDataFromArtist(rightData.ARTIST);
				// Same-artist mode needs at least maxChoices - 1 tracks by this artist; with fewer
				// it falls back to random picks below.
				if (listMusic.size() >= maxChoices - 1)
				{
					Collections.shuffle(listMusic);
					int i = 0, j = 0;
					// Walks the shuffled list once, skipping blank titles, the answer's title and
					// titles already taken. i counts accepted distractors and always equals
					// musicList.size().
					while (i < maxChoices - 1 && j < listMusic.size())
					{
						MusicData data = listMusic.get(j++);
						if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && !BaseActivity.sameObject(data.TITLE, rightData.TITLE))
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
					// Repeated titles can leave too few distractors even from a long enough list.
					// For example, with maxChoices 4 and three tracks sharing one title, only one
					// distractor is found, so the mode is dropped.
					if (musicList.size() < maxChoices - 1)
						sameArtist = false;
				}
				else
					sameArtist = false;
			}
			else
				sameArtist = false;
		}
		// Records whether same-artist selection actually succeeded, not what the caller asked for.
		this.sameArtist = sameArtist;
		
		if (!sameArtist)
		{
			// Discards any partial same-artist picks, then draws random distractors under the same
			// title filters.
			musicList.clear();
			int i=0;
			while (i<maxChoices-1)
			{
				MusicData data = motor.getRandomMusic();
				if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && !BaseActivity.sameObject(data.TITLE, rightData.TITLE))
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
		
		// Inserting at rightChoice shifts later distractors right. With maxChoices 4, distractors
		// [A, B, C] and rightChoice 1, music becomes [A, R, B, C].
		rightChoice = BaseActivity.getRandomCount(maxChoices);
		musicList.add(rightChoice, rightData);
		
		music = musicList.toArray(new MusicData[musicList.size()]);

		return this;
	}

	@Override
	public int getDifficulty(int givenNumChoices, int time, boolean albumImage, boolean listen, boolean sameArtist)
	{
		float difficulty = 0;
		difficulty += calculateDiffFromChoices(givenNumChoices, 1.0f);
		difficulty += calculateDiffFromTime(time);
		// Each aid withheld adds half a point before rounding. For example, 2.0 from choices and
		// time plus no cover and same artist gives 3.0, and with only one of them it gives 2.5,
		// which Math.round turns into 3.
		if (!albumImage) difficulty += 0.5f;
		if (sameArtist) difficulty += 0.5f;
		return Math.round(difficulty);
	}

	@Override
	public int getMinDifficulty() { return 1; }
	@Override
	public int getMaxDifficulty() { return 5; }

	@Override
	public Result submitAnswer(int numChoice)
	{
		if (numChoice == rightChoice)
			return new Result(true, "", rightChoice, numChoice);
		// A wrong pick reports the correct title after the result prefix, along with both indices.
		return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].TITLE, rightChoice, numChoice);

	}

	@Override
	public Result stopTimer()
	{
		// A timeout counts as a wrong answer, with -1 as the chosen index because no button was
		// pressed.
		return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].TITLE, rightChoice, -1);
	}
}
