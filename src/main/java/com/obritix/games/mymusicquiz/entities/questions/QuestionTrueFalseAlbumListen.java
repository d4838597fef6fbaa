/*
 * Builds a true-or-false question that plays a track and asks whether it comes from a named album.
 * prepareQuestion puts the played track in slot 0. For a false statement, slot 1 gets a track from
 * another album, and that track's album name fills the question text. Listening is forced on
 * whatever the caller asked, and the cover is drawn only when albumImage is set. getView,
 * getQuestion, onStart and the answer methods read the music array, so prepareQuestion must run
 * first.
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

public class QuestionTrueFalseAlbumListen extends AbstractQuestion {
    /**
     * Outcome of the coin flip in prepareQuestion; written to the Parcel after the superclass
     * fields and read back in that same order.
     */
    protected boolean isTrue;

    public QuestionTrueFalseAlbumListen() {

    }

    protected QuestionTrueFalseAlbumListen(Parcel in) {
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

        AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

        // albumImage is inherited state; when it is off the root holds only the choices row and
        // the player must judge by ear alone.
        if (albumImage) {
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
        }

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
        // Both buttons carry the played track as content; ids 0 and 1 match the two values
        // rightChoice can take.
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
        // Names the album of slot 1: the played track's own album when true, another track's album
        // when false.
        return TextUtils.getResString(R.string.question_true_false_album_listen, music[1].ALBUM);
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_listen;
    }

    @Override
    public boolean isAvailable() {
        // Only the album count is checked, since a false statement just needs a track from a
        // second album.
        return MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 2;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motorInterface, int choices, int secondsTimer, boolean album, boolean listen, boolean sameArtist) {

        motor = motorInterface;
        // Listening is passed as true because the sound is the only clue; the album flag is kept,
        // while choices and sameArtist become 2 and false.
        setParameters(2, secondsTimer, album, true, false);

        isTrue = BaseActivity.getRandomBoolean();
        music = new MusicData[2];
        MusicData tmp;

        // Retries random tracks until one has an album name, with no cap on attempts.
        do {
            tmp = motor.getRandomMusic();
        } while (! TextUtils.isStringNotNullNorEmpty(tmp.ALBUM));

        music[0] = tmp;

        if (! isTrue) {
            // The decoy must have an album name and an album id different from the played track's.
            do {
                tmp = motor.getRandomMusic();
            } while (! TextUtils.isStringNotNullNorEmpty(tmp.ALBUM) || BaseActivity.sameObject(music[0].ALBUM_ID, tmp.ALBUM_ID));

            music[1] = tmp;
        } else {
            music[1] = music[0];
        }

        // 0 means True and 1 means False, matching the button ids.
        rightChoice = isTrue ? 0 : 1;

        return this;
    }

    @Override
    public int getDifficulty(int choices, int secondsTimer, boolean album, boolean listen, boolean sameArtist) {
        // Base 2, plus the timer's share, plus 1 when no cover is shown: no cover and a share of
        // 0.6 give 3.6, which rounds to 4, the reported maximum.
        float difficulty = 2;
        difficulty += calculateDiffFromTime(secondsTimer);
        if (! album) difficulty += 1;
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

        // Plays slot 0 unconditionally, unlike the artist and title questions, which stop playback
        // when listening is off.
        motor.playSample(music[0], getTime() + .1f);

        return null;
    }

    @Override
    public Result submitAnswer(int answer) {

        if (answer == rightChoice) {
            return new Result(true, "", rightChoice, answer);
        } else {
            // A wrong answer to a false statement is corrected with the played track's real album
            // from slot 0; otherwise the message is empty.
            return new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_album) + music[0].ALBUM, rightChoice, answer);
        }

    }

    @Override
    public Result stopTimer() {
        // Timeout is scored as wrong with answer -1, which no button uses, and reuses the same
        // correction.
        return new Result(false, isTrue ? "" : TextUtils.getResString(R.string.result_album) + music[0].ALBUM, rightChoice, -1);
    }
}
