/*
 * Builds a true/false quiz question that states one track's title against a year taken from a
 * second track, and asks whether the relation (equal, greater, less) holds. prepareQuestion must
 * run first: it stores the motor, picks the comparator at random, draws both tracks, and derives
 * isTrue and rightChoice. getView, getQuestion, onStart, submitAnswer and stopTimer then read that
 * state. The two buttons pass clicks back through motor.submitAction. isTrue, comparator and the
 * inherited fields cross a Parcel in a fixed order.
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

public class QuestionTrueFalseTitleYear extends AbstractQuestion {

	/**
	 * Holds whether the stated comparison between the two years is true. It decides which button
	 * index is correct and whether a wrong-answer description shows the first track's year.
	 */
	protected boolean isTrue;
	protected QuestionHandler.COMPARATOR comparator;
	
	public QuestionTrueFalseTitleYear() {}
	
	/**
	 * Fields are read in the same order writeToParcel writes them. The comparator comes back by
	 * ordinal, so reordering the COMPARATOR constants changes what an already written value maps
	 * to.
	 */
	protected QuestionTrueFalseTitleYear(Parcel in) {
		super(in);
		isTrue = in.readByte() != 0;
		comparator = QuestionHandler.COMPARATOR.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte)(isTrue ? 1 : 0));
		dest.writeInt(comparator.ordinal());
	}
	
	@Override
	public QUESTION_TYPE getType() {return QUESTION_TYPE.TRUE_FALSE;}

	@Override
	public AbstractView getView() {
		AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
				
		// The album block is added only when albumImage is set. Its progress element starts
		// hidden.
		if (albumImage) {
			AbstractView albumView = new AbstractView(11, "album");
			albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());
			
			AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
			progressElement.setDimension(ViewsBuilder.getAlbumDimension());
			progressElement.setVisibility(View.GONE);
			albumView.addElement(progressElement);
			
			AbstractElement albumElement = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album");
			albumElement.setContent(music[0]);
			albumElement.setImageRes(music[0].coverArt);
			albumElement.setDimension(ViewsBuilder.getAlbumDimension());
			albumView.addElement(albumElement);
			
			mainView.addView(albumView);
		}
		
		AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 14, "choices");
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);

		// Buttons get ids 0 for true and 1 for false, the same numbers prepareQuestion uses for
		// rightChoice.
		final AbstractElement elementTrue = new AbstractElement(AbstractElement.enumElementType.BUTTON, 0, "c_true");
		elementTrue.setOnClickAction(new AbstractElement.ClickAction() {
			@Override
			public void onClick() {motor.submitAction(elementTrue);}
		});
		elementTrue.setText(TextUtils.getResString(R.string.answer_true));
		elementTrue.setEllipsed(2);
		elementTrue.setContent(music[0]);
		elementTrue.setDimension(ViewsBuilder.getChoiceFilledDimension());
		choiceView.addElement(elementTrue);
		
		final AbstractElement elementFalse = new AbstractElement(AbstractElement.enumElementType.BUTTON, 1, "c_false");
		elementFalse.setOnClickAction(new AbstractElement.ClickAction() {
			@Override
			public void onClick() {motor.submitAction(elementFalse);}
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
	public String getQuestion() {
		String question = null;
		// The sentence uses the first track's title and the second track's year. comparator must
		// already be set, by prepareQuestion or the Parcel constructor.
		switch (comparator) {
			case EQ: question = TextUtils.getResString(R.string.question_true_false_title_year_eq, music[0].TITLE, music[1].year); break;
			case GT: question = TextUtils.getResString(R.string.question_true_false_title_year_gt, music[0].TITLE, music[1].year); break;
			case LT: question = TextUtils.getResString(R.string.question_true_false_title_year_lt, music[0].TITLE, music[1].year); break;
		}
		return question;
	}

	@Override
	public int getIconResource() {return R.drawable.icon_year;}

	@Override
	public boolean isAvailable() {return MusicMaps.getSize(MusicMaps.KEYS.TITLE)>=2 && MusicMaps.getSize(MusicMaps.KEYS.YEAR)>=2;}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor,	int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist) {
		this.motor = motor;
		// The question is fixed at two choices and forces sameArtist to false. numChoices and
		// sameArtist are ignored.
		setParameters(2, time, albumImage, listen, false);
		
		// A result of 0 selects EQ, 1 selects GT, and any other value selects LT.
		int randomResult = BaseActivity.getRandomCount(3);
		if (randomResult == 0) comparator = QuestionHandler.COMPARATOR.EQ;
		else if (randomResult == 1) comparator = QuestionHandler.COMPARATOR.GT;
		else comparator = QuestionHandler.COMPARATOR.LT;
		
		music = new MusicData[2];
		// Redraws until the first track has a positive year and a non-empty title. The second
		// track only needs a positive year and may be the same track as the first.
		do {
			music[0] = motor.getRandomMusic();
		} while (music[0].year<=0 || !TextUtils.isStringNotNullNorEmpty(music[0].TITLE));
		do {
			music[1] = motor.getRandomMusic();
		} while (music[1].year<=0);
		
		isTrue = QuestionHandler.compare(music[0].year, music[1].year, comparator);
		
		// Example: if the comparison is false, rightChoice becomes 1, the False button.
		rightChoice = !isTrue ? 1 : 0;
		
		return this;
	}

	@Override
	public int getDifficulty(int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist) {
		// Example with a time term of 0: having both albumImage and listen off gives 3.5, which
		// rounds to 4. Having both on gives 2.5, which rounds to 3.
		float diff = 2.5f;
		diff += calculateDiffFromTime(time);
		if (!albumImage) diff += 0.5f;
		if (!listen) diff += 0.5f;
		return Math.round(diff);
	}

	@Override
	public int getMinDifficulty() {return 2;}

	@Override
	public int getMaxDifficulty() {return 4;}

	@Override
	public Void onStart(Void... params) {
		// The sample runs slightly past the question time. Without listen, playback is stopped
		// instead.
		if (listen) motor.playSample(music[0], getTime()+0.1f);
		else motor.stop(true);
		return null;
	}
	
	@Override
	public Result submitAnswer(int choice) {
		// A wrong answer reveals the first track's real year only when the statement was false.
		// When it was true, the description is empty.
		return (choice == rightChoice 
				? new Result(true, "", rightChoice, choice) 
				: new Result(false, !isTrue ? (TextUtils.getResString(R.string.result_year)+music[0].year) : "", rightChoice, choice));
	}

	@Override
	public Result stopTimer() {return new Result(false, !isTrue ? (TextUtils.getResString(R.string.result_year)+music[0].year) : "", rightChoice, -1);}
}
