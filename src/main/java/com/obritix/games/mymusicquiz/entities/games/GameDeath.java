/*
 * Runs death mode: one life, no timer limit and no fixed question count, so the first wrong answer
 * ends the game. Questions come in batches that get harder with each prepareQuestions call,
 * tracked by diff. diff is parcelled after the base fields, so a restored game resumes at the same
 * stage.
 */
package com.obritix.games.mymusicquiz.entities.games;

import android.os.Parcel;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.Collections;
import java.util.List;

public class GameDeath extends AbstractGame {

    /**
     * Stage of the next batch: 0 for the first, 1 for the second, and 2 or more for all later
     * ones, which stay at the hardest level.
     */
    private int diff = 0;

	public GameDeath() {
		super();
	}

    public GameDeath(Parcel in) {
        super(in);
        // Read after super(in), matching writeToParcel, which appends it after the base fields.
        diff = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(diff);
    }

    @Override
	public GAME_TYPE getGameType() {
		return GAME_TYPE.DEATH;
	}

	@Override
	public String getTitle() {
		return TextUtils.getResString(R.string.game_death_title);
	}
	
	@Override
	public String getDescription() {
        return TextUtils.getResString(R.string.game_death);
	}
	
	@Override
	public int getQuestionNumber() {
		return -1;
	}
	
	@Override
	public List<AbstractQuestion> prepareQuestions() {
		super.prepareQuestions();
		// Cleared because stage 0 appends to the existing list, while the other stages replace it.
		questions.clear();
		switch (diff) {

            case 0 : //prima domanda difficoltà 0-1, le altre difficoltà 1-2
                AbstractQuestion q = QuestionHandler.getQuestionDifficultyRange(0, 1);
                List<AbstractQuestion> list1;
                // If no opener of level 0-1 is found, all ten come from levels 1-2 instead of
                // nine.
                if (q != null) {
                    questions.add(q);
                    list1 = QuestionHandler.getListQuestionDifficultyRange(1, 2, QUESTIONS_SLOT - 1);
                } else {
                    list1 = QuestionHandler.getListQuestionDifficultyRange(1, 2, QUESTIONS_SLOT);
                }
                for(AbstractQuestion question : list1) {
                    questions.add(question);
                }
                diff++;
                break;

            case 1 : // domande difficoltà 3-4
                questions = QuestionHandler.getListQuestionDifficultyRange(3, 4, QUESTIONS_SLOT);
                diff++;
                break;
		
		default:  // domande difficoltà 5, completate con difficoltà 4-5
			// This stage does not advance diff, so every later batch is built here.
			questions = QuestionHandler.getListQuestionDifficulty(5, QUESTIONS_SLOT);
			int tot = questions.size();
			// Tops up with level 4-5 questions only when level 5 alone falls short; for example, 6
			// found asks for 4 more.
			if (tot < QUESTIONS_SLOT) {
				list1 = QuestionHandler.getListQuestionDifficultyRange(4, 5, QUESTIONS_SLOT - tot);
				for(AbstractQuestion question : list1) {
					questions.add(question);
				}
			}
			break;
		}		
		Collections.sort(questions);
		return questions;
	}

	@Override
	public TYPE_TIME getTypeTime() {
		return TYPE_TIME.NO_LIMIT;
	}

    @Override
    public int getTime() {
        return -1;
    }

	@Override
	public int getLives() {
		return 1;
	}
	
	@Override
	public boolean hasBonus() {
		return false;
	}
	
	
	@Override
	public String getLeaderboardId() {
		return TextUtils.getResString(R.string.leaderboard_death);
	}

}
