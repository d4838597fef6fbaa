/*
 * Runs standard mode: a fixed set of 15 generic questions fetched at once, each with its own time
 * limit and no lives. onQuestionFinalized ends the game at the fifteenth answer. Scoring includes
 * bonuses, and stars come from the ratio of score to maxScore.
 */
package com.obritix.games.mymusicquiz.entities.games;

import android.os.Parcel;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.List;

public class GameStandard extends AbstractGame {
	
	public GameStandard() {
		super();
	}

    public GameStandard(Parcel in) {
        super(in);
    }

    @Override
	public GAME_TYPE getGameType() {
		return GAME_TYPE.STANDARD;
	}

	public List<AbstractQuestion> getQuestions() {
		return questions;
	}
	
	@Override
	public String getTitle() {
		return TextUtils.getResString(R.string.game_standard_title);
	}

	@Override
	public String getDescription() {
		return TextUtils.getResString(R.string.game_standard);
	}

	@Override
	public int getQuestionNumber() {
		// Also the batch size in prepareQuestions, so the single batch covers the whole game.
		return 15;
	}
	
	@Override
	public List<AbstractQuestion> prepareQuestions() {
		super.prepareQuestions();
		questions = QuestionHandler.getListQuestionGeneric(getQuestionNumber());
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
		// -1 means no lives, so wrong answers and timeouts only reset the streak.
		return -1;
	}
	
	@Override
	public boolean hasBonus() {
		return true;
	}
	
	@Override
	public String getLeaderboardId() {
		return TextUtils.getResString(R.string.leaderboard_standard);
	}

}
