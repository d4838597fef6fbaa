package com.obritix.games.mymusicquiz.entities.games;

import android.os.Parcel;

import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.test.QuestionTest;

import java.util.ArrayList;
import java.util.List;

public class GameTest extends AbstractGame {
	
	//
	// Background Definition
	//
	
	/**
	 * Method that identifies the type.
	 * @return the type.
	 */
	public GAME_TYPE getGameType() {
		return GAME_TYPE.STANDARD;
	}
		
	/**
	 * Method that identifies the title of the game.
	 * @return the title.
	 */
	public String getTitle() {
		return "Test";
	}
	
	/**
	 * Method that identifies the description of the game.
	 * @return the description.
	 */
	public String getDescription() {	
		return "Test";
	}
	
	//
	// Game Definition
	//
	
	/**
	 * Method that returns the number of questions.
	 * @return the number of questions.
	 */
	public int getQuestionNumber() {
		return 1;
	}
	
	/**
	 * Method that returns the question array.
	 * @return the question array.
	 */
	public List<AbstractQuestion> prepareQuestions() {
		// The test question is added only after the parent call, so it is appended to whatever
		// questions holds at that point.
		super.prepareQuestions();
		AbstractQuestion q = new QuestionTest();
		// The no-argument form passes this question's own motor and parameter fields; setMotor and
		// setParameters are not called on it first.
		q.prepareQuestion();
		questions.add(q);
				
		return questions;
	}
	
	/**
	 * Method that returns the time type enumeration.
	 * @return the time type.
	 */
	public TYPE_TIME getTypeTime() {
		return TYPE_TIME.NO_LIMIT;
	}

	/**
	 * Method that provides the time specification.
	 * @return the maximum time, measured in seconds.
	 */
	public int getTime() {
		return 0;
	}
	
	/**
	 * Method that provides the lives specification.
	 * @return the number of lives.
	 */
	public int getLives() {
		return 2;
	}
	
	/**
	 * Method that defines if a game has a final bonus.
	 * @return true if the game has bonus.
	 */
	public boolean hasBonus() {
		return true;
	}
	
	/**
	 * Method that returns the leaderboard id for this game
	 * @return the id, or empty string if it doesn't have a leaderboard.
	 */
	public String getLeaderboardId() {
		return "";
	}
	
	//
	// Serializable Definition
	//
	
	/**
	 * Test constructor with fixed sample values.
	 */
	public GameTest() {
		super();
		
		// The starting lives come from getLives, so they begin at 2.
		live = getLives();
		// Sample state is fixed: 3250 of a 5000 maximum score, and 7 of 10 answers correct.
		score = 3250;
		maxScore = 5000;
		row = 0;
		bestRow = 4;
		totAnswers = 10;
		correctAnswers = 7;
		totTime = (float)83.5;
		// The list is replaced after super() runs, so prepareQuestions appends to an empty list.
		questions = new ArrayList<AbstractQuestion>();
	}
	
	/**
	 * Test Parcelable constructor.
	 * @param in
	 */
	public GameTest(Parcel in) {
		// No fields are added, so this reads nothing beyond what the parent reads.
		super(in);		
	}
}
