/*
 * Holds the outcome of one answered question: correctness, the right and given choice indices, and
 * an optional snippet and description. It also turns that outcome into a score. calculateResult
 * reads the current question, streak row and game settings to set points, maxPoints, bonus and a
 * one-entry HTML points summary; a wrong answer sets points to -100 instead. calculateBonus is a
 * flat ±100 scoring path. Static helpers map a row to a multiplier, and a multiplier to an image
 * name or a cached Drawable.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.graphics.drawable.Drawable;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;

public class Result {
	private static final int RIGHT_WEIGHT = 100;
	private static final int DIFF_WEIGHT = 50;
	private static final int TIME_WEIGHT = 10;
	private static final int BONUS_WEIGHT = 100;
	
	/**
	 * Multiplier by row: rows 0–2 give 1, 3–5 give 2, 6–9 give 4, and 10 and above give 8.
	 */
	private static final int[] bonuses = {1, 1, 1, 2, 2, 2, 4, 4, 4, 4, 8};
	
	private final boolean correct;
	private final String snippet;
	private final String description;
	
	/**
	 * Filled only by calculateResult, with maxPoints also set by calculateBonus. Until then these
	 * hold 0 or null.
	 */
	private int points;
	private int maxPoints;
	private int bonus;
	
	private final int answerRight;
	private final int answerGiven;
	
	private String[] pointsSummary;
		
	/**
	 * Lazily loaded caches shared by every Result.
	 */
	private static Drawable dbonus2;
	private static Drawable dbonus4;
	private static Drawable dbonus8;
	private static Drawable dempty;
	
	
	
	public Result(boolean isCorrect, String snippet, String description, int right, int given) {
		correct = isCorrect;
		this.snippet = snippet;
		this.description = description;
		answerRight = right;
		answerGiven = given;
	}
	
	public Result(boolean isCorrect, String description, int right, int given) {
		this(isCorrect, "", description, right, given);
	}
	
	public Result(boolean isCorrect, int right, int given) {
		this(isCorrect, "", "", right, given);
	}
	
	/**
	 * Example: correct answer, difficulty 3, a time limit, time 4.5, row 4 with bonus. pointsTime
	 * = (int)45.0 = 45. The sum is 100+150+45 = 295, and the multiplier 2 gives 590 points.
	 */
	public int calculateResult(AbstractGame game, float time) {
		if (isCorrect()) {		
			AbstractQuestion question = game.getActualQuestion();
			
			int row = game.getRow();
			int numQuestion = game.getActualQuestionIndex()+1;
			
			int pointsRight = RIGHT_WEIGHT;
			int pointsDifficulty = DIFF_WEIGHT * question.getDifficulty();
			int pointsTime = (question.getTime()>0 ? (int)(TIME_WEIGHT*time) : 0);
			bonus = (game.hasBonus() ? getBonusFromRow(row) : 1);
			
			points = (pointsRight+pointsDifficulty+pointsTime)*bonus;
			
			// The maximum assumes full time and a streak as long as the question number, the
			// 1-based index.
			int maxTime = (question.getTime()>0 ? TIME_WEIGHT*question.getTime() : 0);
			int maxBonus = (game.hasBonus() ? getBonusFromRow(numQuestion) : 1);
			
			maxPoints = (pointsRight+pointsDifficulty+maxTime)*maxBonus;
			
			// Counts summary lines: right, difficulty and total, plus time when the game has a
			// limit, plus row when row > 1. Only the entry at the final index is kept, so an
			// unused slot does not matter.
			int size = 3;
			if (game.getTypeTime() != AbstractGame.TYPE_TIME.NO_LIMIT) size++;
			if (row>1) size++;
			pointsSummary = new String[size];
			
			// each entry extends the previous one; only the complete summary is kept
			int index = 0;
			pointsSummary[index] = " - "+TextUtils.getResString(R.string.right)+": "+TextUtils.wrapHTMLBoldAndBig(String.valueOf(pointsRight))+"<br>";
			pointsSummary[index+1] = pointsSummary[index]+" - "+TextUtils.getResString(R.string.difficulty)+": + "+TextUtils.wrapHTMLBoldAndBig(String.valueOf(pointsDifficulty))+"<br>"; index++;
			if (pointsTime>0) {pointsSummary[index+1] = pointsSummary[index]+" - "+TextUtils.getResString(R.string.time)+": + "+TextUtils.wrapHTMLBoldAndBig(String.valueOf(pointsTime))+"<br>"; index++;}
			// The bonus label appears only when the multiplier exceeds 1. The image name comes
			// from getBonusImageName.
			if (row>1) {pointsSummary[index+1] = pointsSummary[index]+" - "+row+" "+TextUtils.getResString(R.string.row)+(bonus>1 ? ": "+TextUtils.getResString(R.string.bonus) : "")+" "+GraphicUtils.getHtmlImg(getBonusImageName(bonus))+"<br>"; index++;}
			pointsSummary[index+1] = pointsSummary[index]+"<br>   "+TextUtils.getResString(R.string.total_points)+": "+TextUtils.wrapHTMLBoldAndBig(String.valueOf(points)); index++;

			String value = pointsSummary[index];
			pointsSummary = new String[1];
			pointsSummary[0] = value;
		}
		else {
			// A wrong answer leaves maxPoints, bonus and pointsSummary unchanged.
			points = -100;
		}
		
		return points;
	}
	
	/**
	 * Sets maxPoints to 100 and returns +100 or -100, without touching points.
	 */
	public int calculateBonus() {
		maxPoints = RIGHT_WEIGHT;
		return (isCorrect() ? (+RIGHT_WEIGHT) : (-RIGHT_WEIGHT));
	}
	
	public static int getBonusFromRow(int row) {
		// Rows past the table reuse its last value, 8. A negative row throws
		// ArrayIndexOutOfBoundsException.
		return (row>=bonuses.length ? bonuses[bonuses.length-1] : bonuses[row]);
	}
	
	/**
	 * Any multiplier other than 2, 4 or 8, including 1, maps to bonus_empty.
	 */
	public static String getBonusImageName(int bonus) {
		String resource = null;
		switch (bonus) {
			case 2: resource = "bonus_2"; break;
			case 4: resource = "bonus_4"; break;
			case 8: resource = "bonus_8"; break;
			default: resource = "bonus_empty";
		}
		return resource;
	}
	
	/**
	 * Uses the same mapping as getBonusImageName. Each Drawable is loaded once, then reused from
	 * its static field.
	 */
	public static Drawable getBonusImageDrawable(int bonus) {
		Drawable draw = null;
		switch (bonus) {
			case 2 : if (dbonus2 == null) dbonus2 = GraphicUtils.getDrawableFromResource(R.drawable.bonus_2); draw = dbonus2; break;
			case 4 : if (dbonus4 == null) dbonus4 = GraphicUtils.getDrawableFromResource(R.drawable.bonus_4); draw = dbonus4; break;
			case 8 : if (dbonus8 == null) dbonus8 = GraphicUtils.getDrawableFromResource(R.drawable.bonus_8); draw = dbonus8; break;
			default: if (dempty == null) dempty = GraphicUtils.getDrawableFromResource(R.drawable.bonus_empty); draw = dempty;
		}
		return draw;
	}
	
	public boolean isCorrect() {return correct;}
	public String getSnippet() {return snippet;}
	public String getDescription() {return description;}
	public int getPoints() {return points;}
	public int getMaxPoints() {return maxPoints;}
	public int getBonus() {return bonus;}
	public String[] getPointsSummary() {return pointsSummary;}
	
	/**
	 * Returns the description, which may be the empty string.
	 */
	@Override
	public String toString() {return description;}

	public int getAnswerRight() {return answerRight;}
	public int getAnswerGiven() {return answerGiven;}
}
