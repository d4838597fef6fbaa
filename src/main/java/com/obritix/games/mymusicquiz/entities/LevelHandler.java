/*
 * Derives the player level, 1 to 5, from the correct-answer count and the experience stored in the
 * STATS table, and prepares a progress summary and percentage toward the next level. The getters
 * only return the static values stored by the last calculateLevel, so that call must come first.
 * It also writes the level back to the table and flags whether it differs from the stored one.
 */
package com.obritix.games.mymusicquiz.entities;

import android.content.Context;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.HashMap;

public class LevelHandler {

    /**
     * Results of the last calculateLevel. Before any call they hold 0, null and 0.
     */
    private static int actualLevel;
    private static String nextLevelSummary;
    private static int nextLevelPercentage;
    private static boolean levelChanged = false;
    /**
     * Threshold pairs {correct answers, experience}, highest level first: row i is level 5 - i.
     * Both figures of a row must be met, and the final {0,0} row matches any non-negative figures,
     * giving level 1.
     */
    private static final int [][] passes = {{1000,100000},{500,50000},{200,20000},{100, 10000},{0,0}};

    public static int getActualLevel() {
        return actualLevel;
    }

    /**
     * Levels 1 to 5 map to localized names, and any other value yields an empty string.
     */
    public static String getLevelName(int level) {
        String levelName;
        switch (level) {
            case 1:
                levelName = BaseActivity.getContext().getString(R.string.level_amateur);
                break;
            case 2:
                levelName = BaseActivity.getContext().getString(R.string.level_apprentice);
                break;
            case 3:
                levelName = BaseActivity.getContext().getString(R.string.level_expert);
                break;
            case 4:
                levelName = BaseActivity.getContext().getString(R.string.level_pro);
                break;
            case 5:
                levelName = BaseActivity.getContext().getString(R.string.level_star);
                break;
            default:
                levelName = "";
                break;
        }
        return levelName;
    }

    public static String getNextLevelSummary() {
        return nextLevelSummary;
    }

    public static int getNextLevelPercentage() {
        return nextLevelPercentage;
    }

    public static boolean isLevelChanged() {
        return levelChanged;
    }

    public static int calculateLevel(final Context context) {
        DatabaseHelper db = BaseActivity.getDbInstance();
        HashMap<String,String> stats = db.getTable(DatabaseHelper.TABLES.STATS);
        // The three stats entries must exist and parse as integers, or Integer.parseInt throws.
        actualLevel = Integer.parseInt(stats.get("level"));
        int correct = Integer.parseInt(stats.get("answers_correct"));
        int experience = Integer.parseInt(stats.get("experience"));
        int calculatedLevel = 1;
        // The first row whose two thresholds are both met fixes the level. For example, 250
        // correct and 15000 experience fail rows 0 to 2 and meet {100,10000}, giving level 2.
        for (int i=0; i<passes.length; i++) {
            int p1 = passes[i][0];
            int p2 = passes[i][1];
            if (correct >= p1 && experience >= p2) {
                calculatedLevel = 5 - i;
                break;
            }
        }
        // Level 5 has no next row, so the summary and percentage are blanked. Otherwise row
        // passes.length - level holds the current thresholds and the row before it holds the next
        // level's thresholds.
        if (calculatedLevel < passes.length) {
            int actual1 = passes[passes.length - calculatedLevel][0];
            int actual2 = passes[passes.length - calculatedLevel][1];
            int next1 = passes[passes.length - calculatedLevel - 1][0];
            int next2 = passes[passes.length - calculatedLevel - 1][1];
            String p1, p2;
            if (correct < next1)
                p1 = correct + "/" + next1;
            else
                p1 = TextUtils.wrapHTMLStruck(next1 + "/" + next1);
            if (experience < next2)
                p2 = experience + "/" + next2;
            else
                p2 = TextUtils.wrapHTMLStruck(next2 + "/" + next2);
            nextLevelSummary = " - " + TextUtils.getResString(R.string.stat_answers_correct) + " " + p1 + "<br>";
            nextLevelSummary += " - " + TextUtils.getResString(R.string.stat_experience) + " " + p2;
            // Each figure adds up to half of the percentage, measured from the current threshold
            // to the next and capped once met. In the example, per1 is 1 and per2 is
            // (15000-10000)/10000 = 0.5, so the result is 75.
            int diff1 = next1 - actual1;
            int diff2 = next2 - actual2;
            double per1, per2;
            if (experience < next2)
                per2 = ((float) (experience-actual2)/diff2);
            else
                per2 = 1;
            if (correct < next1)
                per1 = ((float) (correct-actual1)/diff1);
            else
                per1 = 1;
            nextLevelPercentage = (int) (50.0 * (per1 + per2));
        } else {
            nextLevelSummary = "";
            nextLevelPercentage = 0;
        }
        // The new level is compared with the stored one, so a drop also counts as a change.
        levelChanged = (calculatedLevel != actualLevel);
        actualLevel = calculatedLevel;
        db.update(DatabaseHelper.TABLES.STATS, "level", String.valueOf(calculatedLevel));
        return actualLevel;
    }
}
