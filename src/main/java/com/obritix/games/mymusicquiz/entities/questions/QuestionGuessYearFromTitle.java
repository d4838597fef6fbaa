/*
 * Builds a multiple-choice question that shows a song title and asks for its year. prepareQuestion
 * draws a right song with a positive year and a non-empty title. It then collects wrong songs
 * whose years differ from it and from each other, taken from the same artist when possible and
 * otherwise at random. The right song goes in at a random index, rightChoice. getView,
 * getQuestion, submitAnswer and stopTimer all read the music array and rightChoice, so
 * prepareQuestion must run before them.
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

public class QuestionGuessYearFromTitle extends AbstractQuestion {
	
	public QuestionGuessYearFromTitle() {
		super();
	}
	
	protected QuestionGuessYearFromTitle(Parcel in) {
		super(in);
	}

	@Override
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.GUESS;
	}
	
	/**
	 * Views for generic implementation
	 */
	@Override
	public AbstractView getView() {
		//main view
		AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		//album image
		if (albumImage) {
			// The album block shows the cover of the right song. Its progress bar starts hidden
			// with GONE.
			AbstractView albumView = new AbstractView(11, "album");
			albumView.setMargins(0, 0, 0, 10);
			//progressbar
			AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
			progressElement.setDimension(ViewsBuilder.getAlbumDimension());
			progressElement.setVisibility(View.GONE);
			albumView.addElement(progressElement);
			//image
			AbstractElement albumElement = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album");
			albumElement.setContent(music[rightChoice]);
			albumElement.setImageRes(music[rightChoice].coverArt);
			albumElement.setDimension(ViewsBuilder.getAlbumDimension());
			albumView.addElement(albumElement);
			//add view to main
			mainView.addView(albumView);
		}
		
		//choices view
		AbstractView choiceView;
		// Above three choices a table is used: 4, 6 and 8 choices pass (2,2), (3,2) and (4,2) to
		// setTableDisposition. Three or fewer go in one horizontal row.
		if (numChoices > 3) {
			choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 14, "choices");
			if (numChoices == 4) {
				choiceView.setTableDisposition(2, 2);
			} else if (numChoices == 6) {
				choiceView.setTableDisposition(3, 2);
			} else if (numChoices == 8) {
				choiceView.setTableDisposition(4, 2);
			}
		} else {
			choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 14, "choices");
			choiceView.setFilled(true, false);
		}
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
		//buttons
		for (int i = 0; i < numChoices; i++) {
			// The element id is the button index i, which is the same index used in music and
			// compared with rightChoice.
			final AbstractElement choiceElement = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c".concat(String.valueOf(i)));
			choiceElement.setOnClickAction(new AbstractElement.ClickAction() {
				@Override
				public void onClick() {
					motor.submitAction(choiceElement);
				}
			});
			// Each button shows only the year of music[i], so the wrong years must all differ from
			// the right one and from each other.
			choiceElement.setText(music[i].year);
			choiceElement.setEllipsed(2);
			choiceElement.setContent(music[i]);
			choiceElement.setDimension(ViewsBuilder.getChoiceFilledDimension());
			choiceElement.setMargins(ViewsBuilder.getChoiceMargin());
			//add button to choice view
			choiceView.addElement(choiceElement);
		}
		//add view to main
		mainView.addView(choiceView);
		
		return mainView;
	}
	
	@Override
	public String getQuestion() {
		// One of two phrasings is picked at random on each call, so repeated calls can return
		// different text.
		boolean useFirstText = BaseActivity.getRandomBoolean();
		return super.getQuestion().concat(TextUtils.getResString(useFirstText ? R.string.question_guess_year_from_title_1 : R.string.question_guess_year_from_title_2, getRightMusicData().TITLE));
	}
	
	@Override
	public int getIconResource() {
		return R.drawable.icon_title;
	}
	
	@Override
	public boolean isAvailable() {
		//almeno 4 dati: 1 per la risposta e 3 per le risposte sbagliate
		return ( (MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 4 ) && (MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 4 ) );
	}
	
	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist) {
		//set motor
		this.motor = motor;
		
		//check for the maximum number of choices
		int maxChoices = getMaxChoices(numChoices, Math.min( MusicMaps.getSize(MusicMaps.KEYS.YEAR), MusicMaps.getSize(MusicMaps.KEYS.TITLE)));
		// With the album image shown, choices are capped at 4, so the layout is at most the 2 by 2
		// table.
		if (albumImage && maxChoices > 4) {
			maxChoices = 4;
		}
		
		//set parameters
		this.setParameters(maxChoices, time, albumImage, listen, sameArtist);
		
		//place right choice
		MusicData rightData;
		ArrayList<MusicData> musicList = new ArrayList<MusicData>();
		// Draws again until the song has both a positive year and a title, since the question
		// needs both.
		do {
			rightData = motor.getRandomMusic();
		} while (rightData.year <= 0 || !TextUtils.isStringNotNullNorEmpty(rightData.TITLE));
		
		// The same-artist path is used only if the artist has at least maxChoices-1 songs. The
		// list is shuffled and scanned for songs whose year is positive, differs from the right
		// year, and differs from every year already taken. If that still leaves too few songs, the
		// flag drops to false and the random path below runs.
		if (sameArtist) {
			if (TextUtils.isStringNotNullNorEmpty(rightData.ARTIST)) {
				List<MusicData> list = MusicMaps.getDataFromArtist(rightData.ARTIST);
				if (list.size() >= maxChoices-1) {
					//shuffle the list (random order)
					Collections.shuffle(list);
					// i counts accepted songs and k walks the shuffled list, so the loop ends when
					// enough are found or the list runs out.
					for (int i = 0, k = 0; i < maxChoices-1 && k < list.size(); k++) {
						MusicData d = list.get(k);
						if (d.year > 0 && !BaseActivity.sameObject(d.year, rightData.year)) {
							boolean found = false;
							for (int j = 0; j < i; j++) {
								if (BaseActivity.sameObject(musicList.get(j).year, d.year)) {
									found = true;
									break;
								}
							}
							if (!found) {
								musicList.add(d);
								i++;
								continue;
							}
						}
					}
					//check if the size of the list is enough for the question
					if (musicList.size() < maxChoices-1) {
						sameArtist = false;
					}
				} else {
					sameArtist = false;
				}
			} else {
				sameArtist = false;
			}
		}
		// Stores whether same-artist choices were actually used, which can differ from the
		// requested flag.
		this.sameArtist = sameArtist;
		
		if (!sameArtist) {
			//create wrong choices list
			musicList.clear();
			// i advances only when a song is accepted, so the loop keeps drawing until
			// maxChoices-1 distinct wrong years are found.
			for (int i = 0; i<maxChoices-1;) {
				MusicData d = motor.getRandomMusic();
				if (d.year > 0 && !BaseActivity.sameObject(d.year, rightData.year)) {
					boolean found = false;
					for (int j = 0; j < i; j++) {
						if (BaseActivity.sameObject(musicList.get(j).year, d.year)) {
							found = true;
							break;
						}
					}
					if (!found) {
						musicList.add(d);
						i++;
						continue;
					}
				}
			}
		}
		//select a random position for the right data
		rightChoice = BaseActivity.getRandomCount(maxChoices);
		//add right data to the list on the selected position
		musicList.add(rightChoice, rightData);
		//now create the array
		music = musicList.toArray( new MusicData[musicList.size()] );
		return this;
	}
	
	@Override
	public int getDifficulty(int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist) {
		float diff = 0f; //BASE 0
		//calculate difficulty from parameters
		diff += calculateDiffFromChoices(numChoices, 2);
		diff += calculateDiffFromTime(time);
		// Hiding the album image adds 0.5. Same-artist adds 1 only while the total is at most 4.
		// Example: a total of 3.5 plus 1 gives 4.5, and Math.round returns 5.
		if (!albumImage) {
			diff += 0.5f;
		}
		//on TOP I DON'T CARE
		if (diff <= 4 && sameArtist) {
			diff++;
		}
		//return cleared parameters difficulty
		return Math.round(diff);
	}
	
	@Override
	public int getMinDifficulty() {
		return 2;
	}
	
	@Override
	public int getMaxDifficulty() {
		return 5;
	}
	
	@Override
	public Result submitAnswer(int answer) {
		//return true if right choice
		if (answer == rightChoice) {
			// A right answer carries an empty message.
			return new Result(true, "", rightChoice, answer);
		} else {
			// A wrong answer's message is the result_was string followed by the right year.
			return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].year, rightChoice, answer);
		}
	}
	
	@Override
	public Result stopTimer() {
		// A timeout counts as wrong, with -1 as the answer index.
		return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].year, rightChoice, -1);
	}
}
