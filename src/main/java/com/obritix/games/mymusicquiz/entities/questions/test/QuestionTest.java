/*
 * A question subclass whose methods return fixed values: a true/false type, a constant text,
 * always available, and null for the view, the prepared question and both results.
 */
package com.obritix.games.mymusicquiz.entities.questions.test;

import android.os.Parcel;

import com.obritix.dynamicview.AbstractView;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.Result;

public class QuestionTest extends AbstractQuestion
{

    public QuestionTest()
    {
    }

    /**
     * Only passes the Parcel to the base class, since this class has no fields of its own.
     */
    public QuestionTest(Parcel in)
    {
        super(in);
    }

    @Override
    public QUESTION_TYPE getType()
    {
        return QUESTION_TYPE.TRUE_FALSE;
    }

    @Override
    public AbstractView getView()
    {
        return null;
    }

    @Override
    public String getQuestion()
    {
        return "Test Question";
    }

    @Override
    public int getIconResource()
    {
        return 0;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist)
    {
        // Returns null and stores nothing from its arguments, not even the motor.
        return null;
    }

    @Override
    public int getDifficulty(int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist)
    {
        return 0;
    }

    @Override
    public int getMinDifficulty()
    {
        return 0;
    }

    @Override
    public int getMaxDifficulty()
    {
        return 0;
    }

    @Override
    public Result submitAnswer(int answer)
    {
        return null;
    }

    @Override
    public Result stopTimer()
    {
        return null;
    }
}
