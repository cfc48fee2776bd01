/*
 * Creates the faces table, named by TABLE_PERSONNEL_NAME, on the first open, with serverId,
 * feature and token all as TEXT; onUpgrade does nothing.
 */
package cn.renleno.www.faceplug.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import cn.renleno.www.faceplug.util.TABLE_PERSONNEL_NAME

/**
 * The faces table: serverId is unique, so that a face sent again replaces the stored one.
 */
class FaceDatabaseHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // UNIQUE makes SQLite reject a plain second insert with the same serverId.
        db.execSQL("CREATE TABLE $TABLE_PERSONNEL_NAME (serverId TEXT UNIQUE, feature TEXT, token TEXT)")
    }

    // Only version 1 exists.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
