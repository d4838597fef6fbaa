/*
 * Builds a bonus multiple-answer question that shows a grid of track-title buttons and asks for
 * the titles on one album, or those not on it. prepareQuestion must run first. It fills the
 * inherited music array with tracks of distinct titles, tallies album names and takes the most
 * frequent name as the subject. It then records the qualifying indices in rightChoices. getView
 * and getQuestion read that state to draw buttons and the prompt, and submitAnswer checks a tapped
 * index against rightChoices.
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

public class QuestionMultipleTitleFromAlbum extends AbstractQuestion {

    /**
     * Selects both the prompt and the rule for right choices: true asks for titles on album, false
     * asks for titles elsewhere.
     */
    protected boolean positive;
    /**
     * Subject album name, set in prepareQuestion to the name seen most often among the drawn
     * tracks.
     */
    protected String album;

    public QuestionMultipleTitleFromAlbum() {
        super();
    }

    /**
     * Reads the fields in the order writeToParcel writes them, after the superclass part; the two
     * methods must change together.
     */
    protected QuestionMultipleTitleFromAlbum(Parcel in) {
        super(in);
        positive = in.readByte() != 0;
        album = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (positive ? 1 : 0));
        dest.writeString(album);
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
        // Indexes music for every i below numChoices, so prepareQuestion must have filled the
        // array before the view is built.
        for (int i = 0; i < numChoices; i++) {
            final AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
            element.setOnClickAction(new AbstractElement.ClickAction() {
                @Override
                public void onClick() {
                    // The element is final so the handler can hand this exact button, holding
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
        return positive ? TextUtils.getResString(R.string.question_multiple_title_album_positive,
                album) : TextUtils.getResString(R.string.question_multiple_title_album_negative, album);
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_album;
    }

    @Override
    public boolean isAvailable() {
        // prepareQuestion draws until its array holds that many distinct titles, and it needs at
        // least two albums for the question to have both kinds of answers.
        return MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 15
                && MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 2;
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
        // both title and album set and whose title text is not already stored.
        while (i < music.length) {
            final MusicData data = motor.getRandomMusic();
            if (TextUtils.isStringNotNullNorEmpty(data.TITLE) && TextUtils.isStringNotNullNorEmpty(data.ALBUM)) {
                boolean inserted = false;
                for (int j = 0; j < i; j++) {
                    // Duplicates are detected by title text, so two tracks sharing a title never
                    // both appear, even if they come from different albums.
                    if (BaseActivity.sameObject(music[j].TITLE, data.TITLE)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    music[i++] = data;

                    // Tallies are keyed by album name, so same-named albums from different artists
                    // share one count. Only accepted tracks are counted, so the counts add up to
                    // music.length.
                    final Integer counter = counters.get(data.ALBUM);
                    if (counter == null) {
                        counters.put(data.ALBUM, 1);
                    } else {
                        counters.put(data.ALBUM, counter + 1);
                    }
                }
            }
        }

        // the album appearing most often among the picked titles
        int max = 0;
        // The strict > keeps the first key reached among tied albums, so a tie is settled by
        // HashMap iteration order. Since max starts at 0 and every count is at least 1, album is
        // always set once any track is stored.
        final Set<String> counterSet = counters.keySet();
        for (final String counterKey : counterSet) {
            final int counter = counters.get(counterKey);
            if (counter > max) {
                max = counter;
                album = counterKey;
            }
        }

        // There is no break, so rightChoice ends as the last index on the album; matches at 1 and
        // 9 give 9. It remains such an index even when positive is false.
        for (int k = 0; k < music.length; k++) {
            if (BaseActivity.sameObject(music[k].ALBUM, album)) {
                rightChoice = k;
            }
        }

        positive = BaseActivity.getRandomBoolean();
        rightChoices = new ArrayList<Integer>();
        // When positive is true the album's indices are kept, otherwise the rest: with 15 titles
        // of which 3 are on the album, that gives 3 or 12 right choices.
        for (int k = 0; k < music.length; k++) {
            if (positive == BaseActivity.sameObject(music[k].ALBUM, album)) {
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
        // Any index in rightChoices counts as correct, and rightChoice goes into the Result as the
        // reference index.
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
