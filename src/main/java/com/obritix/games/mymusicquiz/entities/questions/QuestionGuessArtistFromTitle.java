/*
 * Builds a multiple-choice question that names a song title and asks for its artist, with no cover
 * image. prepareQuestion sets the parameters with the cover forced off and stores the motor. It
 * then fills music with the right track at random index rightChoice among tracks by different
 * artists. getView, getQuestion, submitAnswer and stopTimer depend on those fields, so they need a
 * prepared question. Button clicks go back through motor.submitAction.
 */
package com.obritix.games.mymusicquiz.entities.questions;

import android.os.Parcel;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.ArrayList;

/**
 * <p>Domanda in cui è dato il titolo della canzone e bisogna
 * indovinare il suo artista.</p>
 *
 */
public class QuestionGuessArtistFromTitle extends AbstractQuestion {

    public QuestionGuessArtistFromTitle() {
        super();
    }
    
    protected QuestionGuessArtistFromTitle(Parcel in) {
        super(in);
    }

    @Override
    public QUESTION_TYPE getType() {
        return QUESTION_TYPE.GUESS;
    }

    @Override
    public AbstractView getView() {
        // There is no cover block here, so the choice container takes id 13 directly under the
        // root.
        AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

        // Bottoni risposta
        AbstractView choiceView;
        // Counts above three become a table: 4 is 2x2, 6 is 3x2 and 8 is 4x2. Since the cover is
        // always off, no cap to 4 applies.
        if (numChoices > 3) {
            choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 13, "choices");
            if (numChoices == 4)
                choiceView.setTableDisposition(2, 2);
            else if (numChoices == 6)
                choiceView.setTableDisposition(3, 2);
            else if (numChoices == 8)
                choiceView.setTableDisposition(4, 2);
        }
        else {
            choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 13, "choices");
        }
        choiceView.setFilled(true, false);
        choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
        for (int i=0; i<numChoices; i++) {
            // Button i shows the artist of music[i], so a click identifies the chosen track by
            // position.
            AbstractElement element = new AbstractElement(AbstractElement.enumElementType.BUTTON, i, "c" + i);
            element.setOnClickAction(new AbstractElement.ClickAction() {
                @Override
                public void onClick() {
                    motor.submitAction(element);
                }
            });
            element.setText(music[i].ARTIST);
            element.setEllipsed(2);
            element.setContent(music[i]);
            element.setDimension(ViewsBuilder.getChoiceFilledDimension());
            element.setMargins(ViewsBuilder.getChoiceMargin());
            choiceView.addElement(element);
        }
        mainView.addView(choiceView);
        
        return mainView;
    }

    @Override
    public String getQuestion() {
        boolean b = BaseActivity.getRandomBoolean();
        // The title inserted is the right track's, chosen between two random phrasings.
        return super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_guess_artist_from_title_1 : R.string.question_guess_artist_from_title_2, getRightMusicData().TITLE));
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_title;
    }

    @Override
    public boolean isAvailable() {
        // Both the artist and the title counts must reach four.
        return MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.TITLE) >= 4;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
        this.motor = motor;
        // The title count also limits choices, though only the right track's title is shown.
        numChoices = getMaxChoices(numChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.ARTIST), MusicMaps.getSize(MusicMaps.KEYS.TITLE)));
        // false is always passed for the cover flag, so hasAlbumImage has no effect on this
        // question.
        setParameters(numChoices, time, false, listen, false);
        ArrayList<MusicData> musicList = new ArrayList<>();
        // Musica giusta
        MusicData rightData;
        // The right track needs both an artist for the answer and a title for the prompt.
        do {
            rightData = motor.getRandomMusic();
        } while (!TextUtils.isStringNotNullNorEmpty(rightData.ARTIST) || !TextUtils.isStringNotNullNorEmpty(rightData.TITLE));
        // Musiche sbagliate
        int i = 0;
        while (i < numChoices-1) {
            MusicData d = motor.getRandomMusic();
            // Controllo se nulla
            if (TextUtils.isStringNotNullNorEmpty(d.ARTIST) && !BaseActivity.sameObject(d.ARTIST, rightData.ARTIST)) {
                boolean found = false;
                // Controllo se già presa
                for (int j=0; j<i; j++) {
                    if (BaseActivity.sameObject(musicList.get(j).ARTIST, d.ARTIST)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    musicList.add(d);
                    i++;
                }
            }
        }
        // Ordine casuale
        rightChoice = BaseActivity.getRandomCount(numChoices);
        // After insertion, music holds numChoices tracks with the right one at rightChoice.
        musicList.add(rightChoice, rightData);
        music = musicList.toArray(new MusicData[musicList.size()]);
        return this;
    }
    
    @Override
    public int getDifficulty(int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
        // Choice difficulty starts from 0.5, and only missing listening adds more. A choice part
        // of 1.0 and a time part of 1.0 without listening give 2.5, which becomes 3.
        float diff = 0;
        // Difficoltà dovuta ad Artista
        diff += calculateDiffFromChoices(numChoices, 0.5f);
        // Difficoltà dovuta al tempo
        diff += calculateDiffFromTime(time);
        // Difficoltà dovuta all'ascolto
        if (!listen)
            diff += 0.5f;
        return Math.round(diff);
    }
    
    @Override
    public int getMinDifficulty() {
        return 0;
    }

    @Override
    public int getMaxDifficulty() {
        return 4;
    }
    
    @Override
    public Result submitAnswer(int answer) {
        // The message is empty on success; otherwise it names the right artist.
        if (answer == rightChoice)
            return new Result(true, "", rightChoice, answer);
        else
            return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].ARTIST), rightChoice, answer);
    }
    
    @Override
    public Result stopTimer() {
        // An expired timer produces a wrong result with answer -1.
        return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].ARTIST), rightChoice, -1);
    }
    
}
