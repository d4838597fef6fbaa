/*
 * Builds a true-or-false question that shows an album cover and asks whether a named song title is
 * on that album. prepareQuestion puts the shown album's track in slot 0 and the track whose title
 * is named in slot 1. For a false statement, slot 1 is drawn from the same artist when sameArtist
 * is requested, falling back to any track when none fits. The effective sameArtist choice is
 * stored on the object. A wrong answer's message names slot 1's album, telling the player where
 * the named title really belongs. All other methods read the music array, so prepareQuestion must
 * run first.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.os.Parcel;
import android.view.View;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.Collections;
import java.util.List;

public class QuestionTrueFalseAlbumTitle extends AbstractQuestion {
    /**
     * Coin-flip result; serialised after the superclass fields, so reader and writer must keep
     * that order.
     */
    protected boolean isTrue;

    public QuestionTrueFalseAlbumTitle() {

    }

    protected QuestionTrueFalseAlbumTitle(Parcel in) {
        super(in);
        isTrue = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isTrue ? 1 : 0));
    }

    @Override
    public QUESTION_TYPE getType() {
        return QUESTION_TYPE.TRUE_FALSE;
    }

    @Override
    public AbstractView getView() {

        // Same layout as the artist question: slot 0's cover above a row with the True button (id
        // 0) and the False button (id 1).
        AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

        AbstractView albumView = new AbstractView(11, "album");
        albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());

        AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
        progressElement.setDimension(ViewsBuilder.getAlbumDimension());
        progressElement.setVisibility(View.GONE);
        albumView.addElement(progressElement);

        AbstractElement albumElement = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album");
        albumElement.setContent(music[0]);
        albumElement.setImageRes(music[0].coverArt);
        albumElement.setDimension(ViewsBuilder.getAlbumDimension());
        albumView.addElement(albumElement);

        mainView.addView(albumView);

        AbstractView choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 14, "choices");
        choiceView.setFilled(true, false);
        choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);

        final AbstractElement elementTrue = new AbstractElement(AbstractElement.enumElementType.BUTTON, 0, "c_true");
        elementTrue.setOnClickAction(new AbstractElement.ClickAction() {
            @Override
            public void onClick() {
                motor.submitAction(elementTrue);
            }
        });
        elementTrue.setText(TextUtils.getResString(R.string.answer_true));
        elementTrue.setEllipsed(2);
        elementTrue.setContent(music[0]);
        elementTrue.setDimension(ViewsBuilder.getChoiceFilledDimension());
        choiceView.addElement(elementTrue);

        final AbstractElement elementFalse = new AbstractElement(AbstractElement.enumElementType.BUTTON, 1, "c_false");
        elementFalse.setOnClickAction(new AbstractElement.ClickAction() {
            @Override
            public void onClick() {
                motor.submitAction(elementFalse);
            }
        });
        elementFalse.setText(TextUtils.getResString(R.string.answer_false));
        elementFalse.setEllipsed(2);
        elementFalse.setContent(music[0]);
        elementFalse.setDimension(ViewsBuilder.getChoiceFilledDimension());
        choiceView.addElement(elementFalse);

        mainView.addView(choiceView);

        return mainView;
    }

    @Override
    public String getQuestion() {
        // Album from slot 0 and title from slot 1; the two are the same track only when the
        // statement is true.
        return TextUtils.getResString(R.string.question_true_false_album_title, music[0].ALBUM, music[1].TITLE);
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_title;
    }

    @Override
    public boolean isAvailable() {
        // Requires two albums and two titles, since a false statement pairs an album with a title
        // from another album.
        return MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 2 && MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 2;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motorInterface, int choices, int secondsTimer, boolean album, boolean listen, boolean sameArtist) {

        motor = motorInterface;
        // true and false are passed where the caller's album and sameArtist values would go, so
        // the cover always shows; the effective sameArtist is set below from what the search
        // actually finds.
        setParameters(2, secondsTimer, true, listen, false);

        isTrue = BaseActivity.getRandomBoolean();
        music = new MusicData[2];
        MusicData tmp;

        // Retries until a track has both album and title; there is no limit on attempts.
        do {
            tmp = motor.getRandomMusic();
        } while (! (TextUtils.isStringNotNullNorEmpty(tmp.ALBUM) && TextUtils.isStringNotNullNorEmpty(tmp.TITLE)));

        music[0] = tmp;

        if (! isTrue) {
            // Same-artist decoys raise difficulty by 0.5. Each dead end below (no artist name,
            // empty list, no fitting track) turns the option off, so the random draw further down
            // takes over.
            if (sameArtist) {
                if (TextUtils.isStringNotNullNorEmpty(music[0].ARTIST)) {
                    List<MusicData> list = MusicMaps.getDataFromArtist(music[0].ARTIST);

                    if (list.size() > 0) {
                        // Shuffling makes the first fitting track a random one rather than always
                        // the same.
                        Collections.shuffle(list);

                        boolean foundAnother = false;

                        for (int i = 0; i < list.size(); i++) {
                            MusicData another = list.get(i);

                            // The title must be set and differ. The same song on another album
                            // would make the false statement true.
                            if (TextUtils.isStringNotNullNorEmpty(another.TITLE) && ! BaseActivity.sameObject(music[0].ALBUM_ID, another.ALBUM_ID) && ! BaseActivity.sameObject(music[0].TITLE, another.TITLE)) {
                                music[1] = another;
                                foundAnother = true;
                                break;
                            }
                        }

                        if (! foundAnother) {
                            sameArtist = false;
                        }
                    } else {
                        sameArtist = false;
                    }
                } else {
                    sameArtist = false;
                }
            }

            // Records the effective setting only on the false branch; a true statement leaves the
            // field as it was.
            this.sameArtist = sameArtist;

            if (! this.sameArtist) {
                // Random decoy: its title is set, and both its album id and its title differ from
                // slot 0's.
                do {
                    tmp = motor.getRandomMusic();
                } while (! TextUtils.isStringNotNullNorEmpty(tmp.TITLE) || BaseActivity.sameObject(music[0].ALBUM_ID, tmp.ALBUM_ID) || BaseActivity.sameObject(music[0].TITLE, tmp.TITLE));

                music[1] = tmp;
            }
        } else {
            // A true statement names slot 0's own title.
            music[1] = music[0];
        }

        // 0 is True and 1 is False, matching the button ids.
        rightChoice = isTrue ? 0 : 1;

        return this;
    }

    @Override
    public int getDifficulty(int choices, int secondsTimer, boolean album, boolean listen, boolean sameArtist) {
        // Base 2, plus the timer share, plus 0.5 each for no listening and for sameArtist: with a
        // share of 0.5, no listening and sameArtist, the total is 3.5, which rounds to 4, the
        // maximum.
        float difficulty = 2;
        difficulty += calculateDiffFromTime(secondsTimer);
        if (! listen) difficulty += .5f;
        if (sameArtist) difficulty += .5f;
        return Math.round(difficulty);
    }

    @Override
    public int getMinDifficulty() {
        return 2;
    }

    @Override
    public int getMaxDifficulty() {
        return 4;
    }

    @Override
    public Void onStart(Void... params) {

        // Plays slot 0 only when listening is on; otherwise playback is stopped, passing true.
        if (listen) {
            motor.playSample(music[0], getTime() + .1f);
        } else {
            motor.stop(true);
        }

        return null;
    }

    @Override
    public Result submitAnswer(int answer) {

        if (answer == rightChoice) {
            return new Result(true, "", rightChoice, answer);
        } else {
            // A wrong answer to a false statement names slot 1's album, where the named title
            // comes from; a wrong answer to a true statement gets an empty message.
            return new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_album) + music[1].ALBUM, rightChoice, answer);
        }

    }

    @Override
    public Result stopTimer() {
        // Timeout scores as wrong with answer -1, which no button id uses, and gives the same
        // message.
        return new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_album) + music[1].ALBUM, rightChoice, -1);
    }
}
