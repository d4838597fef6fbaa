/*
 * Poses a bonus question in which the player taps album names in order of release year, ascending
 * or descending at random. prepareQuestion draws songs from distinct albums with a positive year
 * into music. It then sorts their indices in rightChoices by year into the expected tap order.
 * getView shows each album name as a button that forwards its click to the motor. submitAnswer
 * consumes one index per tap, accepting it when it is next in line or ties in year with the new
 * front. ascending is parcelled after the superclass state.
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
import java.util.Collections;
import java.util.Comparator;

public class QuestionSortYearsAlbum extends AbstractQuestion {

	/**
	 * Set at random in prepareQuestion before songs are drawn; it drives both the comparator and
	 * which question string is shown.
	 */
	protected boolean ascending;
	
	public QuestionSortYearsAlbum() {}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    super.writeToParcel(dest, flags);
	    dest.writeByte((byte) (this.ascending ? 1 : 0));
	}
	
	protected QuestionSortYearsAlbum(Parcel in) {
	    super(in);
	    this.ascending = in.readByte() != 0;
	}
	
	@Override
	public boolean isBonus() {
		return true;
	}
	
	@Override
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.SORT;
	}

	@Override
	public AbstractView getView() {
		// create view
		final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL,10,"main");
		mainView.setDimension(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.TABLE,16,"choices");
		// A 3 by 3 table gives nine cells, matching the nine albums isAvailable asks for.
		choiceView.setTableDisposition(3, 3);
		choiceView.setFilled(true, false);
		choiceView.setRowPadding(ViewsBuilder.getRowPadding());
		for (int i = 0; i < numChoices; i++) {
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON,i,"c"+i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
				public void onClick() {
					motor.submitAction(element);
				}
			});
			// Buttons show the album name rather than the song title, while setContent still
			// attaches the whole song.
			element.setText(music[i].ALBUM);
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
		return ascending ?
				TextUtils.getResString(R.string.question_sort_years_album_ascending) :
					TextUtils.getResString(R.string.question_sort_years_album_descending);
	}

	@Override
	public int getIconResource() {
		return R.drawable.icon_album;
	}

	@Override
	public boolean isAvailable() {
		// The selection loop in prepareQuestion only ends once it holds nine distinct albums with
		// a positive year, so there must be that many.
		return MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 9 &&
				MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 9 && MusicMaps.getDatedCount(MusicMaps.KEYS.ALBUM) >= 9;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
		// set motor
		this.motor = motor;
		
		// set parameters
		int numRequested = AbstractGame.BONUS_SORT_CHOICES;
		setParameters(numRequested,AbstractGame.BONUS_TIME_LONG,false,listen,false);
		
		// set test flags
		ascending = BaseActivity.getRandomBoolean();

		// set musics
		rightChoices = new ArrayList<Integer>();
		music = new MusicData[numRequested];
		MusicData m;
		boolean duplicate;
		int count = 0;
		while (count < numRequested) {
			m = motor.getRandomMusic();
			if (TextUtils.isStringNotNullNorEmpty(m.ALBUM) && m.year > 0) {
				// control duplication
				duplicate = false;
				for (int i = 0; i < count; i++) {
					// Albums are told apart by ALBUM_ID, not by name, so two albums sharing a name
					// can both appear; a draw from an already kept album is discarded.
					if (BaseActivity.sameObject(music[i].ALBUM_ID,m.ALBUM_ID)) {
						duplicate = true;
						break;
					}
				}
				if (!duplicate) {
					// Indices are recorded in draw order and only reordered by the sort below.
					rightChoices.add(count);
					music[count++] = m;
				}
			}
		}
		
		// set order of right choices
		Collections.sort(rightChoices,new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				// Descending swaps the operands. With years 1998, 1990 and 2005 at indices 0, 1
				// and 2, ascending yields 1, 0, 2 and descending yields 2, 0, 1. The stable sort
				// keeps equal years in draw order.
				if (ascending)
					return Integer.valueOf(music[lhs].year).compareTo(Integer.valueOf(music[rhs].year));
				else
					return Integer.valueOf(music[rhs].year).compareTo(Integer.valueOf(music[lhs].year));
			};
		});
				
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
		int index = rightChoices.indexOf(clicked);
		// index is an int, so remove drops the entry at that position, not the value equal to it.
		rightChoices.remove(index);
		// With 2, 0, 1 left in descending order and years 2005, 1998, 1990 at those indices,
		// tapping 0 first removes position 1 and compares 1998 with 2005, so it is wrong. A tie in
		// year with the new front also counts as right. The year is converted to text for the
		// Result.
		if (index == 0 || music[clicked].year == music[rightChoices.get(0)].year)
			return new Result(true,String.valueOf(music[clicked].year),"",rightChoice,clicked);
		else
			return new Result(false,String.valueOf(music[clicked].year),"",rightChoice,clicked);
	}

	@Override
	public Result stopTimer() {
		// Builds a Result with true and -1 in place of a clicked index.
		return new Result(true,rightChoice,-1);
	}

}
