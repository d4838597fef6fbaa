/*
 * Builds a listening true/false question: a sample of music[0] always plays, and the player judges
 * whether the title shown, taken from music[1], is the song heard. prepareQuestion must run first.
 * It picks isTrue at random and, for a true statement, reuses the same track in both slots. For a
 * false statement it draws a track with a different title. The same button-id and rightChoice
 * mapping as the other true/false questions applies. The real title of music[0] is revealed on a
 * wrong or timed-out answer only when the statement was false.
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

public class QuestionTrueFalseTitleListen extends AbstractQuestion
{
	/**
	 * Set in prepareQuestion before the tracks are chosen; it drives rightChoice and the reveal
	 * text.
	 */
	protected boolean isTrue;

	public QuestionTrueFalseTitleListen()
	{
	}

	protected QuestionTrueFalseTitleListen(final Parcel in)
	{
		super(in);
		// Reads the single byte that writeToParcel appends after the superclass data.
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

		// The true button has id 0 and the false button id 1, matching rightChoice, and both
		// submit themselves through motor.submitAction.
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
		// Only music[1] is named in the text; the answer depends on whether it is the same title
		// as the sample played from music[0].
		return TextUtils.getResString(R.string.question_true_false_title_listen, music[1].TITLE);
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_listen;
	}

	@Override
	public boolean isAvailable()
	{
		// Only titles are needed, so two entries under the title key are enough.
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 2;
	}

	@Override
	public AbstractQuestion prepareQuestion(final MusicMotorInterface motor, final int numChoices, final int time, final boolean hasAlbumImage, final boolean listen, final boolean sameArtist)
	{
		// standard initialization
		this.motor = motor;
		// Passes true for listen regardless of the argument, because the question only makes sense
		// with audio.
		setParameters(2, time, hasAlbumImage, true, false);
		this.isTrue = BaseActivity.getRandomBoolean();
		music = new MusicData[2];
		// true false data
		MusicData d;
		// Redraws until the track has a non-empty title.
		do
		{
			d = motor.getRandomMusic();
		} while (!TextUtils.isStringNotNullNorEmpty(d.TITLE));
		music[0] = d;
		if (!this.isTrue)
		{
			// For a false statement the second title must be non-empty and differ from the first,
			// per sameObject; otherwise a false statement could show the title being played.
			do
			{
				d = motor.getRandomMusic();
			} while (!TextUtils.isStringNotNullNorEmpty(d.TITLE) || BaseActivity.sameObject(music[0].TITLE, d.TITLE));
			music[1] = d;
		}
		else
		{
			music[1] = music[0];
		}
		this.rightChoice = this.isTrue ? 0 : 1;
		return this;
	}

	@Override
	public int getDifficulty(final int numChoices, final int time, final boolean hasAlbumImage, final boolean listen, final boolean sameArtist)
	{
		// Base 2.0 plus the time term, plus 0.5 without a cover; listening adds nothing since it
		// is always on, so with a time term of 0 and no cover, 2.5 rounds to 3.
		float ret = 2.0f;
		ret += calculateDiffFromTime(time);
		if (!hasAlbumImage) ret += 0.5f;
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
		return 3;
	}

	@Override
	public Void onStart(final Void... params)
	{
		// Always plays the sample for the question time plus 0.1, with no stop branch.
		motor.playSample(music[0], getTime() + 0.1f);
		return null;
	}

	@Override
	public Result submitAnswer(final int choice)
	{
		// A wrong answer shows the result_title label plus the real title of music[0] only when
		// the statement was false.
		return choice == rightChoice ? new Result(true, "", rightChoice, choice) : new Result(false, isTrue ? "" : (TextUtils.getResString(R.string.result_title)) + music[0].TITLE, rightChoice, choice);
	}

	@Override
	public Result stopTimer()
	{
		// A timeout is scored as wrong with chosen index -1 and the same reveal text.
		return new Result(false, isTrue ? "" : (TextUtils.getResString(R.string.result_title)) + music[0].TITLE, rightChoice, -1);
	}
}
