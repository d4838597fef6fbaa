/*
 * Holds compile-time feature switches exposed through static getters, plus nested groups of shared
 * constants: numeric limits, asset file names, intent extra keys and preference names. The
 * switches are private final constants, so each getter returns the same fixed value for the whole
 * build.
 */
package com.obritix.games.mymusicquiz;

import java.util.HashSet;
import java.util.Set;

public class Parameters {

    private static final boolean DEBUG = false;
    private static final boolean MUTE = false;

    private static final boolean USE_AD = true;
    private static final boolean USE_GOOGLE_API = true;
    private static final boolean MENU_MUSIC = true;
    private static final boolean AUTOSTART_GOOGLE_API_SIGNIN = true;

    public static boolean isDebug() { return DEBUG; }

    public static boolean isMute() {
        return MUTE;
    }

    public static boolean isUseAd() {
        return USE_AD;
    }

    public static boolean isUseGoogleApi() {
        return USE_GOOGLE_API;
    }

    public static boolean isMenuMusic() {
        return MENU_MUSIC;
    }

    public static boolean isAutostartGoogleApiSignin() {
        return AUTOSTART_GOOGLE_API_SIGNIN;
    }


    public static final class Constants {
        public static final int MAX_STRING = 40;
        /**
         * One minute expressed in milliseconds, kept as a float so a division by it keeps its
         * fractional part.
         */
        public static final float MINUTE = 60000f;
        public static final int NUM_ARTS = 8;
    }

    public static final class Assets {
        public static final String NOTE_GIF = "note_transparent.gif";
        public static final String FONT = "new_rocker.ttf";
        public static final String SHARE_IMAGE = "share_image.png";
        public static final String INFO_TEXT = "info_text.txt";
    }

    public static final class Extras {
        public static final String MUSIC_DATA = "MUSIC_DATA";
        public static final String GAME_TYPE = "GAME_TYPE";
    }

    public static final class Preferences {
        /**
         * Unlike the final names beside them, min_length and folders_excluded are mutable statics
         * shared by every reader; they start at 60 and an empty set, and any assignment is seen by
         * all callers.
         */
        public static int min_length = 60;
        public static final String PREFS_NAME = "PREF";
        public static final String MIN_LENGTH = "MIN_LENGTH";
        public static Set<String> folders_excluded = new HashSet<>();
        public static final String FOLDERS_EXCLUDED = "FOLDERS_EXCLUDED";
        public static final String FIRST_CONNECT = "FIRST_CONNECT";
        public static final String ALREADY_PLAY = "ALREADY_PLAY";
        public static final String AD_COUNTER = "AD_COUNTER";
    }
}
