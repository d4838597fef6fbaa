/*
 * A bonus question in which the player taps song titles in order of release year, earliest first
 * or latest first at random. prepareQuestion draws distinct titled, dated songs from the motor
 * into music and builds rightChoices, the indices into music sorted by year. getView turns each
 * music entry into a button in a three-by-three table whose click is sent to the motor.
 * submitAnswer then consumes rightChoices one pick per call, so the order of calls matters. The
 * direction is written to the Parcel after the base fields.
 */
package com.obritix.games.mymusicquiz.entities.questions.bonus;

import android.os.Parcel;
import android.view.ViewGroup;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.Result;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class QuestionSortYearsTitle extends AbstractQuestion
{
    /**
     * True when the order runs from earliest to latest year; set at random in prepareQuestion, it
     * chooses the comparator direction and the question text.
     */
    protected boolean ascending;

    public QuestionSortYearsTitle()
    {
    }

    protected QuestionSortYearsTitle(Parcel in)
    {
        super(in);
        // Read after the base fields, mirroring writeToParcel, which stores it as one byte, 1 for
        // true.
        ascending = in.readByte()!=0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte)(ascending?1:0));
    }

    @Override
    public boolean isBonus()
    {
        return true;
    }

    @Override
    public QUESTION_TYPE getType()
    {
        return QUESTION_TYPE.SORT;
    }

    @Override
    public AbstractView getView()
    {
        //create main view
        AbstractView view = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
        view.setDimension(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //create table view
        AbstractView view_choices = new AbstractView(AbstractView.enumDisposition.TABLE, 16, "choices");
        view_choices.setTableDisposition(3, 3);
        view_choices.setFilled(true, false);
        view_choices.setRowPadding(ViewsBuilder.getRowPadding());
        //add elements
        for(int i = 0; i< numChoices; i++)
        {
            // The element id and name use i, the same index into music that rightChoices holds.
            AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c"+i);
            element.setOnClickAction(new AbstractElement.ClickAction() {
                @Override
                public void onClick() {
                    motor.submitAction(element);
                }
            });
            element.setText(music[i].TITLE);
            element.setTextSize(TextUtils.getTextDimension(R.dimen.text_small));
            element.setEllipsed(2);
            element.setContent(music[i]);
            element.setDimension(ViewsBuilder.getChoiceLittleFilledDimension());
            element.setMargins(ViewsBuilder.getChoiceMargin());
            view_choices.addElement(element);
        }
        //add table to main view
        view.addView(view_choices);

        return view;
    }

    @Override
    public String getQuestion()
    {
        return ascending?TextUtils.getResString(R.string.question_sort_years_title_ascending):TextUtils.getResString(R.string.question_sort_years_title_descending);
    }

    @Override
    public int getIconResource()
    {
        return R.drawable.icon_title;
    }

    @Override
    public boolean isAvailable()
    {
        // Needs at least 9 titles and 9 years. prepareQuestion keeps drawing until it has 9
        // distinct titles with a positive year, so there must be that many.
        return MusicMaps.getSize(MusicMaps.KEYS.TITLE)>=9 && MusicMaps.getSize(MusicMaps.KEYS.YEAR)>=9 && MusicMaps.getDatedCount(MusicMaps.KEYS.TITLE) >= 9;
    }
    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist)
    {
        this.motor = motor;
        // The numChoices argument is replaced by the fixed bonus count, and on the next line time
        // becomes BONUS_TIME_LONG and album image and same-artist become false; only listen is
        // kept from the caller.
        numChoices = AbstractGame.BONUS_SORT_CHOICES;

        setParameters(numChoices, AbstractGame.BONUS_TIME_LONG, false, listen, false);

        ascending = BaseActivity.getRandomBoolean();
        rightChoices = new ArrayList<>();
        music = new MusicData[numChoices];
        // i advances only when a draw is kept, so the loop keeps drawing until every slot holds a
        // song with a non-empty title and a positive year; rightChoices receives 0, 1, 2 and so on
        // in slot order.
        for(int i = 0; i< numChoices;)
        {
            MusicData nextMusic = motor.getRandomMusic();
            if(TextUtils.isStringNotNullNorEmpty(nextMusic.TITLE) && nextMusic.year>0)
            {
                boolean duplicate = false;
                for(int j=0;j<i;j++)
                {
                    // A draw whose title matches any earlier slot is rejected, so each title
                    // appears once in the grid.
                    if(BaseActivity.sameObject(music[j].TITLE, nextMusic.TITLE))
                    {
                        duplicate = true;
                        break;
                    }
                }
                if(!duplicate)
                {
                    rightChoices.add(i);
                    music[i++]=nextMusic;
                }
            }
        }
        // Sorts slot indices by year, swapping the operands when descending. Collections.sort is
        // stable, so equal years keep slot order: years 1990, 1985, 1990 in slots 0, 1, 2 sort
        // ascending to [1, 0, 2].
        Collections.sort(rightChoices, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                if (ascending)
                    return Integer.valueOf(music[lhs].year).compareTo(Integer.valueOf(music[rhs].year));
                else
                    return Integer.valueOf(music[rhs].year).compareTo(Integer.valueOf(music[lhs].year));
            }
        });
        return this;
    }

    @Override
    public int getDifficulty(int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist)
    {
        // All three difficulty getters return 0 here, whatever the arguments.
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
        // Finds where the picked slot stands among the picks still remaining, then removes it so
        // the next call compares against the shorter list.
        int rightIndex = rightChoices.indexOf(answer);

        rightChoices.remove(rightIndex);
        // A pick is right if it was next in order or ties in year with the new head, so equal
        // years may come in either order. With music years 1990, 1985, 1990 and list [1, 0, 2],
        // picking 2 first leaves [1, 0], and 1990 against 1985 is wrong; with [0, 2] left, picking
        // 2 leaves [0], and 1990 equals 1990, so it counts.
        if(rightIndex == 0 || music[answer].year==music[rightChoices.get(0)].year)
            return new Result(true, String.valueOf(music[answer].year), "", rightChoice, answer);
        else
            return new Result(false, String.valueOf(music[answer].year), "", rightChoice, answer);
    }

    @Override
    public Result stopTimer()
    {
        return new Result(true, rightChoice, -1);
    }
}
