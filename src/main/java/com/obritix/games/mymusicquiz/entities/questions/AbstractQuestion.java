package com.obritix.games.mymusicquiz.entities.questions;

import android.os.Parcel;
import android.os.Parcelable;

import com.obritix.dynamicview.AbstractView;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract class that represents a question.
 */
abstract public class AbstractQuestion implements Comparable<AbstractQuestion>, Parcelable {
	
	/**
	 * The name and bonus flag are read first because writeToParcel writes them first.
	 * QuestionHandler then builds the subclass from the rest of the parcel.
	 */
	public static final Parcelable.Creator<AbstractQuestion> CREATOR = new Parcelable.Creator<AbstractQuestion>() {        
		public AbstractQuestion createFromParcel(Parcel in) {
			String name = in.readString();
			boolean bonus = in.readByte()!=0;
			
        	// A nonzero bonus byte selects the bonus factory, and zero selects the standard one.
        	if (!bonus) return QuestionHandler.getQuestionClassFromParcel(name,in);
        	else return QuestionHandler.getBonusQuestionClassFromParcel(name,in);
        }

        public AbstractQuestion[] newArray(int size) {
            return new AbstractQuestion[size];
        }
    };	
	
	// QUESTION_TYPE: enumeration all question types
	public static enum QUESTION_TYPE {GUESS, COMPARE, TRUE_FALSE, MULTIPLE, SORT}

	//
	// Members Definition
	//
	
	// music: music data array
	protected MusicData [] music;
	// rightChoices: right music choices
	protected List<Integer> rightChoices;
	// rightChoice: right music choice
	protected int rightChoice;
	// motor: game motor
	protected MusicMotorInterface motor;
	// numChoices: number of choices
	protected int numChoices;
	// time: time (fixed for each question)
	protected int time;
	// album: if question contains an album
	protected boolean albumImage;
	// listen: if question plays the music sample
	protected boolean listen;
	// sameArtist: if question has same artist in all choices
	protected boolean sameArtist;	
	
	//
	// Abstract Definition
	//
	
	/**
	 * Abstract method to identify question type
	 * @return type
	 */
	public abstract QUESTION_TYPE getType();
	
	/**
	 * Abstract method to retrieve view.
	 * @return view
	 */
	public abstract AbstractView getView();
	
	/**
	 * Abstract method that returns standard icon resource.
	 * @return file icon resource.
	 */
	public abstract int getIconResource();
	
	/**
	 * Abstract method that tells is question is available for generic music (test purposes).
	 */
	public abstract boolean isAvailable();
		
	/**
	 * Abstract method to prepare a question, to be implemented in each question.
	 * @param motor - the game motor interface
	 * @param numChoices - number of choices
	 * @param time - time
	 * @param albumImage - album needed to answer the question
	 * @param listen - music listening needed to answer the question
	 * @param sameArtist - same artist required in music choices
	 */
	public abstract AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist);
	
	/**
	 * Abstract method to define question difficulty, to be implemented in each question.
	 * @param numChoices - number of choices
	 * @param time - time
	 * @param albumImage - album needed to answer the question
	 * @param listen - music listening needed to answer the question
	 * @param sameArtist - same artist required in music choices
 	 */
	public abstract int getDifficulty(int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist);
	
	/**
	 * Abstract method to define minimal difficulty.
	 */
	public abstract int getMinDifficulty();

	/**
	 * Abstract method to define maximum difficulty.
	 */
	public abstract int getMaxDifficulty();
	
	/**
	 * Abstract method to submit and evaluate answer.
	 * @param answer
	 * @return result
	 */
	public abstract Result submitAnswer(int answer);
	
	/**
	 * Abstract method to stop and evaluate
	 * @return result
	 */
	public abstract Result stopTimer();
		
	/**
	 * Basic constructor
	 */
	public AbstractQuestion() {}
	
	/**
	 * Basic Parcelable Constructor
	 * @param in
	 */
	@SuppressWarnings("unchecked")
	protected AbstractQuestion(Parcel in) {
		// If the parcel held no array, music stays null. The copy turns the Parcelable[] into a
		// MusicData[], and any element that is not MusicData throws ArrayStoreException.
		Parcelable[] parcel = in.readParcelableArray(MusicData.class.getClassLoader());
		if (parcel!=null) music = Arrays.copyOf(parcel, parcel.length, MusicData[].class);
		numChoices = in.readInt();
		time = in.readInt();
		albumImage = in.readByte()!=0;
		listen = in.readByte()!=0;
		sameArtist = in.readByte()!=0;
		rightChoice = in.readInt();
		// This pairs with writeList in writeToParcel and must stay the last base field read.
		rightChoices = in.readArrayList(Integer.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The simple class name and bonus byte must stay the first two values, because CREATOR
		// reads them before any constructor runs. Subclasses call super first and then append
		// their own fields, in the order their Parcel constructor reads them.
		dest.writeString(getClass().getSimpleName());
		dest.writeByte((byte) (isBonus() ? 1 : 0));
		dest.writeParcelableArray(music,0);
		dest.writeInt(numChoices);
		dest.writeInt(time);
		dest.writeByte((byte) (albumImage ? 1 : 0));
		dest.writeByte((byte) (listen ? 1 : 0));
		dest.writeByte((byte) (sameArtist ? 1 : 0));
		dest.writeInt(rightChoice);
		dest.writeList(rightChoices);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof AbstractQuestion) {
			AbstractQuestion q = (AbstractQuestion)o;
			// Questions are equal when class and parameters match. The music array and
			// rightChoices are not compared.
			if (q.getClass().getName().equals(this.getClass().getName()) && q.rightChoice==rightChoice && q.getNumChoices()==numChoices && q.getTime()==time && q.hasAlbumImage()==albumImage 
					&& q.listen==listen  && q.sameArtist==sameArtist) return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// getQuestion picks its wording at random, so two calls can return different text.
		return getQuestion();  
	}
	
	@Override
	public int compareTo(AbstractQuestion q) {
		// This orders questions by difficulty only. Questions of equal difficulty compare as 0
		// even when equals is false.
		return Integer.valueOf(getDifficulty()).compareTo(q.getDifficulty());
	}
	
	/**
	 * Get music data.
	 * @return music data.
	 */
	public MusicData [] getMusicData() {
		return music;
	}
	
	/**
	 * Get right choice.
	 * @return the right choice.
	 */
	public int getRightChoice() {
		return rightChoice;
	}
	
	/**
	 * Get right choice music data.
	 * @return the right choice music data.
	 */
	public MusicData getRightMusicData() {
		// This needs music to be set and rightChoice to be a valid index into it.
		return music[rightChoice];
	}
	
	/**
	 * Method that tells if the question is bonus (false for standard questions).
	 * @return true if bonus.
	 */
	public boolean isBonus() {
		return false;
	}
	
	/**
	 * Get right choice array.
	 * @return the right choice array.
	 */
	public List<Integer> getRightChoices() {
		return rightChoices;
	}
	
	/**
	 * Get question depending on question type. Here only a random prefix (or nothing) is returned.
	 * @return question.
	 */
	public String getQuestion() {
		int quest = BaseActivity.getRandomCount(20);
		
		String str = "";
		// Only values 0 to 6 pick a prefix, and any other value leaves it empty. Each prefix ends
		// in a space so the subclass text can follow it directly.
		switch (quest) {
			case 0:
				str = TextUtils.getResString(R.string.question_prefix_1) + " ";
				break;
			case 1:
				str = TextUtils.getResString(R.string.question_prefix_2) + " ";
				break;
			case 2:
				str = TextUtils.getResString(R.string.question_prefix_3) + " ";
				break;
			case 3:
				str = TextUtils.getResString(R.string.question_prefix_4) + " ";
				break;
			case 4:
				str = TextUtils.getResString(R.string.question_prefix_5) + " ";
				break;
			case 5:
				str = TextUtils.getResString(R.string.question_prefix_6) + " ";
				break;
			case 6:
				str = TextUtils.getResString(R.string.question_prefix_7) + " ";
				break;
		}
		
		return str;
	}
	
	/**
	 * Call prepareQuestion method.
	 */
	public AbstractQuestion prepareQuestion() {
		// The motor and parameters must already be set, since this passes the stored fields as
		// they are.
		return prepareQuestion(motor,numChoices,time,albumImage,listen,sameArtist);
	}
	
	/**
	 * Call getDifficulty method.
	 */
	public int getDifficulty() {
		return getDifficulty(numChoices,time,albumImage,listen,sameArtist);
	}
	
	/**
	 * Calculate difficulty from number of choices.
	 * @param numChoices
	 * @param diff
	 */
	protected float calculateDiffFromChoices(int numChoices, float diff) {
		// Offsets: 2 choices add 0, 4 add 1, 6 add 2. Any other count adds 1, the same as 4. For
		// example, diff 3 with 6 choices gives 5.
		switch (numChoices) {
			case QuestionHandler.CHOICES.LOW:
				break;
			case QuestionHandler.CHOICES.MEDIUM:
				diff++;
				break;
			case QuestionHandler.CHOICES.HIGH:
				diff+=2;
				break;
			default:
				diff++;
				break;
		}
		
		return diff;
	}
	
	/**
	 * Calculate difficulty from time.
	 * @param time
	 */
	protected float calculateDiffFromTime(int time) {
		// This returns an offset to add, not a total. Time 2 gives +0.5, time 6 gives -0.5, and
		// any other time gives 0.
		float diff = 0;
		switch (time) {
			case 2:
				diff+=(float)0.5;
				break;
			case 4:
				break;
			case 6:
				diff-=(float)0.5;
				break;
		}
		return diff;
	}
	
	/**
	 * Callback for OnStart Event, if listen has to play sample.
	 */
	public Void onStart(Void... params) {
		// This plays the right answer's sample for two more than the question time. It needs motor
		// and music to be set.
		if (listen) motor.playSample(music[rightChoice],getTime()+2);
		return null;
	}
	
	//
	// Setters Methods
	//
	
	/**
	 * Setter for motor member
	 * @param motor
	 */
	public void setMotor(MusicMotorInterface motor) {
		this.motor = motor;
	}
	
	/**
	 * Setter for parameters to be used in prepareQuestion method.
	 * @param numChoices
	 * @param time
	 * @param albumImage
	 * @param listen
	 * @param sameArtist
	 */
	public AbstractQuestion setParameters(int numChoices, int time, boolean albumImage, boolean listen, boolean sameArtist) {
		// The motor is not touched and nothing is rebuilt here. It returns this so the call can be
		// chained.
		this.numChoices = numChoices;
		this.time = time;
		this.albumImage = albumImage;
		this.listen = listen;
		this.sameArtist = sameArtist;
		
		return this;
	}
	
	//
	// Getters Methods
	//
	
	/**
	 * Getter for question number of choices.
	 * @return the number of choices.
	 */
	public int getNumChoices() {
		return numChoices;
	}
	
	/**
	 * Getter for question max number of choices allowed.
	 * @return the max number of choices.
	 */
	protected int getMaxChoices(int chosen, int max) {
		return QuestionHandler.getMaxNumChoices(chosen, max);
	}
	
	/**
	 * Getter method for question time.
	 * @return the time.
	 */
	public int getTime() {
		return time;
	}
	
	/**
	 * Getter method for question album requirement.
	 * @return the album requirement.
	 */
	public boolean hasAlbumImage() {
		return albumImage;
	}
	
	/**
	 * Getter method for question listen requirement.
	 * @return the listen requirement.
	 */
	public boolean isListen() {
		return listen;
	}
}
