package com.obritix.games.mymusicquiz.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.activities.BaseActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Utility class for load and save data of preferences menu
 * @see SharedPreferences
 */
public class SharedPreferencesUtils {
	
	/**
	 * Loading preferences values from shared preferences
	 */
	public static void loadPreferencesData() {
		// Every method here reads and writes the same "PREF" file.
		SharedPreferences preferences = BaseActivity.getContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
		Log.d("PREFERENCES", "Load preferences");
		Parameters.Preferences.min_length = preferences.getInt("MIN_LENGTH", Parameters.Preferences.min_length);
		if(Parameters.isDebug()) Log.d("PREFERENCES", "Pref min length: " + Parameters.Preferences.min_length);
		HashSet<String> folders_excluded = new HashSet<String>();
		// Quoting is needed because split() takes a regex and a bare "|" would match the empty
		// string between every character.
		String[] foldersExcluded = preferences.getString("FOLDERS_EXCLUDED", "").split(Pattern.quote("|")); // Splits on the literal '|' character
		for(String s : foldersExcluded) {
			// Empty pieces are skipped, so the trailing '|' and an empty stored value add nothing.
			if(s.length() > 0) {
				folders_excluded.add(s);
			}
		}
		Parameters.Preferences.folders_excluded = folders_excluded;
		if(Parameters.isDebug()) Log.d("PREFERENCES", "Folders excluded: " + Parameters.Preferences.folders_excluded.size());
	}
	
	/**
	 * Saving preferences values into shared preferences
	 * @return True if preferences have been saved
	 */
	public static boolean savePreferencesData() {
		SharedPreferences preferences = BaseActivity.getContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("MIN_LENGTH", Parameters.Preferences.min_length);
		String foldersExcluded = "";
		for(String s : Parameters.Preferences.folders_excluded) {
			// Each name is followed by '|': {a, b} becomes "a|b|", in HashSet iteration order. A
			// name containing '|' is split in two on load.
			foldersExcluded += s + "|";
		}
		foldersExcluded = foldersExcluded.substring(0, foldersExcluded.length());
		editor.putString("FOLDERS_EXCLUDED", foldersExcluded);
		// commit() writes synchronously and reports whether the write succeeded.
		return editor.commit();
	}
	
	/**
	 * Loading single preference key with shared preferences
	 * @param key
	 * @return The preference, otherwise null
	 */
	public static Object loadPreference(String key) {
		SharedPreferences preferences = BaseActivity.getContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
		Map<String, ?> allPreferences = preferences.getAll();
		// Null when the key is missing; otherwise the value has the type it was stored with.
		return allPreferences.get(key);
	}

	/**
	 * Loading boolean single preference key with shared preferences
	 * @param key
	 * @return The preference, otherwise false
	 */
	public static boolean loadBooleanPreference(String key) {
		SharedPreferences preferences = BaseActivity.getContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
		return preferences.getBoolean(key, false);
	}
	
	/**
	 * Loading integer single preference key with shared preferences
	 * @param key
	 * @return The preference, otherwise -1
	 */
	public static int loadIntPreference(String key) {
		// A stored -1 can't be told apart from a missing key, and a key holding another type
		// throws ClassCastException.
		return BaseActivity.getContext().getSharedPreferences("PREF", Context.MODE_PRIVATE).getInt(key, -1);
		
	}
	
	/**
	 * Loading string single preference key with shared preferences
	 * @param key
	 * @return The preference, otherwise an empty string
	 */
	public static String loadStringPreference(String key) {
		return BaseActivity.getContext().getSharedPreferences("PREF", Context.MODE_PRIVATE).getString(key, "");
		
	}
	
	/**
	 * Saving single preference into shared preferences
	 * @param key
	 * @param value
	 * @return True if preference has been saved
	 */
	public static boolean savePreference(String key, Object value) {
		SharedPreferences preferences = BaseActivity.getContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Values of any other type, null included, write nothing, but commit() still runs and its
		// result is returned.
		if(value instanceof Boolean) {
			editor.putBoolean(key, (Boolean)value);
		} else if(value instanceof Float) {
			editor.putFloat(key, (Float)value);
		} else if(value instanceof Integer) {
			editor.putInt(key, (Integer)value);
		} else if(value instanceof Long) {
			editor.putLong(key, (Long)value);
		} else if(value instanceof String) {
			editor.putString(key, (String)value);
		}
		return editor.commit();
	}
	
}
