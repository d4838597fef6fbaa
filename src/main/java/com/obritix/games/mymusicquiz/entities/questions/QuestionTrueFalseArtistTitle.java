/*
 * Builds a two-button true/false question asking whether the title of music[0] belongs to the
 * artist of music[1]. prepareQuestion must run first. It decides isTrue at random and then picks
 * data to fit that decision: for a true statement both slots hold the same track, and for a false
 * one it draws a second track whose artist and title differ from the first. rightChoice maps true
 * to button 0 and false to button 1. Wrong or timed-out answers reveal the artist of music[0] only
 * when the statement was false, and the parcel data adds isTrue after the superclass data.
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

public class QuestionTrueFalseArtistTitle extends AbstractQuestion
{
	/**
	 * Set by prepareQuestion before any track is drawn; the tracks are then chosen so the
	 * statement matches it.
	 */
	protected boolean isTrue;

	public QuestionTrueFalseArtistTitle()
	{
	}

	protected QuestionTrueFalseArtistTitle(final Parcel in)
	{
		super(in);
		// Must stay in the same order as the byte written by writeToParcel.
		isTrue = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (isTrue ? 1 : 0));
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

		// Button ids 0 and 1 line up with rightChoice, so clicking either button submits the
		// element whose id is compared with rightChoice.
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
		// For a true statement music[1] is music[0], so the title and artist shown come from the
		// same track.
		return TextUtils.getResString(R.string.question_true_false_artist_title, music[0].TITLE, music[1].ARTIST);
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_title;
	}

	@Override
	public boolean isAvailable()
	{
		// The question needs at least two distinct artists and two titles in MusicMaps.
		return MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 2 && MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 2;
	}

	@Override
	public AbstractQuestion prepareQuestion(final MusicMotorInterface motor, final int numChoices, final int time, final boolean hasAlbumImage, final boolean listen, final boolean sameArtist)
	{
		// standard initialization
		this.motor = motor;
		// Forces two choices and no same-artist mode, while time, cover and listen come from the
		// caller.
		setParameters(2, time, hasAlbumImage, listen, false);
		this.isTrue = BaseActivity.getRandomBoolean();
		music = new MusicData[2];
		// true false data
		MusicData d;
		// The first track must have both an artist and a title, since both slots can be read from
		// it.
		do
		{
			d = motor.getRandomMusic();
		} while (!TextUtils.isStringNotNullNorEmpty(d.ARTIST) || !TextUtils.isStringNotNullNorEmpty(d.TITLE));
		music[0] = d;
		if (!this.isTrue)
		{
			// For a false statement the second track needs a non-empty artist, and its artist and
			// title must both differ from the first, per sameObject; without the artist check the
			// pair could make the statement true while isTrue is false.
			do
			{
				d = motor.getRandomMusic();
			} while (!TextUtils.isStringNotNullNorEmpty(d.ARTIST) || BaseActivity.sameObject(music[0].ARTIST, d.ARTIST) || BaseActivity.sameObject(music[0].TITLE, d.TITLE));
			music[1] = d;
		}
		else
		{
			// Sharing the same object makes the statement true by construction.
			music[1] = music[0];
		}
		this.rightChoice = this.isTrue ? 0 : 1;
		return this;
	}

	@Override
	public int getDifficulty(final int numChoices, final int time, final boolean hasAlbumImage, final boolean listen, final boolean sameArtist)
	{
		// Base 1.0 plus the time term, plus 0.5 each for no cover and no audio; with a time term
		// of 0, no cover and no audio give 2.0, so the result is 2.
		float ret = 1.0f;
		ret += calculateDiffFromTime(time);
		if(!hasAlbumImage) ret += 0.5f;
		if(!listen) ret += 0.5f;
		return Math.round(ret);
	}

	@Override
	public int getMinDifficulty()
	{
		return 1;
	}

	@Override
	public int getMaxDifficulty()
	{
		return 3;
	}

	@Override
	public Void onStart(final Void... params)
	{
		if (listen)
		{
			// Plays music[0] for the question time plus 0.1 when listening is on, and otherwise
			// stops playback.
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
		// The reveal text is the result_artist label plus the real artist of music[0], and it is
		// shown only when the statement was false.
		return choice == rightChoice ? new Result(true, "", rightChoice, choice) : new Result(false, isTrue ? "" : (TextUtils.getResString(R.string.result_artist)) + music[0].ARTIST, rightChoice, choice);
	}

	@Override
	public Result stopTimer()
	{
		// A timeout is scored as a wrong answer with chosen index -1.
		return new Result(false, isTrue ? "" : (TextUtils.getResString(R.string.result_artist)) + music[0].ARTIST, rightChoice, -1);
	}
}
