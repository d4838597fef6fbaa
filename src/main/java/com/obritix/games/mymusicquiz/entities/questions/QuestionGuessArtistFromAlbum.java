/*
 * Builds a multiple-choice question that shows an album title and asks which artist made it,
 * optionally with the album cover. prepareQuestion must run first. It stores the motor and fixes
 * the choice count. It then fills music with one right track and numChoices-1 tracks by other
 * artists, and records the right track's index in rightChoice. getView, getQuestion, submitAnswer
 * and stopTimer all read music and rightChoice afterwards, and each answer button reports back
 * through motor.submitAction. getDifficulty scores a set of settings from its arguments alone.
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
 * <p>Domanda in cui è dato il titolo dell'album e bisogna indovinare
 * l'artista.</p>
 *
 */
public class QuestionGuessArtistFromAlbum extends AbstractQuestion {

    public QuestionGuessArtistFromAlbum() {
        super();
    }
    
    protected QuestionGuessArtistFromAlbum(Parcel in) {
        super(in);
    }

    @Override
    public QUESTION_TYPE getType() {
        return QUESTION_TYPE.GUESS;
    }

    @Override
    public AbstractView getView() {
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
            albumElement.setImageRes(music[rightChoice].coverArt);
            albumElement.setDimension(ViewsBuilder.getAlbumDimension());
            albumView.addElement(albumElement);
            mainView.addView(albumView);
        }
        
        // Bottoni risposta
        AbstractView choiceView;
        // More than three choices use a grid: 4 gives 2x2, 6 gives 3x2 and 8 gives 4x2. Other
        // counts above three get a table with no disposition set. Three or fewer sit in one row.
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
            // The button id and the index into music are both i, so the pressed element identifies
            // the chosen track.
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
        // Picks one of two phrasings at random, fills it with the right track's album name and
        // appends it to the base question text.
        return super.getQuestion().concat(TextUtils.getResString(b ? R.string.question_guess_artist_from_album_1 : R.string.question_guess_artist_from_album_2, getRightMusicData().ALBUM));
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_album;
    }

    @Override
    public boolean isAvailable() {
        return MusicMaps.getSize(MusicMaps.KEYS.ARTIST) >= 4 && MusicMaps.getSize(MusicMaps.KEYS.ALBUM) >= 4;
    }

    @Override
    public AbstractQuestion prepareQuestion(MusicMotorInterface motor, int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
        this.motor = motor;
        // The smaller of the artist and album counts limits the choices. If a cover is shown the
        // count is cut to 4, so a value of 6 from getMaxChoices becomes 4 and only a 2x2 grid or a
        // single row can occur.
        numChoices = getMaxChoices(numChoices, Math.min(MusicMaps.getSize(MusicMaps.KEYS.ARTIST), MusicMaps.getSize(MusicMaps.KEYS.ALBUM)));
        if (hasAlbumImage && numChoices > 4)
            numChoices = 4;
        setParameters(numChoices, time, hasAlbumImage, listen, false);
        ArrayList<MusicData> musicList = new ArrayList<>();
        // Musica giusta
        MusicData rightData;
        // Draws again until the right track has both an artist and an album, since one is shown
        // and the other is the answer.
        do {
            rightData = motor.getRandomMusic();
        } while (!TextUtils.isStringNotNullNorEmpty(rightData.ARTIST) || !TextUtils.isStringNotNullNorEmpty(rightData.ALBUM));
        // Musiche sbagliate
        int i = 0;
        // Each wrong track needs a non-empty artist and album and an artist different from the
        // right one and from those already taken, so no two buttons repeat an artist. Rejected
        // draws leave i unchanged.
        while (i < numChoices-1) {
            MusicData d = motor.getRandomMusic();
            // Controllo se nulla
            if (TextUtils.isStringNotNullNorEmpty(d.ARTIST) && TextUtils.isStringNotNullNorEmpty(d.ALBUM) && !BaseActivity.sameObject(d.ARTIST, rightData.ARTIST)) {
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
        // Insertion shifts later entries up by one: with wrong tracks A, B, C and rightChoice 1,
        // music becomes A, right, B, C.
        musicList.add(rightChoice, rightData);
        music = musicList.toArray(new MusicData[musicList.size()]);
        return this;
    }
    
    @Override
    public int getDifficulty(int numChoices, int time, boolean hasAlbumImage, boolean listen, boolean sameArtist) {
        // Adds 0.5 for each missing aid (cover, listening) to the choice and time parts.
        // Math.round rounds halves up, so parts summing to 1.5 with both aids missing give 2.5,
        // which becomes 3.
        float diff = 0;
        // Difficoltà dovuta ad Artista
        diff += calculateDiffFromChoices(numChoices, 0);
        // Difficoltà dovuta al tempo
        diff += calculateDiffFromTime(time);
        // Difficoltà dovuta alla copertina
        if (!hasAlbumImage)
            diff += 0.5f;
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
        // A correct answer carries an empty message; a wrong one carries the result_was text plus
        // the right artist.
        if (answer == rightChoice)
            return new Result(true, "", rightChoice, answer);
        else
            return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].ARTIST, rightChoice, answer);
    }
    
    @Override
    public Result stopTimer() {
        // Running out of time counts as wrong, with -1 as the answer because no button was
        // pressed.
        return new Result(false, TextUtils.getResString(R.string.result_was) + music[rightChoice].ARTIST, rightChoice, -1);
    }
    
}
