/*
 * Builds a multiple-choice question in which music is played and the player picks its artist from
 * buttons, optionally with the cover shown. prepareQuestion must be called before anything else.
 * It stores the motor and sets the parameters with listening always on. It then fills music with
 * the right track at a random index rightChoice among tracks by other artists. The view, question
 * text and results all read those two fields, and each button passes its element to
 * motor.submitAction.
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

import java.util.ArrayList;

/**
 * <p>Domanda in cui viene fatto ascoltare della musica e bisogna
 * indovinare l'artista.</p>
 *
 */
public class QuestionGuessArtistFromListen extends AbstractQuestion {

    public QuestionGuessArtistFromListen() {
        super();
    }
    
    protected QuestionGuessArtistFromListen(Parcel in) {
        super(in);
    }

    @Override
    public QUESTION_TYPE getType() {
        return QUESTION_TYPE.GUESS;
    }

    @Override
    public AbstractView getView() {
        // The cover block, when present, is added before the choice block so it appears above the
        // buttons.
        AbstractView mainView = new AbstractView(AbstractView.enumDisposition.LINEAR_VERTICAL, 10, "main");

        // Immagine
        if (albumImage) {
            AbstractView albumView = new AbstractView(11, "album");
            albumView.setMargins(0, 0, 0, ViewsBuilder.getAlbumViewMargin());
            AbstractElement progressElement = new AbstractElement(AbstractElement.enumElementType.PROGRESSBAR, 12, "progress");
            progressElement.setDimension(ViewsBuilder.getAlbumDimension());
            progressElement.setVisibility(View.GONE);
            albumView.addElement(progressElement);
            AbstractElement albumElement = new AbstractElement(AbstractElement.enumElementType.IMAGE, 13, "album");
            albumElement.setContent(music[rightChoice]);
            // The cover is the right track's, so showing it gives a hint, which the difficulty
            // score reflects.
            albumElement.setImageRes(music[rightChoice].coverArt);
            albumElement.setDimension(ViewsBuilder.getAlbumDimension());
            albumView.addElement(albumElement);
            mainView.addView(albumView);
        }
        
        // Bottoni risposta
        AbstractView choiceView;
        // Grids are used for more than three choices: 4 maps to 2x2, 6 to 3x2 and 8 to 4x2. With a
        // cover the count never exceeds 4.
        if (numChoices > 3) {
            choiceView = new AbstractView(AbstractView.enumDisposition.TABLE, 14, "choices");
            if (numChoices == 4)
                choiceView.setTableDisposition(2, 2);
            else if (numChoices == 6)
                choiceView.setTableDisposition(3, 2);
            else if (numChoices == 8)
                choiceView.setTableDisposition(4, 2);
        }
        else {
            choiceView = new AbstractView(AbstractView.enumDisposition.LINEAR_HORIZONTAL, 14, "choices");
        }
        choiceView.setFilled(true, false);
        choiceView.setMargins(0, ViewsBuilder.getChoiceViewMargin(), 0, 0);
        for (int i=0; i<numChoices; i++) {
            // Element id i matches the track's index in music, and the click sends the element
            // itself to the motor.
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
        // One of two fixed phrasings is chosen at random. Unlike the title and album variants, it
        // inserts no track detail, because the track is heard rather than read.
        return super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_guess_artist_from_listen_1 : R.string.question_guess_artist_from_listen_2));
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_listen;
    }

    @Override
    public boolean isAvailable() {
        // Only the artist count matters here, since no album or title is shown.
        return MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 4;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
        this.motor = motor;
        // The listen argument is ignored: true is always passed to setParameters, because hearing
        // the track is the whole question.
        numChoices = getMaxChoices(numChoices, MusicMaps.getSize(MusicMaps.KEYS.ARTIST));
        if (hasAlbumImage && numChoices > 4)
            numChoices = 4;
        setParameters(numChoices, time, hasAlbumImage, true, false);
        ArrayList<MusicData> musicList = new ArrayList<>();
        // Musica giusta
        MusicData rightData;
        // The right track only needs a non-empty artist. Album and title may be missing.
        do {
            rightData = motor.getRandomMusic();
        } while (!TextUtils.isStringNotNullNorEmpty(rightData.ARTIST));
        // Musiche sbagliate
        int i = 0;
        // Gathers numChoices-1 tracks whose artists are non-empty, differ from the right artist
        // and are not already in musicList. The inner scan compares only against the first i
        // entries, which are exactly those added so far.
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
        // The right track is inserted at rightChoice, pushing later wrong tracks one place up, and
        // the list is then frozen into the music array.
        musicList.add(rightChoice, rightData);
        music = musicList.toArray(new MusicData[musicList.size()]);
        return this;
    }
    
    @Override
    public int getDifficulty(int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
        // The choice part starts from 1.5 instead of 0, and there is no listening term. With a
        // choice part of 1.5 and a time part of 0.5, omitting the cover gives 2.5, which rounds to
        // 3.
        float diff = 0;
        // Difficoltà dovuta ad Artista
        diff += calculateDiffFromChoices(numChoices, 1.5f);
        // Difficoltà dovuta al tempo
        diff += calculateDiffFromTime(time);
        // Difficoltà dovuta alla copertina
        if (!hasAlbumImage)
            diff += 0.5f;
        return Math.round(diff);
    }
    
    @Override
    public int getMinDifficulty() {
        // The minimum is 1, not 0, in line with the 1.5 offset used above.
        return 1;
    }

    @Override
    public int getMaxDifficulty() {
        return 5;
    }
    
    @Override
    public Result submitAnswer(int answer) {
        // A wrong answer reports the right artist passed through TextUtils.getMaxString after the
        // result_was text.
        if (answer == rightChoice)
            return new Result(true, "", rightChoice, answer);
        else
            return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].ARTIST), rightChoice, answer);
    }
    
    @Override
    public Result stopTimer() {
        // A timeout is scored as a wrong answer with index -1.
        return new Result(false, TextUtils.getResString(R.string.result_was) + TextUtils.getMaxString(music[rightChoice].ARTIST), rightChoice, -1);
    }
    
}
