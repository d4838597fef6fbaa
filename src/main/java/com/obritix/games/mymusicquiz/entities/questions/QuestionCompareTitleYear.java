/*
 * Builds a two-choice question asking which of two random tracks came out earlier or later, judged
 * by year. prepareQuestion must run first. It picks two tracks with titled, positive and differing
 * years and distinct titles, randomly sets before, and records rightChoice and a text such as
 * "1975 < 1982". getView shows optional covers and two title buttons that forward clicks to
 * motor.submitAction. getQuestion picks wording to match before, and submitAnswer or stopTimer
 * return a Result whose failure text names the right title and that year comparison. before and
 * result follow the superclass state in the Parcel.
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

public class QuestionCompareTitleYear extends AbstractQuestion {
	
	/**
	 * True asks which track is earlier and false which is later; it decides both the question
	 * wording and the direction of the comparison.
	 */
	protected boolean before;
	/**
	 * Year comparison text, shown in brackets after the right title when the answer is missed.
	 */
	protected String result;
	
	public QuestionCompareTitleYear() {
		super();
	}
	
	protected QuestionCompareTitleYear(Parcel in) {
		super(in);
		// Fields are read in the order writeToParcel wrote them, after the superclass state.
		before = (in.readByte() != 0);
		result = in.readString();
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (before ? 1 : 0));
		dest.writeString(result);
	}

	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.COMPARE;
	}

	public AbstractView getView() {
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		mainView.setDimension(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// When covers are enabled, each of the two halves holds a hidden progress bar and a cover.
		// They are separated by albumMargin / 2 on each inner side.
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

		// numChoices is two after prepareQuestion, so button i maps to music[i], the same index
		// rightChoice refers to.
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
		// A fresh random b on each call picks one of two phrasings for the chosen direction.
		return before ? super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_compare_title_year_before_1 : R.string.question_compare_title_year_before_2)) : super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_compare_title_year_after_1 : R.string.question_compare_title_year_after_2));
	}

	public int getIconResource() {
		return R.drawable.icon_year;
	}
	
	public boolean isAvailable() {
		// At least two entries under the title and year keys are required, since the selection
		// loop below retries with no limit until two tracks differ in year and title.
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 2 && MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 2;
	}

	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int nbChoices, int time, boolean albumImage, boolean listenMusic, boolean sameArtist) {
		this.motor = motor;
		// Always two choices whatever nbChoices is; music listening and same-artist options are
		// forced off.
		setParameters(2, time, albumImage, false, false);

		music = new MusicData[2];
		MusicData data;
		boolean canContinue;
		
		// A draw is rejected, and i is stepped back to retry the slot, when the title is empty,
		// the year is not positive, or the year or title matches the first track. So the two years
		// always differ.
		for (int i = 0; i < 2; ++i) {
			data = motor.getRandomMusic();
			if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && data.year > 0) {
				canContinue = true;
				for (int j = 0; j < i; ++j) {
					if (music[j].year == data.year || BaseActivity.sameObject(music[j].TITLE, data.TITLE)) {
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

		before = BaseActivity.getRandomBoolean();

		// Example: years 1990 and 1985 with before true. 1990 < 1985 fails, so rightChoice is 1
		// and result is "1985 < 1990".
		if (before) {
			if (music[0].year < music[1].year) {
				rightChoice = 0;
				result = music[0].year + " < " + music[1].year;
			} else {
				rightChoice = 1;
				result = music[1].year + " < " + music[0].year;
			}
		} else {
			if (music[0].year > music[1].year) {
				rightChoice = 0;
				result = music[0].year + " > " + music[1].year;
			} else {
				rightChoice = 1;
				result = music[1].year + " > " + music[0].year;
			}
		}
		return this;
	}
	
	public int getDifficulty(int nbChoices, int time, boolean albumImage, boolean listenMusic, boolean sameArtist) {
		// Starts at 3.5, adds the time-based amount and 0.5 when covers are hidden, then rounds.
		// With a time amount of 0 and no covers, 4.0 rounds to 4.
		float diff = 3.5F + calculateDiffFromTime(time);
		if (!albumImage) { diff += 0.5F; }
		return Math.round(diff);
	}
	public int getMinDifficulty() {
		return 3;
	}
	public int getMaxDifficulty() {
		return 5;
	}

	public Result submitAnswer(int answerId) {
		// A correct answer gets an empty message. A wrong one gets the correct title followed by
		// the bracketed year comparison.
		return answerId == rightChoice ? new Result(true, "", rightChoice, answerId) : new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].TITLE) + " (" + result + ")", rightChoice, answerId);
	}

	public Result stopTimer() {
		// A timeout is scored as wrong with answer id -1.
		return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].TITLE) + " (" + result + ")", rightChoice, -1);
	}

}
