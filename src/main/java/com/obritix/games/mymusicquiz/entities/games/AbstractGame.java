/*
 * Holds the shared state and rules of one quiz game: lives, score, streaks, answer counts, elapsed
 * time and the current question list. Each subclass supplies its mode's limits and builds its
 * question batches. A caller drives the game through onRightAnswer or onWrongAnswer, onTimerEnded,
 * onQuestionFinalized and nextQuestion, and these call setEnded on the motor when lives, time or
 * the question count run out. updateGameCounters sets experience and the high-score flag, so
 * getSummary, getExperience and isNewHighScore reflect them only after it has run. The game is
 * stored in a Bundle as a Parcelable and is rebuilt as the right subclass from a leading type
 * string.
 */
package com.obritix.games.mymusicquiz.entities.games;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGame implements Parcelable {
	/**
	 * Number of questions that each batch-based mode asks for in one prepareQuestions call.
	 */
	public static final int QUESTIONS_SLOT = 10;	
	public static final int BONUS_SORT_CHOICES = 9;
    public static final int BONUS_MULTIPLE_CHOICES = 15;
	public static final int BONUS_TIME_SHORT = 10;
	public static final int BONUS_TIME_LONG = 15;
	
	/**
	 * The code string is written to the parcel and matched by CREATOR to pick the subclass, so
	 * each code must stay unique and unchanged for stored games to restore.
	 */
	public enum GAME_TYPE {
		STANDARD("standard"), SPEED("speed"), ENDURANCE("endurance"), DEATH("death");
		private final String code;
		private GAME_TYPE(final String text) {
			code = text;
		}
		@Override
		public String toString() {
			return code;
		}
	}	
	
	/**
	 * Reason passed to setEnded when the game stops.
	 */
	public enum END_TYPE {
		LIVES, TIME, QUESTIONS
	}
	
	/**
	 * Says how the timer counts: per question, once for the whole game, or not at all. It decides
	 * what onTimerEnded and onQuestionFinalized do.
	 */
	public enum TYPE_TIME {
		QUESTION_LIMIT, GAME_LIMIT, NO_LIMIT
	}
	
	/**
	 * Lives left. It is decremented only when getLives is positive; otherwise it keeps its
	 * non-positive starting value.
	 */
	protected int live;
	protected int score;
	/**
	 * Sum of the points available so far; getNumStars divides the standard-mode score by it.
	 */
	protected int maxScore;
    protected boolean newHighScore;
    /**
     * Current streak of right answers, reset by a wrong answer or an expired timer; bestRow keeps
     * the peak.
     */
    protected int row;
    protected int bestRow;
	protected int totAnswers;
	protected int correctAnswers;
	/**
	 * Elapsed time, which getTotalTimeString treats as seconds.
	 */
	protected float totTime;
	protected int actualQuestionIndex;
	protected List<AbstractQuestion> questions;
    /**
     * Indexes of correctly guessed songs that have a title, with no duplicates, in order of first
     * guess; getShareText reads the first three.
     */
    protected List<Integer> songsGuessed;
    protected int experience;
    /**
     * Flat experience added to every finished game, on top of a tenth of the score.
     */
    private static final int EXPERIENCE_WEIGHT = 200;
	
	public AbstractGame() {
        // The subclass constant gives the starting lives; modes without lives return -1.
        live = getLives();
		score = 0;
		maxScore = 0;
		newHighScore = false;
        row = 0;
        bestRow = 0;
		totAnswers = 0;
		correctAnswers = 0;
		totTime = 0;
		actualQuestionIndex = 0;
        questions = new ArrayList<>();
        songsGuessed = new ArrayList<>();
	}

    /**
     * Reads the fields in exactly the order writeToParcel writes them after the type string, which
     * CREATOR has already consumed. Changing one side without the other shifts and corrupts every
     * later field.
     */
    protected AbstractGame(Parcel in) {
        live = in.readInt();
        score = in.readInt();
        maxScore = in.readInt();
        newHighScore = in.readByte() != 0;
        row = in.readInt();
        bestRow = in.readInt();
        totAnswers = in.readInt();
        correctAnswers = in.readInt();
        totTime = in.readFloat();
        actualQuestionIndex = in.readInt();
        experience = in.readInt();
        questions = in.readArrayList(AbstractQuestion.class.getClassLoader());
        songsGuessed = in.readArrayList(Integer.class.getClassLoader());
    }

    public abstract GAME_TYPE getGameType();
	public abstract String getTitle();
	public abstract String getDescription();
	public abstract int getQuestionNumber();
	public abstract TYPE_TIME getTypeTime();
    public abstract int getTime();
    public abstract int getLives();
	public abstract boolean hasBonus();
	public abstract String getLeaderboardId();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type code goes first so CREATOR can pick the subclass before any constructor reads
        // the rest. Subclasses append their own fields after calling this.
        dest.writeString(getGameType().toString());
        dest.writeInt(live);
        dest.writeInt(score);
        dest.writeInt(maxScore);
        dest.writeByte((byte) (newHighScore ? 1 : 0));
        dest.writeInt(row);
        dest.writeInt(bestRow);
        dest.writeInt(totAnswers);
        dest.writeInt(correctAnswers);
        dest.writeFloat(totTime);
        dest.writeInt(actualQuestionIndex);
        dest.writeInt(experience);
        dest.writeList(questions);
        dest.writeList(songsGuessed);
    }

    public static final Creator<AbstractGame> CREATOR = new Creator<AbstractGame>() {
        @Override
        public AbstractGame createFromParcel(Parcel in) {
            // Reads the type code, then hands the rest of the parcel to the matching subclass
            // constructor. An unrecognised code yields a fresh GameTest that reads nothing
            // further.
            String type = in.readString();
            return type.equals(AbstractGame.GAME_TYPE.STANDARD.toString()) ?
                    new GameStandard(in) :
                type.equals(AbstractGame.GAME_TYPE.SPEED.toString()) ?
                new GameSpeed(in) :
            type.equals(AbstractGame.GAME_TYPE.ENDURANCE.toString()) ?
                new GameEndurance(in) :
            type.equals(AbstractGame.GAME_TYPE.DEATH.toString()) ?
                new GameDeath(in) :
                new GameTest();
        }

        @Override
        public AbstractGame[] newArray(int size) {
            return new AbstractGame[size];
        }
    };

    public static void saveData(Bundle bundle, AbstractGame game) {
        bundle.putParcelable("GAME", game);
    }

    /**
     * Rebuilds the game from the key used by saveData and sets the given motor on every restored
     * question, since the motor is passed in here rather than read from the bundle.
     */
    public static AbstractGame loadData(final Bundle bundle, MusicMotorInterface motor) {
        AbstractGame game = bundle.getParcelable("GAME");
        if (game.questions != null) {
            for (AbstractQuestion q : game.questions) {
                q.setMotor(motor);
            }
            return game;
        }
        return game;
    }
	
	public int getActualLive() {
		return live;
	}

    /**
     * Adds sum, which may be negative, and clamps at zero: score 5 with sum -8 gives 0, not -3.
     */
    public int updateScore(final int sum) {
		this.score = this.score + sum;
		if (score < 0) score = 0;
		return score;
	}

    public int getScore() {
		return score;
	}

    /**
     * Not clamped, unlike updateScore.
     */
    public int updateMaxScore(final int sum) {
		this.maxScore = this.maxScore + sum;
		return maxScore;
	}

    public int getMaxScore() {
		return maxScore;
	}
	
	public int getRow() {
		return row;
	}
	
	public int getBestRow() {
		return bestRow;
	}
	
	public int getTotAnswers() {
		return totAnswers;
	}
	
	public int getCorrectAnswers() {
		return correctAnswers;
	}
	
	public int getActualQuestionIndex() {
		return actualQuestionIndex;
	}
	
	public boolean hasQuestions() {
		return (questions != null && questions.size() > 0);
	}
	
	/**
	 * Valid only after a non-empty prepareQuestions or while nextQuestion last returned true;
	 * otherwise List.get throws IndexOutOfBoundsException.
	 */
	public AbstractQuestion getActualQuestion() {
		return questions.get(actualQuestionIndex);
	}
	
	/**
	 * Advances even past the end; a false result means the current batch is used up.
	 */
	public boolean nextQuestion() {
		actualQuestionIndex++;
		return actualQuestionIndex < questions.size();
	}
	
	/**
	 * Resets the index to the first question and builds nothing. Overriding modes call this first
	 * and then fill questions.
	 */
	public List<AbstractQuestion> prepareQuestions() {
        actualQuestionIndex = 0;
        return null;
	}
	
	/**
	 * Raises the streak and best streak, and counts the correct answer. It updates the song's
	 * genre and counters on a background AsyncTask without waiting for it, then records the song
	 * for sharing.
	 */
	public void onRightAnswer(MusicMotorInterface motor, final MusicData data) {
		row++;
		if (row > bestRow) {
			bestRow = row;
		}
		correctAnswers++;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                data.loadGenre();
                data.updateCounters();
                return true;
            }
        }.execute((Void) null);

        // Only songs with a non-empty title are kept, and the linear scan stops an index from
        // being added twice.
        boolean showTitle = (data.TITLE != null && data.TITLE.length() > 0);
        if (showTitle) {
            boolean found = false;
            for (Integer i : songsGuessed) {
                if (i.equals(data.index)) {
                    found = true;
                    break;
                }
            }
            if (!found) songsGuessed.add(data.index);
        }

	}
	
	/**
	 * A non-positive getLives means the mode has no lives, so only the streak resets. With lives,
	 * reaching zero ends the game; for example, death mode's single life ends it on the first
	 * mistake.
	 */
	public void onWrongAnswer(MusicMotorInterface motor, MusicData data) {
		row = 0;
		if (getLives() > 0) {
			live--;
			if (live == 0) {
				motor.setEnded(END_TYPE.LIVES);
			}
		}
	}
	
	/**
	 * Under a whole-game limit the timeout ends the game. Otherwise it counts like a wrong answer
	 * and costs a life when the mode has lives.
	 */
	public void onTimerEnded(MusicMotorInterface motor) {
		row = 0;
		if (getTypeTime() == TYPE_TIME.GAME_LIMIT) {
			motor.setEnded(END_TYPE.TIME);
		} else {
			if (getLives() > 0) {
				live--;
				if (live == 0) {
					motor.setEnded(END_TYPE.LIVES);
				}
			}
		}
	}
	
	public void onQuestionFinalized(MusicMotorInterface motor) {
		this.totAnswers++;
		if (getTypeTime() == TYPE_TIME.QUESTION_LIMIT) {
			float time = getActualQuestion().getTime();
			if (time > 0) {
				// Time used is the question's limit minus what is left, e.g. 15 - 6.5 = 8.5.
				// Questions without a positive time add nothing.
				totTime = totTime + (time - motor.getActualTimer());
			}
		} else if (getTypeTime() == TYPE_TIME.NO_LIMIT) {
			// With no limit, the timer value itself is added.
			totTime = totTime + motor.getActualTimer();
		}
		// A non-positive getQuestionNumber turns this end off, as in every mode here except
		// standard (15).
		if (getQuestionNumber() > 0 && totAnswers == getQuestionNumber()) {
			motor.setEnded(END_TYPE.QUESTIONS);
		}
	}
	
	/**
	 * Splits into minutes only above 60 and truncates fractions: 125.7 gives "2m 5s", while
	 * exactly 60 gives "60s".
	 */
	public String getTotalTimeString() {
		String s = "";
		if (totTime > 60) {
			int m = (int) (totTime/60);
			int sec = (int) (totTime - (60 * m));
			s = m + "m " + sec + "s";
		} else {
			s = ((int) totTime) + "s";
		}
		return s;
	}
	
	/**
	 * The last entry of the returned array holds the full summary text.
	 */
	public String[] getSummary() {
        final String[] summary;
        // With lives, the array needs indexes 0-3, the label at 4, one note icon per life and then
        // the experience line, so 2 lives gives 8 entries. Otherwise it needs 0-3 plus the
        // experience line at 4.
        if (getLives()> 0 && live > 0) {
            // the lives label, then one line more for each life left
            summary = new String[6 + live];
        } else {
            summary = new String[5];
        }
        // ogni riga del riepilogo estende la precedente
        summary[0] = " - " + TextUtils.getResString(R.string.end_answers) + TextUtils.wrapHTMLBoldAndBig(correctAnswers + "/" + totAnswers) + "<br>";
        summary[1] = summary[0] + " - " + TextUtils.getResString(R.string.end_points) + TextUtils.wrapHTMLBoldAndBig(String.valueOf(getScore())) + "<br>";
        summary[2] = summary[1] + " - " + TextUtils.getResString(R.string.end_time) + TextUtils.wrapHTMLBoldAndBig(getTotalTimeString()) + "<br>";
        summary[3] = summary[2] + " - " + TextUtils.getResString(R.string.end_row) + TextUtils.wrapHTMLBoldAndBig(String.valueOf(bestRow)) + "<br>";
        int index = 3;
        if (getLives() > 0 && live > 0) {
            summary[4] = summary[3] + " - " + TextUtils.getResString(R.string.end_lives);
            index = 4;
            for (int i = 0; i < live; i++) {
                summary[index + 1] = summary[index] + GraphicUtils.getHtmlImg("icon_note");
                index++;
            }
        }
        // In both branches, index points at the last filled entry, so the experience line lands in
        // the final slot.
        summary[index + 1] = summary[index] + "<br>" + TextUtils.getResString(R.string.end_experience) + TextUtils.wrapHTMLBoldAndBig(String.valueOf(experience)) + "<br>";
		return summary;
	}

    /**
     * Returns the headline result and a sharing sentence. Standard and speed report points; the
     * other modes report correct answers.
     */
    public String[] getShareText() {
        String[] res = new String[2];
        if (getGameType() == GAME_TYPE.STANDARD || getGameType() == GAME_TYPE.SPEED) {
            res[0] = getScore() + " " + TextUtils.getResString(R.string.points);
        } else {
            res[0] = getCorrectAnswers() + " " + TextUtils.getResString(R.string.answers_correct);
        }
        String guessed = "";
        // Takes at most the first three guessed songs, with titles and artists cut to 20
        // characters by getMaxString and joined with commas.
        int size = Math.min(3,songsGuessed.size());
        MusicData data;
        for(int i =0; i < size; i++) {
            int index = songsGuessed.get(i);
            data = MusicMaps.getMusicData(index);
            boolean showArtist = (data.ARTIST != null && data.ARTIST.length() > 0);
            guessed = guessed + TextUtils.getMaxString(data.TITLE, 20) + (showArtist ?
                    " " + TextUtils.getResString(R.string.by) + " " + TextUtils.getMaxString(data.ARTIST, 20) : "");
            if (i < size - 1) guessed = guessed + ", ";
        }
        res[1] = TextUtils.getResString(R.string.share_game, guessed);
        return res;
    }

    public void updateGameCounters() {
        // Experience is a tenth of the score plus the flat weight, e.g. score 1234 gives 123 + 200
        // = 323.
        experience = (int) (score / 10f) + EXPERIENCE_WEIGHT;
        // A whole-game limit records the full allotted time, e.g. 90 for endurance, whatever
        // totTime held.
        if (getTypeTime() == TYPE_TIME.GAME_LIMIT) {
            totTime = getTime();
        }

        // Adds this game's totals to the stats table, so calling this twice counts the game twice.
        DatabaseHelper db = BaseActivity.getDbInstance();
        db.increase(DatabaseHelper.TABLES.STATS, "games", 1);
        db.increase(DatabaseHelper.TABLES.STATS, "answers_correct", correctAnswers);
        db.increase(DatabaseHelper.TABLES.STATS, "answers_tot", totAnswers);
        db.increase(DatabaseHelper.TABLES.STATS, "timer", (int) totTime);
        db.increase(DatabaseHelper.TABLES.STATS, "experience", experience);
        // Standard and speed compare the score, while endurance and death compare correct answers.
        // A positive updateIfGreater result sets newHighScore.
        switch (getGameType()) {
            case STANDARD :
                newHighScore = db.updateIfGreater(DatabaseHelper.TABLES.STATS, "score_standard",score) > 0; break;
            case SPEED :
                newHighScore = db.updateIfGreater(DatabaseHelper.TABLES.STATS, "score_speed",score) > 0; break;
            case ENDURANCE :
                newHighScore = db.updateIfGreater(DatabaseHelper.TABLES.STATS, "score_endurance",correctAnswers) > 0; break;
            case DEATH :
                newHighScore = db.updateIfGreater(DatabaseHelper.TABLES.STATS, "score_death",correctAnswers) > 0; break;
            default : newHighScore = false;
        }
    }

    public int getExperience() {
        return experience;
    }

    public boolean isNewHighScore() {
        return newHighScore;
    }

    /**
     * Thresholds run from best to worst, and the first one met gives stars.length - index. For
     * example, a standard ratio of 30/100 = 0.30 fails 0.60 and 0.40, meets 0.25 at index 2, and
     * gives 3 stars. Below the last threshold the result is 0.
     */
    public int getNumStars() {
        int numStars = 0;
        float[] stars = new float[0];
        float result = 0;
        if (getGameType() == GAME_TYPE.STANDARD) {
            stars = new float[]{0.60f, 0.40f, 0.25f, 0.15f, 0.10f};
            result = (float) getScore() / getMaxScore();
        } else if (getGameType() == GAME_TYPE.SPEED) {
            stars = new float[]{27f, 20f, 10f, 3f, 1f};
            result = getCorrectAnswers();
        } else if (getGameType() == GAME_TYPE.ENDURANCE) {
            stars = new float[]{35f, 25f, 15f, 7f, 1f};
            result = getCorrectAnswers();
        } else if (getGameType() == GAME_TYPE.DEATH) {
            stars = new float[]{25f, 15f, 7f, 3f, 1f};
            result = getCorrectAnswers();
        }
        for (int index = 0; index < stars.length; index++) {
            if (result >= stars[index]) {
                numStars = stars.length - index;
                break;
            }
        }
        return numStars;
    }
}
