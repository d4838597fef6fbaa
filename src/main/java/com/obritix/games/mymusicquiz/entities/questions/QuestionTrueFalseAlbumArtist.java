/*
 * Builds a true-or-false question that shows one album cover and asks whether a named artist made
 * it. prepareQuestion flips a coin into isTrue and fills a two-slot music array: slot 0 is the
 * shown album's track and slot 1 supplies the artist named in the text. It also sets rightChoice
 * to the matching button index. getView, getQuestion, onStart and the answer methods all read that
 * array afterwards, so prepareQuestion must run before any of them.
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

public class QuestionTrueFalseAlbumArtist extends AbstractQuestion {
    /**
     * Coin-flip result from prepareQuestion; when true, slot 1 is slot 0, so the named artist is
     * the album's own, and it also decides whether a wrong answer gets a correction message.
     */
    protected boolean isTrue;

    public QuestionTrueFalseAlbumArtist() {

    }

    /**
     * Reads isTrue after the superclass fields, the same order writeToParcel writes them; swapping
     * the two steps would misread the stream.
     */
    protected QuestionTrueFalseAlbumArtist(Parcel in) {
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

        // Layout tree: a vertical root holding the album block, then a horizontal row of the True
        // and False buttons, each carrying music[0] as content.
        AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

        AbstractView albumView = new AbstractView(11, "album");
        albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());

        AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
        progressElement.setDimension(ViewsBuilder.getAlbumDimension());
        // The progress bar starts hidden, so only the cover image shows unless other code makes it
        // visible.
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
                // Passes the element itself to the motor rather than an index; its id 0 is the
                // value rightChoice holds when the statement is true.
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
        elementFalse.setSingleLine(true);
        elementFalse.setEllipsed(2);
        elementFalse.setContent(music[0]);
        elementFalse.setDimension(ViewsBuilder.getChoiceFilledDimension());
        choiceView.addElement(elementFalse);

        mainView.addView(choiceView);

        return mainView;
    }

    @Override
    public String getQuestion() {
        // Album comes from slot 0 and artist from slot 1; with isTrue both are the same track,
        // otherwise the artist belongs to a track on another album by someone else.
        return TextUtils.getResString(R.string.question_true_false_album_artist, music[0].ALBUM, music[1].ARTIST);
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_artist;
    }

    @Override
    public boolean isAvailable() {
        // Needs at least two albums and two artists in MusicMaps, because a false statement pairs
        // an album with an artist other than its own.
        return MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 2 && MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 2;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motorInterface, int choices, int secondsTimer, boolean album, boolean listen, boolean sameArtist) {

        motor = motorInterface;
        // The caller's choices, album and sameArtist arguments are not used: 2, true and false go
        // in their places, so only the timer and listen settings come through.
        setParameters(2, secondsTimer, true, listen, false);

        isTrue = BaseActivity.getRandomBoolean();
        music = new MusicData[2];
        MusicData tmp;

        // Draws random tracks until one has both album and artist set; nothing bounds the number
        // of tries.
        do {
            tmp = motor.getRandomMusic();
        } while (! (TextUtils.isStringNotNullNorEmpty(tmp.ALBUM) && TextUtils.isStringNotNullNorEmpty(tmp.ARTIST)));

        music[0] = tmp;

        if (! isTrue) {
            // The second track must have album and artist set and differ from the first in both
            // album id and artist; a different album alone could still be by the same artist and
            // make the statement true.
            do {
                tmp = motor.getRandomMusic();
            } while (! (TextUtils.isStringNotNullNorEmpty(tmp.ALBUM) && TextUtils.isStringNotNullNorEmpty(tmp.ARTIST)) ||
                    BaseActivity.sameObject(music[0].ALBUM_ID, tmp.ALBUM_ID) || BaseActivity.sameObject(music[0].ARTIST, tmp.ARTIST));

            music[1] = tmp;
        } else {
            // A true statement reuses the same track, so the named artist is the album's own.
            music[1] = music[0];
        }

        // 0 is the True button id and 1 the False button id, so a true statement expects True.
        rightChoice = isTrue ? 0 : 1;

        return this;
    }

    @Override
    public int getDifficulty(int choices, int secondsTimer, boolean album, boolean listen, boolean sameArtist) {
        // Base of 1 plus the timer's share, rounded: a share of 0.5 gives 1.5, which rounds to 2,
        // the value getMaxDifficulty reports.
        float difficulty = 1;
        difficulty += calculateDiffFromTime(secondsTimer);
        return Math.round(difficulty);
    }

    @Override
    public int getMinDifficulty() {
        return 1;
    }

    @Override
    public int getMaxDifficulty() {
        return 2;
    }

    @Override
    public Void onStart(Void... params) {

        if (listen) {
            // With listening on, plays a sample of the shown album's track; otherwise playback is
            // stopped, passing true.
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
            // A wrong answer to a false statement gets a correction naming the album's real artist
            // from slot 0; a wrong answer to a true statement gets an empty message.
            return new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_artist) + music[0].ARTIST, rightChoice, answer);
        }

    }

    @Override
    public Result stopTimer() {
        // Timeout counts as wrong with answer -1, which matches no button id, and gives the same
        // correction as a wrong answer.
        return new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_artist) + music[0].ARTIST, rightChoice, -1);
    }
}
