/*
 * Opens favorites.db at schema version 1 and creates one table for each name in
 * FavoritesDatabase.TABLE_NAMES, all with the same columns. An upgrade drops every listed table
 * and then recreates it, so stored rows do not survive a version change.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FavoritesDbHelper extends SQLiteOpenHelper {
	 
    FavoritesDbHelper(Context context) {
        super(context, "favorites.db", null, 1);
    }

    /**
     * Builds, for a table t, CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY KEY,play_order
     * INTEGER NOT NULL,file_name TEXT NOT NULL,bookmark FLOAT). Inserts must set play_order and
     * file_name, while bookmark may be null.
     */
    private static String createTableSql(String tableName) {
        final StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(tableName);
        sql.append(" (_id INTEGER PRIMARY KEY,");
        sql.append("play_order INTEGER NOT NULL,");
        sql.append("file_name TEXT NOT NULL,");
        sql.append("bookmark FLOAT");
        sql.append(");");
        return sql.toString();
    }

    private static String dropTableSql(String tableName) {
        final StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS ").append(tableName);
        sql.append(";");
        return sql.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        	for (int i = 0; i < FavoritesDatabase.TABLE_NAMES.length; ++i) {
        		String tableName = FavoritesDatabase.TABLE_NAMES[i];
        		db.execSQL(createTableSql(tableName));
        	}
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	for (int i = 0; i < FavoritesDatabase.TABLE_NAMES.length; ++i) {
        		String tableName = FavoritesDatabase.TABLE_NAMES[i];
        		db.execSQL(dropTableSql(tableName));
        	} 	
        	onCreate(db);
    }

}
