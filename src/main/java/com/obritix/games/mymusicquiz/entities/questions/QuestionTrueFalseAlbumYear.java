/*
 * Builds a two-button true/false question comparing the album year of one track, music[0], with
 * the year of another, music[1], using a comparator drawn at random from EQ, GT and LT.
 * prepareQuestion must run first. It picks the comparator and draws the two tracks. It then stores
 * the outcome of QuestionHandler.compare in isTrue and maps it to rightChoice. getView,
 * getQuestion and onStart read the music array and flags it filled. submitAnswer and stopTimer
 * turn a choice or a timeout into a Result, and the parcel constructor reads back exactly what
 * writeToParcel appends after the superclass data.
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

public class QuestionTrueFalseAlbumYear extends AbstractQuestion
{
	/**
	 * Holds whether the displayed statement is correct; it is computed by prepareQuestion and
	 * decides both rightChoice and whether the result text reveals the real year.
	 */
	protected boolean isTrue;
	/**
	 * Selects both the question string and the comparison applied to the two years; it is parceled
	 * by its ordinal.
	 */
	protected QuestionHandler.COMPARATOR comparator;

	public QuestionTrueFalseAlbumYear()
	{

	}

	protected QuestionTrueFalseAlbumYear(final Parcel in)
	{
		super(in);
		this.isTrue = in.readByte() != 0;
		// Fields are read in the same order writeToParcel writes them, and the ordinal is mapped
		// back through values(), so the COMPARATOR constants must keep the same order on both
		// sides.
		this.comparator = QuestionHandler.COMPARATOR.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (isTrue ? 1 : 0));
		dest.writeInt(comparator.ordinal());
	}

	@Override
	public QUESTION_TYPE getType()
	{
		return QUESTION_TYPE.TRUE_FALSE;
	}

	@Override
	public AbstractView getView()
	{
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL,
			10, "main");

		// The cover block exists only when setParameters enabled the album image; it holds a
		// hidden progress bar and the cover art of music[0].
		if (albumImage)
		{
			final AbstractView albumView = new AbstractView(11, "album");
			albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());

			final AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR,
				12, "progress");
			progressElement.setDimension(ViewsBuilder.getAlbumDimension());
			progressElement.setVisibility(View.GONE);
			albumView.addElement(progressElement);

			final AbstractElement albumElement = new AbstractElement(AbstractElement.enumElementType.IMAGE,
				13, "album");
			albumElement.setContent(music[0]);
			albumElement.setImageRes(music[0].coverArt);
			albumElement.setDimension(ViewsBuilder.getAlbumDimension());
			albumView.addElement(albumElement);
			mainView.addView(albumView);
		}

		final AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL,
			14, "choices");
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);

		// The true button has id 0 and the false button id 1, matching rightChoice = isTrue ? 0 :
		// 1, so the id of the clicked element identifies the answer; each button hands itself to
		// motor.submitAction.
		final AbstractElement elementTrue = new AbstractElement(AbstractElement.enumElementType.BUTTON,
			0, "c_true");
		elementTrue.setOnClickAction(new AbstractElement.ClickAction()
		{
			@Override
			public void onClick()
			{
				motor.submitAction(elementTrue);
			}
		});
		elementTrue.setText(TextUtils.getResString(R.string.answer_true));
		elementTrue.setEllipsed(2);
		elementTrue.setContent(music[0]);
		elementTrue.setDimension(ViewsBuilder.getChoiceFilledDimension());
		choiceView.addElement(elementTrue);

		final AbstractElement elementFalse = new AbstractElement(AbstractElement.enumElementType.BUTTON,
			1, "c_false");
		elementFalse.setOnClickAction(new AbstractElement.ClickAction()
		{
			@Override
			public void onClick()
			{
				motor.submitAction(elementFalse);
			}
		});
		elementFalse.setText(TextUtils.getResString(R.string.answer_false));
		elementFalse.setEllipsed(2);
		elementFalse.setContent(music[0]);
		elementFalse.setDimension(ViewsBuilder.getChoiceFilledDimension());
		choiceView.addElement(elementFalse);
		mainView.addView(choiceView);

		return mainView;
	}

	@Override
	public String getQuestion()
	{
		String s = null;
		// The album name always comes from music[0] and the year from music[1]; if comparator
		// matched none of the three cases, null would be returned, and a null comparator
		// (prepareQuestion not yet run) fails here.
		switch (comparator)
		{
			case EQ:
			{
				s = TextUtils.getResString(R.string.question_true_false_album_year_eq, music[0].ALBUM, music[1].year);
			}
			break;
			case GT:
			{
				s = TextUtils.getResString(R.string.question_true_false_album_year_gt, music[0].ALBUM, music[1].year);
			}
			break;
			case LT:
			{
				s = TextUtils.getResString(R.string.question_true_false_album_year_lt, music[0].ALBUM, music[1].year);
			}
			break;
		}
		return s;
	}

	@Override
	public boolean isAvailable()
	{
		// The question is offered only when MusicMaps has at least two album entries and at least
		// two year entries.
		return MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 2 && MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 2;
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_year;
	}

	@Override
	public AbstractQuestion prepareQuestion(final MusicMotorInterface motor, final int numChoices, final int time, final boolean hasAlbumImage, final boolean listen, final boolean sameArtist)
	{
		// standard initialization
		this.motor = motor;
		// Passes 2 in place of numChoices and false in place of sameArtist, so those two arguments
		// have no effect on this question.
		setParameters(2, time, hasAlbumImage, listen, false);
		// An r of 0 selects EQ, 1 selects GT, and any other value falls to LT.
		int r = BaseActivity.getRandomCount(3);
		if (r == 0)
		{
			comparator = QuestionHandler.COMPARATOR.EQ;
		}
		else if (r == 1)
		{
			comparator = QuestionHandler.COMPARATOR.GT;
		}
		else
		{
			comparator = QuestionHandler.COMPARATOR.LT;
		}
		music = new MusicData[2];
		MusicData d;
		// Redraws until the track has a positive year and a non-empty album name, since both
		// appear in the question text.
		do
		{
			d = motor.getRandomMusic();
		} while (d.year <= 0 || !TextUtils.isStringNotNullNorEmpty(d.ALBUM));
		music[0] = d;
		// The second track only needs a positive year and may be the same track as the first, in
		// which case the years are equal.
		do
		{
			d = motor.getRandomMusic();
		} while (d.year <= 0);
		music[1] = d;
		// true false data
		this.isTrue = QuestionHandler.compare(music[0].year, music[1].year, comparator);
		this.rightChoice = this.isTrue ? 0 : 1;
		return this;
	}

	@Override
	public int getDifficulty(final int numChoices, final int time, final boolean hasAlbumImage, final boolean listen, final boolean sameArtist)
	{
		// Base 2.5, plus the time term, plus 0.5 each for no cover and no audio; with a time term
		// of 0, no cover and no audio give 3.5, which Math.round makes 4.
		float ret = 2.5f;
		ret += calculateDiffFromTime(time);
		if(!hasAlbumImage) ret += 0.5f;
		if(!listen) ret += 0.5f;
		return Math.round(ret);
	}

	@Override
	public int getMinDifficulty()
	{
		return 2;
	}

	@Override
	public int getMaxDifficulty()
	{
		return 4;
	}

	@Override
	public Void onStart(final Void... params)
	{
		if (listen)
		{
			// Plays music[0] for the question time plus 0.1; without listening, playback is
			// stopped instead.
			motor.playSample(music[0], getTime() + 0.1f);
		}
		else
		{
			motor.stop(true);
		}
		return null;
	}

	@Override
	public Result submitAnswer(final int choice)
	{
		// On a wrong answer the text stays empty when the statement was true; otherwise it shows
		// the result_year label followed by music[0].year so the player sees the real year.
		return choice == rightChoice ? new Result(true, "", rightChoice, choice) : new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_year) + music[0].year, rightChoice, choice);
	}

	@Override
	public Result stopTimer()
	{
		// A timeout counts as wrong, with -1 as the chosen index and the same reveal text as a
		// wrong answer.
		return new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_year) + music[0].year, rightChoice, -1);
	}
}
