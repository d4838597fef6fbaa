/*
 * Runs endurance mode: no lives and no question count, only a 90-second limit for the whole game,
 * so onTimerEnded ends it. Each prepareQuestions call replaces the list with a generic batch of
 * QUESTIONS_SLOT questions. The high score and stars count correct answers.
 */
package com.obritix.games.mymusicquiz.entities.games;

import android.os.Parcel;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.List;

public class GameEndurance extends AbstractGame {
	
	public GameEndurance() {
		super();
	}

    public GameEndurance(Parcel in) {
        super(in);
    }

    @Override
	public GAME_TYPE getGameType() {
		return GAME_TYPE.ENDURANCE;
	}

	@Override
	public String getTitle() {
		return TextUtils.getResString(R.string.game_endurance_title);
	}

	@Override
	public String getDescription() {
		return TextUtils.getResString(R.string.game_endurance);
	}

	@Override
	public int getQuestionNumber() {
		return -1;
	}
	
	@Override
	public List<AbstractQuestion> prepareQuestions() {
		super.prepareQuestions();
		questions = QuestionHandler.getListQuestionGeneric(QUESTIONS_SLOT);
		return questions;
	}

	@Override
	public TYPE_TIME getTypeTime() {
		return TYPE_TIME.GAME_LIMIT;
	}

    @Override
    public int getTime() {
        // Whole-game limit; updateGameCounters also records it as the game's time.
        return 90;
    }

	@Override
	public int getLives() {
		return -1;
	}
	
	@Override
	public boolean hasBonus() {
		return false;
	}
	
	@Override
	public String getLeaderboardId() {
		return TextUtils.getResString(R.string.leaderboard_endurance);
	}

}
