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

/**
 * QuestionCompareAlbumYear.java : class for compare question about the release years of two albums.
 */
public class QuestionCompareAlbumYear extends AbstractQuestion {
	
	//
	// Members Definition
	//
	
	// before: if question ask if before or not.
	protected boolean before;
	// result: result to display at the end
	protected String result;
	
	//
	// Abstract Implementation
	//
	
	/**
	 * Abstract method to identify question type
	 * @return type
	 */
	public QUESTION_TYPE getType() {
		return QUESTION_TYPE.COMPARE;
	}
	
	/**
	 * Abstract method to retrieve view.
	 * @return view
	 */
	public AbstractView getView() {
		// prepareQuestion must run first: this reads music[0] and music[1], and numChoices is
		// fixed at 2 there.
		AbstractView v = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL,10,"main");
		v.setDimension(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		
		if (albumImage) {
			int margin = ViewsBuilder.getAlbumMargin();
			AbstractView album = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL,11,"album");
			album.setMargins(0,0,0,margin);
		
			AbstractElement ae = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR,12,"progress1");
			ae.setDimension(ViewsBuilder.getHalfAlbumDimension());
			ae.setVisibility(View.GONE);
			album.addElement(ae);
			ae = new AbstractElement(AbstractElement.enumElementType.IMAGE,13,"album1");
			ae.setContent(music[0]);
			ae.setImageRes(music[0].coverArt);
			ae.setDimension(ViewsBuilder.getHalfAlbumDimension());
			// Each cover takes half the margin, so the gap between them totals one margin.
			ae.setMargins(0,0,margin/2,0);
			album.addElement(ae);
			
			ae = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR,14,"progress2");
			ae.setDimension(ViewsBuilder.getHalfAlbumDimension());
			ae.setVisibility(View.GONE);
			album.addElement(ae);
			ae = new AbstractElement(AbstractElement.enumElementType.IMAGE,15,"album2");
			ae.setContent(music[1]);
			ae.setImageRes(music[1].coverArt);
			ae.setDimension(ViewsBuilder.getHalfAlbumDimension());
			ae.setMargins(margin/2,0,0,0);
			album.addElement(ae);
			
			v.addView(album);
		}
		
		AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL,16,"choices");
		choiceView.setFilled(true, false);
		choiceView.setMargins(0,ViewsBuilder.getChoiceViewMargin(),0,0);
		
		for (int i=0; i<numChoices; i++) {
			// The element id i equals its index in music, which is the same numbering as
			// rightChoice.
			final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON,i,"c"+i);
			element.setOnClickAction(new AbstractElement.ClickAction() {
				public void onClick(){ motor.submitAction(element); }
			});
			
			element.setText(music[i].ALBUM);
			element.setEllipsed(2);
			element.setContent(music[i]);
			element.setDimension(ViewsBuilder.getChoiceFilledDimension());
			element.setMargins(ViewsBuilder.getChoiceMargin());
			choiceView.addElement(element);
		}
		
		v.addView(choiceView);
		
		return v;
	}	
	
	/**
	 * Get question depending on question type.
	 * @return question.
	 */
	public String getQuestion() {
		boolean variant = BaseActivity.getRandomBoolean();
		// The before flag picks the direction, and variant picks one of two phrasings. The random
		// prefix from super goes first.
		return before ? super.getQuestion().concat(TextUtils.getResString(variant ? R.string.question_compare_album_year_before_1 : R.string.question_compare_album_year_before_2)) : super.getQuestion().concat(TextUtils.getResString(variant ?  R.string.question_compare_album_year_after_1 : R.string.question_compare_album_year_after_2));
	}
	
	/**
	 * Abstract method that returns standard icon resource.
	 * @return file icon resource.
	 */
	public int getIconResource() {
		return R.drawable.icon_year;
	}
	
	/**
	 * Abstract method that tells is question is available for generic music (test purposes).
	 */
	public boolean isAvailable() {
		// the title and year maps must each hold at least two entries
		return MusicMaps.getSize(MusicMaps.KEYS.TITLE)>=2 && MusicMaps.getSize(MusicMaps.KEYS.YEAR)>=2;
	}
	
	/**
	 * Abstract method to prepare a question, to be implemented in each question.
	 * @param motor
	 * @param numChoices
	 * @param time
	 * @param albumImage
	 * @param listen
	 * @param sameArtist
	 */
	public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist) {
		this.motor = motor;
		// Only time is taken from the caller. This always uses 2 choices, shows covers, plays no
		// sample and does not require the same artist.
		setParameters(2,time,true,false,false);
		
		// create two random albums		
		music = new MusicData[2];
		// The index moves forward only when a pick is accepted. If the music source cannot supply
		// two albums with distinct positive years, this loop never ends.
		for (int i=0; i<2;) {
			MusicData data = motor.getRandomMusic();
			// A pick is rejected if its album name is empty or its year is not positive. It is
			// also rejected if it shares a year or album id with an earlier pick.
			if (TextUtils.isStringNotNullNorEmpty(data.ALBUM) && data.year>0) {
				boolean album = false;
				for (int j=0; j<i; j++)
					if (music[j].year==data.year || BaseActivity.sameObject(music[j].ALBUM_ID, data.ALBUM_ID)) { album = true; break; }
				if (!album) music[i++] = data;
			}
		}
		
		// create question and right choice
		before = BaseActivity.getRandomBoolean();
		// The years always differ, so there is no tie. With 1971 and 1985, before makes the 1971
		// album the answer and sets result to "1971 < 1985".
		if (before) {
			if (music[0].year<music[1].year) { rightChoice = 0; result = music[0].year + " < " + music[1].year; }
			else { rightChoice = 1; result = music[1].year + " < " + music[0].year; }
		}
		else {
			if (music[0].year>music[1].year) { rightChoice = 0; result = music[0].year + " > " + music[1].year; }
			else { rightChoice = 1; result = music[1].year + " > " + music[0].year; }
		}
		
		return this;
	};
	
	/**
	 * Abstract method to define question difficulty. Base difficulty is 3, adjusted by time.
	 * @param numChoices - number of choices
	 * @param time - time
	 * @param albumImage - album needed to answer the question
	 * @param listen - music listening needed to answer the question
	 * @param sameArtist - same artist required in music choices
	 */
	public int getDifficulty(int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist) {
		// The base is 3. Time 2 gives 3.5, which rounds to 4; time 6 gives 2.5, which rounds to 3;
		// any other time stays 3. This keeps the range 3 to 4, matching the min and max.
		float diff = 3;
		diff+=calculateDiffFromTime(time);
		
		return Math.round(diff);
	}
	
	/**
	 * Abstract method to define minimal difficulty.
	 */
	public int getMinDifficulty() {
		return 3;
	}
	
	/**
	 * Abstract method to define maximum difficulty.
	 */
	public int getMaxDifficulty() {
		return 4;
	}
	
	/**
	 * Abstract method to submit and evaluate answer.
	 * @param answer current answer.
	 * @return result.
	 */
	public Result submitAnswer(int answer) {
		Result result;
		// A correct answer carries empty text. A wrong one names the right album and shows the
		// year comparison.
		if (answer==rightChoice) result = new Result(true,"",this.rightChoice,answer);
		else result = new Result(false,TextUtils.getResString(R.string.result_was)+TextUtils.getMaxString(music[rightChoice].ALBUM)+" ("+this.result+")",this.rightChoice,answer);
		
		return result;
	}
	
	/**
	 * Abstract method to stop and evaluate
	 * @return result.
	 */
	public Result stopTimer() {
		// A timeout is always wrong and is recorded with answer -1.
		return new Result(false,TextUtils.getResString(R.string.result_was)+TextUtils.getMaxString(music[rightChoice].ALBUM)+" ("+this.result+")",this.rightChoice,-1);
	}
	
	//
	// Serializable Definition
	//
	
	/**
	 * QuestionCompareAlbumYear() constructor.
	 */
	public QuestionCompareAlbumYear() {
		super();
	}
	
	/**
	 * QuestionCompareAlbumYear(Parcel) parcelable constructor.
	 * @param in
	 */
	protected QuestionCompareAlbumYear(Parcel in) {
		// These are read after the base fields in the same order writeToParcel writes them, so the
		// two must change together.
		super(in);
		before = in.readByte()!=0;	
		result = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (before ? 1 : 0));
		dest.writeString(result);
	}
}
