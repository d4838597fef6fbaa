/*
 * Builds a bonus multiple-answer question that shows a grid of track-title buttons and asks for
 * the titles by one artist, or those by others. prepareQuestion must run first. It fills the
 * inherited music array with tracks of distinct titles, tallies artists and takes the most
 * frequent as the subject. It then records the qualifying indices in rightChoices. getView and
 * getQuestion then read that state to draw buttons and the prompt, and submitAnswer checks a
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
import java.util.HashMap;
import java.util.Set;

public class QuestionMultipleTitleFromArtist extends AbstractQuestion {

    /**
     * Selects both the prompt and the rule for right choices: true asks for titles by artist,
     * false asks for titles by anyone else.
     */
    protected boolean positive;
    /**
     * Subject artist, set in prepareQuestion to the most frequent artist among the drawn tracks.
     */
    protected String artist;

    public QuestionMultipleTitleFromArtist() {
        super();
    }

    /**
     * Reads the fields in the order writeToParcel writes them, after the superclass part; changing
     * one side alone would misread every later value.
     */
    protected QuestionMultipleTitleFromArtist(Parcel in) {
        super(in);
        positive = in.readByte() != 0;
        artist = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (positive ? 1 : 0));
        dest.writeString(artist);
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
        // The 5-by-3 table has 15 cells, the same figure isAvailable demands in titles.
        choiceView.setTableDisposition(5, 3);
        choiceView.setFilled(true, false);
        choiceView.setRowPadding(ViewsBuilder.getRowPadding());
        // Reads music[i] for every i below numChoices, so it relies on prepareQuestion having
        // filled the array.
        for (int i = 0; i < numChoices; i++) {
            final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
            element.setOnClickAction(new AbstractElement.ClickAction() {
                @Override
                public void onClick() {
                    // The element is final so the handler can pass this exact button, holding
                    // music[i] as content, back to the motor.
                    motor.submitAction(element);
                }
            });
            element.setText(music[i].TITLE);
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
        return positive ? TextUtils.getResString(R.string.question_multiple_title_artist_positive,
                artist) : TextUtils.getResString(R.string.question_multiple_title_artist_negative, artist);
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_artist;
    }

    @Override
    public boolean isAvailable() {
        // prepareQuestion draws until its array holds that many distinct titles, and it needs at
        // least two artists for both kinds of answers to exist.
        return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 15
                && MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 2;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImg, boolean listen, boolean sameArtist) {
        this.motor = motor;
        // Ignores the passed numChoices, time, hasAlbumImg and sameArtist and uses the fixed bonus
        // count and short time; only listen is passed through.
        setParameters(AbstractGame.BONUS_MULTIPLE_CHOICES, AbstractGame.BONUS_TIME_SHORT, false, listen, false);
        final HashMap<String, Integer> counters = new HashMap<String, Integer>();
        music = new MusicData[AbstractGame.BONUS_MULTIPLE_CHOICES];
        int i = 0;
        // The loop has no other exit: it keeps drawing until every slot holds a track that has
        // both title and artist set and whose title text is not already stored.
        while (i < music.length) {
            final MusicData data = motor.getRandomMusic();
            if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && TextUtils.isStringNotNullNorEmpty(data.ARTIST)) {
                boolean inserted = false;
                for (int j = 0; j < i; j++) {
                    // Duplicates are detected by title text, so a title shared by two artists is
                    // stored only for the first track drawn.
                    if (BaseActivity.sameObject(music[j].TITLE, data.TITLE)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    music[i++] = data;

                    // Only accepted tracks are tallied, so the counts over all artists add up to
                    // music.length.
                    final Integer counter = counters.get(data.ARTIST);
                    if (counter == null) {
                        counters.put(data.ARTIST, 1);
                    } else {
                        counters.put(data.ARTIST, counter + 1);
                    }
                }
            }
        }

        // the artist appearing most often among the picked titles
        int max = 0;
        // The strict > keeps the first key reached among tied artists, so with A=4 and B=4 the
        // choice follows HashMap iteration order. Because max starts at 0 and every count is at
        // least 1, artist is always set.
        final Set<String> counterSet = counters.keySet();
        for (final String counterKey : counterSet) {
            final int counter = counters.get(counterKey);
            if (counter > max) {
                max = counter;
                artist = counterKey;
            }
        }

        // There is no break, so rightChoice ends as the last index by the artist; matches at 0 and
        // 5 give 5. It remains such an index even when positive is false.
        for (int k = 0; k < music.length; k++) {
            if (BaseActivity.sameObject(music[k].ARTIST, artist)) {
                rightChoice = k;
            }
        }

        positive = BaseActivity.getRandomBoolean();
        rightChoices = new ArrayList<Integer>();
        // When positive is true the artist's indices are kept, otherwise the rest: with 15 titles
        // of which 5 are by the artist, that gives 5 or 10 right choices.
        for (int k = 0; k < music.length; k++) {
            if (positive == BaseActivity.sameObject(music[k].ARTIST, artist)) {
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
