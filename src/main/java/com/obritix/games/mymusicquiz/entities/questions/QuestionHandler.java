/*
 * Creates quiz questions from the AbstractQuestion subclasses found in the questions package.
 * initialize stores the music motor and, on its first call only, scans that package, moving bonus
 * classes to their own list and dropping test classes. The random getters instantiate classes by
 * reflection, retry until one reports isAvailable, and then call prepareQuestion. The parameters
 * passed are fixed by the caller, drawn at random, or searched until getDifficulty matches a
 * target value or range. Every getter reads the static class lists and motor, so initialize must
 * run first.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuestionHandler {
	
	/**
	 * Choice counts ordered from high to low in the choices array, which getMaxNumChoices scans in
	 * that order.
	 */
	public static final class CHOICES {
		public static final int HIGH = 6;
		public static final int MEDIUM = 4;
		public static final int LOW = 2;
	}
	
	public static final class TIMES {
		public static final int HIGH = 15;
		public static final int MEDIUM = 10;
		public static final int LOW = 5;
	}
	
	/**
	 * Relation used by compare and checkDifficulty, read as "value COMPARATOR difficulty".
	 */
	public enum COMPARATOR {
		EQ,
		NE,
		GT,
		GE,
		LT,
		LE
	}
	
	private static final String TAG = QuestionHandler.class.getCanonicalName();
	
	/**
	 * Cap on the number of instantiated questions tried for one random draw.
	 */
	private static final int MAX_QUESTIONS_ATTEMPS = 50;
	
	/**
	 * Multiplied by the requested list size to bound the question draws in the difficulty
	 * searches.
	 */
	private static final int MAX_QUESTIONS_LOOP_ATTEMPS = 20;
	
	/**
	 * Number of random parameter sets tried for one question before that question is dropped.
	 */
	private static final int MAX_PARAMETERS_ATTEMPS = 25;
	
	private static MusicMotorInterface musicMotor;
	
	private static List<Class<?>> questionClasses;
	private static List<Class<?>> bonusClasses; 
	
	private static final int[] times = {TIMES.HIGH, TIMES.MEDIUM, TIMES.LOW};
	
	private static final int[] choices = {CHOICES.HIGH, CHOICES.MEDIUM, CHOICES.LOW};
	
	//loads questionClasses on the first call
	public static void initialize(MusicMotorInterface musicMotor) {
		QuestionHandler.musicMotor = musicMotor;
		// The class scan happens only once; later calls only replace the motor.
		if (questionClasses == null) {
			Context mContext = BaseActivity.getContext();
			questionClasses = BaseActivity.getAssignableClasses( mContext, mContext.getPackageName().concat(".entities.questions"), AbstractQuestion.class );
			//move classes in bonus package to bonusClasses and drop classes in test package
			bonusClasses = new ArrayList<Class<?>>();
			for (Iterator<Class<?>> it = questionClasses.iterator(); it.hasNext();) {
				Class<?> cl = it.next();
				// Matching is by substring of the package name, so any package containing these
				// segments is moved or dropped.
				if (cl.getPackage().getName().contains(".entities.questions.bonus")) {
					it.remove();
					bonusClasses.add(cl);
				} else if (cl.getPackage().getName().contains(".entities.questions.test")) {
					it.remove();
				}
			}
			if (Parameters.isDebug()) {
				Log.d(TAG, "found ".concat(String.valueOf( questionClasses.size() )).concat(" questions class"));
			}
		}
	}
	
	/**
	 * Returns the first class assignable to type. If that class is unavailable it returns null
	 * without trying later matches, and no motor is set on the result.
	 */
	public static AbstractQuestion getQuestionClass(Class<?> type) {
		try {
			for (Iterator<Class<?>> it = questionClasses.iterator(); it.hasNext();) {
				Class<?> cl = it.next();
				if ( type.isAssignableFrom(cl) ) {
					AbstractQuestion q = (AbstractQuestion) cl.newInstance();
					if (q.isAvailable()) {
						return q;
					} else {
						return null;
					}
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Matches on the simple class name only.
	 */
	public static AbstractQuestion getQuestionClass(String className) {
		try {
			for (Iterator<Class<?>> it = questionClasses.iterator(); it.hasNext();) {
				Class<?> cl = it.next();
				if (className.equals( cl.getSimpleName() )) {
					AbstractQuestion q = (AbstractQuestion) cl.newInstance();
					if (q.isAvailable()) {
						return q;
					} else {
						return null;
					}
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Method used to create a question from serialized data stored in a {@link Parcel}
	 * @param className
	 * @param in
	 * @return a new question class from serialized data
	 */
	public static AbstractQuestion getQuestionClassFromParcel(String className, Parcel in) {
		try {
			for (Iterator<Class<?>> it = questionClasses.iterator(); it.hasNext();) {
				Class<?> cl = it.next();
				if (className.equals( cl.getSimpleName() )) {
					// Needs a constructor taking a Parcel. Unlike the bonus version, this path
					// does not check isAvailable. Reflection failures are printed and fall through
					// to null.
					return (AbstractQuestion) cl.getDeclaredConstructor(Parcel.class).newInstance(in);
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static AbstractQuestion getBonusQuestionClassFromParcel(String className, Parcel in) {
		try {
			for (Iterator<Class<?>> it = bonusClasses.iterator(); it.hasNext();) {
				Class<?> cl = it.next();
				if (className.equals( cl.getSimpleName() )) {
					// Rebuilds a bonus question from a Parcel and returns null if it reports
					// unavailable.
					AbstractQuestion q = (AbstractQuestion)cl.getDeclaredConstructor(Parcel.class).newInstance(in);
					if (q.isAvailable()) {
						return q;
					} else {
						return null;
					}
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static AbstractQuestion getRandomQuestion() {
		int questionAttemps = 0;
		// The counter rises only after a successful instantiation, so exceptions do not use up
		// attempts. After 50 unavailable picks the method returns null.
		while (questionAttemps < MAX_QUESTIONS_ATTEMPS) {
			int randomIndex = BaseActivity.getRandomCount(questionClasses.size());
			try {
				AbstractQuestion q = (AbstractQuestion) questionClasses.get( randomIndex ).newInstance();
				questionAttemps++;
				if (q.isAvailable()) {
					// Only questions from the random getters get the motor set here, before
					// prepareQuestion runs.
					q.setMotor(musicMotor);
					return q;
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static AbstractQuestion getRandomBonusQuestion() {
		int questionAttemps = 0;
		while (questionAttemps < MAX_QUESTIONS_ATTEMPS) {
			int randomIndex = BaseActivity.getRandomCount(bonusClasses.size());
			try {
				AbstractQuestion q = (AbstractQuestion) bonusClasses.get( randomIndex ).newInstance();
				questionAttemps++;
				if (q.isAvailable()) {
					q.setMotor(musicMotor);
					return q;
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static int getRandomTime() {
		// Picks one of the 15, 10 or 5 time values.
		return times[BaseActivity.getRandomCount(times.length)];
	}
	
	private static int getRandomChoice() {
		// Returns MEDIUM (4) with 80% weight and otherwise HIGH (6); LOW is never returned here.
		boolean fourChoices = getRandomWeightBoolean();
		return fourChoices ? CHOICES.MEDIUM : CHOICES.HIGH;
	}
	
	/**
	 * Random boolean with weight 80% on true value
	 */
	protected static boolean getRandomWeightBoolean() {
		return BaseActivity.getRandomWeightBoolean(0.8f);
	}
	
	/**
	 * Lowers an over-large choice count to the largest entry in choices that fits max. Example:
	 * chosen 6 and max 5 scans 6 then 4 and returns 4. If nothing fits, as with max 1, it returns
	 * LOW (2). A count within max is returned unchanged.
	 */
	public static int getMaxNumChoices(int chosen, int max) {
		if (chosen > max) {
			for (int i=0; i<choices.length; i++) {
				int candidate = choices[i];
				if (candidate <= max) {
					return candidate;
				}
			}
			return choices[choices.length-1];
		}
		return chosen;
	}
	
	public static List<AbstractQuestion> getListQuestionGeneric (int size) {
		List<AbstractQuestion> list = new ArrayList<AbstractQuestion>();
		// Null questions are skipped, so the list can hold fewer than size entries.
		for (int n=0; n<size; n++) {
			AbstractQuestion q = getQuestionGeneric();
			if (q != null) {
				list.add(q);
			}
		}
		return list;
	}
	
	public static AbstractQuestion getQuestionGeneric() {
		AbstractQuestion q = getRandomQuestion();
		if (q == null) return null;
		// The three booleans are album image, listen and same artist, each true with 80% weight.
		return q.prepareQuestion(musicMotor, getRandomChoice(), getRandomTime(), getRandomWeightBoolean(), getRandomWeightBoolean(), getRandomWeightBoolean());
	}
	
	public static List<AbstractQuestion> getListQuestionParameters (int choices, int time, boolean album, boolean listen, boolean artist, int size) {
		List<AbstractQuestion> list = new ArrayList<AbstractQuestion>();
		for (int n=0; n<size; n++) {
			AbstractQuestion q = getQuestionParameters(choices, time, album, listen, artist);
			if (q != null) {
				list.add(q);
			}
		}
		return list;
	}
	
	public static AbstractQuestion getQuestionParameters (int choices, int time, boolean album, boolean listen, boolean artist) {
		AbstractQuestion q = getRandomQuestion();
		if (q == null) return null;
		return q.prepareQuestion(musicMotor, choices, time, album, listen, artist);
	}
	
	public static List<AbstractQuestion> getListQuestionTime (int time, int size) {
		List<AbstractQuestion> list = new ArrayList<AbstractQuestion>();
		for (int n=0; n<size; n++) {
			AbstractQuestion q = getQuestionTime(time);
			if (q != null) {
				list.add(q);
			}
		}
		return list;
	}
	
	public static AbstractQuestion getQuestionTime (int time) {
		AbstractQuestion q = getRandomQuestion();
		if (q == null) return null;
		return q.prepareQuestion(musicMotor, getRandomChoice(), time, getRandomWeightBoolean(), getRandomWeightBoolean(), getRandomWeightBoolean());
	}
	
	/**
	 * Default behaves like EQ.
	 */
	public static boolean compare(int value, int difficulty, COMPARATOR comparator) {
		boolean result = true;
		switch (comparator) {
			case EQ:
				if (value != difficulty) {
					result = false;
				}
				break;
			case NE:
				if (value == difficulty) {
					result = false;
				}
				break;
			case GT:
				if (value <= difficulty) {
					result = false;
				}
				break;
			case GE:
				if (value < difficulty) {
					result = false;
				}
				break;
			case LT:
				if (value >= difficulty) {
					result = false;
				}
				break;
			case LE:
				if (value > difficulty) {
					result = false;
				}
				break;
			default:
				if (value != difficulty) {
					result = false;
				}
				break;
		}
		return result;
	}
	
	public static List<AbstractQuestion> getListQuestionDifficulty(int difficulty, COMPARATOR comparator, int size) {
		List<AbstractQuestion> list = new ArrayList<AbstractQuestion>();
		int questionAttemps = 0;
		int parametersAttemps = 0;
		int totalAttemps = 0;
		// Question draws are bounded at size times 20. Example: a size of 5 allows at most 100
		// draws.
		while ( (list.size() < size) && (questionAttemps < size * MAX_QUESTIONS_LOOP_ATTEMPS) ) {
			AbstractQuestion q = getRandomQuestion();
			questionAttemps++;
			// checkDifficulty first filters on the question's min and max difficulty, so no
			// parameter search runs for a question that cannot match.
			if ( (q != null) && checkDifficulty (q, difficulty, comparator) ) {
				parametersAttemps = 0;
				while (parametersAttemps < MAX_PARAMETERS_ATTEMPS) {
					parametersAttemps++;
					int choices = getRandomChoice();
					int time = getRandomTime();
					boolean album = getRandomWeightBoolean();
					boolean listen = getRandomWeightBoolean();
					boolean artist = getRandomWeightBoolean();
					// Difficulty is checked before prepareQuestion, so only an accepted parameter
					// set is prepared. If none of the 25 sets match, the question is discarded.
					if ( compare( q.getDifficulty(choices, time, album, listen, artist), difficulty, comparator ) ) {
						q = q.prepareQuestion(musicMotor, choices, time, album, listen, artist);
						list.add(q);
						break;
					}
				}
				// Counts every parameter set tried, whether or not the question was kept; it is
				// only printed.
				totalAttemps += parametersAttemps;
			}
		}
		System.out.println("QUESTIONS FOUND: " + list.size());
		System.out.println("TOTAL ATTEMPS: " + totalAttemps);
		return list;
	}
	
	/**
	 * Shortcut for an exact difficulty match.
	 */
	public static List<AbstractQuestion> getListQuestionDifficulty(int diff, int size) {
		return getListQuestionDifficulty(diff, COMPARATOR.EQ, size);
	}
	
	public static AbstractQuestion getQuestionDifficulty(int difficulty, COMPARATOR comparator) {
		List<AbstractQuestion> list = getListQuestionDifficulty(difficulty, comparator, 1);
		// Returns null when no question matched within the attempt limits.
		return (list.size() > 0) ? list.get(0) : null;
	}
	
	public static AbstractQuestion getQuestionDifficulty(int difficulty) {
		List<AbstractQuestion> list = getListQuestionDifficulty(difficulty, COMPARATOR.EQ, 1);
		return (list.size() > 0) ? list.get(0) : null;
	}
	
	public static List<AbstractQuestion> getListQuestionDifficultyRange(int difficultyMin, int difficultyMax, int size) {
		List<AbstractQuestion> list = new ArrayList<AbstractQuestion>();
		int questionAttemps = 0;
		int parametersAttemps = 0;
		int totalAttemps = 0;
		while ( (list.size() < size) && (questionAttemps < size * MAX_QUESTIONS_LOOP_ATTEMPS) ) {
			AbstractQuestion q = getRandomQuestion();
			questionAttemps++;
			if ( (q != null) && checkDifficulty (q, difficultyMin, difficultyMax) ) {
				parametersAttemps = 0;
				while (parametersAttemps < MAX_PARAMETERS_ATTEMPS) {
					parametersAttemps++;
					int choices = getRandomChoice();
					int time = getRandomTime();
					boolean album = getRandomWeightBoolean();
					boolean listen = getRandomWeightBoolean();
					boolean artist = getRandomWeightBoolean();
					int diff = q.getDifficulty(choices, time, album, listen, artist);
					// Both bounds are inclusive.
					if ( (diff >= difficultyMin) && (diff <= difficultyMax) ) {
						q = q.prepareQuestion(musicMotor, choices, time, album, listen, artist);
						list.add(q);
						break;
					}
				}
				totalAttemps += parametersAttemps;
			}
		}
		System.out.println("QUESTIONS FOUND: " + list.size());
		System.out.println("TOTAL ATTEMPS: " + totalAttemps);
		return list;
	}
	
	public static AbstractQuestion getQuestionDifficultyRange(int difficultyMin, int difficultyMax) {
		List<AbstractQuestion> list = getListQuestionDifficultyRange(difficultyMin, difficultyMax, 1);
		return (list.size() > 0) ? list.get(0) : null;
	}
	
	/**
	 * Tests whether the question's min to max range can produce a value that satisfies the
	 * comparator. Example: GT 4 passes a question with max 5 and rejects one with max 4.
	 */
	private static boolean checkDifficulty(AbstractQuestion q, int difficulty, COMPARATOR comparator) {
		boolean result = true;
		switch (comparator) {
			case EQ:
				if ((q.getMinDifficulty() <= difficulty) && (q.getMaxDifficulty() >= difficulty)) {
					result = true;
				} else {
					result = false;
				}
				break;
			case NE:
				// NE rejects the question only when its range holds difficulty alone; any other
				// range can give a differing value.
				if ((q.getMinDifficulty() == difficulty) && (q.getMaxDifficulty() == difficulty)) {
					result = false;
				} else {
					result = true;
				}
				break;
			case GT:
				if (q.getMaxDifficulty() <= difficulty) {
					result = false;
				} else {
					result = true;
				}
				break;
			case GE:
				if (q.getMaxDifficulty() < difficulty) {
					result = false;
				} else {
					result = true;
				}
				break;
			case LT:
				// LT needs some value below difficulty, so the minimum must be below it.
				if (q.getMinDifficulty() >= difficulty) {
					result = false;
				} else {
					result = true;
				}
				break;
			case LE:
				if (q.getMinDifficulty() > difficulty) {
					result = false;
				} else {
					result = true;
				}
				break;
			default:
				if ((q.getMinDifficulty() <= difficulty) && (q.getMaxDifficulty() >= difficulty)) {
					result = true;
				} else {
					result = false;
				}
				break;
		}
		return result;
	}
	
	private static boolean checkDifficulty(AbstractQuestion q, int difficultyMin, int difficultyMax) {
		// The question's range must meet the requested range somewhere. Example: a 2 to 5 question
		// passes for 3 to 4 and for 1 to 3, but fails for 0 to 1.
		return ((q.getMinDifficulty() <= difficultyMax) && (q.getMaxDifficulty() >= difficultyMin));
	}
	
	public static AbstractQuestion getQuestionBonus() {
		AbstractQuestion q = getRandomBonusQuestion();
		if (q == null) return null;
		// Bonus questions are prepared with 0 choices, 0 time, no album image, listen on, and no
		// same artist.
		return q.prepareQuestion(musicMotor, 0, 0, false, true, false);
	}
}
