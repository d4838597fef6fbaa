/*
 * Declares the operations a game uses to drive music: playing or sampling a MusicData, picking
 * tracks by position or at random, pausing, resuming, stopping, reading the timer, and reporting a
 * game's end or an element's action.
 */
package com.obritix.games.mymusicquiz.activities;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;

public interface MusicMotorInterface {

	void play(MusicData d);
	void play(MusicData d, float position, float volume);
	MusicData getMusic(int position);
    MusicData getRandomMusic();
	float getActualTimer();
    int getCount();
    void pause();
    void resume();
	void stop(boolean changeMusic);
	void setEnded(AbstractGame.END_TYPE endType);
	void submitAction(AbstractElement actor);
	void playSample(MusicData data, float quality);

}
