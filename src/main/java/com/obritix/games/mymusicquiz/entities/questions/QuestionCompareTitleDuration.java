/*
 * Builds a two-choice question asking which of two randomly drawn tracks is shorter or longer.
 * prepareQuestion must run before the other methods. It fills music with two tracks, randomly sets
 * shorter, and stores rightChoice and the comparison text result. getView lays out optional cover
 * images above two title buttons, and each button forwards its click to motor.submitAction.
 * getQuestion picks wording that matches shorter, and submitAnswer or stopTimer build the Result,
 * appending result to the explanation when the answer is missed. Both fields go into the Parcel
 * after the superclass state, and read and write must keep the same order.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.os.Parcel;
import android.view.View;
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

public class QuestionCompareTitleDuration extends AbstractQuestion {
	
	/**
	 * True asks for the shorter track and false for the longer one; getQuestion reads it to choose
	 * the wording.
	 */
	protected boolean shorter;
	/**
	 * Comparison text made from the two durationString values, shown in brackets after the correct
	 * title when the answer is wrong or time runs out.
	 */
	protected String result;
	
	public QuestionCompareTitleDuration() {
		super();
	}

	protected QuestionCompareTitleDuration(Parcel in) {
		super(in);
		// Must read in the same order writeToParcel writes: superclass state, then the flag byte,
		// then result.
		shorter = (in.readByte() != 0);
		result = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The flag is stored as 1 or 0 because the reading side treats any nonzero byte as true.
		dest.writeByte((byte) (shorter ? 1 : 0));
		dest.writeString(result);
	}
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.COMPARE;
	}

	public AbstractView getView() {
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		mainView.setDimension(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Each cover sits in a half-width slot beside a progress bar that starts hidden. The inner
		// margins are albumMargin / 2 on each side, so a margin of 20 leaves 10 + 10 between the
		// two covers.
		if (albumImage) {
			final int albumMargin = ViewsBuilder.getAlbumMargin();
			final AbstractView albumView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 11, "album");
			albumView.setMargins(0, 0, 0, albumMargin);
			
			final AbstractElement progressElement1 = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress1");
			progressElement1.setDimension(ViewsBuilder.getHalfAlbumDimension());
			progressElement1.setVisibility(View.GONE);
			albumView.addElement(progressElement1);
			
			final AbstractElement albumElement1 = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album1");
			albumElement1.setContent(music[0]);
			albumElement1.setImageRes(music[0].coverArt);
			albumElement1.setDimension(ViewsBuilder.getHalfAlbumDimension());
			albumElement1.setMargins(0, 0, albumMargin / 2, 0);
			albumView.addElement(albumElement1);

			final AbstractElement progressElement2 = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 14, "progress2");
			progressElement2.setDimension(ViewsBuilder.getHalfAlbumDimension());
			progressElement2.setVisibility(View.GONE);
			albumView.addElement(progressElement2);
			
			final AbstractElement albumElement2 = new AbstractElement(AbstractElement.enumElementType.IMAGE, 15, "album2");
			albumElement2.setContent(music[1]);
			albumElement2.setImageRes(music[1].coverArt);
			albumElement2.setDimension(ViewsBuilder.getHalfAlbumDimension());
			albumElement2.setMargins(albumMargin / 2, 0, 0, 0);
			albumView.addElement(albumElement2);
			
			mainView.addView(albumView);
		}
		
		final AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 16, "choices");
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);

		// Button i shows music[i].TITLE and carries music[i], so its index lines up with the
		// indexing rightChoice uses.
		for (int i = 0; i < numChoices; ++i) {
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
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

	public String getQuestion() {
		final boolean b = BaseActivity.getRandomBoolean();
		// b only chooses between two phrasings of the same question, and it is drawn again on
		// every call.
		return shorter ? super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_compare_title_duration_shorter_1 : R.string.question_compare_title_duration_shorter_2)) : super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_compare_title_duration_longer_1 : R.string.question_compare_title_duration_longer_2));
	}

	public int getIconResource() {
		return R.drawable.icon_title;
	}
	
	public boolean isAvailable() {
		// Needs at least two entries under both the title and duration keys, because
		// prepareQuestion retries without limit until it finds two tracks that differ in both.
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 2 && MusicMaps.getSize(MusicMaps.KEYS.DURATION) >= 2;
	}

	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int nbChoices, int time, boolean albumImage, boolean listenMusic, boolean sameArtist) {
		this.motor = motor;
		// The requested nbChoices is ignored and the question always has two choices; listenMusic
		// and sameArtist are passed as false.
		setParameters(2, time, albumImage, false, false);

		music = new MusicData[2];
		MusicData data;
		boolean canContinue;
		
		// Decrementing i on a rejected draw retries the same slot. A track is rejected for an
		// empty title, a duration of zero or less, or the same duration or title as the first
		// track, so the comparison below never ties.
		for (int i = 0; i < 2; ++i) {
			data = motor.getRandomMusic();
			if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && data.duration > 0) {
				canContinue = true;
				for (int j = 0; j < i; ++j) {
					if (music[j].duration == data.duration || BaseActivity.sameObject(music[j].TITLE, data.TITLE)) {
						canContinue = false;
						break;
					}
				}
				if (canContinue) {
					music[i] = data;
				} else {
					--i;
				}
			} else {
				--i;
			}
		}

		shorter = BaseActivity.getRandomBoolean();

		// Example: durations 200 and 180 with shorter true. Since 200 < 180 is false, rightChoice
		// becomes 1 and result lists music[1] first with " < ".
		if (shorter) {
			if (music[0].duration < music[1].duration) {
				rightChoice = 0;
				result = music[0].durationString + " < " + music[1].durationString;
			} else {
				rightChoice = 1;
				result = music[1].durationString + " < " + music[0].durationString;
			}
		} else {
			if (music[0].duration > music[1].duration) {
				rightChoice = 0;
				result = music[0].durationString + " > " + music[1].durationString;
			} else {
				rightChoice = 1;
				result = music[1].durationString + " > " + music[0].durationString;
			}
		}
		return this;
	}
	
	public int getDifficulty(int nbChoices, int time, boolean albumImage, boolean listenMusic, boolean sameArtist) {
		// Base 4 plus the time-based amount, plus 0.5 when there are no covers, then rounded. A
		// time amount of 0 without covers gives 4.5, which rounds to 5.
		float diff = 4.0F + calculateDiffFromTime(time);
		if (!albumImage) { diff += 0.5F; }
		return Math.round(diff);
	}
	public int getMinDifficulty() {
		return 4;
	}
	public int getMaxDifficulty() {
		return 5;
	}

	public Result submitAnswer(int answerId) {
		// A wrong answer reports the correct title, shortened by getMaxString, followed by result
		// in brackets.
		return answerId == rightChoice ? new Result(true, "", rightChoice, answerId) : new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].TITLE) + " (" + result + ")", rightChoice, answerId);
	}

	public Result stopTimer() {
		// A timeout counts as wrong, uses -1 as the answer id and gives the same explanation as a
		// wrong answer.
		return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].TITLE) + " (" + result + ")", rightChoice, -1);
	}

}
