/*
 * Builds a multiple-choice question that names an album and asks which song title belongs to it,
 * optionally showing the right song's cover above the choices. prepareQuestion must run first. It
 * stores the motor and the settings and fills the inherited music array and rightChoice, which
 * getView, submitAnswer and stopTimer read. Distractors come from the right song's artist when
 * same-artist mode is requested and enough suitable songs exist; otherwise they come from random
 * draws. In both paths each wrong song has a distinct title and an album other than the right one,
 * so only one title fits the question.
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

/*
 * Indovina il titolo di una canzone dall'album
 */
public class QuestionGuessTitleFromAlbum extends AbstractQuestion {
	
	public QuestionGuessTitleFromAlbum() {
	}

	protected QuestionGuessTitleFromAlbum(Parcel in) {
		super(in);
	}
	
	@Override
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.GUESS;
	}
	
	@Override
	public AbstractView getView() {
		AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
		
		// With album images on, a progress bar and the right song's cover share the album view,
		// which sits above the choices with a bottom margin.
		if (albumImage) {
			final AbstractView albumView = new AbstractView(11, "album");
			albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());
			final AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
			progressElement.setDimension(ViewsBuilder.getAlbumDimension());
			// GONE keeps the progress bar out of the layout until something makes it visible.
			progressElement.setVisibility(View.GONE);
			albumView.addElement(progressElement);
			AbstractElement ae = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album");
			ae.setContent(music[rightChoice]);
			ae.setImageRes(music[rightChoice].coverArt);
			ae.setDimension(ViewsBuilder.getAlbumDimension());
			albumView.addElement(ae);
			
			mainView.addView(albumView);
		}
		
		final AbstractView choiceView;
		// More than three choices go in a two-column table, where 4, 6 or 8 choices give 2, 3 or 4
		// rows. Three or fewer sit in one horizontal row.
		if (numChoices > 3) {
			choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 14, "choices");
			if (numChoices == 4)
				choiceView.setTableDisposition(2, 2);
			else if (numChoices == 6)
				choiceView.setTableDisposition(3, 2);
			else if (numChoices == 8)
				choiceView.setTableDisposition(4, 2);
		} else
			choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 14, "choices");
		choiceView.setFilled(true, false);
		choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
		
		// Each button shows a title, and its index i matches its position in music, which
		// rightChoice points into.
		for (int i=0; i<numChoices; i++) {
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c"+i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
				@Override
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
	
	@Override
	public String getQuestion() {
		boolean selectIndex = BaseActivity.getRandomBoolean();
		return super.getQuestion().concat(TextUtils.getResString(
				(selectIndex ? R.string.question_guess_title_from_album_1 : R.string.question_guess_title_from_album_2),
				getRightMusicData().ALBUM));
	}
	
	@Override
	public int getIconResource() {
		return R.drawable.icon_album;
	}

	@Override
	public boolean isAvailable() {
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 2;
	}

	@Override
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int timeSeconds, boolean albumImage, boolean autoListen, boolean sameArtist)  {
		this.motor = motor;
		numChoices = getMaxChoices(numChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.TITLE), MusicMaps.getSize(MusicMaps.KEYS.ALBUM)));
		// When the cover is shown, more than four choices are cut to four.
		if (albumImage && numChoices>4)
			numChoices = 4;
		setParameters(numChoices, timeSeconds, albumImage, autoListen, sameArtist);

		MusicData tempData, rightData;
		ArrayList<MusicData> musicList = new ArrayList<MusicData>();
		
		// Redraws until the right song has both a title and an album, the two fields the buttons
		// and the question text show.
		do {
			rightData = motor.getRandomMusic();
		} while (!TextUtils.isStringNotNullNorEmpty(rightData.TITLE) || !TextUtils.isStringNotNullNorEmpty(rightData.ALBUM));
		
		boolean sameArtistOk = false;	// booleano per valutare se è possibile usare la modalità "stesso artista"
		
		// Same-artist mode is tried only when sameArtist is set and the right song has an
		// artist. That artist must have at least numChoices-1 songs.
		if (sameArtist == false) {
			sameArtistOk = false;
		} else if (TextUtils.isStringNotNullNorEmpty(rightData.ARTIST)) {
			List<MusicData> data = MusicMaps.getDataFromArtist(rightData.ARTIST);
			// The scan below skips songs whose title or album matches the right song, so passing
			// this size check alone does not guarantee enough distractors.
			if (data.size() >= numChoices-1) {
				sameArtistOk = true;				
				// Shuffling makes the pick from the artist's songs random. The scan then stops
				// after numChoices-1 accepted songs or at the end of the list.
				Collections.shuffle(data);
				int pos=0, d;
				for (d=0; d<numChoices-1 && pos<data.size(); pos++) {
					tempData = data.get(pos);
					
					if (TextUtils.isStringNotNullNorEmpty(tempData.TITLE) && !BaseActivity.sameObject(tempData.TITLE, rightData.TITLE)
						&& TextUtils.isStringNotNullNorEmpty(tempData.ALBUM) && !BaseActivity.sameObject(tempData.ALBUM, rightData.ALBUM)) {
						
						boolean repeat = false;
						for (int i=0; i<d; i++)
							if (BaseActivity.sameObject(musicList.get(i).TITLE, tempData.TITLE)) {
								repeat = true;
								break;
							}
						if (!repeat) {
							musicList.add(tempData);
							d++;
						}
					}
				}
				// Too few valid songs from this artist switch the mode off, and the partial list
				// is then cleared below.
				if (musicList.size() < numChoices-1)
					sameArtistOk = false;
			}
		}
		
		// Overwrites the value stored by setParameters, so the field tells whether same-artist
		// distractors were actually used.
		this.sameArtist = sameArtist && sameArtistOk;
		
		if (this.sameArtist == false) {
			// The random path drops any partial same-artist picks. It then draws until
			// numChoices-1 songs have a non-empty title that differs from the right title and from
			// every picked title, plus a non-empty album other than the right album.
			musicList.clear();
			
			int d=0;
			while (d < numChoices-1) {
				tempData = motor.getRandomMusic();

				if (TextUtils.isStringNotNullNorEmpty(tempData.TITLE) && !BaseActivity.sameObject(tempData.TITLE, rightData.TITLE)
					&& TextUtils.isStringNotNullNorEmpty(tempData.ALBUM) && !BaseActivity.sameObject(tempData.ALBUM, rightData.ALBUM)) {
					
					boolean repeat = false;
					for (int i=0; i<d; i++)
						if (BaseActivity.sameObject(musicList.get(i).TITLE, tempData.TITLE)) {
							repeat = true;
							break;
						}
					if (!repeat) {
						musicList.add(tempData);
						d++;
					}
				}
			}
		}
		
		// Inserting at rightChoice shifts later distractors right: with 4 choices and rightChoice
		// 2, [A, B, C] becomes [A, B, R, C].
		rightChoice = BaseActivity.getRandomCount(numChoices);
		musicList.add(rightChoice, rightData);
		music = musicList.toArray(new MusicData[musicList.size()]);
		
		return this;
	}

	@Override
	public int getDifficulty(int numChoices, int timeSeconds, boolean albumImage, boolean autoListen, boolean sameArtist) {
		float difficulty = 0;
		
		// Choice weight is 1.5; no autoListen and sameArtist each add 0.5. For example, a
		// base of 2.0 with both flags gives 3.
		difficulty += calculateDiffFromChoices(numChoices, 1.5f);
		
		difficulty += calculateDiffFromTime(timeSeconds);

		if (!autoListen)
			difficulty += 0.5f;
		if (sameArtist)
			difficulty += 0.5f;
		
		return Math.round(difficulty);
	}
	
	@Override
	public int getMinDifficulty() {
		return 1;
	}

	@Override
	public int getMaxDifficulty() {
		return 5;
	}
	

	@Override
	public Result submitAnswer(int answerNum) {
		Result result;
		// A correct answer carries an empty description, while a wrong one names the right title
		// after the result_was text.
		if (answerNum == rightChoice)
			result = new Result(true, "", rightChoice, answerNum);
		else {
			String desc = TextUtils.getResString(R.string.result_was) +
					music[rightChoice].TITLE;
			result = new Result(false, desc, rightChoice, answerNum);
		}
		return result;
	}

	@Override
	public Result stopTimer() {
		// A timeout always counts as wrong and passes -1 as the answer, since no button was
		// chosen.
		String desc = TextUtils.getResString(R.string.result_was) +
				music[rightChoice].TITLE;
		return new Result(false, desc, rightChoice, -1);
	}

}
