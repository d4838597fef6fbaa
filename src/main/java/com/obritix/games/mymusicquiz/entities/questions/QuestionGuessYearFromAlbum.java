/*
 * Builds a multiple-choice question in which the player picks the release year of a named album,
 * with its cover optionally shown. prepareQuestion must run first. It picks an answer track with a
 * positive year and an album name, and fills the inherited music array with distractors whose
 * years are positive and all distinct. It also stores the answer slot in rightChoice. getView
 * labels each button with a year, getQuestion names the album, and submitAnswer and stopTimer
 * report the correct year.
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

public class QuestionGuessYearFromAlbum extends AbstractQuestion
{
	public QuestionGuessYearFromAlbum()
	{
		super();
	}
	
	protected QuestionGuessYearFromAlbum(Parcel in)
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
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

		// AlbumView
		if (albumImage)
		{
			final AbstractView albumView = new AbstractView(11, "album");
			albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());

			final AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
			progressElement.setDimension(ViewsBuilder.getAlbumDimension());
			// The progress bar matches the cover's size but starts hidden.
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
			// More than three choices use a table sized only for 4, 6 or 8; three or fewer use one
			// horizontal row.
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
				// The button id equals its index i, the same position used in music and
				// rightChoice.
				final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
				element.setOnClickAction(new AbstractElement.ClickAction()
				{
					@Override
					public void onClick()
					{
						motor.submitAction(element);
					}
				});
				// Buttons show the year field rather than a title.
				element.setText(music[i].year);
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
		// The right answer's album name fills the randomly chosen prompt.
		return super.getQuestion().concat(TextUtils.getResString(useFirstText ? R.string.question_guess_year_from_album_1 : R.string.question_guess_year_from_album_2,
												  getRightMusicData().ALBUM));
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_album;
	}

	@Override
	public boolean isAvailable()
	{
		// enough distinct years and albums
		return MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 4;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int givenNumChoices, int time, boolean albumImage, boolean listen, boolean sameArtist)
	{
		this.motor = motor;
		// The bound is the smaller of the distinct year and album counts; for example, 7 years and
		// 5 albums give a bound of 5 before getMaxChoices applies.
		int maxChoices = Math.min(MusicMaps.getSize(MusicMaps.KEYS.YEAR), MusicMaps.getSize(MusicMaps.KEYS.ALBUM));
		maxChoices = getMaxChoices(givenNumChoices, maxChoices);
		// With a cover shown, at most 4 choices are kept, so a result of 6 becomes 4.
		if (albumImage && maxChoices > 4)
			maxChoices = 4;
		setParameters(maxChoices, time, albumImage, listen, sameArtist);

		MusicData rightData;
		List<MusicData> musicList = new ArrayList<>();

		do
		{
			// Redraws until the answer has a positive year and an album name. Distractors need
			// neither an album nor a title, since their buttons show only years.
			rightData = motor.getRandomMusic();
		}
		while (rightData.year <= 0 || !TextUtils.isStringNotNullNorEmpty(rightData.ALBUM));

		if (sameArtist)
		{
			if (TextUtils.isStringNotNullNorEmpty(rightData.ARTIST))
			{
				List<MusicData> listMusic = MusicMaps.getDataFromArtist(rightData.ARTIST);
				// Same-artist mode needs at least maxChoices - 1 tracks by this artist before
				// trying to filter them.
				if (listMusic.size() >= maxChoices - 1)
				{
					Collections.shuffle(listMusic);
					int i = 0, j = 0;
					while (i < maxChoices - 1  && j < listMusic.size())
					{
						MusicData data = listMusic.get(j++);
						// Only years matter here: each accepted distractor has a positive year
						// that differs from the answer's and from every year already picked, so
						// every button reads differently.
						if (data.year > 0 && !BaseActivity.sameObject(data.year, rightData.year))
						{
							boolean found = false;
							for (int k=0; k<i; k++)
								if (BaseActivity.sameObject(musicList.get(k).year, data.year))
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
					// Shared years can leave too few distractors. For example, five tracks spread
					// over two years other than the answer's give only two distractors when
					// maxChoices is 4, so random picks replace them.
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
			// Partial picks are cleared, then random tracks are drawn under the same year filters.
			musicList.clear();
			int i=0;
			while (i<maxChoices-1)
			{
				MusicData data = motor.getRandomMusic();
				if (data.year > 0 && !BaseActivity.sameObject(data.year, rightData.year))
				{
					boolean found = false;
					for (int j=0; j<i; j++)
						if (BaseActivity.sameObject(musicList.get(j).year, data.year))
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
		// [A, B, C] and rightChoice 3, music becomes [A, B, C, R].
		rightChoice = BaseActivity.getRandomCount(maxChoices);
		musicList.add(rightChoice, rightData);

		music = musicList.toArray(new MusicData[musicList.size()]);

		return this;
	}

	@Override
	public int getDifficulty(int givenNumChoices, int time, boolean albumImage, boolean listen, boolean sameArtist)
	{
		float difficulty = 0;
		difficulty += calculateDiffFromChoices(givenNumChoices, 1.5f);
		difficulty += calculateDiffFromTime(time);
		// No cover adds 0.5, and the same-artist point follows only if the sum is still at most 4.
		// For example, 3.5 without a cover reaches 4.0 and then 5.0 with the bonus.
		if (!albumImage) difficulty += 0.5f;
		if (difficulty <= 4 && sameArtist) difficulty += 1.0f;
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
		// A wrong pick reports the correct year after the result prefix, along with both indices.
		return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].year, rightChoice, numChoice);
	}

	@Override
	public Result stopTimer()
	{
		// A timeout is a wrong answer with -1 as the chosen index.
		return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].year, rightChoice, -1);
	}
}
