/*
 * Runs speed mode: three lives and a per-question time limit that shrinks as more questions are
 * answered. Each prepareQuestions call builds a batch of up to QUESTIONS_SLOT questions, taking
 * each one's time from a table chosen by totAnswers. Scoring includes bonuses, and stars count
 * correct answers.
 */
package com.obritix.games.mymusicquiz.entities.games;

import android.os.Parcel;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.List;

public class GameSpeed extends AbstractGame {
	
	public GameSpeed() {
		super();
	}

    public GameSpeed(Parcel in) {
        super(in);
    }

    @Override
	public GAME_TYPE getGameType() {
		return GAME_TYPE.SPEED;
	}
	
	public List<AbstractQuestion> getQuestions() {
		return questions;
	}

	@Override
	public String getTitle() {
		return TextUtils.getResString(R.string.game_speed_title);
	}

	@Override
	public String getDescription() {
		return TextUtils.getResString(R.string.game_speed);
	}

	@Override
	public int getQuestionNumber() {
		return -1;
	}
	
	@Override
	public List<AbstractQuestion> prepareQuestions() {
        super.prepareQuestions();
		// The batch is rebuilt in place. Slots where getQuestionTime returns null are skipped, so
		// a batch can hold fewer than ten.
		questions.clear();
		AbstractQuestion q;
        // tempo per domanda sempre più breve man mano che si risponde
        int[] times;
		// totAnswers picks the table once per batch: with 12 answers given, the new batch runs
		// from 7 down to 4. From 30 answers on, every question gets 1.
		if (totAnswers < 10) {
            times = new int[]{15, 14, 13, 12, 11, 10, 9, 9, 8, 8};
		} else if (totAnswers < 20) {
            times = new int[]{7, 7, 6, 6, 5, 5, 5, 4, 4, 4};
        } else if (totAnswers < 30) {
            times = new int[]{3, 3, 3, 2, 2, 2, 1, 1, 1, 1};
        } else {
            times = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        }
		for (int i = 0; i < QUESTIONS_SLOT; i++) {
			// times[i] is the limit requested for the i-th question of the batch.
			q = QuestionHandler.getQuestionTime(times[i]);
			if (q != null) questions.add(q);
		}
		return questions;
	}

	@Override
	public TYPE_TIME getTypeTime() {
		return TYPE_TIME.QUESTION_LIMIT;
	}

    @Override
    public int getTime() {
        return -1;
    }

	@Override
	public int getLives() {
		return 3;
	}
	
	@Override
	public boolean hasBonus() {
		return true;
	}
	
	@Override
	public String getLeaderboardId() {
		return TextUtils.getResString(R.string.leaderboard_speed);
	}

}
