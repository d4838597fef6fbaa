/*
 * Builds a bonus multiple-answer question that shows album buttons and asks for the albums
 * released before, or from, a reference year onward. prepareQuestion fills the inherited music
 * array with distinct dated albums and picks one at random as the reference, taking its year as
 * the threshold. It then flips a coin between before and after and lists the qualifying indices in
 * rightChoices. getView and getQuestion read this state afterwards, and submitAnswer checks a
 * tapped index against rightChoices.
 */
package com.obritix.games.mymusicquiz.entities.questions.bonus;

import android.os.Parcel;
import android.view.ViewGroup.LayoutParams;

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

public class QuestionMultipleAlbumFromYear extends AbstractQuestion {

    /**
     * true asks for albums strictly older than year; false asks for albums from that year or
     * later.
     */
    protected boolean before;
    /**
     * Release year of the reference album at rightChoice, shown in the prompt.
     */
    protected int year;

    public QuestionMultipleAlbumFromYear() {
        super();
    }

    /**
     * Reads the fields in the order writeToParcel writes them, after the superclass part: the flag
     * as one byte, then the year as an int.
     */
    protected QuestionMultipleAlbumFromYear(Parcel in) {
        super(in);
        before = in.readByte() != 0;
        year = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (before ? 1 : 0));
        dest.writeInt(year);
    }

    @Override
    public boolean isBonus() {
        return true;
    }

    @Override
    public QUESTION_TYPE getType() {
        return QUESTION_TYPE.MULTIPLE;
    }

    @Override
    public AbstractView getView() {
        final AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");
        mainView.setDimension(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        final AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 16, "choices");
        choiceView.setTableDisposition(5, 3);
        choiceView.setFilled(true, false);
        choiceView.setRowPadding(ViewsBuilder.getRowPadding());
        // Reads music[i] for every i below numChoices, so it relies on prepareQuestion having run
        // first.
        for (int i = 0; i < numChoices; i++) {
            final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
            element.setOnClickAction(new AbstractElement.ClickAction() {
                @Override
                public void onClick() {
                    motor.submitAction(element);
                }
            });
            element.setText(music[i].ALBUM);
            element.setTextSize(TextUtils.getTextDimension(R.dimen.text_small));
            element.setEllipsed(2);
            element.setContent(music[i]);
            element.setDimension(ViewsBuilder.getChoiceLittleFilledDimension());
            element.setMargins(ViewsBuilder.getChoiceMargin());

            choiceView.addElement(element);
        }
        mainView.addView(choiceView);

        return mainView;
    }

    @Override
    public String getQuestion() {
        return before ? TextUtils.getResString(R.string.question_multiple_album_year_before, year)
                : TextUtils.getResString(R.string.question_multiple_album_year_after, year);
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_year;
    }

    @Override
    public boolean isAvailable() {
        // prepareQuestion draws until it holds 15 distinct albums with a positive year, so there
        // must be that many.
        return MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 15
                && MusicMaps.getSize(MusicMaps.KEYS.YEAR) >= 2 && MusicMaps.getDatedCount(MusicMaps.KEYS.ALBUM) >= 15;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImg, boolean listen, boolean sameArtist) {
        this.motor = motor;
        // Uses the long bonus time and the fixed bonus choice count, ignoring the passed
        // numChoices, time, hasAlbumImg and sameArtist; only listen is passed through.
        setParameters(AbstractGame.BONUS_MULTIPLE_CHOICES, AbstractGame.BONUS_TIME_LONG, false, listen, false);
        this.music = new MusicData[AbstractGame.BONUS_MULTIPLE_CHOICES];
        int i = 0;
        // The loop has no other exit: it draws until every slot is filled.
        while (i < this.music.length) {
            final MusicData data = motor.getRandomMusic();
            // Only albums that have a name and a positive year are kept, so every stored year can
            // be compared. Repeats are rejected by album id.
            if (TextUtils.isStringNotNullNorEmpty(data.ALBUM) && data.year > 0) {
                boolean inserted = false;
                for (int j = 0; j < i; j++) {
                    if (BaseActivity.sameObject(this.music[j].ALBUM_ID, data.ALBUM_ID)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    this.music[i++] = data;
                }
            }
        }

        // The reference album is chosen at random, and its own year becomes the threshold for
        // every comparison below.
        rightChoice = BaseActivity.getRandomCount(AbstractGame.BONUS_MULTIPLE_CHOICES);
        year = this.music[rightChoice].year;

        before = BaseActivity.getRandomBoolean();
        rightChoices = new ArrayList<Integer>();
        for (int k = 0; k < this.music.length; k++) {
            // The comparison is strict. With year 1990, an album from 1985 is right for before,
            // while albums from 1990 and 1995, the reference one included, are right for after. If
            // the reference album is the oldest one drawn, before mode leaves rightChoices empty.
            if (before == this.music[k].year < year) {
                rightChoices.add(k);
            }
        }

        return this;
    }

    @Override
    public int getDifficulty(int numChoices, int time, boolean hasAlbumImg, boolean listen, boolean sameArtist) {
        return 0;
    }

    @Override
    public int getMinDifficulty() {
        return 0;
    }

    @Override
    public int getMaxDifficulty() {
        return 0;
    }

    @Override
    public Result submitAnswer(int n) {
        // Any index in rightChoices counts as correct, and rightChoice is reported as the
        // reference index either way.
        if (rightChoices.contains(n)) {
            return new Result(true, rightChoice, n);
        } else {
            return new Result(false, rightChoice, n);
        }
    }

    @Override
    public Result stopTimer() {
        // On timeout the Result is built as true, with -1 in place of a chosen index.
        return new Result(true, rightChoice, -1);
    }

}
