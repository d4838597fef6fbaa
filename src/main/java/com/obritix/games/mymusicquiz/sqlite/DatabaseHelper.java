/*
 * Stores game counters in SQLite. Eight tables share one layout: an autoincrement id, a
 * case-insensitive unique name and an integer counter. Callers pick a table by the int codes in
 * TABLES, which getTableName maps to a table name. One helper comes from getInstance, and each
 * query and write method first opens the static db through getWritableDatabase unless onCreate has
 * already set it. addValue inserts a name, update and updateIfGreater set a counter, increase and
 * increaseMultiple add to it, and the count and get methods return sums, row counts and
 * name-to-counter maps. onCreate seeds the STATS rows that reset restores.
 */
package com.obritix.games.mymusicquiz.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Int codes passed as the table argument; getTableName maps them to table names, and any other
     * code gives an empty name.
     */
    public static final class TABLES
    {
        public static final int TITLES=0,
                ARTISTS=1,
        ALBUMS=2,
        YEARS=3,
        GENRES=4,
        DURATIONS=5,
        STATS=6,
        ACHIEVEMENTS=7;
    }

    /**
     * Names of the rows kept in the STATS table, seeded by onCreate and reset.
     */
    public static final class STATS
    {
        public static final String GAMES="games",
        ANSWERS_CORRECT="answers_correct",
        ANSWERS_TOT="answers_tot",
        TIMER="timer",
        SCORE_STANDARD="score_standard",
        SCORE_SPEED="score_speed",
        SCORE_ENDURANCE="score_endurance",
        SCORE_DEATH="score_death",
        EXPERIENCE="experience",
        LEVEL="level";
    }

    /**
     * Shared by all methods; set to the database handed to onCreate, otherwise opened on first use
     * by whichever method runs first.
     */
    private static SQLiteDatabase db;

    private static DatabaseHelper instance;

    private static final String TABLE_TITLES = "TITLES",
            TABLE_ARTISTS = "ARTISTS",
            TABLE_ALBUMS = "ALBUMS",
            TABLE_GENRES = "GENRES",
            TABLE_YEARS = "YEARS",
            TABLE_DURATIONS = "DURATIONS",
            TABLE_STATS = "STATS",
            TABLE_ACHIEVEMENTS = "ACHIEVEMENTS",

            COLUMN_ID = "_id",
            COLUMN_NAME = "name",
            COLUMN_COUNTER = "counter";

    private static final String DATABASE_NAME = "myMusicQuiz.db";

    private static final int DATABASE_VERSION = 1;

    DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Later calls return the first helper and ignore their Context.
     */
    public static DatabaseHelper getInstance(Context context)
    {
        if(instance==null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        db = database;
        db.execSQL(createTableQuery(TABLE_TITLES));
        db.execSQL(createTableQuery(TABLE_ARTISTS));
        db.execSQL(createTableQuery(TABLE_ALBUMS));
        db.execSQL(createTableQuery(TABLE_GENRES));
        db.execSQL(createTableQuery(TABLE_YEARS));
        db.execSQL(createTableQuery(TABLE_DURATIONS));
        db.execSQL(createTableQuery(TABLE_STATS));
        db.execSQL(createTableQuery(TABLE_ACHIEVEMENTS));
        addValue(TABLES.STATS, STATS.GAMES, 0);
        addValue(TABLES.STATS, STATS.ANSWERS_CORRECT, 0);
        addValue(TABLES.STATS, STATS.ANSWERS_TOT, 0);
        addValue(TABLES.STATS, STATS.TIMER, 0);
        addValue(TABLES.STATS, STATS.SCORE_STANDARD, 0);
        addValue(TABLES.STATS, STATS.SCORE_SPEED, 0);
        addValue(TABLES.STATS, STATS.SCORE_ENDURANCE, 0);
        addValue(TABLES.STATS, STATS.SCORE_DEATH, 0);
        addValue(TABLES.STATS, STATS.EXPERIENCE, 0);
        // LEVEL starts at 1, every other stat at 0.
        addValue(TABLES.STATS, STATS.LEVEL, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drops the tables listed in deleteAll before onCreate builds and seeds the schema again.
        deleteAll();
        onCreate(db);
    }

    @Override
    public void close()
    {
        super.close();
    }

    private final String createTableQuery(String table_name)
    {
        // name is UNIQUE with NOCASE collation, so names differing only in letter case share one
        // row and a second insert fails; counter defaults to 0. Readers below rely on this column
        // order: index 1 is name, 2 is counter.
        return "CREATE TABLE " + table_name + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME + " TEXT NOT NULL UNIQUE COLLATE NOCASE," +
                COLUMN_COUNTER + " INTEGER DEFAULT " + 0 +
                ")";
    }

    private final String dropTableQuery(String table_name)
    {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    private final String selectAllQuery(String table_name, int limit)
    {
        // A limit of 0 or less drops the LIMIT clause; getTable(int) passes -1 for that.
        return "SELECT * FROM "+table_name+(limit<=0?"":" LIMIT "+limit);
    }

    private final String selectAllOrderedQuery(String table_name, int limit)
    {
        // Highest counter first, with the same limit rule as selectAllQuery.
        return "SELECT * FROM "+table_name+" ORDER BY "+COLUMN_COUNTER+" DESC"+(limit<=0?"":" LIMIT "+limit);
    }

    private final String countQuery(String table_name)
    {
        return "SELECT COUNT(*) FROM "+table_name;
    }

    private final String updateMultipleQuery(String table_name, int num, String value)
    {
        // Adds one "name = ?" test per key joined by OR, then cuts the trailing " OR"; for num 2
        // the query ends "WHERE name = ? OR name = ?". It expects num of at least 1. value goes
        // into the SQL text as given, while keys are bound.
        String query = "UPDATE "+table_name+" SET "+COLUMN_COUNTER+" = "+value+" WHERE";
        for(int i=0;i<num;i++)
            query += " "+COLUMN_NAME+" = ? OR";
        return query.substring(0, query.length()-3);
    }

    private final String increaseMultipleQuery(String table_name, int num, int value)
    {
        // Same shape as updateMultipleQuery, but the addition happens in SQL: counter 4 with value
        // 3 becomes 7.
        String query = "UPDATE "+table_name+" SET "+COLUMN_COUNTER+" = "+COLUMN_COUNTER+" + "+value+" WHERE";
        for(int i=0;i<num;i++)
            query += " "+COLUMN_NAME+" = ? OR";
        return query.substring(0, query.length()-3);
    }

    private final String deleteQuery(String table_name)
    {
        return "DELETE FROM "+table_name;
    }

    private ContentValues getContentValues(Object value)
    {
        ContentValues contentValues = new ContentValues();
        // Only String, Boolean, Integer and Float set counter; any other type gives an empty
        // ContentValues.
        if(value instanceof String)
            contentValues.put(COLUMN_COUNTER, (String)value);
        else if(value instanceof Boolean)
            contentValues.put(COLUMN_COUNTER, (Boolean)value);
        else if(value instanceof Integer)
            contentValues.put(COLUMN_COUNTER, (Integer)value);
        else if(value instanceof Float)
            contentValues.put(COLUMN_COUNTER, (Float)value);
        return contentValues;
    }

    private ContentValues getContentValues(String key, Object value)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, key);
        // Same type dispatch, with name always set, so another value type leaves counter to its
        // column default of 0 on insert.
        if(value instanceof String)
            values.put(COLUMN_COUNTER, (String)value);
        else if(value instanceof Boolean)
            values.put(COLUMN_COUNTER, (Boolean)value);
        else if(value instanceof Integer)
            values.put(COLUMN_COUNTER, (Integer)value);
        else if(value instanceof Float)
            values.put(COLUMN_COUNTER, (Float)value);
        return values;
    }

    private String getTableName(int table)
    {
        switch(table)
        {
            case TABLES.TITLES:
                return TABLE_TITLES;
            case TABLES.ARTISTS:
                return TABLE_ARTISTS;
            case TABLES.ALBUMS:
                return TABLE_ALBUMS;
            case TABLES.GENRES:
                return TABLE_GENRES;
            case TABLES.YEARS:
                return TABLE_YEARS;
            case TABLES.DURATIONS:
                return TABLE_DURATIONS;
            case TABLES.STATS:
                return TABLE_STATS;
            case TABLES.ACHIEVEMENTS:
                return TABLE_ACHIEVEMENTS;
        }
        return "";
    }

    public long addValue(int table, String key)
    {
        if(db==null)
            db = getWritableDatabase();
        try
        {
            // Without a count the row starts at counter 0. insertOrThrow raises SQLiteException,
            // including on a duplicate name, and that becomes -1; otherwise the new row id is
            // returned.
            return db.insertOrThrow(getTableName(table), null, getContentValues(key, 0));
        }
        catch(SQLiteException e)
        {
            return -1;
        }
    }

    public long addValue(int table, String key, int val)
    {
        if(db==null)
            db = getWritableDatabase();
        try
        {
            return db.insertOrThrow(getTableName(table), null, getContentValues(key, val));
        }
        catch(SQLiteException e)
        {
            return -1;
        }
    }

    public int getCounterByName(int table, String key)
    {
        if(db==null)
            db = getWritableDatabase();
        // Reads counter as text from the first row with this name; the match uses the column's
        // NOCASE collation.
        Cursor cursor = db.query(getTableName(table), new String[]{COLUMN_COUNTER}, COLUMN_NAME + "=?", new String[]{key}, null, null, null, "1");
        String counter = null;
        if(cursor!=null)
        {
            if(cursor.moveToFirst())
                counter = cursor.getString(0);
            cursor.close();
        }
        try
        {
            // A missing row, a null counter or text that is not an integer each give 0, so 0 does
            // not tell a missing name from a zero counter.
            return counter==null?0:Integer.valueOf(counter);
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    public int countByMinValue(int table, int min)
    {
        if(db==null)
            db = getWritableDatabase();
        // Filters on the name column, not on counter, and sums counter over the matching rows. min
        // is bound as text, so names compare as text, which orders equal-length numbers such as
        // four-digit years as numbers.
        Cursor cursor = db.rawQuery("SELECT SUM("+COLUMN_COUNTER+") FROM "+getTableName(table)+" WHERE "+COLUMN_NAME+">=?", new String[]{String.valueOf(min)});
        int count = 0;
        if(cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int countByMaxValue(int table, int max)
    {
        if(db==null)
            db = getWritableDatabase();
        // Same as countByMinValue, with an inclusive upper bound on name.
        Cursor cursor = db.rawQuery("SELECT SUM("+COLUMN_COUNTER+") FROM "+getTableName(table)+" WHERE "+COLUMN_NAME+"<=?",  new String[]{String.valueOf(max)});
        int count = 0;
        if(cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int countBetweenValues(int table, int min, int max)
    {
        if(db==null)
            db = getWritableDatabase();
        // BETWEEN is inclusive at both ends, so names equal to min or max are summed.
        Cursor cursor = db.rawQuery("SELECT SUM("+COLUMN_COUNTER+") FROM "+getTableName(table)+" WHERE "+COLUMN_NAME+" BETWEEN ? AND ?",  new String[]{String.valueOf(min), String.valueOf(max)});
        int count = 0;
        if(cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public HashMap<String, Object> getValuesByMinValue(int table, int min)
    {
        HashMap<String, Object> map = new HashMap<>();
        if(db==null)
            db = getWritableDatabase();
        // Unlike the count methods, this filters on counter and returns name mapped to counter
        // text, one entry per matching row.
        Cursor cursor = db.query(getTableName(table), new String[]{COLUMN_NAME, COLUMN_COUNTER}, COLUMN_COUNTER + ">=?", new String[]{String.valueOf(min)}, null, null, null, null);
        if(cursor!=null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    map.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    public HashMap<String, Object> getValuesByMaxValue(int table, int max)
    {
        HashMap<String, Object> map = new HashMap<>();
        if(db==null)
            db = getWritableDatabase();
        Cursor cursor = db.query(getTableName(table), new String[]{COLUMN_NAME, COLUMN_COUNTER}, COLUMN_COUNTER + "<=?", new String[]{String.valueOf(max)}, null, null, null,null);
        if(cursor!=null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    map.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    public HashMap<String, Object> getValuesBetweenValue(int table, String min, String max)
    {
        HashMap<String, Object> map = new HashMap<>();
        if(db==null)
            db = getWritableDatabase();
        // Bounds are passed as strings and are inclusive at both ends.
        Cursor cursor = db.query(getTableName(table), new String[]{COLUMN_NAME, COLUMN_COUNTER}, COLUMN_COUNTER + " BETWEEN ? AND ?", new String[]{min, max}, null, null, null, null);
        if(cursor!=null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    map.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    public int countPositiveValues(int table)
    {
        if(db==null)
            db = getWritableDatabase();
        // Counts rows, not counter totals, whose counter is at least 1.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM "+getTableName(table)+" WHERE "+COLUMN_COUNTER+">=1",  null);
        int count = 0;
        if(cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public HashMap<String, String> getTable(int table, int limit)
    {
        HashMap<String, String> map = new HashMap<>();
        if(db==null)
            db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery(getTableName(table), limit), null);
        if(cursor!=null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // Columns 1 and 2 are name and counter. Names are unique, so no entry
                    // overwrites another, and the HashMap keeps no order.
                    map.put(cursor.getString(1), cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    public HashMap<String, String> getTable(int table)
    {
        return getTable(table, -1);
    }

    public String[][] getTableOrdered(int table, int limit)
    {
        String[][] result;
        if(db==null)
            db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllOrderedQuery(getTableName(table), limit), null);
        if(cursor != null && cursor.getCount()>0)
        {
            // Each row becomes {name, counter} in descending counter order; a null or empty cursor
            // gives a zero-length array instead.
            result = new String[cursor.getCount()][2];
            for(int i=0;i<cursor.getCount();i++)
            {
                cursor.moveToPosition(i);
                result[i][0] = cursor.getString(1);
                result[i][1] = cursor.getString(2);
            }
            cursor.close();
        }
        else
        {
            if(cursor != null)
                cursor.close();
            result = new String[0][0];
        }
        return result;
    }

    public String[][] getTableOrdered(int table)
    {
        return getTableOrdered(table, -1);
    }

    public int count(int table)
    {
        if(db==null)
            db = getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery(getTableName(table)), null);
        int count = 0;
        if(cursor!=null)
        {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    public int update(int table, String key, String value)
    {
        if(db==null)
            db = getWritableDatabase();
        // Sets counter from the string for rows with this name and returns how many rows changed,
        // 0 when the name has no row; no row is inserted.
        return db.update(getTableName(table), getContentValues(value), COLUMN_NAME + " = ?", new String[]{key});
    }

    public void updateMultiple(int table, String[] keys, String value)
    {
        if(db==null)
            db = getWritableDatabase();
        // keys are bound in order to the placeholders; names without a row are left alone.
        db.execSQL(updateMultipleQuery(getTableName(table), keys.length, value), keys);
    }

    public int updateIfGreater(int table, String key, int value)
    {
        if(db==null)
            db = getWritableDatabase();
        // Changes the row only when the new value exceeds the stored counter: with counter 50,
        // value 80 returns 1 and stores 80, and value 30 returns 0.
        return db.update(getTableName(table), getContentValues(value), COLUMN_NAME + " = ? AND ? > "+COLUMN_COUNTER, new String[]{key, String.valueOf(value)});
    }

    public void increase(int table, String key, int increment)
    {
        if(db==null)
            db = getWritableDatabase();
        // Reading and writing are separate statements here, while increaseMultiple does the
        // addition in SQL. getCounterByName gives 0 for a missing row as well, so the row is
        // looked up to tell a new name, which gets a row holding the increment.
        int curval = getCounterByName(table, key);
        // The lookup uses the NOCASE column, so a key differing only in case from a stored name
        // updates that row instead of inserting.
        if(DatabaseUtils.queryNumEntries(db, getTableName(table), COLUMN_NAME + "=?", new String[]{key})==0)
        {
            addValue(table, key, increment);
        }
        else
        {
            // Writes the sum back as text: counter 3 with increment 2 stores 5.
            update(table, key, String.valueOf(curval + increment));
        }
    }

    public void increaseMultiple(int table, String[] keys, int increment)
    {
        if(db==null)
            db = getWritableDatabase();
        // Adds in one statement; unlike increase, names without a row stay absent.
        db.execSQL(increaseMultipleQuery(getTableName(table), keys.length, increment), keys);
    }

    public int delete(int table)
    {
        if (db == null)
            db = getWritableDatabase();
        // Removes every row and returns the number removed; the table itself stays.
        return db.delete(getTableName(table), null, null);
    }

    public int delete(int table, String key)
    {
        if(db==null)
            db = getWritableDatabase();
        // Returns 0 or 1, since names are unique.
        return db.delete(getTableName(table), COLUMN_NAME + " = ?", new String[]{key});
    }

    public void reset()
    {
        if(db==null)
            db = getWritableDatabase();
        // Removes rows but keeps the tables. ACHIEVEMENTS is not cleared, and STATS rows are
        // seeded again as onCreate seeds them.
        db.execSQL(deleteQuery(TABLE_TITLES));
        db.execSQL(deleteQuery(TABLE_ARTISTS));
        db.execSQL(deleteQuery(TABLE_ALBUMS));
        db.execSQL(deleteQuery(TABLE_GENRES));
        db.execSQL(deleteQuery(TABLE_YEARS));
        db.execSQL(deleteQuery(TABLE_DURATIONS));
        db.execSQL(deleteQuery(TABLE_STATS));
        for(String stat : new String[]{STATS.GAMES, STATS.ANSWERS_CORRECT, STATS.ANSWERS_TOT, STATS.TIMER, STATS.SCORE_STANDARD,
                STATS.SCORE_SPEED, STATS.SCORE_ENDURANCE, STATS.SCORE_DEATH, STATS.EXPERIENCE})
            addValue(TABLES.STATS, stat, 0);
        addValue(TABLES.STATS, STATS.LEVEL, 1);
    }

    public void deleteAll()
    {
        if(db==null)
            db = getWritableDatabase();
        // Drops the data tables and STATS; ACHIEVEMENTS is not in this list.
        db.execSQL(dropTableQuery(TABLE_TITLES));
        db.execSQL(dropTableQuery(TABLE_ARTISTS));
        db.execSQL(dropTableQuery(TABLE_ALBUMS));
        db.execSQL(dropTableQuery(TABLE_GENRES));
        db.execSQL(dropTableQuery(TABLE_YEARS));
        db.execSQL(dropTableQuery(TABLE_DURATIONS));
        db.execSQL(dropTableQuery(TABLE_STATS));
    }
}
