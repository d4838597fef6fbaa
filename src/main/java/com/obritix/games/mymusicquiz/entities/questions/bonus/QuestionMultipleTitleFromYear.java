/*
 * Poses a bonus question in which the player picks song titles released before, or in or after,
 * the year of a randomly chosen reference song. prepareQuestion fills music with songs that have
 * distinct titles and a positive year, and sets year and before. It then collects every qualifying
 * index into rightChoices. getView shows each title as a button that hands its click to the motor,
 * and submitAnswer accepts any collected index. year and before are parcelled after the superclass
 * state.
 */
package com.obritix.games.mymusicquiz.entities.questions.bonus;

import android.os.Parcel;
import android.view.ViewGroup.LayoutParams;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.Result;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.ArrayList;

public class QuestionMultipleTitleFromYear extends AbstractQuestion {

	protected int year;
	/**
	 * True asks for years strictly before the reference, false for the reference year or later.
	 */
	protected boolean before;
	
	public QuestionMultipleTitleFromYear() {}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    super.writeToParcel(dest, flags);
	    // Written as one byte ahead of year; the Parcel constructor reads the two back in this
	    // same order.
	    dest.writeByte((byte) (this.before ? 1 : 0));
	    dest.writeInt(this.year);
	}
	
	protected QuestionMultipleTitleFromYear(Parcel in) {
	    super(in);
	    this.before = in.readByte() != 0;
	    this.year = in.readInt();
	}
	
	@Override
	public boolean isBonus() {
		return true;
	}
	
	@Override
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.MULTIPLE;
	}

	@Override
	public AbstractView getView() {
		// create view
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL,10,"main");
		mainView.setDimension(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.TABLE,16,"choices");
		choiceView.setTableDisposition(5, 3);
		choiceView.setFilled(true, false);
		choiceView.setRowPadding(ViewsBuilder.getRowPadding());
		for (int i = 0; i < numChoices; i++) {
			// The button id equals the index into music, which is the value rightChoices holds for
			// a correct pick.
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON,i,"c"+i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
				public void onClick() {
					motor.submitAction(element);
				}
			});
			element.setText(music[i].TITLE);
			element.setTextSize(TextUtils.getTextDimension(R.dimen.text_small));
			element.setEllipsed(2);
			element.setContent(music[i]);
			element.setDimension(ViewsBuilder.getChoiceLittleFilledDimension());
			element.setMargins(ViewsBuilder.getChoiceMargin());
			choiceView.addElement(element);
		}
		mainView.addView(choiceView);
		return mainView;
	}

	@Override
	public String getQuestion() {
		// year is passed as the format argument to either the before or the after string resource.
		return before ?
				TextUtils.getResString(R.string.question_multiple_title_year_before, year) :
					TextUtils.getResString(R.string.question_multiple_title_year_after, year);
	}

	@Override
	public int getIconResource() {
		return R.drawable.icon_year;
	}

	@Override
	public boolean isAvailable() {
		// The selection loop in prepareQuestion only ends once it holds 15 distinct titles with a
		// positive year, so there must be that many.
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 15 &&
				MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 2 && MusicMaps.getDatedCount(MusicMaps.KEYS.TITLE) >= 15;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
		// set motor
		this.motor = motor;
		
		// set parameters
		int numRequested = AbstractGame.BONUS_MULTIPLE_CHOICES;
		// The fixed bonus count and long time override numChoices and time, while hasAlbumImage
		// and sameArtist are ignored.
		setParameters(numRequested,AbstractGame.BONUS_TIME_LONG,false,listen,false);

		// set musics
		music = new MusicData[numRequested];
		MusicData m;
		boolean duplicate;
		int count = 0;
		// Keeps drawing, with no attempt limit, until numRequested songs with a non-empty title
		// and a positive year are stored.
		while (count < numRequested) {
			m = motor.getRandomMusic();
			if (TextUtils.isStringNotNullNorEmpty(m.TITLE) && m.year > 0) {
				// control duplication
				duplicate = false;
				for (int i = 0; i < count; i++) {
					// Songs are unique by title, so a draw matching a kept title is discarded and
					// another is drawn.
					if (BaseActivity.sameObject(music[i].TITLE,m.TITLE)) {
						duplicate = true;
						break;
					}
				}
				if (!duplicate) {
					music[count++] = m;
				}
			}
		}

		// set test flags
		rightChoice = BaseActivity.getRandomCount(numRequested);
		// The reference year comes from the song at rightChoice, so in after mode that song always
		// qualifies.
		year = music[rightChoice].year;
		before = BaseActivity.getRandomBoolean();
		
		// set right choices
		rightChoices = new ArrayList<Integer>();
		for (int i = 0; i < music.length; i++) {
			// The test is strict for before and inclusive for after. With years 1990, 1995 and
			// 2000 and reference 1995, before accepts only 1990, while after accepts 1995 and
			// 2000.
			if ((before && music[i].year < year) || (!before && music[i].year >= year))
					rightChoices.add(i);
		}
		
		return this;
	}

	@Override
	public int getDifficulty(int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
		return 0;
	}

	@Override
	public int getMinDifficulty() {
		return 0;
	}

	@Override
	public int getMaxDifficulty() {
		return 0;
	}

	@Override
	public Result submitAnswer(int clicked) {
		// Any index in rightChoices is a correct pick, and rightChoice is reported alongside the
		// clicked index.
		if (rightChoices.contains(clicked))
			return new Result(true,rightChoice,clicked);
		else
			return new Result(false,rightChoice,clicked);
	}

	@Override
	public Result stopTimer() {
		// Builds a Result with true and -1 in place of a clicked index.
		return new Result(true,rightChoice,-1);
	}

}
